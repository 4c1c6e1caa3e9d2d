// Stand-in for the vendor SDK class com.epson.epos2.Epos2CallbackCode (Epson ePOS2 SDK): a device
// stand-in, not the vendor's code. Holds the result codes that the Printer stand-in passes to
// ReceiveListener.onPtrReceive.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_TIMEOUT = 1;
    public static final int CODE_ERR_COVER_OPEN = 4;
    public static final int CODE_ERR_EMPTY = 7;
}
