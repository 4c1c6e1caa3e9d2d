// Stand-in for the vendor SDK class com.epson.epsonio.EpsonIoException (old Epson epsonio SDK):
// not the vendor's code; only what the app's older print stack calls, so that it compiles.
package com.epson.epsonio;

public class EpsonIoException extends Exception {
    private final int status;

    public EpsonIoException(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
