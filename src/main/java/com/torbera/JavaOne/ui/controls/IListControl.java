package com.torbera.JavaOne.ui.controls;

/**
 * A control that shows a list of choices. FormFactory sets its value either as a choice value or
 * as a choice's display name.
 */
public interface IListControl
{
	/**
	 * Selects the choice matching the given text.
	 * 
	 * @param value
	 * 		the choice value, or its display name when {@code isName} is true
	 * @param isName
	 * 		whether {@code value} is a display name rather than a choice value
	 */
	public void setValue(String value, boolean isName);
}
