package com.syroria.report.gateway;

import com.syroria.jdf.supporter.LicenseCheck;
import com.syroria.jdf.util.Convert;
import com.syroria.jdf.util.StrUtil;
import com.syroria.report.gateway.util.UbiLog;
import com.syroria.report.gateway.util.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UbiGateway extends HttpServlet {

	// Constants
	private final int BUFSIZE         = 8192;
	private final String SLASH        = "/";
	private final String BSLASH       = "\\";
	private final String NL           = System.getProperty("line.separator");
	private final String TAB          = "\t";
	private final String EOD          = new String(new char[] {0x03});
	// Jar
	private final String JAR         = "ubigateway.jar";	
	// Property
	private final String PROPERTY     = "ubigateway.property";
	// License
	private final String LICENSE      = "License.xml";
	// Log
	private final String GATEWAY       = "ubigateway.log";
	private final String KEY           = "[KEY]";
	private final String JRFFILE       = "[JRFFILE]";
	private final String RESID         = "[RESID]";
	private final String ARG           = "[ARG]";
	private final String ISMULTIREPORT = "[ISMULTIREPORT]";
	private final String MULTICOUNT    = "[MULTICOUNT]";
	private final String IMAGEID       = "[IMAGEID]";
	private final String DAEMONID      = "[DAEMONID]";

	private final String REPORTTITLE   = "[REPORTTITLE]";
	
	private final String SHEETNAME     = "[SHEETNAME]";
	
	private final String URFTYPE       = "[URFTYPE]";
	private final String EXPORTSEQ     = "[EXPORTSEQ]";
	private final String SESSION       = "[SESSION]";	
	private final String ISEXPORTCHARTIMAGE = "[ISEXPORTCHARTIMAGE]";	
	private final String EXCELADJUSTPAGE = "[EXCELADJUSTPAGE]";
	private final String EXCELEXPORTLINEITEM = "[EXCELEXPORTLINEITEM]";
	private final String EXCELPRINTPAPERSIZE = "[EXCELPRINTPAPERSIZE]";
	private final String EXCELPRINTFITWIDTH  = "[EXCELPRINTFITWIDTH]";
	private final String EXCELPRINTFITHEIGHT = "[EXCELPRINTFITHEIGHT]";
	
	private final String HMLTABLEPROTECT = "[HMLTABLEPROTECT]";
	
	private final String STREAMDATA   = "[STREAMDATA]";
	private final String CLIENTTYPE   = "[CLIENTTYPE]";
	private final String RUNTIMEDATA  = "[RUNTIMEDATA]";
	private final String DATASETINFOS = "[DATASETINFOS]";
	private final String PAGENUM      = "[PAGENUM]";
	private final String ISSTREAMING  = "[ISSTREAMING]";
	private final String ISVOICEYE  = "[ISVOICEYE]";

	private final String FONTELEMENT = "[FONTELEMENT]";

	private final String ISSVG = "[ISSVG]";	
	
	private final String EXPORTTYPE    = "[EXPORTTYPE]";
	private final String EXPORFILENAME = "[EXPORFILENAME]";
	private final String MASTERFILE    = "[MASTERFILE]";
	private final String ISREDBC	      = "[ISREDBC]";
	private final String EXPORTPASSWORD= "[EXPORTPASSWORD]";
	
	private final String DRMDOCNUMBER   = "[DRMDOCNUMBER]";
	private final String DRMDOCNAME	    = "[DRMDOCNAME]";
	private final String DRMPAGENAMES	= "[DRMPAGENAMES]";
	
	private final String CLIENTADDR	  = "[CLIENTADDR]";
	private final String CLIENTAGENT  = "[CLIENTAGENT]";
	
	// Request types
	private final int REQ_UNKNOWN      = -1;	
	private final int REQ_URF          = 0;	
	private final int REQ_URF_PDF      = 2;
	private final int REQ_URF_IMAGE    = 3;
	private final int REQ_EXPORT_IMAGE = 10;
	private final int REQ_EXPORT_PDF   = 11;
	private final int REQ_EXPORT_EXCEL1 = 12;
	private final int REQ_EXPORT_EXCEL2 = 13;
	private final int REQ_EXPORT_RTF   = 14;
	private final int REQ_EXPORT_HWP   = 15;
	private final int REQ_EXPORT_PPTX  = 16;
	private final int REQ_EXPORT_HML   = 17;
	private final int REQ_EXPORT_DOCX  = 18;
	private final int REQ_EXPORT_CELL  = 19;

    private final int REQ_PAGE = 91; // 페이지 번호로 페이지를 구하기 위한 request
	private final int REQ_PAGE_SVG = 92; // SVG 페이지 번호 받기 위한 request 
    private final int REQ_EXPORT_JOB = 93; // Export용 Job작업 요청
    private final int REQ_EXPORT_RESULT = 94; // Export용 결과 파일 요청

    private final int REQ_TOTAL_PAGE = 99; // 전체 페이지수를 구하기 위한 request
    
    private static final String [] TIMEZONELIST = { "GMT-12", "GMT-11", "GMT-10", "GMT-9", "GMT-8", "GMT-7", "GMT-6", "GMT-5", "GMT-4"
			, "GMT-3", "GMT-2", "GMT-1", "GMT+0", "GMT+1", "GMT+2", "GMT+3", "GMT+4", "GMT+5", "GMT+6", "GMT+7", "GMT+8", "GMT+9"
			, "GMT+10", "GMT+11", "GMT+12" };	
    
	// For Direcotry
	private String APP_PATH            = null;
	private String PROPERTY_PATH       = null;
	private String LIBRARY_PATH        = null;
	// Application Version
	private String VERSION             = "2,5,0,0";
	// initParameter
	private String wasType             = null;
	private String wasHostname         = null;
	private String servletName         = null;
	private long lastModifiedTime      = 0;
	// License
	private LicenseCheck lc            = null;
	private boolean validLicense       = false;
	// Log File Writer
	private boolean logExist           = false;
	// Property
	private String osCharset           = null;
	private String baseCharset         = null;
	private String requestCharset      = null;
	private boolean info               = true;
	private String licensePath         = null;
	private String logPath             = null;
	private String timeZone            = null;	
	private int backupSize             = 0;
	private String backupPattern       = null;
	private boolean debug              = false;
	private String backupStyle         = null;
	// UbiDaemon
	private String ubidaemonIp         = null;
	private int ubidaemonPort          = 6996;
	private String ubidaemonId         = "";
	private String ubidaemonUrfType    = "normal";
	private int connectionTime         = 1800000; // 30분 
	//추가접속 Daemon
	private String[] extraDaemonIds       = null;
	private DaemonInfo[] extraDaemonInfos = null;
	
	//Property File 정보 
	private File fProperty = null;
	
	private static long seq = 0;

	public void init() {

		try {
			APP_PATH = getServletContext().getRealPath(SLASH);
		} catch (Exception e){  
		}
		
		if ( Utility.isBlank ( APP_PATH ) ) {
			try {
				APP_PATH = getServletContext().getResource(SLASH).getPath();
			} catch (Exception e){
			}
		}
		
		if ( !Utility.isBlank ( APP_PATH ) ) {
			APP_PATH = Utility.getUbiPath ( APP_PATH );
		}
		else {
			APP_PATH = Utility.blankToStr( APP_PATH );
		}
		
		// Property 경로: init parameter가 없으면 WEB-INF/lib, 상대경로면 APP_PATH 기준
		try {
			PROPERTY_PATH = getServletConfig().getInitParameter("propertyPath");
		}
		catch ( Exception e ) {}
		
		if ( PROPERTY_PATH == null || Utility.isBlank ( PROPERTY_PATH ) ) {
			PROPERTY_PATH = new StringBuffer().append ( APP_PATH ).append(SLASH).append("WEB-INF")
			                                                                    .append(SLASH).append("lib").toString();
		}
		else {
			if ( PROPERTY_PATH.indexOf ( SLASH ) == 0 || PROPERTY_PATH.indexOf ( ":" ) == 1 ) {
			}
			else {
				PROPERTY_PATH = new StringBuffer().append ( APP_PATH ).append ( SLASH ).append ( PROPERTY_PATH ).toString();
			}
		}
		
		if ( !Utility.isBlank ( PROPERTY_PATH ) ) {
			PROPERTY_PATH = Utility.getUbiPath ( PROPERTY_PATH );
		}
		else {
			PROPERTY_PATH = Utility.blankToStr( PROPERTY_PATH );
		}

		try {
			LIBRARY_PATH = getServletConfig().getInitParameter("libraryPath");
		} 
		catch ( Exception e ){}
		
		if ( LIBRARY_PATH == null || Utility.isBlank ( LIBRARY_PATH ) ) {
			LIBRARY_PATH = new StringBuffer().append ( APP_PATH ).append(SLASH).append("WEB-INF")
			                                                                   .append(SLASH).append("lib").toString();
		}
		else {
			if ( LIBRARY_PATH.indexOf ( SLASH ) == 0 || LIBRARY_PATH.indexOf ( ":" ) == 1 ) {
			}
			else {
				LIBRARY_PATH = new StringBuffer().append ( APP_PATH ).append ( SLASH ).append ( LIBRARY_PATH ).toString();
			}
		}
		
		if ( !Utility.isBlank ( LIBRARY_PATH ) ) {
			LIBRARY_PATH = Utility.getUbiPath ( LIBRARY_PATH );
		}
		else {
			LIBRARY_PATH = Utility.blankToStr( LIBRARY_PATH );
		}
		
		try {
			JarFile jar = new JarFile( new StringBuffer().append(LIBRARY_PATH).append(SLASH)
					                                 .append(JAR).toString());
			VERSION = jar.getManifest().getMainAttributes().getValue( "Version" );	
			jar.close();
		} 
		catch (Exception e) {}				
		
		try {
			wasType = getServletContext().getServerInfo();
			wasType = Utility.blankToStr(wasType);
		} 
		catch (Exception e) {}

		try {
			wasHostname = InetAddress.getLocalHost().getHostName();
			wasHostname = Utility.blankToStr( wasHostname );
		} 
		catch (Exception e) {}

		try {
			servletName = getServletConfig().getServletName();
			servletName = Utility.blankToStr(servletName, "UbiGateway");
		} 
		catch (Exception e) {}

		if ( fProperty == null ) {
			fProperty = new File( new StringBuffer().append(PROPERTY_PATH).append(SLASH)
					                                 .append(PROPERTY).toString() );
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String errorMsg = null;
		StringBuffer logBuffer = new StringBuffer();
		StringBuffer accessBuffer = new StringBuffer();
		
		loadProperty(logBuffer);		
		initLog(logBuffer);
		
		request.setCharacterEncoding("UTF-8");
		
		int reqType = REQ_UNKNOWN;
		String reqTypeParam = request.getParameter("reqtype");
		int pageNum = -1;
		
        if ( reqTypeParam != null ) {
            // reqType 는 reqType, PageNumber
            String [] reqTypeParts = reqTypeParam.split("#");
            try {
                reqType = Integer.parseInt( Utility.blankToStr( reqTypeParts[0] ) );
            } catch (Exception e) {
            }
            //페이지 요청인데 페이지 번호를 읽지 못하면 오류
            if ( reqType == REQ_PAGE ) {
                try {
                    pageNum = Integer.parseInt( Utility.blankToStr( reqTypeParts[1] ) );
                } catch ( Exception e ) {
                }
                if ( pageNum == -1 ) {
                    String invalidPageMsg = "ER0091#Invalid Page Number.";
                    PrintWriter out = new PrintWriter (new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

                    try {
                        out.print( invalidPageMsg );
                    } catch ( Exception e ) {
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                                out = null;
                            } catch (Exception e) {
                                out = null;
                            }
                        }
                    }
                    
                    return;
                }
            }
        }
        if ( reqType != REQ_URF && reqType != REQ_URF_PDF && reqType != REQ_URF_IMAGE
        	 && reqType != REQ_EXPORT_IMAGE && reqType != REQ_EXPORT_PDF
        	 && reqType != REQ_EXPORT_EXCEL1 && reqType != REQ_EXPORT_EXCEL2
        	 && reqType != REQ_EXPORT_RTF && reqType != REQ_EXPORT_HWP
        	 && reqType != REQ_EXPORT_HML && reqType != REQ_EXPORT_PPTX 
             && reqType != REQ_EXPORT_DOCX && reqType != REQ_EXPORT_CELL
             && reqType != REQ_PAGE
             && reqType != REQ_EXPORT_JOB
             && reqType != REQ_EXPORT_RESULT
             && reqType != REQ_PAGE_SVG
             && reqType != REQ_TOTAL_PAGE) { 
        	reqType = REQ_UNKNOWN;        	 
        }
    	        
		if ( validLicense == false ) {
			checkLicense( logBuffer );
			
			//검색된 License가 UbiGateway용이 아닌경우
			if ( this.validLicense && 
				 Utility.blankToStr( lc.product ).equals("UbiGateway") == false ) {
				this.validLicense = false;
			}
		}
		
		if ( reqType != REQ_UNKNOWN && this.validLicense == false )	{			
			if ( lc != null ) {
				if ( Utility.blankToStr( lc.product ).equals("UbiGateway") == false ) {
					errorMsg = "ER0106#Invalid License.";
				}
				else {
					errorMsg = Utility.blankToStr( lc.errorMessage );
				}
				
				// Reset license object.
				lc = null;
			}
			else {
				// License not found
				errorMsg = "ER0101#License not found.";
			}
		}

		if ( reqType == REQ_UNKNOWN ) {
			response.setContentType("text/html; charset=UTF-8");
			PrintWriter out = new PrintWriter(new OutputStreamWriter(response
					.getOutputStream(), "UTF-8"));
			try {
				out.print(servletInfo(logBuffer));
			} catch (Exception e) {
			} finally {
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (Exception e) {
						out = null;
					}
				}
			}
		} else {
			// Invalid License.
			if (validLicense == false) {
				response.setContentType("text/html; charset=UTF-8");
				PrintWriter out = new PrintWriter(new OutputStreamWriter(
						response.getOutputStream(), "UTF-8"));
				try {
					out.print(errorMsg);
				} catch (Exception e) {
				} finally {
					if (out != null) {
						try {
							out.close();
							out = null;
						} catch (Exception e) {
							out = null;
						}
					}
				}
			} else {
				String reqSubType = Utility.blankToStr(request.getParameter("reqsubtype"));
				String resId    = Utility.blankToStr( request.getParameter( "resid" ) );
				String key      = Utility.blankToStr( request.getParameter( "key" ) );
				String jrfFile  = Utility.blankToStr( request.getParameter( "jrffile" ) );
				String arg      = Utility.blankToStr( request.getParameter( "arg" ) );
				String imageId  = Utility.blankToStr( request.getParameter( "imageid" ) );
				String daemonId = Utility.blankToStr( request.getParameter( "daemonid" ) );
				String isMultiReport = Utility.blankToStr( request.getParameter( "ismultireport" ) );
				String multiCount    = Utility.blankToStr( request.getParameter( "multicount" ) );
				
				String reportTitle = URLDecoder.decode(Utility.blankToStr( request.getParameter( "reporttitle" ) ),"UTF-8");
				
				String sheetName = URLDecoder.decode(Utility.blankToStr( request.getParameter( "sheetname" ) ),"UTF-8");
				
				String isExportChartImage = Utility.blankToStr( request.getParameter( "isexportchartimage" ) );
				
				String fileCookieNo  = Utility.blankToStr( request.getParameter( "filecookieno" ) );
				
				String clientType   = Utility.blankToStr( request.getParameter( "clienttype" ) );
				String runtimeData  = Utility.blankToStr( request.getParameter( "runtimedata" ) );
				String datasetInfos = Utility.blankToStr( request.getParameter( "datasetinfos" ) );
				String streamData   = Utility.blankToStr( request.getParameter( "streamdata" ) );
				
				String excelAdjustPage     = Utility.blankToStr( request.getParameter( "exceladjustpage" ) );
				String excelPrintPaperSize = Utility.blankToStr( request.getParameter( "excelprintpapersize" ) );
				String excelPrintFitWidth  = Utility.blankToStr( request.getParameter( "excelprintfitwidth" ) );
				String excelPrintFitHeight = Utility.blankToStr( request.getParameter( "excelprintfitheight" ) );
				String excelExportLineItem = Utility.blankToStr( request.getParameter( "excelExportLineItem" ) );
				String hmlTableProtect     = Utility.blankToStr( request.getParameter( "hmlTableProtect" ) );
				String fontElement         = Utility.blankToStr( request.getParameter( "fontElement" ) );
				String isStreaming         = Utility.blankToStr( request.getParameter( "isStreaming" ) );
				String isVoiceEye          = Utility.blankToStr( request.getParameter( "isvoiceye" ) );
				String isSvg               = Utility.blankToStr( request.getParameter( "issvg" ) );
				
				String exportFileName = Utility.blankToStr( request.getParameter( "exportfilename" ) );
				String masterFileName = Utility.blankToStr( request.getParameter( "masterfilename" ) );
				String isRedBc        = Utility.blankToStr( request.getParameter( "isredbc" ) );
				String password       = Utility.blankToStr( request.getParameter( "password" ) );
				
				String drmDocNumber = Utility.blankToStr( request.getParameter( "drmdocnumber" ) );
				String drmDocName   = Utility.blankToStr( request.getParameter( "drmdocname" ) );
				String drmPageNames = Utility.blankToStr( request.getParameter( "drmpagenames" ) );

				String exportSeq = "";
				if ( reqType == REQ_URF ) {
					exportSeq = Utility.blankToStr( request.getParameter( "exportseq" ), new StringBuffer().append("").append(getSequence()).toString() );
				}
				else {
					exportSeq = Utility.blankToStr( request.getParameter( "exportseq" ) );
				}
				
				String isEncrypt = Utility.blankToStr( request.getParameter( "isencrypt" ), "false" );

				try {
					if ( !"".equals( streamData ) ) {
						streamData = URLDecoder.decode( streamData, "UTF-8" );
					}
				
					if ( isEncrypt != null && isEncrypt.equals("true") ) {
						arg = StrUtil.decrypt( arg );
					
						streamData = StrUtil.decrypt( streamData );
					}
				} catch (Exception e) {
					errorMsg = "ER0110#Argument Encrypt error.";
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Msg : ").append(
											e.getMessage()).toString());
					logBuffer
							.append(NL)
							.append(
									"--------------------------------------------------------------------------------");
				}
				
				// runtime 변수가 \u001F\u0003 구분자로 넘어오는 경우 \u001F로 바꾼다
				if(!"".equals(runtimeData)){
					if(runtimeData.indexOf("\u001F\u0003") !=-1){
						runtimeData = runtimeData.replaceAll("\u001F\u0003", "\u001F");
					}
				}
				if("nexacro".equalsIgnoreCase(clientType)){
					if(!"".equals(streamData)){
						if(streamData.indexOf("\u001F\u0003") != -1){
							streamData = streamData.replaceAll("\u001F\u0003", "\u001F");
						}
					}
				}
				accessBuffer.append( new StringBuffer().append(Utility.getDate(
						timeZone)).append(TAB).toString());
				accessBuffer.append( new StringBuffer().append(Utility.getTime(
						timeZone)).append(TAB).toString());
				accessBuffer.append( new StringBuffer().append(servletName)
						.append(TAB).toString());
				accessBuffer.append( new StringBuffer().append(request
						.getRemoteAddr()).append(TAB).toString());
				
				String fileName = Convert.replace(Utility.blankToStr(jrfFile), BSLASH, SLASH);
				if ( fileName.indexOf(SLASH) != -1 ) {
					fileName = fileName.substring(fileName.lastIndexOf(SLASH) + 1);
				}
				accessBuffer.append ( new StringBuffer().append(fileName).append(TAB).toString() );
				
				// Debug
				if (this.debug == true) {
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append(
									"][REQUEST INFO]").toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Type : ").append(
											Utility.getReqTypeName( reqType ) )
									.toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Resource id : ")
									.append(resId).toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Key : ").append(
											key).toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Jrf file : ").append(
											jrfFile).toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Arg : ").append(arg)
									.toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Image id : ").append(
											imageId).toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Encrypt : ").append(
											isEncrypt).toString());
					
					if ( !daemonId.equals ( "" ) ) {
						logBuffer.append(NL).append(
								new StringBuffer().append("[I][").append(
										servletName).append("][").append(
										Utility.getDateTime(timeZone)).append("]")
										.append(TAB).append("- Daemon id : ").append(
												daemonId).toString());
					}
					if ( !reportTitle.equals ( "" ) ) {
						logBuffer.append(NL).append(
								new StringBuffer().append("[I][").append(
										servletName).append("][").append(
										Utility.getDateTime(timeZone)).append("]")
										.append(TAB).append("- Report Title : ").append(
												reportTitle).toString());
					}
					logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
					
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- ClientType   : >>").append(clientType).append("<<").toString());
					
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Runtimedata  : >>").append(runtimeData).append("<<").toString());
					
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Datasetinfos : >>").append(datasetInfos).append("<<").toString());
					
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- StreamData   : >>").append(streamData).append("<<").toString());

					logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
				}

				// 리포트 타이틀값이 있으면 Export 파일명으로 사용
				String tmp_ReportName = "";
				if ( !reportTitle.equals ( "" ) ) {
					tmp_ReportName = reportTitle;
				} else {
					tmp_ReportName = jrfFile.lastIndexOf(".") != -1 ? jrfFile.substring(0, jrfFile.lastIndexOf(".")) : jrfFile;
				}
				
				String reportName = URLEncoder.encode( tmp_ReportName , "UTF-8");	
				
				response.setHeader("Access-Control-Allow-Origin", "*"); 
				
				if ( reqType == REQ_URF ) {
					response.setContentType("text/xml; charset=UTF-8");
					
					if ( this.ubidaemonUrfType.equals ( "gzip" ) ) {
						response.setHeader("Content-Encoding", "gzip");
					}					
				}
                else if ( reqType == REQ_PAGE ) {
                    response.setContentType("text/xml; charset=UTF-8");
                    
                    if ( this.ubidaemonUrfType.equals ( "gzip" ) ) {
                        response.setHeader("Content-Encoding", "gzip");
                    }                   
                }
                else if ( reqType == REQ_URF_PDF ) {
					response.setContentType("application/pdf");
				}
				else if (reqType == REQ_URF_IMAGE || reqType == REQ_EXPORT_IMAGE) {
					response.setContentType("image/gif");
				}
				else if (reqType == REQ_EXPORT_PDF || reqType == REQ_EXPORT_RTF || reqType == REQ_EXPORT_HWP
						|| reqType == REQ_EXPORT_HML || reqType == REQ_EXPORT_PPTX || reqType == REQ_EXPORT_DOCX
						|| reqType == REQ_EXPORT_EXCEL1 || reqType == REQ_EXPORT_EXCEL2 || reqType == REQ_EXPORT_CELL) {
					setCharacterEncoding(response, "UTF-8");
					
					response.setContentType("application/octet-stream");

					if (reqType == REQ_EXPORT_PDF) {
						response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".pdf").append("\";").toString());
					} else if (reqType == REQ_EXPORT_RTF) {
						response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".rtf").append("\";").toString());
						
					} else if (reqType == REQ_EXPORT_HWP) {
						response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".hwp").append("\";").toString());
						
					} else if (reqType == REQ_EXPORT_HML) {
						response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".hml").append("\";").toString());
					} 
					else if (reqType == REQ_EXPORT_PPTX) {
						response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".pptx").append("\";").toString());
					}
					else if (reqType == REQ_EXPORT_DOCX) {
						response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".docx").append("\";").toString());
					}
					// Excel and CellGrid export
					else {
						if ( reqType == REQ_EXPORT_CELL ) {
							reqType = REQ_EXPORT_EXCEL1;
							
							response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".cell").append("\";").toString());	
						}
						else
						{
							response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(reportName).append(".xls").append("\";").toString());	
						}
					}
				}
				// Export용 결과 파일 요청
				else if (reqType == REQ_EXPORT_RESULT) {
					String dataExtension = exportFileName.substring( exportFileName.lastIndexOf('.') );
					String downloadFileName = exportFileName;
					if ("19".equals(reqSubType)){
						dataExtension = ".cell";
					}
					if ( !reportTitle.equals ( "" ) ) {
						downloadFileName = new StringBuffer().append (reportTitle).append (dataExtension).toString ();
					}
					else if (".cell".equals(dataExtension)) {
						int index = exportFileName.lastIndexOf('.');
						downloadFileName= new StringBuffer().append( exportFileName.substring( 0, index) ).append( dataExtension).toString();
					}						
					
					String exportFileNameToDown = URLEncoder.encode( downloadFileName , "UTF-8");  
					setCharacterEncoding(response, "UTF-8");
					
					response.setContentType("application/octet-stream");
					response.setHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(exportFileNameToDown).append("\";").toString());
				}
                
				response.addCookie(new Cookie("filecookieno", fileCookieNo));

				Socket socket = null;
				boolean defaultDaemon = false;
				try {					
					if ( !daemonId.equals ( "" ) ) {
					    defaultDaemon = true;
						if ( !daemonId.equals ( ubidaemonId ) ) {
							int matchDaemon = -1;
							for ( int i = 0; i < extraDaemonIds.length; i++ ) {
								if ( extraDaemonIds[i].equals ( daemonId ) ) {
									matchDaemon = i;
									break;
								}
								
							}
							if ( matchDaemon >= 0 ) {
								socket = new Socket( extraDaemonInfos[matchDaemon].ip, extraDaemonInfos[matchDaemon].port);
								
								if (this.debug == true) {
									logBuffer.append(NL).append(
											new StringBuffer().append("[I][").append(
													servletName).append("][").append(
													Utility.getDateTime(timeZone)).append("]")
													.append(TAB).append("[Connect Daemon Info] : ").append(
															daemonId).append( "(" ).append ( extraDaemonInfos[matchDaemon].ip ).append(",").append ( extraDaemonInfos[matchDaemon].port ).append(")").toString());	
								}
							}
							else {
								errorMsg = "ER0109#UbiDaemon connect error.";
							}
							
						}
						else {
							socket = new Socket(this.ubidaemonIp, this.ubidaemonPort);
							
							if (this.debug == true) {
								logBuffer.append(NL).append(
										new StringBuffer().append("[I][").append(
												servletName).append("][").append(
												Utility.getDateTime(timeZone)).append("]")
												.append(TAB).append("[Connect Daemon Info] : ").append(
														daemonId).append( "(" ).append ( this.ubidaemonIp ).append(",").append ( this.ubidaemonPort ).append(")").toString());	
							}
						}
					}
					else {
						daemonId = ubidaemonId;
						socket = new Socket(this.ubidaemonIp, this.ubidaemonPort);
					}
				} catch (Exception e) {
					errorMsg = "ER0109#UbiDaemon connect error.";
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append(
									"][UBIDAEMON CONNECT]").toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Ip : ").append(
											ubidaemonIp).toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Port : ").append(
											ubidaemonPort).toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(
									servletName).append("][").append(
									Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- Msg : ").append(
											e.getMessage()).toString());
					logBuffer
							.append(NL)
							.append(
									"--------------------------------------------------------------------------------");
				}															
				// 기본 Daemon 접속 실패 시 추가 Daemon으로 접속 시도
				if ( defaultDaemon == false && socket == null && extraDaemonInfos != null && extraDaemonInfos.length > 0 ) {
					for ( int i = 0; i < extraDaemonInfos.length; i++ ) {							
						try {
							if ( i < extraDaemonInfos.length ) {
								DaemonInfo extraDaemon = extraDaemonInfos[i];								
								
								if (this.debug == true) {
									logBuffer.append(NL).append(
											new StringBuffer().append("[I][").append(
													this.servletName).append("][").append(
															Utility.getDateTime(timeZone)).append("][UBIDAEMON CONNECT ANOTHER IP]").toString());
									logBuffer.append(NL).append(
											new StringBuffer().append("[I][").append(
													servletName).append("][").append(
															Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Ip : ").append(extraDaemon.ip).toString());
									logBuffer.append(NL).append(
											new StringBuffer().append("[I][").append(
													servletName).append("][").append(
													Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Port : ").append(extraDaemon.port).toString());								
								}
								
								socket = new Socket(extraDaemon.ip, extraDaemon.port);															

								if ( socket != null ) {
									daemonId = extraDaemonIds[i];

									if (this.debug == true) {
										logBuffer
										.append(NL)
										.append(
												"--------------------------------------------------------------------------------");
									}
									break;
								}
							}
							else {
								break;
							}
						} catch (Exception e) {
							errorMsg = "ER0109#UbiDaemon connect error.";
							logBuffer.append(NL).append(
									new StringBuffer().append("[E][").append(
											this.servletName).append("][").append(
													Utility.getDateTime(timeZone)).append("]").append(TAB).append("- Msg : ").append(e.getMessage()).toString());
							logBuffer.append(NL).append("--------------------------------------------------------------------------------");						
						}
					}
				}
				if ( socket != null) {					
					// String 타입의 세션 속성만 전달
					String sessionDump = "";
					HttpSession session = request.getSession(false);
					Enumeration enu;
					String sessionTemp = "";
					if ( session != null) {				
						enu = session.getAttributeNames();				
						while (enu.hasMoreElements()) {
							sessionTemp = (String) enu.nextElement();
								if (session.getAttribute(sessionTemp).getClass() == classForName("java.lang.String")){				
									sessionDump += sessionTemp+"^t"+session.getAttribute(sessionTemp).toString()+"^t"+"^n";
								}												
						}
					}								

					String clientAddr = request.getRemoteAddr();
					String userAgent = request.getHeader("User-Agent");
														
				    StringBuffer daemonRequest = new StringBuffer();					
					
					daemonRequest.append(new StringBuffer().append("[").append(reqType).append("]").toString());
					daemonRequest.append(new StringBuffer().append(RESID).append(resId).toString());
					daemonRequest.append(new StringBuffer().append(KEY).append(key).toString());
					daemonRequest.append(new StringBuffer().append(JRFFILE).append(jrfFile).toString());
					daemonRequest.append(new StringBuffer().append(ARG).append(arg).toString());				
					daemonRequest.append(new StringBuffer().append(IMAGEID).append(imageId).toString());
					
					daemonRequest.append(new StringBuffer().append(DAEMONID).append(daemonId).toString());
					daemonRequest.append(new StringBuffer().append(URFTYPE).append(this.ubidaemonUrfType).toString());
					daemonRequest.append(new StringBuffer().append(ISMULTIREPORT).append(isMultiReport).toString());
					daemonRequest.append(new StringBuffer().append(MULTICOUNT).append(multiCount).toString());
					daemonRequest.append(new StringBuffer().append(EXPORTSEQ).append(exportSeq).toString());
					
					daemonRequest.append(new StringBuffer().append(ISEXPORTCHARTIMAGE).append(isExportChartImage).toString());					
					
					daemonRequest.append(new StringBuffer().append(EXCELADJUSTPAGE).append(excelAdjustPage).toString());
					
					daemonRequest.append(new StringBuffer().append(EXCELEXPORTLINEITEM).append(excelExportLineItem).toString());
					daemonRequest.append(new StringBuffer().append(EXCELPRINTPAPERSIZE).append(excelPrintPaperSize).toString());
					daemonRequest.append(new StringBuffer().append(EXCELPRINTFITWIDTH).append(excelPrintFitWidth).toString());
					daemonRequest.append(new StringBuffer().append(EXCELPRINTFITHEIGHT).append(excelPrintFitHeight).toString());
					
					daemonRequest.append(new StringBuffer().append(HMLTABLEPROTECT).append(hmlTableProtect).toString());
					
					daemonRequest.append(new StringBuffer().append(FONTELEMENT).append(fontElement).toString());

					daemonRequest.append(new StringBuffer().append(SESSION).append(sessionDump).toString());
					daemonRequest.append(new StringBuffer().append(STREAMDATA)  .append(streamData ).toString());
					daemonRequest.append(new StringBuffer().append(PAGENUM)     .append(pageNum    ).toString());					
					daemonRequest.append(new StringBuffer().append(ISSTREAMING) .append(isStreaming).toString());
					daemonRequest.append(new StringBuffer().append(ISVOICEYE).append(isVoiceEye).toString());
					
					daemonRequest.append(new StringBuffer().append(ISSVG).append(isSvg).toString());
					
					if ( !reportTitle.equals ( "" ) ) {
						daemonRequest.append(new StringBuffer().append(REPORTTITLE).append(reportTitle).toString());
					}
					if ( !sheetName.equals ( "" ) ) {
						daemonRequest.append(new StringBuffer().append(SHEETNAME).append(sheetName).toString());
					}
					daemonRequest.append(new StringBuffer().append(CLIENTTYPE)  .append(clientType ).toString());
					daemonRequest.append(new StringBuffer().append(RUNTIMEDATA) .append(runtimeData).toString());
					daemonRequest.append(new StringBuffer().append(DATASETINFOS).append(datasetInfos).toString());
					
					daemonRequest.append(new StringBuffer().append(EXPORTTYPE).append(reqSubType).toString());
					daemonRequest.append(new StringBuffer().append(EXPORFILENAME).append(exportFileName).toString());
					daemonRequest.append(new StringBuffer().append(MASTERFILE).append(masterFileName).toString());
					daemonRequest.append(new StringBuffer().append(ISREDBC).append(isRedBc).toString());
					daemonRequest.append(new StringBuffer().append(EXPORTPASSWORD).append(password).toString());
					
					daemonRequest.append(new StringBuffer().append(DRMDOCNUMBER).append(drmDocNumber).toString());
					daemonRequest.append(new StringBuffer().append(DRMDOCNAME).append(drmDocName).toString());
					daemonRequest.append(new StringBuffer().append(DRMPAGENAMES).append(drmPageNames).toString());

					daemonRequest.append(new StringBuffer().append(CLIENTADDR)  .append(clientAddr ).toString());
					daemonRequest.append(new StringBuffer().append(CLIENTAGENT)  .append(userAgent ).toString());
					daemonRequest.append(EOD);
					
					if ( "true".equals ( isSvg ) && ( reqType == REQ_URF || reqType == REQ_PAGE_SVG ) ) {
						response.setContentType("image/svg+xml");
					}
					
					ServletOutputStream out = response.getOutputStream();
					try {				
						logBuffer.append( sendRequest( socket, daemonRequest ) );
						response.setHeader("exportseq", exportSeq);						
						logBuffer.append( sendResponse( socket, out, reqType, response ) );						
					} catch (Exception e) {} finally {
						if ( socket != null ) {
							try {
								socket.close();
								socket = null;
							} catch (Exception e) {
								socket = null;
							}
						}
						if ( out != null ) {
							try {
								out.close();
								out = null;
							} catch (Exception e) {
								out = null;
							}
						}
					}
				}
				else {
					response.setContentType("text/html; charset=UTF-8");
					PrintWriter out = new PrintWriter (new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
					try {
						if ( this.ubidaemonUrfType.equals ( "gzip" ) ) {
							response.setHeader( "Content-Encoding", "" );
						}
						
						out.print( errorMsg );
					} catch (Exception e) {
					} finally {
						if (out != null) {
							try {
								out.close();
								out = null;
							} catch (Exception e) {
								out = null;
							}
						}
					}					
				}
			}

			if (logBuffer.length() > 0) {
				if (this.logExist == true) {
					UbiLog.gatewayInfo(logBuffer.append(NL).toString());
				} else {
					System.out.print(logBuffer.append(NL).toString());
				}
			}

			if (accessBuffer.length() > 0 && this.logExist == true) {
				UbiLog.accessInfo(accessBuffer.toString());
			}
		}
	}

	private void setCharacterEncoding(HttpServletResponse response,String encoding) {
		response.setCharacterEncoding(encoding);
	}
	
	/**
	 * Send a request to the connected UbiDaemon.
	 * 
	 * @param socket connected UbiDaemon socket.
	 * @param request request.
	 * @return log message.
	 */
	private String sendRequest(Socket socket, StringBuffer request) {
		StringBuffer logBuffer = new StringBuffer();
		BufferedWriter os = null;

		try {
			os = new BufferedWriter(new OutputStreamWriter(socket
					.getOutputStream(), "UTF-8"));
			os.write(request.toString());
			os.flush();
			if (this.debug == true) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[I][").append(this.servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append(
										"][SEND REQUEST]").toString());
				logBuffer.append(NL).append("--------------------------------------------------------------------------------");
			}
		} catch (Exception e) {
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(this.servletName)
							.append("][").append(
									Utility.getDateTime(timeZone)).append(
									"][SEND REQUEST]").toString());
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(this.servletName)
							.append("][").append(
									Utility.getDateTime(timeZone)).append("]")
							.append(TAB).append("- Msg : ").append(
									e.getMessage()).toString());
			logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
		}

		return logBuffer.toString();
	}

	private String sendResponse(Socket socket, ServletOutputStream outputStream, int reqType, HttpServletResponse response) {
		StringBuffer logBuffer = new StringBuffer();

		if (reqType == REQ_URF) {
			BufferedReader in = null;
			BufferedWriter out = null;
			BufferedInputStream in2 = null;
			BufferedOutputStream out2 = null;
			try {
				socket.setSoTimeout(connectionTime);
				
				if ( this.ubidaemonUrfType.equals ( "gzip" ) ) {		
					int bytesRead = 0;
					byte[] buf = null;
					
					in2 = new BufferedInputStream(socket.getInputStream());
					out2 = new BufferedOutputStream( outputStream );
												        
					while ((bytesRead = in2.read(buf = new byte[BUFSIZE], 0, BUFSIZE)) != -1) {
						out2.write(buf, 0, bytesRead);
					}
				}
				else {
					int bytesRead = 0;
					char[] cbuf = null;
							      			
					in = new BufferedReader(new InputStreamReader(socket
								.getInputStream(), "UTF-8"));
					out = new BufferedWriter(new OutputStreamWriter(
								outputStream, "UTF-8"));
													        
					while ((bytesRead = in.read(cbuf = new char[BUFSIZE], 0,
								BUFSIZE)) != -1) {
						out.write(cbuf, 0, bytesRead);
					}
				}

				if (this.debug == true) {
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									this.servletName).append("][").append(
											Utility.getDateTime(timeZone)).append(
													"][SEND RESPONSE]").toString());
					logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
				}
			} catch (Exception e) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(this.servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append(
										"][SEND RESPONSE]").toString());
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(this.servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append("]")
								.append(TAB).append("- Msg : ").append(
										e.getMessage()).toString());
				logBuffer
						.append(NL)
						.append(
								"--------------------------------------------------------------------------------");
			} finally {
				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (Exception e) {
						in = null;
					}
				}
				if (out != null) {
					try {	
						
						out.close();
						out = null;
						
					} catch (Exception e) {
						out = null;
					}
				}
				
				
				if ( in2 != null ) {
					try {
						in2.close();
						in2 = null;
					} catch (Exception e) {
						in2 = null;
					}
				}
				
				if ( out2 != null ) {
					try {
						out2.close();
						out2 = null;
					} catch (Exception e) {
						out2 = null;
					}
				}
			}
		} else if (reqType == REQ_URF_PDF || reqType == REQ_URF_IMAGE || reqType == REQ_EXPORT_IMAGE) {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				socket.setSoTimeout(connectionTime);

				int bytesRead = 0;				
				in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(outputStream);

				if (reqType == REQ_URF_PDF) {
						byte[] urf = new byte[4];
						in.read(urf, 0, 4);

						if (new String(urf).equals("%PDF")) {
							out.write(urf, 0, 4);
						} else {							
							// PDF 헤더가 아니면 앞의 4바이트는 컨텐츠 길이
							response.setContentLength( ByteBuffer.wrap( urf ).getInt() );
						}
				} 
				else if ( reqType == REQ_URF_IMAGE ) {
					byte[] urf = new byte[6];
					in.read(urf, 0, 6);

					if (new String(urf).equals("%IMAGE")) {
						byte[] buf = new byte[4];
						in.read(buf, 0, 4);
						response.setContentLength( ByteBuffer.wrap( buf ).getInt() );
					} else {
						out.write(urf, 0, 6);
					}
				}

				byte[] buf;
				while ((bytesRead = in.read(buf = new byte[BUFSIZE], 0,
						BUFSIZE)) != -1) {
					out.write(buf, 0, bytesRead);
				}

				if (this.debug == true) {
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									this.servletName).append("][").append(
											Utility.getDateTime(timeZone)).append(
													"][SEND RESPONSE]").toString());
					logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
				}
			} catch (Exception e) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(
								this.servletName).append("][").append(
								Utility.getDateTime(timeZone)).append(
										"][SEND RESPONSE]").toString());
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(
								this.servletName).append("][").append(
								Utility.getDateTime(timeZone)).append("]")
								.append(TAB).append("- Msg : ").append(
										e.getMessage()).toString());
				logBuffer
						.append(NL)
						.append(
								"--------------------------------------------------------------------------------");

			} finally {
				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (Exception e) {
						in = null;
					}
				}
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (Exception e) {
						out = null;
					}
				}
			}
		} else {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				socket.setSoTimeout(connectionTime);

				int bytesRead = 0;				
				in = new BufferedInputStream(socket.getInputStream());                
				out = new BufferedOutputStream(outputStream);

				byte[] buf;
				while ((bytesRead = in.read(buf = new byte[BUFSIZE], 0,
						BUFSIZE)) != -1) {
					out.write(buf, 0, bytesRead);
					
					if ( reqType == REQ_EXPORT_JOB || reqType == REQ_TOTAL_PAGE ) {
                        out.flush();
                    }
				}

				if (this.debug == true) {
					logBuffer.append(NL).append(
							new StringBuffer().append("[I][").append(
									this.servletName).append("][").append(
									Utility.getDateTime(timeZone)).append(
											"][SEND RESPONSE]").toString());
					logBuffer
							.append(NL)
							.append(
									"--------------------------------------------------------------------------------");
				}
			} catch (Exception e) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(this.servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append(
										"][SEND RESPONSE]").toString());
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(this.servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append("]")
								.append(TAB).append("- Msg : ").append(
										e.getMessage()).toString());
				logBuffer
						.append(NL)
						.append(
								"--------------------------------------------------------------------------------");
			} finally {
				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (Exception e) {
						in = null;
					}
				}
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (Exception e) {
						out = null;
					}
				}
			}
		}

		return logBuffer.toString();
	}

	/**
	 * Load properties from property file.
	 * 
	 * @param logBuffer
	 */
	private void loadProperty(StringBuffer logBuffer) {
		if ( Utility.isBlank ( PROPERTY_PATH ) ) {
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(servletName)
							.append("][").append(Utility.getDateTime(timeZone))
							.append("][LOAD PROPERTY FILE]").toString());
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(servletName)
							.append("][").append(Utility.getDateTime(timeZone))
							.append("]").append(TAB).append(
									"- Property file path is unknown.")
							.toString());
			logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
		}
		else {
			// 프로퍼티 파일이 없을 경우 파일을 생성
			if (fProperty.exists() == false) {
				createPropertyFile(logBuffer);
			}
			
			if (fProperty.exists() == false) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append(
										"][LOAD PROPERTY FILE]").toString());
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(servletName)
								.append("][").append(
										Utility.getDateTime(timeZone)).append(
										"]").append(TAB).append(
										"Property file not found.").toString());
				logBuffer
						.append(NL)
						.append(
								"--------------------------------------------------------------------------------");
			}
			else {
				Properties properties = new Properties();
				FileInputStream fis = null;
				
				try {
					fis = new FileInputStream( fProperty );
					properties.load( fis );
				} catch (Exception e) {
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(servletName)
									.append("][").append(
											Utility.getDateTime(timeZone)).append(
											"][LOAD PROPERTY FILE]").toString());
					logBuffer.append(NL).append(
							new StringBuffer().append("[E][").append(servletName)
									.append("][").append(
											Utility.getDateTime(timeZone)).append("]")
									.append(TAB).append("- ").append(
											e.getMessage()).toString());
					logBuffer
							.append(NL)
							.append(
									"--------------------------------------------------------------------------------");
				} finally {
					if ( fis != null ) {
						try {
							fis.close();
							fis = null;
						} catch (Exception e) {
							fis = null;
						}
					}
				}
				
				if ( properties.isEmpty() == false ) {
					try {
						osCharset = properties.getProperty("osCharset", "KSC5601");
					} 
					catch ( Exception e ) {
						osCharset = null;
					}
					finally {
						osCharset = Utility.blankToStr ( osCharset, "KSC5601" );
					}
	
					try {
						baseCharset = properties.getProperty( "baseCharset", "US7ASCII" );
					} 
					catch (Exception e) {
						baseCharset = null;
					}
					finally {
						baseCharset = Utility.blankToStr ( baseCharset, "US7ASCII" );
					}
	
					try
					{
						requestCharset = properties.getProperty( "requestCharset" );
					} 
					catch (Exception e) {
						requestCharset = null;
					}
					finally {
						requestCharset = Utility.blankToStr ( requestCharset );
					}
	
					try {
						info = properties.getProperty("info").equalsIgnoreCase("true");
					} 
					catch (Exception e) {
						info = true;
					}
	
					try {
						licensePath = StrUtil.convertCharSet ( properties.getProperty( "licensePath" ), "ISO-8859-1", osCharset );
					} 
					catch (Exception e) {
						licensePath = null;
					}
					finally {
						if ( Utility.isBlank ( licensePath ) && !Utility.isBlank( APP_PATH ) ) {
							licensePath = new StringBuffer().append(APP_PATH).append(SLASH)
													.append("ubireport").append(SLASH).append("license").toString();
						}
	
						if ( !Utility.isBlank ( licensePath ) ) {
							licensePath = Utility.getUbiPath ( licensePath );
						}
					}
	
					try {
						logPath = StrUtil.convertCharSet ( properties.getProperty( "logPath" ), "ISO-8859-1", osCharset );
					} 
					catch (Exception e) {
						logPath = null;
					}
					finally {
						if ( Utility.isBlank ( logPath ) && !Utility.isBlank( APP_PATH ) ) {
							logPath = new StringBuffer().append(APP_PATH).append(SLASH)
																.append("ubireport").append(SLASH).append("log").toString();
						}
	
						if ( !Utility.isBlank ( logPath ) ) {
							logPath = Utility.getUbiPath ( logPath );
						}
					}
							
					try {
						timeZone = properties.getProperty( "timeZone" );
					} 
					catch (Exception e) {
						timeZone = null;
					}	
					finally {
						if (timeZone != null && !timeZone.equals("") ) {
							timeZone = Utility.blankToStr( timeZone, "GMT+9" );
							boolean tz = false;
							
							for ( int i = 0; i < TIMEZONELIST.length; i++ ) {
								if ( timeZone.equalsIgnoreCase ( TIMEZONELIST[i] ) ) {
									timeZone = TIMEZONELIST[i];
									tz = true;
									break;
								}
							}
							
							if ( tz == false ) {
								timeZone = "GMT+9";
							}
						}
						else {
							timeZone = "GMT+9";
						}
					}					

					try 
					{
						this.backupStyle = properties.getProperty( "backupStyle" );
					} 
					catch (Exception e) {
						this.backupStyle = null;
					}
					finally {
						if ( this.backupStyle != null && !this.backupStyle.equals("") ) {
							this.backupStyle = Utility.blankToStr( this.backupStyle, "date" );
							boolean backupStyleCheck = false;
							String backupStyleList[] = { "date", "file" };
							
							for ( int i = 0; i < backupStyleList.length; i++ ) {
								if ( this.backupStyle.equalsIgnoreCase ( backupStyleList[i] ) ) {
									this.backupStyle = backupStyleList[i];
									backupStyleCheck = true;
									break;
								}
							}
							
							if ( backupStyleCheck == false ) {
								this.backupStyle = "date";
							}
						}
						else {
							this.backupStyle = "date";
						}
					}
		
					try {
						this.backupSize = Integer.parseInt( properties.getProperty( "backupSize" ) );
					} 
					catch (Exception e) {
						this.backupSize = 0;
					}
					finally {
						if ( this.backupSize < 0 ) {
							this.backupSize = 0;
						}
					}
					
					try {
						this.backupPattern = properties.getProperty( "backupPattern" );
					} 
					catch (Exception e) {
						this.backupPattern = null;
					}
					finally {
						if ( this.backupPattern != null && !this.backupPattern.equals("") ) {
							if ( this.backupStyle.equals( "date" ) ) {
								this.backupPattern = Utility.blankToStr( this.backupPattern, "yyyy-MM-dd" );
								boolean backupPatternCheck = false;
								String backupPatternList[] = { "yyyy-MM", "yyyy-ww", "yyyy-MM-dd", "yyyy-MM-dd-HH", "yyyy-MM-dd-HH-mm" };
							
								for ( int i = 0; i < backupPatternList.length; i++ ) {
									if ( this.backupPattern.equalsIgnoreCase ( backupPatternList[i] ) ) {
										this.backupPattern = backupPatternList[i];
										backupPatternCheck = true;
										break;
									}
								}
								
								if ( backupPatternCheck == false ) {
									this.backupPattern = "yyyy-MM-dd";
								}
							}
							else {
								this.backupPattern = Utility.blankToStr( this.backupPattern, "1MB" );
								String backupPatternUnit = "";
								int backupPatternSize = 1;		
								boolean backupPatternCheck = false;
								String backupPatternUnitList[] = { "kb", "kB", "Kb", "KB", "mb", "mB", "Mb", "MB", "gb", "gB", "Gb", "GB" };								
								
								for ( int i = 0; i < backupPatternUnitList.length; i++ ) {
									if ( this.backupPattern.indexOf( backupPatternUnitList[i] ) != -1 ) {
										if ( this.backupPattern.length() - 2 == ( this.backupPattern.indexOf ( backupPatternUnitList[i] ) ) ) {
											try {
												backupPatternSize = Integer.parseInt ( this.backupPattern.substring( 0, this.backupPattern.indexOf ( backupPatternUnitList[i] ) ) );
											} 
											catch ( Exception e ) {
												backupPatternSize = 1;
											}
											finally {
												if ( backupPatternSize <= 0 ) {
													backupPatternSize = 1;
												}
											}
											
											backupPatternUnit = backupPatternUnitList[i].toUpperCase();
											backupPatternCheck = true;
											break;
										}
									}
								}
								
								if ( backupPatternCheck == false ) {
									this.backupPattern = "1MB";
								}
								else {
									this.backupPattern = new StringBuffer().append( backupPatternSize ).append( backupPatternUnit ).toString();
								}
							}
						}
						else {
							if ( this.backupStyle.equals( "date" ) ) {
								this.backupPattern = "yyyy-MM-dd";
							}
							else {
								this.backupPattern = "1MB";
							}
						}
					}
		
					try {
						debug = properties.getProperty("debug").equalsIgnoreCase( "true" );
					} catch (Exception e) {
						debug = false;
					}
					
					// 추가 Daemon은 쉼표로 구분된 Ip, Port 목록으로 지정하고 각각 MD5 Id를 가진다.
					String [] tmp_ubidaemonIps = null;
					int      [] tmp_ubidaemonPorts = null;
					// The list is split in a local, so a concurrent request never reads it as the host.
					String ubidaemonIpList = null;
					
					try {
						ubidaemonIpList = properties.getProperty("ubidaemonIp");						
						
						if ( ubidaemonIpList.indexOf ( "," ) >= 0 ) {							
							ArrayList ubiDaemon = new ArrayList();
							String [] tmpUbiDaemons = ubidaemonIpList.split(",");													
							String [] extraUbiDaemons = null;							 
							
							for ( int i = 0; i < tmpUbiDaemons.length; i++ ) {
								if ( i == 0 ) {
									ubidaemonIpList = tmpUbiDaemons[i];
								}
								else {
									ubiDaemon.add ( tmpUbiDaemons[i] );
								}
							}
							
							extraUbiDaemons = null;
							if ( ubiDaemon.size() > 0 ) {
								extraUbiDaemons = new String[ubiDaemon.size()];
								
								for ( int i = 0; i < ubiDaemon.size(); i++ ) {
									extraUbiDaemons[i] = ubiDaemon.get(i).toString();
								}
							}	
							
							tmp_ubidaemonIps = extraUbiDaemons;	
						}
						else {							
							//Default는 항상 Id가 빈값이 되어야 한다.
							this.ubidaemonId = "";
						}						
					} 
					catch ( Exception e ) {
						ubidaemonIpList = null;						
					}
					finally {
						this.ubidaemonIp = Utility.blankToStr ( ubidaemonIpList, "localhost" );
					}
					
					try {
						String ubidaemonPortStr = properties.getProperty("ubidaemonPort");
						
						if ( ubidaemonPortStr.indexOf ( "," ) >= 0 ) {
							ArrayList ubiDaemonPorts = new ArrayList();
							String [] tmpUbiDaemons = ubidaemonPortStr.split(",");													
							
							for ( int i = 0; i < tmpUbiDaemons.length; i++ ) {
								if ( i == 0 ) {
									ubidaemonPort = Integer.parseInt( tmpUbiDaemons[i] );									
								}
								else {
									ubiDaemonPorts.add ( tmpUbiDaemons[i] );
								}
							}
							
							if ( ubiDaemonPorts.size() > 0 ) {
								tmp_ubidaemonPorts = new int[ubiDaemonPorts.size()];
								
								for ( int i = 0; i < ubiDaemonPorts.size(); i++ ) {
									tmp_ubidaemonPorts[i] = Integer.parseInt ( ubiDaemonPorts.get(i).toString() );
								}
							}
						}
						else {
							ubidaemonPort = Integer.parseInt( ubidaemonPortStr );
							tmp_ubidaemonPorts = null;
						}
					} 
					catch ( Exception e ) {
						this.ubidaemonPort = 6996;						
					}
					finally {
						if (this.ubidaemonPort <= 0) {
							this.ubidaemonPort = 6996;
						}
					}
					try {
						ubidaemonUrfType = properties.getProperty("ubidaemonUrfType");
					} 
					catch ( Exception e ) {
						this.ubidaemonUrfType = "normal";						
					}
					finally {
						this.ubidaemonUrfType = Utility.blankToStr ( this.ubidaemonUrfType );
						this.ubidaemonUrfType = this.ubidaemonUrfType.toLowerCase();
					}
					try {
						connectionTime = Integer.parseInt(properties.getProperty("connectionTime"));
					} 
					catch ( Exception e ) {
						this.connectionTime = 1800000;						
					}
					finally {
						if (this.connectionTime <= 0) {
							this.connectionTime = 1800000;
						}
					}	
					// 추가 Ip와 Port의 개수가 다르면 오류
					boolean error = false;					
									
					if ( tmp_ubidaemonIps != null ) {
						if ( tmp_ubidaemonPorts == null || tmp_ubidaemonIps.length != tmp_ubidaemonPorts.length ) {
							error = true;
							logBuffer.append(NL).append
							(
									new StringBuffer()
									.append("[E][").append( this.servletName ).append("][")
									.append( Utility.getDateTime(timeZone) ).append("][Defferent ubidaemonIp and ubidaemonPort]").toString()
							);							
						}						
					}
					
					if ( tmp_ubidaemonPorts != null ) {
						if ( error == false && ( tmp_ubidaemonIps == null || tmp_ubidaemonIps.length != tmp_ubidaemonPorts.length ) ) {
							error = true;
                            logBuffer.append(NL).append
                            (
                                new StringBuffer()
                                .append("[E][").append( this.servletName ).append("][")
                                .append( Utility.getDateTime(timeZone) ).append("][Defferent ubidaemonIp and ubidaemonPort]").toString()
                            );
						}
					}
					
					if ( error == false ) {
						if ( tmp_ubidaemonIps != null && tmp_ubidaemonIps.length > 0 ) {							
							ubidaemonId = Utility.encryptMD5( new StringBuffer().append(this.ubidaemonIp).append(this.ubidaemonPort).toString() );  
							
							if (this.debug == true) {
								logBuffer.append(NL).append(
										new StringBuffer().append("[I][").append(
												this.servletName).append("][").append(
												Utility.getDateTime(timeZone)).append("][UBIDAEMON INFO]").toString());
								
								logBuffer.append(NL).append(
										new StringBuffer().append("[I][").append(
												this.servletName).append("][").append(
												Utility.getDateTime(timeZone)).append("]")
												.append(TAB).append("- Defualt : ").append(
														this.ubidaemonId).append( "(" ).append ( this.ubidaemonIp ).append(",").append ( this.ubidaemonPort ).append(")").toString());	
								
							}
							
							//Default에 추가적인 접속 Daemon이 있는 경우.
							int ipCount = tmp_ubidaemonIps.length;
							
							// Both arrays are filled before they are set, so requests never see them half-built.
							String [] daemonIds = new String [ ipCount ];
							DaemonInfo [] daemonInfos = new DaemonInfo [ ipCount ];
							
							//추가적인 Daemon 접속정보 UbiDaemonId를 가진다.
							for (int i = 0; i < tmp_ubidaemonIps.length; i++) {	
								String daemonId = Utility.encryptMD5( new StringBuffer().append(tmp_ubidaemonIps[i]).append(tmp_ubidaemonPorts[i]).toString() );									
								daemonIds[i] = daemonId;
								daemonInfos[i] = new DaemonInfo ( tmp_ubidaemonIps[i], tmp_ubidaemonPorts[i] );
								
								if (this.debug == true) {
									logBuffer.append(NL).append(
											new StringBuffer().append("[I][").append(
													this.servletName).append("][").append(
													Utility.getDateTime(timeZone)).append("]")
													.append(TAB).append("- extra[").append(i).append("] : ").append(
															daemonId).append( "(" ).append ( tmp_ubidaemonIps[i] ).append(",").append ( tmp_ubidaemonPorts[i] ).append(")").toString());	
								}
							}
							this.extraDaemonIds = daemonIds;
							this.extraDaemonInfos = daemonInfos;
							
							
							if (this.debug == true) {
								logBuffer
										.append(NL)
										.append(
												"--------------------------------------------------------------------------------");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Create property file using default value.
	 * 
	 * @param logBuffer
	 */
	private void createPropertyFile(StringBuffer logBuffer) {
		FileWriter fw = null;

		try {
			// Check was type.
			String connType = "nonlookup";
			if ((this.wasType.toLowerCase().indexOf("tomcat") != -1) || (this.wasType.toLowerCase().indexOf("resin") != -1)) {
				this.baseCharset = "US7ASCII";
				connType = "lookup";
			}			
			
			StringBuffer content = new StringBuffer();
			content.append("### UbiGateway Configuration ###").append(NL);
			content.append("# Basic info.").append(NL);
			content.append("osCharset=KSC5601").append(NL);
			content.append(new StringBuffer().append("baseCharset=").append(Utility.blankToStr(this.baseCharset)).toString()).append(NL);
			content.append("requestCharset=").append(NL);
			content.append("isDeflater=true").append(NL);
			content.append("isUnicode=false").append(NL);
			content.append("isBase64=true").append(NL);
			content.append("utfData=false").append(NL);
			content.append("colDim=^t").append(NL);
			content.append("rowDim=^n").append(NL);
			content.append("info=true").append(NL);
			content.append("admin=YWRtaW4=").append(NL); // YWRtaW4= -> admin
			content.append("adminImgUri=").append(NL);
			content.append("# Db info.").append(NL);
			content.append(new StringBuffer().append("connType=").append(connType).toString()).append(NL);
			content.append("dbVendor=").append(NL);
			content.append("dbDriver=").append(NL);
			content.append("dbUrl=").append(NL);
			content.append("dbId=").append(NL);
			content.append("dbPw=").append(NL);
			content.append("# Path info.").append(NL);
			content.append("licensePath=").append(NL);
			content.append("logPath=").append(NL);
			content.append("xslPath=").append(NL);
			content.append("cachePath=").append(NL);
			content.append("# Log info.").append(NL);
			content.append("timeZone=GMT+9").append(NL);
			content.append("rowSize=0").append(NL);
			content.append("backupStyle=date").append(NL);
			content.append("backupSize=0").append(NL);
			content.append("backupPattern=yyyy-MM-dd").append(NL);
			content.append("debug=false").append(NL);
			content.append("# UbiDrm info.").append(NL);
			content.append("drmLoadType=nonCache").append(NL);
			content.append("drmConfigFilePath=").append(NL);
			content.append("# UbiDaemon info.").append(NL);
			content.append("ubidaemonIp=localhost").append(NL);
			content.append("ubidaemonPort=6996").append(NL);
			content.append("connectionTime=1800000").append(NL);
			
			fw = new FileWriter(fProperty);
			fw.write(content.toString(), 0, content.toString().length());
		} catch (Exception e) {
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(this.servletName)
							.append("][").append(
									Utility.getDateTime(timeZone)).append(
									"][CREATE PROPERTY FILE]").toString());

			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(this.servletName)
							.append("][").append(
									Utility.getDateTime(timeZone)).append("]")
							.append(TAB).append("- ").append(
									e.getMessage()).toString());
			logBuffer
					.append(NL)
					.append(
							"--------------------------------------------------------------------------------");
		} finally {
			if (fw != null) {
				try {
					fw.close();
					fw = null;
				} catch (Exception e) {
					fw = null;
				}
			}
		}
	}

	/**
	 * Create or append log file.
	 * 
	 * @param logBuffer
	 */
	private void initLog(StringBuffer logBuffer) {
		if (this.logExist == false) {		
			if ( Utility.isBlank ( this.logPath ) ) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(servletName)
								.append("][").append(Utility.getDateTime(timeZone))
								.append("][INIT LOG]").toString());
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(servletName)
								.append("][").append(Utility.getDateTime(timeZone))
								.append("]").append(TAB).append("- Log file path is unknown.").toString());
				logBuffer.append(NL).append("--------------------------------------------------------------------------------");
			}
			else {
				File logDirectory = new File( this.logPath );
				
				if ( logDirectory.exists() == false ) {
					try {
						logDirectory.mkdirs();
					} catch (Exception e) {
					} finally {
						if ( logDirectory.exists() == false ) {
							logBuffer.append(NL).append(
									new StringBuffer().append("[E][").append(servletName)
											.append("][").append(Utility.getDateTime(timeZone))
											.append("][CREATE LOG PATH]").toString());
							logBuffer.append(NL).append(
									new StringBuffer().append("[E][").append(servletName)
											.append("][").append(Utility.getDateTime(timeZone))
											.append("]").append(TAB).append("- ").append(this.logPath).append(" creation fail.").toString());
							logBuffer
									.append(NL)
									.append(
											"--------------------------------------------------------------------------------");
						}
					}
				}
				
				if ( logDirectory.exists() == true ) {
					try {
						if ( !UbiLog.init ) {
							UbiLog.initLog( this.logPath, this.backupStyle, this.backupPattern, this.backupSize );
						}
					} catch (Exception e) {
						logBuffer.append(NL).append(
								new StringBuffer().append("[E][").append(servletName)
										.append("][").append(Utility.getDateTime(timeZone))
										.append("][CREATE LOG FILE]").toString());
						logBuffer.append(NL).append(
								new StringBuffer().append("[E][").append(servletName)
										.append("][").append(Utility.getDateTime(timeZone))
										.append("]").append(TAB).append("- ").append(e.getMessage()).toString());
						logBuffer.append(NL).append("--------------------------------------------------------------------------------");
					} finally {			
						this.logExist = new File( new StringBuffer().append( this.logPath ).append(SLASH).append(GATEWAY).toString() ).exists(); 
					}
				}
			}
		}
	}

	/**
	 * Check license.
	 * 
	 * @param logBuffer
	 */
	private void checkLicense(StringBuffer logBuffer) {
		// Check License.
		String errorMsg = null;
		try {
			File license = new File(new StringBuffer().append(this.licensePath).append(SLASH).append(LICENSE).toString());
			
			if ( license.exists() == true ) {			
				this.lc = new LicenseCheck( Utility.blankToStr( this.wasHostname, "UbiReport_Tmp_Hostname" ), license ); 
				this.validLicense = this.lc.checkLicense();
				
				// Check that licensed product is UbiGateway
				if ( this.validLicense == true && Utility.blankToStr(this.lc.product).equals("UbiGateway") == false ) {
					errorMsg = "ER0106#Invalid License.";
				}
				// License check failed
				else if ( this.validLicense == false ) {
					errorMsg = Utility.blankToStr( this.lc.errorMessage );
				}
			}
			// License not found
			else {
				errorMsg = "ER0101#License not found.";
			}
			
			// License check failed
			if ( !Utility.isBlank ( errorMsg ) ) {
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(this.servletName).append("][").
										append(	Utility.getDateTime(this.timeZone) ).append("][LICENSE CHECK]").toString());
				
				logBuffer.append(NL).append(
						new StringBuffer().append("[E][").append(this.servletName).append("][").append(
										Utility.getDateTime(this.timeZone)).append("]").append(TAB).append("- ").
										append( errorMsg ).toString());
				
				logBuffer.append(NL).append( "--------------------------------------------------------------------------------");
			}
		} catch (Exception e) {
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(servletName).append("][")
							.append(Utility.getDateTime(timeZone)).append("][LICENSE CHECK]").toString());
			logBuffer.append(NL).append(
					new StringBuffer().append("[E][").append(servletName).append("][")
							.append(Utility.getDateTime(timeZone)).append("]").append(TAB).append("- ").
							append(e.getMessage()).toString());
			logBuffer.append(NL).append("--------------------------------------------------------------------------------");
		}
	}

	/**
	 * Get servlet information and error message.
	 * 
	 * @param logBuffer
	 * @return message.
	 */
	private String servletInfo(StringBuffer logBuffer) {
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
		html.append(new StringBuffer().append("<td class='info'>").append(
				servletName).append("</td></tr>").append(NL).toString());
		html.append("\t\t<tr><td class='title'><li>VERSION</li></td>");
		html.append(new StringBuffer().append("<td class='info'>").append(
				VERSION).append("</td></tr>").append(NL).toString());

		if (this.info == true) {
			html.append("\t\t<tr><td class='title'><li>HOST NAME</li></td>");
			html.append(new StringBuffer().append("<td class='info'>").append(
					wasHostname).append("</td></tr>").append(NL).toString());			
			html.append("\t\t<tr><td class='title'><li>WAS TYPE</li></td>");
			html.append(new StringBuffer().append("<td class='normal'>").append(
					wasType).append("</td></tr>").append(NL).toString());						
			html.append("\t\t<tr><td class='title'><li>App Path</li></td>");
			html.append(new StringBuffer().append("<td class='").append(
					( !Utility.isBlank ( APP_PATH ) &&  
				      new File( APP_PATH ).exists() == true ) ? "normal" : "error" ).append("'>").append(
							Utility.blankToStr( APP_PATH, "Unknown." )).append("</td></tr>").append(NL).toString());
			html.append("\t\t<tr><td class='title'><li>Property Path</li></td>");
			html.append(new StringBuffer().append("<td class='").append(
					( !Utility.isBlank ( PROPERTY_PATH ) && 
				      new File( new StringBuffer().append(PROPERTY_PATH).append(SLASH).append( PROPERTY ).toString() ).exists() == true ) ? "normal" : "error" ).append("'>").append(
							Utility.blankToStr( PROPERTY_PATH, "Unknown." )).append( ( !Utility.isBlank ( PROPERTY_PATH ) && 
				      new File( new StringBuffer().append(PROPERTY_PATH).append(SLASH).append( PROPERTY ).toString() ).exists() == false ) ? " ("+PROPERTY+" not found.)" : ""  ).append("</td></tr>").append(NL).toString());
			html.append("\t\t<tr><td class='title'><li>Log Path</li></td>");
			html.append(new StringBuffer().append("<td class='").append(
					( !Utility.isBlank ( logPath ) &&
					  new File( new StringBuffer().append(logPath).append(SLASH).append( GATEWAY ).toString() ).exists() == true ) ? "normal" : "error" ).append("'>").append(
							Utility.blankToStr( logPath, "Unknown." )).append( ( !Utility.isBlank ( logPath ) &&
					  		  new File( new StringBuffer().append(logPath).append(SLASH).append( GATEWAY ).toString() ).exists() == false ) ? " ("+GATEWAY+" not found.)" : "").append("</td></tr>").append(NL).toString());
								
			if ( this.validLicense == true ) {				
				html.append("\t\t<tr><td class='title'><li>License Path</li></td>");
				html.append(new StringBuffer().append("<td class='normal'>").append(
						Utility.blankToStr( licensePath )).append("</td></tr>").append(NL).toString());										
				html.append("\t\t<tr><td class='title'><li>Type</li></td>");
				html.append(new StringBuffer().append("<td class='info'>").append(
						Utility.blankToStr(lc.type)).append("</td></tr>").append(NL).toString());
				html.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
				html.append(new StringBuffer().append("<td class='normal'>").append(
						Utility.blankToStr(lc.issdate)).append("</td></tr>").append(NL).toString());
				html.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
				html.append(new StringBuffer().append("<td class='normal'>").append(
						Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")).append("</td></tr>").append(NL).toString());
				html.append("\t\t<tr><td class='title'><li>Status</li></td>");
				html.append(new StringBuffer().append("<td class='normal'>Normal</td></tr>").append(NL).toString());				
				html.append("\t\t<tr><td class='title'><li>Comment</li></td>");
				html.append(new StringBuffer().append("<td class='normal'>").append(
						Utility.blankToStr(lc.cmmt)).append("</td></tr>").append(NL).toString());				
			}
			else {
				html.append("\t\t<tr><td class='title'><li>License Path</li></td>");
				html.append(new StringBuffer().append("<td class='").append(
						( !Utility.isBlank ( licensePath ) && 
						  new File( new StringBuffer().append(licensePath).append(SLASH).append( LICENSE ).toString() ).exists() == true ) ? "normal" : "error" ).append("'>").append(
						Utility.blankToStr( licensePath, "Unknown." )).append( ( !Utility.isBlank ( licensePath ) && 
						  new File( new StringBuffer().append(licensePath).append(SLASH).append( LICENSE ).toString() ).exists() == false ) ? " ("+LICENSE+" not found.)" : "").append("</td></tr>").append(NL).toString());
				
				if ( !Utility.isBlank ( licensePath ) && 
					  new File( new StringBuffer().append(licensePath).append(SLASH).append( LICENSE ).toString() ).exists() == true ) {
					html.append("\t\t<tr><td class='title'><li>Type</li></td>");
					html.append(new StringBuffer().append("<td class='info'>").append(
							Utility.blankToStr(lc.type)).append("</td></tr>").append(NL).toString());
					html.append("\t\t<tr><td class='title'><li>Issue Date</li></td>");
					html.append(new StringBuffer().append("<td class='normal'>").append(
							Utility.blankToStr(lc.issdate)).append("</td></tr>").append(NL).toString());
					html.append("\t\t<tr><td class='title'><li>Expire Date</li></td>");
					html.append(new StringBuffer().append("<td class='normal'>").append(
							Convert.replace(Utility.blankToStr(lc.expiredate), "~", "")).append("</td></tr>").append(NL).toString());
					
					if ( !Utility.blankToStr( this.lc.product ).equals("UbiGateway") ) {
						html.append("\t\t<tr><td class='title'><li>Status</li></td>");
						html.append(new StringBuffer().append("<td class='error'>").append( 
								!Utility.blankToStr( this.lc.product ).equals("UbiGateway") ? "ER0106#Invalid license." : ( Utility.blankToStr( this.lc.errorMessage ).equals( "" ) ? "Normal" : Utility.blankToStr( this.lc.errorMessage ) ) ).
								append("</td></tr>").append(NL).toString());	
					}
					else {
						if ( !Utility.blankToStr( this.lc.errorMessage ).equals( "" ) ) {
							html.append("\t\t<tr><td class='title'><li>Status</li></td>");
							html.append(new StringBuffer().append("<td class='error'>").append( Utility.blankToStr( this.lc.errorMessage ) ).append("</td></tr>").append(NL).toString());	
						}
						else {
							html.append("\t\t<tr><td class='title'><li>Status</li></td>");
							html.append(new StringBuffer().append("<td class='normal'>Normal</td></tr>").append(NL).toString());				
							html.append("\t\t<tr><td class='title'><li>Comment</li></td>");
							html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(lc.cmmt)).append("</td></tr>").append(NL).toString());
						}
					}					
				}
			}		
			
			html.append(new StringBuffer().append("\t\t<tr><td>&nbsp;</td></tr>").append(NL).toString());
			html.append("\t\t<tr><td class='title'><li>UbiDaemon IP</li></td>");
			html.append(new StringBuffer().append("<td class='normal'>").append(Utility.blankToStr(ubidaemonIp)).append("</td></tr>").append(NL).toString());
			html.append("\t\t<tr><td class='title'><li>UbiDaemon Port</li></td>");
			html.append(new StringBuffer().append("<td class='normal'>").append("").append(ubidaemonPort).append("</td></tr>").append(NL).toString());			
		}

		html.append(new StringBuffer().append("\t</table>").append(NL).toString());

		if (logBuffer.length() > 0) {
			html.append("\t</P>");
			html.append(new StringBuffer().append("\t<font class='error'>[ Error ]</font>").append(
					Convert.replace(Utility.blankToStr(logBuffer.toString()), NL, "<BR>")).toString());
		}

		html.append(new StringBuffer().append("</body>").append(NL).toString());
		html.append("</html>");

		return html.toString();
	}

	int ntohl(byte buff[])
	{
	    int x = 0;

	    for(int i=0; i<4; i++)
	    	x = (x<<8) | buff[i];
	    return x;
	}

    private synchronized static long getSequence() {
    	if ( seq > Long.MAX_VALUE - 1 ) {
    		seq = 0;
    	}
    	
    	return seq++;
    }
    
	class DaemonInfo {
		public String ip = null;
		public int port = 0;
		public DaemonInfo ( String ip, int port ) {
			this.ip = ip;
			this.port = port;
		}
	}
	
	static Class classForName(String className) {
	        try {
	            return Class.forName(className);
	        } catch (ClassNotFoundException e) {
	            throw new NoClassDefFoundError(e.getMessage());
	        }
	}

}
