/*
 * Stand-in for the funcell SDK's HttpUtils, which cannot be had here: a form POST on a thread of
 * its own, answered on the UI thread.
 */
package com.haowan.funcell.common.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	public interface ResponseCallback {
		void onResponse(String response);

		void onErrorResponse(String error);
	}

	/**
	 * Posts the name and value pairs to url. An empty reply is answered as null, an error status as
	 * an error.
	 */
	public static void post(final String url, final ResponseCallback callback, final String... params) {
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				StringBuilder form = new StringBuilder();
				for (int i = 0; i < params.length; i += 2) {
					form.append(i == 0 ? "" : "&").append(params[i]).append('=')
							.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
				}
				URLConnection connection = new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
				String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				ui.post(() -> callback.onResponse(body.isEmpty() ? null : body));
			} catch (IOException e) {
				ui.post(() -> callback.onErrorResponse(e.toString()));
			}
		}).start();
	}
}
