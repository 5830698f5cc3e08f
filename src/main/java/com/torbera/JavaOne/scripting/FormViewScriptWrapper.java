package com.torbera.JavaOne.scripting;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.controls.ConfiguredFormElement;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.IFormView;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.ui.views.ListGridView;

import java.util.ArrayList;
import java.util.HashMap;

import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.LuaState;

/*******************************************************************
 * This class defines a wrapper around a view so its features
 * can be accessed from within a Lua script
 ********************************************************************/
@LuaClass
public class FormViewScriptWrapper {
	
	/**
	 * Global name scripts use to reach the current view.
	 */
	private static final String thisView = "thisview";
	
	/*******************************************************************
	 * Method to create a script view and set the "thisview" variable
	 * to it within the LuaState object
	 * 
	 * @param state     the lua state to set the variable into
	 * @param view      the view to wrap within the script object
	 * @param engine    the engine
	 *********************************************************************/		
	public static void registerThisView(LuaState state, BaseView view, IScriptEngine engine) {
		// With a null view nothing is set, so an earlier thisview stays visible until
		// deregisterThisView runs.
		if (view != null) {	
			//Create a new instance of the wrapper around the view
			state.getEnvironment().rawset(thisView, new FormViewScriptWrapper(view, engine));
		}
	}
	
	/*******************************************************************
	 * Method to clear out the thisview variable from the state
	 * 
	 * @param state  the lua state to clear the values from
	 *********************************************************************/		
	public static void deregisterThisView(LuaState state) {
		// Null is Lua nil, so scripts see thisview as undefined afterwards.
		state.getEnvironment().rawset(thisView, null);
	}
	
	
	
	private BaseView view;
	private IScriptEngine scriptEngine;
	
	/*******************************************************************
	 * Constructor
	 * 
	 * @param view The View to be wrapped and accessed programatically
	 * from within scripts (must not be null)
	 ********************************************************************/	
	public FormViewScriptWrapper(BaseView view, IScriptEngine scriptEngine) {
		// Rejected here because every accessor below dereferences view.
		if (view == null) {
			throw new IllegalArgumentException("view given to constructor must not be null");
		}
		
		this.view = view;
		this.scriptEngine = scriptEngine;
	}


	/*******************************************************************
	 * This method is intended to return a list of controls (wrapped)
	 * that exist on a list view.... The key should be the row number 
	 * in the list... 
	 * A key value of 1 would correspond to the controls in the first
	 * row of the list.
	 * 
	 * @return a map of keyed data controls
	 *********************************************************************/
	@LuaMethod
	public HashMap<Double, HashMap<String, ControlScriptWrapper>> getAllRowControls() {
		// Keys are Double because Lua numbers are doubles, and rows are 1-based as in Lua: the
		// third row (ii = 2) is key 3.0.
		HashMap<Double, HashMap<String, ControlScriptWrapper>> result = new HashMap<Double, HashMap<String, ControlScriptWrapper>>();
		
		//First check if the view we're wrapping is a List builder view
		if (view instanceof ListBuilderView) {
			//Cast the view to a list builder view so we can get the controls from the rows
			ArrayList<ArrayList<ConfiguredFormElement>> ourList = ((ListBuilderView)view).getAllRowControls(); 
			if (ourList != null && ourList.size() > 0) {

				//Iterate over all the views that we have found
				for (int ii = 0; ii < ourList.size(); ii++) {
					ArrayList<ConfiguredFormElement> currRow = ourList.get(ii);
					
					//If there is no entry in the results for this row, create it
					if (!result.containsKey((double)(ii+1))) {
						// Each row gets a map even when it has no controls, so every key from 1 to
						// the row count is present.
						result.put((double)(ii+1), new HashMap<String, ControlScriptWrapper>());
					}

					//Iterate over the items in the row and add them to the results
					for (ConfiguredFormElement element : currRow) {
						HashMap<String, ControlScriptWrapper> rowResults = result.get((double)(ii+1));
						// Two controls with the same name in one row: the later one replaces the
						// earlier.
						rowResults.put(element.getControlName(), (new ControlScriptWrapper(element, view, scriptEngine)));
					}
				}
			}
		}
		
		return result;
	}
	
	
	
