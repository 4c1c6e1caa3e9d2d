// Stand-in for the vendor SDK interface com.epson.epos2.printer.ReceiveListener (Epson ePOS2 SDK):
// a device stand-in, not the vendor's code, written from the app's callers.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
