/*
 * Replacement for the maker's JDBC statement wrapper com.syroria.jdf.db.JDFStatement (not
 * published): prepareCall for a "{call ...}" text, else prepareStatement. The JDBC drivers deliver
 * Unicode, so the charset pair is kept but not used to convert.
 */
package com.syroria.jdf.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class JDFStatement {

	final PreparedStatement statement;
	final Set<Integer> setIndexes = new HashSet<Integer>();
	private final JDFCallableStatement callable;

	public JDFStatement(Connection connection, String sql) throws SQLException {
		this(connection, sql, null, null);
	}

	public JDFStatement(Connection connection, String sql, String dbCharset, String osCharset) throws SQLException {
		if (sql.trim().startsWith("{")) {
			CallableStatement call = connection.prepareCall(sql);
			statement = call;
			callable = new JDFCallableStatement(this);
		} else {
			statement = connection.prepareStatement(sql);
			callable = null;
		}
	}

	/** The wrapper of a "{call ...}" statement, else null. */
	public JDFCallableStatement getJDFCallableStatement() {
		return callable;
	}

	public void setObject(int idx, Object value) throws SQLException {
		statement.setObject(idx, value);
		setIndexes.add(idx);
	}

	public boolean execute() throws SQLException {
		return statement.execute();
	}

	public void close() throws SQLException {
		statement.close();
	}
}
