package com.fenletor.goqueuereceipt.mqtt;

import android.content.Context;
import android.content.Intent;

import com.fenletor.goqueuereceipt.AdminConfigPreferenceActivity;

/**
 * This class supports initiate pure-UI activity from MQTT push notification without opening activity is background
 * 
 */
public class MQTTUIManager {
	private static final String TAG = MQTTUIManager.class.getSimpleName();
	
	private static volatile String currentUpdateTicketPanelResponse = "";

	/**
	 * Start the underlying AdminConfigPreferenceActivity
	 */
	public static void OpenConfig(Context context) {
		Intent intent = new Intent(context, AdminConfigPreferenceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
