/*
 * Vertical scrolling container that holds one inner VerticalLayout as its direct child and sends
 * the overridden add and clear calls to that column instead of to itself.
 */
package com.torbera.JavaOne.ui.layouts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.torbera.JavaOne.ui.activity.BaseActivity;

public class ScrollableVerticalLayout extends ScrollView {
    VerticalLayout innerLayout;
    protected BaseActivity activity;

    public ScrollableVerticalLayout(BaseActivity _activity) {
        super(_activity);
        activity = _activity;
        this.setScrollContainer(true);
        innerLayout = new VerticalLayout(_activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // super.addView skips the forwarding override; MATCH_PARENT width makes the column span
        // the scroll view, and WRAP_CONTENT height lets it grow past the viewport so it can
        // scroll.
        super.addView(innerLayout, params);
    }

    @Override
    public void addView(View child) {
        innerLayout.addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        innerLayout.addView(child, params);
    }

    @Override
    public void removeAllViews() {
        // Clears only the inner column's children, so the column itself stays attached.
        innerLayout.removeAllViews();
    }
}
