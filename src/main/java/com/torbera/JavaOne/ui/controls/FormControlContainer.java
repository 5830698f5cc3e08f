package com.torbera.JavaOne.ui.controls;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.ui.views.SelectionSharingView;

/**
 * Base of the labelled controls. The inner layout holds the label, the value view and an optional
 * decorator image on the right. The inner layout is the one part that takes focus and clicks; a
 * click runs {@link #onClickAction()}.
 */
public abstract class FormControlContainer extends FormControl
{
	/** Which parts of the container take focus and clicks. Only the inner layout does. */
	protected static final boolean LAYOUT_FOCUSABLE = true;
	protected static final boolean VALUE_FOCUSABLE = false;
	protected static final boolean LABEL_FOCUSABLE = false;
	protected static final boolean DECORATOR_FOCUSABLE = false;

	/** The layout holding label, value and decorator; it is the control's inner layout */
	protected SelectionSharingView mInnerLayout;

	/** The image on the right, from {@link #createRightImage()}; shown only while editable */
	protected ImageButton mDecorator;

	/** View id of {@link #mDecorator} inside the inner layout */
	protected int decoratorId;

	/** View id of the label inside the inner layout */
	private int labelId;

	/** Runs {@link #onClickAction()} */
	protected View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			onClickAction();
		}
	};

	/** Set by {@link #allowOnChangeOnce()}, cleared by the next {@link #runOnChangeScript()} */
	private boolean onChangeAllowedOnce;

	/** The value the change script last ran for */
	private String lastOnChangeValue;

	public FormControlContainer(BaseActivity activity)
	{
		super(activity);
	}

	public FormControlContainer(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
	{
		super(activity, controlConfig, parentDataView);
		labelMode = controlConfig.getShowLabel();
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		if (mInnerLayout != null)
		{
			mInnerLayout.setOnClickListener(null);
			mInnerLayout.setOnFocusChangeListener(null);
		}
		if (mDecorator != null)
		{
			mDecorator.setOnClickListener(null);
		}
		mInnerLayout = null;
		mDecorator = null;
		super.dispose();
	}

	@Override
	protected void createFieldsFromConfig()
	{
		super.createFieldsFromConfig();
		buildContainer();
		// A control configured hidden hides as a whole, label included.
		if (!isVisible())
		{
			mInnerLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void createFields()
	{
		super.createFields();
		buildContainer();
	}

	/**
	 * Builds the inner layout around {@link #value}: the label (unless hidden or empty), the
	 * decorator (only while editable) and the value view.
	 */
	private void buildContainer()
	{
		mInnerLayout = new SelectionSharingView(activity);
		labelId = newChildId();
		decoratorId = newChildId();

		label = null;
		if (showsLabel())
		{
			label = new StyledTextView(activity, labelStyleConfig, labelRolloverStyleConfig);
			label.setId(labelId);
			label.setText(getLabelTextFromConfig());
			RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			labelParams.addRule(isTopLabel() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.CENTER_VERTICAL);
			mInnerLayout.addView(label, labelParams);
		}

		mDecorator = (ImageButton) createRightImage();
		if (mDecorator != null && isEditable())
		{
			addRightImage();
		}
		addValueView();
	}

	/** A view id for a part of the inner layout that differs from the value's id */
	private int newChildId()
	{
		int id = View.generateViewId();
		while (id == controlId)
		{
			id = View.generateViewId();
		}
		return id;
	}

	/**
	 * A button shows its label as its caption, so it gets no label view.
	 */
	private boolean showsLabel()
	{
		return !isLabelHidden() && !TextUtils.isEmpty(labelString) && !(this instanceof ButtonControl);
	}

	/**
	 * Adds {@link #value} to the inner layout: right of a side label or below a top label, and
	 * left of the decorator when the decorator is shown.
	 */
	public void addValueView()
	{
		boolean hasLabel = label != null && label.getParent() == mInnerLayout;
		if (hasLabel && (value.getLayoutParams() instanceof RelativeLayout.LayoutParams)
				&& ((RelativeLayout.LayoutParams) label.getLayoutParams()).getRule(RelativeLayout.RIGHT_OF) == controlId)
		{
			// The label is placed right of the value (a left-aligned checkbox), so the value keeps
			// the place it had.
			value.setId(controlId);
			mInnerLayout.addView(value);
			return;
		}
		RelativeLayout.LayoutParams params = createInnerControlParams();
		if (hasLabel)
		{
			if (isTopLabel())
			{
				params.addRule(RelativeLayout.BELOW, labelId);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
			{
				params.addRule(RelativeLayout.RIGHT_OF, labelId);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			}
		}
		else
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		if (mDecorator != null && mDecorator.getParent() == mInnerLayout)
		{
			params.addRule(RelativeLayout.LEFT_OF, decoratorId);
		}
		value.setId(controlId);
		mInnerLayout.addView(value, params);
	}

	/**
	 * Adds {@link #mDecorator} at the right edge of the inner layout.
	 */
	public void addRightImage()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (label != null && label.getParent() == mInnerLayout && isTopLabel())
		{
			params.addRule(RelativeLayout.BELOW, labelId);
		}
		else
		{
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		mDecorator.setId(decoratorId);
		mInnerLayout.addView(mDecorator, params);
	}

	/**
	 * @return the decorator shown right of the value while editable (an ImageButton), or null
	 */
	protected View createRightImage()
	{
		return null;
	}

	/**
	 * @return the label text followed by {@link #labelSuffix()}
	 */
	public CharSequence getLabelTextFromConfig()
	{
		return (labelString == null ? "" : labelString) + labelSuffix();
	}

	/**
	 * The configured separators: the required one if required, the editable one if editable, the
	 * default one if neither.
	 */
	protected String labelSuffix()
	{
		DBConfig config = DBConfig.getInstance();
		String suffix = "";
		if (isRequired())
		{
			suffix += config.getAppPropertyString(AppProperty.REQUIRED_FIELD_SEPARATOR);
		}
		if (isEditable())
		{
			suffix += config.getAppPropertyString(AppProperty.EDITABLE_FIELD_SEPARATOR);
		}
		if (!isRequired() && !isEditable())
		{
			suffix += config.getAppPropertyString(AppProperty.DEFAULT_FIELD_SEPARATOR);
		}
		return suffix;
	}

	@Override
	public void setLabel(String labelText)
	{
		super.setLabel(labelText);
		if (label != null)
		{
			label.setText(getLabelTextFromConfig());
		}
	}

	/**
	 * Makes the inner layout the focusable, clickable part: its clicks run
	 * {@link #onClickAction()} and its focus changes style the control and run the focus scripts.
	 */
	@Override
	public void onCreationFinished()
	{
		super.onCreationFinished();

		value.setClickable(VALUE_FOCUSABLE);
		value.setFocusable(VALUE_FOCUSABLE);
		if (label != null)
		{
			label.setClickable(LABEL_FOCUSABLE);
			label.setFocusable(LABEL_FOCUSABLE);
		}
		if (mDecorator != null)
		{
			mDecorator.setClickable(DECORATOR_FOCUSABLE);
			mDecorator.setFocusable(DECORATOR_FOCUSABLE);
		}
		mInnerLayout.setClickable(LAYOUT_FOCUSABLE);
		mInnerLayout.setFocusable(LAYOUT_FOCUSABLE);
		mInnerLayout.setOnClickListener(mOnClickListener);
		mInnerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				setPyxisFocused(hasFocus);
				runFocusScript(hasFocus);
			}
		});
	}

	/**
	 * Runs the configured action. Subclasses handle clicks on editable controls themselves and
	 * call this for the others.
	 */
	protected void onClickAction()
	{
		if (executor != null)
		{
			executor.invoke(parentDataView);
		}
	}

	/**
	 * Lets the next {@link #runOnChangeScript()} run even though the control has no focus or its
	 * value is unchanged. Call it right before, for a change made through a dialog or a click.
	 */
	public void allowOnChangeOnce()
	{
		onChangeAllowedOnce = true;
	}

	/**
	 * Runs the change script and the configured action for a change made by the user: when the
	 * control has focus and its value differs from the one the script last ran for, or when
	 * {@link #allowOnChangeOnce()} was called. Values set by the form or by scripts run nothing.
	 */
	public void runOnChangeScript()
	{
		boolean allowed = onChangeAllowedOnce;
		onChangeAllowedOnce = false;
		if (isDisposed())
		{
			return;
		}
		String current = getValue();
		if (allowed || (isFocused() && !TextUtils.equals(current, lastOnChangeValue)))
		{
			lastOnChangeValue = current;
			// The action's item is built again from the value just entered.
			refresh();
			invokeConfiguredAction();
		}
	}

	@Override
	public View getInnerLayout()
	{
		return mInnerLayout;
	}

	@Override
	public View getInnerControl()
	{
		return value;
	}

	/** Visibility applies to the whole container, label included. */
	@Override
	public void setVisibility(int visibility)
	{
		mInnerLayout.setVisibility(visibility);
	}

	@Override
	public int getVisibility()
	{
		return mInnerLayout.getVisibility();
	}
}
