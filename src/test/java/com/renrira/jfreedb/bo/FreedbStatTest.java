/*
 * Checks FreedbStat.parse on the lines of a stat answer. Each indented "key: value" line maps to a
 * number or, for yes/no, to a boolean, and "Database entries" gives the total.
 */
package com.renrira.jfreedb.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class FreedbStatTest {
	/**
	 * The first element is the status text without its code. The yes/no keys alternate between yes
	 * and no, so reading one key's value for another would fail.
	 */
	private static final List LINES = Arrays.asList(new String[] { "OK, status information follows",
			"Server status:", "    current proto: 5", "    max proto: 6", "    gets: yes", "    updates: no",
			"    posting: yes", "    quotes: no", "    current users: 2", "    max users: 100", "    strip ext: yes",
			"Database entries: 42" });

	@Test
	public void readsEveryKey() {
		FreedbStat s = FreedbStat.parse(LINES, false);

		assertEquals(5, s.getCurrentProto());
		assertEquals(6, s.getMaxProto());
		assertTrue(s.isGetsAllowed());
		assertFalse(s.isUpdatesAllowed());
		assertTrue(s.isPostingAllowed());
		assertFalse(s.isQuotesAllowed());
		assertEquals(2, s.getCurrentUsers());
		assertEquals(100, s.getMaxUsers());
		assertTrue(s.isStripsExtended());
		assertEquals(42, s.getTotalEntries());
		// The raw lines are kept only when the second argument is true; otherwise getAllStats is
		// null.
		assertNull(s.getAllStats());
	}

	@Test
	public void keepsRawLinesOnlyWhenAsked() {
		assertEquals(LINES, FreedbStat.parse(LINES, true).getAllStats());
	}
}
