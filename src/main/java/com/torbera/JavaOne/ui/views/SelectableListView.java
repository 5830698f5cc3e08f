package com.torbera.JavaOne.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.activity.SelectableListActivity;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a lookup's or an association's target screen to choose from: one choice
 * for a lookup, any number for an association. The rows are requested with the data control's
 * parameters; each shows the row's name column and stands for its ID column (as the control
 * determines them). Rows already chosen on the control start checked. A lookup also has a search
 * bar that runs a quick find on the target screen. Every change of the choice is reported to the
 * activity ({@link SelectableListActivity#selectionChanged()}), which reads the choice back with
 * {@link #updateCurrentSelection(HashMap)} or {@link #updateCurrentSelections(HashMap)}.
 */
public class SelectableListView extends BaseView implements ISearchBarParent
{
	private final SelectableListActivity listActivity;
	private final boolean multiSelect;
	private ListView listView;
	private ArrayAdapter<NameValuePair> adapter;
	private ContentViewWrapper wrapper;
	/** Set while the checks are changed in code, so no selection change is reported. */
	private boolean updatingChecks = false;

	public SelectableListView(SelectableListActivity activity, Screen screenConfig, int viewID, boolean multiSelect)
	{
		super(activity, screenConfig, viewID, null);
		this.listActivity = activity;
		this.multiSelect = multiSelect;
	}

	@Override
	protected IContentView createContentView(ViewConfig config)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (listActivity.isSearchBar())
		{
			searchBar = new SearchBarView(activity, this, 0, false);
			String hint = listActivity.getDataControlHintText();
			if (hint != null)
			{
				searchBar.setHintText(hint);
			}
			searchBar.setAllowsEmptySearch(true);
			layout.addView(searchBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		listView = new ListView(activity);
		listView.setCacheColorHint(0);
		adapter = new ArrayAdapter<NameValuePair>(activity,
				multiSelect ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice);
		listView.setAdapter(adapter);
		boolean editable = listActivity.isEditable();
		listView.setChoiceMode(!editable ? ListView.CHOICE_MODE_NONE
				: (multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (!updatingChecks && listActivity.isEditable())
				{
					listActivity.selectionChanged();
				}
			}
		});
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1f));

		wrapper = new ContentViewWrapper(layout);
		return wrapper;
	}

	@Override
	protected void setBackgroundAndStyle()
	{
		if (screenConfig != null)
		{
			super.setBackgroundAndStyle();
		}
	}

	/** Shows what the control already holds, then asks for the rows (with the last search). */
	@Override
	protected void onPrepareFinish()
	{
		super.onPrepareFinish();
		DataTable known = listActivity.getControlDataTable();
		if (known != null)
		{
			updateData(known);
		}
		String lastSearch = listActivity.getLastSearchValue();
		if (searchBar != null && lastSearch != null && lastSearch.length() > 0)
		{
			performQuickFind(lastSearch, false);
		}
		else if (preventRequest)
		{
			preventRequest = false;
		}
		else
		{
			requestData(false);
		}
	}

	/** The rows are asked for with the data control's parameters. */
	@Override
	public HashMap<String, String> getRequestParams(Screen screenConfig) throws Exception
	{
		HashMap<String, String> params = listActivity.getDataControlParams();
		return (params != null) ? params : new HashMap<String, String>();
	}

	@Override
	public void performQuickFind(String query, boolean forceRefresh)
	{
		listActivity.setLastSearchValue(query);
		super.performQuickFind(query, forceRefresh);
	}

	@Override
	public void onTextChanged(String newValue)
	{
		// the list is searched when the search is run, not while typing
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// the search bar has no suggestion list
	}

	/** Lists the table's rows (name shown, ID kept), checking those chosen on the activity. */
	@Override
	public void updateData(final DataTable table)
	{
		if (adapter == null || table == null)
		{
			return;
		}
		listActivity.determineColumnNames(table);
		String idColumn = listActivity.getIDColumnName();
		String nameColumn = listActivity.getNameColumnName();
		HashMap<String, String> chosen = listActivity.getCurrentSelections();

		updatingChecks = true;
		try
		{
			adapter.setNotifyOnChange(false);
			adapter.clear();
			for (int row = 0; row < table.getRowCount(); row++)
			{
				String value = table.getColumnValue(idColumn, row);
				String name = table.getColumnValue(nameColumn, row);
				adapter.add(new NameValuePair(name != null ? name : value, value));
			}
			adapter.notifyDataSetChanged();
			listView.clearChoices();
			for (int i = 0; i < adapter.getCount(); i++)
			{
				String value = adapter.getItem(i).getValue();
				listView.setItemChecked(i, chosen != null && value != null && chosen.containsKey(value));
			}
		}
		finally
		{
			updatingChecks = false;
		}
		wrapper.setDataTable(table);
		ViewConfig config = getCurrentViewConfig();
		if (table.getRowCount() == 0 && config != null && config.getEmptyDataText() != null)
		{
			setStatus(config.getEmptyDataText());
		}
		PyxisLog.d("Pyxis", "Selectable list shows " + table.getRowCount() + " rows");
	}

	/**
	 * The single choice: replaces the selections with it and returns it. With no row checked, the
	 * selection the screen opened with stays and is returned (null when there is none).
	 */
	public NameValuePair updateCurrentSelection(HashMap<String, String> selections)
	{
		int position = (listView != null) ? listView.getCheckedItemPosition() : ListView.INVALID_POSITION;
		if (position != ListView.INVALID_POSITION && position < adapter.getCount())
		{
			NameValuePair item = adapter.getItem(position);
			selections.clear();
			selections.put(item.getValue(), item.getName());
			return item;
		}
		if (!selections.isEmpty())
		{
			Map.Entry<String, String> entry = selections.entrySet().iterator().next();
			return new NameValuePair(entry.getValue(), entry.getKey());
		}
		return null;
	}

	/**
	 * Puts the checked rows into the selections and takes the unchecked rows out; chosen values
	 * not among the rows shown stay chosen.
	 */
	public void updateCurrentSelections(HashMap<String, String> selections)
	{
		if (listView == null)
		{
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++)
		{
			NameValuePair item = adapter.getItem(i);
			if (item.getValue() == null)
			{
				continue;
			}
			if (listView.isItemChecked(i))
			{
				selections.put(item.getValue(), item.getName());
			}
			else
			{
				selections.remove(item.getValue());
			}
		}
	}

	/** Checks (or unchecks) every row shown. */
	public void setAllSelected(boolean selected)
	{
		if (listView == null)
		{
			return;
		}
		updatingChecks = true;
		try
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				listView.setItemChecked(i, selected);
			}
		}
		finally
		{
			updatingChecks = false;
		}
	}

	@Override
	public View getFocusChild()
	{
		return listView;
	}
}
