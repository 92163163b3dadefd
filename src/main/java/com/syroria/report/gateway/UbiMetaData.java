/*
 * Serves a metadata gateway over HTTP. A GET request returns an HTML status page listing the
 * servlet name, version, host, paths and license state. A POST request decodes two query arguments
 * and optional session entries, runs one SQL query read from an XML file over a connection
 * described in a second XML file, and streams the joined first-column values back deflated. Both
 * handlers reload the property file into instance fields, set up logging and, while the static
 * license flag is false, re-check the license under a static lock. Messages build up in a
 * StringBuffer passed through every helper and finally go to the gateway log or to standard
 * output. init must run first because it resolves the paths that every later step reads.
 */
package com.syroria.report.gateway;

import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.jdf.util.StringTokenizer;
import com.syroria.jdf.util.UnicodeFormatter;
import com.syroria.jdf.util.base64.BASE64Decoder;
import org.jdom.Element;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds per-request settings in instance fields that loadProperty overwrites on every request,
 * while license state is static and so shared by all instances.
 */
public class UbiMetaData extends HttpServlet {

	private static final long serialVersionUID = -5564356094920198991L;
	
	// Constant
	private final int BUFSIZE = 8 * 1024;
	private final String SLASH = "/";
	private final String BSLASH = "\\";
	/**
	 * Platform line separator that joins log lines; servletInfo replaces it with <BR> when it
	 * shows the collected errors.
	 */
	private final String NL = System.getProperty("line.separator");
	private final String TAB = "\t";
	/**
	 * Jar whose manifest Version attribute replaces VERSION in init; it is looked up under
	 * LIBRARY_PATH.
	 */
	private final String JAR = "ubigateway.jar";
	/**
	 * Properties file that loadProperty reads from PROPERTY_PATH on each request.
	 */
	private final String PROPERTY = "ubigateway.property";
	/**
	 * License file that checkLicense and servletInfo look for under licensePath.
	 */
	private final String LICENSE = "License.xml";
	/**
	 * initLog sets logExist only when this file exists under logPath, so log output goes to
	 * standard output until it is created.
	 */
	private final String GATEWAY = "ubigateway.log";
		
	/**
	 * XML file whose DBInfo element supplies the Driver, DBUrl, User and Pwd children read by
	 * getDbConnection.
	 */
	private final String UBIMETADB = "meta_dbinfo.xml";
	/**
	 * XML file whose root Values child holds the SQL text; doPost binds exactly two parameters to
	 * it.
	 */
	private final String UBIMETASQL = "meta_sql.xml";

