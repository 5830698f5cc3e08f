/*
 * Shows a date picker, a time picker or both in a scrollable vertical layout, seeded from a
 * Calendar. UpdateChanges writes the picked values back into that same Calendar, hands it to the
 * DatePickerControl and marks the control dirty.
 */
package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.DatePickerControl;
import com.torbera.JavaOne.ui.layouts.ScrollableVerticalLayout;

import java.util.Calendar;

public class DateTimePickerView extends ScrollableVerticalLayout
{
	boolean isTime = false;
	boolean isDate = false;
	Context context = null;
	DatePicker datepicker = null;
	TimePicker timepicker = null;
	DatePickerControl control = null;
	Calendar myTime;
	View.OnClickListener setListener;
	View.OnClickListener cancelListener;
	
	public DateTimePickerView(BaseActivity context, Calendar initialTime, boolean isTime, boolean isDate, DatePickerControl picker)
	{
		super(context);
		this.isTime = isTime;
		this.isDate = isDate;
		this.context = context;
		this.control = picker;
		// The Calendar is kept by reference, so UpdateChanges also changes the caller's
		// initialTime object.
		this.myTime = initialTime;
		this.addControls();
	}
	public void addControls()
	{
		if (isDate)
		{
			this.datepicker = new DatePicker(this.context);
			// Calendar.MONTH is zero-based, as DatePicker expects, so the month passes through
			// unchanged.
			datepicker.updateDate(myTime.get(Calendar.YEAR),myTime.get(Calendar.MONTH),myTime.get(Calendar.DAY_OF_MONTH));
			this.addView(datepicker);
			
		}
		if(isTime)
		{
			timepicker = new TimePicker(this.context);
			// HOUR_OF_DAY is the 24-hour field, so 3 PM seeds the picker with 15.
			timepicker.setCurrentHour(myTime.get(Calendar.HOUR_OF_DAY));
			timepicker.setCurrentMinute(myTime.get(Calendar.MINUTE));
			this.addView(timepicker);

		}
	}

	public void UpdateChanges()
	{
		// Each picker is read only under the flag that created it, because the other picker field
		// stays null.
		if (isDate)
			myTime.set(datepicker.getYear(),datepicker.getMonth(),datepicker.getDayOfMonth());
		if (isTime)
		{
			myTime.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
			myTime.set(Calendar.MINUTE, timepicker.getCurrentMinute());
		}
		control.updateTime(myTime, true);
		control.setDirty();
	}

}
