/*
 * Holds server status values pulled by parse from the lines of a stat reply, optionally keeping
 * the raw lines alongside. Fields whose line is absent or unparsable keep their defaults of 0 and
 * false.
 */
package com.renrira.jfreedb.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FreedbStat implements Serializable {
	private int currentProto;
	private int maxProto;
	private boolean getsAllowed;
	private boolean updatesAllowed;
	private boolean postingAllowed;
	private boolean quotesAllowed;
	private int currentUsers;
	private int maxUsers;
	private boolean stripsExtended;
	private int totalEntries;

	private List allStats;

	/**
	 * Parse incoming status lines to fill in the {@link FreedbStat}
	 * object with server properties.<br/>
	 * <br/>
	 * The {@link #getAllStats()} list is only filled when requested.
	 * 
	 * @param response
	 * @param fillRaw
	 * @return
	 */
	public static FreedbStat parse(List response, boolean fillRaw) {
		FreedbStat stats = null;
		// A null or empty list returns null rather than an empty object.
		if (response != null && !response.isEmpty()) {
			stats = new FreedbStat();
			for (int i = 0; i < response.size(); i++) {
				String str = (String) response.get(i);
				// Each line is matched by substring in this fixed order, and only the first
				// matching branch runs. So a line containing several keywords is read as the
				// earliest one; for example, a line with "gets" is never tested for "updates".
				try {
					if (str.indexOf("current proto") >= 0) {
						// Numeric values are the trimmed text after the first ": ", so "current
						// proto: 6" gives 6. A line without ": ", or with a non-number there,
						// throws. The catch below swallows that, leaves the field unchanged and
						// moves on to the next line.
						stats.setCurrentProto(Integer.parseInt(str.substring(str.indexOf(": ") + 2).trim()));
					} else if (str.indexOf("max proto") >= 0) {
						stats.setMaxProto(Integer.parseInt(str.substring(str.indexOf(": ") + 2).trim()));
					} else if (str.indexOf("gets") >= 0) {
						// A flag is true when "yes" appears anywhere after the first character of
						// the line.
						stats.setGetsAllowed(str.indexOf("yes") > 0);
					} else if (str.indexOf("updates") >= 0) {
						stats.setUpdatesAllowed(str.indexOf("yes") > 0);
					} else if (str.indexOf("posting") >= 0) {
						stats.setPostingAllowed(str.indexOf("yes") > 0);
					} else if (str.indexOf("quotes") >= 0) {
						stats.setQuotesAllowed(str.indexOf("yes") > 0);
					} else if (str.indexOf("current users") >= 0) {
						stats.setCurrentUsers(Integer.parseInt(str.substring(str.indexOf(": ") + 2).trim()));
					} else if (str.indexOf("max users") >= 0) {
						stats.setMaxUsers(Integer.parseInt(str.substring(str.indexOf(": ") + 2).trim()));
					} else if (str.indexOf("strip ext") >= 0) {
						stats.setStripsExtended(str.indexOf("yes") > 0);
					} else if (str.indexOf("Database entries") >= 0) {
						stats.setTotalEntries(Integer.parseInt(str.substring(str.indexOf(": ") + 2).trim()));
					}
				} catch (NumberFormatException ex) {
				}
			}

			// Configure this stat object with raw stat text, if requested.
			if (fillRaw) {
				// The raw lines are copied into a new list, so later changes to the caller's list
				// do not reach getAllStats. Without fillRaw the list stays null.
				List all = new ArrayList();
				all.addAll(response);
				stats.setAllStats(all);
			}
		}
		return stats;
	}

	public List getAllStats() {
		return allStats;
	}

	/**
	 * This is private, so only parse sets the raw list.
	 */
	private void setAllStats(List allStats) {
		this.allStats = allStats;
	}

	public int getCurrentProto() {
		return currentProto;
	}

	public void setCurrentProto(int currentProto) {
		this.currentProto = currentProto;
	}

	public int getCurrentUsers() {
		return currentUsers;
	}

	public void setCurrentUsers(int currentUsers) {
		this.currentUsers = currentUsers;
	}

	public boolean isGetsAllowed() {
		return getsAllowed;
	}

	public void setGetsAllowed(boolean getsAllowed) {
		this.getsAllowed = getsAllowed;
	}

	public int getMaxProto() {
		return maxProto;
	}

	public void setMaxProto(int maxProto) {
		this.maxProto = maxProto;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public boolean isPostingAllowed() {
		return postingAllowed;
	}

	public void setPostingAllowed(boolean postingAllowed) {
		this.postingAllowed = postingAllowed;
	}

	public boolean isQuotesAllowed() {
		return quotesAllowed;
	}

	public void setQuotesAllowed(boolean quotesAllowed) {
		this.quotesAllowed = quotesAllowed;
	}

	public boolean isStripsExtended() {
		return stripsExtended;
	}

	public void setStripsExtended(boolean stripsExtended) {
		this.stripsExtended = stripsExtended;
	}

	public int getTotalEntries() {
		return totalEntries;
	}

	public void setTotalEntries(int totalEntries) {
		this.totalEntries = totalEntries;
	}

	public boolean isUpdatesAllowed() {
		return updatesAllowed;
	}

	public void setUpdatesAllowed(boolean updatesAllowed) {
		this.updatesAllowed = updatesAllowed;
	}

}
