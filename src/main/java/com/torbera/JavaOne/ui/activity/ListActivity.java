/*
 * Shows a list screen through a ListGridView built in create, and can start a search right after
 * creation. Its menu items are the base set plus any that the view donates through IMenuDonor. A
 * long press on a row gives a context menu titled with the row's entity name and filled with that
 * row's screen menus.
 */
package com.torbera.JavaOne.ui.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.views.IListRow;
import com.torbera.JavaOne.ui.views.ListGridView;

import java.util.EnumMap;

public class ListActivity extends BaseActivity {

    /**
     * When true, onCreate starts a search on the list view once the base activity has run.
     */
    protected boolean initiallySearching = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The cast relies on baseView being the ListGridView returned by create.
        if (initiallySearching && baseView != null)
        	((ListGridView)baseView).startSearch(); 
        	
    }
    
	@Override
	public synchronized void dispose() {

		isDisposed = true;

		super.dispose();
	}

	@Override
	public ListGridView create(int initialViewID) {

		ListGridView listView = new ListGridView(this, screenConfig,
				initialViewID, null, false);

		return listView;
	}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems() {

		EnumMap<Enums.EMenuCommand, BaseMenuItem> myItems = super
				.getValidMenuItems();

		// Items donated by the view are merged after the base ones and replace any entry with the
		// same command.
		if (baseView instanceof IMenuDonor) {
			EnumMap<Enums.EMenuCommand, BaseMenuItem> viewItems = ((IMenuDonor) baseView)
					.getValidMenus();

			if (viewItems != null)
				myItems.putAll(viewItems);

		}

		return myItems;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		synchronized (this) {
			if (isDisposed)
				return;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info.targetView instanceof IListRow) {
			IListRow listRow = (IListRow) info.targetView;

			IDataTableRow dataRow = listRow.getDataRow();
			Screen screenConfig = listRow.getScreenConfig();
			ViewConfig viewConfig = listRow.getViewConfig();

			// set the menu's header title
			String nameColumn = null;
			// A row without screen config gets neither a header title nor menu entries.
			if (screenConfig != null)
				nameColumn = screenConfig.getEntity()
						.getNameColumn();
			if (nameColumn != null) {
				String name = dataRow.valueAtColumn(nameColumn);
				if (name != null && name.length() > 0)
					menu.setHeaderTitle(name);
			}

			// populate the items
			if (screenConfig != null)
				menuController.populateMenuForScreen(screenConfig.getID(), menu,
						dataRow, viewConfig, false);
		}
	}

}
