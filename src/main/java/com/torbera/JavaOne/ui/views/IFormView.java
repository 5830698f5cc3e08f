/*
 * Declares what scripts and screens use on a form-like view: its activity, title, status and
 * screen text and styles, and current data view.
 */
package com.torbera.JavaOne.ui.views;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.ui.activity.BaseActivity;

public interface IFormView 
{
	public BaseActivity getActivity();
	public String getTitleText();
	public void setTitleText(String text);
	public StyleConfig getTitleStyle();
	public void setTitleStyle(StyleConfig config);
	public String getStatusText();
	public void setStatusText(String text);
	public StyleConfig getStatusStyle();
	public void setStatusStyle(StyleConfig config);
	public StyleConfig getScreenStyle();
	public void setScreenStyle(StyleConfig config);
	/**
	 * FindView returns its current FindDataView here.
	 */
	public RelativeDataView getCurrentDataView();
}
