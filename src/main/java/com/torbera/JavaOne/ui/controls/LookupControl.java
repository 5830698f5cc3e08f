/*
 * Backs one configurable lookup field on a data form, letting the user pick a record from another
 * screen's results. The lookup mode comes from the launch screen and view configuration. It
 * selects one of several widgets for the editable field: a prefetched spinner, a read-only text
 * with a lookup button that opens the launch screen, a search box that queries first, or
 * location-aware layouts that toggle between a current-location label and a search box. Data
 * arrives asynchronously through requestData and the onDataResponse callbacks. These update
 * mDataTable and mWaitingForData, and then updateDisplay redraws whichever widget mUIState names.
 * mControlValue holds the selected record key; getDisplayValue maps that key to a name through the
 * loaded rows.
 */
package com.torbera.JavaOne.ui.controls;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbera.JavaOne.adapter.ChoiceFieldAdapter;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.menus.NavigationMenuItem;
import com.torbera.JavaOne.ui.views.ListExplodingRowView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.HashMap;
import java.util.Hashtable;

public class LookupControl extends DataControl implements AdapterView.OnItemSelectedListener {

	/**
	 * Which widget currently fills the editable slot; currentControlView and updateDisplay branch
	 * on it.
	 */
	private enum ELookupUIState {
		NONE, SPINNER, LOOKUP, EDITTEXT
	}

	/**
	 * Set by createInnerField and by every display* transition; NONE only between the reset and
	 * the mode choice.
	 */
	private ELookupUIState mUIState;

	/**
	 * Spinner rows as pairs of [record id, display name], rebuilt from mDataTable or from the
	 * waiting placeholder.
	 */
	private String[][] mSpinnerChoices;
	/**
	 * False whenever mSpinnerChoices has been replaced but not yet pushed into the spinner's
	 * adapter; setSpinnerFromValue pushes and sets it true.
	 */
	private boolean mSpinnerChoicesSet;

	private Spinner mSpinner;
	private LinearLayout mSpinnerLayout;

	private StyledTextView mLookupTextView;
	private ImageButton mLookupRightImage;

	private LinearLayout mSearchOnlyLayout;
	private StyledEditText mSearchOnlyEditText;
	private StyledTextView mSearchOnlyText;
	private ImageButton mSearchOnlyButton;
	
	/**
	 * Whether a search response with several rows should open the launch screen. A search started
	 * without navigation stores false here, and each response handler restores it to true.
	 */
	private boolean mNavigate;
	/**
	 * True from requestData until a success or error response is handled; display transitions and
	 * displayLookupSearch are ignored while it is set.
	 */
	private boolean mWaitingForData;

	/**
	 * Marks that locationEnabled has been computed; isLocationEnabled caches its result here for
	 * the control's lifetime.
	 */
	private boolean locationEnabledInit;
	private boolean locationEnabled;
	/**
	 * True while the location layout shows the current-location label instead of a search box;
	 * setStyleSearchOnlyEdit styles the label or the edit text based on it.
	 */
	private boolean currentLocationSelected;
	/**
	 * True when the control starts as a plain lookup, meaning neither prefetch-only nor
	 * first-search mode; the location toggle and updateDisplay treat that case differently.
	 */
	private boolean basicLookup;
	private LinearLayout mLocationEnabledLayout;
	private LinearLayout mLocationDisabledEditLayout;
	private LinearLayout mLocationDisabledResultsLayout;
	/**
	 * Value and rows captured by clearValues so that displayCurrentLocationDisabledResultsUI can
	 * restore them when the user leaves current-location mode.
	 */
	private String savedControlValue;
	private DataTable savedDataTable;
	
	/**
	 * Primary key of the selected record, or null when nothing is chosen.
	 */
	private String mControlValue;
	/**
	 * Text most recently searched for; it is sent as the find-field parameter in first-search
	 * mode.
	 */
	private String mSearchValue;

	/**
	 * Accepts only edit fields with no click command whose launch screen and view IDs are both at
	 * least 10 and resolve to an existing screen and view in the configuration. Any failed check
	 * returns false, including a null control.
	 */
	public static boolean isLookupControl(Control controlConfig) {
		if (controlConfig == null)
			return false;

		if (controlConfig.getType() != Enums.EControlType.EDIT_FIELD)
			return false;
		
		if (controlConfig.getOnClickBehavior() != Enums.EMenuCommand.COMMAND_NONE)
			return false;

		if (controlConfig.getLaunchScreenID() < 10)
			return false;

		if (controlConfig.getLaunchViewID() < 10)
			return false;

		// See if a valid screen id is associated with the launch screen
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(
				controlConfig.getLaunchScreenID());
		if (screenConfig == null)
			return false;

		ViewConfig viewConfig = screenConfig.getViews().getItem(
				controlConfig.getLaunchViewID());

		return (viewConfig != null);
	}

	public LookupControl(BaseActivity activity, Control controlConfig,
			RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}

	/**
	 * Clears values, detaches every listener and empties each owned layout before the base class
	 * disposes. isDisposed is set first so handleSearchOnlySearch stops reacting to callbacks that
	 * arrive late.
	 */
	@Override
	public synchronized void dispose() {

		isDisposed = true;
		mSearchValue = null;
		mControlValue = null;

		mSpinnerChoices = null;

		if (mSpinner != null) {			
			mSpinner.setOnItemSelectedListener(null);
		}
		mSpinner = null;

		if (mSpinnerLayout != null)
			mSpinnerLayout.removeAllViews();
		mSpinnerLayout = null;

		mLookupTextView = null;

		if (mLookupRightImage != null) {
			mLookupRightImage.setImageDrawable(null);
			mLookupRightImage.setOnClickListener(null);
		}
		mLookupRightImage = null;

		if (mSearchOnlyLayout != null)
			mSearchOnlyLayout.removeAllViews();
		mSearchOnlyLayout = null;

		if (mSearchOnlyEditText != null) {
			mSearchOnlyEditText.setOnFocusChangeListener(null);
			mSearchOnlyEditText.setOnKeyListener(null);
		}
		mSearchOnlyEditText = null;

		if (mSearchOnlyText != null)
			mSearchOnlyText.setOnClickListener(null);
		mSearchOnlyText = null;

		if (mSearchOnlyButton != null) {
			mSearchOnlyButton.setImageDrawable(null);
			mSearchOnlyButton.setOnClickListener(null);
		}
		mSearchOnlyButton = null;
		
		if (mLocationEnabledLayout != null)
			mLocationEnabledLayout.removeAllViews();
		mLocationEnabledLayout = null;
		
		if (mLocationDisabledEditLayout != null)
			mLocationDisabledEditLayout.removeAllViews();
		mLocationDisabledEditLayout = null;
		
		if (mLocationDisabledResultsLayout != null)
			mLocationDisabledResultsLayout.removeAllViews();
		mLocationDisabledResultsLayout = null;
		
		super.dispose();
	}

