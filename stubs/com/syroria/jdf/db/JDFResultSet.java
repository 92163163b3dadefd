/*
 * Replacement for the maker's com.syroria.jdf.db.JDFResultSet (not published): runs the query of
 * a JDFStatement and reads its rows. The charset pair is kept but not used to convert.
 */
package com.syroria.jdf.db;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class JDFResultSet {

	private final ResultSet resultSet;

	public JDFResultSet(JDFStatement statement) throws SQLException {
		this(statement, null, null);
	}

	public JDFResultSet(JDFStatement statement, String dbCharset, String osCharset) throws SQLException {
		resultSet = statement.statement.executeQuery();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return resultSet.getMetaData();
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public String getString(int col) throws SQLException {
		return resultSet.getString(col);
	}

	public Clob getClob(int col) throws SQLException {
		return resultSet.getClob(col);
	}

	public Blob getBlob(int col) throws SQLException {
		return resultSet.getBlob(col);
	}

	public InputStream getBinaryStream(int col) throws SQLException {
		return resultSet.getBinaryStream(col);
	}

	public void close() throws SQLException {
		resultSet.close();
	}
}