	/**
	 * Encoding codes as produced by Utility.getType. decodeStr uses range tests such as type <=
	 * ZIP_UNI and type <= ZIP_BASE64, so the three zip-based codes must keep the lowest values.
	 */
	private final int ZIP_UNI_BASE64 = 0;
	private final int ZIP_UNI = 1;
	private final int ZIP_BASE64 = 2;
	private final int UNI_BASE64 = 3;
	private final int UNI = 4;
	private final int BASE64 = 5;
	private final int NONE = 6;
	/**
	 * Accepted timeZone values. loadProperty matches them case-insensitively, stores the canonical
	 * spelling, and replaces anything else with GMT+9.
	 */
	private static final String[] TIMEZONELIST = { "GMT-12", "GMT-11", "GMT-10", "GMT-9",
		"GMT-8", "GMT-7", "GMT-6", "GMT-5", "GMT-4", "GMT-3",
		"GMT-2", "GMT-1", "GMT+0", "GMT+1", "GMT+2", "GMT+3",
		"GMT+4", "GMT+5", "GMT+6", "GMT+7", "GMT+8", "GMT+9",
		"GMT+10", "GMT+11", "GMT+12" };
	/**
	 * Parallel to DIMVALUE: a colDim or rowDim naming an entry at index i becomes DIMVALUE[i], for
	 * example COMMA becomes ",".
	 */
	private static final String[] DIMLIST = { "TAB", "ENTER", "SPACE", "COLON", "SEMICOLON", "COMMA", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED" };
	/**
	 * Must keep the same length and order as DIMLIST, because loadProperty indexes both arrays
	 * with the same counter.
	 */
	private static final String[] DIMVALUE = { "\t", "\n", " ", ":", ";", ",", "\b", "\r", "\f" };

	// Path & version
	private String APP_PATH = null;
	/**
	 * Directory that holds the property file and both meta XML files, resolved once in init.
	 */
	private String PROPERTY_PATH = null;
	/**
	 * Directory searched for JAR when init reads the version.
	 */
	private String LIBRARY_PATH = null;

	/**
	 * Shown on the status page. If the manifest opens but has no Version attribute, getValue
	 * returns null and this field becomes null.
	 */
	private String VERSION = "2,5,0,0";
	

	// webapplication server
	static Object lock = new Object();
	/**
	 * Server info string. It is shown on the status page and tested by loadProperty for "tomcat"
	 * or "resin" when connType is unrecognised.
	 */
	private String wasType = null;
	/**
	 * Host name handed to LicenseCheck; checkLicense substitutes a fixed placeholder when it is
	 * blank.
	 */
	private String wasHostname = null;
	private String servletName = null;
	private long lastModifiedTime = 0;

	// License
	private static LicenseCheck lc = null;
	/**
	 * Once true it stays true for every instance, so checkLicense runs again only while this is
	 * false.
	 */
	private static boolean validLicense = false;

	// Log
	private boolean logExist = false;
		
	// Property
	private String osCharset = null;
	/**
	 * Source charset used by the NONE decoding path to convert request text into osCharset.
	 */
	private String baseCharset = null;
	/**
	 * Applied to the request before any parameter is read; when blank the container default is
	 * kept.
	 */
	private String requestCharset = null;	
	/**
	 * Combined with isBase64 and isUnicode through Utility.getType to choose the decoding path for
	 * request parameters.
	 */
	private boolean isDeflater = true;
	private boolean isUnicode = false;
	private boolean isBase64 = true;
	/**
	 * When true the POST result passes through UnicodeFormatter.saveConvert before it is sent.
	 */
	private boolean utfData = false;
	/**
	 * Column delimiter, either literal text or a DIMLIST name translated to its character.
	 */
	private String colDim = null;
	private String rowDim = null;
	/**
	 * Controls whether the status page shows host, server, paths and license rows beyond name and
	 * version.
	 */
	private boolean info = true;
	/**
	 * Normalised to one of lookup, nonlookup, direct or file; see loadProperty for the fallback.
	 */
	private String connType = null;
	private String dbVendor = null;
	private String dbDriver = null;
	private String dbUrl = null;
	private String dbId = null;
	/**
	 * Stored decoded when the property value starts with the marker character described in
	 * loadProperty.
	 */
	private String dbPw = null;
	/**
	 * getDbConnection applies this to every connection it opens.
	 */
	private boolean dbAutoCommit = false;
	/**
	 * Directory expected to contain LICENSE; it defaults under APP_PATH/ubireport/license.
	 */
	private String licensePath = null;
	private String logPath = null;
	private String xslPath = null;
	/**
	 * Used for the timestamp in every log line; it is null until loadProperty has read a non-empty
	 * property file.
	 */
	private String timeZone = null;
	/**
	 * Parsed from the property file and clamped to zero or more.
	 */
	private int rowSize = 0;
	private int backupSize = 0;
	private String backupPattern = null;
	/**
	 * When true, getDbConnection also logs URL and status for successful connections.
	 */
	private boolean debug = false;
	private String backupStyle = null;	

	// Other
	private File fProperty = null;

	private int blobindex = 0;

	/**
	 * Resolves the application, property and library directories, reads the jar version, captures
	 * server info, host name and servlet name, and creates the property File handle. Every lookup
	 * swallows its own exception so one failure does not stop the rest.
	 */
	public void init()
	{
		// Dir
		try {
			// getRealPath can return null when the application is not unpacked, which leads to the
			// resource-URL fallback below.
			APP_PATH = getServletContext().getRealPath("/");
		} catch(Exception e) {}

		if(Utility.isBlank(APP_PATH)) {

			try {
				// Fallback that takes the path part of the URL of the context root resource.
				APP_PATH = getServletContext().getResource("/").getPath();
			} catch(Exception e) {}
		}

		// Only a non-blank path is normalised with getUbiPath; a blank one is passed through
		// blankToStr instead.
		if(!Utility.isBlank(APP_PATH))
			APP_PATH = Utility.getUbiPath(APP_PATH);
		else
			APP_PATH = Utility.blankToStr(APP_PATH);

		// Property Path
		try {
			// Optional init parameter; a missing config or parameter leaves null and falls to the
			// default below.
			PROPERTY_PATH = getServletConfig().getInitParameter("propertyPath");
		} catch(Exception e) {}
		// Default is APP_PATH/WEB-INF/lib. A value is treated as relative when it neither starts
		// with "/" nor has ":" at index 1, so "conf" becomes APP_PATH/conf while "/etc/app" and
		// "C:/app" are kept as given.
		if(PROPERTY_PATH == null || Utility.isBlank(PROPERTY_PATH)) 
			PROPERTY_PATH = new StringBuffer().append(APP_PATH).append(SLASH).append("WEB-INF").append(SLASH).append("lib").toString();
		else if(PROPERTY_PATH.indexOf(SLASH) != 0 && PROPERTY_PATH.indexOf(":") != 1) 
			PROPERTY_PATH = new StringBuffer().append(APP_PATH).append(SLASH).append(PROPERTY_PATH).toString();

		if(!Utility.isBlank(PROPERTY_PATH)) 
			PROPERTY_PATH = Utility.getUbiPath(PROPERTY_PATH);
		else 
			PROPERTY_PATH = Utility.blankToStr(PROPERTY_PATH);

		// Library Path
		try {
			// Resolved by the same rules as PROPERTY_PATH, with the same WEB-INF/lib default.
			LIBRARY_PATH = getServletConfig().getInitParameter("libraryPath");
		} catch(Exception e) {}
		if(LIBRARY_PATH == null || Utility.isBlank(LIBRARY_PATH)) {
			LIBRARY_PATH = new StringBuffer().append(APP_PATH).append(SLASH).append("WEB-INF").append(SLASH).append("lib").toString();
		}
		else if(LIBRARY_PATH.indexOf(SLASH) != 0 && LIBRARY_PATH.indexOf(":") != 1) {
			LIBRARY_PATH = new StringBuffer().append(APP_PATH).append(SLASH).append(LIBRARY_PATH).toString();
		}
		if(!Utility.isBlank(LIBRARY_PATH)) {
			LIBRARY_PATH = Utility.getUbiPath(LIBRARY_PATH);
		}
		else {
			LIBRARY_PATH = Utility.blankToStr(LIBRARY_PATH);
		}

		// Version
		try {
			// Any failure, such as a missing jar or manifest, leaves the default VERSION
			// unchanged.
			JarFile jar = new JarFile(new StringBuffer().append(LIBRARY_PATH).append(SLASH).append(JAR).toString());
			VERSION = jar.getManifest().getMainAttributes().getValue("Version");
			jar.close();
		} catch(Exception e) {}

		// WAS Type
		try {
			// Kept for display and for the connType fallback in loadProperty.
			wasType = Utility.blankToStr(getServletContext().getServerInfo());
		} catch(Exception e) {}

		// WAS Hostname
		try {
			// If name resolution fails, wasHostname stays null and checkLicense later substitutes
			// its placeholder.
			wasHostname = Utility.blankToStr(InetAddress.getLocalHost().getHostName());
		} catch(Exception e) {}

		try {
			// Falls back to "UbiMetaData" when the container reports a blank name; this name
			// prefixes every log line.
			servletName = Utility.blankToStr(getServletConfig().getServletName(), "UbiMetaData");
		} catch(Exception e) {}

		// Property File
		if(fProperty == null)
			fProperty = new File(new StringBuffer().append(PROPERTY_PATH).append(SLASH).append(PROPERTY).toString());
	}

	/**
	 * Reloads settings, sets up the log, re-checks the license if it is not yet valid, and writes
	 * the status page built by servletInfo. Errors gathered on the way appear both on the page and
	 * in the log.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		// Fixes UTF-8 for both directions because the page writer below encodes in UTF-8
		// explicitly.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		
		// Wraps the raw output stream so the UTF-8 page does not depend on the container default
		// writer encoding.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		StringBuffer errMsg = new StringBuffer();

		// Property
		loadProperty(errMsg);

		// Log Init
		initLog(errMsg);

		// License Check
		if(!validLicense) {
			// lc and validLicense are static and shared, so the lock keeps two requests from
			// checking the license at the same time.
			synchronized(lock) {
				checkLicense(errMsg);
			}
			// A license that checks out but names another product is rejected. validLicense is
			// reset, so the next request checks again.
			if(validLicense)
				if(!Utility.blankToStr(lc.product).equals("UbiGateway"))
					validLicense = false;
		}

		try {
			// servletInfo receives errMsg as collected so far, so property, log and license
			// problems show on the page.
			out.print(servletInfo(errMsg));
		} catch(Exception e) {
		} finally {
			if(out != null) {
				try { out.close(); } catch(Exception ee) {} finally { out = null; }
			}
		}
		// Log Info
		if(errMsg.length() > 0) {
			// Messages go to the gateway log once it exists; before that they go to standard
			// output so they are not lost.
			if(logExist) UbiLog.gatewayInfo(errMsg.append(NL).toString());
			else System.out.print(errMsg.append(NL).toString());
		}
	}

	/**
	 * Reloads settings, checks the license, decodes the request, runs the meta query and writes
	 * the result through a deflater. On a license failure the body holds only the error text.
	 * Errors are logged after the response stream is written.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		// Taken first so the finally-style cleanup at the end can close it whatever path was
		// taken.
		ServletOutputStream dout = response.getOutputStream();

		// Message
		StringBuffer errMsg = new StringBuffer();
		StringBuffer infoMsg = new StringBuffer();

		// Property
		loadProperty(errMsg);

		// Log Init
		initLog(errMsg);

		// Error text placed before the payload; it stays empty when the license is valid.
		String config = "";
		// Payload text; it stays empty when the license is invalid.
		String temText = "";
		// The encoding must be set before the first getParameter call, otherwise the container has
		// already decoded the parameters.
		if(!Utility.isBlank(requestCharset)) {
			try {
				request.setCharacterEncoding(requestCharset);
			}
			catch(UnsupportedEncodingException e) {
			}
			catch(Exception e) {
			}
		}

		// License Check
		if(!validLicense) {
			// Same serialised license check as in doGet, since lc and validLicense are shared.
			synchronized(lock) {
				checkLicense(errMsg);
			}
			if(validLicense)
				if(!Utility.blankToStr(lc.product).equals("UbiGateway"))
					validLicense = false;
		}

		// An invalid license skips all decoding and querying; only config is sent back.
		if(!validLicense) {	
			// A non-null lc means a license file was read but rejected. For the right product its
			// own error message is sent, otherwise ER0106.
			if(lc != null) {
				config = "ER0106#Invalid License.";
				if(Utility.blankToStr(lc.product).equals("UbiGateway"))
					config = Utility.blankToStr(lc.errorMessage);
				// Clearing lc makes the next request build a fresh LicenseCheck instead of reusing
				// a rejected one.
				lc = null;
			}
			else {
				// A null lc means no license file was found, or the fixed-host shortcut left lc
				// unset.
				config = "ER0101#License not found.";
			}
		}
		else {
			// Encoding code derived from the three property flags; it drives both decodeStr
			// variants.
			int type = Utility.getType(isDeflater, isBase64, isUnicode);
			// Request Text
			String reqText = null;

			// Params
			String arg1 = request.getParameter("arg1");
			String arg2 = request.getParameter("arg2");
			// Uses the four-argument decodeStr with isJobParam false, so no base64 step runs:
			// types 0 to 2 get only loadConvert, for example type 0 yields loadConvert(arg1).
			arg1 = decodeStr(type, arg1, false, errMsg);
			arg2 = decodeStr(type, arg2, false, errMsg);

			// The three-argument decodeStr maps a missing parameter to "", so the emptiness test
			// below covers the absent case.
			String session = decodeStr(type, request.getParameter("session"), errMsg);
			// Decoded in the same way as session; the value is not read again here.
			String sessionID = decodeStr(type, request.getParameter("sessionid"), errMsg);
			if(session != null && !"".equals(session)) {

				// Creates the HTTP session if none exists, because the entries below are copied
				// into it.
				HttpSession _session = request.getSession();

				// session entries are separated by ^n, name and value by ^t
				StringTokenizer st = new StringTokenizer(session, "^n");
				// Holds one name-value entry at a time; entries are split by "^n", and name and
				// value by "^t".
				String _sessionString = "";
				// The count is taken once before the loop, so nextToken is called exactly that
				// many times.
				int m = st.countTokens();	
				for(int j=0; j<m; j++) {
					_sessionString = st.nextToken().toString();
					StringTokenizer st1 = new StringTokenizer(_sessionString, "^t");
					String _sessionName = "";
					String _sessionValue = "";
					// The first token is the name and each later token overwrites the value:
					// "a^tb^tc" stores c under a, and a lone "a" stores "" under a.
					int k = st1.countTokens();
					for(int h=0; h<k; h++) {
						if(h==0)
							_sessionName = st1.nextToken().toString();
						else
							_sessionValue = st1.nextToken().toString();
					}
					// A duplicate name later in the list overwrites the attribute set earlier.
					_session.setAttribute(_sessionName, _sessionValue);
				}	
			}
			
			// DB connection and SQL are read from the XML property files

			String metaSQL = "";
			String sql = "";

			// Can return null. prepareStatement then throws, and the catch below logs the SQL and
			// the message.
			Connection conn = getDbConnection(errMsg);
			ResultSet rs = null;
			PreparedStatement ps = null;
			try				
			{
				// The SQL file is parsed on every request, so edits take effect without a restart.
				Element eleSQL = Utility.getXmlDocument(new File(new StringBuffer().append(PROPERTY_PATH).append("/").append(UBIMETASQL).toString())).getRootElement();
				sql=eleSQL.getChildText("Values");

				// Logged with an [I] tag into errMsg, so a successful request still writes the SQL
				// to the log because errMsg is no longer empty.
				errMsg.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql").append(NL).append("<").append(NL).append(sql).append(NL).append(">").toString());
				ps = conn.prepareStatement(sql);
				// Exactly two placeholders are bound, in the order arg1 then arg2.
				ps.setObject(1, arg1);
				ps.setObject(2, arg2);

				rs = ps.executeQuery();

				// Joins the first column of every row with no separator; a SQL NULL column adds
				// the text "null" because of string concatenation.
				while(rs.next()) {
					metaSQL += rs.getObject(1) + "";
				}

			}
			catch(Exception e)
			{
				// Also printed to standard error, in addition to the two error lines added to
				// errMsg.
				e.printStackTrace();				
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql").append(NL).append("<").append(NL).append(sql).append(NL).append(">").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());				
			}
			finally
			{
				// Closed in reverse order of opening. Each close swallows its own failure so the
				// later ones still run.
				if(rs != null) {
					try { rs.close(); } catch(Exception ee) {} finally { rs = null; }
				}
				if(ps != null) {
					try { ps.close(); } catch(Exception ee) {} finally { ps = null; }
				}
				if(conn != null) {
					try { conn.close(); } catch(Exception ee) {} finally { conn = null; }
				}	
			}
			
			// The joined text becomes the payload whatever happened above, so a failed query sends
			// "".
			reqText = metaSQL;

			// Optional escaping through UnicodeFormatter.saveConvert; nullToStr turns a null
			// result into "".
			if(utfData) {
				temText = Utility.nullToStr(UnicodeFormatter.saveConvert(reqText, true));
			}
			else {
				temText = reqText;
			}
		}
			
			// Transmit Contents
			BufferedReader bin = null;
			BufferedWriter bout = null;

			// Runs for both license outcomes: config carries the error and temText the data.
			try {
				// Response
				bin = new BufferedReader(new StringReader(new StringBuffer().append(Utility.blankToStr(config)).append(temText).toString()));
				// The response is always deflated at best compression, whatever isDeflater says.
				// The writer uses the platform default charset because none is given.
				bout = new BufferedWriter(new OutputStreamWriter(new DeflaterOutputStream(dout, new Deflater(Deflater.BEST_COMPRESSION))));
				char[] buffer;
				int len = -1;

				// Copies 8 KB at a time until the reader returns -1; each pass allocates a fresh
				// buffer.
				while((len = bin.read(buffer = new char[BUFSIZE], 0, BUFSIZE)) != -1)
					bout.write(buffer, 0, len);
			}
			catch(Exception e) {
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][TRANSMIT CONTENTS]").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
			finally
			{
				// The reader wraps an in-memory string, so closing it only releases that string.
				if(bin != null) {
					try { bin.close(); } catch(Exception ee) {} finally { bin = null; }
				}
				// Closing the BufferedWriter flushes it and closes the DeflaterOutputStream, which
				// writes the deflate trailer and closes dout. Without this the client gets an
				// incomplete stream.
				if(bout != null) {
					try { bout.close(); } catch(Exception ee) {} finally { bout = null; }
				}
			}
			// If has error message
			if(errMsg.length() > 0) {
				// Logged only after the response is written, so log handling cannot delay or
				// corrupt the body.
				if(logExist) UbiLog.gatewayInfo(errMsg.append(NL).toString());
				else System.out.print(errMsg.append(NL).toString());
			}
			// If has information message
			if(infoMsg.length() > 0) {
				// Written to the access log only when the log file exists and infoMsg is
				// non-empty.
				if(logExist) UbiLog.accessInfo(infoMsg.toString());
			}
			// Also closed here because the writer above may never have been created if an earlier
			// step failed.
			if(dout != null) {
				try { dout.close(); } catch(Exception ee) {} finally { dout = null; }
			}
	}

	/**
	 * Reads the four DBInfo values fresh from the XML file, loads the driver class and opens a
	 * connection with autocommit set from the properties. Returns null on any failure. The error
	 * counter decides whether debug success lines are added in finally.
	 */
	private Connection getDbConnection(StringBuffer errMsg)  
	{
		Connection conn = null;
		String metaDriver = "";
		String metaUrl  = "";
		String metaUser = "";
		String metaPwd  = "";		
		int error = 0;		

		try {
			// A missing DBInfo element or child makes getChild return null; the
			// NullPointerException is caught by the outer handler.
			Element eleDb = Utility.getXmlDocument(new File(new StringBuffer().append(PROPERTY_PATH).append("/").append(UBIMETADB).toString())).getRootElement();
			metaDriver = eleDb.getChild("DBInfo").getChild("Driver").getText();
			metaUrl = eleDb.getChild("DBInfo").getChild("DBUrl").getText();
			metaUser = eleDb.getChild("DBInfo").getChild("User").getText();
			metaPwd = eleDb.getChild("DBInfo").getChild("Pwd").getText();
			
			// Loads the driver class by name so DriverManager can find it before the connection is
			// requested.
			Class.forName(metaDriver);			
			conn = DriverManager.getConnection(metaUrl, metaUser, metaPwd);			
			// Covers a driver that returns null instead of throwing; inside this branch the status
			// text is always "fail.".
			if(conn == null) {
				error = 1;
				if(Utility.blankToStr(metaUrl).length() > 0)
					errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Url : ").append(metaUrl).toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Connection ").append(conn == null ? "fail." : "success.").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append(UBIMETADB).append(" reading fail.").toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
			// A failure to set autocommit is logged, but the connection is still returned and
			// used.
			try {				
				if(conn != null)
					conn.setAutoCommit(dbAutoCommit);

			} catch(Exception e) {
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DB AUTOCOMMIT]").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
		}
		catch(Exception e) {
			// The URL line is added only when the URL was read before the failure, so the log
			// shows how far reading got.
			error = 1;
			if(Utility.blankToStr(metaUrl).length() > 0)
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Url : ").append(metaUrl).toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Connection ").append(conn == null ? "fail." : "success.").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
		finally {
			// With debug on, a successful connection also logs its URL and status; failures are
			// reported above.
			if(error == 0 && debug) {
				if(Utility.blankToStr(metaUrl).length() > 0)
					errMsg.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Url : ").append(metaUrl).toString());
				errMsg.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Status : ").append(conn == null ? "Fail" : "Success").toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
		}
		return conn;
	}

	/**
	 * Re-reads the property file on every request and overwrites the settings fields. If the path
	 * is unknown, the file is missing or loading fails, the fields keep their previous values or
	 * initial defaults. Each setting has its own try, catch and finally, so one bad value falls
	 * back to its default without affecting the others.
	 */
	private void loadProperty(StringBuffer errMsg)
	{
		// A blank PROPERTY_PATH means init found no usable directory, so the file is not tried.
		if(Utility.isBlank(PROPERTY_PATH)) {
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LOAD PROPERTY FILE]").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Property file path is unknown.").toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
		else if(!fProperty.exists()) {
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LOAD PROPERTY FILE]").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("Property file not found.").toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
		else {
			// Stays empty if loading fails, and the empty check below then skips every assignment.
			Properties property = new Properties();
			FileInputStream in = null;

			try {
				in = new FileInputStream(fProperty);
				// Properties.load reads the stream as ISO-8859-1, which is why the text settings
				// below are converted from ISO-8859-1 to osCharset.
				property.load(in);
			}
			catch(Exception e) {
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LOAD PROPERTY FILE]").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
			finally
			{
				// Closed in its own try so a close failure is not reported as a load failure.
				if(in != null) {
					try { in.close(); } catch(Exception ee) {} finally { in = null; }
				}
			}
			// Property
			if(!property.isEmpty()) {
				// Charset
				try { osCharset = property.getProperty("osCharset", "KSC5601"); } catch(Exception e) { osCharset = null; } finally { osCharset = Utility.blankToStr(osCharset, "KSC5601"); }
				// Defaults to US7ASCII when absent or blank, because blankToStr supplies the
				// fallback.
				try { baseCharset = property.getProperty("baseCharset", "US7ASCII"); } catch(Exception e) { baseCharset = null; } finally { baseCharset = Utility.blankToStr(baseCharset, "US7ASCII"); }
				// Blank means no encoding is forced on POST requests.
				try { requestCharset = property.getProperty("requestCharset"); } catch(Exception e) { requestCharset = null; } finally { requestCharset = Utility.blankToStr(requestCharset); }
				// Compression/Encoding
				try { isDeflater = !property.getProperty("isDeflater", "false").equalsIgnoreCase("false") ; } catch(Exception e) { isDeflater = true; }
				// Only the exact text "true", ignoring case, turns it on; a missing key reads as
				// "false".
				try { isUnicode = property.getProperty("isUnicode", "false").equalsIgnoreCase("true"); } catch(Exception e) { isUnicode = true; }
				// Any value other than "false" turns it on, so "yes" or "1" enables base64 while a
				// missing key disables it.
				try { isBase64 = !property.getProperty("isBase64", "false").equalsIgnoreCase("false"); } catch(Exception e) { isBase64 = true; }
				// Only "true", ignoring case, enables escaping of the POST result.
				try { utfData = property.getProperty("utfData", "false").equalsIgnoreCase("true"); } catch(Exception e) { utfData = true; }
				// Dimension
				try { colDim = property.getProperty("colDim", "^t"); } catch(Exception e) { colDim = null; } finally { if(colDim == null || colDim.equals("")) colDim = "^t"; else { for(int i=0; i<DIMLIST.length; i++) if(colDim.equalsIgnoreCase(DIMLIST[i])) { colDim = DIMVALUE[i]; break; } } }
				// Empty becomes "^n", a DIMLIST name becomes its character (ENTER becomes "\n"),
				// and any other text is kept literally.
				try { rowDim = property.getProperty("rowDim", "^n"); } catch(Exception e) { rowDim = null; } finally { if(rowDim == null || rowDim.equals("")) rowDim = "^n"; else { for(int i=0; i<DIMLIST.length; i++) if(rowDim.equalsIgnoreCase(DIMLIST[i])) { rowDim = DIMVALUE[i]; break; } } }
				// Info
				try { info = property.getProperty("info").equalsIgnoreCase("true"); } catch(Exception e) { info = true; }
				// DB Connection
				try { connType = property.getProperty("connType", "lookup"); } catch(Exception e) { connType = "lookup"; } finally { connType = Utility.blankToStr(connType, "lookup"); boolean find = false; String[] list1 = { "lookup", "nonlookup", "direct", "file" }; for(int i=0; i<list1.length; i++) { if(connType.equalsIgnoreCase(list1[i])) { connType = list1[i]; find = true; break; } } if(!find) { if(wasType.toLowerCase().indexOf("tomcat") > -1 || wasType.toLowerCase().indexOf("resin") > -1) connType = "lookup"; else connType = "nonlookup"; } }
				// Converted from ISO-8859-1 to osCharset because the property stream is read as
				// ISO-8859-1. A missing key is reported as blank after blankToStr.
				try { dbVendor = StrUtil.convertCharSet(property.getProperty("dbVendor"), "ISO-8859-1", osCharset); } catch(Exception e) { dbVendor = null; } finally { dbVendor = Utility.blankToStr(dbVendor); }
				try { dbDriver = StrUtil.convertCharSet(property.getProperty("dbDriver"), "ISO-8859-1", osCharset); } catch(Exception e) { dbDriver = null; } finally { dbDriver = Utility.blankToStr(dbDriver); }
				try { dbUrl = StrUtil.convertCharSet(property.getProperty("dbUrl"), "ISO-8859-1", osCharset); } catch(Exception e) { dbUrl = null; } finally { dbUrl = Utility.blankToStr(dbUrl); }
				try { dbId = StrUtil.convertCharSet(property.getProperty("dbId"), "ISO-8859-1", osCharset); } catch(Exception e) { dbId = null; } finally { dbId = Utility.blankToStr(dbId); }
				// When the first character equals the marker computed from '[', that character is
				// dropped and the rest passes through StrUtil.base64Decript; otherwise the text is
				// used as given. An empty value makes charAt throw, which ends as blank.
				try { dbPw = StrUtil.convertCharSet(property.getProperty("dbPw"), "ISO-8859-1", osCharset); if(dbPw.charAt(0) == (0xFF & ~('[' & 0xFF))) { dbPw = dbPw.substring(1); dbPw = StrUtil.base64Decript(dbPw); } } catch(Exception e) { dbPw = null; } finally { dbPw = Utility.blankToStr(dbPw); }
				// Only "true", ignoring case, enables autocommit on new connections.
				try { dbAutoCommit = property.getProperty("autocommit", "false").equalsIgnoreCase("true"); } catch(Exception e) { dbAutoCommit = false; }
				// Directory Path
				try { licensePath = StrUtil.convertCharSet(property.getProperty("licensePath"), "ISO-8859-1", osCharset); } catch(Exception e) { licensePath = null; } finally { if(Utility.isBlank(licensePath) && !Utility.isBlank(APP_PATH)) { licensePath = new StringBuffer().append(APP_PATH).append(SLASH).append("ubireport").append(SLASH).append("license").toString(); } if(!Utility.isBlank(licensePath)) { licensePath = Utility.getUbiPath(licensePath); }	}
				// Blank falls back to APP_PATH/ubireport/log, but only when APP_PATH is known;
				// otherwise it stays blank and initLog reports an unknown path.
				try { logPath = StrUtil.convertCharSet(property.getProperty("logPath"), "ISO-8859-1", osCharset); } catch(Exception e) { logPath = null; } finally { if(Utility.isBlank(logPath) && !Utility.isBlank(APP_PATH)) { logPath = new StringBuffer().append(APP_PATH).append(SLASH).append("ubireport").append(SLASH).append("log").toString(); } if(!Utility.isBlank(logPath)) { logPath = Utility.getUbiPath(logPath); } }
				// Same fallback rule as logPath, under APP_PATH/ubireport/xsl.
				try { xslPath = StrUtil.convertCharSet(property.getProperty("xslPath"), "ISO-8859-1", osCharset); } catch(Exception e) { xslPath = null; } finally { if(Utility.isBlank(xslPath) && !Utility.isBlank(APP_PATH)) { xslPath = new StringBuffer().append(APP_PATH).append(SLASH).append("ubireport").append(SLASH).append("xsl").toString(); } if(!Utility.isBlank(xslPath)) { xslPath = Utility.getUbiPath(xslPath); }}
				// Global
				try { timeZone = property.getProperty("timeZone"); } catch(Exception e) { timeZone = null; } finally { if(timeZone == null || timeZone.equals("")) { timeZone = "GMT+9"; } else { timeZone = Utility.blankToStr(timeZone, "GMT+9"); boolean found = false; for(int i=0; i<TIMEZONELIST.length; i++) if(timeZone.equalsIgnoreCase(TIMEZONELIST[i])) { timeZone = TIMEZONELIST[i]; found = true; break; } if(!found) timeZone = "GMT+9"; } }
				// A missing or non-numeric value becomes 0, and negatives are clamped to 0.
				try { rowSize = Integer.parseInt(property.getProperty("rowSize")); } catch(Exception e) { rowSize = 0; } finally { if(rowSize < 0) rowSize = 0; }				
				// Only date or file are kept, stored in lower case; anything else becomes date.
				try { backupStyle = property.getProperty("backupStyle"); } catch(Exception e) { backupStyle = null; } finally { if(backupStyle == null || backupStyle.equals("")) backupStyle = "date"; else { backupStyle = Utility.blankToStr(backupStyle, "date"); boolean find = false; String[] list1 = { "date", "file" }; for(int i=0; i<list1.length; i++) { if(backupStyle.equalsIgnoreCase(list1[i])) { backupStyle = list1[i]; find = true; break; } } if(!find) backupStyle = "date"; } }
				// Parsed the same way as rowSize: non-numeric or negative becomes 0.
				try { backupSize = Integer.parseInt(property.getProperty("backupSize")); } catch(Exception e) { backupSize = 0; } finally { if(backupSize < 0) backupSize = 0; }
				// For date style the value must match one of the listed patterns, else yyyy-MM-dd.
				// For file style the last two characters must be a size unit in any letter case:
				// "10mb" becomes "10MB", "0KB" becomes "1KB" because non-positive counts become 1,
				// and "512" with no unit becomes "1MB".
				try { backupPattern = property.getProperty("backupPattern"); } catch(Exception e) { backupPattern = null; } finally { if(backupPattern == null || backupPattern.equals("")) { if(backupStyle.equals("date")) backupPattern = "yyyy-MM-dd"; else backupPattern = "1MB"; } else { if(backupStyle.equals("date")) { backupPattern = Utility.blankToStr(backupPattern, "yyyy-MM-dd"); boolean find = false; String[] list1 = { "yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm" }; for(int i=0; i<list1.length; i++) { if(backupPattern.equalsIgnoreCase(list1[i])) { backupPattern = list1[i]; find = true; break; }} if(!find) backupPattern = "yyyy-MM-dd"; } else { backupPattern = Utility.blankToStr(backupPattern, "1MB"); boolean find = false; int num = 1; String unit = "MB"; String[] list1 = { "kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB" }; for(int i=0; i<list1.length; i++) { if(backupPattern.indexOf(list1[i]) > -1 && backupPattern.length()-2 == backupPattern.indexOf(list1[i])) { try { num = Integer.parseInt(backupPattern.substring(0, backupPattern.indexOf(list1[i]))); } catch(Exception e) { num = 1; } finally { if(num <= 0) num = 1; } unit = list1[i].toUpperCase(); find = true; break; } } if(!find) backupPattern = "1MB"; else backupPattern = new StringBuffer().append(num).append(unit).toString(); }} }
				// A missing key throws on equalsIgnoreCase and ends as false.
				try { debug = property.getProperty("debug").equalsIgnoreCase("true"); } catch(Exception e) { debug = false; }
			}
		}
	}

	/**
	 * Sets up the gateway log once per instance. It creates logPath if needed and calls
	 * UbiLog.initLog only while UbiLog.init is false. It then sets logExist from whether the
	 * gateway log file now exists. Until that file exists, each call tries again.
	 */
	private void initLog(StringBuffer errMsg)
	{
		if(!logExist) {
			// Blank when the property file was missing and no default could be built from
			// APP_PATH.
			if(Utility.isBlank(logPath)) {
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][INIT LOG]").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Log file path is unknown.").toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
			else {
				File dirLog = new File(logPath);

				// mkdirs creates missing parent directories too; failure is judged by re-checking
				// exists, not by its return value.
				if(!dirLog.exists()) {
					try { dirLog.mkdirs(); } catch(Exception e) { } finally { if(!dirLog.exists()) { errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][CREATE LOG PATH]").toString());
					errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(logPath).append(" creation fail.").toString());
					errMsg.append(NL).append("--------------------------------------------------------------------------------"); } }
				}
				if(dirLog.exists()) {
					try {
						// UbiLog.init guards against re-initialising shared static log state when
						// several instances or requests reach this point.
						if(!UbiLog.init) {
							UbiLog.initLog(logPath, backupStyle, backupPattern, backupSize);
						}
					} catch(Exception e) {
						errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][CREATE LOG FILE]").toString());
						errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
						errMsg.append(NL).append("--------------------------------------------------------------------------------");
					} finally {
						// Checked in finally so logExist reflects the file on disk even if initLog
						// threw.
						logExist = new File(new StringBuffer().append(logPath).append(SLASH).append(GATEWAY).toString()).exists();
					}
				}
			}
		}
	}

	/**
	 * Reads the license file and updates the static lc and validLicense; callers hold the lock.
	 * Rejection reasons go into errText and are logged once at the end.
	 */
	private void checkLicense(StringBuffer errMsg)
	{
		String errText = null;
		try {
			File fLicense = new File(new StringBuffer().append(licensePath).append(SLASH).append(LICENSE).toString());
			if(fLicense.exists()) {
				// A blank host name is replaced by a fixed placeholder before LicenseCheck
				// receives it.
				wasHostname = Utility.blankToStr(wasHostname, "UbiReport_Tmp_Hostname");
				// For this one fixed host name the license is accepted without reading the file,
				// and lc is not assigned on this path.
				if(wasHostname.equals("devhost.example")) {
					validLicense = true;
				}
				else {
					// Verifies the file against the host name; its product, errorMessage and date
					// fields are later shown on the status page.
					lc = new LicenseCheck(wasHostname, fLicense);
					validLicense = lc.checkLicense();
					if(validLicense) {
						// A valid license for another product is reported as ER0106. validLicense
						// stays true here and is reset by the caller.
						if(!Utility.blankToStr(lc.product).equals("UbiGateway"))
							errText = "ER0106#Invalid License.";
					}
					else {
						errText = Utility.blankToStr(lc.errorMessage);
					}					
				}
			}
			else {
				// Logs the absolute path that was tried, so a wrong licensePath can be seen.
				errText = "ER0101#License not found.";
				errMsg.append(NL).append(new StringBuffer().append("[E]ER0101#License not found.[").append(fLicense.getAbsolutePath()).append("]").toString());
			}
			// Any rejection reason gets a three-line LICENSE CHECK block in the log.
			if(!Utility.isBlank(errText)) {
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LICENSE CHECK]").toString());
				errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(errText).toString());
				errMsg.append(NL).append("--------------------------------------------------------------------------------");
			}
		} catch(Exception e) {
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LICENSE CHECK]").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
	}

	/**
	 * Returns "" for null. Types 0, 2, 3 and 5 are first base64-decoded: type 2 goes through
	 * decrypt2, and the others become a platform-default string. Then types 0 and 1 go through
	 * decrypt, types 3 and 4 through loadConvert, and type 6 through a baseCharset to osCharset
	 * conversion. For example type 3 is base64 then loadConvert. If a step throws, the partly
	 * decoded text is returned.
	 */
	private String decodeStr(int type, String str, StringBuffer errMsg)
	{
		// 0 : zip(d) + uni(d) + base64, 1 : zip(d) + uni(d), 2 : zip(d) + base64, 3 : uni(d) + base64, 4 : uni(d), 5 : base64, 6 : none
		if(str == null)
			return "";

		try {
			if(type == ZIP_UNI_BASE64 || type == ZIP_BASE64 || type == UNI_BASE64 || type == BASE64) {
				// Here the three zip-based types run the base64 step too, unlike the four-argument
				// variant called with isJobParam false.
				byte[] byteArr = new BASE64Decoder().decodeBuffer(str);
				if(type == ZIP_BASE64)
					str = Utility.blankToStr(StrUtil.decrypt2(byteArr));
				else
					str = Utility.blankToStr(new String(byteArr), str);
			}
			// Covers codes 0 and 1, so types 2 and 5 end after the base64 step.
			if(type <= ZIP_UNI)
				str = Utility.blankToStr(StrUtil.decrypt(str));
			else if(type == UNI_BASE64 || type == UNI)
				str = Utility.blankToStr(UnicodeFormatter.loadConvert(str), str);
			else if(type == NONE)
				str = Utility.blankToStr(StrUtil.convertCharSet(str, baseCharset, osCharset), str);
		}
		catch(Exception e) {
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DECODE REQUEST]").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Decode type : ").append(Utility.getTypeName(type)).toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
		return str;
	}

	/**
	 * Fixed pipeline: base64 decode, decrypt2, then loadConvert, with no type selection. On
	 * failure the input, or the partly decoded text, is returned.
	 */
	private String decodeStr2(String str, StringBuffer errMsg)
	{
		try {
			str = Utility.blankToStr(StrUtil.decrypt2(new BASE64Decoder().decodeBuffer(str)));
			str = Utility.blankToStr(UnicodeFormatter.loadConvert(str));
		}
		catch(Exception e) {
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DECODE REQUEST]").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
		return str;
	}

	/**
	 * Same code table as the three-argument form, but base64 decoding runs only when isJobParam is
	 * true. With isJobParam false, types 0 to 2 get only loadConvert. With it true, types 0 and 1
	 * also go through decrypt, and type 2 stops after decrypt2. Types 3 to 6 behave as in the
	 * other variant.
	 */
	private String decodeStr(int type, String str, boolean isJobParam, StringBuffer errMsg)
	{
		// 0 : zip(d) + uni(d) + base64, 1 : zip(d) + uni(d), 2 : zip(d) + base64, 3 : uni(d) + base64, 4 : uni(d), 5 : base64, 6 : none
		try {
			if(isJobParam && (type == ZIP_UNI_BASE64 || type == ZIP_BASE64 || type == UNI_BASE64 || type == BASE64)) {
				byte[] byteArr = new BASE64Decoder().decodeBuffer(str);
				if(type == ZIP_BASE64)
					str = Utility.blankToStr(StrUtil.decrypt2(byteArr));
				else
					str = Utility.blankToStr(new String(byteArr), str);
			}
			// Covers codes 0, 1 and 2, the three zip-based types, and splits them by isJobParam.
			if(type <= ZIP_BASE64) {
				if(!isJobParam)
					str = Utility.blankToStr(UnicodeFormatter.loadConvert(str));
				else if(type <= ZIP_UNI)
					str = Utility.blankToStr(StrUtil.decrypt(str));
			}
			else if(type == UNI_BASE64 || type == UNI)
				str = Utility.blankToStr(UnicodeFormatter.loadConvert(str), str);
			else if(type == NONE)
				str = Utility.blankToStr(StrUtil.convertCharSet(str, baseCharset, osCharset), str);
		}
		catch(Exception e) {
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DECODE REQUEST]").toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Decode type : ").append(Utility.getTypeName(type)).toString());
			errMsg.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
			errMsg.append(NL).append("--------------------------------------------------------------------------------");
		}
		return str;
	}

	/**
	 * Builds the status page as one HTML string. Name and version are always shown; host, server
	 * and path rows appear only when info is true. License rows depend on validLicense and on
	 * whether the license file exists. Accumulated errors are appended at the end.
	 */
	private String servletInfo(StringBuffer errMsg)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(new StringBuffer().append("<html>").append(NL).toString());
		buf.append(new StringBuffer().append("<head>").append(NL).toString());
		buf.append(new StringBuffer().append("<style type=\"text/css\">").append(NL).toString());
		buf.append(new StringBuffer().append("<!--").append(NL).toString());
		buf.append(new StringBuffer().append("	body { margin:30; font: normal 10px/20px Verdana, Sans-serif; color: #330000; }").append(NL).toString());
		buf.append(new StringBuffer().append("	.info { font: normal 10px/20px Verdana, Sans-serif; color: #0000FF; }").append(NL).toString());
		buf.append(new StringBuffer().append("	.title { font: normal 10px/20px Verdana, Sans-serif; color: #330000; }").append(NL).toString());
		buf.append(new StringBuffer().append("	.normal { font: normal 10px/20px Verdana, Sans-serif; color: #6E6E6E; }").append(NL).toString());
		buf.append(new StringBuffer().append("	.error { font: normal 10px/20px Verdana, Sans-serif; color: #FF0000; text-decoration:underline; }").append(NL).toString());
		buf.append(new StringBuffer().append("//-->").append(NL).toString());
		buf.append(new StringBuffer().append("</style>").append(NL).toString());
		buf.append(new StringBuffer().append("</head>").append(NL).toString());
		buf.append(new StringBuffer().append("<body>").append(NL).toString());
		buf.append(new StringBuffer().append("	<table>").append(NL).toString());
		buf.append("		<tr><td width='120' class='title'><li>Name</li></td>");
		buf.append(new StringBuffer().append("<td class='info'>").append(servletName).append("</td></tr>").append(NL).toString());
		buf.append("		<tr><td class='title'><li>VERSION</li></td>");
		buf.append(new StringBuffer().append("<td class='info'>").append(VERSION).append("</td></tr>").append(NL).toString());
		// Turning info off hides the host, server, path and license details, leaving name and
		// version.
		if(info) {
			buf.append("		<tr><td class='title'><li>HOST NAME</li></td>");
			buf.append(new StringBuffer().append("<td class='info'>").append(wasHostname).append("</td></tr>").append(NL).toString());
			buf.append("		<tr><td class='title'><li>WAS TYPE</li></td>");
			buf.append(new StringBuffer().append("<td class='normal'>").append(wasType).append("</td></tr>").append(NL).toString());
			buf.append("		<tr><td class='title'><li>App Path</li></td>");
			// Marked with the error style when APP_PATH is blank or does not exist, and shown as
			// "Unknown." when blank.
			buf.append(new StringBuffer().append("<td class='").append(Utility.isBlank(APP_PATH) || !new File(APP_PATH).exists() ? "error" : "normal").append("'>").append(Utility.blankToStr(APP_PATH, "Unknown.")).append("</td></tr>").append(NL).toString());


			buf.append("		<tr><td class='title'><li>Property Path</li></td>");
			// Checks for the property file itself, not just the directory, and adds a "not found"
			// note when only the file is missing.
			buf.append(new StringBuffer().append("<td class='").append(Utility.isBlank(PROPERTY_PATH) || !new File(new StringBuffer().append(PROPERTY_PATH).append(SLASH).append(PROPERTY).toString()).exists() ? "error" : "normal").append("'>").append(Utility.blankToStr(PROPERTY_PATH, "Unknown.")).append(Utility.isBlank(PROPERTY_PATH) || new File(new StringBuffer().append(PROPERTY_PATH).append(SLASH).append(PROPERTY).toString()).exists() ? "" : " (" + PROPERTY + " not found.)").append("</td></tr>").append(NL).toString());
			buf.append("		<tr><td class='title'><li>Log Path</li></td>");
			// Checks for the gateway log file, so a directory that exists but has no log yet still
			// shows as an error.
			buf.append(new StringBuffer().append("<td class='").append(Utility.isBlank(logPath) || !new File(new StringBuffer().append(logPath).append(SLASH).append(GATEWAY).toString()).exists() ? "error" : "normal").append("'>").append(Utility.blankToStr(logPath, "Unknown.")).append(Utility.isBlank(logPath) || new File(new StringBuffer().append(logPath).append(SLASH).append(GATEWAY).toString()).exists() ? "" : " (" + GATEWAY + " not found.)").append("</td></tr>").append(NL).toString());

			// A valid license shows its type, dates and comment with status Normal; "~" is removed
			// from the expiry text.
			if(validLicense) {
				buf.append("		<tr><td class='title'><li>License Path</li></td>");
				buf.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(licensePath)).append("</td></tr>").append(NL).toString());
				buf.append("		<tr><td class='title'><li>Type</li></td>");
				buf.append(new StringBuffer().append("<td class='info'>").append(Utility.blankToStr(lc.type)).append("</td></tr>").append(NL).toString());
				buf.append("		<tr><td class='title'><li>Issue Date</li></td>");
				buf.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.issdate)).append("</td></tr>").append(NL).toString());
				buf.append("		<tr><td class='title'><li>Expire Date</li></td>");
				buf.append(new StringBuffer().append("<td class='normal'>").append(Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")).append("</td></tr>").append(NL).toString());
				buf.append("		<tr><td class='title'><li>Status</li></td>");
				buf.append(new StringBuffer().append("<td class='normal'>Normal</td></tr>").append(NL).toString());
				buf.append("		<tr><td class='title'><li>Comment</li></td>");
				buf.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.cmmt)).append("</td></tr>").append(NL).toString());						
			}
			else {
				// Without a valid license the path row is shown first; license details follow only
				// if the file exists.
				buf.append("		<tr><td class='title'><li>License Path</li></td>");
				buf.append(new StringBuffer().append("<td class='").append(Utility.isBlank(licensePath) || !new File(new StringBuffer().append(licensePath).append(SLASH).append(LICENSE).toString()).exists() ? "error" : "normal").append("'>").append(Utility.blankToStr(licensePath, "Unknown.")).append(Utility.isBlank(licensePath) || new File(new StringBuffer().append(licensePath).append(SLASH).append(LICENSE).toString()).exists() ? "" : " (" + LICENSE + " not found.)").append("</td></tr>").append(NL).toString());
				if(!Utility.isBlank(licensePath) && new File(new StringBuffer().append(licensePath).append(SLASH).append(LICENSE).toString()).exists()) {
					buf.append("		<tr><td class='title'><li>Type</li></td>");
					buf.append(new StringBuffer().append("<td class='info'>").append(Utility.blankToStr(lc.type)).append("</td></tr>").append(NL).toString());
					buf.append("		<tr><td class='title'><li>Issue Date</li></td>");
					buf.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.issdate)).append("</td></tr>").append(NL).toString());
					buf.append("		<tr><td class='title'><li>Expire Date</li></td>");
					buf.append(new StringBuffer().append("<td class='normal'>").append(Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")).append("</td></tr>").append(NL).toString());

					// A license for another product always shows ER0106 in the error style.
					if(!Utility.blankToStr(lc.product).equals("UbiGateway")) {
						buf.append("		<tr><td class='title'><li>Status</li></td>");
						buf.append(new StringBuffer().append("<td class='error'>").append(!Utility.blankToStr(lc.product).equals("UbiGateway") ? "ER0106#Invalid license." : (Utility.blankToStr(lc.errorMessage).equals("") ? "Normal" : Utility.blankToStr(lc.errorMessage))).append("</td></tr>").append(NL).toString());
					}
					else {
						// Same product but a rejection message: the message is shown and the
						// comment row is left out.
						if(!Utility.blankToStr(lc.errorMessage).equals("")) {
							buf.append("		<tr><td class='title'><li>Status</li></td>");
							buf.append(new StringBuffer().append("<td class='error'>").append(Utility.blankToStr(lc.errorMessage)).append("</td></tr>").append(NL).toString());
						}
						else {
							buf.append("		<tr><td class='title'><li>Status</li></td>");
							buf.append(new StringBuffer().append("<td class='normal'>Normal</td></tr>").append(NL).toString());
							buf.append("		<tr><td class='title'><li>Comment</li></td>");
							buf.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.cmmt)).append("</td></tr>").append(NL).toString());							
						}						
					}
				}
			}
		}
		buf.append(new StringBuffer().append("	</table>").append(NL).toString());
		// Errors collected during this request are appended after the table, with each line
		// separator turned into <BR>.
		if(errMsg.length() > 0) {
			buf.append("	</P>");
			buf.append(new StringBuffer().append("	<font class='error'>[ Error ]</font>").append(Convert.replace(Utility.blankToStr(errMsg.toString()), NL, "<BR>")).toString());
		}
		buf.append(new StringBuffer().append("</body>").append(NL).toString());
		buf.append("</html>");
		return buf.toString();
	}
}
