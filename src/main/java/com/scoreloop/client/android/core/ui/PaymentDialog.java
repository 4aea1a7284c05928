/*
 * Web dialog that loads its url field when started and ignores resource-load callbacks.
 */
package com.scoreloop.client.android.core.ui;

import android.webkit.WebView;

public class PaymentDialog extends WebViewDialog {
	
	private String url;
	
	protected PaymentDialog() {
		super(null);
	}
	
	@Override
	protected void onStart() {
		loadUrl(url);
	}
	
	@Override
	public void onResourceLoading(WebView view, String url) {
	}
}
