package com.torbera.JavaOne.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.ManagedDialogs;
import com.torbera.JavaOne.R;
import com.torbera.JavaOne.TabShadows;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.AboutActivity;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.GNBActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.OptionsActivity;
import com.torbera.JavaOne.ui.activity.SplashActivity;
import com.torbera.JavaOne.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * The session jobs (the dashboard is StartTest), each from LoginActivity or the screen it opens on,
 * against the data server stand-in. The crash report is covered by AppControllerTest and
 * CrashActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class SessionJobsTest
{
	private AppDriver app;

	@Before
	public void setUp() throws Exception
	{
		app = new AppDriver();
	}

	@After
	public void tearDown()
	{
		app.stop();
	}

	/** A wrong password is refused on the login screen; the right one goes on to the splash. */
	@Test
	public void login()
	{
		LoginActivity login = app.launch();
		assertEquals("[Options, About, Exit]", AppDriver.titles(app.menu(login)).toString());

		app.signIn(login, AppDriver.USER, "wrong");
		app.await("the login error", () -> AppDriver.alert() != null);
		assertTrue(AppDriver.message(AppDriver.alert()).contains("Invalid user ID or password"));
		assertTrue(AppDriver.visibleTexts(login).toString().contains("Invalid user ID or password"));
		assertFalse(User.Current().isAuthenticated());
		app.answer(DialogInterface.BUTTON_POSITIVE);

		app.signIn(login, AppDriver.USER, AppDriver.PASSWORD);
		app.await("the splash screen", () -> app.current() instanceof SplashActivity);
		assertTrue(User.Current().isAuthenticated());
		assertEquals(AppDriver.USER, User.Current().getUserID());
	}

	/**
	 * Guest access (app property 223 of the configuration a first sign-in downloaded): the login
	 * screen's guest button signs in as the stand-in's guest, without a user ID or password.
	 */
	@Test
	public void guestLogin()
	{
		app.pickMenu(app.startUp(AppDriver.USER, AppDriver.PASSWORD), "Exit");
		LoginActivity login = app.launch();
		assertTrue(AppDriver.visibleTexts(login).contains("Not a registered user? Select Guest Access"));
		for (View v : AppDriver.views(login.getWindow().getDecorView())) {
			if (v instanceof Button && "Guest Access".contentEquals(((Button) v).getText()))
				v.performClick();
		}
		app.awaitStartupScreen();
		assertTrue(User.Current().isAuthenticated());
		assertEquals("guest", User.Current().getUserID());
	}

	/**
	 * Local sign-in (app property 131, OFFLINE): with the network off, a user who signed in
	 * before is signed in from the cached login, without the server; a wrong password is not.
	 */
	@Test
	public void localLogin()
	{
		app.pickMenu(app.startUp(AppDriver.USER, AppDriver.PASSWORD), "Exit");
		Map<String, String> sessions = app.serverKept("sessions");
		app.await("the logoff", sessions::isEmpty);
		app.setNetwork(null);

		LoginActivity login = app.launch();
		app.signIn(login, AppDriver.USER, "wrong");
		app.await("the login error", () -> AppDriver.alert() != null);
		assertEquals(app.app.getString(R.string.no_cache_record), AppDriver.message(AppDriver.alert()));
		assertFalse(User.Current().isAuthenticated());
		app.answer(DialogInterface.BUTTON_POSITIVE);

		app.signIn(login, AppDriver.USER, AppDriver.PASSWORD);
		app.await("the startup screen", () -> app.current() != login && app.current().getScreenConfig() != null
				&& app.current().getScreenConfig().getID() == DBConfig.getInstance().getStartupScreenID());
		assertTrue(User.Current().isAuthenticated());
		assertTrue(sessions.isEmpty());
	}

	/**
	 * A user whose login reply carries a licence, an optional upgrade and a message of the day
	 * accepts the licence, declines the upgrade, reads the message and goes on to the splash,
	 * though the device is turned while the licence shows.
	 */
	@Test
	@Config(shadows = ManagedDialogs.class)
	public void postLoginGates()
	{
		LoginActivity login = app.launch();
		app.signIn(login, "gina", "gates7");
		String[] gates = { "Use this app for company business only.", "Version 2.0 is out.", "Inventory counts are due Friday." };
		int[] answers = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		for (int i = 0; i < gates.length; i++)
		{
			app.await("the gate " + gates[i], () -> AppDriver.alert() != null);
			assertEquals(gates[i], AppDriver.message(AppDriver.alert()));
			assertFalse(app.current() instanceof SplashActivity);
			if (i == 0)
			{
				app.rotate(login);
				assertEquals(gates[i], AppDriver.message(AppDriver.alert()));
			}
			app.answer(answers[i]);
		}
		app.await("the splash screen", () -> app.current() instanceof SplashActivity);
		assertTrue(User.Current().isAuthenticated());
		assertTrue(User.Current().isEulaAccepted());
	}

	/** A user whose login reply carries a RedirectURL is told so; going on opens the browser there and closes the app. */
	@Test
	public void redirect()
	{
		LoginActivity login = app.launch();
		app.signIn(login, "rita", "moved9");
		app.await("the redirect gate", () -> AppDriver.alert() != null);
		assertEquals(app.app.getString(R.string.login_redirect), AppDriver.message(AppDriver.alert()));
		app.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://portal.example/field", app.awaitExternal().getDataString());
		assertTrue(login.isFinishing());
	}

	/** "Refresh configuration" on the startup screen downloads the configuration again and reopens the dashboard. */
	@Test
	public void refreshConfiguration()
	{
		BaseActivity startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
		File config = app.app.getFileStreamPath("PyxisConfig.db");
		assertTrue(config.exists());
		config.setLastModified(0);

		app.pickMenu(startup, "Refresh configuration");
		app.await("the refreshed dashboard", () -> !ScreenFlowManager.isConfigDownloadInProgress()
				&& app.current() != startup && AppDriver.hasData(app.current()));
		assertTrue(config.lastModified() > 0);
		assertEquals(DBConfig.getInstance().getStartupScreenID(), app.current().getScreenConfig().getID());
	}

	/** The first start asks about push before the dashboard; the answer "no" is kept. */
	@Test
	public void pushOptIn()
	{
		app.signIn(app.launch(), AppDriver.USER, AppDriver.PASSWORD);
		app.await("the push question", () -> AppDriver.alert() != null);
		assertEquals(app.app.getString(R.string.push_description), AppDriver.message(AppDriver.alert()));
		assertTrue(app.current() instanceof SplashActivity);

		app.answer(DialogInterface.BUTTON_NEGATIVE);
		app.awaitStartupScreen();
		String choice = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE).getPreference(AppPreferences.REGISTER_PUSH_CHOICE, null);
		assertNotNull(choice);
		assertFalse(Utilities.BooleanValue(choice));
	}

	/** Tapping a GNB tab shows that tab's screen (Visits, local data from the startup snapshot). */
	@Test
	public void graphicalNavigationBar()
	{
		BaseActivity startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
		GNBActivity gnb = ScreenFlowManager.getInstance().getGNBActivity();
		AppDriver.tab(gnb, "Visits").performClick();
		app.await("the Visits tab", () -> app.current().getScreenConfig() != null
				&& app.current().getScreenConfig().getID() == 111 && AppDriver.hasData(app.current()));
		assertTrue(AppDriver.visibleTexts(gnb).toString().contains("Quarterly review"));

		AppDriver.tab(gnb, "Customers").performClick();
		app.step();
		assertSame(startup, app.current());
	}

	/**
	 * When the server's session has ended, the next request (a customer's form) is answered
	 * 401 and the login screen shows, asking to log in again; signing in again goes on to that form, and Back from it to the
	 * customers. With local sign-in on
	 * (app property 131), the sign-out drops the kept sign-in with the auth store, so the push
	 * question is asked again.
	 */
	@Test
	public void quickLogin()
	{
		BaseActivity startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
		app.<Map<String, String>>serverKept("sessions").clear();

		app.tapRow(startup, 1);
		app.await("the login screen", () -> app.current() instanceof LoginActivity);
		assertEquals(app.app.getString(R.string.log_in_again), ShadowToast.getTextOfLatestToast());
		app.signIn((LoginActivity) app.current(), AppDriver.USER, AppDriver.PASSWORD);
		app.await("the push question", () -> AppDriver.alert() != null);
		app.answer(DialogInterface.BUTTON_POSITIVE);
		app.await("the customer's form", () -> app.current() instanceof FormActivity && AppDriver.hasData(app.current()));
		assertTrue(AppDriver.visibleTexts(app.current()).contains("Riverton"));
		app.back(app.current());
		app.await("the Customers list with its rows", () -> AppDriver.visibleTexts(app.current()).contains("Bluebird Bakery"));
	}

	/** Exit on the startup screen logs out and closes every screen. */
	@Test
	public void logoutAndExit()
	{
		BaseActivity startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
		GNBActivity gnb = ScreenFlowManager.getInstance().getGNBActivity();
		app.pickMenu(startup, "Exit");
		assertFalse(User.Current().isAuthenticated());
		assertTrue(gnb.isFinishing());
		assertNull(ScreenFlowManager.getInstance().getCurrentActivity());
	}

	/** Options from the login menu; leaving with a changed server address asks, saves and returns to login. */
	@Test
	public void options()
	{
		LoginActivity login = app.launch();
		app.pickMenu(login, app.app.getString(R.string.menu_options));
		app.await("the options screen", () -> last() instanceof OptionsActivity);
		OptionsActivity options = (OptionsActivity) last();
		EditText serverUrl = (EditText) first(options, EditText.class);
		String url = "http://127.0.0.1:" + app.server.getPort() + "/mp/";
		serverUrl.setText(url);

		options.onBackPressed();
		app.step();
		app.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(url, AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE).getPreference(AppPreferences.SERVER_URL, null));
		assertTrue(options.isFinishing());
		assertTrue(last() instanceof LoginActivity);
	}

	/** About from the startup screen's menu: "Delete all records" asks, then logs out, turns cookies off and closes the app. */
	@Test
	public void aboutDeleteAllRecords()
	{
		BaseActivity startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
		assertEquals('s', app.menu(startup).getItem(AppDriver.titles(app.menu(startup)).indexOf("Refresh")).getAlphabeticShortcut());
		app.pickMenu(startup, "About");
		app.await("the about screen", () -> last() instanceof AboutActivity);
		AboutActivity about = (AboutActivity) last();
		assertEquals("[Reload Configuration, Clear Cache, Delete All Records]".toLowerCase(),
				AppDriver.titles(app.menu(about)).toString().toLowerCase());

		app.pickMenu(about, app.app.getString(R.string.about_delete_all_records));
		assertEquals(app.app.getString(R.string.delete_records_dialog_message), AppDriver.message(AppDriver.alert()));
		app.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(User.Current().isAuthenticated());
		assertFalse(AppController.getInstance().areCookiesEnabled());
		assertTrue(about.isFinishing());
	}

	private Activity last()
	{
		app.step();
		return app.activities.get(app.activities.size() - 1);
	}

	private static View first(Activity activity, Class<? extends View> type)
	{
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			if (type.isInstance(v))
				return v;
		}
		throw new AssertionError("no " + type.getSimpleName() + " on " + activity);
	}
}
