/*
 * Holds one report schedule's settings as strings plus an Argument. The constructor builds a
 * readable run-period text from periodType, dayConfig and hourConfig. getValues returns the fields
 * in the same 15-slot order the array constructor reads, so a schedule can be rebuilt from its
 * values. Only execStatus, the two Excel types, actionType and saveFlag can change after
 * construction.
 */
package com.syroria.report.gateway.schedule;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Schedule 에 대한 Vo 클래스
 */
public class Schedule {

	/**
	 * Appears in neither constructor nor getValues, so a schedule rebuilt from getValues starts
	 * again at false.
	 */
	private boolean saveFlag = false;
	
	private String name;					// Schedule 의 이름
	private String periodType;				// 주기적 수행 또는 일회 수행
	private String dayConfig;				// 실행 날짜
	private String hourConfig;				// 실행 시간
	private String jrfFilePath;				// 보고서 파일 경로
	private String exportFileName;			// Export 파일명
	private String saveFilePath;			// Save 파일 경로
	private String mailSubject;				// 메일 제목
	private String mailContent;				// 메일 내용
	private String receivers;				// 메일 수신자
	private String status;					// 상태
	private String execStatus;				// 실행 결과
	private String exportExcelType;			// Export 시 Excel 파일 생성 여부
	private String saveExcelType;			// Save 시 Excel 파일 생성 여부
	private String actionType;				// MailSend 등
	private Argument argument;				// schedule Parameter
	private String periodString;			// 실행 주기 설정
	
	
	/**
	 * setPeriodStrings runs last because it reads periodType, dayConfig and hourConfig, which must
	 * already be assigned; a null periodType or a config with too few tokens makes construction
	 * throw.
	 */
	public Schedule(String name, String periodType, String dayConfig, 
			String hourConfig, String jrfFilePath, String exportFileName, 
			String saveFilePath, String mailSubject, String mailContent, 
			String receivers, String status, String execStatus, String exportExcelType, 
			String saveExcelType, String actionType, Argument argument) {
		this.name = name;
		this.periodType = periodType;
		this.dayConfig = dayConfig;
		this.hourConfig = hourConfig;
		this.jrfFilePath = jrfFilePath;
		this.exportFileName = exportFileName;
		this.saveFilePath = saveFilePath;
		this.mailSubject = mailSubject;
		this.mailContent = mailContent;
		this.receivers = receivers;
		this.status = status;
		this.execStatus = execStatus;
		this.exportExcelType = exportExcelType;
		this.saveExcelType = saveExcelType;
		this.actionType = actionType;
		this.argument = argument;
		this.setPeriodStrings();
	}
	
	/**
	 * values must hold at least 15 entries in the getValues order, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Schedule(String[] values, Argument argument) {
		this(values[0], values[1], values[2], values[3], values[4], values[5], values[6], 
		 	 values[7], values[8], values[9], values[10], values[11], values[12], values[13], values[14], argument);
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getPeriodType() {
		return this.periodType;
	}
	
	public String getDayConfig() {
		return this.dayConfig;
	}
	
	public String getHourConfig() {
		return this.hourConfig;
	}
	
	public String getJrfFilePath() {
		return this.jrfFilePath;
	}
	
	public String getExportFileName() {
		return this.exportFileName;
	}
	
	public String getSaveFilePath() {
		return this.saveFilePath;
	}
	
	/**
	 * These three argument getters delegate to the Argument and throw NullPointerException if the
	 * schedule was built with a null argument.
	 */
	public String getArgumentName() {
		return this.argument.getName();
	}
	
	public String getArgumentValue() {
		return this.argument.getValue();
	}
	
	public String getDataSource() {
		return this.argument.getDataSource();
	}
		
	public String getMailSubject() {
		return this.mailSubject;
	}
	
	/**
	 * Exact, case-sensitive match, so "mailsend" counts as false; setActionType changes this
	 * result without rebuilding the schedule.
	 */
	public boolean isSendMail() {
		if (this.actionType.equals("MailSend"))
			return true;
		return false;
	}
	
	public String getMailContent() {
		return this.mailContent;
	}
	
