/*
 * Sends enough refused and served UbiForm requests for both logs to pass the 1kb backupPattern and
 * roll to a .1 file.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogRollBySizeTest {

	@TempDir
	File root;

	@Test
	void backupStyleFileRollsBothLogsBySize() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property("backupStyle=FILE", "backupPattern=1kb", "backupSize=2");
			Map<String, String> p = Map.of("jrfFileName", GatewayServer.encode("missing.jrf"));
			for (int i = 0; i < 12; i++) {
				gw.post("UbiForm", p);	// refused: an [E] entry in ubigateway.log
			}
			gw.license("UbiForm", true);
			for (int i = 0; i < 40; i++) {
				gw.post("UbiForm", p);	// served: a line in ubiaccess.log
			}
			File log = new File(gw.propDir, "log");
			assertTrue(new File(log, "ubigateway.log.1").exists());
			assertTrue(new File(log, "ubiaccess.log.1").exists());
			// The current file may go past 1024 bytes, but by no more than 512.
			assertTrue(new File(log, "ubigateway.log").length() <= 1024 + 512);
		}
	}
}
