package com.torbera.JavaOne.ui.controls;

import android.view.View;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.constant.Enums;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The contract of every element on a form: controls and regions. Scripts, the form factory, the
 * views and the find screen reach the elements only through it.
 */
public interface IFormElement
{
	/* Config and identity */

	public Control getControlConfig();

	public String getControlName();

	/** @return the id of the region holding this element, 0 for none */
	public int getSectionControlID();

	/** @return the 1-based row of the element in an exploded list row, otherwise 1 */
	public int getRowIndex();

	/** @return the elements inside this one, or null if it holds none */
	public ArrayList<IFormElement> getChildControls();

	/** Copies the state held by a snapshot element onto this one. */
	public void applyState(ConfiguredFormElement currentReference);

	/* Value */

	public String getValue();

	public void setValue(String value);

	/** @return the value as shown to the user */
	public String getDisplayValue();

	/* Views */

	/** @return the outermost view of the element, the one placed in the form */
	public View getInnerLayout();

	/** @return the view that holds the value */
	public View getInnerControl();

	/** @return the right edge of the inner layout, once laid out */
	public int getInnerLayoutRightBound();

	public int getVisibility();

	public void setVisibility(int visibility);

	public void setVisible(boolean visible);

	public boolean isFocused();

	public void setFocus();

	public boolean isExpanded();

	public void setExpanded(boolean expanded);

	public int[] getFramePadding();

	public void setFramePadding(int[] padding);

	/** @return width, height and their modes (0 unset, 1 percent, 2 unscaled pixels) */
	public HashMap<String, Integer> getSize();

	/** Sizes are signed as in {@link #getSize()}: negative values are unscaled pixels. */
	public void setSize(int width, int height);

	/* State */

	public boolean isEditable();

	public void setEditable(boolean editable);

	public boolean isRequired();

	public void setRequired(boolean required);

	/** Disables the element while the form loads. */
	public void disableForFormLoad();

	/** Re-enables an element disabled by {@link #disableForFormLoad()}. */
	public void enableFromFormLoad();

	/** Stops or resumes pushing values to the list adapter of an exploded row. */
	public void stopUpdateAdapter(boolean stop);

	/* Label and styles */

	public String getLabel();

	public void setLabel(String label);

	public StyleConfig getStyleConfig();

	public void setStyleConfig(StyleConfig style);

	public StyleConfig getRollOverStyleConfig();

	public void setRolloverStyleConfig(StyleConfig style);

	public StyleConfig getLabelStyleConfig();

	public void setLabelStyleConfig(StyleConfig style);

	public StyleConfig getLabelRollOverStyleConfig();

	public void setLabelRolloverStyleConfig(StyleConfig style);

	/* Configured action */

	public Enums.EMenuCommand getAction();

	public void setAction(Enums.EMenuCommand action);

	public Enums.ETransitionStyle getTransition();

	public void setTransition(Enums.ETransitionStyle transition);

	public int getTargetScreenID();

	public String getTargetScreenName();

	/** @param screenName the name of the screen the action opens */
	public void setTargetScreen(String screenName);

	public int getTargetViewID();

	public String getTargetViewName();

	/** @param viewName the name of the view the action opens */
	public void setTargetView(String viewName);
}
