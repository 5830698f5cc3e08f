/*
 * Shows a form field's text in one of two views that createInnerField builds together: an editable
 * StyledEditText and a read-only StyledTextView. getTextView picks between them by isEditable, so
 * values and focus go to the current view, while style, gravity, filters and listeners are applied
 * to both. The control config's input mask chooses the keyboard type, password masking and a
 * single-line, ellipsized layout. setEditable swaps the active view into the inner layout, copies
 * its text across and reruns onCreationFinished to reset focus, click and linkify state.
 */
package com.torbera.JavaOne.ui.controls;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

import java.util.regex.Pattern;

public class TextControl extends FormControlContainer implements TextWatcher {
	/**
	 * Max length above which the default text mask switches to a multi-line long-message keyboard.
	 */
	public static final int LONG_MESSAGE = 50;
	
	/**
	 * Fewest digits a phone match must contain before phoneNumberMatchFilter turns it into a tel:
	 * link.
	 */
	private static final int PHONE_NUMBER_MINIMUM_DIGITS = 7;
	/**
	 * Replaced by LOCAL_NEWLINE in setValue for read-only text that is not linkified.
	 */
	private static final CharSequence WINDOWS_NEWLINE = "\r\n";
	/**
	 * Read from the platform's line.separator property once, when the class loads.
	 */
	private static final CharSequence LOCAL_NEWLINE = System.getProperty("line.separator");

	/**
	 * Optional plus-prefixed country code, optional parenthesized group, then a run that starts
	 * and ends with a digit and has digits, dashes, spaces or dots between; e.g. "+1 (555)
	 * 123-4567" fills all three groups.
	 */
	public static final Pattern PHONE_PATTERN = Pattern.compile(
			"(\\+[0-9]+[\\- \\.]*)?"
			+ "(\\([0-9]+\\)[\\- \\.]*)?"
			+ "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");
	
