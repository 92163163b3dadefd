/*
 * Keeps schedule definitions in an XML file under a settings directory and brings them in line
 * with the rows of a database query. The file-only readSchedules parses schedule.xml into a
 * ScheduleManager. The query-driven readSchedules loads that manager and merges the query rows
 * into it: new names are added, changed rows are modified, and names absent from the result are
 * deleted. Only if something changed does it call writeConfig, and it then re-reads the file for
 * its return value. writeConfig builds a JDOM tree and passes it to writeDocumentToFile, while
 * getDocumentFromFile parses with SAXBuilder. The element names written must match those the
 * reader looks up.
 */
package com.syroria.report.gateway.schedule;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import com.syroria.report.gateway.util.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <pre>
 * 프로그램설명	: schedule xml 파일을 읽고쓰기위한 매니저
 * </pre>
 */
public class ScheduleXMLManager {

	public static final String SLASH			= "/";
	public static final String BSLASH			= "\\";
	public static final String NL				= System.getProperty("line.separator");
	public static final String TAB				= "\t";

	/**
	 * File names are resolved against the directory arguments; they are not final, so an
	 * assignment anywhere changes where every method reads and writes.
	 */
	public static String SCHEDULE_XML_FILE	= "schedule.xml";
	public static String REPORTGROUP_XML_FILE	= "reportgroup.xml";
	public static String LOGCONFIG_XML_FILE	= "logconfig.xml";
	/**
	 * Only used to build the path handed to Utility.getEncoding in writeConfig.
	 */
	public static String PROPERTY_FILE			= "ubigateway.property";
	
	/**
	 * schedule config 파일 쓰기
	 * @param	sm		::	전체 ScheduleManager
	 * @param	ubiPath	::	ubigateway의 세팅값이 들어있는 디렉토리
	 * @param	propertyPath	UbiGateway.property 있는 디렉토리 위치
	 */
	public static void writeConfig(ScheduleManager sm, String ubiPath, String propertyPath){

		Document doc = null;

		// The root holds a single Schedules child, which readSchedules(ubiPath) reaches through
		// getChild("Schedules").
		Element root = new Element("ScheduleSetting");

		try {
			doc = new Document(root);
			Element schedulesElement = new Element("Schedules");

			// Schedules are written in the manager's index order, and the reader adds them back in
			// the same order.
			for(int i = 0 ; i < sm.size() ; i++){

				Element scheduleElement = new Element("Schedule");
				Schedule tmpSchedule = sm.elementAt(i);

				Element name = new Element("Name");
				name.addContent(tmpSchedule.getName());
				scheduleElement.addContent(name);
				
				Element periodType = new Element("PeriodType");
				periodType.addContent(tmpSchedule.getPeriodType());
				scheduleElement.addContent(periodType);
				
				Element dayConfig = new Element("DayConfig");
				dayConfig.addContent(tmpSchedule.getDayConfig());
				scheduleElement.addContent(dayConfig);
				
				Element hourConfig = new Element("HourConfig");
				hourConfig.addContent(tmpSchedule.getHourConfig());
				scheduleElement.addContent(hourConfig);
				
				Element jrfFilePath = new Element("JrfFilePath");
				jrfFilePath.addContent(tmpSchedule.getJrfFilePath());
				scheduleElement.addContent(jrfFilePath);
				
				Element exportFileName = new Element("ExportFileName");
				exportFileName.addContent(tmpSchedule.getExportFileName());
				scheduleElement.addContent(exportFileName);
				
				Element saveFilePath = new Element("SaveFilePath");
				saveFilePath.addContent(tmpSchedule.getSaveFilePath());
				scheduleElement.addContent(saveFilePath);
				
				Element mailSubject = new Element("MailSubject");
				mailSubject.addContent(tmpSchedule.getMailSubject());
				scheduleElement.addContent(mailSubject);
				
				Element mailContent = new Element("MailContent");
				mailContent.addContent(tmpSchedule.getMailContent());
				scheduleElement.addContent(mailContent);
				
				Element receivers = new Element("Receivers");
				receivers.addContent(tmpSchedule.getReceivers());
				scheduleElement.addContent(receivers);
				
				Element status = new Element("Status");
				status.addContent(tmpSchedule.getStatus());
				scheduleElement.addContent(status);
				
				Element execStatus = new Element("ExecStatus");
				execStatus.addContent(tmpSchedule.getExecStatus());
				scheduleElement.addContent(execStatus);
				
				Element exportExcelType = new Element("ExportExcelType");
				exportExcelType.addContent(tmpSchedule.getExportExcelType());
				scheduleElement.addContent(exportExcelType);
				
				Element saveExcelType = new Element("SaveExcelType");
				saveExcelType.addContent(tmpSchedule.getSaveExcelType());
				scheduleElement.addContent(saveExcelType);
				
				Element actionType = new Element("ActionType");
				actionType.addContent(tmpSchedule.getActionType());
				scheduleElement.addContent(actionType);
				
				// The argument is nested as Name, Value and a lowercase dataSource; the reader
				// looks these up by exactly these names.
				Element argument = new Element("Argument");
				
				Element argName = new Element("Name");
				argName.addContent(tmpSchedule.getArgumentName());
				argument.addContent(argName);
				
				Element argValue = new Element("Value");
				argValue.addContent(tmpSchedule.getArgumentValue());
				argument.addContent(argValue);
				
				Element argDataSource = new Element("dataSource");
				argDataSource.addContent(tmpSchedule.getDataSource());
				argument.addContent(argDataSource);
				
				scheduleElement.addContent(argument);
				schedulesElement.addContent(scheduleElement);
			}

			root.addContent(schedulesElement);

			File file = new File(ubiPath+"/"+SCHEDULE_XML_FILE);
			// The encoding handed on is this fixed utf-8 string; the result of the
			// Utility.getEncoding call below is not assigned.
			String encoding = "utf-8";
			Utility.getEncoding(propertyPath+"/"+PROPERTY_FILE);
			
			writeDocumentToFile(doc, file, encoding);
		} catch (Exception e) {
			// Failures are printed and not rethrown, so callers cannot tell whether schedule.xml
			// was rewritten.
			e.printStackTrace();
		}
	}
	
