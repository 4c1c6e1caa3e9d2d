/*
 * Refreshes a wifi status area in the hosting Activity on each broadcast: a signal-strength icon,
 * the last part of the local IP, the SSID and the channel. Four views are looked up from the
 * receiving context, so that context must be an Activity whose layout has them. Wifi off hides the
 * views; otherwise each wifi-typed network entry sets the icon level, then shows, partly shows or
 * clears the fields depending on its connection state. The channel comes from the scan result
 * whose BSSID matches the current connection. Any exception, including a failed Activity cast or a
 * missing view, is logged and the update is dropped.
 */
package com.fenletor.goqueuereceipt.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.common.network.WifiHelper;
import com.fenletor.goqueuereceipt.R;

import java.util.List;

public class WifiConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG = WifiConnectionChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // With a non-Activity context this cast throws and the catch below swallows it, so
            // nothing is updated.
            ImageView ivWifiConnected = (ImageView) ((Activity) context).findViewById(R.id.wifiConnected);
            TextView tvIP = (TextView) ((Activity) context).findViewById(R.id.ipAddress);
            TextView tvSsid = (TextView) ((Activity) context).findViewById(R.id.ssid);
            TextView tvChannel = (TextView) ((Activity) context).findViewById(R.id.channel);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Only the icon is hidden here; the three text views keep whatever they last showed.
            if (wifiManager == null) {
                ivWifiConnected.setVisibility(View.GONE);
            } else if (!wifiManager.isWifiEnabled()) {
                ivWifiConnected.setVisibility(View.GONE);
                tvSsid.setVisibility(View.GONE);
                tvIP.setVisibility(View.GONE);
                tvChannel.setVisibility(View.GONE);
            } else {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();
                List<ScanResult> scanResultList = wifiManager.getScanResults();
                // The block runs for every wifi-typed entry, so if several are reported the last
                // one decides what is shown.
                for (NetworkInfo networkInfo : networkInfoArray) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // get wifi signal strength
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        int numberOfLevels = 5;
                        // calculateSignalLevel maps the RSSI into 0 to 4 for five levels, and the
                        // level picks the drawable by name, e.g. level 3 selects
                        // stat_sys_wifi_signal_3.
                        int wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                        ivWifiConnected.setImageResource(context.getResources().getIdentifier(String.format("stat_sys_wifi_signal_%1$d", wifiLevel),
                                "drawable", context.getPackageName()));
                        Log.d(TAG, wifiInfo.getRssi() + "");

                        if (networkInfo.isConnected()) {
                            ivWifiConnected.setVisibility(View.VISIBLE);
                            String ip = WifiHelper.getLocalIpAddress();
                            if (ip != null) {
                                // Keeps only the text after the last dot, e.g. an address ending
                                // in ".23" is shown as "23"; a null address shows as empty text.
                                ip = ip.substring(ip.lastIndexOf(".") + 1);
                            } else {
                                ip = "";
                            }
                            tvIP.setVisibility(View.VISIBLE);
                            tvIP.setText(ip);
                            tvSsid.setVisibility(View.VISIBLE);
                            tvSsid.setText(wifiInfo.getSSID());

                            for (ScanResult scanResult : scanResultList) {
                                // Channel text is set only when the connected BSSID matches a scan
                                // result; with no match the channel view keeps its earlier text
                                // and visibility.
                                if (wifiInfo.getBSSID().equals(scanResult.BSSID)) {
                                    String channel = context.getResources().getString(R.string.channel_label) + " " + WifiHelper.convertFrequency2Channel(scanResult.frequency);
                                    tvChannel.setText(channel);
                                    tvChannel.setVisibility(View.VISIBLE);
                                }
                            }

                        } else if (networkInfo.isConnectedOrConnecting()) {
                            ivWifiConnected.setVisibility(View.VISIBLE);
                            tvSsid.setText(wifiInfo.getSSID());
                        } else {
                            // Not connected: all four views are cleared and hidden so no stale
                            // network details remain.
                            ivWifiConnected.setVisibility(View.GONE);
                            tvSsid.setText("");
                            tvSsid.setVisibility(View.GONE);
                            tvIP.setText("");
                            tvIP.setVisibility(View.GONE);
                            tvChannel.setText("");
                            tvChannel.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "wifi connection", e);
        }
    }
}
