/*
 * Exposes an activity's form view and finds one of its form controls by id.
 */
package com.torbera.JavaOne.ui.activity;

import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.views.IFormView;

public interface IFormActivity {

	public AbstractFormElement getFormControlByID(int controlID);
	public IFormView getFormView();
}
