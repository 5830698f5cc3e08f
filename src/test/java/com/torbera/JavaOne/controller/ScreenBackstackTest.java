package com.torbera.JavaOne.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.views.BaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenBackstackTest
{
	/** A screen with a tag and, optionally, a configuration that the test gives it. */
	public static class TestScreen extends BaseActivity
	{
		Screen config;

		@Override
		protected BaseView create(int currentViewID)
		{
			return null;
		}

		@Override
		public Screen getScreenConfig()
		{
			return config;
		}
	}

	/** A configuration read from no database. */
	private static Screen screen(int authScreenID, boolean addToBackStack)
	{
		Screen screen = new Screen(50) {
			@Override
			public void populate()
			{
			}

			@Override
			public boolean isAddToBackStack()
			{
				return addToBackStack;
			}
		};
		screen.setAuthenticationScreenID(authScreenID);
		return screen;
	}

	private static TestScreen screen(String tag, Screen config)
	{
		TestScreen activity = Robolectric.buildActivity(TestScreen.class).get();
		activity.setActivityTag(tag);
		activity.config = config;
		return activity;
	}

	private LoginActivity login;

	@Before
	public void setUp()
	{
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		login = Robolectric.buildActivity(LoginActivity.class).get();
		login.setActivityTag("1");
	}

	@Test
	public void boundDropsTheOldestScreenButKeepsLoginAndATagOnlyOnce()
	{
		ScreenBackstack stack = new ScreenBackstack(3);
		TestScreen a = screen("10,1,0", null);
		TestScreen b = screen("11,1,0", null);
		TestScreen c = screen("12,1,0", null);
		stack.push(login);
		stack.push(a);
		stack.push(b);
		stack.push(a);
		assertEquals(3, stack.getSize());
		assertSame(a, stack.peek());

		// Past the bound the oldest screen other than login goes, and is finished.
		stack.push(c);
		assertEquals(3, stack.getSize());
		assertEquals(-1, stack.contains("11,1,0"));
		assertTrue(b.isFinishing());
		assertEquals(0, stack.contains("1"));

		// A smaller bound trims at once.
		stack.setMaxSize(2);
		assertEquals(2, stack.getSize());
		assertTrue(a.isFinishing());
		assertSame(login, stack.getActivityBefore(c));

		// Screens marked for death or kept off the backstack by their configuration are finished, not kept.
		TestScreen marked = screen("13,1,0", null);
		marked.markForDeath(true);
		TestScreen offStack = screen("14,1,0", screen(0, false));
		stack.push(marked);
		stack.push(offStack);
		assertSame(c, stack.peek());
		assertTrue(marked.isFinishing());
		assertTrue(offStack.isFinishing());
	}

	@Test
	public void pruningFinishesTheRightScreens()
	{
		ScreenBackstack stack = new ScreenBackstack(10);
		TestScreen list = screen("10,1,0", null);
		TestScreen secret = screen("20,1,0", screen(30, true));
		TestScreen detail = screen("21,1,0", screen(30, true));
		TestScreen other = screen("22,1,0", screen(31, true));
		stack.push(login);
		stack.push(list);
		stack.push(secret);
		stack.push(detail);
		stack.push(other);

		// Screens protected by auth screen 30 go; the one protected by 31 stays.
		stack.pruneProtectedScreens(30);
		assertEquals(3, stack.getSize());
		assertTrue(secret.isFinishing() && detail.isFinishing());
		assertFalse(other.isFinishing());

		// Pruning to a tag drops it and all above; only with restart are they finished.
		stack.pruneFromScreenTag("22,1,0", false);
		assertSame(list, stack.peek());
		assertFalse(other.isFinishing());
		stack.push(other);
		stack.pruneFromScreenTag("10,1,0", true);
		assertSame(login, stack.peek());
		assertTrue(list.isFinishing() && other.isFinishing());
		stack.pruneFromScreenTag("99,1,0", true);
		assertEquals(1, stack.getSize());

		// Resetting keeps only the login screen; clearing finishes that too.
		TestScreen next = screen("15,1,0", null);
		stack.push(next);
		stack.resetBackstackToLoginScreen();
		assertEquals(1, stack.getSize());
		assertSame(login, stack.peek());
		assertTrue(next.isFinishing());
		stack.clearAndFinish();
		assertEquals(0, stack.getSize());
		assertTrue(login.isFinishing());
	}
}
