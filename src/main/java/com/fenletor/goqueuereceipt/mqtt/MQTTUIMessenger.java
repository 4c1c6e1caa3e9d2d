/*
 * Bridges an activity and a bound MQTT service through Android Messenger IPC. The public methods
 * pack topics or payloads into a Bundle and send them to the service under a numeric code. Replies
 * from the service reach the static IncomingHandler, which switches on msg.what to reboot,
 * reprint, play sounds or update the activity. The context, the service Messenger and the bound
 * flag are static, so every instance shares them. doBindService must run first, and sends made
 * before onServiceConnected stores the service Messenger are silently dropped.
 */
package com.fenletor.goqueuereceipt.mqtt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.messagequeue.sound.SoundMessageDAO;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.QueueResponseDAO;
import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.model.WebServiceWorkflowHelper;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

public class MQTTUIMessenger {

	private final static String TAG = MQTTUIMessenger.class.getSimpleName();
	/**
	 * Static and overwritten by each constructor call; the handler casts it to Activity and
	 * MainActivity, so most reply codes need it to be a MainActivity.
	 */
	private static Context mContext;
		
	//send msg code to main activity
	public static final int MQTT_ACTION_UPDATE_APP		= 1;
	/**
	 * Values of msg.what that IncomingHandler switches on; a code with no case, such as 1 above,
	 * falls to the default branch and only gets logged.
	 */
	public static final int MQTT_ACTION_REBOOT			= 2;
	public static final int MQTT_ACTION_OPEN_CONFIG		= 3;
	public static final int MQTT_ACTION_REPRINT			= 4;
	public static final int MQTT_ACTION_PLAY_SOUND_ACTION_INDEX	= 5;
	public static final int MQTT_ACTION_STATUS			= 6;
	public static final int MQTT_SUFFICIENT_TABLE_INDEX	= 7;
	public static final int MQTT_ACTION_PRINT_FINISH	= 8;
	public static final int MQTT_ACTION_PRINT_FAILURE	= 9;
	public static final int MQTT_SERVICE_DISABLED_INDEX	= 10;
	
	//send bundle action name 
	public static final String MQTT_ACTION_PLAY_SOUND_ACTION_NAME = "playSound";
	
	//send msg bundle content
	public static final String MQTT_TICKET_NUMBER_FOR_PLAY_SOUND 		= "fullTicketNo";
	
	/**
	 * The reprint case reads these keys as strings defaulting to "", except uncalledNo, which it
	 * reads as an int defaulting to 1.
	 */
	public static final String MQTT_GROUP = "group", MQTT_QUEUE = "queue", MQTT_TIME = "time", MQTT_TICKET_NO = "ticketNo", MQTT_UNCALLED_NO = "uncalledNo";
	public static final String MQTT_DATE = "date", MQTT_TEL = "tel", MQTT_PPL = "ppl", MQTT_SHOP_ADDRESS = "shopAddress";
	public static final String MQTT_SUFFICIENT_TABLE_MODE = "sufficientTableMode";
	public static final String MQTT_SERVICE_DISABLED = "serviceDisabled";
	
	//-------------------------------------------------------------------
	//MQTT UI Messenger
	//-------------------------------------------------------------------

	private static volatile String currentUpdateTicketPanelResponse = "";

	
	/**
	 * Replaces the shared context for all instances, including the one the already registered
	 * handler will use for later replies.
	 */
	public MQTTUIMessenger(Context context) {
		mContext = context;
	}

	public void ConnectToBroker() {
		// Sends the reconnect code with an empty bundle.
		sendMessageToService(MQTTService.MSG_RECONNECT_TO_BROKER,new Bundle());
	}
	
	/**
	 * The topics travel under the key "topic" as a string array; nothing is sent if the service is
	 * not bound and connected yet.
	 */
	public void subscribeToBroker(String[] topic) {
		Bundle b = new Bundle();
		b.putStringArray("topic", topic);
		// Service-bound codes share numbers with the UI codes above.
		sendMessageToService(MQTTService.MSG_SUBSCRIBE_TO_BROCKER, b);
	}
	
