/*
 * Receives search bar events: result item clicks, quick-find requests and text changes.
 */
package com.torbera.JavaOne.ui.views;

import android.widget.AdapterView;

public interface ISearchBarParent extends AdapterView.OnItemClickListener
{	
	public void performQuickFind(String searchString, boolean reportProgress);
	public void onTextChanged(String newValue);
}
