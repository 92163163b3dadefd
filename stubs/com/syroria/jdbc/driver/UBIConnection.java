/*
 * Stand-in for the connection class of the maker's UDS data-service driver: UbiDataFile hands the
 * request's cookies to it as sessionid. UBIDriver never makes one, since it refuses to connect.
 */
package com.syroria.jdbc.driver;

import java.sql.Connection;

public abstract class UBIConnection implements Connection {

	public String sessionid = null;
}
