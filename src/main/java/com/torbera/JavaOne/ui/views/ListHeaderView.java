package com.torbera.JavaOne.ui.views;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.activity.BaseActivity;

import java.util.ArrayList;

public class ListHeaderView extends RelativeDataView {

	public ListHeaderView(BaseActivity activity, BaseView baseView, Screen s, ViewConfig config) {
		super(activity, baseView, s, config);
		// Header views always use the HEADER pane.
		this.paneTypeToUse = Enums.EPane.HEADER;
	}

	@Override
	protected void onPrepareFinish() {
		// This view should not do any work in the onPrepareFinish() method.
	}

	/**
	 * Returns null unless the base view is a ListGridView.
	 */
	public BaseView getListView() {
		return (baseView instanceof ListGridView) ? baseView : null;
	}

	@Override
	public ArrayList<DummyRelativeLayout> getTitleOverlays() {
		// Overlays do not work on the list header view.
		return null;
	}
}