	/*******************************************************************
	 * This method is intended to return a list of the the controls (wrapped)
	 * that exist on a form view (not a list view)...
	 * 
	 * @return a map of keyed data controls
	 *********************************************************************/
	@LuaMethod
	public HashMap<String, ControlScriptWrapper> getAllControls() {
		HashMap<String, ControlScriptWrapper> result = new HashMap<String, ControlScriptWrapper>();

		//First check if the view we're wrapping is a form view
		if (view instanceof IFormView) {
			//Cast the view to a form view so we can get its controls
			ArrayList<IFormElement> ourList = ((IFormView)view).getCurrentDataView().getAllFormControls(); 
			// Only controls of the current data view are included; non-form views get an empty
			// map.
			if (ourList != null && ourList.size() > 0) {
				
				//Create a script control wrapper for each of the controls in the view
				for (IFormElement elem : ourList) {
					// Duplicate control names: the last one wins.
					result.put(elem.getControlName(), (new ControlScriptWrapper(elem, view, scriptEngine))); 
				}
			}
		}
		
		return result;		
	}
	
	/*******************************************************************
	 * This method is intended to return a list of the control with a 
	 * specific name (wrapped), that exist on a list view.... The key 
	 * should be the row number in the list... 
	 * A key value of 1 would correspond to the control in the first
	 * row of the list.
	 * 
	 * @param controlName The name of the control for which we want values
	 * 
	 * @return a map of keyed data controls
	 *********************************************************************/
	@LuaMethod
	public HashMap<Double, ControlScriptWrapper> getRowControls(String controlName) {
		HashMap<Double, ControlScriptWrapper> result = new HashMap<Double, ControlScriptWrapper>();

		//First check if the view we're wrapping is a List builder view
		if (view instanceof ListBuilderView) {
			//Cast the view to a list builder view so we can get the controls from the rows
			ArrayList<ArrayList<ConfiguredFormElement>> ourList = ((ListBuilderView)view).getAllRowControls(); 
			if (ourList != null && ourList.size() > 0) {
				//Iterate over all the views that we have found
				for (int ii = 0; ii < ourList.size(); ii++) {
					ArrayList<ConfiguredFormElement> currRow = ourList.get(ii);
					
					//Iterate over the items in the row and add them to the results
					for (ConfiguredFormElement element : currRow) {
						// Rows without a match get no key, so the result can have gaps; with two
						// matches in a row the later wins.
						if (element.getControlName().equals(controlName)) {
							result.put((double)(ii+1), (new ControlScriptWrapper(element, view, scriptEngine))); 
						}
					}
				}
			}
		}
		
		return result;			
	}
	
	
	/*******************************************************************
	 * This method is intended to return the control with a 
	 * specific name (wrapped), that exists on a form view...
	 * 
	 * @param controlName the name of the control that we are looking for
	 * 
	 * @return the wrapped control or null if not found
	 *********************************************************************/
	@LuaMethod
	public ControlScriptWrapper getControl(String controlName) {
		//First check if the view we're wrapping is a form view
		if (view instanceof IFormView) {
			//Cast the view to a form view so we can get its controls
			ArrayList<IFormElement> ourList = ((IFormView)view).getCurrentDataView().getAllFormControls(); 
				
			// The first match is returned here, whereas getAllControls keeps the last one with a
			// given name.
			for (IFormElement element : ourList) {
				//If we've found the control we're looking for, then wrap and return it
				if (element.getControlName().equals(controlName)) {
					return new ControlScriptWrapper(element, view, scriptEngine); 
				}
			}
		}
		
		// Always null for views that are not form views.
		return null;
	}
	
	
	/*******************************************************************
	 * This method is intended to return the title text of a form view
	 * 
	 * @return the title text of the view
	 *********************************************************************/	
	@LuaMethod
	public String getTitle() {
		// Getters read the view on the calling thread; setters below go through runUiOperation.
		return view.getTitleText();
	}
	
