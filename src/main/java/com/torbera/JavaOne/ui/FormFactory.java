package com.torbera.JavaOne.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.AssociationControl;
import com.torbera.JavaOne.ui.controls.ButtonControl;
import com.torbera.JavaOne.ui.controls.CheckBoxControl;
import com.torbera.JavaOne.ui.controls.DatePickerControl;
import com.torbera.JavaOne.ui.controls.EmptyRowControl;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.FormRegion;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.controls.IListControl;
import com.torbera.JavaOne.ui.controls.ImageControl;
import com.torbera.JavaOne.ui.controls.ListBuilderControl;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.controls.MultiSelectControl;
import com.torbera.JavaOne.ui.controls.QRFieldControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.controls.SeparatorControl;
import com.torbera.JavaOne.ui.controls.SignatureControl;
import com.torbera.JavaOne.ui.controls.SpinnerControl;
import com.torbera.JavaOne.ui.controls.TextControl;
import com.torbera.JavaOne.ui.controls.WebViewControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FindDataView;
import com.torbera.JavaOne.ui.views.FormDataView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.ui.views.SelectionSharingView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;
import com.torbera.JavaOne.util.mpTime;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Shared helpers for creating, filling and styling form controls
 */
public class FormFactory {
	
	/**
	 * Creates and adds FormControls to view hierarchy
	 * 
	 * @param controls Collection of config objects to use for generating Controls
	 * @param dataView View to add Controls to
	 * @param activity Activity that the Screen is associated with
	 * @param parentBaseView Host view of the Controls
	 * @param paneType Pane of Controls to create
	 * @return All Controls in the pane
	 */
	public static final FormControl[] addControls(ArrayConfigCollection<Control> controls, RelativeDataView dataView, BaseActivity activity, BaseView parentBaseView, Enums.EPane paneType) {
		FormControl formControl;
		ArrayList<FormControl> controlList = new ArrayList<FormControl>();
		RelativeLayout.LayoutParams layoutParams;
		Enums.EControlType controlType;
		
		for (Control control : controls) {

			if (control == null) {
				PyxisLog.e("Pyxis", "This screen " + activity + " has a null control!");
				// A null entry is logged and skipped, and the rest of the screen is still built.
				continue;
			}
			
			// Ignore screen container controls that host unsupported screens 
			if ((control.getType() == Enums.EControlType.SCREEN_CONTAINER) && (!isSupported(control))) {
				continue;
			}

			controlType = control.getType();

			// The unsupported screen-container check runs before this filter, so it applies
			// whatever the pane.
			if ((control.getPane() != paneType)) continue;
			
			formControl = null;
			
			switch (controlType) {
        	
	        	case CHECKBOX_FIELD_LEFT:
	        	case CHECKBOX_FIELD_RIGHT:
	        		formControl = new CheckBoxControl(activity, control, dataView);
					break;
					
	        	case DATE_FIELD:
	        		formControl = new DatePickerControl(activity, control, dataView);
	        		break;
	        		
	        	case RADIO:
	        	case CHOICE_FIELD:
	        	case DEPENDENT_CHOICE_FIELD:
	        	case HORIZONTAL_CHOICE_FIELD:
	        		formControl = new SpinnerControl(activity, control, dataView);
	        		break;

	        	case MULTISELECT:
	        		formControl = new MultiSelectControl(activity, control, dataView);
	        		break;

	        	case IMAGE:
	        		formControl = new ImageControl(activity, control, dataView);
	        		break;

	        	case QR_FIELD:
	        		formControl = new QRFieldControl(activity, control, dataView);
	        		break;
	        		
	        	case BUTTON:
	        		formControl = new ButtonControl(activity, control, dataView);
	        		break;

	        	case EDIT_FIELD:
	        		if (LookupControl.isLookupControl(control)) {
	        			formControl = new LookupControl(activity, control, dataView);
	        		} else {
	        			formControl = new TextControl(activity, control, dataView);
	        		}
	        		break;

	        	case COLLAPSIBLE_FIELD: {
	        		// Host for child controls, doesn't address this via formControl
	        		FormRegion formRegion = new FormRegion(activity, control, dataView);
	        		// The region is placed at once and is never put in controlList. Callers find
	        		// it through getFormRegionById, not in the returned array.
	        		addControl(dataView, formRegion, null);
	        		
	        		if (control.getUploadDefault() != null) {
	        			formRegion.setDefaultLabelText(control.getUploadDefault());
	        		}
	        		break;
	        	}

	        	case EMPTY_ROW:
	        		formControl = new EmptyRowControl(activity, control, dataView);
	        		break;

	        	case SEPARATOR:
	        		formControl = new SeparatorControl(activity, control, dataView);
					break;

	        	case SCREEN_CONTAINER:
	        		formControl = new ScreenHostControl(activity, control, dataView);
	        		break;

	        	case LIST_BUILDER:
	        		formControl = new ListBuilderControl(activity, control, dataView);
	        		break;

	        	// TITLE, VIDEO and COLUMN leave formControl null, so nothing is placed or returned
	        	// for them.
	        	case TITLE:
	        		break;
	        		
	        	case ASSOCIATION:
	        		formControl = new AssociationControl(activity, control, dataView);
	        		break;
					
	        	case HTML:
					activity.setContainsWebView(true);
					formControl = new WebViewControl(activity, control, dataView);
					break;
	        	case VIDEO:
	    		// Video controls are not supported
	    		break;
	    		
	        	case COLUMN:
	    		// Column controls are not supported
	    		break;

	        	case SIGNATURE:
					formControl = new SignatureControl(activity, control, dataView);
					break;

	        	// Any type not listed above becomes a plain text control.
	        	default:
					formControl = new TextControl(activity, control, dataView);
					break;
			}

			// Add the control to the layout
			if (formControl != null) {
				// Adapter updates stay off while the control is prepared, placed and given its
				// default. They are switched back on only after the control is in controlList.
				formControl.stopUpdateAdapter(true);
				formControl.prepare();
				layoutParams = formControl.createLayoutParams();
				addControl(dataView, formControl, layoutParams);			

		 		// Apply the configured default value
		 		if (control.getUploadDefault() != null) {
					setControlValue(formControl, control.getUploadDefault(),parentBaseView, false);
					// Marking the control clean right after applying the default keeps the default
					// from counting as a user change.
					formControl.setClean();
				}
				// Set the 'clean value' to null for uninitialized image controls
		 		else if (((dataView instanceof FindDataView) || (dataView instanceof FormDataView)) && (formControl instanceof ImageControl)){
		 			boolean isAddScreen = false;
		 			if (dataView instanceof FormDataView){
		 				
		 				FormDataView formDataView = (FormDataView) dataView;
		 				if ((formDataView.getBaseView() != null) && (formDataView.getBaseView() instanceof FormView)){
		 					
		 					FormView formView = (FormView) formDataView.getBaseView();
		 					if (formView.thisIsAnAddScreen()){
		 						isAddScreen = true;
		 					}
		 				}		 				
		 			}
		 			
		 			// An image starts with a null clean value on find screens and on form add
		 			// screens. On a form view that is not an add screen, its clean value is left
		 			// as is.
		 			if (((dataView instanceof FormDataView) && (isAddScreen)) || !(dataView instanceof FormDataView)) {
		 				formControl.setCleanValue(null);
		 			}
		 			
		 		}
				
				controlList.add(formControl);
				
				formControl.stopUpdateAdapter(false);
			}
		}
		
		
		return controlList.toArray(new FormControl[controlList.size()]);
	}
	
	
	/**
	 * Refreshes the visible appearance of all FormControls within the view
	 * 
	 * @param controls Collection of config objects to use for generating Controls
	 * @param dataView View to find previously-created Controls from
	 */
	public static final void refreshAllControls(ArrayConfigCollection<Control> controls, RelativeDataView dataView) {
		FormControl formControl;
		FormRegion formRegion;
		
		for (Control control : controls) {
			// Each config id is looked up first as a FormControl, then as a FormRegion.
			formControl = dataView.getFormControlById(control.getID());
			
			if (formControl != null) {
				formControl.refresh();
			} else {
				formRegion = dataView.getFormRegionById(control.getID());
				if (formRegion != null) {
					formRegion.refresh();
				}
			}
		}
	}

	
	// See if we can support the popup(s) associated with this control
	private static final boolean isSupported(Control control) {
		// A null control counts as supported.
		return (control == null) || isSupportedScreen(control.getLaunchScreenID());
	}
	
