package com.torbera.JavaOne.ui.layouts;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class ScrollableHorizontalLayout extends ScrollView {
    HorizontalLayout innerLayout;

    public ScrollableHorizontalLayout(Context _activity) {
        super(_activity);
        this.setScrollContainer(true);
        innerLayout = new HorizontalLayout(_activity);
        // super.addView is needed because this class's addView forwards to innerLayout. The inner
        // row is the ScrollView's only direct child.
        super.addView(innerLayout);
    }

    @Override
    public void addView(View child) {
        // Every child goes into the inner row, because a ScrollView may hold only one direct
        // child.
        innerLayout.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addView(View child, LayoutParams params) {
        innerLayout.addView(child, params);
    }
}
