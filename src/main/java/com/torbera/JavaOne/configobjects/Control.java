/*
 * Holds one view control's settings, read from a ControlConfig cursor row by populate. populate
 * checks the column count, decodes each column (enum codes through enumByCode with a fallback for
 * each column, booleans through getBoolean) and refuses a row whose Type does not decode. The
 * getters hand these values to the rest of the app: image getters resolve their IDs through
 * DBConfig's image cache on each call, and the three event-script getters resolve their IDs
 * through loadScript on first use. ViewConfig reuses enumByCode and loadScript for its own columns
 * and scripts. Until populate runs, every getter returns Java's default null, 0 or false.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.configobjects.annotations.Field;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.constant.Enums.EBackGroundImageMode;
import com.torbera.JavaOne.constant.Enums.EControlType;
import com.torbera.JavaOne.constant.Enums.EEditableType;
import com.torbera.JavaOne.constant.Enums.EJustification;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.constant.Enums.EPane;
import com.torbera.JavaOne.constant.Enums.EShowLabelMode;
import com.torbera.JavaOne.constant.Enums.ETransitionStyle;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.function.Function;

/**
 * One control of a view, filled from a ControlConfig row. A view's controls load with
 * WHERE ViewID=? ORDER BY ViewID, ControlOrder (ViewConfig.getControls).
 * <BR><BR>
 * Enum columns (Type, Pane, Editable, ShowLabel, Justification, BackgroundImageMode,
 * OnClickBehavior, TransitionStyle) hold the numeric codes of constant.Enums.
 */
@ConfigSection(name="ControlConfig", primaryKey=Control.controlIDName)
public class Control extends ConfigBase
{
	/**
	 * Kept fixed so that serialized controls stay readable; the transient script fields are left
	 * out of that form and reload through their getters after deserialization.
	 */
	private static final long serialVersionUID = -2268137005733622157L;

	static final String controlIDName                = "ControlID";
	private static final String viewIDName           = "ViewID";
	static final String controlOrderName             = "ControlOrder";
	private static final String controlNameName      = "ControlName";
	private static final String typeName             = "Type";
	private static final String labelName            = "Label";
	private static final String hintTextName         = "HintText";
	private static final String paneName             = "Pane";
	private static final String visibleName          = "Visible";
	private static final String editableName         = "Editable";
	private static final String hideIfEmptyName      = "HideIfEmpty";
	private static final String sendOnUploadName     = "SendOnUpload";
	private static final String findFieldName        = "FindField";
	private static final String isStickyHeaderName   = "IsStickyHeader";
	private static final String isStatusTextName     = "IsStatusText";
	private static final String isFindResultsScreenHostName = "IsFindResultsScreenHost";
	private static final String inputMaskName        = "InputMask";
	private static final String maxLengthName        = "MaxLength";
	private static final String minValueName         = "MinValue";
	private static final String maxValueName         = "MaxValue";
	private static final String mpFormatName         = "MpFormat";
	private static final String uploadDefaultName    = "UploadDefault";
	private static final String showLabelName        = "ShowLabel";
	private static final String justificationName    = "Justification";
	private static final String styleIDName          = "StyleID";
	private static final String labelStyleIDName     = "LabelStyleID";
	private static final String rolloverStyleIDName  = "RolloverStyleID";
	private static final String rolloverLabelStyleIDName = "RolloverLabelStyleID";
	private static final String defaultImageIDName   = "DefaultImageID";
	private static final String rollOverImageIDName  = "RollOverImageID";
	private static final String backgroundImageModeName = "BackgroundImageMode";
	private static final String sectionControlIDName = "SectionControlID";
	private static final String parentControlIDName  = "ParentControlID";
	private static final String onClickBehaviorName  = "OnClickBehavior";
	private static final String launchScreenIDName   = "LaunchScreenID";
	private static final String launchViewIDName     = "LaunchViewID";
	private static final String targetScreenHostIDName = "TargetScreenHostID";
	private static final String transitionStyleName  = "TransitionStyle";
	private static final String minOrdinalityName    = "MinOrdinality";
	private static final String maxOrdinalityName    = "MaxOrdinality";
	private static final String onChangeScriptIDName = "OnChangeScriptID";
	private static final String onFocusScriptIDName  = "OnFocusScriptID";
	private static final String onUnFocusScriptIDName = "OnUnFocusScriptID";

