package com.torbera.JavaOne.ui;

/**
 * Marks a list content view that scrolls sideways, so its rows (ListExplodingRowView) lay out for
 * horizontal scrolling.
 */
public interface IHorizontallyScrollable
{
}