	/**
	 * Returns true if the screen is supported.  Never launch Calendar, Dashboard, Query or Custom screens.
	 * @param screenId
	 * @return
	 */
	public static final boolean isSupportedScreen(int screenId) {
		// -1 means no launch screen, which counts as supported.
		if (screenId != -1) {
			try {
				// Check the type. Never launch Calendar, Dashboard, Query or Custom screens.
				Screen scrLaunchScreen = DBConfig.getInstance().getScreenConfig(screenId);
				Enums.EScreenType scrType = scrLaunchScreen.getScreenType();
				return ((scrType != Enums.EScreenType.CALENDAR) &&
						(scrType != Enums.EScreenType.DASHBOARD) &&
						(scrType != Enums.EScreenType.QUERY) &&
						(scrType != Enums.EScreenType.CUSTOM));
				
			} catch (BadConfigException bce) {
				
			}
		}
		
		// A screen id that cannot be read from the config also counts as supported.
		return true;
	}
	
	
	/**
	 * Adds already created controls to view hierarchy
	 * 
	 * @param dataView View to add Controls to
	 * @param controls Collection of config objects for controls to add
	 * @param paneType Pane of Controls to add (PANE_UPPER, PANE_LOWER, PANE_FULL)
	 */
	public static final void addExistingControls(RelativeDataView dataView, ArrayConfigCollection<Control> controls, Enums.EPane paneType) {
		FormControl formControl;
		RelativeLayout.LayoutParams layoutParams;
		FormRegion formRegion;
		
		for (Control control : controls) {
			if (control.getPane() == paneType) {
				if (control.getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
					formRegion = dataView.getFormRegionById(control.getID());
					
					if (formRegion != null) {
						// The region is prepared and its child views re-added before the region
						// itself is placed.
						formRegion.prepare();
						formRegion.addMyViews();
						
						addControl(dataView, formRegion, null);
					}
					
				} else {
					formControl = dataView.getFormControlById(control.getID());
					
					if (formControl != null) {
						// Add only Visible controls automagically via their createLayoutParams() method
						if (formControl.getInnerLayout().getVisibility() == View.GONE) {
							// GONE controls are tracked as invisible instead of being laid out.
							dataView.addInvisibleControl(formControl);

						} else {
							// Special case: Screen Container inner layout should fill its outer layout
							if (control.getType() == Enums.EControlType.SCREEN_CONTAINER) {
								// A screen container reuses its existing layout params with
								// margins zeroed, rather than building new ones.
								layoutParams = (RelativeLayout.LayoutParams)formControl.getInnerLayout().getLayoutParams();
								layoutParams.setMargins(0, 0, 0, 0);
							} else {
								layoutParams = formControl.createLayoutParams();
							}
							
							addControl(dataView, formControl, layoutParams);
						}
					}
				}
			}
		}
		

	}
	
	
	/**
	 * Adds a Control to view hierarchy
	 * 
	 * @param dataView View to add Control to
	 * @param formElement
	 * @param layoutParams (optional)
	 */
	private static final void addControl(RelativeDataView dataView, IFormElement formElement, RelativeLayout.LayoutParams layoutParams) {
		int sectionControlId = formElement.getSectionControlID();
		
		// A positive section id places the element inside that collapsible region. The region must
		// already be in dataView, so a COLLAPSIBLE_FIELD has to come before its children in the
		// collection.
		if (sectionControlId > 0) {
			FormRegion region = dataView.getFormRegionById(sectionControlId);
			
			View infragistics = formElement.getInnerLayout();

			if( infragistics instanceof SelectionSharingView)
			{
				((SelectionSharingView)infragistics).setHostingFormRegion(region);
			}
			
			if (layoutParams == null) {
				region.addControl(formElement);
			} else {
				// Layout params are optional. Without them the region or view applies its own
				// layout.
				region.addControl(formElement, layoutParams);
			}
			
		} else if (formElement instanceof FormControl) {
			// An element with no section that is not a FormControl, such as a top-level
			// FormRegion, is not added to dataView here.
			if (layoutParams == null) {
				dataView.addControl(formElement);
			} else {
				dataView.addControl(formElement, layoutParams);
			}
		}

	}	
	
	
	/**
	 * Updates all Controls in the specified pane with data currently in the current view,
	 * either from a server snapshot or local values.
	 * 
	 * @param controls Collection of config objects for Controls to update
	 * @param contextValues (optional) If not local data, provides values returned from server
	 * @param dataView
	 * @param parentBaseView Host view associated with the Controls to be updated
	 * @param currentViewID
	 * @param isUploadStatusScreen
	 */
	public static final void updateData(ArrayConfigCollection<Control> controls, IContextValues contextValues,
										RelativeDataView dataView, BaseView parentBaseView, int currentViewID, boolean isUploadStatusScreen) {
		AbstractFormElement formControl;
	
		
		for (Control control : controls) {

			if (control.getType() == Enums.EControlType.COLLAPSIBLE_FIELD) {
				// A region gets the context values even when it is a TITLE or status control,
				// because those are skipped only after this lookup.
				formControl = dataView.getFormRegionById(control.getID());
				if (formControl != null) {
					formControl.setContextValues(contextValues);
				}
			} else {
				formControl = dataView.getFormControlById(control.getID());
			}
				
			if (control.getType() == Enums.EControlType.TITLE) {
				// Title and status-text controls only override the form's title or status. They
				// are never given a value.
				dataView.setFormTitleOverride(control);
				continue;
			} else if (control.isStatusTextControl()) {
				dataView.setFormStatusOverride(control);
				continue;
			}
			
			
			if (formControl != null) {
				String value = null;
				String controlName = formControl.getControlName();
				
				formControl.setContextValues(contextValues);
				
				Screen scrLaunchScreenCfg = dataView.getScreenConfig();
					
				if (contextValues != null) {
					// If it is a Date, pass the _sort field from contextValues so that we retain the 
					// native datetime of the server, rather than converting it back to local datetime.
					if ((formControl.getType() == Enums.EControlType.DATE_FIELD) && (scrLaunchScreenCfg != null) &&
					     (scrLaunchScreenCfg.getDataBehavior() != Enums.EDataBehavior.LOCAL) &&
					     (scrLaunchScreenCfg.getDataBehavior() != Enums.EDataBehavior.PREFILL_AND_LOCAL) && !isUploadStatusScreen) {
						// On server-backed screens, dates are read from the "_sort" field so the
						// server's native datetime is kept. Local, prefill-and-local and
						// upload-status screens use the plain field.
						value = contextValues.getValue(controlName + "_sort");
					} else {
						value = contextValues.getValue(controlName);
					}
				}
				
				setControlValue(formControl, value, parentBaseView, isUploadStatusScreen);	

				// With no incoming value, the control's current state becomes its clean state.
				if (value == null) {
					formControl.setClean();
				}
				
				formControl.updateRules();
			}
		}

		// Refresh appearance of all controls in the pane
		refreshAllControls(controls, dataView);
		
		// For prefill or no-data screens, add this screen to the recent stack if configured
		Enums.EDataBehavior dataBehavior = parentBaseView.getScreenConfig().getDataBehavior();
		
		// Runs only after every control has its value and has been refreshed.
		if (((dataBehavior == Enums.EDataBehavior.PREFILL) || (dataBehavior == Enums.EDataBehavior.NO_DATA)) &&
		     (parentBaseView.getScreenConfig().shouldAddToRecentStack())) {
			
			parentBaseView.addToRecent();
		}
	}
	
