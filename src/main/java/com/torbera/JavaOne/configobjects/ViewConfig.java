/*
 * Holds one screen view's settings, read from a ViewConfig row, together with the view's controls.
 * The constructor loads the row at once. populate checks the column count, decodes the columns
 * (enum codes through Control.enumByCode, numbers through the local getFloat and getLong) and
 * clears the cached controls and scripts. Controls load lazily through getControls, and each
 * control query here (by name, parent, type, pane, click command or upload default) walks that one
 * cached collection in ControlOrder. Text getters fall back to app-wide default texts from
 * DBConfig, and the load and save scripts load on first use through Control.loadScript.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.configobjects.annotations.Field;
import com.torbera.JavaOne.constant.Enums.ECacheType;
import com.torbera.JavaOne.constant.Enums.EControlType;
import com.torbera.JavaOne.constant.Enums.EExtendedDataMode;
import com.torbera.JavaOne.constant.Enums.EGpsAccuracy;
import com.torbera.JavaOne.constant.Enums.EGraphType;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.constant.Enums.EPane;
import com.torbera.JavaOne.constant.Enums.EUploadMode;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One view of a screen, filled from a ViewConfig row. A screen's views load with
 * WHERE ScreenID=? ORDER BY ScreenID, ViewOrder (Screen.getViews); its controls are the
 * ControlConfig rows of its ViewID.
 * <BR><BR>
 * Enum columns (CacheType, UploadMode, GraphType, ExtendedDataMode, TouchExtendedDataMode,
 * GpsAccuracy) hold the numeric codes of constant.Enums; a blank TouchExtendedDataMode is as
 * ExtendedDataMode.
 */
@ConfigSection(name="ViewConfig", primaryKey=ViewConfig.viewIDName)
public class ViewConfig extends ConfigBase
{
	/**
	 * Kept fixed so that serialized views stay readable; the transient scripts are left out of
	 * that form and reload through their getters.
	 */
	private static final long serialVersionUID = 5216940153398807325L;

	static final String viewIDName                 = "ViewID";
	private static final String viewNameName       = "ViewName";
	private static final String displayNameName    = "DisplayName";
	private static final String shortNameName      = "ShortName";
	private static final String cacheTypeName      = "CacheType";
	private static final String pollingIntervalName = "PollingInterval";
	private static final String uploadModeName     = "UploadMode";
	private static final String clientSideSQLName  = "ClientSideSQL";
	private static final String isSearchResultName = "IsSearchResult";
	private static final String isFailedUploadViewName = "IsFailedUploadView";
	private static final String isRecentItemListName = "IsRecentItemList";
	private static final String isVideoViewName    = "IsVideoView";
	private static final String autoDrilldownName  = "AutoDrilldown";
	private static final String queryFirstName     = "QueryFirst";
	private static final String groupByFirstSortName = "GroupByFirstSort";
	private static final String showHeaderRowName  = "ShowHeaderRow";
	private static final String graphTypeName      = "GraphType";
	private static final String extendedDataModeName = "ExtendedDataMode";
	private static final String touchExtendedDataModeName = "TouchExtendedDataMode";
	private static final String columnPaddingName  = "ColumnPadding";
	private static final String rowPaddingName     = "RowPadding";
	private static final String moreStyleIDName    = "MoreStyleID";
	private static final String enableGpsName      = "EnableGps";
	private static final String gpsAccuracyName    = "GpsAccuracy";
	private static final String gpsWaitTimeName    = "GpsWaitTime";
	private static final String gpsStaleTimeName   = "GpsStaleTime";
	private static final String gpsWaitingMessageName = "GpsWaitingMessage";
	private static final String gpsErrorMessageName = "GpsErrorMessage";
	private static final String waitingTextName    = "WaitingText";
	private static final String queueUploadTextName = "QueueUploadText";
	private static final String confirmTextName    = "ConfirmText";
	private static final String emptyDataTextName  = "EmptyDataText";
	private static final String savePromptTextName = "SavePromptText";
	private static final String onLoadScriptIDName = "OnLoadScriptID";
	private static final String onSaveScriptIDName = "OnSaveScriptID";

	/**
	 * Number of ViewConfig columns this version expects: those read here plus ScreenID and
	 * ViewOrder, which Screen.getViews filters and sorts on.
	 */
	private static final int columnCount = 37;

