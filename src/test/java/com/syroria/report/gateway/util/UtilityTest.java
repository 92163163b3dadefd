/*
 * Tests the static helpers of Utility. Each test stands alone, and only the property test touches
 * disk, through a JUnit temporary folder.
 */
package com.syroria.report.gateway.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityTest {

	@Test
	void getTypeMapsTheThreeFlags() {
		// The arguments read as zip, base64 and uni. Zip with neither of the other flags is
		// expected to give ZIP_UNI as well, so all eight combinations are pinned down.
		assertEquals(Utility.ZIP_UNI_BASE64, Utility.getType(true, true, true));
		assertEquals(Utility.ZIP_UNI, Utility.getType(true, false, true));
		assertEquals(Utility.ZIP_BASE64, Utility.getType(true, true, false));
		assertEquals(Utility.ZIP_UNI, Utility.getType(true, false, false));
		assertEquals(Utility.UNI_BASE64, Utility.getType(false, true, true));
		assertEquals(Utility.UNI, Utility.getType(false, false, true));
		assertEquals(Utility.BASE64, Utility.getType(false, true, false));
		assertEquals(Utility.NONE, Utility.getType(false, false, false));
	}

	@Test
	void getValueConvertsByTypeAndFallsBackOnBadValues() {
		// Type names match in any letter case, and an unknown type keeps the text as it is. Text
		// that cannot be parsed falls back to 0.0, 1900-01-01 or 1900-01-01 00:00:00 instead of
		// throwing.
		assertEquals(12.5, Utility.getValue("number", "12.5"));
		assertEquals(java.sql.Date.valueOf("2024-02-29"), Utility.getValue("DATE", "2024-02-29"));
		assertEquals(Timestamp.valueOf("2024-02-29 10:11:12"), Utility.getValue("DateTime", "2024-02-29 10:11:12"));
		assertEquals("x", Utility.getValue("STRING", "x"));
		assertEquals("y", Utility.getValue("OTHER", "y"));
		assertEquals(0.0, Utility.getValue("NUMBER", "abc"));
		assertEquals(java.sql.Date.valueOf("1900-01-01"), Utility.getValue("DATE", "29/02/2024"));
		assertEquals(Timestamp.valueOf("1900-01-01 00:00:00"), Utility.getValue("DATETIME", "now"));
	}

	@Test
	void getUbiPathTurnsBackslashesAndStripsTrailingSlashes() {
		// Backslashes become slashes and trailing slashes are dropped, but a lone root slash is
		// kept, and null passes through.
		assertEquals("C:/a/b", Utility.getUbiPath("C:\\a\\b\\"));
		assertEquals("/srv/app", Utility.getUbiPath("/srv/app//"));
		assertEquals("/", Utility.getUbiPath("/"));
		assertNull(Utility.getUbiPath(null));
	}

	@Test
	void setPropertyWritesAWindowsPathThatLoadsBack(@TempDir File dir) throws Exception {
		File f = new File(dir, "ubigateway.property");
		// The file is read back with Properties.load, which treats a backslash as an escape, so
		// this passes only if setProperty writes the backslashes escaped.
		Utility.setProperty(new Properties(), f, "logPath", "C:\\ubi\\user\\log");
		Properties back = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			back.load(in);
		}
		assertEquals("C:\\ubi\\user\\log", back.getProperty("logPath"));
	}

	@Test
	void encryptMD5GivesUpperCaseHexWithoutLeadingZeros() {
		// A byte below 0x10 is written as a single hex digit, so this 16-byte digest comes out as
		// 31 characters. Null gives an empty string.
		assertEquals("21232F297A57A5A743894AE4A801FC3", Utility.encryptMD5("admin"));
		assertEquals("", Utility.encryptMD5(null));
	}
}
