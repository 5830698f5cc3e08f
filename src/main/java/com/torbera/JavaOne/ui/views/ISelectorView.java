/*
 * Declares the tab selector that swaps content views by config ID, tracks selection, manages the
 * header view and tab sizes, and is disposed.
 */
package com.torbera.JavaOne.ui.views;

import android.view.View;

import com.torbera.JavaOne.configobjects.ViewConfig;

public interface ISelectorView 
{
	public void swapContent(int configID, IContentView contentView);
	public void setSelection(int viewID, boolean selectionChanged);
	public View getTabControl();
	public void removeHeaderView(); //removes the header view
	public int getTabHeight();
	public void addHeaderView(ViewConfig config);
	public int getMaximumFrameHeight();
	public void dispose();

}
