/*
 * Stand-in for the funcell SDK's Utils, which cannot be had here: a real alert dialog, also
 * logged, and the progress dialog that a pay shows while it waits.
 */
package com.haowan.funcell.common.sdk.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class Utils {

	private static ProgressDialog progress;

	public static void showProgress(Context context) {
		dimssProgress(context);
		progress = ProgressDialog.show(context, null, "Loading...");
	}

	public static void dimssProgress(Context context) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	public static void alert(String message, Context context) {
		Log.i("Utils", "alert: " + message);
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
