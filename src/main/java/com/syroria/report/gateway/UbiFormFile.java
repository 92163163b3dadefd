/*
 * Serves report form files over HTTP. A GET returns an HTML status page with the servlet's name,
 * version, paths and license state. A POST decodes report and common file names from request
 * parameters, copies the readable files into a temporary cache form file and streams that file
 * back deflated. Both handlers first reload the property file (creating a default one when it is
 * absent), then set up logging, then check the license, because the later steps use paths and
 * flags that loadProperty sets. Problems found along the way collect in a per-request StringBuffer
 * and end up in the gateway log, on standard output or on the status page.
 */
package com.syroria.report.gateway;

import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.jdf.util.UnicodeFormatter;
import com.syroria.jdf.util.base64.BASE64Decoder;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;
import com.syroria.report.gateway.util.stream.UbiStreamSupporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance holds all settings in its fields and every request rereads them from the
 * property file, while validLicense and logExist, once true, are never reset and so skip their
 * checks on later requests.
 */
public class UbiFormFile extends HttpServlet {


	private final int BUFSIZE 		= 8192;
	private final String SLASH		= "/";
	private final String BSLASH		= "\\";
	private final String NL			= System.getProperty("line.separator");		// 엔터
	private final String TAB 		= "\t";										// 탭
	
	private final String JAR 			= "ubigateway.jar";
	private final String PROPERTY 		= "ubigateway.property";
	private final String LICENSE 		= "License.xml";
	private final String GATEWAY 	= "ubigateway.log";
	
	/**
	 * Type codes 0 to 6 that decodeStr branches on. They are also passed to UbiStreamSupporter:
	 * ZIP_UNI_BASE64 leads an error response, ZIP_UNI leads a form response, and UNI and BASE64
	 * tag the report and common file entries.
	 */
	private final int ZIP_UNI_BASE64	= 0;
	private final int ZIP_UNI			= 1;
	private final int ZIP_BASE64		= 2;
	private final int UNI_BASE64		= 3;
	private final int UNI				= 4;
	private final int BASE64			= 5;
	private final int NONE				= 6;
	
	
    /**
     * Root folder of the web application, set in init; base for relative init-parameter paths and
     * for the default license, log and cache folders, and the folder a requested file must lie in
     * to be sent.
     */
    private String APP_PATH			= null;		// 애플리케이션 경로
    private String PROPERTY_PATH	= null;		// ubigateway.property
    private String LIBRARY_PATH		= null;		// ubigateway.jar
    /**
     * Shown on the status page; init replaces it with the manifest Version attribute of the
     * library jar when that jar can be opened.
     */
    private String VERSION			= "2,5,0,0";
    private String wasType			= null;
    private String wasHostname		= null;
    private String servletName		= null;		// 서블릿 이름
    private long lastModifiedTime	= 0;		// 최종 수정 시간
    /**
     * Set by checkLicense; doGet and doPost read its product, type, dates, comment and error
     * message.
     */
    private LicenseCheck licenseCheck	= null;
    /**
     * Stays true for the life of the instance once a license with the expected product has passed,
     * so checkLicense then runs no more.
     */
    private boolean validLicense	= false;	// 라이센스 체크 여부
    /**
     * True once the gateway log file exists; decides whether messages go to UbiLog or to standard
     * output, and whether an access line is written.
     */
    private boolean logExist		= false;	// 로그파일 체크 여부
 
    /**
     * Target charset when path properties and NONE-type parameters are converted; defaults to
     * KSC5601.
     */
    private String osCharset		= null;
    /**
     * Source charset used by decodeStr for the NONE type; defaults to US7ASCII.
     */
    private String baseCharset		= null;
    /**
     * Applied to each POST request before its parameters are read, but only when not blank.
     */
    private String requestCharset	= null;
    
    
    /**
     * These three flags are combined by Utility.getType into the decode type that decodeStr uses
     * for the file-name parameters.
     */
    private boolean isDeflater		= true;
    private boolean isUnicode		= false;
    private boolean isBase64		= true;
	/**
	 * When false the status page shows only the servlet name and version.
	 */
	private boolean info			= true;
    
	private String licensePath		= null;
    private String logPath			= null;
    private String cachePath		= null;
	
	/**
	 * Log settings handed to UbiLog.initLog; timeZone also stamps every log line.
	 */
	private String timeZone			= null;
	private int backupSize			= 0;
	private String backupPattern	= null;
	private boolean debug			= false;
	private String backupStyle		= null;
	
    /**
     * Built once in init from PROPERTY_PATH; each request reloads this same file.
     */
    private File fProperty	= null;	// ubigateway.property file
	

