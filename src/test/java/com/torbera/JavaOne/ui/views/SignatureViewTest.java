/*
 * Draws one stroke on the pad of a form's signature control under Robolectric and checks the saved
 * value. The value is null while the pad is empty, then a Base64 PNG with the pad's size and some
 * non-white pixel, and after clear the pad's bitmap is all white. The pad is measured and laid out
 * by hand because the test puts it in no window. hasInk tells ink from background by comparing
 * each pixel with white.
 */
package com.torbera.JavaOne.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.torbera.JavaOne.config.ConfigSchema;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.MenuController;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.SignatureControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A signature drawn on a form's signature control and saved as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureViewTest
{
	@Test
	public void strokesMakeThePngAndClearingErasesThem() throws Exception
	{
		ConfigSchema config = new ConfigSchema();
		config.screen(100, 2, 0, 200);
		config.control(301, 200, 1, ConfigSchema.SIGNATURE, "Signature", "StyleID", 10);
		// hasInk treats every pixel that is not exactly white as ink, so the style's white
		// background is what an empty pad must show.
		config.insert("StyleConfig", "StyleID", 10, "StyleName", "Pen", "FontPoint", 12, "FontColor", Color.BLACK,
				"BackgroundColor", Color.WHITE, "BackgroundColor2", Color.WHITE, "BorderStyle", 0, "BorderColor", 0);
		config.close();

		// Built without running its lifecycle, so menuController is set by hand.
		BaseActivity activity = Robolectric.buildActivity(ConfigSchema.TestActivity.class).get();
		activity.menuController = new MenuController(activity);
		ViewConfig view = DBConfig.getInstance().getViewConfig(200);
		ArrayConfigCollection<Control> controls = view.getControls();
		FormControl[] built = FormFactory.addControls(controls, new FormDataView(activity, null, null, view), activity, null, Enums.EPane.FORM);
		SignatureControl signature = (SignatureControl) built[0];
		SignatureView pad = (SignatureView) signature.getInnerControl();
		// The pad is exactly 200 by 100 pixels, so the saved PNG is expected at that size.
		pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		pad.layout(0, 0, 200, 100);

		// Nothing drawn: nothing to save.
		assertNull(signature.getValue());

		long t = SystemClock.uptimeMillis();
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state: one stroke
		// from (20, 50) through (100, 60) to (180, 40), all inside the 200 by 100 pad.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 180, 40, 0));

		assertTrue(signature.isDirty());
		// The value is Base64 text of PNG bytes; decodeByteArray returns null when the bytes are
		// not an image, and assertNotNull catches that.
		byte[] png = Base64.decode(signature.getValue(), Base64.DEFAULT);
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertNotNull(saved);
		assertEquals(200, saved.getWidth());
		assertEquals(100, saved.getHeight());
		assertTrue(hasInk(saved));

		pad.clear();
		assertFalse(hasInk(pad.getBitmap()));
	}

	private static boolean hasInk(Bitmap bitmap)
	{
		// Scans column by column and stops at the first non-white pixel; a bitmap with no pixels
		// gives false.
		for (int x = 0; x < bitmap.getWidth(); x++)
		{
			for (int y = 0; y < bitmap.getHeight(); y++)
			{
				if (bitmap.getPixel(x, y) != Color.WHITE)
				{
					return true;
				}
			}
		}
		return false;
	}
}