	/**
	 * DB에서 가져온 Schedule정보를 xml파일로 write한다.
	 * @param jdbcDriver
	 * @param dbUrl
	 * @param userName
	 * @param password
	 * @param selectQuery
	 * @param argumentName
	 * @param nameTemplate
	 * @param datasource
	 * @param ubiPath : ubigateway의 세팅값이 들어있는 디렉토리
	 * @param propertyPath : UbiGateway.property 위치
	 * @return config 파일에서 다시 읽어온 ScheduleManager, 없으면 null
	 */
	public static ScheduleManager readSchedules(String jdbcDriver, String dbUrl, String userName, String password,
						String selectQuery,
						String argumentName, String nameTemplate, String datasource, String ubiPath, String propertyPath ) {

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// A fresh 15-slot array is built per row, in the same slot order the file reader fills, so
		// it can go to add or modify.
		String[] returnElement = null;
		//schedule.xml에 있었는지 판단하기 위해서 사용한다. table에서 record가 삭제되었다는 것은 schedule.xml에 있는 Element가 삭제된
		//것으로 간주하여 조건에 의하여 remove시켜주어야 한다.
		Vector existList = new Vector();
		
		// Existing schedules come from the file first; this is null when the file is missing,
		// unreadable or has no schedules.
		ScheduleManager scheduleM = readSchedules(ubiPath);		
				
		boolean isChangeXml = false;
		try {
			// Loads the driver class by name so DriverManager can find it for dbUrl.
			Class.forName(jdbcDriver);
			conn = DriverManager.getConnection(dbUrl, userName, password);
			
			if(conn != null) {
				pstmt = conn.prepareStatement(selectQuery);
				rs = pstmt.executeQuery();
							
				// With no file content, every query row falls to the add branch below.
				if(scheduleM == null) scheduleM = new ScheduleManager();
				
				while(rs.next()) {
					
					// Slots 0 to 9 come from columns 1 to 9, with slot 6 (save path) always empty;
					// slots 10 to 14 are set only when a row is added or modified.
					returnElement = new String[15];
					
					//1.name
					returnElement[0] = rs.getString(1);
					// Names are recorded for the deletion pass after the loop.
					existList.add(returnElement[0]);
					//2.period type
					returnElement[1] = Utility.blankToStr(rs.getString(2), "");
					//3.day config
					returnElement[2] = Utility.blankToStr(rs.getString(3), "");
					//4.hour config
					returnElement[3] = Utility.blankToStr(rs.getString(4), "");
					//5.jrf file path
					returnElement[4] = Utility.blankToStr(rs.getString(5), "");
					//6.export file name
					returnElement[5] = Utility.blankToStr(rs.getString(6), "");
					//7.save file path
					returnElement[6] = "";
					//8.mail subject
					returnElement[7] = Utility.blankToStr(rs.getString(7), "");
					//9.mail content
					returnElement[8] = Utility.blankToStr(rs.getString(8), "");
					//10.receivers
					returnElement[9] = Utility.blankToStr(rs.getString(9), "NO");
										
					// Columns after the ninth fill the ":colN" placeholders in nameTemplate, with
					// column 9+N replacing ":colN" as plain text (NULL as empty). With 12 columns,
					// ":col1" to ":col3" take columns 10 to 12. With fewer than 9 columns the array
					// size is negative, and the outer catch ends the sync.
					String[] tmpCol = new String[rs.getMetaData().getColumnCount()-9];					
					String replace  = "";
					int tmpColCnt	= tmpCol.length;
					
					//나머지 컬럼 값으로 nameTemplate의 :colN 을 치환한다.
					String tmpArgumentValue = nameTemplate;
					// Example: template "R_:col1_:col2" with column 10 = "A" and column 11 = "B"
					// yields "R_A_B".
					for(int i=0;i<tmpColCnt;i++) {
						tmpCol[i]	= rs.getString(9+i+1);
						
						replace		= ":col"+(i+1);
						tmpArgumentValue = tmpArgumentValue.replace(replace, Utility.blankToStr(tmpCol[i]));
					}
					
					//argument
					Argument arg = new Argument(argumentName, tmpArgumentValue, datasource);
					
					tmpArgumentValue = nameTemplate;
					
					// Matching is by name only, so the name column acts as the key linking a query
					// row to a file entry.
					if(scheduleM.isExist(returnElement[0]) ) {  //동일한 이름이 존재하는 경우 schedule.xml에 있는 데이터를 지우고 다시 생성해야 하는지 판단한다.
						//ScheduleManager에 Element가 존재한다. 이것을 가지고 xml파일을 만들었을 것이다.
						//DB에서 Select해온 것과 ScheduleManager를 이용하여 xml파일을 만든것과 비교하여 바뀌었으면 기존이 xml Element를 remove하고 새로 추가해준다.
						int tmpIdx = scheduleM.getScheduleIdx(returnElement[0]);
						Schedule existSch = scheduleM.elementAt(tmpIdx);
						
						String exPeriodType		= existSch.getPeriodType();
						String exDayConfig		= existSch.getDayConfig();
						String exHourConfig		= existSch.getHourConfig();
						String exJrfFilePath	= existSch.getJrfFilePath();
						String exExportFileName	= existSch.getExportFileName();
						String exReceivers		= existSch.getReceivers();
						String exMailSubject	= existSch.getMailSubject();
						String exMailContent	= existSch.getMailContent();
						
						Argument exArgument	= existSch.getArgument();
						
						// Slots 6 and 10 to 14 are not compared, so an unchanged row keeps
						// whatever status, exec status and excel settings the file holds.
						if( returnElement[1].equals(exPeriodType) && returnElement[2].equals(exDayConfig)
							&& returnElement[3].equals(exHourConfig) && returnElement[4].equals(exJrfFilePath)
							&& returnElement[5].equals(exExportFileName)
							&& returnElement[7].equals(exMailSubject) && returnElement[8].equals(exMailContent)
							&& returnElement[9].equals(exReceivers)
							&& exArgument.getName().equals(arg.getName())
							&& exArgument.getValue().equals(arg.getValue()) 
							&& exArgument.getDataSource().equals(arg.getDataSource()) ) {
							
							//둘다 같으므로 넘어간다.
						} else {//변경된 내용이 존재하므로 기존 schedule을 새 내용으로 바꿔준다.
							
							// A changed row resets slots 10 to 14 to defaults. Example: period
							// type "F" gives status on, exec status off, EXCEL_NO, an empty save
							// type and MailSend; any other period type gives exec status on.
							returnElement[10] = "on";
							if(returnElement[1].equals("F")) {
								returnElement[11] = "off";
							} else {
								returnElement[11] = "on";
							}
							
							returnElement[12] = "EXCEL_NO";
							returnElement[13] = "";
							returnElement[14] = "MailSend";
														
							// Replaces the entry in place at the index found by name, keeping its
							// position in the file.
							scheduleM.modify(tmpIdx, returnElement, arg);							
														
							isChangeXml = true;
						}						
					} else {
						// New names get the same defaults as changed ones, and exec status depends
						// on period type "F" in the same way.
						returnElement[10] = "on";
						if(returnElement[1].equals("F")) {
							returnElement[11] = "off";
						} else {
							returnElement[11] = "on";
						}
						
						returnElement[12] = "EXCEL_NO";
						returnElement[13] = "";
						returnElement[14] = "MailSend";						
						
						scheduleM.add(returnElement, arg);
						
						isChangeXml = true;
					}
				}	//.while
				
				//return된 Schedule데이터셋의 이름자체가 XML파일에 있는데 DATABASE에는 존재하지 않는다면 XML의 element를 삭제하여야 한다.
				boolean notInTable = true;
				// Removes file entries whose name no query row returned, so an empty result set
				// empties the manager.
				for(int i=0;i<scheduleM.size();i++) {
					
					Schedule schedule = scheduleM.elementAt(i);
					String name  = schedule.getName();
					
					notInTable = true;
					
					for(int j=0;j<existList.size();j++) {
						if(name.equals(existList.elementAt(j))) {
							notInTable = false;
						}
					}
					if(notInTable) {
						// Decrementing after delete keeps i on the element that shifted into the
						// freed slot. Example: with three entries and index 1 deleted, i goes back
						// to 0 and then to 1, which now holds the former third entry.
						scheduleM.delete(i--);
						isChangeXml = true;
					}
				}
				
				// When nothing changed, the file is left untouched.
				if(isChangeXml)		writeConfig(scheduleM, ubiPath, propertyPath);	
				
			}	//. isConn
		}catch(Exception e) {
			// An exception before the write leaves the in-memory merge unsaved; the method still
			// goes on to re-read the file below.
			System.out.println("ERROR : "+e.getMessage());
			e.printStackTrace();
		} finally {
			// Closed in reverse order of opening, and each close failure is ignored so the later
			// ones still run.
			if(rs != null)	try{rs.close(); rs=null;} catch(Exception e) {}
			if(pstmt!= null)try{pstmt.close(); pstmt=null;} catch(Exception e) {}
			if(conn != null)try{conn.close(); conn=null;} catch(Exception e) {}
		}

		//config 파일 읽어오기
		ScheduleManager scheduleM2 = readSchedules(ubiPath);
		// A missing file and a file with no schedules both give null.
		if(scheduleM2 == null || scheduleM2.size() == 0) {
			return null;
		} else {
			return scheduleM2;
		}
	}	

