/*
 * Hosts a FormView for a search screen: create builds it, and the options menu is filled from its
 * current data view. The state string adds the hash of the context values, so the recorded menu
 * state changes with the displayed row. A long press on a list row builds a context menu titled
 * with the row's entity name and filled from that row's screen menus.
 */
package com.torbera.JavaOne.ui.activity;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.views.FormDataView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.IListRow;

public class GlobalSearchActivity extends BaseActivity {

	@Override
	public synchronized void dispose() {

		// The flag is set under the dispose lock before formView is nulled, so
		// onCreateContextMenu, which checks it under the same lock, stops early.
		isDisposed = true;
		formView = null;
		super.dispose();
	}

	protected FormView formView;

	@Override
	protected FormView create(int initialViewID) {
		formView = new FormView(this, screenConfig, initialViewID, null);

		return formView;
	}

	@Override
	protected void initOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		menuController.clearMenu(menu);
		menuController.populateMenuForScreen(screenConfig.getID(), menu,
				formView.getCurrentDataView().getContextValues(),
				formView.getCurrentViewConfig(), true);
		// Stored in the same "base:hash" form that createCurrentStateString returns.
		lastOptionsMenuState = createCurrentStateString();
	}

	@Override
	protected String createCurrentStateString() {
		String base = super.createCurrentStateString();

		StringBuilder sb = new StringBuilder();

		// Used when there are no context values, giving for example "S:-4" for base "S".
		int dataRowCode = -4; // arbitrary number
		FormDataView fdv = formView.getCurrentDataView();
		if (fdv != null) {

			IContextValues contextValues = fdv.getContextValues();
			if (contextValues != null)
				dataRowCode = contextValues.hashCode();

		}
		sb.append(base).append(":").append(dataRowCode);

		return sb.toString();
	}

	@Override
	// context menu support
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		synchronized (this) {
			if (isDisposed)
				return;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Targets that are not list rows, and missing menu info, are ignored.
		if (info != null && info.targetView != null
				&& (info.targetView instanceof IListRow)) {
			IListRow listRow = (IListRow) info.targetView;

			IDataTableRow dataRow = listRow.getDataRow();
			Screen screenConfig = listRow.getScreenConfig();
			ViewConfig viewConfig = listRow.getViewConfig();

			// set the menu's header title
			String nameColumn = screenConfig.getEntity().getNameColumn();
			if (nameColumn != null) {
				String name = dataRow.valueAtColumn(nameColumn);
				if (name != null && name.length() > 0)
					menu.setHeaderTitle(name);
			}

			// populate the items
			menuController.populateMenuForScreen(screenConfig.getID(), menu,
					dataRow, viewConfig, true);
		}
	}

}
