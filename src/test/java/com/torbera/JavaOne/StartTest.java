package com.torbera.JavaOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The start command (README): the app as its host runs it, from its launcher LoginActivity,
 * signed in as a user the data server stand-in keeps, on to the startup screen, whose title and
 * visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class StartTest
{
	private AppDriver driver;

	@Before
	public void setUp() throws Exception
	{
		driver = new AppDriver();
	}

	@After
	public void tearDown()
	{
		driver.stop();
	}

	@Test
	public void signsInAndShowsTheStartupScreen()
	{
		BaseActivity screen = driver.startUp(AppDriver.USER, AppDriver.PASSWORD);

		assertEquals(DBConfig.getInstance().getStartupScreenID(), screen.getScreenConfig().getID());
		// The GNB, when shown, hosts the startup screen: its window holds what the user sees.
		Activity window = ScreenFlowManager.getInstance().getGNBActivity() != null
				? ScreenFlowManager.getInstance().getGNBActivity() : screen;
		List<String> texts = AppDriver.visibleTexts(window);
		System.out.println("Startup screen: " + screen.getRootBaseView().getTitleText()
				+ " (screen " + screen.getScreenConfig().getID() + ", " + screen.getClass().getSimpleName()
				+ ", server " + "http://127.0.0.1:" + driver.server.getPort() + "/)");
		for (String text : texts)
			System.out.println("  " + text);
		assertTrue("the startup screen shows no text", !texts.isEmpty());
	}
}
