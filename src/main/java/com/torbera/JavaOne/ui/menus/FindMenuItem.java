/*
 * Runs a find from a find form. On a find-results activity it simply re-runs the find there.
 * Otherwise it collects the find parameters from the invoking control's find data view and picks
 * the view to search on. It then pushes the parameters into the list hosted by a screen host
 * control on the current form. The refresh itself is wrapped in a Runnable that runs after the
 * find view's on-save script.
 */
package com.torbera.JavaOne.ui.menus;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.scripting.IScriptEngine;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FindActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FindDataView;
import com.torbera.JavaOne.ui.views.FindView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.ISelectorView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.HashMap;

public class FindMenuItem extends SystemMenuItem {
	/**
	 * Control whose parent data view supplies the find parameters; it may be null, which ends run
	 * with a warning.
	 */
	private AbstractFormElement invokingControl;

	public FindMenuItem(String menuText, BaseActivity activity, AbstractFormElement control) {
		super(Enums.EMenuCommand.COMMAND_FIND, menuText, activity, null, 0, null);

		invokingControl = control;
	}

	@Override
	public void run() {
		// if we're already on a search result screen...
		if (mActivity instanceof FindActivity) {
			((FindActivity) mActivity).performFind(targetScreenID, targetViewID);
		} else {
			// otherwise refresh the list hosted by the target screen host
			if (targetScreenHostID > 0) {
				// get the target screen host control
				BaseView baseView = mActivity.getRootBaseView();
				if (baseView instanceof FormView) {
					FormView formView = (FormView) baseView;
					FormControl targetFormControl = formView.getCurrentDataView().getFormControlById(
							targetScreenHostID);

					if (targetFormControl != null && targetFormControl instanceof ScreenHostControl) {
						ScreenHostControl targetScreenHostControl = (ScreenHostControl) targetFormControl;

						// get the find parameters from the find data view
						HashMap<String, String> findParams = null;

						// Get the invoking control's parent data view and cast
						// to FindDataView
						RelativeDataView controlDataView = null;
						if (invokingControl != null) {
							controlDataView = invokingControl.getParentDataView();

							if (controlDataView instanceof FindDataView) {
								FindDataView findDataView = (FindDataView) controlDataView;
								findParams = findDataView.getFindParams();

								// Only parameters from a data view hosted inside a FindView are
								// used, because the cast to FindView further down depends on this
								// check.
								if (!(controlDataView.getParentBaseView() instanceof FindView)) {
									PyxisLog.w("Pyxis",
											"Unable to find the FindDataView for an invoked FindMenuItem.  Unable to get find parameters.");
									return;
								}
							}
						}

						if (findParams == null) {
							PyxisLog.w("Pyxis",
									"No find parameters were found for the given action.  Unable to refresh list screen on the same screen host configuration.");
							return;
						}

						FindView findView = (FindView) controlDataView.getParentBaseView();
						// Records which find view produced the parameters, alongside the field
						// values themselves.
						findParams.put("FindView", String.valueOf(findView.getCurrentViewID()));

						// pass the cross-territory find setting along with the
						// find parameters
						findParams.put("AddTerrFilter", String.valueOf(User.Current().isFindsCrossTerritory()));

						boolean shouldStoreAndFind = false;
						
						ScreenAndView targetScreenView = new ScreenAndView(targetScreenID,
								targetViewID);
						// A screen whose search-result view ID is above 10 makes the find sticky,
						// so the host is told to keep using the resolved view for finds.
						if (targetScreenView.getScreen().getSearchResultViewID() > 10)
							shouldStoreAndFind = true;

						// View resolution example: with targetViewID 5 the value is below 10, so
						// it falls back to the screen's search-result view, say 42, and rebuilds
						// the ScreenAndView for view 42.
						int viewToFindOn = targetViewID;
						if (targetScreenView.getView().getID() != targetViewID
								|| viewToFindOn < 10) {
							// fall back to the screen's search result view
							viewToFindOn = targetScreenView.getScreen().getSearchResultViewID();
							targetScreenView = new ScreenAndView(targetScreenID,
									viewToFindOn);
						}

						// If the host shows a view and the resolved view still does not match, or
						// is below 10, the find uses the host's current view.
						BaseView baseViewToActOn = targetScreenHostControl.getBaseView();
						if ((targetScreenView.getView().getID() != viewToFindOn
								|| viewToFindOn < 10) && baseViewToActOn != null) {
							viewToFindOn = baseViewToActOn.getCurrentViewID();
						}

						final HashMap<String, String> finalFindParams = findParams;
						final boolean stickyFind = shouldStoreAndFind;
						final int finalViewToFindOn = viewToFindOn;
						// findParams is already known to be non-null here, so this branch depends
						// only on the host having a base view.
						if (finalFindParams != null && baseViewToActOn != null) {

							// Deferred so it can be handed to the script engine as the
							// continuation of the on-save script; it skips everything if the
							// engine reports the save was cancelled.
							Runnable performAfterOnSaveEvent = new Runnable() {
								public void run() {
									if (LuaScriptEngine.getInstance().getStatus() != IScriptEngine.ScriptStatus.SaveCancelled) {
										ISelectorView selectorView = baseViewToActOn.getSelectorView();
										
										baseViewToActOn.setFindParams(finalFindParams, true);

										if (stickyFind) {
											baseViewToActOn.viewIDToUseFind(finalViewToFindOn);
										}
										// Switching the selector to another view loads the data
										// for that view, so requestData is only called when the
										// host already shows the target view or has no selector.
										if (baseViewToActOn.getCurrentViewID() != finalViewToFindOn
												&& selectorView != null) {
											selectorView
													.setSelection(finalViewToFindOn, true);
										} else {
											baseViewToActOn.requestData(false);
										}
									}
								}
							};

							Script onSaveScript = findView.getCurrentViewConfig().getOnSaveScript();
							// If runScript returns false the continuation has not been scheduled,
							// so it runs here directly and the find still happens.
							if (!LuaScriptEngine.getInstance().runScript(onSaveScript, findView,
									performAfterOnSaveEvent)) {
								performAfterOnSaveEvent.run();
							}
						} else {
							PyxisLog.w("Pyxis",
									"No find parameters were found for the given action.  Unable to refresh list screen on the same screen host configuration.");
						}
					}
				}
			}
		}
	}
}
