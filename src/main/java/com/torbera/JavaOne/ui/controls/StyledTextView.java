package com.torbera.JavaOne.ui.controls;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;

public class StyledTextView extends TextView {
	private StyleConfig styleConfig;
	private StyleConfig rolloverStyleConfig;
	
	public StyledTextView(Context context, StyleConfig styleConfig, StyleConfig rolloverStyleConfig) {
		super(context);
		this.styleConfig = styleConfig;
		this.rolloverStyleConfig = rolloverStyleConfig;
		StyleFactory.setBaseLineFontSize(this);
	}

	public StyledTextView(Context context) {
		super(context);
		StyleFactory.setBaseLineFontSize(this);
	}
	
	public void setStyle(boolean onOver){
		setStyle(0, onOver);
	}
	
	/**
	 * Without a rollover style, the base style serves both states; with no style at all, the
	 * current text color is kept for both.
	 */
	public void setStyle(int fontOffset, boolean onOver){

		if(rolloverStyleConfig != null)
			FormFactory.setTextStyle(this, styleConfig, rolloverStyleConfig, fontOffset);
		else if(styleConfig != null)
			FormFactory.setTextStyle(this, styleConfig, styleConfig, fontOffset);
		else
			StyleFactory.setFontColor(this, this.getCurrentTextColor(), this.getCurrentTextColor());
	}
	
	/**
	 * 
	 * @param text the text that will be checked for the number of lines
	 * @param textPaint should be the paint of whatever the view that will be using the text has
	 * @param fixedWidth should be the fixed width that the text will be bounded by
	 * @return the number of lines that the text will take up
	 */
	public static int getLineCountOfWrappingTextWithFixedWidth(CharSequence text, TextPaint textPaint, int fixedWidth){
		// Approximates word wrapping by measuring space-separated runs; empty text still counts as
		// one line.
		int lines = 1;
		int start = 0;
		int lastSpace = 0;
		int wordCount = 0;
		
		for(int i=0;i<text.length();i++){
			if(text.charAt(i) == ' ' || i+1 == text.length()){// the i+1 check also measures the last word of the text

				// Adding 0.5 before rounding pushes fractional widths up, so text that only just
				// fits is not undercounted.
				final int lineWidth = Math.round(0.5f+Layout.getDesiredWidth(text, start, text.charAt(i) == ' ' ? i : i+1, textPaint));

				if(lineWidth > fixedWidth && (wordCount>0 || i+1 < text.length())){
					lines++;
					wordCount=0;
					// The word that overflowed begins the new line, just after the previous space.
					start = lastSpace+1;
				}

				wordCount++;
				lastSpace = i;
			}
		}

		return lines;
	}
}