	/**
	 * Sets the value of the FormControl to either what is passed in, something saved locally, or the
	 * value from the configuration.
	 * 
	 * @param formControl
	 * @param value (optional)
	 * @param parentBaseView
	 * @param isUploadStatusScreen
	 */
	public static final void setControlValue(AbstractFormElement formControl, String value, BaseView parentBaseView, boolean isUploadStatusScreen) {
		Control controlConfig = formControl.getControlConfig();
		String mpFormat = controlConfig.getMpFormat();
		Screen scrLaunchScreenCfg = parentBaseView.getScreenConfig();
		
		// Fallback order is the passed value, then the control's current value, then the
		// configured upload default.
		if (value == null) {
			if (formControl != null && formControl.getValue() != null) {
				value = formControl.getValue();
			}
			if (controlConfig != null && value == null) {
				value = controlConfig.getUploadDefault();
			}
		}
		
		// Datetime value must be passed to Date controls in 100-nanoseconds GMT ticks
		boolean isDateTime = (controlConfig.getType() == Enums.EControlType.DATE_FIELD);
		value = replaceLocalMacros(value, isDateTime);
		
		// Update control with value and formatting, either from config objects or server snapshot
		switch (formControl.getType()) {
        	case RADIO:
        	case CHOICE_FIELD:
        	case DEPENDENT_CHOICE_FIELD:
        	case HORIZONTAL_CHOICE_FIELD:
        	case MULTISELECT:
        		boolean isNameValue = true;
        		// Local data and list-builder views pass plain values. Other screens pass
        		// name/value pairs.
        		if (scrLaunchScreenCfg.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL ||
        			scrLaunchScreenCfg.getDataBehavior() == Enums.EDataBehavior.LOCAL	||
        			     parentBaseView instanceof ListBuilderView) {
        			isNameValue = false;
        		}
        		
				// Adapter updates are paused while the list value is set, so the change does not
				// trigger them partway through.
				formControl.stopUpdateAdapter(true);
				
        		if (value != null || formControl.getControlConfig().getUploadDefault() == null) {
					((IListControl)formControl).setValue(value, isNameValue);
				} else if (value == null && formControl.getControlConfig().getUploadDefault() != null 
						   && formControl.getControlConfig().getUploadDefault().length() > 0) {
					((IListControl)formControl).setValue(formControl.getControlConfig().getUploadDefault(), true);
				} else if ((value == null) && formControl.getControlConfig().IsHideIfEmpty()) {
					formControl.setValue(null);
				}
				
				formControl.stopUpdateAdapter(false);
				
				break;
				
        	case DATE_FIELD:
        		// Leave the control as is when there is no value but a default is configured
        		if ((value == null) && (formControl.getControlConfig().getUploadDefault()) != null ) {
				} else {
				// A null value reaches the control only when no upload default is configured.
				// Otherwise the control is left as it is.
				formControl.setValue(value);
				break;
				}
				
        		break;
        		
        	case IMAGE:
        	case BUTTON:
        	case ASSOCIATION:
        		
        		// For the status screen, always need to restore the user selections.  Otherwise,
        		// let dependent control rules take care of the default selections.
        		if ((formControl.getType() == Enums.EControlType.ASSOCIATION) && (isUploadStatusScreen)) {
        			if (formControl instanceof AssociationControl) {
        				AssociationControl assocControl = (AssociationControl)formControl;
        				assocControl.restoreUserSelections(value);
        			}
        		}
        		// Image, button and association controls are not given the value here. Only an
        		// association on the upload status screen restores its user selections.
        		break;
        		
        	default:
	       		// For lookup controls, adapter updates are paused around setting the value.
	       		if (formControl instanceof LookupControl) {
	       			formControl.stopUpdateAdapter(true);
	       		}
	    		
        		if (value != null || controlConfig.getUploadDefault() == null) {
        			// The mp format is applied only to local or prefill-and-local data. Server
        			// values are set as they arrive.
        			if ((mpFormat != null) && (mpFormat.length() > 0) && ((scrLaunchScreenCfg.getDataBehavior() == Enums.EDataBehavior.LOCAL) || (scrLaunchScreenCfg.getDataBehavior() == Enums.EDataBehavior.PREFILL_AND_LOCAL))) {
        				try {
        					value = Utilities.applyMpFormat(value, mpFormat);
        				} catch (NumberFormatException nfe) {
        					// If formatting fails, the unformatted value is still set below.
        					PyxisLog.w("Pyxis", "An exception was thrown attempting to format " + value + " to " + mpFormat + " for control named '" + formControl.getControlName() + ".'  \nThis exception is being handled and '" + formControl.getControlName() + "' may be updated in a future pass." , nfe);
        				}
        			} 
					formControl.setValue(value);

				} else if (value == null && formControl.getControlConfig().getUploadDefault() != null) {
					if ((value == null) && formControl.getControlConfig().IsHideIfEmpty()) {
						formControl.setValue(null);
					}
				}
        		
        		if (formControl instanceof LookupControl) {
        			formControl.stopUpdateAdapter(false);
        		}
        		
        		break;
		}
		
		// Capture clean state of the control for change-detection
		if (value == null) {
			// Only a value that is still null after all fallbacks resets the clean state here. A
			// non-null value leaves the previous clean state.
			formControl.setClean();
		}
		
		// Rules are re-run after every value change, including the null case.
		formControl.updateRules();
	}
	
	
	public static final String replaceLocalMacros(String isoValue, boolean isDateTime) {
		if (isoValue == null) return null;
		
		String value = isoValue;
		// Only the first '#'…'#' pair is examined. A value with a single '#' comes back unchanged.
		int macroBegAtIdx = value.indexOf('#');
		
		if (macroBegAtIdx < 0) return value;
		
		int macroEndAtIdx = value.indexOf('#', macroBegAtIdx + 1);
		
		if (macroEndAtIdx < 0) return value;
		
		String macro = value.substring(macroBegAtIdx + 1, macroEndAtIdx);
		
		// The match is case-insensitive. When it matches, the whole value becomes the time, so any
		// text around the macro is dropped: "x#LastSyncTime#y" becomes only the time. Other macros
		// are returned unchanged, with their '#' characters.
		if ("LastSyncTime".equalsIgnoreCase(macro)) {
			Calendar cal = DataServer.getSnapshotDateTime();
			
			if (cal == null) {
				// Not yet synced - use the epoch
				cal = new GregorianCalendar();
				// With no snapshot yet, the value is built from time zero rather than left as the
				// macro text.
				cal.setTimeInMillis(0);
			}
			
			if (isDateTime) {
				// Date controls expect 100-nanosecond GMT ticks, not milliseconds or display text.
				value = String.valueOf(mpTime.convertMillisecondsToTicksGMT(cal.getTimeInMillis()));
			} else {
				// Not a date control - return the time as display text
		 		DateFormat dateFormat = mpTime.getDisplayDateFormat("fmtSmartTime|h:mm tt|MM/dd|M/d/yyyy" , cal);
		 		value = dateFormat.format(cal.getTime());
			}
		}
		
		return value;
	}
	
	
	/**
	 * Sets the background style of the control
	 * 
	 * @param view Inner control to set background style of
	 * @param normalStyle Style config for the 'normal' state of the control
	 * @param rolloverStyle (optional) Style config for the '!IsEnabled' state of the control
	 * @param normalImage Background image for the 'normal' state
	 * @param rolloverImage Background image for the rollover state
	 * @param isOnListRow Caller should provide a true value if this control is part of a list cell. 
	 */
	public static final  void setBackgroundStyle(View view, StyleConfig normalStyle, StyleConfig rolloverStyle, Drawable normalImage, Drawable rolloverImage, boolean isOnListRow) {
		// With no normal style, the background is left unchanged, even when a rollover style is
		// given.
		if (normalStyle != null) {
			StyleFactory.setBackgroundStyle(
					view,
					normalStyle,
					rolloverStyle,
					normalImage,
					rolloverImage,
					false,
					isOnListRow);
		}
	}
	
	
	/**
	 * Sets the background style and padding 
	 *
	 *
	 * @param view Inner control to set styles for
	 * @param normalStyle Style config for the 'normal' state of the control
	 * @param rolloverStyle  (optional) Style config for the '!IsEnabled' state of the control
	 * @param normalImage Background image for the 'normal' state
	 * @param rolloverImage Background image for the rollover state
 	 * @param isOnListRow Caller should provide a true value if this control is part of a list cell. 
	 */
	public static final  void setStyle(View view, StyleConfig normalStyle, StyleConfig rolloverStyle, Drawable normalImage, Drawable rolloverImage, boolean isOnListRow) {
		if ((normalStyle != null) && (view != null)) {
			// Padding is set before the background. A null view or null normal style does nothing.
			StyleFactory.setPadding(view, normalStyle);
			setBackgroundStyle(view, normalStyle, rolloverStyle, normalImage, rolloverImage, isOnListRow);
		}
	}

	
	/**
	 * Sets the borders for the control; caller has the option of configuring separate styles for the label
	 * and the control itself.
	 * 
	 * @param canvas
	 * @param formElement
	 * @param controlStyle
	 * @param labelStyle
	 * @param zeroAlignBoth
	 */
	public static final void setBorders(Canvas canvas, IFormElement formElement,
			StyleConfig controlStyle, StyleConfig labelStyle, boolean zeroAlignBoth) {
		
		int borderSizeOffset = 0;
		View innerLayout = formElement.getInnerLayout();
		View innerControl = formElement.getInnerControl();
				
		// Do not adjust positioning of borders for the label.
		if (labelStyle != null) {
			// The label border is drawn with no offset, so it always aligns with the inner layout.
			StyleFactory.setBorder(innerLayout, canvas, labelStyle.getBorderColor(),
					labelStyle.getBorderStyle(), true, 0, 0, 0, 0);
		}
		
		// Unless the caller has zero-aligned the control and label, pull out the borders
		// of the control by the border size.
		if (controlStyle != null) {
			if (!zeroAlignBoth) {
				// The control's border is pushed outward by the border size. With a size of 2, the
				// offsets are -2, -2, 2, 2.
				borderSizeOffset = StyleFactory.getBorderSize() * -1;
			}
			
			StyleFactory.setBorder(innerControl, canvas, controlStyle.getBorderColor(),
					controlStyle.getBorderStyle(), zeroAlignBoth, borderSizeOffset, 
					borderSizeOffset, (borderSizeOffset * -1), (borderSizeOffset * -1));
		}
	}

	
	/**
	 * Sets the font style and color for the control 
	 * 
	 * @param textView Inner control to apply style to
	 * @param normalStyle Style config for the 'normal' state of the control
	 * @param rolloverStyle  (optional) Style config for the '!IsEnabled' state of the control
	 */
	public static final void setTextStyle(View textView, StyleConfig normalStyle, StyleConfig rolloverStyle) {
		setTextStyle(textView, normalStyle, rolloverStyle, 0);
	}
	
	
	/**
	 * Sets the font style and color for the control 
	 * 
	 * @param view Inner control to apply style to
	 * @param normalStyle Style config for the 'normal' state of the control
	 * @param rolloverStyle  (optional) Style config for the '!IsEnabled' state of the control
	 * @param additionalFontOffset Caller can pass in an additional font offset so that the label
	 * 							   appears slightly smaller or larger, as needed.
	 */
	public static final void setTextStyle(View view, StyleConfig normalStyle, StyleConfig rolloverStyle, int additionalFontOffset) {
		// Views that are not TextViews, and a null normal style, are left untouched.
		if ((normalStyle != null) && (view instanceof TextView)) {
			TextView textView = (TextView)view;
			
			int normalColor = normalStyle.getFontColor();
			// Without a rollover style, both states use the normal font color.
			int rolloverColor = normalColor;
			
			if (rolloverStyle != null) {
				rolloverColor = rolloverStyle.getFontColor();
			}

			StyleFactory.setFontColor(textView, normalColor, rolloverColor);
			StyleFactory.setFontTypeFace(textView, normalStyle.isFontBold(), normalStyle.isFontItalic(), normalStyle.isFontUnderline());
			// The configured point offset and the caller's extra offset add together. For example,
			// 2 and -1 give 1.
			StyleFactory.setFontSizeOffset(textView, normalStyle.getFontPoint() + additionalFontOffset);
		}
	}

	
	/**
	 * Sets the text style for the Canvas / Paint object 
	 * 
	 * @param paint Canvas / Paint control to apply style to
	 * @param normalStyle Style config for the 'normal' state of the control
	 * @param rolloverStyle (optional) Style config for the '!IsEnabled' state of the control
	 */
	public static final void setTextStyle(Paint paint, StyleConfig normalStyle, StyleConfig rolloverStyle) {
		setTextStyle(paint, normalStyle, rolloverStyle, 0);
	}
	
	
	/**
	 * Sets the text style for the Canvas / Paint object 
	 * 
	 * @param paint Canvas / Paint control to apply style to
	 * @param normalStyle Style config for the 'normal' state of the control
	 * @param rolloverStyle  (optional) Style config for the '!IsEnabled' state of the control
	 * @param additionalFontOffset Caller can pass in an additional font offset so that the label
	 * 							   appears slightly smaller or larger, as needed.
	 */
	public static final void setTextStyle(Paint paint, StyleConfig normalStyle, StyleConfig rolloverStyle, int additionalFontOffset) {
		if (normalStyle != null) {
			int normalColor = normalStyle.getFontColor();
			int rolloverColor = normalColor;
			
			if (rolloverStyle != null) {
				rolloverColor = rolloverStyle.getFontColor();
			}

			StyleFactory.setColor(paint, normalColor, rolloverColor);
			StyleFactory.setFontTypeFace(paint, normalStyle.isFontBold(), normalStyle.isFontItalic(), normalStyle.isFontUnderline());
			StyleFactory.setFontSizeOffset(paint, normalStyle.getFontPoint() + additionalFontOffset);
		}
	}
	
	
	/**
	 * Calculates appropriate width to set on the FormControl's associated LayoutParams
	 * 
	 * If width is non-zero, a positive value is a percentage of the activity width and
	 * a negative value is a size to be scaled to screen pixels.
	 * 
	 * @param activity
	 * @param controlConfigWidth
	 * @param controlConfig
	 * @param defaultWidth
	 * @return Scaled width, if non-zero, or the supplied default if not
	 */
	public static final int getConfigWidth (BaseActivity activity, int controlConfigWidth, Control controlConfig, int defaultWidth) {
		int scaledControlWidth = controlConfigWidth;
		
		if (scaledControlWidth != 0) {
			if (scaledControlWidth > 0) {
				 // A positive width is a percentage of the activity width. For example, 50 on a
				 // 720-pixel activity gives 360.
				 scaledControlWidth = (int)((activity.getWidth() * scaledControlWidth) * 0.01);
			} else {
				// A negative width is a size to scale. -100 becomes getScaledPixels(100).
				scaledControlWidth = (-1) * scaledControlWidth;
				scaledControlWidth = activity.getScaledPixels(scaledControlWidth);
			}
		}
		
		// A negative result is logged and clamped to 0, which then falls through to the default.
		if (scaledControlWidth < 0) {
			PyxisLog.e("Pyxis", "Configured width for " + controlConfig.getControlName() + " came out negative! Resetting width to 0...");
			
			scaledControlWidth = 0;
		}
		
		// Zero, whether configured, clamped or produced by rounding a small percentage, yields
		// defaultWidth.
		if (scaledControlWidth == 0) {
			scaledControlWidth = defaultWidth;
		}
		
		return scaledControlWidth;
	}	
	