	/**
	 * Number of ControlConfig columns this version expects: those read here plus ControlOrder,
	 * which ViewConfig.getControls sorts on.
	 */
	private static final int columnCount = 43;

	/**
	 * Values decoded from the row. ID fields hold 0 when the row names nothing, and loadScript
	 * returns null for such an ID.
	 */
	private int viewID;
	private String controlName;
	/**
	 * Never null after a successful populate, because populate throws when Type does not decode.
	 */
	private EControlType type;
	private String label;
	private String hintText;
	private EPane pane;
	private boolean visible;
	/**
	 * Null when the Editable column is blank or its code is rejected, which getEditable reports as
	 * the ordinary editable case.
	 */
	private EEditableType editable;
	private boolean hideIfEmpty;
	private boolean sendOnUpload;
	private boolean findField;
	private boolean stickyHeader;
	private boolean statusText;
	private boolean findResultsScreenHost;
	private String inputMask;
	private int maxLength;
	private String minValue;
	private String maxValue;
	private String mpFormat;
	private String uploadDefault;
	private EShowLabelMode showLabel;
	private EJustification justification;
	private int styleID;
	private int labelStyleID;
	private int rolloverStyleID;
	private int rolloverLabelStyleID;
	private int defaultImageID;
	private int rollOverImageID;
	private EBackGroundImageMode backgroundImageMode;
	private int sectionControlID;
	private int parentControlID;
	private EMenuCommand onClickBehavior;
	private int launchScreenID;
	private int launchViewID;
	private int targetScreenHostID;
	private ETransitionStyle transitionStyle;
	private int minOrdinality;
	private int maxOrdinality;
	private int onChangeScriptID;
	private int onFocusScriptID;
	private int onUnFocusScriptID;

	// Scripts are loaded on first use
	private transient Script onChangeScript;
	private transient Script onFocusScript;
	private transient Script onUnFocusScript;

	/**
	 * Like MenuConfig, this does not load itself: a collection fills it from its row, and a lone
	 * control is loaded with populate().
	 */
	public Control(int controlID)
	{
		// ConfigBase keeps the ID, which is read back through getID(), for example by toString and
		// for the find-parameter keys in ViewConfig.
		super(controlID);
	}

	/**
	 * The constant that convert (an Enums conversion) gives for the code in a column. A blank
	 * column gives the fallback; a code convert rejects is logged and gives the fallback too.
	 */
	static <E> E enumByCode(Cursor configCursor, String column, Function<String, E> convert, E fallback)
	{
		// Blankness is tested on the trimmed text, but convert receives the untrimmed text.
		String value = Utilities.getColumnStringValue(configCursor, column);
		if (value == null || value.trim().length() == 0)
		{
			// Example: with the fallbacks populate passes, a blank Pane gives EPane.FORM, and a
			// blank Type gives null, which populate then refuses.
			return fallback;
		}
		try
		{
			// Only IllegalArgumentException is caught; any other exception thrown by convert
			// leaves enumByCode and reaches the caller.
			return convert.apply(value);
		}
		catch (IllegalArgumentException e)
		{
			// The warning carries the column and the raw value so the row can be found, and the
			// control still loads with the fallback.
			PyxisLog.w("Pyxis", "Bad " + column + " '" + value + "' in the configuration: " + e.getMessage());
			return fallback;
		}
	}

	/**
	 * The event script with the given ID, or null for no script (ID 0) or one that cannot load.
	 */
	static Script loadScript(int scriptID)
	{
		// An ID of 0 or below means no script, so the DBConfig lookup is skipped.
		if (scriptID <= 0)
		{
			return null;
		}
		try
		{
			// A lookup that throws BadConfigException is logged and returned as null, so a missing
			// script leaves that event without a script and the control still loads.
			return DBConfig.getInstance().getEventScript(scriptID);
		}
		catch (BadConfigException e)
		{
			PyxisLog.e("Pyxis", "Missing event script #" + scriptID);
			return null;
		}
	}

	/**
	 * The name binding the control to a data column of the same name.
	 */
	@Field(name=controlNameName, type="String")
	public String getControlName()
	{
		return controlName;
	}

	@Field(name=typeName, type="String")
	public EControlType getType()
	{
		return type;
	}

	@Field(name=labelName, type="String")
	public String getLabel()
	{
		return label;
	}

	@Field(name=hintTextName, type="String")
	public String getHintText()
	{
		return hintText;
	}

	@Field(name=paneName, type="String")
	public EPane getPane()
	{
		return pane;
	}

