/*
 * Handles the reply to a PayTaskRunable's poll for unfinished orders, reading that task's bill
 * number, poll count and origin flag. A reply that looks like a non-empty JSON array is posted to
 * PlatformInterface.handler as message 1 after two seconds, and the task is closed. Any other
 * reply closes the task or waits, depending on the bill number and the poll count.
 */
package com.dravalix;

import android.os.Message;
import android.util.Log;

import com.haowan.funcell.common.sdk.api.HttpUtils;
import com.haowan.funcell.common.sdk.api.Utils;

class PayTaskResponseCallback implements HttpUtils.ResponseCallback{

	final PlatformInterface.PayTaskRunable outer;
	PayTaskResponseCallback(PlatformInterface.PayTaskRunable p){
		this.outer = p;
	}
	
	@Override
	public void onResponse(String orderListJsonData) {
		Log.i("PlatformInterface", "unfinished orderListJsonData = "
				+ orderListJsonData);
		// Only text that starts with [, ends with ] and is not exactly [] counts as orders. A JSON
		// object or error text is therefore handled as empty.
		if (orderListJsonData == null || "[]".equals(orderListJsonData) ||
				!orderListJsonData.startsWith("[") ||!orderListJsonData.endsWith("]")) {
			// For one specific bill, a poll count above 6 closes the task. A count of exactly 5
			// sends an empty pay callback and a delay alert, but only if the purchase came from
			// the SDK. Counts of 6 or below 5 leave the task polling.
			if (outer.mBillNo != null && !"all".equals(outer.mBillNo)) {
				if (6 < outer.currentPollCount) {
					PlatformInterface.closeTask(outer.mBillNo);
				} else if (5 == outer.currentPollCount) {
					if (outer.isFromSDK) {
						PlatformInterface.doPayCallback("");
						if (PlatformInterface.DOMAIN_HOST
								.equals("http://config.gameserver.example/config/")) {
							Utils.alert("亲，网络延迟可能造成到账时间延迟，请先试玩游戏，感谢支持!",
									PlatformInterface.sContext);
						} else {
							Utils.alert(PlatformInterface.sContext.getResources().getString(
									RUtils.string(PlatformInterface.sContext,
											"funcell_delaypay")), PlatformInterface.sContext);
						}
						Log.i("PlatformInterface",
								"unfinished pay task handing....");
					}
				}

			} else {
				// A null bill number or "all" closes the task at the first empty reply.
				PlatformInterface.closeTask(outer.mBillNo);
			}
		} else {
			Log.i("PlatformInterface", "unfinished orderListJsonData is not null");

			Message msg = new Message();
			msg.obj = orderListJsonData;
			msg.what = 1;
			// The raw array text goes in obj with what set to 1, delivered 2000 ms later.
			PlatformInterface.handler.sendMessageDelayed(msg, 2000);
			PlatformInterface.closeTask(outer.mBillNo);
		}
	}

	@Override
	public void onErrorResponse(String error) {
		// Only logs; the task is not closed here, so polling state is unchanged.
		Log.i("PlatformInterface", "unfinished error is " + error);
	}

}
