/*
 * Starts CrashActivity with an exception in its extra and checks that the alert shows the
 * exception's message. It then checks that answering the alert rethrows the exception wrapped in a
 * RuntimeException with the message Fatal Error.
 */
package com.torbera.JavaOne.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest
{
	@Test
	public void showsTheErrorAndRethrowsItOnAnyAnswer()
	{
		IllegalStateException error = new IllegalStateException("disk full");
		Intent intent = new Intent().putExtra("com.torbera.JavaOne.extra.Error", error);
		Robolectric.buildActivity(CrashActivity.class, intent).setup();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("disk full", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		try
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The rethrow may happen in the click itself or in work posted to the main looper, so
			// the looper is drained inside the try to let either one reach the catch.
			shadowOf(Looper.getMainLooper()).idle();
			fail("the answer must rethrow the error");
		}
		catch (RuntimeException e)
		{
			assertEquals("Fatal Error", e.getMessage());
			assertEquals(error, e.getCause());
		}
	}
}