	@Field(name=visibleName, type="boolean")
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * @return NONEDITABLE, REQUIRED, or null for an ordinary editable control
	 */
	@Field(name=editableName, type="String")
	public EEditableType getEditable()
	{
		return editable;
	}

	@Field(name=hideIfEmptyName, type="boolean")
	public boolean IsHideIfEmpty()
	{
		return hideIfEmpty;
	}

	@Field(name=sendOnUploadName, type="boolean")
	public boolean isSendOnUpload()
	{
		return sendOnUpload;
	}

	@Field(name=findFieldName, type="boolean")
	public boolean isFindField()
	{
		return findField;
	}

	/**
	 * Whether this header control's column groups the rows (and its group header stays on top).
	 */
	@Field(name=isStickyHeaderName, type="boolean")
	public boolean getIsStickyHeaderValue()
	{
		return stickyHeader;
	}

	/**
	 * For a screen host: whether the hosted screen's title stays on top.
	 */
	@Field(name=isStickyHeaderName, type="boolean")
	public boolean isStickyHeader()
	{
		// Returns the same stickyHeader field as getIsStickyHeaderValue; which meaning applies
		// depends on the control's Type.
		return stickyHeader;
	}

	/**
	 * Whether the control's label replaces the form's status text.
	 */
	@Field(name=isStatusTextName, type="boolean")
	public boolean isStatusTextControl()
	{
		return statusText;
	}

	@Field(name=isFindResultsScreenHostName, type="boolean")
	public boolean isFindResultsScreenHost()
	{
		return findResultsScreenHost;
	}

	/**
	 * The input mask as a number: the choice list of a choice or image control, or the kind of a
	 * text control; 0 when the mask is not a number.
	 */
	@Field(name=inputMaskName, type="int")
	public int getInputMask()
	{
		// Parses the same InputMask text that getInputMaskString returns, through the inherited
		// getInt.
		return getInt(inputMask);
	}

	/**
	 * The input mask as written, e.g. a date format.
	 */
	@Field(name=inputMaskName, type="String")
	public String getInputMaskString()
	{
		return inputMask;
	}

	@Field(name=maxLengthName, type="int")
	public int getMaxLength()
	{
		return maxLength;
	}

	@Field(name=minValueName, type="String")
	public String getMinValue()
	{
		return minValue;
	}

	/**
	 * Lets callers replace the row's bounds after loading; the next populate overwrites them
	 * again.
	 */
	public void setMinValue(String minValue)
	{
		this.minValue = minValue;
	}

	@Field(name=maxValueName, type="String")
	public String getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(String maxValue)
	{
		this.maxValue = maxValue;
	}

	@Field(name=mpFormatName, type="String")
	public String getMpFormat()
	{
		return mpFormat;
	}

	/**
	 * The value the control starts with and uploads when the user gives none (may hold macros).
	 */
	@Field(name=uploadDefaultName, type="String")
	public String getUploadDefault()
	{
		return uploadDefault;
	}

	/**
	 * Whether the upload default is a value to send: the control holds data (not a button, title,
	 * separator, empty row, collapsible section, screen host, HTML or video control, nor the
	 * form's status text).
	 */
	public boolean isValidForUploadDefault()
	{
		// The null check comes first because a switch on a null enum throws NullPointerException.
		// populate never leaves Type null, but a control that was never populated has a null Type.
		if (type == null || statusText)
		{
			return false;
		}
		// Example: an EDIT_FIELD control gives true, but the same control flagged IsStatusText
		// gives false before the switch is reached.
		switch (type)
		{
			case BUTTON:
			case TITLE:
			case SEPARATOR:
			case EMPTY_ROW:
			case COLLAPSIBLE_FIELD:
			case SCREEN_CONTAINER:
			case HTML:
			case VIDEO:
				return false;
			default:
				return true;
		}
	}

	@Field(name=showLabelName, type="String")
	public EShowLabelMode getShowLabel()
	{
		return showLabel;
	}

	@Field(name=justificationName, type="String")
	public EJustification getJustification()
	{
		return justification;
	}

	@Field(name=styleIDName, type="int")
	public int getStyleID()
	{
		return styleID;
	}

	@Field(name=labelStyleIDName, type="int")
	public int getLabelStyleID()
	{
		return labelStyleID;
	}

	@Field(name=rolloverStyleIDName, type="int")
	public int getRolloverStyleID()
	{
		return rolloverStyleID;
	}

