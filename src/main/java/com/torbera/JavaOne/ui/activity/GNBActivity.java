package com.torbera.JavaOne.ui.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.torbera.JavaOne.R;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.GNBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Activity group hosting the Graphical Nav Bar (GNB) tabs and the activities shown in them.
 */
public class GNBActivity extends ActivityGroup {

    /* 
     * This is used to keep track of the screen auth IDs for each content authentication tab.  If there
     * is no auth screen they will have 0 in this array.
     */
    private int[] contentAuthScreens;
    
    private FrameLayout frameLayout;

    private HorizontalScrollView scrollView;
    private DynamicTabHost tabHost;
    private TabWidget tabWidget;
    private BitmapDrawable selectionBackground;
    private Bitmap selectionBitmap;

    // Used to remember the last tab that was viewed within the GNB.  Initially set to null.
    private String lastViewedGNBTabTag;

    private boolean loading;
    protected int orientation = 0;
    protected int screenLayout = 0;
    private boolean isWideEnough = false;
    private int remainingWidth = 0;
    private int visibleTabCount = 0;

    // gap between tabs, in pixels
    private int separatorSize = 1;
    private int buttonPadding = 0;
    private int minimumWidth = 0;

    /**
     * This contains all of the tags for the added tabs in the order that they are added.
     */
    private ArrayList<String> tabTags = new ArrayList<String>();

    /** This is the last activity that was displayed when first navigating to the GNB. */
    private BaseActivity lastShownActivity = null;

    private Hashtable<String, Intent> gnbIntents = new Hashtable<String, Intent>();
    private Hashtable<String, GNBConfig> gnbConfigTable = new Hashtable<String, GNBConfig>();
    private class TextViewTab extends StyledTextView {

        public TextViewTab(Context context) {
            super(context);
        }

        private int unselectedTopOffset;
        private int unselectedHeight;
        private int unselectedLeftOffset;
        private int unselectedWidth;
        
        private int selectedTopOffset;
        private int selectedHeight;
        private int selectedLeftOffset;
        private int selectedWidth;

        private StateListDrawable drawable;

        public void setUnselectedMeasurements(int height, int width) {
            unselectedHeight = height;
            unselectedWidth = width;
        }

        public void setSelectedMeasurements(int height, int width) {
            selectedHeight = height;
            selectedWidth = width;
        }

        public void setDrawable(StateListDrawable drawable) {

            this.drawable = drawable;

            // Both measurement setters must be called before this. Only the smaller state's offset
            // is set, and the other stays 0. Example: unselected 40x40, selected 48x48 gives an
            // unselected offset of (48 - 40) / 2 = 4 on each axis. Integer division drops odd
            // pixels: (48 - 41) / 2 = 3.
            int maxHeight = Math.max(unselectedHeight, selectedHeight);

            // center the vertical offset of the smaller drawable in the larger one
            if (unselectedHeight == maxHeight) {
                selectedTopOffset = (unselectedHeight - selectedHeight) / 2;
            } else if (unselectedHeight != selectedHeight) {
                unselectedTopOffset = (selectedHeight - unselectedHeight) / 2;
            }

            int maxWidth = Math.max(unselectedWidth, selectedWidth);

            // center the horizontal offset of the smaller drawable in the larger one
            if (unselectedWidth == maxWidth) {
                selectedLeftOffset = (unselectedWidth - selectedWidth) / 2;
            } else if (unselectedWidth != selectedWidth) {
                unselectedLeftOffset = (selectedWidth - unselectedWidth) / 2;
            }

            // default to the unselected offsets

            drawable.setBounds(unselectedLeftOffset, unselectedTopOffset, unselectedLeftOffset + unselectedWidth, unselectedTopOffset
                    + unselectedHeight);
        }

