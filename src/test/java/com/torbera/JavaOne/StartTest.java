package com.torbera.JavaOne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.GNBActivity;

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
 * visible texts are printed. The startup screen is the dashboard: the GNB (app property
 * 133) holding the configured startup screen.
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
		// The GNB hosts the startup screen: its window holds what the user sees.
		GNBActivity gnb = ScreenFlowManager.getInstance().getGNBActivity();
		assertNotNull(gnb);
		assertSame(screen, gnb.getLocalActivityManager().getCurrentActivity());
		List<String> texts = AppDriver.visibleTexts(gnb);
		System.out.println("Startup screen: " + screen.getRootBaseView().getTitleText()
				+ " (screen " + screen.getScreenConfig().getID() + ", " + screen.getClass().getSimpleName()
				+ ", server " + "http://127.0.0.1:" + driver.server.getPort() + "/)");
		for (String text : texts)
			System.out.println("  " + text);
		assertTrue(texts.toString(), texts.toString().contains("Acme Tools"));
	}
}
