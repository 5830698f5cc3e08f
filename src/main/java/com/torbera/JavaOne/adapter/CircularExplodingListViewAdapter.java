/*
 * Makes a list look endless by reporting Integer.MAX_VALUE items and mapping each position onto
 * the real rows by modulo. One card view per real row is cached in savedRows, and rowsLoaded marks
 * which cards have had their data pushed. notifyDataSetChanged resizes both arrays and preloads
 * every real row before notifying the parent. The reflection image is shown unless the data mode
 * is one of the three NOREFLECT modes.
 */
package com.torbera.JavaOne.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.ButtonControl;
import com.torbera.JavaOne.ui.views.CardSorterExplodingRowView;
import com.torbera.JavaOne.ui.views.ListGridView;

public class CircularExplodingListViewAdapter extends ExplodingListViewAdapter {

	public CircularExplodingListViewAdapter(BaseActivity activity, Enums.EExtendedDataMode extendedDataMode, Screen screenConfig,ViewConfig viewConfig, DataTableAdapter dataSource, ButtonControl moreButton, ListGridView listGridView) {
		super(activity, extendedDataMode, screenConfig,viewConfig, dataSource, moreButton, listGridView);
		showReflectionImage = shouldShowReflection(extendedDataMode);
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}
	
	public int getActualCount() {
		return super.getCount();
	}

	@Override
	public IDataTableRow getItem(int position) {
		
		IDataTableRow dtr = null;
		int count = getActualCount();
		if (count != 0) {
			// With 5 real rows, position 12 maps to row 2. With no rows this returns null rather
			// than dividing by zero.
			dtr = dataTableAdapter.getItem(position % count);
		}
		return dtr;
		
	}
	
	@Override
	public void notifyDataSetChanged() {
		int size = getActualCount();
		// The new arrays drop the earlier cached cards. They must exist before preLoadRows,
		// because with the initial empty arrays getView only builds uncached cards.
		savedRows = new CardSorterExplodingRowView[size];
		rowsLoaded = new boolean[size];
		preLoadRows();
		super.notifyDataSetChanged();
	}
	

	
	public void preLoadRows() {
		int size = getActualCount();
		for (int i = 0; i < size; i++) {
			// No convert view or parent is passed. The call is made only to fill savedRows.
			getView(i, null, null);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CardSorterExplodingRowView card_row = null;
		
		IDataTableRow contextRow = getItem(position);
		
		int count = getActualCount();
		int actualPosition = 0;
		if (count == 0) {
			actualPosition = 0;
		}
		else {
			actualPosition = position % count;
		}
		
		// A position past the cache, for example when data arrived without notifyDataSetChanged,
		// falls through to an uncached card.
		if (savedRows != null && position >= 0 && savedRows.length > actualPosition) {
			// Get view from the saved information
			
			card_row = savedRows[actualPosition];
			
			if (card_row == null) {
				card_row = new CardSorterExplodingRowView(activity, listGridView, this, screenConfig, listGridView.getCurrentViewConfig(), contextRow, position, showReflectionImage );
				savedRows[actualPosition] = card_row;
				card_row.prepare();
				rows.add(card_row);
				rowsLoaded[actualPosition] = false;
			}
			else {
				// One cached card serves every position with the same remainder, such as 2, 7 and
				// 12 for 5 rows, so it is re-tagged with the requested position.
				card_row.setId(position);
				card_row.setContextValues(contextRow);
			}		
			
			// Populate the data in the view.
			if (rowsLoaded[actualPosition] == false) {
				rowsLoaded[actualPosition] = true;
				// Data is pushed once per cache lifetime. Later reuses only refresh the context
				// values.
				card_row.updateData(contextRow, true);
			}
		}
		else {
			// Cards built here are neither cached nor added to rows.
			card_row = new CardSorterExplodingRowView(activity, listGridView, this, screenConfig, listGridView.getCurrentViewConfig(), contextRow, position, showReflectionImage );
			card_row.prepare();
		}
			
		return card_row;
	}
		
	private boolean shouldShowReflection(Enums.EExtendedDataMode dataMode)
	{
		return (dataMode != Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_7) && 
				(dataMode != Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_5) && 
				(dataMode != Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_3);
	}
	
	private boolean showReflectionImage;
	private CardSorterExplodingRowView[] savedRows = new CardSorterExplodingRowView[0];
	private boolean[] rowsLoaded = new boolean[0];
}
