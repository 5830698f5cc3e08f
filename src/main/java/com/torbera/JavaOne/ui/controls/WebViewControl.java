/*
 * Shows web content inside a form screen as a control. setValue and the link handler treat the
 * inherited value field as a WebView, and setValue loads either a URL or raw HTML after macro
 * expansion. Links to another host go to the screen flow's browser, and same-host links load in
 * place. Page script can call FinishContentAuth through the "pyx" interface to report that content
 * authentication finished for the enclosing screen. getValue returns null, so the control yields
 * no form data.
 */
package com.torbera.JavaOne.ui.controls;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.PyxisWebView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

public class WebViewControl extends FormControlContainer {

	/**
	 * Name under which the bridge object appears to page script, as in pyx.FinishContentAuth().
	 */
	private static String PYX_INTERFACE = "pyx";
	
	public WebViewControl(BaseActivity activity, Control controlConfig,
			RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	@SuppressWarnings("deprecation")
	protected View createInnerField() {
		PyxisWebView webView = new PyxisWebView(activity);
		
		webView.setWebViewClient(new WebViewClientControl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new PyxisContentAuthCompleteFunction(), PYX_INTERFACE);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	       
	    // Lets the activity supply a context menu on long-press over the page.
	    activity.registerForContextMenu(webView);

		return webView;
	}

	public String getValue() {
		return null;
	}

	public void setValue(String value) {
		if (value != null && value.length() > 0) {
			value = Utilities.replaceAllMacros(value);
		}

		if (value!=null && value.toLowerCase().startsWith("http")) {
			((WebView)this.value).loadUrl(value);
		} else if (value!=null) {
			((WebView)this.value).loadDataWithBaseURL(null, value, "text/html", "utf-8", null);
		}
	}

	@Override
	protected RelativeLayout.LayoutParams createInnerControlParams() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		// Each dimension falls back to WRAP_CONTENT when the config gives none.
		params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth,
				controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	protected View createRightImage() {
		return null;
	}

	/**
	 * Required and editable have no effect on this control.
	 */
	@Override
	public void setRequired(boolean isrequired) {
	}

	@Override
	public void setEditable(boolean iseditable) {

	}
	
	private class WebViewClientControl extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A link to another site opens in the browser, away from the view that holds the pyx
			// interface.
			String host = view.getUrl() != null ? Uri.parse(view.getUrl()).getHost() : null;
			// With no current URL, or none with a host, every link opens in the browser. Hosts
			// compare case-insensitively, so "Example.com" matches "example.com".
			if(host == null || !host.equalsIgnoreCase(Uri.parse(url).getHost()))
			{
				ScreenFlowManager.getInstance().showBrowser(url);
			}
			else if(value!=null)
			{
				((WebView)value).loadUrl(url);
			}
			// Returning true stops the WebView's own navigation, which is why the same-host branch
			// calls loadUrl itself.
			return true;
		}
	}

	@Override
	public void onCreationFinished() {
		// Drops any click listener and makes the view clickable and focusable, including in touch
		// mode.
		value.setOnClickListener(null);
		value.setClickable(true);
		value.setFocusable(true);
		value.setFocusableInTouchMode(true);
	}
	
	public class PyxisContentAuthCompleteFunction {
		/**
		 * Invoked from page script; reports the ID of the screen whose data view holds this
		 * control.
		 */
		@JavascriptInterface
		public void FinishContentAuth() {
			
			//notify ScreenFlowManager that content authentication finished for this screen
			ScreenFlowManager.getInstance().finishContentAuthSuccess(parentDataView.getBaseView().getScreenConfig().getID());
		}
	}
}
