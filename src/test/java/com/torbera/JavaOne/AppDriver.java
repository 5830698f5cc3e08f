package com.torbera.JavaOne;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.Encrypt;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.localobjects.RecentItemController;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.DataServerStub;

/**
 * Runs the app as its host would, under Robolectric, against the data server stand-in started in
 * this process: the app is pointed at the stand-in through its "Server URL" setting, LoginActivity
 * (the launcher) is started, and from then on every activity the app starts is built and shown,
 * while the main looper runs and the app's background requests are waited for.
 * Intents for other apps (dial, browse, ...) are not started but kept in {@link #external}.
 */
public class AppDriver
{
	/** A user the stand-in keeps (stubs/server/entities.sql). */
	public static final String USER = "demo", PASSWORD = "demo123";
	private static final long TIMEOUT_MS = 30000;

	/** The app's singletons (and the push stand-in's context): their static state is reset so each test starts a fresh process. */
	private static final Class<?>[] SINGLETONS = { AppController.class, ScreenFlowManager.class, DBConfig.class,
			DataServer.class, DSResponseCacheManager.class, AppPreferences.class, LuaScriptEngine.class, User.class,
			Device.class, RecentItemController.class, Encrypt.class, BaseConfig.class, SQLiteHelper.class,
			SplashActivity.class, LoginActivity.class, C2DMessaging.class };

	public final DataServerStub server;
	public final Application app;
	/** Intents the app fired at other apps, oldest first. */
	public final List<Intent> external = new ArrayList<Intent>();
	/** Every activity built so far, oldest first. */
	public final List<Activity> activities = new ArrayList<Activity>();
	/** The activities not yet destroyed, in the order they were started. */
	private final List<ActivityController<? extends Activity>> shown = new ArrayList<ActivityController<? extends Activity>>();
	/* By identity: BaseActivity.equals takes two activities of the same screen and record for one. */
	private final Set<Activity> finishedChildren = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
	private final Set<Thread> baseline;
	private final Map<Activity, RoboMenu> menus = new IdentityHashMap<Activity, RoboMenu>();

