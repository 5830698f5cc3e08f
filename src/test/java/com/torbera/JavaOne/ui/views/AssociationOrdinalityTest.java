/*
 * Checks, under Robolectric, that an association control accepts a set of chosen items only when
 * its size lies within the MinOrdinality and MaxOrdinality of its configuration. The test writes a
 * small configuration through ConfigSchema and builds the form's controls from the view it reads
 * back. It then grows one map of choices past both limits.
 */
package com.torbera.JavaOne.ui.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.config.ConfigSchema;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.MenuController;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AssociationControl;
import com.torbera.JavaOne.ui.controls.FormControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The number of associations chosen must lie between the control's min and max ordinality. */
@RunWith(RobolectricTestRunner.class)
public class AssociationOrdinalityTest
{
	@Test
	public void selectionsOutsideMinAndMaxAreRefused() throws Exception
	{
		ConfigSchema config = new ConfigSchema();
		config.screen(100, 2, 0, 200);
		config.screen(105, 1, 0, 250);
		config.control(351, 250, 1, ConfigSchema.EDIT_FIELD, "TagName");
		config.control(301, 200, 1, ConfigSchema.ASSOCIATION, "Tags", "LaunchScreenID", 105, "LaunchViewID", 250,
				"MinOrdinality", 1, "MaxOrdinality", 2);
		// Every screen and control is written before close, and the view is read through DBConfig
		// only after it.
		config.close();

		// get() returns the activity without running its lifecycle, so fields its creation would
		// fill, such as menuController, are set by hand.
		BaseActivity activity = Robolectric.buildActivity(ConfigSchema.TestActivity.class).get();
		activity.menuController = new MenuController(activity);
		ScreenFlowManager.getInstance().setCurrentActivity(activity);
		ViewConfig view = DBConfig.getInstance().getViewConfig(200);
		FormControl[] built = FormFactory.addControls(view.getControls(), new FormDataView(activity, null, null, view), activity, null, Enums.EPane.FORM);
		// Control 301 is the only control of view 200, so it is the first control built.
		AssociationControl tags = (AssociationControl) built[0];

		HashMap<String, String> chosen = new HashMap<String, String>();
		// With limits 1 and 2, sizes 0 and 3 are refused and sizes 1 and 2 are accepted; only the
		// map's size changes between the calls.
		assertFalse(tags.validateOrdinality(chosen));
		chosen.put("1", "Red");
		assertTrue(tags.validateOrdinality(chosen));
		chosen.put("2", "Blue");
		assertTrue(tags.validateOrdinality(chosen));
		chosen.put("3", "Green");
		assertFalse(tags.validateOrdinality(chosen));
	}
}
