/*
 * Declares what a content view in a BaseView provides: its Android view, size, data table, title
 * overlays, and display-change and disposal hooks.
 */
package com.torbera.JavaOne.ui.views;

import android.view.View;

import com.torbera.JavaOne.datatable.DataTable;

import java.util.ArrayList;

public interface IContentView{
	
	public View getContentView();
	public void onDisplayChanged();
	public void dispose();
	public int getWidth();
	public int getHeight();
	public DataTable getTable();
	public ArrayList<DummyRelativeLayout> getTitleOverlays();
    public void resetAllAsyncImageControls();
}
