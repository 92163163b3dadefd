package com.syroria.report.gateway;

import com.syroria.jdbc.driver.UBIConnection;
import com.syroria.jdf.db.JDFCallableStatement;
import com.syroria.jdf.db.JDFResultSet;
import com.syroria.jdf.db.JDFStatement;
import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.jdf.util.StringTokenizer;
import com.syroria.jdf.util.UnicodeFormatter;
import com.syroria.jdf.util.base64.BASE64Decoder;
import org.jdom.Document;
import org.jdom.Element;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;
import com.syroria.report.gateway.util.stream.UbiStreamSupporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class UbiDataFile extends HttpServlet {
    private final String SLASH         = "/", BSLASH = "\\",
                         NL            = System.getProperty("line.separator"),
                         TAB           = "\t",
                         JAR           = "ubigateway.jar",
                         PROPERTY      = "ubigateway.property",
                         LICENSE       = "License.xml",
                         GATEWAY       = "ubigateway.log",
                         UBIDB         = "ubigateway.db.xml";
    private final int    ZIP_UNI_BASE64= 0,
                         ZIP_UNI       = 1,
                         ZIP_BASE64    = 2,
                         UNI_BASE64    = 3,
                         UNI           = 4,
                         BASE64        = 5,
                         NONE          = 6;

    private String       APP_PATH      = null,
                         PROPERTY_PATH = null,
                         LIBRARY_PATH  = null,
                         VERSION       = "2,5,0,0",
                         wasType       = null,
                         wasHostname   = null,
                         servletName   = null;
    private long         lastModifiedTime= 0;

    private LicenseCheck lc            = null;
    private boolean      validLicense  = false,
                         logExist      = false;

    private String       osCharset     = null,
                         baseCharset   = null,
                         requestCharset= null;
    private boolean      isDeflater    = true,
                         isUnicode     = false,
                         isBase64      = true,
                         utfData       = false;
    private String       colDim        = null,
                         rowDim        = null;
    private boolean      info          = true;

    private String       connType      = null,
                         dbVendor      = null,
                         dbDriver      = null,
                         dbUrl         = null,
                         dbId          = null,
                         dbPw          = null;

    private String       licensePath   = null,
                         logPath       = null,
                         xslPath       = null,
                         cachePath     = null;

    private String       timeZone      = null;
    private int          rowSize       = 0;
    private String       backupStyle   = null;
    private int          backupSize    = 0;
    private String       backupPattern = null;

    private boolean      debug         = false;
 
    private File         fProperty     = null;

    public void init() {
        // --------------------------------------- //
        // When servlet is executed by first time. //
        // --------------------------------------- //

        // Get application path.
        try{ APP_PATH = getServletContext().getRealPath(SLASH); }catch(Exception ee) {}
        if (Utility.isBlank(APP_PATH)) try{ APP_PATH = getServletContext().getResource(SLASH).getPath(); }catch(Exception ee) {}
        if (!Utility.isBlank(APP_PATH)) APP_PATH = Utility.getUbiPath(APP_PATH);
        else APP_PATH = Utility.blankToStr(APP_PATH);
        // Get property file path.
        try{ PROPERTY_PATH = getServletConfig().getInitParameter("propertyPath");}catch(Exception pe) {}
        if (PROPERTY_PATH == null || Utility.isBlank(PROPERTY_PATH)) PROPERTY_PATH = APP_PATH + SLASH + "WEB-INF" + SLASH + "lib";
        else if (!(PROPERTY_PATH.indexOf(SLASH) == 0 || PROPERTY_PATH.indexOf(":") == 1)) PROPERTY_PATH = APP_PATH + SLASH + PROPERTY_PATH;
        if (!Utility.isBlank(PROPERTY_PATH)) PROPERTY_PATH = Utility.getUbiPath(PROPERTY_PATH);
        else PROPERTY_PATH = Utility.blankToStr(PROPERTY_PATH);
        // Get library file path.
        try{ LIBRARY_PATH = getServletConfig().getInitParameter("libraryPath");}catch(Exception pe) {}
        if (LIBRARY_PATH == null || Utility.isBlank(LIBRARY_PATH)) LIBRARY_PATH = APP_PATH + SLASH + "WEB-INF" + SLASH + "lib";
        else if (!(LIBRARY_PATH.indexOf(SLASH) == 0 || LIBRARY_PATH.indexOf(":") == 1)) LIBRARY_PATH = APP_PATH + SLASH + LIBRARY_PATH;
        if (!Utility.isBlank(LIBRARY_PATH)) LIBRARY_PATH = Utility.getUbiPath(LIBRARY_PATH);
        else LIBRARY_PATH = Utility.blankToStr(LIBRARY_PATH);

        // Get jar version.
        try {
            JarFile jarFile = new JarFile(LIBRARY_PATH + SLASH + JAR);
            VERSION = jarFile.getManifest().getMainAttributes().getValue("Version");
            jarFile.close();
        } catch(Exception e) {}

        // Get was type.
        try { wasType = Utility.blankToStr(getServletContext().getServerInfo()); } catch(Exception e) {}
        
        // Get hostname.
        try{ wasHostname = Utility.blankToStr(InetAddress.getLocalHost().getHostName()); }catch(Exception ee) {}

        // Get servlet name.
        try{ servletName = Utility.blankToStr(getServletConfig().getServletName(), "UbiDataFile"); }catch(Exception ee) {}

        // Make property file object.
        if (fProperty == null) fProperty = new File(PROPERTY_PATH + SLASH + PROPERTY);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.setCharacterEncoding("UTF-8");
        response.setContentType("text/html; charset=UTF-8");

        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
        StringBuffer logData = new StringBuffer();

        // Load property.
        loadProperty(logData);
        // Init log.
        initLog(logData);

        // Check license.
        if (!validLicense) {
            checkLicense(logData);
            if (validLicense && !Utility.blankToStr(lc.product).equals("UbiGateway")) validLicense = false;
        }

        try { out.print(servletInfo(logData)); } catch(Exception e) {}
        finally { if(out != null) try{out.close();out=null;}catch(Exception e){out=null;} } 
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String         qry[]          = null, dbIds[] = null, qryIds[] = null, dataSources[] = null, dbCharsets[] = null, dbUrls[] = null, types[] = null;
        Connection     connection     = null;
        String         reportFile     = null, connDbId = null;

        OutputStream   os			   = response.getOutputStream();
        // License error string.
        String         eStr            = null;

        StringBuffer   logData         = new StringBuffer();
        StringBuffer   accessData      = new StringBuffer();

        // Load property.
        loadProperty(logData);
        // Init log.
        initLog(logData);

        if (!Utility.isBlank(requestCharset)) {
            try {
                request.setCharacterEncoding(requestCharset);
            }catch(UnsupportedEncodingException ee) {
            }catch(Exception ee) {
            }
        }

        // Check license.
        if (!validLicense) {
            checkLicense(logData);
            if (validLicense && !Utility.blankToStr(lc.product).equals("UbiGateway")) validLicense = false;
        }

        // Send license error.
        if (!validLicense) {
            if (lc != null) {
                // Check error message of license.
                if (!Utility.blankToStr(lc.product).equals("UbiGateway")) eStr = "ER0106#Invalid License.";
                else eStr = Utility.blankToStr(lc.errorMessage);
                lc = null;
            } else {
                // Error message of license not found.
                eStr = "ER0101#License not found.";
            }
            UbiStreamSupporter.write(os, ZIP_UNI_BASE64);
            UbiStreamSupporter.writeErrorInfo(os, eStr);
        } else {
            int charType = Utility.getType(isDeflater, isBase64, isUnicode);

            reportFile = decodeStr(charType, Utility.blankToStr(request.getParameter("jrfFileName")), logData);
            if (debug) {
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][REQUEST FILE]").toString());
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Report : ").append(Convert.replace(reportFile, BSLASH, SLASH)).toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            }

            // Get parameters.
            dbIds			= request.getParameterValues("dbid");
            qryIds			= request.getParameterValues("sqlid");
            dataSources 	= request.getParameterValues("dataSource");
            dbCharsets		= request.getParameterValues("dbCharset");
            qry				= request.getParameterValues("qry");
            dbUrls 			= request.getParameterValues("dburl");
            types 			= request.getParameterValues("type");

            // Parameters count.
            int paramCount = dbIds.length;

            connDbId = null;
            File tmpFile = null, blobFile = null;
            FileOutputStream fos = null, blobFos = null;
            DeflaterOutputStream dos = null;
            Deflater deflater = null;
            try{
                String fileKey = Utility.makeFileKey();
                tmpFile = new File(Utility.getCacheDataFile(cachePath, fileKey));
                if (!(tmpFile.getParentFile()).exists()) tmpFile.getParentFile().mkdir();
                tmpFile.createNewFile();  
                fos = new FileOutputStream(tmpFile);

                blobFile = new File(Utility.getCacheBlobFile(cachePath, fileKey));
                blobFos = new FileOutputStream(blobFile);
                // 데이터 크기.
                int dataSize = 0;
                for (int i = 0; i < paramCount; i++) {
                    // Decode request.
                    dbIds[i]		= decodeStr(charType, dbIds[i], false, logData);
                    qryIds[i]		= decodeStr(charType, qryIds[i], false, logData);
                    dataSources[i]	= decodeStr(charType, dataSources[i], false, logData);
                    dbCharsets[i]	= decodeStr(charType, dbCharsets[i], false, logData);
                    qry[i] 			= decodeStr(charType, qry[i], true, logData);
                    dbUrls[i]       = decodeStr(charType, dbUrls[i], true, logData);
                    types[i]        = decodeStr(charType, types[i], false, logData);

                    // 파일에 쿼리명 입력.
                    UbiStreamSupporter.writeKeyInfo(fos, qryIds[i]);

                    if (dbUrls[i].indexOf("XSLPATH=") != -1) {
                        dbUrls[i] = Utility.getUbiPath(dbUrls[i]);
                        String xslfileN     = dbUrls[i].substring(dbUrls[i].indexOf("XSLPATH=")+8,dbUrls[i].indexOf(";XSLPARAM="));
                        String orgPath = "";
                        if (xslfileN.indexOf("/") != -1) orgPath = xslfileN.substring(0, xslfileN.lastIndexOf("/"));
                        String newPath = xslPath;
                        String xslFile = Convert.replace(xslfileN, orgPath, newPath);
                        dbUrls[i] = Convert.replace(dbUrls[i], xslfileN, xslFile);
                    } 
                    dbUrls[i] = Convert.replace(dbUrls[i], "jdbc:icm:uds:", "jdbc:ubi:uds:");
                    dbUrls[i] = Convert.replace(dbUrls[i], "jdbc:ubi:uds:XPlatform(Ajax)", "jdbc:ubi:uds:Servlet");

                    // Write access log.
                    if (i == 0) {
                        if (!Utility.blankToStr(qryIds[i]).equals("sqlscript") && Utility.blankToStr(reportFile).length() != 0) {
                            accessData.append(new StringBuffer().append(Utility.getDate(timeZone)).append(TAB).append(Utility.getTime(timeZone)).append(TAB).toString());
                            accessData.append(new StringBuffer().append(request.getRemoteAddr()).append(TAB).toString());
                            accessData.append(new StringBuffer().append(servletName).append(TAB).toString());
                        	accessData.append(new StringBuffer().append(Convert.replace(Utility.blankToStr(reportFile), BSLASH, SLASH)).append(TAB).toString());
                        }
                    }

                    // Connect to DB.
                    if (!dbIds[i].equals(connDbId)) {
                        if (connection != null) {
                            try {
                                try {
                                    connection.rollback();
                                } catch (Exception ee) {
                                    logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DB ROLLBACK]").toString());
                                    logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(ee.getMessage()).toString());
                                    logData.append(NL).append("--------------------------------------------------------------------------------");
                                    }
                            } finally {
                                try {
                                    connection.close(); connection = null;
                                } catch (Exception ee) {
                                    connection = null;
                                }
                            }
                        }

                        // 데이터베이스 문자셋이 UNIUTF-8 일경우 파일 인코딩을 UTF-8로 변환.
                        if (dbCharsets[i].equals("UNIUTF-8")) {
                            dbCharsets[i] = System.getProperty("file.encoding");
                            System.setProperty("file.encoding","UTF-8");
                        }

                        connection = getDbConnection(dataSources[i], dbUrls[i], dbIds[i], qryIds[i], logData);
                        // Set UDS session.
                        if (connection != null && connection instanceof UBIConnection) {
                            // Writing session information in log file.
                           if (debug) {
                                String hStr = null;
                                boolean isFirst = true;
                                Enumeration hNames = request.getHeaderNames();
                                while(hNames.hasMoreElements()) {
                                    hStr = Utility.blankToStr((String)hNames.nextElement());
                                    if (isFirst) {
                                        isFirst = false;
                                        logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][UDS SESSION]").toString());
                                    }
                                    // Session credentials are masked.
                                    logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(hStr).append(" : ").append(hStr.equalsIgnoreCase("Cookie") || hStr.equalsIgnoreCase("Authorization") ? "****" : Utility.blankToStr(request.getHeader(hStr))).toString());
                                }
                                if (!isFirst) logData.append(NL).append("--------------------------------------------------------------------------------");
                            }
                            ((UBIConnection)connection).sessionid = request.getHeader("Cookie");
                        }
                        connDbId = dbIds[i];
                    }
                    
                    // 데이터 읽어오기.                        
                    if (connection == null) {
                        // 파일에 컬럼,행사이즈 입력.
                        UbiStreamSupporter.writeEmptyDataInfo(fos);
                    } else {
                        File sqlFile = null;
                        FileOutputStream sqlFS = null;
                        String sqlFilePath = Utility.getCacheSQLDataFile(cachePath, fileKey, i);
                        try {
                            sqlFile = new File(sqlFilePath);
                            if(!sqlFile.exists()) sqlFile.createNewFile();
                            sqlFS = new FileOutputStream(sqlFile);
                            int[] dataInfo = getReportData(connection, types[i], qryIds[i], qry[i], dbCharsets[i], logData, sqlFS, blobFos, dataSize);
                            dataSize = dataInfo[2];
                            if (sqlFS != null) { try { sqlFS.close(); sqlFS = null; } catch (Exception e) {} }

                            UbiStreamSupporter.write(fos, 3);
                            UbiStreamSupporter.write(fos, 9);
                            // 행사이즈 입력.
                            UbiStreamSupporter.writeInt(fos, dataInfo[0]-1);
                            // 컬럼사이즈.
                            UbiStreamSupporter.writeInt(fos, dataInfo[1]);
                            // 파일에 압축안된 컬럼,행정보 + 데이터 입력. A query that failed part-way has no
                            // columns, and the cells it wrote before the failure are left out.
                            if (dataInfo[1] > 0) UbiStreamSupporter.writeFile(fos, sqlFile);
                        } catch (Exception e) {
                            // 파일에 컬럼,행사이즈 입력.
                            UbiStreamSupporter.writeEmptyDataInfo(fos);
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][SQL FILE WRITE]").toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
                            logData.append(NL).append("--------------------------------------------------------------------------------");
                        } finally {
                            if (sqlFS != null) { try { sqlFS.close(); }catch(Exception e){} }
                            if (sqlFile != null) { try { sqlFile.delete(); }catch(Exception e){} }
                        }
                    }
                } // End for

                if (blobFos != null) try{ blobFos.close(); blobFos = null; }catch(Exception e){}
                if (dataSize > 0) {
                    UbiStreamSupporter.write(fos, 6);
                    UbiStreamSupporter.writeFile(fos,blobFile);
                }

                fos.close(); fos = null;

                UbiStreamSupporter.write(os, ZIP_UNI);
                UbiStreamSupporter.write(os, 7);
                UbiStreamSupporter.writeInt(os, (int)tmpFile.length());
                dos = new DeflaterOutputStream(os, deflater = new Deflater(Deflater.BEST_COMPRESSION));
                UbiStreamSupporter.writeFile(dos, tmpFile);

            }catch(Exception e){
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][TRANSMIT FILEDATA]").toString());
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            } finally {
                if (connection != null) {
                    try {
                        try {
                            connection.rollback();
                        } catch (Exception ee) {
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DB ROLLBACK]").toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Msg : ").append(ee.getMessage()).toString());
                            logData.append(NL).append("--------------------------------------------------------------------------------");
                        }
                    } finally {
                        try { connection.close(); connection = null; } catch (Exception ignoreE) { connection = null; }
                    }
                }
                if (blobFos != null) try{ blobFos.close(); }catch(Exception e){}
                if (fos != null) { try { fos.close(); } catch (Exception e) {} }
                if (blobFile != null) try{ blobFile.delete(); }catch(Exception e){}
                if (tmpFile != null) try{ tmpFile.delete(); }catch(Exception e){}
                if (dos != null) { try { dos.close(); } catch (Exception e) {} }
                if (deflater != null) deflater.end();
            }

            // Write log data.
            if (logData.length() > 0) {
                if (logExist) UbiLog.gatewayInfo(logData.append(NL).toString());
                else System.out.print(logData.append(NL).toString());
            }
            if (accessData.length() > 0) if (logExist) UbiLog.accessInfo(accessData.toString());
            if (os != null) try { os.close(); os = null; } catch (Exception ee) { os = null; }
        }
    }

    // ---------- Create connection. ----------//
    private Connection getDbConnection(String dataSource, String url, String dbIdValue, String sqlidValue, StringBuffer logData) {
        boolean        isLog      = false;
        Connection     connection = null;
        DataSource     ds         = null;

        try {
            // Connect to DB.
            if (Utility.blankToStr(url).length() != 0) {
                // JDBC connection, through the UDS driver alone; a url of any other driver is refused.
                Driver ubiDriver = (Driver) Class.forName("com.syroria.jdbc.driver.UBIDriver").newInstance();
                if (!ubiDriver.acceptsURL(url)) throw new SQLException("No suitable driver found for " + url);
                connection = ubiDriver.connect(url, null);
            } else {
                // Subject to DB connection.
                if (connType.equalsIgnoreCase("lookup") || connType.equalsIgnoreCase("nonlookup")) {
                    Context ctx = null;
                    if (connType.equalsIgnoreCase("lookup"))  {
                        ctx = (Context)new InitialContext().lookup("java:comp/env");
                    } else {
                        ctx = new InitialContext();
                    }
                    // A name with a URL scheme other than java: would be looked up outside the container.
                    if (dataSource.indexOf(':') != -1 && !dataSource.startsWith("java:")) throw new NamingException("Not a data source name: " + dataSource);
                    ds = (DataSource)ctx.lookup(dataSource);
                    connection = ds.getConnection();
                } else if(connType.equalsIgnoreCase("direct")) {
                    Class.forName(dbDriver);
                    // Domino special connection.
                    if (dbVendor != null && dbVendor.equalsIgnoreCase("domino")) {
                    	dbUrl = dataSource;
                    }
                    connection = DriverManager.getConnection(dbUrl, dbId, dbPw);
                } else if(connType.equalsIgnoreCase("wls5.1")) {
                	Class.forName("weblogic.jdbc.pool.Driver").newInstance();
                	connection = DriverManager.getConnection(new StringBuffer().append("jdbc:weblogic:pool:").append(dataSource).toString());
                } else if(connType.equalsIgnoreCase("jeus4.2")) {
                	Driver d = (Driver) Class.forName("jeus.jdbc.pool.Driver").newInstance();
                	connection = d.connect(new StringBuffer().append("jdbc:jeus:pool:").append(dataSource).toString(), null);
                } else if(connType.equalsIgnoreCase("file")) {
                    Document doc = Utility.getXmlDocument(new File(PROPERTY_PATH + SLASH + UBIDB));
                    if (doc != null) {
                        Element root = doc.getRootElement();
                        if (root.hasChildren()) {
                            Iterator iter = root.getChildren("DB").iterator();
                            Element element = null;
                            String source = null;
                            while (iter.hasNext()) {
                                element = (Element)iter.next();
                                source = element.getChild("Name").getTextTrim();
                                if (source.equals(dataSource)) {
                                    Class.forName(element.getChild("Driver").getTextTrim());
                                    connection = DriverManager.getConnection(element.getChild("Url").getTextTrim(), element.getChild("User").getTextTrim(), element.getChild("Pwd").getTextTrim());
                                    break;
                                }
                            }
                        }
                    }
                    if (connection == null) {
                        isLog = true;
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Type : ").append(connType).toString());
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Db id : ").append(dbIdValue).toString());
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql id : ").append(sqlidValue).toString());
                        if (Utility.blankToStr(url).length() > 0) logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Url : ").append(url).toString());
                        else logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Datasource : ").append(dataSource).toString());
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Staus : Connection ").append(connection == null ? "fail" : "success" ).toString());
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Msg : ubigateway.db.xml reading fail.").toString());
                        logData.append(NL).append("--------------------------------------------------------------------------------");
                    }
                }
            }

            // Setting autocommit for DB connection.
            try {
                if (connection != null)	connection.setAutoCommit(false);
            } catch(Exception ee) {
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DB AUTOCOMMIT]").toString());
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Msg : ").append(ee.getMessage()).toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            }
        } catch (Exception e) {
            isLog = true;
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DB CONNECT]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Type : ").append(connType).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Db id : ").append(dbIdValue).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql id : ").append(sqlidValue).toString());
            if (Utility.blankToStr(url).length() > 0) logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Url : ").append(url).toString());
            else logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Datasource : ").append(dataSource).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Staus : Connection ").append(connection == null ? "fail" : "success" ).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Msg : ").append(e.getMessage()).toString());
            logData.append(NL).append("--------------------------------------------------------------------------------");
        } finally {
            // If debug value is true, write log data.
            if (!isLog && debug) {
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DB CONNECT]").toString());
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Type : ").append(connType).toString());
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Db id : ").append(dbIdValue).toString());
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql id : ").append(sqlidValue).toString());
                if (Utility.blankToStr(url).length() > 0) logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Url : ").append(url).toString());
                else logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Datasource : ").append(dataSource).toString());
                logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Status : ").append((connection == null) ? "Fail" : "Success").toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            }
        }
        return connection;
    }

    // ---------- Create sql result data. ----------//
    private int[] getReportData(Connection connection, String type, String sqlid, String rQry, String dbCharset, StringBuffer logData, OutputStream fos, OutputStream blobFos, int dataSize) {
        boolean        isLogWrite = false;

        if (debug) {
            logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DATA QUERY START]").toString());
            logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- sql id : ").append(sqlid).toString());
            logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Db charset : ").append(dbCharset).toString());
            logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql").append(NL).append("<").append(NL).append(rQry).append(NL).append(">").toString());
        }

        JDFStatement stmt = null;
        JDFResultSet rset = null;
        int[] result = new int[3];
        try {
            StringTokenizer st = new StringTokenizer(rQry, "#");
            Vector valueV = new Vector();
            Vector typeV = new Vector();
            int tokenCount = st.countTokens();
            for (int i = 0; i < tokenCount; i++) {
                String token = st.nextToken();
                if (i == 0) rQry = token;
                else if ((i % 2) == 1) typeV.add(token);
                else if ((i % 2) == 0) valueV.add(token);
            }
            String sql = Convert.replace(rQry, "\b\b", "#");

            stmt = new JDFStatement(connection, sql, dbCharset, osCharset);
            int idx = 1;

            for (int i = 0; i < valueV.size(); i++) {
                JDFCallableStatement callStmt = stmt.getJDFCallableStatement();
                if (callStmt != null) {
                    while (callStmt.checkPreSetObject(idx) == true) idx++;
                    stmt.setObject(idx++, Utility.getValue((String) typeV.get(i), (String) valueV.get(i)));
                } else {
                    stmt.setObject(i + 1, Utility.getValue((String) typeV.get(i), (String) valueV.get(i)));
                }
            }

            if (type.equals("prehandle")) {
                stmt.execute();
            } else if (type.equals("sql")) {
                rset = new JDFResultSet(stmt, dbCharset, osCharset);

                ResultSetMetaData rsMetaData = rset.getMetaData();
                int rowNo = 1;
                int colCount = rsMetaData.getColumnCount();
                String colName = null;
                int colType = 0, ch = 0;
                String colTypeName = null;
                InputStream is = null;
                Reader reader = null;

                while(rset.next()) {
                    // Column loop.
                    for (int col = 1; col <= colCount; col++) {
                        colName	 = rsMetaData.getColumnName(col);
                        colType	 = rsMetaData.getColumnType(col);
                        colTypeName = rsMetaData.getColumnTypeName(col);
                        String cellValue = null;
                        try {
                            // Setup feild text.
                            switch (colType) {
                                // Clob.
                                case Types.CLOB:
                                    Clob clob = rset.getClob(col);
                                    StringBuffer sb = new StringBuffer();
                                    if (clob != null) {
                                        reader = clob.getCharacterStream();
                                        char[] charbuf = new char[10240];
                                        ch = 0;
                                        while ((ch = reader.read(charbuf)) != -1) sb.append(charbuf, 0, ch);
                                        cellValue = sb.toString();
                                    }
                                    break;
                            	// Blob.
                                case Types.BLOB:
                            		Blob blob = rset.getBlob(col);
                            		if (blob != null) {
                            			is = blob.getBinaryStream();
                            			int writeLen = UbiStreamSupporter.writeFileWidthLen(blobFos, is);
                            			cellValue = Integer.toString(dataSize);
                            			dataSize += writeLen;
                            		}
                            		break;
                                case Types.LONGVARBINARY:
                                    is = rset.getBinaryStream(col);
                                    if (is != null) {
                                        int writeLen = UbiStreamSupporter.writeFileWidthLen(blobFos, is);
                                    	cellValue = Integer.toString(dataSize);
                                    	dataSize += writeLen;
                                    }
                                    break;
                                default:
                                    if (colTypeName.equals("image")) {
                                        is = rset.getBinaryStream(col);
                                        if (is != null) {
                                            int writeLen = UbiStreamSupporter.writeFileWidthLen(blobFos, is);
                                            cellValue = Integer.toString(dataSize);
                                        	dataSize += writeLen;
                                        }
                                    } else {
                                        cellValue = rset.getString(col);
                                    }
                                    break;
                            }
                        } catch (Exception ce) {
                            isLogWrite = true;
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][GET COLUMN]").toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Column : ").append(colName).toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Type : ").append(colTypeName).toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Row : ").append(rowNo).toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(ce.getMessage()).toString());
                        } finally {
                            if (reader != null) try { reader.close(); reader = null; } catch (Exception e) { reader = null; }
                            if (is != null) try { is.close(); is = null; } catch (Exception e) { is = null; }
                        }

                        cellValue = Convert.replace(Utility.nullToStr(cellValue), "#", "\b\b");
                        cellValue = Convert.replace(Utility.nullToStr(cellValue), new StringBuffer().append("").append('\u0000').toString(), "");

                        if (utfData) cellValue = Utility.nullToStr(UnicodeFormatter.saveConvert(cellValue, true));

                        UbiStreamSupporter.writeString(fos, cellValue);
                    }
                    rowNo++;
                }
                result[0] = rowNo;
                result[1] = colCount;

                if (debug) {
                    logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Row size : ").append(rowNo - 1).toString());
                    logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Data").append(NL).append("<").append("cacheFile Data").append(">").toString());
                }
            }
        } catch (Exception e) {
            isLogWrite = true;
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][GET DATA]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Sql id : ").append(sqlid).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
        } finally {
            if (rset != null) {
                try {
                    rset.close();
                    rset = null;
                } catch (Exception e) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {}
            }
        }

        if (debug) logData.append(NL).append(new StringBuffer().append("[I][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DATA QUERY END]").toString());
        if (debug || isLogWrite) logData.append(NL).append("--------------------------------------------------------------------------------");

        result[2] = dataSize;
        return result;
    }

    // ---------- Load property. ----------//
    private void loadProperty(StringBuffer logData) {
        if (Utility.isBlank(PROPERTY_PATH)) {
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LOAD PROPERTY FILE]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Property file path is unknown.").toString());
            logData.append(NL).append("--------------------------------------------------------------------------------");
        } else {
            // Create new property.
            if (!fProperty.exists()) createPropertyFile(logData);
            // First property check.
            if (!fProperty.exists()) {
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LOAD PROPERTY FILE]").toString());
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("Property file not found.").toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            } else {
                // Load property.
                Properties prop = new Properties();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fProperty);
                    prop.load(fis);
                } catch(Exception e) {
                    logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LOAD PROPERTY FILE]").toString());
                    logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
                    logData.append(NL).append("--------------------------------------------------------------------------------");
                } finally { if (fis != null) { try{ fis.close(); fis=null;}catch(Exception e){fis=null;}} }

                // If property is not empty.
                if (!prop.isEmpty()) {
                    // 운영체제 언어셋.
                    try { osCharset = prop.getProperty("osCharset"); } catch (Exception e) { osCharset = null; } finally { osCharset = Utility.blankToStr(osCharset, "KSC5601"); }
                    // 기준언어셋.
                    try { baseCharset = prop.getProperty("baseCharset"); } catch (Exception e) { baseCharset = null; } finally { baseCharset = Utility.blankToStr(baseCharset, "US7ASCII"); }
                    // Request 언어셋.
                    try { requestCharset = prop.getProperty("requestCharset"); } catch (Exception e) { requestCharset = null; } finally { requestCharset = Utility.blankToStr(requestCharset); }
                    // 압축여부.
                    try { isDeflater = !(prop.getProperty("isDeflater").equalsIgnoreCase("false")); } catch (Exception e) { isDeflater = true; }
                    // 유니코드 변환 여부.
                    try { isUnicode = prop.getProperty("isUnicode").equalsIgnoreCase("true"); } catch (Exception e) { isUnicode = true; }
                    // 베이스 64 변환 여부.
                    try { isBase64 = !(prop.getProperty("isBase64").equalsIgnoreCase("false")); } catch (Exception e) { isBase64 = true; }
                    // 데이터 처리 형식.
                    try { utfData = prop.getProperty("utfData").equalsIgnoreCase("true"); } catch (Exception e) { utfData = true; }
                    // column dimensions.
                    try { colDim = prop.getProperty("colDim"); } catch (Exception e) { colDim = null; } finally {
                        colDim = Utility.blankToStr(colDim, "^t");
                        boolean emFind = false;
                        String colDimList[] = new String[] { "^t", "^n", "TAB", "ENTER", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED" };
                        for (int i = 0; i < colDimList.length; i++) {
                            if (colDim.equalsIgnoreCase(colDimList[i])) {
                                colDim = colDimList[i];
                                emFind = true;
                                break;
                            }
                        }
                        if (!emFind) colDim = "^t";
                     }
                    // row dimensions.
                    try { rowDim = prop.getProperty("rowDim"); } catch (Exception e) { rowDim = null; } finally {
                        rowDim = Utility.blankToStr(rowDim, "^n");
                        boolean emFind = false;
                        String rowDimList[] = new String[] { "^t", "^n", "TAB", "ENTER", "BACKSPACE", "CARRIAGE-RETURN", "FORM-FEED" };
                        for (int i = 0; i < rowDimList.length; i++) {
                            if (rowDim.equalsIgnoreCase(rowDimList[i])) {
                                rowDim = rowDimList[i];
                                emFind = true;
                                break;
                            }
                        }
                        if (!emFind) rowDim = "^n";
                    }
                    // info.
                    try { info = !(prop.getProperty("info").equalsIgnoreCase("false")); } catch (Exception e) { info = true; }
                    // Db connection 방법.
                    try { connType = prop.getProperty("connType"); } catch (Exception e) { connType = null; } finally {
                        connType = Utility.blankToStr(connType, "lookup");
                        boolean emFind = false;
                        String connTypeList[] = new String[] { "lookup", "nonlookup", "direct", "file" };
                        for (int i = 0; i < connTypeList.length; i++) {
                            if (connType.equalsIgnoreCase(connTypeList[i])) {
                                connType = connTypeList[i];
                                emFind = true;
                                break;
                            }
                        }
                        if (!emFind) {
                            if (wasType.toLowerCase().indexOf("tomcat") != -1 || wasType.toLowerCase().indexOf("resin") != -1) connType = "lookup";
                            else connType = "nonlookup";
                        }
                    }
                    // Db vendor.
                    try { dbVendor = StrUtil.convertCharSet(prop.getProperty("dbVendor"), "ISO-8859-1", osCharset); } catch (Exception e) { dbVendor = null; } finally { dbVendor = Utility.blankToStr(dbVendor); }
                    // Db driver.
                    try { dbDriver = StrUtil.convertCharSet(prop.getProperty("dbDriver"), "ISO-8859-1", osCharset); } catch (Exception e) { dbDriver = null; } finally { dbDriver = Utility.blankToStr(dbDriver); }
                    // Db URL.
                    try { dbUrl = StrUtil.convertCharSet(prop.getProperty("dbUrl"), "ISO-8859-1", osCharset); } catch (Exception e) { dbUrl = null; } finally { dbUrl = Utility.blankToStr(dbUrl); }
                    // Db id.
                    try { dbId = StrUtil.convertCharSet(prop.getProperty("dbId"), "ISO-8859-1", osCharset); } catch (Exception e) { dbId = null; } finally { dbId = Utility.blankToStr(dbId); }
                    // Db pw.
                    try { 
                        dbPw = StrUtil.convertCharSet(prop.getProperty("dbPw"), "ISO-8859-1", osCharset); 
                        // Password decryption.
                        if (dbPw.charAt(0) == (char)(~0x5b & 0xFF)) {
                            dbPw = dbPw.substring(1);
                            dbPw = StrUtil.base64Decript(dbPw);
                        }
                    } catch (Exception e) { dbPw = null; }
                    // License path.
                    try { licensePath = StrUtil.convertCharSet(prop.getProperty("licensePath"), "ISO-8859-1", osCharset); } catch (Exception e) { licensePath = null; } finally {
                        if (Utility.isBlank(licensePath) && !Utility.isBlank(APP_PATH)) licensePath = APP_PATH + "/" + "ubireport" + "/" + "license";
                        if (!Utility.isBlank(licensePath)) licensePath = Utility.getUbiPath(licensePath);
                    }
                    // log path.
                    try { logPath = StrUtil.convertCharSet(prop.getProperty("logPath"), "ISO-8859-1", osCharset); } catch (Exception e) { logPath = null; } finally {
                        if (Utility.isBlank(logPath) && !Utility.isBlank(APP_PATH)) logPath = APP_PATH + "/" + "ubireport" + "/" + "log";
                        if (!Utility.isBlank(logPath)) logPath = Utility.getUbiPath(logPath);
                    }
                    // xsl path.
                    try { xslPath = StrUtil.convertCharSet(prop.getProperty("xslPath"), "ISO-8859-1", osCharset); } catch (Exception e) { xslPath = null; } finally {
                        if (Utility.isBlank(xslPath) && !Utility.isBlank(APP_PATH)) xslPath = APP_PATH + "/" + "ubireport" + "/" + "xsl";
                        if (!Utility.isBlank(xslPath)) xslPath = Utility.getUbiPath(xslPath);
                    }
                    // Cache path.
                    try { cachePath = StrUtil.convertCharSet(prop.getProperty("cachePath"), "ISO-8859-1", osCharset); } catch (Exception e) { cachePath = null; } finally {
                        if (Utility.isBlank(cachePath) && !Utility.isBlank(APP_PATH)) cachePath = APP_PATH + "/" + "ubireport" + "/" + "cache";
                        if (!Utility.isBlank(cachePath)) cachePath = Utility.getUbiPath(cachePath);
                    }
                    // Time zone.
                    try { timeZone = prop.getProperty("timeZone"); } catch (Exception e) { timeZone = null; } finally {
                        timeZone = Utility.blankToStr(timeZone, "GMT+9");
                        boolean emFind = false;
                        String timezone[] = new String[] { "GMT-12", "GMT-11", "GMT-10", "GMT-9", "GMT-8", "GMT-7", "GMT-6", "GMT-5", "GMT-4", "GMT-3", "GMT-2", "GMT-1", "GMT+0", "GMT+1", "GMT+2", "GMT+3", "GMT+4", "GMT+5", "GMT+6", "GMT+7", "GMT+8", "GMT+9", "GMT+10", "GMT+11", "GMT+12" };
                        for (int i = 0; i < timezone.length; i++) {
                            if (timeZone.equalsIgnoreCase(timezone[i])) {
                                timeZone = timezone[i];
                                emFind = true;
                                break;
                            }
                        }
                        if (!emFind) timeZone = "GMT+9";
                    }
                    // Log row size.
                    try { rowSize = Integer.parseInt(prop.getProperty("rowSize")); } catch (Exception e) { rowSize = 0; } finally { if (rowSize < 0) rowSize = 0; }
                    // Back up style.
                    try { backupStyle = prop.getProperty("backupStyle"); } catch (Exception e) { backupStyle = null; } finally {
                        backupStyle = Utility.blankToStr(backupStyle, "date");
                        boolean emFind = false;
                        String style[] = new String[] {"date", "file"};
                        for (int i = 0; i < style.length; i++) {
                            if (backupStyle.equalsIgnoreCase(style[i])) {
                                backupStyle = style[i];
                                emFind = true;
                                break;
                            }
                        }
                        if (!emFind) backupStyle = "date";
                    }
                    // Backup size.
                    try { backupSize = Integer.parseInt(prop.getProperty("backupSize")); } catch (Exception e) { backupSize = 0; } finally { if (backupSize < 0) backupSize = 0; }
                    // Backup pattern.
                    try { backupPattern = prop.getProperty("backupPattern"); } catch (Exception e) { backupPattern = null; } finally {
                        String type = "yyyy-MM-dd";
                        String fileTypes[] = new String[] {"kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB"};
                        if (backupStyle.equals("date")) {
                            backupPattern = Utility.blankToStr(backupPattern, type);
                            boolean emFind = false;
                            String pattern[] = new String[] {"yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm"};
                            for (int i = 0; i < pattern.length; i++) {
                                if (backupPattern.equalsIgnoreCase(pattern[i])) {
                                    backupPattern = pattern[i];
                                    emFind = true;
                                    break;
                                }
                            }
                            if (!emFind) backupPattern = type;
                        } else {
                            type = "1MB";
                            backupPattern = Utility.blankToStr(backupPattern, type);
                            int fileSize = 1;
                            String fileType = "MB";
                            boolean emFind = false;

                            for (int i = 0; i < fileTypes.length; i++) {
                                if (backupPattern.indexOf(fileTypes[i]) != -1 && (backupPattern.length()-2) == backupPattern.indexOf(fileTypes[i])) {
                                    try { fileSize = Integer.parseInt(backupPattern.substring(0, backupPattern.indexOf(fileTypes[i])));} catch(Exception e) { fileSize = 1; } finally { if (fileSize <= 0) fileSize = 1; }
                                    fileType = fileTypes[i].toUpperCase();
                                    emFind = true;
                                    break;
                                }
                            }
                            if (!emFind) backupPattern = type;
                            else backupPattern = new StringBuffer().append(fileSize).append(fileType).toString();
                        }
                    }
                    // Debug.
                    try { debug = prop.getProperty("debug").equalsIgnoreCase("true"); } catch (Exception e) { debug = false; }
                }
            }
        }
    }

    // ---------- Create property file. ----------//
    private void createPropertyFile(StringBuffer logData) {
        FileWriter fw = null;
        try {
            String connTypeName = "nonlookup";
            if (wasType.toLowerCase().indexOf("tomcat") != -1 || wasType.toLowerCase().indexOf("resin") != -1) {
                baseCharset = "US7ASCII";
                connTypeName = "lookup";
            }
            StringBuffer buffs = new StringBuffer();
            buffs.append("### UbiGateway Configuration ###").append(NL);
            buffs.append("# Basic info.").append(NL);
            buffs.append("osCharset=KSC5601").append(NL);
            buffs.append(new StringBuffer().append("baseCharset=").append(Utility.blankToStr(baseCharset)).toString()).append(NL);
            buffs.append("requestCharset=").append(NL);
            buffs.append("isDeflater=true").append(NL);
            buffs.append("isUnicode=false").append(NL);
            buffs.append("isBase64=true").append(NL);
            buffs.append("utfData=false").append(NL);
            buffs.append("colDim=^t").append(NL);
            buffs.append("rowDim=^n").append(NL);
            buffs.append("info=true").append(NL);
            buffs.append("admin=YWRtaW4=").append(NL);
            buffs.append("adminImgUri=").append(NL);
            buffs.append("# Db info.").append(NL);
            buffs.append(new StringBuffer().append("connType=").append(connTypeName).toString()).append(NL);
            buffs.append("dbVendor=").append(NL);
            buffs.append("dbDriver=").append(NL);
            buffs.append("dbUrl=").append(NL);
            buffs.append("dbId=").append(NL);
            buffs.append("dbPw=").append(NL);
            buffs.append("# Path info.").append(NL);
            buffs.append("licensePath=").append(NL);
            buffs.append("logPath=").append(NL);
            buffs.append("xslPath=").append(NL);
            buffs.append("cachePath=").append(NL);
            buffs.append("# Log info.").append(NL);
            buffs.append("timeZone=GMT+9").append(NL);
            buffs.append("rowSize=0").append(NL);
            buffs.append("backupStyle=date").append(NL);
            buffs.append("backupSize=0").append(NL);
            buffs.append("backupPattern=yyyy-MM-dd").append(NL);
            buffs.append("debug=false").append(NL);
            buffs.append("# UbiDrm info.").append(NL);
            buffs.append("drmLoadType=nonCache").append(NL);
            buffs.append("drmConfigFilePath=").append(NL);
            buffs.append("# UbiDaemon info.").append(NL);
            buffs.append("ubidaemonIp=localhost").append(NL);
            buffs.append("ubidaemonPort=6996").append(NL);
            fw = new FileWriter(fProperty);
            fw.write(buffs.toString(), 0, buffs.toString().length());
        } catch(Exception e) {
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][CREATE PROPERTY FILE]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
            logData.append(NL).append("--------------------------------------------------------------------------------");
        } finally { if (fw != null) try { fw.close(); fw = null; } catch(Exception e) { fw = null; } }
    }

    // ---------- Init log. ----------//
    private void initLog(StringBuffer logData) {
        // When log file is not created yet.
        if (!logExist) {
            if (Utility.isBlank(logPath)) {
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][INIT LOG]").toString());
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Log file path is unknown.").toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            } else {
                File f = new File(logPath);
                boolean fExist = f.exists();
                if (!fExist) {
                    try {
                        f.mkdirs();
                    } catch(Exception e) {
                    } finally {
                        fExist = f.exists();
                        if (!fExist) {
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][CREATE LOG PATH]").toString());
                            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(logPath).append(" creation fail.").toString());
                            logData.append(NL).append("--------------------------------------------------------------------------------");
                        }
                    }
                }

                if (fExist) {
                    try {
                        // Init log.
                        if(!UbiLog.init) UbiLog.initLog(logPath, backupStyle, backupPattern, backupSize);
                    } catch(Exception e) {
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][CREATE LOG FILE]").toString());
                        logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
                        logData.append(NL).append("--------------------------------------------------------------------------------");
                    } finally {
                        // Check log file exist.
                        logExist = (new File(new StringBuffer().append(logPath).append("/").append(GATEWAY).toString())).exists();
                    }
                }
            }
        }
    }

    // ---------- Check license. ----------//
    private void checkLicense(StringBuffer logData) {
        String eMsg = null;
        try {
            File fLc = new File(new StringBuffer().append(licensePath).append("/").append(LICENSE).toString());
            if (fLc.exists()) {
                lc = new LicenseCheck(Utility.blankToStr(wasHostname, "UbiReport_Tmp_Hostname"), fLc);
                validLicense = lc.checkLicense();
                // Check if UbiGateway key.
                if (validLicense && !Utility.blankToStr(lc.product).equals("UbiGateway")) eMsg = "ER0106#Invalid License.";
                else if (!validLicense) eMsg = Utility.blankToStr(lc.errorMessage);
            } else {
                eMsg = "ER0101#License not found.";
            }
            if (!Utility.isBlank(eMsg)) {
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LICENSE CHECK]").toString());
                logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(eMsg).toString());
                logData.append(NL).append("--------------------------------------------------------------------------------");
            }
        } catch(Exception e) {
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][LICENSE CHECK]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
            logData.append(NL).append("--------------------------------------------------------------------------------");
        }
    }

    // ---------- Decode request string. ----------//
    private String decodeStr(int type, String value, StringBuffer logData) {
        try {
            if (type == ZIP_UNI_BASE64 || type == ZIP_BASE64 || type == UNI_BASE64 || type == BASE64) {
                byte[] bcode = new BASE64Decoder().decodeBuffer(value);
                if (type != ZIP_BASE64) value = Utility.blankToStr(new String(bcode), value);
                else value = Utility.blankToStr(StrUtil.decrypt2(bcode));
            }
            if (type <= ZIP_UNI) value = Utility.blankToStr(StrUtil.decrypt(value));
            else if (type == UNI_BASE64 || type == UNI) value = Utility.blankToStr(UnicodeFormatter.loadConvert(value), value);
            else if (type == NONE) value = Utility.blankToStr(StrUtil.convertCharSet(value, baseCharset, osCharset), value);
        } catch(Exception e) {
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DECODE REQUEST]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Decode type : ").append(Utility.getTypeName(type)).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
            logData.append(NL).append("--------------------------------------------------------------------------------");
        }
        return value;
    }

    // ---------- Decode request string. ----------//
    private String decodeStr(int type, String value, boolean isText, StringBuffer logData) {
        try {
            if (isText) {
                if (type == ZIP_UNI_BASE64 || type == ZIP_BASE64 || type == UNI_BASE64 || type == BASE64) {
                    byte[] bcode = new BASE64Decoder().decodeBuffer(value);
                    if (type != ZIP_BASE64) value = Utility.blankToStr(new String(bcode), value);
                    else value = Utility.blankToStr(StrUtil.decrypt2(bcode));
                }
            }
            if (type <= ZIP_BASE64) {
                if (!isText) value = Utility.blankToStr(UnicodeFormatter.loadConvert(value));
                else if (type <= ZIP_UNI) value = Utility.blankToStr(StrUtil.decrypt(value));
            }
            else if (type == UNI_BASE64 || type == UNI) value = Utility.blankToStr(UnicodeFormatter.loadConvert(value), value);
            else if (type == NONE) value = Utility.blankToStr(StrUtil.convertCharSet(value, baseCharset, osCharset), value);
        } catch(Exception e) {
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("][DECODE REQUEST]").toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Decode type : ").append(Utility.getTypeName(type)).toString());
            logData.append(NL).append(new StringBuffer().append("[E][").append(servletName).append("][").append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").append(e.getMessage()).toString());
            logData.append(NL).append("--------------------------------------------------------------------------------");
        }
        return value;
    }

    // ---------- Create HTML. ----------//
    private String servletInfo(StringBuffer logData) {
        StringBuffer html = new StringBuffer();
        html.append(new StringBuffer().append("<html>").append(NL).toString());
        html.append(new StringBuffer().append("<head>").append(NL).toString());
        html.append(new StringBuffer().append("<style type=\"text/css\">").append(NL).toString());
        html.append(new StringBuffer().append("<!--").append(NL).toString());
        html.append(new StringBuffer().append("\tbody { margin:30; font: normal 10px/20px Verdana, Sans-serif; color: #330000; }").append(NL).toString());
        html.append(new StringBuffer().append("\t.info { font: normal 10px/20px Verdana, Sans-serif; color: #0000FF; }").append(NL).toString());
        html.append(new StringBuffer().append("\t.title { font: normal 10px/20px Verdana, Sans-serif; color: #330000; }").append(NL).toString());
        html.append(new StringBuffer().append("\t.normal { font: normal 10px/20px Verdana, Sans-serif; color: #6E6E6E; }").append(NL).toString());
        html.append(new StringBuffer().append("\t.error { font: normal 10px/20px Verdana, Sans-serif; color: #FF0000; text-decoration:underline; }").append(NL).toString());
        html.append(new StringBuffer().append("//-->").append(NL).toString());
        html.append(new StringBuffer().append("</style>").append(NL).toString());
        html.append(new StringBuffer().append("</head>").append(NL).toString());
        html.append(new StringBuffer().append("<body>").append(NL).toString());

        html.append(new StringBuffer().append("\t<table>").append(NL).toString());
        html.append("\t\t<tr><td width='120' class='title'><li>Name</li></td>");
        html.append(new StringBuffer().append("<td class='info'>").append(servletName).append("</td></tr>").append(NL).toString());

        html.append("\t\t<tr><td class='title'><li>VERSION</li></td>");
        html.append(new StringBuffer().append("<td class='info'>").append(VERSION).append("</td></tr>").append(NL).toString());
        if (info) {
            html.append("\t\t<tr><td class='title'><li>HOST NAME</li></td>");
            html.append(new StringBuffer().append("<td class='info'>").append(wasHostname).append("</td></tr>").append(NL).toString());

            html.append("\t\t<tr><td class='title'><li>WAS TYPE</li></td>");
            html.append(new StringBuffer().append("<td class='normal'>").append(wasType).append("</td></tr>").append(NL).toString());

            html.append("\t\t<tr><td class='title'><li>App Path</li></td>");
            html.append(new StringBuffer().append("<td class='").append((!Utility.isBlank(APP_PATH) && (new File(APP_PATH)).exists()) ? "normal" : "error" ).append("'>").append(Utility.blankToStr(APP_PATH, "Unknown.")).append("</td></tr>").append(NL).toString());

            html.append("\t\t<tr><td class='title'><li>Property Path</li></td>");
            html.append(new StringBuffer().append("<td class='").append(((!Utility.isBlank(PROPERTY_PATH)) && (new File(PROPERTY_PATH + SLASH + PROPERTY)).exists()) ? "normal" : "error" ).append("'>").append(Utility.blankToStr(PROPERTY_PATH, "Unknown.")).append((!Utility.isBlank(PROPERTY_PATH) && !((new File(PROPERTY_PATH + SLASH + PROPERTY)).exists())) ? " (" + PROPERTY + " not found.)" : "" ).append("</td></tr>").append(NL).toString());

            html.append("\t\t<tr><td class='title'><li>Log Path</li></td>");
            html.append(new StringBuffer().append("<td class='").append(((!Utility.isBlank(logPath)) && (new File(logPath + SLASH + GATEWAY)).exists()) ? "normal" : "error" ).append("'>").append(Utility.blankToStr(logPath, "Unknown.")).append((!Utility.isBlank(logPath) && !((new File(logPath + SLASH + GATEWAY)).exists())) ? " (" + GATEWAY + " not found.)" : "" ).append("</td></tr>").append(NL).toString());
            if (validLicense) {
                html.append("\t\t<tr><td class='title'><li>License Path</li></td>");
                html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(licensePath)).append("</td></tr>").append(NL).toString());
                html.append("\t\t<tr><td class='title'><li>Type</li></td>");
                html.append(new StringBuffer().append("<td class='info'>").append(Utility.blankToStr(lc.type)).append("</td></tr>").append(NL).toString());
                html.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
                html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.issdate)).append("</td></tr>").append(NL).toString());
                html.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
                html.append(new StringBuffer().append("<td class='normal'>").append(Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")).append("</td></tr>").append(NL).toString());
                html.append("\t\t<tr><td class='title'><li>Status</li></td>");
                html.append(new StringBuffer().append("<td class='normal'>").append("Normal").append("</td></tr>").append(NL).toString());
                html.append("\t\t<tr><td class='title'><li>Comment</li></td>");
                html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.cmmt)).append("</td></tr>").append(NL).toString());
            } else {
                html.append("\t\t<tr><td class='title'><li>License Path</li></td>");
                html.append(new StringBuffer().append("<td class='").append(((!Utility.isBlank(licensePath)) && (new File(licensePath + SLASH + LICENSE)).exists()) ? "normal" : "error" ).append("'>").append(Utility.blankToStr(licensePath, "Unknown.")).append((!Utility.isBlank(licensePath) && !((new File(licensePath + SLASH + LICENSE)).exists())) ? " (" + LICENSE + " not found.)" : "" ).append("</td></tr>").append(NL).toString());
                if (!(Utility.isBlank(licensePath)) && (new File(licensePath + SLASH + LICENSE)).exists()) {
                    html.append("\t\t<tr><td class='title'><li>Type</li></td>");
                    html.append(new StringBuffer().append("<td class='info'>").append(Utility.blankToStr(lc.type)).append("</td></tr>").append(NL).toString());
                    html.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
                    html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.issdate)).append("</td></tr>").append(NL).toString());
                    html.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
                    html.append(new StringBuffer().append("<td class='normal'>").append(Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")).append("</td></tr>").append(NL).toString());
                    if (!Utility.blankToStr(lc.product).equals("UbiGateway")) {
                        html.append("\t\t<tr><td class='title'><li>Status</li></td>");
                        html.append(new StringBuffer().append("<td class='error'>").append(!Utility.blankToStr(lc.product).equals("UbiGateway") ? "ER0106#Invalid license." : (Utility.blankToStr(lc.errorMessage).equals("") ? "Normal" : Utility.blankToStr(lc.errorMessage))).append("</td></tr>").append(NL).toString());
                    } else {
                        if (!Utility.blankToStr(lc.errorMessage).equals("")) {
                            html.append("\t\t<tr><td class='title'><li>Status</li></td>");
                            html.append(new StringBuffer().append("<td class='error'>").append(Utility.blankToStr(lc.errorMessage)).append("</td></tr>").append(NL).toString());
                        } else {
                            html.append("\t\t<tr><td class='title'><li>Status</li></td>");
                            html.append(new StringBuffer().append("<td class='normal'>Normal</td></tr>").append(NL).toString());
                            html.append("\t\t<tr><td class='title'><li>Comment</li></td>");
                            html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.cmmt)).append("</td></tr>").append(NL).toString());
                        }
                    }
                }
            }
        }
        html.append(new StringBuffer().append("\t</table>").append(NL).toString());

        if (logData.length() > 0) {
            html.append("\t</P>");
            html.append(new StringBuffer().append("\t<font class='error'>[ Error ]</font>").append(Convert.replace(Utility.blankToStr(logData.toString()), NL, "<BR>")).toString());
        }
        html.append(new StringBuffer().append("</body>").append(NL).toString());
        html.append("</html>");
        return html.toString();
    }
}
