package com.renrira.jfreedb.bo;

import java.io.Serializable;

/**
 * Business object describing one match of a query response line "category discid title".
 */
public class FreedbQueryMatch implements Serializable {
	private String category;
	private String discId;
	private String title;

	public FreedbQueryMatch(String category, String discId, String title) {
		this.category = category;
		this.discId = discId;
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public String getDiscId() {
		return discId;
	}

	public String getTitle() {
		return title;
	}
}
