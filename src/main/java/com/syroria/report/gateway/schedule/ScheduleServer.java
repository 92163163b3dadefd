/*
 * Runs a background poller that reads gateway settings from a property file in the directory given
 * on the command line. Every ten seconds it reloads the schedule list from a database or an XML
 * source and asks CheckTime whether each enabled schedule is due. CheckTime uses each periodic
 * schedule's execStatus as a once-per-period latch. A due schedule is sent as a POST carrying its
 * URL-encoded name to the configured scheduleUrl. Changed schedules are written back through
 * ScheduleXMLManager. main must set propertyPath before ScheduleDaemon is constructed, because the
 * constructor and run both build paths from it.
 */
package com.syroria.report.gateway.schedule;

import com.syroria.jdf.util.StrUtil;
import com.syroria.report.gateway.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;

public class ScheduleServer {
	/**
	 * Name of the property file, joined to propertyPath with SLASH to form the full path.
	 */
	private static String PROPERTY = "ubigateway.property";
	private static String SLASH = "/";

	private static int oneMinute = 1000 * 60;

	/**
	 * Set from args[0] in main and read by the daemon for the property file and for every
	 * readSchedules and writeConfig call.
	 */
	private static String propertyPath = "";
	private static String logPath = "";

	/*
	 *******************************************************************************
	 * 관리 범위 : Main
	 *******************************************************************************
	 */
	public static void main(String[] args) {
		// The first argument is required; without it a usage hint is printed and the JVM exits
		// with -1. main returns at once after start, and the new thread, which is not a daemon
		// thread because main's is not, keeps the JVM running.
		if (args.length > 0) {
			propertyPath = args[0];

			ScheduleDaemon sd = new ScheduleDaemon();
			sd.start();
		} else {
			System.out
					.println("------------------------------------------------------------------");
			System.out
					.println(" # Execution location information is required.");
			System.out
					.println(" Ex) java com.syroria.report.gateway.schedule.ScheduleServer /user/ubireport/WEB-INF/lib/");
			System.out
					.println("------------------------------------------------------------------");
			System.exit(-1);
		}
	}
	
	// SUN : 1, MON : 2, TUE : 3, WED : 4, THU : 5, FRI : 6, otherwise 7
	private static int getWeekDayInt(String weekDayName) {
		// The numbers match Calendar.DAY_OF_WEEK (SUNDAY is 1, SATURDAY is 7), so any unmatched
		// name, including "SAT" or lowercase "mon", maps to Saturday.
		if (weekDayName.equals("SUN"))
			return 1;
		else if (weekDayName.equals("MON"))
			return 2;
		else if (weekDayName.equals("TUE"))
			return 3;
		else if (weekDayName.equals("WED"))
			return 4;
		else if (weekDayName.equals("THU"))
			return 5;
		else if (weekDayName.equals("FRI"))
			return 6;
		else
			return 7;
	}
	
	/**
	 * True when the current time is at or past the start. 23:59 counts as before a 00:00 start, so
	 * that start's latch is reset each day.
	 */
	private static boolean isAtOrPastStart(int startTime, int startMinute, int curTime, int curMinute) {
		// Example: for a start of 08:30, 08:29 gives false, while 08:30 and 09:05 give true, the
		// latter because its hour is greater. For a 00:00 start every minute would be true, so
		// 23:59 is the only minute in which the latch can reset.
		if (startTime == 0 && startMinute == 0 && curTime == 23 && curMinute == 59) return false;
		return (startTime == curTime && startMinute <= curMinute) || (startTime < curTime);
	}

	/**
	 * Returns true at most once per firing. Periodic types use the schedule's execStatus as a
	 * latch: a match sets "off" to "on" and flags a save. The latch returns to "off" only while
	 * the current time is before the start on a matching day (23:59 for a 00:00 start).
	 * Malformed config throws NumberFormatException or NoSuchElementException out of here.
	 */
	public static boolean CheckTime(String type, String dayStart, String timeStart, Schedule sch) {
		boolean compResult = false;
		
		// One Calendar instance is read, so every field below comes from the same instant.
		Calendar cal = Calendar.getInstance();
		int curYear = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added to compare with configured months 1 to 12.
		int curMonth = cal.get(Calendar.MONTH)+1;
		int curDay = cal.get(Calendar.DAY_OF_MONTH);
		int curTime = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);
		int curDayWeek = cal.get(Calendar.DAY_OF_WEEK);
		// WEEK_OF_MONTH follows the default locale's first day of week and minimal-days rule, so
		// "W" monthly schedules depend on that locale.
		int curWeek = cal.get(Calendar.WEEK_OF_MONTH);

