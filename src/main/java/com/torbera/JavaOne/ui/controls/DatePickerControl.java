package com.torbera.JavaOne.ui.controls;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.DateTimePickerDialog;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;
import com.torbera.JavaOne.util.mpTime;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date/time control. The value is .NET-style ticks and the text shows the date in the input-mask
 * format. The mask alone decides whether the picker offers date, time or both.
 */
public class DatePickerControl extends FormControlContainer implements TextWatcher { 
	
	// Only used when the control config does not supply an input mask
    private static final String DEFAULT_MASK = "MMM dd, yyyy h:mm tt";
    
	boolean isDate = false;
	boolean isTime = false;
	StyledTextView mTextView;  
	AlertDialog alertBuilder = null;
	private String mask;
	
    // The raw value last set, or the selected date-time in ticks after a UI change
	private String mData = null;
    Calendar cal = new GregorianCalendar();
	
    public DatePickerControl(BaseActivity context, Control controlConfig, RelativeDataView parentDataView) {
		super(context, controlConfig, parentDataView);
		
		// The instant is set later via setTimeInMillis, so the zone only affects how fields are
		// read for display, in device-local time.
		cal.setTimeZone(TimeZone.getDefault());
		mask = getDateInputMask(controlConfig);
		
		// if has a char in the mask to show its time '(new DateTimePickerDialog', otherwise its just date
		Pattern timepattern = Pattern.compile("[hHmtkK]"); // this is a regex
		Matcher timematcher = timepattern.matcher(mask);
		// Case matters: 'm' (minute) counts as time, 'M' (month) as date. The default mask "MMM
		// dd, yyyy h:mm tt" sets both flags. A mask with none of these letters leaves both false.
		isTime = timematcher.find();

		// if has a char in the mask to show its date '(new DateTimePickerDialog)'
		Pattern datepattern = Pattern.compile("[yMdDF]"); // this is a regex
		Matcher datematcher = datepattern.matcher(mask);
		isDate = datematcher.find();
	}
    
	/**
	 * Falls back to the default only for a null config or a null mask. An empty mask string is
	 * returned unchanged.
	 */
	public static String getDateInputMask(Control controlConfig) {
		String result;
		if (controlConfig != null) {
			result = controlConfig.getInputMaskString();
			if (result == null) {
				result = DEFAULT_MASK;
			}
		} else {
			result = DEFAULT_MASK;
		}
		return result;
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		if (this.mDecorator instanceof ImageView) {
			((ImageView) this.mDecorator).setImageDrawable(null);
		}
		mTextView = null;
		alertBuilder = null;
		// Once disposed the control must not be used: getValue, setValue and the text updates all
		// dereference these fields.
		cal = null;
		mask = null;
		mData = null;
		super.dispose();
	}

	@Override
	protected void onClickAction() {
		boolean isInHeader = this.isInHeader();
		// Header controls ignore clicks entirely. Read-only ones fall through to the base click
		// handling.
		if (isEditable() && !isInHeader)  {
			DateTimePickerDialog dialog = new DateTimePickerDialog(this.activity, cal, this.isDate,this.isTime, this);
			dialog.Show();
		} else if (!isInHeader) {
			super.onClickAction();
		}		
	}

	@Override
	protected View createInnerField() {
    	mTextView = null;
		mTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		mTextView.setFocusable(false);
		mTextView.setClickable(false);
	    return mTextView;
	}

	@Override
	protected View createRightImage() {
    	ImageButton dateImage = new ImageButton(this.activity);
		dateImage.setBackgroundDrawable(null);
		dateImage.setImageResource(R.drawable.btn_date);
		dateImage.setPadding(0, 0, 0, 0);
		return dateImage;
	}

    @Override 
    public void setChangeListener()
    {
       mTextView.addTextChangedListener(this);
    }

	@Override
	public String getValue() 
	{
		
		// Derived from cal, not mData. It always yields a number, even when nothing was set (the
		// construction time).
		return Long.toString(mpTime.getTimeInTicks(cal));
	}