	@Field(name=rolloverLabelStyleIDName, type="int")
	public int getRolloverLabelStyleID()
	{
		return rolloverLabelStyleID;
	}

	@Field(name=defaultImageIDName, type="int")
	public Bitmap getDefaultImageBitmap()
	{
		// The bitmap is fetched from DBConfig's cache on every call; the control itself keeps only
		// the image ID.
		return DBConfig.getInstance().getCachedImageResource(defaultImageID);
	}

	@Field(name=rollOverImageIDName, type="int")
	public Bitmap getRollOverImageBitmap()
	{
		return DBConfig.getInstance().getCachedImageResource(rollOverImageID);
	}

	@Field(name=backgroundImageModeName, type="int")
	public EBackGroundImageMode getBackGroundImageMode()
	{
		return backgroundImageMode;
	}

	/**
	 * The section (collapsible control) this control belongs to; 0 for none.
	 */
	@Field(name=sectionControlIDName, type="int")
	public int getSectionControlID()
	{
		return sectionControlID;
	}

	/**
	 * The control whose value drives this one (a dependent choice list); 0 for none.
	 */
	@Field(name=parentControlIDName, type="int")
	public int getParentControlID()
	{
		return parentControlID;
	}

	@Field(name=onClickBehaviorName, type="int")
	public EMenuCommand getOnClickBehavior()
	{
		return onClickBehavior;
	}

	@Field(name=launchScreenIDName, type="int")
	public int getLaunchScreenID()
	{
		return launchScreenID;
	}

	@Field(name=launchViewIDName, type="int")
	public int getLaunchViewID()
	{
		return launchViewID;
	}

	/**
	 * The screen host control (on the same view) that shows this control's target; 0 for none.
	 */
	@Field(name=targetScreenHostIDName, type="int")
	public int getTargetScreenHostID()
	{
		return targetScreenHostID;
	}

	@Field(name=transitionStyleName, type="String")
	public ETransitionStyle getTransitionStyle()
	{
		return transitionStyle;
	}

	@Field(name=minOrdinalityName, type="int")
	public int getMinOrdinality()
	{
		return minOrdinality;
	}

	@Field(name=maxOrdinalityName, type="int")
	public int getMaxOrdinality()
	{
		return maxOrdinality;
	}

	@Field(name=onChangeScriptIDName, type="int")
	public Script getOnChangeScript()
	{
		// A null result (no script, or one that failed to load) is not remembered, so each later
		// call asks loadScript again.
		if (onChangeScript == null)
		{
			onChangeScript = loadScript(onChangeScriptID);
		}
		return onChangeScript;
	}

	@Field(name=onFocusScriptIDName, type="int")
	public Script getOnFocusScript()
	{
		if (onFocusScript == null)
		{
			onFocusScript = loadScript(onFocusScriptID);
		}
		return onFocusScript;
	}

	@Field(name=onUnFocusScriptIDName, type="int")
	public Script getOnUnFocusScript()
	{
		if (onUnFocusScript == null)
		{
			onUnFocusScript = loadScript(onUnFocusScriptID);
		}
		return onUnFocusScript;
	}

