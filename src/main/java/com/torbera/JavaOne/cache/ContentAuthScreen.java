/*
 * Pairs a screen's integer ID, fixed at construction, with a replaceable last-modified Date, and
 * is Serializable so instances can be written out with Java serialization.
 */
package com.torbera.JavaOne.cache;

import java.io.Serializable;
import java.util.Date;

public class ContentAuthScreen implements Serializable {

	private static final long serialVersionUID = -959999180421909461L;
	private int screenID;
	private Date lastModifiedDate;
	
	public ContentAuthScreen(int screenID, Date lastModifiedDate)
	{
		this.screenID = screenID;
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * @return the screenID
	 */
	public int getScreenID() {
		return screenID;
	}
	/**
	 * @return the lastModifiedDate
	 */
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @param date the lastModifiedDate to set
	 */
	public void setLastModifiedDate(Date date) {
		// The caller's Date object itself is stored, so later changes to it show here.
		lastModifiedDate = date;
	}

}
