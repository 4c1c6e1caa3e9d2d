/*
 * Turns numeric codes from the ePOS libraries into readable names for log lines and listener
 * messages. getEposStatusText decodes a printer status bit mask into tab-indented lines.
 * getEpsonException picks the error-name table that matches the exception type and falls back to
 * the exception's toString. Codes without a name are rendered as decimal numbers.
 */
package com.fenletor.receiptprinter.core;

import com.epson.eposprint.EposException;
import com.epson.epsonio.EpsonIoException;

public class PrinterMessageHelper {
    /**
     * All 32 bits of an int are scanned, one per loop pass.
     */
    public static final int BITCNT_INT = 32;
    PrinterConfig config;

    // Builds a tab-indented, newline-separated list of the status bits set in mask.
    public static String getEposStatusText(int mask) {
        String sz = "";
        // Bits are visited from low to high, so the output order depends on bit position, not on
        // importance.
        for (int i = 0; i < BITCNT_INT; i++) {
            // When i is 31 this value is negative, so that bit falls to the default branch and
            // prints as "-2147483648".
            int bit = 1 << i;

            if ((mask & bit) != 0) {
                String item = "";

                // Bits without a name print as decimal numbers; for example, bit 1<<4 appears as
                // "16".
                switch(bit){
                    case 1:     //(1<<0)
                        item = "NO_RESPONSE";
                        break;
                    case 2: //(1<<1)
                        item = "PRINT_SUCCESS";
                        break;
                    case 4:       //(1<<2)
                        item = "DRAWER_KICK";
                        break;
                    case 8:  //(1<<3)
                        item = "OFF_LINE";
                        break;
                    case 32:        //(1<<5)
                        item = "COVER_OPEN";
                        break;
                    case 64: //(1<<6)
                        item = "PAPER_FEED";
                        break;
                    case 512:        //(1<<9)
                        item = "PANEL_SWITCH";
                        break;
                    case 1024:   //(1<<10)
                        item = "MECHANICAL_ERR";
                        break;
                    case 2048:     //(1<<11)
                        item = "AUTOCUTTER_ERR";
                        break;
                    case 8192:        //(1<<13)
                        item = "UNRECOVER_ERR";
                        break;
                    case 16384:		//(1<<14)
                        item = "AUTORECOVER_ERR";
                        break;
                    case 16777216:	// (1<<24)
                        // An empty item means that this bit, when set, adds nothing to the output.
                        item = "";
                        break;
                    case 131072:        //(1<<17)
                        item = "RECEIPT_NEAR_END";
                        break;
                    case 524288:           //(1<<19)
                        item = "RECEIPT_END";
                        break;
                    case 256:              // (1<<8)
                        item = "WAIT_ON_LINE";
                        break;
                    default:
                        item = String.format("%d", bit);
                        break;
                }

                // append new lines if more errors
                if (!item.isEmpty()) {
                    // A newline goes only between items. For example, a mask of 40 (8|32) yields
                    // "\tOFF_LINE\n\tCOVER_OPEN", and a mask of 0 yields "".
                    if (!sz.isEmpty()) {
                        sz += "\n";
                    }
                    sz = sz + "\t" + item;
                }
            }
        } // for
        return sz;
    }

    /**
     * An EposException with error status 4 yields "ERR_TIMEOUT", while any other exception type
     * yields its toString text.
     */
    public static String getEpsonException(Exception ex) {
        String strException = ex.toString();
        String strExMsg = "";
        String strExStatus = "";

        // The EpsonIoException check comes first and reads getStatus, while the EposException
        // branch reads getErrorStatus.
        if (ex instanceof EpsonIoException) {
            int errStatus = ((EpsonIoException) ex).getStatus();
            strExStatus = getEpsonIoExceptionText(errStatus);
            strExMsg = strExStatus;
        }
        else if (ex instanceof EposException) {
            int errStatus = ((EposException) ex).getErrorStatus();
            strExStatus = getEposExceptionText(errStatus);
            strExMsg = strExStatus;
        }
        else {
            strExMsg = String.format("%s", strException);
        }

        return strExMsg;
    }

    /**
     * Codes 0 to 9 and 255 have names; anything else, such as 12, returns "12".
     */
    public static String getEposExceptionText(int errStatus) {
        String text;
        switch (errStatus) {
            case 0:
                text = "SUCCESS";                   // [0]
                break;
            case 1:
                text = "ERR_PARAM";                 // [1]
                break;
            case 2:
                text = "ERR_OPEN";                  // [2]
                break;
            case 3:
                text = "ERR_CONNECT";               // [3]
                break;
            case 4:
                text = "ERR_TIMEOUT";               // [4]
                break;
            case 5:
                text = "ERR_MEMORY";                // [5]
                break;
            case 6:
                text = "ERR_ILLEGAL";               // [6]
                break;
            case 7:
                text = "ERR_PROCESSING";            // [7]
                break;
            case 8:
                text = "ERR_UNSUPPORTED";           // [8]
                break;
            case 9:
                text = "ERR_OFF_LINE";               // [9]
                break;
            case 255:
                text = "ERR_FAILURE";
                break;
                default:
                    text = String.format("%d", errStatus);
                    break;
        }

        return text;
    }

    /**
     * Same as the ePOS table, but without codes 8 and 9, so a 9 here returns "9".
     */
    public static String getEpsonIoExceptionText(int errStatus) {
        String text;

        switch (errStatus) {
            case 0:
                text = "SUCCESS";                   // [0]
                break;
            case 1:
                text = "ERR_PARAM";                 // [1]
                break;
            case 2:
                text = "ERR_OPEN";                  // [2]
                break;
            case 3:
                text = "ERR_CONNECT";               // [3]
                break;
            case 4:
                text = "ERR_TIMEOUT";               // [4]
                break;
            case 5:
                text = "ERR_MEMORY";                // [5]
                break;
            case 6:
                text = "ERR_ILLEGAL";               // [6]
                break;
            case 7:
                text = "ERR_PROCESSING";            // [7]
                break;
            case 255:
                text = "ERR_FAILURE";
                break;
            default:
                text = String.format("%d", errStatus);
                break;
        }

        return text;
    }

}
