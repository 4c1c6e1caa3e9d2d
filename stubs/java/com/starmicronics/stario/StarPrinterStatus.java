// Stand-in for the vendor SDK class com.starmicronics.stario.StarPrinterStatus (Star StarIO SDK): a
// device stand-in, not the vendor's code, written from the app's callers: the status fields the app
// reads, filled by the StarIOPort stand-in.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean cutterError;
    public boolean overTemp;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiveBufferOverflow;
    public boolean unrecoverableError;

    public StarPrinterStatus() {
    }
}