	/**
	 * Resolves paths and server details once per servlet instance; every lookup swallows its own
	 * exception so a failure leaves the field at its earlier value.
	 */
	public void init() {
		
		// Application이 설치되어 있는 경로를 가져온다.
		try { APP_PATH = this.getServletContext().getRealPath("/"); } catch(Exception e) {}
		// When getRealPath yields nothing, the path of the context root resource URL is tried
		// instead.
		if (Utility.isBlank(APP_PATH))
			try { APP_PATH = this.getServletContext().getResource("/").getPath(); } catch(Exception e) {}

		if (!Utility.isBlank(APP_PATH))
			APP_PATH =  Utility.getUbiPath(APP_PATH);
		else
			APP_PATH = Utility.blankToStr(APP_PATH);

		// ubigateway.property 파일 경로를 가져온다.
		try { PROPERTY_PATH = getServletConfig().getInitParameter("propertyPath"); } catch(Exception e) {}
		if (PROPERTY_PATH != null && !Utility.isBlank(PROPERTY_PATH)) {
			// A value starting with a slash or with a colon as its second character, such as
			// "C:/conf", counts as absolute and is kept; anything else, such as "conf", becomes
			// APP_PATH + "/conf".
			if (PROPERTY_PATH.indexOf(SLASH) == 0 || PROPERTY_PATH.indexOf(":") == 1)
				PROPERTY_PATH = PROPERTY_PATH;
			else PROPERTY_PATH = APP_PATH + SLASH + PROPERTY_PATH;
		} else {
			// Without a propertyPath init parameter the property file is looked for in
			// WEB-INF/lib.
			PROPERTY_PATH = APP_PATH + SLASH + "WEB-INF" + SLASH + "lib";
		}
		if (!Utility.isBlank(PROPERTY_PATH))
			PROPERTY_PATH =  Utility.getUbiPath(PROPERTY_PATH);
		else
			PROPERTY_PATH = Utility.blankToStr(PROPERTY_PATH);
		
		
		// jar 파일 경로를 가져온다.
		try { LIBRARY_PATH = getServletConfig().getInitParameter("libraryPath"); } catch(Exception e) {}
		if (LIBRARY_PATH != null && !Utility.isBlank(LIBRARY_PATH)) {
			// Same absolute-path test as for propertyPath; the default is again WEB-INF/lib.
			if (LIBRARY_PATH.indexOf(SLASH) == 0 || LIBRARY_PATH.indexOf(":") == 1)
				LIBRARY_PATH = LIBRARY_PATH;
			else LIBRARY_PATH = APP_PATH + SLASH + LIBRARY_PATH;
		} else {
			LIBRARY_PATH = APP_PATH + SLASH +  "WEB-INF" + SLASH + "lib";
		}
		if (!Utility.isBlank(LIBRARY_PATH))
			LIBRARY_PATH =  Utility.getUbiPath(LIBRARY_PATH);
		else
			LIBRARY_PATH = Utility.blankToStr(LIBRARY_PATH);
		
		
		
		// 버전 정보를 가져온다.
		try {
			JarFile jar = new JarFile(LIBRARY_PATH + SLASH + JAR);
			// If opening the jar or reading its manifest throws, the default version string stays;
			// a manifest without a Version attribute leaves VERSION null.
			VERSION = jar.getManifest().getMainAttributes().getValue("Version");
			jar.close();
		} catch(Exception e) {}
		
		// WAS 정보를 가져온다.
		try { wasType = Utility.blankToStr(this.getServletContext().getServerInfo()); } catch (Exception e) {}

		// Server 이름을 가져온다.
		try { wasHostname = Utility.blankToStr(InetAddress.getLocalHost().getHostName()); } catch(Exception e) {}

		// Servlet 이름을 가져온다.
		try { servletName = Utility.blankToStr(this.getServletConfig().getServletName(), "UbiFormFile"); } catch (Exception e) {}
		
		
		// The File is fixed here, so later changes to PROPERTY_PATH would not affect which file
		// loadProperty reads.
		if (fProperty == null)
			fProperty = new File(PROPERTY_PATH + SLASH + PROPERTY); 
	}
	
	

