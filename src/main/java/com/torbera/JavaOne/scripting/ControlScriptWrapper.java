/*
 * Exposes one form control to Lua scripts through Kahlua annotations, converting values between
 * Lua and Java types. Getters read the control directly on the calling thread. Most setters wrap
 * the change in a Runnable passed to scriptEngine.runUiOperation together with the owning view.
 * registerThisControl and deregisterThisControl bind or clear the global "thiscontrol" in the Lua
 * environment. Checkbox values map to booleans against "1" and "0". Date values map to seconds
 * against tick strings. Tables arrive as maps, and list row positions from Lua start at 1.
 */
package com.torbera.JavaOne.scripting;

import android.view.View;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.controls.ListBuilderControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.util.mpTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.integration.expose.ReturnValues;
import se.krka.kahlua.vm.LuaState;

/**
 * Wraps a specific control, translating between java and lua types.
 * 
 * This class also uses array index 1 as the list start index as that's in line 
 * with a "normal" lua programmer's expectations.
 *
 */
@LuaClass
public class ControlScriptWrapper
{
	/**
	 * The constructor guarantees that control and view are non-null; scriptEngine is not checked.
	 */
	private IFormElement control;
	private BaseView view;
	private IScriptEngine scriptEngine;
	
	/**
	 * Registers a specific control so the scripting engine can target it.
	 * 
	 * @param control
	 */
	public static void registerThisControl(LuaState state, IFormElement control, BaseView view, IScriptEngine scriptEngine)
	{
		// With a null control nothing is set, so any earlier "thiscontrol" binding stays.
		if (control != null)
			state.getEnvironment().rawset("thiscontrol", new ControlScriptWrapper(control, view, scriptEngine));
	}
	
	/**
	 * De-registers the currently registered control so it won't be targeted by the scripting engine.
	 */
	public static void deregisterThisControl(LuaState state)
	{
		// Setting the global to null makes thiscontrol evaluate to nil in scripts.
		state.getEnvironment().rawset("thiscontrol", null);
	}
	
	public ControlScriptWrapper(IFormElement control, BaseView view, IScriptEngine scriptEngine)
	{
		if (control == null)
			throw new IllegalArgumentException("control given to constructor must not be null");
		if (view == null)
			throw new IllegalArgumentException("view given to contstructor must not be null");
		
		this.control = control;
		this.view = view;
		this.scriptEngine = scriptEngine;
	}
	
	@LuaMethod
	public boolean isVisible()
	{
		// Only VISIBLE counts as visible; INVISIBLE and GONE both give false.
		return control.getVisibility() == View.VISIBLE;
	}
	
