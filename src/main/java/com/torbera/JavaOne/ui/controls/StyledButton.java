/*
 * Button that, when bound to a ButtonControl, tints its background for the disabled and pressed
 * states and copies its selected and pressed state onto the control's inner layout. It also draws
 * the control's borders under its own content and raises short actionable buttons to a minimum
 * height. Without a ButtonControl, only the baseline font size set in each constructor differs
 * from a plain Button.
 */
package com.torbera.JavaOne.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.util.Utilities;

public class StyledButton extends Button {

	/**
	 * Re-entrancy guard: changing the inner layout's state may lead back into
	 * drawableStateChanged, and while this flag is set the nested call only runs the superclass
	 * logic.
	 */
	private boolean settingChildren;

	private ButtonControl mFormElement = null;
	
	public StyledButton(Context context) {
		super(context);
		
		StyleFactory.setBaseLineFontSize(this);
	}

	public StyledButton(Context context, ButtonControl formElement) {
		super(context);
		mFormElement = formElement;
		StyleFactory.setBaseLineFontSize(this);
	}

	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		StyleFactory.setBaseLineFontSize(this);
	}
	
	@Override
	public void drawableStateChanged() {
		if(mFormElement == null){
			super.drawableStateChanged();
			return;
		}
		Drawable d = getBackground();
		if(d==null){
			super.drawableStateChanged();
			return;
		}
			
		// A disabled button multiplies its background by gray. A pressed button that is selected
		// or focused uses the shared pressed filter, and every other state clears the filter.
		if(!isEnabled())
			d.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		else if((isSelected()|| isFocused()) && isPressed()){
			d.setColorFilter(StyleFactory.pressedFilter);
			invalidate();
		}
		else
			d.setColorFilter(null);
		
		
        if (!settingChildren) {
        	settingChildren = true;
	        
	        boolean selectedOrFocused = (isSelected()|| isFocused());
	        boolean isPress = isPressed();
	        
	        View v = mFormElement.getInnerLayout();
	        v.setSelected(selectedOrFocused);
	        v.setPressed(isPress);
	         
	        super.drawableStateChanged();
	        
	        settingChildren = false;
        } else {
        	super.drawableStateChanged();
        }        
	}
	
    protected void onDraw(Canvas canvas) {
    	
    	if(mFormElement!=null){
    		// shouldDisable runs before every draw. The borders use the rollover style when the
    		// button is highlighted and that style exists, and the normal style otherwise.
    		mFormElement.shouldDisable();
            boolean highlighted = (isPressed() || isSelected() || isFocused());
            StyleConfig sc = mFormElement.getStyleConfig();
            if(highlighted)
            	if(mFormElement.getRollOverStyleConfig() != null)
            		sc = mFormElement.getRollOverStyleConfig();
            FormFactory.setBorders(canvas, mFormElement, sc, null, true);
        }
    	super.onDraw(canvas);
    }


    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// Only actionable buttons bound to a form element are adjusted.
    	if(mFormElement==null || !mFormElement.isActionable())
    		return;

		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		boolean changed = false;

    	//check the height to ensure the button looks good when it is clicked
		//if it has the default height, make the padding a bit larger
		
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

	    if (heightMode != MeasureSpec.EXACTLY) {
	    	// The target is 20 scaled pixels, lowered to any AT_MOST limit. For example, a
	    	// measured height of 15 leaves a shortfall of 5, rounded to 6, so 3 pixels go to the
	    	// top padding, 3 to the bottom, and the height becomes 21.
	    	int shouldBeHeight = Utilities.getScaledPixels(20);
	    	if(heightMode == MeasureSpec.AT_MOST){
	    		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
	    		if(maxHeight < shouldBeHeight)
	    			shouldBeHeight = maxHeight;
	    	}

	    	if(height < shouldBeHeight){
	    		changed = true;
	    		//we will need to add padding to both sides equally to the height up to 20
	    		int changeHeight = shouldBeHeight - height;
				//find the lowest even number that is greater than or equal to changeHeight
				changeHeight += (changeHeight % 2);
				int top = getPaddingTop() + (changeHeight/2);
				int bottom = getPaddingBottom()+ (changeHeight/2);
				
				this.setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);

				// The padding is changed, but the measured height is set directly here rather than
				// by measuring again.
				height += changeHeight;
	    	}
		}

		if(changed)
			this.setMeasuredDimension(width, height);
    }
}
