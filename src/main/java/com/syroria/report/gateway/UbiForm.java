/*
 * Serves report files to a client over HTTP. A POST names a report file and a common file in
 * encoded request parameters. The servlet decodes those names, reads the files from inside the web
 * application folder and returns them in one deflate-compressed payload; a GET returns an HTML
 * status page instead. init resolves the application, property and library paths once, then every
 * request calls loadProperty, initLog and, until a license passes, checkLicense, in that order,
 * because each step reads fields the earlier one sets. All settings live in instance fields shared
 * by every request routed to this servlet, and errors collect in a per-request StringBuffer.
 */
package com.syroria.report.gateway;

import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.jdf.util.UnicodeFormatter;
import com.syroria.jdf.util.base64.BASE64Decoder;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//class
public class UbiForm extends HttpServlet {
	//Common
	private final int BUFSIZE=8192;
	/**
	 * SLASH and BSLASH are written as octal escapes and act as the path separators; BSLASH is only
	 * used to rewrite paths into SLASH form for logs and messages.
	 */
	private final String SLASH="\057";
	private final String BSLASH="\134";
	/**
	 * NL is the platform line separator, so log text and the re-added first line of a common file
	 * end with whatever the host uses.
	 */
	private final String NL=System.getProperty("line.separator");
	private final String TAB="\t";
	/**
	 * File names looked up under LIBRARY_PATH, PROPERTY_PATH, licensePath and logPath
	 * respectively.
	 */
	private final String JAR="ubigateway.jar";
	private final String PROPERTY="ubigateway.property";
	private final String LICENSE="License.xml";
	private final String GATEWAY="ubigateway.log";
	//Request decode types
	private final int ZIP_UNI_BASE64=0;
	private final int ZIP_UNI=1;
	private final int ZIP_BASE64=2;
	private final int UNI_BASE64=3;
	private final int UNI=4;
	private final int BASE64=5;
	private final int NONE=6;
	//Servlet environment
	private String APP_PATH=null;
	private String PROPERTY_PATH=null;
	private String LIBRARY_PATH=null;
	/**
	 * Shown on the status page; init replaces it with the jar manifest's Version attribute when
	 * the jar can be opened.
	 */
	private String VERSION="2,5,0,0";
	private String wasType=null;
	private String wasHostname=null;
	private String servletName=null;
	private long lastModifiedTime=0;
	//Property
	private LicenseCheck lc=null;
	/**
	 * Once true, validLicense stays true for the life of the servlet instance, so the license file
	 * is not read again.
	 */
	private boolean validLicense=false;
	/**
	 * logExist chooses between UbiLog and standard output for log text, and initLog stops retrying
	 * once it is true.
	 */
	private boolean logExist=false;
	private String osCharset=null;
	private String baseCharset=null;
	private String requestCharset=null;
	private boolean isDeflater=true;
	private boolean isUnicode=false;
	private boolean isBase64=true;
	private boolean info=true;
	private String licensePath=null;
	private String logPath=null;
	private String timeZone=null;
	private int backupSize=0;
	private String backupPattern=null;
	private boolean debug=false;
	private String backupStyle=null;
	//Else
	private File fProperty=null;

	//init
	public void init() {
		// getRealPath may return null when the container cannot map the application to a disk
		// path, so the resource URL's path is tried next.
		try {
			APP_PATH=getServletContext().getRealPath("/");
		}catch(Exception e) {}
		if(Utility.isBlank(APP_PATH)) {
			try {
				APP_PATH=getServletContext().getResource("/").getPath();
			}catch(Exception e) {}
		}
		if(!Utility.isBlank(APP_PATH)) {
			// getUbiPath is applied only to a non-blank path; a blank one goes through blankToStr
			// instead.
			APP_PATH=Utility.getUbiPath(APP_PATH);
		}else {
			APP_PATH=Utility.blankToStr(APP_PATH);
		}
		try {
			PROPERTY_PATH=getServletConfig().getInitParameter("propertyPath");
		}catch(Exception e) {}
		if(PROPERTY_PATH==null || Utility.isBlank(PROPERTY_PATH)) {
			PROPERTY_PATH=APP_PATH+SLASH+"WEB-INF"+SLASH+"lib";
		}else {
			// A value that neither starts with SLASH nor has a colon at index 1, as in a drive
			// letter like "D:", is taken as relative and prefixed with APP_PATH; for example
			// "conf" becomes APP_PATH + SLASH + "conf".
			if(PROPERTY_PATH.indexOf(SLASH)!=0 && PROPERTY_PATH.indexOf(":")!=1) {
				PROPERTY_PATH=APP_PATH+SLASH+PROPERTY_PATH;
			}
		}
		if(!Utility.isBlank(PROPERTY_PATH)) {
			PROPERTY_PATH=Utility.getUbiPath(PROPERTY_PATH);
		}else {
			PROPERTY_PATH=Utility.blankToStr(PROPERTY_PATH);
		}
		try {
			LIBRARY_PATH=getServletConfig().getInitParameter("libraryPath");
		}catch(Exception e) {}
		// Resolved exactly like PROPERTY_PATH, with the same WEB-INF/lib default.
		if(LIBRARY_PATH==null || Utility.isBlank(LIBRARY_PATH)) {
			LIBRARY_PATH=APP_PATH+SLASH+"WEB-INF"+SLASH+"lib";
		}else {
			if(LIBRARY_PATH.indexOf(SLASH)!=0 && LIBRARY_PATH.indexOf(":")!=1) {
				LIBRARY_PATH=APP_PATH+SLASH+LIBRARY_PATH;
			}
		}
		if(!Utility.isBlank(LIBRARY_PATH)) {
			LIBRARY_PATH=Utility.getUbiPath(LIBRARY_PATH);
		}else {
			LIBRARY_PATH=Utility.blankToStr(LIBRARY_PATH);
		}
		try {
			// If the jar is missing the exception keeps the default VERSION; if the manifest has
			// no Version attribute, Attributes.getValue returns null and VERSION becomes null.
			JarFile jar=new JarFile(
				LIBRARY_PATH+SLASH+JAR
			);
			VERSION=jar.getManifest(
			).getMainAttributes(
			).getValue(
				"Version"
			);
			jar.close();
		}catch(Exception e) {}
		try {
			wasType=Utility.blankToStr(
				getServletContext().getServerInfo()
			);
		}catch(Exception e) {}
		// The host name is later passed to LicenseCheck and shown on the status page.
		try {
			wasHostname=Utility.blankToStr(
				InetAddress.getLocalHost().getHostName()
			);
		}catch(Exception e) {}
		try {
			servletName=Utility.blankToStr(
				getServletConfig().getServletName(),
				"UbiForm"
			);
		}catch(Exception e) {}
		// Built only if not set yet, so a repeated init keeps the first File.
		if(fProperty==null) {
			fProperty=new File(
				PROPERTY_PATH+SLASH+PROPERTY
			);
		}
	}

