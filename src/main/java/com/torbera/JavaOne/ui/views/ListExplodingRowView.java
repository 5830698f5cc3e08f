package com.torbera.JavaOne.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.adapter.ExplodingListViewAdapter;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.HorizontalListView;
import com.torbera.JavaOne.ui.IHorizontallyScrollable;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.ConfiguredFormElement;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

/**
 * The list row view is a special View which is put in the ListView to contain information about the rows position and control references. For the most part, the implementation is trivial with reference to RelativeDataView. The main difference is that this class maintains a reference to its parent
 * listGridView.
 * 
 */
public class ListExplodingRowView extends RelativeDataView implements IListRow {

	/**
	 * Adapter position this row shows. It starts equal to the view id and is changed only through
	 * setPosition.
	 */
	public int position; // The position in the adapter this view falls
	private final ListGridView listGridView;
	private final ExplodingListViewAdapter adapter;
	private static final int INVALID = -1;
	/**
	 * Padding saved before the minimum-height adjustment, indexed left, top, right, bottom. Only
	 * top (1) and bottom (3) are ever saved. INVALID means no adjustment is in effect.
	 */
	private final int[] originalPadding = new int[4];

	public ListExplodingRowView(BaseActivity activity, ListGridView baseView, ExplodingListViewAdapter adapter, Screen s, ViewConfig viewConfig, IContextValues contextValues, int id, boolean isListBuilder, Enums.EPane paneTypeToUse) {
		super(activity, baseView, s, viewConfig);
		this.listGridView = baseView;
		this.adapter = adapter;
		this.mContextValues = contextValues;
		setId(id);

		// Task ids are built only when performance logging is on; otherwise they are empty
		// strings.
		if (PyxisLog.isPerformanceLoggable()) {
			myLayoutTask = Utilities.createLoggingInfoId("LayoutTask", screenId, viewId, hostId, "row:" + id);
			myReLayoutTask = Utilities.createLoggingInfoId("ReLayoutTask", screenId, viewId, hostId, "row:" + id);
		}
		else {
			myLayoutTask = "";
			myReLayoutTask = "";
		}
		this.isExtendedDataRow = true;
		this.isListBuilder = isListBuilder;
		this.position = id;
		IContentView contentView = listGridView.getCurrentContentView();
		if (contentView != null && contentView.getContentView() instanceof IHorizontallyScrollable)
			this.isHorizontallyScrollable = true;
		// Outside the list builder, child controls cannot take focus, so focus stays on the row
		// itself.
		if (!isListBuilder)
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// All slots start INVALID: no padding has been adjusted yet.
		originalPadding[1] = INVALID;
		originalPadding[3] = INVALID;
		originalPadding[2] = INVALID;
		originalPadding[0] = INVALID;
		this.paneTypeToUse = paneTypeToUse;
	}

	public synchronized void dispose() {
		setBackgroundDrawable(null);
		isDisposed = true;
		super.dispose();
	}

