/*
 * Runs the scheduling daemon that ScheduleServer.main starts against a JDK HttpServer, which
 * records each posted body. Four schedules cover a malformed start year, a one-shot due this
 * minute, a daily one and one whose status is off. After two polls, only the one-shot and the
 * daily schedule must have been posted, once each, with their state written back to schedule.xml.
 */
package com.syroria.report.gateway.schedule;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleDaemonTest {

	@TempDir
	File dir;

	@Test
	void dueSchedulesArePostedOnceAndTheirStateIsWrittenBack() throws Exception {
		List<String> posts = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/UbiSchedule", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		Thread daemon = null;
		try {
			// Near the end of a minute, waiting 16 s keeps the one-shot's minute current through
			// the 11 s of polling.
			if (Calendar.getInstance().get(Calendar.SECOND) >= 45) Thread.sleep(16000);
			Calendar now = Calendar.getInstance();
			String minute = now.get(Calendar.YEAR) + ":" + (now.get(Calendar.MONTH) + 1) + ":" + now.get(Calendar.DAY_OF_MONTH) + ":"
				+ now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
			ScheduleManager sm = new ScheduleManager();
			sm.add(new String[] { "bad", "P", "x:1:1:PD", "0:0", "/r/x.jrf", "x.pdf", "", "s", "c", "NO", "on", "off", "", "", "MailSend" },
				new Argument("", "", ""));
			sm.add(new String[] { "once", "F", "", minute, "/r/a.jrf", "a.pdf", "", "s", "c", "NO", "on", "off", "EXPORT_XLS", "SAVE_XLS", "MailSend" },
				new Argument("", "", ""));
			sm.add(new String[] { "R&D daily", "P", "2024:1:1:PD", "0:0", "/r/b.jrf", "b.pdf", "", "s", "c", "NO", "on", "off", "", "", "MailSend" },
				new Argument("", "", ""));
			sm.add(new String[] { "paused", "P", "2024:1:1:PD", "0:0", "/r/c.jrf", "c.pdf", "", "s", "c", "NO", "off", "off", "", "", "MailSend" },
				new Argument("", "", ""));
			ScheduleXMLManager.writeConfig(sm, dir.getAbsolutePath(), dir.getAbsolutePath());
			// Points the daemon at the XML schedules and at the recorder's URL.
			Files.writeString(new File(dir, "ubigateway.property").toPath(), "scheduleDataType=XML\nschedulePath=" + dir.getAbsolutePath()
				+ "\nscheduleUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/UbiSchedule\n");

			ScheduleServer.main(new String[] { dir.getAbsolutePath() });
			// The daemon thread is found by type so the finally block can interrupt it and wait
			// for it.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof ScheduleServer.ScheduleDaemon) daemon = t;
			}
			Thread.sleep(11000);	// two polls

			assertEquals(2, posts.size(), posts.toString());
			// Names are form-URL-encoded, so & becomes %26 and the space becomes +.
			assertTrue(posts.contains("schNm=once") && posts.contains("schNm=R%26D+daily"));
			ScheduleManager back = ScheduleXMLManager.readSchedules(dir.getAbsolutePath());
			Schedule once = back.elementAt(back.getScheduleIdx("once"));
			// The fired one-shot's status ends off, and both Excel types survive the rewrite; the
			// daily schedule's exec status stays on.
			assertEquals("off", once.getStatus());
			assertEquals("EXPORT_XLS", once.getExportExcelType());
			assertEquals("SAVE_XLS", once.getSaveExcelType());
			assertEquals("on", back.elementAt(back.getScheduleIdx("R&D daily")).getExecStatus());
		} finally {
			if (daemon != null) {
				daemon.interrupt();
				daemon.join(5000);
			}
			server.stop(0);
		}
	}
}
