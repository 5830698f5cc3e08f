package com.torbera.JavaOne.ui.views;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.ConfiguredFormElement;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;

/**
 * A list inside a form (LIST_BUILDER control) whose rows the user adds and deletes. Each row is an
 * exploding row of form controls. The host control's min and max ordinality bound the row count
 * (0 = no bound); a non-editable host disables adding and deleting. Per row, the view keeps a
 * deletable flag and a set of {@link ConfiguredFormElement}s that hold the state scripts give each
 * row's controls (built from the controls of the first row, bound to that row's cells).
 */
public class ListBuilderView extends ListGridView
{
	/** True when the host control is not editable: rows can be neither added nor deleted. */
	public boolean disableAddDelete;
	/** Most rows allowed; 0 = no limit. */
	public int maxCardinality;
	/** Fewest rows needed to save; 0 = none. */
	private int minCardinality;

	private boolean addRowAllowed = true;
	private boolean allRowsDeletable = true;
	private Object initialRowControls;
	private final ArrayList<ArrayList<ConfiguredFormElement>> rowControlReferences = new ArrayList<ArrayList<ConfiguredFormElement>>();

	public ListBuilderView(BaseActivity context, Screen screenConfig, int viewID, ScreenHostControl host, boolean shouldExpand)
	{
		super(context, screenConfig, viewID, host, shouldExpand);
		rowDeletable = new ArrayList<Boolean>();
		Control config = (host != null) ? host.getControlConfig() : null;
		if (config != null)
		{
			maxCardinality = Math.max(0, config.getMaxOrdinality());
			minCardinality = Math.max(0, config.getMinOrdinality());
			disableAddDelete = config.getEditable() == Enums.EEditableType.NONEDITABLE;
		}
	}

	/** Index of the first data row: 1 when row 0 is the basic header row. */
	private int firstDataRow()
	{
		return hasBasicHeadersEnabled() ? 1 : 0;
	}

	/** Keeps one deletable flag per adapter row. */
	private void syncRowFlags()
	{
		int count = getRowCount();
		while (rowDeletable.size() < count)
		{
			rowDeletable.add(allRowsDeletable);
		}
		while (rowDeletable.size() > count)
		{
			rowDeletable.remove(rowDeletable.size() - 1);
		}
	}

	@Override
	public synchronized void updateData(final DataTable table)
	{
		// New rows: the per-row state of the old ones no longer applies.
		rowDeletable.clear();
		rowControlReferences.clear();
		super.updateData(table);
	}

	/* ---------------------------------------------------------------- adding */

	public boolean isAddRowAllowed()
	{
		return addRowAllowed && !disableAddDelete;
	}

	public void setAddRowAllowed(boolean allowed)
	{
		this.addRowAllowed = allowed;
	}

	/** Adds an empty row when adding is allowed and the maximum is not reached. */
	public void addNewRow()
	{
		if (!isAddRowAllowed())
		{
			PyxisLog.w("Pyxis", "Adding a row is not allowed on this list builder.");
			return;
		}
		executeAddRowLogic(false);
	}

	/**
	 * Adds a row filled with the controls' upload defaults. Forced, it ignores the add rules (used
	 * when a saved value has more rows than are shown).
	 */
	public void executeAddRowLogic(boolean force)
	{
		DataTableAdapter adapter = getDataTableAdapter();
		if (adapter == null)
		{
			PyxisLog.e("Pyxis", "List builder has no data adapter to add a row to.");
			return;
		}
		if (!force && maxCardinality != 0 && getDataRowCount() >= maxCardinality)
		{
			setAddRowAllowed(false);
			return;
		}
		if (adapter.getNumberOfTables() == 0)
		{
			adapter.onNewData(new DataTable());
		}
		syncRowFlags();
		DataTableRow row = adapter.addNewRow();
		if (row == null)
		{
			return;
		}
		ViewConfig config = getCurrentViewConfig();
		ArrayConfigCollection<Control> controls = (config != null) ? config.getControls() : null;
		if (controls != null)
		{
			for (Control control : controls)
			{
				String name = control.getControlName();
				if (name != null && name.length() > 0 && control.getPane() == Enums.EPane.FORM)
				{
					row.setValue(name, control.getUploadDefault());
				}
			}
		}
		rowDeletable.add(allRowsDeletable);

		if (maxCardinality != 0 && getDataRowCount() >= maxCardinality)
		{
			setAddRowAllowed(false);
		}
		setUseMeasuredHeight(true);
		notifyDataSetChanged();
	}

	/** Rows that hold data (the basic header row excluded). */
	private int getDataRowCount()
	{
		return Math.max(0, getRowCount() - firstDataRow());
	}

	public boolean isMinCardinalityMet()
	{
		return getDataRowCount() >= minCardinality;
	}

	/* ---------------------------------------------------------------- deleting */

	public boolean isRowDeletable(int position)
	{
		if (disableAddDelete || position < firstDataRow() || position >= getRowCount())
		{
			return false;
		}
		syncRowFlags();
		return rowDeletable.get(position);
	}

	public void setRowDeletable(boolean deletable, int position)
	{
		syncRowFlags();
		if (position >= 0 && position < rowDeletable.size())
		{
			rowDeletable.set(position, deletable);
		}
	}

