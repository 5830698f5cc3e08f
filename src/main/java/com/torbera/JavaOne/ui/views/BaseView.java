package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.GPS.InstantGPSListener;
import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataResponse;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerRequest;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.IDataSyncCommunicable;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.localobjects.RecentItemController;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.ImageResource;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FindActivity;
import com.torbera.JavaOne.ui.activity.IMenuDonor;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.ListBuilderControl;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The main framework for screens is BaseView.
 * 
 * BaseView lays out the title, content, status and other child views of a
 * screen and handles the data requests for its views.
 */
public abstract class BaseView
	extends RelativeLayout
	implements IDataSyncCommunicable, IMenuDonor, IFindResultsView {

/* *********************************************************************
 * **************************** Locals *********************************
 * ********************************************************************
 */
	/**
	 * Shared transparent default style.
	 */
	private static StyleConfig transparentSingletonstyle;

	/**
	 * This is the host for the view. If there is no host, </b>null</b> is used.
	 */
	protected final ScreenHostControl host;

	/**
	 * Activity for the view
	 */
	protected final BaseActivity activity;

	/**
	 * Screen configuration data for the view.
	 */
	protected final Screen screenConfig;

	/**
	 * An array of view configurations, taken from the screen.
	 */
	protected final ViewConfig[] views;

	/**
	 * An array of IContentView implementors, generated from the corresponding
	 * array of view configurations.
	 */
	protected final IContentView[] contentViews;

	/**
	 * This keeps track of the gps state.
	 * 
	 * @see GPSState
	 */
	protected final GPSState[] viewGpsState;

	/**
	 * An array of data tables generated from previous content views.
	 * 
	 * This is used for maintaining the state of the screen after life events.
	 */
	protected final DataTable[] restoredTables;

	/**
	 * The response view id last received for each view.
	 */
	protected final int[] responseViewIds;

	/**
	 * Profiler for the data updates.
	 */
	protected Profiler myProfiler;

	/**
	 * Indicator for screen measuring.
	 */
	protected boolean measureComplete;

	/**
	 * Indicator for orientation change.
	 */
	protected boolean displayChanged;

	/**
	 * Snapshot notification
	 */
	protected BaseViewChildRelativeLayout snapshotNotificationView;
	/**
	 * Children of the snapshot notification; created in addRefreshAfterSnapshotView and nulled in
	 * dispose.
	 */
	protected StyledTextView snapshotNotificationText;
	protected ImageButton snapshotNotificationRefreshButton;
	protected ImageButton snapshotNotificationCancelButton;

	/**
	 * The id of the currently selected view.
	 */
	protected int currentViewID;

	/**
	 * The current title style for the view.
	 */
	protected StyleConfig titleStyle;

	/**
	 * The current screen style for the view.
	 */
	protected StyleConfig screenStyle;

	/**
	 * The current status style; applyStatusStyle does nothing while it is null.
	 */
	protected StyleConfig statusStyle;

	/**
	 * The current snapshot notification style for the view.
	 */
	protected StyleConfig snapshotNotificationStyle;

	/**
	 * The base, unchanged text for the title.
	 */
	protected String baseTitleText;

	/**
	 * The search bar.
	 */
	protected SearchBarView searchBar;

	/**
	 * The global search bar.
	 */
	protected SearchBarView globalSearchBar;

	/**
	 * The parent object for the global search bar.
	 */
	protected GlobalSearchParent globalSearchParent;

	/**
	 * An adapter used for searching and viewing results.
	 */
	protected ArrayAdapter<NameValuePair> globalSearchAdapter;

	/**
	 * Quick find value entered by the user.
	 */
	protected String quickFindQuery;

	/**
	 * Set when a quick find forces a refresh of the data.
	 */
	protected boolean performFilterQuickFindAfterDataRequest = false;

	/**
	 * The id of the global search control.
	 */
	public final static int GLOBAL_SEARCH_ID = 2;

	/**
	 * The wordmark image view.
	 */
	protected BaseViewChildImageView wmImageView;

	/**
	 * The ids of the child views of the base view.
	 * 
	 * @see #setUpLayout()
	 * @see #generateLayoutParamsForChildView(ViewOrderItem, int, int, int, int,
	 *      int) setUpLayout generateLayoutParams
	 */
	public final static int BANNER_ID = 1, WORDMARK_ID = 3, CONTENT_ID = 4,
		ABOUT_ID = 5, PINNED_ID = 6, STATUS_ID = 7, VIEW_BELOW_ABOUT_ID = 8,
		ADVERTISEMENT_ID = 9, SNAPSHOT_NOTIFICATION_ID = 10;

	/**
	 * All ids used in the header view. These id values are generated based on
	 * the screen id. If you have any interminglings of identical ids, all bets
	 * are off.
	 */
	protected int headerViewID = -1, titleViewID = -1, dummyTitleViewID = -1,
		titleLabelID = -1, titleButtonID = -1, titleImgID = -1,
		titleTextID = -1;

	/**
	 * The main header view.
	 */
	protected ListHeaderViewCollection headerView;

	/**
	 * The view used to select a different sub view within a screen.
	 */
	protected ISelectorView selectorView;

	/**
	 * The main title for the view.
	 */
	protected RelativeLayout titleLabel;

	/**
	 * The title view, holding all of the title controls.
	 */
	protected BaseViewChildRelativeLayout titleView;
	
	/**
	 * Title view used in place of the title view for screen hosts.
	 */
	public DummyRelativeLayout dummyTitleView;
	
	/**
	 * The background image for the title.
	 */
	protected ImageView titleBannerImageView;
	
	/**
	 * The actual text itself.
	 */
	protected StyledTextView titleText;

	/**
	 * Holds the status view (which is displayed at the bottom by default), 
	 * status text, and progress bar.
	 */
	protected BaseViewChildRelativeLayout statusView;

	/**
	 * This view is displayed at the bottom of a screen. It displays status
	 * info, see {@link #setStatusText(String)}.
	 */
	protected StyledTextView statusText;
	
	/**
	 * The progress bar, shown only when performing long tasks.
	 */
	protected ProgressBar progressBar;

	/**
	 * The banner view, held at the top of the screen.
	 */
	protected BaseViewChildImageView bannerImageView;

	/**
	 * The about image shown at the bottom of the screen (default).
	 */
	protected BaseViewChildImageView aboutImageView;

	/**
	 * View pinned to the bottom of the content.
	 */
	protected View pinnedBottomView;

	/**
	 * Special text area to display copyright info, below aboutImageView.
	 */
	protected View viewBelowAboutImage;

	/**
	 * Special view for advertisements
	 */
	protected BaseViewChildLinearLayout advertisementView;

	/**
	 * Holds the child views of the base view in layout order. Used in the
	 * layout of child views.
	 * 
	 * @see #setUpLayout()
	 */
	protected final ViewOrderItem[] orderedViewArray;

	/**
	 * The view used for auto suggest results.
	 */
	protected ListView autoSuggestList;

	/**
	 * The find parameters for this screen, including the selected find query
	 * and the view to use to run the query.
	 */
	protected HashMap<String, String> findParams;

	/**
	 * Each view has an associated boolean value indicating if a find has been
	 * run and results returned. This array is the storage for those values.
	 */
	protected boolean[] findPerformed;

	/**
	 * Default values for the base view.
	 */
	protected final HashMap<String, String> mDefaultValues;
	
	/**
	 * Last viewID for which default values are saved. 
	 */
	protected int mLastDefaultValuesViewID = 0;
	
	/**
	 * The view for which Find is performed.
	 */
	protected int mViewIDToUseFind = 0;

	/**
	 * A counter indicating the number of "show progress" commands that have
	 * been issued. When this counter reaches 0, the progress control is hidden.
	 */
	protected int progressShowers;

	/**
	 * This boolean value is used to hide quick find from the global search when
	 * we need to use the normal find functionality instead.
	 */
	private boolean hideQuickFindFromGlobalSearch = false;

	/**
	 * The object representing the last known screen location from the GPS.
	 */
	protected Location location;
	
	/**
	 * Indicates if this view is disposed and if disposable class members should
	 * not be accessed.
	 */
	protected boolean isDisposed = false;
	
	/**
	 * Determines whether the title is overriden by the user (can only be
	 * overriden once and can only be overriden from views in the current view
	 * stack)
	 */
	protected boolean isTitleOverridden = false;

	/**
	 * The parameter values for the the request (gets saved away until the GPS
	 * coordinates come down).
	 */
	protected RequestParameters requestParamValues;

	/**
	 * The last time that the screen was rendered (data displayed).
	 */
	private long lastRenderTime;

	/**
	 * Set this flag to prevent an initial request to the server.
	 */
	protected boolean preventRequest = false;

	/**
	 * Set this flag to prevent auto poll refresh request on the current view.
	 */
	protected boolean preventAutoPollRequests = false;

	/**
	 * Indicates that the location has been requested only once. Used for
	 * forced, on-demand refreshes. Prevents infinite refreshes.
	 */
	protected boolean locationRefreshRequested = false;
	
	/**
	 * Indicates whether progress should be shown on request for data.
	 */
	public boolean showUIOnRequest = true;

	/**
	 * If true, the base view will suppress errors.
	 */
	private boolean suppressErrors = false;

	/**
	 * True on first data response.
	 */
	private boolean firstDataResponseReceived = false;

	/**
	 * When true, the base view will not automatically generate the title view.
	 */
	public boolean doNotCreateTitle;

	/**
	 * Indicates whether adapter updates should be stopped.
	 */
	public boolean stopUpdateAdapter = false;

	/**
	 * Type of the pane: detail or form
	 */
	protected Enums.EPane paneType = Enums.EPane.FORM;

	/**
	 * The current state of the GPS. We need to keep track of the state for each
	 * view, as you may switch off of a view that is waiting to receive a
	 * location.
	 */
	public static enum GPSState {
		/**
		 * No location pending; the next request of a GPS view asks for one.
		 */
		NO_LOCATION,
		/**
		 * A location request is outstanding. Further requests for the view are ignored until the
		 * callback replays requestParamValues.
		 */
		MAKE_REQUEST_AFTER_RECV_LOCATION,
		/**
		 * The GPS listener could not be started.
		 */
		LOCATION_REQUEST_FAILED,
		/**
		 * Set just before the deferred request is replayed with the received location.
		 */
		LOCATION_RECEIVED;
	}
	
	/**
	 * Flags for each content view that its UI data needs to be updated.
	 */
	protected boolean[] contentViewNeedsUIUpdated;

	/* *********************************************************************
	 * *************************** Constructor *****************************
	 * ********************************************************************
	 */
	public BaseView(BaseActivity activity) {
		// Screen-less view: every per-view array is empty, so lookups by view id find no index.
		super(activity);
		// Eleven slots, one per entry of the layout order documented at isOrderedViewArrayBuilt.
		orderedViewArray = new ViewOrderItem[11];
		mDefaultValues = new HashMap<String, String>();

		RelativeLayout.LayoutParams param
	    	= new RelativeLayout.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT,
	    		ViewGroup.LayoutParams.FILL_PARENT
	    	);
		this.setLayoutParams(param);

		this.activity = activity;
		this.screenConfig = null;
		this.host = null;
		this.views = new ViewConfig[0];
		this.contentViews = new IContentView[0];
		this.restoredTables = new DataTable[0];
		this.responseViewIds = new int[0];
		this.baseTitleText = "";
		this.myProfiler = new Profiler();
		this.measureComplete = false;
		this.viewGpsState = new GPSState[0];
	}

	/**
	 * Every per-view array is sized to the screen's view list. Index i in contentViews,
	 * restoredTables, responseViewIds, viewGpsState and contentViewNeedsUIUpdated always belongs
	 * to views[i].
	 */
	public BaseView(
		BaseActivity activity,
		Screen screenConfig,
		int initialViewID,
		ScreenHostControl host) {

		super(activity);

		RelativeLayout.LayoutParams param
	    	= new RelativeLayout.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT,
	    		ViewGroup.LayoutParams.FILL_PARENT
	    	);
		this.setLayoutParams(param);

		orderedViewArray = new ViewOrderItem[11];
		mDefaultValues = new HashMap<String, String>();

		this.activity = activity;
		this.screenConfig = screenConfig;
		this.currentViewID = initialViewID;
		this.host = host;

		myProfiler = new Profiler();

		if(screenConfig != null) {
			ArrayConfigCollection<ViewConfig> configs = screenConfig.getViews();
			int size = configs.size();

			this.views = new ViewConfig[size];
			this.contentViews = new IContentView[size];
			this.contentViewNeedsUIUpdated = new boolean[size];
			this.restoredTables = new DataTable[size];
			this.responseViewIds = new int[size];
			this.viewGpsState = new GPSState[size];

			for(int i = 0; i < size; i++) {
				views[i] = configs.getItemAt(i);
				viewGpsState[i] = GPSState.NO_LOCATION;
			}

			// The ids must exist before any title or header view is created.
			generateIds(screenConfig);

			// initialize title
			this.baseTitleText = screenConfig.getMenuAlias();
			if (this.baseTitleText != null) {
				// A non-null alias always gets a leading space; "Accounts" becomes " Accounts".
				this.baseTitleText = " " + baseTitleText;
			}

			// load styles
			if (screenConfig.getScreenStyleID() > 10) {
				// Only style ids above 10 are looked up; lower ids leave the style null, and a
				// null screen style falls back to getDefaultStyle below.
				this.screenStyle = DBConfig.getInstance().getStyleConfig(screenConfig.getScreenStyleID());
			}
			if (screenConfig.getTitleStyleID() > 10) {
				this.titleStyle = DBConfig.getInstance().getStyleConfig(screenConfig.getTitleStyleID());
			}
			if (screenConfig.getStatusStyleID() > 10) {
				this.statusStyle = DBConfig.getInstance().getStyleConfig(screenConfig.getStatusStyleID());
			}
			if (screenConfig.getStatusStyleID() > 10) {
				this.statusStyle = DBConfig.getInstance().getStyleConfig(screenConfig.getStatusStyleID());
			}
			// App property 261 supplies the snapshot notification style id, under the same
			// above-10 rule.
			int snapshotNotificationStyleID = DBConfig.getInstance().getAppPropertyInt(AppProperty.SNAPSHOT_NOTIFICATION_STYLE);
			if (snapshotNotificationStyleID > 10) {
				this.snapshotNotificationStyle = DBConfig.getInstance().getStyleConfig(snapshotNotificationStyleID);
			}
		}
		else {
			this.views = new ViewConfig[0];
			this.contentViews = new IContentView[0];
			this.restoredTables = new DataTable[0];
			this.responseViewIds = new int[0];
			this.viewGpsState = new GPSState[0];

			// A host without a screen configuration uses the special field style.
			if(host != null) {
				screenStyle = DBConfig.getInstance().getSpecialFieldStyleConfig();
			}
		}

		// The base title is never null after construction; only dispose sets it to null.
		if(baseTitleText == null) {
			baseTitleText = "";
		}

		this.measureComplete = false;
		this.location = null;

		this.requestParamValues = null;

		if(screenStyle == null) {
			screenStyle = getDefaultStyle();
		}

		searchResultViewID = (screenConfig != null) ? (screenConfig.getSearchResultViewID()) : (0);
	}

	/* *********************************************************************
	 * ************************* General Methods **************************
	 * ********************************************************************
	 */
	
	public synchronized void dispose() {
		// Marked disposed first so callers checking isDisposed stop using the members cleared
		// below. The arrays are final, so their entries are nulled instead.
		isDisposed = true;

		for(int i = 0; i < views.length; i++) {
			views[i] = null;
		}
		for(int i = 0; i < contentViews.length; i++) {
			if(contentViews[i] != null) {
				contentViews[i].dispose();
			}
			contentViews[i] = null;
		}

		for(int i = 0; i < restoredTables.length; i++) {
			restoredTables[i] = null;
		}

		mDefaultValues.clear();
		
		if(selectorView != null) {
			selectorView.dispose();
		}
		selectorView = null;
		
		if(globalSearchBar != null) {
			// The adapter is detached before disposal so the bar no longer refers to
			// globalSearchAdapter.
			globalSearchBar.setAutoSuggestAdapter(null);
			globalSearchBar.dispose();
		}
		globalSearchBar = null;
		
		if(titleView != null) {
			titleView.setBackgroundDrawable(null);
		}
		titleView = null;
		dummyTitleView = null;
		
		if(titleBannerImageView != null) {
			titleBannerImageView.setImageDrawable(null);
		}
		titleBannerImageView = null;
		titleLabel = null;
		titleText = null;
		baseTitleText = null;
		
		statusView = null;
		statusText = null;
		progressBar = null;

		snapshotNotificationView = null;
		snapshotNotificationText = null;
		snapshotNotificationRefreshButton = null;
		snapshotNotificationCancelButton = null;
		
		if(bannerImageView != null) {
			bannerImageView.setImageDrawable(null);
		}
		bannerImageView = null;
		
		if(aboutImageView != null) {
			aboutImageView.setImageDrawable(null);
		}
		aboutImageView = null;
		wmImageView = null;
		
		pinnedBottomView = null;
		viewBelowAboutImage = null;
		
		for(int i = 0; i < orderedViewArray.length; i++) {
			orderedViewArray[i] = null;
		}
		// Cleared so that late visibility callbacks make resetUpLayout return early instead of
		// reading the nulled items.
		isOrderedViewArrayBuilt = false;
		
		this.setBackgroundDrawable(null);
		
	}

	/**
	 * Resets the AsyncImageControl views of all content views.
	 */
	public synchronized void resetAllAsyncImageControls() {
		// The reset is posted to the UI thread, so this returns before it has run.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int i = 0; i < contentViews.length; i++) {
					if(contentViews[i] != null) {
						contentViews[i].resetAllAsyncImageControls();
					}
				}
			}
		});
	}

	/**
	 * Returns true if this view is marked as disposed. 
	 */
	@Override
	public synchronized boolean isDisposed() {
		return isDisposed;
	}

	/**
	 * Generates various IDs for BaseView from the screen id.
	 * @param screen
	 */
	public void generateIds(Screen screen) {
		// Derives all title and header ids from the screen id by setting single high bits. Example
		// for screen 42: title 42, header 2147483605, label 134217770, button 268435498, image
		// 536870954, text 1073741866. 1 << 31 is Integer.MIN_VALUE in Java, so the dummy title id
		// is -2147483606.
		int baseID = screen.getID();

		titleViewID = baseID;
		headerViewID = Integer.MAX_VALUE - baseID;
		titleLabelID = (1 << 27) + baseID;
		titleButtonID = (1 << 28) + baseID;
		titleImgID = (1 << 29) + baseID;
		titleTextID = (1 << 30) + baseID;
		dummyTitleViewID = (1 << 31) + baseID;
	}

	public BaseActivity getActivity() {
		return activity;
	}

	public Screen getScreenConfig() {
		return screenConfig;
	}

	public ImageView getBannerView() {
		return bannerImageView;
	}

	public RelativeLayout getTitleView() {
		return titleView;
	}

	public ISelectorView getSelectorView() {
		return selectorView;
	}

	public ListHeaderViewCollection getHeaderView() {
		return headerView;
	}

	/**
	 * Fetches the name of the current screen, to either be used in titles, or
	 * for debug reasons.
	 * 
	 * Normally, this value will not be displayed to the user, and so does not
	 * have to be localized.
	 */
	public String getScreenName() {
		return (screenConfig == null) ? (getClass().getSimpleName()) : (screenConfig.getMenuAlias());
	}

	public synchronized IContentView getCurrentContentView() {
		int index = indexOfViewConfig(currentViewID);
		// -1 when no config has currentViewID. The entry itself may also be null when the content
		// view has not been created yet.
		return (index > -1) ? (contentViews[index]) : (null);
	}

	public IContentView getContentViewForConfig(int configID) {
		int index = indexOfViewConfig(configID);
		return (index > -1) ? (contentViews[index]) : (null);
	}
	
	public int indexOfContentView(IContentView contentView) {
		int i;
		for(i = 0; i < contentViews.length; i++) {
			if(contentViews[i] == contentView) {
				return i;
			}
		}
		return -1;
	}

	public IContentView getContentViewAt(int index) {
		// The index must not be negative; an index past the end gives null.
		return (index < contentViews.length) ? (contentViews[index]) : (null);
	}

	public int getIdForContentView(IContentView contentView) {
		for(int i = 0; i < contentViews.length; i++) {
			if(contentViews[i] == contentView)
				return views[i].getID();
		}

		// 0 when the content view is not one of this view's.
		return 0;
	}

	public IContentView[] getContentViews() {
		return contentViews;
	}

	public synchronized int getCurrentViewID() {
		return currentViewID;
	}

	public synchronized int indexOfCurrentView() {
		return indexOfViewConfig(currentViewID);
	}

	public synchronized ViewConfig getCurrentViewConfig() {
		return getViewConfig(currentViewID);
	}

	public ViewConfig getViewConfig(int viewID) {
		ViewConfig config;
		for(int i = 0; i < views.length; i++) {
			config = views[i];
			if(config != null &&
				config.getID() == viewID) {

				return config;
			}
		}
		return null;
	}

	public int indexOfViewConfig(int viewID) {
		for(int i = 0; i < views.length; i++) {
			if(views[i] != null &&
				views[i].getID() == viewID) {

				return i;
			}
		}
		return -1;
	}

	public ViewConfig getViewConfigAt(int index) {
		return views[index];
	}

	public ViewConfig[] getViewConfigs() {
		return views;
	}

	public DataTable[] getAllTables() {
		int size = contentViews.length;
		DataTable[] tables = new DataTable[size];
		IContentView cv;

		for(int i = 0; i < size; i++) {
			cv = contentViews[i];
			if(cv != null) {
				tables[i] = cv.getTable();
			}
			else {
				// Views without a content view return the table restored from the previous
				// instance; the result is parallel to views.
				tables[i] = restoredTables[i];
			}
		}

		return tables;
	}
	
	public DataTable getRestoredTableForView(int viewID) {
		int index = indexOfViewConfig(viewID);
		return (index > -1) ? (restoredTables[index]) : (null);
	}

	public void setRestoredTables(DataTable[] restoredTables) {
		// Copies into the existing array, so the given array must not be longer than views.
		for(int i=0; i<restoredTables.length; i++) {
			this.restoredTables[i] = restoredTables[i];
		}
	}

	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenus() {
		return null;
	}

	/**
	 * Post the initialization and preparation of a BaseView. No children should
	 * overwrite this method, instead override those methods called within.
	 */
	public void prepare() {
		// Order matters. All children must exist before setUpLayout records them in
		// orderedViewArray. The background needs the content or selector created. Banner, ads and
		// the global search bar belong to root screens only. The search bar comes after the
		// layout, so it is not part of orderedViewArray.
		if(host == null) {
			addBannerView();
		}
		addTitleView();
		addContentView();
		if(host == null) {
			addAdvertisementView();
		}
		addStatusView();
		addRefreshAfterSnapshotView();
		setUpLayout();
		setBackgroundAndStyle();
		onPrepareFinish();
		
		if(host == null) {
			addSearchView();
		}
	}

	/* *********************************************************************
	 * **************************** Sub Views ******************************
	 * ********************************************************************
	 */
	/**
	 * (Dev) Drops the banner view into a RelativeLayout. The position of the
	 * view will be dependant on child controls added to the base view.
	 */
	protected void addBannerView() {
		bannerImageView = new BaseViewChildImageView(activity);
		bannerImageView.setId(BANNER_ID);
		bannerImageView.setAdjustViewBounds(true);
		bannerImageView.setScaleType(ImageView.ScaleType.CENTER);
		addView(bannerImageView);
		// Falls back to the bundled banner only when BaseConfig allows it; otherwise the view
		// stays empty.
		Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig(
				"BannerConfig", getResources().getConfiguration().orientation);
			if (bannerImageView != null) {
				if (bitmap != null) {
					bannerImageView.setImageBitmap(bitmap);
				} else if (BaseConfig.shouldDisplayBanner()) {
					bannerImageView.setImageResource(R.drawable.banner);
				}
			}
	}

	/**
	 * Drops the title view into the RelativeLayout. This holds the title label
	 * and title image as well. If no title is in the screenConfig, and
	 * displayQuickFind is false, a title will not be added.
	 */
	protected void addTitleView() {
		if (!doNotCreateTitle) {
			// Allow the intent to switch off the quick find.
			Intent intent = activity.getIntent();
			// Must run before displayQuickFind is consulted below. The extra is compared
			// case-insensitively with "true".
			if (intent.hasExtra("hideQuickFind") &&
					intent.getStringExtra("hideQuickFind").equalsIgnoreCase("true")) {
				hideQuickFind();
			}
			
			Enums.EGlobalSearchAppMode searchMode = getSearchDisplayMode();
		
			// If no title is specified by the screen, and quickfind is disabled,
			// do not add the title view.
			if((screenConfig != null &&
					(!screenConfig.isHideTitlebar() || displayQuickFind())) ||
					searchMode == Enums.EGlobalSearchAppMode.TOP ||
					(host != null && host.getControlConfig().getShowLabel() != Enums.EShowLabelMode.HIDE)) {
				// A title view exists when the screen shows its title bar or quick find, when the
				// global search sits at the TOP (it lives inside the title view), or when a host
				// shows its label.
				titleView = new BaseViewChildRelativeLayout(activity);
				titleView.setId(titleViewID);
		
				boolean isTitleSticky = false;
				if (host != null && host.getControlConfig() != null) {
					isTitleSticky = host.getControlConfig().isStickyHeader();
				}
				if(host != null) {
					// Inside a host, the DummyRelativeLayout wrapping titleView is added to this
					// layout instead of titleView itself.
					dummyTitleView = new DummyRelativeLayout(activity, titleView, this, isTitleSticky, true);
					dummyTitleView.setId(dummyTitleViewID);
				}
		
				// banner image.
				titleBannerImageView = new ImageView(activity);
				titleBannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				titleBannerImageView.setLayoutParams(bannerParams);
				// Added first so it lies underneath the label.
				titleView.addView(titleBannerImageView);
					
				Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig(
						"TitleBackgroundImageConfig", getResources().getConfiguration().orientation);
				if (bitmap != null) {
					titleBannerImageView.setImageBitmap(bitmap);
				} else {
					titleBannerImageView.setImageResource(R.drawable.title_background);
				}
				
				if (!screenConfig.isHideTitlebar() ||
					(host != null && host.getControlConfig().getShowLabel() != Enums.EShowLabelMode.HIDE)) {
					titleLabel = new RelativeLayout(activity);
					titleLabel.setId(titleLabelID);
					titleLabel.setPadding(Utilities.getScaledPixels(3.0F), 0, 0, 0);
					// The background stretches to the bottom of the label; addSearchView moves
					// that anchor to the search bar in TOP mode.
					bannerParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabelID);
					
					// If the screen is set to show the special icon, the drawable from the screen configuration
					// will be added in as an image.
					if (screenConfig != null && screenConfig.isShowEntityIcon()) {
						Entity entity = screenConfig.getEntity();
						Bitmap image = entity.getClientImageBitmap();
						if (image != null) {
							ImageView imageView = new ImageView(activity);
							imageView.setId(titleImgID);
							imageView.setImageBitmap(image);
		
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_VERTICAL);
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							titleLabel.addView(imageView, params);
							imageView.setPadding(1, 1, 1, 1);
						}
					} else {
						Bitmap titleIcon = DBConfig.getInstance().getConvertedImageConfig(
								"TitleIconConfig", getResources().getConfiguration().orientation);
						if(titleIcon != null) {
							ImageView imageView = new ImageView(activity);
							imageView.setId(titleImgID);
							imageView.setImageBitmap(titleIcon);
							
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_VERTICAL);
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							titleLabel.addView(imageView, params);
							imageView.setPadding(1, 1, 1, 1);
						}
					}
		
					titleText = new StyledTextView(activity);
					titleText.setId(titleTextID);
		
					RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					// When no icon was added, no child carries titleImgID; RelativeLayout ignores
					// a rule whose anchor is missing, so the text starts at the left.
					textLayoutParams.addRule(RelativeLayout.RIGHT_OF, titleImgID);
					titleLabel.addView(titleText, textLayoutParams);
		
					RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					titleLabel.setLayoutParams(labelLayoutParams);
					
					titleView.addView(titleLabel);
				}
		
				if(host != null) {
					addView(dummyTitleView);
				}
				else {
					addView(titleView);
				}
				
				// rebuildTitle hides the title view when the resulting text is empty.
				rebuildTitle();
				applyTitleStyle();
			}
		}
	}

	/**
	 * Applies the title style to the appropriate views
	 */
	protected void applyTitleStyle() {
		if(titleStyle != null) {
			if(titleText != null) {
				FormFactory.setTextStyle(titleText, titleStyle, null);
			}
			FormFactory.setBackgroundStyle(titleView, titleStyle, null, null, null, false);
		}
	}

	/**
	 * Builds the title for the screen, then calls setTitleText().
	 * 
	 * @see #setTitleText(String)
	 */
	protected void rebuildTitle() {
		// Title Text
		if (baseTitleText == null || baseTitleText.length() == 0) {
			// An empty text hides the title view, see setTitleText.
			this.setTitleText("");
		}
		else {
			StringBuilder sb = new StringBuilder(baseTitleText);

			// Child screens append the parent record's name. Example: base " Contacts", separator
			// "/" and parent name "Acme" give " Contacts / Acme".
			if (screenConfig != null && screenConfig.isChildScreen()) {
				String nameColumn;
				// Form screens read the name column from their own entity, other screens from the
				// parent entity.
				if (screenConfig.getScreenType() == Enums.EScreenType.FORM) {
					nameColumn = screenConfig.getEntity().getNameColumn();
				} else {
					nameColumn = screenConfig.getParentEntity().getNameColumn();
				}

				if (nameColumn != null) {
					String name = activity.getValueFromParent(
						nameColumn);

					if (name != null && name.length() > 0) {
						appendScreenTitleSeparator(sb);
						sb.append(name);
					}
				}
			}

			this.setTitleText(sb.toString());
		}
	}
	
	public static final void appendScreenTitleSeparator(StringBuilder sb) {
		final String sep = DBConfig.getInstance().getAppPropertyString(AppProperty.SCREEN_TITLE_SEPARATOR);
		sb.append(" ").append(sep).append(" ");
	}

	/**
	 * Adds the global search bar to the base view. This control does not
	 * correspond to a specific search control in the screen configuration. It
	 * is shown either at the top, inside the title view, or as a popup.
	 */
	protected void addSearchView() {
		Enums.EGlobalSearchAppMode searchMode = getSearchDisplayMode();
		if (searchMode != Enums.EGlobalSearchAppMode.OFF) {
			createSearchView();

			// Generate the layout params.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// getSearchDisplayMode returns OFF for hosts, so only root screens get here.
			if (searchMode == Enums.EGlobalSearchAppMode.TOP) {
				RelativeLayout.LayoutParams bannerParams = null;
				if (titleBannerImageView != null) {
					bannerParams = (RelativeLayout.LayoutParams)titleBannerImageView.getLayoutParams();
				}
				if (bannerParams != null) {
					// The title background stretches down to the bottom of the search bar, which
					// sits inside the title view in this mode.
					bannerParams.addRule(RelativeLayout.ALIGN_BOTTOM, GLOBAL_SEARCH_ID);
				}

				// Align the global search below the title.
				params.addRule(RelativeLayout.BELOW, titleLabelID);
					
				// When quick find is displayed, place it below the title button instead.
				if (titleButtonID != -1 && displayQuickFind()) {
					// Replaces the previous BELOW rule, since a RelativeLayout keeps one anchor
					// per verb.
					params.addRule(RelativeLayout.BELOW, titleButtonID);
				}
					
				// Add it to the title view.
				if (titleView != null) {
					titleView.addView(globalSearchBar);
				}
			} else if (searchMode == Enums.EGlobalSearchAppMode.POPUP) {
				// Align to the top.
				globalSearchBar.setPopup(true);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}

			globalSearchBar.setLayoutParams(params);

			// If this is not TOP mode, then we add the global search into the regular view.
			if (searchMode != Enums.EGlobalSearchAppMode.TOP) {
				// In every non-TOP mode the bar is a direct child of this view.
				addView(globalSearchBar);
			}
		}
	}
	
	protected void createSearchView() {
		// Create the autosuggest list.
		globalSearchAdapter = new ArrayAdapter<NameValuePair>(activity, R.layout.auto_suggest_item);

		// Create a special parent and the search bar itself.
		globalSearchParent = new GlobalSearchParent(activity, this, globalSearchAdapter);
		// The parent is created first because the bar takes it; setChild then completes the
		// two-way link.
		globalSearchBar = new SearchBarView(activity, globalSearchParent, BaseView.GLOBAL_SEARCH_ID, true);
		globalSearchParent.setChild(globalSearchBar);
		// Support empty search on global search bar
		globalSearchBar.setAllowsEmptySearch(true);
		globalSearchBar.setAutoSuggestAdapter(globalSearchAdapter);
	}

	/**
	 * This is the parent class for the global search bar.
	 * 
	 */
	private static class GlobalSearchParent implements ISearchBarParent,
	IDataSyncCommunicable {

		/**
		 * The global search bar reports to this object, not to the base view. Autosuggest replies
		 * therefore bypass the base view's data handling.
		 */
		private final ArrayAdapter<NameValuePair> globalSearchAdapter;

		private final BaseActivity activity;

		private SearchBarView child;
		
		private final BaseView baseView;

		/**
		 * Initialize the global search parent.
		 * 
		 * @param baseContext
		 * @param baseView
		 * @param globalSearchAdapter
		 */
		public GlobalSearchParent(BaseActivity baseContext, BaseView baseView,
				ArrayAdapter<NameValuePair> globalSearchAdapter) {

			this.activity = baseContext;
			this.baseView = baseView;
			this.globalSearchAdapter = globalSearchAdapter;
		}

		/**
		 * Sets the search bar, which is created after its parent.
		 * 
		 * @param child
		 */
		public void setChild(SearchBarView child) {
			this.child = child;
		}

		@Override
		public boolean isDisposed() {
			// Disposal follows the activity, not the base view.
			return activity.isDisposed();
		}

		@Override
		public void onTextChanged(String newText) {
			// No request is made while the box fills in a chosen suggestion, or for empty text;
			// both cases clear the list.
			if (!child.mText.isPerformingCompletion() &&
				newText != null && newText.length() > 0) {
				requestAutoSuggest(newText);
			}
			else {
				globalSearchAdapter.clear();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picking a suggestion runs the search.
			child.onSearchExecuted();
		}

		@Override
		public void performQuickFind(String query, boolean forceRefresh) {
			if (baseView instanceof IFindResultsView) {
				baseView.performQuickFind(query, forceRefresh);
			}
		}

		/**
		 * Request autosuggest values from the server based on what the user
		 * has entered into the search box.
		 * 
		 * @param query
		 */
		public void requestAutoSuggest(String query) {

			// Create the find parameters.
			HashMap<String, String> mFindParams = new HashMap<String, String>(3);

			// Get the action, so we know which global search field to target!
			SearchBarView.GlobalSearchAction action = child.getSelectedAction();

			// The selected action should determine which find screen and field to
			// use to generate our autosuggest values!
			Screen targetScreen = action.getTargetScreen();
			// Only a lookup-type global search field produces suggestions; any other field type
			// sends nothing.
			Control findField = targetScreen.getGlobalSearchField();
			if (findField == null) {
				PyxisLog
				.e("Pyxis", "Could not locate any global search fields for " + targetScreen);
			} else if (LookupControl.isLookupControl(findField)) {
				Screen lookupScreen;
				try {
					lookupScreen = DBConfig.getInstance().getScreenConfig(
							findField.getLaunchScreenID());
				} catch (BadConfigException e) {
					PyxisLog
					.e("Pyxis", "The lookup control " + findField
							+ " has a bad launch screen config.");
					return;
				}

				ViewConfig lookupView = lookupScreen.getView(findField.getLaunchViewID());
				ViewConfig lookupFindView = lookupScreen.getFindView();
				Control lookupFindField = lookupScreen.getFindField();

				if (lookupFindView != null && lookupFindField != null) {

					mFindParams.put("FindView",
							String.valueOf(lookupFindView.getID()));

					if (User.Current().isFindsCrossTerritory()) {
						mFindParams.put("AddTerrFilter",
								String.valueOf(true));
					}

					mFindParams.put(String.valueOf(lookupFindField.getID()),
							query);

					// Sent without request params, refresh, content size or location, with this
					// object as caller, so the reply arrives in onDataResponseSuccess below.
					BaseView.requestData(
							activity,
							lookupScreen,
							lookupView,
							null,
							mFindParams,
							false,
							false,
							0,
							0,
							null,
							this
							);

				} else if (lookupFindView != null) {
					PyxisLog.e("Pyxis",
							"Could not locate any find view for lookup="
							+ findField.getControlName() + ", screen="
							+ lookupScreen);
				} else {
					PyxisLog.e("Pyxis",
							"Could not locate any find fields for lookup="
							+ findField.getControlName() + ", screen="
							+ lookupScreen);
				}
			}
		}

		@Override
		public void onDataResponseSuccess(final MessageEnvelope envelope) {
			// Extract the response.
			final DataServerResponse response = envelope.getDataServerResponse();

			// The only difference here is that we don't check any specific errors.
			if (response.getError() != null) {
				PyxisLog.w("Pyxis",
						"Success was called with an error response!");
			} else {

				// The request parameters contain the query the autosuggest values were requested for.
				Map<String, String> mFindParams = envelope.getDataServerRequest().getUnfilteredParameters();

				// Get the action, so we know which global search field to target!
				SearchBarView.GlobalSearchAction action = child.getSelectedAction();

				// The selected action should determine which find screen and field to
				// use to generate our autosuggest values!
				final Screen targetScreen = action.getTargetScreen();
				final Control findField = targetScreen.getGlobalSearchField();

				if (findField == null) {
					PyxisLog.e("Pyxis",
							"Could not locate any global search fields for " + targetScreen);
				}

				else if (LookupControl.isLookupControl(findField)) {

					// Those params should represent OUR LOOKUP FIND VIEW AND 
					// OUR LOOKUP FIND FIELD.
					Screen lookupScreen;
					try {
						lookupScreen = DBConfig.getInstance().getScreenConfig(
								findField.getLaunchScreenID());
					} catch (BadConfigException e) {
						PyxisLog.e("Pyxis", "The lookup control " + findField
								+ " has a bad launch screen config.");
						return;
					}

					Control lookupFindField = lookupScreen.getFindField();

					// Extract the query.
					final String query;
					if (lookupFindField != null) {
						// The query is read back from the request, so the "search on" entry
						// matches the text that produced these rows, not the current text.
						query = mFindParams.get(String.valueOf(lookupFindField.getID()));
					} else {
						query = null;
						PyxisLog.e("Pyxis",
								"Could not locate any find fields for lookup=" + findField.getControlName() + ", screen="
								+ lookupScreen);
					}

					// Update the global search adapter.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateAutoSuggest(
								query,
								response
								);
						}
					});
				}
			}
		}

		@Override
		public void onDataResponseError(MessageEnvelope envelope) {
			// Nothing to do...
		}

		/**
		 * A helper method for populating the autosuggest adapter.
		 * 
		 * @param query
		 * @param response
		 */
		private void updateAutoSuggest(String query,
				DataServerResponse response) {

			// Clear the global search adapter without notifying.
			globalSearchAdapter.setNotifyOnChange(false);
			// Change notifications stay off while clearing and refilling, so the list redraws
			// once, at notifyDataSetChanged below, which also switches them back on.
			globalSearchAdapter.clear();

			DataTable table = response.getParsedResponse();
			if (table != null) {

				int rowCount = table.getRowCount();
				// An empty result leaves the list empty, without the "search on" entry.
				if (rowCount > 0) {

					// Grab the entity columns from the screen config.
					Screen screen = DBConfig.getInstance().getScreenConfig(
							Utilities.IntValue(response.getResponseScreenID()));

					// Column 0 holds the item value and column 1 its display name.
					String[] columnNames = screen.determineEntityColumnNames(table);
					String valueColumnName = columnNames[0];
					String nameColumnName = columnNames[1];

					for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
						String itemValue = table.getColumnValue(valueColumnName, rowIndex);
						String itemName = table.getColumnValue(nameColumnName, rowIndex);

						NameValuePair pair = new NameValuePair(itemName,
								itemValue);
						globalSearchAdapter.add(pair);
					}

					// Add a "THIS SEARCH" item to the adapter.
					String name = String.format(activity.getString(R.string.search_on), query);
					NameValuePair pair = new NameValuePair(name, query);
					globalSearchAdapter.add(pair);
				}
			}

			// Issue the change notification.
			globalSearchAdapter.notifyDataSetChanged();

			// Tell the edit text to perform a filter, which should cause the dropdown list to be
			// where the user can actually see it.
			child.mText.performFiltering(null, 0);
		}

		@Override
		public void onDataSyncBegin() {
			
		}	
		
		@Override
		public void onDataSyncEnded() {
			
		}
	}

	/**
	 * Parameters of a data request that waits for a GPS location.
	 */
	public class RequestParameters {
		/**
		 * The arguments of a request deferred until a GPS location arrives.
		 */
		boolean forceRefresh;
		HashMap<String, String> extras;
		boolean isImage;

		public RequestParameters(boolean forceRefresh, HashMap<String, String> extras, boolean isImage) {
			this.forceRefresh = forceRefresh;
			this.extras = extras;
			this.isImage = isImage;
		}
	}
	
	/**
	 * @return The type of the screen, or NONE without a screen configuration.
	 */
	public Enums.EScreenType getScreenType() {
		return (screenConfig != null) ? (screenConfig.getScreenType()) : (Enums.EScreenType.NONE);
	}

	/**
	 * Child containers that redo the layout when they are shown or hidden, because GONE views are
	 * skipped as anchors and their neighbours must be re-anchored.
	 */
	protected class BaseViewChildLinearLayout extends LinearLayout {
		public BaseViewChildLinearLayout(Context activity) {
			super(activity);
		}
		
		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);

			// onVisibilityChanged also fires for changes of an ancestor; only the view's own
			// change triggers a relayout.
			if(changedView == this) {
				resetUpLayout();
			}
		}
	}

	protected class BaseViewChildImageView extends ImageView {
		public BaseViewChildImageView(Context activity) {
			super(activity);
		}
		
		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);

			if(changedView == this) {
				resetUpLayout();
			}
		}
	}

	protected class BaseViewChildRelativeLayout extends RelativeLayout {
		public BaseViewChildRelativeLayout(Context activity) {
			super(activity);
		}
		
		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);

			if(changedView == this) {
				resetUpLayout();
			}
		}
	}

	/**
	 * Pairs a child, which may be null, with the id other children use to anchor to it.
	 */
	private class ViewOrderItem {
		private final View orderedView;
		private final int orderedViewID;

		public ViewOrderItem(View orderedView, int orderedViewID) {
			this.orderedView = orderedView;
			this.orderedViewID = orderedViewID;
		}

		public View getOrderedView() {
			return orderedView;
		}

		public int getOrderedViewID() {
			return orderedViewID;
		}
	}
	
	/**
	 * Set once the ordered view array has been built. The layout order is:
	 * 
	 * <pre>
	 * -- TOP OF PAGE --
	 * ------ advertisementView
	 * ------ bannerImageView
	 * ------ titleView || dummyTitleView
	 * ------ headerView
	 * ------ wmImageView
	 * ------ findViewById(CONTENT_ID)
	 * ------ pinnedBottomView
	 * ------ aboutImageView
	 * ------ viewBelowAboutImage
	 * ------ snapshotNotificationView
	 * ------ statusView
	 * </pre>
	 */
	protected boolean isOrderedViewArrayBuilt = false;

	/**
	 * Carries the running state of the layout pass from one generateLayoutParamsForChildView call
	 * to the next.
	 */
	private class LayoutParamResults {
		private final LayoutParams params;
		private final int topViewID;
		private final int belowViewID;
		private final int contentViewIndex;
		private final int contentHeight;

		public LayoutParamResults(LayoutParams params, int topViewID,
				int belowViewID, int contentViewIndex, int contentHeight) {
			this.params = params;
			this.topViewID = topViewID;
			this.belowViewID = belowViewID;
			this.contentViewIndex = contentViewIndex;
			this.contentHeight = contentHeight;
		}

		public LayoutParams getParams() {
			return params;
		}

		public int getTopViewID() {
			return topViewID;
		}

		public int getBelowViewID() {
			return belowViewID;
		}

		public int getContentViewIndex() {
			return contentViewIndex;
		}

		public int getContentHeight() {
			return contentHeight;
		}
	}

	protected void setUpLayout() {

		// the array is filled in the following order; the visual position is
		// decided when the layout is regenerated, not when the child is added
		orderedViewArray[0] = new ViewOrderItem(advertisementView,
				ADVERTISEMENT_ID);
		orderedViewArray[1] = new ViewOrderItem(bannerImageView, BANNER_ID);
		if (host == null) {
			orderedViewArray[2] = new ViewOrderItem(titleView, titleViewID);
		} else {
			orderedViewArray[2] = new ViewOrderItem(dummyTitleView, dummyTitleViewID);
		}
		orderedViewArray[3] = new ViewOrderItem(headerView, headerViewID);
		orderedViewArray[4] = new ViewOrderItem(wmImageView, WORDMARK_ID);
		// The content is found by id, so it is whichever child carries CONTENT_ID: the selector's
		// tab control or the single content view.
		orderedViewArray[5] = new ViewOrderItem(
				this.findViewById(CONTENT_ID), CONTENT_ID);
		orderedViewArray[6] = new ViewOrderItem(pinnedBottomView, PINNED_ID);
		orderedViewArray[7] = new ViewOrderItem(aboutImageView, ABOUT_ID);
		orderedViewArray[8] = new ViewOrderItem(viewBelowAboutImage,
				VIEW_BELOW_ABOUT_ID);
		orderedViewArray[9] = new ViewOrderItem(snapshotNotificationView, SNAPSHOT_NOTIFICATION_ID);
		orderedViewArray[10] = new ViewOrderItem(statusView, STATUS_ID);

		isOrderedViewArrayBuilt = true;

		resetUpLayout();
	}

	protected void resetUpLayout() {

		// Visibility callbacks from child views can arrive before setUpLayout has filled the
		// array, or after dispose has emptied it; both return here.
		if (!isOrderedViewArrayBuilt) {
			return;
		}

		int topViewID = -1;
		int belowViewID = -1;
		// Starting past the last slot means no item counts as "after the content" until the
		// content slot has been seen.
		int contentViewIndex = orderedViewArray.length;
		int contentHeight = -1;
		
		for (int orderedViewIndex = 0;
			orderedViewIndex < orderedViewArray.length;
			orderedViewIndex++) {

			ViewOrderItem currentItem = orderedViewArray[orderedViewIndex];

			LayoutParamResults results = generateLayoutParamsForChildView(
					currentItem, topViewID, belowViewID, orderedViewIndex,
					contentViewIndex, contentHeight);

			if (results != null) {
				// A header owned by a selector view is laid out by the selector, so its params are
				// left alone here.
				if((currentItem.getOrderedView() != headerView ||
					selectorView == null) &&
					currentItem.getOrderedView() != null &&
					results.getParams() != null) {

					currentItem.getOrderedView().setLayoutParams(
							results.getParams());
				}
				topViewID = results.getTopViewID();
				belowViewID = results.getBelowViewID();
				contentViewIndex = results.getContentViewIndex();
				contentHeight = results.getContentHeight();
			}
		}
	}

	/**
	 * Lays out one child and returns the loop state for the next. The first non-null view is
	 * pinned to the parent top. Later views up to and including the content go BELOW the last
	 * visible anchor. When the content fills its parent, the content and every view after it are
	 * also placed ABOVE the next visible view, or at the parent bottom if there is none. So the
	 * content stretches between a top stack and a bottom stack. Example with banner, title,
	 * content and status visible: banner at parent top, title below banner, content below title
	 * and above status, status at parent bottom. When the content wraps (inside a screen host),
	 * everything simply stacks downwards.
	 */
	protected LayoutParamResults generateLayoutParamsForChildView(
			ViewOrderItem currentItem, int topViewID, int belowViewID,
			int orderedViewIndex, int contentViewIndex, int contentHeight) {

		if (currentItem.getOrderedViewID() == CONTENT_ID) {
			contentViewIndex = orderedViewIndex;
		}

		LayoutParams params = null;
		if (currentItem.getOrderedView() != null) {
			// if the layout is the content view set to wrap_content if displayed inside a screen host control
			int w;
			int h;
			if(currentItem.getOrderedViewID() == CONTENT_ID) {
				h = LayoutParams.FILL_PARENT;
				if (host != null) {
					ViewGroup.LayoutParams p = host.createLayoutParams();
					w = p.width; 
					h = (p.height == LayoutParams.WRAP_CONTENT) ? 
							LayoutParams.WRAP_CONTENT : LayoutParams.FILL_PARENT;
				} else {
					w = LayoutParams.FILL_PARENT;
				}
				contentHeight = h;
			} else {
				w = LayoutParams.FILL_PARENT;
				h = LayoutParams.WRAP_CONTENT;
			}
			
			params = new LayoutParams(w, h);

			// The first non-null item becomes the top anchor even when it is GONE.
			if (topViewID == -1) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				topViewID = currentItem.getOrderedViewID();
				belowViewID = topViewID;

			} else {
				if (orderedViewIndex > contentViewIndex
					&& contentHeight != LayoutParams.WRAP_CONTENT) {

					// views after the content are anchored from the bottom instead
				} else {

					if (belowViewID != -1) {
						// Slot 5 is the content. When the header is a direct child rather than
						// owned by a selector, the content takes the header's own BELOW anchor, so
						// header and content start on the same line.
						if(orderedViewIndex == 5 &&
							this.selectorView == null &&
							this.headerView != null) {
							
							params.addRule(RelativeLayout.BELOW,
								((LayoutParams)headerView.getLayoutParams()).
								getRules()[RelativeLayout.BELOW]);
						}
						else {
							params.addRule(RelativeLayout.BELOW, belowViewID);
						}
					}

					// GONE views, and a header owned by a selector, never become anchors; the next
					// view then goes below the last one that is shown.
					belowViewID = (currentItem.getOrderedView().getVisibility() == View.GONE ||
						(currentItem.getOrderedView() == headerView && selectorView != null)) ?
							belowViewID : currentItem.getOrderedViewID();
				}
			}

			// ">=" includes the content item itself, which is how the content gets its ABOVE rule.
			if (orderedViewIndex >= contentViewIndex 
					&&	contentHeight != LayoutParams.WRAP_CONTENT) {

				int aboveViewID = -1;
				for (int aboveViewIndex = orderedViewIndex + 1;
				aboveViewIndex < orderedViewArray.length; aboveViewIndex++) {

					ViewOrderItem aboveItem = orderedViewArray[aboveViewIndex];
					if (aboveItem.getOrderedView() != null &&
						aboveItem.getOrderedView().getVisibility() != View.GONE) {

						aboveViewID = aboveItem.getOrderedViewID();
						break;
					}
				}

				// The nearest visible view further down the order is the anchor, so hiding the
				// status view makes the content reach the parent bottom.
				if (aboveViewID != -1) {
					params.addRule(RelativeLayout.ABOVE, aboveViewID);
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
			}
		}

		return new LayoutParamResults(params, topViewID, belowViewID,
				contentViewIndex, contentHeight);
	}

	/**
	 * Replays the same pass as resetUpLayout without applying anything, so the result matches what
	 * the real layout gives. Returns null before setUpLayout, for an id not in the order, or for a
	 * null view.
	 */
	protected LayoutParams generateLayoutParamsForOneChildView(int viewID) {
		LayoutParams params = null;

		if (!isOrderedViewArrayBuilt) {
			return null;
		}

		int topViewID = -1;
		int belowViewID = -1;
		int contentViewIndex = orderedViewArray.length;
		int contentHeight = -1;
		
		for (int orderedViewIndex = 0;
			orderedViewIndex < orderedViewArray.length;
			orderedViewIndex++) {

			ViewOrderItem currentItem = orderedViewArray[orderedViewIndex];

			LayoutParamResults results = generateLayoutParamsForChildView(
					currentItem, topViewID, belowViewID, orderedViewIndex,
					contentViewIndex, contentHeight);

			if (results != null) {
				if (currentItem.getOrderedViewID() == viewID) {
					return results.getParams();
				}

				topViewID = results.getTopViewID();
				belowViewID = results.getBelowViewID();
				contentViewIndex = results.getContentViewIndex();
				contentHeight = results.getContentHeight();
			}
		}

		return params;
	}

	protected LayoutParams generateContentParams() {
		return generateLayoutParamsForOneChildView(CONTENT_ID);
	}

	/**
	 * Take any post preparation action here: title overlays, auto polling
	 * and incoming find parameters.
	 */
	protected void onPrepareFinish() {

		// The dummy title is registered once with the owning data view's title overlays; the
		// contains check prevents duplicates.
		RelativeDataView currentDataView = null;
		if (this instanceof FormView) {
			currentDataView = ((FormView) this).getCurrentDataView();
		} else if (host != null && host.getParentDataView() != null) {
			currentDataView = host.getParentDataView();
		}

		if (currentDataView != null) {
			ArrayList<DummyRelativeLayout> titleOverlays = currentDataView
					.getTitleOverlays();
			if (titleOverlays != null && !titleOverlays.contains(dummyTitleView)) {
				if (dummyTitleView != null) {
					dummyTitleView.setImmediateDataView(currentDataView);
					titleOverlays.add(dummyTitleView);
				}
			}
		}

		// A form view inside a host also lets its own data view add its overlays.
		if (this instanceof FormView && host != null) {
			FormView me = (FormView) this;
			RelativeDataView dataView = me.getCurrentDataView();
			dataView.addTitleOverlays();
		}

		// Links this host's dummy title to the parent base view's dummy title.
		setupTitleOverlayRelations();

		// Set up auto polling if autopolling is perscribed
		ViewConfig config = this.getCurrentViewConfig();
		if (config != null &&
			config.getCacheType() == Enums.ECacheType.AUTO_POLL) {

			activity.addRefreshTask(this, config.getPollingInterval(), true);
		}

		// Load in find results if it was present in the incoming intent.
		final Intent intent = activity.getIntent();
		// Incoming find parameters are taken only when coming from a find activity or when this is
		// a find view.
		if (intent.hasExtra(FindActivity.findParamsKey) &&
			(ScreenFlowManager.getInstance().getLastActivity() instanceof FindActivity ||
				this instanceof FindView)) {

			Serializable o = intent.getExtras()
				.getSerializable(FindActivity.findParamsKey);

			if (o instanceof HashMap) {
				PyxisLog.d("Pyxis", "Setting Find Parameters For List Screen");

				@SuppressWarnings("unchecked")
				HashMap<String, String> findParams = (HashMap<String, String>) o;
				setFindParams(findParams, false);
			}
		}
		
		// Only an explicit false for UseStickyFinds ties the find to the current view.
		if (intent.hasExtra("UseStickyFinds") &&
			intent.getExtras().getBoolean("UseStickyFinds") == false){
			viewIDToUseFind(currentViewID);
		}
	}
	
	public void viewIDToUseFind(int viewID) {
		mViewIDToUseFind = viewID;
	}
	
	/**
	 * Called after the display changed and the size of the view changed;
	 * invalidates the measurement.
	 * 
	 */
	public void onSizeChanged(int w, int h) {
		// Until measureComplete is set again, getCurrentViewWidth and getCurrentViewHeight return
		// the device screen size.
		if (host == null) {
			PyxisLog.d("Pyxis", getScreenName() + " (root screen) onSizeChanged");
		} else {
			PyxisLog.d("Pyxis", getScreenName() + " (screen host) onSizeChanged");
		}
		
		measureComplete = false;
	}

	@Override
	public void onSizeChanged(
			final int w, final int h, final int oldw, final int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);

		// Size may change when BaseView is disposed...
		// Size may change when a child view gets hidden.
		if (!isDisposed && displayChanged) {
			// Only the first resize after onDisplayChanged passes on. Other resizes, such as a
			// child being hidden, do not reset the measurement.
			displayChanged = false;
			onSizeChanged(w, h);
		}
	}
	
	/**
	 * When orientation changes, this gets called.
	 * 
	 */
	public void onDisplayChanged() {
		if (host == null) {
			PyxisLog.d("Pyxis", getScreenName() + " (root screen) onDisplayChanged");
		} else {
			PyxisLog.d("Pyxis", getScreenName() + " (screen host) onDisplayChanged");
		}
		
		displayChanged = true;
		reloadResources();

		if (contentViews != null) {
			for (int i = 0, size = contentViews.length; i < size; i++) {
				IContentView contentView = contentViews[i];
				if (contentView != null) {
					contentView.onDisplayChanged();
				}
			}
		}
	}

	/**
	 * This gets called when the activity
	 * is recreated. The base view subviews
	 * have been created, but rendering
	 * and everything else should not be
	 * done.
	 */
	public void onPostCreate() {
		// Nothing to do by default.
	}
	
	/**
	 * This gets called when the hosting
	 * activity paused.
	 */
	public void onPause() {
		// Nothing to do by default.
	}
	
	/**
	 * This gets called when the hosting
	 * activity resumes.
	 */
	public void onResume() {
		// The first resume never triggers a refresh.
		if(!activity.isFirstResume()) {
			if (shouldRefreshOnResume()) {
				requestData(true);
			}
		}
		
		Intent intent = activity.getIntent();
		if(intent != null) {
			if(intent.hasExtra("CLEAR_UI_DATA_ON_RESUME") &&
				intent.getBooleanExtra("CLEAR_UI_DATA_ON_RESUME", false)) {

				clearUIData(true);
			}
		}
		// For root views a set flag calls markForDeath(false). The flag is then reset in the
		// intent, so later resumes do not clear the data again.
		if(intent != null && host == null) {
			if(intent.getBooleanExtra("CLEAR_UI_DATA_ON_RESUME", false)) {
				activity.markForDeath(false);
			}
			intent.putExtra("CLEAR_UI_DATA_ON_RESUME", false);
		}
	}

	protected void setContentViewUIDataFlags() {
		for(int ii = 0; ii < contentViewNeedsUIUpdated.length; ii++) {
			contentViewNeedsUIUpdated[ii] = true;
		}
	}
	
	/**
	 * Clears UI data. Must be called from UI thread.
	 * 
	 * @setInitialContentFlags: After the UI data has been cleared, the data
	 * in the content may not be up to date. This flag controls whether the 
	 * content views should be marked that they need to be updated.
	 */
	public void clearUIData(boolean setInitialContentFlags) {
		if(setInitialContentFlags) {
			setContentViewUIDataFlags();
		}

		// title - reset to base title
		rebuildTitle();
	}
	
	/**
	 * Tests whether the screen should be refreshed on resume.
	 */
	public boolean shouldRefreshOnResume() {
		
		ViewConfig viewConfig = getCurrentViewConfig();
		if(viewConfig == null) {
			return false;
		}
		
		Screen screenConfig = getScreenConfig();
		
		if (screenConfig != null) {
			
			// Add screens, and list builders hosted on an add screen, never refresh on resume.
			if (screenConfig.getScreenType() == Enums.EScreenType.ADD) {
				return false;
			} else if (host != null &&
				host instanceof ListBuilderControl &&
				host.getParentDataView() != null &&
				host.getParentDataView().getScreenConfig() != null &&
				host.getParentDataView().getScreenConfig().getScreenType() == Enums.EScreenType.ADD) {

				return false;
			}
		}

		final Enums.EDataBehavior behavior = screenConfig.getDataBehavior();
		boolean result = false;
		if (behavior == Enums.EDataBehavior.LOCAL ||
			behavior == Enums.EDataBehavior.PREFILL_AND_LOCAL) {

			// Only refresh if a table used by the current view was updated
			// since the last render.
			String sql = getCurrentViewConfig().getClientSideSQL();
			// A LOCAL screen refreshes only if a table named in double quotes in the view's SQL
			// was updated at or after the last render. Example: an update of Account matches only
			// if the SQL contains "Account" in quotes. Before the first render lastRenderTime is
			// 0, so any recorded update matches.
			long lastScreenRenderTime = getLastRenderTime();
			Enumeration<String> e = DataServer.updatedEntityTimes.keys();
			while(e.hasMoreElements()) {
				String tableName = e.nextElement();
				long time = -1;
				Date updatedAt = DataServer.updatedEntityTimes.get(tableName);
				if (updatedAt != null) {
					time = updatedAt.getTime();
				}
				if (time > -1 &&
					time >= lastScreenRenderTime &&
					(sql.indexOf("\""+tableName+"\"") > -1)) {

					result = true;
					break;
				}
			}
		} else if (behavior == Enums.EDataBehavior.SERVER ||
			behavior == Enums.EDataBehavior.PREFILL_AND_REFRESH) {

			if (viewConfig.getCacheType() == Enums.ECacheType.AUTO_POLL) {
				// Request new data from server if Resume is called.
				result = true;
			}
		}
		
		return result;
	}
	
	private long getLastRenderTime() {
		return lastRenderTime;
	}

	/**
	 * This gets called when the hosting
	 * activity restarts.
	 */
	public void onRestart() {
		// Nothing to do by default.
	}

	/**
	 * Called when the back key is pressed
	 * on the activity.
	 * 
	 * @return false to prevent the hosting
	 * host from continuing its processing,
	 * true to allow the hosting host
	 * to do its normal processing.
	 */
	public boolean onBackPressed() {
		boolean performSuperProcessing = true;
		
		// An open search bar takes the back press first, except in TOP mode.
		if(globalSearchBar != null && 
			globalSearchBar.isSearching() &&
			getSearchDisplayMode() != Enums.EGlobalSearchAppMode.TOP) {
			
			globalSearchBar.stopSearch();
			
			performSuperProcessing = false;
		}
		else if(this instanceof FormView) {
			RelativeDataView dataView = ((FormView)this).getCurrentDataView();
			
			// As long as all of the screen hosts return true, then we will want to
			// return true.
			ArrayList<ScreenHostControl> screenHosts = dataView.getHosts();
			// The first host returning false stops the loop and blocks the default processing.
			for (ScreenHostControl current : screenHosts) {
				if (current.getBaseView() != null) {
					performSuperProcessing = current.getBaseView().onBackPressed();
					
					if (!performSuperProcessing) {
						break;
					}
				}
			}
		}
		
		return performSuperProcessing;
	}
	
	/** 
	 * Called when the search button is on the activity.
	 * 
	 * @return true to indicate the processing has been done
	 * and that nothing more should be done.
	 * false to do normal processing.
	 */
	public boolean onSearchRequested() {
		boolean performSuperProcessing = false;
		
		// TOP mode is left to the activity; otherwise the bar is toggled and true reports it as
		// handled.
		if(globalSearchBar != null && 
			getSearchDisplayMode() != Enums.EGlobalSearchAppMode.TOP) {
			
			if(globalSearchBar.isSearching()) {
				globalSearchBar.stopSearch();
			}
			else {
				globalSearchBar.startSearch();
			}
			
			performSuperProcessing = true;
		}
		
		return performSuperProcessing;
	}

	/**
	 * Reloads the banner, title and about images and the background.
	 */
	public void reloadResources() {
		if (bannerImageView != null) {
			ImageResource banner = getBannerImage();
			if (banner.getBitmap() != null) {
				bannerImageView.setImageBitmap(banner.getBitmap());
			} else if (BaseConfig.shouldDisplayBanner()) {
				// The reset to 0 makes ImageView load the resource again, because it skips a
				// setImageResource call with the id it already shows; the orientation may have
				// changed its variant.
				bannerImageView.setImageResource(0);
				bannerImageView.setImageResource(banner.getResId());
			}
		}
		if (titleBannerImageView != null) {
			ImageResource titleBanner = getTitleImage();
			if (titleBanner.getBitmap() != null) {
				titleBannerImageView.setImageBitmap(titleBanner.getBitmap());
			} else {
				titleBannerImageView.setImageResource(0);
				titleBannerImageView.setImageResource(titleBanner.getResId());
			}
		}
		if (aboutImageView != null) {
			ImageResource about = getAboutImage();
			if (about.getBitmap() != null) {
				aboutImageView.setImageBitmap(about.getBitmap());
			} else {
				aboutImageView.setImageResource(0);
				aboutImageView.setImageResource(about.getResId());
			}
		}

		setBackgroundAndStyle();
	}
	
	protected ImageResource getBannerImage() {
		Bitmap bmp = DBConfig.getInstance().getConvertedImageConfig(
				"BannerConfig", activity.getOrientation());
		return new ImageResource(bmp, R.drawable.banner);
	}
	
	protected ImageResource getTitleImage() {
		Bitmap bmp = DBConfig.getInstance().getConvertedImageConfig(
				"TitleBackgroundImageConfig", activity.getOrientation());
		return new ImageResource(bmp, R.drawable.title_background);
	}

	protected ImageResource getAboutImage() {
		Bitmap bmp = DBConfig.getInstance().getConvertedImageConfig(
				"AboutImageConfig", activity.getOrientation());
		return new ImageResource(bmp, R.drawable.about_image);
	}

	public StyleConfig getScreenStyle() {
		return screenStyle;
	}

	public void setScreenStyle(StyleConfig style) {
		this.screenStyle = style;
		
		if(this.screenStyle == null) {
			this.screenStyle = getDefaultStyle();
		}

		setBackgroundAndStyle();
	}

	public StyleConfig getStatusStyle() {
		return statusStyle;
	}

	public void setStatusStyle(StyleConfig style) {
		this.statusStyle = style;

		applyStatusStyle();
	}

	public StyleConfig getTitleStyle() {
		return titleStyle;
	}

	public void setTitleStyle(StyleConfig style) {
		this.titleStyle = style;

		applyTitleStyle();
	}

	public void setTitleText(String text) {
		if(titleView != null && titleText != null) {
			titleText.setText(text);

			if(titleText.getText().length() > 0) {
				titleView.setVisibility(View.VISIBLE);
			}
			else {
				titleView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the title text.
	 * 
	 * @return The title text as a String, without any additional formatting.
	 */
	public String getTitleText() {
		return (titleText == null || titleText.getText() == null)
				? "" : titleText.getText().toString();
	}

	public void setStatusText(String text) {
		if(statusView != null) {
			// Local macros are expanded; null passes through unchanged.
			final String s = (text != null) ?
							(FormFactory.replaceLocalMacros(text, false)) : (text);

			statusText.setText(s);
			statusChanged();
		}
	}
	
	/**
	 * Returns the status text.
	 * 
	 * @return The status text as a String, without any additional formatting.
	 */
	public String getStatusText() {
		return statusText.getText().toString();
	}

	/**
	 * Shows the progress bar and the message in the status bar, if available.
	 * 
	 * Called when we want to let the user know to wait for our data.
	 * 
	 * @param status The message to show in the status bar.
	 */
	public void showProgressMessage(String status) {
		if (status == null) {
			status = getWaitingText();
		}

		// Progress is shown only by the root base view; views inside hosts forward to it.
		BaseView rootView = activity.getRootBaseView();
		if(rootView != this && rootView != null) {
			rootView.showProgressMessage(status);
		}
		else if(statusView != null &&
				(getCurrentViewConfig() == null ||
				!getCurrentViewConfig().getCacheType().equals(Enums.ECacheType.INTEL_REFRESH_NO_UI))) {
			// Every show adds one and every hide removes one; the bar disappears only at zero.
			// INTEL_REFRESH_NO_UI views neither show progress nor count.
			progressShowers++;
			progressBar.setVisibility(View.VISIBLE);
			setStatusText(status);
		}
	}

	public void hideProgressMessage() {
		// screen hosts delegate to the root base view
		if (host == null
			|| activity == null
			|| activity.getRootBaseView() == null) {
			
			if(statusView != null) {
				progressShowers--;
	
				// Clamped so extra hides cannot leave the count negative and swallow a later show.
				if(progressShowers <= 0) {
					progressShowers = 0;
					progressBar.setVisibility(View.INVISIBLE);
	
					setStatusText("");
				}
			}
		} else {
			activity.getRootBaseView().hideProgressMessage();
		}
	}

	/**
	 * Indicates whether the progress bar is being displayed.
	 * 
	 * @return True if the progress bar is being displayed.
	 */
	public boolean isShowingProgress() {
		return (progressBar == null) ? false : (progressBar.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * When the status text or progress visibility has changed, this gets called.
	 */
	protected void statusChanged() {
		// The status bar is hidden while it has no text and no progress.
		if(statusView != null) {
			if(statusText.getText().length() > 0 ||
					progressBar.getVisibility() == View.VISIBLE) {
				statusView.setVisibility(View.VISIBLE);
			}
			else {
				statusView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Drops in a status view. This control shows messages on the status of
	 * updates, syncs, and network communication.
	 */
	protected void addStatusView() {
		// These optional views are only added here, so addPinnedBottomView, addAboutImage and
		// addViewBelowAboutImage must be called before prepare reaches this step.
		if (pinnedBottomView != null) {
			addView(pinnedBottomView);
		}
		if (this.aboutImageView != null) {
			addView(aboutImageView);
		}
		if (this.viewBelowAboutImage != null) {
			addView(viewBelowAboutImage);
		}
		statusView = new BaseViewChildRelativeLayout(activity);
		statusView.setId(STATUS_ID);

		statusText = new StyledTextView(activity);
		statusView.addView(statusText);

		progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		progressBar.setLayoutParams(rightParams);

		statusView.addView(progressBar);

		// Starts hidden; statusChanged shows it once there is text or progress.
		statusView.setVisibility(View.GONE);
		addView(statusView);

		applyStatusStyle();
	}

	/**
	 * Applies the status style to the status view
	 */
	protected void applyStatusStyle() {
		if(statusStyle != null) {
			FormFactory.setTextStyle(statusText, statusStyle, null);
			FormFactory.setStyle(statusView, statusStyle, null, null, null, false);
			// The spinner is tinted with the status font colour.
			progressBar.getIndeterminateDrawable().setColorFilter(statusStyle.getFontColor(), PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * (Dev) Creates the about image view if needed and sets its image. The
	 * view is added to the screen by {@link #addStatusView()}.
	 */
	protected void addAboutImage() {
		
		Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig(
				"AboutImageConfig", getResources().getConfiguration().orientation);
		if (aboutImageView == null) {
			aboutImageView = new BaseViewChildImageView(activity);
			aboutImageView.setId(ABOUT_ID);
		}
		if (bitmap != null) {
			aboutImageView.setImageBitmap(bitmap);
		} else {
			aboutImageView.setImageResource(R.drawable.about_image);
		}
	}

	/**
	 * Drops the wordmark image into the screen, if one is configured.
	 * 
	 */
	protected void addWordMarkImage() {
		Bitmap bitmap = DBConfig.getInstance().getConvertedImageConfig(
				"WordmarkConfig", getResources().getConfiguration().orientation);
		if (bitmap != null) {
			wmImageView = new BaseViewChildImageView(activity);
			wmImageView.setId(WORDMARK_ID);
			wmImageView.setImageBitmap(bitmap);
			addView(wmImageView);
		}
	}

	protected void addPinnedBottomView(View view) {
		// Only stores and tags the view; addStatusView adds it to the layout.
		pinnedBottomView = view;
		pinnedBottomView.setId(PINNED_ID);
	}

	protected void addViewBelowAboutImage(View view) {
		viewBelowAboutImage = view;
		viewBelowAboutImage.setId(VIEW_BELOW_ABOUT_ID);
	}

	protected void addCopyrightView(int padding) {
		String copyrightText = DBConfig.getInstance()
			.getAppPropertyString(AppProperty.COPYRIGHT_TEXT);

		if (copyrightText != null && !copyrightText.equals("")) {
			// holds copyright statement
			StyledTextView copyrightView = new StyledTextView(activity) {
				// Relayouts on its own visibility change, like the BaseViewChild classes.
				@Override
				protected void onVisibilityChanged(View changedView, int visibility) {
					super.onVisibilityChanged(changedView, visibility);

					if(changedView == this) {
						resetUpLayout();
					}
				}
			};
			copyrightView.setId(VIEW_BELOW_ABOUT_ID);
			copyrightView.setText(copyrightText);
			copyrightView.setStyle(false);
			copyrightView.setPadding(padding, padding, padding, 0);

			int loginColor = DBConfig.getInstance().getAppPropertyInt(AppProperty.LOGIN_SCREEN_TEXT_COLOR);

			StyleFactory.setFontColor(copyrightView, loginColor, loginColor);

			addViewBelowAboutImage(copyrightView);
		}
	}

	/**
	 * (Dev) Creates advertisement view and load ads into it if set to display 
	 * ads in Configs
	 */
	protected void addAdvertisementView() {
		if (this.screenConfig != null) {
			// App property 235 selects the ad mode and property 236 the request interval.
			String strAdvertisementMode = DBConfig.getInstance()
					.getAppPropertyString(AppProperty.AD_MODE);
	
			Enums.EAdMode mode = Enums.EAdMode.convert(strAdvertisementMode);
			if (mode == Enums.EAdMode.DISABLED) {
				// Nothing to do.
			}
			else {
				
				// Create the background of the ad.
				BaseViewChildLinearLayout adBackground  = new BaseViewChildLinearLayout(activity);
				adBackground.setId(ADVERTISEMENT_ID);
				adBackground.setGravity(Gravity.CENTER);
				adBackground.setBackgroundColor(Color.DKGRAY);
				adBackground.setPadding(0, 7, 0, 4);
				
				// adControl will display inside the adBackground.
				AdView adControl = new AdView(activity);
		          
		        // request interval for new ads, from the app properties
				final int adChangeInterval = DBConfig.getInstance().getAppPropertyInt(AppProperty.AD_FREQUENCY);
				adControl.setRequestInterval(adChangeInterval);
		        
		        
		        if (mode == Enums.EAdMode.ENABLED_TEST_MODE ||
		                mode == Enums.EAdMode.LOCATION_ENABLED_TEST_MODE)
		        {
		               String[] testDevices = new String[]{"emulator"};
		               AdManager.setTestDevices( testDevices );
		        }
		        
		        if (mode == Enums.EAdMode.LOCATION_ENABLED ||
	             mode == Enums.EAdMode.LOCATION_ENABLED_TEST_MODE)
		        {
		               AdManager.setAllowUseOfLocation(true);
		        }
		        
				adBackground.addView(adControl);
				
				advertisementView = adBackground;
		        addView(advertisementView);
			}     
		}
	}

	/* *********************************************************************
	 * ************************ Custom Logic Gates ***********************
	 * ********************************************************************
	 */
	/**
	 * Returns an IContentView implementor.
	 * 
	 * See implementor for details.
	 * 
	 * @param config
	 * @return
	 */
	protected abstract IContentView createContentView(ViewConfig config);

	/**
	 * Add a content view to the screen, if a view selector is required, the
	 * selector's tab control will be added instead.
	 */
	protected synchronized void addContentView() {
		// A selector replaces the single content view unless the activity shows a global search
		// result screen.
		if (screenConfig != null &&
			screenConfig.getViewDropDownMode() != Enums.EViewSelectionMode.NONE &&
			activity.getScreenConfig().getScreenType() != Enums.EScreenType.GLOBAL_SEARCH_RESULT) {

			int viewID = currentViewID;
			switch (screenConfig.getViewDropDownMode()) {
				case DROPDOWN:
					selectorView = new DropDownView(activity, this, headerView);
					break;
				case TABS:
					selectorView = new TabView(activity, this, headerView);
					break;
				case HORIZONTAL:
					selectorView = new HorizontalView(activity, this, headerView);
					break;
				// PAGE and BUBBLE both use BubbleView.
				case PAGE:
					selectorView = new BubbleView(activity, this, headerView);
					break;
				case BUBBLE:
					selectorView = new BubbleView(activity, this, headerView);
					break;
				default:
					break;
			}

			// The tab control takes CONTENT_ID so the layout treats it as the content.
			selectorView.getTabControl().setId(CONTENT_ID);
			addView(selectorView.getTabControl());
			selectorView.setSelection(viewID, false);
		}
		else {
			IContentView view = createContentView(getViewConfig(currentViewID));
			int index = indexOfViewConfig(currentViewID);
			// A content view whose config id is not found is not stored in contentViews.
			if (index >= 0) {
				contentViews[index] = view;
			}

			View topView = view.getContentView();
			topView.setId(CONTENT_ID);
			addView(topView);
		}
	}

	/**
	 * Creates and stores the content view for a view configuration.
	 * 
	 * @return The view of the new content.
	 */
	protected synchronized View newContentView(ViewConfig viewConfig) {
		IContentView view = createContentView(viewConfig);
		int index = indexOfViewConfig(viewConfig.getID());
		if (index >= 0) {
			contentViews[index] = view;
		}
		return view.getContentView();
	}

	/**
	 * Replaces the content view at the given index with a newly created one.
	 */
	public void recreateContentView(int index) {
		ViewConfig config = getViewConfigAt(index);
		IContentView oldContent = getContentViewAt(index);
		View newView = newContentView(config);

		if (oldContent != null) {
			View oldView = oldContent.getContentView();
			ViewGroup parent = (ViewGroup) oldView.getParent();
			if (parent != null) {
				int childIndex = parent.indexOfChild(oldView);
				if (childIndex >= 0) {
					parent.removeViewAt(childIndex);
					// Inserted at the old child index so the sibling order stays the same.
					parent.addView(newView, childIndex, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				}
			}
		}

		if (selectorView != null) {
			selectorView.swapContent(config.getID(), contentViews[index]);
		}
	}

	public void switchView(int viewID) {
		// Requires a selector view.
		selectorView.setSelection(viewID, true);
	}

	/**
	 * Called when another view of the screen was selected.
	 */
	public synchronized void onViewSelectionChanged(int viewConfigID) {
		if (globalSearchBar != null && globalSearchBar.isSearching()) {
			globalSearchBar.stopSearch();
		}

		currentViewID = viewConfigID;

		// preventRequest skips exactly one request and is then cleared.
		if (preventRequest) {
			preventRequest = false;
		}
		else {
			requestData(false);
		}

		ScreenFlowManager.dismissSoftKeyboardSafely(activity);

		// The refresh timers restart for the newly selected view.
		activity.cancelRefreshDataTimer();
		activity.startRefreshDataTimers();

		// The header is rebuilt for the newly selected view's configuration.
		removeHeaderView();
		addHeaderView();
	}

	/**
	 * Updates a table of data.
	 */
	public abstract void updateData(DataTable table);

	/**
	 * Determines whehter or not the screen has any dynamic maps in any of its
	 * views.
	 * 
	 * @return True if the screen has dynamic maps.
	 */
	public boolean hasDynamicMaps() {
		return false;
	}

	/* *********************************************************************
	 * ************************** Default Methods **************************
	 * ********************************************************************
	 */
	public HashMap<String, String> getDefaultValues() {
		
		// Only generate the default values if needed.
		if (mLastDefaultValuesViewID != currentViewID) {
			mDefaultValues.clear();
	
			ViewConfig viewConfig = getCurrentViewConfig();
			if (viewConfig != null) {
				mDefaultValues.putAll(viewConfig.getDefaultValues());
			}
		}
		return mDefaultValues;
	}

	/**
	 * Returns the height available to the current content view.
	 * 
	 */
	public int getCurrentViewHeight() {
		
		// defaults as the height of the screen
		int currentheight;
		
		IContentView wrapper = getCurrentContentView();
		final View contentView = (wrapper != null) ? (wrapper.getContentView()) : (null);
		
		// Example: measured height 800 with padding 10 top and 20 bottom gives 770.
		if(measureComplete && contentView != null) {
			currentheight = contentView.getMeasuredHeight() -
				contentView.getPaddingTop() -
				contentView.getPaddingBottom();
		}
		else {
			currentheight = Device.getInstance().getScreenHeight();
		}

		return currentheight;
	}

	/**
	 * Returns the width available to the current content view.
	 * 
	 */
	public int getCurrentViewWidth() {
		
		// defaults as the width of the screen
		int currentWidth;
		
		IContentView wrapper = getCurrentContentView();
		final View contentView = (wrapper != null) ? (wrapper.getContentView()) : (null);

		if(measureComplete && contentView != null) {
			currentWidth = contentView.getMeasuredWidth() -
				contentView.getPaddingRight() -
				contentView.getPaddingLeft();
		}
		else {
			currentWidth = Device.getInstance().getScreenWidth();
		}

		return currentWidth;
	}

	/**
	 * Obtains the bare default style. This is a black font on a
	 * completely transparent background. Used by the {@link IContentView}
	 * children.
	 * 
	 * @return the default style, don't change anything in this ;)
	 */
	public static StyleConfig getDefaultStyle() {
		// Created on first use and shared by every caller, so it must not be changed. Colour 0 is
		// fully transparent, and 0xFF000000 is opaque black.
		if(transparentSingletonstyle == null) {
			transparentSingletonstyle = new StyleConfig();

			transparentSingletonstyle.setBackgroundColor(0);
			transparentSingletonstyle.setBackgroundColor2(0);

			transparentSingletonstyle.setBorderColor(0);
			transparentSingletonstyle.setFontColor(0xFF000000);

			transparentSingletonstyle.setFontBold(false);
			transparentSingletonstyle.setFontItalic(false);
			transparentSingletonstyle.setFontUnderline(false);

			transparentSingletonstyle.setBorderStyle(0);
			transparentSingletonstyle.setPadding(null);
		}

		return transparentSingletonstyle;
	}

	/**
	 * Returns the child view that should hold the focus.
	 */
	public abstract View getFocusChild();

	/**
	 * Returns the primary key for the primary entity that contains the query used for the current view.
	 * This method should be overridden by sub classes.
	 * 
	 */
	public String getCurrentViewEntityPrimaryKeyValue() {
		return null;
	}

	/**
	 * Get the recent item title text.
	 * 
	 * @return
	 */
	protected String getRecentItemTitleText() {
		String text;
		
		Intent intent = activity.getIntent();
		// A recent item title passed in the intent takes precedence over the title text.
		if (intent.hasExtra("FindResultsRecentItemTitle")) {
			text = activity.getIntent().getStringExtra(
					"FindResultsRecentItemTitle");
		}
		else {
			text = getTitleText();
			if (text == null || text.length() <= 0) {
				text = baseTitleText;
			}
		}
		
		return text;
	}

	/**
	 * Helper method for determining if we should add a screen to the recent
	 * items list.
	 * 
	 * @param screenView The screen view to evaluate.
	 * 
	 * @return True if we should add the screen to the recent items list.
	 */
	protected boolean shouldAddToRecentItems(ScreenAndView screenView) {
		return screenView.getScreen().shouldAddToRecentStack();
	}

	/**
	 * Gets the user's current location for the given view. When the location
	 * arrives, a pending data request is made with it.
	 */
	protected void getCurrentLocation(ViewConfig curViewConf, boolean restoreProgress) {
		final boolean isGpsRequired = curViewConf.isGPSEnabled();
		final int viewID = curViewConf.getID();
		// A view listens for its own location only when it needs GPS and the device-wide GPS is
		// off. With global GPS the last device location is copied and no callback follows.
		if (isGpsRequired && !Device.getInstance().isUsingGlobalGPS()) {
			final InstantGPSListener gpsListener = new InstantGPSListener();
			// Callback for the requested location
			InstantGPSListener.LocationResult locationResult = new InstantGPSListener.LocationResult() {
				@Override
				public synchronized void gotLocation(Location location) {
					// The location is stored even when the view has stopped waiting, so the next
					// request uses it.
					BaseView.this.location = location;
					// only act if this view is still waiting for a location
					if(getViewGPSState(viewID) == GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION) {
						// Check for null location
						if (location == null) {
							// A missing fix is reported as error -4, which onDataResponseError
							// passes to handleErrorNoLocation. That shows the view's GPS error
							// message as status. The request object only carries the error to that
							// handler and is never sent.
							PyxisLog.d("PyxisGPS", "Did not get a GPS location. Failing request.");
							BaseView.this.setViewGPSState(viewID, GPSState.NO_LOCATION);
							DataServerRequest req = new DataServerRequest(
								"mdmController.aspx",
								Enums.ERequestType.MDM,
								Enums.EDataDirection.DOWN,
								Enums.EMessagePriority.USER,
								Enums.ECachePolicy.NO_CACHE,
								false,
								false,
								false,
								BaseView.this);

							// Generate error for no location,
							// call method DataResponseError to handle no location
							ErrorMessage error = new ErrorMessage(-4,
									curViewConf.getGpsErrorMessage());

							DataResponse resp = new DataResponse();
							resp.setError(error);

							MessageEnvelope env = new MessageEnvelope(req, resp);
							onDataResponseError(env);
						} else {
							// Logic for handling location obtained
							Calendar locationTime = Calendar.getInstance();
							locationTime.setTimeInMillis(location.getTime());
							SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
							String fixTimeString = formatter.format(locationTime.getTime());
							String msg = "Got a new location: Now at [" + location.getLatitude()
									+ "] by [" + location.getLongitude() + "] at " + fixTimeString;
							PyxisLog.d("PyxisGPS", msg);
							// Removes the GPS waiting message. With restoreProgress set, the
							// generic progress is shown again for the data request that follows.
							hideProgress();
							if(restoreProgress) {
								showProgress(null);
							}

							// make call to data server
							if(getViewGPSState(viewID) == GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION &&
								requestParamValues != null) {
								// The state is checked again because requestParamValues may have
								// been cleared by a request made in between.
								PyxisLog.d("PyxisGPS", "Requesting data with GPS location.");
								setViewGPSState(viewID, GPSState.LOCATION_RECEIVED);

								requestData(
									requestParamValues.forceRefresh,
									requestParamValues.extras,
									requestParamValues.isImage);
							}
						}
					}
				}
			};

			// If the listener cannot start, the state becomes LOCATION_REQUEST_FAILED. Later
			// requestData calls are then no longer ignored, and the saved parameters are not
			// replayed.
			if(!gpsListener.getLocation(
				locationResult,
				curViewConf.getGpsAccuracy(),
				curViewConf.getGpsWaitTime(),
				curViewConf.getGpsStaleTime())) {

				// couldn't turn on GPS
				setViewGPSState(viewID, GPSState.LOCATION_REQUEST_FAILED);
				if(showUIOnRequest) {
					hideProgress();
				}
			}
		} else if (Device.getInstance().isUsingGlobalGPS()) {
			this.location = Device.getInstance().getLocation();
		}
	}

	/**
	 * Will fetch the state of the GPS for the given view.
	 * 
	 * @return The current state of the GPS feature for the view.
	 */
	protected GPSState getViewGPSState(int viewID) {
		// An unknown view id reads as NO_LOCATION.
		int index = indexOfViewConfig(viewID);
		return (index > -1) ? (viewGpsState[index]) : (GPSState.NO_LOCATION);
	}

	protected synchronized void setViewGPSState(int viewID, GPSState gpsState) {
		int index = indexOfViewConfig(viewID);
		if(index > -1) {
			viewGpsState[index] = gpsState;
		}
	}

	public ScreenHostControl getParentScreenHost() {
		return host;
	}

////////////////////////
/////////// Find Methods
////////////////////////
	/**
	 * The id of the search result view of the screen.
	 */
	protected int searchResultViewID;

	public void setFindPerformed(int viewID, boolean value) {
		int viewIndex = indexOfViewConfig(viewID);

		// Allocated on first use, one flag per view config.
		if (findPerformed == null) {
			int viewCount = views.length;
			findPerformed = new boolean[viewCount];
			for (int i = 0; i < viewCount; i++) {
				findPerformed[i] = false;
			}
		}

		if (viewIndex != -1) {
			findPerformed[viewIndex] = value;
		}
	}

	@Override
	public boolean wasFindPerformed(int viewID) {
		int viewIndex = indexOfViewConfig(viewID);
		return (findPerformed != null) ? (findPerformed[viewIndex]) : (false);
	}

	@Override
	public HashMap<String, String> getFindParams() {
		// With a search result view id of 10 or more, only the find target view gets the
		// parameters. Example: result view 12 and mViewIDToUseFind 0 gives null on view 11 and the
		// params on view 12. With mViewIDToUseFind 15, only view 15 gets them. Values 1 to 10 for
		// mViewIDToUseFind hide nothing.
		return  (searchResultViewID >= 10 &&
			((mViewIDToUseFind > 10 && currentViewID != mViewIDToUseFind) ||
			(mViewIDToUseFind == 0 && currentViewID != searchResultViewID))) ?
				null : findParams;
	}
	
	@Override
	public void setFindParams(HashMap<String, String> findParams, boolean ignoreSHConfig) {
		// A host keeps find parameters only if its control is a find-results host, unless
		// ignoreSHConfig is set.
		if (host != null && !ignoreSHConfig) {
			Control config = host.getControlConfig();
			if(config.isFindResultsScreenHost()) {
				this.findParams = findParams;
			}
		} else {
			this.findParams = findParams;
		}
	
		// Set the selected view to the find results
		if (this.findParams != null &&
			this.findParams.size() > 0 &&
			mViewIDToUseFind >= 10 &&
			getSelectorView() != null) {
	
			// Switches to the find view only for non-empty params, a find view id of 10 or more,
			// and a selector view.
			getSelectorView().setSelection(mViewIDToUseFind, false);
		}
	}

	/**
	 * Execute a find. If the screen has a search results view, it is switched
	 * to; otherwise the data is requested.
	 * 
	 * @param forceRefresh Specifies whether we reach out to the server for
	 * the most recent and consistent data.
	 * 
	 * @see requestData
	 * @see performQuickFind
	 */
	@Override
	public void performFind(boolean forceRefresh) {
		int currentViewID = getCurrentViewID();
		PyxisLog.d("Pyxis", "Performing find on " + screenConfig + ", View #" + currentViewID);
		
		// Switch to the search results view if needed - no need to check for selector, that will
		// happen in the setSelection! ;) We will only do this if there is indeed a
		// search results view.
		int searchResultViewID = screenConfig.getSearchResultViewID();
		// On this path the view switch replaces the explicit request, and forceRefresh is not
		// passed on.
		if (searchResultViewID > 0 && searchResultViewID != currentViewID) {
			PyxisLog.d("Pyxis", "Switching to search results view.");
			
			setFindPerformed(searchResultViewID, true);
			switchView(searchResultViewID);
		} else {
			requestData(forceRefresh);
		}
	}

	/**
	 * Perform a Quick Find on the collection.
	 * 
	 * @param query
	 * @param forceRefresh
	 */
	@Override
	public void performQuickFind(final String query, boolean forceRefresh) {
		// Set the flag that will later specify if we need to filter that data for quick find after
		// the data has been fetched from the server.
		if (forceRefresh) {
			// Only set here, never cleared, so a later non-forced quick find keeps an earlier true
			// value.
			performFilterQuickFindAfterDataRequest = true;
		}
		
		// Keep track of the query in this base view, as well as in the search bar
		// itself.
		this.quickFindQuery = query;
	
		if(searchBar != null) {
			searchBar.setSearchText(query);
		}
		if(globalSearchBar != null) {
			globalSearchBar.setSearchText(query);
		}
	
		// Create the base parameters.
		ViewConfig findView = screenConfig.getFindView();
		Control findField = screenConfig.getFindField();
		if (findView != null && findField != null) {
			// Set the find parameters for the view.
			findParams = new HashMap<String, String>(3);
			findParams.put("FindView", String.valueOf(findView.getID()));
	
			if (User.Current().isFindsCrossTerritory()) {
				findParams.put("AddTerrFilter", String.valueOf(true));
			}
	
			// Add the find param for the search query.
			findParams.put(String.valueOf(findField.getID()), query);
	
			// Add default values for the find view to the find parameters collection.
			findView.addUploadDefaultsForFind(findField, findParams);
	
			// Execute this find we just created.
			performFind(forceRefresh);
		} else if (findView != null) {
			PyxisLog.e("Pyxis", "Could not locate any find view for " + this);
		} else {
			PyxisLog.e("Pyxis", "Could not locate any find fields for " + this);
		}
	}

	/**
	 * Set a style and a background image to a view.
	 */
	protected void setBackgroundAndStyle() {

		BitmapDrawable screenBackgroundImage = null;

		Enums.EBackGroundImageMode imageMode = screenConfig.getBackgroundImageMode();
		if (imageMode != Enums.EBackGroundImageMode.NONE) {
			Bitmap screenBackground = screenConfig.getBackgroundImage(getResources().getConfiguration().orientation);
			if (screenBackground != null) {
				screenBackgroundImage = new BitmapDrawable(
					AppController.getAppContext().getResources(),
					screenBackground);
			}
			else if (BaseConfig.shouldDisplayScreenBackground()) {
				// The bundled background is used only when BaseConfig allows it.
				screenBackgroundImage = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.app_background);
			}
		}
		
		// Setup background image mode
		if (screenBackgroundImage != null) {
			applyBackgroundStyleToImage(
				screenBackgroundImage,
				screenBackgroundImage.getIntrinsicWidth(),
				screenBackgroundImage.getIntrinsicHeight());
		}
		
		// The background goes on the content or tab control, not on this view.
		View contentView = null;
		
		if(selectorView != null) {
			contentView = selectorView.getTabControl();
		}
		else {
			IContentView iContentView = getCurrentContentView();
			if(iContentView != null) {
				contentView = iContentView.getContentView();
			}
		}
		
		if(contentView != null) {
			FormFactory.setBackgroundStyle(contentView, screenStyle, null, screenBackgroundImage, null, false);
		}
	}

	/**
	 * @param dr
	 * BitmapDrawable object containing the background
	 * @param width
	 * Width of the elements on which background is to be applied,
	 * normally same as drawable width
	 * @param height
	 * Height of the elements on which background is to be applied,
	 * normally same as drawable height
	 */
	public void applyBackgroundStyleToImage(BitmapDrawable dr,
		int width, int height) {
		
		if (dr != null) {
			dr.setBounds(0, 0, width, height);

			switch (screenConfig.getBackgroundImageMode()) {
				case FIT_IMAGE_TO_CONTROL:
					dr.setGravity(Gravity.FILL);
					break;
				case TILE:
					dr.setGravity(Gravity.TOP | Gravity.LEFT);
					dr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					// falls through
				case TOP_LEFT:
				case FIT_CONTROL_TO_IMAGE:
					dr.setGravity(Gravity.TOP | Gravity.LEFT);
					break;
				default:
					dr.setGravity(Gravity.CENTER);
					break;
			}
		}
	}

	/* *********************************************************************
	 * ****************************** Implement Methods **********************
	 * ********************************************************************
	 */
	/**
	 * Shows the progress message on the UI thread.
	 * 
	 * @param msg
	 */
	public void showProgress(final String msg) {
		// These wrappers post to the UI thread, so they can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressMessage(msg);
			}
		});
	}

	public void hideProgress() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressMessage();
			}
		});
	}

	public void setStatus(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatusText(msg);
			}
		});
	}

	public void clearStatus() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatusText("");
			}
		});
	}

	public void setStatusWithError(ErrorMessage er) {
		this.setStatus(er.toString());
	}

	/**
	 * For screen hosts, we may need to interrupt the initial request to the server and perform
	 * a request on demand, such as when a find is requested.  Otherwise when the find is requested
	 * later, we may effectively skip the later request. 
	 */
	public void preventInitialRequest() {
		this.preventRequest = true;
	}
	
	/**
	 * Getter used by the refresh data timer to determine if it should refresh
	 * or not. This is checked every time the interval elapses.
	 */
	public boolean getPreventRefreshRequest() {
		return preventAutoPollRequests;
	}

	/**
	 * Fetches the data required to perform a request to the server.
	 * 
	 * @param screenConfig Screen configuration object to pull required field values from
	 * 
	 * @exception Thrown when a required field value is not present.
	 * 
	 * @return The required data in form of a hash map
	 */
	public HashMap<String, String> getRequestParams(Screen screenConfig) throws Exception {
		// Store the request parameters
		HashMap<String, String> requestParams = new HashMap<String, String>(3);

		IContextValues parentContextValues = null;
		if(host != null) {
			parentContextValues = host.getRequestContextValues();
		}

		// The override value from the intent is only read when no host supplies context values.
		String overrideData = null;
		if(parentContextValues == null) {
			overrideData =
				activity.getIntent().getExtras().getString("PYXIS_OVERRIDE_KEY");

			parentContextValues = activity.getParentContextValues();
		}

		if (screenConfig != null &&
			parentContextValues != null) {

			// fetch the entity column id
			Entity entity = getNavigationEntity(screenConfig);
			String key = entity.getPrimaryColumn();

			String data;
			if (key != null && key.length() > 0) {
				// The override is used once, for the first value looked up: the primary key if the
				// entity has one, otherwise the first filter field. Example: override "123" with
				// primary column "AccountID" gives {AccountID=123}, and the filter fields come
				// from the context.
				if(overrideData != null && overrideData.length() > 0) {
					data = overrideData;
					overrideData = null;
				}
				else {
					data = parentContextValues.getValue(key);
				}

				// Null and empty values are left out of the request.
				if (data != null && data.length() > 0) {
					requestParams.put(key, data);
				}
			}

			String[] filterFields = screenConfig.getAdditionalColumnID();
			if (filterFields != null && filterFields.length > 0) {
				for (int i = 0; i < filterFields.length; i++) {

					if(overrideData != null && overrideData.length() > 0) {
						data = overrideData;
						overrideData = null;
					}
					else {
						data = parentContextValues.getValue(filterFields[i]);
					}

					if (data != null && data.length() > 0) {
						requestParams.put(filterFields[i], data);
					}
				}
			}
		}

		// A form screen inside a host needs every required field in the context; only null counts
		// as missing, so an empty string passes. The exception makes requestData log and drop the
		// request.
		if (host != null && screenConfig != null &&
			screenConfig.getScreenType() == Enums.EScreenType.FORM) {

			ArrayList<String> requiredFields = screenConfig.getRequiredFields();
			int size = requiredFields.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					String requiredField = requiredFields.get(i);
					if (parentContextValues == null ||
						parentContextValues.getValue(requiredField) == null) {

						// required field is missing in request
						throw new Exception("Required Field Missing: " + requiredField);
					}
				}
			}
		}

		return requestParams;
	}

	/**
	 * Returns the entity a screen "navigates to": the parent entity for
	 * screens that are not form screens, otherwise the screen's entity.
	 * 
	 * @return The entity that this view subsets for navigation.
	 *
	 */
	protected Entity getNavigationEntity(Screen screenConfig) {
		Entity entity = null;
		if (!screenConfig.isFormScreen()) {
			entity = screenConfig.getParentEntity();
		}
		if (entity == null) {
			entity = screenConfig.getEntity();
		}
		return entity;
	}

	/**
	 * Default method for making requests.
	 * 
	 * @param forceRefresh
	 */
	public void requestData(boolean forceRefresh) {
		// Any new request dismisses the snapshot notification.
		hideRefreshAfterSnapshot();

		// Suspend any auto polling requests as we are refreshing our data.
		preventAutoPollRequests = true;

		// Only this overload suspends auto polling; both response callbacks lift the suspension
		// again.
		requestData(forceRefresh, null, false);
	}

	/**
	 * Other method for making requests.
	 * 
	 * @param forceRefresh Whether or not we are forcing a live refresh
	 * @param extras
	 * @param isImage
	 */
	public void requestData(boolean forceRefresh, HashMap<String, String> extras, boolean isImage) {
		hideRefreshAfterSnapshot();

		// we can only request data if it is an online screen
		if(screenConfig.getDataBehavior() == Enums.EDataBehavior.NO_DATA) {
			return;
		}

		ViewConfig viewConfig = this.getCurrentViewConfig();
		if (viewConfig == null) {
			PyxisLog.e("Pyxis", "Null view config trying to request data");
			return;
		}

		// GPS values
		if (viewConfig.isGPSEnabled() && !Device.getInstance().isUsingGlobalGPS()) {

			// take the state of the view to make the GPS decisions
			GPSState currGPSState = getViewGPSState(viewConfig.getID());

			// Location has already been requested, then ignore the request data
			if(currGPSState == GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION) {
				// Dropped, not queued: only the parameters saved by the first call are replayed
				// when the location arrives.
				PyxisLog.d("PyxisGPS", "Request data called while waiting for location. Ignoring...");
				return;
			}

			// A location is fetched when none is held, or once per forced refresh. The replayed
			// request is itself forced; locationRefreshRequested stops that replay from asking for
			// yet another location.
			if (currGPSState == GPSState.NO_LOCATION ||
				(forceRefresh && !locationRefreshRequested)) {

				// If we don't have a location to pass up, we gotta get one.
				PyxisLog.d("PyxisGPS", "GPS required but no location available. Requesting location...");
				// From here the request continues in the location callback, which replays these
				// saved arguments.
				setViewGPSState(viewConfig.getID(), GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION);
				requestParamValues = new RequestParameters(forceRefresh, extras, isImage);
	
				if(showUIOnRequest) {
					showProgress(viewConfig.getGpsWaitingMessage());
				}

				// Make sure we don't infinitely request locations
				if(forceRefresh) {
					locationRefreshRequested = true;
				}
	
				// passes call to the getCurrentLocation method
				getCurrentLocation(viewConfig, false);
	
				// the request is made in the callback of getCurrentLocation
				return;
			}
		}

		// Reset the values so we don't reuse bum locs/params if we force refresh on demand
		this.requestParamValues = null;
		if(forceRefresh) {
			// Cleared after a forced request goes out, so the next forced refresh fetches a fresh
			// location.
			locationRefreshRequested = false;
		}
	
		HashMap<String, String> requestParams = null;
	
		try {
			requestParams = getRequestParams(screenConfig);
		} catch (Exception e) {
			PyxisLog.w("Pyxis", e.getMessage());
			return;
		}
	
		// Merge any extra parameters into the request.
		if (requestParams != null) {
			if (extras != null) {
				requestParams.putAll(extras);
			}
		}
	
		// Add the find parameters if there
		ViewConfig view = getCurrentViewConfig();

		HashMap<String, String> findParams;
		// Same rule as getFindParams: views that are not the find target get no find parameters.
		if(screenConfig.getSearchResultViewID() >= 10 &&
			((mViewIDToUseFind > 10 && currentViewID != mViewIDToUseFind) ||
			(mViewIDToUseFind == 0 && currentViewID != screenConfig.getSearchResultViewID()))) {
			findParams = null;
		}
		else {
			findParams = getFindParams();
		}


		if(this.showUIOnRequest) {
			showProgress(null);
		}

		// Sent with the request. Before the first measure these are the device screen size.
		int contentHeight = this.getCurrentViewHeight();
		int contentWidth = this.getCurrentViewWidth();

		requestData(
			activity,
			screenConfig,
			view,
			requestParams,
			findParams,
			forceRefresh,
			isImage,
			contentHeight,
			contentWidth,
			location,
			this);
	}

	public static final void requestData(
		BaseActivity activity,
		Screen screenConfig,
		ViewConfig viewConfig,
		HashMap<String, String> params,
		HashMap<String,String> findParams,
		boolean forceRefresh,
		boolean isImage,
		int contentHeight,
		int contentWidth,
		Location location,
		IDataSyncCommunicable caller) {

		// NO_DATA screens send nothing and no callback follows.
		if(screenConfig.getDataBehavior() != Enums.EDataBehavior.NO_DATA) {

			// When a find targets a screen with more than one view, the view id
			// is only sent if one of the views is a search result view.
			boolean sendViewId = true;

			if(findParams != null) {
				if(findParams.containsKey("FindView") &&
						screenConfig.getViews().size() > 1) {
					sendViewId = false;
					for (ViewConfig screenViewConfig : screenConfig.getViews()){
						if(screenViewConfig.isSearchResult()) {
							sendViewId = true;
							break;
						}
					}
						
				}
			}

			boolean shareData = (screenConfig.getDataBehavior() == Enums.EDataBehavior.SHARE_VIEW_DATA);
			// Taken from the activity's screen, which differs from screenConfig when this view
			// sits inside a screen host.
			final int screenHostID = activity.getScreenConfig().getID(); 

			DataServer.Instance().requestData(
				screenHostID,
				screenConfig,
				viewConfig,
				viewConfig.getCacheType(),
				forceRefresh,
				params,
				findParams,
				sendViewId,
				shareData,
				isImage,
				contentHeight,
				contentWidth,
				location,
				caller);
		}
	}

	/**
	 * Hook called by a selector view before navigating to another view.
	 * 
	 * @param index
	 * @param tabButton
	 * @return True to signal that this call is being handled and no selection
	 * has to be performed.
	 */
	public boolean onPreNavigate(int index, View tabButton) {
		return false;
	}

	/**
	 * Returns the text shown in the status bar while data is requested: the
	 * waiting text of the current view, or a default text.
	 * 
	 */
	public String getWaitingText() {
		String waitingText = null;
		ViewConfig viewConfig = this.getCurrentViewConfig();
		if(viewConfig != null) {
			waitingText = viewConfig.getWaitingText();
		}

		if(waitingText == null ||
			waitingText.length() == 0) {

			waitingText = AppController.getString(R.string.refreshing_data);
		}

		return waitingText;
	}

	@Override
	public void onDataResponseSuccess(final MessageEnvelope envelope) {

		// Allow the auto polling requests again.
		this.preventAutoPollRequests = false;

		// Extract the required values from the envelope
		final DataServerResponse response = envelope.getDataServerResponse();
		final DataServerRequest request = envelope.getDataServerRequest();
		if (response.getError() != null) {
			PyxisLog.w("Pyxis", "Success was called with an error response!");

			// Hand this error over to the error handling.
			if (response.getError().getErrorCode() == -7) {
				// Only error -7 is passed on to the error handling; any other error on this path
				// is just logged.
				onDataResponseError(envelope);
			}
		}
		// Should the success response be ignored.
		// If the request allows Cache data to be returned and its just been returned but the
		// Live data has already completed, we don't update the screen.
		else {
			// A cached and a live response for the same request are both handled here, so the
			// completion flags are read and set under the request's lock. A cached reply arriving
			// after the live one has succeeded is dropped, so it never replaces newer data.
			synchronized (request) {
				final boolean ignoreResponse =
					(request.getCachePolicy() == Enums.ECachePolicy.INTEL_REFRESH &&
					 request.isLiveRequestCompletedSuccessfully() &&
					 envelope.isResponseFromCache());

				if (!ignoreResponse) {

					// Mark the request successful based on the data type
					if (envelope.isResponseFromCache()) {
						// Records which half of the request succeeded; the error path uses the
						// cached flag to decide whether cached data is already on screen.
						request.setCachedRequestCompletedSuccessfully(true);
					} else {
						request.setLiveRequestCompletedSuccessfully(true);
					}

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							ViewConfig currView = getCurrentViewConfig();

							// parse the view id
							int view = Utilities.IntValue(request.getViewId());
							int screen = Utilities.IntValue(request.getScreenID());
							// Replies for a view that is no longer selected are not displayed, but
							// lastRenderTime below is still updated.
							if (currView != null && view == currView.getID()) {
								final Enums.ECachePolicy cachePolicy = envelope.getDataServerRequest().getCachePolicy();
								final Enums.ECacheType cacheType = currView.getCacheType();
								boolean wantedCachedData = (cachePolicy == Enums.ECachePolicy.CACHE) ? true : false;
									
								if (cachePolicy == Enums.ECachePolicy.INTEL_REFRESH &&
									cacheType != Enums.ECacheType.INTEL_REFRESH_NO_UI) {
									synchronized (request) {
										// Cached data shown while the live request is outstanding
										// raises the "refreshing" toast. Otherwise the progress is
										// hidden and the same toast is switched to the success
										// text.
										if (!request.isLiveRequestReturned() && envelope.isResponseFromCache()) {
											startIntelligentRefreshWarning(envelope);
										} else {
											if(showUIOnRequest) {
												hideProgress();
											}
											stopIntelligentRefreshWarning(
													envelope, R.string.display_success_intel_refresh_succeeded);
										}
									}
								} else if(showUIOnRequest) {
									// Remove the display progress since we got data back.
									hideProgress();
								}

								// If the data is cached, we may want to display a message.
								if (envelope.isResponseFromCache() && !wantedCachedData && cacheType != Enums.ECacheType.INTEL_REFRESH_NO_UI) {
									// Shown only when cached data arrived although the request's
									// policy did not ask for the cache.
									setStatus(AppController.getString(R.string.displaying_cached_data));
								}
								else if(!isShowingProgress()) {
									clearStatus();
								}
	
								// Profile the data update.
								int hostId = (host == null) ? -1 : host.getID();
								String profilingInfoId = Utilities.createLoggingInfoId(
										"UpdateData", screen, view, hostId,
										request.getMessageDigest());
								myProfiler.start(profilingInfoId);
	
								DataTable currentTable = response.getParsedResponse();
								// An empty result for a find whose previous back-stack screen is a
								// find screen is turned into error -7. Its dialog listener then
								// navigates back.
								if(currentTable != null && currentTable.getRowCount() <= 0
									&& isShouldNavigateBackToFindOnError()) {
									errorListener= new PyxDialog.ResultListener() {
										@Override
										public void onResult(DialogInterface dialog, int result) {
											activity.onBackPressed();
										}
									};
	
									ErrorMessage error = new ErrorMessage(-7,
										AppController.getString(R.string.empty_response));
	
									envelope.getDataServerResponse().setError(error);
									onDataResponseError(envelope);
								}
								else {
									// Update the data of this base view.
									updateData(response);
									
									// Stop the profiling of the update.
									myProfiler.stop(profilingInfoId);
									DataServer.Instance().stopProfilerFor(request.getMessageDigest());
									
									// Log all of the information from the profiler.
									myProfiler.logAllStats();
									
									//reset showing UI
									showUIOnRequest = true;
								}
							}
						}
					});

					// Taken when the update is posted, not when it runs on the UI thread;
					// shouldRefreshOnResume compares table update times against it.
					lastRenderTime = (new java.util.Date()).getTime();
					
					if (!firstDataResponseReceived) {
						firstDataResponseReceived = true;
					}
				}
			}
		}
	}

	@Override
	public void onDataResponseError(final MessageEnvelope envelope) {
		// Allow the auto polling requests again prior.
		this.preventAutoPollRequests = false;

		// Extract the required values from the envelope
		final DataServerResponse response = envelope.getDataServerResponse();
		final DataServerRequest request = envelope.getDataServerRequest();
		final ErrorMessage error = response.getError();

		if(error == null) {
			PyxisLog.w("Pyxis", "Error called without an error response!");
			
			handleErrorNoCache(envelope);
		}
		else {
			int erCode = error.getErrorCode();
			switch(erCode) {
				// -5 only stops the progress, with no dialog or status text.
				case -5:
					hideProgress();
					return;
	
				case -4:
					handleErrorNoLocation(envelope);
					return;
	
				// Without an authentication screen, 106 falls through to the general handling
				// below.
				case 106: {
					// If we don't have an authentication screen, we do not have means for re-auth
					if (screenConfig.getAuthenticationScreenID() > 0){
						ScreenFlowManager sfManager = ScreenFlowManager.getInstance();
						sfManager.handleUnauthorizedResponse(false, true, error.getErrorMessage());
						return;
					}
					break;
				}
				case 107: {
					handleErrorNoCache(envelope, R.string.auth_datasource_locked);
					return;
				}
				// 111 clears the data cache and local properties, then continues into the 110
				// handling, so it also clears the auth cache and re-authenticates.
				case 111:
					// Clear out the cache.
					DataServer.Instance().clearDataCache();
						
					// Delete the local properties database.
					AppController.getInstance().deleteLocalPropetiesDb();
	
				case 110:
				{
					// delete local auth cache
					DSResponseCacheManager.Instance().clearLocalAuthCache();
					ScreenFlowManager sfManager = ScreenFlowManager.getInstance();
					sfManager.handleUnauthorizedResponse(true, true, error.getErrorMessage());
					return;
				}
	
				case 401:
					ScreenFlowManager sfManager = ScreenFlowManager.getInstance();
					sfManager.handleUnauthorizedResponse(false, true); // no message, as it is default error message
					return;

				default:
					break;
			}
	
			// Attempt to get cached data if it seems appropriate given the call context (errorResponse)
			if (!envelope.isResponseFromCache() && shouldTryForCachedDataOnFailure(envelope)) {
				PyxisLog.v("Pyxis", "Attempting to retrieve cache data on error.");
	
				// Retries the same envelope from the cache. The isResponseFromCache check above
				// keeps an error from a cached reply from retrying again.
				request.setForceCache(true);
				DataServer.Instance().getData(envelope);
			}
	
			synchronized (request) {
				if (isShouldNavigateBackToFindOnError()) {
					errorListener= new PyxDialog.ResultListener() {
						@Override
						public void onResult(DialogInterface dialog, int result) {
							activity.onBackPressed();
						}
					};
				}
	
				// If auto poll and we have already received data
				// supress any errors from here on
				if (getCurrentViewConfig() != null &&
					getCurrentViewConfig().getCacheType() == Enums.ECacheType.AUTO_POLL &&
					firstDataResponseReceived) {
						
					// After the first data on an auto-poll view, errors are suppressed for the
					// rest of this view's life; nothing in this class sets the flag back to false.
					suppressErrors = true;
					setStatus(AppController.getString(R.string.displaying_cached_data));
				}
	
				// if data found in cache, use that for display
				if (request.isCachedRequestCompletedSuccessfully()) {
					handleErrorWithCache(envelope);
				}
				else if(!request.isCachedRequestCompletedSuccessfully()) {
					handleErrorNoCache(envelope);
				}
	
				// reset showing UI
				this.showUIOnRequest = true;
	
				if (!firstDataResponseReceived) {
					firstDataResponseReceived = true;
				}
			}
		}
	}
	
	@Override
	public void onDataSyncBegin() {
		PyxisLog.d("Pyxis", String.format(
				"Show Local Data Sync Status. %s, %s.",
				String.valueOf(currentViewID), String.valueOf(isShowingProgress())));

		// App property 258 overrides the sync message; a null or whitespace-only value uses the
		// default text.
		String message = DBConfig.getInstance().getAppPropertyString(AppProperty.SNAPSHOT_STATUS_TEXT);
		if(message == null || message.trim().length() < 1) {
			message = AppController.getString(R.string.snapshot_in_progress_status);
		}

		showProgress(message);
	}

	@Override
	public void onDataSyncEnded() {
		PyxisLog.d("Pyxis", String.format(
				"Hide Local Data Sync Status. %s, %s.",
				String.valueOf(currentViewID), String.valueOf(isShowingProgress())));

		hideProgress();
	}

	private boolean isShouldNavigateBackToFindOnError() {
		RelativeDataView dataView = null;
		if (this instanceof FormView) {
			dataView = ((FormView)this).getCurrentDataView();
		}

		// Navigating back on error needs find parameters, no screen hosts on the data view, and a
		// find screen before this one on the back stack.
		return(findParams != null &&
			findParams.size() > 0 &&
			(dataView == null || dataView.getHosts() == null
			|| dataView.getHosts().size() <= 0) &&
			ScreenFlowManager.getInstance().getPreviousBackStackType(activity) == Enums.EScreenType.FIND);
	}
	
	/**
	 * Helper method (DRY) to handle the error event for data server requests
	 * for a base view: hides the progress, stops the profiling and the
	 * intelligent refresh warning.
	 * 
	 * @param envelope Envelope of the failed request
	 */
	private void handleError(MessageEnvelope envelope) {
		
		PyxisLog.v("Pyxis", "Handling Error.");
		
		if(showUIOnRequest) {
			hideProgress();
		}

		// Cancel any profiling that may have been going on.
		DataServer.Instance().stopProfilerFor(envelope.getCacheKey());

		// Shut down the warning that an Intelligent Refresh was occuring
		stopIntelligentRefreshWarning(
			envelope, R.string.display_error_intel_refresh_failed);
	}

	/**
	 * Handles an error when no cached data was displayed: shows the error
	 * dialog and the given status message.
	 * 
	 * @param envelope Envelope of the failed request
	 * @param messageId The status message to display
	 */
	private void handleErrorNoCache(MessageEnvelope envelope, int messageId) {

		PyxisLog.v("Pyxis", "Handling Error No Cache.");
		
		handleError(envelope);
		
		// We have just encountered a service error
		final ErrorMessage er = envelope.getDataServerResponse().getError();

		if (er != null && !suppressErrors) {
			activity.showErrorDialog(er, errorListener);
		}
		if (!suppressErrors) {
			setStatus(AppController.getString(messageId));
		}
	}

	/**
	 * Handles an error when no cached data was displayed, with the default
	 * status message.
	 * 
	 * @param envelope Envelope of the failed request
	 */
	private void handleErrorNoCache(MessageEnvelope envelope) {
		PyxisLog.v("Pyxis", "Handling Error No Cache, hardcoded display message.");
		
		this.handleErrorNoCache(envelope, R.string.display_error_nocache);
	}

	/**
	 * Handles an error when cached data is displayed.
	 * 
	 * @param envelope Envelope of the failed request
	 */
	private void handleErrorWithCache(MessageEnvelope envelope) {

		PyxisLog.v("Pyxis", "Handling Error With Cache.");
		this.handleError(envelope);

		final ErrorMessage er = envelope.getDataServerResponse().getError();

		// Error code 1 is not shown in a dialog.
		if(er != null && er.getErrorCode() != 1 && !suppressErrors) {
			activity.showErrorDialog(er);
		}
		if (!suppressErrors) {
			setStatus(AppController.getString(R.string.displaying_cached_data));
		}
	}

	/**
	 * Handles the error due to location not being available.
	 * 
	 * @param envelope Envelope of the failed request
	 */
	private void handleErrorNoLocation(MessageEnvelope envelope) {
		PyxisLog.v("Pyxis", "Handling Error Due To Location.");

		this.handleError(envelope);
		if(!suppressErrors) {
			final ErrorMessage er = envelope.getDataServerResponse().getError();
			setStatus(er.getErrorMessage());
		}
	}

	/**
	 * Tells the user that the intelligent refresh warning must clear.
	 * 
	 * @param msgId: The message Id to use for display of the Intelligent
	 *     Refresh warning. Must use this parameter, as we want to send a
	 *     different message if the call succeeds or fails.
	 */
	private void stopIntelligentRefreshWarning(
		final MessageEnvelope envelope,
		final int msgId) {

		final Toast toast = envelope.getDataServerRequest().getToast();
		final int requestScreenId = Utilities.IntValue(envelope.getDataServerRequest().getScreenID());
		final int requestViewId = Utilities.IntValue(envelope.getDataServerRequest().getViewId());
		ViewConfig viewConfig = getViewConfig(requestViewId);

		if (activity != null &&
			toast != null &&
			viewConfig.getCacheType() != Enums.ECacheType.INTEL_REFRESH_NO_UI) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast is only reshown if the user is still on the screen and view that
					// made the request.
					if(activity.isCurrentScreen(requestScreenId, requestViewId)) {
						// Change the toast so it is visible for a short period of time
						String toDisplay = AppController.getString(msgId);
						toast.setText(toDisplay);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});
		}
	}

	/**
	 * Tells the user that the intelligent refresh is in process.
	 * 
	 * @param envelope
	 */
	private void startIntelligentRefreshWarning(MessageEnvelope envelope) {

		final DataServerRequest request = envelope.getDataServerRequest();
		final int requestScreenId = Utilities.IntValue(envelope.getDataServerRequest().getScreenID());
		final int requestViewId = Utilities.IntValue(envelope.getDataServerRequest().getViewId());
		ViewConfig viewConfig = getViewConfig(requestViewId);

		if (activity != null &&
			viewConfig.getCacheType() != Enums.ECacheType.INTEL_REFRESH_NO_UI) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Re-checked under the lock on the UI thread, because the live reply may have
					// arrived between posting and running. The toast is stored on the request so
					// the stop call can reuse it.
					synchronized (request) {
						if(activity.isCurrentScreen(requestScreenId, requestViewId) &&
							!request.isLiveRequestReturned()) {

							// Show the warning for a long period of time
							String toDisplay = AppController.getString(R.string.display_warning_intel_refreshing);
							Toast toast = Toast.makeText(activity, toDisplay, Toast.LENGTH_LONG);
							request.setToast(toast);
							toast.show();
						}
					}
				}
			});
		}
	}

	/**
	 * Helper method for determining whether or not we should check for cached
	 * failure (typically to display). Can be overriden by children if needed.
	 * 
	 * @param envelope Current message envelope.
	 */
	protected boolean shouldTryForCachedDataOnFailure(MessageEnvelope envelope) {
		// Grab the cache policy and determine if we should or shouldn't allow
		// a call for cached data.
		final DataServerRequest request = envelope.getDataServerRequest();
		Enums.ECachePolicy policy = request.getCachePolicy();
		// Example: CACHE policy gives true; NO_CACHE or INTEL_REFRESH give false unless the
		// request forced a refresh.
		return ((policy != Enums.ECachePolicy.INTEL_REFRESH &&
				policy != Enums.ECachePolicy.NO_CACHE) || request.isForceRefresh());
	}

	public void updateData(DataServerResponse response) {

		// Compared after the update; a changed visibility makes the hosting data view relayout.
		final int visBefore = getVisibility();

		final int viewConfigIndex = indexOfViewConfig(currentViewID);
		final int respViewID = Utilities.IntValue(response.getResponseViewID());

		// Keep track of the last response view id of the current view.
		if(respViewID != responseViewIds[viewConfigIndex]) {
			responseViewIds[viewConfigIndex] = respViewID;
		}

		// Current screen and view, used for the recent items.
		final ScreenAndView currentScrView = new ScreenAndView(screenConfig.getID(),
				currentViewID);

		DataTable currentTable = response.getParsedResponse();
		if (screenConfig != null && 
			screenConfig.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_REFRESH) {

			// Merge the parent context values into a copy of the table.
			ContextValues contextValues = activity.getParentContextValues();
			if (currentTable != null) {
				// Parent context values are merged into a deep copy, so the response's own table
				// is not changed.
				currentTable = currentTable.deepCopy();
			}
			if (contextValues != null && currentTable != null) {
				Utilities.mergeContextsIntoDataTable(currentTable, contextValues);
			}
		}
		
		updateData(currentTable);

		// Add the screen to the recent items list if it is a base screen.
		if(shouldAddToRecentItems(currentScrView)) {
			addToRecent();
		}

		// Based on the view type, we may have reset the visibility of certain views. Check here so we
		// can force a relayout.
		final int visAfter = getVisibility();
		if (visBefore != visAfter && host != null) {
			host.getParentDataView().relayout();
		}
	}

	/* *********************************************************************
	 * ***************************** Visual Methods **************************
	 * ********************************************************************
	 */
	/**
	 * Removes the title view from the layout.
	 */
	public void removeTitleView() {
		removeView(titleView);
		titleView = null;
		resetUpLayout();
	}

	public void removeHeaderView() {
		if(selectorView == null) {
			removeView(headerView);
		}
		else {
			selectorView.removeHeaderView();
		}
		resetUpLayout();
	}

	/**
	 * Adds a header view if one is needed by the currently selected content
	 * view.
	 */
	public void addHeaderView() {
		if(getCurrentViewConfig().controlsContainHeader()) {
			if(selectorView == null) {
				headerView.setViewConfig(getCurrentViewConfig());
				headerView.prepare();
				addView(headerView);
			}
			else {
				selectorView.addHeaderView(getCurrentViewConfig());
			}
			resetUpLayout();
		}
		else if(headerView != null){
			headerView.setViewConfig(this.getCurrentViewConfig());
		}
	}
	
	public void overrideTitleText(final String data, final int currentViewID) {
		// Applies once, and only for the current view, until setTitleOverriden(false).
		if(!this.isTitleOverridden && this.getCurrentViewID() == currentViewID) {
			this.baseTitleText = data;
			this.setTitleText(data);
			this.isTitleOverridden = true; // make sure it's executed only once
		}
	}
	
	/**
	 * Sets the state of the title overriden property
	 */
	public void setTitleOverriden(boolean state) {
		this.isTitleOverridden = state;
	}

	/**
	 * Calculates if quick find should be shown.
	 * 
	 * @return
	 */
	public boolean displayQuickFind() {
		return (screenConfig != null) ? (screenConfig.isQuickFind() &&
				screenConfig.isDisplayQuickFind() && !isHideQuickFindFromGlobalSearch()) : (false);
	}

	
	/**
	 * Returns the display mode of the global search control; OFF for screen
	 * hosts or without a screen configuration.
	 * 
	 * @return
	 */
	public Enums.EGlobalSearchAppMode getSearchDisplayMode() {
		return ((screenConfig != null && host == null) ? screenConfig.getSearchDisplayMode() : Enums.EGlobalSearchAppMode.OFF);
	}

	/**
	 * Obtains the height of the title, the selector tabs and the banner,
	 * which are placed above the content.
	 * 
	 * @return
	 */
	public int getHeightOfPositionsAboveContent() {
		int result = 0;
		// The dummy title is measured in place of the title view when it exists.
		if(dummyTitleView != null) {
			result += Utilities.getRelativeLayoutHeight(dummyTitleView);
		}
		else if(titleView != null) {
			result += Utilities.getRelativeLayoutHeight(titleView);
		}

		if(selectorView != null) {
			result += selectorView.getTabHeight();
		}
		if(bannerImageView != null && bannerImageView != null) {
			result += Utilities.getRelativeLayoutHeight(bannerImageView);
		}
		return result;
	}

	/**
	 * @return The id of the title view, or of the dummy title view for screen hosts.
	 */
	public int getTitleID() {
		return (host == null) ? (titleViewID) : (dummyTitleViewID);
	}

	/**
	 * Makes the proper relations for populating the overlay host duplicates.
	 */
	private void setupTitleOverlayRelations() {
		if(host != null) {
			if(host.getParentDataView() != null) {
				BaseView parentBaseView = host.getParentDataView().getBaseView();
				if(parentBaseView != null &&
					dummyTitleView != null) {

					// Links this host's dummy title to the dummy title of the parent screen's base
					// view.
					dummyTitleView.setDummyParent(parentBaseView.dummyTitleView);
				}
			}
		}
	}

	/**
	 * Returns whether quick find should not be shown in display quick find
	 * 
	 * @return The hideQuickFindFromGlobalSearch
	 */
	public boolean isHideQuickFindFromGlobalSearch() {
		return hideQuickFindFromGlobalSearch;
	}

	/**
	 * Hides Quick Find. This option is used by Global Search to allow a user to
	 * navigate to a lookup form and still be able to search for the entity on 
	 * the form without showing Quick Find bar.
	 */
	public void hideQuickFind() {
		RelativeDataView currentDataView = null;

		if (this instanceof FormView) {
			currentDataView = ((FormView) this).getCurrentDataView();
		}

		if(currentDataView != null) {
			// Hide quick find on all of the screen hosts as well.
			ArrayList<ScreenHostControl> screenHosts = currentDataView.getHosts();
			// Screen hosts are hidden too, so their quick find stays off as well.
			for(ScreenHostControl sh : screenHosts) {
				sh.getBaseView().hideQuickFind();
			}
		}

		// Must be set before addTitleView consults displayQuickFind.
		hideQuickFindFromGlobalSearch = true;
	}
	
	public RelativeLayout getGlobalSearchBar(){
		if (this.globalSearchBar != null && this.globalSearchBar instanceof RelativeLayout){
			return this.globalSearchBar;
		}
		return null;
	}
	
	/**
	 * Accessor for the attached find field
	 * @return Control that was attached as the find field
	 */
	public Control getFindField() {
		return (screenConfig != null) ? (screenConfig.getFindField()) : (null);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		if(this instanceof ListBuilderView){
			((ListBuilderView)this).addDeleteMenu(menu);
		}
		super.onCreateContextMenu(menu);
	}

	protected void addRefreshAfterSnapshotView() {
		snapshotNotificationView = new BaseViewChildRelativeLayout(activity);
		snapshotNotificationView.setId(SNAPSHOT_NOTIFICATION_ID);

		snapshotNotificationText = new StyledTextView(activity);
		// Ids 1 to 3 are only resolved among this layout's own children, so they do not disturb
		// the base view's anchors.
		snapshotNotificationText.setId(1);

		snapshotNotificationRefreshButton = new ImageButton(activity);
		snapshotNotificationRefreshButton.setId(2);
		snapshotNotificationRefreshButton.setBackgroundDrawable(null);
		snapshotNotificationRefreshButton.setImageResource(R.drawable.btn_reload);
		snapshotNotificationRefreshButton.setPadding(0,0,0,0);
		// Invisible rather than GONE, so the buttons keep their space and the text's anchors stay
		// fixed.
		snapshotNotificationRefreshButton.setVisibility(View.INVISIBLE);
		snapshotNotificationRefreshButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	reloadAfterSnapshot();
            }
         });

		snapshotNotificationCancelButton = new ImageButton(activity);
		snapshotNotificationCancelButton.setId(3);
		snapshotNotificationCancelButton.setBackgroundDrawable(null);
		snapshotNotificationCancelButton.setImageResource(R.drawable.btn_cancel);
		snapshotNotificationCancelButton.setPadding(0,0,0,0);
		snapshotNotificationCancelButton.setVisibility(View.INVISIBLE);
		snapshotNotificationCancelButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	hideRefreshAfterSnapshot();
            }
         });

		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textParams.addRule(RelativeLayout.LEFT_OF, snapshotNotificationRefreshButton.getId());
		snapshotNotificationText.setLayoutParams(textParams);

		RelativeLayout.LayoutParams reloadParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		reloadParams.addRule(RelativeLayout.LEFT_OF, snapshotNotificationCancelButton.getId());
		snapshotNotificationRefreshButton.setLayoutParams(reloadParams);

		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		snapshotNotificationCancelButton.setLayoutParams(cancelParams);

		snapshotNotificationView.addView(snapshotNotificationCancelButton);
		snapshotNotificationView.addView(snapshotNotificationRefreshButton);
		snapshotNotificationView.addView(snapshotNotificationText);

		// Starts hidden; refreshAfterSnapshotChanged shows it when there is text or a button.
		snapshotNotificationView.setVisibility(View.GONE);
		addView(snapshotNotificationView);

		applyRefreshAfterSnapshotStyle();
	}
	
	protected void reloadAfterSnapshot() {
		requestData(true);
	}

	/**
	 * Applies the snapshot notification style to the snapshot notification view
	 */
	protected void applyRefreshAfterSnapshotStyle() {
		if(snapshotNotificationStyle != null) {
			FormFactory.setTextStyle(snapshotNotificationText, snapshotNotificationStyle, null);
			FormFactory.setStyle(snapshotNotificationView, snapshotNotificationStyle, null, null, null, false);
		}
	}

	public void showSnapshotNotification() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				showRefreshAfterSnapshot();
			}
		});
	}

	protected void showRefreshAfterSnapshot() {

		// If our refresh objects have been initialiazed
		if(snapshotNotificationView != null){
			// App property 260 overrides the notification text; null or blank uses the default
			// string.
			final String message = DBConfig.getInstance().getAppPropertyString(AppProperty.SNAPSHOT_NOTIFICATION_TEXT);

			String shownMessage = message;
			if(message == null || message.trim().length() < 1) {
				shownMessage = AppController.getString(R.string.snapshot_update_notification);
			}
			snapshotNotificationRefreshButton.setVisibility(View.VISIBLE);
			snapshotNotificationCancelButton.setVisibility(View.VISIBLE);
			setRefreshAfterSnapshotText(shownMessage);
		}

	}
	
	protected void setRefreshAfterSnapshotText(String text) {
		if(snapshotNotificationView != null){
			snapshotNotificationText.setText(text);
			refreshAfterSnapshotChanged();
		}

	}

	public void hideSnapshotNotification() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				hideRefreshAfterSnapshot();
			}
		});
	}

	protected void hideRefreshAfterSnapshot() {
		
		// If our refresh objects have been initialiazed
		if(snapshotNotificationView != null && isShowingRefreshAfterSnapshot()){
			// Clearing the text then hides the whole notification view.
			snapshotNotificationRefreshButton.setVisibility(View.INVISIBLE);
			snapshotNotificationCancelButton.setVisibility(View.INVISIBLE);
			setRefreshAfterSnapshotText("");
		}
	}
	
	protected boolean isShowingRefreshAfterSnapshot() {
		return ((snapshotNotificationRefreshButton != null && snapshotNotificationRefreshButton.getVisibility() == View.VISIBLE)
			|| (snapshotNotificationCancelButton != null && snapshotNotificationCancelButton.getVisibility() == View.VISIBLE));
	}

	protected void refreshAfterSnapshotChanged() {
		
		// If our refresh objects have been initialiazed
		if(snapshotNotificationView != null) {
			if(snapshotNotificationText.getText().length() > 0 ||
				isShowingRefreshAfterSnapshot()) {

				snapshotNotificationView.setVisibility(View.VISIBLE);
			}
			else {
				snapshotNotificationView.setVisibility(View.GONE);
			}
		}
	}




	/**
	 * Requests an immediate add of the current screen as a recent item.
	 */
	public void addToRecent() {

		// Store the menu icon in the intent for display in recents.
		if(activity.getIntent() != null &&
			activity.getIntent().getStringExtra("com.torbera.JavaOne.extra.MenuIcon") == null) {

			// The icon is stored in the intent only once; later calls keep the stored value.
			Bitmap recentItemIcon = screenConfig.getScreenIconBitmap();
			if(recentItemIcon == null && BaseConfig.shouldDisplayDefaultMenuItem()) {
				recentItemIcon =
					BitmapFactory.decodeResource(AppController.getAppContext().getResources(), R.drawable.menu_icon);
			}
			if (recentItemIcon != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect.
					recentItemIcon.compress(Bitmap.CompressFormat.PNG, 100, bos);
					String base64MenuImage = Utilities.toBase64String(bos.toByteArray());
					activity.getIntent().putExtra("com.torbera.JavaOne.extra.MenuIcon", base64MenuImage);
			}
		}
		
		RecentItemController ric = RecentItemController.getInstance();
		ric.addOrUpdate(
			screenConfig.getScreenName(),
			getCurrentViewConfig().getViewName(),
			activity.getIntent(),
			getRecentItemTitleText(),
			getActivity().getActivityTag());
	}
	
	
	/** Listener for the next error dialog, e.g. navigating back to the find on an empty result. */
	protected PyxDialog.ResultListener errorListener;
}
