/*
 * Declares find operations on a results view: find parameters, full or quick finds, and whether a
 * view config was searched.
 */
package com.torbera.JavaOne.ui.views;

import java.util.HashMap;

public interface IFindResultsView {

	public HashMap<String,String> getFindParams();
	public void performFind(boolean reportProgress);
	public void performQuickFind(String query, boolean reportProgress);
	public void setFindParams(HashMap<String, String> localParams, boolean changeCriteria);
	public boolean wasFindPerformed(int viewConfigID);
}