	public void refreshDrawableState() {
		// A row pressed before it has a parent gets no selector colour. Its parent must be a
		// ListGridView.ExpandableListView, or the cast throws.
		if (this.isPressed() && !isCardSorter() && getParent() != null) {
			ListGridView.ExpandableListView view = (ListGridView.ExpandableListView) getParent();
			ListGridView lg = view.getParentListGridView();
			if (lg.isListTargetingScreenhost())
				lg.setSelectorColor(this);
		}
		super.refreshDrawableState();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Row 0 is sized to the header view's height when the controls contain a header and the
		// list is not grouped by first sort.
		if (position == 0 && listGridView.getCurrentViewConfig() != null && listGridView.getCurrentViewConfig().controlsContainHeader() && !listGridView.getCurrentViewConfig().isGroupByFirstSort()) {
			int height = listGridView.headerView.getMeasuredHeight();
			int width = this.getMeasuredWidth();
			this.setMeasuredDimension(width, height);
		}
		else {
			boolean forceMeasurement = false;

			int height = getMeasuredHeight();
			final AdapterView<?> adapterView = listGridView.getAdapterView();
			if (adapterView instanceof HorizontalListView) {
				/*
				 * Force Screenhosted listGridViews to stretch to the height of the adapter view and if necessary, push smaller values to the minimum of 20DIP
				 */

				if (listGridView.host == null || listGridView.host.getBaseConfigHeight() != 0) {
					/*
					 * Where the host has a fixed height, the row heights need to match the confining listGridView, not the screen-hosted container
					 */
					height = adapterView.getBottom() - adapterView.getTop();
				}
				if (height != getMeasuredHeight())
					forceMeasurement = true;
			}

			int width = getMeasuredWidth();
			if (adapterView instanceof ListView) {
				/*
				 * Stretch the row to the width of the adapter view
				 */
				width = adapterView.getRight() - adapterView.getLeft();
				if (width != getMeasuredWidth())
					forceMeasurement = true;
			}

			// Example: a measured height of 30 with top padding raised from 2 to 7 gives 30 - 7 +
			// 2 = 25, the height without the added padding.
			if (originalPadding[1] != INVALID)
				height = height - getPaddingTop() + originalPadding[1]; // minus the current and plus the original padding so we don't double count height on each successive onMeasure call

			if (originalPadding[3] != INVALID)
				height = height - getPaddingBottom() + originalPadding[3];

			int minimumHeight = Utilities.getScaledPixels(20.0F);
			// Rows in a HorizontalListView take their height from the adapter view, so the 20dip
			// minimum is not applied to them.
			if (height < minimumHeight && !(adapterView instanceof HorizontalListView)) {
				int spaceNeeded = minimumHeight - height;
				// Round the shortfall up to an even number so it splits equally. If the minimum is
				// 20 px and the height is 13, 7 becomes 8, giving 4 px above and 4 px below, for a
				// height of 21.
				spaceNeeded += (spaceNeeded % 2);
				int paddingNeeded = spaceNeeded / 2;
				int newPaddingTop = (originalPadding[1] == INVALID) ? getPaddingTop() : originalPadding[1];
				int newPaddingBot = (originalPadding[3] == INVALID) ? getPaddingBottom() : originalPadding[3];
				newPaddingTop += paddingNeeded;
				newPaddingBot += paddingNeeded;
				// The original padding is saved only on the first adjustment, so later passes
				// always add to the unadjusted values.
				if (getPaddingTop() != newPaddingTop || getPaddingBottom() != newPaddingBot) {
					forceMeasurement = true;
					if (originalPadding[1] == INVALID)
						originalPadding[1] = getPaddingTop();
					if (originalPadding[3] == INVALID)
						originalPadding[3] = getPaddingBottom();
					setPadding(getPaddingLeft(), newPaddingTop, getPaddingRight(), newPaddingBot);
					height += spaceNeeded;
				}
				else
					height += (getPaddingTop() - originalPadding[1]) + (getPaddingBottom() - originalPadding[3]);
			}
			else if (originalPadding[1] != INVALID || originalPadding[3] != INVALID) {
				// Once the row reaches the minimum on its own, restore the saved padding and clear
				// it, so a later shortfall saves fresh values.
				setPadding(getPaddingLeft(), originalPadding[1], getPaddingRight(), originalPadding[3]);
				originalPadding[1] = INVALID;
				originalPadding[3] = INVALID;
				forceMeasurement = true;
			}

			getMeasuredWidth();
			getMeasuredHeight();

			if (forceMeasurement)
				setMeasuredDimension(width, height);
			// Children are remeasured at the computed size, keeping the modes of the incoming
			// specs.
			super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.getMode(widthMeasureSpec)), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.getMode(heightMeasureSpec)));

			// need to check if we are out of the adapter view bounds
			if (this.getId() < adapter.getCount()) {
				// Only rows whose id is within the adapter count report their height to the list.
				listGridView.setRowHeightChanged();
				listGridView.setMeasuredHeight(getId(), height, this);
			}
		}
	}

	/**
	 * The title override is applied only for card sorters; isCardSorter() returns false here.
	 */
	public void setFormTitleOverride(com.torbera.JavaOne.configobjects.Control titleControlConfig) {
		if (this.isCardSorter())
			super.setFormTitleOverride(titleControlConfig);
	}

	/**
	 * Status overrides have no effect on these rows.
	 */
	public void setFormStatusOverride(com.torbera.JavaOne.configobjects.Control stausControlConfig) {
	}

	/**
	 * Returns null when the context values are not a data table row.
	 */
	public IDataTableRow getDataRow() {
		IDataTableRow data = null;
		if (mContextValues instanceof IDataTableRow)
			data = (IDataTableRow) mContextValues;
		return data;
	}

	public void setContextValues(IContextValues contextValues) {
		this.mContextValues = contextValues;
	}

	protected boolean isCardSorter() {
		return false;
	}

	public ListGridView getListView() {
		return listGridView;
	}

	/**
	 * Writes this row's current UI values back to the adapter at position. Nothing is written when
	 * getCurrentValues() returns null.
	 */
	public void updateAdapterValues() {
		// Don't attempt to update the adapter if it's shutting down or if it's already disposed.
		if (!listGridView.stopUpdateAdapter && !isDisposed) {
			// Now have each control update their values.
			IDataTableRow updatedValues = getCurrentValues();
			if (updatedValues != null) {
				PyxisLog.v("Pyxis", "Updating adapter with current UI values.");
				adapter.updateAdapter(updatedValues, position);
			}
		}
	}

	/**
	 * When the position changes, each control is reset to its upload default, or to null. Adapter
	 * updates are switched off around each reset, and the new position is stored only after all
	 * resets are done.
	 */
	public void setPosition(int position) {
		if (this.position != position) {
			ArrayList<IFormElement> controls = getAllFormControls();
			for (IFormElement current : controls) {
				Control config = current.getControlConfig();
				current.stopUpdateAdapter(true);
				if (current instanceof AbstractFormElement && config != null && config.getUploadDefault() != null)
					FormFactory.setControlValue((AbstractFormElement) current, config.getUploadDefault(), baseView, false);
				else
					current.setValue(null);
				current.stopUpdateAdapter(false);
			}
		}
		this.position = position;
	}

	public void setStopUpdateAdapterOnControls(boolean b) {
		for (FormControl current : formControls) {
			current.stopUpdateAdapter(b);
		}
	}

	/**
	 * Only list builder rows can be deleted, and the grid view must then be a ListBuilderView. The
	 * deletion runs inside the will-delete script callback and reads position when the callback
	 * runs.
	 */
	public void deleteMe() {
		if (isListBuilder) {
			final ListBuilderView listBuilderView = (ListBuilderView) listGridView;
			listBuilderView.runOnWillDeleteScript(new Runnable() {
				@Override
				public void run() {
					// List-wide adapter updates stay off while the row is removed and the list is
					// notified, and they resume before the control references are dropped.
					listBuilderView.stopUpdateAdapter = true;

					// Use the row handler to delete the row.
					DataTableAdapter dataTableAdapter = adapter.getDataTableAdapter();
					dataTableAdapter.removeItemAt(position);

					// Remove this listGridView's allowable boolean at this position.
					listBuilderView.removeDeletableBooleanAt(position);

					// Notify the data set has changed so that the UI can be re-drawn.
					listBuilderView.notifyDataSetChanged();

					// Stop this row's controls from updating the adapter.
					setStopUpdateAdapterOnControls(true);
					listBuilderView.stopUpdateAdapter = false;

					// Remove the form controls row reference list.
					listBuilderView.removeRowControlReference(position);

					// Allow adding rows again once the count is below the maximum.
					if (dataTableAdapter.getCount() < listBuilderView.maxCardinality && listBuilderView.maxCardinality != 0) {
						// A maxCardinality of 0 never re-enables adding rows here.
						listBuilderView.setAddRowAllowed(true);
					}
					listGridView.setUseMeasuredHeight(true);

					// Execute the after delete script.
					listBuilderView.runOnDeletedScript();
				}
			});
		}
	}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		// Overlays are not supported on exploding list rows.
		return null;
	}

	@Override
	protected void onPrepareFinish() {
		// Do nothing.
	}

	/**
	 * Never intercepts touch events. On ACTION_CANCEL the list's adapter view may become the activity's routed touch handler; on ACTION_DOWN a copy of the event is handed to the activity.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// The host size map must hold an Integer under "heightmode", or this throws. Routing
			// happens when there is no list or host, or when heightmode is 1.
			if (this.getListView() == null || this.getListView().host == null || this.getListView().host.getSize().get("heightmode").intValue() == 1) {
				AdapterView view = this.listGridView.getAdapterView();
				if (view != null && this.activity != null)
					this.activity.setRoutedTouchHandlerView(view);
			}
		}
		else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The activity gets a copy because the framework recycles the original event after
			// dispatch.
			activity.setOnTouchEvent(MotionEvent.obtain(ev));
		}
		// Always false, so children still receive every event.
		return false;
	}

	/**
	 * Applies the state of each configured element to the form element with the same control name.
	 * 
	 * @param currentWrapper
	 */
	public void applyRefrenceState(ArrayList<ConfiguredFormElement> currentWrapper) {
		// Each configured element with a matching control name is applied, in list order, so
		// duplicate names apply more than once.
		for (int ii = 0; ii < formElementsArray.size(); ii++) {
			IFormElement currentElement = formElementsArray.get(ii);
			for (int jj = 0; jj < currentWrapper.size(); jj++) {
				ConfiguredFormElement currentConfiguredElement = currentWrapper.get(jj);
				if (currentElement.getControlName().equals(currentConfiguredElement.getControlName()))
					currentElement.applyState(currentConfiguredElement);
			}
		}
	}
}
