/*
 * Handles the server reply to an order request. When the reply holds an order id, it hands a
 * Bundle of payment details to sDoPlatform.doPay. The constructor stores the purchase parameters,
 * and onResponse parses the reply. A non-blank error_code starts a token refresh, and its
 * PayRetryCallback reruns the payment with the same parameters. Null, unparsable or id-less
 * replies close the progress dialog and show a submit-failure alert. That alert uses fixed text
 * when DOMAIN_HOST equals one config URL, and a string resource otherwise.
 */
package com.dravalix;

import android.os.Bundle;
import android.util.Log;

import com.haowan.funcell.common.sdk.api.HttpUtils;
import com.haowan.funcell.common.sdk.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class OrderResponseCallback implements HttpUtils.ResponseCallback{

	private final float moneyAmount;
	private final short lsId;
	private final String itemId;
	private final String itemName;
	private final int itemCount;
	private final String multPay;
	private final String payType;
	/**
	 * Passed on only to the retry; the Bundle's STRING_EXT_DATA comes from the platform config
	 * instead.
	 */
	private final String extData;
	
	OrderResponseCallback(float moneyAmount,short lsId,String itemId,String itemName,int itemCount,String multPay,String payType,String extData){
		this.moneyAmount = moneyAmount;
		this.lsId = lsId;
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemCount = itemCount;
		this.multPay = multPay;
		this.payType = payType;
		this.extData = extData;
	}
	
	@Override
	public void onResponse(String response) {
		JSONObject order = null;
		// A null reply counts as a failed submission: the dialog closes and an alert is shown.
		if (response == null) {
			Utils.dimssProgress(PlatformInterface.sContext);
			if (PlatformInterface.DOMAIN_HOST.equals("http://config.gameserver.example/config/")) {
				Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
			} else {
				Utils.alert(PlatformInterface.sContext.getResources().getString(
						RUtils.string(PlatformInterface.sContext,
								"funcell_submitfail")), PlatformInterface.sContext);
			}
		} else {
			JSONTokener jsonParser = new JSONTokener(response);
			try {
				// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
				order = (JSONObject) jsonParser.nextValue();
				Log.i("PlatformInterface", "order = " + order);
				// 接下来的就是JSON对象的操作了
				String err_code = order.getString("error_code");
				// Any non-blank error_code is taken as a token problem. The token is refreshed,
				// and on success PayRetryCallback reruns doSdkPay. The progress dialog stays open
				// on this path.
				if (err_code != null && err_code.trim().length() > 0) {
					Log.e("platform", "需要重新刷新ＴＯＫＥＮ来处理支付开始");
					PlatformInterface.newrefresh_token_request(new PayRetryCallback(this, payType, itemId, itemName, itemCount, moneyAmount, lsId, extData, multPay));
					Log.e("PlatformInterface", "获取订单号失败" + err_code);
					return;
				}
			} catch (JSONException | ClassCastException ex) {
				// If parsing succeeded but a key lookup failed (for example, no error_code key),
				// order is set and flow continues to the order id.
				if (order == null) {
					ex.printStackTrace();
					Log.e("PlatformInterface", "读取订单号信息出错了＝＝＝＝＝＝");
					Utils.dimssProgress(PlatformInterface.sContext);
					if (PlatformInterface.DOMAIN_HOST.equals("http://config.gameserver.example/config/")) {
						Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
					} else {
						Utils.alert(PlatformInterface.sContext.getResources().getString(
								RUtils.string(PlatformInterface.sContext,
										"funcell_submitfail")), PlatformInterface.sContext);
					}
					return;
				}
			}

			String orderid = null;
			try {
				// f_orderid is the one key required beyond a parsed object; without it the flow
				// stops with the same alert as a parse failure.
				orderid = order.getString("f_orderid");
			} catch (JSONException ex) {
				ex.printStackTrace();
				Log.e("PlatformInterface", "读取订单号信息出错了＝＝orderid error＝＝＝＝");
				Utils.dimssProgress(PlatformInterface.sContext);
				if (PlatformInterface.DOMAIN_HOST.equals("http://config.gameserver.example/config/")) {
					Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
				} else {
					Utils.alert(PlatformInterface.sContext.getResources().getString(
							RUtils.string(PlatformInterface.sContext,
									"funcell_submitfail")), PlatformInterface.sContext);
				}
				return;
			}

			String pOrder = null;
			String pSign = null;
			String pSubmitTime = null;
			// 获取的交易流水号
			String transNo = null;
			// 获取的accessKey码
			String accesskey = null;
			// The platform fields are optional and stay null in the Bundle when absent. They are
			// read in pairs, so a missing platform_order also leaves platform_sign unread.
			try {
				pOrder = order.getString("platform_order");
				pSign = order.getString("platform_sign");

			} catch (Exception ex1) {
			}

			// Likewise, a missing platform_orderNumber leaves platform_accessKey unread.
			try {
				transNo = order
						.getString("platform_orderNumber");
				accesskey = order
						.getString("platform_accessKey");
			} catch (Exception ex2) {
			}

			try {
				pSubmitTime = order.getString("platform_submit_time");
			} catch (Exception ex3) {
				pSubmitTime = null;
			}

			// Records the current time in shared static state just before the payment starts.
			PlatformInterface.currentTime = PlatformInterface.getCurrentTime();
			Log.i("PlatformInterface", "moneyAmount = " + moneyAmount
					+ " , pOrder = " + pOrder + " , pSign = " + pSign
					+ " , userName = " + PlatformInterface.GetRoleName() + " , roleId = "
					+ PlatformInterface.GetRoleID());

			// Merges the reply's order fields with this callback's item data and with role, server
			// and config values read from PlatformInterface at this moment.
			final Bundle bindle = new Bundle();
			bindle.putString("USER_NAME", PlatformInterface.GetRoleName());
			bindle.putFloat("MONEY", moneyAmount);
			bindle.putShort("LS_ID", lsId);
			bindle.putString("GS_ID", PlatformInterface.getGsId());
			bindle.putString("ROLE_ID", PlatformInterface.GetRoleID());
			bindle.putString("ORDER_STRING", orderid);
			bindle.putString("PAY_ITEM_STRING", itemId);
			bindle.putString("PAY_ITEM_NAME", itemName);
			bindle.putInt("PAY_ITEM_NUM", itemCount);
			bindle.putString("PAY_PLATFORM_ORDER", pOrder);
			bindle.putString("PAY_PLATFORM_SIGN", pSign);
			bindle.putString("PAY_PLATFORM_SUBMIT_TIME", pSubmitTime);
			bindle.putString("STRING_EXT_DATA",
					PlatformInterface.m_platformConfig.chan_ext_data);
			bindle.putString("PAY_CALLBACK_URL",
					PlatformInterface.m_platformConfig.func_pay_callback);
			bindle.putString("PAY_PLATFORM_UID",
					PlatformInterface.m_platformConfig.func_platform_uid);
			bindle.putString("ACCESS_TOKEN",
					PlatformInterface.m_platformConfig.func_access_token);
			bindle.putString("PAY_PLATFORM_MULT_PAY_KEY", multPay);
			bindle.putString("platform_orderNumber", transNo);
			bindle.putString("platform_accessKey", accesskey);

			Utils.dimssProgress(PlatformInterface.sContext);
			PlatformInterface.sDoPlatform.doPay(bindle);
		}
	}

	@Override
	public void onErrorResponse(String error) {
		// A transport error only logs and closes the dialog; it shows no alert and makes no retry.
		Log.e("PlatformInterface", "pay get order error is " + error);
		Utils.dimssProgress(PlatformInterface.sContext);
	}

}
