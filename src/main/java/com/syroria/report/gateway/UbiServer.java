/*
 * Servlet that answers GET with an HTML status page and POST with a result chosen by the ProcessID
 * parameter. init resolves the application, property and library paths once. Every request then
 * reloads the property file, creating a default one if it is missing, sets up logging until a log
 * file exists, and re-checks the license until one passes. Instance fields carry validLicense,
 * logExist, controller and licenseCheck from one request to the next. Errors found during a
 * request are gathered in a StringBuffer: POST writes them to the log or to stdout, and GET shows
 * them on the page.
 */
package com.syroria.report.gateway;

import com.syroria.drm.manager.DataManager;
import com.syroria.drm.manager.FormManager;
import com.syroria.drm.manager.UbiConfigController;
import com.syroria.drm.manager.UserManager;
import com.syroria.report.gateway.util.UbiNetworkUtil;
import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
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
 * UbiServer class 
 * 
 * <p>UbiServer class. HttpServlet 을 상속한다.<br>
 * Get 요청에는 상태 정보를, Post 요청에는 처리 결과를 응답한다.<br>
 *
 */
public class UbiServer extends HttpServlet 
{
	private final int BUFSIZE = 8192;
	private final String SLASH = "/";
	private final String BSLASH = "\\";
	private final String NL = System.getProperty("line.separator");
	private final String TAB = "\t";
	private final String JAR = "ubigateway.jar";
	private final String PROPERTY = "ubigateway.property";
	private final String LICENSE = "License.xml";
	private final String GATEWAY = "ubigateway.log";
	/**
	 * Resolved once in init and used as the base for relative property, library, license and log
	 * paths; it becomes blank when the container reports no usable root.
	 */
	private String APP_PATH = null;
	private String PROPERTY_PATH = null;
	private String LIBRARY_PATH = null;
	/**
	 * Shown on the status page and returned for ProcessID VERSION; it keeps this default only when
	 * opening the jar or reading its manifest throws.
	 */
	private String VERSION = "2,5,0,0";
	private String wasType = null;
	private String wasHostname = null;
	private String servletName = null;
	private long lastModifiedTime = 0;
	/**
	 * Holds the result of the last license check so that servletInfo can read its fields; doPost
	 * sets it back to null after turning a failed check into an error message.
	 */
	private LicenseCheck licenseCheck = null;
	/**
	 * Once true it stays true for the life of the servlet, so checkLicense runs on each request
	 * only until one check passes with the expected product name.
	 */
	private boolean validLicense = false;
	/**
	 * Once true, initLog does nothing, and doPost sends its buffered messages to UbiLog instead of
	 * System.out.
	 */
	private boolean logExist = false;
	private String osCharset = null;
	private String baseCharset = null;
	private String requestCharset = null;
	/**
	 * Controls whether servletInfo shows host, server, path and license rows; only a property
	 * value equal to "false", in any case, turns it off.
	 */
	private boolean info = true;
	private String licensePath = null;
	private String logPath = null;
	private String timeZone = null;
	private int backupSize = 0;
	private String backupPattern = null;
	private boolean debug = false;
	private String backupStyle = null;
	/**
	 * Holds either "nonCache" or "cache" after loadProperty; with "nonCache", doPost rebuilds the
	 * controller's repository on every request.
	 */
	private String drmLoadType = null;
	private String drmConfigFilePath = null;
	/**
	 * Created once in init from PROPERTY_PATH; loadProperty reads it and createPropertyFile writes
	 * it.
	 */
	private File propertyFile = null;
	/**
	 * Built lazily on the first licensed POST and then reused by every later request.
	 */
	private UbiConfigController controller = null;

