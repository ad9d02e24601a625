/*
 * A static facade the game calls: init stores the activity and frame and makes the DoPlatform, and
 * setRole, setPayListener and the public config fields give values that every later request
 * carries. doSdkPay shows progress and posts the order to DOMAIN_HOST, leaving the reply to
 * OrderResponseCallback, while newrefresh_token_request replaces the stored access token.
 * startPayTask keeps one self-rescheduling poll per bill in tasks on the main-looper handler, and
 * the handler passes unfinished orders to the listener. init, and setRole, must come first,
 * because the later calls read the stored context and role fields.
 */
package com.dravalix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.channel.sdk.DoPlatform;
import com.haowan.funcell.common.sdk.api.HttpUtils;
import com.haowan.funcell.common.sdk.api.Utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game calls. Everything but openWeb runs on the UI thread.
 */
public class PlatformInterface {

	/** The game's server; the game can point it elsewhere. */
	public static String DOMAIN_HOST = "http://config.gameserver.example/config/";
	/**
	 * The object is final but its fields are not; each request reads them when it is sent, so a
	 * change affects the next request.
	 */
	public static final PlatformConfig m_platformConfig = new PlatformConfig();
	static Context sContext;
	static FrameLayout sFrameLayout;
	static View sPublicView;
	static DoPlatform sDoPlatform;
	static long currentTime;
	private static String roleName;
	private static String roleId;
	private static String gsId;
	private static PayListener payListener;
	// The running poll of each bill, until closeTask.
	static final Map<String, PayTaskRunable> tasks = new HashMap<>();
	/**
	 * This is in milliseconds, used as the postDelayed gap between polls.
	 */
	private static final long POLL_INTERVAL = 3000;

	/** Hands unfinished orders (what=1, their JSON text) to the game. */
	static final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages with any other what are ignored.
			if (msg.what == 1) {
				doPayCallback((String) msg.obj);
			}
		}
	};

	public static class PlatformConfig {
		public String chan_ext_data;
		public String func_pay_callback;
		public String func_platform_uid;
		public String func_access_token;
	}

	interface RefreshTokenCallback {
		void onSuccess();

		void onFail();
	}

	/** Gets the JSON of the paid orders, or "" when a pay is late. */
	public interface PayListener {
		void onPayCallback(String orders);
	}

	/**
	 * sContext stays null until this runs, so openWeb or doSdkPay called before it fails.
	 */
	public static void init(Activity activity, FrameLayout frameLayout) {
		sContext = activity;
		sFrameLayout = frameLayout;
		sDoPlatform = new DoPlatform();
	}

	/**
	 * These values are sent with every order, and roleId with every poll.
	 */
	public static void setRole(String name, String id, String serverId) {
		roleName = name;
		roleId = id;
		gsId = serverId;
	}

	public static void setPayListener(PayListener listener) {
		payListener = listener;
	}

	static String GetRoleName() {
		return roleName;
	}

	static String GetRoleID() {
		return roleId;
	}

	static String getGsId() {
		return gsId;
	}

	static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * This is the one entry point that switches to the UI thread itself; the test shows x becoming
	 * leftMargin and y becoming topMargin.
	 */
	public static void openWeb(int x, int width, int y, int height, String url) {
		((Activity) sContext).runOnUiThread(new OpenWebRunnable(x, width, y, height, url));
	}

	public static void doSdkPay(String payType, String itemId, String itemName, int itemCount,
			float moneyAmount, short lsId, String extData, String multPay) {
		// The progress dialog opens before the request; the tests show that both success and
		// failure of the order close it.
		Utils.showProgress(sContext);
		// The callback gets every pay argument so that, after a token refresh, it can send the
		// order again and build the channel's order from the same values.
		HttpUtils.post(DOMAIN_HOST + "order", new OrderResponseCallback(moneyAmount, lsId, itemId,
				itemName, itemCount, multPay, payType, extData), "pay_type", payType, "item_id", itemId,
				"item_name", itemName, "item_count", String.valueOf(itemCount), "money",
				String.valueOf(moneyAmount), "ls_id", String.valueOf(lsId), "ext_data", extData,
				"mult_pay", multPay, "role_id", roleId, "role_name", roleName, "gs_id", gsId, "uid",
				m_platformConfig.func_platform_uid, "access_token", m_platformConfig.func_access_token);
	}

	/**
	 * Stores the new token before calling onSuccess, so a retry made in onSuccess sends it. Any
	 * exception while reading the reply, including a missing access_token such as the server's
	 * "{}", and any transport error both end in onFail.
	 */
	static void newrefresh_token_request(final RefreshTokenCallback callback) {
		HttpUtils.post(DOMAIN_HOST + "refresh", new HttpUtils.ResponseCallback() {
			@Override
			public void onResponse(String response) {
				try {
					m_platformConfig.func_access_token = new JSONObject(response).getString("access_token");
				} catch (Exception e) {
					callback.onFail();
					return;
				}
				callback.onSuccess();
			}

			@Override
			public void onErrorResponse(String error) {
				callback.onFail();
			}
		}, "uid", m_platformConfig.func_platform_uid, "access_token", m_platformConfig.func_access_token);
	}

	/** Polls the game's server for the unfinished orders of billNo, or of "all", until closeTask. */
	public static void startPayTask(String billNo, boolean isFromSDK) {
		// Cancelling first means a second start for the same bill replaces the earlier chain of
		// polls instead of running two.
		closeTask(billNo);
		PayTaskRunable task = new PayTaskRunable(billNo, isFromSDK);
		tasks.put(billNo, task);
		// post rather than a direct run, so the first poll happens on the next turn of the main
		// looper.
		handler.post(task);
	}

	static void closeTask(String billNo) {
		// This only drops the pending run; a request already sent still gets its answer.
		PayTaskRunable task = tasks.remove(billNo);
		if (task != null) {
			handler.removeCallbacks(task);
		}
	}

	static void doPayCallback(String orders) {
		// With no listener set, orders are dropped without notice.
		if (payListener != null) {
			payListener.onPayCallback(orders);
		}
	}

	/** One poll, which schedules the next. */
	static class PayTaskRunable implements Runnable {

		final String mBillNo;
		final boolean isFromSDK;
		/**
		 * The response callback reads this count; the test shows an unpaid bill stopping at the
		 * 7th empty poll, and an SDK bill hearing of the delay at the 5th.
		 */
		int currentPollCount;

		PayTaskRunable(String billNo, boolean fromSDK) {
			this.mBillNo = billNo;
			this.isFromSDK = fromSDK;
		}

		@Override
		public void run() {
			// The count goes up before the request, so the answer to the first poll sees 1.
			currentPollCount++;
			HttpUtils.post(DOMAIN_HOST + "unfinished", new PayTaskResponseCallback(this), "bill",
					mBillNo == null ? "all" : mBillNo, "role_id", roleId);
			// The next poll is scheduled whether or not this one succeeds; the chain ends only
			// when closeTask removes it.
			handler.postDelayed(this, POLL_INTERVAL);
		}
	}
}
