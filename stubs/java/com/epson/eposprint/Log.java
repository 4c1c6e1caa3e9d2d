// Stand-in for the vendor SDK class com.epson.eposprint.Log (old Epson ePOS-Print SDK): not the
// vendor's code; only what the app's older print stack calls, so that it compiles. The SDK's own
// logging has nothing to log here.
package com.epson.eposprint;

import android.content.Context;

public class Log {
    public static void setLogSettings(Context context, int period, int output, String ipAddress, int port,
                                      int logSize, int logLevel) throws EposException {
    }
}
