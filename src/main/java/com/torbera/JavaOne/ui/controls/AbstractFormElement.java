package com.torbera.JavaOne.ui.controls;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.constant.Enums.EBackGroundImageMode;
import com.torbera.JavaOne.constant.Enums.EEditableType;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.constant.Enums.EShowLabelMode;
import com.torbera.JavaOne.constant.Enums.ETransitionStyle;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.GNBActivity;
import com.torbera.JavaOne.ui.activity.IFormActivity;
import com.torbera.JavaOne.ui.menus.ActionItem;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.ISelectorView;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.ui.views.ListExplodingRowView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.ui.views.ListHeaderView;
import com.torbera.JavaOne.ui.views.ListHeaderViewCollection;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for form elements. It owns the inner field in value, the label, the style configs and
 * the action executor. The lifecycle is construct, then prepare() to build the views, then
 * dispose() to release them.
 */
public abstract class AbstractFormElement implements IFormElement
{
	/**
	 * The state attribute constants are static final but not assigned where declared, so this
	 * block must assign each of them exactly once.
	 */
	static
	{
		enabled = android.R.attr.state_enabled;
		focused = android.R.attr.state_focused;
		pressed = android.R.attr.state_pressed;
		selected = android.R.attr.state_selected;
		windowFocused = android.R.attr.state_window_focused;
	}

	
	/* ********************
	 * 
	 * Constants
	 * 
	 ******************** */
	/** Input type flags used by the text based controls */
	public static final int PYXIS_DEFAULT_TYPE = 161;
	/**
	 * These input type flags are kept as plain numbers and handed to the text based controls as
	 * they are.
	 */
	public static final int PYXIS_EMAIL_TYPE = 33;
	public static final int PYXIS_URL_TYPE = 17;
	public static final int PYXIS_NUMBER_TYPE = 12290;
	public static final int PYXIS_PHONE_TYPE = 3;
	
	public static final int enabled;
	public static final int focused;
	/**
	 * Default padding on each side, shared by all form elements.
	 */
	public static final int padBottom = 5;
	public static final int padLeft = 5;
	public static final int padRight = 5;
	public static final int padTop = 5;
	public static final int pressed;
	public static final int selected;
	public static final int windowFocused;
	
	protected static final String SPACER = "w";
	
	
	/* ********************
	 * 
	 * Instance Variables
	 * 
	 ******************** */

	/**
	 * View id assigned to the inner field
	 */
	protected int controlId = 1;
	
	/**
	 * Read and written only through the synchronized dispose() and isDisposed(), so a check on
	 * another thread sees the flag.
	 */
	protected boolean isDisposed = false;
	
	protected RelativeLayout.LayoutParams myLayoutParams;

	/** Flags whether the form has been edited by the user */
	protected boolean dirty;
	/** Every form element knows the activity it resides in, so we can get various rendering parameters from it */
	protected final BaseActivity activity;
	protected StyledTextView label;
	protected String labelString;
	protected IContextValues mContextValues;
	protected ActionItem executor;
	/** How the label is placed relative to the form element */
	protected EShowLabelMode labelMode = EShowLabelMode.SHOWHORIZONTAL;
	protected boolean stopUpdateAdapter = false;
	/** The parent {@link RelativeDataView} where we will call relayout */
	protected final RelativeDataView parentDataView;
	protected boolean editable;
	protected boolean required;
	// stores the screenId that is the target of this control's action
	protected int launchScreenID;
	// stores the viewID that is the target of this control's action
	protected int launchViewID;
	
	protected boolean visible;
	protected Control controlConfig;
	protected StyleConfig styleConfig;
	protected StyleConfig rolloverStyleConfig;
	protected StyleConfig labelStyleConfig;
	protected StyleConfig labelRolloverStyleConfig;
	/** Keep a reference to the normal state image */
	protected BitmapDrawable normalImage;
	/** Keep a reference to the rollover state image */
	protected BitmapDrawable rollOverImage;
	/** 
	 * The inner field of this form element
	 */
	public View value;
	
	/**
	 * Set by the flow layout. setFlowed(false) restores the rules in myOriginalRules.
	 */
	protected boolean flowed;
	
	/**
	 * Set by refresh() when the executor reports the action as invalid. It is one of the three
	 * flags in shouldBeVisible().
	 */
	private boolean conditionallyHidden;
	
	/**
	 * Set by the parent through setHiddenFromParent(). reinitialize() clears it.
	 */
	private boolean hiddenFromParent;
	
	/** 
	 * An int[] to hold a form control's original rules
	 */
	protected int[] myOriginalRules;
	
	/** id used to identify this {@link AbstractFormElement} */
	protected final int myId;
	
	/**
	 * The baseConfigHeight will be populated from the configuration minimumValue field
	 */
	protected int baseConfigHeight;
	/**
	 * The baseConfigWidth will be populated from the configuration maximumValue field
	 */
	protected int baseConfigWidth;
	
	/**
	 * Whether this element is currently hidden because it is empty and configured to hide if empty
	 */
	protected boolean hideIfEmptyHidden;
	
	/**
	 * Set by disableForFormLoad() to the enabled state from before the form load.
	 * enableFromFormLoad() reads it and clears it.
	 */
	protected boolean needsReenable;

	
	/* ********************
	 * 
	 * Constructors
	 * 
	 ******************** */

	/**
	 * Constructor for form elements without a control config.
	 * 
	 * @param activity
	 * 		the containing activity
	 * @throws NullPointerException 
	 * 		if {@code activity} is null
	 */
	public AbstractFormElement (final BaseActivity activity)
	{
		// Checked first, so no state is built for an element that has no activity.
		if (activity == null)
		{
			throw new NullPointerException("Activity was null for a " + this.getClass().getSimpleName());
		}
		this.activity = activity;
		//child classes should check for presence!
		this.parentDataView = null;
		this.controlConfig = null;
		myId = 0;
	}
	
