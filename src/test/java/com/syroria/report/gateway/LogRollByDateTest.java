/*
 * Checks date-based rolling: with backupStyle=date, both logs are renamed with the stamp of their
 * minute once a later minute is written. After a roll, only the newest backupSize dated backups by
 * name remain, and a file with another suffix is left alone.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogRollByDateTest {

	@TempDir
	File root;

	/**
	 * One refused and one served UbiForm request, so both logs get an entry.
	 */
	private void both(GatewayServer gw) throws Exception {
		Map<String, String> p = Map.of("jrfFileName", GatewayServer.encode("missing.jrf"));
		gw.license("UbiForm", false);
		gw.post("UbiForm", p);
		gw.license("UbiForm", true);
		gw.post("UbiForm", p);
		Thread.sleep(500);	// the servlet logs after its answer is sent
	}

	@Test
	void backupStyleDateRollsByThePatternAndDeletesBackupsBeyondBackupSize() throws Exception {
		try (GatewayServer gw = new GatewayServer(root)) {
			gw.property("backupStyle=date", "backupPattern=YYYY-mm-dd-hh-MM", "backupSize=2");
			File log = new File(gw.propDir, "log");
			// Skips the last five seconds of a minute, so the minute recorded below is still
			// current when the first entries are written.
			if (System.currentTimeMillis() % 60000 > 55000) {
				Thread.sleep(6000);
			}
			String minute = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
			both(gw);
			// Sleeps into the next minute, so these writes roll the previous minute's files.
			Thread.sleep(60000 - System.currentTimeMillis() % 60000 + 500);
			both(gw);
			assertTrue(new File(log, "ubigateway.log." + minute).exists());
			assertTrue(new File(log, "ubiaccess.log." + minute).exists());

			new File(log, "ubigateway.log.old").createNewFile();
			for (int i = 0; i < 5; i++) {
				new File(log, "ubigateway.log.2020-01-01-00-0" + i).createNewFile();
				new File(log, "ubiaccess.log.2020-01-01-00-0" + i).createNewFile();
			}
			// By name the 2020 stamps sort before the fresh one, so only 2020-01-01-00-04 is kept
			// beside it.
			both(gw);
			// the newest backupSize by name stay: the fresh backup and the last 2020 one
			assertEquals(2, log.list((d, n) -> n.startsWith("ubigateway.log.20")).length);
			assertEquals(2, log.list((d, n) -> n.startsWith("ubiaccess.log.20")).length);
			for (String name : new String[] { minute, "2020-01-01-00-04" }) {
				assertTrue(new File(log, "ubigateway.log." + name).exists());
				assertTrue(new File(log, "ubiaccess.log." + name).exists());
			}
			assertTrue(new File(log, "ubigateway.log.old").exists());
		}
	}
}
