/*
 * Checks ScheduleServer.CheckTime, which decides whether a schedule is due at this minute and sets
 * its exec status so that a periodic schedule fires once and then stays quiet while the status is
 * on. Test times are built from the current Calendar, which is why settle() waits out the end of a
 * minute. A periodic day spec is a start date followed by PD, PW, PM or PY and that period's
 * fields.
 */
package com.syroria.report.gateway.schedule;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckTimeTest {

	Calendar now;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, where 1 is SUN; slot 0 is unused.
	 */
	String[] days = { "", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	@BeforeEach
	void settle() throws Exception {
		// keep clear of a minute boundary while a test builds its times around now
		if (Calendar.getInstance().get(Calendar.SECOND) >= 58) Thread.sleep(3000);
		now = Calendar.getInstance();
	}

	private int get(int field) {
		return now.get(field);
	}

	private Schedule schedule(String execStatus) {
		return new Schedule(new String[] { "s", "P", "2024:1:1:PD", "0:0", "", "", "", "", "", "NO", "on", execStatus, "", "", "Save" },
			new Argument("", "", ""));
	}

	/** Fires once from off, then stays quiet while on. */
	private void firesOnce(String day) {
		Schedule s = schedule("off");
		assertTrue(ScheduleServer.CheckTime("P", day, "0:0", s), day);
		assertEquals("on", s.getExecStatus());
		assertTrue(s.getSaveFlag());
		assertFalse(ScheduleServer.CheckTime("P", day, "0:0", s), day);
	}

	private void neverFires(String day) {
		assertFalse(ScheduleServer.CheckTime("P", day, "0:0", schedule("off")), day);
	}

	@Test
	void oneShotFiresAtItsExactMinuteOnly() {
		// One-shot times are year:month:day:hour:minute; Calendar.MONTH counts from 0, hence the +
		// 1.
		String at = get(Calendar.YEAR) + ":" + (get(Calendar.MONTH) + 1) + ":" + get(Calendar.DAY_OF_MONTH) + ":" + get(Calendar.HOUR_OF_DAY) + ":";
		assertTrue(ScheduleServer.CheckTime("F", "", at + get(Calendar.MINUTE), schedule("off")));
		// The next minute, wrapping 59 to 0, and the same moment a year later must both miss.
		assertFalse(ScheduleServer.CheckTime("F", "", at + ((get(Calendar.MINUTE) + 1) % 60), schedule("off")));
		assertFalse(ScheduleServer.CheckTime("F", "", (get(Calendar.YEAR) + 1) + at.substring(4) + get(Calendar.MINUTE), schedule("off")));
	}

	@Test
	void dailyFiresOnceFromItsStartAndResetsBeforeIt() {
		firesOnce("2024:1:1:PD");
		// A start of 23:59 is still ahead only before hour 23. A schedule that is on, checked
		// before its start, resets to off and sets the save flag.
		assumeTrue(get(Calendar.HOUR_OF_DAY) < 23);
		Schedule s = schedule("on");
		assertFalse(ScheduleServer.CheckTime("P", "2024:1:1:PD", "23:59", s));
		assertEquals("off", s.getExecStatus());
		assertTrue(s.getSaveFlag());
	}

	/** A default time zone in which the local time now is hh:mm:30. */
	private TimeZone zoneAt(int hh, int mm) {
		long now = System.currentTimeMillis();
		// Target local ms of day minus current UTC ms of day, kept within one day by %: for
		// 23:59:30 (86370000) at 01:00 UTC (3600000) the offset is 82770000, and for 0:00:30 at
		// 01:00 UTC it is -3570000.
		long offset = ((hh * 60 + mm) * 60000L + 30000 - now % 86400000L) % 86400000L;
		return new SimpleTimeZone((int) offset, "at" + hh + mm);
	}

	@Test
	void midnightStartResetsInTheDaysLastMinuteAndFiresAgain() {
		TimeZone saved = TimeZone.getDefault();
		try {
			Schedule s = schedule("on");
			TimeZone.setDefault(zoneAt(23, 59));
			// In the last minute of the day, a midnight start counts as "before start", so the
			// status resets and the schedule fires again at 0:00.
			assertFalse(ScheduleServer.CheckTime("P", "2024:1:1:PD", "0:0", s));
			assertEquals("off", s.getExecStatus());
			TimeZone.setDefault(zoneAt(0, 0));
			assertTrue(ScheduleServer.CheckTime("P", "2024:1:1:PD", "0:0", s));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	void weeklyMonthlyAndYearlyMatchToday() {
		int dow = get(Calendar.DAY_OF_WEEK);
		// other is the next weekday, wrapping SAT (7) to SUN (7 % 7 + 1 = 1).
		String today = days[dow], other = days[dow % 7 + 1];
		int day = get(Calendar.DAY_OF_MONTH), month = get(Calendar.MONTH) + 1;
		// day % 28 + 1 always differs from day and stays at 28 or below, so it exists in every
		// month; month % 12 + 1 wraps 12 to 1.
		int otherDay = day % 28 + 1, otherMonth = month % 12 + 1;

		firesOnce("2024:1:1:PW:" + today);
		neverFires("2024:1:1:PW:" + other);
		firesOnce("2024:1:1:PM:D:" + day);
		neverFires("2024:1:1:PM:D:" + otherDay);
		firesOnce("2024:1:1:PM:W:" + get(Calendar.WEEK_OF_MONTH) + ":" + today);
		neverFires("2024:1:1:PM:W:" + get(Calendar.WEEK_OF_MONTH) + ":" + other);
		// DS lists days separated by commas, YD is month:day, and YDS lists month/day pairs
		// separated by commas.
		firesOnce("2024:1:1:PM:DS:" + otherDay + "," + day);
		neverFires("2024:1:1:PM:DS:" + otherDay);
		firesOnce("2024:1:1:PY:YD:" + month + ":" + day);
		neverFires("2024:1:1:PY:YD:" + otherMonth + ":" + day);
		firesOnce("2024:1:1:PY:YDS:" + otherMonth + "/" + day + "," + month + "/" + day);
		neverFires("2024:1:1:PY:YDS:" + otherMonth + "/" + day);
	}
}