        @Override
        public void drawableStateChanged() {

            // Swaps the icon bounds between the two centred rectangles as the selection changes.
            // It runs before super so the new bounds are in place when the state change is
            // applied.
            if (drawable != null) {
                if (isSelected()) {
                    drawable.setBounds(selectedLeftOffset, selectedTopOffset, selectedLeftOffset + selectedWidth, selectedTopOffset
                            + selectedHeight);
                } else {
                    drawable.setBounds(unselectedLeftOffset, unselectedTopOffset, unselectedLeftOffset + unselectedWidth, unselectedTopOffset
                            + unselectedHeight);
                }
            }

            super.drawableStateChanged();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Did the system kill us and try to restart us?  If so just redirect back to the login activity.
        BaseActivity currActivity = ScreenFlowManager.getInstance().getCurrentActivity();       
        AppController controller;
        if (null == currActivity) {
            controller = AppController.getInstance();
            controller.init(getApplicationContext());                          
        }
        
        // Saved state with no current activity in ScreenFlowManager means the process was
        // recreated. Instead of rebuilding the GNB, the user is sent to the login activity.
        if (null != savedInstanceState && null == currActivity) {
            PyxisLog.i("Pyxis", "Process restarted!");

            // Restore the crashed flag if we can
            AppPreferences prefStore = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
            // Defaults to "false" when absent. The preference is removed after reading so the flag
            // is used only once.
            String crashedStr = prefStore.getPreference(AppPreferences.APP_CRASHED_KEY, String.valueOf(false));

            // Clear the data
            prefStore.removePreference(AppPreferences.APP_CRASHED_KEY);

            // Restore the flag
            boolean crashed = Utilities.BooleanValue(crashedStr);
            LoginActivity.setCrashed(crashed);

            // Start the essential authentication activity
            PyxisLog.i("Pyxis", "Switching to Login Activity...");
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {
                       
            ScreenFlowManager.getInstance().setGNBActivity(this);

            int minWidth = Utilities.getScaledPixels(DBConfig.getInstance().getAppPropertyInt(AppProperty.GRAPHICAL_NAV_BAR_MINIMUM_WIDTH));
            // Minimum tab width is app property 33 in scaled pixels, but never less than 20 scaled
            // pixels.
            minimumWidth = Math.max(minWidth, Utilities.getScaledPixels(20f));
            buttonPadding = Utilities.getScaledPixels(5f);

            // Must stay before addTabHost, which calls setContentView; requesting a window feature
            // after content is set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Order matters. createTabIntents fills tabTags, gnbIntents, gnbConfigTable and
            // contentAuthScreens for addTabs. addTabHost creates the tab host.
            // createSelectionImage must run before addTabs because addTab reads the selection
            // bitmap.
            createTabIntents();

            addTabHost();

            createSelectionImage();

            loading = true;
            addTabs();
            loading = false;

            Bundle extras = getIntent().getExtras();
            // A missing extra reads as 0; a view ID of 0 is resolved by setSelected to the
            // screen's first view.
            int screenID = extras.getInt("ScreenID");
            int viewID = extras.getInt("ViewID");

            // Initialize the startup screen.
            // The screen and view IDs of the startup screen are passed in the intent extras.
            showStartupScreen(screenID, viewID);

            // Measure the scroll view now so its height is known before it is first displayed;
            // setTabVisibility uses it for the content's bottom margin.
            scrollView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            /*
             * The system performs an automatic onTabChanged() call when the tabs are added, this will override
             * Application setting task setting for hiding/showing the GNB
             */
            setScreenTabHostVisibility(screenID);
        }
    }

    @Override
    protected void onDestroy() {
        PyxisLog.d("PyxisScreens", "*** Destroying GNB Activity. ***");
        super.onDestroy();
    }

    @Override
    public void finish() {
        PyxisLog.d("PyxisScreens", "*** Finishing GNB Activity. ***");
        super.finish();
    }


    /**
     * Creates the graphic that will be used when highlighting GNB items
     */
    private void createSelectionImage() {
        // App property 146 enables the selection image. Images of 2x2 pixels or smaller are
        // ignored, leaving selectionBackground null so the selected icon is drawn alone.
        if (DBConfig.getInstance().getAppPropertyBoolean(AppProperty.GRAPHICAL_NAV_SHOW_SELECTION_BACKGROUND)) {
                        
            selectionBitmap = DBConfig.getInstance().getConvertedImageConfig("GraphicalNavSelectionConfig", getResources().getConfiguration().orientation); 

            if (selectionBitmap != null) {
                // only use selection images larger than 2x2 pixels
                if (selectionBitmap.getWidth() > 2 && selectionBitmap.getHeight() > 2) {
                    selectionBackground = new BitmapDrawable(AppController.getAppContext().getResources(), selectionBitmap);
                }
            }
        }
    }

    /**
     * Re-lays out the tabs when the orientation or screen layout changes
     * 
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Device device = Device.getInstance();
        device.initializeDisplayMetrics(this.getApplicationContext());

        boolean relayout = false;

        // orientation and screenLayout start at 0 and are only set here, so the first change that
        // reports non-zero values always relays out.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            relayout = true;
        }

        if (screenLayout != newConfig.screenLayout) {
            screenLayout = newConfig.screenLayout;

            relayout = true;
        }

        if (relayout) {
            PyxisLog.d("Pyxis", "Graphical Nav Bar onDisplayChanged");
            // Measure first, then grow, then request layout so the new widths take effect.
            ensureTabWidth();
            growTabsToFit();
            tabWidget.requestLayout();
            tabWidget.invalidate();
        }
    }

    /**
     * Shows the startup screen and adds it to the back stack
     * 
     * @param screenID
     * @param viewID
     */
    private void showStartupScreen(int screenID, int viewID) {

        // A null intent makes setSelected either select an existing tab for this tag or add a
        // hidden one from the IDs. The activity is then looked up under the tag built the same
        // way.
        setSelected(null, screenID, viewID, 0, false, false, null);
        String screenTag = createGNBTag(screenID, viewID, 0);

        LocalActivityManager localActivityManager = getLocalActivityManager();
        BaseActivity startUpActivity = (BaseActivity) localActivityManager.getActivity(screenTag);

        // We need to add the start up activity onto the backstack.
        ScreenFlowManager.getInstance().addToBackStack(startUpActivity);
        PyxisLog.d("PyxisBackstack", "Adding the start up screen to the back stack. ScreenID: " + screenID + " ViewID: " + viewID);

    }

    public void addTabHost() {

        /*
         * Create the TabHost that will contain the individual Tabs. It is set as our root view at the end of this
         * method.
         */
        tabHost = new DynamicTabHost(this);
        tabHost.setId(android.R.id.tabhost);

        tabHost.setMeasureAllChildren(true);

        /*
         * Set an OnTabChangeListener for clicks on this tabhost.
         * 
         * Asynchronous notification to the outside world that the currently selected tab in the tab widget has changed.
         */
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {

                LocalActivityManager localActivityManager = getLocalActivityManager();
                BaseActivity baseActivity = (BaseActivity) localActivityManager.getActivity(tabId);
                ScreenFlowManager.dismissSoftKeyboardSafely(GNBActivity.this);

                /*
                 * Checking to make sure we're actually navigating to a GNB tab. By doing this it will handle both a
                 * user pressing the back button and user selecting the tab within the GNB View
                 */
                if ((gnbConfigTable.size() > 0) && (gnbContainsTag(tabId))) {
                    PyxisLog.i("Pyxis", "Navigating to a different GNB tab!");

                    /*
                     * On the first navigation to a GNB tab, the last shown activity is added to the back stack.
                     */
                    PyxisLog.i("Pyxis", "Pruning the backstack down to " + lastViewedGNBTabTag + " and then navigating to " + tabId);

                    // lastViewedGNBTabTag is null until the first GNB tab is viewed. At that point
                    // the activity shown before any GNB tab is pushed onto the back stack, and
                    // pruning then runs from that point.
                    if (lastViewedGNBTabTag == null) {
                        ScreenFlowManager.getInstance().addToBackStack(lastShownActivity);
                    }

                    ScreenFlowManager.getInstance().pruneBackStackFromScreen(lastViewedGNBTabTag, false);

                    baseActivity.checkConfigurationChanged();

                    // Automatically hide the GNB for designated screens
                    setScreenTabHostVisibility(baseActivity.getScreenConfig().getID());

                    if (baseActivity != null) {

                        if (baseActivity.isFinishedFromBackstack()) {
                            PyxisLog.d("Pyxis", "Activity finished from back stack");
                        }

                        lastViewedGNBTabTag = tabId;

                    }

                }


                baseActivity.setActivityTag(tabId);

                /*
                 * If we haven't set the last viewed tag yet, we need to keep track of the last shown GNB Activity. This
                 * will be used in our backstack algorithm.
                 */
                if (lastViewedGNBTabTag == null) {
                    lastShownActivity = baseActivity;
                }

            }

        });

