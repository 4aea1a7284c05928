/*
 * Dialog that hosts one WebView. The constructors create the view. onCreate builds a vertical
 * layout, wraps the view through createContentLayout, installs LoadResourceClient and applies
 * configureSettings. The client forwards each resource load to onResourceLoading, so subclasses
 * can watch URLs by overriding that hook. loadUrl and stopLoading delegate to the view, and
 * clearCookies empties the app-wide cookie store.
 */
package com.scoreloop.client.android.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * This class is used internally.
 */
public class WebViewDialog extends Dialog {
	/**
	 * Exists from construction, so loadUrl works before onCreate. Loads made that early do not
	 * reach onResourceLoading, because the client is installed only in onCreate.
	 */
	private WebView webView;
	private WebViewClient webViewClient;

	public WebViewDialog(Context context) {
		super(context);
		initWebView();
	}

	public WebViewDialog(Context context, int theme) {
		super(context, theme);
		initWebView();
	}

	private void initWebView() {
		webView = new WebView(getContext());
	}

	/**
	 * Places the given view in a FrameLayout that fills the vertical parent with weight 1. Its
	 * minimum size is the display minus 20 px wide and 90 px high, so a 480x800 display gives at
	 * least 460x710.
	 */
	protected View createContentLayout(Context context, View webView) {
		final FrameLayout contentView = new FrameLayout(context);
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1);
		contentView.setLayoutParams(contentLayoutParams);

		Display display = this.getWindow().getWindowManager().getDefaultDisplay();
		contentView.setMinimumHeight(display.getHeight() - 90);
		contentView.setMinimumWidth(display.getWidth() - 20);
		contentView.addView(webView);

		// The zoom controls come from the webView field rather than the parameter. They are pinned
		// to the bottom and hidden.
		View zoomControls = this.webView.getZoomControls();
		contentView.addView(zoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		zoomControls.setVisibility(View.GONE);

		return contentView;
	}
	
	public void stopLoading() {
		webView.stopLoading();
	}
	
	protected void configureSettings(WebSettings settings) {
		// Subclasses that override this lose JavaScript and the UTF-8 default unless they call
		// super.
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
	}
	
	protected void onResourceLoading(WebView view, String url) {
	}
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
	
	public void clearCookies() {
		// Creating the sync manager first lets CookieManager be used. The sync then writes the
		// removal to persistent storage.
		CookieSyncManager syncManager = CookieSyncManager.createInstance(this.getContext());
		CookieManager.getInstance().removeAllCookie();
		syncManager.sync();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Context context = getContext();
		
		final LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(mainLayout);
		
		webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1));
		webViewClient = new LoadResourceClient();
		webView.setWebViewClient(webViewClient);

		mainLayout.addView(createContentLayout(context, webView));

		WebSettings webSettings = webView.getSettings();
		// Settings are applied after the client is set and before the dialog is shown.
		configureSettings(webSettings);
	}
	
	/**
	 * Lets the overridable onResourceLoading hook observe each resource the page loads.
	 */
	private class LoadResourceClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			onResourceLoading(view, url);
		}
	}
}