	  public boolean hasValue(){
	    	// Unlike getValue, this is false until setValue gets non-null data or the user picks a
	    	// value.
	    	return mData!=null;
	    }
	  
	@Override 
	public String getDisplayValue()
	{
		 return mTextView.getText().toString();
	}
	
	// incoming string is UTC date time in ticks (.net time stamp), or a date string
	@Override
	public void setValue(final String data) {
		mData = data;
		long timeInMillisInGMT;
		// A null value displays the current time but leaves mData null, so hasValue stays false
		// and hide-if-empty still applies.
		if (data == null) {
			timeInMillisInGMT = System.currentTimeMillis();
		} else if (Utilities.isInt(data)) {
			timeInMillisInGMT = mpTime.convertTicksToMillisecondsGMT(Long.parseLong(data));
		} else {
			timeInMillisInGMT = Utilities.timeFromString(data);
		}
		cal.setTimeInMillis(timeInMillisInGMT);
		// now we need to put the date into our control which should be in the input mask form
		// we use the version of the routin that does not fire the OnChange Event
		updateTime(cal, false);
	}

	@Override
  	public void updateRules()
	{
	  	if (isDateControlHidden()) { //should rule engine try to hide it?
	  		// Hides only if layout has not already hidden it. The flag records that the rule did
	  		// the hiding, so a later pass can undo it.
	  		if (getInnerLayout().getVisibility() != View.GONE) //if its not hidden due to layout
	  		{	
	  			setVisibility(View.GONE); //hide it
	  			hideIfEmptyHidden = true;
	  		}	  		
	  	}
	  	else if (isVisible() && getInnerLayout().getVisibility() != View.VISIBLE) //maybe,maybe the rule engine, is trying to enable this control out of layout blocking.
	  	{
	  		setVisibility(View.VISIBLE); //activate it
		  	hideIfEmptyHidden = false;
	  		
	  	}
	}	
	
	private boolean isDateControlHidden(){
		// An empty string counts as empty, the same as null.
		return controlConfig.IsHideIfEmpty() && (mData == null || mData.length() == 0);
	}
	
	private void updateText() {
		mTextView.setText(getText(mask, cal));
	}

	public static String getText(String mask, Calendar cal) {
		
		// Go lookup for the format that we are supposed to be using based on the mask
		DateFormat formatter = mpTime.getDisplayDateFormat(mask, cal);
		// let the formatter properly format for us
		return formatter.format(cal.getTime());
	}

	// Whe don't care about these here
	@Override public void afterTextChanged(Editable s) {}
	@Override public void beforeTextChanged(CharSequence s, int start,int size, int after) {}
    @Override public void onTextChanged(CharSequence s, int start,int size, int after) {}
      
	@Override 
	public void setGravity(int justification) 
	{
		mTextView.setGravity(justification);
	}
	
	// This routine is called just when the date or time controls have been selected by the user and our
	// internal data has been updated. We need to update the text view that is on the subcontrol. We also
	// need to copy the date to our mData and process the onChange event;
	public void updateTime(Calendar myTime, boolean fromUI) {
		// Keeps the caller's calendar instance, so later changes to myTime show up in this
		// control.
		cal = myTime;
		// Only user picks store the ticks in mData and fire onChange once. setValue passes false
		// so loaded values run no script.
		if (fromUI) {
			mData = getValue();
			allowOnChangeOnce();
			runOnChangeScript();
		}
		updateText();
	}
	
	// The incoming date time is the number of .net ticks since epoch
	// We need to display this as a string in the format as per the input mask
	public String getTicksAsFormattedString(long t) {
		
		long gmt = mpTime.convertTicksToMillisecondsGMT(t);
		// A local calendar, so the control's own cal and value are untouched.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(gmt);
		cal.setTimeZone(TimeZone.getDefault());
		return getText(mask, cal);
	}

	@Override
	public boolean hasConfigWidth() {
		return true;
	}
}
