/*
 * Horizontal LinearLayout whose single-argument addView always wraps the child in WRAP_CONTENT
 * width and height params, so each child keeps its natural size.
 */
package com.torbera.JavaOne.ui.layouts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class HorizontalLayout extends LinearLayout {

    public HorizontalLayout(Context _activity) {
        super(_activity);
        this.setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child) {
        this.addView(child, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