	public void unsubscribeToBroker(String[] topic) {
		Bundle b = new Bundle();
		b.putStringArray("topic", topic);
		sendMessageToService(MQTTService.MSG_UNSUBSCRIBE_TO_BROCKER, b);		
	}
	
	public void unsubAllTables(){		
		sendMessageToService(MQTTService.MSG_UNSUBSCRIBE_ALL_TABLES,new Bundle());
	}
	
	/**
	 * The topic and payload go under the keys "topic" and "message".
	 */
	public void publishToBroker(String topic, String msg) {
		Bundle b = new Bundle();
		b.putString("topic", topic);
		b.putString("message", msg);
		sendMessageToService(MQTTService.MSG_PUBLISH_TO_BROCKER, b);		
	}
	
	/**
	 * Set to true as soon as binding is requested, before any connection exists, which is why
	 * sendMessageToService also checks mService.
	 */
	static boolean mIsBound;
	static Messenger mService = null;
	/**
	 * One Messenger for the whole process, passed as replyTo so the service's replies reach
	 * IncomingHandler; the handler uses the Looper of the thread that first initializes this
	 * class.
	 */
	final static Messenger mMessenger = new Messenger(new IncomingHandler());
	
	static String[] TABLE_GROUP_PREFIX = null;
	/**
	 * Runs each service reply on the handler's thread, acting on the shared context chosen by
	 * msg.what.
	 */
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) { 
			// Any exception, such as a failed cast of the context, is logged and the reply is
			// dropped.
			try {
				// Before any code is handled, each reply adds window flags that show the window
				// over the lock screen and turn the screen on.
				Bundle b = msg.getData();							
				((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				Log.d(TAG, "msg.what == " + msg.what);
				switch (msg.what) {
				case MQTT_ACTION_REBOOT:
					Utils.rebootDevice(mContext);
					break;
				case MQTT_ACTION_OPEN_CONFIG: 					
					MQTTUIManager.OpenConfig(mContext);
					break;
				// Rebuilds the ticket from the bundle and passes it, serialized under
				// "queueResponseDAO", to the print handler; if the appPrint resource is false, the
				// reply is discarded.
				case MQTT_ACTION_REPRINT: {
					QueueResponseDAO queueResponseDAO = new QueueResponseDAO();
					queueResponseDAO.setDate(b.getString(MQTT_DATE, ""));
					queueResponseDAO.setTime(b.getString(MQTT_TIME, ""));
					queueResponseDAO.setPpl(b.getString(MQTT_PPL, ""));
					queueResponseDAO.setNumberX(b.getString(MQTT_TICKET_NO, ""));
					queueResponseDAO.setShopAddress(b.getString(MQTT_SHOP_ADDRESS, ""));
					queueResponseDAO.setTel(b.getString(MQTT_TEL, ""));
					queueResponseDAO.setUncalledNo(b.getInt(MQTT_UNCALLED_NO, 1));
					
					Message queueResponseMsg = new Message(); 
					Bundle bundle = new Bundle();
					bundle.putSerializable("queueResponseDAO", queueResponseDAO);
					queueResponseMsg.setData(bundle);											
					
					if (mContext.getResources().getBoolean(R.bool.appPrint)) {
						WebServiceWorkflowHelper.getInstance((MainActivity) mContext).getPrintTicketHandler().sendMessage(queueResponseMsg);		
					}
					break;
					} 
				case MQTT_ACTION_PLAY_SOUND_ACTION_INDEX: {
						String ticketCallNo = b.getString(MQTT_TICKET_NUMBER_FOR_PLAY_SOUND, "");						
						// A numeric value is read as a party size: for "12", the ticket group for
						// 12 people supplies a prefix label, so a label of A yields "A12".
						if (CommonUtils.getInstance().isNumeric(ticketCallNo)) {//if numeric, append prefix
							ticketCallNo = ConfigManager.getInstance((Activity) mContext).getTicketGroupFromNumberOfPeople(Integer.parseInt(ticketCallNo)).getTicketPrefixHeaderLabel() + ticketCallNo;
						} // else if non-numeric, don't append anymore
						Log.d(TAG, "ticket_call_no == " + ticketCallNo);
						
						if (ticketCallNo != null && ticketCallNo.length() > 0) {
							SoundMessageDAO soundMessageDAO = new SoundMessageDAO();
							soundMessageDAO.setMsg(ticketCallNo);							
							// String.matches needs the whole value to be exactly "C"; with any
							// other value no sound is played.
							if (WebserviceState.getInstance().getGlobalAppsConfigResponse().getSoundFromClient().matches("C"))
								((MainActivity)mContext).playSound(ticketCallNo);
						}
					break;
					}
				// Only a false status acts, and a missing "status" key reads as false, so it is
				// treated as a disconnect.
				case MQTT_ACTION_STATUS: {
					boolean status = b.getBoolean("status");					
					if(!status) {//if disconnected
						((MainActivity)mContext).mqttDisconnected();
					}
					break;
					} 
				case MQTT_SUFFICIENT_TABLE_INDEX: {
					((MainActivity)mContext).toggleSufficientTableMode();
					break;
					}
				// A finished print stops the timeout timer with true, while a failure, the next
				// case, passes false.
				case MQTT_ACTION_PRINT_FINISH: {					
					((MainActivity)mContext).stopPrintTimeoutTimer(true);
					break;
					}
				case MQTT_ACTION_PRINT_FAILURE: {
					((MainActivity)mContext).stopPrintTimeoutTimer(false);
					break;
					}
				// A missing "status" key reads as false, which turns the service off in the shared
				// config before the display is refreshed.
				case MQTT_SERVICE_DISABLED_INDEX: {
					boolean status = b.getBoolean("status");
					
					WebserviceState.getInstance().getGlobalAppsConfigResponse().setServiceEnabled(status);
					((MainActivity)mContext).updateServiceMessageDisplay();
					
					break;
				}
				default:					
					break;
				}
			} catch (Exception e)  { //handleMessage exception
				Log.e(TAG, IncomingHandler.class.getSimpleName(), e);
			}
		}
	}

	/**
	 * On connection it stores the service Messenger and registers mMessenger, so the service knows
	 * where to send its replies.
	 */
	private  ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);		
			Log.d(TAG, "Attached.");
			try {
				// register this client with the service
				Message msg = Message.obtain(null, MQTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				// If this send throws, mService stays set even though registration never happened.
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}
		
		// Clearing both flags drops later sends, and because mIsBound becomes false,
		// doUnbindService will then skip unbindService.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected - process crashed.
			mService = null;
			mIsBound = false;			
			Log.d(TAG, "Disconnected.");
		}
	};
	
	/**
	 * Sends nothing and reports no error when not bound, not yet connected, or when send throws;
	 * each message carries replyTo.
	 */
	private static void sendMessageToService(int action, Bundle msgBody) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, action);
					msg.replyTo = mMessenger;
					msg.setData(msgBody);
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if needed, but the connection arrives asynchronously,
	 * so sends made right after this are dropped. mIsBound is set whatever bindService returns.
	 */
	public void doBindService() {
		Log.d(TAG, "Binding.");		
		mContext.bindService(new Intent(mContext, MQTTService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * A second call does nothing, because mIsBound is cleared after the first.
	 */
	public void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.
			if (mService != null) {
				try {
					// Unregisters before unbinding so the service stops replying.
					Message msg = Message.obtain(null, MQTTService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			
			// Unbinds even when mService is null, that is, when binding was requested but the
			// connection had not yet arrived.
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
		
		Log.d(TAG, "Unbinding.");
	}					
}
