// Stand-in for the vendor SDK class com.epson.epos2.printer.PrinterStatusInfo (Epson ePOS2 SDK): a
// device stand-in, not the vendor's code, written from the app's callers. Printer.getStatus() and
// the onPtrReceive callback fill it from the stand-in printer's state.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    private final int connection;
    private final int online;
    private final int coverOpen;
    private final int paper;

    PrinterStatusInfo(int connection, int online, int coverOpen, int paper) {
        this.connection = connection;
        this.online = online;
        this.coverOpen = coverOpen;
        this.paper = paper;
    }

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getCoverOpen() {
        return coverOpen;
    }

    public int getPaper() {
        return paper;
    }
}
