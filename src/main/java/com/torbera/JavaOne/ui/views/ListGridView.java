/*
 * Shows a screen's configured views as lists, grids, card sorters, carousels, horizontal lists,
 * graph images or maps, each wrapped in an IContentView. createContentView builds the widget and
 * its adapters for one ViewConfig. updateData(DataTable) hands rows to the current
 * DataTableAdapter and posts the UI refresh to the UI thread, where notifyDataSetChanged redraws
 * and may flag a drilldown. onViewSelectionChanged swaps the adapterView, adapter and
 * dataTableAdapter fields to those of the newly selected view, and mapStates keeps dynamic map
 * state across pause, resume and view switches. The inner ExpandableListView can grow to the full
 * height of its rows inside a screen host, and the scroll and touch handlers keep a sticky header
 * collection in step with grouped rows.
 */
package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.torbera.JavaOne.adapter.CircularExplodingListViewAdapter;
import com.torbera.JavaOne.adapter.DataTableAdapter;
import com.torbera.JavaOne.adapter.ExplodingListViewAdapter;
import com.torbera.JavaOne.adapter.ImageAdapter;
import com.torbera.JavaOne.adapter.ListGridViewAdapter;
import com.torbera.JavaOne.adapter.ListViewAdapter;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.ImageResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.localobjects.RecentItem;
import com.torbera.JavaOne.localobjects.RecentItemController;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.CardSorter;
import com.torbera.JavaOne.ui.Carousel;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.HorizontalListView;
import com.torbera.JavaOne.ui.PyxisGestureListener;
import com.torbera.JavaOne.ui.PyxisMapView;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.SimpleDynamics;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.PyxisMapActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.ButtonControl;
import com.torbera.JavaOne.ui.controls.ListBuilderControl;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.NavigationMenuItem;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class ListGridView extends BaseView
        implements ISearchBarParent {

    /**
     * Pairs a content view with the AdapterView inside it. The constructor captures the
     * ListViewAdapter, its DataTableAdapter and its more button once, so onViewSelectionChanged
     * can copy them back into the outer fields and dispose can release them. If the adapter view's
     * adapter is not a ListViewAdapter at construction, all three stay null. Replacing the adapter
     * on the view later does not update these final fields.
     */
    public static class AdapterContentView extends ContentViewWrapper {
        protected AdapterView adapterView;
        protected final ListViewAdapter adapter;
        protected final DataTableAdapter tableAdapter;
        protected final ButtonControl moreButton;

        public AdapterContentView(View contentView, AdapterView adapterView) {
            super(contentView);
            this.adapterView = adapterView;
            if (adapterView.getAdapter() instanceof ListViewAdapter) {
                this.adapter = (ListViewAdapter) adapterView.getAdapter();
            } else {
                this.adapter = null;
            }
            if (this.adapter != null) {
                this.tableAdapter = this.adapter.getDataTableAdapter();
                this.moreButton = this.adapter.getMoreButton();
            } else {
                this.tableAdapter = null;
                this.moreButton = null;
            }
        }

        @Override
        public synchronized void dispose() {
            if (this.adapterView != null) {
                this.adapterView.setOnTouchListener(null);
                this.adapterView.setOnItemClickListener(null);
                this.adapterView.setOnItemSelectedListener(null);
                if (this.adapterView instanceof ExpandableListView) {
                    ((ExpandableListView) this.adapterView).dispose();
                }
                this.adapterView.setAdapter(null);
            }
            // Nulling the view reference makes a repeated dispose skip the view block entirely.
            this.adapterView = null;
            if (this.adapter != null) {
                this.adapter.dispose();
            }
            if (this.tableAdapter != null) {
                this.tableAdapter.clear();
            }
            if (this.moreButton != null) {
                this.moreButton.getButtonView().setOnClickListener(null);
            }
            super.dispose();
        }

        @Override
        public synchronized void resetAllAsyncImageControls() {
            // Only exploding adapters track async image controls; every other adapter type is left
            // alone.
            if (this.adapter != null && this.adapter instanceof ExplodingListViewAdapter) {
                ExplodingListViewAdapter explodingListAdapter = (ExplodingListViewAdapter)this.adapter;
                explodingListAdapter.resetAllAsyncImageControls();
            }
        }

        @Override
        public DataTable getTable() {
            return tableAdapter.getFirstDataTable();
        }

        public AdapterView getAdapterView() {
            return adapterView;
        }

        public ListViewAdapter getAdapter() {
            return adapter;
        }

        public DataTableAdapter getDataTableAdapter() {
            return tableAdapter;
        }

        public ButtonControl getMoreButton() {
            return moreButton;
        }

        @Override
        public void onDisplayChanged() {
            this.adapter.onDisplayChanged();
        }
    }

    /**
     * Prefix for the key of the local map activity. createContentView appends the view ID, so view
     * 42 uses "PyxisMapActivity42", while onResume restarts the activity under the bare prefix.
     */
    protected static final String MAP_ID = "PyxisMapActivity";
    protected static final int DEFAULT_ZOOM = 3;
    /**
     * Center and zoom given to a new dynamic map state when the view has no saved state yet.
     */
    protected static final GeoPoint DEFAULT_CENTER = new GeoPoint(37037778, -95626389);

    /**
     * Friction handed to SimpleDynamics for horizontal lists.
     */
    protected static final float SCROLL_FRICTION_FACTOR = 0.90f;
    /**
     * Padding, scaled to screen pixels, that is added to the blank image's height to get the
     * carousel's minimum height.
     */
    protected static final int CAROUSEL_Y_PADDING = 100;
    protected static final int CAROUSEL_ANIMATION = 1000;
    protected static final int CAROUSEL_SPACING = -10;

    protected static final int SEARCH_BUTTON_HEIGHT = 50;
    /**
     * Direction codes used by the sticky header logic. In onScroll, UP means the first visible
     * index grew and DOWN means it shrank. In onTouchEvent, UP means the finger moved toward the
     * top of the screen.
     */
    private static final int SCROLLING_INVALID = -1;
    private static final int SCROLLING_UP = 1;
    private static final int SCROLLING_DOWN = 2;
    protected static final int DEFAULT_ROW_PADDING = 0;
    /**
     * Milliseconds a selection-driven drilldown waits. A newer selection within this window
     * cancels the pending one.
     */
    private static final long DRILLDOWN_TIMER = 500L;
    /**
     * Indexes into the Object[] values stored in rowHeights: slot HEIGHT holds the Integer height
     * and slot ROW holds the row view.
     */
    private static final int HEIGHT = 0;
    private static final int ROW = 1;

    /**
     * Fixed at construction. Together with a host and an ExpandableListView it makes
     * isExpandedList true, which lets the list size its host to fit every row.
     */
    protected final boolean shouldExpand;

    /**
     * One slot per content view, indexed like contentViews. A slot keeps a dynamic map's data,
     * center, zoom and satellite flag while its view is released or hidden.
     */
    protected final PyxisMapView.MapState[] mapStates;
    private boolean isRecentItemList;
    protected String filterText;
    /**
     * Column used for quick-find filtering. It is set only when local search mode is
     * SEARCH_QUICK_FIND_FIELD and the screen has a find field; otherwise it is null.
     */
    protected final String filterColumn;

    /**
     * While either flag is true, onScroll leaves the header collection alone.
     * ExpandableListView.onTouchEvent sets touchHandlingHeaderScroll during a drag and clears it
     * on up or cancel.
     */
    public boolean drawHandlingHeaderScroll;
    public boolean touchHandlingHeaderScroll;

    /**
     * Records only the scroll state, which getScrollState returns. It is installed on every
     * ExpandableListView.
     */
    public class ListScrollManager implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ListGridView.this.mScrollState = scrollState;
        }
    }

    protected PyxisGestureListener gestureListener;
    private Drawable selectorBackgroundDrawable;
    protected AdapterView adapterView;
    protected DataTableAdapter dataTableAdapter;
    protected ListViewAdapter adapter;
    protected ButtonControl moreButton;
    /**
     * Gate read by createContentView for dynamic maps. When false, the view is built as an empty
     * LinearLayout placeholder. restoreMap sets it true before recreating a view and saveMap sets
     * it false.
     */
    protected boolean okToCreateMap = false;

    protected ImageButton searchButton;
    protected int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private Timer drilldownTimer;
    /**
     * Lets expandedListItemSelectedListener skip scrolling the host for the first selection at
     * position 0. After any other selection it is true for good.
     */
    private boolean ignoredFirst;
    /**
     * Set by updateData(DataServerResponse) when the response view ID changes. The next
     * notifyDataSetChanged then detaches and reattaches the adapter so every row view is rebuilt,
     * and clears the flag.
     */
    private boolean resetViewsInUpdate;

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // In carousels and card sorters a tap on any item other than the selected, front item
            // is ignored, unless the list drives a screen host.
            if ((adapterView instanceof Carousel || adapterView instanceof CardSorter) && !isListTargetingScreenhost() && view != adapterView.getSelectedView()) {
                return;
            }

            if (isRecentItemList) {
                // Recent-item rows carry the lookup key in the RVI_ACTIVITY_KEY column. The
                // clicked view must implement IListRow for this cast to hold.
                String selectedActivityKey = ((IListRow)view).getDataRow().getValue("RVI_ACTIVITY_KEY");
                RecentItem item = RecentItemController.getInstance().getItemAt(selectedActivityKey);
                if (item != null) {
                    Time now = new Time();
                    now.setToNow();
                    item.setLastAccessedTime(now);

                    String activityTag = item.getActivityTag();
                    int viewID = item.getViewID();
                    Intent activityIntent = item.getActivityIntent();
                    // RVI_SELECTED_VIEW tells the reopened activity which view to select, and is
                    // only added when that view differs from the current one.
                    if (getCurrentViewID() != viewID) {
                        activityIntent.putExtra("RVI_SELECTED_VIEW", viewID);
                    }

                    // Comparing activity tags decides between starting another screen's activity
                    // and just switching views within this screen.
                    if (!activityTag.equals(activity.getActivityTag())) {
                        // the item is from another screen.
                        ScreenFlowManager.getInstance().startActivity(activityIntent, 0, false, item.getActivityTag());
                    } else {
                        // the item is within the same screen.
                        if (getCurrentViewID() != viewID) {
                            switchView(viewID);
                        }
                    }
                }
            }
            else {
                // For screen-host lists shown as a ListView, the adapter's own selection color is
                // switched off and the tapped row is highlighted through setSelectorColor instead.
                if (adapterView != null && isListTargetingScreenhost() && adapterView instanceof ListView) {
                    ListGridView.this.adapter.setAddSelectorColor(false);
                    setSelectorColor(view);
                }
                if (view instanceof IListRow) {
                    // fromClick is true, so drilldown runs the item at once instead of through the
                    // 500 ms timer.
                    drilldown(((IListRow)view).getDataRow(), true);
                }
            }
        }
    };

    // Keeps the sticky header in step with the rows while the list scrolls.
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // State carried between onScroll calls. An index of -1 means no earlier call has seen any
        // rows, and the direction then stays SCROLLING_INVALID.
        private Enums.EPane lastVisibleViewPaneType;
        private int lastVisibleViewIndex = -1;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (hasStickyHeadersEnabled()) {
                int scrollDirection = SCROLLING_INVALID;
                // Example: the last first-visible index was 4. If it is now 6, the change is +2
                // and the direction is SCROLLING_UP; if it is now 3, the change is -1 and the
                // direction is SCROLLING_DOWN.
                int scrollIndexChange = firstVisibleItem - lastVisibleViewIndex;
                if (scrollIndexChange < 0 && lastVisibleViewIndex != -1) {
                    scrollDirection = SCROLLING_DOWN;
                } else if (scrollIndexChange > 0 && lastVisibleViewIndex != -1) {
                    scrollDirection = SCROLLING_UP;
                }
                // Skipped while a touch drag or a draw pass is already moving the header, so two
                // handlers do not fight over it.
                if (!touchHandlingHeaderScroll && !drawHandlingHeaderScroll) {
                    View firstVisibleView = getRowAtHeaderEdge();
                    if (firstVisibleView instanceof ListExplodingRowView) {
                        ListExplodingRowView row = (ListExplodingRowView) firstVisibleView;
                        String directionString = "";
                        if (scrollDirection == SCROLLING_UP) {
                            directionString = "UP";
                        }
                        if (scrollDirection == SCROLLING_DOWN) {
                            directionString = "DOWN";
                        }
                        PyxisLog.d("PyxisHeader", "Scrolling " + directionString + " last row type was " + lastVisibleViewPaneType + ". Current pane type is " + row.paneTypeToUse);
                        // A header row sits at the header edge. Moving down from a form row, or
                        // down from a header, snaps the collection to its top view; moving up from
                        // a header snaps it to its bottom view. Moving up from a form row changes
                        // nothing.
                        if (row.paneTypeToUse == Enums.EPane.HEADER) {
                            if (scrollDirection == SCROLLING_DOWN && lastVisibleViewPaneType == Enums.EPane.FORM) {
                                PyxisLog.d("PyxisHeader", "A OnScroll, Down w/ Last as Non-Header");
                                headerView.scrollToTopView();
                            } else if (scrollDirection == SCROLLING_UP && lastVisibleViewPaneType == Enums.EPane.HEADER) {
                                PyxisLog.d("PyxisHeader", "C OnScroll, Up w/ Last as Header");
                                headerView.scrollToBottomView();
                            } else if (scrollDirection == SCROLLING_DOWN && lastVisibleViewPaneType == Enums.EPane.HEADER) {
                                PyxisLog.d("PyxisHeader", "D OnScroll, Down w/ Last as Header");
                                headerView.scrollToTopView();
                            }
                            lastVisibleViewPaneType = Enums.EPane.HEADER;
                        } else {
                            // A non-header row sits at the edge. Only scrolling up from a header
                            // that was not at index 0 snaps to the bottom view, and the row type
                            // is recorded as FORM.
                            if (scrollDirection == SCROLLING_UP && lastVisibleViewPaneType == Enums.EPane.HEADER && lastVisibleViewIndex != 0) {
                                PyxisLog.d("PyxisHeader", "B OnScroll, Up w/ Last as Header");
                                headerView.scrollToBottomView();
                            }
                            lastVisibleViewPaneType = Enums.EPane.FORM;
                        }
                    }
                }
                // The index is stored only when the list has rows, so an empty pass is not taken
                // as a previous position.
                if (totalItemCount != 0) {
                    lastVisibleViewIndex = firstVisibleItem;
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops in a grouped exploding list, deferred images are requested and
            // the sticky header snaps to the group of the row at the header edge.
            if (scrollState == SCROLL_STATE_IDLE && adapter instanceof ExplodingListViewAdapter && hasStickyHeadersEnabled()) {
                ((ExplodingListViewAdapter) adapter).requestAsyncImages();
                if (headerView != null && !touchHandlingHeaderScroll) {
                    View firstVisibleView = getRowAtHeaderEdge();
                    if (firstVisibleView instanceof ListExplodingRowView) {
                        ListExplodingRowView firstVisibleRow = (ListExplodingRowView) firstVisibleView;
                        int indexOfStickyHeaderToShow = -1;
                        if (firstVisibleRow.paneTypeToUse == Enums.EPane.HEADER) {
                            indexOfStickyHeaderToShow = firstVisibleRow.position;
                        } else {
                            // Look back for the closest frozen (header) row.
                            for (int ii = firstVisibleRow.position - 1; ii >= 0; ii--) {
                                DataTableAdapter tableAdapter = getDataTableAdapter();
                                if (tableAdapter != null) {
                                    IDataTableRow currentRow = tableAdapter.getItem(ii);
                                    if (currentRow != null) {
                                        String value = currentRow.getValue("PyxFreezeRow");
                                        if (value != null && value.equals("1")) {
                                            indexOfStickyHeaderToShow = ii;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (indexOfStickyHeaderToShow != -1) {
                            headerView.scrollToVisibleView(indexOfStickyHeaderToShow);
                        }
                    }
                }
            }
        }
    };

    /**
     * mapStates is sized from contentViews, which the superclass constructor has already
     * allocated, so both arrays share indexes.
     */
    public ListGridView(BaseActivity context, Screen screenConfig, int viewID, ScreenHostControl host, boolean shouldExpand) {
        super(context, screenConfig, viewID, host);
        this.shouldExpand = shouldExpand;
        mapStates = new PyxisMapView.MapState[contentViews.length];

        if (getCurrentViewConfig().isRecentItemList()) {
            isRecentItemList = true;
        } else {
            isRecentItemList = false;
        }

        if (screenConfig.getLocalSearchMode() == Enums.ELocalSearchMode.SEARCH_QUICK_FIND_FIELD) {
            Control findField = getFindField();
            if (findField != null) {
                filterColumn = findField.getControlName();
            } else {
                filterColumn = null;
            }
        } else {
            filterColumn = null;
        }
        // The gesture listener starts without menu items; updateData and notifyDataSetChanged fill
        // in the screen shortcuts later.
        gestureListener = new PyxisGestureListener(null, true);
        // Gradient between the LIST_GRADIENT_START and LIST_GRADIENT_END app properties.
        // setSelectorColor puts it behind the highlighted row.
        selectorBackgroundDrawable = StyleFactory.createBackground(
            DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_START),
            DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_END),
            0,
            false,
            false);
    }

    /**
     * Grouped lists with a header control get sticky headers; ungrouped ones get basic headers.
     * The two checks never hold at the same time.
     */
    public boolean hasStickyHeadersEnabled() {
        // Sticky headers only in grouped list
        return getCurrentViewConfig() != null && getCurrentViewConfig().controlsContainHeader() && getCurrentViewConfig().isGroupByFirstSort();
    }

    public boolean hasBasicHeadersEnabled() {
        // Basic headers when the list is not grouped
        return getCurrentViewConfig() != null && getCurrentViewConfig().controlsContainHeader() && !getCurrentViewConfig().isGroupByFirstSort();
    }

    @Override
    public synchronized void dispose() {
        this.isDisposed = true;
        if (drilldownTimer != null) {
            drilldownTimer.cancel();
            drilldownTimer = null;
        }
        adapterView = null;
        adapter = null;
        moreButton = null;
        dataTableAdapter = null;
        for (int i = 0; i < mapStates.length; i++) {
            mapStates[i] = null;
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(null);
        }
        searchButton = null;
        if (searchBar != null) {
            searchBar.dispose();
        }
        searchBar = null;
        gestureListener = null;
        itemClickListener = null;
        onScrollListener = null;
        if (rowHeights != null) {
            rowHeights.clear();
        }
        rowHeights = null;
        super.dispose();
    }

    /**
     * Sends the table adapter's NextID when more rows are wanted and marks the adapter as
     * expecting more, so updateData reads its title and status from the last row. If no more rows
     * are wanted, the extras map stays empty.
     */
    private synchronized void requestMore() {
        HashMap<String, String> extras = new HashMap<String, String>(1);
        if (dataTableAdapter != null && dataTableAdapter.wantsMore()) {
            dataTableAdapter.setExpectingMore(true);
            extras.put("NextID", dataTableAdapter.getNextID());
        }
        IContentView contentView = getCurrentContentView();
        if(contentView instanceof ContentViewWrapper) {
            ContentViewWrapper viewWrapper = (ContentViewWrapper)contentView;
            // Without clearing this flag, requestData would skip the call because the wrapper
            // still reports data as requested.
            viewWrapper.setDataRequested(false);
        }
        requestData(false, extras, false);
    }

    @Override
    public void updateData(DataServerResponse response){
        int index = indexOfViewConfig(this.currentViewID);
        if(index >= 0 ){
            IContentView view = contentViews[index];

            int respViewID = Utilities.IntValue(response.getResponseViewID());
            // Each view remembers the ID of its last response. A different ID sets
            // resetViewsInUpdate so the next notifyDataSetChanged rebuilds the row views.
            if (respViewID != responseViewIds[index]) {
                responseViewIds[index] = respViewID;
                resetViewsInUpdate = true;
            }

            if(view instanceof ContentViewWrapper && ((ContentViewWrapper) view).isGraphView()) {
                // Graph views expect an ImageResponse. A null bitmap shows the view's empty-data
                // text.
                Bitmap image = ((ImageResponse) response).getBitmap();
                if(image == null && activity != null) {
                    setStatus(getCurrentViewConfig().getEmptyDataText());
                }

                ScreenAndView currentScrView = new ScreenAndView(screenConfig.getID(), currentViewID);
                // The view is recorded with RecentItemController only when shouldAddToRecentItems
                // accepts this screen and view pair.
                if (shouldAddToRecentItems(currentScrView)) {
                    // Add the view data to the RecentItemController
                    RecentItemController ric = RecentItemController.getInstance();
                    ric.addOrUpdate(screenConfig.getScreenName(), getCurrentViewConfig().getViewName(), this.activity.getIntent(), getRecentItemTitleText(), getActivity().getActivityTag());
                }

                setTitleOverriden(false);
                rebuildTitle();
                gestureListener.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), null, getCurrentViewConfig()));
                
                if(index >= 0) {
                    // The bitmap is centered without scaling and bounded by the current view's
                    // width and height.
                    ImageView imageView = (ImageView)view.getContentView();
                    imageView.setAdjustViewBounds(true);
                    imageView.setMaxHeight(getCurrentViewHeight());
                    imageView.setMaxWidth(getCurrentViewWidth());
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageBitmap(image);
                }
            } else {
                super.updateData(response);
            }

            // performDrillDown is set by the UI runnable in updateData(DataTable), for screen-host
            // lists or single-row auto drilldown. It is consumed here by drilling into row 0 of
            // the parsed response.
            if(performDrillDown){
                performDrillDown = false;
                drilldown(response.getParsedResponse().getRow(0), true);
            }

            activity.showErrorsAfterCreate();
        }
    }

    @Override
    public synchronized void updateData(final DataTable table) {
        IContentView content = getCurrentContentView();
        if (content == null) {
            runOnLoadScript();
        } else {
            int currIndex = indexOfCurrentView();
            ViewConfig config = getViewConfigAt(currIndex);
            IContentView currView = getContentViewAt(currIndex);
            Enums.EExtendedDataMode dataMode = config.getTouchExtendedDataMode();

            // The dynamic map is not built yet, so the placeholder wrapper holds the table until
            // restoreMap replaces it.
            if (dataMode.isMap() && !(currView instanceof PyxisMapView) && !isStaticMap(currView)) {
                ContentViewWrapper emptyView = (ContentViewWrapper)currView;
                emptyView.setDataTable(table);
                runOnLoadScript();
            } else if (dataTableAdapter == null) {
                PyxisLog.e("Pyxis",  "updateData() called while dataTableAdapter was null!");
                runOnLoadScript();
            } else if (
                (table == null || table.getRowCount() <= 0) &&
                host != null && selectorView == null &&
                host.getControlConfig().IsHideIfEmpty()) {

                // The view hides only if the table is null or empty, the host config says
                // IsHideIfEmpty and there is no selector tab bar. The host's title view is
                // removed, the parent relays out to reclaim the space, and clearUIData empties the
                // adapter.
                setVisibility(View.GONE);
                if(host.getBaseView().getTitleView() != null) {
                    host.getBaseView().removeTitleView();
                }
                host.getParentDataView().relayout();
                runOnLoadScript();

                clearUIData(false);

            } else {
                // When the host control is visible, the view is shown again and the host's title
                // view is added back if it was removed.
                if (host != null && host.getControlConfig().isVisible()) {
                    setVisibility(View.VISIBLE);
                    if(host.getBaseView().getTitleView() == null) {
                        host.getBaseView().addTitleView();
                    }
                    host.getParentDataView().relayout();
                }

                setTitleOverriden(false);
                // Read before the runnable is posted, because onNewData may change the adapter's
                // state. It decides whether the title and status come from the last row or the
                // first.
                final boolean recievedMoreData = dataTableAdapter.isExpectingMore();

                final boolean hasHeader = hasBasicHeadersEnabled();

                // Basic headers need a blank first row. A new row is inserted at index 0 only when
                // the first row holds data, so a table that already starts with an all-null row is
                // not given a second one.
                if (hasHeader && table.getRow(0) != null && !table.getRow(0).hasAllNullValues()) {
                    table.newRow(0);
                    table.reIndexRows();
                }

                // Adapter and view changes happen on the UI thread. The title, status and header
                // lines after this block run on the calling thread without waiting for the
                // runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewConfig viewConfig = getCurrentViewConfig();
                        // onNewData decides whether the rows were taken in. Only then is
                        // screen-host selection set up, the filter reapplied and the views
                        // refreshed.
                        if (dataTableAdapter.onNewData(table)) {
                            int numRows = dataTableAdapter.getCount();
                            // Screen-host lists attach the selection listener once and flag a
                            // drilldown, so the first row's target opens in the host.
                            if (numRows > 0 && isListTargetingScreenhost()) {
                                adapter.setIsListTargetingScreenHost(true);
                                adapter.setAddSelectorColor(true);
                                if (adapterView.getOnItemSelectedListener() == null) {
                                    adapterView.setOnItemSelectedListener(listGridItemSelectedListener);
                                }
                            }
                            resetDataFilter();
                            notifyDataSetChanged();

                            // Screen-host ListViews also get the gradient selector drawable for
                            // their selected row.
                            if (numRows > 0 && isListTargetingScreenhost()) {
                                if (adapterView instanceof ListView) {
                                    ListView listView = (ListView)adapterView;
                                    Drawable selectorDrawable = StyleFactory.createBackground(DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_START),
                                            DBConfig.getInstance().getAppPropertyInt(AppProperty.LIST_GRADIENT_END), 0, false, false);
                                    if (selectorDrawable != null) {
                                        listView.setSelector(selectorDrawable);
                                    }
                                }
                                performDrillDown = true;
                            } else if (numRows == 1 && !dataTableAdapter.wantsMore() && viewConfig != null && viewConfig.isAutoDrilldown()) {
                                // auto drilldown only if there are no more rows to be retrieved
                                performDrillDown = true;
                            }
                        }

                        // An empty result, outside map views and ListBuilderView, shows the
                        // empty-data text. When headers are on, the layout is rebuilt to just the
                        // dummy title with the status view placed below it.
                        if(table.getRowCount() == 0 &&
                           viewConfig.getExtendedDataMode() != Enums.EExtendedDataMode.SATELLITE_MAP &&
                           viewConfig.getExtendedDataMode() != Enums.EExtendedDataMode.STANDARD_MAP &&
                           ! (ListGridView.this instanceof ListBuilderView)){
                            setStatus(viewConfig.getEmptyDataText());
                               if (hasBasicHeadersEnabled() || hasStickyHeadersEnabled()) {
                                removeAllViews();
                                if (dummyTitleView != null) {
                                    addView(dummyTitleView);
                                }
                                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
                                   p.addRule(RelativeLayout.BELOW, dummyTitleViewID);
                                addView(statusView, p);
                            }
                        }
                        else {
                            clearStatus();
                        }

                        runOnLoadScript();
                        // A quick-find query that arrived before the data is applied now that rows
                        // exist, and then cleared.
                        if (performFilterQuickFindAfterDataRequest) {
                            PyxisLog.v("Pyxis", "Filter quick find performed in upateData.");
                            filterData(quickFindQuery);
                            performFilterQuickFindAfterDataRequest = false;
                        }

                    }
                });

                boolean titleOverridden = false;

                if (table != null && table.getRowCount() > 0) {
                    // After a More request the newest row is last, so the title comes from row
                    // count minus one. Example: 50 rows means row 49; otherwise row 0 is used.
                    titleOverridden = setListTitleOverride(table.getRow(recievedMoreData ? table.getRowCount()-1 : 0));
                }

		// The status uses the StatusText column of the same row the title uses.
		if (table != null && table.getRowCount() > 0 && table.getColumnNames().contains("StatusText")) {
                    setStatus(table.getColumnValue("StatusText",recievedMoreData ? table.getRowCount()-1 : 0));
                }

                if (headerView != null) {
                    headerView.updateData(table);
                }

                if (!titleOverridden) {
                    rebuildTitle();
                }
            }
        }
    }

    private void runOnLoadScript() {
        // Runs the current view's onload script with this view as its context.
        LuaScriptEngine.getInstance().runScript(getCurrentViewConfig().getOnLoadScript(), this, null);

    }

    public void filterData(String filterText) {

        this.filterText = filterText;
        if (dataTableAdapter.setFilter(filterText, filterColumn)) {
            notifyDataSetChanged();
        }
        rebuildTitle();
    }

    /**
     * Re-applies the find field's last search value after new data arrives, so the results stay
     * filtered.
     */
    private void resetDataFilter() {


        Control findField = screenConfig.getFindField();
        if (this.findParams == null || findField == null) {
            return; // No search performed, so nothing to reset.
        }

        ViewConfig currView = getCurrentViewConfig();
        int resultsView = screenConfig.getSearchResultViewID();
        // When the screen has a dedicated result view (an ID other than 0), filtering only happens
        // on the view where the find was run.
        if (resultsView != 0 && mViewIDToUseFind != currView.getID()) {
            return; // We're not on the view where the search was actually performed
        }

        // Find the current value of the find field
        String value;
        if (LookupControl.isLookupControl(findField)) {
            // Lookup-type find fields store their value in findParams under the field ID offset by
            // FindDataView.LOOKUP_HACK; other fields use the plain ID.
            String lookupIDKey = String.valueOf(findField.getID() + FindDataView.LOOKUP_HACK);
            value = this.findParams.get(lookupIDKey);
        } else {
            String findIDKey = String.valueOf(findField.getID());
            value = this.findParams.get(findIDKey);
        }

        // If it exists, filter the data based on that.
        if (value != null && value.length() > 0) {
            this.dataTableAdapter.setFilter(value, this.filterColumn);
        }
    }

    /**
     * updateMore runs first so the more-row state matches the new data. The refresh path then
     * depends on the content type: dynamic map, static map or list.
     */
    public synchronized void notifyDataSetChanged(){
        updateMore();
        int currIndex = indexOfCurrentView();
        ViewConfig config = getViewConfigAt(currIndex);
        IContentView content = getContentViewAt(currIndex);
        Enums.EExtendedDataMode dataMode = config.getTouchExtendedDataMode();

        if (content instanceof PyxisMapView) {
            PyxisMapView map = (PyxisMapView)content;
            map.notifyDataSetChanged();
            // The dynamic map's state is saved right after its markers refresh.
            map.saveState();
        } else if (content instanceof StaticMapViewWrapper) {
            StaticMapViewWrapper map = (StaticMapViewWrapper)content;
            map.notifyDataSetChanged();
        } else if (! dataMode.isMap()) {

            if (host != null && adapterView != null) {
                // In a host, the list is hidden and made unfocusable while the adapter refreshes,
                // and shown again afterwards. stopUpdateAdapter is raised only around the hiding
                // calls.
                this.stopUpdateAdapter = true;
                adapterView.setVisibility(View.GONE);
                adapterView.setFocusable(false);
                this.stopUpdateAdapter = false;
            }

            if (adapter != null) {
                // Removing and re-setting the adapter discards recycled row views. This happens
                // only after a response view ID change.
                if (adapterView != null && resetViewsInUpdate) {
                    resetViewsInUpdate = false;
                    adapterView.setAdapter(null);
                    adapterView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            } else {
                PyxisLog.e("Pyxis", "ListGridView.updateData() called with null adapter");
            }

            gestureListener.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), null, getCurrentViewConfig()));

            if (host != null && adapterView != null) {
                adapterView.setVisibility(View.VISIBLE);
                adapterView.setFocusable(true);
            }

            // An empty expandable list flags isEmptyResult, so its next onMeasure resizes the host
            // even though no row has reported a height.
            if (dataTableAdapter.getCount() == 0 && adapterView instanceof ExpandableListView) {
                ((ExpandableListView)adapterView).setEmptyResult();
            }
        }

        rebuildTitle();
    }

    /**
     * More rows are wanted only when a more button exists and NextID is non-empty; an empty NextID
     * gives false. The button also takes the last row as its context values.
     */
    private void updateMore(){
        String next = dataTableAdapter.getNextID();
        boolean wantsMore = moreButton != null && next != null && next.length() > 0;
        dataTableAdapter.setWantsMore(wantsMore);
        IDataTableRow dtr = dataTableAdapter.getLastRow();
        if (dtr != null && moreButton != null) {
            moreButton.setContextValues(dtr);
        }
    }

    @Override
    public synchronized void onViewSelectionChanged(int viewID) {
        // 1. Store the state of the map for the current view (if any) and then hide it
        int index = indexOfCurrentView();
        IContentView currView = getContentViewAt(index);
        if (currView instanceof PyxisMapView) {
            PyxisMapView mapView = (PyxisMapView)currView;
            mapStates[index] = mapView.saveState();
            mapView.setVisibility(View.INVISIBLE);
        }
        if (searchBar != null && searchBar.isSearching()) {
            searchBar.stopSearch();
        }
        // Cleared so that map views leave these fields null. Only an AdapterContentView fills them
        // again below.
        adapterView = null;
        adapter = null;

        // 2. Setup the soon-to-be current view
        index = indexOfViewConfig(viewID);
        IContentView contentView = getContentViewAt(index);

        // 3. Open the restored map (if any)
        if (restoreMap(index)) {
            contentView = getContentViewAt(index);
            PyxisMapView mapView = (PyxisMapView)contentView;
            mapView.setVisibility(View.VISIBLE);
            this.dataTableAdapter = mapView.getDataTableAdapter();

        } else if (contentView instanceof StaticMapViewWrapper) {
            StaticMapViewWrapper mapView = (StaticMapViewWrapper)contentView;
            this.dataTableAdapter = mapView.getDataTableAdapter();

        } else if (contentView instanceof AdapterContentView) {
            AdapterContentView acv = (AdapterContentView)contentView;
            adapterView = acv.getAdapterView();
            adapter = acv.getAdapter();
            dataTableAdapter = acv.getDataTableAdapter();
            moreButton = acv.getMoreButton();
        }

        rebuildTitle();

        //  if the destination view is the recent item view, override the isRecentItemList aspect.
        ViewConfig destViewConfig = getViewConfig(viewID);
        if (destViewConfig.isRecentItemList()) {
            isRecentItemList = true;
        } else {
            isRecentItemList = false;
        }

        if (contentView instanceof ContentViewWrapper) {
            ContentViewWrapper wrapper = (ContentViewWrapper)contentView;
            wrapper.setDataRequested(false);
            if (wrapper.isGraphView()) {
                // Graph views set preventRequest, which onPrepareFinish checks and clears instead
                // of requesting data.
                preventRequest = true;
            }
        }

        // Gives the host inner layout the height the list last wrote in onMeasure. A value of -1
        // means nothing has been measured yet.
        if (host != null && isExpandedList()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)host.getInnerLayout().getLayoutParams();
            int savedHeight = ((ExpandableListView)adapterView).getScreenHostHeight();
            if(savedHeight != -1) {
                layoutParams.height = savedHeight;
            }
        }

        // A view flagged as stale has its UI data cleared once, and the flag is reset.
        if (contentViewNeedsUIUpdated[index]) {
            clearUIData(false);
            contentViewNeedsUIUpdated[index] = false;
        }

        super.onViewSelectionChanged(viewID);
    }

    @Override
    public boolean onPreNavigate(int index, View tab) {
        boolean shouldNavigate = false;
        ViewConfig viewConfig = null;
        if (tab instanceof SelectorView.DynamicTabHost) {
            viewConfig = this.getViewConfigAt(index - 1);
        } else {
            viewConfig = this.getViewConfigAt(index);
        }
        int viewID = viewConfig.getID();
        // A view ID of 0 stops navigation at once.
        if (viewID == 0) {
            return false;
        }

        if (viewConfig != null) {
            Intent myIntent = activity.getIntent();
            String findLaunchView = myIntent.getStringExtra("FIND_LAUNCH:ViewID");
            // When launched from a find, this screen's result view and the launching view are both
            // marked as searched, so find-first does not fire again. View IDs below 10 are not
            // marked.
            if (findLaunchView != null) {

                // Mark this screen and the launched-from screen as completed in the search table.
                int mySearchResultViewID = screenConfig.getSearchResultViewID();
                if (mySearchResultViewID >= 10) {
                    setFindPerformed(mySearchResultViewID, true);
                }

                int findLaunchViewID = Utilities.IntValue(findLaunchView);
                if (findLaunchViewID >= 10 && findLaunchViewID != mySearchResultViewID) {
                    setFindPerformed(findLaunchViewID, true);
                }

                // Launched from a find navigation, so no further navigation here.
                return false;
            }

            // Check to see if we were launched with a quick find query.
            String queryText = myIntent.getStringExtra("QuickFindQuery");
            if (queryText != null) {
                // Mark the launching screen as completed in the search table.
                int mySearchResultViewID = screenConfig.getSearchResultViewID();
                if (mySearchResultViewID >= 10) {
                    setFindPerformed(mySearchResultViewID, true);
                }

            }

            // A find-first view that has not been searched sends the user to the activity's find
            // screen with FIND_LAUNCH:ViewID set. The initial data request is suppressed before
            // navigating.
            if(viewConfig.isSearchResult() && !wasFindPerformed(viewID)) {
                Screen findScreen = activity.getFindScreen();
                ViewConfig findView = activity.getFindView();
                if (findScreen != null && findView != null) {
                    // Navigate to the find screen, passing which view launched the find
                    screenConfig.getSearchResultViewID();
                    Hashtable<String, String> extras = new Hashtable<String, String>(3);
                    extras.put("FIND_LAUNCH:ViewID", String.valueOf(viewID));

                    NavigationMenuItem navigator = activity.menuController.getNavigationItem(activity.getParentContextValues(), "Find First Navigation", findScreen.getID(), findView.getID());
                    navigator.setExtras(extras);
                    if (navigator.isNavigationValid()) {
                        preventInitialRequest();
                        navigator.run();
                        shouldNavigate = true;
                    } else {
                        PyxisLog.w("Pyxis", "Unable to navigate to the " + viewConfig.getDisplayName() + " view for \"find first\" behavior.");
                    }
                } else {
                    PyxisLog.w("Pyxis", viewConfig.getDisplayName() + " view was configured as \"Find First\" but no find view was found.");
                }
            }
        }

        return shouldNavigate;
    }

    @Override
    protected void addTitleView() {
        super.addTitleView();

        // Add the search button if quick find is enabled to the title view.
        if(titleView != null) {
            if(displayQuickFind()) {
                searchButton = new ImageButton(activity);
                searchButton.setId(titleButtonID);
                searchButton.setBackgroundResource(android.R.drawable.btn_default_small);
                searchButton.setImageResource(R.drawable.ic_btn_search);
                searchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startSearch();
                    }
                });

                Enums.EGlobalSearchAppMode searchMode = getSearchDisplayMode();
                // Unless the global search bar is in TOP mode, the title banner aligns its bottom
                // to the button. In TOP mode the search bar sits below the button instead.
                if (titleBannerImageView != null && searchMode != Enums.EGlobalSearchAppMode.TOP) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleBannerImageView.getLayoutParams();
                    p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
                }

                if (globalSearchBar != null && searchMode == Enums.EGlobalSearchAppMode.TOP) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) globalSearchBar.getLayoutParams();
                    p.addRule(RelativeLayout.BELOW, titleButtonID);
                }

                if (titleLabel != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleLabel.getLayoutParams();
                    p.addRule(RelativeLayout.ALIGN_TOP, titleButtonID);
                    p.addRule(RelativeLayout.ALIGN_BOTTOM, titleButtonID);
                }

                RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.height = SEARCH_BUTTON_HEIGHT;
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                searchButton.setLayoutParams(buttonLayoutParams);

                titleView.addView(searchButton);

            }
        }

        headerView = new ListHeaderViewCollection(this.activity, this, this.screenConfig, getCurrentViewConfig());
        headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), headerView.getPaddingBottom());
        headerView.setId(headerViewID);
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (titleView != null) {
            headerLayoutParams.addRule(RelativeLayout.BELOW, getTitleID());
        } else if (bannerImageView != null) {
            headerLayoutParams.addRule(RelativeLayout.BELOW, BANNER_ID);
        } else {
            headerLayoutParams.addRule(RelativeLayout.ABOVE, CONTENT_ID);
        }
        headerView.setLayoutParams(headerLayoutParams);
        headerView.setFocusable(false);

    }

    @Override
    protected IContentView createContentView(ViewConfig viewConfig) {
        ContentViewWrapper wrapper;

        int id = viewConfig.getID();
        Enums.EGraphType graphType = viewConfig.getGraphType();
        boolean isGraphView = !graphType.equals(Enums.EGraphType.NONE);
        if (isGraphView) {
            wrapper = createImageContentView();
        } else {

            // Cleared so the map branch can tell whether a saved state supplied the adapter.
            dataTableAdapter = null;
            Enums.EExtendedDataMode dataMode = viewConfig.getTouchExtendedDataMode();
            if (dataMode.isMap()) {

                // onPostCreate will call restoreMap to create the map and restore the state for the current view
                if (host != null && host.getControlConfig() != null) {
                    this.dataTableAdapter = createDataTableAdapter();
                    this.okToCreateMap = true;
                    PyxisStaticMapView mapView = new PyxisStaticMapView(activity, this, this.dataTableAdapter, screenConfig, viewConfig);
                    mapView.rebuildMarkers();
                    wrapper = new StaticMapViewWrapper(mapView);

                } else {
                    int index = indexOfViewConfig(id);
                    PyxisMapView.MapState state = mapStates[index];
                    // Any map mode other than STANDARD_MAP starts in satellite mode.
                    boolean satellite = (dataMode == Enums.EExtendedDataMode.STANDARD_MAP ? false : true);
                    // A saved state's data is reused. Otherwise a new adapter is made, and its
                    // state keeps any saved center, zoom and satellite flag, or falls back to the
                    // defaults.
                    if (state != null) {
                        this.dataTableAdapter = state.data;
                    }

                    if (this.dataTableAdapter == null) {
                        this.dataTableAdapter = createDataTableAdapter();
                        PyxisMapView.MapState newState;
                        if (state != null) {
                            newState = new PyxisMapView.MapState(this.dataTableAdapter, state.center, state.zoom, state.satellite);
                        } else {
                            newState = new PyxisMapView.MapState(this.dataTableAdapter, DEFAULT_CENTER, DEFAULT_ZOOM, satellite);
                        }
                        mapStates[index] = newState;
                    }

                    // Before a new dynamic map is built, the current one's state is saved and it
                    // is hidden. Each view gets its own local map activity keyed by MAP_ID plus
                    // the view ID.
                    if (okToCreateMap) {
                        int currIndex = indexOfCurrentView();
                        IContentView currView = getContentViewAt(currIndex);
                        if (currView instanceof PyxisMapView) {
                            PyxisMapView mapView = (PyxisMapView) currView;
                            mapStates[currIndex] = mapView.saveState();
                            mapView.setVisibility(View.INVISIBLE);
                        }
                        PyxisMapActivity mapActivity = activity.getOrCreateLocalActivity(MAP_ID + id, PyxisMapActivity.class);
                        PyxisMapView mapView = new PyxisMapView(activity, mapActivity, this, screenConfig, viewConfig, this.dataTableAdapter);
                        mapView.setId(id);
                        mapView.prepare();
                        mapActivity.setMapView(mapView);
                        return mapView;
                    } else {
                        // Placeholder carrying the view ID. restoreMap later sees that it is not a
                        // map and rebuilds it as a PyxisMapView.
                        LinearLayout ll = new LinearLayout(activity);
                        ll.setId(id);

                        return new ContentViewWrapper(ll);
                    }
                }

            } else {
                dataTableAdapter = createDataTableAdapter();
                StyleConfig screenStyle = null;
                // Only screen style IDs greater than 10 are looked up; anything else leaves
                // screenStyle null.
                if (screenConfig.getScreenStyleID() > 10) {
                    DBConfig dbConfig = DBConfig.getInstance();
                    screenStyle = dbConfig.getStyleConfig(screenConfig.getScreenStyleID());
                }

                View topView;
                // Card sorter: the circular adapter with row padding turned off, and text painted
                // in the screen style at the baseline font size.
                if (dataMode.isCardSorter()) {
                    CardSorter cardSorter = new CardSorter(activity, viewConfig, this.screenConfig);
                    Paint paint = cardSorter.getPaint();
                    StyleFactory.setBaseLineFontSize(paint);
                    FormFactory.setTextStyle(paint, screenStyle, null);
                    adapter = new CircularExplodingListViewAdapter(activity, dataMode,
                            this.screenConfig, viewConfig, dataTableAdapter, null, this);
                    cardSorter.setAdapter(adapter);
                    cardSorter.setSpacing(DEFAULT_ROW_PADDING);
                    ((ExplodingListViewAdapter) adapter).setPaddingEnabled(false);
                    adapterView = cardSorter;
                    topView = cardSorter;
                } else if (isCoverFlow(viewConfig)) {
                    Carousel carousel = new Carousel(activity);
                    carousel.setSpacing(activity.getScaledPixels(CAROUSEL_SPACING));
                    carousel.setAnimationDuration(CAROUSEL_ANIMATION);
                    Paint paint = carousel.getPaint();
                    StyleFactory.setBaseLineFontSize(paint);
                    FormFactory.setTextStyle(paint, screenStyle, null);
                    carousel.setTextOffset(5);
                    adapter = new ImageAdapter(activity, this, dataTableAdapter);
                    carousel.setAdapter(adapter);
                    // inJustDecodeBounds reads only the blank image's size. Example: a
                    // 120-pixel-high image gives a minimum height of 120 plus the scaled
                    // CAROUSEL_Y_PADDING.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), R.drawable.default_blank_image, opts);
                    carousel.setMinimumHeight(opts.outHeight + Utilities.getScaledPixels(CAROUSEL_Y_PADDING));
                    adapterView = carousel;
                    topView = carousel;
                } else if(dataMode.isHorizontal()) {
                    // Horizontal list: the screen style supplies the margins, the adapter's column
                    // padding sets the spacing, and the host's configured height is applied.
                    HorizontalListView listView = new HorizontalListView(activity, shouldExpand);
                    adapter = new ExplodingListViewAdapter(activity, dataMode, screenConfig, viewConfig, dataTableAdapter, moreButton, this);
                    ((ExplodingListViewAdapter) adapter).setPaddingEnabled(false);
                    if(screenStyle != null) {
                        listView.setMargin(screenStyle.getPaddingLeft(), screenStyle.getPaddingTop(), screenStyle.getPaddingRight(), screenStyle.getPaddingBottom());
                    }
                    listView.setSpacing(adapter.getColumnPadding());
                    listView.setAdapter(adapter);
                    listView.setDynamics(new SimpleDynamics(SCROLL_FRICTION_FACTOR));
                    if(host != null) {
                        listView.setConfiguredHeight(host.getBaseConfigHeight());
                    }
                    topView = listView;
                    adapterView = listView;
                } else {
                    // The more button must exist before the adapter is made, because the adapter
                    // constructor takes it.
                    setupMoreButton(viewConfig);
                    ExpandableListView listView = new ExpandableListView(activity, screenConfig);
                    if(dataMode.isExplodingRows()) {
                        adapter = new ExplodingListViewAdapter(activity, dataMode, screenConfig, viewConfig, dataTableAdapter, moreButton, this);
                    } else {
                        adapter = new ListGridViewAdapter(activity, screenConfig, viewConfig, dataTableAdapter, moreButton, this);
                    }
                    listView.setAdapter(adapter);
                    listView.setCacheColorHint(0);
                    listView.setScrollbarFadingEnabled(true);
                    if(host != null) {
                        listView.setScrollContainer(false);
                        listView.setVerticalScrollBarEnabled(false);
                    }
                    // Exploding rows use the list directly, with the sticky-header scroll listener
                    // installed. Grid rows can be wider than the screen, so that list is wrapped
                    // in a HorizontalScrollView with 10 pixels of bottom padding.
                    if(dataMode.isExplodingRows()) {
                        topView = listView;

                        listView.setOnScrollListener(onScrollListener);

                        // ListBuilderControl hosts get focusable items and always scroll to the
                        // newest row; all other lists keep items unfocusable.
                        if(host != null && host instanceof ListBuilderControl) {
                            listView.setItemsCanFocus(true);
                            adapter.isListBuilder = true;
                            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        }
                        if(!adapter.isListBuilder) {
                            listView.setItemsCanFocus(false);
                        }

                    } else {
                        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
                        scrollView.setPadding(0, 0, 0, 10);
                        scrollView.setScrollbarFadingEnabled(true);
                        scrollView.setFillViewport(true);
                        scrollView.addView(listView);

                        topView = scrollView;
                    }

                    adapterView = listView;
                }

                adapterView.setId(id);
                adapterView.setOnTouchListener(gestureListener);
                adapterView.setOnItemClickListener(itemClickListener);

                // List builder adapters also make the list clickable and focusable, including in
                // touch mode.
                if ((adapter instanceof ExplodingListViewAdapter) && ((ExplodingListViewAdapter)adapter).isListBuilder == true) {
                    adapterView.setClickable(true);
                    adapterView.setFocusable(true);
                    adapterView.setFocusableInTouchMode(true);
                }

                // Only expanded lists in a host get the selection listener that scrolls the host
                // to the selected row.
                if (isExpandedList()) {
                    adapterView.setOnItemSelectedListener(expandedListItemSelectedListener);
                }
                // A table restored for this view is applied at once. The current filter text is
                // then reapplied, and it may still be null on the first build.
                DataTable restoredTable = getRestoredTableForView(id);
                if (restoredTable != null) {
                    updateData(restoredTable);
                }
                filterData(this.filterText);

                // Long-press context menus are enabled for the list.
                activity.registerForContextMenu(adapterView);

                wrapper = createListContentView(topView, adapterView);

                // The vertical fading edge is turned off when the current view's controls contain
                // a header.
                if(getCurrentViewConfig().controlsContainHeader())
                {
                    adapterView.setVerticalFadingEdgeEnabled(false);
                }
            }
        }

        return wrapper;
    }

    /**
     * Every table adapter takes the screen's local search mode.
     */
    private DataTableAdapter createDataTableAdapter() {
        DataTableAdapter data = new DataTableAdapter();
        data.setLocalSearchMode(screenConfig.getLocalSearchMode());
        return data;
    }

    private ContentViewWrapper createListContentView(View topView, AdapterView adapterView) {
        return new AdapterContentView(topView, adapterView);
    }

    private ContentViewWrapper createImageContentView() {
        GraphImageView topView = new GraphImageView(activity, this);
        ImageContentViewWrapper wrapper = new ImageContentViewWrapper(topView);
        PyxisLog.d("Pyxis", String.format("Creating ImageContentViewWrapper: %s for ListGridView: %s", wrapper.toString(), this.toString()));
        return wrapper;
    }

    @Override
    public void onPostCreate() {
        super.onPostCreate();
        restoreMap(this.indexOfCurrentView());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!activity.isFinishing() && hasDynamicMaps()) {
            saveAllMaps();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasDynamicMaps() && PyxisMapActivity.isFinished()) {
            PyxisLog.d("Pyxis", "Resurrecting the MapActivity connection pool.");
            Intent intent = new Intent(activity, PyxisMapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startLocalActivity(MAP_ID, intent);
        }
        restoreMap(this.indexOfCurrentView());
    }

    @Override
    public boolean shouldRefreshOnResume() {
        return isRecentItemList || super.shouldRefreshOnResume();
    }

    public void clearDataTableAdapter() {
        // Precondition: dataTableAdapter is not null.
        dataTableAdapter.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public boolean hasDynamicMaps() {
        // True as soon as any content view is a dynamic PyxisMapView; static maps and placeholders
        // do not count.
        int size = contentViews.length;
        for (int i = 0; i < size; i++) {
            if (contentViews[i] instanceof PyxisMapView) {
                return true;
            }
        }
        return false;
    }

    public boolean isStaticMap(IContentView contentView) {
        return contentView instanceof StaticMapViewWrapper;
    }

    // Releases every dynamic map, keeping the state of the one currently showing
    public void saveAllMaps() {
        int size = contentViews.length;
        for (int i = 0; i < size; i++) {
            saveMap(i);
        }
    }

    /**
     * Only the map currently shown has its state captured; the others keep the state already in
     * mapStates. With okToCreateMap false, recreateContentView turns the slot into a placeholder,
     * and then the old map is disposed. Returns true for a released map or an existing
     * placeholder, and false for static maps and non-map views.
     */
    public boolean saveMap(int index) {
        ViewConfig config = getViewConfigAt(index);
        IContentView content = getContentViewAt(index);
        Enums.EExtendedDataMode dataMode = config.getTouchExtendedDataMode();
        boolean saved;
        if (dataMode.isMap() && content instanceof PyxisMapView) {
            PyxisLog.d("Pyxis", "Saving map at #" + index);
            PyxisMapView mapView = (PyxisMapView) content;
            if (content == getCurrentContentView()) {
                mapStates[index] = mapView.saveState();
            }
            this.okToCreateMap = false;
            recreateContentView(index);
            mapView.dispose();
            saved = true;
        } else {
            saved = dataMode.isMap() && !isStaticMap(content);
        }
        return saved;
    }

    /**
     * A placeholder is rebuilt with okToCreateMap true, which yields a PyxisMapView, and its
     * stored state is applied. An existing map only gets its state reapplied. Returns false for
     * static maps and non-map views.
     */
    public boolean restoreMap(int index) {
        ViewConfig config = getViewConfigAt(index);
        IContentView emptyView = getContentViewAt(index);
        Enums.EExtendedDataMode dataMode = config.getTouchExtendedDataMode();
        boolean restored;
        if (dataMode.isMap() && !(emptyView instanceof PyxisMapView) && !isStaticMap(emptyView)) {
            PyxisLog.d("Pyxis", "Recreating map at #" + index);
            this.okToCreateMap = true;
            recreateContentView(index);
            PyxisMapView mapView = (PyxisMapView)getContentViewAt(index);
            PyxisMapView.MapState mapState = mapStates[index];
            mapView.restoreState(mapState);
            restored = true;
        } else if (dataMode.isMap() && emptyView instanceof PyxisMapView) {
            PyxisLog.d("Pyxis", "Restoring the state of the map that already exists at #" + index);
            PyxisMapView mapView = (PyxisMapView) emptyView;
            PyxisMapView.MapState mapState = mapStates[index];
            mapView.restoreState(mapState);
            restored = true;
        } else {
            restored = false;
        }
        return restored;
    }

    /**
     * Uses the first screen menu with COMMAND_MORE. Without one there is no more button. Style IDs
     * greater than 10 are looked up, clicks call requestMore, and updateMore runs at the end so
     * wantsMore matches the new button.
     */
    private void setupMoreButton(ViewConfig viewConfig) {
        MenuConfig moreMenu = null;
        for (MenuConfig mc : screenConfig.getMenus()) {
            if (mc != null && mc.getCommandID() == Enums.EMenuCommand.COMMAND_MORE) {
                moreMenu = mc;
                break;
            }
        }

        if (moreMenu == null) {
            moreButton = null;
        } else {
            int moreStyleID = viewConfig.getMoreStyleID();
            StyleConfig style = null;
            if (moreStyleID > 10) {
                DBConfig dbConfig = DBConfig.getInstance();
                style = dbConfig.getStyleConfig(moreStyleID);
            }

            moreButton = new ButtonControl(activity, Enums.EMenuCommand.COMMAND_MORE);
            moreButton.setStyle(style);
            moreButton.setLabelString(moreMenu.getMenuAlias());
            moreButton.prepare(); // initialize the value view
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            moreButton.value.setLayoutParams(params); // override layout default
            moreButton.getButtonView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    requestMore();
                }
            });
        }
        updateMore();
    }

    /**
     * Height and row view reported by each row, keyed by row ID. measuredHeight is the running sum
     * of those heights. rowsHeightChanged tells onMeasure that a height changed since the host was
     * last resized.
     */
    private HashMap<Integer, Object[]> rowHeights = new HashMap<Integer, Object[]>();
    private int measuredHeight;
    private boolean rowsHeightChanged;
    private boolean useMeasuredHeight;

    @Override
    public void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);

        if (adapterView instanceof ExpandableListView) {
            rowsHeightChanged = true;
        }
        if (adapter != null) {
            adapter.onSizeChanged(w, h);
        }
    }

    @Override
    public void onDisplayChanged() {
        super.onDisplayChanged();
        if (adapter != null) {
            adapter.onDisplayChanged();
        }
    }

    @Override
    protected void rebuildTitle() {
        if (baseTitleText == null || baseTitleText.length() == 0) {
            setTitleText("");
        } else {
            StringBuilder sb = new StringBuilder(baseTitleText);
            DataTableAdapter tableAdapter = dataTableAdapter;
            if(tableAdapter != null && screenConfig != null && screenConfig.isShowRowCount()) {
                int rowCount = tableAdapter.getCount();
                if (getViewConfig(currentViewID) != null && getViewConfig(currentViewID).isGroupByFirstSort() && getHeaderView() != null) {
                    rowCount -= getHeaderView().getSize();
                }
                sb.append(" (").append(rowCount);
                if (tableAdapter.hasMaxCount()) {
                    sb.append("+");
                }
                sb.append(")");
            }
            if (screenConfig != null && screenConfig.isChildScreen()) {
                String nameColumn = screenConfig.getParentEntity().getNameColumn();
                String name = activity.getValueFromParent(nameColumn);
                if (name != null && name.length() > 0) {
                    appendScreenTitleSeparator(sb);
                    sb.append(name);
                }
            }
            setTitleText(sb.toString());
        }
    }


    // Gets the list title, returns true and sets the title on success.
    public boolean setListTitleOverride(IDataTableRow dataRow) {
        // Uses the first control of type TITLE. Its column's value in the given row becomes the
        // view's title. It returns false when there is no such control, the row is null or the
        // value is empty.
        ViewConfig viewConfig = getCurrentViewConfig();
        Control titleControlConfig = null;

        for (Control control: viewConfig.getControls()) {
            if (control.getType() == Enums.EControlType.TITLE) {
                titleControlConfig = control;
                break;
            }
        }

        if (titleControlConfig == null) { // no title control found
            return false;
        } else if (dataRow == null) { // null row passed in
            return false;
        } else {
            String value = dataRow.valueAtColumn(titleControlConfig.getControlName());

            if (value == null || value.length() < 1) { // null or empty-string
                return false;
            } else {
                setTitleOverriden(false);
                overrideTitleText(value, viewConfig.getID());
                return true;
            }
        }
    }

    // Sets the status text from the row's StatusText column, if the table has one
    public void setListStatusOverride(IDataTableRow dataRow) {

        // Tables without a StatusText column leave the status untouched. A null or empty value
        // clears it.
        if (dataRow != null && dataRow.getTable().getColumnNames().contains("StatusText")) {

            String value = dataRow.valueAtColumn("StatusText");

            if (value != null && value.length() > 0) {
                setStatus(value);
            } else {
               setStatus("");
            }
        }

    }

    @Override
    protected void onPrepareFinish() {
        super.onPrepareFinish();

        // Add the search bar if quick find is enabled (a find control on this screen)
        if (this.displayQuickFind() && activity.getScreenConfig().getScreenType() != Enums.EScreenType.GLOBAL_SEARCH_RESULT) {
            searchBar = new SearchBarView(activity, this, 0, false);
            Control ctrl = getFindField();
            if (ctrl != null) {
                searchBar.setHintText(ctrl.getLabel());
            }
            searchBar.setAllowsEmptySearch(true);
            searchBar.setPopup(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(searchBar, params);
        }
        Intent intent = activity.getIntent();

        if (this.preventRequest) {
            this.preventRequest = false;
        } else {
            IContentView contentView = getCurrentContentView();
            // The request step is skipped for graph content views, which get their image data
            // elsewhere.
            if ((host == null && !(contentView instanceof ContentViewWrapper)) || !((ContentViewWrapper) contentView).isGraphView()) {
                String query = intent.getStringExtra("QuickFindQuery");
                if (query != null) {
                    performQuickFind(query, true);
                } else if (host == null || (host.getParentDataView() != null && host.getParentDataView().getScreenConfig() != null && host.getParentDataView().getScreenConfig().getScreenType() != Enums.EScreenType.ADD)) {
                    requestData(false);
                }
            }

            // The header collection is added only when there is no selector tab bar and it
            // actually contains a header; otherwise it is dropped and the layout is rebuilt
            // without it.
            if (selectorView == null && headerView != null) {
                headerView.prepare();
                if (headerView.containsHeader()) {
                    addView(headerView);
                    headerView.scrollToVisibleView();
                } else {
                    headerView = null;
                    setUpLayout();
                }
            }
        }
    }

    public int getScrollState() {
        return mScrollState;
    }

    /**
     * For screen-host lists, a drilldown that comes from a selection waits DRILLDOWN_TIMER and
     * replaces any pending one. Example: three selections 100 ms apart run only the last item.
     * Clicks and other lists run the item at once.
     */
    public void drilldown(final IDataTableRow dataRow, boolean fromClick) {
        final BaseMenuItem item = activity.menuController.getDrilldownItem(screenConfig.getID(), dataRow, getCurrentViewConfig());
        if (item != null) {
            if (isListTargetingScreenhost()) {
                int targetScreenHostID = host.getControlConfig().getTargetScreenHostID();
                item.setTargetScreenHostID(targetScreenHostID);
                if (!fromClick) {
                    if (drilldownTimer != null) {
                        drilldownTimer.cancel();
                    }
                    drilldownTimer = new Timer();
                    drilldownTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, possibly after the
                            // view was disposed, so the disposed flag is checked first.
                            if (!isDisposed) {
                                item.run();
                            }
                        }
                    }, DRILLDOWN_TIMER);
                    return;
                }
            }
            item.run();
        }
    }

    @Override
    public void onDataResponseSuccess(MessageEnvelope envelope) {
        if (envelope != null) {
            DataServerRequest dsr = envelope.getDataServerRequest();
            if (dsr != null) {
                if (dsr.isForceRefresh()) {
                    if (dataTableAdapter != null) {
                        dataTableAdapter.clearAllItems();
                    }
                }
            }
        }
        super.onDataResponseSuccess(envelope);
        if (headerView != null) {
            headerView.updateData(envelope.getDataServerResponse().getParsedResponse());
        }
    }

    private AdapterView.OnItemSelectedListener expandedListItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            // The first selection at position 0 is skipped once, and every later selection scrolls
            // the host.
            if (position != 0 || ignoredFirst) {
                if (adapterView != null) {
                    // The host scrolls to the row's bottom edge in host coordinates: the row's
                    // bottom plus this view's top plus the list's top.
                    host.scrollView(view.getBottom() + getTop() + adapterView.getTop(), view.getHeight());
                } else {
                    PyxisLog.w("Pyxis", "A screenhost list item was selected while adapterView was null!");
                }
                ignoredFirst = true;
            }
            if (adapterView != null && isListTargetingScreenhost()) {
                if (adapterView instanceof ListView) {
                    ListGridView.this.adapter.setAddSelectorColor(false);
                    setSelectorColor(null);
                }
                ViewConfig viewConfig = getCurrentViewConfig();
                int offset = 0;
                // Grids that show a header row at position 0 shift the selection by one, so
                // position 3 maps to table item 2. Cover flow and exploding rows have no such row.
                if (!isCoverFlow(viewConfig) && viewConfig != null && viewConfig.showHeaderRow() && !viewConfig.getExtendedDataMode().isExplodingRows()) {
                    offset = 1;
                }
                drilldown(dataTableAdapter.getItem(position - offset), false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    /**
     * Same drilldown as expandedListItemSelectedListener but without scrolling the host.
     * updateData installs it on screen-host lists that have no selection listener yet.
     */
    private AdapterView.OnItemSelectedListener listGridItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (adapterView != null && isListTargetingScreenhost()) {
                if (adapterView instanceof ListView) {
                    ListGridView.this.adapter.setAddSelectorColor(false);
                    setSelectorColor(null);
                }
                ViewConfig viewConfig = getCurrentViewConfig();
                int offset = 0;
                if (!isCoverFlow(viewConfig) && viewConfig != null && viewConfig.showHeaderRow() && !viewConfig.getExtendedDataMode().isExplodingRows()) {
                    offset = 1;
                }
                drilldown(dataTableAdapter.getItem(position - offset), false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus() {
        EnumMap<Enums.EMenuCommand, BaseMenuItem> map = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(
                Enums.EMenuCommand.class);
        if (moreButton != null && dataTableAdapter != null && dataTableAdapter.wantsMore()) {
            BaseMenuItem more = new BaseMenuItem(Enums.EMenuCommand.COMMAND_MORE, moreButton.getBaseLabel(), activity, dataTableAdapter.getLastRow()) {
                @Override
                public void run() {
                    if(moreButton != null) {
                        View ic = moreButton.getButtonView();
                        if(ic != null) {
                            ic.performClick();
                        }
                    }
                }
            };
            map.put(Enums.EMenuCommand.COMMAND_MORE, more);
        }
        
        return map;
    }

    @Override
    public void requestData(boolean forceRefresh) {
        hideRefreshAfterSnapshot();
        IContentView contentView = getCurrentContentView();
        requestData(forceRefresh, null, contentView instanceof ContentViewWrapper ? ((ContentViewWrapper)contentView).isGraphView() : false );

    }

    @Override
    public void requestData(boolean forceRefresh, HashMap<String, String> extras, boolean isImage) {
        this.hideRefreshAfterSnapshot();
        if (isRecentItemList) {
            DataTable data = RecentItemController.getInstance().getData(new ScreenAndView(screenConfig.getID(), getCurrentViewID()));
            updateData(data);
        }
        else {
            IContentView contentView = getCurrentContentView();
            if(contentView instanceof ContentViewWrapper) {
                ContentViewWrapper viewWrapper = ((ContentViewWrapper)getCurrentContentView());
                if(!viewWrapper.isDataRequested() || forceRefresh) {
                    viewWrapper.setDataRequested(isImage);
                    super.requestData(forceRefresh, extras, isImage);
                }
            } else {
                super.requestData(forceRefresh, extras, isImage);
            }
        }
    }


    /**
     * Reports of height 0 and lists that are not expanded are ignored. Example: row 7 first
     * reported 40 and now reports 55, so measuredHeight grows by 15. The parent's layout rules are
     * then marked changed and the list relays out.
     */
    public void setMeasuredHeight(int id, int height, ListExplodingRowView row) {
        if (height != 0 && isExpandedList()) {
            int oldHeight = 0;
            if (rowHeights.containsKey(id)) {
                oldHeight = (Integer)rowHeights.get(id)[HEIGHT];
            }
            measuredHeight += (height - oldHeight);
            rowHeights.put(id, new Object[] {height, row});
            host.getParentDataView().setRulesChanged(true);
            adapterView.requestLayout();
        }
    }

    public boolean isExpandedList() {
        return host != null && shouldExpand && adapterView instanceof ExpandableListView;
    }

    public boolean isCoverFlow(ViewConfig viewConfig) {
        // A view short name of "_COVERFLOW", in any case, also counts as cover flow.
        return viewConfig != null && (viewConfig.getExtendedDataMode() == Enums.EExtendedDataMode.COVER_FLOW || "_COVERFLOW".equalsIgnoreCase(viewConfig.getShortName()));
    }

    private boolean isListTargetingScreenhostInitialized = false;
    private boolean isListTargetingScreenhost = false;

    /**
     * Worked out once from the drilldown item of the first row, and cached from then on. An empty
     * or missing table returns false without caching, so the check runs again once rows arrive. As
     * a side effect, the item gets the host's target screen host ID.
     */
    public boolean isListTargetingScreenhost() {
        // Determined once, from the drilldown target of the first row.
        if (dataTableAdapter == null || dataTableAdapter.getCount() == 0) {
            return false;
        }
        if (isListTargetingScreenhostInitialized) {
            return isListTargetingScreenhost;
        }
        if (host != null) {
            BaseMenuItem item = activity.menuController.getDrilldownItem(screenConfig.getID(), dataTableAdapter.getItem(0), getCurrentViewConfig());
            if (item instanceof NavigationMenuItem) {
                item.setTargetScreenHostID(host.getControlConfig().getTargetScreenHostID());
                isListTargetingScreenhost = ((NavigationMenuItem)item).isTargetingScreenHost();
                isListTargetingScreenhostInitialized = true;
                return isListTargetingScreenhost;
            }
        }
        isListTargetingScreenhost = false;
        isListTargetingScreenhostInitialized = true;
        return isListTargetingScreenhost;
    }

    private boolean performDrillDown = false;

    public void setRowHeightChanged() {
        rowsHeightChanged = true;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = super.onBackPressed();
        if (result && isSearching()) {
            searchBar.stopSearch();
            result = false;
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        boolean searchDisplayed = super.onSearchRequested();
        if (searchDisplayed && searchBar != null && searchBar.isSearching()) {
            searchBar.stopSearch();
        }
        return searchDisplayed;
    }

    public void startSearch() {
        if (searchBar != null) {
            searchBar.startSearch();
        }
    }

    public boolean isSearching() {
        return searchBar != null ? searchBar.isSearching() : false;
    }

    public void stopSearch() {
        if (searchBar != null) {
            searchBar.stopSearch();
        }
    }

    @Override
    public void onTextChanged(String text) {
        // The disposed check runs under the view's lock, so typing after teardown never reaches
        // the adapter.
        synchronized (this) {
            if (isDisposed) {
                PyxisLog.d("Pyxis", getScreenName() + " is disposed.  Ignoring user quick search input.");
                return;
            }
        }
        filterData(text);
    }



    // List that can grow to the full height of its rows inside a screen host.
    public class ExpandableListView extends ListView {
        private static final int INVALID = -1;
        protected final Screen screenConfig;
        /**
         * Calls setDataChanged whenever the adapter's data changes, which forces onMeasure to work
         * out the height again.
         */
        protected final DataSetObserver observer;
        protected boolean dataChanged = false;
        private boolean dataChangedOnce;
        private boolean isEmptyResult = false;
        /**
         * Last total height written to the host's inner layout, read by onViewSelectionChanged;
         * INVALID until the first expanded measure.
         */
        private int screenHostHeight = INVALID;
        private int statusViewLastVisibility = View.GONE;
        private boolean requestedDisallowIntercept = false;
        private int startTouchY = INVALID;
        private int startTouchX = INVALID;
        private boolean hasMeasured = false;
        private float startTouchConcurrentY = -1;
        private long startTouchConcurrentTime = -1;

        private int scrollingDirection = SCROLLING_INVALID;
        private ListGridView parentListGridView;
        private View rowAtHeaderEdge = null;
        /**
         * Top of the last header-edge row seen in a drag. resetScrollingStateValues puts it back
         * to this start value, so the first comparison after a reset normally sees a change.
         */
        private int lastHeaderRowTop = 10000;
        private ListHeaderViewCollection concurrentScroller;
        private int alreadyScrolled;
        private int scrollByDelta;
        private boolean tryToReOrderHeader;


        public int getScreenHostHeight() {
            return screenHostHeight;
        }

        public void setEmptyResult() {
            isEmptyResult = true;
        }

        public ExpandableListView(Context context, Screen screenConfig) {
            super(context);

            this.screenConfig = screenConfig;

            observer = new DataSetObserver() {

                @Override
                public void onChanged() {
                    setDataChanged();
                }

            };
            setOnScrollListener(new ListScrollManager());
            setParentListGridView(ListGridView.this);

        }

        @Override
        protected int computeVerticalScrollOffset() {
            int offset = super.computeVerticalScrollOffset();
            if (headerView != null && headerView.containsHeader()) {
                int scrollRange = computeVerticalScrollRange();
                int scrollExtent = computeVerticalScrollExtent();
                if (scrollExtent != 0) {
                    double percentageHeightTakes = (double)headerView.getHeight() / (double)scrollExtent;
                    int scrollRangeToBeBelowHeader = (int)((double)scrollRange * percentageHeightTakes);
                    offset = offset + scrollRangeToBeBelowHeader;
                }
            }

            return offset;
        }

        /**
         * Unregisters from both the attached adapter and the outer adapter field. Android's
         * DataSetObservable throws IllegalStateException for an observer it does not hold, so
         * those exceptions are swallowed.
         */
        public synchronized void dispose() {
            ListAdapter parentAdapter = getAdapter();
            if (parentAdapter != null) {
                try {  // Fail if already stopped listening
                    parentAdapter.unregisterDataSetObserver(this.observer);
                }
                catch (Exception ex) {
                    // Ignore
                }
            }
            try {  // Fail if never started listening
                if (adapter != null) {
                    adapter.unregisterDataSetObserver(this.observer);
                }
            }
            catch (Exception ex) {
                // Ignore
            }
        }

        public Screen getScreenConfig() {
            return screenConfig;
        }

        /**
         * Clears the row-height cache and its sum so the next onMeasure measures from scratch.
         */
        public void setDataChanged() {
            measuredHeight = 0;
            rowsHeightChanged = false;
            rowHeights.clear();
            dataChanged = true;
        }

        public void clearUIData() {

        }

        public void setParentListGridView(ListGridView parentListGridView) {
            this.parentListGridView = parentListGridView;
        }

        public ListGridView getParentListGridView() {
            return parentListGridView;
        }

        /**
         * Moves the observer from the old adapter to the new one before the list takes the
         * adapter. Setting the same adapter again leaves the registration alone.
         */
        @Override
        public void setAdapter(ListAdapter adapter) {
            ListAdapter mAdapter = getAdapter();
            if (adapter != mAdapter) {
                if (mAdapter != null) {
                    try {
                        mAdapter.unregisterDataSetObserver(this.observer);
                    }
                    catch (Exception ex) {
                        // Ignore
                    }
                }
                if (adapter != null) {
                    adapter.registerDataSetObserver(this.observer);
                }
            }
            super.setAdapter(adapter);
        }

        @Override
        public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            boolean layoutRequested = isLayoutRequested();
            if (layoutRequested && ListGridView.this.isListBuilder()) {
                return false;
            } else {
                return super.requestFocus(direction, previouslyFocusedRect);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!isExpandedList()) {
                // In a host, a list that is not expanded asks its parents not to intercept from
                // the down event on. ListBuilderView tracks raw screen Y instead of local Y.
                if (host != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
                    requestedDisallowIntercept = true;
                    if (ListGridView.this instanceof ListBuilderView) {
                        startTouchY = (int) ev.getRawY();
                    }
                    else {
                        startTouchY = (int)ev.getY();
                    }
                    startTouchX = (int)ev.getX();
                    requestDisallowInterceptTouchEvent(true);
                }
            }
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                resetScrollingStateValues();
            }

            if (hasStickyHeadersEnabled()) {
                if (headerView != null && !(adapter instanceof ListGridViewAdapter) && (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN)) {
                    // The first event only records its Y. Later events set the direction. Example:
                    // the previous Y was 300 and the new Y is 280, so the delta of 20 means
                    // SCROLLING_UP.
                    if (scrollingDirection == SCROLLING_INVALID && startTouchConcurrentY == -1f) {
                        startTouchConcurrentY = ev.getY();
                        startTouchConcurrentTime = ev.getDownTime();
                        touchHandlingHeaderScroll = true;
                    }
                    else {
                        float deltaDirection = startTouchConcurrentY - ev.getY();
                        if (deltaDirection > 0) {
                            scrollingDirection = SCROLLING_UP;
                            concurrentScroller = headerView;
                            startTouchConcurrentY = ev.getY();
                        }
                        else if (deltaDirection < 0) {
                            scrollingDirection = SCROLLING_DOWN;
                            concurrentScroller = headerView;
                            startTouchConcurrentY = ev.getY();
                        }
                    }
                    rowAtHeaderEdge = getFirstVisibleHeaderRow();
                    // deltaTime is only used in the log line below.
                    int deltaTime = (int)(startTouchConcurrentTime - ev.getDownTime());
                    if (rowAtHeaderEdge != null) {
                        // If the edge row has not moved, the header is not scrolled for this
                        // event.
                        if (lastHeaderRowTop == rowAtHeaderEdge.getTop()) {
                            scrollByDelta = 0;
                        }
                        else {
                            lastHeaderRowTop = rowAtHeaderEdge.getTop();
                            int[] rowAtHeaderAbsolutePos = new int[2];
                            rowAtHeaderEdge.getLocationOnScreen(rowAtHeaderAbsolutePos);
                            int[] headerAbsolutePos = new int[2];
                            headerView.getLocationOnScreen(headerAbsolutePos);
                            int rowAtHeaderEdgeAbsTop = Utilities.getViewAbsoluteTop(rowAtHeaderEdge);
                            int headerAbsTop = Utilities.getViewAbsoluteTop(headerView);
                            int headerAbsBottom = Utilities.getViewAbsoluteBottom(headerView);

                            PyxisLog.d("PyxisHeader", "FirstVisibleHeaderRow absolute Top" + String.valueOf(rowAtHeaderEdgeAbsTop));
                            PyxisLog.d("PyxisHeader", "HeaderView absolute Top/Bottom " + String.valueOf(headerAbsTop) + "," + String.valueOf(headerAbsBottom));

                            // Example for the upward case: the header spans 100–160 on screen, the
                            // edge row's top is at 150 and alreadyScrolled is 0. That gives
                            // scrollByDelta = -10, so the header scrolls by 10.
                            if (scrollingDirection == SCROLLING_UP && rowAtHeaderEdgeAbsTop <= headerAbsBottom && rowAtHeaderEdgeAbsTop > headerAbsTop) {
                                // We have a row slipping under the header on the way up.
                                // Take it and track how far we've scrolled so we can stop at just the right point.
                                scrollByDelta = (rowAtHeaderEdgeAbsTop - headerAbsBottom) - alreadyScrolled;
                                tryToReOrderHeader = true;
                            }
                            else if (scrollingDirection == SCROLLING_UP && rowAtHeaderEdgeAbsTop <= headerAbsTop && ((ListExplodingRowView)rowAtHeaderEdge).position != 0) {
                                // We have scrolled PAST the slip-under of the header on the way up but are still scrolling up.
                                // Don't scroll.
                                resetScrollingStateValues();
                                if (tryToReOrderHeader) {
                                    headerView.scrollToBottomView(false);
                                    tryToReOrderHeader = false;
                                }
                            }
                            else if (scrollingDirection == SCROLLING_DOWN && rowAtHeaderEdgeAbsTop >= headerAbsTop && rowAtHeaderEdgeAbsTop < headerAbsBottom) {
                                // We have a row slipping under the header on the way down.
                                // Take it and track how far we've scrolled so we can stop at just the right point.
                                scrollByDelta = (rowAtHeaderEdgeAbsTop - headerAbsTop) - alreadyScrolled;
                                tryToReOrderHeader = true;
                            }
                            else if (scrollingDirection == SCROLLING_DOWN && rowAtHeaderEdgeAbsTop >= headerAbsBottom) {
                                // We have scrolled PAST the slip-under of the header on the way down but are still scrolling down.
                                // Don't scroll.
                                resetScrollingStateValues();
                                if (tryToReOrderHeader) {
                                    headerView.scrollToTopView(false);
                                    tryToReOrderHeader = false;
                                }
                            }
                        }
                    }
                    else {
                        resetScrollingStateValues();
                    }

                    // The header scrolls opposite to the delta, and alreadyScrolled keeps a
                    // running total so later deltas only add what is left.
                    if (concurrentScroller != null) {
                        startTouchConcurrentY = ev.getY();
                        startTouchConcurrentTime = ev.getDownTime();

                        concurrentScroller.scrollBy(0, scrollByDelta*-1);
                        PyxisLog.d("PyxisHeader", "Scrolling by a factor of " + String.valueOf(scrollByDelta) + " pixes over " + String.valueOf(deltaTime) + " ms.");

                        alreadyScrolled += scrollByDelta;
                    }
                    else {
                        rowAtHeaderEdge = null;
                    }
                }
            }

            // An up or cancel event ends header handling, so onScroll can adjust the header again.
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                touchHandlingHeaderScroll = false;
            }


            // The gesture goes back to the parent only after the finger moves more than the touch
            // slop. Example: with a slop of 16, a start of 400 and a current Y of 380, the move
            // counts as a drag toward the bottom of the list.
            if (requestedDisallowIntercept && ev.getAction() == MotionEvent.ACTION_MOVE && startTouchY != INVALID && startTouchX != INVALID) {
                int currentTouchY;
                if (ListGridView.this instanceof ListBuilderView) {
                    currentTouchY = (int) ev.getRawY();
                } else {
                    currentTouchY = (int)ev.getY();
                }
                int currentTouchX = (int)ev.getX();
                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                int touchSlop = configuration.getScaledTouchSlop();

                // if scrolling down and we are at the bottom of the list
                if (startTouchY - touchSlop > currentTouchY) {
                    // The list is at its bottom when the last item is showing and the last child
                    // either does not exist or ends exactly at the list's height.
                    if (getLastVisiblePosition() == getCount() - 1) {
                        View lastRow = getChildAt(getChildCount() - 1);
                        if (lastRow == null || lastRow.getBottom() == getHeight()) {
                            requestedDisallowIntercept = false;
                            startTouchY = INVALID;
                            startTouchX = INVALID;
                            requestDisallowInterceptTouchEvent(false);
                            activity.setRoutedTouchHandlerView(null);
                            return false;
                        }
                    }
                // if scrolling up and we are at the top of the list
                } else if (startTouchY + touchSlop < currentTouchY) {
                    // The list is at its top when position 0 is showing and the first child either
                    // does not exist or starts at 0.
                    if (getFirstVisiblePosition() == 0) {
                        View firstRow = getChildAt(0);
                        if (firstRow == null || firstRow.getTop() == 0) {
                            requestedDisallowIntercept = false;
                            startTouchY = INVALID;
                            startTouchX = INVALID;
                            requestDisallowInterceptTouchEvent(false);
                            activity.setRoutedTouchHandlerView(null);
                            return false;
                        }
                    }
                } // if scrolling left/right
                else if (startTouchX - touchSlop > currentTouchX || startTouchX + touchSlop < currentTouchX) {
                    requestedDisallowIntercept = false;
                    startTouchY = INVALID;
                    startTouchX = INVALID;
                    requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }

            return super.onTouchEvent(ev);
        }

        /**
         * Resets every per-drag header value, including the lastHeaderRowTop start value.
         */
        private void resetScrollingStateValues() {
            concurrentScroller = null;
            scrollingDirection = SCROLLING_INVALID;
            startTouchConcurrentTime = -1;
            touchHandlingHeaderScroll = false;
            rowAtHeaderEdge = null;
            startTouchConcurrentY = -1;
            alreadyScrolled = 0;
            scrollByDelta = 0;
            lastHeaderRowTop = 10000;
        }


        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if(!isExpandedList()) {
                super.onSizeChanged(w, h, oldw, oldh);
            }
        }


        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (isDisposed) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if(isExpandedList()) {
                if (dataChanged) {
                    // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec, so
                    // with AT_MOST the list reports the full height of its rows.
                    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                    super.onMeasure(widthMeasureSpec, expandSpec);

                    int newHeight = getMeasuredHeight();

                    // The host height adds every visible extra view: snapshot notice, status,
                    // dummy title, header collection and selector tabs.
                    if(snapshotNotificationView != null && snapshotNotificationView.getVisibility() == View.VISIBLE) {
                        snapshotNotificationView.measure(widthMeasureSpec, expandSpec);
                        newHeight += snapshotNotificationView.getMeasuredHeight();
                    }

                    if(statusView != null && statusView.getVisibility() == View.VISIBLE) {
                        statusView.measure(widthMeasureSpec, expandSpec);
                        newHeight += statusView.getMeasuredHeight();
                    }
                    if(dummyTitleView != null) {
                        dummyTitleView.measure(widthMeasureSpec, expandSpec);
                        newHeight += dummyTitleView.getMeasuredHeight();
                    }
                    if(headerView != null) {
                        newHeight += headerView.getMeasuredHeight();
                    }

                    if (selectorView != null) {
                        newHeight += selectorView.getTabHeight();
                    }

                    ViewGroup.LayoutParams params = host.getInnerLayout().getLayoutParams();

                    screenHostHeight = newHeight;
                    params.height = newHeight;

                    // A fill-parent host gets the wider of the list's and this view's measured
                    // widths, but it is left alone while this view's width is 0.
                    if (params.width == ViewGroup.LayoutParams.FILL_PARENT) {
                        int listGridViewWidth = ListGridView.this.getMeasuredWidth();
                        int listViewWidth = getMeasuredWidth();
                        if (listViewWidth < listGridViewWidth) {
                            params.width = listGridViewWidth;
                        } else if (listGridViewWidth != 0) {
                            params.width = listViewWidth;
                        }
                    }

                    host.getInnerLayout().setLayoutParams(params);
                    dataChanged = false;
                    // dataChangedOnce lets later passes resize from the summed row heights.
                    dataChangedOnce = true;
                } else {
                    ViewGroup.LayoutParams params = host.getInnerLayout().getLayoutParams();
                    boolean widthSet = false;
                    int width = 0;
                    // A list-grid adapter wider than the activity sets the width. Otherwise this
                    // view's measured width is used, or the spec size when the spec is not
                    // UNSPECIFIED.
                    if (adapter != null && getCurrentViewConfig().getTouchExtendedDataMode().isListGrid()) {
                        int adapterWidth = adapter.getTotalWidth();
                        if (adapterWidth > activity.getWidth()) {
                            width = adapterWidth;
                            widthSet = true;
                        }
                    }

                    if (!widthSet) {
                        int listGridViewWidth = ListGridView.this.getMeasuredWidth();
                        if (listGridViewWidth != 0 && listGridViewWidth != params.width) {
                            width = listGridViewWidth;
                        } else {
                            final int mode = MeasureSpec.getMode(widthMeasureSpec);
                            if (mode == MeasureSpec.UNSPECIFIED) {
                                width = getMeasuredWidth();
                            } else {
                                width = MeasureSpec.getSize(widthMeasureSpec);
                            }
                        }
                    }

                    // determine if we have all of the row heights.
                    boolean allRowsHaveReportedHeight = adapter.getCount() == rowHeights.size() && adapter.getCount() != 0;
                    // did the status view just become visible?
                    boolean statusViewJustBecameVisibile = statusView.getVisibility()==View.VISIBLE && statusViewLastVisibility==View.GONE;

                    // Resizes only after at least one data change or when the status view has just
                    // appeared, and only once every row has reported a height since a change, or
                    // when the result was empty. Example: 10 rows with 10 cached heights and
                    // rowsHeightChanged set.
                    if ((dataChangedOnce || statusViewJustBecameVisibile)&& ((allRowsHaveReportedHeight && rowsHeightChanged) || isEmptyResult)) {
                        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                        int oldHeight = params.height;
                        int newHeight = 0;
                        if(statusView != null && statusView.getVisibility() == View.VISIBLE) {
                            statusView.measure(widthMeasureSpec, expandSpec);
                            newHeight += statusView.getMeasuredHeight();
                        }
                        if(titleView != null) {
                            titleView.measure(widthMeasureSpec, expandSpec);
                            newHeight += titleView.getMeasuredHeight();
                        }
                        if (selectorView != null) {
                            newHeight += selectorView.getTabHeight();
                        }
                        if (headerView != null) {
                            newHeight += headerView.getMeasuredHeight();
                        }
                        View columnHeaderView = adapter.getColumnHeaderView();
                        if (columnHeaderView != null) {
                            newHeight += columnHeaderView.getMeasuredHeight();
                        }
                        // The list height is the sum of row heights plus one per gap between rows.
                        // Example: 5 rows summing to 400 give 404; with a 30-pixel status view and
                        // a 50-pixel title, the host height is 484.
                        int totalHeight = measuredHeight + adapter.getCount() - 1;
                        screenHostHeight = totalHeight + newHeight;
                        // Basic header height is added to the list's own height after the host
                        // height has already been computed.
                        if (hasBasicHeadersEnabled()) {
                            totalHeight += headerView.getMeasuredHeight();
                        }
                        params.height = screenHostHeight;
                        rowsHeightChanged = false;
                        // The host's layout params and the parent's rules are updated only when
                        // the height actually changed.
                        if (oldHeight != params.height) {
                            host.getInnerLayout().setLayoutParams(params);
                            host.getParentDataView().setRulesChanged(true);
                        }
                        setMeasuredDimension(width, totalHeight);
                        isEmptyResult = false;
                    } else {
                        setMeasuredDimension(width, getMeasuredHeight());
                    }
                }
            } else {
                // Wide grids get their full adapter width. After the first measure, host lists
                // with exploding rows cap their height at the selector frame's maximum minus the
                // title, or at the list's own measured height.
                boolean setListWidth = false;
                int width = 0;
                if (adapter != null && getCurrentViewConfig().getTouchExtendedDataMode().isListGrid()) {
                    width = adapter.getTotalWidth();
                    if (width > activity.getWidth()) {
                        setMeasuredDimension(width, getMeasuredHeight());
                        setListWidth = true;
                    }
                }
                if (hasMeasured && host != null && adapter instanceof ExplodingListViewAdapter) {
                    int height = host.getInnerLayout().getMeasuredHeight();
                    if (selectorView != null) {
                        if (height > selectorView.getMaximumFrameHeight()) {
                            height = selectorView.getMaximumFrameHeight();
                            if (titleView != null) {
                                height -= titleView.getMeasuredHeight();
                            }
                        }
                    } else {
                        if (height > adapterView.getMeasuredHeight()) {
                            height = adapterView.getMeasuredHeight();
                        }
                    }
                    if (setListWidth) {
                        setMeasuredDimension(width, height);
                    } else {
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    hasMeasured = true;
                }

                if (setListWidth) {
                    setMeasuredDimension(width, getMeasuredHeight());
                }

            }

            // Recorded so the next pass can tell whether the status view has just become visible.
            if(statusView != null) {
                statusViewLastVisibility = statusView.getVisibility();
            }
        }

    }

    private View lastView;
    private Drawable lastViewBackgroundDrawable;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView)view;
        String selection = (String)listView.getSelectedItem();
        performQuickFind(selection, true);
    }

    /**
     * Gives the previous row back its original background. A null row just clears the highlight,
     * and tapping the same row again changes nothing.
     */
    public void setSelectorColor(View row) {

        if (row == null || row != lastView) {

            // Change the previous one back
            if (lastView != null) {
                lastView.setBackgroundDrawable(lastViewBackgroundDrawable);
            }

            if (row != null) {
                lastViewBackgroundDrawable = row.getBackground();
                row.setBackgroundDrawable(selectorBackgroundDrawable);
                lastView = row;
            } else {
                lastView = null;
            }
        }
    }

    @Override
    public boolean displayQuickFind() {
        // List builders never show quick find.
        return !isListBuilder() && super.displayQuickFind();
    }

    public View getRowAtHeaderEdge() {
        return getRowAtHeaderEdge(SCROLLING_INVALID);
    }

    /**
     * Going up, it returns the first child that does not cross the header's top edge. Otherwise it
     * skips children wholly above or wholly below the header's bottom edge. Example: with the
     * header bottom at 160, a row spanning 100–150 is skipped and a row spanning 150–210 is
     * returned. Returns null when there is no list or no header.
     */
    public View getRowAtHeaderEdge(int scrollingDirection) {
        View returnValue = null;
        if (getAdapterView() != null && headerView != null) {
            int bottomEdge = Utilities.getViewAbsoluteBottom(headerView);
            int topEdge = Utilities.getViewAbsoluteTop(headerView);
            View current;
            int ii = 0;
            if (scrollingDirection == SCROLLING_UP) {
                while((current = getAdapterView().getChildAt(ii)) != null) {
                    ++ii;
                    if (Utilities.getViewAbsoluteTop(current) < topEdge && Utilities.getViewAbsoluteBottom(current) > topEdge) {
                        continue;
                    }
                    else {
                        returnValue = current;
                        break;
                    }
                }
            }
            else {
                while((current = getAdapterView().getChildAt(ii)) != null) {
                    ++ii;
                    if ((Utilities.getViewAbsoluteTop(current) <= bottomEdge && Utilities.getViewAbsoluteBottom(current) < bottomEdge) || (Utilities.getViewAbsoluteTop(current) > bottomEdge && Utilities.getViewAbsoluteBottom(current) >= bottomEdge)) {
                        continue;
                    }
                    else {
                        returnValue = current;
                        break;
                    }
                }
            }

        }
        return returnValue;
    }

    /**
     * Returns the first child that is either a header pane or not an exploding row, and null when
     * none qualifies.
     */
    public View getFirstVisibleHeaderRow() {
        View returnValue = null;
        if (getAdapterView() != null && headerView != null) {
            int ii = 0;
            View current;
            while((current = getAdapterView().getChildAt(ii)) != null) {
                ++ii;
                if (!(current instanceof ListExplodingRowView) || ((ListExplodingRowView)current).paneTypeToUse == Enums.EPane.HEADER) {
                    returnValue = current;
                    break;
                }
            }
        }
        return returnValue;
    }

    public boolean isListBuilder() {
        return host instanceof ListBuilderControl;
    }

    public AdapterView getAdapterView() {
        return adapterView;
    }

    public DataTableAdapter getDataTableAdapter() {
        return dataTableAdapter;
    }

    @Override
    public void clearUIData(boolean setInitialContentFlags) {
        clearDataTableAdapter();
        super.clearUIData(setInitialContentFlags);
    }

    /**
     * Returns 0 when no table adapter is attached.
     */
    public int getRowCount() {
        return dataTableAdapter != null ? dataTableAdapter.getCount() : 0;
    }

    public void removeDeletableBooleanAt(int position) {
        rowDeletable.remove(position);
    }

    @Override
    public View getFocusChild() {
        return adapterView;
    }

    public boolean getUseMeasuredHeight() {
        return useMeasuredHeight;
    }

    public void setUseMeasuredHeight(boolean b) {
        this.useMeasuredHeight = b;
    }

    protected ArrayList<Boolean> rowDeletable;

}
