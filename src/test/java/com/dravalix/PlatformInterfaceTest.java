/*
 * Runs PlatformInterface against a fresh loopback GameServer per test, checking the web view, the
 * order sent to the channel, token refresh, failure alerts and polling. All the state lives in
 * PlatformInterface statics, so @Before sets the host, role, listener, uid and token again each
 * time. Results are read from side effects: DoPlatform's log lines for orders, Robolectric's
 * dialog shadows for alerts and progress, and payCallbacks for what the game hears.
 */
package com.dravalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dravalix.PlatformInterface.PayTaskRunable;
import com.haowan.funcell.common.sdk.api.HttpUtils;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformInterfaceTest {

	/**
	 * This is the alert text when the order reply is unusable while DOMAIN_HOST points at the test
	 * server.
	 */
	private static final String SUBMIT_FAIL = "Submitting the order failed, please submit it again.";
	private GameServer server;
	private FrameLayout frame;
	private final List<String> payCallbacks = new ArrayList<>();

	@Before
	public void startGame() throws Exception {
		server = new GameServer("login-token");
		PlatformInterface.DOMAIN_HOST = server.url();
		Activity activity = Robolectric.setupActivity(Activity.class);
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
		PlatformInterface.init(activity, frame);
		PlatformInterface.setRole("Hero", "role-1", "gs-1");
		PlatformInterface.setPayListener(payCallbacks::add);
		PlatformInterface.m_platformConfig.func_platform_uid = "uid-1";
		PlatformInterface.m_platformConfig.func_access_token = "login-token";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void openWebPlacesALoadedWebViewOverTheGame() {
		PlatformInterface.openWeb(10, 300, 20, 200, "https://example.org/news");
		// Runs the OpenWebRunnable that openWeb posted, so the frame holds the WebView before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		WebView web = (WebView) frame.getChildAt(0);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) web.getLayoutParams();
		assertEquals(web, PlatformInterface.sPublicView);
		// The test passes x=10, width=300, y=20, height=200, so this checks that x and y land in
		// the margins.
		assertEquals("10 20 300 200", place.leftMargin + " " + place.topMargin + " " + place.width + " " + place.height);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("https://example.org/news", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void payHandsTheServersOrderToTheChannel() throws Exception {
		pay("sword");

		assertEquals(1, paidOrders().size());
		// ord-1 is the server's first order id, MONEY=6.0 is 6f printed as a float, and
		// PAY_ITEM_NUM=2 is the count that pay() passes.
		for (String value : new String[] {"ORDER_STRING=ord-1", "MONEY=6.0", "PAY_ITEM_STRING=sword", "PAY_ITEM_NUM=2", "ROLE_ID=role-1", "USER_NAME=Hero", "GS_ID=gs-1"}) {
			assertTrue(value, paidOrders().get(0).contains(value));
		}
		assertFalse(progressShown());
	}

	@Test
	public void payWithAStaleTokenRefreshesItOnceAndRetries() throws Exception {
		// The server expects "login-token", so this order is refused; the refresh then gives uid +
		// "-" + 1 = "uid-1-1", and the retried order carries it.
		PlatformInterface.m_platformConfig.func_access_token = "old-token";
		pay("sword");

		assertEquals("uid-1-1", PlatformInterface.m_platformConfig.func_access_token);
		assertEquals(1, paidOrders().size());
		assertTrue(paidOrders().get(0).contains("ACCESS_TOKEN=uid-1-1"));
	}

	@Test
	public void payFailuresCloseTheProgressAndAlert() throws Exception {
		// The server refuses an empty item id with no f_orderid.
		pay("");
		// An empty item id gets an error_code of "" and no f_orderid from the server.
		assertEquals(SUBMIT_FAIL, lastAlert());
		assertFalse(progressShown());

		// A token refresh that the server refuses (no uid) ends the pay.
		PlatformInterface.m_platformConfig.func_platform_uid = "";
		PlatformInterface.m_platformConfig.func_access_token = "old-token";
		pay("sword");
		assertEquals("Could not get an order number, please contact customer service.", lastAlert());
		assertFalse(progressShown());

		// Calling the callback directly feeds it replies the server never sends: a JSON array and
		// a cut-off object.
		OrderResponseCallback order = new OrderResponseCallback(6f, (short) 1, "sword", "Sword", 1, "", "sdk", "");
		order.onResponse("[]");
		assertEquals(SUBMIT_FAIL, lastAlert());
		order.onResponse("{\"error_code\":");
		assertEquals(SUBMIT_FAIL, lastAlert());

		// With the default host, the alerts expected below are worded differently from SUBMIT_FAIL
		// and the refusal above, so the wording depends on DOMAIN_HOST; null is what HttpUtils
		// passes for an empty body.
		PlatformInterface.DOMAIN_HOST = "http://config.gameserver.example/config/";
		order.onResponse(null);
		assertEquals("提交参数失败了， 请重新提交处理哦！", lastAlert());
		// This is the same failure as a refused token refresh, reached directly.
		new PayRetryCallback(order, "sdk", "sword", "Sword", 1, 6f, (short) 1, "", "").onFail();
		assertEquals("获取订单号失败，请联系客服！", lastAlert());
		// None of these failures reached DoPlatform.
		assertTrue(paidOrders().isEmpty());
	}

	@Test
	public void pollHandsPaidOrdersToTheGameAndStops() throws Exception {
		pay("sword");
		List<String> notice = new ArrayList<>();
		// Plays the channel's server sending the paid notice, which moves ord-1 to the server's
		// paid list.
		HttpUtils.post(server.url() + "paycallback", new HttpUtils.ResponseCallback() {
			public void onResponse(String response) { notice.add(response); }
			public void onErrorResponse(String error) { notice.add(error); }
		}, "order_id", "ord-1");
		play(1);
		assertEquals("[success]", notice.toString());

		PlatformInterface.startPayTask("ord-1", true);
		play(1);
		// After one second the poll's answer has closed the task, yet the game hears of the order
		// only within the next two seconds.
		assertTrue(payCallbacks.isEmpty());
		assertTrue(PlatformInterface.tasks.isEmpty());
		play(2);
		assertEquals(1, payCallbacks.size());
		assertTrue(payCallbacks.get(0).startsWith("[{\"f_orderid\":\"ord-1\""));
	}

	@Test
	public void pollCountsDecideWhenAnUnpaidBillStops() {
		PlatformInterface.startPayTask("all", false);
		// An empty list for "all" closes that task at once, on the first poll.
		new PayTaskResponseCallback(PlatformInterface.tasks.get("all")).onResponse("[]");
		assertTrue(PlatformInterface.tasks.isEmpty());

		PlatformInterface.startPayTask("ord-1", false);
		PlatformInterface.startPayTask("ord-2", true);
		// Setting currentPollCount directly stands for polls 1 to 7 without waiting 3 s for each;
		// both bills survive polls 1 to 6 and close on the 7th.
		for (int poll = 1; poll <= 7; poll++) {
			assertEquals(2, PlatformInterface.tasks.size());
			// The array copy is needed because the response callback may remove the task from
			// tasks during the loop.
			for (PayTaskRunable task : PlatformInterface.tasks.values().toArray(new PayTaskRunable[0])) {
				task.currentPollCount = poll;
				new PayTaskResponseCallback(task).onResponse("[]");
			}
			// Only the SDK's pay hears of the delay, and only at the 5th poll.
			assertEquals(poll < 5 ? 0 : 1, payCallbacks.size());
		}
		// The SDK bill's delay notice is an empty string.
		assertEquals("", payCallbacks.get(0));
		assertEquals("Network delays may hold up your purchase, please play on meanwhile. Thank you for your support!", lastAlert());
		assertTrue(PlatformInterface.tasks.isEmpty());
	}

	private void pay(String itemId) throws InterruptedException {
		PlatformInterface.doSdkPay("sdk", itemId, "Sword", 2, 6f, (short) 1, "", "");
		assertTrue(progressShown());
		// Two seconds covers the order round trip, plus a token refresh and a retry when one
		// happens.
		play(2);
	}

	// Runs the UI thread for seconds of its clock, a tenth at a time, with a pause between for
	// the server's answers to come in.
	private static void play(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			// The real sleep gives HttpUtils' thread time to answer, and idleFor then runs what it
			// posted, together with any delayed polls now due.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static List<String> paidOrders() {
		// DoPlatform logs one line under this tag for each doPay, so this is the list of orders
		// handed to the channel.
		return ShadowLog.getLogsForTag("DoPlatform").stream().map(log -> log.msg).toList();
	}

	private static String lastAlert() {
		// Only the latest alert is read, so a test checks each alert right after the step that
		// shows it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static boolean progressShown() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}
}
