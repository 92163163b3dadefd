/*
 * Drives the UbiSchedule servlet. Each test writes a schedule through ScheduleXMLManager into a
 * fresh run directory, posts its name as schNm, then reads the rendered files and the mail caught
 * by a GreenMail SMTP server on a free local port. An in-memory H2 database supplies SQL argument
 * rows and, in one test, the schedule table itself. Output names gain today's date just before the
 * extension, plus _index when a schedule renders once per row.
 */
package com.syroria.report.gateway;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.syroria.report.gateway.schedule.Argument;
import com.syroria.report.gateway.schedule.Schedule;
import com.syroria.report.gateway.schedule.ScheduleManager;
import com.syroria.report.gateway.schedule.ScheduleXMLManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UbiScheduleTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
	 * the gateway and later tests see the same tables.
	 */
	private static final String URL = "jdbc:h2:mem:schedule;DB_CLOSE_DELAY=-1";

	@TempDir
	static File root;

	static GatewayServer gw;
	static GreenMail mail;
	static int smtpPort;
	static String today;
	File dir;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try (Connection c = DriverManager.getConnection(URL, "sa", "pw"); Statement st = c.createStatement()) {
			st.execute("create table people(id int, email varchar(30), name varchar(20))");
			st.execute("insert into people values(1, 'c@x.test', 'Park'), (2, 'd@x.test', 'Choi')");
			st.execute("create table sched(name varchar(20), ptype varchar(2), dayc varchar(30), hourc varchar(20), jrf varchar(60),"
				+ " export varchar(200), subject varchar(30), content varchar(60), receivers varchar(3), email varchar(30), pname varchar(20))");
		}
		gw = new GatewayServer(root);
		// Uses the same yyyy-MM-dd form as the date the servlet inserts into output file names.
		today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@AfterAll
	static void stop() throws Exception {
		gw.close();
		mail.stop();
	}

	@BeforeEach
	void clean() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// A new directory per test keeps earlier schedule.xml files and outputs out of view. The
		// properties are rewritten to point the XML schedule source, SMTP and argument database at
		// it.
		dir = Files.createTempDirectory(root.toPath(), "run").toFile();
		gw.property("scheduleDataType=XML", "schedulePath=" + dir.getAbsolutePath(), "smtp=127.0.0.1", "mailPort=" + smtpPort,
			"email=gateway@x.test", "sender_name=Gateway", "connType=direct", "dbDriver=org.h2.Driver", "dbUrl=" + URL, "dbId=sa", "dbPw=pw");
		gw.license("UbiSchedule", true);
	}

	/** Writes schedule.xml with one schedule through ScheduleXMLManager, as the daemon does. */
	private void schedule(String name, String export, String save, String receivers, String saveExcelType, String actionType,
			String argName, String argValue, String dataSource) throws Exception {
		ScheduleManager sm = new ScheduleManager();
		// Values by position: name, type F (one-shot), day spec, time, jrf, export path, save
		// path, subject, content, receivers, status, exec status, export Excel type, save Excel
		// type, action.
		sm.add(new String[] { name, "F", "", "2030:1:1:0:0", "/reports/sales.jrf", export, save, "Monthly sales",
			"<b>Attached</b>", receivers, "on", "off", "EXCEL2007", saveExcelType, actionType }, new Argument(argName, argValue, dataSource));
		ScheduleXMLManager.writeConfig(sm, dir.getAbsolutePath(), gw.propDir.getAbsolutePath());
	}

	/**
	 * The servlet's text answer; an empty string means the run succeeded.
	 */
	private String run(String name) throws Exception {
		return GatewayServer.text(gw.post("UbiSchedule", "schNm", name));
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}

	@Test
	void mailSendPerRowRendersAndMailsEachRowToItsFirstValue() throws Exception {
		// the type is taken at the last dot, once for all rows
		String out = dir + "/out.v2/report.2024.pdf";
		// Argument rows are split by ^n and columns by ^t, so two rows render two files and send
		// two mails, each to that row's first value.
		schedule("monthly", out, "", "NO", "", "MailSend", "email^tname", "a@x.test^tKim^nb@x.test^tLee", "");
		assertEquals("", run("monthly"));
		// The date goes in before the last dot: report.2024.pdf becomes report.2024<today>_0.pdf.
		String first = dir + "/out.v2/report.2024" + today + "_0.pdf";
		assertTrue(read(first).contains("Argument: email#a@x.test#name#Kim#"));
		assertTrue(read(dir + "/out.v2/report.2024" + today + "_1.pdf").contains("Argument: email#b@x.test#name#Lee#"));
		MimeMessage[] messages = mail.getReceivedMessages();
		assertEquals(2, messages.length);
		// Delivery order is not fixed, so the message is picked by its recipient.
		MimeMessage m = messages[0].getAllRecipients()[0].toString().equals("a@x.test") ? messages[0] : messages[1];
		assertEquals("Monthly sales", m.getSubject());
		assertEquals("Gateway <gateway@x.test>", m.getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) m.getContent();
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("<b>Attached</b>"));
		assertEquals(new File(first).getName(), parts.getBodyPart(1).getFileName());
	}

	@Test
	void receiversYesMailsOneFileForAllRowsToAllAtOnce() throws Exception {
		// With receivers YES, one file holds both rows' arguments and a single message goes to
		// both addresses. GreenMail keeps one copy per recipient, hence two messages with the same
		// Message-ID.
		schedule("all", dir + "/out.v2/report.pdf", "", "YES", "", "MailSend", "email^tname", "a@x.test^tKim^nb@x.test^tLee", "");
		assertEquals("", run("all"));
		assertTrue(read(dir + "/out.v2/report" + today + ".pdf").contains("Argument: email#a@x.test#name#Kim#email#b@x.test#name#Lee#"));
		MimeMessage[] messages = mail.getReceivedMessages();
		assertEquals(2, messages.length);
		assertEquals(messages[0].getMessageID(), messages[1].getMessageID());
		Address[] to = messages[0].getRecipients(Message.RecipientType.TO);
		assertEquals("a@x.test", to[0].toString());
		assertEquals("b@x.test", to[1].toString());
	}

	@Test
	void otherActionsSaveOneFilePerRowAndTheExtensionPicksTheType() throws Exception {
		// The Save action writes to the save path and sends no mail; the saveExcelType EXCEL97
		// shows up in the file.
		schedule("save", "", dir + "/save.v2/rows.2024.xls", "NO", "EXCEL97", "Save", "email^tname", "a@x.test^tKim^nb@x.test^tLee", "");
		run("save");
		assertTrue(read(dir + "/save.v2/rows.2024" + today + "_0.xls").contains("Export type: EXCEL97"));
		assertTrue(read(dir + "/save.v2/rows.2024" + today + "_1.xls").contains("Argument: email#b@x.test#name#Lee#"));
		assertEquals(0, mail.getReceivedMessages().length);

		// Each case lists the extension given, the extension written and the export type reported;
		// for example, r.png is written as r<today>.tif with type image.
		String[][] cases = { { "pdf", "pdf", "pdf" }, { "rtf", "rtf", "Rtf" }, { "xls", "xls", "excel" }, { "png", "tif", "image" } };
		for (String[] c : cases) {
			schedule("one", "", dir + "/single.v2/r." + c[0], "NO", "", "Save", "", "", "");
			run("one");
			String text = read(dir + "/single.v2/r" + today + "." + c[1]);
			// An empty argument renders as "Argument: " followed by a newline.
			assertTrue(text.contains("Export type: " + c[2]) && text.contains("Argument: \n"), text);
		}
	}

	@Test
	void sqlArgumentValuesAreReadFromTheDatabase() throws Exception {
		// An SQL: value makes the rows come from the query on the argument database. Ordering by
		// id puts Park in _0 and Choi in _1.
		schedule("sql", "", dir + "/sql/list.pdf", "NO", "", "Save", "email^tname", "SQL:select email, name from people order by id", "x#people");
		run("sql");
		assertTrue(read(dir + "/sql/list" + today + "_0.pdf").contains("Argument: email#c@x.test#name#Park#"));
		assertTrue(read(dir + "/sql/list" + today + "_1.pdf").contains("Argument: email#d@x.test#name#Choi#"));
	}

	@Test
	void scheduleTableRowsAreMergedIntoScheduleXmlBeforeTheRun() throws Exception {
		// schedule.xml starts with gone1, gone2 and keep, while the table holds keep and added.
		// After the run only the table's two schedules remain, and keep carries the table's
		// values.
		ScheduleManager sm = new ScheduleManager();
		for (String name : new String[] { "gone1", "gone2", "keep" }) {
			sm.add(new String[] { name, "F", "", "2030:1:1:0:0", "/r/old.jrf", "old.pdf", "", "s", "c", "NO", "on", "off", "", "", "MailSend" },
				new Argument("email^tname", "old", ""));
		}
		ScheduleXMLManager.writeConfig(sm, dir.getAbsolutePath(), gw.propDir.getAbsolutePath());
		try (Connection c = DriverManager.getConnection(URL, "sa", "pw"); Statement st = c.createStatement()) {
			st.execute("delete from sched");
			st.execute("insert into sched values('keep', 'P', '2024:1:1:PD', '0:0', '/r/new.jrf', '" + dir + "/db/keep.pdf', 'S', 'C', 'NO', 'e@x.test', null)");
			st.execute("insert into sched values('added', 'F', '', '2030:1:1:0:0', '/r/add.jrf', '" + dir + "/db/add.pdf', 'S2', 'C2', 'NO', 'f@x.test', 'US$ Lim')");
		}
		// Only this test switches the source to DB; @BeforeEach restores XML for the others. :col1
		// and :col2 take the email and pname columns.
		gw.property("scheduleDataType=DB", "schedulePath=" + dir.getAbsolutePath(), "smtp=127.0.0.1", "mailPort=" + smtpPort, "email=gateway@x.test",
			"scheduleDBDriver=org.h2.Driver", "scheduleDBUrl=" + URL, "scheduleDBId=sa", "scheduleDBPw=pw",
			"scheduleSQL=select name, ptype, dayc, hourc, jrf, export, subject, content, receivers, email, pname from sched order by name",
			"scheduleArgumentKey=email^tname", "scheduleArgumentValue=:col1^t:col2", "scheduleDatasource=");
		assertEquals("", run("added"));
		ScheduleManager merged = ScheduleXMLManager.readSchedules(dir.getAbsolutePath());
		assertEquals(2, merged.size());
		Schedule keep = merged.elementAt(merged.getScheduleIdx("keep"));
		assertEquals("/r/new.jrf", keep.getJrfFilePath());
		// A null pname leaves nothing after ^t, and "US$ Lim" passes through unchanged.
		assertEquals("e@x.test^t", keep.getArgumentValue());
		assertEquals("f@x.test^tUS$ Lim", merged.elementAt(merged.getScheduleIdx("added")).getArgumentValue());
		assertEquals("on", keep.getExecStatus());
		assertEquals("off", merged.elementAt(merged.getScheduleIdx("added")).getExecStatus());
		assertEquals("f@x.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}

	@Test
	void writeConfigAndReadSchedulesRoundTrip() throws Exception {
		// All fifteen values, the argument name and value, and the data source come back unchanged
		// from schedule.xml.
		ScheduleManager sm = new ScheduleManager();
		String[] values = { "x", "P", "2024:1:1:PM:W:2:TUE", "9:30", "/r/a.jrf", "a.pdf", "/s/a.xls", "Subj", "<p>body</p>", "YES", "on", "off", "EXCEL2007", "EXCEL97", "Save" };
		sm.add(values, new Argument("k1^tk2", "v1^tv2", "x#ds"));
		ScheduleXMLManager.writeConfig(sm, dir.getAbsolutePath(), gw.propDir.getAbsolutePath());
		Schedule back = ScheduleXMLManager.readSchedules(dir.getAbsolutePath()).elementAt(0);
		assertArrayEquals(values, back.getValues());
		assertEquals("k1^tk2", back.getArgumentName());
		assertEquals("v1^tv2", back.getArgumentValue());
		assertEquals("x#ds", back.getDataSource());
	}

	@Test
	void refusedLicenceAnswersItsMessage() throws Exception {
		// Same licence answers as the gateway servlet: ER0101 without a file and ER0106 for an
		// empty License element.
		gw.license("UbiSchedule", false);
		assertEquals("ER0101#License not found.", run("any"));
		new File(gw.propDir, "license").mkdirs();
		Files.writeString(new File(gw.propDir, "license/License.xml").toPath(), "<License/>");
		assertEquals("ER0106#Invalid License.", run("any"));
		new File(gw.propDir, "license/License.xml").delete();
	}
}
