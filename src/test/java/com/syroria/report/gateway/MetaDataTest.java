/*
 * Runs UbiMetaData against an H2 table. The gateway reads its connection from meta_dbinfo.xml and
 * its SQL from meta_sql.xml in the property folder, binds arg1 and arg2, and answers the deflated
 * join of the first column. The session parameter is split into attributes on the HTTP session.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataTest {

	private static final String URL = "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1";

	@TempDir
	static File root;

	@BeforeAll
	static void database() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.execute("create table meta(a varchar(10), b varchar(10), txt varchar(50), seq int)");
			// Rows 1 and 2 match A and B but row 3 does not, so the answer is two txt values in
			// seq order.
			st.execute("insert into meta values('A','B','first;',1),('A','B','second',2),('A','X','other',3)");
		}
	}

	private GatewayServer server() throws Exception {
		GatewayServer gw = new GatewayServer(root);
		gw.property();
		Files.writeString(new File(gw.propDir, "meta_dbinfo.xml").toPath(),
			"<Meta><DBInfo><Driver>org.h2.Driver</Driver><DBUrl>" + URL + "</DBUrl><User>sa</User><Pwd></Pwd></DBInfo></Meta>");
		Files.writeString(new File(gw.propDir, "meta_sql.xml").toPath(),
			"<Meta><Values>select txt from meta where a = ? and b = ? order by seq</Values></Meta>");
		return gw;
	}

	@Test
	void runsTheMetaSqlWithTheArgumentsAndKeepsTheSessionPairs() throws Exception {
		try (GatewayServer gw = server()) {
			gw.license("UbiMetaData", true);
			Map<String, String> p = new LinkedHashMap<String, String>();
			p.put("arg1", "\\u0041");
			p.put("arg2", "B");
			// Names and values are separated by ^t and each pair ends with ^n, giving user=kim and
			// role=admin.
			p.put("session", GatewayServer.encode("user^tkim^nrole^tadmin^n"));
			HttpURLConnection c = gw.post("UbiMetaData", p);
			// Values are joined with no separator, so the ';' inside the first value stays as it
			// is.
			assertEquals("first;second", GatewayServer.inflateText(c));
			String cookie = c.getHeaderField("Set-Cookie");
			// The session id is the cookie value up to the first dot.
			String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'));
			HttpSession session = gw.webapp().getSessionHandler().getSession(id);
			assertEquals("kim", session.getAttribute("user"));
			assertEquals("admin", session.getAttribute("role"));
		}
	}

	@Test
	void refusedLicenceAnswersItsMessage() throws Exception {
		try (GatewayServer gw = server()) {
			gw.license("UbiMetaData", false);
			Map<String, String> p = new LinkedHashMap<String, String>();
			p.put("arg1", "A");
			assertEquals("ER0101#License not found.", GatewayServer.inflateText(gw.post("UbiMetaData", p)));
			// Once a License.xml exists, the answer changes from not found to invalid.
			new File(gw.propDir, "license").mkdirs();
			Files.writeString(new File(gw.propDir, "license/License.xml").toPath(), "<License/>");
			assertEquals("ER0106#Invalid License.", GatewayServer.inflateText(gw.post("UbiMetaData", p)));
		}
	}
}
