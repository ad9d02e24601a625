/*
 * Drives one session end to end: a loopback GameServer is started and DOMAIN_HOST is pointed at
 * it, PlatformInterface gets the activity, frame, role, listener, uid and token, and then openWeb,
 * doSdkPay, an optional paid notice and startPayTask run in turn. Each step hands work to another
 * thread or to the main looper, so a play() call follows it to let the answers arrive before the
 * next step reads any result.
 */
package com.dravalix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dravalix.PlatformInterface;
import com.haowan.funcell.common.sdk.api.HttpUtils;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Plays the game under Robolectric against the game server's stand-in: opens a web page, pays
 * for an item, optionally sends the paid notice for an order as a channel's server would, and
 * polls for unfinished orders, all with the values that -D gives (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void play() throws Exception {
		// Sends Log output, such as the order line DoPlatform logs and each alert, to the console.
		ShadowLog.stream = System.out;
		GameServer server = new GameServer("login-token");
		// This must be set before any request, because every PlatformInterface call reads
		// DOMAIN_HOST when it posts.
		PlatformInterface.DOMAIN_HOST = server.url();
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		// init must come before openWeb, which casts the stored context to Activity.
		PlatformInterface.init(activity, frame);
		PlatformInterface.setRole("Hero", "role-1", "gs-1");
		PlatformInterface.setPayListener(orders -> System.out.println("pay callback: \"" + orders + "\""));
		PlatformInterface.m_platformConfig.func_platform_uid = "uid-1";
		// A -Dtoken other than the server's "login-token" makes the order come back token_expired,
		// which takes the refresh-and-retry path.
		PlatformInterface.m_platformConfig.func_access_token = System.getProperty("token", "login-token");
		PlatformInterface.m_platformConfig.func_pay_callback = server.url() + "paycallback";

		// The argument order is x, width, y, height, not x, y, width, height.
		PlatformInterface.openWeb(Integer.getInteger("x", 0), Integer.getInteger("width", 400),
				Integer.getInteger("y", 0), Integer.getInteger("height", 300), System.getProperty("url", "about:blank"));
		play(1);
		WebView web = (WebView) frame.getChildAt(0);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) web.getLayoutParams();
		System.out.println("WebView in the FrameLayout at left " + place.leftMargin + ", top " + place.topMargin
				+ ", " + place.width + " x " + place.height + ", loaded " + shadowOf(web).getLastLoadedUrl());

		// A -Dmoney that is not a number throws NumberFormatException here, before anything is
		// sent.
		PlatformInterface.doSdkPay("sdk", System.getProperty("item", "sword"), "Sword", Integer.getInteger("count", 1),
				Float.parseFloat(System.getProperty("money", "6")), (short) 1, "", "");
		play(2);
		// -Dpaid names an order id, such as ord-1 for this server's first order; the server
		// answers "fail" for an id it holds as unpaid under no such name.
		if (System.getProperty("paid") != null) {
			HttpUtils.post(PlatformInterface.m_platformConfig.func_pay_callback, new HttpUtils.ResponseCallback() {
				public void onResponse(String response) { System.out.println("paid notice: " + response); }
				public void onErrorResponse(String error) { System.out.println("paid notice: " + error); }
			}, "order_id", System.getProperty("paid"));
			play(1);
		}
		// With -Dsdk=true the poll counts as the SDK's own, which alone hears of a delay, as an
		// empty callback.
		PlatformInterface.startPayTask(System.getProperty("poll", "all"), Boolean.getBoolean("sdk"));
		// At one poll every 3000 ms, 25 seconds covers about eight polls.
		play(25);
		server.stop();
	}

	// Runs the UI thread for seconds of its clock, a tenth at a time, with a pause between for
	// the server's answers to come in.
	private static void play(int seconds) throws InterruptedException {
		// Each step advances the looper clock by 100 ms, so play(2) runs 20 steps and 2000 ms of
		// posted and delayed work.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