	@LuaMethod
	public void setVisible(final boolean visible)
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				// Hiding uses GONE, so the control takes no layout space. setVisible keeps the
				// control's own flag in step with the view visibility.
				control.setVisibility(visible ? View.VISIBLE : View.GONE);
				control.setVisible(visible);
			}
		}, view);
	}
	
	@LuaMethod
	public boolean isEditable()
	{
		return control.isEditable();
	}
	
	@LuaMethod
	public void setEditable(final boolean editable)
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setEditable(editable);
			}
		}, view);
	}
	
	@LuaMethod
	public boolean isRequired()
	{
		return control.isRequired();
	}
	
	@LuaMethod
	public void setRequired(final boolean required)
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setRequired(required);
			}
		}, view);
	}
	
	@LuaMethod
	public String getName()
	{
		return control.getControlName();
	}
	
	@LuaMethod
	public String getLabel()
	{
		return control.getLabel();
	}
	
	@LuaMethod
	public void setLabel(final String label)
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setLabel(label);
			}
		}, view);
	}
	
	@LuaMethod
	public void getValue(ReturnValues returnvals)
	{
		
		Object o;
		Enums.EControlType type = control.getControlConfig().getType();
		if (type == Enums.EControlType.CHECKBOX_FIELD_LEFT || type == Enums.EControlType.CHECKBOX_FIELD_RIGHT)
		{
			// Only "1" is true; any other value, including null, is false.
			o = new Boolean("1".equals(control.getValue()));
		}
		else if (type == Enums.EControlType.DATE_FIELD)
		{
			// Ticks become milliseconds, and integer division by 1000 happens before the Double is
			// made, so 1500 ms yields 1.0 second. An empty or null value makes parseLong throw.
			o = new Double(mpTime.convertTicksToMilliseconds(Long.parseLong(control.getValue())) / 1000);
		}
		else
		{
			o = control.getValue();
		}
		
		// Handle lua set value to nil
		returnvals.push(o != null ? o : "");
		
		// Lua receives two results, the value and the display string, so a script can write "local
		// v, d = c:getValue()". Each is returned as "" when null.
		String displayVal = control.getDisplayValue();
		returnvals.push(displayVal != null ? displayVal : "");
	}
	
	@LuaMethod
	public void setValue(final Object value)
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				// The control type is read when the UI operation runs, not when the script calls.
				Enums.EControlType type = control.getControlConfig().getType();
				if (type == Enums.EControlType.CHECKBOX_FIELD_LEFT || type == Enums.EControlType.CHECKBOX_FIELD_RIGHT)
				{
					// A non-Boolean value throws ClassCastException inside the UI operation; a
					// null value stores "0".
					Boolean bval = (Boolean) value;
					control.setValue(Boolean.TRUE.equals(bval) ? "1" : "0");
				}
				else if (type == Enums.EControlType.DATE_FIELD)
				{
					Double dval = (Double) value;
					// Seconds are truncated by longValue before conversion, so 2.7 becomes 2000 ms
					// worth of ticks.
					long ticks = mpTime.convertMillisecondsToTicks(dval.longValue() * 1000);
					control.setValue(Long.toString(ticks));
				}
				else
				{
					// A Lua nil is stored as "".
					control.setValue(value != null ? value.toString() : "");
				}
			}
		}, view);
	}
	
	@LuaMethod
	public String getDisplayValue()
	{
		return control.getDisplayValue();
	}
	
	@LuaMethod
	public void setFocus()
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setFocus();
			}
		}, view);
	}	
	
	@LuaMethod
	public boolean hasFocus()
	{
		return control.isFocused();
	}
	
	@LuaMethod
	public boolean isExpanded()
	{
		return control.isExpanded();
	}

	@LuaMethod
	public void setExpanded(final boolean expanded)
	{
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setExpanded(expanded);
			}
		}, view);
	}
	
	@LuaMethod
	public String getStyleName()
	{
		StyleConfig styleConfig = control.getStyleConfig();
		return styleConfig != null ? styleConfig.getStyleName() : "";
	}
	
	@LuaMethod
	public void setStyle(String stylename)
	{
		// A null or empty name is ignored and leaves the style unchanged. The style lookup runs on
		// the calling thread, and only the assignment is deferred. The three other style setters
		// below follow the same rule.
		if (stylename != null && stylename.length() > 0)
		{
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			scriptEngine.runUiOperation(new Runnable(){
				public void run(){
					control.setStyleConfig(config);
				}
			}, view);
		}
	}
	
	@LuaMethod
	public String getLabelStyleName()
	{
		StyleConfig styleConfig = control.getLabelStyleConfig();
		return styleConfig != null ? styleConfig.getStyleName() : "";
	}
	
	@LuaMethod
	public void setLabelStyle(String stylename)
	{
		if (stylename != null && stylename.length() > 0)
		{
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			scriptEngine.runUiOperation(new Runnable(){
				public void run(){
					control.setLabelStyleConfig(config);
				}
			}, view);
		}
	}
	
	@LuaMethod
	public String getRolloverStyleName()
	{
		StyleConfig styleConfig = control.getRollOverStyleConfig();
		return styleConfig != null ? styleConfig.getStyleName() : "";
	}
	
	@LuaMethod
	public void setRolloverStyle(String stylename)
	{
		if (stylename != null && stylename.length() > 0)
		{
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			scriptEngine.runUiOperation(new Runnable(){
				public void run(){
					control.setRolloverStyleConfig(config);
				}
			}, view);
		}
	}
	
	@LuaMethod
	public String getRolloverLabelStyleName()
	{
		StyleConfig styleConfig = control.getLabelRollOverStyleConfig();
		return styleConfig != null ? styleConfig.getStyleName() : "";
	}
	
	@LuaMethod
	public void setRolloverLabelStyle(String stylename)
	{
		if (stylename != null && stylename.length() > 0)
		{
			final StyleConfig config = DBConfig.getInstance().getStyleConfig(stylename);
			scriptEngine.runUiOperation(new Runnable(){
				public void run(){
					control.setLabelRolloverStyleConfig(config);
				}
			}, view);
		}
	}
	
	@LuaMethod
	public HashMap<String, Integer> getFramePadding()
	{
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		// The array is read in the order left, top, right, bottom and must have at least four
		// entries.
		int [] paddings = control.getFramePadding();
		result.put("left", paddings[0]);
		result.put("top", paddings[1]);
		result.put("right", paddings[2]);
		result.put("bottom", paddings[3]);
		return result;
	}
	
	@LuaMethod
	public void setFramePadding(Map<String, Double> padding)
	{
		// Keys missing from the table give 0 for that side.
		final int [] paddingArray = new int [4];
		paddingArray[0] = getValueFromLuaTable(padding, "left");
		paddingArray[1] = getValueFromLuaTable(padding, "top");
		paddingArray[2] = getValueFromLuaTable(padding, "right");
		paddingArray[3] = getValueFromLuaTable(padding, "bottom");
		
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setFramePadding(paddingArray);
			}
		}, view);
	}

	/**
	 * Tries the string key first, then a Double parsed from the key, for tables keyed by numbers.
	 * A word key such as "left" makes new Double throw, which is caught and gives 0. Values are
	 * truncated, so {left=5.9} gives 5.
	 */
	private int getValueFromLuaTable(Map<String, Double> table, String key) {
		// Normalize string and double keys to integers
		try {
			return table.containsKey(key) ? table.get(key).intValue() :
				table.containsKey(new Double(key)) ? table.get(new Double(key)).intValue() : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Single-number form that applies the same padding to all four sides.
	 */
	@LuaMethod
	public void setFramePadding(int padding)
	{
		final int [] paddingArray = new int [4];
		paddingArray[0] = padding;
		paddingArray[1] = padding;
		paddingArray[2] = padding;
		paddingArray[3] = padding;
		
		scriptEngine.runUiOperation(new Runnable(){
			public void run(){
				control.setFramePadding(paddingArray);
			}
		}, view);
	}
	
	@LuaMethod
	public HashMap<String, Integer> getSize()
	{
		return control.getSize();
	}
	
	@LuaMethod
	public void setSize(Map<String, Double> sizeinfo)
	{
		int width = getValueFromLuaTable(sizeinfo, "width");
		int widthMode = getValueFromLuaTable(sizeinfo, "widthmode");
		int height = getValueFromLuaTable(sizeinfo, "height");
		int heightMode = getValueFromLuaTable(sizeinfo, "heightmode");

		// A mode of 2 sends the size negated; any other mode sends it unchanged. For example,
		// width 50 with widthmode 2 becomes -50.
		final int finalWidth = widthMode != 2 ? width : width * -1;
		final int finalHeight = heightMode != 2 ? height : height * -1;
		scriptEngine.runUiOperation(new Runnable(){
			public void run()
			{
				control.setSize(finalWidth, finalHeight);
			}
		}, view);
	}
	
	@LuaMethod
	public HashMap<String, ControlScriptWrapper> getChildControls()
	{
		// Keyed by control name, so among children with the same name the last one wins. Each
		// child is wrapped with this wrapper's view and engine.
		HashMap<String, ControlScriptWrapper> controls = new HashMap<String, ControlScriptWrapper>();
		ArrayList<IFormElement> childControls = control.getChildControls();
		if (childControls != null && childControls.size() > 0)
		{
			for (IFormElement currentControl : childControls)
			{
				controls.put(currentControl.getControlName(), new ControlScriptWrapper(currentControl, view, scriptEngine));
			}
		}
		return controls;
	}
	
	@LuaMethod
	public String getTargetScreenName()
	{
		return control.getTargetScreenName();
	}
	
	@LuaMethod
	public void setTargetScreen(final String screenName)
	{
		scriptEngine.runUiOperation(new Runnable(){
            public void run()
            {
                control.setTargetScreen(screenName);
            }
        }, view);
	}
	
	@LuaMethod
	public String getTargetViewName()
	{
		return control.getTargetViewName();
	}
	
	@LuaMethod
	public void setTargetView(final String viewName)
	{
		scriptEngine.runUiOperation(new Runnable(){
            public void run()
            {
                control.setTargetView(viewName);
            }
        }, view);
	}
	
	@LuaMethod
	public Enums.EMenuCommand getAction()
	{
		return control.getAction();
	}
	
	@LuaMethod
	public void setAction(final Enums.EMenuCommand action)
	{
		scriptEngine.runUiOperation(new Runnable(){
            public void run()
            {
                control.setAction(action);
            }
        }, view);
	}
	
	@LuaMethod
	public Enums.ETransitionStyle getTransition()
	{
		return control.getTransition();
	}
	
	@LuaMethod
	public void setTransition(final Enums.ETransitionStyle transition)
	{
		// Applied directly on the calling thread rather than through runUiOperation.
		control.setTransition(transition);
	}
	
	@LuaMethod
	public void addRow()
	{
		// Controls that are not a ListBuilderControl ignore this call.
		if (control instanceof ListBuilderControl)
		{
			scriptEngine.runUiOperation(new Runnable(){
	            public void run()
	            {
	            	((ListBuilderControl)control).addNewRow();
	            }
	        }, view);
		}
	}
	
	@LuaMethod
	public void deleteRow(final int index)
	{
		if (control instanceof ListBuilderControl)
		{
			// Lua passes a 1-based index; deleteRow(1) removes row 0.
			scriptEngine.runUiOperation(new Runnable(){
	            public void run()
	            {
	            	((ListBuilderControl)control).deleteRowAt(index - 1);
	            }
	        }, view);
		}
	}
	
	@LuaMethod
	public int getRowCount()
	{
		// Gives 0 for any control that is not a ListBuilderControl.
		int count = 0; 
		if (control instanceof ListBuilderControl)
		{
			count = ((ListBuilderControl)control).getRowCount();
		}
		return count;
	}
	
	@LuaMethod
	public int getRowIndex()
	{
		// Returned as the control reports it, with no 1-based adjustment.
		return control.getRowIndex();
	}
	
	@Override
	public String toString()
	{
		// Printing the wrapper from Lua shows the control's name.
		return this.getName();
	}
}
