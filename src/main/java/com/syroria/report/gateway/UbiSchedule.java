/*
 * Runs a named report schedule on POST and shows a status page on GET. Each request first calls
 * loadProperty, which rereads the property file into instance fields and writes a default file if
 * none exists. It then calls initLog and, until a license has passed, checkLicense; all three
 * share these fields across every request on the servlet instance. A POST finds the schedule named
 * by schNm and builds report arguments from its literal values or from an SQL query run through
 * dbConnection. It then has the viewer export one or more files and may mail them. Log lines
 * collect in a per-request StringBuffer that is written to the gateway log, or to standard output,
 * at the end.
 */
package com.syroria.report.gateway;

import com.syroria.jdf.db.JDFResultSet;
import com.syroria.jdf.db.JDFStatement;
import com.syroria.jdf.mail.MailSendHTML;
import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.jdf.util.StringTokenizer;
import com.syroria.jdf.util.UnicodeFormatter;
import com.syroria.jdf.util.base64.BASE64Decoder;
import com.syroria.report.gateway.schedule.Schedule;
import com.syroria.report.gateway.schedule.ScheduleManager;
import com.syroria.report.gateway.schedule.ScheduleXMLManager;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;
import com.syroria.report.preview.UbiViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * UbiSchedule 서블릿 클래스 입니다.<br>
 */

public class UbiSchedule extends HttpServlet{

	private final int BUFSIZE = 8192;
	private final String SLASH = "/";
	private final String BSLASH = "\\";
	/**
	 * Platform line separator. It is used both in log text and in the generated property file, and
	 * servletInfo replaces it with <BR> when it shows buffered errors as HTML.
	 */
	private final String NL = System.getProperty("line.separator");
	private final String TAB = "\t";
	/**
	 * Library jar whose manifest Version attribute init reads to replace the default VERSION shown
	 * on the status page.
	 */
	private final String JAR = "ubigateway.jar";
	
	/**
	 * File names resolved against PROPERTY_PATH, licensePath and logPath. initLog and servletInfo
	 * test for the gateway log file's existence to decide whether logging works.
	 */
	private final String PROPERTY = "ubigateway.property";
	private final String LICENSE = "License.xml";
	private final String GATEWAY = "ubigateway.log";
	private final String UBIDB = "ubigateway.db.xml";	
	private final String LOGCONFIG_FILE = "ubilogconfig.xml";

	/**
	 * Decode type codes for decodeStr. Their numeric order matters: decodeStr tests dtype <=
	 * ZIP_UNI and dtype <= ZIP_BASE64 to pick the zipped cases, so renumbering them changes which
	 * branch runs.
	 */
	private final int ZIP_UNI_BASE64 = 0;
	private final int ZIP_UNI = 1;
	private final int ZIP_BASE64 = 2;
	private final int UNI_BASE64 = 3;
	private final int UNI = 4;
	private final int BASE64 = 5;
	private final int NONE = 6;

	/**
	 * Base paths computed once in init. APP_PATH can end up blank when the container reports no
	 * real path, and the later path defaults are then skipped.
	 */
	private String APP_PATH = null;
	private String PROPERTY_PATH = null;
	private String LIBRARY_PATH = null;

	/**
	 * Shown on the status page; kept as this default when the jar manifest can't be read.
	 */
	private String VERSION = "2,5,0,0";
	private String wasType = null;  
	private String wasHostname = null;
	private String servletName = null;
	private long lastModifiedTime = 0;

	/**
	 * License result cached across requests: once validLicense is true, doGet and doPost skip
	 * checkLicense, and lc keeps the checked license data that servletInfo prints.
	 */
	private LicenseCheck lc = null;
	private boolean validLicense = false;	
	private boolean logExist = false;

	/**
	 * Charset and data-format settings overwritten by loadProperty on every request, so each
	 * request sees the values read most recently from the property file.
	 */
	private String osCharset = null;  
	private String baseCharset = null;
	private String requestCharset = null;
	private boolean isDeflater = true;
	private boolean isUnicode = false;
	private boolean isBase64 = true;
	private boolean utfData = false;
	private String colDim = null;
	private String rowDim = null;
	private boolean info = true;

	/**
	 * Connection settings used by dbConnection. connType picks a JNDI lookup or a direct
	 * DriverManager connection, and the db* values are used only by the direct form.
	 */
	private String connType = null;
	private String dbVendor = null;
	private String dbDriver = null;
	private String dbUrl = null;
	private String dbId = null;
	private String dbPw = null;

	private String licensePath = null;
	private String logPath = null;
	private String xslPath = null;	
	private String fontPath = null;
	private String timeZone = null;
	private int rowSize = 0;
	private int backupSize = 0;
	private String backupPattern = null;
	private boolean debug = false;
	private String backupStyle = null;

	/**
	 * Property file handle, created once in init from PROPERTY_PATH; loadProperty reads it and
	 * createPropertyFile writes it.
	 */
	private File fProperty = null;
	
	private String schedulePath = null;
	
	private String fileUrl = null;
	//form, data
	private String formUrl = null;
	private String dataUrl = null;
	private String scheduleUrl = null;
	private String email = null;
	private String sender_name = null;
	private String smtp = null;
	private String mailPort = null;
	private String mailPwd = null;
	private boolean isSSL = false;
	
	/**
	 * Settings that tell ScheduleXMLManager where to read schedules from. scheduleDataType "DB"
	 * uses the database fields and "XML" uses schedulePath.
	 */
	private String scheduleDataType = null;
	private String scheduleSQL = null;
	private String scheduleUpdateSQL = null;
	private String scheduleDBDriver = null;
	private String scheduleDBUrl = null;
	private String scheduleDBId = null;
	private String scheduleDBPw = null;
	private String scheduleArgumentKey = null;
	private String scheduleArgumentValue = null;
	private String scheduleDatasource = null;
	
	/**
	 * Passed to the viewer before each report; loadProperty sets it true when the option is
	 * absent.
	 */
	private boolean FontRevision = true;

	/**
	 * ubi 서블릿 초기화 메서드 입니다.
	 */	  

	public void init() {

		// getRealPath yields null when the container can't map the path to a file, so getResource
		// is tried next as a second source for the application root.
		try {
			APP_PATH = getServletContext().getRealPath(SLASH);
		} catch(Exception e) {}
		if(Utility.isBlank(APP_PATH)) {
			try {
				APP_PATH = getServletContext().getResource(SLASH).getPath();
			} catch(Exception e) {}
		}
		// A found root is normalized with Utility.getUbiPath; otherwise blankToStr leaves an empty
		// string rather than null, so later string joins still work.
		if(!Utility.isBlank(APP_PATH)) APP_PATH = Utility.getUbiPath(APP_PATH);
		else APP_PATH = Utility.blankToStr(APP_PATH);

		try {
			PROPERTY_PATH = getServletConfig().getInitParameter("propertyPath");
		} catch(Exception e) {}		

		// Without a propertyPath init parameter, the property file is expected under WEB-INF/lib
		// of the application root.
		if(PROPERTY_PATH == null || Utility.isBlank(PROPERTY_PATH)) {
			PROPERTY_PATH = APP_PATH+SLASH+"WEB-INF"+SLASH+"lib";
		} else {
			// A value counts as relative unless it starts with "/" or has a drive colon as its
			// second character. For example, "conf" becomes APP_PATH + "/conf", while "/etc/gw"
			// and "C:/gw" are kept as they are.
			if(PROPERTY_PATH.indexOf(SLASH) != 0 && PROPERTY_PATH.indexOf(":") != 1) {
				PROPERTY_PATH = APP_PATH+SLASH+PROPERTY_PATH;
			}
		}
		if(!Utility.isBlank(PROPERTY_PATH)) PROPERTY_PATH = Utility.getUbiPath(PROPERTY_PATH);
		else PROPERTY_PATH = Utility.blankToStr(PROPERTY_PATH);
		
		try {
			LIBRARY_PATH = getServletConfig().getInitParameter("libraryPath");
		} catch(Exception e) {}

		// Same default and relative-path rule as the property path, applied to the directory
		// holding the library jar.
		if(LIBRARY_PATH == null || Utility.isBlank(LIBRARY_PATH)) {
			LIBRARY_PATH = APP_PATH+SLASH+"WEB-INF"+SLASH+"lib";
		} else {
			if(LIBRARY_PATH.indexOf(SLASH) != 0 && LIBRARY_PATH.indexOf(":") != 1) {
				LIBRARY_PATH = APP_PATH+SLASH+LIBRARY_PATH;
			}
		}
		if(!Utility.isBlank(LIBRARY_PATH)) LIBRARY_PATH = Utility.getUbiPath(LIBRARY_PATH);
		else LIBRARY_PATH = Utility.blankToStr(LIBRARY_PATH);		

		try {
			// Reads the Version attribute from the jar manifest; any failure, such as a missing
			// jar, keeps the default VERSION.
			JarFile jar = new JarFile(LIBRARY_PATH+SLASH+JAR);
			VERSION = jar.getManifest().getMainAttributes().getValue("Version");
			jar.close();
		} catch(Exception e) {}		
		
		try {
			// Server info string, used later to choose a default connType and shown on the status
			// page.
			wasType = Utility.blankToStr(getServletContext().getServerInfo());
		} catch(Exception e) {}
		try {
			wasHostname = Utility.blankToStr(InetAddress.getLocalHost().getHostName());
		} catch(Exception e) {}
		try {
			// Name used in every log line prefix; falls back to a fixed name when the config gives
			// none.
			servletName = Utility.blankToStr(getServletConfig().getServletName(), "UbiSchedule");
		} catch(Exception e) {}		
		// The property file location is fixed here, so a changed propertyPath only takes effect
		// after the servlet is initialized again.
		if(fProperty == null) fProperty = new File(PROPERTY_PATH+SLASH+PROPERTY);
		
	} //end of init