	/*******************************************************************
	 * This method is intended to set the title text of a form view
	 * 
	 * @param title  the new title text of the view
	 *********************************************************************/		
	@LuaMethod
	public void setTitle(final String title) {
		// The change is handed to the engine's UI handling; whether it has run when this returns
		// depends on the engine.
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
				view.setTitleText(title);	
			}
		}, view);
	}
	
	/*******************************************************************
	 * This method is intended to return the status text of a form view
	 * 
	 * @return the status text of the view
	 *********************************************************************/	
	@LuaMethod
	public String getStatus() {
		return view.getStatusText();
	}
	
	/*******************************************************************
	 * This method is intended to set the status text of a form view
	 * 
	 * @param status  the new status text of the view
	 *********************************************************************/		
	@LuaMethod
	public void setStatus(final String status) {
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
				view.setStatusText(status);	
			}
		}, view);		
	}
	
	/*******************************************************************
	 * This method is intended to clear the status text.. setting it 
	 * to a blank string
	 * 
	 *********************************************************************/		
	@LuaMethod
	public void clearStatus() {
		// Sets an empty string, not null.
		setStatus("");
	}	
		
	
	/*******************************************************************
	 * This method is intended to return the status style name
	 * 
	 * @return the name of the status style currently applied
	 *********************************************************************/	
	@LuaMethod
	public String getStatusStyleName() {
		// An empty string, not nil, is returned when no style is applied.
		String result = "";
		StyleConfig current = view.getStatusStyle();
		if (current != null) {
			result = current.getStyleName();
		}
		
		return result;
	}
	
	/*******************************************************************
	 * This method is intended to set the status style by name
	 * 
	 * @param stylename  the name of the style to apply (must exist)
	 *********************************************************************/		
	@LuaMethod
	public void setStatusStyle(final String stylename) {
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
				// The style is looked up when the operation runs, not when the script calls this
				// method.
				StyleConfig style = DBConfig.getInstance().getStyleConfig(stylename);
				view.setStatusStyle(style);	
			}
		}, view);		
	}	
	
	
	/*******************************************************************
	 * This method is intended to return the title style name
	 * 
	 * @return the name of the title style currently applied
	 *********************************************************************/	
	@LuaMethod
	public String getTitleStyleName() {
		String result = "";
		StyleConfig current = view.getTitleStyle();
		if (current != null) {
			result = current.getStyleName();
		}
		
		return result;
	}
	
	/*******************************************************************
	 * This method is intended to set the title style by name
	 * 
	 * @param stylename  the name of the style to apply (must exist)
	 *********************************************************************/		
	@LuaMethod
	public void setTitleStyle(final String stylename) {
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
				StyleConfig style = DBConfig.getInstance().getStyleConfig(stylename);
				view.setTitleStyle(style);	
			}
		}, view);		
	}		
	
	/*******************************************************************
	 * This method is intended to return the screen style name
	 * 
	 * @return the name of the screen style currently applied
	 *********************************************************************/	
	@LuaMethod
	public String getScreenStyleName() {
		String result = "";
		StyleConfig current = view.getScreenStyle();
		if (current != null) {
			result = current.getStyleName();
		}
		
		return result;
	}
	
	/*******************************************************************
	 * This method is intended to set the screen style by name
	 * 
	 * @param stylename  the name of the style to apply (must exist)
	 *********************************************************************/		
	@LuaMethod
	public void setScreenStyle(final String stylename) {
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
				StyleConfig style = DBConfig.getInstance().getStyleConfig(stylename);
				view.setScreenStyle(style);	
			}
		}, view);		
	}	
	
	
	/*******************************************************************
	 * This method is intended return the type view that is being wrapped
	 * 
	 * @return the type of the current view, simplified down to 1 of 3 
	 * possible types...
	 * 
	 * NONE = unknown type
	 * FORM = any type of view that is not a list or chart
	 * LIST - any type of list screen
	 *********************************************************************/	
	@LuaMethod
	public Enums.EScreenType getViewType() {
		// Collapses every screen type to FORM, LIST or NONE; any type not listed, NONE included,
		// maps to NONE.
		Enums.EScreenType result = Enums.EScreenType.NONE;
		Enums.EScreenType type = view.getScreenType();
		
		//Determine the value we want to return to the user
		switch (type) {
			case ADD:
			case FORM:
			case FIND:
			case GLOBAL_SEARCH_RESULT:
			case CALENDAR:
			case COMPARISON:
			case CUSTOM:
			case DASHBOARD:
				result = Enums.EScreenType.FORM;
				break;
			case LIST:
			case REPORT:
			case UPLOAD_STATUS:
			case QUERY:
				result = Enums.EScreenType.LIST;
				break;
			default:
				result = Enums.EScreenType.NONE;
		}
		
		return result;
	}

	// *** ROW OPERATION METHODS (for list type screens) *******************/
	
	/*******************************************************************
	 * Adds a row to the current list (assuming that the view is a list)
	 *********************************************************************/	
	@LuaMethod
	public void addRow() {
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
		
				// Views that are not list builders ignore the call without error.
				if ((view!= null) && (view instanceof ListBuilderView)) {
		            ((ListBuilderView)view).addNewRow();
				}
			}
		}, view);
	}
	
	/*******************************************************************
	 * Deletes a specific row from the current list (assuming that the 
	 * current view is a list)
	 * 
	 * @param rowToDelete The number of the row to delete
	 *********************************************************************/	
	@LuaMethod
	public void deleteRow(final int rowToDelete) {
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
				// Scripts count rows from 1 and the view from 0, so row 1 deletes index 0.
				if ((view!= null) && (view instanceof ListBuilderView)) {
		            ((ListBuilderView)view).deleteRow(rowToDelete - 1);
				}
			}
		}, view);
	}	
	
	/*******************************************************************
	 * Returns the number of rows in a data list builder view
	 * 
	 * @return the number of rows in the data grid
	 *********************************************************************/
	@LuaMethod
	public int getRowCount() {
		// Any view other than a ListGridView reports one row.
		int result = 1;
		if ((view!= null) && (view instanceof ListGridView)) {
            result = ((ListGridView)view).getRowCount();
		}
		return result; 
	}	
	
	/*******************************************************************
	 * Returns the deletable state of a given row on a data grid screen
	 * (assuming that current view is a list)
	 * 
	 * @return true if the row is deletable, false otherwise
	 *********************************************************************/
	@LuaMethod
	public boolean isRowDeletable(int rowToCheck) {
		// Views that are not list builders report false.
		boolean result = false;
		
		if ((view!= null) && (view instanceof ListBuilderView)) {
            // Converts the 1-based script row to the view's 0-based index.
            result = ((ListBuilderView)view).isRowDeletable(rowToCheck - 1);
		}
		
		return result;
	}
	
	
	/*******************************************************************
	 * Sets the deletable property of a given row in a data grid screen
	 * (assuming that current view is a list)
	 * 
	 * @param stateToSet the state to set the deletable flag to for the row
	 * @param rowToSet The row to set the deletable flag to the specified value
	 *********************************************************************/	
	@LuaMethod
	public void setRowDeletable(boolean stateToSet, int rowToSet) {
		// Unlike deleteRow, this runs directly on the calling thread rather than through
		// runUiOperation.
		if ((view!= null) && (view instanceof ListBuilderView)) {
            ((ListBuilderView)view).setRowDeletable(stateToSet, rowToSet - 1);
		}
	}
	
	
	/*******************************************************************
	 * Sets the deletable property for all of the rows on a data grid 
	 * screen to true or false
	 * (assuming that current view is a list)
	 * 
	 * @param allowDelete the value to set all the rows too
	 *********************************************************************/	
	@LuaMethod
	public void setAllRowsDeletable(boolean allowDelete) {
		// Also runs on the calling thread, not through runUiOperation.
		if ((view!= null) && (view instanceof ListBuilderView)) {
            ((ListBuilderView)view).setAllRowsDeletable(allowDelete);
		}
	}
	
	/*******************************************************************
	 * This method is indended return whether the user can add rows to
	 * the current table
	 * 
	 * @return true if the user can add rows to the current view, false otherwise
	 *********************************************************************/	
	@LuaMethod
	public boolean isAddRowAllowed() {
		// Views that are not list builders report true.
		boolean result = true;
		
		if ((view!= null) && (view instanceof ListBuilderView)) {
            result = ((ListBuilderView)view).isAddRowAllowed();
		}
		
		return result;
	}	
	
	
	
	/*******************************************************************
	 * This method is indended set whether the user can add rows to
	 * the current data grid
	 * 
	 * @param allowed whether the user can add rows to the view
	 *********************************************************************/
	@LuaMethod
	public void setAddRowAllowed(final boolean allowed) {
		// Passed to the engine for UI-thread handling, like the other setters.
		this.scriptEngine.runUiOperation(new Runnable(){
			@Override
			public void run () {
		
				if ((view!= null) && (view instanceof ListBuilderView)) {
		            ((ListBuilderView)view).setAddRowAllowed(allowed);
				}
			}
		}, view);		
	}
}
