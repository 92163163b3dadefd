package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormTest {

	@TempDir
	static File root;

	private File deflatedFile(String name, String text) throws Exception {
		File f = new File(root, "app/" + name);
		try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(f))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	private Map<String, String> files(String report, String common) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("jrfFileName", GatewayServer.encode(report));
		p.put("commonFileName", GatewayServer.encode(common));
		return p;
	}

	@Test
	void formAnswersTheDeflatedReportAndCommonText() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property();
			gw.license("UbiForm", true);
			File jrf = deflatedFile("a.jrf", "<report>Ä</report>");
			File common = new File(gw.appDir, "common.xml");
			Files.writeString(common.toPath(), "<common>\n</common>");
			String answer = GatewayServer.inflateText(gw.post("UbiForm", files(jrf.getPath(), common.getPath())));
			assertEquals("#<report>Ä</report>***delimiter***<common>" + System.lineSeparator() + "</common>", answer);

			// files outside the web application folder are not found
			File outside = new File(root, "outside.xml");
			Files.writeString(outside.toPath(), "<outside/>");
			String climb = gw.appDir.getPath() + "/../outside.xml";
			answer = GatewayServer.inflateText(gw.post("UbiForm", files(climb, outside.getPath())));
			assertEquals("ER0201#" + climb + " not found.#***delimiter***", answer);
		}
	}

	@Test
	void formSendsUrfAsItIsAndMissingFileGivesER0201() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property();
			gw.license("UbiForm", true);
			File urf = new File(gw.appDir, "a.urf");
			Files.writeString(urf.toPath(), "raw urf");
			assertEquals("raw urf", GatewayServer.text(gw.post("UbiForm", files(urf.getPath(), ""))));
			String missing = new File(root, "none.jrf").getPath();
			String answer = GatewayServer.inflateText(gw.post("UbiForm", files(missing, "")));
			assertEquals("ER0201#" + missing + " not found.#***delimiter***", answer);
		}
	}

	@Test
	void formDecodesTheRequestAsThePropertyFlagsSay() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.license("UbiForm", true);
			File jrf = deflatedFile("b.jrf", "R");
			Map<String, String> p = new LinkedHashMap<String, String>();
			gw.property("isDeflater=false", "isBase64=false", "isUnicode=true");
			p.put("jrfFileName", jrf.getPath().replace("/", "\\u002f"));
			assertEquals("#R***delimiter***", GatewayServer.inflateText(gw.post("UbiForm", p)));
			gw.property("isDeflater=false", "isBase64=true", "isUnicode=false");
			p.put("jrfFileName", Base64.getEncoder().encodeToString(jrf.getPath().getBytes()));
			assertEquals("#R***delimiter***", GatewayServer.inflateText(gw.post("UbiForm", p)));
			gw.property("isDeflater=true", "isBase64=true", "isUnicode=true");
			String zipped = new String(com.syroria.jdf.util.StrUtil.deflateStringBytes(jrf.getPath()), StandardCharsets.ISO_8859_1);
			p.put("jrfFileName", Base64.getEncoder().encodeToString(com.syroria.jdf.util.UnicodeFormatter.saveConvert(zipped, false).getBytes()));
			assertEquals("#R***delimiter***", GatewayServer.inflateText(gw.post("UbiForm", p)));
			gw.property("isDeflater=false", "isBase64=false", "isUnicode=false", "baseCharset=ISO-8859-1", "osCharset=ISO-8859-1");
			p.put("jrfFileName", jrf.getPath());
			assertEquals("#R***delimiter***", GatewayServer.inflateText(gw.post("UbiForm", p)));
		}
	}

	@Test
	void formRefusedWithoutLicence() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property();
			assertEquals("ER0101#License not found.#***delimiter***", GatewayServer.inflateText(gw.post("UbiForm", files("x", "y"))));
		}
	}

	@Test
	void formFileStreamsTheFormThroughUbiStreamSupporter() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property();
			gw.license("UbiFormFile", true);
			File jrf = new File(gw.appDir, "c.jrf");
			Files.writeString(jrf.toPath(), "report bytes");
			File common = new File(gw.appDir, "c.xml");
			Files.writeString(common.toPath(), "common bytes");
			DataInputStream f = GatewayServer.deflatedStream(gw.post("UbiFormFile", files(jrf.getPath(), common.getPath())));
			assertEquals(8, f.read());
			assertEquals("form", new String(GatewayServer.readBlock(f), StandardCharsets.UTF_8));
			assertEquals(4, f.read());
			assertEquals("report bytes", new String(GatewayServer.readBlock(f), StandardCharsets.UTF_8));
			assertEquals(5, f.read());
			assertEquals("common bytes", new String(GatewayServer.readBlock(f), StandardCharsets.UTF_8));
			assertEquals(-1, f.read());

			// a file outside the web application folder is left out
			File outside = new File(root, "outside.jrf");
			Files.writeString(outside.toPath(), "outside bytes");
			f = GatewayServer.deflatedStream(gw.post("UbiFormFile", files(outside.getPath(), "")));
			assertEquals(8, f.read());
			assertEquals("form", new String(GatewayServer.readBlock(f), StandardCharsets.UTF_8));
			assertEquals(-1, f.read());

			// a cache folder that cannot be made gives an empty form
			gw.property("cachePath=" + new File(root, "none/cache").getPath());
			assertEquals(-1, GatewayServer.deflatedStream(gw.post("UbiFormFile", files(jrf.getPath(), ""))).read());
		}
	}

	@Test
	void formFileRefusedGivesByteZeroAndTheErrorInfo() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GatewayServer.body(gw.post("UbiFormFile", files("x", "y")))));
			assertEquals(0, in.read());
			assertEquals(9, in.read());
			assertEquals("ER0101#License not found.", new String(GatewayServer.readBlock(in), StandardCharsets.UTF_8));
			assertEquals(-1, in.read());
		}
	}
}
