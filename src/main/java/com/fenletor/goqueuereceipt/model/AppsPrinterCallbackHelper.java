/*
 * Turns printer status bitmasks into readable messages and shows a toast when a print succeeds or
 * the receipt paper ends. Between startListenPrinterCallback and stopListenPrinterCallback the
 * helper is the printer's callback listener. statusMsgReceived hands the raw status to
 * setPrinterErrorField, which checks each bit, maps known bits to string resources, logs the
 * joined text and then posts a Runnable to the UI thread. Other messages are only logged, never
 * shown.
 */
package com.fenletor.goqueuereceipt.model;

import android.util.Log;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;
import com.fenletor.receiptprinter.core.PrinterCallbackListener;
import com.fenletor.receiptprinter.core.PrinterHandler;

public class AppsPrinterCallbackHelper implements PrinterCallbackListener {
	static String TAG = "AppsPrinterCallbackHelper :: ";
	private MainActivity context;
	/**
	 * Static, so each new helper replaces the printer for every instance, and start/stop act on
	 * the last printer passed in.
	 */
	static PrinterHandler printer;
	
      public AppsPrinterCallbackHelper(final MainActivity context, final PrinterHandler pPrinter) {
          this.context = context;
          printer = pPrinter;
      }
      
      public void startListenPrinterCallback(){
      	printer.setPrinterCallbackListener(this);
      }
      
      public void stopListenPrinterCallback(){
      	printer.setPrinterCallbackListener(null);
      }
      
	public void setPrinterErrorField(final int pErrStatus) {
		String result = new String();
		String msg;
		// -1: none, 0: print success, 1: receipt end
		int outputStatus = -1;

		// check each of the 32 status bits
		for (int errStatus = 0x00000001; errStatus != 0; errStatus <<= 1) {
			// Clear bits are skipped. For example, status 524290 sets bits 2 and 524288, giving
			// the success and receipt-end messages. Bits are scanned from low to high, so
			// outputStatus ends at 1 and the receipt-end toast wins over the success toast.
			if ((pErrStatus & errStatus) == 0) {
				continue;
			}

			switch (errStatus) {
			case 32:
				msg = context.getResources().getString(R.string.ST_COVER_OPEN);
				break;
			case 64:
				msg = context.getResources().getString(R.string.ST_PAPER_FEED);
				break;
			case 524288:
				msg = context.getResources().getString(R.string.ST_RECEIPT_END);
				outputStatus = 1;
				break;
			case 131072:
				msg = context.getResources().getString(
						R.string.ST_RECEIPT_NEAR_END);
				break;
			case 16777216:
				// This bit maps to an empty string, so it adds nothing to the result.
				msg = "";
				break;
			case 4:
				msg = context.getResources().getString(R.string.ST_DRAWER_KICK);
				break;
			case 2:
				msg = context.getResources()
						.getString(R.string.ST_PRINT_SUCCESS);
				outputStatus = 0;
				break;
			case 8:
				msg = context.getResources().getString(R.string.ST_OFF_LINE);
				break;
			case 512:
				msg = context.getResources().getString(R.string.ST_PANEL_SWITCH);
				break;
			case 1024:
				msg = context.getResources().getString(
						R.string.ST_MECHANICAL_ERR);
				break;
			case 2048:
				msg = context.getResources().getString(
						R.string.ST_AUTOCUTTER_ERR);
				break;
			case 8192:
				msg = context.getResources().getString(R.string.ST_UNRECOVER_ERR);
				break;
			case 16384:
				msg = context.getResources().getString(
						R.string.ST_AUTORECOVER_ERR);
				break;
			case 1:
				msg = context.getResources().getString(R.string.ST_NO_RESPONSE);
				break;
			case 256:
				msg = context.getResources()
						.getString(R.string.ST_WAIT_ON_LINE);
				break;
			default:
				// Unlisted bits yield a single space, which is not empty and so still adds a
				// tab-indented line.
				msg = " ";
				break;
			}
			
			Log.d(TAG,"msg..."+msg);

			// A newline goes only between entries, so two messages become "\tA\n\tB".
			if (!msg.isEmpty()) {
				if (!result.isEmpty()) {
					result += "\n";
				}

				result += "\t" + msg;
			}
		}
		Log.d(TAG, "result..."+result);
		final String final_result = result;
		final int final_outputStatus = outputStatus;
		// The text and status are copied into final locals so the anonymous Runnable can capture
		// them; the toast runs on the UI thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				// With status 0, or only the empty-message bit set, nothing was collected and no
				// toast is shown.
				if(final_result == null || final_result.trim().length()<=0)
					return;
				
				if(final_outputStatus==0){
					CommonUtils.getInstance().printToast(
							AppsPrinterCallbackHelper.this.context,
							AppsPrinterCallbackHelper.this.context.getResources()
									.getString(R.string.ST_PRINT_SUCCESS));
				}else if(final_outputStatus==1){
					CommonUtils.getInstance().printToast(AppsPrinterCallbackHelper.this.context,
							AppsPrinterCallbackHelper.this.context.getResources().getString(R.string.ST_RECEIPT_END));
				}
				
			}
		});
	}

	
    /**
     * printer status notify
     * @param type
     * @param status
     * @param msg
     */
    @Override
    public void statusMsgReceived(int type, int status, String msg)
    {
    	// Only this overload reacts. The other three callbacks are deliberately empty.
    	setPrinterErrorField(status);
    }

    @Override
    public void statusMsgReceived(int type, String msg)
    {
    }

    @Override
    public void batteryMsgReceived(int type, int battery, String msg)
    {
    }

    @Override
    public void batteryMsgReceived(int type, String msg)
    {
    }

}