	public String getReceivers() {
		return this.receivers;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public String getExecStatus() {
		return this.execStatus;
	}
	
	public String getSaveExcelType() {
		return this.saveExcelType;
	}
	
	public String getExportExcelType() {
		return this.exportExcelType;
	}
	
	public String getActionType() {
		return this.actionType;
	}
	
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	/**
	 * Checks filePath, then each prefix that ends just before a '/', and returns at the first one
	 * that exists.
	 */
	public void createPath(String filePath) {
		File path = new File(filePath);
		if(path.exists())	return;
		else{
		    int index = filePath.indexOf('/');
		    String subPath = filePath;
		    while(index != -1){
			    subPath = filePath.substring(0, index);
				File path2 = new File(subPath);
				if(path2.exists()) return;
				index = filePath.indexOf('/', index + 1);
		    }
		}
		
	}
	
	public String getPeriodString() {
		return this.periodString;
	}
	
	/**
	 * Leaves periodString null when periodType is neither "F" nor "P"; a missing token makes
	 * StringTokenizer throw NoSuchElementException.
	 */
	private void setPeriodStrings() {
		// 실행 주기 문자열 설정
		if (periodType.equals("F")) { // 한번만 실행할 경우
			String tmp = "한번만 실행 ";
			// For a one-time run, hourConfig must carry five colon-separated tokens, read in the
			// order year, month, day, hour, minute.
			StringTokenizer st = new StringTokenizer(hourConfig, ":");
			tmp = tmp + st.nextToken() + " 년";
			tmp = tmp + st.nextToken() + " 월";
			tmp = tmp + st.nextToken() + " 일";
			tmp = tmp + st.nextToken() + " 시";
			tmp = tmp + st.nextToken() + " 분";
			periodString = tmp;
		} else if (periodType.equals("P")) {
			String tmp = "주기적실행 ";
			String period = "";
			// dayConfig starts with three date tokens, then a type token that decides how many
			// further tokens are read; StringTokenizer skips empty fields, so "a::b" yields two
			// tokens and shifts every later field.
			StringTokenizer st = new StringTokenizer(dayConfig, ":");
			tmp = tmp + "시작일 " + st.nextToken() + "년 ";
			tmp = tmp + st.nextToken() + "월 ";
			tmp = tmp + st.nextToken() + "일 ";
			String type = st.nextToken();
			// "y:m:d:PD" reads no further tokens and yields "매일 ".
			if (type.equals("PD")) {
				period = "매일 ";
			} else if (type.equals("PW")) {
				period = "매주 ";
				period = period + getWeekDay(st.nextToken()) + "마다";
			} else if (type.equals("PM")) {
				period = "매달 ";
				// "y:m:d:PM:D:15" gives "매달 15 일에" and "y:m:d:PM:W:2:FRI" gives "매달 2 쨋주 금요일 ";
				// any other method type adds only "매달 ".
				String methodType = st.nextToken();
				if (methodType.equals("D")) {
					period = period + st.nextToken() + " 일에";
				} else if (methodType.equals("W")) {
					period = period + st.nextToken() + " 쨋주 ";
					period = period + getWeekDay(st.nextToken()) + " ";
				} else if (methodType.equals("DS")) {
					period = period + st.nextToken() + "일 ";
				}
			} else if (type.equals("PY")) {
				period = "매년 ";
				// "YD" reads a month token and a day token, "YDS" reads one token, and any other
				// method type adds only "매년 ".
				String methodType = st.nextToken();
				if (methodType.equals("YD")) {
					period = period + st.nextToken() + "월";
					period = period + st.nextToken() + "일";
				} else if (methodType.equals("YDS")) {
					period = period + st.nextToken() + " ";
				}
			}
			tmp = tmp + period;
			// A periodic run reads only the first two hourConfig tokens, as hour and minute.
			st = new StringTokenizer(hourConfig, ":");
			tmp = tmp + "  " + st.nextToken() + "시 ";
			tmp = tmp + st.nextToken() + "분 ";
			periodString = tmp;
		}
	}
	
	/**
	 * Any code other than SUN through FRI, including unknown or lowercase codes, falls through to
	 * the Saturday label.
	 */
	private String getWeekDay(String week) {
		if (week.equals("SUN")) {
			return "일요일";
		} else if (week.equals("MON")) {
			return "월요일";
		} else if (week.equals("TUE")) {
			return "화요일";
		} else if (week.equals("WED")) {
			return "수요일";
		} else if (week.equals("THU")) {
			return "목요일";
		} else if (week.equals("FRI")) {
			return "금요일";
		}
		
		return "토요일";
	}
	
	/**
	 * name, periodType, dayConfig, hourConfig, jrfFilePath, exportFileName,
	 * saveFilePath, mailSubject, mailContent, receivers, status, execStatus,
	 * exportExcelType, saveExcelType, actionType
	 * 
	 * @return 위 순서의 Schedule 값 배열
	 */
	public String[] getValues() {
		// periodString and saveFlag are not included; passing this array to the array constructor
		// recomputes periodString from the stored configs.
		String[] values = new String[15];

		values[0] = this.name;
		values[1] = this.periodType;
		values[2] = this.dayConfig;
		values[3] = this.hourConfig;
		values[4] = this.jrfFilePath;
		values[5] = this.exportFileName;
		values[6] = this.saveFilePath;
		values[7] = this.mailSubject;
		values[8] = this.mailContent;
		values[9] = this.receivers;
		values[10] = this.status;
		values[11] = this.execStatus;
		values[12] = this.exportExcelType;
		values[13] = this.saveExcelType;
		values[14] = this.actionType;

		return values;
	}
	
	public boolean getSaveFlag() {
		return this.saveFlag;
	}
	
	public void setSaveFlag(boolean flag) {
		this.saveFlag = flag;
	}
	
	public Argument getArgument() {
		return this.argument;
	}
	
	public void setExecStatus(String str) {
		this.execStatus = str;
	}
	
	public void setExportExcelType(String str) {
		this.exportExcelType = str;
	}
	
	public void setSaveExcelType(String str) {
		this.saveExcelType = str;
	}
}