	/**
	 * Answers with the HTML status page; the license check made here also serves later POSTs,
	 * because validLicense is an instance field.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		// The page is written through a UTF-8 writer to match the charset declared in the content
		// type.
		PrintWriter out	= new PrintWriter (new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

		StringBuffer sbLog = new StringBuffer();

		// Must precede initLog and checkLicense, which use the log and license paths this call
		// sets.
		loadProperty(sbLog);		// 프로퍼티 파일을 읽는다.
	
		initLog(sbLog);				// 로그변수를 초기화 한다.
	
		/*
		 * 라이센스를 체크한다. 
		 */
		if (!validLicense) {
			checkLicense(sbLog);
			if (validLicense) {
				// A license that passes its own check is still refused unless its product name is
				// the expected one.
				if (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway"))
					validLicense = false;
			}
		}
		
		try {
			// Any error while building or writing the page is ignored; the writer is still closed.
			out.print(servletInfo(sbLog));
		} catch (Exception e) {
		} finally {
			if (out != null) try { out.close(); } catch (Exception e) {}
		}	
	}

	
	
	
	/**
	 * Decodes the requested file names, builds a cache form file from the files that pass the
	 * checks, and streams it to the client; a failed license check yields an error response
	 * instead.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		ServletOutputStream sos	= response.getOutputStream();
		FileOutputStream fos = null;
		File fForm	= null;
		File fRep	= null;
		File fCom	= null;

		// sbLog gathers error and debug text for the gateway log; sbLogInfo holds the single
		// access-log line.
		StringBuffer sbLog = new StringBuffer();
		StringBuffer sbLogInfo = new StringBuffer();

		// 프로퍼티 파일을 읽는다.
		loadProperty(sbLog);

		// 로그변수를 초기화 한다.
		initLog(sbLog);

		// 요청 문자셋을 설정한다.
		if (!Utility.isBlank(requestCharset)) {
			// The encoding must be set before any getParameter call, because it affects only
			// parameters read afterwards.
			try { request.setCharacterEncoding(requestCharset); } catch (UnsupportedEncodingException n) {
			} catch(Exception e) {}
		}

		/*
		 * 라이센스를 체크한다. 
		 */
		if (!validLicense) {
			checkLicense(sbLog);
			if (validLicense) {
				if (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway"))
					validLicense = false;
			}
		}
		
		if (!validLicense) {
			String errorMessage	= null;
			// A LicenseCheck exists when License.xml was found, so its product or its own error
			// explains the failure; otherwise the file was missing.
			if (licenseCheck != null) {
				if (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway"))
					errorMessage = "ER0106#Invalid License.";
				else
					errorMessage = Utility.blankToStr(licenseCheck.errorMessage);
				
				// Discarded once its message is taken; with validLicense still false, the next
				// request runs checkLicense and builds a new one.
				licenseCheck = null;
			} else {
				errorMessage = "ER0101#License not found.";
			}
			// An error response starts with the ZIP_UNI_BASE64 type code and is followed by the
			// error text.
			UbiStreamSupporter.write(sos, ZIP_UNI_BASE64);
			UbiStreamSupporter.writeErrorInfo(sos, errorMessage);
		} else {
			int charType = Utility.getType(isDeflater, isBase64, isUnicode);

			String repParam		= Utility.blankToStr(request.getParameter("jrfFileName"));	// 리포트 파라메터의 이름을 가져온다.
			String comParam		= Utility.blankToStr(request.getParameter("commonFileName"));	// 공통객체 파라메터의 이름을 가져온다.

			// Each name is decoded according to the property flags. A blank parameter may stay
			// blank, and the file checks below then skip it.
			String reportFile	= decodeStr(charType, repParam, sbLog);	// 리포트 파일의 이름을 가져온다.
			String commonFile	= decodeStr(charType, comParam, sbLog);	// 공통객체 파일의 이름을 가져온다.

			// 로그 추출
			if (logExist) {
				// Access line layout: date, time, client address, servlet name and the report
				// file's base name, separated by tabs.
				sbLogInfo.append(Utility.getDate(timeZone));
				sbLogInfo.append(TAB);
				sbLogInfo.append(Utility.getTime(timeZone));
				sbLogInfo.append(TAB);
				sbLogInfo.append(request.getRemoteAddr());
				sbLogInfo.append(TAB);
				sbLogInfo.append(servletName);
				sbLogInfo.append(TAB);

				String temp = Utility.blankToStr(reportFile);
				// Backslashes become slashes so one lastIndexOf finds the base name for both
				// separator styles, e.g. "C:\forms\a.jrf" becomes "C:/forms/a.jrf" and then
				// "a.jrf".
				temp = Convert.replace(temp, BSLASH, SLASH);
				int idx = temp.lastIndexOf(SLASH);
				if (idx != -1)
					temp = temp.substring(idx + 1);

				sbLogInfo.append(temp);
			}

			// 디버깅
			if (debug) {
				// With debug on, both decoded names are logged, each followed by " [Not found]"
				// when it is not blank and no such file exists.
				sbLog.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "][REQUEST FILE]");
				sbLog.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Report : " + Convert.replace(reportFile, BSLASH, SLASH));
				sbLog.append((!Utility.isBlank(reportFile) && !new File(reportFile).exists()) ? " [Not found]" : "");
				sbLog.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Common : " + Convert.replace(commonFile, BSLASH, SLASH));
				sbLog.append((!Utility.isBlank(commonFile) && !new File(commonFile).exists()) ? " [Not found]" : "");
				sbLog.append(NL).append("--------------------------------------------------------------------------------");
			}

			fRep	= new File(reportFile);
			fCom	= new File(commonFile);
			fForm	= null;
			try {

				// 폼 파일 생성
				String formFile	= Utility.getCacheFormFile(cachePath);
				// Each request gets a form file path under cachePath from
				// Utility.getCacheFormFile; the file is deleted after it is sent.
				fForm			= new File(formFile);

				// Creates the cache folder when missing so that createNewFile can succeed.
				if (!fForm.getParentFile().exists())
					fForm.getParentFile().mkdir();

				fForm.createNewFile();
				fos	= new FileOutputStream(fForm);
				// The "form" key entry comes first, before any file entries.
				UbiStreamSupporter.writeKeyInfo(fos, "form");

				// Only files inside the web application folder are sent.
				if (!Utility.isBlank(reportFile) && fRep.exists() && fRep.canRead() && Utility.isInFolder(APP_PATH, reportFile))
					UbiStreamSupporter.writeFileInfo(fos, UNI, fRep);

				// The common file passes the same four tests as the report file but is written
				// with the BASE64 tag instead of UNI.
				if (!Utility.isBlank(commonFile) && fCom.exists() && fCom.canRead() && Utility.isInFolder(APP_PATH, commonFile))
					UbiStreamSupporter.writeFileInfo(fos, BASE64, fCom);

			} catch (Exception e) {
				// A failure here is only logged; the finally block still sends whatever was
				// written to the form file.
				sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE CACHEFORM]");
				sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Msg : " + e.getMessage());
				sbLog.append(NL).append("--------------------------------------------------------------------------------");
			} finally {
				// fos is still null when the cache form file could not be made; the answer is then
				// an empty form.
				if (fos != null) fos.close();
				fos	= null;
				
				// A form response starts with the ZIP_UNI type code and the fixed value 7, written
				// raw before any compression.
				UbiStreamSupporter.write(sos, ZIP_UNI);
				UbiStreamSupporter.write(sos, 7);

				// The length sent is the uncompressed size of the form file; only the bytes that
				// follow are deflated.
				UbiStreamSupporter.writeInt(sos, (int) fForm.length());		// 전송 데이터의 길이를 쓴다.
				Deflater deflater			= new Deflater(Deflater.BEST_COMPRESSION);
				// The deflater wraps the servlet stream, so the header above stays uncompressed
				// and the file body after it is compressed.
				DeflaterOutputStream dos	= new DeflaterOutputStream(sos, deflater);
				if (fForm.exists()) UbiStreamSupporter.writeFile(dos, fForm);

				if (fos != null)	try { fos.close(); }	catch(Exception e) {} finally { fos	= null; }
				// Closing dos writes the remaining compressed data and also closes the servlet
				// output stream beneath it.
				if (dos != null)	try { dos.close(); }	catch(Exception e) {} finally { dos	= null; }
				// A Deflater handed to DeflaterOutputStream is not ended by closing the stream, so
				// its native memory is released here.
				deflater.end();

				try {
					fForm.delete();
				} catch(Exception e) {
				} finally {
					fForm = null;
				}
			}
		}