	/** Starts the stand-in on a free port and points the app at it. */
	public AppDriver() throws Exception
	{
		resetApp();
		server = new DataServerStub(0);
		server.start();
		app = RuntimeEnvironment.getApplication();
		// Android (4.0 on) always allows background data; Robolectric's default says no.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		AppPreferences.init(app);
		AppPreferences options = AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE);
		options.setPreference(new Pair<String, String>(AppPreferences.SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/"));
		options.setPreference(new Pair<String, String>(AppPreferences.APP_ID, "JavaOne"));
		baseline = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * Lets the app's requests still running end (their answers handled in this test, not the
	 * next), then stops the stand-in.
	 */
	public void stop()
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			step();
			quiet = busyThreads() ? 0 : quiet + 1;
			pause();
		}
		AppController.disposeThreadPoolExecutor();
		server.stop();
	}

	/** True while a thread the app started (after the stand-in) is running rather than waiting. */
	private boolean busyThreads()
	{
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!baseline.contains(t) && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
				return true;
		}
		return false;
	}

	private static void pause()
	{
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the launcher activity, as the home screen does. */
	public LoginActivity launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class);
		return show(Robolectric.buildActivity(LoginActivity.class, intent).setup());
	}

	/** Fills the login form's user ID and password and presses its sign-in button. */
	public void signIn(LoginActivity login, String user, String password)
	{
		List<View> views = views(login.getWindow().getDecorView());
		for (View v : views) {
			if (v instanceof EditText) {
				boolean isPassword = (((EditText) v).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
				((EditText) v).setText(isPassword ? password : user);
			}
		}
		for (View v : views) {
			if (v instanceof Button && v.isShown() && v.isEnabled()) {
				v.performClick();
				return;
			}
		}
		fail("no sign-in button on the login screen");
	}

	/** Launches, signs in and follows the app until its startup screen shows its data. */
	public BaseActivity startUp(String user, String password)
	{
		signIn(launch(), user, password);
		return awaitStartupScreen();
	}

	/**
	 * Follows the app to its startup screen with its data, answering each question on the way
	 * (e.g. the push opt-in) with its positive button, as a user going on would.
	 */
	public BaseActivity awaitStartupScreen()
	{
		await("the startup screen with its data", () -> {
			AlertDialog alert = alert();
			if (alert != null && alert.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				System.out.println("Answered yes to: " + message(alert));
				answer(DialogInterface.BUTTON_POSITIVE);
			}
			BaseActivity a = current();
			return a != null && a.getScreenConfig() != null
					&& a.getScreenConfig().getID() == DBConfig.getInstance().getStartupScreenID() && hasData(a);
		});
		return current();
	}

	/** The screen the user sees (a GNB tab's own activity when the bar is shown). */
	public BaseActivity current()
	{
		return ScreenFlowManager.getInstance().getCurrentActivity();
	}

	public static boolean hasData(BaseActivity a)
	{
		if (a.getRootBaseView() == null)
			return false;
		for (Object table : a.getRootBaseView().getAllTables()) {
			if (table != null)
				return true;
		}
		return false;
	}

	/** Runs the app (main looper, started activities, background requests) until done is true. */
	public void await(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			step();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end) {
				AlertDialog alert = alert();
				fail("timed out waiting for " + what + "; on " + current()
						+ (alert != null ? "; dialog: " + message(alert) : ""));
			}
			pause();
		}
	}

	/** Runs what is due on the main looper and shows the activities the app started. */
	public void step()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = ownActivity(intent);
			if (cls == null) {
				external.add(intent);
			} else {
				show(Robolectric.buildActivity(cls, intent).setup());
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// As Android does, a tab's finish() goes to its group, and a finished top screen is destroyed and the one under it resumed.
		for (ActivityController<? extends Activity> c : shown) {
			if (c.get() instanceof ActivityGroup) {
				TabShadows.Children tabs = Shadow.extract(((ActivityGroup) c.get()).getLocalActivityManager());
				for (Activity child : tabs.children()) {
					if (child.isFinishing() && finishedChildren.add(child)) {
						c.get().finishFromChild(child);
						shadowOf(Looper.getMainLooper()).idle();
					}
				}
			}
		}
		while (!shown.isEmpty() && shown.get(shown.size() - 1).get().isFinishing()) {
			shown.remove(shown.size() - 1).pause().stop().destroy();
			for (int i = shown.size() - 1; i >= 0; i--) {
				if (!shown.get(i).get().isFinishing()) {
					shown.get(i).pause().resume();
					break;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next intent fired at another app, waited for. */
	public Intent awaitExternal()
	{
		await("an intent to another app", () -> !external.isEmpty());
		return external.remove(0);
	}

	/** Turns the device: the activity is made again, with its saved state, as Android does. */
	public Activity rotate(Activity activity)
	{
		for (ActivityController<? extends Activity> c : shown) {
			if (c.get() == activity) {
				c.recreate();
				activities.add(c.get());
				step();
				return c.get();
			}
		}
		throw new AssertionError(activity + " is not shown");
	}

	private <T extends Activity> T show(ActivityController<T> controller)
	{
		shown.add(controller);
		activities.add(controller.get());
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> ownActivity(Intent intent)
	{
		if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("com.torbera.JavaOne."))
			return null;
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the services of this class the app started (with their intents, oldest first) as the
	 * system would: created, then given each start command. Other started services are left out.
	 * @return how many were run
	 */
	public int runStartedServices(Class<? extends Service> cls)
	{
		int run = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				runService(cls, intent);
				run++;
			}
		}
		return run;
	}

	/** Starts a service of the app with this intent, as the system would. */
	public void runService(Class<? extends Service> cls, Intent intent)
	{
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		step();
	}

	/**
	 * Lets this many seconds pass for the app's shared scheduler: each task due within them runs
	 * once now (a repeating one is then due again one period later).
	 */
	public void passScheduledTime(long seconds)
	{
		ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) AppController.getPublicScheduledExecutor();
		for (Runnable r : scheduler.getQueue().toArray(new Runnable[0])) {
			RunnableScheduledFuture<?> task = (RunnableScheduledFuture<?>) r;
			if (task.getDelay(TimeUnit.SECONDS) <= seconds && scheduler.remove(task))
				task.run();
		}
		step();
	}

	/**
	 * Gives the device this network (null: none), as the system tells the app: sticky, so services that
	 * listen again later read it too; returns the one it had.
	 */
	public NetworkInfo setNetwork(NetworkInfo network)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo had = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		step();
		return had;
	}

	/** What the stand-in keeps of the app's calls (a private field of DataServerStub, e.g. pushTokens, logMessages). */
	@SuppressWarnings("unchecked")
	public <T> T serverKept(String field)
	{
		try {
			Field f = DataServerStub.class.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(server);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/* ------------------------------------------------------------ what the user sees and does */

	/** The list (or grid) the activity shows. */
	public static AdapterView<?> list(Activity activity)
	{
		for (View v : views(activity.getWindow().getDecorView())) {
			if (v instanceof AdapterView && v.isShown())
				return (AdapterView<?>) v;
		}
		throw new AssertionError("no list on " + activity);
	}

	/**
	 * Taps the row at this position of the activity's list as a finger does: scrolled into view when
	 * it is not wholly shown, then a touch down and up at its middle, handed to the window of the
	 * activity on top (the GNB when the screen is a tab), which passes it down as Android does.
	 * Where the next row overlaps it (a card sorter's cards), the touch is at the middle of the
	 * part left of that row's edge, as a list gives a touch to the last child that holds it.
	 */
	public void tapRow(Activity activity, int position)
	{
		AdapterView<?> list = list(activity);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null || row.getBottom() > list.getHeight()) {
			list.setSelection(position);
			step();
			row = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		Activity top = activity;
		while (top.getParent() != null)
			top = top.getParent();
		View next = list.getChildAt(list.indexOfChild(row) + 1);
		int right = next != null && next.getLeft() > row.getLeft() && next.getLeft() < row.getRight() ? next.getLeft() : row.getRight();
		int[] at = new int[2];
		row.getLocationInWindow(at);
		float x = at[0] + (right - row.getLeft()) / 2f, y = at[1] + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		top.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		runFor(50);
		top.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The list clicks the row once its pressed state has shown; a carousel scrolls the item to its middle.
		runFor(ViewConfiguration.getLongPressTimeout());
		step();
	}

	/**
	 * Runs the main looper for at least this many milliseconds as a device does, where time passes
	 * while it works: each task takes a millisecond, so a scroll that posts its next step at once (a
	 * Gallery's fling) comes to its end.
	 */
	private static void runFor(long ms)
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		for (Duration next = main.getNextScheduledTaskTime(); !next.isZero()
				&& next.toMillis() <= Math.max(end, SystemClock.uptimeMillis()); next = main.getNextScheduledTaskTime()) {
			if (next.toMillis() <= SystemClock.uptimeMillis())
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			main.runOneTask();
		}
		if (SystemClock.uptimeMillis() < end)
			ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
	}

	/** Opens the list's row at this position and waits for its form with data. */
	public BaseActivity openForm(Activity list, int position)
	{
		tapRow(list, position);
		await("the form", () -> current() instanceof FormActivity && hasData(current()));
		return current();
	}

	/** Presses Back on this screen, answering No when a form asks whether to keep its changes. */
	public void back(Activity activity)
	{
		activity.onBackPressed();
		step();
		if (alert() != null)
			answer(DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * Long-presses the row at this position of the activity's list and picks the context menu
	 * item with this title, as Android does: the activity (registered for the list's context menu)
	 * fills the menu for that row and is told of the pick.
	 */
	public void pickRowMenu(Activity activity, int position, String... titles)
	{
		AdapterView<?> list = list(activity);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position)));
		MenuItem item = find(menu, titles);
		if (item == null)
			fail("no context menu item " + Arrays.toString(titles) + " on row " + position + " of " + activity + "; has " + titles(menu));
		activity.onContextItemSelected(item);
		step();
	}

	/** The alert dialog the user sees now (not a progress dialog), or null. */
	public static AlertDialog alert()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				return (AlertDialog) d;
		}
		return null;
	}

	public static String message(AlertDialog alert)
	{
		return String.valueOf(shadowOf(alert).getMessage());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the alert dialog shown now. */
	public void answer(int which)
	{
		AlertDialog alert = alert();
		if (alert == null)
			fail("no dialog to answer on " + current());
		alert.getButton(which).performClick();
		step();
	}

	/** The options menu as the menu key shows it. */
	public Menu menu(Activity activity)
	{
		RoboMenu menu = menus.get(activity);
		if (menu == null) {
			menu = new RoboMenu(activity);
			menus.put(activity, menu);
			activity.onCreateOptionsMenu(menu);
		}
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks the options menu item with one of these titles. */
	public void pickMenu(Activity activity, String... titles)
	{
		Menu menu = menu(activity);
		MenuItem item = find(menu, titles);
		if (item == null)
			fail("no menu item " + Arrays.toString(titles) + " on " + activity + "; has " + titles(menu));
		activity.onOptionsItemSelected(item);
		step();
	}

	private static MenuItem find(Menu menu, String... titles)
	{
		for (int i = 0; i < menu.size(); i++) {
			for (String title : titles) {
				if (title.contentEquals(menu.getItem(i).getTitle()))
					return menu.getItem(i);
			}
		}
		return null;
	}

	public static List<String> titles(Menu menu)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}

	/** The texts of the TextViews (buttons and fields too) the user can see in this window. */
	public static List<String> visibleTexts(Activity activity)
	{
		List<String> texts = new ArrayList<String>();
		for (View v : views(activity.getWindow().getDecorView())) {
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
				texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	/** The tab with this name (of the GNB, or of a screen's views). */
	public static View tab(Activity activity, String name)
	{
		for (View bar : views(activity.getWindow().getDecorView())) {
			if (!(bar instanceof TabWidget))
				continue;
			for (View v : views(bar)) {
				if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
					while (v.getParent() != bar)
						v = (View) v.getParent();
					return v;
				}
			}
		}
		throw new AssertionError("no tab " + name + " on " + activity);
	}

	/** A view and all its descendants, depth first. */
	public static List<View> views(View root)
	{
		List<View> all = new ArrayList<View>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) all.get(i);
				for (int c = 0; c < group.getChildCount(); c++)
					all.add(i + 1 + c, group.getChildAt(c));
			}
		}
		return all;
	}

	/**
	 * Robolectric keeps static state between the tests of a class; the app keeps its state in
	 * singletons. Each is dropped here as a new process would start without it: static caches are
	 * emptied and other static fields go back to null, false or 0.
	 */
	private static void resetApp() throws ReflectiveOperationException
	{
		AppController.disposeThreadPoolExecutor();
		Field open = SQLiteHelper.class.getDeclaredField("instances");
		open.setAccessible(true);
		for (Object db : ((Map<?, ?>) open.get(null)).keySet().toArray())
			SQLiteHelper.releaseInstance((String) db);
		for (Class<?> c : SINGLETONS) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m))
					continue;
				f.setAccessible(true);
				Object value = f.get(null);
				boolean javaType = value != null && value.getClass().getName().startsWith("java.");
				if (javaType && value instanceof Map)
					((Map<?, ?>) value).clear();
				else if (javaType && value instanceof Collection)
					((Collection<?>) value).clear();
				else if (Modifier.isFinal(m))
					continue;
				else if (f.getType() == boolean.class)
					f.setBoolean(null, false);
				else if (!f.getType().isPrimitive())
					f.set(null, null);
			}
		}
	}
}
