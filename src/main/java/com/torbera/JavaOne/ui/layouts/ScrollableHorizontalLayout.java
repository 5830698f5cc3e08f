package com.torbera.JavaOne.ui.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class ScrollableHorizontalLayout extends HorizontalScrollView {
    HorizontalLayout innerLayout;

    public ScrollableHorizontalLayout(Context _activity) {
        super(_activity);
        this.setScrollContainer(true);
        innerLayout = new HorizontalLayout(_activity);
        // super.addView is needed because this class's addView forwards to innerLayout. The inner
        // row is the HorizontalScrollView's only direct child.
        super.addView(innerLayout);
    }

    @Override
    public void addView(View child) {
        // Every child goes into the inner row, because a HorizontalScrollView may hold only one direct
        // child.
        innerLayout.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addView(View child, LayoutParams params) {
        innerLayout.addView(child, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        innerLayout.addView(child, params);
    }
}