	/**
	 * Text columns may be null or empty; the message and prompt texts go through textOrDefault in
	 * their getters.
	 */
	private String viewName;
	private String displayName;
	private String shortName;
	private ECacheType cacheType;
	private int pollingInterval;
	private EUploadMode uploadMode;
	private String clientSideSQL;
	private boolean searchResult;
	private boolean failedUploadView;
	private boolean recentItemList;
	private boolean videoView;
	private boolean autoDrilldown;
	private boolean queryFirst;
	private boolean groupByFirstSort;
	private boolean showHeaderRow;
	private EGraphType graphType;
	private EExtendedDataMode extendedDataMode;
	private EExtendedDataMode touchExtendedDataMode;
	/**
	 * ColumnPadding is the one float column and is parsed by getFloat; the two GPS times go
	 * through getLong.
	 */
	private float columnPadding;
	private int rowPadding;
	private int moreStyleID;
	private boolean gpsEnabled;
	private EGpsAccuracy gpsAccuracy;
	private long gpsWaitTime;
	private long gpsStaleTime;
	private String gpsWaitingMessage;
	private String gpsErrorMessage;
	private String waitingText;
	private String queueUploadText;
	private String confirmText;
	private String emptyDataText;
	private String savePromptText;
	private int onLoadScriptID;
	private int onSaveScriptID;

	/**
	 * Null until getControls first runs, and null again after each populate, which forces a fresh
	 * load for the new row.
	 */
	private ArrayConfigCollection<Control> controls;
	private transient Script onLoadScript;
	private transient Script onSaveScript;

	/**
	 * Loads its row at once, like Screen; callers check isValid() after construction.
	 */
	public ViewConfig(int viewID)
	{
		super(viewID);
		populate();
	}

	/**
	 * The view's controls in ControlOrder, loaded once. Load errors are logged; the collection
	 * keeps the controls read before the error.
	 */
	public ArrayConfigCollection<Control> getControls()
	{
		if (controls == null)
		{
			// The collection takes this view's ID as the value to match in the ViewID column and
			// sorts by ViewID, then ControlOrder. It is stored before populate, so a failed load
			// still leaves a collection to return.
			controls = new ArrayConfigCollection<Control>(getID(), viewIDName, Control.class,
					viewIDName + ", " + Control.controlOrderName);
			try
			{
				// A load failure is only logged. Because controls is already set, later calls
				// return the same partial collection and do not load again.
				controls.populate();
			}
			catch (BadConfigException e)
			{
				PyxisLog.e("Pyxis", "Bad controls on " + this + ": " + e.getMessage());
			}
		}
		return controls;
	}

	/**
	 * The first control with this name, or null.
	 */
	public Control getControlByName(String name)
	{
		for (Control control : getControls())
		{
			// The comparison is exact and case-sensitive. Controls with no name are skipped, and a
			// null name argument matches none.
			if (control.getControlName() != null && control.getControlName().equals(name))
			{
				return control;
			}
		}
		return null;
	}

	/**
	 * The controls whose parent control is the given one (dependent choice lists).
	 */
	public ArrayList<Control> getChildControls(int parentControlID)
	{
		// Passing 0 returns every control that has no parent, since 0 is the value for no parent.
		ArrayList<Control> children = new ArrayList<Control>();
		for (Control control : getControls())
		{
			if (control.getParentControlID() == parentControlID)
			{
				children.add(control);
			}
		}
		return children;
	}

	private Control getFirstControlOfType(EControlType type)
	{
		for (Control control : getControls())
		{
			// Enum constants compare by identity, and the first match in ControlOrder wins.
			if (control.getType() == type)
			{
				return control;
			}
		}
		return null;
	}

	/**
	 * The control whose value is the video URL, or null.
	 */
	public Control getVideoControlConfig()
	{
		return getFirstControlOfType(EControlType.VIDEO);
	}

	/**
	 * The first text (edit) control, whose value titles a video, or null.
	 */
	public Control getFirstTextControlConfig()
	{
		return getFirstControlOfType(EControlType.EDIT_FIELD);
	}