	/**
	 * schedule config 파일 읽기
	 * @param	ubiPath	::	ubigateway의 세팅값이 들어있는 디렉토리
	 * @return	schedulemanager class
	 */
	public static ScheduleManager readSchedules(String ubiPath){

		Document doc = null;

		// The directory is resolved through Utility.getUbiPath before schedule.xml is appended.
		doc = getDocumentFromFile(Utility.getUbiPath(ubiPath)+"/"+SCHEDULE_XML_FILE);
		if(doc==null) return null;	//파일이 없거나 읽을 수 없는 경우이다.

		ScheduleManager sm = new ScheduleManager();

		try {

			Element rse = null, rootElement = null;

			rootElement	= doc.getRootElement();

			// Without a Schedules element rse is null, and the call below throws into the catch at
			// the end.
			rse = rootElement.getChild("Schedules");

			if(rse.hasChildren()) {
				List schedules = rse.getChildren("Schedule");
				String[] tmpSchedule = null;
				String argName		= "";
				String argValue		= "";
				String argDataSource= "";
				Argument argument	= null;
				
				for(Iterator iterator = schedules.iterator();iterator.hasNext();) {
					tmpSchedule = new String[15];

					Element scheduleEle = (Element) iterator.next();
					
					// These children are required: a missing one throws, reading stops at that
					// schedule, and any schedules already added are still returned.
					tmpSchedule[0] = scheduleEle.getChild("Name").getTextTrim();	
					tmpSchedule[1] = scheduleEle.getChild("PeriodType").getTextTrim();	
					tmpSchedule[2] = scheduleEle.getChild("DayConfig").getTextTrim();	
					tmpSchedule[3] = scheduleEle.getChild("HourConfig").getTextTrim();	
					tmpSchedule[4] = scheduleEle.getChild("JrfFilePath").getTextTrim();	
					tmpSchedule[5] = scheduleEle.getChild("ExportFileName").getTextTrim();	
					tmpSchedule[6] = scheduleEle.getChild("SaveFilePath").getTextTrim();	
					tmpSchedule[7] = scheduleEle.getChild("MailSubject").getTextTrim();	
					tmpSchedule[8] = scheduleEle.getChild("MailContent").getTextTrim();	
					tmpSchedule[9] = scheduleEle.getChild("Receivers").getTextTrim();	
					tmpSchedule[10] = scheduleEle.getChild("Status").getTextTrim();	
					
					// ExecStatus, ExportExcelType and SaveExcelType are optional; when missing
					// they default to "off", "" and "".
					try {
						tmpSchedule[11] = scheduleEle.getChild("ExecStatus").getTextTrim();	
					} catch (Exception e){
						tmpSchedule[11] = "off";
					}

					try {
						tmpSchedule[12] = scheduleEle.getChild("ExportExcelType").getTextTrim();	
					} catch (Exception e){
						tmpSchedule[12] = "";
					}

					try {
						tmpSchedule[13] = scheduleEle.getChild("SaveExcelType").getTextTrim();	
					} catch (Exception e){
						tmpSchedule[13] = "";
					}

					tmpSchedule[14] = scheduleEle.getChild("ActionType").getTextTrim();	

					// Argument is required, but an empty Argument element yields an argument made
					// of three empty strings.
					Element arg = scheduleEle.getChild("Argument");

					argName			= "";
					argValue		= "";
					argDataSource	= "";

					if ( arg.hasChildren() ) {
						argName			= arg.getChild("Name").getTextTrim();
						argValue		= arg.getChild("Value").getTextTrim();
						argDataSource	= arg.getChild("dataSource").getTextTrim();
					}
					argument = new Argument(argName, argValue, argDataSource);

					sm.add(tmpSchedule, argument);

				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// An empty result becomes null, matching the missing-file case above.
		if(sm.size() == 0) {
			return null;
		} else {
			return sm;
		}
	}	/*end readSchedules*/


	/**
	 * Given a Document object and a filename,
	 * writes a new XML file in UTF-8.
	 */
	public static void writeDocumentToFile(Document doc, File f, String encoding) {
		
		String indent = "  ";
		boolean isNewLines = true;
		OutputStreamWriter outStream = null;
		
		try {
			
			// Both the XML declaration and the writer below use UTF-8, whatever the encoding
			// argument holds.
			XMLOutputter fmt = new XMLOutputter(indent, isNewLines, "utf-8");  

			// FileOutputStream truncates an existing file before any output is written.
			outStream = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");

			BufferedWriter out = new BufferedWriter(outStream);
			
			fmt.output(doc, out);  
			// Closing the BufferedWriter flushes it and closes outStream; the finally block covers
			// exceptions thrown before this point.
			out.close();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			try { if (outStream != null) outStream.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Reads an XML file and returns a Document object
	 */
	public static Document getDocumentFromFile (String filename) {
		
		Document doc = null;

		File file = new File(filename);
		// A missing file returns null without trying to parse.
		if(!file.exists()) return doc;
		
		// Create a JDOM SAXBuilder class instance and parse the document, getting
		// a Document object.
		try {
			SAXBuilder b = new SAXBuilder();
			// A parse failure is printed to stderr and leaves doc null, so callers see the same
			// result as for a missing file.
			doc = b.build(file);
		}

		catch (JDOMException e) { System.err.println(e); }
		catch (NullPointerException e) { System.err.println(e); }
		return doc;
	}

}
