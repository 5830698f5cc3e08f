package com.torbera.JavaOne.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.activity.VideoActivity;
import com.torbera.JavaOne.TabShadows;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.PyxisGestureListener;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.FormActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menu and action item jobs, from the startup screen, against the
 * data server stand-in. An item that hands over to another app is checked by the intent it fires.
 * Directions needs no test: nothing constructs DirectionsMenuItem.
 * Click-to items take their titles from the system menu (the ScreenID 0 rows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class MenuJobsTest
{
	private AppDriver app;
	private BaseActivity startup;

	@Before
	public void setUp() throws Exception
	{
		app = new AppDriver();
		startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
	}

	@After
	public void tearDown()
	{
		app.stop();
	}


	/** Call on a customer's form dials the customer's phone; the Phone field's click-to dials the number typed. */
	@Test
	public void dial()
	{
		BaseActivity form = app.openForm(startup, 0);
		app.pickMenu(form, "Call");
		Intent dial = app.awaitExternal();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());
		EditText phone = (EditText) ScreenJobsTest.after(form, "Phone", EditText.class);
		phone.requestFocus();
		phone.setText("555-7001");
		assertEquals("tel:555-7001", app.awaitExternal().getDataString());
	}

	/** Text on a list row opens the messaging app addressed to the customer's phone digits. */
	@Test
	public void sms()
	{
		app.pickRowMenu(startup, 0, "Text");
		Intent sms = app.awaitExternal();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("5550101", sms.getStringExtra("address"));
	}

	/** Email on a customer's form writes to the customer's address. */
	@Test
	public void email()
	{
		app.pickMenu(app.openForm(startup, 1), "Email");
		Intent mail = app.awaitExternal();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] { "info@bluebird.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** Map on a list row opens the maps site at the customer's address. */
	@Test
	public void map()
	{
		app.pickRowMenu(startup, 0, "Map");
		Intent map = app.awaitExternal();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString(), map.getDataString().startsWith("http://maps.google.com/maps?q=10 Main St,+Springfield,+IL+62701+USA"));
	}

	/** Open website on a customer's form browses to its site, with "http://" added. */
	@Test
	public void browse()
	{
		app.pickMenu(app.openForm(startup, 0), "Open website");
		Intent browse = app.awaitExternal();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.acme.example", browse.getDataString());
	}

	/** Open player on the video form launches the player app (installed here) that the row names. */
	@Test
	public void invoke()
	{
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "org.videolan.vlc";
		player.activityInfo.name = "org.videolan.vlc.StartActivity";
		shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.videolan.vlc"), player);

		AppDriver.tab(ScreenFlowManager.getInstance().getGNBActivity(), "Video").performClick();
		app.await("the video", () -> app.current() instanceof VideoActivity
				&& shadowOf(ScreenJobsTest.video(app.current())).getVideoURIString() != null);
		app.pickMenu(app.current(), "Open player");
		Intent launch = app.awaitExternal();
		assertEquals("org.videolan.vlc", launch.getComponent().getPackageName());
	}

	/** My location waits for a GPS fix (app property 148) and opens the map there. */
	@Test
	public void myLocation()
	{
		app.pickMenu(startup, "My location");
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals(app.app.getString(R.string.updating_current_location), AppDriver.message(waiting));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.5);
		fix.setLongitude(-89.75);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Intent map = app.awaitExternal();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:39.5,-89.75?z=19", map.getDataString());
	}

	/**
	 * Scan on a list row asks the barcode scanner app (installed here) to scan; the scanned
	 * key=value pairs open the item's target screen, the customer form, on that customer.
	 */
	@Test
	public void qrScan()
	{
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		app.pickRowMenu(startup, 0, "Scan");
		Intent scan = app.awaitExternal();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		shadowOf(startup).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "CustomerID=5&Name=Evergreen Farms").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		app.await("the scanned customer's form", () -> app.current() instanceof FormActivity && AppDriver.hasData(app.current()));
		assertTrue(AppDriver.visibleTexts(app.current()).contains("Georgetown"));
	}

	/** Sync visits downloads the local data and opens the Visits screen with it. */
	@Test
	public void snapshot()
	{
		app.pickMenu(startup, "Sync visits");
		app.await("the visits", () -> app.current().getScreenConfig().getID() == 111 && AppDriver.hasData(app.current()));
		assertTrue(AppDriver.visibleTexts(app.current()).contains("Quarterly review"));
	}

	/** With push on (the start answered yes), "Stop alerts" unregisters and the menu then offers "Get alerts". */
	@Test
	public void pushRegistration()
	{
		assertTrue(C2DMessaging.alreadyRegisteredForPush());
		app.pickMenu(startup, "Stop alerts");
		app.await("the unregistration", () -> !C2DMessaging.alreadyRegisteredForPush());
		assertTrue(AppDriver.titles(app.menu(startup)).contains("Get alerts"));
	}

	/**
	 * On the Account screen, which content-auth protects, Sign out lands on the customer
	 * list, and the Account screen asks to sign in again.
	 */
	@Test
	public void contentAuthLogout()
	{
		// A customer's form asks to save from its load on (its spinner's first selection, after
		// layout, marks it changed): "No".
		FormActivity form = (FormActivity) app.openForm(startup, 0);
		app.await("the form's first selection", form::isDirty);
		app.pickMenu(form, "Account");
		app.await("the save prompt", () -> AppDriver.alert() != null);
		app.answer(DialogInterface.BUTTON_NEUTRAL);
		app.await("the sign-in screen", () -> app.current().getScreenConfig().getID() == 109);
		BaseActivity signIn = app.current();
		((EditText) ScreenJobsTest.after(signIn, "User", EditText.class)).setText("demo");
		((EditText) ScreenJobsTest.after(signIn, "PIN", EditText.class)).setText("2468");
		app.pickMenu(signIn, "Sign in");
		app.await("the account", () -> app.current().getScreenConfig().getID() == 110 && AppDriver.hasData(app.current()));
		assertTrue(AppDriver.visibleTexts(app.current()).toString().contains("1250.00"));

		app.pickMenu(app.current(), "Sign out");
		app.await("the customer list", () -> app.current().getScreenConfig().getID() == 100);
		// The form, left unchanged, opens again without the prompt.
		app.pickMenu(app.openForm(app.current(), 0), "Account");
		app.await("the sign-in screen again", () -> app.current().getScreenConfig().getID() == 109);
	}

	/** A left-to-right fling across the customer list runs its New customer item, bound to that gesture. */
	@Test
	public void gesture()
	{
		View list = AppDriver.list(startup);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 30, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 30, 0));
		app.await("the new customer form", () -> app.current().getScreenConfig() != null && app.current().getScreenConfig().getID() == 102);
	}
}