	/** 
	 * UbiSchedule doGet 메서드 입니다.<br>    
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
	                 throws ServletException, IOException{
		// The GET answer is an HTML status page written as UTF-8.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8")); 
		StringBuffer buffer = new StringBuffer();
		
		// loadProperty must run before initLog, because initLog needs logPath, backupStyle,
		// backupPattern and backupSize from the property file.
		loadProperty(buffer);
		
		initLog(buffer);
		
		// A license is checked only until it once passes. A license that is valid but issued for
		// another product is then treated as invalid, so the check runs again on the next request.
		if(!validLicense) {
			checkLicense(buffer);
			if(validLicense && !Utility.blankToStr(lc.product).equals("UbiGateway")) {
				validLicense = false;
			}
		}

		try {
		// servletInfo also shows this request's buffered errors on the page. A GET never writes
		// the buffer to the log file.
		out.print(servletInfo(buffer));
		} catch(Exception e) {

		} finally {
			if(out != null) {
				try {out.close();} catch(Exception e) { out = null; }
			}
		}

	}//end of doGet

	/**    
	 * UbiSchedule doPost 메서드 입니다.<br>
	 * 
	 * @param request 
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Parameters are decoded as UTF-8 unless requestCharset overrides this below. No parameter
		// has been read yet, so the override still takes effect.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8")); 
		String msg = null;
		StringBuffer buffer = new StringBuffer();
		
		loadProperty(buffer);
		
		initLog(buffer);

		// requestCharset is blank unless the property file sets it; unsupported names are ignored,
		// which leaves UTF-8 in place.
		if(!Utility.isBlank(requestCharset)) {
			try {
				request.setCharacterEncoding(requestCharset);
			} catch(UnsupportedEncodingException e) {
			} catch(Exception e) {
			}
		}

		if(!validLicense) {
			checkLicense(buffer);
			if(validLicense && !Utility.blankToStr(lc.product).equals("UbiGateway")) {
				validLicense = false;
			}
		}

		// On license failure the response body is an error code and message: an invalid-product
		// code, the checker's own message, or a not-found code when no license file was read. lc
		// is cleared so the next request checks again.
		if(!validLicense) {
			if(lc != null) {
				msg = !Utility.blankToStr(lc.product).equals("UbiGateway") ? "ER0106#Invalid License." : Utility.blankToStr(lc.errorMessage);
				lc = null;
			} else  {
				msg = "ER0101#License not found.";
			}
		} else {
			
			// Schedule name to run; blankToStr makes a missing parameter an empty string, which
			// matches no schedule name.
			String sName = Utility.blankToStr(request.getParameter("schNm"));
			
			if(debug) {
				buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][SCHEDULE REQUEST]");
				buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Schedule : "+sName);
				buffer.append(NL).append("--------------------------------------------------------------------------------");
			}
			
			try{
				Vector argument = new Vector();
				Vector value = new Vector();

				String jrfFilePath = "";
				String saveFilePath = "";
				String exportFileName = "";
				String jrfDir = "";
				String jrfName = "";

				String argumentName = "";
				String argumentValue = "";

				String receivers = "";
				String dataSource = "";

				String exportExcelType = "";
				String saveExcelType = "";
				
				String fileFormat = "pdf";

				String scheduleFile = "";
				
				// Schedules come from the database or from the XML file, depending on
				// scheduleDataType; the DB form also passes PROPERTY_PATH and the XML path.
				ScheduleManager smanager = new ScheduleManager();
				
				if(scheduleDataType.equals("DB")) {
					smanager = ScheduleXMLManager.readSchedules(scheduleDBDriver, scheduleDBUrl, scheduleDBId, scheduleDBPw, scheduleSQL, scheduleArgumentKey, scheduleArgumentValue, scheduleDatasource, schedulePath, PROPERTY_PATH);
				} else if(scheduleDataType.equals("XML")) {
					smanager = ScheduleXMLManager.readSchedules(schedulePath);
				}
								
				if(debug) {
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][ScheduleManager]");
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- ScheduleManager Size: "+smanager.size());
					buffer.append(NL).append("--------------------------------------------------------------------------------");
				}
				
				Schedule schedule = null;

				// The loop doesn't stop at the first hit, so when several schedules share a name,
				// the last one in the manager is used.
				for(int i=0; i<smanager.size(); i++) {
					if(sName.equals(smanager.elementAt(i).getName())){
						schedule = smanager.elementAt(i);
					}
				}
				
				UbiViewer main = new UbiViewer(false, false);			
				
				jrfFilePath = schedule.getJrfFilePath();
				// Splits the form path at its last slash. For example, "/forms/sales.jrf" gives
				// jrfDir "/forms/" and jrfName "sales.jrf"; with no slash, jrfDir is empty and
				// jrfName is the whole path.
				jrfDir = jrfFilePath.substring(0, jrfFilePath.lastIndexOf(SLASH)+1);
				jrfName = jrfFilePath.substring(jrfFilePath.lastIndexOf(SLASH)+1, jrfFilePath.length());					

				saveFilePath = schedule.getSaveFilePath();

				exportFileName = schedule.getExportFileName();

				argumentName = schedule.getArgumentName();

				argumentValue = schedule.getArgumentValue(); 

				receivers = schedule.getReceivers();

				dataSource = schedule.getDataSource();			

				exportExcelType = schedule.getExportExcelType();

				saveExcelType = schedule.getSaveExcelType();	

				if(debug) {
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][Schedule Info]");
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- JrfFilePath: "+jrfFilePath);
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- SaveFilePath: "+saveFilePath);
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- ExportFileName: "+exportFileName);
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- ArgumentName: "+argumentName);
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- ArgumentValue: "+argumentValue);
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- DataSource: "+dataSource);
					buffer.append(NL).append("--------------------------------------------------------------------------------");
				}
				
				//날짜 설정
				Date date = Calendar.getInstance().getTime(); 
				// Today's date as yyyy-MM-dd, appended to every exported file name so that each
				// run writes a new file.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String strToday = formatter.format(date);	
				
				//ArgumentName Parsing
				StringTokenizer argumentNameTokens = new StringTokenizer(argumentName, "^t");

				while (argumentNameTokens.hasMoreTokens()) {
					argument.addElement(argumentNameTokens.nextToken());
				}
				
				//ArgumentValue Parsing
				if(argumentValue.indexOf("SQL") >= 0) {
					
					String query = argumentValue.substring(argumentValue.indexOf(":")+1, argumentValue.length());
										
					Connection con = null;
					JDFStatement stmt = null;
					JDFResultSet rs = null;
							
					try{
						
						// con is always null at this point because it was just declared, so this
						// close does nothing.
						if(con != null) {
							try{
								con.close();
							} catch(Exception e2) {
								buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][Connection]");
								buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e2.getMessage());
								buffer.append(NL).append("--------------------------------------------------------------------------------");
							}
						}
						
						con = null;
						
						//datasource에서 datasource Name 파싱
						StringTokenizer datasourceToken = new StringTokenizer(dataSource, "#");
						datasourceToken.nextToken();
						String tmpStr = datasourceToken.nextToken();
						
						con = dbConnection(tmpStr, buffer);
						
						// Schedule text stores single quotes as the &apos; entity; they are
						// restored before the query runs.
						query = query.replaceAll("&apos;", "'");
						
						stmt = new JDFStatement(con, query);
						rs = new JDFResultSet(stmt);
						
						int colSize = rs.getMetaData().getColumnCount();			
		
						msg = null;
						// Flattens the result row by row into value, with SQL nulls as empty
						// strings. For example, two rows of two columns give four values in the
						// order r1c1, r1c2, r2c1, r2c2, matching argument order when the column
						// count equals argSize.
						while(rs.next()) {		

							for(int i=1; i<=colSize; i++) {
								String str = rs.getString(i);
								if(str == null) str = "";

								value.addElement(str);
							}
						}
						
					} catch(Exception e) {
						buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][SQL ERROR]");
						buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
						buffer.append(NL).append("--------------------------------------------------------------------------------");
					} finally {
						if(con != null) {
							try{
								con.close();
							} catch(Exception e) {
								con = null;
							}
						}

						if(rs != null) {
							try{
								rs.close();
							} catch(Exception e) {
								rs = null;
							}
						}

						if(stmt != null) {
							try{
								stmt.close();
							} catch(Exception e) {
								stmt = null;
							}
						}	
						con = null;
						stmt =null;
						rs =null;
					}

					
				} else {
					// Literal values are rows split on "^n" and columns split on "^t", flattened
					// in the same row-major order as the SQL results.
					StringTokenizer argumentValueTokens = new StringTokenizer(argumentValue, "^n");
					
					while (argumentValueTokens.hasMoreTokens()) {
						String sub = argumentValueTokens.nextToken();
						StringTokenizer subTokens = new StringTokenizer(sub, "^t");
						while (subTokens.hasMoreTokens()) {
							String sub2 = subTokens.nextToken();		
							value.addElement(sub2);
						}
					}					
				}
				
			
				int argSize = argument.size();			
				
				if(debug) {
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][Argument Size : "+argSize+" ]");
				}
	
				// argValueSize / argSize is the row count used below. For example, 6 values with 2
				// names make 3 rows; 7 values also make 3, and the extra value is ignored.
				int argValueSize = value.size();
				
				if(debug) {
					buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][Argument value Size : "+argValueSize+" ]");
				}
				
				
				// Picks between two viewer setParameters overloads. The longer one also passes the
				// row and column delimiters and the data-format flags in the same call.
				if(rowDim.equals("") && colDim.equals("")){
					main.setParameters(fileUrl, formUrl, dataUrl, jrfDir, jrfName, dataSource, "", "TYPE6");
					main.setFontRevision(FontRevision);
					main.setUTF8(utfData);
					main.setDeflater(isDeflater);
					main.setUnicode(isUnicode);
					main.setBase64(isBase64);
				}else{
					main.setFontRevision(FontRevision); 
					main.setParameters(fileUrl, formUrl, dataUrl, jrfDir, jrfName, dataSource, "", "TYPE6", "auto", false, null, utfData, isDeflater, rowDim, colDim, isUnicode, isBase64);
				}
				
				// A font path is given to the viewer only when the property file sets one.
				if(!fontPath.equals("")){
					main.setFontPath(fontPath); 
				}
				
				// With argument names, the report is run with parameters built from the values.
				// Without them, a single report is saved with an empty argument string.
				if(argSize != 0) {
					
					// receivers "YES" builds one report from all rows together. Each row's first
					// value becomes a recipient, and the file goes to every recipient in one
					// mailing.
					if(receivers.equals("YES")) {
						String param = "";
						// One recipient slot per row. For example, names "mail^tdept" with values
						// r1,A,r2,B give two slots, r1 and r2.
						String[] sender = new String[argValueSize/argSize];
						
						boolean sendMailCK = schedule.isSendMail();
						
						// In this mode nothing is exported or sent unless the schedule's send-mail
						// flag is set.
						if(sendMailCK) {
							// 모든 행의 인자를 모아 하나의 리포트로 만들고 전체 수신자에게 발송
							for(int i=0; i<argValueSize/argSize; i++) {
								
								for(int k=0; k<argSize; k++) {
									// Builds "name#value#" pairs for every row into one argument
									// string. With the example above, param is
									// "mail#r1#dept#A#mail#r2#B#" with dept before B, and the
									// first column of each row fills sender.
									if(k==0) sender[i] = value.elementAt(k+(i*argSize)).toString();
									param += argument.elementAt(k).toString() + "#" + value.elementAt(k+(i*argSize)).toString()+"#";	
								}
							}
								
							if(debug) {
								buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][Argument : "+param+" ]");
								buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][EXPORT PARAM]");
							}
							
							//확장자구분
							int dotPos = exportFileName.lastIndexOf(".");
							if(dotPos != -1) {
								fileFormat = exportFileName.substring(dotPos+1, exportFileName.length());
								exportFileName = exportFileName.substring(0, dotPos);
							}
							
							// Maps the extension to a viewer export type: pdf, xls and rtf are
							// recognized, and any other extension is exported as a .tif image.
							if(fileFormat.equals("pdf")) {
								scheduleFile = exportFileName+strToday+".pdf";
								main.setExportParams("pdf", scheduleFile);
							} else if(fileFormat.equals("xls")) {
								scheduleFile = exportFileName+strToday+".xls";
								// The schedule's Excel export type is used when set; blank or the
								// literal text "null" falls back to "Excel".
								if( exportExcelType == null || exportExcelType.equals("") || exportExcelType.equals("null")){
									main.setExportParams("Excel", scheduleFile);
								}else{
									main.setExportParams(exportExcelType, scheduleFile);
								}
							} else if(fileFormat.equals("rtf")) {
								scheduleFile = exportFileName+strToday+".rtf";
								main.setExportParams("Rtf", scheduleFile);
							} else {
								scheduleFile = exportFileName+strToday+".tif";
								main.setExportParams("image", scheduleFile);
							}

							if(debug) {
								buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][REPORT ARGUMENT : "+param+"] ");
								buffer.append(NL).append("--------------------------------------------------------------------------------");
							}
	
							// The argument string has to be set before loadReport, which builds
							// and exports the report with these parameters.
							main.setArg(param);
	
							if(debug) {
								buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD REPORT START]");
								buffer.append(NL).append("--------------------------------------------------------------------------------");
							}
							
							//결과
							boolean ret = main.loadReport();
							
							if(debug) {
								buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][FILE CREATE "+ret+"]");
			    				buffer.append(NL).append("--------------------------------------------------------------------------------");
			    			}
							
							// The added space is trimmed off again, so the subject is the schedule
							// subject with surrounding spaces removed.
							String subjectUse = schedule.getMailSubject()+" ";
							
							MailSendHTML mailSend = null;

							try{
								mailSend = new MailSendHTML();
								
								mailSend.setMailHost(smtp);
								mailSend.setSubject(subjectUse.trim());
								mailSend.setSenderEmail(email);
								mailSend.setSenderName(sender_name);
								
								mailSend.setPort(mailPort);
								mailSend.setPassword(mailPwd);
								mailSend.setIsSSL(isSSL);
						
								if(debug) mailSend.setDebug(true);
								
								mailSend.setSender();

								mailSend.setContents(schedule.getMailContent());

								// All row recipients and the single exported file go out in one
								// multi-recipient send.
								mailSend.setReceivers(sender);
								mailSend.setFile(scheduleFile);
								mailSend.sendMultiMailHtml();
								
								// An empty message marks a successful send; a mail error leaves
								// msg null, which is written as an empty body too.
								msg = "";
								
							}catch(Exception e){
								buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][MAIL SEND]");
								buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
								buffer.append(NL).append("--------------------------------------------------------------------------------");
								e.printStackTrace();
							}
						}
					} else {
						// Without the receivers flag, each row is handled on its own: one report
						// per row, either mailed to that row's first value or only saved.
						for(int j=0; j<argValueSize/argSize; j++) {
							String param = "";
							String sender = "";
							
							boolean sendMailCK = schedule.isSendMail();
							
							if(sendMailCK) {
								for(int k=0; k<argSize; k++) {
									if(k==0) sender = value.elementAt(k+(j*argSize)).toString();
									param += argument.elementAt(k).toString() + "#" + value.elementAt(k+(j*argSize)).toString()+"#";
								}
								
								if(debug) {
									buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][Argument : "+param+" ]");
									buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][EXPORT PARAM]");
								}
								
								//확장자구분
								int dotPos = exportFileName.lastIndexOf(".");
								// The extension is parsed only on the first row, because later
								// rows see the base name with the extension already removed. A
								// name like "a.b.pdf" would otherwise lose ".b" on the second row
								// and change the format.
								if(j == 0 && dotPos != -1) {
									fileFormat = exportFileName.substring(dotPos+1, exportFileName.length());
									exportFileName = exportFileName.substring(0, dotPos);
								}
		
								if(fileFormat.equals("pdf")) {
									// Row index suffix keeps per-row files apart. For example,
									// base "sales" on row 1 gives "sales" + today's date +
									// "_1.pdf".
									scheduleFile = exportFileName+strToday+"_"+j+".pdf";
									main.setExportParams("pdf", scheduleFile);
								} else if(fileFormat.equals("xls")) {
									scheduleFile = exportFileName+strToday+"_"+j+".xls";
									if( exportExcelType == null || exportExcelType.equals("") || exportExcelType.equals("null")){
										main.setExportParams("Excel", scheduleFile);
									}else{
										main.setExportParams(exportExcelType, scheduleFile);
									}
								} else if(fileFormat.equals("rtf")) {
									scheduleFile = exportFileName+strToday+"_"+j+".rtf";
									main.setExportParams("Rtf", scheduleFile);
								} else {
									scheduleFile = exportFileName+strToday+"_"+j+".tif";
									main.setExportParams("image", scheduleFile);
								}
								
								if(debug) {
									buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][REPORT ARGUMENT : "+param+"] ");
									buffer.append(NL).append("--------------------------------------------------------------------------------");
								}
								
								main.setArg(param);
								
								if(debug) {
									buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD REPORT START]");
									buffer.append(NL).append("--------------------------------------------------------------------------------");
								}
								
								//결과
								boolean ret = main.loadReport();	
								
								if(debug) {
									buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][FILE CREATE "+ret+"]");
				    				buffer.append(NL).append("--------------------------------------------------------------------------------");
				    			}
	
								String subjectUse = schedule.getMailSubject()+" ";
								
								MailSendHTML mailSend = null;

								try{
									mailSend = new MailSendHTML();
									
									mailSend.setMailHost(smtp);
									mailSend.setSubject(subjectUse.trim());
									mailSend.setSenderEmail(email);
									mailSend.setSenderName(sender_name);
									
									mailSend.setPort(mailPort);
									mailSend.setPassword(mailPwd);
									mailSend.setIsSSL(isSSL);
								
									if(debug) mailSend.setDebug(true);
									
									mailSend.setSender();
	
									mailSend.setContents(schedule.getMailContent());
									// This path sends to the single recipient taken from the row's
									// first column.
									mailSend.setReceiver(sender);
	
									mailSend.setFile(scheduleFile);
									mailSend.sendMailHtml();
									
									msg = "";
									
								}catch(Exception e){
									buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][MAIL SEND]");
									buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
									buffer.append(NL).append("--------------------------------------------------------------------------------");
									e.printStackTrace();
								}
								
							}else{
								// Without mail, every row is exported to saveFilePath instead of
								// the export name, with the same per-row argument string and row
								// suffix.
								for(int k=0; k<argSize; k++) {
									param += argument.elementAt(k).toString() + "#" + value.elementAt(k+(j*argSize)).toString()+"#";
								}
								
								//확장자구분
								int dotPos = saveFilePath.lastIndexOf(".");
								if(j == 0 && dotPos != -1) {
									fileFormat = saveFilePath.substring(dotPos+1, saveFilePath.length());
									saveFilePath = saveFilePath.substring(0, dotPos);
								}
								
								// Only the xls case records its path in scheduleFile; the other
								// formats pass the path straight to the viewer.
								if(fileFormat.equals("pdf")) {
									main.setExportParams("pdf", saveFilePath+strToday+"_"+j+".pdf");
								} else if(fileFormat.equals("xls")) {
									scheduleFile = saveFilePath+strToday+"_"+j+".xls";
									if( saveExcelType == null || saveExcelType.equals("") || saveExcelType.equals("null")){
										main.setExportParams("Excel", scheduleFile);
									}else{
										main.setExportParams(saveExcelType, scheduleFile);
									}
								} else if(fileFormat.equals("rtf")) {
									main.setExportParams("Rtf", saveFilePath+strToday+"_"+j+".rtf");
								} else {
									main.setExportParams("image", saveFilePath+strToday+"_"+j+".tif");
								}

								main.setArg(param);
								
								//결과
								boolean ret = main.loadReport();
								
								if(debug) {
									buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][FILE CREATE "+ret+"]");
					    			buffer.append(NL).append("--------------------------------------------------------------------------------");
					    		}																
							}							
						}			
					}					
				} else {					
					
					// Without argument names, a single report is saved to saveFilePath plus
					// today's date, with an empty argument string.
					int dotPos = saveFilePath.lastIndexOf(".");
					if(dotPos != -1) {
						fileFormat = saveFilePath.substring(dotPos+1, saveFilePath.length());
						saveFilePath = saveFilePath.substring(0, dotPos);
					}
					
					if(fileFormat.equals("pdf")) {
						main.setExportParams("pdf", saveFilePath+strToday+".pdf");
						main.setArg("");
					} else if(fileFormat.equals("xls")) {
						scheduleFile = saveFilePath+strToday+".xls";
						if( saveExcelType == null || saveExcelType.equals("") || saveExcelType.equals("null")){
							// In this branch the default Excel export type is the lowercase
							// "excel".
							main.setExportParams("excel", scheduleFile);
						}else{
							main.setExportParams(saveExcelType, scheduleFile);
						}
						
						main.setArg("");
					} else if(fileFormat.equals("rtf")) {
						main.setExportParams("Rtf", saveFilePath+strToday+".rtf");
						main.setArg("");
					} else {
						main.setExportParams("image", saveFilePath+strToday+".tif");
						main.setArg("");
					}
					
					//결과
					boolean ret = main.loadReport();
			
					if(debug) {
						buffer.append(NL).append("["+"I"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][FILE CREATE "+ret+"]");
		    			buffer.append(NL).append("--------------------------------------------------------------------------------");
		    		}		    		
				}													

			} catch(Exception e){
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][ERROR]");
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
				buffer.append(NL).append("--------------------------------------------------------------------------------");
				e.printStackTrace();
			}
			
		}
		
		// Buffered log lines go to the gateway log once initLog has found the log file, and to
		// standard output otherwise.
		if(buffer.length() > 0) {
			if(logExist) UbiLog.gatewayInfo(buffer.append(NL).toString());
			else System.out.print(buffer.append(NL).toString());
		}		
		// The response body is the message alone: empty after a mailed run or a plain save, or a
		// license error code and text.
		out.print(Utility.blankToStr(msg));
		out.close();
	}//end of doPost 

	private void loadProperty(StringBuffer buffer) {

		// Without a property path, the error is only logged and every setting keeps the value from
		// the previous request or its field initializer.
		if(Utility.isBlank(PROPERTY_PATH)) {
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD PROPERTY FILE]");
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Property file path is unknown.");
			buffer.append(NL).append("--------------------------------------------------------------------------------");
		} else {
			// A missing property file is first created with defaults and then checked again, so a
			// failed write is reported as not found.
			if(!fProperty.exists()) createPropertyFile(buffer);
			if(!fProperty.exists()) {
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD PROPERTY FILE]");
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"Property file not found.");
				buffer.append(NL).append("--------------------------------------------------------------------------------");
			} else {
				Properties prop = new Properties();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fProperty);
					// Properties.load reads the stream as ISO-8859-1. For that reason, text values
					// are converted below from ISO-8859-1 to osCharset.
					prop.load(fis);
				} catch(Exception e) {
					buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LOAD PROPERTY FILE]");
					buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
					buffer.append(NL).append("--------------------------------------------------------------------------------");
				} finally {
					if(fis != null) {
						try {fis.close(); } catch(Exception e) {fis = null; }
					}
				}

				// An empty or unreadable file skips all parsing and leaves every field as it was.
				if(!prop.isEmpty()) {
					try {
						osCharset = prop.getProperty("osCharset");
					} catch(Exception e) {
						osCharset = null;
					} finally {
						// Each setting sits in its own try block: getProperty returns null for a
						// missing key, and the resulting exception or blank value falls back to a
						// default without stopping the others.
						osCharset = Utility.blankToStr(osCharset, "KSC5601");
					}

					try {
						baseCharset = prop.getProperty("baseCharset");
					} catch(Exception e) {
						baseCharset = null;
					} finally {
						baseCharset = Utility.blankToStr(baseCharset, "US7ASCII");						
					}

					try {
						requestCharset = prop.getProperty("requestCharset");
					} catch(Exception e) {
						requestCharset = null; 
					} finally {
						requestCharset = Utility.blankToStr(requestCharset);
					}

					try {
						// Only an explicit "false" turns deflate off; a missing key throws on
						// equalsIgnoreCase and is caught, leaving true.
						isDeflater = prop.getProperty("isDeflater").equalsIgnoreCase("false") ? false : true;
					} catch(Exception e) {
						isDeflater = true;
					}

					try {
						// Set only by an explicit "true", while a missing key lands in the catch
						// and gives true as well. Any other value gives false.
						isUnicode = prop.getProperty("isUnicode").equalsIgnoreCase("true") ? true : false;
					} catch(Exception e) {
						isUnicode = true;
					}

					try {
						isBase64 = prop.getProperty("isBase64").equalsIgnoreCase("false") ? false : true;
					} catch(Exception e) {
						isBase64 = true;
					}
					
					try {
						// Same rule as isUnicode: a missing key gives true, "true" gives true, and
						// anything else gives false.
						utfData = prop.getProperty("utfData").equalsIgnoreCase("true") ? true : false;
					} catch(Exception e) {
						utfData = true;
					}

					try {
						colDim = prop.getProperty("colDim");
					} catch(Exception e) {
						colDim = null;
					} finally {
						// Accepts one of seven delimiter names case-insensitively and stores its
						// canonical spelling; for example, "tab" becomes "TAB". Unknown values
						// fall back to "^t".
						colDim = Utility.blankToStr(colDim, "^t");
						boolean chk = false;
						String[] chks = {"^t", "^n", "TAB", "ENTER", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED"};
						for(int i =0; i<chks.length; i++) {
							if(colDim.equalsIgnoreCase(chks[i])) {
								chk = true;
								colDim = chks[i];
								break;
							}
						}
						if(!chk) colDim = "^t";
					}

					try {
						rowDim = prop.getProperty("rowDim");
					} catch(Exception e) {
						rowDim = null;
					} finally {
						// Same check as colDim, with "^n" as the default and fallback.
						rowDim = Utility.blankToStr(rowDim, "^n");
						boolean chk = false;
						String[] chks = {"^t", "^n", "TAB", "ENTER", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED"};
						for(int i =0; i<chks.length; i++) {
							if(rowDim.equalsIgnoreCase(chks[i])) {
								chk = true;
								rowDim = chks[i];
								break;
							}
						}
						if(!chk) rowDim = "^n";
					}

					try {
						// Controls whether servletInfo shows host, server, path and license rows;
						// only "false" hides them.
						info = prop.getProperty("info").equalsIgnoreCase("false") ? false : true;
					} catch(Exception e) {
						info = true;
					}
					
					try {
						timeZone = prop.getProperty("timeZone");
					} catch(Exception e) {
						timeZone = null;
					} finally {
						// Only whole-hour GMT offsets from -12 to +12 are accepted. For example,
						// "gmt+3" becomes "GMT+3", and "UTC" or "GMT+5:30" falls back to "GMT+9".
						timeZone = Utility.blankToStr(timeZone, "GMT+9");
						boolean chk = false;
						String[] chks = {"GMT-12", "GMT-11", "GMT-10", "GMT-9",  "GMT-8",
							  			 "GMT-7",  "GMT-6",  "GMT-5",  "GMT-4",  "GMT-3",
							  			 "GMT-2",  "GMT-1",  "GMT+0",  "GMT+1",  "GMT+2",
							  			 "GMT+3",  "GMT+4",  "GMT+5",  "GMT+6",  "GMT+7",
							  			 "GMT+8",  "GMT+9",  "GMT+10", "GMT+11", "GMT+12"};
						for(int i =0; i<chks.length; i++) {
							if(timeZone.equalsIgnoreCase(chks[i])) {	
								chk = true;
								timeZone = chks[i];
								break;
							}
						}
						if(!chk) timeZone = "GMT+9";
					}

					try {
						// A non-numeric or missing value gives 0, and negatives are raised to 0.
						rowSize = Integer.parseInt(prop.getProperty("rowSize"));
					} catch(Exception e) {
						rowSize = 0;
					} finally {
						if(rowSize < 0) rowSize = 0;
					}
					

					try {					
						backupStyle = prop.getProperty("backupStyle");
					} catch(Exception e) {
						backupStyle = null;
					} finally {
						// Backup style is "date" or "file"; it decides below how backupPattern is
						// checked.
						backupStyle = Utility.blankToStr(backupStyle, "date");
						boolean chk = false;
						String[] chks = {"date", "file"};
						for(int i =0; i<chks.length; i++) {
							if(backupStyle.equalsIgnoreCase(chks[i])) {
								chk = true;
								backupStyle = chks[i];
								break;
							}
						}
						if(!chk) backupStyle = "date";
					}
					
					try {					
						// Same rule as rowSize: an unparsable value gives 0 and negatives give 0.
						backupSize = Integer.parseInt(prop.getProperty("backupSize"));
					} catch(Exception e) {
						backupSize = 0;
					} finally {
						if(backupSize < 0) backupSize = 0;
					}
					
					
					try {
						backupPattern = prop.getProperty("backupPattern");
					} catch(Exception e) {
						backupPattern = null;
					} finally {
						// For date-style backups, the pattern must be one of five date formats,
						// matched case-insensitively; otherwise it becomes "yyyy-MM-dd".
						if(backupStyle.equals("date")) {
							backupPattern = Utility.blankToStr(backupPattern, "yyyy-MM-dd");
							boolean chk = false;
							String[] chks = {"yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm"};
							for(int i =0; i<chks.length; i++) {
								if(backupPattern.equalsIgnoreCase(chks[i])) {
									chk = true;
									backupPattern = chks[i];
									break;
								}
							}
							if(!chk) backupPattern = "yyyy-MM-dd";
						} else {
							// For file-style backups, the pattern is a size with a two-letter unit
							// at the end. For example, "10mb" has the unit at index 2 = length 4 -
							// 2, so it becomes "10MB"; "xMB" gives 1MB, and "10 MB total" gives
							// 1MB because the unit isn't at the end.
							backupPattern = Utility.blankToStr(backupPattern, "1MB");
							int pVal = 1;
							String pStr = "MB";
							boolean chk = false;
							String[] chks = {"kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB"};
							for(int i =0; i<chks.length; i++) {
								// The unit must appear and end the string, so indexOf has to equal
								// length - 2. A prefix that isn't a positive number becomes 1, so
								// "0KB" becomes "1KB".
								if(backupPattern.indexOf(chks[i]) != -1 && backupPattern.length()-2 == backupPattern.indexOf(chks[i])) {
									try { 
										pVal = Integer.parseInt(backupPattern.substring(0, backupPattern.indexOf(chks[i]))); 
									} catch(Exception e) { 
										pVal = 1;
									} finally {
										if(pVal <= 0) pVal = 1;
									}
									
									pStr = (chks[i]).toUpperCase();
									chk = true;
									break;
								}
							}
							if(!chk) backupPattern = "1MB";
							else backupPattern = pVal+pStr;
						}
					}					

					try {						
						debug = prop.getProperty("debug").equalsIgnoreCase("true") ? true : false;
					} catch(Exception e) {
						debug = false;
					}

					try {
						// Path values are re-decoded from ISO-8859-1 into osCharset so that
						// non-ASCII directory names survive Properties.load.
						licensePath = StrUtil.convertCharSet(prop.getProperty("licensePath"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						licensePath = null;
					} finally {
						// Without a configured license path, it defaults to ubireport/license
						// under the application root, when that root is known.
						if(Utility.isBlank(licensePath) && !Utility.isBlank(APP_PATH)) {
							licensePath = APP_PATH+SLASH+"ubireport"+SLASH+"license";
						}
						if(!Utility.isBlank(licensePath)) licensePath = Utility.getUbiPath(licensePath);
					}

					try {						
						logPath = StrUtil.convertCharSet(prop.getProperty("logPath"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						logPath = null;
					} finally {
						// Log and XSL paths default the same way, to ubireport/log and
						// ubireport/xsl under the application root.
						if(Utility.isBlank(logPath) && !Utility.isBlank(APP_PATH)) logPath = APP_PATH+SLASH+"ubireport"+SLASH+"log";
						if(!Utility.isBlank(logPath)) logPath = Utility.getUbiPath(logPath);
					}

					try {
						xslPath = StrUtil.convertCharSet(prop.getProperty("xslPath"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						xslPath = null;
					} finally {
						if(Utility.isBlank(xslPath) && !Utility.isBlank(APP_PATH)) xslPath = APP_PATH+SLASH+"ubireport"+SLASH+"xsl";
						if(!Utility.isBlank(xslPath)) xslPath = Utility.getUbiPath(xslPath);
					}
					
					
					try {
						fontPath = prop.getProperty("fontPath");
					} catch(Exception e){
						fontPath = null;
					} finally {
						// fontPath is taken unconverted and left empty when absent; doPost passes
						// it to the viewer only when non-empty.
						fontPath = Utility.blankToStr(fontPath);
					}
					
					/*
					 * Schedule Property 
					 * */
					
