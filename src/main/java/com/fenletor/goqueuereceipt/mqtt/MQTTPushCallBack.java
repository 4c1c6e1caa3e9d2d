/*
 * Turns broker pushes into service actions for the MQTT service this callback is built for. The
 * constructor keeps that service; every later call goes through it. On a lost connection the
 * callback reconnects and then resubscribes to the topics the service has recorded. On each
 * incoming message it parses a JSON payload, maps its "action" to a UI message code with a Bundle
 * of fields, and hands that to the service's UI clients. The exception is "reboot", which restarts
 * the device instead.
 */
package com.fenletor.goqueuereceipt.mqtt;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;

import com.fenletor.goqueuereceipt.model.Utils;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTPushCallBack implements MqttCallback {
	private static final String TAG = MQTTPushCallBack.class.getSimpleName();

	private MQTTService mqttService;
	private ContextWrapper context;

	public MQTTPushCallBack(ContextWrapper context) {
		Log.d(TAG, "start MQTTPushCallBack");
		this.context = context;
		// The given context must actually be an MQTTService, or this cast throws
		// ClassCastException while the object is being built.
		this.mqttService = (MQTTService) context;
	}

	/*
	 * @see
	 * org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang
	 * .Throwable)
	 */
	@Override
	public void connectionLost(Throwable cause) {
		// We should reconnect here
		Log.e(TAG, "connectionLost ", cause);
		try {
			// Each failed attempt takes about 7 seconds: connectToBroker waits 5 seconds inside
			// sendMqttStatus, then this loop sleeps 2 more.
			while (!mqttService.connectToBroker()) {
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			Log.e(TAG, "connectionRecover error ", e);
		}

		try {
			// Runs only after the connect loop returns. TOPIC holds every topic the service has
			// recorded, so all of them are requested again at the default QoS.
			mqttService.subscribeToTopic(mqttService.TOPIC);
		} catch (Exception e) {
			Log.e(TAG, "connectionRecover error 1 ", e);
		}
	}

	/*
	 * @see
	 * org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse
	 * .paho.client.mqttv3.MqttDeliveryToken)
	 */
	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
		// Do nothing
	}

	/*
	 * @see
	 * org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(org.eclipse
	 * .paho.client.mqttv3.MqttTopic, org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	@Override
	public void messageArrived(MqttTopic topic, MqttMessage message) {
		try {
			Log.d(TAG, "start message arrived:");
			Log.d(TAG, "message arrived topic : " + topic + " message : " + message);
			// A payload that is not a JSON object, or that lacks "action", throws JSONException
			// here; it is logged and nothing is sent.
			JSONObject jsonObject = new JSONObject(message.toString());
			String action = jsonObject.getString("action");
			Bundle data = new Bundle();
			// The action name travels to the UI under the key "topic", not under "action".
			data.putString("topic", action);
			int action_message = 0;
			Log.d(TAG, action);
			if (action.equals("updateApp")) {
				action_message = MQTTUIMessenger.MQTT_ACTION_UPDATE_APP;
			} else if (action.equals("reboot")) {
				Utils.rebootDevice(mqttService);
				// Returns before the UI dispatch, so no UI message is sent for a reboot.
				return;
			} else if (action.equals("openConfig")) {
				action_message = MQTTUIMessenger.MQTT_ACTION_OPEN_CONFIG;
			} else if (action.equals("reprint")) {
				action_message = MQTTUIMessenger.MQTT_ACTION_REPRINT;
				// The fields from "time" to "ticketNo" are required: if any one is missing, the
				// whole message is dropped. "tel" falls back to "" and "uncalled" falls back to 0.
				data.putString("time", jsonObject.getString("time"));
				data.putString("shopAddress", jsonObject.getString("shopAddress"));
				data.putString("ppl", jsonObject.getString("ppl"));
				data.putString("date", jsonObject.getString("date"));
				data.putString("group", jsonObject.getString("group"));
				data.putString("ticketNo", jsonObject.getString("ticketNo"));
				data.putString("tel", jsonObject.optString("tel"));
				data.putInt("uncalledNo", jsonObject.optInt("uncalled"));
			} else if (action.equals("playSound")) {
				action_message = MQTTUIMessenger.MQTT_ACTION_PLAY_SOUND_ACTION_INDEX;
				// Example: {"action":"playSound","fullTicketNo":"A012"} produces
				// MQTT_ACTION_PLAY_SOUND_ACTION_INDEX with the Bundle topic=playSound,
				// fullTicketNo=A012.
				data.putString("fullTicketNo", jsonObject.getString("fullTicketNo"));
			} else if (action.equals("sufficientTableMode")) {
				action_message = MQTTUIMessenger.MQTT_SUFFICIENT_TABLE_INDEX;
			} else if (action.equals("serviceDisabled")) {
				// The boolean comes from the payload key "service" but is stored under "status".
				data.putBoolean("status", jsonObject.getBoolean("service"));
				action_message = MQTTUIMessenger.MQTT_SERVICE_DISABLED_INDEX;
			} else if (action.equals("printFinish")) {
				action_message = MQTTUIMessenger.MQTT_ACTION_PRINT_FINISH;
			} else if (action.equals("printFailure")) {
				action_message = MQTTUIMessenger.MQTT_ACTION_PRINT_FAILURE;
			} else {
				// For an unknown action the action is blanked and action_message stays 0, so the
				// check below sends nothing.
				action = "";
			}

			if (!action.isEmpty() && action_message != 0) {
				mqttService.sendMessageToUI(action_message, data);
			}
		} catch (JSONException e) {
			Log.e(TAG, "messageArrived", e);
		} catch (Exception e) {
			Log.e(TAG, "messageArrived", e);
		}
	}
}