	/**
	 * Resets all state, then builds the widget for the mode. The read-only lookup text is always
	 * built, because the non-editable view uses it whatever the mode is. Prefetch-only gets the
	 * spinner; location-enabled lookups start on the current-location layout; first-search mode
	 * gets the search box; anything else shows the lookup text. The returned view becomes the
	 * value view.
	 */
	@Override
	protected View createInnerField() {

		super.initalizeMemberVariables();
		mControlValue = null;
		mSearchValue = null;

		mSpinnerChoices = null;
		mSpinnerChoicesSet = false;
		mWaitingForData = false;

		mUIState = ELookupUIState.NONE;

		mSpinner = null;
		mSpinnerLayout = null;

		mLookupTextView = null;

		mLookupRightImage = null;

		mSearchOnlyLayout = null;
		mSearchOnlyEditText = null;
		mSearchOnlyButton   = null;
		mSearchOnlyText = null;

		mLocationEnabledLayout = null;
		mLocationDisabledEditLayout = null;
		mLocationDisabledResultsLayout = null;

		mNavigate = true;

		View value = null;

		Enums.ELookupMode lookupMode = getLookupMode();
		
		// Example: PREFETCH_AND_SEARCH with no rows gives basicLookup true; SEARCH_ONLY with an
		// empty table gives false.
		basicLookup = !(lookupMode == Enums.ELookupMode.PREFETCH_ONLY || isFirstSearchOnlyMode());

		buildLookupUI();

		if (lookupMode == Enums.ELookupMode.PREFETCH_ONLY) {
			mUIState = ELookupUIState.SPINNER;
			buildSpinnerUI();
			value = mSpinnerLayout;
		} else {
			mUIState = (isFirstSearchOnlyMode()) ? ELookupUIState.EDITTEXT
					: ELookupUIState.LOOKUP;
			
			// The location check comes before the first-search check, so a location-enabled
			// search-only control opens on the current-location label rather than the search box.
			if(isLocationEnabled())
			{
				currentLocationSelected = true;
				buildCurrentLocationEnabledUI();
				value = mSearchOnlyLayout; 
			} else if (isFirstSearchOnlyMode()) {
				buildSearchOnlyEditUI();
				value = mSearchOnlyLayout;
			} else {
				value = mLookupTextView;
			}
		}

		return value;
	}
	
	/**
	 * Picks the view for the current editability.
	 */
	private View currentControlView(){
		return currentControlView(isEditable());
	}
	
	/**
	 * Editable controls show the widget for mUIState, with the location layouts counted as the
	 * search slot. Read-only controls always show the plain lookup text.
	 */
	private View currentControlView(boolean iseditable) {
		View el = null;

		if (iseditable) {
			if (mUIState == ELookupUIState.SPINNER)
				el = mSpinnerLayout;
			else if (mUIState == ELookupUIState.EDITTEXT || isLocationEnabled())
				el = mSearchOnlyLayout;
			else
				el = mLookupTextView;
		} else
			el = mLookupTextView;

		return el;
	}

	/**
	 * Swaps the value view only when editability actually changes.
	 */
	@Override
	public void setEditable(boolean iseditable) {
		
		// determine which view to remove
		boolean waseditable = isEditable();
		// The outgoing view must be resolved before super.setEditable changes isEditable,
		// otherwise the wrong view would be removed from mInnerLayout.
		View oldView = currentControlView(waseditable);

		super.setEditable(iseditable);

		// Becoming editable adds the lookup button back only if it is not already attached;
		// becoming read-only drops it together with the editable widget.
		if (!waseditable && iseditable) {
			// removing lookup textview and replacing with the editable control view
			mInnerLayout.removeView(oldView);
			value = currentControlView();
			addValueView();
			if (mDecorator != null)
				if (mDecorator.getParent() == null)
					addRightImage();
			mInnerLayout.requestLayout();
		} else if (waseditable && !iseditable) {
			// removing the editable control view and replacing with lookup textview
			mInnerLayout.removeView(oldView);
			if (mDecorator != null)
				mInnerLayout.removeView(mDecorator);
			value = mLookupTextView;
			addValueView();
			mInnerLayout.requestLayout();
		}
	}

	/**
	 * Only the plain lookup style gets a right-hand lookup button. Spinner, search box and
	 * location layouts carry their own controls, so null is returned for them.
	 */
	@Override
	protected View createRightImage() {

		View rightImage = null;

		Enums.ELookupMode lookupMode = getLookupMode();
		if (lookupMode != Enums.ELookupMode.PREFETCH_ONLY
				&& !isFirstSearchOnlyMode() && !isLocationEnabled()) {
			rightImage = buildLookupRightImageUI();
		}

		return rightImage;
	}

	/**
	 * Built once and reused; a click goes to the shared mOnClickListener, which ends in
	 * onClickAction.
	 */
	private ImageButton buildLookupRightImageUI() {
		if (mLookupRightImage == null) {
			mLookupRightImage = new ImageButton(activity);

			mLookupRightImage.setFocusable(true);
			mLookupRightImage.setClickable(true);
			mLookupRightImage.setBackgroundDrawable(null);
			mLookupRightImage.setImageResource(R.drawable.btn_lookup);
			mLookupRightImage.setPadding(0, 0, 0, 0);
			mLookupRightImage.setOnClickListener(mOnClickListener);
		}
		return mLookupRightImage;
	}

	/**
	 * Created once; it is non-focusable and non-clickable because taps are handled by the
	 * surrounding control, and the hint falls back to "SELECT".
	 */
	private StyledTextView buildLookupUI() {
		if (mLookupTextView == null) {

			mLookupTextView = new StyledTextView(activity, styleConfig,
					rolloverStyleConfig);
			mLookupTextView.setFocusable(false);
			mLookupTextView.setClickable(false);

			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			mLookupTextView.setHint(hintText);
		}
		return mLookupTextView;
	}

