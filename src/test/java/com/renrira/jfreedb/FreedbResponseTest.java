/*
 * Checks how FreedbResponse splits a status line into code and text and keeps the lines that
 * follow, and that a clone does not share its line list.
 */
package com.renrira.jfreedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class FreedbResponseTest {
	@Test
	public void splitsCodeAndDropsOneTrailingPeriod() {
		// From "210 OK, list follows.." the code is 210 and one period is dropped, leaving "OK,
		// list follows.". Each added line loses one trailing period too, and toString joins the
		// lines with a newline and a space.
		FreedbResponse r = new FreedbResponse("210 OK, list follows..");
		r.addResponse("first line.");
		r.addResponse("second");

		assertEquals("210", r.getCode());
		assertEquals(Arrays.asList(new String[] { "OK, list follows.", "first line", "second" }), r.getResponse());
		assertEquals("210 OK, list follows.\n first line\n second", r.toString());

		// After clear, the code is null and toString is empty.
		r.clear();
		assertNull(r.getCode());
		assertEquals("", r.toString());
	}

	@Test
	public void cloneHasItsOwnList() throws Exception {
		FreedbResponse r = new FreedbResponse("200 OK");
		FreedbResponse c = (FreedbResponse) r.clone();
		r.clear();

		assertNotSame(r.getResponse(), c.getResponse());
		assertEquals("200", c.getCode());
		assertEquals("OK", c.getSingleResponse());
	}
}
