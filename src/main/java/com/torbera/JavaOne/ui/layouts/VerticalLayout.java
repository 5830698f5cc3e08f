/*
 * Vertical LinearLayout whose children default to full width and content height when added without
 * params or with null params; other params are converted by LinearLayout as usual.
 */
package com.torbera.JavaOne.ui.layouts;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class VerticalLayout extends LinearLayout {

    public VerticalLayout(Context _activity) {
        super(_activity);
        this.setOrientation(VERTICAL);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Null params get the same full-width, wrap-height default as generateDefaultLayoutParams.
        if (null == p) {
            return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            return super.generateLayoutParams(p);
        }
    }
}
