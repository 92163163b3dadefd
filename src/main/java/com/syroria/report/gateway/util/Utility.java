package com.syroria.report.gateway.util;

import com.syroria.jdf.util.Convert;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

public class Utility {

    public static final String SLASH = "/";

    public static final String BSLASH = "\\";

    /**
     * Platform line separator, so files written with it differ between Windows and Unix.
     */
    public static final String NL = System.getProperty("line.separator");

    public static final String TAB = "\t";

    /**
     * Encoding codes 0 to 6, as produced by getType and named by getTypeName.
     */
    public static final int ZIP_UNI_BASE64 = 0;

    public static final int ZIP_UNI = 1;

    public static final int ZIP_BASE64 = 2;

    public static final int UNI_BASE64 = 3;

    public static final int UNI = 4;

    public static final int BASE64 = 5;

    public static final int NONE = 6;

    /**
     * Request codes. 1 and 4 to 9 have no constant, and getReqTypeName reports them as UNKNOWN.
     */
    public static final int REQ_UNKNOWN = -1;

    public static final int REQ_URF = 0;

    public static final int REQ_URF_PDF = 2;

    public static final int REQ_URF_IMAGE = 3;

    public static final int REQ_EXPORT_IMAGE = 10;

    public static final int REQ_EXPORT_PDF = 11;

    public static final int REQ_EXPORT_EXCEL1 = 12;

    public static final int REQ_EXPORT_EXCEL2 = 13;

    public static final int REQ_EXPORT_RTF = 14;

    public static final int REQ_EXPORT_HWP = 15;

    public static final int REQ_EXPORT_PPTX = 16;

    public static final int REQ_EXPORT_HML = 17;

    public static final int REQ_EXPORT_DOCX = 18;

    /**
     * Last timestamp returned by getCurrentTime. That method reads and updates it under the class
     * lock.
     */
    public static long pretime = 0;

    /**
     * 서식 Cache File Path: Cache Path와 Unique File Key로 Cache File Path 생성
     * 
     * @param path
     *            String
     * @return String
     */
    public static String getCacheFormFile(
            String path) {
        // Each call produces a new name, because makeFileKey never repeats within this JVM. path
        // should not end in a slash, which getUbiPath ensures.
        return path + SLASH + makeFileKey() + "Form.dat";
    }

    /**
     * 데이터 Cache File Path Read Cache Path & Proc. ID create Cache File Path
     * 
     * @param path
     *            String
     * @param procId
     *            String
     * @return String
     */
    public static String getCacheDataFile(
            String path,
            String procId) {
        // The same procId always gives the same path, so a later call for that process reuses the
        // file.
        return path + SLASH + procId + "Data.dat";
    }

    public static String getCacheSQLDataFile(
            String path,
            String procId,
            int idx) {
        // One file per idx for a process, so for procId P and idx 2 the name is PSQLData_2.dat.
        return path + SLASH + procId + "SQLData_" + idx + ".dat";
    }

    public static String getCacheBlobFile(
            String path,
            String procId) {
        return path + SLASH + procId + "BlobData.dat";
    }

    /**
     * 조합된 Unique File명 생성 (yyyyMMddHHmmssSSS)
     * 
     * @return 조합된 파일명
     */
    public static String makeFileKey() {
        // Builds a 17-digit key from getCurrentTime in the default time zone. That time never
        // repeats within this JVM, so neither does the key.
        int val = 0;
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        
        cal.setTimeInMillis(Utility.getCurrentTime());
        
        buff.append(cal.get(Calendar.YEAR));
        
        // Calendar months are zero-based, so 2 becomes 03.
        val = cal.get(Calendar.MONTH) + 1;
        if(val < 10) {
        	buff.append(0);
        }
        buff.append(val);
        
        val = cal.get(Calendar.DAY_OF_MONTH);
        if(val < 10) {
        	buff.append(0);
        }
        buff.append(val);
        
        val = cal.get(Calendar.HOUR_OF_DAY);
        if(val < 10) {
        	buff.append(0);
        }
        buff.append(val);
        
        val = cal.get(Calendar.MINUTE);
        if(val < 10) {
        	buff.append(0);
        }
        buff.append(val);
        
        val = cal.get(Calendar.SECOND);
        if(val < 10) {
        	buff.append(0);
        }
        buff.append(val);
        
        val = cal.get(Calendar.MILLISECOND);
        // Milliseconds are padded to three digits: 7 becomes 007 and 45 becomes 045. This keeps
        // every key the same length and sortable as text.
        if(val < 100) {
        	buff.append(0);
        }
        if(val < 10) {
        	buff.append(0);
        }
        buff.append(val);
        
        return buff.toString();
    }

