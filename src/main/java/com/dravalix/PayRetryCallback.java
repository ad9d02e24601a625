/*
 * Continuation for the token refresh that OrderResponseCallback starts when a reply carries an
 * error_code. On success it restarts the payment through PlatformInterface.doSdkPay with the
 * stored purchase parameters. On failure it closes the progress dialog and shows an order-failure
 * alert.
 */
package com.dravalix;

import com.haowan.funcell.common.sdk.api.Utils;

class PayRetryCallback implements PlatformInterface.RefreshTokenCallback{

	final OrderResponseCallback outer;
	private final String payType;
	private final String itemId;
	private final String itemName;
	private final int itemCount;
	private final float moneyAmount;
	private final short lsId;
	private final String extData;
	private final String multPay;
	
	PayRetryCallback(OrderResponseCallback outer,String payType,String itemId,String itemName,int itemCount,float moneyAmount,short lsId,String extData,String multPay){
		this.outer = outer;
		this.payType = payType;
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemCount = itemCount;
		this.moneyAmount = moneyAmount;
		this.lsId = lsId;
		this.extData = extData;
		this.multPay = multPay;
	}
	
	@Override
	public void onSuccess() {
		// Reruns the payment from doSdkPay with the same arguments as the first attempt, so a
		// fresh order reply arrives through a new callback.
		PlatformInterface.doSdkPay(payType, itemId, itemName, itemCount, moneyAmount, lsId,
				extData, multPay);
	}

	@Override
	public void onFail() {
		Utils.dimssProgress(PlatformInterface.sContext);
		// The alert text is chosen as in OrderResponseCallback: fixed text for one DOMAIN_HOST
		// value, and a string resource otherwise.
		if (PlatformInterface.DOMAIN_HOST.equals("http://config.gameserver.example/config/")) {
			Utils.alert("获取订单号失败，请联系客服！", PlatformInterface.sContext);
		} else {
			Utils.alert(PlatformInterface.sContext.getResources().getString(
					RUtils.string(PlatformInterface.sContext, "funcell_getorderfail")), PlatformInterface.sContext);
		}
	}

}
