/*
 * Gives a list row access to its owning ListGridView, its view and screen configs, and the row it
 * shows.
 */
package com.torbera.JavaOne.ui.views;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.IDataTableRow;

public interface IListRow
{
	public ListGridView getListView();
	public ViewConfig getViewConfig();
	public Screen getScreenConfig();
	public IDataTableRow getDataRow();
}
