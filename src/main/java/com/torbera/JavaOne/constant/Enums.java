package com.torbera.JavaOne.constant;

import java.util.function.ToIntFunction;

/**
 * Every enum of the app. An enum that the code converts from a number of the configuration (or of
 * the server) holds one numeric code per constant; this file is the one table of those codes, and
 * the server stand-in's configuration uses the same numbers.
 *
 * The conversions read a code the way the configuration stores numbers: a null or blank value is
 * a missing number and reads as 0. Text that is not a number, or a code that no constant carries,
 * throws IllegalArgumentException (MenuConfig.setCommandID and MenuController catch it; elsewhere
 * it reaches the caller, as for MenuConfig.setGesture).
 */
public class Enums
{
	private Enums()
	{
	}

	/**
	 * @return the number in value; 0 for null or blank
	 * @throws NumberFormatException (an IllegalArgumentException) for text that is not a number
	 */
	private static int parseCode(String value)
	{
		if (value == null || value.trim().length() == 0)
		{
			return 0;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * @return the constant of all whose code is code
	 * @throws IllegalArgumentException when no constant carries code
	 */
	private static <E extends Enum<E>> E byCode(E[] all, int code, ToIntFunction<E> codeOf)
	{
		E e = byCodeOrNull(all, code, codeOf);
		if (e == null)
		{
			String type = all.getClass().getComponentType().getSimpleName();
			throw new IllegalArgumentException("No " + type + " has the code " + code);
		}
		return e;
	}

	/**
	 * @return the constant of all whose code is code, or null when none carries it
	 */
	private static <E extends Enum<E>> E byCodeOrNull(E[] all, int code, ToIntFunction<E> codeOf)
	{
		for (E e : all)
		{
			if (codeOf.applyAsInt(e) == code)
			{
				return e;
			}
		}
		return null;
	}

	/** Advertisement mode, app property 235 (default "0"). */
	public enum EAdMode
	{
		DISABLED(0), ENABLED_TEST_MODE(1), LOCATION_ENABLED(2), LOCATION_ENABLED_TEST_MODE(3);

		private final int code;

		EAdMode(int code)
		{
			this.code = code;
		}

		public static EAdMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** How the app authenticates against the server (set by the settings, not the configuration). */
	public enum EAuthType
	{
		PROPRIETARY, INTEGRATED
	}

	/** How a background image fills a screen or control (ScreenConfig.BackgroundImageMode). */
	public enum EBackGroundImageMode
	{
		NONE(0), TILE(1), TOP_LEFT(2), FIT_IMAGE_TO_CONTROL(3), FIT_CONTROL_TO_IMAGE(4);

		private final int code;

		EBackGroundImageMode(int code)
		{
			this.code = code;
		}

		public static EBackGroundImageMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** How one request uses the response cache. */
	public enum ECachePolicy
	{
		NO_CACHE, CACHE, CACHE_AND_REFRESH, INTEL_REFRESH, AUTO_POLL
	}

	/** How a view refreshes its cached data (ViewConfig.CacheType). */
	public enum ECacheType
	{
		MANUAL_REFRESH(0), AUTO_REFRESH(1), AUTO_POLL(2), INTEL_REFRESH(3), INTEL_REFRESH_NO_UI(4);

		private final int code;

		ECacheType(int code)
		{
			this.code = code;
		}

		public static ECacheType convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** What a cache clear removes. */
	public enum EClearDataPolicy
	{
		CACHE, ALL_RECORDS
	}

	/**
	 * Compare-prefill mode of a screen (ScreenConfig.ComparePrefillMode). The code names none of its
	 * modes, so convert checks the value and gives null.
	 */
	public enum EComparePrefillMode
	{
		;

		public static EComparePrefillMode convert(String value)
		{
			parseCode(value);
			return null;
		}
	}

	/** Kind of a form control (ControlConfig.Type); no constant has code 0, so a control without a type is rejected. */
	public enum EControlType
	{
		EDIT_FIELD(1), DATE_FIELD(2), CHOICE_FIELD(3), DEPENDENT_CHOICE_FIELD(4), HORIZONTAL_CHOICE_FIELD(5),
		RADIO(6), CHECKBOX_FIELD_LEFT(7), CHECKBOX_FIELD_RIGHT(8), MULTISELECT(9), BUTTON(10), TITLE(11),
		SEPARATOR(12), EMPTY_ROW(13), COLUMN(14), IMAGE(15), HTML(16), VIDEO(17), SIGNATURE(18), QR_FIELD(19),
		ASSOCIATION(20), LIST_BUILDER(21), COLLAPSIBLE_FIELD(22), SCREEN_CONTAINER(23);

		private final int code;

		EControlType(int code)
		{
			this.code = code;
		}

		public static EControlType convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/**
	 * Where a screen takes its data from (ScreenConfig.DataBehavior).
	 * The declaration order matters: FindDataView compares a find screen's data behavior with
	 * EFindDataBehavior by position, so PREFILL stands at the position of PREFILL_FROM_PREVIOUS
	 * and SHARE_VIEW_DATA at that of USE_PREVIOUS_SEARCH.
	 */
	public enum EDataBehavior
	{
		PREFILL(2), SHARE_VIEW_DATA(6), NO_DATA(0), SERVER(1), PREFILL_AND_REFRESH(3), LOCAL(4), PREFILL_AND_LOCAL(5);

		private final int code;

		EDataBehavior(int code)
		{
			this.code = code;
		}

		public static EDataBehavior convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Direction of a request. */
	public enum EDataDirection
	{
		DOWN, UP
	}

	/**
	 * Edit mode of a screen (ScreenConfig.EditMode). The code names only ACTION_ONLY; every other
	 * code is an ordinary edit mode, for which convert gives null (as ScreenFlowManager's default).
	 */
	public enum EEditMode
	{
		ACTION_ONLY(1);

		private final int code;

		EEditMode(int code)
		{
			this.code = code;
		}

		public static EEditMode convert(String value)
		{
			return byCodeOrNull(values(), parseCode(value), e -> e.code);
		}
	}

	/**
	 * Editability of a control (ControlConfig.Editable). Code 0, an ordinary editable control, has
	 * no constant: convert gives null for it.
	 */
	public enum EEditableType
	{
		NONEDITABLE(1), REQUIRED(2);

		private final int code;

		EEditableType(int code)
		{
			this.code = code;
		}

		public static EEditableType convert(String value)
		{
			int code = parseCode(value);
			return code == 0 ? null : byCode(values(), code, e -> e.code);
		}
	}

	/** How a list view shows its rows (ViewConfig.ExtendedDataMode and TouchExtendedDataMode). */
	public enum EExtendedDataMode
	{
		LIST_GRID(0), EXPLODING_ROWS(1), HORIZONTAL(2), COVER_FLOW(3), STANDARD_MAP(4), SATELLITE_MAP(5),
		STACKED_CARDS_REFLECT_5(6), STACKED_CARDS_REFLECT_7(7), STACKED_CARDS_NOREFLECT_3(8),
		STACKED_CARDS_NOREFLECT_5(9), STACKED_CARDS_NOREFLECT_7(10);

		private final int code;

		EExtendedDataMode(int code)
		{
			this.code = code;
		}

		public static EExtendedDataMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}

		public boolean isMap()
		{
			return this == STANDARD_MAP || this == SATELLITE_MAP;
		}

		public boolean isCardSorter()
		{
			switch (this)
			{
				case STACKED_CARDS_REFLECT_5:
				case STACKED_CARDS_REFLECT_7:
				case STACKED_CARDS_NOREFLECT_3:
				case STACKED_CARDS_NOREFLECT_5:
				case STACKED_CARDS_NOREFLECT_7:
					return true;
				default:
					return false;
			}
		}

		public boolean isHorizontal()
		{
			return this == HORIZONTAL;
		}

		/** Rows drawn by the exploding-row adapter: exploding rows, the horizontal strip and the card sorters. */
		public boolean isExplodingRows()
		{
			return this == EXPLODING_ROWS || this == HORIZONTAL || isCardSorter();
		}

		/** The plain grid of columns with a header row. */
		public boolean isListGrid()
		{
			return this == LIST_GRID;
		}
	}

	/** What a find screen fills its fields from; compared by position with EDataBehavior (see there). */
	public enum EFindDataBehavior
	{
		PREFILL_FROM_PREVIOUS, USE_PREVIOUS_SEARCH
	}

	/** Whether a screen shows the graphical navigation bar (ScreenConfig.GraphicalNavBarMode). */
	public enum EGNBMode
	{
		APPLICATION_SETTING(0), ALWAYS_SHOW(1), NEVER_SHOW(2);

		private final int code;

		EGNBMode(int code)
		{
			this.code = code;
		}

		public static EGNBMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Gesture that triggers a menu item (MenuConfig.Gesture). */
	public enum EGestureType
	{
		NONE(0), TAP(1), SWIPE_LEFT_TO_RIGHT(2), SWIPE_RIGHT_TO_LEFT(3);

		private final int code;

		EGestureType(int code)
		{
			this.code = code;
		}

		public static EGestureType convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Application-wide global search mode, app property 177 (default "0"). */
	public enum EGlobalSearchAppMode
	{
		OFF(0), TOP(1), POPUP(2);

		private final int code;

		EGlobalSearchAppMode(int code)
		{
			this.code = code;
		}

		public static EGlobalSearchAppMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Global search mode of a screen (ScreenConfig.GlobalSearchMode). */
	public enum EGlobalSearchScreenMode
	{
		APP_DEFAULT(0), SHOW_GLOBAL_SEARCH(1);

		private final int code;

		EGlobalSearchScreenMode(int code)
		{
			this.code = code;
		}

		public static EGlobalSearchScreenMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** GPS accuracy, app property 148 (default "0", GPS off) and the view configuration. */
	public enum EGpsAccuracy
	{
		DISABLE_GPS(0), FINE(1), COARSE(2), LAST_KNOWN(3);

		private final int code;

		EGpsAccuracy(int code)
		{
			this.code = code;
		}

		public static EGpsAccuracy convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/**
	 * Graph shown by a list view (ViewConfig.GraphType). The code tells only NONE from a graph,
	 * whose picture the server draws (ListGridView.createContentView): CHART is that graph.
	 */
	public enum EGraphType
	{
		NONE(0), CHART(1);

		private final int code;

		EGraphType(int code)
		{
			this.code = code;
		}

		public static EGraphType convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/**
	 * Group drop-down mode of a screen (ScreenConfig.GroupDropDownMode). The code names none of its
	 * modes, so convert checks the value and gives null.
	 */
	public enum EGroupDropDownMode
	{
		;

		public static EGroupDropDownMode convert(String value)
		{
			parseCode(value);
			return null;
		}
	}

	/** Images looked up through ImageProperty. */
	public enum EImagePropertyType
	{
		SPLASH_BACKGROUND
	}

	/** Text alignment of a control (ControlConfig.Justification); the return type of Control.getJustification(). */
	public enum EJustification
	{
		LEFT(0), CENTER(1), RIGHT(2);

		private final int code;

		EJustification(int code)
		{
			this.code = code;
		}

		public static EJustification convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Kind of list activity ScreenFlowManager starts. */
	public enum EListActivityType
	{
		LIST, LOOKUP, ASSOCIATION
	}

	/** Change made to a list builder row. */
	public enum EListBuilderChangeType
	{
		ADD, UPDATE, DELETE
	}

	/** Local authentication mode, app property 131 (default "0"). */
	public enum ELocalAuthMode
	{
		OFF(0), ALWAYS(1), OFFLINE(2);

		private final int code;

		ELocalAuthMode(int code)
		{
			this.code = code;
		}

		public static ELocalAuthMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Local search of a list screen (ScreenConfig.LocalSearchMode). */
	public enum ELocalSearchMode
	{
		OFF(0), SEARCH_QUICK_FIND_FIELD(1), SEARCH_ON_ALL_FIELDS(2);

		private final int code;

		ELocalSearchMode(int code)
		{
			this.code = code;
		}

		public static ELocalSearchMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** How a lookup control gets its choices (worked out by LookupControl). */
	public enum ELookupMode
	{
		PREFETCH_ONLY, SEARCH_ONLY, PREFETCH_AND_SEARCH
	}

	/**
	 * Menu commands: MenuConfig.CommandID, a control's click behavior, and the click-to code the
	 * server sends for a column (0 is none).
	 */
	public enum EMenuCommand
	{
		COMMAND_NONE(0), COMMAND_SEPARATOR(1), COMMAND_NAVIGATION(2), COMMAND_NEXT(3), COMMAND_PREVIOUS(4),
		COMMAND_SAVE(5), COMMAND_SAVE_AND_DIAL(6), COMMAND_CANCEL(7), COMMAND_REFRESH_SCREEN(8), COMMAND_FIND(9),
		COMMAND_CLEAR_ALL(10), COMMAND_SELECT_ALL(11), COMMAND_MORE(12), COMMAND_OPTIONS(13), COMMAND_ABOUT(14),
		COMMAND_EXIT(15), COMMAND_REFRESH_CONFIG(16), COMMAND_NEW_CONFIG(17), COMMAND_CLEAR_CACHE(18),
		COMMAND_DELETE_ALL_RECORDS(19), COMMAND_UPLOAD_STATUS(20), COMMAND_PENDING_UPLOADS(21),
		COMMAND_RETRY_UPLOAD(22), COMMAND_RETRY_ALL_UPLOADS(23), COMMAND_EDIT_UPLOAD(24), COMMAND_DELETE_UPLOAD(25),
		COMMAND_DELETE_ALL_UPLOADS(26), COMMAND_DELETE_LIST_BUILDER_ROW(27), COMMAND_VIEW_NOTE(28),
		COMMAND_DIAL(29), COMMAND_SMS(30), COMMAND_MMS(31), COMMAND_EMAIL(32), COMMAND_BROWSE(33),
		COMMAND_OUT_OF_APP_BROWSE(34), COMMAND_MAP(35), COMMAND_MY_LOCATION(36), COMMAND_INVOKE(37), COMMAND_PIN(38),
		COMMAND_QRCODE_SCAN(39), COMMAND_SNAPSHOT(40), COMMAND_PUSH_REGISTER(41), COMMAND_PUSH_UNREGISTER(42),
		COMMAND_CONTENT_AUTH_LOGOUT(43);

		private final int code;

		EMenuCommand(int code)
		{
			this.code = code;
		}

		/**
		 * @throws IllegalArgumentException when no command has the code
		 */
		public static EMenuCommand convert(int code)
		{
			return byCode(values(), code, e -> e.code);
		}

		public int getID()
		{
			return code;
		}

		/**
		 * Click-to commands act on a data value (a number to dial, an address to mail or map, a URL...):
		 * the ones MenuController builds from the click-to codes, and my location.
		 */
		public static boolean isClickTo(EMenuCommand command)
		{
			if (command == null)
			{
				return false;
			}
			switch (command)
			{
				case COMMAND_DIAL:
				case COMMAND_SMS:
				case COMMAND_MMS:
				case COMMAND_EMAIL:
				case COMMAND_BROWSE:
				case COMMAND_OUT_OF_APP_BROWSE:
				case COMMAND_MAP:
				case COMMAND_MY_LOCATION:
				case COMMAND_INVOKE:
				case COMMAND_PIN:
					return true;
				default:
					return false;
			}
		}
	}

	/** Queue priority of a request. */
	public enum EMessagePriority
	{
		USER, UPLOAD, BATCH
	}

	/** Pane a control belongs to (ControlConfig.Pane). */
	public enum EPane
	{
		FORM(0), HEADER(1);

		private final int code;

		EPane(int code)
		{
			this.code = code;
		}

		public static EPane convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Bits of the push mode, app property 92. */
	public enum EPushMode
	{
		AllDisabled(1), Android(2);

		private final int code;

		EPushMode(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/** Kind of request sent to the server. */
	public enum ERequestType
	{
		LOGIN, CONFIG, MDM, ASYNC_UPLOAD, DATA_SYNC, BEST_EFFORT, SET_USER_PREFS, DIRECT
	}

	/** Kind of screen (ScreenConfig.ScreenType). */
	public enum EScreenType
	{
		NONE(0), LIST(1), FORM(2), ADD(3), FIND(4), REPORT(5), DASHBOARD(6), CALENDAR(7), COMPARISON(8), QUERY(9),
		CUSTOM(10), GLOBAL_SEARCH_RESULT(11), UPLOAD_STATUS(12);

		private final int code;

		EScreenType(int code)
		{
			this.code = code;
		}

		public static EScreenType convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}

		public Integer getID()
		{
			return Integer.valueOf(code);
		}
	}

	/** How a control shows its label (ControlConfig.ShowLabel). */
	public enum EShowLabelMode
	{
		SHOWHORIZONTAL(0), SHOWVERTICAL(1), HIDE(2);

		private final int code;

		EShowLabelMode(int code)
		{
			this.code = code;
		}

		public static EShowLabelMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** What started a snapshot (data sync). */
	public enum ESnapshotActionType
	{
		STARTUP, MANUAL, INTERVAL
	}

	/** How the next snapshot is scheduled. */
	public enum ESnapshotScheduleType
	{
		NOW, RESET, RESTORE_STATE
	}

	/**
	 * Screen transition of an action (ControlConfig.TransitionStyle). The code names none of its
	 * styles, so convert checks the value and gives null.
	 */
	public enum ETransitionStyle
	{
		;

		public static ETransitionStyle convert(String value)
		{
			parseCode(value);
			return null;
		}
	}

	/** State of a queued upload. */
	public enum EUploadCacheState
	{
		PENDING, SUCCEEDED, FAILED
	}

	/** How a view sends its saves (ViewConfig.UploadMode). */
	public enum EUploadMode
	{
		SYNCHRONOUS(0), ASYNCHRONOUS(1), BEST_AVAILABLE(2), BEST_AVAILABLE_WITH_POPUP(3);

		private final int code;

		EUploadMode(int code)
		{
			this.code = code;
		}

		public static EUploadMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** How a screen lets the user pick a view (ScreenConfig.ViewDropDownMode). */
	public enum EViewSelectionMode
	{
		NONE(0), DROPDOWN(1), TABS(2), PAGE(3), BUBBLE(4), HORIZONTAL(5);

		private final int code;

		EViewSelectionMode(int code)
		{
			this.code = code;
		}

		public static EViewSelectionMode convert(String value)
		{
			return byCode(values(), parseCode(value), e -> e.code);
		}
	}

	/** Where a data table column's widest value comes from. */
	public enum EWidestValueLocation
	{
		HEADER, CONTEXT, AGGREGATE, FIXEDWIDTH
	}
}
