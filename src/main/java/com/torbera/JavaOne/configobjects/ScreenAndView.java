/*
 * Pairs a screen with one of its views. The ID constructor loads the screen from the DBConfig
 * singleton and lets that screen pick the requested view or its default.
 */
package com.torbera.JavaOne.configobjects;

import com.torbera.JavaOne.config.DBConfig;

public class ScreenAndView {
	private Screen screen;
	private ViewConfig view;

	public ScreenAndView(int screenID, int viewID) {
		screen = DBConfig.getInstance().getScreenConfig(screenID);
		view = screen.getViewOrDefault(viewID);
	}

	public ScreenAndView(Screen s, ViewConfig v) {
		screen = s;
		view = v;
	}

	public void setView(ViewConfig view) {
		this.view = view;
	}

	public ViewConfig getView() {
		return view;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}
}
