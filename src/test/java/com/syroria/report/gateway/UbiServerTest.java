/*
 * Tests the UbiServer servlet, which serves report info, forms and query data from a repository
 * described by repository.xml. Setup fills an H2 table and writes a deflated jrf, a plain urf, a
 * common file and the repository that names them. licensed() points the gateway at that repository
 * with a load type before each test. Most answers are deflated and are decoded with the
 * GatewayServer inflate helpers.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UbiServerTest {

	private static final String URL = "jdbc:h2:mem:drm;DB_CLOSE_DELAY=-1";

	@TempDir
	static File root;

	static GatewayServer gw;
	static File repository;

	@BeforeAll
	static void start() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			st.execute("create table item(id int, name varchar(20))");
			// Row 2 has a null name, to show how nulls are encoded in DATA answers.
			st.execute("insert into item values(1, 'a'), (2, null)");
		}
		File dir = new File(root, "drm");
		dir.mkdirs();
		// The jrf is stored deflated and the urf plain; FORM returns readable text for both.
		try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(new File(dir, "sales.jrf")))) {
			out.write("<report>sales</report>".getBytes(StandardCharsets.UTF_8));
		}
		Files.writeString(new File(dir, "plain.urf").toPath(), "<urf/>");
		Files.writeString(new File(dir, "common.xml").toPath(), "<common/>");
		repository = new File(dir, "repository.xml");
		repository("Sales report");
		gw = new GatewayServer(root);
	}

	/**
	 * info becomes the body of report R1. The UserProcess entry maps the process id ECHO to
	 * EchoProcess.
	 */
	static void repository(String info) throws Exception {
		Files.writeString(repository.toPath(), "<Repository>"
			+ "<DataSource name=\"report\" driver=\"org.h2.Driver\" url=\"" + URL + "\" user=\"sa\" password=\"\"/>"
			+ "<Report id=\"R1\" jrf=\"sales.jrf\" common=\"common.xml\">" + info + "</Report>"
			+ "<Report id=\"R2\" jrf=\"plain.urf\"/>"
			+ "<UserProcess id=\"ECHO\" class=\"com.syroria.report.gateway.EchoProcess\"/></Repository>");
	}

	@AfterAll
	static void stop() throws Exception {
		gw.close();
	}

	private void licensed(String loadType) throws Exception {
		gw.property("drmConfigFilePath=" + repository.getAbsolutePath(), "drmLoadType=" + loadType);
		gw.license("UbiServer", true);
	}

	private String log() throws Exception {
		return Files.readString(new File(gw.propDir, "log/ubigateway.log").toPath());
	}

	@Test
	void reportInfoAnswersTheDeflatedInfoWithItsLength() throws Exception {
		licensed("nonCache");
		HttpURLConnection c = gw.post("UbiServer", "ProcessID", "REPORTINFO", "ReportID", "R1");
		byte[] body = GatewayServer.body(c);
		// Content-Length matches the deflated body. An unknown report id yields an empty body.
		assertEquals(body.length, c.getContentLength());
		assertEquals("Sales report", new String(GatewayServer.inflate(body), StandardCharsets.UTF_8));
		assertEquals(0, GatewayServer.body(gw.post("UbiServer", "ProcessID", "REPORTINFO", "ReportID", "R9")).length);
		assertTrue(log().contains("[REPORTINFO PROCESS]"));
	}

	@Test
	void formByReportIdOrByFileNames() throws Exception {
		licensed("nonCache");
		// The FORM answer is "#", the form text, "***delimiter***", then the common file; R2 has
		// no common file, so its answer ends at the delimiter.
		assertEquals("#<report>sales</report>***delimiter***<common/>", GatewayServer.inflateText(gw.post("UbiServer", "ProcessID", "FORM", "ReportID", "R1")));
		assertEquals("#<urf/>***delimiter***", GatewayServer.inflateText(gw.post("UbiServer", "ProcessID", "FORM", "ReportID", "R2")));
		assertEquals("#<report>sales</report>***delimiter***<common/>",
			GatewayServer.inflateText(gw.post("UbiServer", "ProcessID", "FORM", "jrfFileName", "sales.jrf", "commonFileName", "common.xml")));
	}

	@Test
	void dataRunsEachQueryOnItsDataSource() throws Exception {
		licensed("nonCache");
		// Parameters repeat once per query. Each query answers "#sqlid#" plus a quoted result
		// whose columns end in ^t and rows in ^n, with null as empty: row 1 gives 1^ta^t^n.
		// "?#NUMBER#1" binds 1 to the placeholder.
		String text = GatewayServer.inflateText(gw.post("UbiServer", "ProcessID", "DATA", "ReportID", "R1",
			"dbid", "d", "dbtype", "h2", "type", "sql", "sqlid", "items", "dbCharset", "UTF-8", "dataSource", "report", "qry", "select id, name from item order by id", "dburl", "",
			"dbid", "d", "dbtype", "h2", "type", "sql", "sqlid", "one", "dbCharset", "UTF-8", "dataSource", "report", "qry", "select name from item where id = ?#NUMBER#1", "dburl", ""));
		assertEquals("#items#\"1^ta^t^n2^t^t^n\"#one#\"a^t^n\"", text);
	}

	@Test
	void versionBlankAndUserProcesses() throws Exception {
		licensed("nonCache");
		assertEquals("2,5,0,0", GatewayServer.text(gw.post("UbiServer", "ProcessID", "VERSION")));
		// Without a ProcessID, the answer is "10001Unknown request.".
		assertEquals("10001Unknown request.", GatewayServer.text(gw.post("UbiServer", "ReportID", "R1")));
		HttpURLConnection c = gw.post("UbiServer", "ProcessID", "ECHO", "name", "kim");
		assertEquals("echo", c.getHeaderField("X-Process"));
		assertEquals("hello kim", GatewayServer.text(c));
		// An unknown process id still answers; the log records the id.
		gw.post("UbiServer", "ProcessID", "NOPE").getResponseCode();
		assertTrue(log().contains("[USERMANAGER PROCESS]") && log().contains("Unknown process id: NOPE"));

		// with the property file the servlet writes itself (no repository) VERSION still answers
		try (GatewayServer fresh = new GatewayServer(new File(root, "fresh"))) {
			fresh.license("UbiServer", true);
			assertEquals("2,5,0,0", GatewayServer.text(fresh.post("UbiServer", "ProcessID", "VERSION")));
			assertEquals(0, GatewayServer.body(fresh.post("UbiServer", "ProcessID", "REPORTINFO", "ReportID", "R1")).length);
		}
	}

	@Test
	void refusedLicenceAnswersTheMessage() throws Exception {
		licensed("nonCache");
		gw.license("UbiServer", false);
		assertEquals("10001ER0101#License not found.", GatewayServer.text(gw.post("UbiServer", "ProcessID", "FORM")));
		// The BCQREMULTIOS refusal is framed: a leading byte 9, then four length bytes whose first
		// holds the message length (25 here), then the message.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GatewayServer.body(gw.post("UbiServer", "ProcessID", "BCQREMULTIOS"))));
		assertEquals(9, in.read());
		byte[] len = new byte[4];
		in.readFully(len);
		assertEquals("ER0101#License not found.".length(), len[0] & 0xFF);
		assertEquals("ER0101#License not found.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void cacheKeepsTheFirstReadAndNonCacheRereads() throws Exception {
		// Under cache, the first repository read survives a rewrite of the file; after switching
		// to noncache, the new info is read. The final rewrite restores R1 for other tests.
		licensed("cache");
		assertEquals("Sales report", new String(GatewayServer.inflate(GatewayServer.body(gw.post("UbiServer", "ProcessID", "REPORTINFO", "ReportID", "R1")))));
		repository("Sales report v2");
		assertEquals("Sales report", new String(GatewayServer.inflate(GatewayServer.body(gw.post("UbiServer", "ProcessID", "REPORTINFO", "ReportID", "R1")))));
		licensed("noncache");
		assertEquals("Sales report v2", new String(GatewayServer.inflate(GatewayServer.body(gw.post("UbiServer", "ProcessID", "REPORTINFO", "ReportID", "R1")))));
		repository("Sales report");
	}
}
