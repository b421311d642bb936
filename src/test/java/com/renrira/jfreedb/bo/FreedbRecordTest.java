/*
 * Checks FreedbRecord.parse on xmcd lines. Header comments give the frame offsets, disc length,
 * revision and submitter, KEYWORD=value lines give the rest, and a list without an "# xmcd" line
 * gives null.
 */
package com.renrira.jfreedb.bo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class FreedbRecordTest {
	@Test
	public void parsesEveryFieldOfAnEntry() {
		// A read status line comes before "# xmcd", and the offsets follow "#" after a tab or
		// after spaces. The two EXTD lines are expected to be joined as "Part one,part two",
		// without the first line's trailing space.
		FreedbRecord r = FreedbRecord.parse(Arrays.asList(new String[] { "misc ac08b70f CD database entry follows",
				"# xmcd", "#", "# Track frame offsets:", "#\t150", "#       21052", "#", "# Disc length: 3317 seconds",
				"#", "# Revision: 3", "# Submitted via: jook v0.1a", "#", "DISCID=ac08b70f", "DTITLE=Artist / Album",
				"DYEAR=1999", "DGENRE=Pop", "TTITLE0=First", "TTITLE1=Second", "EXTD=Part one, ", "EXTD=part two",
				"EXTT0=one", "EXTT1=two" }));

		assertArrayEquals(new int[] { 150, 21052 }, r.getFrameOffsets());
		assertEquals(3317, r.getDiscLength());
		assertEquals(3, r.getRevision());
		assertEquals("jook v0.1a", r.getSubmittedVia());
		assertEquals("ac08b70f", r.getDiscId());
		assertEquals("Artist / Album", r.getDiscTitle());
		assertEquals("1999", r.getYear());
		assertEquals("Pop", r.getGenre());
		assertArrayEquals(new String[] { "First", "Second" }, r.getTrackTitles());
		assertEquals("Part one,part two", r.getExtendedData());
		assertArrayEquals(new String[] { "one", "two" }, r.getExtendedTrackData());
	}

	@Test
	public void readsTheDiscLengthRightAfterTheOffsets() {
		// The disc length line comes straight after the last offset, with no lone "#" line closing
		// the list.
		FreedbRecord r = FreedbRecord.parse(Arrays.asList(new String[] { "# xmcd", "# Track frame offsets:",
				"# 150", "# Disc length: 60" }));

		assertArrayEquals(new int[] { 150 }, r.getFrameOffsets());
		assertEquals(60, r.getDiscLength());
	}

	@Test
	public void rejectsAListWithoutXmcdHeader() {
		assertNull(FreedbRecord.parse(Arrays.asList(new String[] { "misc ac08b70f", "DISCID=ac08b70f" })));
		// An error line in place of an entry must give null as well.
		assertNull(FreedbRecord.parse(Arrays.asList(new String[] { "401 misc ac08b70f No such CD entry in database." })));
	}
}
