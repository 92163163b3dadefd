/*
 * GETs each servlet's status page on a fresh gateway with no property file. Each page names the
 * servlet, shows a version and the property folder, and reports that License.xml is missing. The
 * first visit also writes a default property file and starts the log under the web application
 * folder.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusPageTest {

	@TempDir
	static File root;

	@Test
	void firstGetWritesDefaultPropertyAndLogAndEveryServletShowsItsStatus() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			for (String name : new String[] { "UbiForm", "UbiFormFile", "UbiMetaData", "UbiGateway" }) {
				String page = GatewayServer.text(gw.get(name));
				assertTrue(page.contains("<td class='info'>" + name + "</td>"), name);
				assertTrue(page.contains("VERSION"), name);
				// The page shows the folder path with forward slashes.
				assertTrue(page.contains(gw.propDir.getAbsolutePath().replace('\\', '/')), name);
				assertTrue(page.contains("(License.xml not found.)"), name);
			}
			File prop = new File(gw.propDir, "ubigateway.property");
			assertTrue(prop.exists());
			Properties p = new Properties();
			try (java.io.FileInputStream in = new java.io.FileInputStream(prop)) {
				p.load(in);
			}
			assertEquals("true", p.getProperty("isDeflater"));
			assertEquals("true", p.getProperty("isBase64"));
			assertEquals("false", p.getProperty("isUnicode"));
			assertEquals("6996", p.getProperty("ubidaemonPort"));
			// Without a logPath the log is written under ubireport/log in the web application
			// folder.
			assertTrue(new File(gw.appDir, "ubireport/log/ubigateway.log").exists());
		}
	}

	@Test
	void aLicenceFileIsRefusedByTheStandIn() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			new File(gw.appDir, "ubireport/license").mkdirs();
			// A License.xml placed under the web application folder is found and rejected as
			// invalid.
			Files.writeString(new File(gw.appDir, "ubireport/license/License.xml").toPath(), "<License/>");
			String page = GatewayServer.text(gw.get("UbiFormFile"));
			assertTrue(page.contains("ER0106#Invalid license."), page);
		}
	}
}
