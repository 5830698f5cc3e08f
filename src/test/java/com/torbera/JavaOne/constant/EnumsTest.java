/*
 * Checks that EMenuCommand.isClickTo holds for exactly the ten listed commands. It accepts each
 * listed one, rejects null, and then counts matches over values(); a count equal to the list
 * length shows no other command qualifies.
 */
package com.torbera.JavaOne.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torbera.JavaOne.constant.Enums.EMenuCommand;

public class EnumsTest
{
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
		// Any extra click-to command would raise the count above 10.
		assertEquals(clickTos.length, count);
	}
}
