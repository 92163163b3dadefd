/*
 * Exercises the UbiGateway servlet end to end. A UbiDaemon on an ephemeral port answers each
 * request the gateway forwards, and GatewayServer hosts the servlet over the temporary root. Each
 * test first calls daemons() to write the daemon address into the gateway properties and grant a
 * licence, then posts a form built by request() and checks the content type, headers and body. The
 * daemon and gateway are shared by the whole class, so every test sets the properties it needs
 * before it posts.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import com.syroria.jdf.util.StrUtil;
import com.syroria.jdf.util.UnicodeFormatter;
import com.syroria.report.daemon.UbiDaemon;
import com.syroria.report.gateway.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UbiGatewayTest {

	@TempDir
	static File root;

	static UbiDaemon daemon;
	static GatewayServer gw;
	/**
	 * Port that was free when bound and was then released, so no daemon listens there; it serves
	 * as an unreachable daemon address.
	 */
	static int deadPort;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the daemon pick a free port, which daemons() later reads through
		// getLocalPort.
		daemon = new UbiDaemon(0);
		new Thread(daemon).start();
		// Closing the socket at the end of the try releases the port again, which leaves deadPort
		// unused.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		gw = new GatewayServer(root);
	}

	@AfterAll
	static void stop() throws Exception {
		gw.close();
		daemon.close();
	}

	/**
	 * Every request carries default values for all fields. On LinkedHashMap, put with an existing
	 * key replaces the value in its original slot, so a pair in more such as "arg", x overrides
	 * that default. more must hold key/value pairs; an odd length throws at more[i + 1].
	 */
	private HttpURLConnection request(String reqtype, String... more) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("reqtype", reqtype);
		p.put("jrffile", "sales.jrf");
		p.put("arg", "year#2024#");
		p.put("key", "K1");
		p.put("resid", "R1");
		for (int i = 0; i < more.length; i += 2) {
			p.put(more[i], more[i + 1]);
		}
		return gw.post("UbiGateway", p);
	}

	/**
	 * The live daemon's address always comes first, and any extra property lines follow it, so
	 * each test starts from a single reachable daemon before it adds its own settings.
	 */
	private void daemons(String... lines) throws Exception {
		String[] all = new String[lines.length + 2];
		all[0] = "ubidaemonIp=127.0.0.1";
		all[1] = "ubidaemonPort=" + daemon.getLocalPort();
		System.arraycopy(lines, 0, all, 2, lines.length);
		gw.property(all);
		gw.license("UbiGateway", true);
	}

	@Test
	void urfRequestReachesTheDaemonWithEveryFieldAndStreamsBackAsXml() throws Exception {
		daemons();
		HttpURLConnection c = request("0");
		assertTrue(c.getContentType().startsWith("text/xml"));
		String xml = GatewayServer.text(c);
		assertTrue(xml.contains("<UbiDaemon reqtype=\"0\">"), xml);
		assertTrue(xml.contains("<field name=\"JRFFILE\">sales.jrf</field>"), xml);
		assertTrue(xml.contains("<field name=\"ARG\">year#2024#</field>"), xml);
		assertTrue(xml.contains("<field name=\"KEY\">K1</field>"), xml);
		assertTrue(xml.contains("<field name=\"RESID\">R1</field>"), xml);
		// With no page given in reqtype, the daemon receives PAGENUM -1.
		assertTrue(xml.contains("<field name=\"PAGENUM\">-1</field>"), xml);
		assertTrue(xml.contains("<field name=\"CLIENTADDR\">127.0.0.1</field>"), xml);

		// With the URF type set to GZIP, the gateway answers with Content-Encoding gzip, and the
		// unzipped XML shows URFTYPE gzip reached the daemon.
		daemons("ubidaemonUrfType=GZIP");
		c = request("0");
		assertEquals("gzip", c.getHeaderField("Content-Encoding"));
		String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(GatewayServer.body(c))).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(unzipped.contains("<field name=\"URFTYPE\">gzip</field>"), unzipped);
	}

	@Test
	void pdfAndImageFramingSetTheContentLength() throws Exception {
		daemons();
		HttpURLConnection c = request("2");
		byte[] pdf = GatewayServer.body(c);
		assertEquals("application/pdf", c.getContentType());
		assertEquals(pdf.length, c.getContentLength());
		assertTrue(new String(pdf, StandardCharsets.UTF_8).startsWith("%PDF"));
		assertTrue(new String(pdf, StandardCharsets.UTF_8).contains("request type 2, JRFFILE sales.jrf, ARG year#2024#"));

		c = request("3");
		byte[] gif = GatewayServer.body(c);
		assertEquals("image/gif", c.getContentType());
		assertEquals(gif.length, c.getContentLength());
		assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
	}

	@Test
	void exportsAreDownloadsNamedAfterTheTitleOrTheJrfFile() throws Exception {
		daemons();
		// Indexed by type - 11: type 11 gives .pdf, types 12 and 13 give .xls, and type 19 gives
		// .cell.
		String[] ext = { ".pdf", ".xls", ".xls", ".rtf", ".hwp", ".pptx", ".hml", ".docx", ".cell" };
		for (int type = 11; type <= 19; type++) {
			HttpURLConnection c = request(String.valueOf(type));
			assertEquals("application/octet-stream;charset=utf-8", c.getContentType());
			assertEquals("attachment; filename=\"sales" + ext[type - 11] + "\";", c.getHeaderField("Content-Disposition"));
			// Type 19 reaches the daemon as request type 12; every other type arrives unchanged.
			assertTrue(GatewayServer.text(c).startsWith("UbiDaemon stand-in: request type " + (type == 19 ? 12 : type)));
		}
		// A reporttitle replaces the jrf name in the download name, and a jrffile without an
		// extension still yields sales.pdf. Type 94 takes exportfilename verbatim.
		HttpURLConnection c = request("11", "reporttitle", "Q1");
		assertEquals("attachment; filename=\"Q1.pdf\";", c.getHeaderField("Content-Disposition"));
		c = request("11", "jrffile", "sales");
		assertEquals("attachment; filename=\"sales.pdf\";", c.getHeaderField("Content-Disposition"));
		c = request("94", "exportfilename", "job7.xlsx");
		assertEquals("attachment; filename=\"job7.xlsx\";", c.getHeaderField("Content-Disposition"));
		assertTrue(GatewayServer.text(c).contains("request type 94"));
	}

	@Test
	void pageRequestsNeedAPageNumberAndUnknownTypesShowTheStatusPage() throws Exception {
		daemons();
		// "91#5" carries the page after the hash, so the daemon receives reqtype 91 with PAGENUM
		// 5; a bare 91 is refused with ER0091.
		String xml = GatewayServer.text(request("91#5"));
		assertTrue(xml.contains("<UbiDaemon reqtype=\"91\">") && xml.contains("<field name=\"PAGENUM\">5</field>"), xml);
		assertEquals("ER0091#Invalid Page Number.", GatewayServer.text(request("91")));
		gw.license("UbiGateway", false);	// the page reads the licence details of a real check
		// A non-numeric type and an unmapped numeric type both fall through to the status page.
		for (String unknown : new String[] { "abc", "4" }) {
			String page = GatewayServer.text(request(unknown));
			assertTrue(page.contains("<td class='info'>UbiGateway</td>"), page);
		}
	}

	@Test
	void unreachableDaemonGivesER0109AndExtraDaemonsTakeOver() throws Exception {
		// With only the dead port configured, the connect failure comes back as ER0109.
		gw.property("ubidaemonIp=127.0.0.1", "ubidaemonPort=" + deadPort);
		gw.license("UbiGateway", true);
		assertEquals("ER0109#UbiDaemon connect error.", GatewayServer.text(request("0")));

		// IPs and ports pair up by position, so the dead daemon is first and the live one second.
		// A daemon id is the MD5 of IP plus port. A request without daemonid reaches the live
		// daemon, while naming the dead daemon's id pins the request to it, and it fails.
		gw.property("ubidaemonIp=127.0.0.1,127.0.0.1", "ubidaemonPort=" + deadPort + "," + daemon.getLocalPort());
		String extraId = Utility.encryptMD5("127.0.0.1" + daemon.getLocalPort());
		String xml = GatewayServer.text(request("0"));
		assertTrue(xml.contains("<field name=\"DAEMONID\">" + extraId + "</field>"), xml);
		assertTrue(GatewayServer.text(request("0", "daemonid", extraId)).contains("<field name=\"DAEMONID\">" + extraId));
		String defaultId = Utility.encryptMD5("127.0.0.1" + deadPort);
		assertEquals("ER0109#UbiDaemon connect error.", GatewayServer.text(request("0", "daemonid", defaultId)));
	}

	@Test
	void encryptedArgumentIsDecoded() throws Exception {
		daemons();
		// Deflated bytes map one-to-one to chars through ISO-8859-1 and are then escaped by
		// saveConvert. With isencrypt true, the gateway reverses both steps.
		String zipped = new String(StrUtil.deflateStringBytes("id#7#"), StandardCharsets.ISO_8859_1);
		String xml = GatewayServer.text(request("0", "isencrypt", "true", "arg", UnicodeFormatter.saveConvert(zipped, false)));
		assertTrue(xml.contains("<field name=\"ARG\">id#7#</field>"), xml);
	}

	@Test
	void refusedLicence() throws Exception {
		daemons();
		// With no licence file the answer is ER0101, and with an empty License element it is
		// ER0106. The file is deleted afterwards so it cannot affect later tests.
		gw.license("UbiGateway", false);
		assertEquals("ER0101#License not found.", GatewayServer.text(request("0")));
		new File(gw.propDir, "license").mkdirs();
		Files.writeString(new File(gw.propDir, "license/License.xml").toPath(), "<License/>");
		assertEquals("ER0106#Invalid License.", GatewayServer.text(request("0")));
		new File(gw.propDir, "license/License.xml").delete();
	}
}