	@Override
	public String toString()
	{
		// Used in log messages from populate and ViewConfig. The ID, viewID and controlName are
		// set early in populate, so the text names the control even while it is still loading.
		return String.format("Control #%d (%s) on View #%d", getID(), controlName, viewID);
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// Checked before any column is read, so a row with too few columns fails as a whole and
		// leaves no half-filled control.
		if (configCursor.getColumnCount() < columnCount)
		{
			String msg = "Control with fewer than " + columnCount + " columns";
			PyxisLog.e("Pyxis", "Bad ControlConfig: " + msg);
			throw new BadConfigException(msg);
		}

		viewID = Utilities.getColumnIntValue(configCursor, viewIDName);
		controlName = Utilities.getColumnStringValue(configCursor, controlNameName);
		// Type has no fallback: a blank or rejected code gives null, and the row is then refused
		// with BadConfigException.
		type = enumByCode(configCursor, typeName, EControlType::convert, null);
		if (type == null)
		{
			String msg = "Control #" + getID() + " has no known Type";
			PyxisLog.e("Pyxis", "Bad ControlConfig: " + msg);
			throw new BadConfigException(msg);
		}
		label = Utilities.getColumnStringValue(configCursor, labelName);
		hintText = Utilities.getColumnStringValue(configCursor, hintTextName);
		// Fallbacks for blank or bad codes are the FORM pane, a horizontal label, left
		// justification and no background image mode. Editable and TransitionStyle fall back to
		// null.
		pane = enumByCode(configCursor, paneName, EPane::convert, EPane.FORM);
		// Booleans are read as column text and decoded by the inherited getBoolean.
		visible = getBoolean(Utilities.getColumnStringValue(configCursor, visibleName));
		editable = enumByCode(configCursor, editableName, EEditableType::convert, null);
		hideIfEmpty = getBoolean(Utilities.getColumnStringValue(configCursor, hideIfEmptyName));
		sendOnUpload = getBoolean(Utilities.getColumnStringValue(configCursor, sendOnUploadName));
		findField = getBoolean(Utilities.getColumnStringValue(configCursor, findFieldName));
		stickyHeader = getBoolean(Utilities.getColumnStringValue(configCursor, isStickyHeaderName));
		statusText = getBoolean(Utilities.getColumnStringValue(configCursor, isStatusTextName));
		findResultsScreenHost = getBoolean(Utilities.getColumnStringValue(configCursor, isFindResultsScreenHostName));
		inputMask = Utilities.getColumnStringValue(configCursor, inputMaskName);
		maxLength = Utilities.getColumnIntValue(configCursor, maxLengthName);
		minValue = Utilities.getColumnStringValue(configCursor, minValueName);
		maxValue = Utilities.getColumnStringValue(configCursor, maxValueName);
		mpFormat = Utilities.getColumnStringValue(configCursor, mpFormatName);
		uploadDefault = Utilities.getColumnStringValue(configCursor, uploadDefaultName);
		showLabel = enumByCode(configCursor, showLabelName, EShowLabelMode::convert, EShowLabelMode.SHOWHORIZONTAL);
		justification = enumByCode(configCursor, justificationName, EJustification::convert, EJustification.LEFT);
		styleID = Utilities.getColumnIntValue(configCursor, styleIDName);
		labelStyleID = Utilities.getColumnIntValue(configCursor, labelStyleIDName);
		rolloverStyleID = Utilities.getColumnIntValue(configCursor, rolloverStyleIDName);
		rolloverLabelStyleID = Utilities.getColumnIntValue(configCursor, rolloverLabelStyleIDName);
		defaultImageID = Utilities.getColumnIntValue(configCursor, defaultImageIDName);
		rollOverImageID = Utilities.getColumnIntValue(configCursor, rollOverImageIDName);
		backgroundImageMode = enumByCode(configCursor, backgroundImageModeName, EBackGroundImageMode::convert, EBackGroundImageMode.NONE);
		sectionControlID = Utilities.getColumnIntValue(configCursor, sectionControlIDName);
		parentControlID = Utilities.getColumnIntValue(configCursor, parentControlIDName);
		try
		{
			// Read as an integer and converted directly rather than through enumByCode, so only a
			// code that convert rejects reaches the COMMAND_NONE fallback below.
			onClickBehavior = EMenuCommand.convert(Utilities.getColumnIntValue(configCursor, onClickBehaviorName));
		}
		catch (IllegalArgumentException e)
		{
			// As for menus: a command convert rejects is logged and stored as COMMAND_NONE.
			PyxisLog.w("Pyxis", "Bad OnClickBehavior on " + this + ": " + e.getMessage());
			onClickBehavior = EMenuCommand.COMMAND_NONE;
		}
		launchScreenID = Utilities.getColumnIntValue(configCursor, launchScreenIDName);
		launchViewID = Utilities.getColumnIntValue(configCursor, launchViewIDName);
		targetScreenHostID = Utilities.getColumnIntValue(configCursor, targetScreenHostIDName);
		transitionStyle = enumByCode(configCursor, transitionStyleName, ETransitionStyle::convert, null);
		minOrdinality = Utilities.getColumnIntValue(configCursor, minOrdinalityName);
		maxOrdinality = Utilities.getColumnIntValue(configCursor, maxOrdinalityName);
		onChangeScriptID = Utilities.getColumnIntValue(configCursor, onChangeScriptIDName);
		onFocusScriptID = Utilities.getColumnIntValue(configCursor, onFocusScriptIDName);
		onUnFocusScriptID = Utilities.getColumnIntValue(configCursor, onUnFocusScriptIDName);
		// Clearing the cached scripts makes a re-populated control load the scripts of its new IDs
		// instead of keeping those of the previous row.
		onChangeScript = null;
		onFocusScript = null;
		onUnFocusScript = null;
	}
}
