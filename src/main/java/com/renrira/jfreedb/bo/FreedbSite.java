/*
 * Represents one line of a sites listing as five string fields. parse builds it from the line, and
 * toString writes it back out in the same space-separated order.
 */
package com.renrira.jfreedb.bo;

import java.io.Serializable;

/**
 * Business object describing an entry of the FreeDB sites response.
 */
public class FreedbSite implements Serializable {
	private String site;
	private String port;
	private String latitude;
	private String longitude;
	private String description;

	public FreedbSite() {
	}

	public FreedbSite(String site, String port, String latitude, String longitude, String description) {
		this.site = site;
		this.port = port;
		this.latitude = latitude;
		this.longitude = longitude;
		this.description = description;
	}

	/**
	 * Parse entry from sites response into an object.
	 * 
	 * @param s
	 * @return
	 */
	public static FreedbSite parse(String s) {
		FreedbSite site = null;
		// The limit of 5 keeps any spaces inside the description, so "s 8880 N1 W2 my site" gives
		// description "my site". A line with fewer than five fields returns null.
		String values[] = s.split(" ", 5);
		if (values.length == 5) {
			site = new FreedbSite();
			site.setSite(values[0]);
			site.setPort(values[1]);
			site.setLatitude(values[2]);
			site.setLongitude(values[3]);
			site.setDescription(values[4]);
		}
		return site;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getPort() {
		return port;
	}

	/**
	 * The port is stored as text. This conversion throws NumberFormatException when it is null or
	 * not a decimal integer.
	 */
	public int getPortAsInt() throws NumberFormatException {
		return Integer.parseInt(port);
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * Joining with single spaces rebuilds a line that parse splits back into the same five values.
	 */
	public String toString() {
		return new StringBuffer().append(site).append(" ").append(port).append(" ").append(latitude).append(" ").append(
				longitude).append(" ").append(description).toString();
	}
}