		// Messages go to the gateway log once it exists, otherwise to standard output, so they are
		// not lost before logging is set up.
		if (sbLog.length() > 0) {
			if (logExist)
				UbiLog.gatewayInfo(sbLog.append(NL).toString());
			else
				System.out.print(sbLog.append(NL).toString());
		}
		

		// The access line is written only when the log is ready; without a log it is dropped.
		if (sbLogInfo.length() > 0 && logExist)
			UbiLog.accessInfo(sbLogInfo.toString());

		if (sos != null)	try { sos.close(); }	catch(Exception e) {} finally { sos	= null; }
		
	}
	
	
	
	/**
	 * Runs on every request, so edits to the property file apply on the next call without a
	 * restart. The keys are read in a fixed order because later values depend on earlier ones:
	 * osCharset before the paths, and backupStyle before backupPattern.
	 */
	private void loadProperty(StringBuffer sbLog) {
		// property 파일이 있는 경로를 읽지 못하였으면 메세지를 추출한다.
		if (Utility.isBlank(PROPERTY_PATH)) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LOAD PROPERTY FILE]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Property file path is unknown.");
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
			return;
		}

		// A missing file is replaced by the default template; if that write fails, the next check
		// logs "not found" and returns.
		if (!fProperty.exists()) {
			createPropertyFile(sbLog);
		}

		// property 파일을 읽지 못하였으면 메세지를 추출한다.
		if (!fProperty.exists()) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LOAD PROPERTY FILE]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "Property file not found.");
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
			return;
		}

		Properties properties	= new Properties();
		FileInputStream fis		= null;

		try { 
			fis = new FileInputStream(fProperty);
			// Properties.load on an InputStream reads bytes as ISO-8859-1, which is why the path
			// values are converted afterwards.
			properties.load(fis);

		} catch(Exception e) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LOAD PROPERTY FILE]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + e.getMessage());
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
		} finally {
			if (fis != null) try {fis.close();} catch(Exception e) {} finally {fis = null;}
		}

		// An empty or unreadable file changes no settings.
		if (properties.isEmpty())
			return;

		try {
			osCharset = properties.getProperty("osCharset");
		} catch (Exception e) {
			osCharset = null;
		} finally {
			osCharset = Utility.blankToStr(osCharset, "KSC5601");
		}

		try {
			baseCharset = properties.getProperty("baseCharset");
		} catch (Exception e) {
			baseCharset = null;
		} finally {
			baseCharset = Utility.blankToStr(baseCharset, "US7ASCII");
		}

		try {
			requestCharset = properties.getProperty("requestCharset");
		} catch (Exception e) {
			requestCharset = null;
		} finally {
			requestCharset = Utility.blankToStr(requestCharset);
		}

		try {
			// A missing key makes getProperty return null and the call throw, so the flag defaults
			// to true; any value except "false", in any case, also gives true.
			isDeflater = !properties.getProperty("isDeflater").equalsIgnoreCase("false");
		} catch (Exception e) {
			isDeflater = true;
		}

		try {
			// Only "true" in any case gives false-to-true here, but a missing key also sets true
			// through the exception branch.
			isUnicode = properties.getProperty("isUnicode").equalsIgnoreCase("true");
		} catch (Exception e) {
			isUnicode = true;
		}

		try {
			isBase64 = !properties.getProperty("isBase64").equalsIgnoreCase("false");
		} catch (Exception e) {
			isBase64 = true;
		}

		try {
			info = !properties.getProperty("info").equalsIgnoreCase("false");
		} catch (Exception e) {
			info = true;
		}

		try {
			licensePath	= properties.getProperty("licensePath");
			// Reinterprets the ISO-8859-1 text in osCharset so that non-ASCII folder names come
			// out right; osCharset must already be set.
			licensePath	= StrUtil.convertCharSet(licensePath, "ISO-8859-1", osCharset);
		} catch (Exception e) {
			licensePath = null;
		} finally {
			// A blank licensePath falls back to APP_PATH/ubireport/license; with no APP_PATH it
			// stays blank and checkLicense looks for License.xml under that blank path.
			if (Utility.isBlank(licensePath) && !Utility.isBlank(APP_PATH)) {
				licensePath	= APP_PATH + SLASH + "ubireport" + SLASH +"license";
			}

			if (!Utility.isBlank(licensePath)) {
				licensePath	=  Utility.getUbiPath(licensePath);
			}
		}

		try {
			logPath	= properties.getProperty("logPath");
			logPath	= StrUtil.convertCharSet(logPath, "ISO-8859-1", osCharset);
		} catch (Exception e) {
			logPath = null;
		} finally {
			if (Utility.isBlank(logPath) && !Utility.isBlank(APP_PATH)) {
				// Default log folder is APP_PATH/ubireport/log, which initLog creates when
				// missing.
				logPath	= APP_PATH + SLASH + "ubireport" + SLASH +"log";
			}

			if (!Utility.isBlank(logPath)) {
				logPath	=  Utility.getUbiPath(logPath);
			}
		}
		
		try {
			cachePath	= properties.getProperty("cachePath");
			cachePath	= StrUtil.convertCharSet(cachePath, "ISO-8859-1", osCharset);
		} catch (Exception e) {
			cachePath = null;
		} finally {
			if (Utility.isBlank(cachePath) && !Utility.isBlank(APP_PATH)) {
				// Default cache folder is APP_PATH/ubireport/cache, where doPost creates its
				// temporary form files.
				cachePath	= APP_PATH + SLASH + "ubireport" + SLASH +"cache";
			}

			if (!Utility.isBlank(cachePath)) {
				cachePath	=  Utility.getUbiPath(cachePath);
			}
		}
		
		try {
			timeZone = properties.getProperty("timeZone");
		} catch (Exception e) {
			timeZone = null;
		} finally {
			timeZone = Utility.blankToStr(timeZone, "GMT+9");

			// The value is matched without regard to case and stored in canonical form, e.g.
			// "gmt+5" becomes "GMT+5"; anything outside GMT-12 to GMT+12, such as "GMT+13",
			// becomes "GMT+9".
			boolean contains = false;
			String[] tz = {"GMT-12","GMT-11","GMT-10","GMT-9","GMT-8","GMT-7","GMT-6","GMT-5","GMT-4","GMT-3","GMT-2","GMT-1","GMT+0","GMT+1","GMT+2","GMT+3","GMT+4","GMT+5","GMT+6","GMT+7","GMT+8","GMT+9","GMT+10","GMT+11","GMT+12"};
			for (int i=0; i<tz.length; i++) {
				if (timeZone.equalsIgnoreCase(tz[i])) {
					timeZone = tz[i];
					contains = true;
					break;
				}
			}

			if (!contains)
				timeZone = "GMT+9";
		}
		
		try {
			backupStyle = properties.getProperty("backupStyle");
		} catch (Exception e) {
			backupStyle = null;
		} finally {
			backupStyle = Utility.blankToStr(backupStyle, "date");

			// "FILE" is stored as "file"; any other value, or none, gives "date".
			boolean contains = false;
			String[] bs = {"date", "file"};
			for (int i=0; i<bs.length; i++) {
				if (backupStyle.equalsIgnoreCase(bs[i])) {
					backupStyle = bs[i];
					contains = true;
					break;
				}
			}

			if (!contains)
				backupStyle = "date";
		}

		try {
			// A missing or non-numeric value gives 0, and a negative one is raised to 0.
			backupSize = Integer.parseInt(properties.getProperty("backupSize"));
		} catch (Exception e) {
			backupSize = 0;
		} finally {
			if (backupSize < 0) backupSize = 0;
		}
		
		try {
			backupPattern = properties.getProperty("backupPattern");
		} catch (Exception e) {
			backupPattern = null;
		} finally {
			boolean contains = false;

			// backupPattern is checked against the style chosen above, so backupStyle must be read
			// first.
			if (backupStyle.equals("date")) {
				backupPattern = Utility.blankToStr(backupPattern, "yyyy-MM-dd");
				contains = false;
				// Matched without regard to case and stored canonically, e.g. "YYYY-MM-DD" becomes
				// "yyyy-MM-dd"; an unlisted pattern such as "yyyy" becomes "yyyy-MM-dd".
				String[] datePattern = {"yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm"};
				for (int i=0; i<datePattern.length; i++) {
					if (backupPattern.equalsIgnoreCase(datePattern[i])) {
						backupPattern = datePattern[i];
						contains = true;
						break;
					}
				}

				if (!contains)
					backupPattern = "yyyy-MM-dd";
			} else {
				backupPattern = Utility.blankToStr(backupPattern, "1MB");

				int size = 1;
				String unit = "MB";

				contains = false;
				// Every case variant of kb, mb and gb is listed because the suffix test below is
				// case-sensitive.
				String[] sizePattern = {"kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB"};
				for (int i=0; i<sizePattern.length; i++) {
					// The unit must be the last two characters. For "10mb", "mb" is found at index
					// 2 and length minus 2 is 2, so it matches.
					if (backupPattern.indexOf(sizePattern[i]) != -1 && (backupPattern.length() - 2) == backupPattern.indexOf(sizePattern[i])) {

						try {
							// The text before the unit must be a positive integer: "10" gives 10,
							// while "0" or "abc" fall back to 1.
							size	= Integer.parseInt(backupPattern.substring(0, backupPattern.indexOf(sizePattern[i])));
						} catch (Exception e) {
							size = 1;
						} finally {
							if (size <= 0)
								size = 1;
						}

						unit = sizePattern[i].toUpperCase();

						contains = true;
						break;
					}
				}

				if (!contains) {
					backupPattern = "1MB";
				} else {
					// The pattern is rebuilt in canonical form, e.g. "10mb" becomes "10MB"; a
					// value with no recognised unit, such as "10M", becomes "1MB".
					backupPattern = new StringBuffer ().append(size).append(unit).toString();
				}
			}
		}
		
		try {
			// Debug output is on only for "true" in any case; a missing key throws and leaves it
			// off.
			debug = properties.getProperty("debug").equalsIgnoreCase("true");
		} catch (Exception e) {
			debug = false;
		}

	}
	
	
	
	
	
	/**
	 * Writes a default property file listing every known key. loadProperty reads only some of
	 * them; the other keys are written with their default values.
	 */
	private void createPropertyFile(StringBuffer sbLog) {

		FileWriter fw	= null;
		
		try {
			
			String connType	= "nonlookup";

			// When the server info names either of these two containers, baseCharset is set to
			// US7ASCII and connType to "lookup"; otherwise connType is "nonlookup".
			if (wasType.toLowerCase().indexOf("tomcat") != -1 || wasType.toLowerCase().indexOf("resin") != -1) {
				baseCharset	= "US7ASCII";
				connType = "lookup";
			}

			StringBuffer sb	= new StringBuffer();
			
			sb.append("### UbiGateway Configuration ###"	).append(NL);	
			sb.append("# Basic info."						).append(NL);
			sb.append("osCharset=KSC5601"										).append(NL);
			sb.append("baseCharset="	+ Utility.blankToStr(baseCharset)		).append(NL);
			sb.append("requestCharset="											).append(NL);
			sb.append("isDeflater=true"											).append(NL);
			sb.append("isUnicode=false"											).append(NL);
			sb.append("isBase64=true"											).append(NL);
			sb.append("utfData=false"											).append(NL);
			sb.append("colDim=" + "^t"											).append(NL);
			sb.append("rowDim=" + "^n"											).append(NL);
			sb.append("info=true"												).append(NL);
			sb.append("admin=" + "YWRtaW4="										).append(NL);
			sb.append("adminImgUri="											).append(NL);
			sb.append("# Db info."												).append(NL);
			sb.append("connType="	+ connType									).append(NL);
			sb.append("dbVendor="												).append(NL);
			sb.append("dbDriver="												).append(NL);
			sb.append("dbUrl="													).append(NL);
			sb.append("dbId="													).append(NL);
			sb.append("dbPw="													).append(NL);
			sb.append("# Path info."											).append(NL);
			sb.append("licensePath="											).append(NL);
			sb.append("logPath="												).append(NL);
			sb.append("xslPath="												).append(NL);
			sb.append("cachePath="												).append(NL);
			sb.append("# Log info."												).append(NL);
			sb.append("timeZone=GMT+9"											).append(NL);
			sb.append("rowSize=0"												).append(NL);
			sb.append("backupStyle=" + "date"									).append(NL);
			sb.append("backupSize=" + "0"										).append(NL);
			sb.append("backupPattern=" + "yyyy-MM-dd"							).append(NL);
			sb.append("debug=false"												).append(NL);
			sb.append("# UbiDrm info."											).append(NL);
			sb.append("drmLoadType=nonCache"									).append(NL);
			sb.append("drmConfigFilePath="										).append(NL);
			sb.append("# UbiDaemon info."										).append(NL);
			sb.append("ubidaemonIp=localhost"									).append(NL);	
			sb.append("ubidaemonPort=6996"										).append(NL);	
			
			// FileWriter encodes with the platform default charset; the template is ASCII, so the
			// charset makes no difference.
			fw = new FileWriter(fProperty);
			fw.write(sb.toString(), 0, sb.toString().length());
			
		} catch(Exception e) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE PROPERTY FILE]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + e.getMessage());
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
		} finally {
			if (fw != null) try {fw.close();} catch(Exception e) {} finally {fw = null;}
		}
	}
	
	
	/**
	 * Sets up UbiLog at most once per instance, because a true logExist returns at once; until
	 * then it is retried on every request.
	 */
	private void initLog(StringBuffer sbLog) {

		if (logExist)
			return;
		
		// 로그 경로를 읽지 못하였으면 메세지를 추출한다.
		if (Utility.isBlank(logPath)) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][INIT LOG]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Log file path is unknown.");
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
			return;
		}

		File fLog	= new File(logPath);
		if (!fLog.exists()) {
			// mkdirs creates the whole folder chain; a failure is noticed only through the exists
			// check that follows.
			try {fLog.mkdirs();}
			catch(Exception e) {}
			finally {
				if (!fLog.exists()) {
					sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE LOG PATH]");
					sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + logPath + " creation fail.");
					sbLog.append(NL).append("--------------------------------------------------------------------------------");
				}

				fLog = null;
			}
		}

		// 경로가 없으면 로그를 초기화하지 않는다.
		if (!new File(logPath).exists()) {
			return;
		} else {
			try {
				// UbiLog.init guards against a second setup when another instance or request has
				// already done it.
				if (!UbiLog.init)
					UbiLog.initLog(logPath, backupStyle, backupPattern, backupSize);
			} catch (Exception e) {
				sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE LOG FILE]");
				sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + e.getMessage());
				sbLog.append(NL).append("--------------------------------------------------------------------------------");
			} finally {
				File fLogFile	= new File(logPath + SLASH + GATEWAY);
				// logExist depends on the gateway log file really existing after setup, not on
				// initLog having returned normally.
				logExist		= fLogFile.exists();

				fLogFile = null;
			}
		}
	}
	
	
	

	
	/**
	 * Loads License.xml from licensePath and records the outcome in licenseCheck and validLicense;
	 * failures only add a message to sbLog. The callers repeat the product test and reset
	 * validLicense themselves.
	 */
	private void checkLicense(StringBuffer sbLog) {
		String msg	= null;
		try {
			File licenseXml	= new File(licensePath + SLASH + LICENSE);

			if (licenseXml.exists()) {
				// The host name is part of the license check; a fixed placeholder is used when it
				// could not be found in init.
				licenseCheck	= new LicenseCheck(Utility.blankToStr(wasHostname, "UbiReport_Tmp_Hostname"), licenseXml);
				validLicense	= licenseCheck.checkLicense();

				if (validLicense) {
					// A license for another product still leaves validLicense true here; the
					// callers turn it false.
					if (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) {
						msg = "ER0106#Invalid License.";
					}
				} else {
					msg = Utility.blankToStr(licenseCheck.errorMessage);
				}
			}  else {
				msg = "ER0101#License not found.";
			}

			if (!Utility.isBlank(msg)) {
				sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LICENSE CHECK]");
				sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + msg);
				sbLog.append(NL).append("--------------------------------------------------------------------------------");
			}
		} catch (Exception e) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LICENSE CHECK]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + e.getMessage());
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
		}
	}
	
	
	
	
	/**
	 * Decodes one request value by type and returns the last value reached if a step fails. For
	 * ZIP_UNI_BASE64 (0): Base64, then bytes to text, then StrUtil.decrypt. ZIP_UNI (1) uses only
	 * decrypt. ZIP_BASE64 (2): Base64, then decrypt2. UNI_BASE64 (3): Base64, then
	 * UnicodeFormatter.loadConvert. UNI (4) uses only loadConvert. BASE64 (5): Base64 only. NONE
	 * (6): convert from baseCharset to osCharset.
	 */
	private String decodeStr(int type, String requestStr, StringBuffer sbLog) {

		String decodedStr	= requestStr;
		
		try {
			
			if (type == ZIP_UNI_BASE64 || type == ZIP_BASE64 || type == UNI_BASE64 || type == BASE64) {
				byte[] byteStream	= (new BASE64Decoder ()).decodeBuffer(requestStr);
				if (type == ZIP_BASE64)
					decodedStr	= Utility.blankToStr(StrUtil.decrypt2(byteStream));
				else
					decodedStr	= Utility.blankToStr(new String(byteStream), requestStr);
			}

			// type <= ZIP_UNI covers codes 0 and 1, the two types that need StrUtil.decrypt.
			if (type <= ZIP_UNI) {
				decodedStr	= Utility.blankToStr(StrUtil.decrypt(decodedStr));
			} else if (type == UNI_BASE64 || type == UNI) {
				// If the conversion yields blank, the value from the Base64 step, or the raw value
				// for UNI, is kept.
				decodedStr	= Utility.blankToStr(UnicodeFormatter.loadConvert(decodedStr), decodedStr);
			} else if (type == NONE) {
				decodedStr	= Utility.blankToStr(StrUtil.convertCharSet(decodedStr, baseCharset, osCharset), decodedStr);
			}
		} catch (Exception e) {
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][DECODE REQUEST]");
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Decode type : " + Utility.getTypeName(type));
			sbLog.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + e.getMessage());
			sbLog.append(NL).append("--------------------------------------------------------------------------------");
		}

		return decodedStr;
	}
	
	
	
	
	
	/**
	 * Builds the status page from the current field values; path cells turn red when the expected
	 * file is not found.
	 */
	private String servletInfo(StringBuffer sbLog) {

		StringBuffer sbResult	= new StringBuffer();

		sbResult.append("<html>" + NL);																			// <HTML>
		sbResult.append("<head>" + NL);																			// <HEAD>
		sbResult.append("<style type=\"text/css\">" + NL);														// <STYLE type="text/css">
		sbResult.append("<!--" + NL);																			// <!--
		sbResult.append("\tbody { margin:30; font: normal 10px/20px Verdana, Sans-serif; color: #330000; }" + NL);							// body
		sbResult.append("\t.info { font: normal 10px/20px Verdana, Sans-serif; color: #0000FF; }" + NL);	// info
		sbResult.append("\t.title { font: normal 10px/20px Verdana, Sans-serif; color: #330000; }" + NL);	// title
		sbResult.append("\t.normal { font: normal 10px/20px Verdana, Sans-serif; color: #6E6E6E; }" + NL);	// normal
		sbResult.append("\t.error { font: normal 10px/20px Verdana, Sans-serif; color: #FF0000; text-decoration:underline; }" + NL);	// error
		sbResult.append("//-->" + NL);
		sbResult.append("</style>" + NL);
		sbResult.append("</head>" + NL);
		sbResult.append("<body>" + NL);
		sbResult.append("\t<table>" + NL);
		
		sbResult.append("\t\t<tr><td width='120' class='title'><li>Name</li></td>");
		sbResult.append("<td class='info'>" + servletName + "</td></tr>" + NL);
		sbResult.append("\t\t<tr><td class='title'><li>VERSION</li></td>");
		sbResult.append("<td class='info'>" + VERSION + "</td></tr>" + NL);
		
		// Host, server, paths and license details appear only when the info property is not
		// "false".
		if (info) {
			sbResult.append("\t\t<tr><td class='title'><li>HOST NAME</li></td>");
			sbResult.append("<td class='info'>" + wasHostname + "</td></tr>" + NL);
			sbResult.append("\t\t<tr><td class='title'><li>WAS TYPE</li></td>");
			sbResult.append("<td class='normal'>" + wasType + "</td></tr>" + NL);

			sbResult.append("\t\t<tr><td class='title'><li>App Path</li></td>");
			sbResult.append("<td class='" + ((!Utility.isBlank(APP_PATH) && new File(APP_PATH).exists()) ? "normal" : "error" ) + "'>" + Utility.blankToStr(APP_PATH, "Unknown.") + "</td></tr>" + NL);

			sbResult.append("\t\t<tr><td class='title'><li>Property Path</li></td>");
			sbResult.append("<td class='" + ((!Utility.isBlank(PROPERTY_PATH) && new File(PROPERTY_PATH + SLASH + PROPERTY).exists()) ? "normal" : "error" ) + "'>" + Utility.blankToStr(PROPERTY_PATH, "Unknown.") + ((!Utility.isBlank(PROPERTY_PATH) && !new File(PROPERTY_PATH + SLASH + PROPERTY).exists()) ? " (" + PROPERTY + " not found.)" : "") + "</td></tr>" + NL);

			sbResult.append("\t\t<tr><td class='title'><li>Log Path</li></td>");
			sbResult.append("<td class='" + ((!Utility.isBlank(logPath) && new File(logPath + SLASH + GATEWAY).exists()) ? "normal" : "error" ) + "'>" + Utility.blankToStr(logPath, "Unknown.") + ((!Utility.isBlank(logPath) && !new File(logPath + SLASH + GATEWAY).exists()) ? " (" + GATEWAY + " not found.)" : "") + "</td></tr>" + NL);

			// A valid license lists its details with status "Normal"; otherwise the page shows why
			// it failed.
			if (validLicense) {
				sbResult.append("\t\t<tr><td class='title'><li>License Path</li></td>");
				sbResult.append("<td class='normal'>" + Utility.blankToStr(licensePath) + "</td></tr>" + NL);
				sbResult.append("\t\t<tr><td class='title'><li>Type</li></td>");
				sbResult.append("<td class='info'>" + Utility.blankToStr(licenseCheck.type) + "</td></tr>" + NL);
				sbResult.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
				sbResult.append("<td class='normal'>" + Utility.blankToStr(licenseCheck.issdate) + "</td></tr>" + NL);
				sbResult.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
				sbResult.append("<td class='normal'>" + Convert.replace(Utility.blankToStr(licenseCheck.expiredate), "~", "") + "</td></tr>" + NL);
				sbResult.append("\t\t<tr><td class='title'><li>Status</li></td>");
				sbResult.append("<td class='normal'>Normal</td></tr>" + NL);
				sbResult.append("\t\t<tr><td class='title'><li>Comment</li></td>");
				sbResult.append("<td class='normal'>" + Utility.blankToStr(licenseCheck.cmmt) + "</td></tr>" + NL);
			} else {
				sbResult.append("\t\t<tr><td class='title'><li>License Path</li></td>");
				sbResult.append("<td class='" + ((!Utility.isBlank(licensePath) && new File(licensePath + SLASH + LICENSE).exists()) ? "normal" : "error" ) + "'>" + Utility.blankToStr(licensePath, "Unknown.") + ((!Utility.isBlank(licensePath) && !new File(licensePath + SLASH + LICENSE).exists()) ? " (" + LICENSE + " not found.)" : "") + "</td></tr>" + NL);

				// License details are shown only when License.xml exists, since only then has
				// checkLicense created licenseCheck.
				if (!Utility.isBlank(licensePath) && new File(licensePath + SLASH + LICENSE).exists()) {
					sbResult.append("\t\t<tr><td class='title'><li>Type</li></td>");
					sbResult.append("<td class='info'>" + Utility.blankToStr(licenseCheck.type) + "</td></tr>" + NL);
					sbResult.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
					sbResult.append("<td class='normal'>" + Utility.blankToStr(licenseCheck.issdate) + "</td></tr>" + NL);
					sbResult.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
					sbResult.append("<td class='normal'>" + Convert.replace(Utility.blankToStr(licenseCheck.expiredate), "~", "") + "</td></tr>" + NL);
					if (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) {
						sbResult.append("\t\t<tr><td class='title'><li>Status</li></td>");
						// In this branch the product test is already known to fail, so the cell
						// always shows the invalid-license message.
						sbResult.append("<td class='error'>" + (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway") ? "ER0106#Invalid license." : Utility.blankToStr(licenseCheck.errorMessage).equals("") ? "Normal" : Utility.blankToStr(licenseCheck.errorMessage)) + "</td></tr>" + NL);
					} else {
						if (!Utility.blankToStr(licenseCheck.errorMessage).equals("")) {
							sbResult.append("\t\t<tr><td class='title'><li>Status</li></td>");
							sbResult.append("<td class='error'>" + Utility.blankToStr(licenseCheck.errorMessage) + "</td></tr>" + NL);
						} else {
							sbResult.append("\t\t<tr><td class='title'><li>Status</li></td>");
							sbResult.append("<td class='normal'>Normal</td></tr>" + NL);
							sbResult.append("\t\t<tr><td class='title'><li>Comment</li></td>");
							sbResult.append("<td class='normal'>" + Utility.blankToStr(licenseCheck.cmmt) + "</td></tr>" + NL);
						}
					}
				}
			}
		}
		sbResult.append("\t</table>" + NL);

		// Any messages gathered during the request are appended under an error heading, with line
		// breaks turned into <BR>.
		if (sbLog.length() > 0) {
			sbResult.append("\t</P>");
			sbResult.append("\t<font class='error'>[ Error ]</font>" + Convert.replace(Utility.blankToStr(sbLog.toString()), NL, "<BR>"));
		}
		sbResult.append("</body>" + NL);
		sbResult.append("</html>");

		return sbResult.toString();
	}
	

}
