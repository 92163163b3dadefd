/*
 * Tests NexacroConnector.getDatum against a loopback HTTP server that answers every request to /ds
 * with the fixed PlatformXml text ANSWER and keeps the request body in received. The server is
 * started once before all tests and stopped after them, so url and received are shared static
 * state. Results are compared as report text: #alias#, then a quoted block where each cell ends
 * with ^t and each row with ^n.
 */
package com.syroria.report.nexacro;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NexacroConnectorTest {

	static HttpServer server;
	static String url;
	static String received;

	/**
	 * The second row of dataset01 has only an ID cell. Its PIC cell is the base64 of the bytes
	 * 'a', space and 0xE9.
	 */
	static final String ANSWER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<Root xmlns=\"http://www.nexacroplatform.com/platform/dataset\">\n"
		+ "<Dataset id=\"dataset01\"><ColumnInfo><Column id=\"ID\" type=\"INT\" size=\"4\"/><Column id=\"NAME\" type=\"STRING\" size=\"20\"/>"
		+ "<Column id=\"PIC\" type=\"BLOB\" size=\"10\"/></ColumnInfo>"
		+ "<Rows><Row><Col id=\"ID\">1</Col><Col id=\"NAME\">Apple</Col><Col id=\"PIC\">" + Base64.getEncoder().encodeToString(new byte[] { 'a', ' ', (byte) 0xE9 }) + "</Col></Row>"
		+ "<Row><Col id=\"ID\">2</Col></Row></Rows></Dataset>\n"
		+ "<Dataset id=\"dataset02\"><ColumnInfo><Column id=\"CODE\" type=\"STRING\" size=\"2\"/></ColumnInfo>"
		+ "<Rows><Row><Col id=\"CODE\">KR</Col></Row></Rows></Dataset>\n</Root>\n";

	static final String PRODUCT = "#product#\"1^tApple^t<UBI^BLOB>a\\ \\u00E9</UBI^BLOB>^t^n2^t^t^t^n\"";

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ds", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ds";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void getDatumPostsTheSendDataAndTurnsDatasetsIntoReportText() {
		String senddata = "<Root><Dataset id=\"in\"><ColumnInfo><Column id=\"YEAR\" type=\"STRING\"/></ColumnInfo>"
			+ "<Rows><Row><Col id=\"YEAR\">2024</Col></Row></Rows></Dataset></Root>";
		// Pairs are split on spaces, and the pair without = adds nothing. dataset09 is absent from
		// the answer but still gives an empty #none# block.
		String out = new NexacroConnector().getDatum(url, senddata, 0, "dataset01=product broken dataset02=region dataset09=none");
		assertEquals(PRODUCT + "#region#\"KR^t^n\"#none#\"\"", out);
		assertTrue(received.contains("<Dataset id=\"in\">") && received.contains("<Col id=\"YEAR\">2024</Col>"), received);
	}

	@Test
	void filteredFormGivesTheListedColumnsAndStopsAtAnUnlistedAlias() {
		// Output follows the pair order, region before product, and the third pair, whose alias is
		// not listed, adds nothing. NOPE is absent from dataset01, so it gives an empty cell:
		// Apple^t^t1^t^n.
		String out = new NexacroConnector().getDatum(url, "", 0, "dataset02=region dataset01=product dataset02=other",
			new String[] { "region", "product" }, new String[] { "COLUMNLIST=CODE", "COLUMNLIST=NAME,NOPE,ID" });
		assertEquals("#region#\"KR^t^n\"#product#\"Apple^t^t1^t^n^t^t2^t^n\"", out);
	}

	@Test
	void datasetInfoRecordsAreSplitAndJoined() throws Exception {
		// Characters 28 and 29 separate records and fields. A record holds url, send data, pairs
		// and a fourth field.
		char rec = 28, field = 29;
		int dead;
		// Binding and then closing a socket yields a port that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		String info = url + field + "" + field + "dataset02=region" + field + "x" + rec
			+ url + field + "only three" + field + "dataset01=product" + rec
			+ url + field + "" + field + "dataset01=product" + field + "0" + rec
			+ "http://127.0.0.1:" + dead + "/ds" + field + "" + field + "dataset01=lost" + field + "0";
		// The record texts are joined in order. The three-field record and the record on the dead
		// port add nothing.
		assertEquals("#region#\"KR^t^n\"" + PRODUCT, new NexacroConnector().getDatum(info));
		assertEquals("#region#\"KR^t^n\"", new NexacroConnector().getDatum(info, new String[] { "region" }, new String[] { "COLUMNLIST=CODE" }));
	}

	@Test
	void unreachableServiceGivesNoDatasetTextNotAnException() throws Exception {
		int dead;
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		// A refused connection gives empty text rather than an exception. A third argument of 1
		// against the live server gives empty text as well.
		assertEquals("", new NexacroConnector().getDatum("http://127.0.0.1:" + dead + "/ds", "", 0, "dataset01=product"));
		assertEquals("", new NexacroConnector().getDatum(url, "", 1, "dataset01=product"));
	}
}