	/**
	 * init() method
	 * 
	 * <p>Initialization. 애플리케이션 경로, property 경로, library 경로, 버전과 서버 정보를 설정한다. <br>
	 */
	public void init()
	{
		// getRealPath can return null when the application is not unpacked to a directory, so the
		// next line falls back to the path part of the root resource URL.
		try { APP_PATH = getServletContext().getRealPath(SLASH); } catch(Exception e) { }
		if(Utility.isBlank(APP_PATH)) { try { APP_PATH = getServletContext().getResource(SLASH).getPath(); } catch(Exception e) { } }
		// A non-blank root is passed through Utility.getUbiPath; otherwise blankToStr leaves an
		// empty value that later checks treat as unknown.
		if(!Utility.isBlank(APP_PATH)) APP_PATH = Utility.getUbiPath(APP_PATH);
		else APP_PATH = Utility.blankToStr(APP_PATH);
		
		try { PROPERTY_PATH = getServletConfig().getInitParameter("propertyPath"); } catch(Exception e) { }
		// With no init parameter the default is APP_PATH/WEB-INF/lib. A value that neither starts
		// with "/" nor has ":" at index 1 counts as relative: "conf/ubi" becomes APP_PATH +
		// "/conf/ubi", while "/opt/ubi" and "C:/ubi" are kept as they are.
		if(PROPERTY_PATH == null || Utility.isBlank(PROPERTY_PATH))
			PROPERTY_PATH = APP_PATH + SLASH + "WEB-INF" + SLASH + "lib";
		else if(PROPERTY_PATH.indexOf(SLASH) != 0 && PROPERTY_PATH.indexOf(":") != 1) 
			PROPERTY_PATH = APP_PATH + SLASH + PROPERTY_PATH;
		
		// A blank result here means both the init parameter and APP_PATH were unusable;
		// loadProperty then logs that the property path is unknown.
		if(!Utility.isBlank(PROPERTY_PATH)) PROPERTY_PATH = Utility.getUbiPath(PROPERTY_PATH);
		else PROPERTY_PATH = Utility.blankToStr(PROPERTY_PATH);
		
		// Uses the same default and relative-path rule as propertyPath, and decides where the jar
		// whose manifest supplies VERSION is looked for.
		try { LIBRARY_PATH = getServletConfig().getInitParameter("libraryPath"); } catch(Exception e) { }
		if(LIBRARY_PATH == null || Utility.isBlank(LIBRARY_PATH))
			LIBRARY_PATH = APP_PATH + SLASH + "WEB-INF" + SLASH + "lib";
		else if(LIBRARY_PATH.indexOf(SLASH) != 0 && LIBRARY_PATH.indexOf(":") != 1) 
			LIBRARY_PATH = APP_PATH + SLASH + LIBRARY_PATH;
		
		if(!Utility.isBlank(LIBRARY_PATH)) LIBRARY_PATH = Utility.getUbiPath(LIBRARY_PATH);
		else LIBRARY_PATH = Utility.blankToStr(LIBRARY_PATH);
		
		// Reads the "Version" main attribute of the jar's manifest; any exception is ignored and
		// the current VERSION is kept.
		try { JarFile jar = new JarFile(LIBRARY_PATH + SLASH + JAR); VERSION = jar.getManifest().getMainAttributes().getValue("Version"); jar.close(); } catch(Exception e) { }
		
		// The server info string is later searched by createPropertyFile to choose the baseCharset
		// and connType defaults.
		try { wasType = Utility.blankToStr(getServletContext().getServerInfo()); } catch(Exception e) { }
		// Passed to LicenseCheck as the host identity; checkLicense substitutes a fixed
		// placeholder when it is blank.
		try { wasHostname = Utility.blankToStr(InetAddress.getLocalHost().getHostName()); } catch(Exception e) { }
		
		// The servlet name appears in the prefix of every log line, with "UbiServer" used when the
		// configured name is blank.
		try { servletName = Utility.blankToStr(getServletConfig().getServletName(),"UbiServer"); } catch(Exception e) { }
		
		// The property file location is fixed here, so a later change to PROPERTY_PATH would not
		// move it.
		if(propertyFile == null) propertyFile = new File(PROPERTY_PATH + SLASH + PROPERTY);
		
	}
	
