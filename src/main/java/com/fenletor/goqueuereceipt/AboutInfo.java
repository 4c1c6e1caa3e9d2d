package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.fenletor.goqueuereceipt.model.WifiConnectionChangeReceiver;

/**
 * Keeps the splash screen's Wi-Fi views (icon, IP, SSID, channel) up to date while it is shown.
 */
public class AboutInfo {
	private final Activity activity;
	private final WifiConnectionChangeReceiver wifiReceiver = new WifiConnectionChangeReceiver();

	/**
	 * WifiConnectionChangeReceiver looks the views up in the Context it is given, so it is always
	 * handed the Activity, whatever Context the broadcast arrives with.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			wifiReceiver.onReceive(activity, intent);
		}
	};

	public AboutInfo(Activity activity) {
		this.activity = activity;
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		activity.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver() {
		activity.unregisterReceiver(receiver);
	}
}
