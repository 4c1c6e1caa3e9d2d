/*
 * Callback contract for receiving printer status and battery messages, each tagged with
 * INFO_MSG_TYPE or ERROR_MSG_TYPE and optionally carrying a numeric status or battery value.
 */
package com.fenletor.receiptprinter.core;

public interface PrinterCallbackListener {
    /**
     * Values for the type argument.
     */
    static final public int INFO_MSG_TYPE = 0;
    static final public int ERROR_MSG_TYPE = -1;

    public void statusMsgReceived(int type, String message);

    public void statusMsgReceived(int type, int status, String message);

    public void batteryMsgReceived(int type, String message);

    public void batteryMsgReceived(int type, int battery, String message);
}
