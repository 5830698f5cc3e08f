/*
 * Builds a clickable form button whose click runs an ActionItem executor, built from the control's
 * config or from a single menu command. createInnerField picks a HybridButton when the config
 * carries a default image bitmap and a StyledButton otherwise, and builds the executor.
 * onCreationFinished then refreshes the control and wires the click listener. refresh rebinds the
 * executor to the current context values and target control, hides the button when the executor is
 * not valid, and re-renders the label with its macros replaced. applyValueStyle sizes the button
 * and splits padding between the button and its caption according to captionLocation.
 */
package com.torbera.JavaOne.ui.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.PyxisDrawableObject;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.menus.ActionItem;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

public class ButtonControl extends FormControlContainer {
    
    /**
     * Caption placement codes are read from the config's input mask; CAPTION_NONE on a hybrid
     * button makes the button image-only, so getLabel returns null.
     */
    public static final int CAPTION_NONE = 0;
    public static final int CAPTION_LEFT = 1;
    public static final int CAPTION_TOP = 2;
    public static final int CAPTION_RIGHT = 3;
    public static final int CAPTION_BOTTOM = 4;
    
    /**
     * This is the view returned by createInnerField. For a plain StyledButton it is also textView;
     * otherwise textView and imageView stay null unless setTextView and setImageView are called.
     */
    private View button;
    private int captionLocation;
    private String baseLabel;
    /**
     * Column index taken from the executor and used when replacing label macros; it stays -1 until
     * getLabel runs with an executor present.
     */
    private int columnIndex = -1;
    private Enums.EMenuCommand command;
    
    private ImageView imageView;
    private TextView textView;
    /**
     * Padding moved from the button onto the caption side in applyValueStyle; it is 0 until then
     * and stays 0 for CAPTION_NONE.
     */
    private int paddingBetweenCaptionAndImage;
    
    // Default to these all being 5
    public static final int padLeft = 5;
    /**
     * applyStyle raises a non-hybrid button's padding to at least these values on each side and
     * keeps any larger padding.
     */
    public static final int padTop = 5;
    public static final int padRight = 5;
    public static final int padBottom = 5;
    
    /**
     * Config-driven constructor; command and caption location are read from controlConfig later,
     * in createInnerField.
     */
    public ButtonControl(BaseActivity activity, Control controlConfig,
            RelativeDataView parentDataView) {
        super(activity, controlConfig, parentDataView);
    }
    
    /**
     * Config-less constructor for a button that only runs the given menu command; createInnerField
     * then builds the executor from the command alone, with zero arguments and no transition
     * style.
     */
    public ButtonControl(BaseActivity activity, Enums.EMenuCommand command) {
        super(activity);
        this.command = command;
    }
    
    /**
     * Sets isDisposed first, then detaches the click listener and background so the views no
     * longer refer back to this control, and releases references before the base class disposes.
     */
    @Override
    public synchronized void dispose(){
        isDisposed = true;
        
        if (value != null){
        value.setOnClickListener(null);
        }
        if(button != null) {
        	button.setBackgroundDrawable(null);
        }
        
        button = null;
        baseLabel = null;
        super.dispose();
    }

    @Override
    protected View createInnerField() {
        // command and captionLocation must be set before the executor is built below and before
        // applyValueStyle chooses the padding layout.
        if (controlConfig != null) {
            command = controlConfig.getOnClickBehavior();
            captionLocation = controlConfig.getInputMask();
        }
        
        // The button and textview are the same object unless it is a hybrid button
        if(isHybridButton()) {
            button = new HybridButton(activity, controlConfig, styleConfig, rolloverStyleConfig, this);
        }
        else {
            button = new StyledButton(activity, this);
            textView = (StyledButton)button;
        }
        
        // The target control named by the config's target screen host ID is looked up in the
        // parent data view so the executor can act on it; it stays null when there is no parent
        // view.
        AbstractFormElement targetControl = null;
        if (parentDataView != null) {
            targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
        }
        if (controlConfig != null) {
            this.executor = new ActionItem(controlConfig, this.mContextValues, targetControl, activity, this);
        } else {
            this.executor = new ActionItem(command, 0, 0, (Enums.ETransitionStyle) null,
                this.mContextValues, activity);
        }
        
        return button;
    }
    
