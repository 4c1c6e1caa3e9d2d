package com.fenletor.goqueuereceipt.model;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.fenletor.common.GoQueueApplication;
import com.fenletor.goqueuereceipt.webservice.JSONParser;

public class Utils {
	static String TAG = "Utils :: ";

	/**
	 * Hiding or showing the combined system bar for the whole device takes a privileged shell
	 * command, which this app does not run. Each screen hides its own bars through its window
	 * flags instead, so this only logs the request.
	 */
	public static void setCombinedBarVisibility(boolean visible) {
		Log.d(TAG, "setCombinedBarVisibility : " + visible);
	}

	/**
	 * Reboots through PowerManager. A null context uses the application context.
	 */
	public static void rebootDevice(Context context) {
		if (context == null) {
			context = GoQueueApplication.getAppContext();
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		powerManager.reboot(null);
	}

	/**
	 * GETs the url through JSONParser and returns the body as UTF-8 text, or null when the request
	 * fails.
	 */
	public static String getUrlResponse(String url) {
		try {
			return new JSONParser().getStringFromUrlUsingGET(url, null);
		} catch (Exception e) {
			Log.d(TAG, "getUrlResponse " + url + " : " + e.toString());
			return null;
		}
	}
}