		// "F" matches only during the exact configured minute and keeps no latch, so every poll
		// within that minute returns true unless the schedule's stored state changes.
		if (type.equals("F")) {
			// 일정 기간 시작
			StringTokenizer tokenTimeStart = new StringTokenizer(timeStart, ":");

			// timeStart holds five colon-separated numbers in the order
			// year:month:day:hour:minute.
			int startYear = Integer.parseInt(tokenTimeStart.nextToken());
			int startMonth = Integer.parseInt(tokenTimeStart.nextToken());
			int startDay = Integer.parseInt(tokenTimeStart.nextToken());
			int startTime = Integer.parseInt(tokenTimeStart.nextToken());
			int startMinute = Integer.parseInt(tokenTimeStart.nextToken());

			if (startYear == curYear && startMonth == curMonth && startDay == curDay
					&& startTime == curTime && startMinute == curMinute) {
				compResult = true;
			}

		} else if (type.equals("P")) {

			// The first three tokens of dayStart are parsed and discarded; a non-number there
			// throws NumberFormatException. The fourth token selects the period type, and any
			// later tokens depend on it.
			StringTokenizer tokenDayStart = new StringTokenizer(dayStart, ":");
			Integer.parseInt(tokenDayStart.nextToken());
			Integer.parseInt(tokenDayStart.nextToken());
			Integer.parseInt(tokenDayStart.nextToken());
			String periodType = tokenDayStart.nextToken();

			if (periodType.equals("PD")) { // 매일 반복
				
				// For the periodic types, timeStart holds only "hour:minute".
				StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
				int startTime = Integer.parseInt(tokenTime.nextToken());
				int startMinute = Integer.parseInt(tokenTime.nextToken());

				// Trace for start 8:30 with execStatus "off": the poll at 08:30 returns true and
				// sets "on" and the save flag. Later polls that day return false. The next day,
				// polls before 08:30 set "off" again, re-arming the latch.
				if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
					if (sch.getExecStatus().equals("off")) {
						compResult = true;
						sch.setExecStatus("on");
						sch.setSaveFlag(true);
					}
				} else {
					if (sch.getExecStatus().equals("on")) {
						sch.setExecStatus("off");
						sch.setSaveFlag(true);
					}
				}

			} else if (periodType.equals("PW")) { // 매주 반복
				
				// On other weekdays the latch is left alone, so a latch set on the matching day
				// stays "on" until that weekday returns with the clock before the start.
				int week = getWeekDayInt(tokenDayStart.nextToken());

				if (week == curDayWeek) {
					StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
					int startTime = Integer.parseInt(tokenTime.nextToken());
					int startMinute = Integer.parseInt(tokenTime.nextToken());
					
					if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
						if (sch.getExecStatus().equals("off")) {
							compResult = true;
							sch.setExecStatus("on");
							sch.setSaveFlag(true);
						}
					} else {
						if (sch.getExecStatus().equals("on")) {
							sch.setExecStatus("off");
							sch.setSaveFlag(true);
						}
					}
				}
			} else if (periodType.equals("PM")) { // 매월 반복
				
				
				// The next token picks the monthly form: "D" is one day of the month, "W" is a
				// week number plus a weekday, and "DS" is a comma-separated list of days.
				String periodMonthD = tokenDayStart.nextToken();
				if (periodMonthD.equals("D")) { // 월간 반복에서 날짜에 의한 반  복, 예를 들어 매월 8일 이면
					// A day such as 31 never equals curDay in shorter months, so such a schedule
					// simply skips those months.
					int monthD = Integer.parseInt(tokenDayStart.nextToken());
					
					if (monthD == curDay) {
						
						StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
						int startTime = Integer.parseInt(tokenTime.nextToken());
						int startMinute = Integer.parseInt(tokenTime.nextToken());
						
						if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
							if (sch.getExecStatus().equals("off")) {
								compResult = true;
								sch.setExecStatus("on");
								sch.setSaveFlag(true);
							}
						} else {
							if (sch.getExecStatus().equals("on")) {
								sch.setExecStatus("off");
								sch.setSaveFlag(true);
							}
						}
					}

				} else if (periodMonthD.equals("W")) { // 월간 반복에서 날짜가 아
														// 닌 요일에 의한 반복

					int week = Integer.parseInt(tokenDayStart.nextToken());
					int day = getWeekDayInt(tokenDayStart.nextToken());

					// Both numbers must match. Config "2" and "MON" fires on the Monday of
					// Calendar's second week of the month, which is not always the month's second
					// Monday.
					if (week == curWeek && day == curDayWeek) {
						StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
						int startTime = Integer.parseInt(tokenTime.nextToken());
						int startMinute = Integer.parseInt(tokenTime.nextToken());
												
						if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
							if (sch.getExecStatus().equals("off")) {
								compResult = true;
								sch.setExecStatus("on");
								sch.setSaveFlag(true);
							}
						} else {
							if (sch.getExecStatus().equals("on")) {
								sch.setExecStatus("off");
								sch.setSaveFlag(true);
							}
						}
					}
				} else if (periodMonthD.equals("DS")){
					String dayVal = tokenDayStart.nextToken();
					
					StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
					// Unlike "D" and "W", the time is parsed before any day matches, so a
					// malformed timeStart throws on every poll.
					int startTime = Integer.parseInt(tokenTime.nextToken());
					int startMinute = Integer.parseInt(tokenTime.nextToken());
					
					int monthD;
					StringTokenizer tokenDay = new StringTokenizer(dayVal,",");
					
					// Each listed day is checked against today. Example: "1,15" acts only on the
					// 1st and the 15th, and a repeated day applies the latch twice with no further
					// effect.
					while(tokenDay.hasMoreTokens()){
						String day = tokenDay.nextToken();
						monthD = Integer.parseInt(day);
						
						if (monthD == curDay) {
							if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
								if (sch.getExecStatus().equals("off")) {
									compResult = true;
									sch.setExecStatus("on");
									sch.setSaveFlag(true);
								}
							} else {
								if (sch.getExecStatus().equals("on")) {
									sch.setExecStatus("off");
									sch.setSaveFlag(true);
								}
							}
						}
					}	
				}
			} else if (periodType.equals("PY")) { // 매년 반복
				// "YD" takes a month token and a day token; "YDS" takes a comma-separated list of
				// "month/day" entries.
				String periodYearD = tokenDayStart.nextToken();

				if (periodYearD.equals("YD")) { // YD에 의한 반복
					int month = Integer.parseInt(tokenDayStart.nextToken());
					int day = Integer.parseInt(tokenDayStart.nextToken());
					StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
					int startTime = Integer.parseInt(tokenTime.nextToken());
					int startMinute = Integer.parseInt(tokenTime.nextToken());

					if (month == curMonth && day == curDay) {
						if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
							if (sch.getExecStatus().equals("off")) {
								compResult = true;
								sch.setExecStatus("on");
								sch.setSaveFlag(true);
							}
						} else {
							if (sch.getExecStatus().equals("on")) {
								sch.setExecStatus("off");
								sch.setSaveFlag(true);
							}
						}
					}
				} else if (periodYearD.equals("YDS")){
					String dateVal = tokenDayStart.nextToken();
					
					StringTokenizer tokenTime = new StringTokenizer(timeStart, ":");
					int startTime = Integer.parseInt(tokenTime.nextToken());
					int startMinute = Integer.parseInt(tokenTime.nextToken());
					
					int month, day;
					StringTokenizer tokenDate = new StringTokenizer(dateVal,",");
					
					while(tokenDate.hasMoreTokens()){
						String date = tokenDate.nextToken();
						StringTokenizer tokenMk = new StringTokenizer(date,"/");
						
						// Tokens are consumed in pairs, so "3/1, 6/15" yields (3,1) and (6,15). An
						// entry with an odd token count throws NoSuchElementException.
						while(tokenMk.hasMoreTokens()){
							month = Integer.parseInt(tokenMk.nextToken().trim());
							day = Integer.parseInt(tokenMk.nextToken().trim());
							
							if (month == curMonth && day == curDay) {
								if (isAtOrPastStart(startTime, startMinute, curTime, curMinute)) {
									if (sch.getExecStatus().equals("off")) {
										compResult = true;
										sch.setExecStatus("on");
										sch.setSaveFlag(true);
									}
								} else {
									if (sch.getExecStatus().equals("on")) {
										sch.setExecStatus("off");
										sch.setSaveFlag(true);
									}
								}
							}
						}
					}	
				}
			}
		}
		return compResult;
	}
	
	/**
	 * Polling thread that owns the whole loop; run ends when any exception reaches its outer
	 * catch.
	 */
	static class ScheduleDaemon extends Thread {

		public ScheduleDaemon() {
			fProperty = new File(propertyPath + SLASH + PROPERTY);
		}
		
		File fProperty = null;
		
		public void run() {
			try {
				String encode = "";
				String schedulePath = "";
				String scheduleUrl = "";
				String email = "";
				String smtp = "";

				// The settings are read once before the loop, so edits to the property file take
				// effect only after a restart.
				Properties property = Utility.getProperty(propertyPath + SLASH + PROPERTY);

				System.out
						.println("===============================================================================");

				// encode
				try {
					encode = property.getProperty("osCharset");
				} catch (Exception ex) {
					encode = null;
				} finally {
					encode = Utility.blankToStr(encode, "KSC5601");
				}

				// The text settings are converted from ISO-8859-1 into the osCharset charset; smtp
				// and scheduleDataType below are used exactly as read.
				scheduleUrl = StrUtil.convertCharSet(property.getProperty("scheduleUrl"), "ISO-8859-1", encode);
				System.out.println(new StringBuffer().append("scheduleUrl : ").append(scheduleUrl).toString());
				email = StrUtil.convertCharSet(property.getProperty("email"), "ISO-8859-1", encode);
				System.out.println(new StringBuffer().append("email : ").append(email).toString());
				smtp = property.getProperty("smtp");
				System.out.println(new StringBuffer().append("smtp : ").append(smtp).toString());
				schedulePath = StrUtil.convertCharSet(property.getProperty("schedulePath"), "ISO-8859-1", encode);
				System.out.println(new StringBuffer().append("schedulePath : ").append(schedulePath).toString());
				// A missing scheduleDataType makes the equals call in the loop throw, which ends
				// the thread. A value other than "DB" or "XML" leaves the manager empty, so
				// nothing fires.
				String scheduleDataType = property.getProperty("scheduleDataType");
				System.out.println(new StringBuffer().append("scheduledataType : ").append(scheduleDataType).toString());
				String scheduleDBDriver = StrUtil.convertCharSet(property.getProperty("scheduleDBDriver"), "ISO-8859-1", encode);
				String scheduleDBUrl = StrUtil.convertCharSet(property.getProperty("scheduleDBUrl"), "ISO-8859-1", encode);
				String scheduleDBId = StrUtil.convertCharSet(property.getProperty("scheduleDBId"), "ISO-8859-1", encode);
				String scheduleDBPw = StrUtil.convertCharSet(property.getProperty("scheduleDBPw"), "ISO-8859-1", encode);
				String scheduleSQL = StrUtil.convertCharSet(property.getProperty("scheduleSQL"), "ISO-8859-1", encode);
				String scheduleArgKey = StrUtil.convertCharSet(property.getProperty("scheduleArgumentKey"), "ISO-8859-1", encode);
				String scheduleArgVal = StrUtil.convertCharSet(property.getProperty("scheduleArgumentValue"), "ISO-8859-1", encode);
				String scheduleDataSource = StrUtil.convertCharSet(property.getProperty("scheduleDatasource"), "ISO-8859-1", encode);

				System.out
						.println("===============================================================================");
				
				// Schedules are reloaded on every pass, so edits to the source are seen on the
				// next poll. Exceptions from reading or writing schedules are not caught here and
				// stop the loop.
				while (true) {
					ScheduleManager manager = new ScheduleManager();
					if (scheduleDataType.equals("DB")) {
						manager = ScheduleXMLManager.readSchedules(scheduleDBDriver, scheduleDBUrl, scheduleDBId,
								scheduleDBPw, scheduleSQL, scheduleArgKey, scheduleArgVal, scheduleDataSource, schedulePath, propertyPath);
					} else if (scheduleDataType.equals("XML")) {
						manager = ScheduleXMLManager.readSchedules(schedulePath);
					}
					
					// Only a null from readSchedules prints this message; an empty manager just
					// skips the loop.
					if (manager == null) {
						System.out.println("Schedule Empty");
					} else {
						for (int i = 0; i < manager.size(); i++) {
							Schedule sch = manager.elementAt(i);
							String[] values = new String[15];
							// Disabled schedules never reach CheckTime, so their latch keeps
							// whatever value was stored.
							if (sch.getStatus().equals("on")) {
								String _scheduleName = sch.getName();
								
								String _periodType = sch.getPeriodType();
								String _dayConfig = sch.getDayConfig();
								String _hourConfig = sch.getHourConfig();
								String _jrfFilePath = sch.getJrfFilePath();
								String _exportFileName = sch.getExportFileName();
								String _saveFilePath = sch.getSaveFilePath();
								String _argumentName = sch.getArgumentName();
								String _argumentValue = sch.getArgumentValue();
								String _dataSource = sch.getDataSource();
								String _mailSubject = sch.getMailSubject();
								String _mailContent = sch.getMailContent();
								String _receivers = sch.getReceivers();
								String _saveExcelType = sch.getSaveExcelType();
								String _exportExcelType = sch.getExportExcelType();
						        String _actionType = sch.getActionType();
						        
						        // A parse error in a schedule's day or hour config is printed and
						        // only that schedule is skipped.
						        boolean compRes = false;
						        try {
						        	// Malformed config throws out of CheckTime; catching it here
						        	// means a poll never fires for that schedule.
						        	compRes = CheckTime(_periodType, _dayConfig, _hourConfig, sch);
						        } catch (Exception e) {
						        	e.printStackTrace();
						        }
						        
								if(compRes){
									
									StringBuffer params = new StringBuffer();
									// This encoding runs outside the request's try block, so an
									// exception here, such as one from a null name, ends the whole
									// thread.
									params.append(new StringBuffer().append("schNm=").append(URLEncoder.encode(_scheduleName, "UTF-8")).toString());
									
									System.out.println("===============================================================================");
									System.out.println(new StringBuffer().append("Schedule Name : ").append(_scheduleName).toString());
									System.out.println("Exporting or Mailing Start");
									
									StringBuffer sbTmp = new StringBuffer();
									
									try {
										// A new connection is opened for each firing. Any failure
										// is printed and the loop moves on, but CheckTime has
										// already set the latch to "on", so a failed periodic run
										// is not retried in that period.
										URL url = new URL(scheduleUrl);
										HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
										
										urlcon.setRequestMethod("POST");
										urlcon.setDoOutput(true);
										urlcon.setDoInput(true);
										urlcon.setUseCaches(false);
										urlcon.setDefaultUseCaches(false);
										
										// The body is "schNm=" plus the schedule name URL-encoded
										// as UTF-8.
										PrintWriter out = new PrintWriter(new OutputStreamWriter(urlcon.getOutputStream(), "UTF-8"));
										out.write(params.toString());
										out.close();
										
										// getInputStream completes the request and throws for an
										// HTTP error status, which sends control to the catch
										// below.
										BufferedReader reader = new BufferedReader(new InputStreamReader(urlcon.getInputStream()));
										
										String line = "";
										while ((line = reader.readLine()) != null) {
											sbTmp.append(line);
											sbTmp.append("\n");
										}
										reader.close();
										
										// Only after a successful POST of an "F" schedule is its
										// entry rebuilt at index i, with entries 10 and 11 set to
										// "off", and the whole list written out.
										if (_periodType.equals("F") && compRes) {
											values[0] = _scheduleName;
											values[1] = _periodType;
											values[2] = _dayConfig;
											values[3] = _hourConfig;
											values[4] = _jrfFilePath;
											values[5] = _exportFileName;
											values[6] = _saveFilePath;
											values[7] = _mailSubject;
											values[8] = _mailContent;
											values[9] = _receivers;
											values[10] = "off";
											values[11] = "off";
											values[12] = _exportExcelType;
											values[13] = _saveExcelType;
											values[14] = _actionType;
											
											Argument argument = new Argument(_argumentName, _argumentValue, _dataSource);
											manager.modify(i, values, argument);
											
											ScheduleXMLManager.writeConfig(manager, schedulePath, propertyPath);
										}
										
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									
									System.out.println("Exporting or Mailing End");
									System.out.println("===============================================================================");
								}
								
								// The save flag is set only by latch changes in CheckTime. The
								// full list is written using schedulePath whatever
								// scheduleDataType is. The flag is then cleared so the same change
								// is not written twice.
								if (sch.getSaveFlag()) {
									Argument argument = sch.getArgument();
									manager.modify(i, sch.getValues(), argument);
									ScheduleXMLManager.writeConfig(manager, schedulePath, propertyPath);
									sch.setSaveFlag(false);
								}
							}
						}
					}
					
					// Ten-second polling gives about six checks per minute, which the latch needs
					// to keep periodic types from repeating. A slow POST can delay polls past an
					// "F" schedule's only minute.
					Thread.sleep(10*1000);
				}
			} catch (Exception e) {
				// Once an exception arrives here the thread ends, and nothing restarts it.
				e.printStackTrace();
			}
		}
	}
}