    /**
     * Multi-Thread 환경에서도 sequential한 timestamp를 보장하기위해 -
     * Utility.pretime을 공유하는 (synchronized)method - Utility.getCurrentTime()을
     * 호출하면 pretime이 갱신됨.
     * 
     * @return timestamp
     */
    public synchronized static long getCurrentTime() {
        long timestamp = System.currentTimeMillis();
        // If the clock has not moved past the last value handed out, one more than that value is
        // returned, so every call gets a strictly larger number. Two calls in millisecond 1000
        // give 1000 and 1001, so under load the values can run ahead of the wall clock.
        timestamp = pretime >= timestamp ? pretime + 1 : timestamp;
        pretime = timestamp;
        return timestamp;
    }

    /**
     * Time Zone의 날짜 값 (yyyy-MM-dd) 구하기
     * 
     * @param timeZone
     *            Time Zone
     * @return time zone값에 대한 날짜 문자열
     */
    public static String getDate(
            String timeZone) {
        Calendar cal = null;
        // A blank zone falls back to the JVM default. An ID that TimeZone does not recognise gives
        // GMT.
        if (!blankToStr(timeZone).equals("")) {
            cal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        } else {
            cal = new GregorianCalendar();
        }
        cal.setTime(new Date(System.currentTimeMillis()));
        
        return new StringBuffer()
        			.append(cal.get(Calendar.YEAR))
        			.append("-").append(Convert.lpad(cal.get(Calendar.MONTH) + 1, 2, "0"))
        			.append("-").append(Convert.lpad(cal.get(Calendar.DATE), 2, "0"))
        			.toString();
    }

    /**
     * Time Zone의 시간 값 (HH:MM:SS) 구하기
     * 
     * @param timeZone
     *            Time Zone
     * @return time zone값에 대한 시간 문자열
     */
    public static String getTime(
            String timeZone) {
        Calendar cal = null;
        // A blank zone falls back to the JVM default. An ID that TimeZone does not recognise gives
        // GMT.
        if (!blankToStr(timeZone).equals("")) {
            cal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        } else {
            cal = new GregorianCalendar();
        }
        cal.setTime(new Date(System.currentTimeMillis()));
        
        return new StringBuffer()
        			.append(Convert.lpad(cal.get(Calendar.AM_PM) * 12 + cal.get(Calendar.HOUR), 2, "0"))
        			.append(":").append(Convert.lpad(cal.get(Calendar.MINUTE),2,"0"))
        			.append(":").append(Convert.lpad(cal.get(Calendar.SECOND),2,"0"))
        			.toString();
    }

    /**
     * Time Zone의 날짜시간 값(yyyy-MM-dd HH:MM:SS) 구하기
     * 
     * @param timeZone
     *            Time Zone
     * @return time zone값에 대한 날짜시간 문자열
     */
    public static String getDateTime(
            String timeZone) {
        return new StringBuffer().append(getDate(timeZone)).append(" ").append(getTime(timeZone)).toString();
    }

