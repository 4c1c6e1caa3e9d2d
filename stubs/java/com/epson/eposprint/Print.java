// Stand-in for the vendor SDK class com.epson.eposprint.Print (old Epson ePOS-Print SDK): not the
// vendor's code; only what the app's older print stack calls, so that it compiles. No printer sits
// behind the old SDK here: openPrinter fails as it does when no printer answers (ERR_CONNECT), and
// sendData or closePrinter on a port that is not open fail with ERR_ILLEGAL.
package com.epson.eposprint;

public class Print {
    private static final int ERR_CONNECT = 3;
    private static final int ERR_ILLEGAL = 6;

    public Print() {
    }

    public void openPrinter(int deviceType, String deviceName, int enabled, int interval) throws EposException {
        throw new EposException(ERR_CONNECT, 0, 0);
    }

    public void setStatusChangeEventCallback(StatusChangeEventListener listener) {
    }

    public void setBatteryStatusChangeEventCallback(BatteryStatusChangeEventListener listener) {
    }

    public void sendData(Builder builder, int timeout, int[] status) throws EposException {
        throw new EposException(ERR_ILLEGAL, 0, 0);
    }

    public void sendData(Builder builder, int timeout, int[] status, int[] battery) throws EposException {
        throw new EposException(ERR_ILLEGAL, 0, 0);
    }

    public void closePrinter() throws EposException {
        throw new EposException(ERR_ILLEGAL, 0, 0);
    }
}
