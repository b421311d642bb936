/*
 * Holds one disc's CDDB (xmcd) entry and builds it in parse from the lines of a server reply. The
 * constructor fills in blanks: empty strings, -1 for numbers, and one-element placeholder arrays.
 * parse replaces these only for the fields it finds. It walks the lines once and dispatches on
 * each line's prefix. An inner loop consumes the frame offsets block and also reads the disc
 * length, while DISCID, DTITLE, DYEAR, DGENRE, TTITLE, EXTD and EXTT lines are read as KEY=value.
 */
package com.renrira.jfreedb.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FreedbRecord implements Serializable {
	private int[] frameOffsets;
	private int discLength;
	private int revision;
	private String submittedVia;

	private String discId;
	private String discTitle;
	private String year;
	private String genre;
	private String trackTitles[] = new String[] { "" };

	private String extendedData;
	private String extendedTrackData[] = new String[] { "" };

	public FreedbRecord() {
		submittedVia = "";
		discId = "";
		discTitle = "";
		year = "";
		genre = "";
		extendedData = "";
		revision = -1;
		discLength = -1;
		frameOffsets = new int[1];
		frameOffsets[0] = -1;
	}

	public static FreedbRecord parse(List response) {
		FreedbRecord disc = new FreedbRecord();
		List frames = new ArrayList();
		List tracks = new ArrayList();
		StringBuffer edata = new StringBuffer();
		List etdata = new ArrayList();

		// A null list gives null. So does an empty list, or one whose first and second lines both
		// fail to start with "# xmcd".
		if (response != null) {
			// Validate we have a valid CDDB file.
			if (response.isEmpty() || (!((String) response.get(0)).startsWith("# xmcd") && ((response.size() < 2)
					|| !((String) response.get(1)).startsWith("# xmcd")))) {
				return null;
			}
			// Iterate over lines and process.
			for (int i = 1; i < response.size(); i++) {
				String line = (String) response.get(i);
				// If this is the first set of frames, start recording them.
				if (line.startsWith("# Track frame offsets:")) {
					// The inner loop advances i itself. It reads each next line and keeps it minus
					// its leading character, trimmed, until it reaches a bare "#" or a "# Disc
					// length: " line; that closing line is kept too. The block must close before
					// the list ends. Example: "#    150", "#    18000", "#", "# Disc length: 3317
					// seconds" collects "150", "18000" and "". The empty last entry is dropped and
					// the next line is read as the length, giving offsets [150, 18000] and length
					// 3317.
					frames.clear();
					// While trailing # not there, or disc length line not there, keep looking.
					while (!line.trim().equals("#") && !line.startsWith("# Disc length: ")) {
						line = (String) response.get(++i);
						/*
						 * For each line, we'll create a list of only the frame numbers (trim '#' and
						 * surrounding space away).
						 */
						frames.add(line.substring(1).trim());
					}
					// # of frames will be everything up to end of set.
					int fl = frames.size();
					// Check the last element. If empty string, then next line is length line.
					String flast = (String) frames.get(fl - 1);
					// Dropping the closing entry leaves fl as the count of offsets. When that
					// entry was not empty, it was already the length line with its "#" stripped.
					frames.remove(--fl);
					if ("".equals(flast)) {
						flast = (String) response.get(++i);
					}
					// Get the disc length from the length line.
					// Takes the number after ": " up to the next space, so "# Disc length: 3317
					// seconds" gives 3317. A value that does not parse sets -1.
					int start = flast.indexOf(": ") + 2;

					try {
						int space = flast.indexOf(" ", start);
						if (space > 0) {
							disc.setDiscLength(Integer.parseInt(flast.substring(start, space).trim()));
						} else {
							disc.setDiscLength(Integer.parseInt(flast.substring(start).trim()));
						}
					} catch (NumberFormatException ex) {
						disc.setDiscLength(-1);
					}
					// Create a new array of frames.
					int foff[] = new int[fl];
					// Set the array into the disc file object. Then parse frames.
					disc.setFrameOffsets(foff);
					// Any offset that does not parse is stored as -1, the same marker the
					// constructor uses.
					for (int j = 0; j < fl; j++) {
						try {
							foff[j] = Integer.parseInt((String) frames.get(j));
						} catch (NumberFormatException ex) {
							foff[j] = -1;
						}
					}
				} else if (line.startsWith("# Revision:")) {
					// Takes the text after the last space. A non-numeric value is not caught here,
					// so NumberFormatException propagates out of parse.
					disc.setRevision(Integer.parseInt(line.substring(line.lastIndexOf(" ") + 1).trim()));
				} else if (line.startsWith("# Submitted via:")) {
					disc.setSubmittedVia(line.substring(line.indexOf(": ") + 2));
				} else if (line.startsWith("DISCID")) {
					disc.setDiscId(getValue(line));
				} else if (line.startsWith("DTITLE")) {
					disc.setDiscTitle(getValue(line));
				} else if (line.startsWith("DYEAR")) {
					disc.setYear(getValue(line));
				} else if (line.startsWith("DGENRE")) {
					disc.setGenre(getValue(line));
				} else if (line.startsWith("TTITLE")) {
					// Each TTITLE and EXTT line becomes its own array entry in arrival order,
					// whatever index its key carries. EXTD lines are instead joined without a
					// separator.
					tracks.add(getValue(line));
				} else if (line.startsWith("EXTD")) {
					edata.append(getValue(line));
				} else if (line.startsWith("EXTT")) {
					etdata.add(getValue(line));
				}
			}

			// These three are set even when no matching line was seen, so a parsed record holds
			// empty arrays and an empty string here instead of the constructor's placeholders.
			// Frame offsets and the other fields keep their defaults when their lines are missing.
			disc.setExtendedTrackData((String[]) etdata.toArray(new String[etdata.size()]));
			disc.setTrackTitles((String[]) tracks.toArray(new String[tracks.size()]));
			disc.setExtendedData(edata.toString());
		} else {
			disc = null;
		}
		return disc;
	}

	/**
	 * Returns the trimmed text after the first "="; a line with no "=" yields the whole line,
	 * trimmed.
	 */
	private static String getValue(String line) {
		return line.substring(line.indexOf("=") + 1).trim();
	}

	public String getDiscId() {
		return discId;
	}

	public void setDiscId(String discId) {
		this.discId = discId;
	}

	public int getDiscLength() {
		return discLength;
	}

	public void setDiscLength(int discLength) {
		this.discLength = discLength;
	}

	public String getDiscTitle() {
		return discTitle;
	}

	public void setDiscTitle(String discTitle) {
		this.discTitle = discTitle;
	}

	public String getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(String extendedData) {
		this.extendedData = extendedData;
	}

	public String[] getExtendedTrackData() {
		return extendedTrackData;
	}

	public void setExtendedTrackData(String[] extendedTrackData) {
		this.extendedTrackData = extendedTrackData;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getSubmittedVia() {
		return submittedVia;
	}

	public void setSubmittedVia(String submittedVia) {
		this.submittedVia = submittedVia;
	}

	public int[] getFrameOffsets() {
		return frameOffsets;
	}

	public void setFrameOffsets(int[] frameOffsets) {
		this.frameOffsets = frameOffsets;
	}

	public String[] getTrackTitles() {
		return trackTitles;
	}

	public void setTrackTitles(String[] trackTitles) {
		this.trackTitles = trackTitles;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(512);
		buf.append(super.toString());
		buf.append(" - FreedbRecord[ frameOffsets[");
		for (int i = 0; i < frameOffsets.length; i++) {
			buf.append(frameOffsets[i]);
			buf.append(" ");
		}
		buf.append("] discLength[");
		buf.append(discLength);
		buf.append("] revision[");
		buf.append(revision);
		buf.append("] submittedVia[");
		buf.append(submittedVia);
		buf.append("] discId[");
		buf.append(discId);
		buf.append("] discTitle[");
		buf.append(discTitle);
		buf.append("] year[");
		buf.append(year);
		buf.append("] genre[");
		buf.append(genre);
		buf.append("] trackTitles[");
		for (int i = 0; i < trackTitles.length; i++) {
			buf.append(trackTitles[i]);
			buf.append(",");
		}
		buf.append("] extendedData[");
		buf.append(extendedData);
		buf.append("] extendedTrackData[");
		for (int i = 0; i < extendedTrackData.length; i++) {
			buf.append(extendedTrackData[i]);
			buf.append(",");
		}
		buf.append("]");
		return buf.toString();
	}

}
