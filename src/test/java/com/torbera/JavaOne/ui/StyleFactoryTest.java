/*
 * Checks that FormFactory.setTextStyle turns a StyleConfig into a TextView's text size, colour,
 * typeface and underline. It also checks that the second style's colour is what a disabled view
 * shows. Finally it checks that applying a plain style afterwards resets bold, italic and
 * underline, while a colour whose alpha byte is zero leaves the current colour as it was.
 */
package com.torbera.JavaOne.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.controller.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleFactoryTest
{
	@Test
	public void styleGivesTextViewSizeColourAndTypeface()
	{
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		StyleConfig normal = new StyleConfig();
		normal.setFontPoint(4);
		normal.setFontColor(0xFF112233);
		normal.setFontBold(true);
		normal.setFontItalic(true);
		normal.setFontUnderline(true);
		StyleConfig rollover = new StyleConfig();
		rollover.setFontColor(Color.RED);

		FormFactory.setTextStyle(text, normal, rollover);

		// The base-line size (app property 138, else 14sp) plus the style's 4 points.
		TextView base = new TextView(RuntimeEnvironment.getApplication());
		StyleFactory.setBaseLineFontSize(base);
		// Font points are added on top of the base-line size in scaled pixels: with a 14sp base
		// and a scale of 1, 14 + 4 gives 18 pixels.
		float expected = base.getTextSize() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4,
				text.getResources().getDisplayMetrics());
		assertEquals(expected, text.getTextSize(), 0.01f);
		assertEquals(0xFF112233, text.getCurrentTextColor());
		// Bold and italic together give the combined BOLD_ITALIC style rather than either style
		// alone.
		assertEquals(Typeface.BOLD_ITALIC, text.getTypeface().getStyle());
		assertTrue((text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

		// A disabled view shows the rollover colour.
		text.setEnabled(false);
		assertEquals(Color.RED, text.getCurrentTextColor());

		// The configuration's "no colour" leaves the colour; a plain style drops bold and underline.
		text.setEnabled(true);
		StyleConfig plain = new StyleConfig();
		plain.setFontColor(0x00FF00FF);
		FormFactory.setTextStyle(text, plain, null);
		assertEquals(0xFF112233, text.getCurrentTextColor());
		assertEquals(Typeface.NORMAL, text.getTypeface().getStyle());
		assertEquals(0, text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
	}
}