	/**
	 * The adapter starts with no choices; setSpinnerFromValue loads mSpinnerChoices into it. That
	 * call runs every time, so a cached layout is still resynced to the current value.
	 */
	private LinearLayout buildSpinnerUI() {
		if (mSpinnerLayout == null) {
			mSpinner = new Spinner(activity);
			mSpinner.setFocusable(true);
			mSpinner.setClickable(true);

			ChoiceFieldAdapter choiceAdapter = new ChoiceFieldAdapter(activity,
					null, styleConfig, rolloverStyleConfig);

			mSpinner.setAdapter(choiceAdapter);

			String displayText = controlConfig.getHintText();
			if (displayText == null || displayText.length() < 1)
				displayText = getLabel();
			if (displayText == null || displayText.length() < 1)
				displayText = "SELECT";

			mSpinner.setPrompt(displayText);

			mSpinner.setOnItemSelectedListener(this);

			// The subclass forwards enable state to the spinner so disabling the whole control
			// also disables the dropdown.
			mSpinnerLayout = new LinearLayout(activity) {
				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					mSpinner.setEnabled(enabled);
				}
			};

			mSpinnerLayout.setFocusable(false);
			mSpinnerLayout.setClickable(false);

			// Lets the layout's background reflect the spinner's pressed and focused states.
			mSpinnerLayout.setAddStatesFromChildren(true);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			layoutParams.gravity = Gravity.CENTER;
			mSpinnerLayout.addView(mSpinner, layoutParams);
		}
		setSpinnerFromValue();
		return mSpinnerLayout;
	}

	/**
	 * The spinner prompt follows the label only when no hint text is configured and the new label
	 * is non-empty.
	 */
	@Override
	public void setLabel(String label) {
		super.setLabel(label);

		String hintText = controlConfig.getHintText();
		if (mSpinner != null
				&& (hintText == null || hintText.length() == 0)
				&& (label != null && label.length() > 0)) {
			mSpinner.setPrompt(getLabelTextFromConfig());
		}
	}

	/**
	 * Builds the search box, with the edit text taking two thirds of the weight and the search
	 * button one third. The button starts disabled and handleSearchOnlyTextChanged enables it once
	 * text is typed. Losing focus runs a search without navigation, while Enter or the button runs
	 * one that may navigate.
	 */
	private LinearLayout buildSearchOnlyEditUI() {

		if (mSearchOnlyLayout == null) {

			// The override keeps the search button's enabled state in step with every text change.
			mSearchOnlyEditText = new StyledEditText(activity, styleConfig,
					rolloverStyleConfig) {
				@Override
				protected void onTextChanged(CharSequence text, int start,
						int before, int after) {
					super.onTextChanged(text, start, before, after);
					handleSearchOnlyTextChanged(text.toString());
				}
			};
			mSearchOnlyEditText.setFocusable(true);
			mSearchOnlyEditText.setClickable(true);

			mSearchOnlyEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus)
								handleSearchOnlySearch(false);
						}
					});

			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			mSearchOnlyEditText.setHint(hintText);

			mSearchOnlyEditText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						handleSearchOnlySearch(true);
						handled = true;
					}
					return handled;
				}
			});

			mSearchOnlyLayout = new LinearLayout(activity) {
				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					mSearchOnlyEditText.setEnabled(enabled);
				}
			};

			mSearchOnlyLayout.setFocusable(false);
			mSearchOnlyLayout.setClickable(false);

			mSearchOnlyLayout.setAddStatesFromChildren(true);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			mSearchOnlyLayout.addView(mSearchOnlyEditText, layoutParams);

			mSearchOnlyButton = new ImageButton(activity);

			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setImageResource(R.drawable.ic_btn_search);
			mSearchOnlyButton.setPadding(
					mSearchOnlyButton.getPaddingLeft() + 6, mSearchOnlyButton
							.getPaddingTop(), mSearchOnlyButton
							.getPaddingRight() + 6, mSearchOnlyButton
							.getPaddingBottom());

			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isEditable())
						handleSearchOnlySearch(true);
				}
			});

			// Disabled until there is text to search for.
			mSearchOnlyButton.setEnabled(false);

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			mSearchOnlyLayout.addView(mSearchOnlyButton, buttonLayoutParams);
		}
		return mSearchOnlyLayout;
	}
	
	/**
	 * Current-location layout: a label showing the current-location string plus a toggle button.
	 * mSearchOnlyButton is reassigned to this layout's button, and mSearchOnlyLayout points here
	 * so that styling and view swaps target it.
	 */
	private View buildCurrentLocationEnabledUI() {

		if (mLocationEnabledLayout == null) {

			mSearchOnlyText = new StyledTextView(activity, styleConfig,
					rolloverStyleConfig);
			mSearchOnlyText.setFocusable(false);
			mSearchOnlyText.setClickable(false);

			String currentLocationText = activity.getString(R.string.current_location);
			mSearchOnlyText.setText(currentLocationText);

			mLocationEnabledLayout = new LinearLayout(activity);

			mLocationEnabledLayout.setFocusable(false);
			mLocationEnabledLayout.setClickable(false);

			mLocationEnabledLayout.setAddStatesFromChildren(true);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			mLocationEnabledLayout.addView(mSearchOnlyText, layoutParams);

			mSearchOnlyButton = new ImageButton(activity);

			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setBackgroundDrawable(null);
			mSearchOnlyButton.setImageResource(R.drawable.btn_location_toggled);

			int scaled8Value = Utilities.getScaledPixels(8.0f);
			mSearchOnlyButton.setPadding(
					mSearchOnlyButton.getPaddingLeft() + scaled8Value, 
					mSearchOnlyButton.getPaddingTop(), 
					mSearchOnlyButton.getPaddingRight() + scaled8Value, 
					mSearchOnlyButton.getPaddingBottom());

			// Leaving current-location mode goes to the results view when a search produced a
			// saved value or more than one saved row, or always when basicLookup is true;
			// otherwise it goes to the search box. Example: search text "main" with 3 saved rows
			// opens results; the same text with 1 saved row and no saved value opens the search
			// box.
			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if((mSearchValue != null && mSearchValue.length() > 0) && 
						((savedDataTable != null && savedDataTable.getRowCount() > 1) || (savedControlValue != null)) || basicLookup)
						displayCurrentLocationDisabledResultsUI();
					else
						displayCurrentLocationDisabledEditUI();
				}
			});

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			mLocationEnabledLayout.addView(mSearchOnlyButton, buttonLayoutParams);
		}

		// Re-pointed on every call, so mSearchOnlyLayout always names the location layout shown
		// last.
		mSearchOnlyLayout = mLocationEnabledLayout;
		return mSearchOnlyLayout;
	}

	/**
	 * Search box for location mode with the location button beside it. It shares
	 * mSearchOnlyEditText and mSearchOnlyButton with the other layouts, so those fields refer to
	 * whichever layout was built last. The button switches back to current-location mode.
	 */
	private View buildCurrentLocationDisabledEditUI() {

		if (mLocationDisabledEditLayout == null) {

			mSearchOnlyEditText = new StyledEditText(activity, styleConfig,
					rolloverStyleConfig);
			mSearchOnlyEditText.setFocusable(true);
			mSearchOnlyEditText.setClickable(true);

			mSearchOnlyEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus)
								handleSearchOnlySearch(false);
						}
					});

			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			mSearchOnlyEditText.setHint(hintText);

			mSearchOnlyEditText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						handleSearchOnlySearch(true);
						handled = true;
					}
					return handled;
				}
			});

			mLocationDisabledEditLayout = new LinearLayout(activity);

			mLocationDisabledEditLayout.setFocusable(false);
			mLocationDisabledEditLayout.setClickable(false);

			mLocationDisabledEditLayout.setAddStatesFromChildren(true);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			mLocationDisabledEditLayout.addView(mSearchOnlyEditText, layoutParams);

			mSearchOnlyButton = new ImageButton(activity);

			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setBackgroundDrawable(null);
			mSearchOnlyButton.setImageResource(R.drawable.btn_location);

			int scaled8Value = Utilities.getScaledPixels(8.0f);
			mSearchOnlyButton.setPadding(
					mSearchOnlyButton.getPaddingLeft() + scaled8Value, 
					mSearchOnlyButton.getPaddingTop(), 
					mSearchOnlyButton.getPaddingRight() + scaled8Value, 
					mSearchOnlyButton.getPaddingBottom());

			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					displayCurrentLocationEnabledUI();
				}
			});

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			mLocationDisabledEditLayout.addView(mSearchOnlyButton, buttonLayoutParams);
		}

		mSearchOnlyLayout = mLocationDisabledEditLayout;
		return mSearchOnlyLayout;
	}

	/**
	 * Results layout for location mode: the lookup text replaces mLookupTextView and sits beside a
	 * button that returns to current-location mode.
	 */
	private View buildCurrentLocationDisabledResultsUI() {

		if (mLocationDisabledResultsLayout == null) {
			mLookupTextView = new StyledTextView(activity, styleConfig,
					rolloverStyleConfig);
			mLookupTextView.setFocusable(false);
			mLookupTextView.setClickable(false);

			mLocationDisabledResultsLayout = new LinearLayout(activity);

			mLocationDisabledResultsLayout.setFocusable(false);
			mLocationDisabledResultsLayout.setClickable(false);

			mLocationDisabledResultsLayout.setAddStatesFromChildren(true);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			mLocationDisabledResultsLayout.addView(mLookupTextView, layoutParams);

			mSearchOnlyButton = new ImageButton(activity);

			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setBackgroundDrawable(null);
			mSearchOnlyButton.setImageResource(R.drawable.btn_location);

			int scaled8Value = Utilities.getScaledPixels(8.0f);
			mSearchOnlyButton.setPadding(
					mSearchOnlyButton.getPaddingLeft() + scaled8Value, 
					mSearchOnlyButton.getPaddingTop(), 
					mSearchOnlyButton.getPaddingRight() + scaled8Value, 
					mSearchOnlyButton.getPaddingBottom());

			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					displayCurrentLocationEnabledUI();
				}
			});

			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			mLocationDisabledResultsLayout.addView(mSearchOnlyButton, buttonLayoutParams);
		}

		mSearchOnlyLayout = mLocationDisabledResultsLayout;
		return mSearchOnlyLayout;
	}
	
	/**
	 * Moves the current value and rows into the saved fields before clearing them. Spinner mode
	 * keeps mDataTable, because the spinner's choices are built from it.
	 */
	private void clearValues(){
		savedControlValue = mControlValue;
		savedDataTable = mDataTable;
		mControlValue = null;
		if(mUIState != ELookupUIState.SPINNER)
			mDataTable = null;
		if(mSearchOnlyEditText != null)
			mSearchOnlyEditText.setText("");
	}

	private void setStyleLookup() {
		super.applyStyle();
	}

	/**
	 * Applies the background, then padding only when the style sets some padding.
	 */
	private void setStyleSpinner() {
		if (mSpinnerLayout != null) {
			FormFactory.setBackgroundStyle(mSpinnerLayout, styleConfig,
					rolloverStyleConfig, null, null, isInListExplodingRow());

			if (styleConfig.getPaddingLeft() > 0
					|| styleConfig.getPaddingBottom() > 0
					|| styleConfig.getPaddingRight() > 0
					|| styleConfig.getPaddingTop() > 0) {

				// Example: existing padding top 4 and bottom 10 average to 7; a style top of 5
				// yields top 7, and a style bottom of 0 yields bottom 7. Left and right keep the
				// larger of style and existing padding.
				int aveTopBottom = (mSpinnerLayout.getPaddingTop() + mSpinnerLayout
						.getPaddingBottom()) / 2;

				int left = Math.max(styleConfig.getPaddingLeft(), mSpinnerLayout
						.getPaddingLeft());
				int top = Math.max(styleConfig.getPaddingTop(), aveTopBottom);
				int right = Math.max(styleConfig.getPaddingRight(), mSpinnerLayout
						.getPaddingRight());
				int bottom = Math.max(styleConfig.getPaddingBottom(),
						aveTopBottom);

				StyleFactory.setPadding(mSpinnerLayout, left, top, right, bottom);
			}
		}
	}

	private void setStyleSearchOnlyEdit() {
		
		if (mSearchOnlyLayout != null) {
			FormFactory.setBackgroundStyle(mSearchOnlyLayout, styleConfig,
					rolloverStyleConfig, null, null, isInListExplodingRow());

			if (styleConfig.getPaddingLeft() > 0
					|| styleConfig.getPaddingBottom() > 0
					|| styleConfig.getPaddingRight() > 0
					|| styleConfig.getPaddingTop() > 0) {

				int aveTopBottom = (mSearchOnlyLayout.getPaddingTop() + mSearchOnlyLayout
						.getPaddingBottom()) / 2;

				int left = Math.max(styleConfig.getPaddingLeft(),
						mSearchOnlyLayout.getPaddingLeft());
				int top = Math.max(styleConfig.getPaddingTop(), aveTopBottom);
				int right = Math.max(styleConfig.getPaddingRight(),
						mSearchOnlyLayout.getPaddingRight());
				int bottom = Math.max(styleConfig.getPaddingBottom(),
						aveTopBottom);

				StyleFactory.setPadding(mSearchOnlyLayout, left, top, right,
						bottom);
			}
			
			// In current-location mode the label is styled and forced blue; otherwise the search
			// box edit text is styled.
			if(currentLocationSelected){
				mSearchOnlyText.setStyle(false);
				mSearchOnlyText.setTextColor(Color.BLUE);
			} else
				mSearchOnlyEditText.setStyle();
		}
	}

	/**
	 * Switches to the read-only results text, adding the lookup button only when editable. The
	 * redraw is posted to the UI thread because this also runs from search handlers.
	 */
	private void displayLookupUI() {
		if (mUIState != ELookupUIState.LOOKUP) {
			mInnerLayout.removeView(value);
			if (mDecorator != null) {
				mInnerLayout.removeView(mDecorator);
			}
			if (isEditable()) {
				mDecorator = buildLookupRightImageUI();
				addRightImage();
			}

			value = buildLookupUI();
			setStyleLookup();
			addValueView();
			mUIState = ELookupUIState.LOOKUP;

			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});
		}
	}

	/**
	 * Skipped while a request is in flight, so a late setDataTable cannot swap the widget
	 * mid-search.
	 */
	private void displaySearchOnlyEditUI() {
		if (mUIState != ELookupUIState.EDITTEXT && !mWaitingForData) {
			mInnerLayout.removeView(value);
			if (mDecorator != null) {
				mInnerLayout.removeView(mDecorator);
			}
			mDecorator = null; // search only edit does not have a decorator
			value = buildSearchOnlyEditUI();
			setStyleSearchOnlyEdit();
			addValueView();
			mUIState = ELookupUIState.EDITTEXT;
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});
		}
	}

	/**
	 * Shows the location search box; mUIState becomes EDITTEXT, which makes touching another
	 * control trigger a search.
	 */
	private void displayCurrentLocationDisabledEditUI() {
		if (!mWaitingForData) {
			mInnerLayout.removeView(value);
			if (mDecorator != null) {
				mInnerLayout.removeView(mDecorator);
			}
			mDecorator = null; // current location does not have a decorator
			value = buildCurrentLocationDisabledEditUI();
			currentLocationSelected = false; // current location edit when currentLocationSelected == false
			setStyleSearchOnlyEdit();
			addValueView();
			mUIState = ELookupUIState.EDITTEXT;
		}
	}
	
	/**
	 * Returning to current-location mode first saves and clears the selection through clearValues,
	 * so the old record is not kept while location is used.
	 */
	private void displayCurrentLocationEnabledUI() {
		if (!mWaitingForData) {
			clearValues();
			mInnerLayout.removeView(value);
			if (mDecorator != null) {
				mInnerLayout.removeView(mDecorator);
			}
			mDecorator = null; // current location does not have a decorator
			value = buildCurrentLocationEnabledUI();
			currentLocationSelected = true; // current location enabled when currentLocationSelected == true
			setStyleSearchOnlyEdit();
			addValueView();
			mUIState = ELookupUIState.EDITTEXT;
		}
	}
	
	/**
	 * Restores the value and rows saved by clearValues only if a saved table exists, then shows
	 * them as lookup results. Unlike the other location transitions it runs even while waiting for
	 * data.
	 */
	private void displayCurrentLocationDisabledResultsUI() {
		
		if(savedDataTable != null) {
			mControlValue = savedControlValue;
			mDataTable = savedDataTable;
		}
		mInnerLayout.removeView(value);
		if (mDecorator != null)
			mInnerLayout.removeView(mDecorator);
		value = buildCurrentLocationDisabledResultsUI();
		currentLocationSelected = false; // curent location results when currentLocationSelected == false
		setStyleLookup();
		addValueView();
		mUIState = ELookupUIState.LOOKUP;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				updateDisplay();
			}
		});
	}
	
	/**
	 * Computed once and cached. The launch view's GPS setting is consulted only when global GPS is
	 * off.
	 */
	private boolean isLocationEnabled()
	{
		if(!locationEnabledInit)
		{
			boolean gloablGPS = Device.getInstance().isUsingGlobalGPS();
			boolean viewGPSEnabled = false;
			if(!gloablGPS){
				Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
				if (screenConfig != null){
					ViewConfig viewConfig = screenConfig.getViews().getItem(controlConfig.getLaunchViewID());
					if(viewConfig != null) {
						Enums.EGpsAccuracy viewGPSAcc = viewConfig.getGpsAccuracy();
						viewGPSEnabled = !(viewGPSAcc == Enums.EGpsAccuracy.DISABLE_GPS);
					}
				}
			}
			// Requires the control's input mask to equal 12 as well as some GPS source; a failed
			// screen or view lookup leaves viewGPSEnabled false.
			locationEnabled = (controlConfig.getInputMask() == 12 && (gloablGPS || viewGPSEnabled));
			locationEnabledInit = true;
		}
		return locationEnabled;
	}

	/**
	 * Styles every widget variant; each setter ignores widgets not yet built.
	 */
	@Override
	public void applyStyle() {
		if (styleConfig != null) {
			setStyleSpinner();
			setStyleLookup();
			setStyleSearchOnlyEdit();
		}
	}

	@Override
	protected void setWidthAndHeightParams(android.view.ViewGroup.LayoutParams params){
		params.height = getConfigHeight(activity, baseConfigHeight, params.height);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, params.width);
	}
	
	/**
	 * A configured height or width makes the inner view fill its parent; the actual size is
	 * applied to the outer params in setWidthAndHeightParams.
	 */
	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams() {

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int configHeight = getConfigHeight(activity, baseConfigHeight,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (configHeight != ViewGroup.LayoutParams.WRAP_CONTENT)
			params.height = ViewGroup.LayoutParams.FILL_PARENT;

		int configWidth = FormFactory.getConfigWidth(activity, baseConfigWidth,
				controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (configWidth != ViewGroup.LayoutParams.WRAP_CONTENT)
			params.width = ViewGroup.LayoutParams.FILL_PARENT;

		return params;
	}

	/**
	 * Prefetch-only unless the launch screen shows quick find; then a query-first launch view
	 * means search-only and any other view means prefetch plus search.
	 */
	public Enums.ELookupMode getLookupMode() {

		Enums.ELookupMode result = Enums.ELookupMode.PREFETCH_ONLY;

		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		if (screenConfig.isDisplayQuickFind()) {
			ViewConfig viewConfig = screenConfig.getViews().getItem(controlConfig.getLaunchViewID());
			if (viewConfig.isQueryFirst())
				result = Enums.ELookupMode.SEARCH_ONLY;
			else
				result = Enums.ELookupMode.PREFETCH_AND_SEARCH;
		}

		return result;
	}

	/**
	 * True only for search-only lookups that have no rows yet, so it turns false once a search
	 * returns results.
	 */
	private boolean isFirstSearchOnlyMode() {
		return (getLookupMode() == Enums.ELookupMode.SEARCH_ONLY && (mDataTable == null || mDataTable
				.getRowCount() < 1));
	}

	/**
	 * Auto-suggest is on for any local search mode other than OFF on the launch screen.
	 */
	public boolean isAutoSuggest() {
		boolean result = false;
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		result = (screenConfig.getLocalSearchMode() != Enums.ELocalSearchMode.OFF);
		return result;
	}

	/**
	 * With a spinner present, the "NULL_CHOICE_VALUE" choice reads back as null.
	 */
	public String getValue() {
		String result = null;
		if (mSpinner != null) {
			if (mSpinner != null) {
				if (!(mControlValue == null || mControlValue
						.equals("NULL_CHOICE_VALUE")))
					result = mControlValue;
			}
		} else {
			result = mControlValue;
		}
		return result;
	}

	/**
	 * A null assignment first saves and clears the selection, so the location layouts can still
	 * restore it.
	 */
	@Override
	public void setValue(String data) {
		if (data == null)
			clearValues();
		setValue(data, true);
	}

	/**
	 * Stores the value. For external assignments in search-only mode it also picks the widget: a
	 * key that resolves to a name shows results, and unresolved text is treated as a search term
	 * and searched without navigation. An empty value shows the search box. Internal assignments
	 * from responses skip this.
	 */
	private void setValue(String data, boolean external) {
		
		mControlValue = data;
		if (external && getLookupMode() == Enums.ELookupMode.SEARCH_ONLY) {
			if(data != null && data.length() > 0) {
				// getDisplayValue returns the raw value when no loaded row matches, so equality
				// here means the data could not be resolved to a record.
				String displayName = getDisplayValue();
				if(!data.equals(displayName)){
					if(isLocationEnabled() && currentLocationSelected)
						displayCurrentLocationDisabledResultsUI();
				} else {
					if(isLocationEnabled() && currentLocationSelected)
						displayCurrentLocationDisabledEditUI();
					if (mSearchOnlyEditText != null)
						mSearchOnlyEditText.setText(data);
					else
						mSearchValue = data;
					handleSearchOnlySearch(false);
				}
			} else if(locationEnabled){
				// Empty value in location mode shows the location search box.
				displayCurrentLocationDisabledEditUI();
			} else {
				buildSearchOnlyEditUI();
			}
		}
		updateDisplay();
	}

	/**
	 * Sets the value without switching widgets and marks the field dirty on a null-aware change.
	 * Example: "5" to "5" stays clean, while "5" to null becomes dirty. The on-change script is
	 * allowed once and run only when runScript is true.
	 */
	public void setValueInternalWithEvent(String data, boolean runScript) {

		String originalValue = mControlValue;
		setValue(data, false);

		if ((mControlValue != null && !mControlValue.equals(originalValue))
				|| (mControlValue == null && originalValue != null)) {
			dirty = true;
		}

		if (runScript) {
			allowOnChangeOnce();
			runOnChangeScript();
		}
	}

	/**
	 * Reads the item at the spinner's selected position. A real change with rows loaded updates
	 * the value, marks dirty and runs the on-change script. A change before rows load, or a
	 * reselection, only updates the read-only text.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Enums.ELookupMode lookupMode = getLookupMode();
		if (lookupMode == Enums.ELookupMode.PREFETCH_ONLY) {

			NameValuePair item = ((ChoiceFieldAdapter) mSpinner.getAdapter())
			.getItem(mSpinner.getSelectedItemPosition());
			String controlValue = item.getValue();

			if (((mControlValue != null && !mControlValue
					.equals(controlValue))
					|| (mControlValue == null && controlValue != null))
					&& mDataTable != null) {

				mControlValue = controlValue;
				setDirty();
				mLookupTextView.setText(item.getName());

				allowOnChangeOnce();
				runOnChangeScript();

			} else {
				mLookupTextView.setText(item.getName());
			}

		}
		// Rows inside an exploding list are told to refresh their adapter unless stopUpdateAdapter
		// suppresses it.
		if (parentDataView != null && parentDataView instanceof ListExplodingRowView && !stopUpdateAdapter) {
			((ListExplodingRowView) parentDataView).updateAdapterValues();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Rebuilds mSpinnerChoices from mDataTable. It does nothing while waiting with no table, so
	 * the waiting placeholder stays.
	 */
	private void setChoicesFromResponse() {

		if (mDataTable != null || !mWaitingForData) {
			
			if (mDataTable == null
					|| mDataTable.getRowCount() < 1) {
				// With no rows, the current value becomes the only choice as both id and name;
				// with no value the single choice holds nulls.
				if (!mWaitingForData) {
					// no results: offer the assigned value, if any, as the only choice
					mSpinnerChoices = new String[1][2];
					if (mControlValue != null) {
						mSpinnerChoices[0][0] = mControlValue;
						mSpinnerChoices[0][1] = mControlValue;
					}
				}
			} else {

				// Example: 3 rows produce a 3x2 array of [PK, name]; exactly 1 row also becomes
				// mControlValue, so a single match is chosen automatically.
				int numResults = mDataTable.getRowCount();
				mSpinnerChoices = new String[numResults][2];

				String recordName = null;
				String recordId	  = null;
				for (int i = 0; i < numResults; i++) {

					recordName = mDataTable.getColumnValue(mEntityNameColumnName, i);
					recordId   = mDataTable.getColumnValue(mEntityPKColumnName, i);

					mSpinnerChoices[i][0] = recordId;
					mSpinnerChoices[i][1] = recordName;
				}

				// A single result becomes the selected value
				if (numResults == 1)
					mControlValue = mSpinnerChoices[0][0];
			}

			// Forces the next setSpinnerFromValue to push the new array into the adapter.
			mSpinnerChoicesSet = false;
		}
	}

	/**
	 * Pushes pending choices into the adapter, then selects the first item whose value equals
	 * mControlValue, or index 0 when there is no value.
	 */
	private void setSpinnerFromValue() {
		if (mSpinner != null && mSpinnerChoices != null) {
			if (!mSpinnerChoicesSet) {
				((ChoiceFieldAdapter) mSpinner.getAdapter())
				.setChoices(mSpinnerChoices);
				mSpinnerChoicesSet = true;
			}
			// The index stays -1 when no item matches, and that is what is passed to setSelection.
			if (mControlValue != null) {
				// select the choice matching the current value
				ChoiceFieldAdapter adapter = (ChoiceFieldAdapter) mSpinner.getAdapter();
				int selection = -1;
				for (int i = 0; i < adapter.getCount(); i++) {
					NameValuePair item = adapter.getItem(i);
					if((item.getValue() != null) && item.getValue().equals(mControlValue)
						|| ((item.getValue() == null) && (mControlValue == null))) {
						selection = i;
						break;
					}
				}
				mSpinner.setSelection(selection, true);
			} else
				mSpinner.setSelection(0, true);
		}
	}

	/**
	 * Starts an asynchronous fetch of the launch view's rows. Results return through
	 * onDataResponseSuccess or onDataResponseError on the given control. Exceptions are logged
	 * rather than thrown.
	 */
	@Override
	protected void requestData(DataControl control) {
		try {
			mSpinnerChoices = null;

			PyxisLog.d("Pyxis", String.format("Lookup requesting data. Control #%d, \"%s\"",
					getID(), getControlName()));

			HashMap<String, String> lookupParams = getRequestParams();
			HashMap<String, String> findParams = new HashMap<String, String>();

			// Only first-search mode sends the typed text as a find parameter; other modes fetch
			// the full list.
			if (isFirstSearchOnlyMode())
				addCurrentValueParam(findParams, mSearchValue);

			// Entering the state of waiting for data from the server

			mWaitingForData = true;
			// mWaitingForData is set before the posted redraw, so the waiting hint or spinner
			// placeholder appears before the request goes out.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});

			Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());

			// The parent view's cache type and the mNextRequestForceRefresh flag decide whether
			// cached rows may answer the request.
			DataServer.Instance().requestData(-1, screenConfig,
					screenConfig.getView(controlConfig.getLaunchViewID()),
					parentDataView.getViewConfig().getCacheType(),
					mNextRequestForceRefresh, lookupParams, findParams, control);
		} catch (Exception e) {
			PyxisLog.e("Pyxis",
					String.format("Error requesting lookup results. Control #%d, \"%s\"",getID(), getControlName()), e);
		}
	}

	/**
	 * Request parameters are those the parent base view derives for the launch screen.
	 */
	@Override
	public HashMap<String, String> getRequestParams() throws Exception {
		Screen launchScreen = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		return parentDataView.getParentBaseView().getRequestParams(launchScreen);
	}

	/**
	 * Targets the launch screen's find view. Only the first control marked as a find field is
	 * used: it adds the find view id, the user's cross-territory flag and, when there is search
	 * text, that text keyed by the control's id.
	 */
	private void addCurrentValueParam(HashMap<String, String> lookupParams, String searchValue) {

		Screen screenConfig = DBConfig.getInstance().getScreenConfig(
				controlConfig.getLaunchScreenID());
		ScreenAndView svc = screenConfig.getFindScreenAndView();
		ViewConfig findView = null;

		if (svc != null)
			findView = svc.getView();
		if (findView != null) {

			ArrayConfigCollection<Control> controls = findView.getControls();

			for (Control ctrl : controls) {
				if (ctrl.isFindField()) {
					lookupParams.put("FindView", String.valueOf(findView.getID()));
					lookupParams.put("AddTerrFilter", String.valueOf(User.Current().isFindsCrossTerritory()));

					if(searchValue != null && searchValue.length() > 0){
						String currentLocationText = activity.getString(R.string.current_location);
						// The current-location label text is sent as an empty search.
						String s = searchValue.equals(currentLocationText) ? "" : searchValue;
						lookupParams.put(String.valueOf(ctrl.getID()), s);
					}
					break;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. It stores the parsed rows, clears the waiting flag and resolves
	 * column names before the mode-specific handling needs them.
	 */
	public void onDataResponseSuccess(final MessageEnvelope envelope) {

		PyxisLog.d("Pyxis", String.format(
				"Lookup received successful response. Control #%d, \"%s\"",
				getID(), getControlName()));

		activity.runOnUiThread(new Runnable() {
			public void run() {

				DataServerResponse response = envelope.getDataServerResponse();

				// Process response data, load it into the DataTable
				mDataTable = response.getParsedResponse();
				mWaitingForData = false;

				determineColumnNames(mDataTable);

				Enums.ELookupMode lookupMode = getLookupMode();

				if (lookupMode == Enums.ELookupMode.PREFETCH_ONLY) {
					setChoicesFromResponse();
				} else if (lookupMode == Enums.ELookupMode.SEARCH_ONLY) {

					// In search-only mode one match is selected silently without the change
					// script. Several or zero matches open the launch screen only if the search
					// allowed navigation. Prefetch-plus-search just redraws.
					if (mDataTable.getRowCount() == 1) {
						String itemValue = mDataTable.getColumnValue(
								mEntityPKColumnName, 0);
						setValueInternalWithEvent(itemValue, false);
					} else if (mNavigate) {
						displayLookupSearch();
					}
				}

				updateDisplay();

				// Restored after every response, so the next focus-loss search can run again.
				mNavigate = true;
			}
		});
	}

	/**
	 * Clears the waiting state so the control becomes usable again, keeping whatever rows were
	 * already loaded.
	 */
	public void onDataResponseError(final MessageEnvelope envelope) {

		PyxisLog.e("Pyxis", String.format(
				"Lookup received error response. Control #%d, \"%s\"",
				getID(), getControlName()));

		activity.runOnUiThread(new Runnable() {
			public void run() {

				mWaitingForData = false;
				updateDisplay();
				
				mNavigate = true;
			}
		});
	}

	/**
	 * Redraws from mWaitingForData, mDataTable and mUIState. While waiting it shows the bracketed
	 * waiting text as a hint and gives the spinner a single disabled placeholder. Otherwise it
	 * shows the hint when there are no rows, or the resolved display name when rows exist.
	 */
	private void updateDisplay() {

		String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";

		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());

		ViewConfig viewConfig = screenConfig.getViewOrDefault(controlConfig.getLaunchViewID());

		// The launch view's waiting text is used, with the default waiting string as a fallback.
		String displayText = viewConfig.getWaitingText();
		if (displayText == null || displayText.length() < 1)
			displayText = activity.getString(R.string.default_waiting_text);

		// Example: with waiting text "Loading" the hint becomes "[Loading]".
		if (mWaitingForData) {
			if (mLookupTextView != null) {
				mLookupTextView.setText(null, TextView.BufferType.SPANNABLE);
				mLookupTextView.setHint(String.format("[%s]", displayText));
			}
			// The placeholder has a null id and is pushed immediately, with the spinner disabled
			// until the response arrives.
			if (mUIState == ELookupUIState.SPINNER) {
				mSpinnerChoices = new String[1][2];
				mSpinnerChoices[0][0] = null;
				mSpinnerChoices[0][1] = String.format("[%s]", displayText);
				mSpinnerChoicesSet = false;
				setSpinnerFromValue();
				if (mSpinner != null)
					mSpinner.setEnabled(false);
			}
		} else {
			if(mDataTable == null) {
				mLookupTextView.setText(null, TextView.BufferType.SPANNABLE);
				mLookupTextView.setHint(hintText);
				if(mUIState == ELookupUIState.SPINNER) {
					// With no table, the choices fall back to the current value alone, and the
					// spinner's enabled state follows its layout.
					setChoicesFromResponse();
					setSpinnerFromValue();
					mSpinner.setEnabled(mSpinnerLayout.isEnabled());
				}
			} else if(mDataTable.getRowCount() < 1) {
				mLookupTextView.setText(null, TextView.BufferType.SPANNABLE);
				mLookupTextView.setHint(hintText);
				if(mUIState == ELookupUIState.SPINNER) {
					setSpinnerFromValue();
					mSpinner.setEnabled(mSpinnerLayout.isEnabled());
				}
				else if(mUIState == ELookupUIState.LOOKUP)
					;
			} else {

				// Not waiting and there are results, so just display them.
				String nameValue = getDisplayValue();

				mLookupTextView.setText(nameValue, TextView.BufferType.SPANNABLE);

				// The spinner re-enables to match its layout, which may itself be disabled.
				if (mUIState == ELookupUIState.SPINNER) {
					setSpinnerFromValue();

					if (mSpinner != null && mSpinnerLayout != null)
						mSpinner.setEnabled(mSpinnerLayout.isEnabled());

					// nameValue is null only when nothing is selected, so the read-only text
					// copies the spinner's selected entry instead.
					if (nameValue == null) {

						// Displaying a value that does not match any on our
						// list
						NameValuePair item = (NameValuePair) mSpinner
						.getAdapter()
						.getItem(mSpinner.getSelectedItemPosition());
						mLookupTextView.setText(item.getName());
					}
				} else if (mUIState == ELookupUIState.LOOKUP) {
					if (mLookupTextView != null) {
						Enums.ELookupMode lookupMode = getLookupMode();
						// Search-only results show the count and search term as the hint. Example:
						// 4 rows for "smi" give "[4 <matches label>: smi]".
						if (lookupMode == Enums.ELookupMode.SEARCH_ONLY)
							hintText = String.format("[%d %s: %s]", mDataTable.getRowCount(), activity.getString(R.string.lookup_matches), mSearchValue);
						mLookupTextView.setHint(hintText);
					}
				} else if(isLocationEnabled() && !basicLookup) {
					mSearchOnlyText.setText(nameValue, TextView.BufferType.SPANNABLE);
				}
			}
		}
	}

	/**
	 * Search-only lookups wait for typed text before fetching; every other mode loads as soon as
	 * the control is created.
	 */
	@Override
	public void onCreationFinished() {
		super.onCreationFinished();
		if (getLookupMode() != Enums.ELookupMode.SEARCH_ONLY)
			loadData();
	}
	
	/**
	 * Refreshes are ignored in search-only mode, because its data comes only from explicit
	 * searches.
	 */
	@Override
	public void refreshData(boolean forceRefresh) {
		if (getLookupMode() != Enums.ELookupMode.SEARCH_ONLY)
			super.refreshData(forceRefresh);
	}

	/**
	 * Spinner mode opens the dropdown. First-search mode reveals a search box, using the location
	 * variant where applicable. Otherwise the launch screen is opened.
	 */
	private void handleOnClick() {
		if (mUIState == ELookupUIState.SPINNER) {
			mSpinner.performClick();
		} else if (isFirstSearchOnlyMode()) {
			if(isLocationEnabled())
				displayCurrentLocationDisabledEditUI();
			else
				displaySearchOnlyEditUI();
		}
		else
			displayLookupSearch();
	}

	/**
	 * Runs when navigation is requested or no non-navigating search is pending. It reads the box's
	 * text, needs at least one character, switches to the results view and loads data. The
	 * navigate flag is stored so the response knows whether several matches should open the launch
	 * screen.
	 */
	private void handleSearchOnlySearch(boolean navigate) {
		if(!isDisposed()){
			// Example: focus loss searches with navigate false, so mNavigate becomes false and
			// further focus-loss calls are skipped until a response resets it, while Enter still
			// searches.
			if (navigate || mNavigate) {
				if (mSearchOnlyEditText != null)
					mSearchValue = mSearchOnlyEditText.getText().toString();
				
				if (mSearchValue != null && mSearchValue.length() >= 1) {
					if(isLocationEnabled())
						displayCurrentLocationDisabledResultsUI();
					else
						displayLookupUI();
					mNavigate = navigate;
					loadData();
				}
			}
		}
	}

	/**
	 * Attached only to the first-search edit box; the button is enabled only for non-empty text
	 * inside an enabled layout.
	 */
	private void handleSearchOnlyTextChanged(String newText) {
		if (mSearchOnlyButton != null) {
			if (mSearchOnlyButton.isEnabled()
					&& (newText == null || newText.length() < 1)){
				mSearchOnlyButton.setEnabled(false);
			} else if (!mSearchOnlyButton.isEnabled()
					&& (newText != null && newText.length() > 0)
					&& mSearchOnlyLayout.isEnabled()) {
				mSearchOnlyButton.setEnabled(true);
			}
		}
	}

	/**
	 * Opens the launch screen and view as a lookup, labelled with the hint text.
	 */
	public void displayLookupSearch() {
		if (isEditable() && !mWaitingForData) {

			String hintText = controlConfig.getHintText();

			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";

			// Create menuitem for OnClick/command click event
			NavigationMenuItem lookupSearchMenu = activity.menuController
			.getNavigationItem(null, hintText, controlConfig
					.getLaunchScreenID(), controlConfig.getLaunchViewID());

			// The extras mark the navigation as a lookup and carry this control's configuration
			// id, and the control registers itself on the activity before the menu item runs.
			Hashtable<String, String> extras = new Hashtable<String, String>(2);

			// Mark the navigation as a lookup and pass the parent control
			extras.put("lookup", "true");
			extras.put("ParentControlID", String.valueOf(controlConfig.getID()));
			activity.setLookupControl(this);
			lookupSearchMenu.setExtras(extras);
			lookupSearchMenu.run();
		}
	}

	/**
	 * Maps mControlValue to the name column of the row whose primary key matches; without a match
	 * the raw value is returned. Example: key "42" with row ["42", "North Office"] gives "North
	 * Office".
	 */
	public String getDisplayValue() {

		String valueDisplayName = mControlValue;

		// A value with no rows triggers a forced refresh, which refreshData ignores in search-only
		// mode.
		if (mDataTable == null && mControlValue != null && mControlValue.length() > 0)
				refreshData(true);
			
		if (mDataTable != null) {
			
			String recordName = null;
			String recordId = null;

			int rowCount = mDataTable.getRowCount();
			if(mControlValue != null) {
				for (int i = 0; i < rowCount; i++) {
					recordId = mDataTable.getColumnValue(mEntityPKColumnName, i);
					if((recordId != null && recordId.equals(mControlValue))
							|| (recordId == null && mControlValue == null)){
						recordName = mDataTable.getColumnValue(mEntityNameColumnName, i);
						valueDisplayName = recordName;
						break;
					}
				}
			}
		}

		return valueDisplayName;
	}

	public boolean isMultiselect() {
		return false;
	}

	/**
	 * Title falls back from the hint text to the label, then to "SELECT".
	 */
	public String getTitle() {

		String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = getLabel();
	 		if (hintText == null || hintText.length() < 1)
	 			hintText = "SELECT";
		
		return hintText;
	}
	
	public String getHintText(){
		return controlConfig.getHintText();
	}

	public String getLastSearchValue() {
		return mSearchValue;
	}

	/**
	 * Shows the restored search text in the search box, or in the location label when no box
	 * exists and the lookup did not start as a plain lookup.
	 */
	public void setLastSearchValue(String newtext) {
		mSearchValue = newtext;

		if (mSearchOnlyEditText != null)
			mSearchOnlyEditText.setText(mSearchValue,
					TextView.BufferType.SPANNABLE);
		else if (isLocationEnabled() && !basicLookup && mSearchOnlyText != null){
			mSearchOnlyText.setText(mSearchValue, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * When newly assigned rows still leave the control in first-search mode (no rows), the search
	 * box is shown again.
	 */
	public void setDataTable(DataTable newResult) {
		super.setDataTable(newResult);

		if (isFirstSearchOnlyMode())
			displaySearchOnlyEditUI();
	}

	/**
	 * Touching any other control while the search box is shown searches the typed text without
	 * navigating.
	 */
	public void onControlTouched(int controlID) {
		if (controlID != getID() && mUIState == ELookupUIState.EDITTEXT) {
			handleSearchOnlySearch(false);
		}
	}

	public boolean isWaitingForData() {
		return mWaitingForData;
	}
	

	/**
	 * Clicks in a header row are ignored. Clicks on editable controls run the lookup behavior, and
	 * clicks on read-only ones fall back to the base action.
	 */
	@Override
	protected void onClickAction() {
		boolean isInHeader = isInHeader();

		if (isEditable() && !isInHeader)
			handleOnClick();
		else  if (!isInHeader) 
			super.onClickAction();
	}
	
	/**
	 * Exposes the cached location decision to callers.
	 */
	public boolean isUsingLocation(){
		return isLocationEnabled();
	}

}