					try {					
						// schedulePath is the XML schedule file given to ScheduleXMLManager, and
						// it is also passed in the DB form.
						schedulePath = StrUtil.convertCharSet(prop.getProperty("schedulePath"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						schedulePath = null;
					} finally {
						schedulePath = Utility.blankToStr(schedulePath);
					}

					
					try {						
						connType = prop.getProperty("connType");
					} catch(Exception e) {
						connType = null;
					} finally {
						// connType must be one of four names, matched case-insensitively. An
						// unknown value is chosen from the server info string: "lookup" when it
						// names either of two servers, "nonlookup" otherwise.
						connType = Utility.blankToStr(connType, "lookup");
						boolean chk = false;
						String[] chks = {"lookup", "nonlookup", "direct", "file"};
						for(int i =0; i<chks.length; i++) {
							if(connType.equalsIgnoreCase(chks[i])) {
								chk = true;
								connType = chks[i];
								break;
							}
						}
						if(!chk) {
							if(wasType.toLowerCase().indexOf("tomcat") != -1 || wasType.toLowerCase().indexOf("resin") != -1) connType = "lookup";
							else connType = "nonlookup";
						}
					}

					try {						
						dbVendor = StrUtil.convertCharSet(prop.getProperty("dbVendor"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						dbVendor = null;
					} finally {
						dbVendor = Utility.blankToStr(dbVendor);
					}

					try {						
						dbDriver = StrUtil.convertCharSet(prop.getProperty("dbDriver"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						dbDriver = null;
					} finally {
						dbDriver = Utility.blankToStr(dbDriver);
					}

					try {						
						dbUrl = StrUtil.convertCharSet(prop.getProperty("dbUrl"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						dbUrl = null;
					} finally {
						dbUrl = Utility.blankToStr(dbUrl);
					}	
					
					try {
						dbId = StrUtil.convertCharSet(prop.getProperty("dbId"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						dbId = null;
					} finally {
						dbId = Utility.blankToStr(dbId);
					}

					try {
						/* dbPw 값이 (char)(0xFF & ~0x5B) 문자로 시작하면 BASE64 디코딩 처리함 */
						dbPw = StrUtil.convertCharSet(prop.getProperty("dbPw"), "ISO-8859-1", osCharset);
						// A password starting with the marker character computed here has the
						// marker removed and the rest base64-decoded by StrUtil. An empty password
						// makes charAt throw, and the catch turns it into an empty string.
						if(dbPw.charAt(0) == (char)(0xFF & (~0x5B))) {
							dbPw = dbPw.substring(1);
							dbPw = StrUtil.base64Decript(dbPw);
						}
					} catch(Exception e) {
						dbPw = null;
					} finally {
						dbPw = Utility.blankToStr(dbPw);
					}	
					
					try {						
						// Mail settings are read as plain strings and left empty when absent.
						// email and smtp get no charset conversion, unlike sender_name.
						email = prop.getProperty("email");
					} catch(Exception e) {
						email = null;
					} finally {
						email = Utility.blankToStr(email);
					}	
					
					try {						
						sender_name = StrUtil.convertCharSet(prop.getProperty("sender_name"), "ISO-8859-1", osCharset);
					} catch(Exception e) {
						sender_name = null;
					} finally {
						sender_name = Utility.blankToStr(sender_name);
					}	
					
					try {						
						smtp = prop.getProperty("smtp");
					} catch(Exception e) {
						smtp = null;
					} finally {
						smtp = Utility.blankToStr(smtp);
					}	
					
					try {
						mailPort = prop.getProperty("mailPort");
					} catch(Exception e) {
						mailPort = null;
					} finally {
						mailPort = Utility.blankToStr(mailPort);
					}

                    try {
                        mailPwd = prop.getProperty("mailPwd");
                    } catch(Exception e) {
                        mailPwd = null;
                    } finally {
                        mailPwd = Utility.blankToStr(mailPwd);
                    }
                    
                    try {
                        // SSL is used for mail only when the value is "true"; a missing key gives
                        // false.
                        isSSL = (prop.getProperty("isSSL").equalsIgnoreCase("true")) ? true : false;
                    } catch(Exception e) {
                        isSSL = false;
                    }
                    
                    
					// Schedule source settings have no defaults and stay null when absent. The SQL
					// and argument-value entries are re-decoded from ISO-8859-1 bytes to
					// osCharset.
					try {
						scheduleDataType = prop.getProperty("scheduleDataType");
					} catch(Exception e) {
					}
					
					try {
						scheduleSQL = prop.getProperty("scheduleSQL");
						scheduleSQL = new String (scheduleSQL.getBytes("ISO-8859-1"), osCharset);
					} catch(Exception e) {
					}
					
					try {
						scheduleUpdateSQL = prop.getProperty("scheduleUpdateSQL");
						scheduleUpdateSQL = new String (scheduleUpdateSQL.getBytes("ISO-8859-1"), osCharset);
					} catch(Exception e) {
					}
					
					try {
						scheduleDBDriver = prop.getProperty("scheduleDBDriver");
					} catch(Exception e) {
					}
					
					try {
						scheduleDBUrl = prop.getProperty("scheduleDBUrl");
					} catch(Exception e) {
					}
					
					try {
						scheduleDBId = prop.getProperty("scheduleDBId");
					} catch(Exception e) {
					}
					
					try {
						scheduleDBPw = prop.getProperty("scheduleDBPw");
					} catch(Exception e) {
					}
					
					try {
						scheduleArgumentKey = prop.getProperty("scheduleArgumentKey");
					} catch(Exception e) {
					}
					
					try {
						scheduleArgumentValue = prop.getProperty("scheduleArgumentValue");
						scheduleArgumentValue = new String (scheduleArgumentValue.getBytes("ISO-8859-1"), osCharset);
					} catch(Exception e) {
					}
					
					try {
						scheduleDatasource = prop.getProperty("scheduleDatasource");
					} catch(Exception e) {
					}			
										
					//URL
					try{
						// Viewer URLs are passed unchanged to setParameters in doPost; they are
						// null when not configured.
						fileUrl = prop.getProperty("fileUrl");
					}catch(Exception e){}
					
					try{
						formUrl = prop.getProperty("formUrl");
					}catch(Exception e){}
					
					try{
						dataUrl = prop.getProperty("dataUrl");		
					}catch(Exception e){}				

					try{
						scheduleUrl = prop.getProperty("scheduleUrl");		
					}catch(Exception e){}
					
					// FontRevision 옵션이 없을경우 true로 설정
					try {
						// FontRevision is false only when the key is present and not "true"; a
						// missing key gives true.
						FontRevision = prop.getProperty("FontRevision").equalsIgnoreCase("true") ? true : false;
					} catch(Exception e) {
						FontRevision = true;
					}
				}
			}
		}	
	}

	private void createPropertyFile(StringBuffer buffer) {
		FileWriter fw = null;
		try {
			String _connType = "nonlookup";
			// When the server info names either of two servers, the template uses the "lookup"
			// connection type, and the baseCharset field is also set as a side effect before it is
			// written out.
			if(wasType.toLowerCase().indexOf("tomcat") != -1 || wasType.toLowerCase().indexOf("resin") != -1) {
				baseCharset = "US7ASCII";
				_connType = "lookup";
			}
			
			// Builds a default configuration of key=value lines in groups; settings that need site
			// values, such as DB, path and mail entries, are written blank.
			StringBuffer sb = new StringBuffer();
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
			sb.append("connType="+_connType).append(NL);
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
			sb.append("fontPath=").append(NL);
			sb.append("# Log info.").append(NL);
			sb.append("timeZone=GMT+9").append(NL);
			sb.append("rowSize=1").append(NL);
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
			sb.append("ubidaemonUrfType=normal").append(NL);
			// The template is written with FileWriter, so the platform default encoding is used;
			// loadProperty then reads the new file on the same request.
			fw = new FileWriter(fProperty);
			fw.write(sb.toString(), 0, sb.toString().length());
		} catch(Exception e) {
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][CREATE PROPERTY FILE]");
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
			buffer.append(NL).append("--------------------------------------------------------------------------------");
		} finally {
			if(fw != null) {
				try {fw.close(); } catch(Exception e) {fw = null; }
			}
		}		
	}

	private void initLog(StringBuffer buffer) {
		// Keeps retrying on each request until the gateway log file exists; after that it does
		// nothing.
		if(!logExist) {
			if(Utility.isBlank(logPath)) {
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][INIT LOG]");
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Log file path is unknown.");
				buffer.append(NL).append("--------------------------------------------------------------------------------");
			} else {
				File fLog = new File(logPath);
				if(!fLog.exists()) {
					try {
						// Creates the log directory and any missing parents. Failure is detected
						// by checking existence afterward, not by an exception.
						fLog.mkdirs();
					} catch(Exception e) {
					} finally {
						if(!fLog.exists()) {
							buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][CREATE LOG PATH]");
							buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+logPath+" creation fail.");
							buffer.append(NL).append("--------------------------------------------------------------------------------");
						}
					}
				}

				if(fLog.exists()) {
					try {
						// UbiLog.init guards the logger setup, so the backup settings only take
						// effect on the first successful initialization.
						if(!UbiLog.init) {
							UbiLog.initLog(logPath, backupStyle, backupPattern, backupSize);
						}
					} catch(Exception e) {
						buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][CREATE LOG FILE]");
						buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
						buffer.append(NL).append("--------------------------------------------------------------------------------");
					} finally {
						// Logging counts as available only when the gateway log file itself
						// exists, checked even when initialization threw.
						logExist = new File(logPath+SLASH+GATEWAY).exists();
					}
				}
			}
		}
	}

	private void checkLicense(StringBuffer buffer) {
		String msg = null;
		File fLicense = null;
		try {
			// The license file is looked up as License.xml under licensePath.
			fLicense = new File(licensePath+SLASH+LICENSE);
			if(fLicense.exists()) {
				// The license is checked against this host's name, or against a fixed placeholder
				// name when the host name couldn't be found.
				lc = new LicenseCheck(Utility.blankToStr(wasHostname, "UbiReport_Tmp_Hostname"), fLicense);
				validLicense = lc.checkLicense();
				// A license that passes the check but names another product is logged with an
				// invalid-license code, and a failed check logs the checker's own message. doGet
				// and doPost then reset validLicense for the product mismatch.
				if(validLicense && !Utility.blankToStr(lc.product).equals("UbiGateway")) {
					msg = "ER0106#Invalid License.";
				} else if(!validLicense) {
					msg = Utility.blankToStr(lc.errorMessage);
				}
			} else {
				msg = "ER0101#License not found.";
			}

			if(!Utility.isBlank(msg)) {			
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LICENSE CHECK]");
				buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+msg);
				buffer.append(NL).append("--------------------------------------------------------------------------------");
			}
		} catch(Exception e) {
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][LICENSE CHECK]");
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
			buffer.append(NL).append("--------------------------------------------------------------------------------");
		}
	}

	/**
	 * Applies up to two decoding steps chosen by dtype. The base64 types (0, 2, 3, 5) are
	 * base64-decoded first, with type 2 going through StrUtil.decrypt2 and the others becoming a
	 * String. Then types 0 and 1 are decrypted with StrUtil.decrypt, types 3 and 4 go through
	 * UnicodeFormatter.loadConvert, and NONE is converted from baseCharset to osCharset. For
	 * example, BASE64 (5) gets only the first step.
	 */
	private String decodeStr(int dtype, String data, StringBuffer buffer) {
		try {
			if(dtype == ZIP_UNI_BASE64 || dtype == ZIP_BASE64 || dtype == UNI_BASE64 || dtype == BASE64) {
				byte[] btmp = new BASE64Decoder().decodeBuffer(data);				
				// new String(btmp) uses the platform default charset. A blank result keeps the
				// encoded input, except for type 2, whose blank result stays blank.
				data = (dtype == ZIP_BASE64) ? Utility.blankToStr(StrUtil.decrypt2(btmp)) : Utility.blankToStr(new String(btmp), data);
			}

			if(dtype <= ZIP_UNI) {
				data = Utility.blankToStr(StrUtil.decrypt(data));				
			} else {
				if(dtype == UNI_BASE64 || dtype == UNI) {
					data = Utility.blankToStr(UnicodeFormatter.loadConvert(data), data);	
				} else {								
					if(dtype == NONE) {
						data = Utility.blankToStr(StrUtil.convertCharSet(data, baseCharset, osCharset), data);	
					}
				}
			}
		} catch(Exception e) {
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][DECODE REQUEST]");
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Decode type : "+Utility.getTypeName(dtype));
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
			buffer.append(NL).append("--------------------------------------------------------------------------------");
		}

		return data;
	}

	/**
	 * Variant in which the isBase64 flag gates the base64 step. When the flag is false, types 0 to
	 * 2 go through loadConvert instead of decryption. When it is true, type 2 is finished by
	 * decrypt2 and types 0 and 1 are then decrypted.
	 */
	private String decodeStr(int dtype, String data, boolean isBase64, StringBuffer buffer) {
		try {
			if(isBase64 && (dtype == ZIP_UNI_BASE64 || dtype == ZIP_BASE64 || dtype == UNI_BASE64 || dtype == BASE64)) {
				byte[] btmp = new BASE64Decoder().decodeBuffer(data);
				data = (dtype == ZIP_BASE64) ? Utility.blankToStr(StrUtil.decrypt2(btmp)) : Utility.blankToStr(new String(btmp), data);				
			}			

			if(dtype <= ZIP_BASE64) {
				if(!isBase64) {
					data = Utility.blankToStr(UnicodeFormatter.loadConvert(data));
				} else if(dtype <= ZIP_UNI) {
					data = Utility.blankToStr(StrUtil.decrypt(data));
				}				
			} else {
				if(dtype == UNI_BASE64 || dtype == UNI) {
					data = Utility.blankToStr(UnicodeFormatter.loadConvert(data), data);	
				} else {								
					if(dtype == NONE) {
						data = Utility.blankToStr(StrUtil.convertCharSet(data, baseCharset, osCharset), data);	
					}
				}
			}
		} catch(Exception e) {
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][DECODE REQUEST]");
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- Decode type : "+Utility.getTypeName(dtype));
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
			buffer.append(NL).append("--------------------------------------------------------------------------------");
		}

		return data;
	}

	/**
	 * Builds the HTML status page. The name and version always appear; the other rows appear only
	 * when info is true, and buffered errors are appended at the end.
	 */
	private String servletInfo(StringBuffer buffer) {
		StringBuffer sb = new StringBuffer();		
		sb.append("<html>").append(NL);
		sb.append("<head>").append(NL);
		sb.append("<style type=\"text/css\">").append(NL);
		sb.append("<!--").append(NL);
		sb.append("\tbody { margin:30; font: normal 10px/20px Verdana, Sans-serif; color: #330000; }").append(NL);
		sb.append("\t.info { font: normal 10px/20px Verdana, Sans-serif; color: #0000FF; }").append(NL);
		sb.append("\t.title { font: normal 10px/20px Verdana, Sans-serif; color: #330000; }").append(NL);
		sb.append("\t.normal { font: normal 10px/20px Verdana, Sans-serif; color: #6E6E6E; }").append(NL);		
		sb.append("\t.error { font: normal 10px/20px Verdana, Sans-serif; color: #FF0000; text-decoration:underline; }").append(NL);		
		sb.append("//-->").append(NL);
		sb.append("</style>").append(NL);
		sb.append("</head>").append(NL);
		sb.append("<body>").append(NL);		
		sb.append("\t<table>").append(NL);
		sb.append("\t\t<tr><td width='120' class='title'><li>Name</li></td>");
		sb.append("<td class='info'>"+servletName+"</td></tr>").append(NL);									
		sb.append("\t\t<tr><td class='title'><li>VERSION</li></td>");
		sb.append("<td class='info'>"+VERSION+"</td></tr>").append(NL);
		if(info) {
			sb.append("\t\t<tr><td class='title'><li>HOST NAME</li></td>");
			sb.append("<td class='info'>"+wasHostname+"</td></tr>").append(NL);
			sb.append("\t\t<tr><td class='title'><li>WAS TYPE</li></td>");
			sb.append("<td class='normal'>"+wasType+"</td></tr>").append(NL);
			sb.append("\t\t<tr><td class='title'><li>App Path</li></td>");
			// Each path row is styled "error" when the path is blank or the expected file is
			// missing, and then gets a not-found note.
			sb.append("<td class='"+(!Utility.isBlank(APP_PATH) && new File(APP_PATH).exists() ? "normal" :"error")+"'>"+Utility.blankToStr(APP_PATH, "Unknown.")+"</td></tr>").append(NL);
			sb.append("\t\t<tr><td class='title'><li>Property Path</li></td>");
			sb.append("<td class='"+(!Utility.isBlank(PROPERTY_PATH) && new File(PROPERTY_PATH+SLASH+PROPERTY).exists() ? "normal" :"error")+"'>"+Utility.blankToStr(PROPERTY_PATH, "Unknown.")+(!Utility.isBlank(PROPERTY_PATH) && !new File(PROPERTY_PATH+SLASH+PROPERTY).exists() ? " (ubigateway.property not found.)" : "")+"</td></tr>").append(NL);
			sb.append("\t\t<tr><td class='title'><li>Log Path</li></td>");
			sb.append("<td class='"+(!Utility.isBlank(logPath) && new File(logPath+SLASH+GATEWAY).exists() ? "normal" :"error")+"'>"+Utility.blankToStr(logPath, "Unknown.")+(!Utility.isBlank(logPath) && !new File(logPath+SLASH+GATEWAY).exists() ? " (ubigateway.log not found.)" : "")+"</td></tr>").append(NL);
			// With a valid license, the page shows its type, dates, a Normal status and comment
			// from the cached lc. The expiry text has "~" characters removed.
			if(validLicense) {
				sb.append("\t\t<tr><td class='title'><li>License Path</li></td>");
				sb.append("<td class='normal'>"+Utility.blankToStr(licensePath)+"</td></tr>").append(NL);
				sb.append("\t\t<tr><td class='title'><li>Type</li></td>");
				sb.append("<td class='info'>"+Utility.blankToStr(lc.type)+"</td></tr>").append(NL);
				sb.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
				sb.append("<td class='normal'>"+Utility.blankToStr(lc.issdate)+"</td></tr>").append(NL);
				sb.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
				sb.append("<td class='normal'>"+Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")+"</td></tr>").append(NL);				
				sb.append("\t\t<tr><td class='title'><li>Status</li></td>");
				sb.append("<td class='normal'>Normal</td></tr>").append(NL);
				sb.append("\t\t<tr><td class='title'><li>Comment</li></td>");
				sb.append("<td class='normal'>"+Utility.blankToStr(lc.cmmt)+"</td></tr>").append(NL);
			} else {
				sb.append("\t\t<tr><td class='title'><li>License Path</li></td>");
				sb.append("<td class='"+(!Utility.isBlank(licensePath) && new File(licensePath+SLASH+LICENSE).exists() ? "normal" :"error")+"'>"+Utility.blankToStr(licensePath, "Unknown.")+(!Utility.isBlank(licensePath) && !new File(licensePath+SLASH+LICENSE).exists() ? " (License.xml not found.)" : "")+"</td></tr>").append(NL);
				// Without a valid license, license details are still shown when the file exists,
				// which relies on lc having been set by checkLicense.
				if(!Utility.isBlank(licensePath) && new File(licensePath+SLASH+LICENSE).exists()) {
					sb.append("\t\t<tr><td class='title'><li>Type</li></td>");
					sb.append("<td class='info'>"+Utility.blankToStr(lc.type)+"</td></tr>").append(NL);
					sb.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
					sb.append("<td class='normal'>"+Utility.blankToStr(lc.issdate)+"</td></tr>").append(NL);
					sb.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
					sb.append("<td class='normal'>"+Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")+"</td></tr>").append(NL);				
					// A product mismatch shows the invalid-license code; otherwise, the checker's
					// error message or a Normal status with the comment.
					if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
						sb.append("\t\t<tr><td class='title'><li>Status</li></td>");
						sb.append("<td class='error'>"+(!Utility.blankToStr(lc.product).equals("UbiGateway") ? "ER0106#Invalid license." : (Utility.blankToStr(lc.errorMessage).equals("") ?  "Normal" : Utility.blankToStr(lc.errorMessage)))+"</td></tr>").append(NL);
					} else {
						if(!Utility.blankToStr(lc.errorMessage).equals("")) {
							sb.append("\t\t<tr><td class='title'><li>Status</li></td>");
							sb.append("<td class='error'>"+Utility.blankToStr(lc.errorMessage)+"</td></tr>").append(NL);
						} else {
							sb.append("\t\t<tr><td class='title'><li>Status</li></td>");
							sb.append("<td class='normal'>Normal</td></tr>").append(NL);
							sb.append("\t\t<tr><td class='title'><li>Comment</li></td>");
							sb.append("<td class='normal'>"+Utility.blankToStr(lc.cmmt)+"</td></tr>").append(NL);
						}
					}
				}
			}
		}		
		sb.append("\t</table>").append(NL);
		// Error lines from this request are shown under an error label, with line separators
		// turned into <BR> tags.
		if(buffer.length() > 0) {
			sb.append("\t</P>");
			sb.append("\t<font class='error'>[ Error ]</font>" + Convert.replace(Utility.blankToStr(buffer.toString()), NL, "<BR>"));
		}
		sb.append("</body>").append(NL);
		sb.append("</html>");
		return sb.toString();
	}
	
	/**
	 * Returns a JDBC connection, or null on any failure after logging it. "lookup" resolves the
	 * name inside java:comp/env, "nonlookup" resolves it from the initial context, and "direct"
	 * uses DriverManager with the db* properties. The "file" type gets no connection.
	 */
	private Connection dbConnection(String dataSourceName, StringBuffer buffer) {
		Connection con = null;
		try {
			Context context = null;
			if(connType.equalsIgnoreCase("lookup") || connType.equalsIgnoreCase("nonlookup")) {
				if(connType.equalsIgnoreCase("lookup")) {
					Context initContext  = new InitialContext();
					context = (Context)initContext.lookup("java:comp/env");
				} else {
					context = new InitialContext();
				}
				DataSource dataSource = (DataSource)context.lookup(dataSourceName);
				con = dataSource.getConnection();
			} else {
				if(connType.equals("direct")) {
					// Loads the configured driver class by name before DriverManager is asked for
					// a connection with the stored URL, user and decoded password.
					Class.forName(dbDriver);
					con = DriverManager.getConnection(dbUrl, dbId, dbPw);
				}
			}
		} catch(Exception e) {
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"][DB Connection]");
			buffer.append(NL).append("["+"E"+"]["+servletName+"]["+Utility.getDateTime(timeZone)+"]"+TAB+"- "+e.getMessage());
			buffer.append(NL).append("--------------------------------------------------------------------------------");
		}

		return con;
	}
	
	
} //end of UbiSchedule class
