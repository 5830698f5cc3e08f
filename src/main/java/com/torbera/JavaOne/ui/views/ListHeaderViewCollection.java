/*
 * Shows one sticky header row at a time from a stack of three header views (top, visible, bottom),
 * scrolled so only the middle one is in view. updateData copies and filters the list's rows, then
 * loads the three views around visibleRowPosition. scrollToTopView and scrollToBottomView rotate
 * the three view references, re-add them in their new order, move the index by one and reload
 * data. prepare must run before drawing so the views are attached, and updateData must run before
 * any scroll call because those read headerRecords.
 */
package com.torbera.JavaOne.ui.views;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.layouts.ScrollableVerticalLayout;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

public class ListHeaderViewCollection extends ScrollableVerticalLayout {
	private ListGridView baseListView;
	private ViewConfig viewConfig;
	private Screen screenConfig;
	/**
	 * Set by prepare and consumed by the next draw, so the first scroll happens once child heights
	 * are measured.
	 */
	private boolean needToDoInitialScroll;
	private ListHeaderView topView;
	private ListHeaderView visibleView;
	private ListHeaderView bottomView;
	private DataTable headerRecords;
	/**
	 * Set by removeAndAddViews and consumed by draw to scroll again after the children are
	 * re-added.
	 */
	private boolean needToReposition;

	/**
	 * Index into the filtered headerRecords of the row shown in visibleView.
	 */
	public int visibleRowPosition = 0;
	/**
	 * Original row index of each kept sticky row, ascending; filled only in group-by mode and used
	 * by findHeaderPosition.
	 */
	private int[] previousPositions;

	private int visibleMeasuredHeight = 0;

