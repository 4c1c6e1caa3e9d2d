package com.fenletor.common.network;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class WifiHelper {
    private static final String TAG = "WifiHelper";

    /**
     * The first IPv4 address of an interface that is up and not loopback, in dotted form, or null
     * when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalIpAddress", e);
        }
        return null;
    }

    /**
     * The Wi-Fi channel of a frequency in MHz: 2412-2472 give 1-13, 2484 gives 14, and the 5 GHz
     * and 6 GHz bands count in 5 MHz steps from 5000 and 5950. Other frequencies give -1.
     */
    public static int convertFrequency2Channel(int frequency) {
        if (frequency == 2484) {
            return 14;
        } else if (frequency >= 2412 && frequency <= 2472) {
            return (frequency - 2407) / 5;
        } else if (frequency >= 5955 && frequency <= 7115) {
            return (frequency - 5950) / 5;
        } else if (frequency >= 5000 && frequency <= 5900) {
            return (frequency - 5000) / 5;
        }
        return -1;
    }
}
