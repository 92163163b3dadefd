/*
 * Posts UbiDataFile requests to the embedded gateway against an in-memory H2 table and decodes the
 * inflated answer. For each query it expects marker 8 with the query key, then markers 3 and 9,
 * the row and column counts, and each cell as a length-prefixed UTF-8 string; a final marker 6
 * carries every blob byte. One server and one database serve all tests, so each test first sets
 * the property lines and licence flag it relies on.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after the setup connection closes, so the
	 * servlet's later connections still see the table.
	 */
	private static final String URL = "jdbc:h2:mem:data;DB_CLOSE_DELAY=-1";

	@TempDir
	static File root;

	static GatewayServer gw;

	@BeforeAll
	static void start() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", "pw"); Statement st = c.createStatement()) {
			st.execute("create table item(id int, name varchar(20), price decimal(8,2), made date, stamp timestamp, note clob, pic blob)");
			// Row 1 has a '#' in its name and a clob; row 2 has a null clob. The blobs are 2 and 3
			// bytes long.
			st.execute("insert into item values(1, 'a#1', 1.25, date '2024-01-01', timestamp '2024-01-01 10:00:00', 'long text', X'0102')");
			st.execute("insert into item values(2, 'b', 2.50, date '2024-06-01', timestamp '2024-06-01 10:00:00', null, X'030405')");
		}
		gw = new GatewayServer(root);
	}

	@AfterAll
	static void stop() throws Exception {
		gw.close();
	}

	/** One query's request parameters: dbid, sqlid, dataSource, qry, dburl, type. */
	private static String[] query(String dbid, String sqlid, String dataSource, String qry, String dburl, String type) {
		return new String[] { "dbid", dbid, "sqlid", sqlid, "dataSource", dataSource, "dbCharset", "UTF-8",
			"qry", GatewayServer.encode(qry), "dburl", GatewayServer.encode(dburl), "type", type };
	}

	/** The answer read back: per query its key, the row and column counts and the cells; then the blob bytes. */
	static class Answer {
		List<String> keys = new ArrayList<String>();
		List<int[]> sizes = new ArrayList<int[]>();
		List<List<String>> cells = new ArrayList<List<String>>();
		byte[] blobs = new byte[0];
	}

	private static String readString(DataInputStream in) throws Exception {
		return new String(GatewayServer.readBlock(in), StandardCharsets.UTF_8);
	}

	private Answer post(String[]... queries) throws Exception {
		// jrfFileName comes first and the queries follow in order. Their parameter names repeat,
		// so each name reaches the servlet with several values.
		List<String> pairs = new ArrayList<String>(Arrays.asList("jrfFileName", GatewayServer.encode("items.jrf")));
		for (String[] q : queries) pairs.addAll(Arrays.asList(q));
		DataInputStream d = GatewayServer.deflatedStream(gw.post("UbiDataFile", pairs.toArray(new String[0])));
		Answer a = new Answer();
		int marker;
		// Sections repeat until the stream ends or marker 6 appears; everything after 6 is read as
		// the blob section.
		while ((marker = d.read()) != -1) {
			if (marker == 6) {
				a.blobs = d.readAllBytes();
				break;
			}
			assertEquals(8, marker);
			a.keys.add(readString(d));
			assertEquals(3, d.read());
			assertEquals(9, d.read());
			// A prehandle or failed query reports -1 rows, so Math.max stops the cell loop from
			// running on a negative count.
			int rows = GatewayServer.readInt(d), cols = GatewayServer.readInt(d);
			a.sizes.add(new int[] { rows, cols });
			List<String> cells = new ArrayList<String>();
			for (int i = 0; i < Math.max(rows, 0) * cols; i++) cells.add(readString(d));
			a.cells.add(cells);
		}
		return a;
	}

	private void direct() throws Exception {
		// The direct connection uses the same H2 URL and credentials as the setup.
		gw.property("connType=direct", "dbDriver=org.h2.Driver", "dbUrl=" + URL, "dbId=sa", "dbPw=pw");
		gw.license("UbiDataFile", true);
	}

	private String log() throws Exception {
		// The wait lets the servlet append its entry before the file is read.
		Thread.sleep(500);	// the servlet logs after its answer is closed
		return Files.readString(new File(gw.propDir, "log/ubigateway.log").toPath());
	}

	@Test
	void twoQueriesOnOneDataSourceWithTypedParameters() throws Exception {
		direct();
		Answer a = post(
			query("db1", "items", "ds", "select id, name, 'x\b\by' from item where id >= ? order by id#NUMBER#1", "", "sql"),
			query("db1", "count", "ds", "select count(*) from item where name <> ? and price > ? and made >= ? and stamp < ?"
				+ "#STRING#b#NUMBER#1.0#DATE#2024-01-01#DATETIME#2024-01-01 10:00:01", "", "sql"));
		assertEquals(Arrays.asList("items", "count"), a.keys);
		assertArrayEquals(new int[] { 2, 3 }, a.sizes.get(0));
		// Cells are row by row: 2 rows by 3 columns give six strings. The '#' in a#1 arrives as
		// two backspace characters, while the literal already made of backspaces is unchanged.
		assertEquals(Arrays.asList("1", "a\b\b1", "x\b\by", "2", "b", "x\b\by"), a.cells.get(0));
		assertEquals(Arrays.asList("1"), a.cells.get(1));
		assertEquals(0, a.blobs.length);
	}

	@Test
	void clobComesBackAsTextAndBlobsGoToTheBlobSection() throws Exception {
		direct();
		// a prehandle or a failed query between blob queries keeps the running blob offset
		Answer a = post(query("db1", "lobs", "ds", "select note, pic from item order by id", "", "sql"),
			query("db1", "upd", "ds", "update item set price = price", "", "prehandle"),
			query("db1", "bad", "ds", "select nothing from nowhere", "", "sql"),
			query("db1", "pics", "ds", "select pic from item order by id", "", "sql"),
			query("db1", "upd", "ds", "update item set price = price", "", "prehandle"));
		// The clob cell is its text, and a null clob is an empty string. Each blob cell is that
		// blob's offset into the blob section: 0 for the 2-byte blob and 2 for the 3-byte blob.
		assertEquals(Arrays.asList("long text", "0", "", "2"), a.cells.get(0));
		// The offset runs on past the first query's 5 bytes, so the later blob query gives 5 and 7
		// even with the prehandle and the failed query between them.
		assertEquals(Arrays.asList("5", "7"), a.cells.get(3));
		// Both queries read the same two blobs, so bytes 1 to 5 appear twice.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 1, 2, 3, 4, 5 }, a.blobs);
	}

	@Test
	void prehandleOnlyExecutes() throws Exception {
		direct();
		Answer a = post(query("db1", "upd", "ds", "update item set price = price where id = ?#NUMBER#1", "", "prehandle"),
			query("db1", "one", "ds", "select name from item where id = 2", "", "sql"));
		// A prehandle only runs the statement and reports -1 rows and 0 columns.
		assertArrayEquals(new int[] { -1, 0 }, a.sizes.get(0));
		assertEquals(Arrays.asList("b"), a.cells.get(1));
	}

	@Test
	void connTypeFileTakesTheNamedEntryAndFailuresLeaveTheOtherQueries() throws Exception {
		gw.property("connType=file");
		gw.license("UbiDataFile", true);
		Files.writeString(new File(gw.propDir, "ubigateway.db.xml").toPath(), "<DBList><DB><Name>report</Name><Driver>org.h2.Driver</Driver>"
			+ "<Url>" + URL + "</Url><User>sa</User><Pwd>pw</Pwd></DB></DBList>");
		Answer a = post(query("db1", "bad", "report", "select nothing from nowhere", "", "sql"),
			query("db2", "lost", "missing", "select 1", "", "sql"),
			query("db3", "good", "report", "select name from item where id = 2", "", "sql"));
		assertEquals(Arrays.asList("bad", "lost", "good"), a.keys);
		// A failed query gives -1 rows, and an unknown data source name gives 0 rows and 0
		// columns; in both cases the next query still runs.
		assertArrayEquals(new int[] { -1, 0 }, a.sizes.get(0));
		assertArrayEquals(new int[] { 0, 0 }, a.sizes.get(1));
		assertEquals(Arrays.asList("b"), a.cells.get(2));
		String log = log();
		assertTrue(log.contains("[GET DATA]") && log.contains("- Sql id : bad"), log);
		assertTrue(log.contains("- Datasource : missing"), log);
	}

	@Test
	void udsUrlReachesTheRefusingStandIn() throws Exception {
		direct();
		// Only the query with no dburl uses the direct connection and returns a cell. The two
		// queries with a dburl each answer 0 by 0.
		Answer a = post(query("uds", "remote", "ds", "select 1", "jdbc:ubi:uds:Servlet;host=127.0.0.1", "sql"),
			query("db1", "local", "ds", "select 7", "", "sql"),
			query("h2", "other", "ds", "select 8", URL + ";USER=sa;PASSWORD=pw", "sql"));
		assertArrayEquals(new int[] { 0, 0 }, a.sizes.get(0));
		assertEquals(Arrays.asList("7"), a.cells.get(1));
		assertArrayEquals(new int[] { 0, 0 }, a.sizes.get(2));
		String log = log();
		assertTrue(log.contains("- Url : jdbc:ubi:uds:Servlet;host=127.0.0.1"), log);
		assertTrue(log.contains("UDS data service is not part of this installation"), log);
	}

	@Test
	void refusedLicenceGivesByteZeroAndTheErrorInfo() throws Exception {
		direct();
		gw.license("UbiDataFile", false);
		// A refused request is read without inflating: it starts with byte 0, then marker 9 and
		// the message block.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GatewayServer.body(gw.post("UbiDataFile", query("db1", "q", "ds", "select 1", "", "sql")))));
		assertEquals(0, in.read());
		assertEquals(9, in.read());
		assertEquals("ER0101#License not found.", readString(in));
	}
}