	/**
	 * Whether any control belongs to the header pane.
	 */
	public boolean controlsContainHeader()
	{
		// True as soon as one control is in the HEADER pane; a view with no controls gives false.
		for (Control control : getControls())
		{
			if (control.getPane() == EPane.HEADER)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * One entry per control, in control order: the control's click behavior code when it is a
	 * click-to command, otherwise 0.
	 */
	public int[] getClickToCommands()
	{
		ArrayConfigCollection<Control> all = getControls();
		// The array index matches the control's position in getControls, so entry i belongs to
		// getItemAt(i).
		int[] clickTos = new int[all.size()];
		for (int i = 0; i < clickTos.length; i++)
		{
			EMenuCommand command = all.getItemAt(i).getOnClickBehavior();
			// Example: for three controls where only the second one's behavior passes isClickTo,
			// the result is {0, that command's ID, 0}.
			clickTos[i] = EMenuCommand.isClickTo(command) ? command.getID() : 0;
		}
		return clickTos;
	}

	/**
	 * The upload default of each control that has one, by control name.
	 */
	public HashMap<String, String> getDefaultValues()
	{
		HashMap<String, String> defaults = new HashMap<String, String>();
		for (Control control : getControls())
		{
			// Unlike addUploadDefaultsForFind, this keeps empty defaults and every control type; a
			// later control with the same name replaces the entry of an earlier one.
			if (control.getControlName() != null && control.getUploadDefault() != null)
			{
				defaults.put(control.getControlName(), control.getUploadDefault());
			}
		}
		return defaults;
	}

	/**
	 * Adds to find parameters (control ID to value) the upload default of each of this view's
	 * controls other than the find field, unless the parameters already hold a value for it.
	 */
	public void addUploadDefaultsForFind(Control findField, HashMap<String, String> findParams)
	{
		for (Control control : getControls())
		{
			// Keys are control IDs as decimal text, so ID 42 becomes "42".
			String key = String.valueOf(control.getID());
			// Values already present win, so the caller's own entries are never overwritten, and
			// the find field itself never gets a default.
			if (control.equals(findField) || findParams.containsKey(key))
			{
				continue;
			}
			String value = control.getUploadDefault();
			// Empty defaults add nothing, and neither do controls that isValidForUploadDefault
			// rejects.
			if (value != null && value.length() > 0 && control.isValidForUploadDefault())
			{
				findParams.put(key, value);
			}
		}
	}

	/**
	 * A view text, else the app-wide default text of that kind (app property), else null.
	 */
	private static String textOrDefault(String text, int defaultPropertyID)
	{
		// An empty view text counts as unset, the same as null.
		if (text != null && text.length() > 0)
		{
			return text;
		}
		String fallback = DBConfig.getInstance().getAppPropertyString(defaultPropertyID);
		// An empty app-wide default becomes null, so callers get null rather than "" when neither
		// the view nor the app sets the text.
		return fallback.length() > 0 ? fallback : null;
	}

	@Field(name=viewNameName, type="String")
	public String getViewName()
	{
		return viewName;
	}

	@Field(name=displayNameName, type="String")
	public String getDisplayName()
	{
		return displayName;
	}

	@Field(name=shortNameName, type="String")
	public String getShortName()
	{
		return shortName;
	}

	@Field(name=cacheTypeName, type="String")
	public ECacheType getCacheType()
	{
		return cacheType;
	}

	/**
	 * Seconds between refreshes of an AUTO_POLL view.
	 */
	@Field(name=pollingIntervalName, type="int")
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	@Field(name=uploadModeName, type="String")
	public EUploadMode getUploadMode()
	{
		return uploadMode;
	}

	/**
	 * The query a LOCAL view runs on the local data (may hold macros).
	 */
	@Field(name=clientSideSQLName, type="String")
	public String getClientSideSQL()
	{
		return clientSideSQL;
	}

	@Field(name=isSearchResultName, type="boolean")
	public boolean isSearchResult()
	{
		return searchResult;
	}

	@Field(name=isFailedUploadViewName, type="boolean")
	public boolean isFailedUploadView()
	{
		return failedUploadView;
	}

	@Field(name=isRecentItemListName, type="boolean")
	public boolean isRecentItemList()
	{
		return recentItemList;
	}

	@Field(name=isVideoViewName, type="boolean")
	public boolean isVideoView()
	{
		return videoView;
	}

	@Field(name=autoDrilldownName, type="boolean")
	public boolean isAutoDrilldown()
	{
		return autoDrilldown;
	}

	@Field(name=queryFirstName, type="boolean")
	public boolean isQueryFirst()
	{
		return queryFirst;
	}

	@Field(name=groupByFirstSortName, type="boolean")
	public boolean isGroupByFirstSort()
	{
		return groupByFirstSort;
	}

	@Field(name=showHeaderRowName, type="boolean")
	public boolean showHeaderRow()
	{
		return showHeaderRow;
	}

	@Field(name=graphTypeName, type="String")
	public EGraphType getGraphType()
	{
		return graphType;
	}

	@Field(name=extendedDataModeName, type="String")
	public EExtendedDataMode getExtendedDataMode()
	{
		return extendedDataMode;
	}

	@Field(name=touchExtendedDataModeName, type="String")
	public EExtendedDataMode getTouchExtendedDataMode()
	{
		return touchExtendedDataMode;
	}

	@Field(name=columnPaddingName, type="float")
	public float getColumnPadding()
	{
		return columnPadding;
	}

	@Field(name=rowPaddingName, type="int")
	public int getRowPadding()
	{
		return rowPadding;
	}

	@Field(name=moreStyleIDName, type="int")
	public int getMoreStyleID()
	{
		return moreStyleID;
	}

	@Field(name=enableGpsName, type="boolean")
	public boolean isGPSEnabled()
	{
		return gpsEnabled;
	}

	@Field(name=gpsAccuracyName, type="int")
	public EGpsAccuracy getGpsAccuracy()
	{
		return gpsAccuracy;
	}

	/**
	 * Seconds to wait for a location fix.
	 */
	@Field(name=gpsWaitTimeName, type="long")
	public long getGpsWaitTime()
	{
		return gpsWaitTime;
	}

	/**
	 * Age in seconds beyond which a known location is too old to use.
	 */
	@Field(name=gpsStaleTimeName, type="long")
	public long getGpsStaleTime()
	{
		return gpsStaleTime;
	}

	@Field(name=gpsWaitingMessageName, type="String")
	public String getGpsWaitingMessage()
	{
		// Example: a view with a blank GpsWaitingMessage gets the DEFAULT_GPS_WAIT_TEXT app
		// property, or null if that is empty too.
		return textOrDefault(gpsWaitingMessage, AppProperty.DEFAULT_GPS_WAIT_TEXT);
	}

	@Field(name=gpsErrorMessageName, type="String")
	public String getGpsErrorMessage()
	{
		return textOrDefault(gpsErrorMessage, AppProperty.DEFAULT_GPS_ERROR_TEXT);
	}

	@Field(name=waitingTextName, type="String")
	public String getWaitingText()
	{
		return textOrDefault(waitingText, AppProperty.DEFAULT_WAITING_TEXT);
	}

	@Field(name=queueUploadTextName, type="String")
	public String getQueueUploadText()
	{
		return textOrDefault(queueUploadText, AppProperty.DEFAULT_QUEUE_UPLOAD_TEXT);
	}

	@Field(name=confirmTextName, type="String")
	public String getConfirmText()
	{
		return textOrDefault(confirmText, AppProperty.DEFAULT_CONFIRM_TEXT);
	}

	@Field(name=emptyDataTextName, type="String")
	public String getEmptyDataText()
	{
		return textOrDefault(emptyDataText, AppProperty.DEFAULT_EMPTY_DATA_TEXT);
	}

	@Field(name=savePromptTextName, type="String")
	public String getSavePromptText()
	{
		return textOrDefault(savePromptText, AppProperty.DEFAULT_SAVE_PROMPT_TEXT);
	}

	@Field(name=onLoadScriptIDName, type="int")
	public Script getOnLoadScript()
	{
		// As in Control, a null result is not kept, so a view with no script looks it up again on
		// each call; loadScript returns null at once for an ID of 0.
		if (onLoadScript == null)
		{
			onLoadScript = Control.loadScript(onLoadScriptID);
		}
		return onLoadScript;
	}

	@Field(name=onSaveScriptIDName, type="int")
	public Script getOnSaveScript()
	{
		if (onSaveScript == null)
		{
			onSaveScript = Control.loadScript(onSaveScriptID);
		}
		return onSaveScript;
	}

	@Override
	public String toString()
	{
		return String.format("View #%d (%s)", getID(), viewName);
	}

	private float getFloat(String value)
	{
		try
		{
			// Null, empty or unparsable text all give 0; for example "2.5" gives 2.5f and "abc"
			// gives 0f.
			return value == null || value.length() == 0 ? 0f : Float.parseFloat(value);
		}
		catch (NumberFormatException e)
		{
			return 0f;
		}
	}

	private long getLong(String value)
	{
		try
		{
			// Long.parseLong accepts only whole numbers, so "30" gives 30, while "30.5" or "abc"
			// gives 0.
			return value == null || value.length() == 0 ? 0L : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// Checked before anything is read, so a short row throws BadConfigException and leaves the
		// previous values untouched.
		if (configCursor.getColumnCount() < columnCount)
		{
			String msg = "View with fewer than " + columnCount + " columns";
			PyxisLog.e("Pyxis", "Bad ViewConfig: " + msg);
			throw new BadConfigException(msg);
		}

		viewName = Utilities.getColumnStringValue(configCursor, viewNameName);
		displayName = Utilities.getColumnStringValue(configCursor, displayNameName);
		shortName = Utilities.getColumnStringValue(configCursor, shortNameName);
		// Blank or rejected codes fall back to manual refresh here, and below to synchronous
		// upload, no graph, the list grid and disabled GPS.
		cacheType = Control.enumByCode(configCursor, cacheTypeName, ECacheType::convert, ECacheType.MANUAL_REFRESH);
		pollingInterval = Utilities.getColumnIntValue(configCursor, pollingIntervalName);
		uploadMode = Control.enumByCode(configCursor, uploadModeName, EUploadMode::convert, EUploadMode.SYNCHRONOUS);
		clientSideSQL = Utilities.getColumnStringValue(configCursor, clientSideSQLName);
		searchResult = getBoolean(Utilities.getColumnStringValue(configCursor, isSearchResultName));
		failedUploadView = getBoolean(Utilities.getColumnStringValue(configCursor, isFailedUploadViewName));
		recentItemList = getBoolean(Utilities.getColumnStringValue(configCursor, isRecentItemListName));
		videoView = getBoolean(Utilities.getColumnStringValue(configCursor, isVideoViewName));
		autoDrilldown = getBoolean(Utilities.getColumnStringValue(configCursor, autoDrilldownName));
		queryFirst = getBoolean(Utilities.getColumnStringValue(configCursor, queryFirstName));
		groupByFirstSort = getBoolean(Utilities.getColumnStringValue(configCursor, groupByFirstSortName));
		showHeaderRow = getBoolean(Utilities.getColumnStringValue(configCursor, showHeaderRowName));
		graphType = Control.enumByCode(configCursor, graphTypeName, EGraphType::convert, EGraphType.NONE);
		extendedDataMode = Control.enumByCode(configCursor, extendedDataModeName, EExtendedDataMode::convert, EExtendedDataMode.LIST_GRID);
		// Must come after the ExtendedDataMode line, because its fallback is that already decoded
		// value. Example: with both columns blank, both modes end as LIST_GRID.
		touchExtendedDataMode = Control.enumByCode(configCursor, touchExtendedDataModeName, EExtendedDataMode::convert, extendedDataMode);
		// Read as text and parsed by getFloat, so a fractional padding is kept.
		columnPadding = getFloat(Utilities.getColumnStringValue(configCursor, columnPaddingName));
		rowPadding = Utilities.getColumnIntValue(configCursor, rowPaddingName);
		moreStyleID = Utilities.getColumnIntValue(configCursor, moreStyleIDName);
		gpsEnabled = getBoolean(Utilities.getColumnStringValue(configCursor, enableGpsName));
		gpsAccuracy = Control.enumByCode(configCursor, gpsAccuracyName, EGpsAccuracy::convert, EGpsAccuracy.DISABLE_GPS);
		// The GPS times are in seconds, as their getters say, and getLong parses them as whole
		// numbers.
		gpsWaitTime = getLong(Utilities.getColumnStringValue(configCursor, gpsWaitTimeName));
		gpsStaleTime = getLong(Utilities.getColumnStringValue(configCursor, gpsStaleTimeName));
		gpsWaitingMessage = Utilities.getColumnStringValue(configCursor, gpsWaitingMessageName);
		gpsErrorMessage = Utilities.getColumnStringValue(configCursor, gpsErrorMessageName);
		waitingText = Utilities.getColumnStringValue(configCursor, waitingTextName);
		queueUploadText = Utilities.getColumnStringValue(configCursor, queueUploadTextName);
		confirmText = Utilities.getColumnStringValue(configCursor, confirmTextName);
		emptyDataText = Utilities.getColumnStringValue(configCursor, emptyDataTextName);
		savePromptText = Utilities.getColumnStringValue(configCursor, savePromptTextName);
		onLoadScriptID = Utilities.getColumnIntValue(configCursor, onLoadScriptIDName);
		onSaveScriptID = Utilities.getColumnIntValue(configCursor, onSaveScriptIDName);
		// Clearing these caches makes the next getControls call and the next script getter calls
		// load what belongs to the new row.
		onLoadScript = null;
		onSaveScript = null;
		controls = null;
	}
}
