/*
 * EditText that keeps style configs for setStyle to apply on request and sets the baseline font
 * size when built. For multiline input, it stops parent views from intercepting touches that begin
 * on it.
 */
package com.torbera.JavaOne.ui.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;

public class StyledEditText extends EditText {

	private StyleConfig styleConfig;
	private StyleConfig rolloverConfig;
	
	public StyledEditText(Context context,StyleConfig styleConfig, StyleConfig rolloverStyleConfig){
		super(context);
		this.styleConfig = styleConfig;
		this.rolloverConfig = rolloverStyleConfig;
		StyleFactory.setBaseLineFontSize(this);
	}
	
	public StyledEditText(Context context) {
		super(context);
		StyleFactory.setBaseLineFontSize(this);
	}
	
	public void setStyle(){
		// Does nothing when built with the context-only constructor, because no style config is
		// stored then.
		if(styleConfig != null)
			FormFactory.setTextStyle(this, styleConfig, rolloverConfig);
	}
	
	public boolean onTouchEvent (MotionEvent ev) {
	    int type = this.getInputType();
	    // Multiline is detected from the flag bits of the input type, not from the line count.
	    boolean isMultiline = (type & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
	    
	    // For multiline input, keep the parent from intercepting the touch on DOWN so the
	    // text scrolls instead of the form
	    if(isMultiline && ev.getAction() == MotionEvent.ACTION_DOWN){
	    	getParent().requestDisallowInterceptTouchEvent(true);
	    }
	    
	    return super.onTouchEvent(ev);

    }
}
