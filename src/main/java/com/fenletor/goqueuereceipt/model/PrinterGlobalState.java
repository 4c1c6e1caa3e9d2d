/*
 * Process-wide printer status kept in static members: a volatile availability flag that
 * lockPrinter clears and unLockPrinter sets again, plus a shared monitor object.
 */
package com.fenletor.goqueuereceipt.model;

public class PrinterGlobalState {
    public static final Object printerLock = new Object();

    public static volatile boolean isPrinterAvailable = true;

    public static void lockPrinter() {
        isPrinterAvailable = false;
    }

    public static void unLockPrinter() {
        isPrinterAvailable = true;
    }

    public static boolean isPrinterAvailable() {
        return isPrinterAvailable;
    }
}
