package com.torbera.JavaOne.ui.views;

import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login form against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginViewTest
{
	private AppDriver driver;

	@Before
	public void start() throws Exception
	{
		driver = new AppDriver();
	}

	@After
	public void stop()
	{
		driver.stop();
	}

	@Test
	public void refusedLoginShowsTheErrorAndAcceptedOneStartsThePostLoginSteps()
	{
		final LoginActivity login = driver.launch();

		driver.signIn(login, AppDriver.USER, "wrong password");
		driver.await("the login error", () -> AppDriver.visibleTexts(login).contains("Invalid user ID or password."));
		assertTrue(!User.Current().isAuthenticated());

		// The form can be used again; this time the server accepts, and the post-login steps
		// (processResponse from PROCESS_REDIRECT) end in the configuration download.
		driver.signIn(login, AppDriver.USER, AppDriver.PASSWORD);
		driver.await("the configuration download", () -> {
			for (Object a : driver.activities)
			{
				if (a instanceof SplashActivity)
					return true;
			}
			return false;
		});
		assertTrue(User.Current().isAuthenticated());
	}
}
