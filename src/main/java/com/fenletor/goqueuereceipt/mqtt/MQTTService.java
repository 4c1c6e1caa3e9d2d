/*
 * Runs one MQTT client connection inside an Android bound service. onCreate starts a background
 * HandlerThread. Each onStartCommand posts to that thread's ServiceHandler, which reads the broker
 * URL from ConfigManager, creates a client whose id comes from the device ANDROID_ID, connects,
 * and subscribes to three default topics. UI components bind and talk through the Messenger backed
 * by IncomingHandler: they register a reply Messenger, then ask for subscribe, unsubscribe,
 * publish or reconnect. MQTTPushCallBack calls back into connectToBroker, subscribeToTopic and
 * sendMessageToUI. TOPIC and QOS record the current subscriptions, and mClients is shared across
 * threads under its own lock.
 */
package com.fenletor.goqueuereceipt.mqtt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.internal.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MQTTService extends Service {
	private static final String TAG = MQTTService.class.getSimpleName();

	private MqttConnectOptions mqttConnectOptions;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	/* constants for Messeger */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SUBSCRIBE_TO_BROCKER = 3;
	static final int MSG_UNSUBSCRIBE_TO_BROCKER = 4;
	static final int MSG_PUBLISH_TO_BROCKER = 5;
	static final int MSG_RECONNECT_TO_BROKER = 6;
	static final int MSG_UNSUBSCRIBE_ALL_TABLES = 7;

	// Reply Messengers of bound clients. The IncomingHandler thread and every caller of
	// sendMessageToUI touch it, so all access synchronizes on the list itself.
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	// The handler is created with no Looper argument, so it binds to the thread that constructs
	// the service, which is the main thread.
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	public void sendMessageToUI(int message, Bundle data) {
		synchronized (mClients) {
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					// Each client gets its own Message because a sent Message belongs to the
					// target's queue. All of them share the same Bundle.
					Message msg = Message.obtain(null, message);
					msg.setData(data);
					mClients.get(i).send(msg);
				} catch (RemoteException e) {
					// The client is dead. Remove it from the list; we are going
					// through the list from back to front so this is safe to do
					// inside the loop.
					mClients.remove(i);
				}
			}
		}
	}

	// Starts false, and the shown code only ever assigns false, so ServiceHandler's connect loop
	// makes a single attempt.
	private volatile boolean retry_connect_broker_if_failed_connect = false;

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (mClients) {
						mClients.add(msg.replyTo);
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (mClients) {
						mClients.remove(msg.replyTo);
					}
					break;
				case MSG_SUBSCRIBE_TO_BROCKER:
					String[] subTopic = msg.getData().getStringArray("topic");
					int[] subQOS = msg.getData().getIntArray("qos");
					// When the caller sends no "qos" array, every topic gets defQOS. A missing
					// "topic" array throws here, and the outer catch logs it.
					if (subQOS == null) {
						subQOS = new int[subTopic.length];
						for (int i = 0; i < subTopic.length; i++) {
							subQOS[i] = defQOS;
						}
					}
					subscribeToTopic(subTopic, subQOS);
					break;
				case MSG_UNSUBSCRIBE_TO_BROCKER:
					String[] unsubTopic = msg.getData().getStringArray("topic");
					unsubscribeToTopic(unsubTopic);
					break;
				case MSG_UNSUBSCRIBE_ALL_TABLES:
					unsubscribeAllTables();
					break;
				case MSG_PUBLISH_TO_BROCKER:
					String pubTopic = msg.getData().getString("topic");
					String pubMessage = msg.getData().getString("message");
					publishToTopic(pubTopic, pubMessage);
					break;
				case MSG_RECONNECT_TO_BROKER:
					if (!isAlreadyConnected()) {
						// Reconnects only when not connected. It stops the old background looper,
						// starts a fresh HandlerThread, and posts an empty message so
						// ServiceHandler builds a new client and connects again.
						mServiceLooper.quit();
						HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
						thread.start();
						mServiceLooper = thread.getLooper();
						mServiceHandler = new ServiceHandler(mServiceLooper);
						mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
					}
					break;
				default:
					super.handleMessage(msg);
				}
			} catch (Exception e) {
				Log.d(TAG, "IncomingHandler", e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get the binder of mMessenger, so whatever they send arrives at IncomingHandler.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public MqttClient mqttClient;
	public MqttPublish mqttPublish;
	// Static, and re-read from ConfigManager both in onCreate and at the start of every
	// ServiceHandler run.
	public static String BROKER_URL = "";
	// QoS 2 is MQTT's exactly-once level; it is the level used wherever no explicit QoS is given.
	int defQOS = 2;
	public String[] TOPIC = new String[] {};
	public int[] QOS = new int[] {};
	private MQTTPushCallBack mPushCallBack;
	public static String mqttClientId = null;
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;

	@Override
	public void onCreate() {
		Log.i("TEST", "MQTTService start");
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		// The blocking connect and sleeps run on this background looper instead of the main
		// thread.
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mPushCallBack = new MQTTPushCallBack(this);
		// Save the MQTT URL value
		ConfigManager cm = ConfigManager.getInstance(getApplicationContext());
		BROKER_URL = cm.getMQTTBrokerURL();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();

		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		// Each start command makes ServiceHandler build a brand-new MqttClient and connect it.
		mServiceHandler.sendMessage(msg);

		// If we get killed, after returning from here, do not restart
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (!isAlreadyConnected()) {
			Log.e(TAG, "Unable to disconnect as we are not connected");
			retry_connect_broker_if_failed_connect = false;
		} else {
			try {
				mqttClient.disconnect(0);
				Log.d(TAG, "mqtt disconnect");
			} catch (MqttException e) {
				Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
			}
		}
		// Quitting the looper ends the background HandlerThread whether or not the disconnect
		// succeeded.
		mServiceLooper.quit();
	}

	// Requires mqttClient to be created first by ServiceHandler. A new options object is built on
	// every call. Its last will is a retained QoS 2 message on "wo/gq/<clientId>/", which the
	// broker publishes if this client drops without a clean disconnect. The callback is set before
	// connect so that messages and connection loss reach MQTTPushCallBack. If connect throws an
	// MqttException, the result falls back to the live connection state. Every call ends in
	// sendMqttStatus, so each one blocks for at least 5 seconds.
	public boolean connectToBroker() {
		boolean connected = true;
		try {
			Log.d(TAG, "*** MQTTService :: connectToBroker ***");
			mqttConnectOptions = new MqttConnectOptions();
			MqttTopic willTopic = mqttClient.getTopic("wo/gq/" + generateClientId() + "/");
			mqttConnectOptions.setWill(willTopic, "{\"state\":\"connectionList\"}".getBytes(), 2, true);
			mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);

			mqttClient.setCallback(mPushCallBack);
			mqttClient.connect(mqttConnectOptions);

		} catch (MqttException e) {
			Log.e(TAG, "connect broker " + e.toString());
			connected = isAlreadyConnected();
		}
		sendMqttStatus(connected);
		return connected;
	}

	// 10000 milliseconds between connect attempts; it fits in a short, whose maximum is 32767.
	private short retryToBroker = 10000;
	private short keepAliveInterval = 15;// 15 seconds

	private boolean isAlreadyConnected() {
		return ((mqttClient != null) && (mqttClient.isConnected() == true));
	}

	// Uses defQOS for every topic, then delegates to the two-argument overload.
	public void subscribeToTopic(String[] topicName) {
		int[] qualitiesOfService = new int[topicName.length];
		for (int i = 0; i < topicName.length; i++) {
			qualitiesOfService[i] = defQOS;
		}
		subscribeToTopic(topicName, qualitiesOfService);
	}

	public void subscribeToTopic(String[] topicName, int[] qualitiesOfService) {
		if (!isAlreadyConnected()) {
			Log.e(TAG, "Unable to subscribe as we are not connected");
		} else {
			try {
				for (String T : topicName) {
					Log.d(TAG, "subscribe to " + T);
				}
				// The record is merged and the QOS array rebuilt to defQOS before the broker call,
				// so the record changes even if the subscribe below throws.
				TOPIC = (String[]) Utils.unquie(Utils.concat(TOPIC, topicName));
				QOS = new int[TOPIC.length];
				for (int i = 0; i < TOPIC.length; i++) {
					QOS[i] = defQOS;
				}
				Log.d(TAG, "TOPIC subscribed");
				for (String T : TOPIC) {
					Log.d(TAG, T);
				}

				Log.d(TAG, "topicName length" + topicName.length + ";qualitiesOfService length" + qualitiesOfService.length);
				// Only the newly requested topics go to the broker, using the qualities the caller
				// passed.
				mqttClient.subscribe(topicName, qualitiesOfService);
				Log.d(TAG, "subscribe");
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "subscribe failed - illegal argument", e);
			} catch (MqttException e) {
				Log.e(TAG, "subscribe failed - MQTT exception", e);
			} catch (Exception e) {
				Log.e(TAG, "subscribe failed", e);
			}
		}
	}

	public void unsubscribeToTopic(String[] topicName) {
		if (!isAlreadyConnected()) {
			Log.e(TAG, "Unable to unsubscribe as we are not connected");
		} else {
			try {
				for (String T : topicName) {
					Log.d(TAG, "unsubscribe to " + T);
				}
				// Matching topics are dropped from the record before the broker call, just as in
				// subscribe.
				TOPIC = (String[]) Utils.removeAllMatch(TOPIC, topicName);
				QOS = new int[TOPIC.length];
				for (int i = 0; i < TOPIC.length; i++) {
					QOS[i] = defQOS;
				}
				Log.d(TAG, "TOPIC subscribed");
				for (String T : TOPIC) {
					Log.d(TAG, T);
				}
				mqttClient.unsubscribe(topicName);
				Log.d(TAG, "unsubscribe");
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "unsubscribe failed - illegal argument", e);
			} catch (MqttException e) {
				Log.e(TAG, "unsubscribe failed - MQTT exception", e);
			} catch (Exception e) {
				Log.e(TAG, "unsubscribe failed", e);
			}
		}
	}

	// Unsubscribes every recorded topic, including the three defaults; with an empty record it
	// does nothing. The copy hands unsubscribeToTopic its own array while TOPIC is reassigned
	// inside it.
	public void unsubscribeAllTables() {
		ArrayList<String> tableTopics = new ArrayList<String>();
		for (String t : TOPIC) {
			tableTopics.add(t);
		}
		if (tableTopics.size() > 0) {
			unsubscribeToTopic(tableTopics.toArray(new String[tableTopics.size()]));
		}
	}

	@SuppressLint("DefaultLocale")
	private String generateClientId() {
		if (mqttClientId == null) {
			String android_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			mqttClientId = android_id.toUpperCase(Locale.getDefault());
			// To avoid long length ID, trim it down to 22 only
			if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH) {
				mqttClientId = mqttClientId.substring(0, MAX_MQTT_CLIENTID_LENGTH);
			}
		}
		return mqttClientId;
	}

	public void publishToTopic(String topic, String message) {
		if (!isAlreadyConnected()) {
			Log.e(TAG, "Unable to publish as we are not connected");
		} else {
			try {
				Log.d(TAG, "publish start");
				// The message keeps MqttMessage's own default QoS and retain settings; defQOS is
				// not applied here.
				MqttTopic mqttTopic = mqttClient.getTopic(topic);
				Log.d(TAG, "publish get topic");
				MqttMessage mqttMessage = new MqttMessage(message.getBytes());
				Log.d(TAG, "publish get message");
				mqttTopic.publish(mqttMessage);
				Log.d(TAG, "publish complete");
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "publish failed - illegal argument", e);
			} catch (MqttException e) {
				Log.e(TAG, "publish failed - MQTT exception", e);
			} catch (Exception e) {
				Log.d(TAG, "publish failed", e);
			}
		}
	}

	public void sendMqttStatus(boolean status) {
		try {
			// Waits 5 seconds, then sends MQTT_ACTION_STATUS carrying the boolean under "status".
			// Any exception is swallowed.
			Thread.sleep(5000);
			int action_message = MQTTUIMessenger.MQTT_ACTION_STATUS;
			Bundle data = new Bundle();
			data.putBoolean("status", status);
			sendMessageToUI(action_message, data);
		} catch (Exception e) {
		}
	}

	// Each message re-reads the broker URL, builds a new client with in-memory persistence, tries
	// to connect, and subscribes only if the connection came up.
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Refresh the MQTT URL value
			ConfigManager cm = ConfigManager.getInstance(getApplicationContext());
			BROKER_URL = cm.getMQTTBrokerURL();

			try {

				mqttClient = new MqttClient(BROKER_URL, generateClientId(), new MemoryPersistence());

				Log.d(TAG, "start to connect broker : " + BROKER_URL);
				// These locals shadow the TOPIC and QOS fields. subscribeToTopic merges them into
				// the fields. For example, client id ABC123 gives wo/gq/all, wo/gq/client and
				// wo/gq/ABC123/.
				String[] TOPIC = new String[] { "wo/gq/all", "wo/gq/client", "wo/gq/" + generateClientId() + "/" };
				int[] QOS = new int[] { defQOS, defQOS, defQOS };
				while (!connectToBroker() && retry_connect_broker_if_failed_connect) {
					Thread.sleep(retryToBroker);
				}

				// Asks the client directly rather than using the loop's result, because the loop
				// may exit without a successful connect.
				if (mqttClient.isConnected()) {
					subscribeToTopic(TOPIC, QOS);
					Toast.makeText(getApplicationContext(), "Mqtt start normal", Toast.LENGTH_SHORT).show();
				} else {
					Log.d(TAG, "mqttClient is NOT Connected...will not subscribeToTopic...");
				}

			} catch (MqttException e) {
				Toast.makeText(getApplicationContext(), "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
			} catch (InterruptedException e1) {
				Toast.makeText(getApplicationContext(), "Something went wrong!" + e1.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e1);
			}
		}
	}
}
