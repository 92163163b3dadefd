/*
 * Stand-in for the maker's UDS data-service JDBC driver, a client of a separate server product
 * that is not part of this installation. It registers with DriverManager, accepts jdbc:ubi:uds:
 * URLs and refuses to connect.
 */
package com.syroria.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class UBIDriver implements Driver {

	public static final String PREFIX = "jdbc:ubi:uds:";

	static {
		try {
			DriverManager.registerDriver(new UBIDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		throw new SQLException("The UDS data service is not part of this installation: " + url);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
