// Stand-in for the vendor SDK class com.epson.eposprint.EposException (old Epson ePOS-Print SDK):
// not the vendor's code; only what the app's older print stack calls, so that it compiles.
package com.epson.eposprint;

public class EposException extends Exception {
    private final int errorStatus;
    private final int printerStatus;
    private final int batteryStatus;

    EposException(int errorStatus, int printerStatus, int batteryStatus) {
        super("EposException: " + errorStatus);
        this.errorStatus = errorStatus;
        this.printerStatus = printerStatus;
        this.batteryStatus = batteryStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }
}