	public void setAllRowsDeletable(boolean deletable)
	{
		allRowsDeletable = deletable;
		syncRowFlags();
		for (int i = 0; i < rowDeletable.size(); i++)
		{
			rowDeletable.set(i, deletable);
		}
	}

	@Override
	public void removeDeletableBooleanAt(int position)
	{
		// the adapter row is already gone: one flag more than rows
		while (rowDeletable.size() < getRowCount() + 1)
		{
			rowDeletable.add(allRowsDeletable);
		}
		super.removeDeletableBooleanAt(position);
	}

	/** Deletes the row at the position when it is deletable, as a long press and Delete would. */
	public void deleteRow(final int position)
	{
		if (!isRowDeletable(position))
		{
			PyxisLog.w("Pyxis", "Row " + position + " of the list builder is not deletable.");
			return;
		}
		runOnWillDeleteScript(new Runnable()
		{
			@Override
			public void run()
			{
				DataTableAdapter adapter = getDataTableAdapter();
				if (adapter == null || position >= adapter.getCount())
				{
					return;
				}
				stopUpdateAdapter = true;
				adapter.removeItemAt(position);
				removeDeletableBooleanAt(position);
				notifyDataSetChanged();
				stopUpdateAdapter = false;
				removeRowControlReference(position);
				if (maxCardinality != 0 && getDataRowCount() < maxCardinality)
				{
					setAddRowAllowed(true);
				}
				setUseMeasuredHeight(true);
				runOnDeletedScript();
			}
		});
	}

	/** Runs the deletion; no script is configured to run before a row is deleted. */
	public void runOnWillDeleteScript(Runnable deletion)
	{
		deletion.run();
	}

	/** A deleted row changes the list builder's value: its host's OnChange script runs. */
	public void runOnDeletedScript()
	{
		if (host == null || host.getControlConfig() == null)
		{
			return;
		}
		Script script = host.getControlConfig().getOnChangeScript();
		if (script != null && host.getParentDataView() != null)
		{
			LuaScriptEngine.getInstance().runScript(script, host.getParentDataView().getBaseView(), host, null);
		}
	}

	/** Adds "Delete" to the context menu of a long-pressed row that may be deleted. */
	public void addDeleteMenu(ContextMenu menu)
	{
		AdapterView<?> view = getAdapterView();
		final int position = (view != null) ? view.getSelectedItemPosition() : AdapterView.INVALID_POSITION;
		if (position == AdapterView.INVALID_POSITION || !isRowDeletable(position))
		{
			return;
		}
		menu.add(activity.getString(R.string.list_builder_delete)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				updateCurrentFocusBindingValues();
				deleteRow(position);
				return true;
			}
		});
	}

	/* ---------------------------------------------------------------- per-row control state */

	public Object getInitialRowControls()
	{
		return initialRowControls;
	}

	/** The named controls of the first row built; they are the templates of every row's state. */
	public void setInitialRowControls(Object controls)
	{
		this.initialRowControls = controls;
		rowControlReferences.clear();
	}

	/** The per-row control state, one entry per adapter row. */
	public ArrayList<ArrayList<ConfiguredFormElement>> getRowControlReferences()
	{
		DataTableAdapter adapter = getDataTableAdapter();
		int count = (adapter != null) ? adapter.getCount() : 0;
		while (rowControlReferences.size() > count)
		{
			rowControlReferences.remove(rowControlReferences.size() - 1);
		}
		while (rowControlReferences.size() < count)
		{
			int position = rowControlReferences.size();
			rowControlReferences.add(buildReferences(adapter.getItem(position)));
		}
		return rowControlReferences;
	}

	public ArrayList<ArrayList<ConfiguredFormElement>> getAllRowControls()
	{
		return getRowControlReferences();
	}

	public void removeRowControlReference(int position)
	{
		if (position >= 0 && position < rowControlReferences.size())
		{
			rowControlReferences.remove(position);
		}
	}

	private ArrayList<ConfiguredFormElement> buildReferences(IDataTableRow row)
	{
		ArrayList<ConfiguredFormElement> references = new ArrayList<ConfiguredFormElement>();
		if (!(initialRowControls instanceof ArrayList) || row == null)
		{
			return references;
		}
		for (Object item : (ArrayList<?>) initialRowControls)
		{
			if (!(item instanceof AbstractFormElement))
			{
				continue;
			}
			AbstractFormElement template = (AbstractFormElement) item;
			if (template.getControlConfig() == null || template.isDisposed())
			{
				continue;
			}
			String name = template.getControlName();
			DataTableCell cell = row.cellAtColumn(name);
			if (cell == null)
			{
				row.setValue(name, null);
				cell = row.cellAtColumn(name);
			}
			references.add(new ConfiguredFormElement(activity, template.getControlConfig(), template.getParentDataView(), template, cell));
		}
		return references;
	}

	/** Writes the values of the rows shown (the focused one included) back to the adapter. */
	public void updateCurrentFocusBindingValues()
	{
		AdapterView<?> view = getAdapterView();
		if (view == null)
		{
			return;
		}
		for (int i = 0; i < view.getChildCount(); i++)
		{
			View child = view.getChildAt(i);
			if (child instanceof ListExplodingRowView)
			{
				((ListExplodingRowView) child).updateAdapterValues();
			}
		}
	}
}