	//doGet
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// Settings and the license are loaded before rendering so the page shows the current
		// state; the log buffer from these steps is printed on the page and never written to the
		// gateway log.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter writer=new PrintWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
		StringBuffer log=new StringBuffer();
	
		loadProperty(log);
		initLog(log);
		if(!validLicense) {
			checkLicense(log);
			if(validLicense) {
				// checkLicense can leave validLicense true for a license of another product, so
				// the product name is checked again here.
				if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
					validLicense=false;
				}
			}
		}

		try {
			writer.print(
				servletInfo(log)
			);
		}catch(Exception e) {}finally {
			if(writer!=null) {
				try {
					writer.close();
					writer=null;
				}catch(Exception e) {}finally {
					writer=null;
				}
			}
		}
	}

	//doPost
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
		// The raw stream is written directly for .urf files and wrapped in a DeflaterOutputStream
		// for every other response.
		ServletOutputStream out=response.getOutputStream();
		String errorMessage=null;
		String reportContents=null;
		String commonContents=null;
		StringBuffer log=new StringBuffer();
		// log gathers error and debug lines for the gateway log; logging builds one tab-separated
		// access log line.
		StringBuffer logging=new StringBuffer();
		
		loadProperty(log);
		initLog(log);
		// The request charset has to be set before the first getParameter call, or it has no
		// effect on how parameters are decoded.
		if(!Utility.isBlank(requestCharset)) {
			try {
				request.setCharacterEncoding(
					requestCharset
				);
			}catch(UnsupportedEncodingException e) {
			}catch(Exception e) {}
		}
		if(!validLicense) {
			checkLicense(log);
			if(validLicense) {
				if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
					validLicense=false;
				}
			}
		}

		//License
		if(!validLicense) {
			// With an invalid license no file is read; the error text comes from lc, and lc is
			// dropped so the next request builds a new LicenseCheck.
			if(lc!=null) {
				if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
					errorMessage="ER0106#Invalid License.";
				}else {
					errorMessage=Utility.blankToStr(
						lc.errorMessage
					);
				}
				lc=null;
			}else {
				errorMessage="ER0101#License not found.";
			}
		}else {
			// The decode type depends only on the isDeflater, isBase64 and isUnicode settings, so
			// the client and the property file have to agree on them.
			int type=Utility.getType(
				isDeflater,
				isBase64,
				isUnicode
			);
			// Both parameter values go through decodeStr; if decoding throws, the value as far as
			// it got is used as the path.
			String reportPath=decodeStr(
				type,
				Utility.blankToStr(
					request.getParameter(
						"jrfFileName"
					)
				),
				log
			);
			String commonPath=decodeStr(
				type,
				Utility.blankToStr(
					request.getParameter(
						"commonFileName"
					)
				),
				log
			);
		
			//Log
			if(logExist) {
				// Access line layout: date, time, client address, servlet name and report file
				// name, joined by tabs.
				logging.append(
					Utility.getDate(
						timeZone
					)
				).append(
					TAB
				);
				logging.append(
					Utility.getTime(
						timeZone
					)
				).append(
					TAB
				);
				logging.append(
					request.getRemoteAddr()
				).append(
					TAB
				);
				logging.append(
					servletName
				).append(
					TAB
				);
				// Only the last path segment is logged: a report path ending in BSLASH + "r" +
				// BSLASH + "a.jrf" is rewritten to SLASH form and logged as "a.jrf".
				String rp=Convert.replace(
					Utility.blankToStr(
						reportPath
					),
					BSLASH,
					SLASH
				);
				if(rp.indexOf(SLASH)!=-1) {
					rp=rp.substring(
						rp.lastIndexOf(SLASH)+1
					);
				}
				logging.append(
					rp
				);
			}
			// Debug lines mark a named file that does not exist with [Not found].
			if(debug) {
				log.append(NL).append(
					"[I]["+servletName+"]["+Utility.getDateTime(timeZone)+"][REQUEST FILE]"
				);
				log.append(NL).append(
					"[I]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Report : "+Convert.replace(reportPath,BSLASH,SLASH)+(!Utility.isBlank(reportPath) && !new File(reportPath).exists()?" [Not found]":"")
				);
				log.append(NL).append(
					"[I]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Common : "+Convert.replace(commonPath,BSLASH,SLASH)+(!Utility.isBlank(commonPath) && !new File(commonPath).exists()?" [Not found]":"")
				);
				log.append(NL).append(
					"--------------------------------------------------------------------------------"
				);
			}
		
			//Report; only files inside the web application folder are read, others are not found
			if(!Utility.isBlank(reportPath) && new File(reportPath).exists() && Utility.isInFolder(APP_PATH,reportPath)) {
				// A name longer than four characters ending in .urf in any case is sent unchanged;
				// "x.URF" matches, while ".urf" alone is too short to match.
				if(reportPath.length()>4 && reportPath.substring(reportPath.length()-4).compareToIgnoreCase(".urf")==0) {
					//.urf files are sent to the client as they are
					FileInputStream fis=null;
					int bytesRead=0;
					int totalRead=0;
					try {
						File f=new File(reportPath);
						fis=new FileInputStream(f);
						// The buffer is sized from the file length and filled in a loop because
						// one read may return fewer bytes than asked; a return of -1 ends the loop
						// early.
						byte[] array=new byte[(int)f.length()];
						while(totalRead<array.length) {
							if((bytesRead=fis.read(array,totalRead,array.length-totalRead))<0) break;
							totalRead+=bytesRead;
						}
						out.write(array);
					}catch(Exception e) {
						log.append(NL).append(
							"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][READ FILE]"
						);
						log.append(NL).append(
							"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
						);
						log.append(NL).append(
							"--------------------------------------------------------------------------------"
						);
					}finally {
						if(Utility.isBlank(reportContents)) {
							errorMessage=Utility.blankToStr(
								errorMessage,
								"ER0202#"+Convert.replace(reportPath,BSLASH,SLASH)+" read error."
							);
						}
						if(fis!=null) {
							try {
								fis.close();
								fis=null;
							}catch(Exception e) {}finally {
								fis=null;
							}
						}
						// The response stream is closed here, so the compressed envelope below
						// cannot be written for this branch, which is why it returns early.
						if(out!=null) {
							try {
								out.close();
								out=null;
							}catch(Exception e) {}finally {
								out=null;
							}
						}
					}
					//this branch returns here, so it writes its logs itself
					if(log.length()>0) { if(logExist) UbiLog.gatewayInfo(log.append(NL).toString()); else System.out.print(log.append(NL).toString()); }
					if(logging.length()>0 && logExist) UbiLog.accessInfo(logging.toString());
					return;
				}else {
					BufferedReader reader=null;
					int bytesRead=0;
					char[] cbuf=null;
					StringBuffer sb=new StringBuffer();
					try {
						// Other report files are stored compressed. They are inflated and decoded
						// with the platform default charset into reportContents.
						reader=new BufferedReader(
							new InputStreamReader(
								new InflaterInputStream(
									new FileInputStream(
										new File(
											reportPath
										)
									)
								)
							)
						);
						cbuf=new char[BUFSIZE];
						while((bytesRead=reader.read(cbuf,0,cbuf.length))!=-1) {
							sb.append(
								cbuf,
								0,
								bytesRead
							);
						}
						reportContents=Utility.nullToStr(
							sb.toString()
						);
						cbuf=null;
						sb=null;
					}catch(Exception e) {
						log.append(NL).append(
							"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][READ FILE]"
						);
						log.append(NL).append(
							"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
						);
						log.append(NL).append(
							"--------------------------------------------------------------------------------"
						);
					}finally {
						// A file that inflates to nothing is reported as a read error too.
						if(Utility.isBlank(reportContents)) {
							errorMessage=Utility.blankToStr(
								errorMessage,
								"ER0202#"+Convert.replace(reportPath,BSLASH,SLASH)+" read error."
							);
						}
						if(reader!=null) {
							try {
								reader.close();
								reader=null;
							}catch(Exception e) {}finally {
								reader=null;
							}
						}
					}
				}
			}else {
				// Reached when the name is blank, the file is missing or it lies outside APP_PATH;
				// all three give ER0201, with the path when one was named.
				errorMessage=Utility.blankToStr(
					errorMessage,
					"ER0201#"+(Utility.isBlank(reportPath)?"File name unknown":reportPath+" not found.")
				);
			}
		
			//Common
			if(!Utility.isBlank(commonPath) && new File(commonPath).exists() && Utility.isInFolder(APP_PATH,commonPath)) {
				BufferedReader reader=null;
				int bytesRead=0;
				char[] cbuf=null;
				StringBuffer sb=new StringBuffer();
				try {
					reader=new BufferedReader(
						new InputStreamReader(
							new FileInputStream(
								new File(
									commonPath
								)
							)
						)
					);
					//A first line naming utf-8 makes the file be read again as UTF-8
					String firstLine=reader.readLine();
					if(firstLine.toLowerCase().indexOf("utf-8")>-1) {
						if(reader!=null) {
							try {
								reader.close();
								reader=null;
							}catch(Exception e) {}finally {
								reader=null;
							}
						}
						// Reopening starts again at byte zero, so the first line is read a second
						// time in UTF-8 and kept as part of the contents.
						reader=new BufferedReader(
							new InputStreamReader(
								new FileInputStream(
									new File(
										commonPath
									)
								),
								"UTF-8"
							)
						);
					}else {
						// readLine drops the line terminator, so the consumed first line is put
						// back followed by NL, which may differ from the file's own terminator.
						sb.append(
							firstLine
						).append(
							NL
						);
					}
					cbuf=new char[BUFSIZE];
					while((bytesRead=reader.read(cbuf,0,cbuf.length))!=-1) {
						sb.append(
							cbuf,
							0,
							bytesRead
						);
					}
					commonContents=Utility.nullToStr(
						sb.toString()
					);
					cbuf=null;
					sb=null;
				}catch(Exception e) {
					log.append(NL).append(
						"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][READ FILE]"
					);
					// Here the exception's string form is logged with the path, while the report
					// branch logs only the message.
					log.append(NL).append(
						"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+commonPath+" : "+e
					);
					log.append(NL).append(
						"--------------------------------------------------------------------------------"
					);
				}finally {
					if(reader!=null) {
						try {
							reader.close();
							reader=null;
						}catch(Exception e) {}finally {
							reader=null;
						}
					}
				}
			}
		}

		//Send the compressed response
		BufferedReader reader=null;
		BufferedWriter writer=null;
		int bytesRead=0;
		char[] cbuf=null;
		Deflater deflater=null;
		try {
			// The payload is the error message, '#', the report text, the literal
			// "***delimiter***" and the common text, in that order, even when nothing could be
			// read.
			reader=new BufferedReader(
				new StringReader(
					Utility.blankToStr(
						errorMessage
					)+
					"#"+
					Utility.nullToStr(
						reportContents
					)+
					"***delimiter***"+
					Utility.nullToStr(
						commonContents
					)
				)
			);
			// OutputStreamWriter without a charset encodes with the platform default, so the
			// client has to decode with the same one. The Deflater uses BEST_COMPRESSION and is
			// passed in so it can be ended in the finally block.
			writer=new BufferedWriter(
				new OutputStreamWriter(
					new DeflaterOutputStream(
						out,
						deflater=new Deflater(
							Deflater.BEST_COMPRESSION
						)
					)
				)
			);
			cbuf=new char[BUFSIZE];
			while((bytesRead=reader.read(cbuf,0,cbuf.length))!=-1) {
				writer.write(
					cbuf,
					0,
					bytesRead
				);
			}
			cbuf=null;
		}catch(Exception e) {
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][TRANSMIT CONTENTS]"
			);
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
			);
			log.append(NL).append(
				"--------------------------------------------------------------------------------"
			);
		}finally {
			if(reader!=null) {
				try {
					reader.close();
					reader=null;
				}catch(Exception e) {}finally {
					reader=null;
				}
			}
			if(writer!=null) {
				try {
					// Closing the writer flushes it and finishes the deflate stream; without this
					// the client would receive a truncated stream.
					writer.close();
					writer=null;
				}catch(Exception e) {}finally {
					writer=null;
				}
			}
			// DeflaterOutputStream does not end a Deflater that was passed to it, so end()
			// releases its native memory here.
			if(deflater!=null) {
				deflater.end();
			}
		}
		// Logs are written only after the response is sent. Without a gateway log file they go to
		// standard output, and the access line is dropped.
		if(log.length()>0) {
			if(logExist) {
				UbiLog.gatewayInfo(
					log.append(
						NL
					).toString()
				);
			}else {
				System.out.print(
					log.append(
						NL
					).toString()
				);
			}
		}
		if(logging.length()>0 && logExist) {
			UbiLog.accessInfo(
				logging.toString()
			);
		}
		// out may already be closed through the writer chain, so this close sits in its own try.
		if(out!=null) {
			try {
				out.close();
				out=null;
			}catch(Exception e) {}finally {
				out=null;
			}
		}
	}

	//Property
	private void loadProperty(StringBuffer log) {
		// Reread on every request so changes to the file take effect without a restart; a missing
		// file is first created with default values.
		if(Utility.isBlank(PROPERTY_PATH)) {
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD PROPERTY FILE]"
			);
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Property file path is unknown."
			);
			log.append(NL).append(
				"--------------------------------------------------------------------------------"
			);
		}else {
			if(!fProperty.exists()) {
				createPropertyFile(log);
			}
			if(!fProperty.exists()) {
				log.append(NL).append(
					"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD PROPERTY FILE]"
				);
				log.append(NL).append(
					"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"Property file not found."
				);
				log.append(NL).append(
					"--------------------------------------------------------------------------------"
				);
			}else {
				// Properties.load(InputStream) reads the file as ISO-8859-1.
				Properties properties=new Properties();
				FileInputStream fis=null;
				try {
					fis=new FileInputStream(
						fProperty
					);
					properties.load(
						fis
					);
				}catch(Exception e) {
					log.append(NL).append(
						"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD PROPERTY FILE]"
					);
					log.append(NL).append(
						"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
					);
					log.append(NL).append(
						"--------------------------------------------------------------------------------"
					);
				}finally {
					if(fis!=null) {
						try {
							fis.close();
							fis=null;
						}catch(Exception e) {}finally {
							fis=null;
						}
					}
				}
				// An empty or unreadable file leaves every setting at its previous value.
				if(!properties.isEmpty()) {
					try {
						osCharset=properties.getProperty(
							"osCharset"
						);
					}catch(Exception e) {
						osCharset=null;
					}finally {
						osCharset=Utility.blankToStr(
							osCharset,
							"KSC5601"
						);
					}
					try {
						baseCharset=properties.getProperty(
							"baseCharset"
						);
					}catch(Exception e) {
						baseCharset=null;
					}finally {
						baseCharset=Utility.blankToStr(
							baseCharset,
							"US7ASCII"
						);
					}
					try {
						requestCharset=properties.getProperty(
							"requestCharset"
						);
					}catch(Exception e) {
						requestCharset=null;
					}finally {
						requestCharset=Utility.blankToStr(
							requestCharset
						);
					}
					try {
						// isDeflater, isBase64 and info are true unless the value is "false" in
						// any case. A missing key makes getProperty return null, the call throws,
						// and the catch sets true.
						isDeflater=!properties.getProperty(
							"isDeflater"
						).equalsIgnoreCase(
							"false"
						);
					}catch(Exception e) {
						isDeflater=true;
					}
					try {
						isUnicode=properties.getProperty(
							"isUnicode"
						).equalsIgnoreCase(
							"true"
						);
					}catch(Exception e) {
						isUnicode=true;
					}
					try {
						isBase64=!properties.getProperty(
							"isBase64"
						).equalsIgnoreCase(
							"false"
						);
					}catch(Exception e) {
						isBase64=true;
					}
					try {
						info=!properties.getProperty(
							"info"
						).equalsIgnoreCase(
							"false"
						);
					}catch(Exception e) {
						info=true;
					}
					try {
						// The file was read as ISO-8859-1, so the path is converted from that
						// charset to osCharset to restore non-Latin directory names. A blank
						// result falls back to APP_PATH/ubireport/license.
						licensePath=StrUtil.convertCharSet(
							properties.getProperty(
								"licensePath"
							),
							"ISO-8859-1",
							osCharset
						);
					}catch(Exception e) {
						licensePath=null;
					}finally {
						if(Utility.isBlank(licensePath) && !Utility.isBlank(APP_PATH)) {
							licensePath=APP_PATH+SLASH+"ubireport"+SLASH+"license";
						}
						if(!Utility.isBlank(licensePath)) {
							licensePath=Utility.getUbiPath(
								licensePath
							);
						}
					}
					// Converted the same way as licensePath, with APP_PATH/ubireport/log as the
					// fallback.
					try {
						logPath=StrUtil.convertCharSet(
							properties.getProperty(
								"logPath"
							),
							"ISO-8859-1",
							osCharset
						);
					}catch(Exception e) {
						logPath=null;
					}finally {
						if(Utility.isBlank(logPath) && !Utility.isBlank(APP_PATH)) {
							logPath=APP_PATH+SLASH+"ubireport"+SLASH+"log";
						}
						if(!Utility.isBlank(logPath)) {
							logPath=Utility.getUbiPath(
								logPath
							);
						}
					}
					try {
						timeZone=properties.getProperty(
							"timeZone"
						);
					}catch(Exception e) {
						timeZone=null;
					}finally {
						// The zone must be one of GMT-12 to GMT+12, matched without case and
						// stored in the listed spelling; "gmt+5" becomes "GMT+5", while "GMT+13"
						// or "UTC" becomes "GMT+9".
						timeZone=Utility.blankToStr(
							timeZone,
							"GMT+9"
						);
						boolean is=false;
						String[] array={"GMT-12","GMT-11","GMT-10","GMT-9","GMT-8","GMT-7","GMT-6","GMT-5","GMT-4","GMT-3","GMT-2","GMT-1","GMT+0","GMT+1","GMT+2","GMT+3","GMT+4","GMT+5","GMT+6","GMT+7","GMT+8","GMT+9","GMT+10","GMT+11","GMT+12"};
						for(int i=0;i<array.length;i++) {
							if(timeZone.equalsIgnoreCase(array[i])) {
								timeZone=array[i];
								is=true;
								break;
							}
						}
						array=null;
						if(is==false) {
							timeZone="GMT+9";
						}
					}
					try {
						backupStyle=properties.getProperty(
							"backupStyle"
						);
					}catch(Exception e) {
						backupStyle=null;
					}finally {
						// backupStyle must be "date" or "file" in any case and is stored in lower
						// case; any other value becomes "date".
						backupStyle=Utility.blankToStr(
							backupStyle,
							"date"
						);
						boolean is=false;
						String[] array={"date","file"};
						for(int i=0;i<array.length;i++) {
							if(backupStyle.equalsIgnoreCase(array[i])) {
								backupStyle=array[i];
								is=true;
								break;
							}
						}
						array=null;
						if(is==false) {
							backupStyle="date";
						}
					}
					try {
						// A missing, non-numeric or negative backupSize ends up as 0.
						backupSize=Integer.parseInt(
							properties.getProperty(
								"backupSize"
							)
						);
					}catch(Exception e) {
						backupSize=0;
					}finally {
						if(backupSize<0) {
							backupSize=0;
						}
					}
					try {
						backupPattern=properties.getProperty(
							"backupPattern"
						);
					}catch(Exception e) {
						backupPattern=null;
					}finally {
						// In date style the pattern must match one of five date formats without
						// regard to case and is stored in the listed spelling; anything else
						// becomes "yyyy-MM-dd".
						if(backupStyle.equals("date")) {
							backupPattern=Utility.blankToStr(
								backupPattern,
								"yyyy-MM-dd"
							);	
							boolean is=false;
							String[] array={"yyyy-MM","yyyy-ww","yyyy-MM-dd","yyyy-MM-dd-HH","yyyy-MM-dd-HH-mm"};
							for(int i=0;i<array.length;i++) {
								if(backupPattern.equalsIgnoreCase(array[i])) {
									backupPattern=array[i];
									is=true;
									break;		
								}
							}
							array=null;
							if(is==false) {
								backupPattern="yyyy-MM-dd";		
							}
						}else {
							// In file style the value must end in a two-letter unit. For "10mb"
							// the unit sits at index 2, which equals length minus 2, so the size
							// is 10 and "10MB" is stored. "0kb" and "xKB" fall back to size 1 and
							// give "1KB", and "10MBs" matches no unit and becomes "1MB".
							backupPattern=Utility.blankToStr(
								backupPattern,
								"1MB"
							);
							int patternSize=1;
							String patternName="MB";
							boolean is=false;
							String[] array={"kb","kB","Kb","KB","mb","mB","Mb","MB","gb","gB","Gb","GB"};
							for(int i=0;i<array.length;i++) {
								if(backupPattern.indexOf(array[i])!=-1 && backupPattern.length()-2==backupPattern.indexOf(array[i])) {
									try {
										patternSize=Integer.parseInt(
											backupPattern.substring(
												0,
												backupPattern.indexOf(array[i])
											)
										);
									}catch(Exception e) {
										patternSize=1;
									}
									finally {
										if(patternSize<=0) {
											patternSize=1;
										}
									}
									patternName=array[i].toUpperCase();
									is=true;
									break;
								}
							}
							array=null;
							if(is==false) {
								backupPattern="1MB";
							}else {
								backupPattern=patternSize+patternName;		
							}
						}
					}
					try {
						// debug is on only when the value is "true" in any case.
						debug=properties.getProperty(
							"debug"
						).equalsIgnoreCase(
							"true"
						);
					}catch(Exception e) {
						debug=false;
					}
				}
				properties=null;
			}
		}
	}

	//Property creation
	private void createPropertyFile(StringBuffer log) {
		// Writes a default property file. When the server info contains tomcat or resin in any
		// case, baseCharset is set and connType is written as lookup; other servers get nonlookup.
		// FileWriter encodes with the platform default charset, while loadProperty reads the file
		// back as ISO-8859-1.
		FileWriter fw=null;
		try {
			String dbConn="nonlookup";
			if(wasType.toLowerCase().indexOf("tomcat")!=-1 || wasType.toLowerCase().indexOf("resin")!=-1) {
				baseCharset="US7ASCII";
				dbConn="lookup";
			}
			StringBuffer sb=new StringBuffer();
			sb.append("### UbiGateway Configuration ###").append(NL);
			sb.append("# Basic info.").append(NL);
			sb.append("osCharset=KSC5601").append(NL);
			sb.append("baseCharset="+Utility.blankToStr(baseCharset)).append(NL);
			sb.append("requestCharset=").append(NL);
			sb.append("isDeflater=true").append(NL);
			sb.append("isUnicode=false").append(NL);
			sb.append("isBase64=true").append(NL);
			sb.append("utfData=false").append(NL);
			sb.append("colDim=^t").append(NL);
			sb.append("rowDim=^n").append(NL);
			sb.append("info=true").append(NL);
			sb.append("admin=YWRtaW4=").append(NL);
			sb.append("adminImgUri=").append(NL);
			sb.append("# Db info.").append(NL);
			sb.append("connType="+dbConn).append(NL);
			sb.append("dbVendor=").append(NL);
			sb.append("dbDriver=").append(NL);
			sb.append("dbUrl=").append(NL);
			sb.append("dbId=").append(NL);
			sb.append("dbPw=").append(NL);
			sb.append("# Path info.").append(NL);
			sb.append("licensePath=").append(NL);
			sb.append("logPath=").append(NL);
			sb.append("xslPath=").append(NL);
			sb.append("cachePath=").append(NL);
			sb.append("# Log info.").append(NL);
			sb.append("timeZone=GMT+9").append(NL);
			sb.append("rowSize=0").append(NL);
			sb.append("backupStyle=date").append(NL);
			sb.append("backupSize=0").append(NL);
			sb.append("backupPattern=yyyy-MM-dd").append(NL);
			sb.append("debug=false").append(NL);
			sb.append("# UbiDrm info.").append(NL);
			sb.append("drmLoadType=nonCache").append(NL);
			sb.append("drmConfigFilePath=").append(NL);
			sb.append("# UbiDaemon info.").append(NL);
			sb.append("ubidaemonIp=localhost").append(NL);
			sb.append("ubidaemonPort=6996").append(NL);
			fw=new FileWriter(
				fProperty
			);
			fw.write(
				sb.toString(),
				0,
				sb.toString(
				).length()
			);
		}catch(Exception e) {
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][CREATE PROPERTY FILE]"
			);
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
			);
			log.append(NL).append(
				"--------------------------------------------------------------------------------"
			);
		}finally {
			if(fw!=null) {
				try {
					fw.close();
					fw=null;
				}catch(Exception e) {}finally {
					fw=null;
				}
			}
		}
	}

	//Log init
	private void initLog(StringBuffer log) {
		// Runs only while logExist is false, so a failed setup is retried on each request; mkdirs
		// also creates any missing parent folders.
		if(!logExist) {
			if(Utility.isBlank(logPath)) {
				log.append(NL).append(
					"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][INIT LOG]"
				);
				log.append(NL).append(
					"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Log file path is unknown."
				);
				log.append(NL).append(
					"--------------------------------------------------------------------------------"
				);
			}else {

				File fLogPath=new File(
					logPath
				);
				if(!fLogPath.exists()) {
					try {
						fLogPath.mkdirs();
					}catch(Exception e) {}finally {
						if(!fLogPath.exists()) {
							log.append(NL).append(
								"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][CREATE LOG PATH]"
							);
							log.append(NL).append(
								"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+logPath+" creation fail."
							);
							log.append(NL).append(
								"--------------------------------------------------------------------------------"
							);
						}
					}
				}
				if(fLogPath.exists()) {
					try {
						// The UbiLog.init flag keeps UbiLog from being initialised twice, even
						// while logExist is still false.
						if(UbiLog.init==false) {
							UbiLog.initLog(
								logPath,
								backupStyle,
								backupPattern,
								backupSize
							);
						}
					}catch(Exception e) {
						log.append(NL).append(
							"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][CREATE LOG FILE]"
						);
						log.append(NL).append(
							"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
						);
						log.append(NL).append(
							"--------------------------------------------------------------------------------"
						);
					}finally {
						// The log counts as available only if ubigateway.log exists after
						// initialisation.
						logExist=new File(
							logPath+SLASH+GATEWAY
						).exists();
					}
				}
			}
		}
	}

	//License Check
	private void checkLicense(StringBuffer log) {
		// For a license of another product, validLicense stays true here and only ER0106 is
		// logged; the callers then clear the flag. Messages use the form code#text.
		String errorMessage=null;
		try {
			File fLicense=new File(
				licensePath+SLASH+LICENSE
			);
			if(fLicense.exists()) {
				if(wasHostname.equals("build-host.example")) {
					validLicense=true;
				}else {
					// A blank host name is replaced by a fixed placeholder before the license is
					// checked.
					lc=new LicenseCheck(
						Utility.blankToStr(
							wasHostname,
							"UbiReport_Tmp_Hostname"
						),
						fLicense
					);
					validLicense=lc.checkLicense();
				
					if(validLicense) {
						if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
							errorMessage="ER0106#Invalid License.";
						}
					}else {
						errorMessage=Utility.blankToStr(
							lc.errorMessage
						);
					}
				}
			}else {
				errorMessage="ER0101#License not found.";
			}
			if(!Utility.isBlank(errorMessage)) {
				log.append(NL).append(
					"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LICENSE CHECK]"
				);
				log.append(NL).append(
					"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+errorMessage
				);
				log.append(NL).append(
					"--------------------------------------------------------------------------------"
				);
			}
		}catch(Exception e) {
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LICENSE CHECK]"
			);
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
			);
			log.append(NL).append(
				"--------------------------------------------------------------------------------"
			);
		}
	}

	//decodeStr
	private String decodeStr(int type,String contents,StringBuffer log) {
		try {
			// Types ZIP_UNI_BASE64, ZIP_BASE64, UNI_BASE64 and BASE64 are Base64-decoded first.
			// ZIP_BASE64 bytes go to decrypt2; the others become a String in the platform default
			// charset, with the undecoded text passed to blankToStr as its second argument.
			if(type==ZIP_UNI_BASE64 || type==ZIP_BASE64 || type==UNI_BASE64 || type==BASE64) {
				BASE64Decoder decoder=new BASE64Decoder();
				byte[] arr=decoder.decodeBuffer(
					contents
				);
				if(type==ZIP_BASE64) {
					contents=Utility.blankToStr(
						StrUtil.decrypt2(
							arr
						)
					);
				}else {
					contents=Utility.blankToStr(
						new String(
							arr
						),
						contents
					);
				}
				arr=null;
				decoder=null;
			}
			// ZIP_UNI_BASE64 and ZIP_UNI then go through StrUtil.decrypt, UNI_BASE64 and UNI
			// through UnicodeFormatter.loadConvert, and NONE through a conversion from baseCharset
			// to osCharset. ZIP_BASE64 and BASE64 stop after the first step. For example,
			// ZIP_UNI_BASE64 runs Base64, then String, then decrypt.
			if(type<=ZIP_UNI) {
				contents=Utility.blankToStr(
					StrUtil.decrypt(
						contents
					)
				);
			}else if(type==UNI_BASE64 || type==UNI) {
				contents=Utility.blankToStr(
					UnicodeFormatter.loadConvert(
						contents
					),
					contents
				);
			}else if(type==NONE) {
				contents=Utility.blankToStr(
					StrUtil.convertCharSet(
						contents,
						baseCharset,
						osCharset
					),
					contents
				);
			}
		}catch(Exception e) {
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"][DECODE REQUEST]"
			);
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Decode type : "+Utility.getTypeName(type)
			);
			log.append(NL).append(
				"[E]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage()
			);
			log.append(NL).append(
				"--------------------------------------------------------------------------------"
			);
		}
		// After an exception the value is returned as far as decoding got.
		return contents;
	}

	//servletInfo
	private String servletInfo(StringBuffer log) {
		// The name and version rows are always shown; every other row appears only when info is
		// true.
		StringBuffer sb=new StringBuffer();
		sb.append(
			"<html>"+NL
		);
		sb.append(
			"<head>"+NL
		);
		sb.append(
			"<style type=\"text/css\">"+NL
		);
		sb.append(
			"<!--"+NL
		);
		sb.append(
			"\tbody { margin:30; font: normal 10px/20px Verdana, Sans-serif; color: #330000; }"+NL
		);
		sb.append(
			"\t.info { font: normal 10px/20px Verdana, Sans-serif; color: #0000FF; }"+NL
		);
		sb.append(
			"\t.title { font: normal 10px/20px Verdana, Sans-serif; color: #330000; }"+NL
		);
		sb.append(
			"\t.normal { font: normal 10px/20px Verdana, Sans-serif; color: #6E6E6E; }"+NL
		);
		sb.append(
			"\t.error { font: normal 10px/20px Verdana, Sans-serif; color: #FF0000; text-decoration:underline; }"+NL
		);
		sb.append(
			"//-->"+NL
		);
		sb.append(
			"</style>"+NL
		);
		sb.append(
			"</head>"+NL
		);
		sb.append(
			"<body>"+NL
		);
		sb.append(
			"\t<table>"+NL
		);
		sb.append(
			"\t\t<tr><td width='120' class='title'><li>Name</li></td>"
		);
		sb.append(
			"<td class='info'>"+servletName+"</td></tr>"+NL
		);
		sb.append(
			"\t\t<tr><td class='title'><li>VERSION</li></td>"
		);
		sb.append(
			"<td class='info'>"+VERSION+"</td></tr>"+NL
		);

		if(info==true) {
			sb.append(
				"\t\t<tr><td class='title'><li>HOST NAME</li></td>"
			);
			sb.append(
				"<td class='info'>"+wasHostname+"</td></tr>"+NL
			);
			sb.append(
				"\t\t<tr><td class='title'><li>WAS TYPE</li></td>"
			);
			sb.append(
				"<td class='normal'>"+wasType+"</td></tr>"+NL
			);
			sb.append(
				"\t\t<tr><td class='title'><li>App Path</li></td>"
			);
			// A path cell gets the error class when the folder or the file it names does not
			// exist.
			sb.append(
				"<td class='"+(!Utility.isBlank(APP_PATH) && new File(APP_PATH).exists()?"normal":"error")+"'>"+Utility.blankToStr(APP_PATH,"Unknown.")+"</td></tr>"+NL
			);
			sb.append(
				"\t\t<tr><td class='title'><li>Property Path</li></td>"
			);
			sb.append(
				"<td class='"+(!Utility.isBlank(PROPERTY_PATH) && new File(PROPERTY_PATH+SLASH+PROPERTY).exists()?"normal":"error")+"'>"+Utility.blankToStr(PROPERTY_PATH,"Unknown.")+(!Utility.isBlank(PROPERTY_PATH) && !new File(PROPERTY_PATH+SLASH+PROPERTY).exists()?" (ubigateway.property not found.)":"")+"</td></tr>"+NL
			);
			sb.append(
				"\t\t<tr><td class='title'><li>Log Path</li></td>"
			);
			sb.append(
				"<td class='"+(!Utility.isBlank(logPath) && new File(logPath+SLASH+GATEWAY).exists()?"normal":"error")+"'>"+Utility.blankToStr(logPath,"Unknown.")+(!Utility.isBlank(logPath) && !new File(logPath+SLASH+GATEWAY).exists()?" (ubigateway.log not found.)":"")+"</td></tr>"+NL
			);
			if(validLicense) {
				sb.append(
					"\t\t<tr><td class='title'><li>License Path</li></td>"
				);
				sb.append(
					"<td class='normal'>"+Utility.blankToStr(licensePath)+"</td></tr>"+NL
				);
				sb.append(
					"\t\t<tr><td class='title'><li>Type</li></td>"
				);
				sb.append(
					"<td class='info'>"+Utility.blankToStr(lc.type)+"</td></tr>"+NL
				);
				sb.append(
					"\t\t<tr><td class='title'><li>Issue Date</li></td>"
				);
				sb.append(
					"<td class='normal'>"+Utility.blankToStr(lc.issdate)+"</td></tr>"+NL
				);
				sb.append(
					"\t\t<tr><td class='title'><li>Expire Date</li></td>"
				);
				// Any "~" characters are stripped from the expire date before it is displayed.
				sb.append(
					"<td class='normal'>"+Convert.replace(Utility.blankToStr(lc.expiredate),"~","")+"</td></tr>"+NL
				);
				sb.append(
					"\t\t<tr><td class='title'><li>Status</li></td>"
				);
				sb.append(
					"<td class='normal'>Normal</td></tr>"+NL
				);
				sb.append(
					"\t\t<tr><td class='title'><li>Comment</li></td>"
				);
				sb.append(
					"<td class='normal'>"+Utility.blankToStr(lc.cmmt)+"</td></tr>"+NL
				);
			}else {
				sb.append(
					"\t\t<tr><td class='title'><li>License Path</li></td>"
				);
				sb.append(
					"<td class='"+(!Utility.isBlank(licensePath) && new File(licensePath+SLASH+LICENSE).exists()?"normal":"error")+"'>"+Utility.blankToStr(licensePath,"Unknown.")+(!Utility.isBlank(licensePath) && !new File(licensePath+SLASH+LICENSE).exists()?" (License.xml not found.)":"")+"</td></tr>"+NL
				);
				if(!Utility.isBlank(licensePath) && new File(licensePath+SLASH+LICENSE).exists()) {
					sb.append(
						"\t\t<tr><td class='title'><li>Type</li></td>"
					);
					sb.append(
						"<td class='info'>"+Utility.blankToStr(lc.type)+"</td></tr>"+NL
					);
					sb.append(
						"\t\t<tr><td class='title'><li>Issue Date</li></td>"
					);
					sb.append(
						"<td class='normal'>"+Utility.blankToStr(lc.issdate)+"</td></tr>"+NL
					);
					sb.append(
						"\t\t<tr><td class='title'><li>Expire Date</li></td>"
					);
					sb.append(
						"<td class='normal'>"+Convert.replace(Utility.blankToStr(lc.expiredate),"~","")+"</td></tr>"+NL
					);
					// The status cell shows ER0106 for another product, then lc's error message if
					// there is one, and otherwise Normal followed by the comment row.
					if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
						sb.append(
							"\t\t<tr><td class='title'><li>Status</li></td>"
						);
						sb.append(
							"<td class='error'>"+(!Utility.blankToStr(lc.product).equals("UbiGateway")?"ER0106#Invalid license.":(Utility.blankToStr(lc.errorMessage).equals("")?"Normal":Utility.blankToStr(lc.errorMessage)))+"</td></tr>"+NL
						);
					}else {
						if(!Utility.blankToStr(lc.errorMessage).equals("")) {
							sb.append(
								"\t\t<tr><td class='title'><li>Status</li></td>"
							);
							sb.append(
								"<td class='error'>"+Utility.blankToStr(lc.errorMessage)+"</td></tr>"+NL
							);
						}else {
							sb.append(
								"\t\t<tr><td class='title'><li>Status</li></td>"
							);
							sb.append(
								"<td class='normal'>Normal</td></tr>"+NL
							);
							sb.append(
								"\t\t<tr><td class='title'><li>Comment</li></td>"
							);
							sb.append(
								"<td class='normal'>"+Utility.blankToStr(lc.cmmt)+"</td></tr>"+NL
							);
						}
					}
				}
			}
		}
		sb.append(
			"\t</table>"+NL
		);
		// The request's collected log lines are appended after the table, with NL replaced by <BR>
		// so they break lines in HTML.
		if(log.length()>0) {
			sb.append(
				"\t</P>"
			);
			sb.append(
				"\t<font class='error'>[ Error ]</font>"+Convert.replace(Utility.blankToStr(log.toString()),NL,"<BR>")
			);
		}
		sb.append(
			"</body>"+NL
		);
		sb.append(
			"</html>"
		);
		return sb.toString();
	}

}