	/**
	 * Replaces the first #-delimited date macro in the value.
	 * 
	 * @param controlValue
	 * @param additionalContextValues
	 * @return The value with the macro replaced, or null if there is none or it could not be parsed
	 */
	public static final String applyDateMacroReplacement(String controlValue, HashMap<String, String> additionalContextValues){
		
		try{
		if (controlValue == null) return null;
		
		String macro = null;
		String startDelim = "#";
		String endDelim = "#";
		int startPos = controlValue.indexOf(startDelim);
		if (startPos < 0) return null;
		
		// endPos is one past the closing '#'. For "a#b#c", startPos is 1, the closing '#' is at 3,
		// endPos is 4, and the macro is "b".
		int endPos = controlValue.indexOf(endDelim, startPos + 1) + 1;
		if (endPos < 0) return null;
		
		macro = controlValue.substring(startPos + 1, endPos - 1);
		 		   	
		// Only the first #-delimited macro is passed on, along with its start and end positions in
		// the full value.
		controlValue = Utilities.getDateMacroValue(macro,controlValue,additionalContextValues,startPos,endPos);
		
		}
		catch(Exception e)
		{
			// Any exception while locating or resolving the macro makes this method return null
			// rather than the unchanged value.
			PyxisLog.e("Pyxis", "Error while Parsing Date Macro : " + controlValue + " " + e.getMessage());
			controlValue=null;	
		}
		
	return controlValue;
	}
}