    /**
     * Only the view style is applied without a styleConfig; image, minimum size and padding work
     * needs one.
     */
    @Override
    protected void applyValueStyle()
    {
        // Set style on value control, including its rollover style.
        applyStyleToView(styleConfig, rolloverStyleConfig, button, null, null);
        if (textView != null) {
            FormFactory.setTextStyle(textView, styleConfig, rolloverStyleConfig);
        }
        
        if (styleConfig != null)
        {
            // The rollover drawable built from the config supplies the image, and its maximum
            // width and height feed the minimum button size below.
            final PyxisDrawableObject imageDrawables = StyleFactory.createImageRolloverDrawable(controlConfig);
            int drawableHeight = imageDrawables.getMaxHeight();
            int drawableWidth = imageDrawables.getMaxWidth();
            
            // Configured sizes use 0 as the fallback, so an unconfigured dimension is set by the
            // image alone; e.g. a configured height of 40 and an image height of 64 give a minimum
            // height of 64.
            int buttonHeight = this.getConfigHeight(activity, baseConfigHeight, 0);
            int buttonWidth = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, 0);
            
            // The button is at least as large as its configured size and its image.
            button.setMinimumHeight(Math.max(buttonHeight, drawableHeight));
            button.setMinimumWidth(Math.max(buttonWidth, drawableWidth));
            
            int pl_normal = styleConfig.getPaddingLeft();
            int pr_normal = styleConfig.getPaddingRight();
            int pt_normal = styleConfig.getPaddingTop();
            int pb_normal = styleConfig.getPaddingBottom();
            
            // Rollover padding stays 0 without a rollover style, so the totals below then equal
            // the normal padding.
            int pl_rollover = 0;
            int pr_rollover = 0;
            int pb_rollover = 0;
            int pt_rollover = 0;
            
            if (rolloverStyleConfig != null)
            {
                pl_rollover = rolloverStyleConfig.getPaddingLeft();
                pr_rollover = rolloverStyleConfig.getPaddingRight();
                pt_rollover = rolloverStyleConfig.getPaddingTop();
                pb_rollover = rolloverStyleConfig.getPaddingBottom();
            }
            
            // Total padding per side is normal plus rollover; e.g. a normal left padding of 8 and
            // a rollover left padding of 2 give pl = 10.
            int pl = pl_normal + pl_rollover;
            int pr = pr_normal + pr_rollover;
            int pt = pt_normal + pt_rollover;
            int pb = pb_normal + pb_rollover;
            
            if(imageView != null)
            {
                imageView.setImageDrawable(imageDrawables.getMyDrawable());
            }
            
            // The caption side's normal padding moves off the button onto the text view's side
            // that faces the image, and is recorded as paddingBetweenCaptionAndImage. E.g. a left
            // caption with normal left 8 and rollover left 2 gives the text 8 extra right padding
            // and leaves the button a left padding of 2.
            switch(captionLocation) {
                case CAPTION_NONE:
                // the button already has the full padding of all 4 sides
                break;
            // Any value other than 0, 2, 3 or 4, CAPTION_LEFT included, lands here; textView must
            // be non-null in this branch and the three below.
            default:
                // caption on the left: don't include left padding so text butts up nicely against the left side
                textView.setPadding(textView.getPaddingLeft(), 
                        textView.getPaddingTop(), 
                        textView.getPaddingRight() + pl_normal, 
                        textView.getPaddingBottom());
                paddingBetweenCaptionAndImage = pl_normal;
                pl -= pl_normal; 
                break;
            // Top caption: the normal top padding becomes extra bottom padding on the text,
            // between the caption and the image below it.
            case CAPTION_TOP:
                // don't include top padding
                textView.setPadding(textView.getPaddingLeft(), 
                        textView.getPaddingTop(), 
                        textView.getPaddingRight(), 
                        textView.getPaddingBottom() + pt_normal);
                paddingBetweenCaptionAndImage = pt_normal;
                pt -= pt_normal; 
                break;
            // Right caption: the normal right padding becomes extra left padding on the text,
            // between the image and the caption.
            case CAPTION_RIGHT:
                // don't include right padding
                textView.setPadding(textView.getPaddingLeft() + pr_normal, 
                        textView.getPaddingTop(), 
                        textView.getPaddingRight(), 
                        textView.getPaddingBottom());
                paddingBetweenCaptionAndImage = pr_normal;
                pr -= pr_normal; 
                break;
            // Bottom caption: the normal bottom padding becomes extra top padding on the text,
            // between the image and the caption.
            case CAPTION_BOTTOM:
                // don't include bottom padding
                textView.setPadding(textView.getPaddingLeft(), 
                        textView.getPaddingTop() + pb_normal, 
                        textView.getPaddingRight(), 
                        textView.getPaddingBottom());
                paddingBetweenCaptionAndImage = pb_normal;
                pb -= pb_normal; 
                break;
            
            }   
            // Applied once after the switch, so the reduced side is set together with the other
            // three totals.
            button.setPadding(pl, pt, pr, pb);
        }
    }

    /**
     * Buttons have no value to require, so the required flag is ignored.
     */
    @Override
    public void setRequired(boolean isrequired) {
        return;
    }

    /**
     * refresh runs first so the executor has current context values and the label is set before
     * the click listener can fire.
     */
    @Override
    public void onCreationFinished() {
        super.onCreationFinished();
        refresh();
        
        value.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                invokeConfiguredAction();
            }});
        
        // is this button clickable
        // only if it has an action to perform or a script
        boolean isActionable = isEditable() && ((command != Enums.EMenuCommand.COMMAND_NONE) || (controlConfig != null && controlConfig.getOnChangeScript() != null));
        // A button that is not editable is neither clickable nor focusable, even with a command. A
        // config with an on-change script but COMMAND_NONE still counts as actionable here.
        value.setClickable(isActionable);
        value.setFocusable(isActionable);
        
        // The inner layout stops taking clicks and focus so touches go to the button view, and the
        // button stops mirroring the layout's pressed state.
        mInnerLayout.setClickable(false);
        mInnerLayout.setFocusable(false);
        value.setDuplicateParentStateEnabled(false);
        
        mInnerLayout.addStatesFromChildren();
        mInnerLayout.stopSharing();
        
    }

    /**
     * Does nothing until createInnerField has built the executor.
     */
    @Override
    public void refresh() {
        if (this.executor != null) {
            this.executor.setContextValues(this.mContextValues);
            AbstractFormElement targetControl = null;
            if (controlConfig != null && parentDataView != null) {
                targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
            }
            // Unresolved targets and screen host targets are not bound as data controls. Any other
            // target is bound at its row index from the context values, or at -1 when there are no
            // context values.
            if (targetControl != null && !(targetControl instanceof ScreenHostControl)) {
               int index = -1;
               if (this.mContextValues != null) {
                   index = this.mContextValues.getIndex(targetControl.getControlName());
               }
               this.executor.setDataControl(targetControl, index);
            } else {
                this.executor.setDataControl(null);
            }
            
            executor.update();
            // The button hides itself whenever the executor reports that it is not valid after
            // update.
            setConditionallyHidden(!executor.isValid());
            // The label is rewritten after update because getLabel reads the executor's backing
            // data and column index.
            if (textView != null) {
                textView.setText(getLabel());
            } else if (button instanceof TextView) {
                ((TextView)button).setText(getLabel());
            }
        }
    }

    /**
     * Buttons hold no value: getValue returns null and setValue ignores its input.
     */
    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void setValue(String data) {
        return;
    }

    @Override
    protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
        // Wrap content unless a width or height is configured.
        params.height = this.getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * The inner view wraps its content both ways; its size comes from the minimum width and height
     * set in applyValueStyle.
     */
    @Override
     protected RelativeLayout.LayoutParams createInnerControlParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Buttons never stretch to the parent's width.
     */
    @Override
    public boolean isWidthFillParent() {
        return false;
    }

    /**
     * Hybrid buttons keep the padding from applyValueStyle. Other buttons get at least padLeft
     * through padBottom on each side; e.g. existing padding (3, 12, 0, 5) becomes (5, 12, 5, 5).
     */
    @Override
    public void applyStyle() {
        super.applyStyle();
        if(!isHybridButton()) {
            int l = Math.max(padLeft, value.getPaddingLeft());
            int u = Math.max(padTop, value.getPaddingTop());
            int r = Math.max(padRight, value.getPaddingRight());
            int b = Math.max(padBottom, value.getPaddingBottom());
            
            value.setPadding(l, u, r, b);
        }
    }

    @Override
    public void setFocus() {
        this.value.requestFocus();
    }

    @Override
    public boolean isFocused() {
        return this.value.isFocused();
    }
    
    // Returns the label with its macros replaced using the executor's backing data.
    // Image-only buttons have no label.
    @Override
    public String getLabel() {
        if(isImageButton()) {
            return null;
        }
        else {
            // baseLabel is refreshed from the base class on each call, and a null label yields an
            // empty string rather than null.
            baseLabel = super.getLabel();
            if (baseLabel != null) {
                String backingData = null;
                // Without an executor the backing data is null and the last column index,
                // initially -1, is reused.
                if (this.executor != null) {
                    backingData = this.executor.getBackingData();
                    columnIndex = this.executor.getColumnIndex();
                }
                return Utilities.replaceMacros(baseLabel, this.mContextValues, columnIndex, backingData);
            }
            return "";
        }
    }
    
    // This is the AbstractFormElement method used to modify the label directly. For this page
    // that means we need to set the baseLabel and set the text on the textView
    @Override
    public void setLabel(String labelText) {
        super.setLabel(labelText);
        setBaseLabel(labelText);
        
        // Same text update as refresh: textView first, otherwise the button itself when it is a
        // TextView.
        if(textView != null) {
            textView.setText(getLabel());
        } else if (button instanceof TextView) {
            ((TextView)button).setText(getLabel());
        }
    }
    
    /**
     * Image-only means a hybrid button whose caption location is CAPTION_NONE.
     */
    private boolean isImageButton() {
        return isHybridButton() && (captionLocation == CAPTION_NONE);
    }
    
    /**
     * A button is hybrid exactly when its config carries a default image bitmap; config-less
     * buttons are never hybrid.
     */
    private boolean isHybridButton() {
        return controlConfig != null &&  controlConfig.getDefaultImageBitmap() != null;
    }

    /**
     * True for CAPTION_NONE, CAPTION_TOP, CAPTION_BOTTOM and any other value except CAPTION_LEFT
     * and CAPTION_RIGHT.
     */
    private boolean isVerticalAlignment() {
        return !(captionLocation == CAPTION_LEFT || captionLocation == CAPTION_RIGHT);
    }

    public void setBaseLabel(String label) {
        baseLabel = label;    
    }
    
    /**
     * Editability also decides whether the value view accepts clicks; onCreationFinished further
     * requires an action or script.
     */
    @Override
    public void setEditable(boolean iseditable) {
        super.setEditable(iseditable);
        if (value != null) {
            value.setClickable(iseditable);
        }
    }

    public String getBaseLabel() {
        return baseLabel;
    }

    public View getButtonView() {
        return button;
    }
    
    /**
     * Only ever makes the control visible; a hidden or conditionally hidden button is left as it
     * is.
     */
    @Override
    public void updateRules() {
        if(isVisible() && !isConditionallyHidden()) {
            makeMeVisible();
        }
 
    }
    
    /**
     * Needs an executor whose command is not COMMAND_NONE and which is currently valid; unlike the
     * check in onCreationFinished, on-change scripts and editability do not count.
     */
    @Override
    public boolean isActionable() {
        return executor != null && (executor.getCommand() != Enums.EMenuCommand.COMMAND_NONE) && executor.isValid();
    }
    
    /**
     * Buttons have no right image.
     */
    @Override
    protected View createRightImage() {
        return null;
    }

    public int getCaptionLocation() {
        return captionLocation;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public int getPaddingBetweenCaptionAndImage() {
        return paddingBetweenCaptionAndImage;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }
    
    // only disable the Content Auth Logout button if there isn't a logged in user
    public void shouldDisable() {
        // Every other case, including a missing executor, enables the button.
        if (executor != null && (executor.getCommand() == Enums.EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT) && !executor.isContentAuthLoggedIn()) {
            setDisabled();
        }
        else {
            setEnabled();
        }
    }
}
