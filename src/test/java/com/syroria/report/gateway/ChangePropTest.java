/*
 * Runs ChangeProp.main against ubigateway.property in a temporary folder and checks the rewritten
 * text: the named key takes its new value in encoded form, other settings are brought to one
 * spelling, an already encoded dbPw is kept, and too few arguments leave the file unchanged.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangePropTest {

	@TempDir
	File dir;

	private File write(String text) throws Exception {
		File f = new File(dir, "ubigateway.property");
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void adminAndDbPwAreRewrittenEncodedWithEverySettingNormalised() throws Exception {
		// Each value is out of its usual form, so each assertion checks one rule: ubidaemonPort=-4
		// becomes 6996, rowSize=x becomes 0, isBase64=no becomes true, and timeZone is
		// upper-cased.
		File f = write("osCharset=KSC5601\nadmin=YWRtaW4=\ntimeZone=gmt+3\nbackupStyle=FILE\nbackupPattern=5mb\n"
			+ "connType=Direct\nubidaemonPort=-4\nisBase64=no\nrowSize=x\n");
		ChangeProp.main(new String[] { dir.getPath(), "admin", "secret" });
		String text = Files.readString(f.toPath());
		assertTrue(text.contains("admin=c2VjcmV0"), text);
		assertTrue(text.contains("timeZone=GMT+3"), text);
		assertTrue(text.contains("backupStyle=file"), text);
		assertTrue(text.contains("backupPattern=5MB"), text);
		assertTrue(text.contains("connType=direct"), text);
		assertTrue(text.contains("ubidaemonPort=6996"), text);
		assertTrue(text.contains("isBase64=true"), text);
		assertTrue(text.contains("rowSize=0"), text);

		// The second run edits the file the first run wrote, and the admin value from that run is
		// kept as it was.
		ChangeProp.main(new String[] { dir.getPath(), "dbPw", "pw" });
		text = Files.readString(f.toPath());
		assertTrue(text.contains("dbPw=" + (char) (0xFF & ~0x5b) + "cHc="), text);
		assertTrue(text.contains("admin=c2VjcmV0"), text);
	}

	@Test
	void encodedDbPwSurvivesAnAdminChangeAndAnUnlistedConnTypeFallsBack() throws Exception {
		File f = write("osCharset=UTF-8\nconnType=pool\ndbPw=" + (char) (0xFF & ~0x5b) + "cHc=\n");
		ChangeProp.main(new String[] { dir.getPath(), "admin", "secret" });
		String text = Files.readString(f.toPath());
		assertTrue(text.contains("dbPw=" + (char) (0xFF & ~0x5b) + "cHc="), text);
		assertTrue(text.contains("connType=nonlookup"), text);
	}

	@Test
	void fewerThanThreeArgumentsChangeNothing() throws Exception {
		File f = write("admin=YWRtaW4=\ntimeZone=gmt+3\n");
		// With only two arguments, main must leave every byte of the file as written.
		ChangeProp.main(new String[] { dir.getPath(), "admin" });
		assertEquals("admin=YWRtaW4=\ntimeZone=gmt+3\n", Files.readString(f.toPath()));
	}
}