	/**
	 * Accepts a match only when it starts the text or follows whitespace and holds at least seven
	 * digits; e.g. "12-34" is rejected with four digits, while "555 123 4567" is accepted.
	 */
	public static final Linkify.MatchFilter phoneNumberMatchFilter = new Linkify.MatchFilter() {
		@Override
		public final boolean acceptMatch(final CharSequence cs, final int start, final int end) {
			if(start == 0 || Character.isWhitespace(cs.charAt(start - 1))) {
				int digitCount = 0;
				for(int i = start; i < end; i++) {
					if(Character.isDigit(cs.charAt(i))) {
						// Returns at the seventh digit without scanning the rest of the match.
						if(++digitCount >= PHONE_NUMBER_MINIMUM_DIGITS) {
							return true;
						}
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * Both views live for the whole life of the control; getTextView chooses which one is shown.
	 */
	private StyledEditText editableTextView;
	private StyledTextView nonEditableTextView;
	/**
	 * Decides in setValue whether text is scanned for links; onCreationFinished recomputes it.
	 */
	private boolean isLinkifyEnabled;

	public TextControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}

	public TextControl(BaseActivity activity) {
		super(activity);
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		if(mInnerLayout != null) {
			mInnerLayout.setOnFocusChangeListener(null);
			mInnerLayout.setOnClickListener(null);
		}
		editableTextView = null;
		nonEditableTextView = null;
		super.dispose();
	}

	@Override
	public void setEditable(final boolean iseditable) {
		TextView oldView = getTextView();
		super.setEditable(iseditable && !isLabelInputMaskTextField());
		TextView newView = getTextView();

		if (oldView != newView) {
			mInnerLayout.removeView(oldView);
			value = newView;
			newView.setText(oldView.getText());

			addValueView();
			onCreationFinished();
			mInnerLayout.requestLayout();
		}
	}

	@Override
	protected View createInnerField() {
		editableTextView = setupTextEdit();
		nonEditableTextView = setupTextView();
		
		return getTextView();
	}

	/**
	 * Starts from a plain web-edit keyboard that the input mask may override. Masks 13 and 16 set
	 * their input type and masking directly and set isPassword so the final setInputType leaves
	 * them alone. Mask 1 also requests focus, then falls into the default, which turns off
	 * single-line mode and picks a multi-line long-message keyboard when max length exceeds 50
	 * (e.g. 200) or the web-edit type otherwise (e.g. 30 or 0).
	 */
	private StyledEditText setupTextEdit() {
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
		boolean isPassword = false;

		StyledEditText textEdit = new StyledEditText(activity, styleConfig, rolloverStyleConfig);
		if (controlConfig != null) {
			if(controlConfig.getHintText() != null) {
				textEdit.setHint(controlConfig.getHintText());
			}
			
			int length = controlConfig.getMaxLength();
			if (length > 0) {
				// A max length of zero or less leaves the field without a length filter.
				setMaxLengthFilter(length, textEdit);
			}

			switch (controlConfig.getInputMask()) {
				case 3: // fall-through
				case 15:
					inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
					break;
				case 4:
					inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case 5: 
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				case 6:
					inputType = InputType.TYPE_CLASS_PHONE;
					break;
				case 7:
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
					break;
				case 8:
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
					break;
				case 9:
					inputType = InputType.TYPE_CLASS_NUMBER | 
								InputType.TYPE_NUMBER_FLAG_SIGNED |
								InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case 13:
					textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					textEdit.setTransformationMethod(new PasswordTransformationMethod());
					isPassword = true;
					break;
				case 16:
					textEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					textEdit.setTransformationMethod(new PasswordTransformationMethod());
					isPassword = true;
					break;
				case 1: 
					textEdit.requestFocus(); // fall-through
				default: 
					textEdit.setSingleLine(false);
					if (controlConfig.getMaxLength() > LONG_MESSAGE) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
								| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
					} else {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
					}
					break;
			}
		}

		if(!isPassword) {
			textEdit.setInputType(inputType);
		}
		textEdit.setEllipsize(null);

		return textEdit;
	}
	
	/**
	 * Mask 11 fields show one line that ends in an ellipsis; other read-only text wraps over
	 * several lines.
	 */
	private StyledTextView setupTextView() {
		StyledTextView textView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		if(isLabelInputMaskTextField()) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setSingleLine();
		} else {
			textView.setEllipsize(null);
			textView.setSingleLine(false);
		}
		return textView;
	}

	public void setIsLinkifyEnabled(boolean linkifyEnabled) {
		isLinkifyEnabled = linkifyEnabled;
	}

	/**
	 * Replaces any filters the view already has with this single length filter; null views are
	 * skipped.
	 */
	private void setMaxLengthFilter(int length, TextView editText) {
		if (editText != null) {
			InputFilter lengthFilter = new InputFilter.LengthFilter(length);
			editText.setFilters(new InputFilter[] { lengthFilter });
		}
	}
	
	/**
	 * Applies the limit to both views so it still holds after a switch between editable and
	 * read-only.
	 */
	public void setMaxLengthFilter(int length) {
		setMaxLengthFilter(length, editableTextView);
		setMaxLengthFilter(length, nonEditableTextView);
	}

	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams() {
		final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
		final int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams fieldParams = new RelativeLayout.LayoutParams(matchParent, wrapContent);

		int h = getConfigHeight(activity, baseConfigHeight, wrapContent);
		if (h != wrapContent) {
			fieldParams.height = matchParent;
		}

		int w = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, wrapContent);
		if (w != wrapContent) {
			fieldParams.width = matchParent;
		} else if (isLabelInputMaskTextField()) {
			fieldParams.width = wrapContent;
		}
		return fieldParams;
	}

	private boolean isLabelInputMaskTextField() {
		return controlConfig != null && controlConfig.getInputMask() == 11;
	}

	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		// Without a control config the params are left as they are.
		if (controlConfig != null) {
			params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
			// label-style fields wrap their content by default
			params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, 
					isLabelInputMaskTextField() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Both fields are null after dispose, so this returns null then.
	 */
	public TextView getTextView() {
		return isEditable() ? editableTextView : nonEditableTextView;
	}

	@Override
	protected void applyValueStyle() {
		if (styleConfig != null) {
			applyStyleToView(styleConfig, rolloverStyleConfig, nonEditableTextView, normalImage, rollOverImage);
			applyStyleToView(styleConfig, rolloverStyleConfig, editableTextView, normalImage, rollOverImage);
		}
	}

	@Override
	protected void applyStyleToView(StyleConfig styleConfig, 
			StyleConfig rolloverStyleConfig, View view, Drawable image, Drawable image2) {
		super.applyStyleToView(styleConfig, rolloverStyleConfig, view, image, image2);
		//shrink background line
		if(styleConfig != null && label != null && view instanceof EditText 
				&& styleConfig.getBackgroundColor() == 16711935 
				&& styleConfig.getBackgroundColor2() == 16711935) {
			// Moves one scaled pixel of padding from bottom to top, keeping the total height while
			// shifting the text down.
			int scaledPixel = Utilities.getScaledPixels(1.0F);
			StyleFactory.setPadding(view, 
					view.getPaddingLeft(), view.getPaddingTop() + scaledPixel,
					view.getPaddingRight(), view.getPaddingBottom() - scaledPixel);
		}
	}


	@Override
	public String getValue() {
		// Null when there is no current view or it has no text; otherwise the text of the view now
		// shown.
		String val = null;
		if(getTextView()!=null && getTextView().getText() != null)
		{
			val = getTextView().getText().toString();
		}
		return val;
	}
	
	@Override
	public void setFocus() {
		getTextView().requestFocus();
	}

	@Override
	public boolean isFocused() {
		return getTextView().isFocused();
	}

	@Override
	public boolean isEncryptedControl() {
		if (controlConfig == null) {
			return false;
		}
		int mask = controlConfig.getInputMask();
		return mask == 13 
				|| mask == 16 
				|| mask == 15 
				|| mask == 14;
	}
	
	/**
	 * Set on both views so the setting holds in either mode.
	 */
	public void setTransformationMethod(TransformationMethod transformationMethod) {
		nonEditableTextView.setTransformationMethod(transformationMethod);
		editableTextView.setTransformationMethod(transformationMethod);
	}

	public void setInputType(int inputType) {
		nonEditableTextView.setInputType(inputType);
		editableTextView.setInputType(inputType);
	}

	@Override
	public void setValue(String data) {
		// Read-only, non-linkified text has Windows line breaks changed to the platform separator
		// and is set plainly. Every other case, including null data, is set as spannable so
		// Linkify can attach link spans, and links are added only when linkify is enabled.
		if(data != null && !isLinkifyEnabled && !isEditable()) {
			data = data.replace(WINDOWS_NEWLINE, LOCAL_NEWLINE);
			getTextView().setText(data);
		} else {
			getTextView().setText(data, TextView.BufferType.SPANNABLE);
			if(isLinkifyEnabled) {
				addLinkifyLinks(getTextView());
			}
		}
	}
	
	private void addLinkifyLinks(TextView textView) {
		// First pass links web URLs, emails and map addresses; the second links phone numbers with
		// PHONE_PATTERN and the tel: scheme, keeping only matches that pass
		// phoneNumberMatchFilter.
		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		Linkify.addLinks(textView, PHONE_PATTERN, "tel:", phoneNumberMatchFilter, null);
	}
	
	@Override
	public void setChangeListener() {
		// Registers this control on both views, so a change in either marks the form dirty and
		// runs the change script; text set by code, as in setValue or setEditable, triggers it
		// too.
		editableTextView.addTextChangedListener(this);
		nonEditableTextView.addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setDirty();
		runOnChangeScript();
	}

	@Override
	protected View createRightImage() {
		return null;
	}
	
	@Override
	public void setGravity(int gravity) {
		editableTextView.setGravity(gravity);
		nonEditableTextView.setGravity(gravity);
	}

	@Override
	public void onCreationFinished() {
		super.onCreationFinished();

		// Linkify is on only for read-only fields that have no config or use mask 1. The inner
		// layout then stops taking focus, clicks and sharing, the read-only view can never take
		// focus and the editable view always can; a read-only field with an executor makes the
		// inner layout clickable and focusable again and routes taps to mOnClickListener.
		isLinkifyEnabled = !isEditable() && (controlConfig == null || controlConfig.getInputMask() == 1);
		mInnerLayout.setFocusable(false);
		mInnerLayout.setClickable(false);
		mInnerLayout.stopSharing();
		mInnerLayout.setOnFocusChangeListener(null);
		nonEditableTextView.setFocusable(false);
		nonEditableTextView.setFocusableInTouchMode(false);
		nonEditableTextView.setClickable(false);
		editableTextView.setFocusable(true);
		editableTextView.setFocusableInTouchMode(true);
		editableTextView.setClickable(true);

		if (!isEditable() && executor != null) {
			mInnerLayout.setClickable(true);
			mInnerLayout.setFocusable(true);
			mInnerLayout.setOnClickListener(mOnClickListener);
		}
	}

	@Override
	public void setPyxisFocused(boolean focused) {
		// Moves real focus to the current view only when gaining focus; losing it is left to the
		// base class.
		super.setPyxisFocused(focused);
		if (focused) {
			getTextView().requestFocus();
		}
	}
}
