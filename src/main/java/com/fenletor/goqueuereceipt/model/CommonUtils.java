package com.fenletor.goqueuereceipt.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletor.goqueuereceipt.network.WifiNetwork;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CommonUtils {
	static String TAG = "CommonUtils :: ";

	private static CommonUtils instance;

	/**
	 * @return the instance of CommonUtils which is singleton
	 */
	public static CommonUtils getInstance() {
		if (instance == null) {
			instance = new CommonUtils();
		}
		return instance;
	}

	/**
	 * Creates the goQueue folder and the sub folders the app writes to: apk, dl, specialrequest,
	 * logs and printJob.
	 */
	public void appsCheckToMkDirIfNotExists() {
		checkToMkDirIfNotExists(ConfigManager.LOCAL_PROJECT_DIR);
		checkToMkDirIfNotExists(ConfigManager.LOCAL_APK_DIR);
		checkToMkDirIfNotExists(ConfigManager.LOCAL_DOWNLOAD_DIR);
		checkToMkDirIfNotExists(ConfigManager.LOCAL_SPECIALREQUEST_DIR);
		checkToMkDirIfNotExists(ConfigManager.LOCAL_LOGS_DIR);
		checkToMkDirIfNotExists(ConfigManager.LOCAL_TEMPORARY_BITMAP_PRINT_JOB_DIR);
	}

	public void checkToMkDirIfNotExists(String path) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.d(TAG, "cannot create folder : " + path);
		}
	}

	public boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * Joins the Wi-Fi network named in the file at ConfigManager.getWifiFilePath(). The file holds
	 * one network, an element per WifiNetwork field:
	 * <pre>
	 * &lt;wifi&gt;
	 *     &lt;SSID&gt;shop&lt;/SSID&gt;
	 *     &lt;password&gt;secret&lt;/password&gt;
	 *     &lt;securityMode&gt;WPA&lt;/securityMode&gt;
	 * &lt;/wifi&gt;
	 * </pre>
	 * securityMode is WPA (WPA/WPA2 personal), WEP or NONE (open). Without the file nothing
	 * changes. An earlier entry for the same SSID is replaced.
	 */
	public void resetWifi(Activity activity) {
		File file = new File(ConfigManager.getWifiFilePath());
		if (!file.exists()) {
			Log.d(TAG, "no wifi config file : " + file);
			return;
		}
		WifiNetwork network;
		try {
			network = readWifiNetwork(file);
		} catch (Exception e) {
			Log.d(TAG, "wifi config file unreadable : " + e.toString());
			return;
		}

		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + network.getSSID() + "\"";
		if ("WEP".equalsIgnoreCase(network.getSecurityMode())) {
			conf.wepKeys[0] = "\"" + network.getPassword() + "\"";
			conf.wepTxKeyIndex = 0;
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if ("NONE".equalsIgnoreCase(network.getSecurityMode())) {
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			conf.preSharedKey = "\"" + network.getPassword() + "\"";
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}

		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured != null) {
			for (WifiConfiguration c : configured) {
				if (conf.SSID.equals(c.SSID)) {
					wifiManager.removeNetwork(c.networkId);
				}
			}
		}
		int netId = wifiManager.addNetwork(conf);
		wifiManager.disconnect();
		wifiManager.enableNetwork(netId, true);
		wifiManager.reconnect();
	}

	private WifiNetwork readWifiNetwork(File file) throws Exception {
		String ssid = null, password = "", securityMode = "";
		FileInputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("SSID")) {
					ssid = parser.nextText().trim();
				} else if (parser.getName().equals("password")) {
					password = parser.nextText();
				} else if (parser.getName().equals("securityMode")) {
					securityMode = parser.nextText().trim();
				}
			}
		} finally {
			in.close();
		}
		if (ssid == null || ssid.length() == 0) {
			throw new Exception("no SSID in " + file);
		}
		return new WifiNetwork(ssid, password, securityMode);
	}

	/**
	 * Shows the message in a dialog that stays until OK is pressed. The context must be an
	 * Activity.
	 */
	public static void popupMessage(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Shows a short toast. It is posted to the main looper, so any thread may call it.
	 */
	public void printToast(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a long toast whose text has the given size in sp. It is posted to the main looper, so
	 * any thread may call it.
	 */
	public void printToast(final Context context, final String message, final int textSize) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TextView text = new TextView(context);
				text.setText(message);
				text.setTextSize(textSize);
				text.setTextColor(Color.WHITE);
				text.setBackgroundColor(Color.DKGRAY);
				text.setPadding(textSize / 2, textSize / 4, textSize / 2, textSize / 4);
				Toast toast = new Toast(context);
				toast.setView(text);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	/**
	 * Darkens the view's background while it is pressed. It returns false, so the view's own
	 * click handling still runs.
	 */
	public View.OnTouchListener getBasicOnTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getBackground() != null) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.getBackground().setColorFilter(0x55000000, PorterDuff.Mode.SRC_ATOP);
							v.invalidate();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.getBackground().clearColorFilter();
							v.invalidate();
							break;
					}
				}
				return false;
			}
		};
	}

	/**
	 * The pattern repeated count times, for example ("*", 3) gives "***".
	 */
	public String getRepeatStringPattern(String pattern, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(pattern);
		}
		return sb.toString();
	}

	/**
	 * True for a non-empty string of digits only.
	 */
	public boolean isNumeric(String s) {
		return s.matches("\\d+");
	}

	/**
	 * Today's date as printed on a ticket, for example 2024-03-09.
	 */
	public static String getPrintTicketDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
	}
}
