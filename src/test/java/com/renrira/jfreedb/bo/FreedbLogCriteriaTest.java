/*
 * Checks the log command FreedbLogCriteria builds: options come as -l, start, end, day and get,
 * and unset ones are left out.
 */
package com.renrira.jfreedb.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class FreedbLogCriteriaTest {
	@Test
	public void writesOptionsInProtocolOrder() {
		assertEquals("log", new FreedbLogCriteria().getLogCommand());
		// GregorianCalendar counts months from 0, so month 1 appears as 02 in each HHmmssddMMyyyy
		// date.
		assertEquals("log -l 10 12000001022026 23000015022026 day 3 get",
				new FreedbLogCriteria(10, 3, new GregorianCalendar(2026, 1, 1, 12, 0).getTime(),
						new GregorianCalendar(2026, 1, 15, 23, 0).getTime(), true, true).getLogCommand());
		// An end date without a start date, and days without the day flag, are both left out.
		assertEquals("log -l 5", new FreedbLogCriteria(5, 3, null,
				new GregorianCalendar(2026, 1, 15).getTime(), false, false).getLogCommand());
	}
}
