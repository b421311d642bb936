package com.renrira.jfreedb.bo;

import java.io.Serializable;
import java.util.Date;

/**
 * Business object holding the FreeDB message of the day and the date it was last modified.
 */
public class FreedbMotd implements Serializable {
	private Date lastModifiedDate;
	private String message;

	public FreedbMotd() {
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