    /**
     * 입력 string이 null이거나 공백문자일 경우 true.
     * 
     * @param s
     *            입력 string
     * @return true = null or 공백 <BR>
     *         false = null이나 공백이 아님
     */
    public static boolean isBlank(
            String s) {
        if (s == null) {
            return true;
        }
        // Whitespace-only strings count as blank here, unlike isNull, which only accepts null and
        // "".
        if (s.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 공백 문자일 경우 ""로 변환.
     * 
     * @param s
     *            입력 string
     * @return null이거나 공백 문자(" ")일 경우나 "" 값을 돌려 준다. 아닐 경우 입력 string을 돌려 준다.
     */
    public static String blankToStr(
            String s) {
        return blankToStr(s, "");
    }

    /**
     * 공백 문자일 경우 지정된 문자열로 변환.
     * 
     * @param s
     *            문자 string
     * @param replaceBlankStr
     *            공백일 경우 대신 돌려 줄 문자열
     * @return s가 null이거나 공백일 경우 replaceBlankStr, 아닐 경우 s
     */
    public static String blankToStr(
            String s,
            String replaceBlankStr) {
        return isBlank(s) ? replaceBlankStr : s;
    }

    /**
     * 문자열이 null이거나 빈 문자열일 경우 true
     * 
     * @param str
     *            문자열
     * @return True : null이거나 빈 문자열
     */
    public static boolean isNull(
            String str) {
        if (str == null) {
            return true;
        }
        if (str.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * null인 문자값을 blank("")로 바꿈.
     * 
     * @param str
     *            문자열
     * @return str이 null일 경우 "", null이 아닐 경우 str 값
     */
    public static String nullToStr(
            String str) {
        return nullToStr(str, "");
    }

    public static String nullToStr(
            String str,
            String replaceNullStr) {
        // The empty string is replaced too, not only null.
        return isNull(str) ? replaceNullStr : str;
    }

    /**
     * 문자열을 Ubi path로 변환한다.("\\"을 "/" 로 변경, "/"로 끝나는 경우를 모두 제거함.
     * 
     * @param str
     *            변환될 문자열
     * @return 변환된 문자열
     */
    public static String getUbiPath(
            String str) {
        if (!isBlank(str)) {
            str = Convert.replace(str, BSLASH, SLASH);
            if (str.length() > 1) {
                // Strips every trailing slash, so C:\a\b\ becomes C:/a/b. A lone "/" is left as is,
                // and slashes alone ("//") end as "/", because of the length checks. Blank input,
                // null included, is returned untouched.
                while (str.length() > 1 && str.lastIndexOf(SLASH) == str.length() - 1) {
                    str = str.substring(0, str.lastIndexOf(SLASH));
                }
            }
        }
        return str;
    }

    /**
     * True when path names a file inside folder once ".." and links are resolved; a relative path
     * is taken from the working folder, as new File(path) takes it.
     */
    public static boolean isInFolder(String folder, String path) {
        try {
            return !isBlank(folder) && new File(path).getCanonicalFile().toPath().startsWith(new File(folder).getCanonicalFile().toPath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 입력된 Flag에 따라 해당 Type을 숫자값으로 반환.
     * 
     * @param zip
     *            ZIP 여부
     * @param base64
     *            BASE64 사용 여부
     * @param uni
     *            UNICODE 사용 여부
     * @return zip, base64, uni 값에 따른 타입 숫자 값
     */
    public static int getType(
            boolean zip,
            boolean base64,
            boolean uni) {
        // With zip set and uni unset, the code is ZIP_UNI unless base64 is also set, since no
        // zip-only code exists. With zip and uni both set, base64 only chooses between
        // ZIP_UNI_BASE64 and ZIP_UNI.
        int type = Utility.ZIP_UNI_BASE64;
        if (zip) {
            if (uni) {
                if (!base64) {
                    type = Utility.ZIP_UNI;
                }
            } else {
                type = Utility.ZIP_UNI;
                if (base64) {
                    type = Utility.ZIP_BASE64;
                }
            }
        } else {
            type = Utility.NONE;
            if (uni) {
                type = Utility.UNI;
                if (base64) {
                    type = Utility.UNI_BASE64;
                }
            } else if (base64) {
                type = Utility.BASE64;
            }
        }
        return type;
    }

    /**
     * 타입코드에 해당하는 타입 이름 반환
     * 
     * @param typeId
     *            타입코드
     * @return 지정된 코드에 해당하는 이름(String)
     */
    public static String getTypeName(
            int typeId) {
        // Unknown codes are reported as NONE, the same as code 6.
        String retStr = "NONE";
        if (typeId == Utility.ZIP_UNI_BASE64) {
            retStr = "ZIP_UNI_BASE64";
        } else if (typeId == Utility.ZIP_UNI) {
            retStr = "ZIP_UNI";
        } else if (typeId == Utility.ZIP_BASE64) {
            retStr = "ZIP_BASE64";
        } else if (typeId == Utility.UNI_BASE64) {
            retStr = "UNI_BASE64";
        } else if (typeId == Utility.UNI) {
            retStr = "UNI";
        } else if (typeId == Utility.BASE64) {
            retStr = "BASE64";
        }
        return retStr;
    }

    /**
     * 요청 구분 코드에 해당하는 구분 이름 반환
     * 
     * @param reqTypeId
     *            요청구분코드
     * @return 지정된 코드에 해당하는 이름(String)
     */
    public static String getReqTypeName(
            int reqTypeId) {
        String reqTypeName = "UNKNOWN";
        if (reqTypeId == Utility.REQ_URF) {
            reqTypeName = "URF";
        } else if (reqTypeId == Utility.REQ_URF_PDF) {
            reqTypeName = "PDF";
        } else if (reqTypeId == Utility.REQ_URF_IMAGE) {
            reqTypeName = "IMAGE";
        } else if (reqTypeId == Utility.REQ_EXPORT_IMAGE) {
            reqTypeName = "EXPORT_IMAGE";
        } else if (reqTypeId == Utility.REQ_EXPORT_PDF) {
            reqTypeName = "EXPORT_PDF";
        } else if (reqTypeId == Utility.REQ_EXPORT_EXCEL1) {
            // This code is named EXPORT_EXCEL without a digit, while EXCEL2 keeps its digit.
            reqTypeName = "EXPORT_EXCEL";
        } else if (reqTypeId == Utility.REQ_EXPORT_EXCEL2) {
            reqTypeName = "EXPORT_EXCEL2";
        } else if (reqTypeId == Utility.REQ_EXPORT_RTF) {
            reqTypeName = "EXPORT_RTF";
        } else if (reqTypeId == Utility.REQ_EXPORT_HWP) {
            reqTypeName = "EXPORT_HWP";
        } else if (reqTypeId == Utility.REQ_EXPORT_PPTX) {
            reqTypeName = "EXPORT_PPTX";
        } else if (reqTypeId == Utility.REQ_EXPORT_HML) {
            reqTypeName = "EXPORT_HML";
        } else if (reqTypeId == Utility.REQ_EXPORT_DOCX) {
            reqTypeName = "EXPORT_DOCX";
        }
        return reqTypeName;
    }

    /**
     * String을 Type별로 값을 변환하여 return.
     * 
     * @param elementType
     *            Data Type
     * @param elementValue
     *            data
     * @return Type별로 변환한 값
     */
    public static Object getValue(
            String elementType,
            String elementValue) {
        Object rtnObj = null;
        try {
            // elementType must not be null, because the catch block reads it again and the
            // exception then leaves the method. Type names match case-insensitively, and unknown
            // types return the text unchanged.
            if (elementType.equalsIgnoreCase("STRING")) {
                rtnObj = elementValue;
            } else if (elementType.equalsIgnoreCase("NUMBER")) {
                rtnObj = new Double(elementValue);
            } else if (elementType.equalsIgnoreCase("DATE")) {
                // Expects yyyy-mm-dd. Timestamp.valueOf below expects yyyy-mm-dd hh:mm:ss with
                // optional fractional seconds.
                rtnObj = java.sql.Date.valueOf(elementValue);
            } else if (elementType.equalsIgnoreCase("DATETIME")) {
                rtnObj = Timestamp.valueOf(elementValue);
            } else {
                rtnObj = elementValue;
            }
        } catch (Exception e) {
            // Parse failures land here: NUMBER becomes 0.0, DATE becomes 1900-01-01 and DATETIME
            // becomes 1900-01-01 00:00:00. Callers cannot tell a bad value from that default.
            if (elementType.equalsIgnoreCase("STRING")) {
                rtnObj = elementValue;
            } else if (elementType.equalsIgnoreCase("NUMBER")) {
                rtnObj = new Double("0");
            } else if (elementType.equalsIgnoreCase("DATE")) {
                rtnObj = java.sql.Date.valueOf("1900-01-01");
            } else if (elementType.equalsIgnoreCase("DATETIME")) {
                rtnObj = Timestamp.valueOf("1900-01-01 00:00:00.0");
            } else {
                rtnObj = elementValue;
            }
        }
        return rtnObj;
    }

    /**
     * 해당 파일을 Document로 반환
     * 
     * @param f
     *            해당 파일
     * @return 파일내용를 Document 형태로 반환, 파일이 없거나 읽지 못하면 null
     */
    public static Document getXmlDocument(
            File f) {
        // A null File throws here. A missing file or a JDOM parse error returns null.
        if (!f.exists()) {
            return null;
        }
        Document doc = null;
        try {
            SAXBuilder builder = null;
            builder = new SAXBuilder();
            doc = builder.build(f);
        } catch (JDOMException e) {
        }catch (NullPointerException e){
        }
        return doc;
    }

    /**
     * MD5로 암호화된 문자열 값 리턴.
     * 
     * @param str
     *            암호화할 문자열
     * @return 대문자 16진수 MD5 문자열, 실패 시 ""
     */
    public static String encryptMD5(
            String str) {
        StringBuffer buff = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII input can hash differently on
            // another machine. A null str fails here and yields "".
            md.update(str.getBytes());
            byte[] bytes = md.digest();
            for (int i = 0; i < bytes.length; i++) {
                // toHexString drops leading zeros, so byte 0x0A adds "A" rather than "0A". The
                // result can therefore be shorter than 32 characters, and values to be compared
                // must come from this same method.
                buff.append(Integer.toHexString(bytes[i] & 0xff).toUpperCase());
            }
        } catch (Exception e) {}
        return buff.toString();
    }

    /**
     * 파일에서 Properties를 읽는다. 읽지 못하면 빈 Properties를 돌려 준다.
     * 
     * @param filePath
     *            파일 경로
     * @return Properties
     */
    public static Properties getProperty(
            String filePath) {
        Properties prop = new Properties();
        
        File f = new File(filePath);
        FileInputStream fis = null;
        
        try{
        	fis = new FileInputStream(f);
            prop.load(fis);
        }catch(Exception e){
            
        }finally{
            if(fis != null){
                try {
                    fis.close();
                } catch (Exception e) {}
                fis = null;
            }
        }
        return prop;
    }
    
    /**
     * 설정 파일의 osCharset 값에 따라 Request Charset를 Return
     * 
     * @param filePath
     *            String
     * @return String
     */
    public static String getEncoding(
            String filePath) {

        Properties prop = Utility.getProperty(filePath);
        String charset = null;
        
        try {
            charset = prop.getProperty("osCharset");
        	
        } catch (Exception e) {
            charset = null;
        } finally {
        	// Runs whether or not the lookup threw, so charset is never null or blank past this
        	// point.
        	charset = Utility.blankToStr(charset, "KSC5601");
        }
        String retEncoding = "EUC-KR";
        // Any osCharset other than KSC5601, compared case-sensitively, selects ISO-8859-1. A
        // missing or blank value counts as KSC5601 and gives EUC-KR.
        if(!charset.equals("") && !charset.equals("KSC5601")){
            retEncoding = "ISO-8859-1";
        }
        return retEncoding;
    }

    public static void writeFile (String fileString, String fileName) {
        BufferedWriter out = null;
        try {
            File f = new File(fileName);
            // FileWriter replaces any existing file and uses the platform default charset.
            // Failures are only printed to standard output.
            out = new BufferedWriter(new FileWriter(f));
            out.write(fileString);
            out.close();
        } catch (Exception e) {
            System.out.println("Can't write " + fileName + ".");
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) {}
        }
    }
    
    public static void setProperty(Properties ubiProp, File file, String key, String value) {
        try {
            // The in-memory Properties is updated first and keeps the new value even if the file
            // write fails.
            ubiProp.setProperty(key, value);

            StringBuffer sb = new StringBuffer();

            // The whole file is rewritten from this fixed key list. Keys not listed are dropped
            // from the file, existing comments and order are replaced, and an unset key is written
            // as the text "null".
            sb.append("### UbiGateway Configuration ###").append(Utility.NL);
            sb.append("# Basic Info").append(Utility.NL);
            sb.append("osCharset=" + ubiProp.getProperty("osCharset")).append(Utility.NL);
            sb.append("baseCharset=" + ubiProp.getProperty("baseCharset")).append(Utility.NL);
            sb.append("requestCharset=" + ubiProp.getProperty("requestCharset")).append(Utility.NL);
            sb.append("isDeflater=" + ubiProp.getProperty("isDeflater")).append(Utility.NL);
            sb.append("isUnicode=" + ubiProp.getProperty("isUnicode")).append(Utility.NL);
            sb.append("isBase64=" + ubiProp.getProperty("isBase64")).append(Utility.NL);
            sb.append("utfData=" + ubiProp.getProperty("utfData")).append(Utility.NL);
            sb.append("colDim=" + ubiProp.getProperty("colDim")).append(Utility.NL);
            sb.append("rowDim=" + ubiProp.getProperty("rowDim")).append(Utility.NL);
            sb.append("info=" + ubiProp.getProperty("info")).append(Utility.NL);
            sb.append("admin=" + ubiProp.getProperty("admin")).append(Utility.NL);
            sb.append("adminImgUri=" + ubiProp.getProperty("adminImgUri")).append(Utility.NL).append(Utility.NL);
            sb.append("# Db Info").append(Utility.NL);
            sb.append("connType=" + ubiProp.getProperty("connType")).append(Utility.NL);
            sb.append("dbVendor=" + ubiProp.getProperty("dbVendor")).append(Utility.NL);
            sb.append("dbDriver=" + ubiProp.getProperty("dbDriver")).append(Utility.NL);
            sb.append("dbUrl=" + ubiProp.getProperty("dbUrl")).append(Utility.NL);
            sb.append("dbId=" + ubiProp.getProperty("dbId")).append(Utility.NL);
            sb.append("dbPw=" + ubiProp.getProperty("dbPw")).append(Utility.NL).append(Utility.NL);
            sb.append("# Path Info").append(Utility.NL);
            sb.append("licensePath=" + ubiProp.getProperty("licensePath")).append(Utility.NL);
            sb.append("logPath=" + ubiProp.getProperty("logPath")).append(Utility.NL);
            sb.append("xslPath=" + ubiProp.getProperty("xslPath")).append(Utility.NL);
            sb.append("cachePath=" + ubiProp.getProperty("cachePath")).append(Utility.NL);
            sb.append("schedulePath=" + ubiProp.getProperty("schedulePath")).append(Utility.NL).append(Utility.NL);
            sb.append("# Log Info").append(Utility.NL);
            sb.append("timeZone=" + ubiProp.getProperty("timeZone")).append(Utility.NL);
            sb.append("rowSize=" + ubiProp.getProperty("rowSize")).append(Utility.NL);
            sb.append("backupStyle=" + ubiProp.getProperty("backupStyle")).append(Utility.NL);
            sb.append("backupPattern=" + ubiProp.getProperty("backupPattern")).append(Utility.NL);
            sb.append("backupSize=" + ubiProp.getProperty("backupSize")).append(Utility.NL);
            sb.append("debug=" + ubiProp.getProperty("debug")).append(Utility.NL).append(Utility.NL);
            sb.append("# Drm Info").append(Utility.NL);
            sb.append("drmLoadType=" + ubiProp.getProperty("drmLoadType")).append(Utility.NL);
            sb.append("drmConfigFilePath=" + ubiProp.getProperty("drmConfigFilePath")).append(Utility.NL).append(Utility.NL);
            sb.append("# UbiDaemon Info").append(Utility.NL);
            sb.append("ubidaemonIp=" + ubiProp.getProperty("ubidaemonIp")).append(Utility.NL);
            sb.append("ubidaemonPort=" + ubiProp.getProperty("ubidaemonPort")).append(Utility.NL).append(Utility.NL);
            sb.append("# UbiSchedule Info").append(Utility.NL);
            sb.append("fileUrl=" + ubiProp.getProperty("fileUrl")).append(Utility.NL);
            sb.append("formUrl=" + ubiProp.getProperty("formUrl")).append(Utility.NL);
            sb.append("dataUrl=" + ubiProp.getProperty("dataUrl")).append(Utility.NL);
            sb.append("scheduleUrl=" + ubiProp.getProperty("scheduleUrl")).append(Utility.NL);
            sb.append("email=" + ubiProp.getProperty("email")).append(Utility.NL);
            sb.append("smtp=" + ubiProp.getProperty("smtp")).append(Utility.NL);
            sb.append("status=" + ubiProp.getProperty("status")).append(Utility.NL);

            FileWriter out = null;
            // Backslashes are doubled, as Properties.load reads them as escapes; only values
            // can hold them. A failed write is printed like the other failures.
            try {
                out = new FileWriter(file);
                out.write(Convert.replace(sb.toString(), BSLASH, BSLASH + BSLASH));
                out.close();
            } catch (Exception e) {
                System.out.println(e.toString());
            } finally {
                try { if (out != null) out.close(); } catch (Exception e) {}
            }
            
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
