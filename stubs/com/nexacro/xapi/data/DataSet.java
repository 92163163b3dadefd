/*
 * Small replacement of the Nexacro X-API DataSet (the X-API is not on Maven Central): one named
 * table of a PlatformXml message, with only the members NexacroConnector calls.
 */
package com.nexacro.xapi.data;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class DataSet {

	/** getColumnDataType of a BLOB column (its cells are base64 in the XML). */
	public static final int BLOB = 12;
	/** getColumnDataType of any other column. */
	public static final int TEXT = 1;

	final String name;
	final List<String> columns = new ArrayList<String>();
	final List<String> types = new ArrayList<String>();
	final List<String[]> rows = new ArrayList<String[]>();

	DataSet(String name) {
		this.name = name;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	/** The index of the named column, -1 when there is none. */
	public int indexOfColumn(String column) {
		return columns.indexOf(column);
	}

	public int getColumnDataType(int col) {
		return "BLOB".equalsIgnoreCase(types.get(col)) ? BLOB : TEXT;
	}

	public byte[] getBlob(int row, int col) {
		String value = rows.get(row)[col];
		return value == null ? null : Base64.getMimeDecoder().decode(value);
	}

	public String getString(int row, int col, String defaultValue) {
		String value = rows.get(row)[col];
		return value == null ? defaultValue : value;
	}
}
