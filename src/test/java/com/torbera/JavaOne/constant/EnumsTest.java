package com.torbera.JavaOne.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.torbera.JavaOne.constant.Enums.EDataBehavior;
import com.torbera.JavaOne.constant.Enums.EEditMode;
import com.torbera.JavaOne.constant.Enums.EEditableType;
import com.torbera.JavaOne.constant.Enums.EFindDataBehavior;
import com.torbera.JavaOne.constant.Enums.EGestureType;
import com.torbera.JavaOne.constant.Enums.EGpsAccuracy;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.constant.Enums.EScreenType;

public class EnumsTest
{
	@Test
	public void convertsTheConfigurationsNumbersAndRejectsUnknownOnes()
	{
		// A code read back from getID() gives the same constant, as int and as a string of digits.
		for (EMenuCommand c : EMenuCommand.values())
		{
			assertEquals(c, EMenuCommand.convert(c.getID()));
		}
		for (EScreenType t : EScreenType.values())
		{
			assertEquals(t, EScreenType.convert(" " + t.getID() + " "));
		}
		// The click-to code 0 of a column is no command; an empty or NULL column reads as 0.
		assertEquals(EMenuCommand.COMMAND_NONE, EMenuCommand.convert(0));
		assertEquals(EGestureType.NONE, EGestureType.convert(null));
		assertEquals(EGpsAccuracy.DISABLE_GPS, EGpsAccuracy.convert(""));

		// Unknown codes and text that is no number throw IllegalArgumentException, which
		// MenuConfig.setCommandID turns into COMMAND_NONE.
		assertRejected(() -> EMenuCommand.convert(-7));
		assertRejected(() -> EScreenType.convert("999"));
		assertRejected(() -> EGestureType.convert("TAP"));

		// Edit modes other than ACTION_ONLY have no constant: they read as null, the ordinary mode.
		assertNull(EEditMode.convert("0"));
		assertEquals(EEditMode.ACTION_ONLY, EEditMode.convert("1"));
		// Editable code 0 (an ordinary editable control) has no constant; other unknown codes throw.
		assertNull(EEditableType.convert("0"));
		assertEquals(EEditableType.REQUIRED, EEditableType.convert("2"));
		assertRejected(() -> EEditableType.convert("3"));

		// FindDataView compares a find screen's data behavior with EFindDataBehavior by position.
		assertEquals(EFindDataBehavior.PREFILL_FROM_PREVIOUS.ordinal(), EDataBehavior.PREFILL.ordinal());
		assertEquals(EFindDataBehavior.USE_PREVIOUS_SEARCH.ordinal(), EDataBehavior.SHARE_VIEW_DATA.ordinal());
	}

	@Test
	public void clickToCommandsAreThoseActingOnADataValue()
	{
		EMenuCommand[] clickTos = { EMenuCommand.COMMAND_DIAL, EMenuCommand.COMMAND_SMS, EMenuCommand.COMMAND_MMS,
				EMenuCommand.COMMAND_EMAIL, EMenuCommand.COMMAND_BROWSE, EMenuCommand.COMMAND_OUT_OF_APP_BROWSE,
				EMenuCommand.COMMAND_MAP, EMenuCommand.COMMAND_MY_LOCATION, EMenuCommand.COMMAND_INVOKE,
				EMenuCommand.COMMAND_PIN };
		for (EMenuCommand c : clickTos)
		{
			assertTrue(c.name(), EMenuCommand.isClickTo(c));
		}
		assertFalse(EMenuCommand.isClickTo(null));
		// Every other command is no click-to.
		int count = 0;
		for (EMenuCommand c : EMenuCommand.values())
		{
			count += EMenuCommand.isClickTo(c) ? 1 : 0;
		}
		assertEquals(clickTos.length, count);
	}

	private static void assertRejected(Runnable conversion)
	{
		try
		{
			conversion.run();
			fail("an unknown value was accepted");
		}
		catch (IllegalArgumentException expected)
		{
			// expected
		}
	}
}
