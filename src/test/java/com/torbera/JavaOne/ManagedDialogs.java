package com.torbera.JavaOne;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * An activity's managed dialogs as Android keeps them: showDialog creates the dialog, its content
 * included, before onPrepareDialog, so that step may reach the dialog's buttons. Robolectric's
 * own ShadowActivity prepares a new dialog before its content exists.
 * Used with {@code @Config(shadows = ManagedDialogs.class)}.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(Real.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
