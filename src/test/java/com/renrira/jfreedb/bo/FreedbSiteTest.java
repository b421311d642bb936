/*
 * Checks FreedbSite.parse on one sites line: host, port, latitude, longitude and a description
 * that keeps its spaces. A line with only four fields gives null.
 */
package com.renrira.jfreedb.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class FreedbSiteTest {
	@Test
	public void parsesFiveFieldsKeepingSpacesInDescription() {
		FreedbSite s = FreedbSite.parse("localhost 8880 N000.00 W000.00 Test site, here");

		assertEquals("localhost", s.getSite());
		assertEquals(8880, s.getPortAsInt());
		assertEquals("N000.00", s.getLatitude());
		assertEquals("W000.00", s.getLongitude());
		assertEquals("Test site, here", s.getDescription());
	}

	@Test
	public void givesNullForFewerFields() {
		assertNull(FreedbSite.parse("localhost 8880 N000.00 W000.00"));
	}
}
