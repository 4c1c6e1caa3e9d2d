/*
 * Lazily created singleton that owns the receipt printer connection. initializePrinter closes any
 * printer the PrinterHandler library already holds, builds a fresh PrinterConfig from the context,
 * obtains a PrinterHandler and opens it, and unInitializePrinter closes it again. The handler sits
 * in a static field, so getPrinter and setPrinter share it with every caller, while the config
 * lives on the single instance.
 */
package com.fenletor.goqueuereceipt.model;

import android.content.Context;
import android.util.Log;

import com.fenletor.receiptprinter.core.PrinterConfig;
import com.fenletor.receiptprinter.core.PrinterHandler;

public class PrinterUtilsHelper {
	private static PrinterUtilsHelper instance = null;
	PrinterConfig printerConfig = null;
	static PrinterHandler printer = null;
    static String TAG = "PrinterUtilsHelper :: ";

	public synchronized static PrinterUtilsHelper getInstance() {
		if (instance == null) {
			instance = new PrinterUtilsHelper();
		}
		return instance;
	}

	public void initializePrinter(Context context) {
        try {
            // Closing any existing handler first means a repeated call starts from a closed
            // printer; a failure here is only logged and setup carries on.
            if (PrinterHandler.getPrinter() != null) {
                PrinterHandler.getPrinter().closePrinter();
                printer = null;
            }
        }catch(Exception e){Log.d(TAG,e.toString());}

		printerConfig = new PrinterConfig(context);

		printer = PrinterHandler.getInstance(context, printerConfig);

		try {

            Log.d(TAG,"Before initializePrinter...");
			if (printer != null) {
				printer.openPrinter();
            }
            Log.d(TAG, "...after initializePrinter()");
		}catch (Exception e) {
            e.printStackTrace();
		}
	}

	public PrinterConfig getPrinterConfig() {
		return printerConfig;
	}

	public void setPrinterConfig(PrinterConfig printerConfig) {
		this.printerConfig = printerConfig;
	}
	
	public static PrinterHandler getPrinter() {
		return printer;
	}

	public static void setPrinter(PrinterHandler printer) {
        PrinterUtilsHelper.printer = printer;
	}


    public void unInitializePrinter() {
        if (printer != null) {
            try {
                printer.closePrinter();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                printer = null;
            }
        }
    }

}
