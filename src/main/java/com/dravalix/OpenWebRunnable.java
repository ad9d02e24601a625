/*
 * Builds a WebView that shows a URL inside the shared frame layout at a given pixel rectangle. It
 * creates and attaches views, so it is meant to run on the UI thread. The constructor captures the
 * rectangle and the URL. run creates the view with JavaScript on and attaches a client that points
 * back here. It then places the view with one of two layouts, chosen by API level, and records the
 * placed view in PlatformInterface.sPublicView. Only after that does it show the view and load the
 * URL.
 */
package com.dravalix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class OpenWebRunnable implements Runnable{
	
	private final int openWebX;
	private final int openWebWidth;
	private final int openWebY;
	private final int openWebHeight;
	private final String openWebUrl;
	
	OpenWebRunnable(int x,int width,int y,int height,String url){
		this.openWebX = x;
		this.openWebWidth = width;
		this.openWebY = y;
		this.openWebHeight = height;
		this.openWebUrl = url;
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void run() {
		WebView webView = new WebView(PlatformInterface.sContext);
		// Kept GONE while it is being configured and attached, so it does not show before it is
		// placed.
		webView.setVisibility(View.GONE);
		webView.setWebViewClient(new OpenWebViewClient(this));
		WebSettings webSet = webView.getSettings();
		webSet.setRenderPriority(RenderPriority.HIGH);
		webSet.setJavaScriptEnabled(true);
		
		// Below API 11, the WebView is wrapped in a transparent RelativeLayout. That layout
		// reaches from the origin to the rectangle's far corner and sits at the bottom of the
		// frame. The WebView is anchored to the layout's bottom-right, so its right edge lands at
		// x+width.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			RelativeLayout rl = new RelativeLayout(PlatformInterface.sContext);
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
					openWebX + openWebWidth,
					openWebY + openWebHeight,
					Gravity.BOTTOM);
			RelativeLayout.LayoutParams rlpw = new RelativeLayout.LayoutParams(
					openWebWidth, openWebHeight);
			rlpw.alignWithParent = true;
			rlpw.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlpw.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.setBackgroundColor(Color.TRANSPARENT);
			Display display = ((Activity) PlatformInterface.sContext).getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Lifts the WebView from the screen bottom to the rectangle's bottom edge. For
			// example, with a 1920 px screen, y 100 and height 600, the margin is 1920-600-100 =
			// 1220.
			rlpw.bottomMargin = dm.heightPixels - openWebHeight - openWebY;
			rl.addView(webView, rlpw);
			PlatformInterface.sFrameLayout.addView(rl, rlp);
			PlatformInterface.sPublicView = rl;
		} else {
			// From API 11 on, the WebView is added directly, and its margins put its top-left
			// corner at (x, y).
			PlatformInterface.sPublicView = webView;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(openWebWidth,
					openWebHeight);
			lp.leftMargin = openWebX;
			lp.topMargin = openWebY;
			PlatformInterface.sFrameLayout.addView(PlatformInterface.sPublicView, lp);
		}
		// Shown and loaded only once it is attached in either branch.
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(openWebUrl);

	}

}
