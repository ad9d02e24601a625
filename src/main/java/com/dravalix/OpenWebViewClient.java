/*
 * WebViewClient for the view made by OpenWebRunnable; it keeps its creator and leaves
 * page-finished handling to the default.
 */
package com.dravalix;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class OpenWebViewClient extends WebViewClient {

	final OpenWebRunnable outer;
	OpenWebViewClient(OpenWebRunnable o){
		this.outer = o;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

	}
}
