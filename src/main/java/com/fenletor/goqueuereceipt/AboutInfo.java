package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.fenletor.goqueuereceipt.model.WifiConnectionChangeReceiver;

/**
 * Keeps the splash screen's Wi-Fi views (icon, IP, SSID, channel) up to date while it is shown.
 */
public class AboutInfo {
	private final Activity activity;
	private final WifiConnectionChangeReceiver receiver = new WifiConnectionChangeReceiver();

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