	/**
	 * The config and the activity must both be non-null. Either null throws NullPointerException
	 * before any field is set.
	 */
	public AbstractFormElement(final BaseActivity activity, final Control config, final RelativeDataView parentDataView)
	{
		super();
		
		if (config == null)
		{
			throw new NullPointerException("Control config was null for a " + this.getClass().getSimpleName());
		}
		if (activity == null)
		{
			throw new NullPointerException("Activity was null for " + config.getLabel() + " control");
		}
		
		// This must run before the background images load, because applyBackgroundStyleToImage
		// switches on controlConfig. It also sets editable, required and labelString from the
		// config.
		setControlConfig(config);

		// Get styles, if supplied.
		if (config.getStyleID() >= 10)
		{
			this.styleConfig = DBConfig.getInstance().getStyleConfig(config.getStyleID());
		}
		if (config.getRolloverStyleID() >= 10)
		{
			this.rolloverStyleConfig = DBConfig.getInstance().getStyleConfig(config.getRolloverStyleID());
		}
		if (config.getLabelStyleID() >= 10)
		{
			this.labelStyleConfig = DBConfig.getInstance().getStyleConfig(config.getLabelStyleID());
		}
		if (config.getRolloverLabelStyleID() >= 10)
		{
			this.labelRolloverStyleConfig = DBConfig.getInstance().getStyleConfig(config.getRolloverLabelStyleID());
		}
		if (config.getLaunchScreenID() >= 10)
		{
			this.launchScreenID = config.getLaunchScreenID();
		}
		// launchViewID is kept only when the launch screen was accepted and that screen actually
		// contains the view. Otherwise it stays 0.
		if ((config.getLaunchViewID() >= 10) && (launchScreenID >= 10) )
		{
			Screen targetScreen = DBConfig.getInstance().getScreenConfig(launchScreenID);
			if ((targetScreen != null) && (targetScreen.getView(config.getLaunchViewID()) != null))
			{
				this.launchViewID = config.getLaunchViewID();
			}
		}
		
		// Final fields are assigned exactly once on this path, after the config checks.
		this.activity = activity;
		this.parentDataView = parentDataView;
		
		// load up configured background images
		Bitmap normalBits = config.getDefaultImageBitmap();
		// Images are built only when a bitmap exists and the mode is not NONE. Otherwise
		// normalImage and rollOverImage stay null.
		if ((normalBits != null) && (config.getBackGroundImageMode() != EBackGroundImageMode.NONE))
		{
			normalImage = new BitmapDrawable(AppController.getAppContext().getResources(), normalBits);
			// With FIT_CONTROL_TO_IMAGE this call rewrites the config's min and max values. It
			// must therefore come before the size fields are read below.
			applyBackgroundStyleToImage(normalImage, normalBits.getWidth(), normalBits.getHeight());
		}
		Bitmap rolloverBits = config.getRollOverImageBitmap();
		if ((rolloverBits != null) && (config.getBackGroundImageMode() != EBackGroundImageMode.NONE))
		{
			rollOverImage = new BitmapDrawable(AppController.getAppContext().getResources(), rolloverBits);
			applyBackgroundStyleToImage(rollOverImage, rolloverBits.getWidth(), rolloverBits.getHeight());
		}
		// fix config size now, instead of every time in the future
		this.baseConfigHeight = Utilities.IntValue(config.getMinValue());
		this.baseConfigWidth = Utilities.IntValue(config.getMaxValue());
		
		this.setVisible(config.isVisible());
		
		// Without a parent data view there is no target control, and the executor gets null.
		AbstractFormElement targetControl = null;
		if (parentDataView != null)
		{
			targetControl = parentDataView.getFormControlById(config.getTargetScreenHostID());
		}
		if (config.getOnClickBehavior() != EMenuCommand.COMMAND_NONE)
		{
			// An executor exists only when a click behavior is configured. Without one,
			// getAction() and getTransition() return null.
			executor = new ActionItem(config, null, targetControl, activity, this);
		}
		else
		{
			executor = null;
		}
		
		// myId comes from the config id, which is the same value generateIdsFromConfig() later
		// uses for the view id.
		this.myId = config.getID();
	}

	
	/* ********************
	 * 
	 * Methods
	 * 
	 ******************** */
	
