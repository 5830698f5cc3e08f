package com.torbera.JavaOne.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.DatePickerControl;
import com.torbera.JavaOne.ui.views.DateTimePickerView;

import java.util.Calendar;

/**
 * Shows a DateTimePickerView inside an android AlertDialog
 * with set and cancel buttons.
 */
public class DateTimePickerDialog {
	
	boolean time		= false;
	boolean date		= false;
	BaseActivity context		= null;
	AlertDialog alertDialog	= null;
	DatePickerControl control	= null;
	//the view to put inside the dialog
	DateTimePickerView view			= null;
	
	Calendar myTime;
	
	/**
	 * theTime is kept as the same Calendar reference that was passed in.
	 */
	public DateTimePickerDialog(BaseActivity context,Calendar theTime,boolean date,boolean time,DatePickerControl control)
	{
		this.context		= context;
		this.time			= time;
		this.date			= date;
		this.control		= control;
		
		this.myTime = theTime;
		
	}

	/**
	 * Each call builds a new view and dialog. The listeners read view and alertDialog when
	 * clicked, so they act on the latest ones.
	 */
	public void Show()
	{
		//create the view
		view = new DateTimePickerView(this.context,this.myTime,time,date,control);
		//create the dialog and set the view
		alertDialog = new AlertDialog.Builder(this.context)
		.setView(view)
		.setPositiveButton(R.string.datepicker_set,setListener )
		.setNeutralButton(R.string.datepicker_cancel,cancelListener)
		.create();
			
		 alertDialog.show();
	}
	//the 2 listeners for the buttons
	private DialogInterface.OnClickListener setListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			view.UpdateChanges();
			alertDialog.dismiss();
		}
	};
	
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			

			alertDialog.dismiss();
		}
	};


}
