// Stand-in for the vendor SDK class com.epson.epos2.discovery.Discovery (Epson ePOS2 SDK): a
// device stand-in, not the vendor's code, written from the app's callers. start() reports, on its
// own thread, the printers named by the system property "stubs.epson.printers" (comma-separated
// name=target pairs, e.g. "TM-m30=TCP:127.0.0.1"; none when unset). As in the SDK there is one
// search at a time: start() while a search runs and stop() while none runs throw ERR_ILLEGAL,
// and no result is reported after stop() returns.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int FILTER_NAME = 0;
    public static final int TYPE_PRINTER = 1;

    private static final Object lock = new Object();
    private static int session = 0; // changes on every start and stop
    private static boolean running = false;

    public static void start(Context context, FilterOption filter, final DiscoveryListener listener) throws Epos2Exception {
        final int mySession;
        synchronized (lock) {
            if (running) {
                throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
            }
            running = true;
            mySession = ++session;
        }
        final String printers = System.getProperty("stubs.epson.printers", "");
        new Thread(() -> {
            for (String pair : printers.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                DeviceInfo deviceInfo = new DeviceInfo(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                synchronized (lock) {
                    if (session != mySession) {
                        return;
                    }
                    listener.onDiscovery(deviceInfo);
                }
            }
        }, "Discovery").start();
    }

    public static void stop() throws Epos2Exception {
        synchronized (lock) {
            if (!running) {
                throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
            }
            running = false;
            session++;
        }
    }
}