	/**
	 * doGet() method
	 * 
	 * <p>UbiGateway 의 상태 정보를 HTML 로 출력한다. <br>
	 * @param request
	 * @param response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Only affects parameters read after this call; the status page reads none.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		
		// The writer encodes as UTF-8 to match the charset declared in the content type one line
		// above.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
		
		StringBuffer logbuffer = new StringBuffer();
		
		// Properties come first so that logPath, timeZone and licensePath are current before
		// logging and the license check use them.
		loadProperty(logbuffer);
		
		initLog(logbuffer);
		
		// A license that verifies but names a different product is treated as invalid, so
		// validLicense is false again and the next request checks again.
		if(!validLicense) { checkLicense(logbuffer); if(validLicense && !Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) validLicense = false; }
		// Anything collected in logbuffer during this request is shown on the page, not written to
		// the log.
		try { writer.print(servletInfo(logbuffer)); }
		catch(Exception ex) { }
		finally
		{
			// Closing the writer also closes the response output stream beneath it.
			if(writer != null) try { writer.close(); writer = null; } catch(Exception ex) { } finally { writer = null; }
		}
		
	}
	
	/**
	 * doPost() method
	 * 
	 * <p>ProcessID 에 따라 요청을 처리하고 결과를 응답한다. <br>
	 * @param request
	 * @param response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The raw stream is used directly by VERSION, REPORTINFO, the UserManager path and the
		// error reply; FORM and DATA write through a compressing wrapper around it.
		ServletOutputStream output = response.getOutputStream();
		BufferedWriter writer = null;
		// Kept in its own variable because DeflaterOutputStream does not end a Deflater it was
		// handed, so doPost calls end() on it after closing the writer.
		Deflater deflater = null;
		
		String errMsg = null;
		
		StringBuffer logbuffer = new StringBuffer();
		StringBuffer accessbuffer = new StringBuffer();
		
		int outputLen = 0;
		// blankToStr turns a missing parameter into a string, so the equals checks below can run
		// without a null test.
		String processID = Utility.blankToStr(request.getParameter("ProcessID"));
		
		// The property file is reloaded on every POST, so changes to it take effect without a
		// restart.
		loadProperty(logbuffer);
		
		initLog(logbuffer);
		
		// The request charset is applied only when the property file sets a non-blank
		// requestCharset.
		if(!Utility.isBlank(requestCharset)) { 
			try { request.setCharacterEncoding(requestCharset); }
			catch(UnsupportedEncodingException ex) { }
			catch(Exception ex) { }
		}
		
		// With debug on, the DRM load type and config path are written at the top of this
		// request's log block.
		if(debug) {
			logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "][DRM INFO]");
			logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Load type : " + drmLoadType);
			logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Configuration file path : " + drmConfigFilePath);
			logbuffer.append(NL).append("--------------------------------------------------------------------------------");
		}
		
		// Repeats doGet's license rule: the check runs only while no valid license is cached, and
		// a wrong product name cancels a pass.
		if(!validLicense) { checkLicense(logbuffer); if(validLicense && !Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) validLicense = false; }
		
		// Chooses the error code. With a license object present, a product mismatch gives ER0106
		// and otherwise its own error message is used; with no object, ER0101 is used. Setting
		// licenseCheck to null makes the next request check from scratch.
		if(!validLicense) { if(licenseCheck != null) { if(!Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) errMsg = "ER0106#Invalid License."; else errMsg = Utility.blankToStr(licenseCheck.errorMessage); licenseCheck = null; } else errMsg = "ER0101#License not found."; }
		else {
			// The controller and its repository are built once. If construction or makeRepository
			// throws, the failure is logged and controller stays null, so the next request tries
			// again.
			if(controller == null) {
				try { controller = new UbiConfigController(drmConfigFilePath); controller.makeRepository(); }
				catch(Exception ex) {
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][MAKE REPOSITORY]");
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Config file path : " + drmConfigFilePath);
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + ex.getMessage());
					logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				}
			}
			// With "nonCache" the repository is rebuilt on every request, even right after it was
			// first built above; with "cache" only the first build is used.
			if(controller != null && drmLoadType.equalsIgnoreCase("nonCache")) controller.makeRepository();
			
			String reportId = Utility.blankToStr(request.getParameter("ReportID"));
			
			if(debug) {
				logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "][REQUEST INFO]");
				logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Process id : " + processID);
				logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Report id : " + reportId);
				logbuffer.append(NL).append("--------------------------------------------------------------------------------");
			}
			
			// Only FORM and DATA answer through the compressing writer; the others write output itself.
			if(processID.equals("FORM") || processID.equals("DATA"))
				writer = new BufferedWriter(new OutputStreamWriter(new DeflaterOutputStream(output,deflater = new Deflater(Deflater.BEST_COMPRESSION))));
			
			// VERSION is sent as raw bytes in the platform default charset, with no length header.
			if(processID.equals("VERSION")) { output.write(VERSION.getBytes()); }
			else if(processID.equals("REPORTINFO"))
			{
				try {
					// On an empty or null info string nothing is written to the response and only
					// the error is logged.
					String reportInfo = controller.getReportInfoString(reportId);
					if(reportInfo != null && !reportInfo.equals("")) {
						byte[] b = StrUtil.deflateStringBytes(reportInfo);
						// The content length is the size of the compressed bytes, not of the
						// original string.
						response.setContentLength(b.length);
						output.write(b);
						
						if(debug) {
							logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "][outputBytes.length]" + b.length);
							// The compressed bytes are turned back into a String only for the
							// debug log.
							logbuffer.append(NL).append("[I][" + servletName + "][" + Utility.getDateTime(timeZone) + "][outputBytes]<" + new String(b) + ">");
						}
						
					} else {
						logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][REPORTINFO PROCESS]");
						logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "] ReportInfo String is NULL");
						logbuffer.append(NL).append("--------------------------------------------------------------------------------");
					}
					
				} catch (Exception ex) {
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][REPORTINFO PROCESS]");
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Msg : " + ex.getMessage());
					logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				}
				
			}
			else if(processID.equals("FORM"))
			{
				try {
					String jrfFileName = Utility.blankToStr(request.getParameter("jrfFileName"));
					String commonFileName = Utility.blankToStr(request.getParameter("commonFileName"));
					
					FormManager manager = null;
					// A non-blank ReportID takes priority; otherwise the form is identified by the
					// jrfFileName and commonFileName pair.
					if(!Utility.isBlank(reportId)) manager = new FormManager(controller,reportId);
					else manager = new FormManager(controller,jrfFileName,commonFileName);
					
					// Output goes through the deflating writer created above; it is completed when
					// the writer is closed at the end of doPost.
					manager.responseData(writer);
				}
				catch(Exception ex) {
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][FORM PROCESS]");
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Msg : " + ex.getMessage());
					logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				}
				
			}
			else if(processID.equals("DATA"))
			{
				try {
					// Each array holds every value of that parameter, presumably one per data set,
					// and by the servlet API it is null when the parameter is absent.
					String[] dbidValues = request.getParameterValues("dbid");
					String[] dbtypeValues = request.getParameterValues("dbtype");
					String[] typeValues = request.getParameterValues("type");
					String[] sqlidValues = request.getParameterValues("sqlid");
					String[] dbCharsetValues = request.getParameterValues("dbCharset");
					String[] dataSourceValues = request.getParameterValues("dataSource");
					String[] jrXMLValues = request.getParameterValues("qry");
					String[] dburlValues = request.getParameterValues("dburl");
					// All the arrays are passed to DataManager unchanged, with no checks on their
					// lengths or alignment.
					DataManager manager = new DataManager(controller,reportId,dbidValues,dbtypeValues,typeValues,sqlidValues,dbCharsetValues,dataSourceValues,jrXMLValues,dburlValues);
					manager.responseData(writer);
				}
				catch(Exception ex) {
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][DATA PROCESS]");
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Msg : " + ex.getMessage());
					logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				}
				
			}
			else if(Utility.isBlank(processID) || processID.equals("null"))
			{
				// This branch runs only with a valid license, so errMsg is still null here and
				// becomes "Unknown request.". A blank or literal "null" ProcessID is rejected this
				// way.
				errMsg = Utility.blankToStr(errMsg,"Unknown request.");
				
			}
			else {
				try {
					// Any other ProcessID, BCQREMULTIOS included, selects a handler through
					// UserManager.createInstance.
					UserManager manager = UserManager.createInstance(processID,controller);
					
					// Order matters: the handler reads the request, then sets headers, and only
					// then writes the body, because headers must be set before output begins.
					manager.requestProc(request);
					
					manager.responseHader(response);
					
					manager.responseData(output);
				}
				catch(Exception ex) {
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][USERMANAGER PROCESS]");
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Msg : " + ex.getMessage());
					logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				}
				
			}
			
		}
		
		// errMsg is set only by a failed license check or by an unknown ProcessID.
		if(!Utility.isBlank(errMsg)) {
			// The BCQREMULTIOS caller gets a binary frame; every other caller gets the text
			// "10001" followed by the message.
			if(processID != null && processID.equals("BCQREMULTIOS")) {
				// marker byte, message length, then the UTF-8 message
				output.write(9);
				byte[] b = errMsg.getBytes("UTF-8");
				int len = b.length;
				// The length is the UTF-8 byte count, not the character count: a 24-character
				// ASCII message gives len 24. Its encoding is left to UbiNetworkUtil.GetBytes.
				output.write(UbiNetworkUtil.GetBytes(len));
				output.write(b);
			} 
			else output.write(("10001" + errMsg).getBytes());
		}
		
		// The else belongs to the inner if: a non-empty buffer goes to the gateway log when
		// logExist is set, and otherwise to standard output.
		if(logbuffer.length() > 0) if(logExist) UbiLog.gatewayInfo(logbuffer.append(NL).toString()); else System.out.print(logbuffer.append(NL).toString());
		// Access entries are written only when a log file exists; otherwise they are dropped.
		if(accessbuffer.length() > 0) if(logExist) UbiLog.accessInfo(accessbuffer.toString());
		
		// Closing the writer flushes buffered characters and finishes the compressed stream; only
		// after that is it correct to end the deflater and close the raw stream.
		if(writer != null) try { writer.close(); writer = null; } catch(Exception ex) { } finally { writer = null; }
		if(deflater != null) deflater.end();
		if(output != null) try { output.close(); output = null; } catch(Exception ex) { } finally { output = null; }
		if(outputLen > 0) { try { response.flushBuffer(); } catch(Exception ex) { } }
		
	}
	
	/**
	 * loadProperty() method
	 * 
	 * <p>loadProperty() property file을 로딩하여 시스템 환경 정보를 설정한다.<br>
	 * @param logbuffer
	 */
	private void loadProperty(StringBuffer logbuffer) 
	{
		// A blank PROPERTY_PATH means init could not resolve any base path, so nothing is loaded
		// and every setting keeps its earlier value.
		if(Utility.isBlank(PROPERTY_PATH)) {
			logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LOAD PROPERTY FILE]");
			logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Property file path is unknown.");
			logbuffer.append(NL).append("--------------------------------------------------------------------------------");
			
		} else {
			// A missing file is first created from defaults; the second exists() check catches a
			// failed creation.
			if(!propertyFile.exists()) createPropertyFile(logbuffer);
			if(!propertyFile.exists()) {
				logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LOAD PROPERTY FILE]");
				logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "Property file not found.");
				logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				
			} else {
				Properties properties = new Properties();
				FileInputStream fis = null;
				
				try {
					
					fis = new FileInputStream(propertyFile);
					// A failed load leaves properties empty, so the block below is skipped and the
					// earlier settings stay in force.
					properties.load(fis);
					
				}
				catch(Exception ex) {
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LOAD PROPERTY FILE]");
					logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + ex.getMessage());
					logbuffer.append(NL).append("--------------------------------------------------------------------------------");
					
				} // end catch()
				finally {
					
					if(fis != null) try { fis.close(); fis = null; } catch(Exception ex) { } finally { fis = null; }
					
				} // end finally
				// An empty file, or one that failed to load, leaves every setting at its value
				// from an earlier request, or at the field's initial value on the first request.
				if(!properties.isEmpty()) {
					
					// Basic info.
					try { osCharset = properties.getProperty("osCharset"); } catch(Exception ex) { osCharset = null; }
					finally { osCharset = Utility.blankToStr(osCharset,"KSC5601"); }
					
					try { baseCharset = properties.getProperty("baseCharset"); } catch(Exception ex) { baseCharset = null; }
					finally { baseCharset = Utility.blankToStr(baseCharset,"US7ASCII"); }
					
					try { requestCharset = properties.getProperty("requestCharset"); } catch(Exception ex) { requestCharset = null; }
					finally { requestCharset = Utility.blankToStr(requestCharset); }
					
					// A missing key makes getProperty return null, and the NullPointerException is
					// caught, which keeps info on.
					try { info = !(properties.getProperty("info").equalsIgnoreCase("false")); } catch(Exception ex) { info = true; }
					
					// Path info.
					try { licensePath = StrUtil.convertCharSet(properties.getProperty("licensePath"),"ISO-8859-1",osCharset); } catch(Exception ex) { licensePath = null; }
					finally { 
						if(Utility.isBlank(licensePath) && !Utility.isBlank(APP_PATH))
							licensePath = APP_PATH + SLASH + "ubireport" + SLASH + "license";
						if(!Utility.isBlank(licensePath)) licensePath = Utility.getUbiPath(licensePath);
					}
					
					// Decoded the same way as licensePath, with APP_PATH/ubireport/log as the
					// default.
					try { logPath = StrUtil.convertCharSet(properties.getProperty("logPath"),"ISO-8859-1",osCharset); } catch(Exception ex) { logPath = null; }
					finally {
						if(Utility.isBlank(logPath) && !Utility.isBlank(APP_PATH))
							logPath = APP_PATH + SLASH + "ubireport" + SLASH + "log";
						if(!Utility.isBlank(logPath)) logPath = Utility.getUbiPath(logPath);
					}
					
					// Log info.
					try { timeZone = properties.getProperty("timeZone"); } catch(Exception ex) { timeZone = null; }
					finally {
						// Only the 25 whole-hour offsets from GMT-12 to GMT+12 are accepted.
						// "gmt+3" is normalised to "GMT+3", while "GMT+13" or "KST" fall back to
						// "GMT+9".
						timeZone = Utility.blankToStr(timeZone,"GMT+9");
						String[] timeZoneARR = { "GMT-12", "GMT-11", "GMT-10", "GMT-9", "GMT-8", "GMT-7", "GMT-6", "GMT-5", "GMT-4", "GMT-3", "GMT-2", "GMT-1", "GMT+0",
												 "GMT+1", "GMT+2", "GMT+3", "GMT+4", "GMT+5", "GMT+6", "GMT+7", "GMT+8", "GMT+9", "GMT+10", "GMT+11", "GMT+12" };
						
						boolean isExist = false;
						for(int i=0; i<timeZoneARR.length; i++)
							if(timeZone.equalsIgnoreCase(timeZoneARR[i])) { timeZone = timeZoneARR[i]; isExist = true; break; }
						if(!isExist) timeZone = "GMT+9";
					}
					
					try { backupStyle = properties.getProperty("backupStyle"); } catch(Exception ex) { backupStyle = null; }
					finally {
						// Only "date" and "file" are accepted, in any case; anything else becomes
						// "date".
						backupStyle = Utility.blankToStr(backupStyle,"date");
						String[] backupStyleARR = { "date", "file" };
						
						boolean isExist = false;
						for(int i=0; i<backupStyleARR.length; i++)
							if(backupStyle.equalsIgnoreCase(backupStyleARR[i])) { backupStyle = backupStyleARR[i]; isExist = true; break; }
						if(!isExist) backupStyle = "date";
					}
					
					// A missing or non-numeric value gives 0, and a negative value is also raised
					// to 0.
					try { backupSize = Integer.parseInt(properties.getProperty("backupSize")); } catch(Exception ex) { backupSize = 0; }
					finally { if(backupSize < 0) backupSize = 0; }
					
					try { backupPattern = properties.getProperty("backupPattern"); } catch(Exception ex) { backupPattern = null; }
					finally {
						// backupStyle must already be resolved, because it decides which
						// backupPattern rules apply.
						if(backupStyle.equals("date")) {
							backupPattern = Utility.blankToStr(backupPattern,"yyyy-MM-dd");
							String[] backupPatternARR = { "yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm" };
							
							boolean isExist = false;
							for(int i=0; i<backupPatternARR.length; i++)
								if(backupPattern.equalsIgnoreCase(backupPatternARR[i])) { backupPattern = backupPatternARR[i]; isExist = true; break; }
							// In date style the pattern must be one of the five listed date
							// formats, compared without case; otherwise "yyyy-MM-dd" is used.
							if(!isExist) backupPattern = "yyyy-MM-dd";
						} else {
							backupPattern = Utility.blankToStr(backupPattern,"1MB");
							int iSize = 1;
							String sSize = "MB";
							String[] backupPatternARR = { "kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB" };
							
							boolean isExist = false;
							for(int i=0; i<backupPatternARR.length; i++) {
								// In file style the unit must be the last two characters. "20mb"
								// matches "mb" at index 2 = length−2 and gives "20MB". "5Mb" gives
								// "5MB". "abcKB" fails to parse and gives "1KB". "0GB" gives
								// "1GB". A value with no unit such as "100" gives "1MB".
								if(backupPattern.indexOf(backupPatternARR[i]) != -1 && backupPattern.length() - 2 == backupPattern.indexOf(backupPatternARR[i])) {
									try { iSize = Integer.parseInt(backupPattern.substring(0,backupPattern.indexOf(backupPatternARR[i]))); } catch(Exception ex) { iSize = 1; }
									finally { if(iSize <= 0) iSize = 1; }
									sSize = backupPatternARR[i].toUpperCase(); isExist = true; break;
								}
							}
							if(!isExist) backupPattern = "1MB";
							else backupPattern = iSize + sSize;
						}
					}
					
					// Debug is on only for the value "true" in any case; a missing key throws on
					// null and is caught, leaving debug off.
					try { debug = (properties.getProperty("debug").equalsIgnoreCase("true")); } catch(Exception ex) { debug = false; }
					
					// UbiDrm info.
					try { drmLoadType = properties.getProperty("drmLoadType"); } catch(Exception ex) { drmLoadType = null; }
					finally {
						// Accepted values are "nonCache" and "cache", compared without case and
						// stored in their listed spelling; anything else becomes "nonCache".
						drmLoadType = Utility.blankToStr(drmLoadType,"nonCache");
						String[] drmLoadTypeARR = { "nonCache", "cache" };
						
						boolean isExist = false;
						for(int i=0; i<drmLoadTypeARR.length; i++)
							if(drmLoadType.equalsIgnoreCase(drmLoadTypeARR[i])) { drmLoadType = drmLoadTypeARR[i]; isExist = true; break; }
						if(!isExist) drmLoadType = "nonCache";
					}
					
					// Unlike the other paths there is no default here, so a missing key leaves
					// drmConfigFilePath null and that value is passed to UbiConfigController.
					try { drmConfigFilePath = StrUtil.convertCharSet(properties.getProperty("drmConfigFilePath"),"ISO-8859-1",osCharset); } catch(Exception ex) { drmConfigFilePath = null; }
					finally { if(!Utility.isBlank(drmConfigFilePath)) drmConfigFilePath = Utility.getUbiPath(drmConfigFilePath); }
					
				}
			}
		}
	}
	
	/**
	 * createPropertyFile() method
	 * 
	 * <p>createPropertyFile() property file을 생성한다. <br>
	 * @param logbuffer
	 */
	private void createPropertyFile(StringBuffer logbuffer) 
	{
		FileWriter fw = null;
		
		try {
			
			String connType = "nonlookup";
			// If the server info contains either listed container name, the defaults become
			// baseCharset US7ASCII and connType "lookup". A null wasType throws here, and the
			// catch logs it without writing a file.
			if(wasType.toLowerCase().indexOf("tomcat") != -1 || wasType.toLowerCase().indexOf("resin") != -1) {
				baseCharset = "US7ASCII";
				connType = "lookup";
			}
			
			// The template's defaults match the fallbacks in loadProperty: timeZone GMT+9,
			// backupStyle date, backupPattern yyyy-MM-dd and drmLoadType nonCache.
			StringBuffer buffer = new StringBuffer();
			buffer.append("### UbiGateway Configuration ###").append(NL);
			buffer.append("# Basic info.").append(NL);
			buffer.append("osCharset=KSC5601").append(NL);
			buffer.append("baseCharset=" + Utility.blankToStr(baseCharset)).append(NL);
			buffer.append("requestCharset=").append(NL);
			buffer.append("isDeflater=true").append(NL);
			buffer.append("isUnicode=false").append(NL);
			buffer.append("isBase64=true").append(NL);
			buffer.append("utfData=false").append(NL);
			buffer.append("colDim=^t").append(NL);
			buffer.append("rowDim=^n").append(NL);
			buffer.append("info=true").append(NL);
			buffer.append("admin=YWRtaW4=").append(NL);
			buffer.append("adminImgUri=").append(NL);
			buffer.append("# Db info.").append(NL);
			buffer.append("connType=" + connType).append(NL);
			buffer.append("dbVendor=").append(NL);
			buffer.append("dbDriver=").append(NL);
			buffer.append("dbUrl=").append(NL);
			buffer.append("dbId=").append(NL);
			buffer.append("dbPw=").append(NL);
			buffer.append("# Path info.").append(NL);
			buffer.append("licensePath=").append(NL);
			buffer.append("logPath=").append(NL);
			buffer.append("xslPath=").append(NL);
			buffer.append("cachePath=").append(NL);
			buffer.append("# Log info.").append(NL);
			buffer.append("timeZone=GMT+9").append(NL);
			buffer.append("rowSize=0").append(NL);
			buffer.append("backupStyle=date").append(NL);
			buffer.append("backupSize=0").append(NL);
			buffer.append("backupPattern=yyyy-MM-dd").append(NL);
			buffer.append("debug=false").append(NL);
			buffer.append("# UbiDrm info.").append(NL);
			buffer.append("drmLoadType=nonCache").append(NL);
			buffer.append("drmConfigFilePath=").append(NL);
			buffer.append("# UbiDaemon info.").append(NL);
			buffer.append("ubidaemonIp=localhost").append(NL);
			buffer.append("ubidaemonPort=6996").append(NL);
			
			// FileWriter uses the platform default charset, and it replaces the file if one
			// appeared in the meantime.
			fw = new FileWriter(propertyFile);
			fw.write(buffer.toString(),0,buffer.toString().length());
			
		}
		catch(Exception ex) {
			logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE PROPERTY FILE]");
			logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + ex.getMessage());
			logbuffer.append(NL).append("--------------------------------------------------------------------------------");
			
		} // end catch()
		finally {
			
			if(fw != null) try { fw.close(); fw = null; } catch(Exception ex) { } finally { fw = null; }
			
		} // end finally
		
	}
	
	/**
	 * initLog() method
	 * 
	 * <p>initLog() log 시스템을 초기화 하며, log file을 생성한다. <br>
	 * @param logbuffer
	 */
	private void initLog(StringBuffer logbuffer) 
	{
		// Once a log file has been found, initLog does nothing on later requests.
		if(!logExist)
		{
			if(Utility.isBlank(logPath)) {
				logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][INIT LOG]");
				logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- Log file path is unknown.");
				logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				
			} else {
				File file = new File(logPath);
				if(!file.exists()) {
					// mkdirs also creates any missing parent directories; failure shows only as
					// the directory still being absent, which the finally block checks.
					try { file.mkdirs(); }
					catch(Exception ex) { }
					finally {
						if(!file.exists()) {
							logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE LOG PATH]");
							logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + logPath + " creation fail.");
							logbuffer.append(NL).append("--------------------------------------------------------------------------------");
							
						}
					}
				}
				if(file.exists()) {
					try {
						// The static UbiLog.init flag keeps the logger from being set up a second
						// time, even if this servlet calls again.
						if(!UbiLog.init) UbiLog.initLog(logPath,backupStyle,backupPattern,backupSize);
						
					} catch(Exception ex) {
						logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][CREATE LOG FILE]");
						logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + ex.getMessage());
						logbuffer.append(NL).append("--------------------------------------------------------------------------------");
						
					}
					finally { logExist = new File(logPath + SLASH + GATEWAY).exists(); }
				}
			}
		}
	}
	
	/**
	 * checkLicense() method
	 * 
	 * <p>checkLicense() 라이선스 정보를 확인한다. <br>
	 * @param logbuffer
	 */
	private void checkLicense(StringBuffer logbuffer) 
	{
		String errMsg = null;
		
		try {
			// The license file is always named License.xml inside licensePath.
			File file = new File(licensePath + SLASH + LICENSE);
			if(file.exists()) {
				// A blank host name is replaced by a fixed placeholder so that LicenseCheck always
				// receives a non-blank host.
				licenseCheck = new LicenseCheck(Utility.blankToStr(wasHostname,"UbiReport_Tmp_Hostname"),file);
				validLicense = licenseCheck.checkLicense();
				
				// A verified license for another product is logged as ER0106 here, but
				// validLicense stays true; the callers reset it to false.
				if(validLicense && !Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) errMsg = "ER0106#Invalid License.";
				else if(!validLicense) errMsg = Utility.blankToStr(licenseCheck.errorMessage);
				
			} else errMsg = "ER0101#License not found.";
			
			if(!Utility.isBlank(errMsg)) {
				logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LICENSE CHECK]");
				logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + errMsg);
				logbuffer.append(NL).append("--------------------------------------------------------------------------------");
				
			}
		}
		catch(Exception ex) {
			logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "][LICENSE CHECK]");
			logbuffer.append(NL).append("[E][" + servletName + "][" + Utility.getDateTime(timeZone) + "]" + TAB + "- " + ex.getMessage());
			logbuffer.append(NL).append("--------------------------------------------------------------------------------");
			
		} // end catch()
		
	}
	
	/**
	 * servletInfo() method
	 * 
	 * <p>servletInfo() UbiGateway 상태 정보를 확인한다. <br>
	 * @param logbuffer
	 * @return String
	 */
	private String servletInfo(StringBuffer logbuffer) 
	{
		// The page is built in memory and written in one print call by doGet.
		StringBuffer html = new StringBuffer();
		
		html.append("<html>" + NL);
		html.append("<head>" + NL);
		html.append("<style type=\"text/css\">" + NL);
		html.append("<!--" + NL);
		html.append("\tbody { margin:30; font: normal 10px/20px Verdana, Sans-serif; color: #330000; }" + NL);
		html.append("\t.info { font: normal 10px/20px Verdana, Sans-serif; color: #0000FF; }" + NL);
		html.append("\t.title { font: normal 10px/20px Verdana, Sans-serif; color: #330000; }" + NL);
		html.append("\t.normal { font: normal 10px/20px Verdana, Sans-serif; color: #6E6E6E; }" + NL);
		html.append("\t.error { font: normal 10px/20px Verdana, Sans-serif; color: #FF0000; text-decoration:underline; }" + NL);
		html.append("//-->" + NL);
		html.append("</style>" + NL);
		html.append("</head>" + NL);
		html.append("<body>" + NL);
		html.append("\t<table>" + NL);
		html.append("\t\t<tr><td width='120' class='title'><li>Name</li></td>").append("<td class='info'>" + servletName + "</td></tr>" + NL);
		html.append("\t\t<tr><td class='title'><li>VERSION</li></td>").append("<td class='info'>" + VERSION + "</td></tr>" + NL);
		
		// With info off, only the name and version rows are shown.
		if(info) {
			html.append("\t\t<tr><td class='title'><li>HOST NAME</li></td>").append("<td class='info'>" + wasHostname + "</td></tr>" + NL);
			html.append("\t\t<tr><td class='title'><li>WAS TYPE</li></td>").append("<td class='normal'>" + wasType + "</td></tr>" + NL);
			// Each path row is styled "normal" when the expected directory or file exists and
			// "error" when it does not, with "Unknown." shown for a blank path.
			html.append("\t\t<tr><td class='title'><li>App Path</li></td>").append("<td class='" + (!Utility.isBlank(APP_PATH) && new File(APP_PATH).exists() ? "normal" : "error") + "'>" + Utility.blankToStr(APP_PATH,"Unknown.") + "</td></tr>" + NL);
			// When the property file is absent, the row adds " (ubigateway.property not found.)"
			// after the path.
			html.append("\t\t<tr><td class='title'><li>Property Path</li></td>").append("<td class='" + (!Utility.isBlank(PROPERTY_PATH) && new File(PROPERTY_PATH + SLASH + PROPERTY).exists() ? "normal" : "error") + "'>" + Utility.blankToStr(PROPERTY_PATH,"Unknown.") + (!Utility.isBlank(PROPERTY_PATH) && !new File(PROPERTY_PATH + SLASH + PROPERTY).exists() ? " (" + PROPERTY + " not found.)" : "") + "</td></tr>" + NL);
			// The log row checks for the gateway log file itself, not just the directory.
			html.append("\t\t<tr><td class='title'><li>Log Path</li></td>").append("<td class='" + (!Utility.isBlank(logPath) && new File(logPath + SLASH + GATEWAY).exists() ? "normal" : "error") + "'>" + Utility.blankToStr(logPath,"Unknown.") + (!Utility.isBlank(logPath) && !new File(logPath + SLASH + GATEWAY).exists() ? " (" + GATEWAY + " not found.)" : "") + "</td></tr>" + NL);
			
			if(validLicense) {
				html.append("\t\t<tr><td class='title'><li>License Path</li></td>").append("<td class='normal'>" + Utility.blankToStr(licensePath) + "</td></tr>" + NL);
				html.append("\t\t<tr><td class='title'><li>Type</li></td>").append("<td class='info'>" + Utility.blankToStr(licenseCheck.type) + "</td></tr>" + NL);
				html.append("\t\t<tr><td class='title'><li>Issue Date</li></td>").append("<td class='normal'>" + Utility.blankToStr(licenseCheck.issdate) + "</td></tr>" + NL);
				// Every "~" is removed from the expiry date before it is displayed.
				html.append("\t\t<tr><td class='title'><li>Expire Date</li></td>").append("<td class='normal'>" + Convert.replace(Utility.blankToStr(licenseCheck.expiredate),"~","") + "</td></tr>" + NL);
				html.append("\t\t<tr><td class='title'><li>Status</li></td>").append("<td class='normal'>Normal</td></tr>" + NL);
				html.append("\t\t<tr><td class='title'><li>Comment</li></td>").append("<td class='normal'>" + Utility.blankToStr(licenseCheck.cmmt) + "</td></tr>" + NL);
				
			} else {
				html.append("\t\t<tr><td class='title'><li>License Path</li></td>").append("<td class='" + (!Utility.isBlank(licensePath) && new File(licensePath + SLASH + LICENSE).exists() ? "normal" : "error") + "'>" + Utility.blankToStr(licensePath,"Unknown.") + (!Utility.isBlank(licensePath) && !new File(licensePath + SLASH + LICENSE).exists() ? " (" + LICENSE + " not found.)" : "") + "</td></tr>" + NL);
				
				// A license file exists but failed to verify, so licenseCheck still holds what
				// checkLicense read from it during this request.
				if(!Utility.isBlank(licensePath) && new File(licensePath + SLASH + LICENSE).exists()) {
					html.append("\t\t<tr><td class='title'><li>Type</li></td>").append("<td class='info'>" + Utility.blankToStr(licenseCheck.type) + "</td></tr>" + NL);
					html.append("\t\t<tr><td class='title'><li>Issue Date</li></td>").append("<td class='normal'>" + Utility.blankToStr(licenseCheck.issdate) + "</td></tr>" + NL);
					html.append("\t\t<tr><td class='title'><li>Expire Date</li></td>").append("<td class='normal'>" + Convert.replace(Utility.blankToStr(licenseCheck.expiredate),"~","") + "</td></tr>" + NL);
					
					// A product mismatch always shows the ER0106 status, whatever the license's
					// own error message says.
					if(!Utility.blankToStr(licenseCheck.product).equals("UbiGateway")) {
						html.append("\t\t<tr><td class='title'><li>Status</li></td>").append("<td class='error'>" + (!Utility.blankToStr(licenseCheck.product).equals("UbiGateway") ? "ER0106#Invalid license." : (Utility.blankToStr(licenseCheck.errorMessage).equals("") ? "Normal" : Utility.blankToStr(licenseCheck.errorMessage))) + "</td></tr>" + NL);
					}
					else {
						// With the right product, any error message from the check is shown as the
						// status; the comment row appears only when there is none.
						if(!Utility.blankToStr(licenseCheck.errorMessage).equals("")) 
							html.append("\t\t<tr><td class='title'><li>Status</li></td>").append("<td class='error'>" + Utility.blankToStr(licenseCheck.errorMessage) + "</td></tr>" + NL);
						else {
							html.append("\t\t<tr><td class='title'><li>Status</li></td>").append("<td class='normal'>Normal</td></tr>" + NL);
							html.append("\t\t<tr><td class='title'><li>Comment</li></td>").append("<td class='normal'>" + Utility.blankToStr(licenseCheck.cmmt) + "</td></tr>" + NL);
						}
					}
				}
			}
			html.append("\t\t<tr><td>&nbsp;</td></tr>" + NL);
			html.append("\t\t<tr><td class='title'><li>Config File Path</li></td>").append("<td class='normal'>" + Utility.blankToStr(drmConfigFilePath) + "</td></tr>" + NL);
		}
		
		html.append("\t</table>" + NL);
		// Messages gathered during this GET are appended after the table, with each line separator
		// replaced by a BR tag.
		if(logbuffer.length() > 0) {
			html.append("\t</P>");
			html.append("\t<font class='error'>[ Error ]</font>").append(Convert.replace(Utility.blankToStr(logbuffer.toString()),NL,"<BR>"));
		}
		html.append("</body>" + NL);
		html.append("</html>");
		
		return html.toString();
	}
	
}