	public ListHeaderViewCollection(BaseActivity activity, ListGridView baseView, Screen screenConfig, ViewConfig viewConfig) {
		super(activity);

		this.viewConfig = viewConfig;
		this.baseListView = baseView;
		this.screenConfig = screenConfig;

		topView = new ListHeaderView(activity, baseView, screenConfig, viewConfig);
		visibleView = new ListHeaderView(activity, baseView, screenConfig, viewConfig);
		bottomView = new ListHeaderView(activity, baseView, screenConfig, viewConfig);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	public void updateData(DataTable table) {
		// Works on a deep copy so removing rows leaves the caller's table intact.
		headerRecords = table.deepCopy();

		// Keep only the sticky rows and remember their positions.
		ArrayList<Integer> previousPositionsReversed = new ArrayList<Integer>();
		synchronized (this) {
			if (viewConfig.isGroupByFirstSort()) {

				// Walks from the end so removeRow does not shift indices still to visit. For five
				// rows with PyxFreezeRow "1" on rows 1 and 3, the reversed list is [3, 1] and
				// previousPositions becomes [1, 3].
				for (int ii = headerRecords.getRowCount(); ii >= 0; ii--) {
					IDataTableRow currentRow = headerRecords.getRow(ii);
					if (currentRow != null) {
						String value = currentRow.getValue("PyxFreezeRow");
						if (value != null && value.equals("1")) {
							previousPositionsReversed.add(ii);
						}
						else
							headerRecords.removeRow(ii);
					}
				}
				previousPositions = new int[previousPositionsReversed.size()];

				int jj = 0;
				for (int ii = previousPositionsReversed.size() - 1; ii >= 0; ii--) {
					previousPositions[jj] = previousPositionsReversed.get(ii);
					jj++;
				}
			}
			else {
				// Keeps only the row at index 1; with four rows, original row 1 ends up alone at
				// index 0.
				for (int ii = headerRecords.getRowCount() - 1; ii >= 0; ii--) {
					if (ii != 1) {
						headerRecords.removeRow(ii);
					}
				}
			}
		}

		// updateDataOnViews reloads visibleView again along with its neighbours.
		visibleView.updateData(headerRecords.getRow(visibleRowPosition));
		this.updateDataOnViews();
	}

	public void prepare() {
		removeAllViews();
		topView.prepare();
		visibleView.prepare();
		bottomView.prepare();

		// Full width, height from content, so each header view sizes to its own row.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		addView(topView, params);
		addView(visibleView, params);
		addView(bottomView, params);

		needToDoInitialScroll = true;
	}

	public AdapterView getAdapterView() {
		return this.baseListView.getAdapterView();
	}

	public boolean containsHeader() {
		return this.visibleView != null && this.visibleView.getAllFormControls() != null && this.visibleView.getAllFormControls().size() > 0;
	}

	public ArrayList<IFormElement> getAllFormControls() {
		return this.visibleView != null ? this.visibleView.getAllFormControls() : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Each child shorter than the scaled 20 minimum gets the gap split between top and bottom
		// padding, rounded up to even: 15 against 20 needs 5, rounded to 6, giving 3 and 3. Zero
		// heights are skipped, and left and right padding are set to 0.
		int minimumHeight = Utilities.getScaledPixels(20.0F);
		int viewMeasuredHeight = topView.getMeasuredHeight();
		if (viewMeasuredHeight != 0 && viewMeasuredHeight < minimumHeight) {
			int spaceNeeded = minimumHeight - viewMeasuredHeight;
			spaceNeeded += (spaceNeeded % 2);
			spaceNeeded /= 2;
			topView.setPadding(0, spaceNeeded, 0, spaceNeeded);
		}
		viewMeasuredHeight = visibleView.getMeasuredHeight();
		if (viewMeasuredHeight != 0 && viewMeasuredHeight < minimumHeight) {
			int spaceNeeded = minimumHeight - viewMeasuredHeight;
			spaceNeeded += (spaceNeeded % 2);
			spaceNeeded /= 2;
			visibleView.setPadding(0, spaceNeeded, 0, spaceNeeded);
		}
		viewMeasuredHeight = bottomView.getMeasuredHeight();
		if (viewMeasuredHeight != 0 && viewMeasuredHeight < minimumHeight) {
			int spaceNeeded = minimumHeight - viewMeasuredHeight;
			spaceNeeded += (spaceNeeded % 2);
			spaceNeeded /= 2;
			bottomView.setPadding(0, spaceNeeded, 0, spaceNeeded);
		}

		// Sized to the visible view alone, so the top and bottom views fall outside the viewport.
		this.setMeasuredDimension(visibleView.getMeasuredWidth(), visibleView.getMeasuredHeight());

		if (visibleMeasuredHeight != 0 && visibleView.getMeasuredHeight() != visibleMeasuredHeight) {
			visibleMeasuredHeight = visibleView.getMeasuredHeight();
			this.invalidate();
			this.requestLayout();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Both flags are cleared before scrolling so the scroll runs once per request.
		if (needToDoInitialScroll || needToReposition) {
			needToDoInitialScroll = false;
			needToReposition = false;
			scrollToVisibleView();
		}
	}

	public void scrollToVisibleView() {
		PyxisLog.d("PyxisHeader", "Positioning to visible.");
		// Children are stacked top, visible, bottom, so scrolling by the top view's height puts
		// the visible view at the top edge.
		this.scrollTo(0, topView.getMeasuredHeight());
	}

	public void scrollToVisibleView(int indexOfPreviousStickyHeader) {
		// Translates an original row index into the filtered index; an index not found falls back
		// to 0.
		visibleRowPosition = findHeaderPosition(indexOfPreviousStickyHeader);
		PyxisLog.d("PyxisHeader", "Positioning to visible at index of ." + String.valueOf(visibleRowPosition));
		updateDataOnViews();
		this.scrollToVisibleView();
	}

	private int findHeaderPosition(int indexOfPreviousStickyHeader) {
		for (int ii = 0; ii < previousPositions.length; ii++) {
			if (this.previousPositions[ii] == indexOfPreviousStickyHeader)
				return ii;
		}
		return 0;
	}

	public void scrollToBottomView() {
		scrollToBottomView(true);
	}

	public void scrollToBottomView(boolean rePosition) {
		// At the last row the views are left alone. Otherwise the old bottom becomes visible, the
		// old visible becomes top, and the old top moves to bottom to be reloaded with the next
		// row.
		if (visibleRowPosition == headerRecords.getRowCount() - 1) {
			PyxisLog.d("PyxisHeader", "Cannot scrolling to Bottom View, visible is last position.");
		}
		else {
			PyxisLog.d("PyxisHeader", "Scrolling to Bottom View.");
			ListHeaderView tempView = visibleView;
			visibleView = bottomView;
			bottomView = topView;
			topView = tempView;

			removeAndAddViews(rePosition);
			visibleRowPosition++;
			updateDataOnViews();
			this.scrollToVisibleView();
		}
	}

	public void scrollToTopView() {
		scrollToTopView(true);
	}

	public void scrollToTopView(boolean rePosition) {
		// Mirror of scrollToBottomView: the old top becomes visible and the old bottom moves to
		// top.
		if (visibleRowPosition == 0) {
			PyxisLog.d("PyxisHeader", "Cannot scrolling to Top View, visible is first position.");
		}
		else {
			PyxisLog.d("PyxisHeader", "Scrolling to Top View.");
			ListHeaderView tempView = visibleView;
			visibleView = topView;
			topView = bottomView;
			bottomView = tempView;

			removeAndAddViews(rePosition);
			visibleRowPosition--;
			updateDataOnViews();
			this.scrollToVisibleView();
		}
	}

	/*
	 * Consume all touch events on the header
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Claims every touch so nothing reaches the header views or what lies beneath.
		return true;
	}

	private void removeAndAddViews(boolean rePosition) {
		// Re-adding puts the children in the order of their new roles; scrollToVisibleView depends
		// on that stacking.
		this.removeAllViews();

		needToReposition = rePosition;
		this.addView(topView);
		this.addView(visibleView);
		this.addView(bottomView);
	}

	private void updateDataOnViews() {
		// At either end the neighbour view repeats the visible row, so indices stay within the
		// filtered table.
		if (visibleRowPosition == 0)
			topView.updateData(headerRecords.getRow(0));
		else
			topView.updateData(headerRecords.getRow(visibleRowPosition - 1));

		if (visibleRowPosition == headerRecords.getRowCount() - 1)
			bottomView.updateData(headerRecords.getRow(visibleRowPosition));
		else
			bottomView.updateData(headerRecords.getRow(visibleRowPosition + 1));

		visibleView.updateData(headerRecords.getRow(visibleRowPosition));

	}

	public int getSize() {
		return headerRecords == null ? 0 : headerRecords.getRowCount();
	}

	/**
	 * The new views are not attached; prepare must be called again to add them.
	 */
	public void setViewConfig(ViewConfig changedView) {
		viewConfig = changedView;
		topView = new ListHeaderView(activity, baseListView, screenConfig, viewConfig);
		visibleView = new ListHeaderView(activity, baseListView, screenConfig, viewConfig);
		bottomView = new ListHeaderView(activity, baseListView, screenConfig, viewConfig);
	}

}
