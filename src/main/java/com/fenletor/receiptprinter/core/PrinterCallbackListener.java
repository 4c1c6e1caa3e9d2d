package com.fenletor.receiptprinter.core;

public interface PrinterCallbackListener {
    /**
     * Values for the type argument of the three-argument overloads.
     */
    static final public int INFO_MSG_TYPE = 0;
    static final public int ERROR_MSG_TYPE = -1;

    public void statusMsgReceived(int code, String message);

    public void statusMsgReceived(int code, int type, String message);

    public void batteryMsgReceived(int code, String message);

    public void batteryMsgReceived(int code, int type, String message);
}
