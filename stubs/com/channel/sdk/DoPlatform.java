/*
 * Stand-in for the channel's pay SDK, a billing service that is not rebuilt here: it logs the
 * order it is given and answers unpaid, so no paid notice ever comes from it.
 */
package com.channel.sdk;

import android.util.Log;
import android.os.Bundle;

public class DoPlatform {

	public boolean doPay(Bundle order) {
		Log.i("DoPlatform", "doPay " + order + ": unpaid");
		return false;
	}
}
