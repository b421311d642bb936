/*
 * Holds optional filters for a server log request and turns them into one command string in
 * getLogCommand. Any field left null, as the no-argument constructor leaves all of them, is simply
 * left out of that string.
 */
package com.renrira.jfreedb.bo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Criteria used when retrieving log entries from the FreeDB server.
 */
public class FreedbLogCriteria implements Serializable {
	private Integer lines;
	private Date startDate;
	private Date endDate;
	private Integer days;
	private Boolean day;
	private Boolean get;

	private static final SimpleDateFormat df = new SimpleDateFormat("HHmmssddMMyyyy");

	public FreedbLogCriteria() {
	}

	public FreedbLogCriteria(int lines, int days, Date startDate, Date endDate, boolean timeFrame, boolean get) {
		this.lines = new Integer(lines);
		this.days = new Integer(days);
		this.startDate = startDate;
		this.endDate = endDate;
		this.day = new Boolean(timeFrame);
		this.get = new Boolean(get);
	}

	/**
	 * Generate command used to request log data.
	 * 
	 * @return
	 */
	public String getLogCommand() {
		String command = "log";
		if (lines != null) {
			command += " -l " + lines;
		}

		if (startDate != null) {
			command += " " + df.format(startDate);
			if (endDate != null) {
				command += " " + df.format(endDate);
			}
		}

		if (Boolean.TRUE.equals(day)) {
			command += " day";
			if (days != null) {
				command += " " + days;
			}
		}

		if (Boolean.TRUE.equals(get)) {
			command += " get";
		}

		return command;
	}

}
