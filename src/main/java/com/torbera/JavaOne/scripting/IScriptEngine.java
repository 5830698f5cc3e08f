package com.torbera.JavaOne.scripting;

import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.GlobalScript;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.views.BaseView;

/********************************************************************
 * This interface defines methods that all scripting engines use.
 * This allows for ScriptService objects to work with multiple
 * script engines without regard for the specific implementation.
 *******************************************************************/
public interface IScriptEngine {
	/**
	 * Outcome of the most recent script, held through getStatus and setStatus; each new value
	 * replaces the last.
	 */
	public enum ScriptStatus
	{
		/**
		 * The script ran to completion.
		 */
		Success,
		/**
		 * The script did not complete.
		 */
		Failure,
		/**
		 * Kept apart from Failure so a cancelled save can be told from a script error.
		 */
		SaveCancelled
	}

	/**
	 * This method is intended to run a script eventually causing a save or a force save
	 * to occur on an form view (a data entry view).  This method does not post
	 * the runScript() call to a work thread and is intended for use with
	 * callbacks that are already running on a background thread
	 * 
	 * @param script The script to run
	 * @param element The control that we are currently on
	 * @param view The view that we are currently on
	 * @param finalRunner A runnable to execute after the script completes
	 *            and the save/cancel occurs, or save is not needed.
	 * @return True if a save was attempted as a result of the script
	 *         execution, false otherwise.  A return of true does not
	 *         necessarily mean that the save was successful.
	 */
	public boolean runScript(Script script, BaseView view, 
			IFormElement element,	Runnable finalRunner);

	/**
	 * This method is intended to run a script eventually causing a save or a force save
	 * to occur on an form view (a data entry view).  This method does not post
	 * the runScript() call to a work thread and is intended for use with
	 * callbacks that are already running on a background thread
	 * 
	 * @param script The script to run
	 * @param view The view that we are currently on
	 * @param finalRunner A runnable to execute after the script completes
	 *            and the save/cancel occurs, or save is not needed.
	 * @return True if a save was attempted as a result of the script
	 *         execution, false otherwise.  A return of true does not
	 *         necessarily mean that the save was successful.
	 */	
	public boolean runScript(Script script, 
			BaseView view,
			Runnable finalRunner);

	/**
	 * This method is intended to execute each script in a specific collection
	 * of global scripts.  A script collection is a list of scripts identified
	 * a specific custom script collection name (see constants).  The scripts
	 * are queued to be executed according to the sequence number assigned.
	 * 
	 * @param scripts A collection of scripts to execute in order according
	 *        to their sequence.
	 */
	public void executeScriptsInCollection (ConfigCollection<GlobalScript> scripts);
	
	/**
	 * This method is intended initialize the script engine
	 * Other modules implementing IScriptEngine should avoid
	 * initializing in the constructor and move any required initialization
	 * code to this method
	 */
	public void initialize();

	
	/**
	 * This method provides whatever thread handling is necessary to execute a
	 * UI operation within a Javascript or Lua call.  One example would be where
	 * a UI control is wrapped and then a program attempts to change some UI 
	 * switches that affect that control.  The operations occur across threads
	 * and therefore some thread specific wrapping work is needed to allow the
	 * UI operations to be done properly.
	 * 
	 * @param opToRun the UI operation to run
	 * @param view the view the operation belongs to
	 */
	public void runUiOperation (Runnable opToRun, BaseView view);
	
	/**
	 * Method to retrieve the status of the most recently executed script
	 * 
	 * @return the status from the most recently executed action
	 */
	public IScriptEngine.ScriptStatus getStatus();
	
	/**
	 * Method to set the status of the most recently executed script
	 */
	public void setStatus(ScriptStatus newStatus);		

}