	/**
	 * Releases listeners and references held by this form element
	 */
	public synchronized void dispose()
	{
		// Set first, so a concurrent isDisposed() call reports true while the references are being
		// dropped.
		isDisposed = true;
		
		if (value != null)
		{
			// Listeners are detached so the view can no longer call back into this element. After
			// this point value is null, and methods that dereference it will throw.
			value.setOnTouchListener(null);
			value.setOnFocusChangeListener(null);
			value.setOnKeyListener(null);
		}
		
		value = null;
		label = null;
		styleConfig = null;
		rolloverStyleConfig = null;
		labelStyleConfig = null;
		labelRolloverStyleConfig = null;
		normalImage = null;
		rollOverImage = null;
		labelString = null;
		executor = null;
		mContextValues = null;
		myLayoutParams = null;	
	}
	
	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}
	
	
	/**
	 * helper method to do the appropriate background image duties, largely driven by the EBackGroundImageMode enum
	 * @param image
	 * 			the BitmapDrawable to apply styles to
	 * @param width
	 * 			the base width of the background image
	 * @param height
	 * 			the base height of the background image
	 */
	public void applyBackgroundStyleToImage(final BitmapDrawable image, final int width, final int height)
	{
		if (image != null)
		{
			image.setBounds(0, 0, width, height);
			switch (controlConfig.getBackGroundImageMode())
			{
			case TOP_LEFT:
			{
				image.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
			}
			// The image's unscaled size is stored as negative min and max values. For example, an
			// unscaled height of 40 becomes "-40". getSize() reports such values as mode 2, and
			// getConfigHeight() scales them back with getScaledPixels.
			case FIT_CONTROL_TO_IMAGE:
			{
				image.setGravity(Gravity.TOP | Gravity.LEFT);
				int newHeight = Utilities.getUnscaledPixels(height);
				int newWidth = Utilities.getUnscaledPixels(width);
				// store negative values here, so we can be sure to distinguish between scaled and non-scaled sizing
				controlConfig.setMinValue((Integer.valueOf(newHeight * -1)).toString());
				controlConfig.setMaxValue((Integer.valueOf(newWidth * -1)).toString());
				break;
			}
			case FIT_IMAGE_TO_CONTROL:
			{
				image.setGravity(Gravity.FILL);
				break;
			}
			case TILE:
			{
				image.setGravity(Gravity.TOP | Gravity.LEFT);
				image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			}
			// Any mode without a case, NONE included, centers the image.
			default:
			{
				image.setGravity(Gravity.CENTER);
				break;
			}
			}
		}
	}
	
	/**
	 * Mostly used to enforce sequential creation/config of various components
	 */
	private void superClassInit()
	{
		init();
	}
	
	/**
	 * Initializes the element, creates its fields, applies styles and listeners
	 * and builds its layout params.
	 * 
	 * @return	the inner layout of the form element
	 */
	public View prepare()
	{
		superClassInit();

		if (controlConfig != null)
		{
			generateIdsFromConfig();
			createFieldsFromConfig();
		}
		else
		{
			createFields();
		}
		
		if (styleConfig != null)
		{
			applyStyle();
		}

		setChangeListener();
		onCreationFinished();
		myLayoutParams = createLayoutParams();
		return getInnerLayout();
	}

	/** 
	 * Creates the inner field and applies justification and visibility from {@link #controlConfig}.
	 * <p><i>Non-config-based controls will call {@link #createFields()} instead</i></p>
	 */
	protected void createFieldsFromConfig()
	{
		this.value = createInnerField();
		// Without a config, controlId stays 1 unless setControlId() was called.
		this.value.setId(this.controlId);
		
		switch (controlConfig.getJustification())
		{
		case CENTER:
		{
			setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		}
		case RIGHT:
		{
			setGravity(Gravity.RIGHT);
			break;
		}
		default:
		{
			setGravity(Gravity.LEFT);
			break;
		}
		}
		
		// A configured-hidden control hides only its inner field here. The label is left alone.
		if (!isVisible())
		{
			this.value.setVisibility(View.GONE);
		}
	}
	
	protected void generateIdsFromConfig()
	{
		this.controlId = controlConfig.getID();
	}
	
	/**
	 * Creates the inner field via {@link #createInnerField()} and assigns its id.
	 */
	protected void createFields()
	{
		this.value = createInnerField();
		this.value.setId(this.controlId);
	}
	
	/**
	 * Subclasses size the params through setWidthAndHeightParams. isWidthFillParent() reads the
	 * result later through myLayoutParams.
	 */
	public RelativeLayout.LayoutParams createLayoutParams()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		setWidthAndHeightParams(params);
		return params;
	}
	
	protected void setWidthAndHeightParams(final ViewGroup.LayoutParams params)
	{
		//for most controls we assume that they will always fill the parent
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * <p>NOTE: This layout is SEPARATE from the one in {@link #getInnerLayout()}</p>
	 * @return
	 * 		internal LayoutParams to arrange the inner control
	 */
	protected RelativeLayout.LayoutParams createInnerControlParams()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		return params;
	}
	
	/** Attaches touch, focus and key listeners to the inner field */
	public void onCreationFinished()
	{
		value.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int controlID = AbstractFormElement.this.getID();
				if (AbstractFormElement.this.parentDataView != null)
				{
					AbstractFormElement.this.parentDataView.onControlTouched(controlID);
				}
				//the event is not consumed
				return false; 
			}
		});
		
		value.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				setPyxisFocused(hasFocus);
				runFocusScript(hasFocus);
				
				//hasFocus->false means we lost focus which should cause us to update the adapter
				if (!hasFocus && 
					(AbstractFormElement.this.parentDataView != null) &&
					(AbstractFormElement.this.parentDataView instanceof ListExplodingRowView) && 
					(!AbstractFormElement.this.stopUpdateAdapter))
				{
					((ListExplodingRowView)AbstractFormElement.this.parentDataView).updateAdapterValues();
				}
			}
		});
		
		value.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// Every key event, down and up alike, pushes values to the adapter under the same
				// conditions as a focus loss.
				if ((AbstractFormElement.this.parentDataView != null) &&
					(AbstractFormElement.this.parentDataView instanceof ListExplodingRowView) &&
					(!AbstractFormElement.this.stopUpdateAdapter))
				{
					((ListExplodingRowView)AbstractFormElement.this.parentDataView).updateAdapterValues();
				}
				//key is still processed
				return false;
			}
		});
	}
	
	/**
	 * The parameter shadows the field value. It sets only the adapter flag.
	 */
	public void stopUpdateAdapter(boolean value)
	{
		stopUpdateAdapter = value;
	}
	
	/**
	 * Return whether or not this field has the focus
	 * 
	 * @return
	 * 		<code>true</code> if the view's contents currently have focus
	 */
	public boolean isFocused()
	{
		return this.value.isFocused();
	}
	
	/**
	 * Set the focus on this field
	 */
	public void setFocus()
	{
		this.value.requestFocus();
	}
	
	/**
	 * @return whether this form element is expanded, by default true
	 */
	public boolean isExpanded()
	{
		return true;
	}
	
	/**
	 * <p>Does nothing by default</p>
	 */
	public void setExpanded(boolean value)
	{
	}

	public void onSizeChanged()
	{
		
	}

	/**
	 * A view holds a single key listener, so this replaces the adapter-updating listener attached
	 * in onCreationFinished().
	 */
	public void setValueOnKeyListener(View.OnKeyListener keyListener)
	{
		value.setOnKeyListener(keyListener);
	}
	
	/** Does Nothing By Default, Needs to be overridden */
	public void setChangeListener()
	{
	}
	
	/**
	 * @return the ID of the form element
	 */
	public final int getID()
	{
		return myId;
	}
	
	public int getSectionControlID()
	{
		// 0 means the element belongs to no section. getParentRegion() relies on that.
		return controlConfig == null ? 0 : controlConfig.getSectionControlID();
	}
	
	public String getControlName()
	{
		return controlConfig == null ? "" : controlConfig.getControlName();
	}
	
	/**
	 * @return	the text of the control's label field
	 */
	public String getLabel()
	{
		return labelString;
	}
	
	/**
	 * Set the text of the control's label field
	 * 
	 * @param labelText
	 * 			text to populate the control's label field with
	 */
	public void setLabel(String labelText)
	{
		labelString = labelText;
		if (label != null)
		{
			label.setText(labelText);
		}
	}
	
	/**
	 * Set value on control that control will not be flagged as dirty
	 * 
	 * @param data
	 * 			to populate the control with
	 */
	public void setCleanValue(String data)
	{
		// setClean() runs after setValue(), so any dirty flag raised while setting the value is
		// cleared.
		setValue(data);
		setClean();
	}
	
	/**
	 * Applies the "hide if empty" rule and updates the parent region.
	 */
	public void updateRules()
	{
		// This requires controlConfig. hideIfEmptyHidden changes only when the visibility actually
		// changes, and a control configured invisible is never re-shown here.
		if (controlConfig.IsHideIfEmpty() && isEmpty())
		{
			if (getVisibility() != View.GONE)
			{
				setVisibility(View.GONE);
				hideIfEmptyHidden = true;
			}
		}
		else if (this.isVisible() && getVisibility() != View.VISIBLE)
		{
			setVisibility(View.VISIBLE);
			hideIfEmptyHidden = false;
		}
		
		// The parent region re-evaluates its own rules after this element has changed.
		final FormRegion parent = getParentRegion();
		if (parent != null)
		{
			parent.updateRules();
		}
	}
	
	/**
	 * @return boolean indicating whether or not the form element is empty
	 */
	protected boolean isEmpty()
	{
		String fieldValue = getValue();
		// Both null and "" count as empty.
		return (fieldValue == null || fieldValue.length() == 0);
	}
	
	/**
	 * Return the enumerated type of this control
	 * @return
	 * 		the control's type
	 */
	public Enums.EControlType getType()
	{
		return controlConfig == null ? null : controlConfig.getType();
	}
	
	/**
	 * Return the enumerated action command of this control
	 * @return 
	 * 		enum value for this control's designer-configured action
	 */
	public EMenuCommand getAction()
	{
		return executor == null? null : executor.getCommand();
	}
	
	/**
	 * Set the enumerated action command of this control
	 * 
	 * @param action
	 * 			enum value to set the control's designer-configured action to
	 */
	public void setAction(EMenuCommand action)
	{
		executor.setCommand(action);
	}
	
	/**
	 * Get the enumerated transition style of this control
	 * 
	 * @return
	 * 		the control's designer-configured transition style
	 */
	public ETransitionStyle getTransition()
	{
		return executor == null? null : executor.getTransition();
	}
	
	/**
	 * Set the enumerated transition style of this control
	 * 
	 * @param
	 * 		transition the transition style to set the control's designer-configured
	 * 		transition style to
	 */
	public void setTransition(ETransitionStyle transition)
	{
		executor.setTransitionStyle(transition);
	}
	
	/**
	 * @return boolean indicating whether or not the form element is editable
	 */
	public boolean isEditable()
	{
		return this.editable;
	}
	
	/**
	 * Set whether or not the form element is to be editable
	 * 
	 * @param editable
	 * 			boolean indicating whether or not the form element is to be editable
	 */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}
	
	/**
	 * @return
	 * 		the configured required flag, or without a config whether {@link #value} is enabled
	 */
	public boolean isRequired()
	{
		// A config-less element reports itself required whenever its field is enabled, and false
		// before the field exists.
		return controlConfig == null ? (value != null ? value.isEnabled() : false) : required;
	}
	
	/**
	 * Set whether or not the form element is required
	 * 
	 * @param required
	 * 			whether or not the form element is required
	 */
	public void setRequired(boolean required)
	{
		this.required = required;
	}

	/**
	 * <p>Mark a form element as dirty</p>
	 */
	public void setDirty()
	{
		// Both setDirty() and setClean() flag the activity to rebuild its options menu.
		activity.updateOptionsMenu = true;
		this.dirty = true;
		
		//on every set the listbuilder must be notified that it is dirty now
		//it does this by marking its parent control dirty
		if (this.parentDataView != null && 
			this.parentDataView instanceof ListExplodingRowView)
		{
			// Only a list builder propagates dirtiness, and it does so through its screen host's
			// setDirty().
			final ListGridView listGrid = ((ListExplodingRowView)this.parentDataView).getListView();
			if (listGrid instanceof ListBuilderView)
			{
				final ScreenHostControl host = listGrid.getParentScreenHost();
				if (host != null)
				{
					host.setDirty();
				}
			}
		}
	}
	
	/**
	 * <p>Returns whether the form control is marked as dirty</p>
	 * 
	 * @return 
	 * 		<code>true</code> if the form control is dirty,
	 * 		<code>false</code> otherwise
	 */
	public boolean isDirty()
	{
		return this.dirty;
	}
	
	/**
	 * Mark the form control as clean
	 */
	public void setClean()
	{
		activity.updateOptionsMenu = true;
		this.dirty = false;
	}

	public void setJustification(String justification)
	{
	}
	
	/**
	 * Disable the form component represented by the {@link #value}'s {@link View#setEnabled(boolean)} 
	 */
	public void setDisabled()
	{
		value.setEnabled(false);	
	}
	
	/**
	 * Enable the form component represented by the {@link #value}'s {@link View#setEnabled(boolean)}
	 */
	public void setEnabled()
	{
		value.setEnabled(true);
	}
	
	/**
	 * Method to set a view's style from the supplied style configurations and drawables
	 * @param normalStyle base style config to apply
	 * @param rolloverStyle rollover style config
	 * @param view view involved
	 * @param normalDraw base image
	 * @param rolloverDraw rollover image
	 */
	protected void applyStyleToView(final StyleConfig normalStyle, final StyleConfig rolloverStyle, final View view, final Drawable normalDraw, final Drawable rolloverDraw)
	{
		FormFactory.setStyle(view, normalStyle, rolloverStyle, normalDraw, rolloverDraw, isInListExplodingRow());
		
		// Text styling is applied only when the view is a TextView.
		if(view instanceof TextView)
		{
			FormFactory.setTextStyle((TextView) view, normalStyle, rolloverStyle);
		}
	}
	
	/**
	 * Method to apply style to the main value/display view
	 */
	protected void applyValueStyle()
	{
		if ((styleConfig != null) && (value != null))
		{
			applyStyleToView(styleConfig, rolloverStyleConfig, value, normalImage, rollOverImage);
		}
	}
	
	/**
	 * Method to apply style to the label view
	 */
	protected void applyLabelStyle()
	{
		if ((labelStyleConfig != null) && (label != null))
		{
			applyStyleToView(labelStyleConfig, labelRolloverStyleConfig, label, null, null);
		}
	}
	
	/**
	 * Method to apply the style config to the component
	 */
	public void applyStyle()
	{
		applyLabelStyle();
		applyValueStyle();
	}
	
	public StyledTextView getLabelView()
	{
		return this.label;
	}
	
	/**
	 * Sets the visibility of the component
	 * 
	 * @param visibility
	 * 		{@link View#VISIBLE} for visible, {@link View#GONE} for not visible
	 */
	public void setVisibility(int visibility)
	{
		this.value.setVisibility(visibility);
	}
	
	/**
	 * Gets the visibility of the component
	 * 
	 * @return
	 * 		the visibility of {@link #value}
	 */
	public int getVisibility()
	{
		return this.value.getVisibility();
	}

	
	/**
	 * Set the context values for this control
	 * 
	 * @param contextValues
	 */
	public void setContextValues(IContextValues contextValues)
	{
		this.mContextValues = contextValues;
	}
	
	/**
	 * Change focus states of the field
	 * 
	 * @param hasFocus
	 * 			<code>true</code> if the form element is to change focus, <code>false</code>
	 * 			otherwise.
	 */
	public void setPyxisFocused(boolean hasFocus)
	{
		// On focus the rollover styles are checked, and on blur the normal styles. The selected
		// state of a view is toggled only when the matching style exists. For example, with no
		// rollover style, gaining focus leaves the view unselected.
		if (hasFocus)
		{
			setPyxisFocused(hasFocus, label, labelRolloverStyleConfig);
			setPyxisFocused(hasFocus, value, rolloverStyleConfig);
		}
		else
		{
			setPyxisFocused(hasFocus, label, labelStyleConfig);
			setPyxisFocused(hasFocus, value, styleConfig);
		}
	}
	
	/**
	 * Helper method that will set the view's SELECTED state to the hasFocus parameter,
	 * if both the view and the style are present.
	 * 
	 * @param hasFocus
	 * 			true if the view should receive the SELECTED state, false otherwise
	 * @param view
	 * 			the {@link View} instance to set focus
	 * @param style
	 * 			the {@link StyleConfig} that must be present
	 */
	private void setPyxisFocused(boolean hasFocus, View view, StyleConfig style)
	{
		if (view != null && style != null)
		{
			view.setSelected(hasFocus);
		}
	}
	
	/**
	 * Does nothing by default; subclasses apply the gravity to their inner views
	 * 
	 * @param gravity
	 * any value from {@link Gravity}
	 */
	public void setGravity(final int gravity)
	{
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		StyleFactory.setPadding(value, left, top, right, bottom);
	}	
	
	/**
	 * <p>{@link Control} associated with this {@link AbstractFormElement}
	 * config</p>
	 * <p><i>Can be null</i></p>
	 * @return the control
	 */
	public Control getControlConfig()
	{
		return controlConfig;
	}
	
	/**
	 * @param controlConfig the control to set
	 */
	private void setControlConfig(Control controlConfig)
	{
		this.controlConfig = controlConfig;
		if (this.controlConfig != null)
		{
			// Any mode except NONEDITABLE is editable. Only REQUIRED sets required. The label text
			// is overwritten from the config as well.
			this.editable = this.controlConfig.getEditable() != EEditableType.NONEDITABLE;
			this.required = this.controlConfig.getEditable() == EEditableType.REQUIRED;
			this.labelString = controlConfig.getLabel();
		}
	}
	
	/**
	 * Gets the style config for a control
	 * 
	 * @return 
	 * 		{@link #styleConfig}
	 */
	public StyleConfig getStyleConfig()
	{
		return this.styleConfig;
	}	

	/**
	 * Sets the control's identification
	 * 
	 * @param id
	 * 			id for the control
	 */
	public void setControlId(int id)
	{
		this.controlId = id;
	}

	/**
	 * Get the label
	 * 
	 * @return
	 * 		the label of the control
	 */
	public String getLabelString()
	{
		return labelString;
	}

	/**
	 * Set the label
	 * 
	 * @param labelString
	 * 			label to set the control label to
	 */
	public void setLabelString(String labelString)
	{
		this.labelString = labelString;
	}
	
	/**
	 * Set the label mode for the control
	 * 
	 * @param mode
	 * 			the mode in which to show the control's label
	 */
	public void setLabelMode(EShowLabelMode mode)
	{
		labelMode = mode;
	}
	
	/**
	 * Force a text label to display above the field rather than to the left.
	 * The default is that they are on the same line.
	 */
	public void setLabelModeVertical()
	{
		labelMode = EShowLabelMode.SHOWVERTICAL;
	}
	
	/**
	 * Check to see if the text label should be displayed on top
	 * @return true if the mode is showvertical
	 */
	protected boolean isTopLabel()
	{
		return labelMode == EShowLabelMode.SHOWVERTICAL;
	}
	
	/**
	 * Check to see if the text label should hidden
	 * @return true if the mode is EShowLabelMode.HIDE
	 */
	protected boolean isLabelHidden()
	{
		return labelMode == EShowLabelMode.HIDE;
	}

	/**
	 * @return
	 * 		the innermost layout of this form element,
	 * 		i.e. {@link #value}
	 */
	public View getInnerLayout()
	{
		return value;
	}
	
	/**
	 * @return
	 * 		the inner control of this form element,
	 * 		i.e. {@link #value}
	 */
	public View getInnerControl()
	{
		return value;
	}
	
	/**
	 * Return this form control's parent region
	 * 
	 * @return parent {@link FormRegion} or null
	 */
	public FormRegion getParentRegion() 
	{
		// A section id of 0 means there is no region. Any other id is looked up in the parent data
		// view.
		return (controlConfig == null || controlConfig.getSectionControlID() == 0) ? null : parentDataView.getFormRegionById(controlConfig.getSectionControlID());
	}
	
	/** By default, there are no menus */
	public EnumMap<EMenuCommand, BaseMenuItem> getValidMenus()
	{
		return null;
	}
	
	public boolean shouldAlign()
	{
		// Elements without a label view take part in alignment.
		return getLabelView() == null;
	}
	
	/**
	 * <p>A callback that informs what control has been touched.
	 * Does nothing by default.</p>
	 * @param controlID
	 */
	public void onControlTouched(final int controlID)
	{
	}
	
	/**
	 * @return {@code true} if this form element has been flowed
	 */
	public boolean hasBeenFlowed()
	{
		return flowed;
	}
	
	/**
	 * Helper method to determine if this form element is actually in a {@link ListExplodingRowView}
	 * 
	 * @return true if this control is in a {@link ListExplodingRowView}
	 */
	public boolean isInListExplodingRow()
	{
		return (this.parentDataView instanceof ListExplodingRowView);
	}
	
	/** see {@link #hasBeenFlowed()} */
	public void setFlowed(boolean flowed)
	{
		this.flowed = flowed;
		// Unflowing rebuilds the params from scratch with the original rules, keeping only the
		// current margins. The inner layout's params must be RelativeLayout.LayoutParams.
		if (!flowed && myOriginalRules != null)
		{
			RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) getInnerLayout().getLayoutParams();
			//rebuild the params from myOriginalRules
			RelativeLayout.LayoutParams params = createLayoutParams();
			attachOriginalRules(params);
			//keep the current margins
			params.setMargins(currentParams.leftMargin, currentParams.topMargin,
					currentParams.rightMargin, currentParams.bottomMargin);
			getInnerLayout().setLayoutParams(params);
		}
	}
	
	/** Does nothing by default */
	public void flowReset()
	{
	}
	
	/** Adds {@link #myOriginalRules} to the given params */
	public void attachOriginalRules(RelativeLayout.LayoutParams params)
	{
		// Index i is used as the RelativeLayout rule verb and the value at i as its anchor. The
		// array must therefore be indexed by verb.
		for (int i = 0, size = myOriginalRules.length; i < size; i++)
		{
			params.addRule(i, myOriginalRules[i]);
		}
	}

	/**
	 * Getter for the parent {@link RelativeDataView} associated with this
	 * {@link AbstractFormElement}
	 */
	public RelativeDataView getParentDataView()
	{
		return parentDataView;
	}

	/**
	 * Resets flow and parent hiding, then reapplies visibility
	 */
	public void reinitialize()
	{
		// Flow is reset first, and the parent-hidden flag is cleared, so resetVisibility()
		// evaluates against the cleared state.
		setFlowed(false);
		hiddenFromParent = false;
		resetVisibility();
	}

    /**
     * <p>Is the width to be fill parent? (This is the most common case for form elements)</p>
     * @return if the width to be fill parent
     */
	public boolean isWidthFillParent()
	{
		// myLayoutParams is null before prepare() and after dispose().
		return myLayoutParams.width == ViewGroup.LayoutParams.FILL_PARENT;
	}

    /** 
     * <p>Is this {@link IFormElement} done being laid-out?</p>
     * @return true by default
     */
	public boolean isFinishedLayout()
	{
		return true;
	}

    /**
     * <p>is this {@link IFormElement} width constrained?</p>
     * @return if the width is constrained 
     */
	public boolean isConstrained()
	{
		return false;
	}

    /**
     * <p>does this {@link IFormElement} have a config width?</p>
     * @return if this has a config width
     */
	public boolean hasConfigWidth()
	{
		return !isWidthFillParent();
	}
	
	/**
	 * Method to get the roll over style configuration
	 * @return {@link #rolloverStyleConfig}
	 */
	public StyleConfig getRollOverStyleConfig()
	{
		return this.rolloverStyleConfig;
	}
	
	/**
	 * Method to get the label roll over style configuration
	 * @return {@link #labelRolloverStyleConfig}
	 */
	public StyleConfig getLabelRollOverStyleConfig()
	{
		return this.labelRolloverStyleConfig;
	}
	
	/**
	 * Method to get the label style configuration
	 * @return {@link #labelStyleConfig}
	 */
	public StyleConfig getLabelStyleConfig()
	{
		return this.labelStyleConfig;
	}
	
	/**
	 * Updates the configured action with the current context and hides the control
	 * if the action is not valid
	 */
	public void refresh()
	{
		// Without an executor the control is never conditionally hidden.
		if (executor != null)
		{
			executor.setContextValues(mContextValues);
			AbstractFormElement targetControl = null;
			if ((controlConfig != null) && (this.parentDataView != null))
			{
				targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
			}
			// With no target control found, the element acts as its own data control.
			if (targetControl == null)
			{
				targetControl = this;
			}
			// A screen host target is never handed to the executor as data. null is passed
			// instead.
			if (!(targetControl instanceof ScreenHostControl))
			{
				executor.setDataControl(targetControl);
			}
			else
			{
				executor.setDataControl(null);
			}
			executor.update();
			// An invalid action hides the element. A valid one re-shows it, subject to the other
			// hiding flags.
			setConditionallyHidden(!executor.isValid());
		}
	}
	
	/**
     * convenience method to set the elements visible
     */
	protected void makeMeVisible()
	{		
		if (shouldBeVisible())
		{
			View layout = getInnerLayout();
			// Only a change from a non-visible state is applied. The label, the inner control and
			// the layout are each set, since subclasses may return different views for these.
			if (layout.getVisibility() != View.VISIBLE)
			{
				if (label != null)
				{
					label.setVisibility(View.VISIBLE);
				}
				getInnerControl().setVisibility(View.VISIBLE);
				layout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * convenience method to set the elements invisible 
	 */
	protected void makeMeInvisible()
	{
		// Only the inner layout is hidden here. A separately placed label keeps its visibility.
		if (!shouldBeVisible())
		{
			PyxisLog.d("Pyxis", "Hiding Control: " + (controlConfig != null ? controlConfig.getControlName() : getLabel()));
			getInnerLayout().setVisibility(View.GONE);
		}
	}

    /**
     * @return whether this element should currently be visible
     */
	public boolean shouldBeVisible()
	{
		//a configured control that is not visible should never be shown
		if (controlConfig != null && !isVisible())
		{
			return false;
		}
	
		return !conditionallyHidden && !hideIfEmptyHidden && !hiddenFromParent;
	}
	
    public void resetVisibility()
    {
    	if (shouldBeVisible())
    	{
    		makeMeVisible();
    	}
    	else
    	{
    		makeMeInvisible();
    	}
    }
    
    protected void setConditionallyHidden(boolean value)
    {
    	// Visibility is reapplied only when the flag actually changes.
    	if (this.conditionallyHidden != value)
    	{
    		this.conditionallyHidden = value;
    		resetVisibility();
    	}
    }
    
    protected boolean isConditionallyHidden()
    {
    	return conditionallyHidden;
    }
     
	/**
	 * Sets whether the parent hides this element and reapplies visibility when it changes
	 * @param value
	 */
	public void setHiddenFromParent(boolean value)
	{
		//only reset visibility if the value has changed
		if (this.hiddenFromParent != value)
		{
			this.hiddenFromParent = value;
			resetVisibility();
		}
	}
	
	/**
	 * Method to trigger the firing of the field's focus scripts as appropriate for the current context
	 * @param focused true if we're focused, false otherwise
	 */
	public void runFocusScript(boolean focused)
	{
		if (controlConfig != null)
		{
			Script script;
			//determine which script we want to run
			if (focused)
			{
				// The script may be null. It is passed to the engine as is.
				script = controlConfig.getOnFocusScript();
			}
			else
			{
				script = controlConfig.getOnUnFocusScript();
			}
			// Scripts run only inside an IFormActivity. Inside an exploded row they act on the
			// row's list view instead of the form view.
			if ((activity instanceof IFormActivity))
			{
				BaseView viewToActOn;
				if ((parentDataView != null) && (parentDataView instanceof ListExplodingRowView))
				{
					viewToActOn = ((ListExplodingRowView)parentDataView).getListView();
				}
				else
				{
					viewToActOn = (BaseView)((IFormActivity)activity).getFormView();
				}

				LuaScriptEngine.getInstance().runScript(script, viewToActOn, this, null);
			}
		}
	}
	
	/**
	 * Method to invoke the field's onChange script and run the configured designer action.
	 */
	public void invokeConfiguredAction()
	{
		//run designer action as the callback from the onChange script
		Runnable scriptDone = new Runnable()
		{
			public void run()
			{
				// The designer action runs only if the field is still enabled at callback time,
				// which may be after the onChange script has finished.
				if ((executor != null) && value.isEnabled())
				{
					executor.invoke(parentDataView);
				}
			}
		};
		//determine if we really need to run a script - only run them on a form screen
		if ((controlConfig != null) && (controlConfig.getOnChangeScript() != null) && activity.getScreenConfig().isFormScreen())
		{
			BaseView viewToActOn;
			if ((parentDataView != null) && (parentDataView instanceof ListExplodingRowView))
			{
				viewToActOn = ((ListExplodingRowView)parentDataView).getListView();
			}
			else if ((parentDataView != null) && (parentDataView instanceof ListHeaderView))
			{
				viewToActOn = ((ListHeaderView)parentDataView).getListView();
			}
			else
			{
				viewToActOn = (BaseView)((IFormActivity)activity).getFormView();
			}
			LuaScriptEngine.getInstance().runScript(controlConfig.getOnChangeScript(), viewToActOn, this, scriptDone);
		}
		else
		{
			//no script... just jump right to executing the designer action
			scriptDone.run();
		}
	}
	
	/**
	 * <p>Will this form control be activated when pressed based on config?</p>
	 */
	public boolean isActionable()
	{
		// Config-less elements are never actionable.
		return ((controlConfig != null) && 
				((controlConfig.getOnClickBehavior() != EMenuCommand.COMMAND_NONE) ||
						(controlConfig.getOnChangeScript() != null)));
	}

	/**
	 * Determine if this control needs encryption
	 */
	public boolean isEncryptedControl()
	{
		return false;
	}
	
	public void setMyOriginalRules(int[] rules)
	{
		myOriginalRules = rules;
	}
	
	/** 
	 * <p>Can be overridden because some controls do not have a simple setEnabled(false)</p>
	 */
	public void disableForFormLoad()
	{
		//Record previous enabled condition
		this.needsReenable = this.value.isEnabled();
		//Explicitly disable the item
		this.setDisabled();
	}

	/** 
	 * <p>Can be overridden because some controls do not have a simple setEnabled(true)</p>
	 */
	public void enableFromFormLoad()
	{
		//If this item was previously enabled
		if (this.needsReenable == true)
		{
			//Enable it again
			this.setEnabled();
		}
		//Make sure we don't keep trying to re-enable it now.
		this.needsReenable = false;
	}
	
	/** 
	 * @return value from myOriginalRules
	 */
	public int[] getMyOriginalRules()
	{
		return myOriginalRules;
	}

	/**
	 * Gets the value of the field when displayed to user
	 * <p>Overriden when the display and actual value don't have a 1-1 mapping</p>
	 */
	public String getDisplayValue()
	{ 
		return getValue();
	}

	/**
	 * setter for storing the control style config
	 */
	public void setStyleConfig(StyleConfig style)
	{
		this.styleConfig = style;
		this.applyValueStyle();
	}
	
	public void setLabelStyleConfig(StyleConfig style)
	{
		this.labelStyleConfig = style;
		this.applyLabelStyle();
	}
	
	public void setRolloverStyleConfig(StyleConfig style)
	{
		this.rolloverStyleConfig = style;
		this.applyValueStyle();
	}
	
	public void setLabelRolloverStyleConfig(StyleConfig style)
	{
		this.labelRolloverStyleConfig = style;
		this.applyLabelStyle();
	}
	
	/**
	 * No child controls by default
	 */
	public ArrayList<IFormElement> getChildControls()
	{
		return null;
	}
	
	/**
	 * @return
	 * either "" or the configured screen's NAME (not the id)
	 */
	public String getTargetScreenName()
	{
		String result = "";
		// The result is "" without a config or a parent data view, even when launchScreenID is
		// set.
		if ((controlConfig != null) && (parentDataView != null))
		{
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(this.launchScreenID);
			if (screenConfig != null)
			{
				result = screenConfig.getScreenName();
			}
		} 
		return result;
	}
	
	/**
	 * @return the id of the screen targeted by this control's action
	 */
	public int getTargetScreenID()
	{
		return this.launchScreenID;
	}
	
	/**
	 * Configures which screen the control will navigate to when the control is activated.
	 * @param value the name of the screen the control should target.  This will be resolved to a screen ID so the property will always store an ID
	 * and never a name of a screen
	 */
	public void setTargetScreen(String value)
	{
		int screenID = DBConfig.getInstance().getScreenIDByName(value);
		// When the target screen changes, the view id is reset to 0, so no view from the old
		// screen is kept.
		if (screenID != this.launchScreenID)
		{
			//if we are effectively changing the target, make sure we dont keep pointing at the old view
			this.launchScreenID = screenID;
			this.launchViewID = 0;
		}
		
		if (this.executor != null)
		{
			// The executor is re-targeted and updated so that its validity reflects the new
			// screen.
			this.executor.setTargetScreen(screenID);
			this.executor.update();
		}
	}
	
	/**
	 * @return
	 * either "" or the configured VIEW's NAME (not the id)
	 */
	public String getTargetViewName()
	{
		String result = "";
		try
		{
			// An invalid view id raises BadConfigException, which leaves the result as "".
			ViewConfig vConfig = DBConfig.getInstance().getViewConfig(launchViewID);
			if (vConfig != null)
			{
				result = vConfig.getViewName();				
			}
		}
		catch (BadConfigException e)
		{
			// The view id was invalid.
		}
		return result;
	}
	
	/**
	 * @return the id of the view targeted by this control's action
	 */
	public int getTargetViewID()
	{
		return this.launchViewID;
	}
	
	/**
	 * Configures which view will be shown in the screen the control will navigate to when the control is activated.
	 * @param value the name of the view the control should target.  This will be resolved to a view ID so the property will always store an ID
	 * and never a name of a view
	 */
	public void setTargetView(String value)
	{
		int viewID = DBConfig.getInstance().getViewIDByName(value);
		this.launchViewID = viewID;
		
		if (this.executor != null)
		{
			this.executor.setTargetView(viewID);
			this.executor.update();
		}
	}
	
	public int[] getFramePadding()
	{
		return null;
	}
	
	/**
	 * <p>Does nothing by default</p>
	 * @param value
	 */
	public void setFramePadding(int [] value)
	{
		
	}
	
	/**
	 * Helper method to return the size of this control based on its config data
	 */
	public HashMap<String, Integer> getSize()
	{
		// The mode records the sign of the stored size: 0 for unset, 1 for positive and 2 for
		// negative, with the magnitude reported as width or height. For example, a baseConfigWidth
		// of -120 gives width 120 with widthmode 2. applyState() reverses this encoding.
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		
		if (baseConfigWidth > 0)
		{
			result.put("width", baseConfigWidth);
			result.put("widthmode", 1);
		}
		else if (baseConfigWidth < 0)
		{
			result.put("width", (baseConfigWidth * -1));
			result.put("widthmode", 2);
		}
		else
		{
			result.put("width", baseConfigWidth);
			result.put("widthmode", 0);
		}
		
		if (baseConfigHeight > 0)
		{
			result.put("height", baseConfigHeight);
			result.put("heightmode", 1);
		}
		else if (baseConfigHeight < 0)
		{
			result.put("height", (baseConfigHeight * -1));
			result.put("heightmode", 2);
		}
		else
		{
			result.put("height", baseConfigHeight);
			result.put("heightmode", 0);
		}
		
		return result;
	}
	
	/**
	 * Sets the configured size, reapplies the style and relays out the parent
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height)
	{
		// The sign encodes the mode as in getSize(). This requires parentDataView, which is relaid
		// out because the size change may move floating neighbours.
		baseConfigWidth = width;
		baseConfigHeight = height;
		this.applyStyle();
		
		// reflow the parent, since the size change may affect floating layouts
		this.parentDataView.relayout();
	}
	
	public int getBaseConfigWidth()
	{
		return baseConfigWidth;
	}
	
	public int getBaseConfigHeight()
	{
		return baseConfigHeight;
	}
	
	/**
	 * @return true if {@link #value} is visible
	 */
	public boolean isVisbile()
	{
		return value.getVisibility() == View.VISIBLE;
	}
	
	
	/**
	 * Calculates the pixel height of the element from its configured height.
	 * Positive values are a percentage of the available height, negative values are unscaled pixels.
	 * @param activity - BaseActivity that contains the screen that will be drawn
	 * @param minimumValue - starting value of the height to use
	 * @param defaultHeight - if minimumValue = 0, this is the height to fill in
	 * @return - the number of pixels for the element's height
	 */
	public int getConfigHeight(BaseActivity activity, int minimumValue, int defaultHeight)
	{
		// A positive value is a percentage of the height left after the bars. For example, 50 with
		// 800 pixels left gives 400, with the cast truncating fractions. A negative value is
		// scaled from unscaled pixels, so -30 becomes getScaledPixels(30). Zero returns
		// defaultHeight.
		if (minimumValue != 0)
		{
			if (minimumValue > 0)
			{
				int height = activity.getHeight();
				height -= AppController.getNotificationBarHeight();

				// If the tab bar of the GNBActivity is visible, subtract its height from the available height
				GNBActivity originalGNBActivity = ScreenFlowManager.getInstance().getGNBActivity();
				// The tab bar counts only while it is visible.
				if ((originalGNBActivity != null) && (originalGNBActivity.getTabVisibility() == View.VISIBLE))
				{
					height -= originalGNBActivity.getTabWidgetHeight();
				}
				
				BaseView bv = activity.getRootBaseView();
				if (bv != null)
				{
					final View layout = bv.getTitleView();
					height -= Utilities.getRelativeLayoutHeight(layout);
				}
				
				if (bv != null)
				{
					final ImageView bannerView = bv.getBannerView();
					if (bannerView != null)
					{
						height -= Utilities.getRelativeLayoutHeight(bannerView);
					}					
				}
				
				if (bv != null)
				{
					ISelectorView selector = bv.getSelectorView();
					if (selector != null)
					{
						height -= selector.getTabHeight();
					}
				}
				
				if (bv != null)
				{
					ListHeaderViewCollection header = bv.getHeaderView();
					if (header != null)
					{
						height -= Utilities.getRelativeLayoutHeight(header);
					}
				}
				
				//walk through each ScreenHost parent control of this control and subtract their Selector/Banner/Header heights
				height = height - calculateScreenHostHeight(this); 

				minimumValue = (int) (minimumValue * height * .01);
			}
			else if (minimumValue < 0)
			{
				minimumValue = minimumValue * -1;
				minimumValue = activity.getScaledPixels(minimumValue);
			}
		}
		if (minimumValue < 0)
		{
			// Deductions can leave a negative available height, which makes the percentage
			// negative. It is clamped to 0, so defaultHeight is returned.
			PyxisLog.e("Pyxis", "Configured height for " + controlConfig.getControlName() + " came out negative! Resetting height to 0...");
			minimumValue = 0; 
		}
		return ( minimumValue == 0 ? defaultHeight: minimumValue);
	}
	
	/**
	 * Method walks it way up the control chain and collects the Selector/Banner/Header heights
	 * and returns the sum
	 * @param control to just check
	 * @return sum of the heights of Selector/Banner/Header height at this level of the ancestry
	 */
	private int calculateScreenHostHeight(AbstractFormElement control)
	{
		int totalHeight = 0;
		RelativeDataView relativeData = control.getParentDataView();
		if (relativeData != null)
		{
			BaseView controlBaseView = relativeData.getParentBaseView();
		    if (controlBaseView != null)
		    {
		    	
		    	ScreenHostControl controlScreenHost = controlBaseView.getParentScreenHost();
		    	if (controlScreenHost != null)
		    	{
			    	ISelectorView innerSelector = controlBaseView.getSelectorView();
			    	ImageView bannerView = controlBaseView.getBannerView();
			    	ListHeaderViewCollection header = controlBaseView.getHeaderView();
			    	
			    	if (innerSelector != null)
					{
			    		totalHeight += innerSelector.getTabHeight();
					}
			    	
			    	if (bannerView != null)
					{
			    		totalHeight += Utilities.getRelativeLayoutHeight(bannerView);
					}
			    	
			    	if (header != null)
			    	{
						totalHeight += Utilities.getRelativeLayoutHeight(header);
			    	}

			    	//The ScreenHost has a parent so walk up the ancestry chain
			    	return totalHeight + calculateScreenHostHeight(controlScreenHost);

		    	}
		    }
		}
		
	    return totalHeight;	    
	}
	
    public boolean parentContainsHeight()
    {
    	boolean result = false;
    	if (controlConfig.getMinValue() != null)
    	{
    		result = true;
    	}
    	int sectionControlID = getSectionControlID();
    	// Inside a section, the region's answer replaces this element's own min value check.
    	if (sectionControlID > 0)
    	{
    		FormRegion region = parentDataView.getFormRegionById(sectionControlID);
    		result = region.parentContainsHeight();
    	}
    	return result;
    }
    /**
     * returns the 1-based index of the form control
	 * <pre>
	 * this is only relevant on exploded rows</pre>
     * @return the 1-based index of the form control or 1 if it doesn't have a ListExplodingRowView as a parent
     */
    public int getRowIndex()
    {
    	// position is 0-based, so position 0 gives row 1.
    	return parentDataView != null && parentDataView instanceof ListExplodingRowView ? ((ListExplodingRowView)parentDataView).position + 1 : 1;    
    }

	/** Creates the inner field view of this form element */
	protected abstract View createInnerField();

	/**
	 * Perform various initialization tasks; intended to be overridden in sub classes to
	 * do simple but needed component initialization
	 */
	public abstract void init();

	/**
	 * Method to get the fields value
	 * @return The value of the field if set
	 */
	public abstract String getValue();

	/**
	 * Method to set the fields value
	 * @param value A string representing the value of the field
	 */
	public abstract void setValue(String value);
	
	/**
	 * Copies state from another element, touching each property only when it differs. The style
	 * setters reapply the styles as they go.
	 */
	public void applyState(ConfiguredFormElement currentReference)
	{
		// Replacing the config also resets editable, required and labelString. The comparisons
		// below then settle them against the reference.
		if (this.controlConfig != currentReference.getControlConfig())
		{
			setControlConfig(currentReference.getControlConfig());
		}
		if (this.styleConfig != currentReference.getStyleConfig())
		{
			this.setStyleConfig(currentReference.getStyleConfig());
		}
		if (this.rolloverStyleConfig != currentReference.getRollOverStyleConfig())
		{
			this.setRolloverStyleConfig(currentReference.getRollOverStyleConfig());
		}
		if (this.labelStyleConfig != currentReference.getLabelStyleConfig())
		{
			this.setLabelStyleConfig(currentReference.getLabelStyleConfig());
		}
		if (this.labelRolloverStyleConfig != currentReference.getLabelRollOverStyleConfig())
		{
			this.setLabelRolloverStyleConfig(currentReference.getLabelRollOverStyleConfig());
		}
		if ((executor != null) && (currentReference.getAction() != executor.getCommand()))
		{
			executor.setCommand(currentReference.getAction());
		}	
		
		if (this.getVisibility() != currentReference.getVisibility())
		{
			this.setVisibility(currentReference.getVisibility());
		}

		if (this.isEditable() != currentReference.isEditable())
		{
			this.setEditable(currentReference.isEditable());
		}
		
		if (this.isRequired() != currentReference.isRequired())
		{
			this.setRequired(currentReference.isRequired());
		}
		
		if (this.getLabel() != currentReference.getLabel())
		{
			this.setLabel(currentReference.getLabel());
		}
		
		if (!this.isFocused() && currentReference.isFocused())
		{
			this.setFocus();
		}
		
		if (!this.isExpanded() && currentReference.isExpanded())
		{
			this.setExpanded(true);
		}
		
		if ((executor != null) && (this.getAction() != currentReference.getAction()))
		{
			this.setAction(currentReference.getAction());
		}
			
		if ((executor != null) && (this.getTransition() != currentReference.getTransition()))
		{
			this.setTransition(currentReference.getTransition());
		}
		
		if (this.getTargetScreenID() != currentReference.getTargetScreenID())
		{
			// Targets are copied by name, and the setters resolve the names back to ids.
			this.setTargetScreen(currentReference.getTargetScreenName());
		}
			
		if (this.getTargetViewID() != currentReference.getTargetViewID())
		{
			this.setTargetView(currentReference.getTargetViewName());
		}
		
		int[] currentFramePadding = this.getFramePadding();
		int[] referenceFramePadding = currentReference.getFramePadding();
		boolean differenceExists = false;
		// Padding is compared only when this element has padding. The reference array must be at
		// least as long.
		if (currentFramePadding != null)
		{
			for (int ii = 0; ii < currentFramePadding.length; ii++)
			{
				if (referenceFramePadding[ii] != currentFramePadding[ii])
				{
					differenceExists = true;
					break;
				}
			}
			
			if (differenceExists)
			{
				this.setFramePadding(referenceFramePadding);
			}
		}
		
		differenceExists = false;
		HashMap<String, Integer> currentSize = this.getSize();
		HashMap<String, Integer> referenceSize = currentReference.getSize();
		if (currentSize != null)
		{
			for (Map.Entry<String, Integer> currentEntry : currentSize.entrySet())
			{
				if (!currentEntry.getValue().equals(referenceSize.get(currentEntry.getKey())))
				{
					differenceExists = true;
					break;
				}
			}
			
			if (differenceExists)
			{
				// The signed sizes are rebuilt from the modes. For example, width 120 with
				// widthmode 2 becomes -120 before setSize().
				int width = referenceSize.get("width");
				int widthMode = referenceSize.get("widthmode");
				int height = referenceSize.get("height");
				int heightMode = referenceSize.get("heightmode");
				if (widthMode == 2)
				{
					width = width * -1;
				}
				if (heightMode == 2)
				{
					height = height * -1;
				}
				this.setSize(width, height);
			}			
		}
		
	}

	/**
	 * @return whether the form element is configured visible
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * @param visible
	 * 		{@code true} to make the form element provide a visible layout
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isInHeader()
	{
		// True when any ancestor of the inner control is a ListHeaderView.
		ViewParent foundView = Utilities.getParent(ListHeaderView.class, getInnerControl());
		return foundView != null;
	}

	
}
