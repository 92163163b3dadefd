/*
 * Holds one report parameter as a name, a value and a data source, all set once in the constructor
 * and read back only through getters.
 */
package com.syroria.report.gateway.schedule;

/**
 * 보고서 실행 시 필요한 Parameter 에 대한 Vo 클래스
 */
public class Argument {

	private String name;
	private String value;
	private String dataSource;
	
	public Argument(String name, String value, String dataSource) {
		this.name = name;
		this.value = value;
		this.dataSource = dataSource;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public String getDataSource() {
		return this.dataSource;
	}
}