        tabWidget = tabHost.getTabWidget();
        // If our TabHost layout isn't ready for some reason, create 1 ourselves
        if (tabWidget == null) {
            tabWidget = new TabWidget(this);
        }

        // TabHost.setup finds its widget and content frame by these framework IDs, so both must be
        // set and both views added before setup is called.
        tabWidget.setId(android.R.id.tabs);

        // this inserts the widget into a horizontal scroll view
        scrollView = new HorizontalScrollView(this);
        scrollView.setScrollbarFadingEnabled(true);
        scrollView.addView(tabWidget, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Sets the content view for where the TabHost is held to the main
        // activities framelayout
        frameLayout = tabHost.getTabContentView();
        // If our TabHost layout isn't ready for some reason, create 1 ourselves
        if (frameLayout == null) {
            frameLayout = new FrameLayout(this);
        }

        frameLayout.setId(android.R.id.tabcontent);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        tabHost.addView(frameLayout, frameParams);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The content fills the host and the tab bar sits over its bottom edge; the frame's bottom
        // margin keeps the two from overlapping.
        scrollParams.gravity = Gravity.BOTTOM;
        tabHost.addView(scrollView, scrollParams);

        /*
         * Call setup(LocalActivityManager) since the TabHost is created in code.
         */
        tabHost.setup(getLocalActivityManager());

        /*
         * Apply the background style to the tab host.
         */
        StyleFactory.setBackgroundStyle(tabHost, 0, 0, 0, true);

        /*
         * Set this new TabHost object as the root view
         */
        setContentView(tabHost, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

    }


    /**
     * Checks to see if the tabWidget is wider than the screen
     */
    protected void ensureTabWidth() {

        isWideEnough = false;

        int totalWidth = 0;
        int screenWidth = getWidth();
        int currentWidth = 0;

        int size = tabWidget.getTabCount();
        for (int i = 0; i < size; i++) {

            View v = tabWidget.getChildTabViewAt(i);
            if (v instanceof TextViewTab) {

                TextViewTab tab = (TextViewTab) v;
                if (tab.getVisibility() == View.GONE) {
                    continue;
                }

                // Refresh the measurements of the tab so we are dealing with current stats
                tab.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

                currentWidth = tab.getMeasuredWidth();

                // Each visible tab adds its width plus one separator, matching the rightMargin set
                // in addTab. Example: screen 480, three tabs of 100 gives 303, leaving
                // remainingWidth 177.
                totalWidth += currentWidth;
                totalWidth += separatorSize;
                // Once the sum reaches the screen width, the tabs are marked wide enough and the
                // loop stops.
                if (totalWidth >= screenWidth) {
                    isWideEnough = true;
                    break;
                }
            }
        }

        // remainingWidth is only updated when the tabs fit. Otherwise it keeps its old value,
        // which growTabsToFit ignores in that case.
        if (!isWideEnough) {
            remainingWidth = screenWidth - totalWidth;
        }

    }

    protected void growTabsToFit() {

        int width = 0;

        // visibleTabCount is fixed in createTabIntents as the number of GNB roots. Hidden tabs are
        // plain Views, not TextViewTab, so both loops skip them.
        if (!isWideEnough && visibleTabCount > 0) {
            // Spare width is split evenly. Example: 177 / 3 = 59 extra pixels per tab; up to
            // visibleTabCount - 1 pixels can be lost to integer division.
            width = remainingWidth / visibleTabCount;
        }

        int size = tabWidget.getTabCount();
        for (int i = 0; i < size; i++) {

            View v = tabWidget.getChildTabViewAt(i);
            if (v instanceof TextViewTab) {

                TextViewTab tab = (TextViewTab) v;
                if (tab.getVisibility() == View.GONE) {
                    continue;
                }

                ViewGroup.LayoutParams params = tab.getLayoutParams();

                if (isWideEnough) {
                    // When the tabs are too wide, FILL_PARENT is set and the horizontal scroll
                    // view scrolls them.
                    params.width = ViewGroup.LayoutParams.FILL_PARENT;
                } else {
                    params.width = tab.getMeasuredWidth() + width;
                }
            }
        }
    }

    /**
     * This will create all of the necessary tab intents for tabs configured within the GNB. The intents are created
     * once here and cached.
     */
    private void createTabIntents() {

        ArrayConfigCollection<GNBConfig> allGNBConfig = DBConfig.getInstance().getGNBConfig();

        // Sized for every configured tab. Skipped configs leave trailing zeros, which mean no auth
        // screen.
        contentAuthScreens = new int[allGNBConfig.size()];
        int position = 0;

        Iterator<GNBConfig> gnbIter = allGNBConfig.iterator();
        while (gnbIter.hasNext()) {
            GNBConfig gnbConfig = gnbIter.next();
            Intent i = null;

            // Validate for bad config
            ScreenAndView target;
            try {
                target = new ScreenAndView(gnbConfig.getScreenID(), gnbConfig.getViewID());
            } catch (InvalidParameterException e) {
                continue;
            }

            // With packaged config, skip tabs whose screen doesn't belong to the current user's group.
            if ((DBConfig.getInstance().isPackagedConfig() == true)
                    && ((User.Current().getUserGroupID() == null || target.getScreen().getUserGroupID() == null) || (User.Current()
                            .getUserGroupID().compareTo(target.getScreen().getUserGroupID()) != 0))) {
                continue;
            }

            Hashtable<String, String> extras = new Hashtable<String, String>();

            // Tabs should always check for a menu icon to provide it as an extra to the backstack and recent stack
            if (target.getScreen().shouldAddToRecentStack()) {
                // The unselected icon is preferred, with the selected icon as fallback. It is
                // passed base64 encoded as an intent extra.
                byte[] icon = gnbConfig.getUnselectedIcon();

                if (icon == null) {
                    icon = gnbConfig.getSelectedIcon();
                }

                if (icon != null) {
                    String base64GnbIcon = Utilities.toBase64String(icon);
                    extras.put("com.torbera.JavaOne.extra.MenuIcon", base64GnbIcon);
                }
            }

            // Without a target, use the dashboard intent.
            if (target == null) {
                i = ScreenFlowManager.getInstance().createDashboardIntent();
            } else {
                try {
                    i = ScreenFlowManager.getInstance().createIntent(target.getScreen().getID(), target.getView().getID(), extras, null, null);
                } catch (BadConfigException e) {
                    PyxisLog.e("Pyxis", target.getScreen().toString() + " is not supported on Android; removing it from the GNB.");
                }
            }

            if (i != null) {

                // GNB root tags always use data row 0.
                String tag = createGNBTag(target.getScreen().getID(), target.getView().getID(), 0);

                tabTags.add(tag);

                /*
                 * This will cache the intent so that it doesn't need to be created again later when deciding what to
                 * build the Tab with.
                 */
                gnbIntents.put(tag, i);
                gnbConfigTable.put(tag, gnbConfig);

                int authScreenID = target.getScreen().getAuthenticationScreenID();

                // Auth screen IDs below 10 are stored as 0, meaning no content auth. The same
                // threshold is checked in setCurrentTab and setClearUIExtraOnAllProtectedRoots.
                if (authScreenID >= 10) {
                    contentAuthScreens[position] = authScreenID;
                } else {
                    contentAuthScreens[position] = 0;
                }

                position++;
            }

        }
        
        // Counts only the GNB roots; hidden tabs added later do not change it.
        visibleTabCount = gnbConfigTable.size();

    }

    public void addTabs() {

        /*
         * A hidden placeholder tab always sits at index 0, so tab index N maps to tabTags entry N - 1.
         */
        TabHost.TabSpec spec = tabHost.newTabSpec("0,0,0");
        Intent intent = null;
        spec.setContent(intent);

        View tabView = new View(this);
        tabView.setVisibility(View.GONE);

        spec.setIndicator(tabView);

        tabHost.addTab(spec);

        /*
         * Do the GNB tabs after the first default one has been added
         */

        for (String tag : tabTags) {

            GNBConfig config = gnbConfigTable.get(tag);
            Intent i = gnbIntents.get(tag);
            addTab(i, config.getDisplayName(), config.getUnselectedIcon(), config.getSelectedIcon(), true, tag);
        }

        // Measure first, then grow; growTabsToFit uses the widths and remainingWidth that
        // ensureTabWidth leaves behind.
        ensureTabWidth();

        growTabsToFit();

    }


    public void addTab(Integer screenID, Integer viewID, int dataRowID, String displayName, byte[] unselectedIcon, byte[] selectedIcon,
            boolean isVisible, Hashtable<String, String> extras, HashMap<String, String> findParameters, ContextValues previousContextValues) {

        Intent i;

        if (screenID == null) {
            i = ScreenFlowManager.getInstance().createDashboardIntent();
        } else {
            i = ScreenFlowManager.getInstance().createIntent(screenID, viewID, extras, findParameters, previousContextValues);
        }

        String tag = createGNBTag(screenID, viewID, dataRowID);
        // Only visible tabs have their intent cached in gnbIntents.
        if (isVisible) {
            gnbIntents.put(tag, i);
        }

        addTab(i, displayName, unselectedIcon, selectedIcon, isVisible, tag);

    }


    public void addTab(Intent intent, String displayName, byte[] unselectedIcon, byte[] selectedIcon, boolean isVisible, String tagName) {

        // A null intent adds nothing, neither a tab nor a tabTags entry.
        if (intent != null) {

            TabHost.TabSpec spec = tabHost.newTabSpec(tagName);
            spec.setContent(intent);

            /*
             * The indicator view appears in the tab display area within the TabWidget view; hidden tabs get an
             * empty, gone view.
             */
            if (isVisible) {
                TextViewTab textView = new TextViewTab(this);
                textView.setText(displayName);
                textView.setGravity(Gravity.CENTER);

                // create the background w/selections added as part of this drawable
                StateListDrawable stateDrawable = new StateListDrawable();

                final int stateFocused = android.R.attr.state_focused;
                final int stateSelected = android.R.attr.state_selected;
                final int statePressed = android.R.attr.state_pressed;

                // now set our backgrounds, we have a drawable per state so that we can 
                // easily theme the control

                ShapeDrawable unselectedShape = new ShapeDrawable(new RectShape());
                Paint unselectedPaint = unselectedShape.getPaint();
                unselectedPaint.setColor(Color.DKGRAY);

                ShapeDrawable selectedShape = new ShapeDrawable(new RectShape());
                Paint selectedPaint = selectedShape.getPaint();
                selectedPaint.setColor(Color.LTGRAY);

                ShapeDrawable hoveredShape = new ShapeDrawable(new RectShape());
                Paint hoveredPaint = hoveredShape.getPaint();
                hoveredPaint.setColor(Color.parseColor("#ff8100"));

                // StateListDrawable picks the first entry whose state set matches, so the order of
                // these entries decides which background shows.
                stateDrawable.addState(new int[] { stateSelected, -statePressed, -stateFocused }, selectedShape);
                stateDrawable.addState(new int[] { stateSelected, statePressed, stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { stateSelected, -statePressed, -stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { stateSelected, statePressed, -stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { stateSelected, -statePressed, stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { -stateSelected, statePressed, -stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { -stateSelected, statePressed, stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { -stateSelected, -statePressed, stateFocused }, hoveredShape);
                stateDrawable.addState(new int[] { -stateSelected, -statePressed, -stateFocused }, unselectedShape);

                textView.setBackgroundDrawable(stateDrawable);

                // fill the icon
                StateListDrawable draw = new StateListDrawable();

                int unselectedHeight = 0;
                int unselectedWidth = 0;
                int selectedHeight = 0;
                int selectedWidth = 0;
                int maxHeight = 0;
                int maxWidth = 0;

                Drawable unselectedDrawable = null;
                Drawable selectedDrawable = null;

                if ((unselectedIcon != null) && (unselectedIcon.length > 0)) {
                    Bitmap unselectedBitmap = BitmapFactory.decodeByteArray(unselectedIcon, 0, unselectedIcon.length, null);
                    unselectedHeight = unselectedBitmap.getHeight();
                    unselectedWidth = unselectedBitmap.getWidth();
                    unselectedDrawable = new BitmapDrawable(AppController.getAppContext().getResources(), unselectedBitmap);
                } else {
                    unselectedDrawable = getResources().getDrawable(R.drawable.default_gnb_unselected_icon);
                    unselectedHeight = unselectedDrawable.getMinimumHeight();
                    unselectedWidth = unselectedDrawable.getMinimumWidth();

                }

                if (unselectedDrawable != null) {
                    draw.addState(new int[] { -stateSelected }, unselectedDrawable);
                    textView.setUnselectedMeasurements(unselectedHeight, unselectedWidth);

                    maxHeight = unselectedHeight;
                    maxWidth = unselectedWidth;
                }

                if ((selectedIcon != null) && (selectedIcon.length > 0)) {

                    Bitmap selectedBitmap = BitmapFactory.decodeByteArray(selectedIcon, 0, selectedIcon.length, null);
                    selectedHeight = selectedBitmap.getHeight();
                    selectedWidth = selectedBitmap.getWidth();
                    selectedDrawable = new BitmapDrawable(selectedBitmap);
                } else {
                    selectedDrawable = getResources().getDrawable(R.drawable.default_gnb_selected_icon);
                    selectedHeight = selectedDrawable.getMinimumHeight();
                    selectedWidth = selectedDrawable.getMinimumWidth();
                }

                if (selectedDrawable != null) {

                    // The selection image is layered under the selected icon. The selected size
                    // becomes the larger of the two, e.g. selection 64x56 and icon 48x48 give
                    // 64x56, and centring uses that size.
                    if (selectionBitmap != null && selectionBackground != null) {

                        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { selectionBackground, selectedDrawable });
                        selectedHeight = Math.max(selectionBitmap.getHeight(), selectedHeight);
                        selectedWidth = Math.max(selectionBitmap.getWidth(), selectedWidth);
                        layerDrawable.setBounds(0, 0, selectedWidth, selectedHeight);
                        draw.addState(new int[] { stateSelected }, layerDrawable);

                    } else {
                        draw.addState(new int[] { stateSelected }, selectedDrawable);
                    }

                    textView.setSelectedMeasurements(selectedHeight, selectedWidth);

                    maxHeight = Math.max(maxHeight, selectedHeight);
                    maxWidth = Math.max(maxWidth, selectedWidth);

                }

                if (unselectedDrawable != null || selectedDrawable != null) {

                    /*
                     * Bound the icon drawable to the larger of the two states before using it as the top drawable.
                     */
                    draw.setBounds(0, 0, maxWidth, maxHeight);
                    textView.setCompoundDrawables(null, draw, null, null);
                    textView.setDrawable(draw);
                }

                /* pad left/right with the button padding and top/bottom with scaled pixels */
                int topBottomPadding = Utilities.getScaledPixels(3f);
                textView.setPadding(buttonPadding, topBottomPadding, buttonPadding, topBottomPadding);
                // Keeps measured widths at or above minimumWidth, including the UNSPECIFIED
                // measure in ensureTabWidth.
                textView.setMinimumWidth(minimumWidth);

                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                // One separator per tab, the same amount ensureTabWidth adds per tab.
                tabParams.rightMargin = separatorSize;
                textView.setLayoutParams(tabParams);

                spec.setIndicator(textView);

            } else {
                View currentView = new View(this);
                currentView.setVisibility(View.GONE);
                spec.setIndicator(currentView);
            }

            /*
             * Keep the tag list in the same order as the tabs
             */
            if (!tabTags.contains(tagName)) {
                tabTags.add(tagName);
            }
            tabHost.addTab(spec);
        }

    }

    /**
     * The intent must be non-null and carry ScreenID and ViewID extras.
     */
    public void setSelected(Intent intent, int dataRowID, boolean fromBackStack, boolean forceActivityRecreate, String activityTag) {
        Bundle extras = intent.getExtras();
        int screenID = extras.getInt("ScreenID");
        int viewID = extras.getInt("ViewID");
        setSelected(intent, screenID, viewID, dataRowID, fromBackStack, forceActivityRecreate, activityTag);
    }

    public void setSelected(Intent intent, int screenID, int viewID, int dataRowID, boolean fromBackStack, boolean forceActivityRecreate,
            String activityTag) {

        // A view of 0 means using the first view configured for the screen.
        if (viewID == 0) {            
            ViewConfig config = DBConfig.getInstance().getScreenConfig(screenID).getViews().getItemAt(0);
            viewID = config.getID();           
        }
        
        // -1 means no view was requested.
        int rvi_SelectedView = -1;

        if (intent != null) {
            rvi_SelectedView = intent.getIntExtra("RVI_SELECTED_VIEW", -1);
        }

        PyxisLog.d("Pyxis", "selecting tab, screenID: " + screenID + ", viewID: " + viewID + ", dataRowID: " + dataRowID);

        String tag;
        // A supplied activity tag takes precedence over the tag built from the IDs.
        if (activityTag != null && activityTag.length() > 0) {
            tag = activityTag;
        } else {
            tag = createGNBTag(screenID, viewID, dataRowID);
        }

        /*
         * Don't bother selecting a tab that's already selected unless forceActivityRecreate is passed
         */
        LocalActivityManager localActivityManager = getLocalActivityManager();

        // Reselecting the current tab returns early without touching GNB visibility. When
        // recreation is forced, the existing activity is resumed and selection continues below.
        if (tag.equals(tabHost.getCurrentTabTag())) {
            if (forceActivityRecreate == false) {
                return;
            } else {
                BaseActivity existingActivity = (BaseActivity) localActivityManager.getActivity(tag);

                if (existingActivity != null && existingActivity.isDisposed == false) {
                    existingActivity.onResume();
                } else {
                    PyxisLog.w("Pyxis", "Null or disposed activity in GNB set selected");
                }
            }
        }

        if (tabTags.contains(tag)) {

            BaseActivity existingActivity = (BaseActivity) localActivityManager.getActivity(tag);

            // An existing activity is reused unless recreation is forced, or when coming from the
            // back stack or selecting a GNB root. Otherwise CLEAR_TOP is added to the passed
            // intent.
            if (!forceActivityRecreate && (existingActivity != null || fromBackStack || gnbContainsTag(tag))) {

                /*
                 * Reuse the existing activity, picking up any configuration changes
                 */
                if (existingActivity != null) {
                    existingActivity.checkConfigurationChanged();

                    /*
                     * Check to see if the view we're supposed to navigate to is not the current view. If it's not,
                     * navigate to it.
                     */
                    if (rvi_SelectedView != -1 && rvi_SelectedView != existingActivity.baseView.getCurrentViewID()) {
                        existingActivity.baseView.switchView(rvi_SelectedView);

                        /*
                         * Explicitly remove this value from the intent so that we don't mess up future runs of this
                         * activity.
                         */
                        intent.removeExtra("RVI_SELECTED_VIEW");
                    }
                }

            } else {
                // Need the task hierarchy to clean so restore instead of create
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            /*
             * If our tab is cleared we need to re-init the spec to avoid a whitescreen scenario.
             */
            if (tabHost.isTabCleared(tag)) {
                Intent i;
                if (existingActivity != null) {
                    i = existingActivity.getIntent();
                } else {
                    i = intent;
                }

                if (i != null) {
                    reInitTabSpec(tag, i);
                } else {
                    PyxisLog.e("Pyxis", String.format("We are navigating to an invisible GNB Tab with no content.  This will crash the application. Tag = %s", tag));
                }
            }

            /*
             * Remember the selected view on the cached GNB intent.
             */
            if (rvi_SelectedView != -1) {
                // The cached GNB intent remembers the selected view for when the root is started
                // from it again.
                if (gnbIntents.containsKey(tag)) {
                    Intent intentToUpdate = gnbIntents.get(tag);
                    intentToUpdate.putExtra("RVI_SELECTED_VIEW", rvi_SelectedView);
                }
            }

            tabHost.setCurrentTabByTag(tag);
        }

        /*
         * The tag has no tab yet, so add a hidden one for it
         */
        else {

            // Without an intent, create the tab from the screen and view IDs
            if (intent == null) {
                addTab(screenID, viewID, dataRowID, null, null, null, false, null, null, null);
            } else {
                // With an intent, the back stack is pruned from the last GNB tab before the hidden
                // tab is added.
                ScreenFlowManager.getInstance().pruneBackStackFromScreen(lastViewedGNBTabTag, false);
                addTab(intent, null, null, null, false, tag);
            }

            tabHost.setCurrentTabByTag(tag);
        }

        setScreenTabHostVisibility(screenID);
    }

    /**
     * This method re-initializes the tab spec content with the given intent, dropping the single top flag and
     * adding the clear top flag.
     * 
     * @param tag
     *            The tag to find
     * @param i
     *            The intent to load
     */
    private void reInitTabSpec(String tag, Intent i) {
        // & binds tighter than |, so this is (flags & ~SINGLE_TOP) | CLEAR_TOP. SINGLE_TOP is
        // always dropped and CLEAR_TOP always set, whatever the intent carried before.
        int flags = i.getFlags() & ~Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        i.setFlags(flags);

        tabHost.setTabSpecContent(tag, i);
    }

    /**
     * This function returns true if a Tab Tag corresponds to a GNB Root, false if it does not.
     * 
     * @param tag
     *            The tab tag to check
     * @return Returns the GNB status of the tag
     */
    private boolean gnbContainsTag(String tag) {
        return gnbConfigTable.containsKey(tag);
    }

    /**
     * This function takes in an Activity and returns true if it is the GNB Root or false if it is not.
     * 
     * @param activity
     * @return Returns the result
     */
    private boolean isGNBRoot(BaseActivity activity) {

        boolean gnbRoot = false;

        String tag = activity.getActivityTag();

        if (gnbContainsTag(tag)) {
            gnbRoot = true;
        }

        return gnbRoot;
    }

    /**
     * Returns true if the activity is one of the content authentication tabs.
     * 
     * @param activity
     * @return
     */
    private boolean isContentAuthTab(BaseActivity activity) {

        boolean isTab = false;

        // The tag must have exactly three comma-separated parts; otherwise screenID stays -1. The
        // first part is compared with the stored auth screen IDs, so this is true when the
        // activity shows one of the content auth screens.
        String[] tagParts = activity.getActivityTag().split(",");
        int screenID = -1;

        /* 
         * The screen ID is the first part of the tag; it is compared against the stored content auth screens
         */
        if (tagParts != null && tagParts.length == 3) {
            screenID = Utilities.IntValue(tagParts[0]);
        }

        for (int i = 0; i < contentAuthScreens.length; i++) {
            if (contentAuthScreens[i] == screenID) {
                isTab = true;
                break;
            }
        }

        return isTab;

    }

    /**
     * This will hide and show the Graphical Nav Bar based upon the screen's settings
     * 
     * @param screenID
     *            The screen to show or hide the GNB for
     */

    public void setScreenTabHostVisibility(int screenID) {

        Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);

        switch (screenConfig.getGraphicalNavBarMode()) {

            // To check the application level setting of the GNB
            case APPLICATION_SETTING:

                setDefaultShowOrHide();
                break;

            // Making the GNB visible
            case ALWAYS_SHOW:
                setTabVisibility(View.VISIBLE);
                break;

            // Making the GNB invisible
            case NEVER_SHOW:
                setTabVisibility(View.GONE);
                break;

            // Any other mode leaves the bar as it is.
            default:
                break;

        }
    }

    public int getTabVisibility() {
        return this.scrollView.getVisibility();
    }

    public void setTabVisibility(int visibility) {
        ((FrameLayout.LayoutParams) frameLayout.getLayoutParams()).bottomMargin = (visibility == View.GONE) ? 0 : this.scrollView.getMeasuredHeight();
        this.scrollView.setVisibility(visibility);
    }

    /**
     * This will just check for the application level setting of the GNB
     */
    public void setDefaultShowOrHide() {

        int displayGNB = DBConfig.getInstance().getAppPropertyInt(AppProperty.GRAPHICAL_NAV_BAR_DISPLAY_MODE);

        // 0 hides the bar; any other value shows it.
        if (displayGNB == 0) {
            setTabVisibility(View.GONE);
        } else {
            setTabVisibility(View.VISIBLE);
        }

    }

    public int getWidth() {
        return Device.getInstance().getScreenWidth();
    }

    public ArrayList<String> getGNBRoots() {
        return tabTags;
    }

    public int getTabWidgetHeight() {

        if (tabWidget == null) {
            return 0;
        }

        return Utilities.getRelativeLayoutHeight(tabWidget);
    }

    public boolean isGNBRotated() {
        boolean isRotated = this.scrollView.getMeasuredWidth() == Device.getInstance().getScreenWidth();

        return isRotated;
    }

    public static String createGNBTag(int screenID, int viewID, int dataRowID) {
        return BaseActivity.createActivityTag(screenID, viewID, dataRowID);
    }

    /**
     * This allows us to be notified when one of the child activities call finish()
     * 
     * @see android.app.Activity#finishFromChild(android.app.Activity)
     */
    @Override
    public void finishFromChild(Activity child) {

        BaseActivity baseActivity = (BaseActivity) child;
        String tag = baseActivity.getActivityTag();

        boolean isGNBTab = isGNBRoot(baseActivity);

        PyxisLog.d("PyxisBackstack", "FinishFromChild called for " + tag);

        // Read before the branch below, because ignoreFinish resets the activity's
        // finished-from-backstack flag; the check near the end must see the value the child
        // finished with.
        boolean finishedFromBackstack = baseActivity.isFinishedFromBackstack();

        // Tabs that are not a GNB root, the startup screen or a content auth screen are always
        // destroyed. The others are destroyed only when the back stack finished them; otherwise
        // the finish is cancelled.
        if (isGNBTab == false && baseActivity.isStartupScreen() == false && isContentAuthTab(baseActivity) == false) {
            destroyTab(baseActivity.getActivityTag());
        } else {
            // Is the activity being destroyed from backstack?
            if (baseActivity.isFinishedFromBackstack()) {
                destroyTab(baseActivity.getActivityTag());
            }
            // If the activity being finished is a GNB root, then we don't
            // really want to do anything.
            else {
                ignoreFinish(baseActivity);
            }
        }

        if (finishedFromBackstack == false) {
            ScreenFlowManager.getInstance().startLastActivity(baseActivity, true);
        } else {
            PyxisLog.d("PyxisBackstack", "GNB will not start the last activity b/c this activity was finished by the backstack: " + tag);
        }
    }

    private void destroyTab(String tag) {
        PyxisLog.d("Pyxis", "Destroying tab: " + tag);
        // The spec is cleared before the activity is destroyed, so the tab is marked cleared and
        // gets content back when next selected.
        tabHost.clearTabSpec(tag);
        getLocalActivityManager().destroyActivity(tag, true);
    }

    private void ignoreFinish(BaseActivity baseActivity) {
        baseActivity.setPyxisFinishing(false);
        baseActivity.setFinishedFromBackstack(false);
    }

    public Hashtable<String, GNBConfig> getGNBConfigTable() {
        return this.gnbConfigTable;
    }
    
    /** Flag all of the tabs that are protected and need cleared on resume.*/
    public void setClearUIExtraOnAllProtectedRoots() {
        
        // Iterate through all the GNB Configuration tables
        for (Enumeration<String> e = gnbConfigTable.keys(); e.hasMoreElements();) {
            
            // Read the table for each tag
            String currentTag = e.nextElement();
            
            // Get the Unique/Matching GNBConfigurationID corresponding to that tag
            GNBConfig currentConfig = gnbConfigTable.get(currentTag);
            
            // If current GNB Configuration table exists
            if (null != currentConfig) {
                
                // Get the configuration of the screen tied to the current GNB tab                
                Screen screenConfig = DBConfig.getInstance().getScreenConfig(currentConfig.getScreenID());
                
                // Check if the current Tab is protected AND has an Authentication Screen ID
                if (null != screenConfig && screenConfig.getAuthenticationScreenID() >= 10) {
                    
                    // Retrieve the intent cached for this tab
                    Intent currentIntent = gnbIntents.get(currentTag);
                    
                    // If intent for the protected screen is not null
                    if (null != currentIntent) {
                        
                        // Flag it to be cleared.
                        currentIntent.putExtra("CLEAR_UI_DATA_ON_RESUME", true);
                    }
                }
            }
        }
    }


    /**
     * TabHost that keeps track of its tab specs so their content can be cleared and restored by tag.
     */
    private class DynamicTabHost extends TabHost {

        private ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
        private ArrayList<String> mClearedTags = new ArrayList<String>();
        private boolean firstDraw = true;

        public DynamicTabHost(Context context) {
            super(context);
        }

        @Override
        public void setCurrentTab(int index) {

            if (index != 0) {
                
                // Do not show the tabs as being selected during the initial startup
                if (loading) {
                    // addTabs runs with loading set, so selection requests made while tabs are
                    // being added are dropped and no tab shows as selected during startup.
                    return;
                }

                // Tab index N maps to tabTags entry N - 1 because the hidden placeholder tab sits
                // at index 0. Index 0 itself never reaches super.setCurrentTab through this
                // override.
                String newTabId = tabTags.get(index - 1);
                LocalActivityManager localActivityManager = getLocalActivityManager();
                BaseActivity baseActivity = (BaseActivity) localActivityManager.getActivity(newTabId);

                TabSpec selectedTab = getTabSpecAt(index);

                if (selectedTab != null) {

                    String tag = selectedTab.getTag();

                    if (gnbContainsTag(tag)) {

                        int gnbPosition = tabTags.indexOf(tag);
                        // contentAuthScreens is indexed by position in tabTags. This holds only
                        // for GNB tags: createTabIntents adds each tag to tabTags and advances
                        // position in the same step, so GNB roots occupy the first entries in
                        // both.
                        int authScreenID = contentAuthScreens[gnbPosition];

                        if (authScreenID >= 10) {

                            // Check the app property and see if the user has logged into this screen already and has a session that has timed out.
                            if (!DSResponseCacheManager.Instance().containsAuthScreen(authScreenID)
                                    && DBConfig.getInstance().getAppPropertyBoolean(265)
                                    && DSResponseCacheManager.Instance().containsAuthScreenWithOutUpdate(authScreenID)) {

                                // Show the login for the timed out content authentication.
                                ScreenFlowManager.contentAuthTimeoutShowLogin(authScreenID);
                                return;
                            }

                            // If the user has not been authenticated to the content auth screen, we
                            // want to redirect them there now.
                            if (!DSResponseCacheManager.Instance().containsAuthScreen(authScreenID)) {

                                PyxisLog.d("Pyxis", "resetting current tab at index: " + index);
                                GNBConfig config = gnbConfigTable.get(tag);
                                ScreenFlowManager.getInstance().prepareForContentAuthNavigation(new ScreenAndView(
                                        config.getScreenID(), config.getViewID()));
                                Hashtable<String, String> extras = new Hashtable<String, String>();
                                Intent i = ScreenFlowManager.getInstance().createIntent(authScreenID, 0, extras, null, null);
                                
                                // With app property 247 enabled, protected screens are removed
                                // from the back stack. Both the auth intent and every protected
                                // root's cached intent are flagged to clear UI data on resume.
                                if (DBConfig.getInstance().getAppPropertyBoolean(AppProperty.CLEAR_CACHE_AUTH_LOGOUT)) {
                                    ScreenFlowManager.getInstance().removeProtectedScreens(authScreenID);
                                    i.putExtra("CLEAR_UI_DATA_ON_RESUME", true);
                                    if (null != ScreenFlowManager.getInstance() && null != ScreenFlowManager.getInstance().getGNBActivity()) {
                                        ScreenFlowManager.getInstance().getGNBActivity().setClearUIExtraOnAllProtectedRoots();
                                    }
                                }

                                GNBActivity.this.setSelected(i, 0, false, false, null);
                                return;
                            }
                        }
                    }
                }

                PyxisLog.d("Pyxis", "Setting current tab at index: " + index);

                // Reduce the workload by only removing views if we are actually changing tabs
                if (index != getCurrentTab()) {
                    frameLayout.removeAllViews();

                    /*
                     * Forcing the most recent activity to remove cached resources ensures no multiple references lying
                     * about.
                     */
                    int oldIndex = getCurrentTab();
                    // Excludes the placeholder at index 0 and any index past the tags, so oldIndex
                    // - 1 is always a valid tabTags position.
                    if (oldIndex > 0 && oldIndex < tabTags.size() + 1) {
                        String oldTabId = tabTags.get(oldIndex - 1);
                        BaseActivity oldActivity = ((BaseActivity) localActivityManager.getActivity(oldTabId));

                        if (oldActivity != null) {
                            oldActivity.resetAllAsyncImageControls();
                        }
                    }

                }

                /*
                 * A cleared GNB tab without an activity gets its cached intent back as content.
                 */
                if (baseActivity == null && gnbContainsTag(newTabId) && tabHost.isTabCleared(newTabId)) {
                    Intent gnbTabIntent = gnbIntents.get(newTabId);
                    if (gnbTabIntent != null) {
                        reInitTabSpec(newTabId, gnbTabIntent);
                    }
                }

                /*
                 * If we actually switched tabs, refresh the view of the GNB root we moved to so that it redraws.
                 */
                int oldIndex = getCurrentTab();
                super.setCurrentTab(index);
                int newIndex = getCurrentTab();

                // Only a real change of tab refreshes the root view; reselecting the current index
                // leaves it alone.
                if (oldIndex != newIndex) {
                    // Get the activity being moved to.
                    if (baseActivity != null && isGNBRoot(baseActivity)) {

                        boolean suppressRefresh = baseActivity.getIntent().getBooleanExtra("PYXIS_SUPPRESS_REFRESH", false);

                        /*
                         * Reset the flag so it only suppresses a single refresh.
                         */
                        baseActivity.getIntent().putExtra("PYXIS_SUPPRESS_REFRESH", false);

                        if (!suppressRefresh) {

                            // Get the root view of the above view hierarchy.
                            BaseView baseView = baseActivity.getRootBaseView();

                            if (baseView != null) {
                                baseView.onViewSelectionChanged(baseActivity.getCurrentViewID());
                            }
                        }
                    }
                }

            }
        }

        @Override
        public void clearChildFocus(View child) {
            // Focus leaving a child moves to the content frame; super is not called.
            frameLayout.requestFocus();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            ((FrameLayout.LayoutParams) frameLayout.getLayoutParams()).bottomMargin = (scrollView.getVisibility() == View.GONE) ? 0
                    : scrollView.getMeasuredHeight();
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /*
         * On the first draw, refresh the drawable state of the current tab view
         */
        @Override
        public void onDraw(Canvas canvas) {
            // Runs once. It refreshes the current tab view's drawable state so
            // TextViewTab.drawableStateChanged applies the selected icon bounds on first display.
            if (firstDraw) {
                firstDraw = false;
                View tabView = getCurrentTabView();
                if (tabView != null) {
                    tabView.refreshDrawableState();
                }
            }
            super.onDraw(canvas);
        }

        @Override
        public void addTab(TabSpec tabSpec) {
            super.addTab(tabSpec);
            // mTabSpecs mirrors the TabHost's tabs in insertion order, so getTabSpecAt(index)
            // matches tab index. clearAllTabs clears both lists to keep them aligned.
            this.mTabSpecs.add(tabSpec);
        }

        @Override
        public void clearAllTabs() {
            super.clearAllTabs();
            this.mTabSpecs.clear();
            this.mClearedTags.clear();
        }

        private TabSpec getTabSpecByTag(String tag) {
            TabSpec spec = null;
            for (int i = 0; i < this.mTabSpecs.size(); i++) {
                if (this.mTabSpecs.get(i).getTag().equals(tag)) {
                    spec = this.mTabSpecs.get(i);
                    break;
                }
            }
            return spec;
        }

        public TabSpec getTabSpecAt(int index) {
            TabSpec spec;

            // Any index at or past the recorded specs gives null rather than throwing.
            if (mTabSpecs.size() > index) {
                spec = mTabSpecs.get(index);
            } else {
                spec = null;
            }

            return spec;
        }

        public void clearTabSpec(String tag) {
            TabSpec spec = getTabSpecByTag(tag);
            if (spec != null) {
                Intent nullIntent = null;
                // Content is set to null and the tag is recorded. setSelected and setCurrentTab
                // check isTabCleared and put content back before the tab is shown. The contains
                // check keeps each tag listed once.
                spec.setContent(nullIntent);
                if (!this.mClearedTags.contains(tag)) {
                    this.mClearedTags.add(tag);
                }
            } else {
                PyxisLog.e("Pyxis", String.format("Error: Unable to find tag %s.", tag));
            }
        }

        public void setTabSpecContent(String tag, Intent intent) {
            TabSpec spec = getTabSpecByTag(tag);
            if (spec != null) {
                if (this.mClearedTags.contains(tag)) {
                    this.mClearedTags.remove(tag);
                }
                spec.setContent(intent);
            }
        }

        public boolean isTabCleared(String tag) {
            return this.mClearedTags.contains(tag);
        }
    }
}
