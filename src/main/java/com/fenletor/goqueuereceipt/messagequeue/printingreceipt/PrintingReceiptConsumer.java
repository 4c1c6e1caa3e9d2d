/*
 * Prints queued receipts one at a time. startProcessing starts a Timer that checks the shared
 * queue every second, and when the queue is not empty it posts a task to the UI thread. That task
 * takes one receipt and passes its printable form to the activity's printing helper.
 * stopProcessing cancels the timer.
 */
package com.fenletor.goqueuereceipt.messagequeue.printingreceipt;

import android.util.Log;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.model.QueueResponseDAO;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class PrintingReceiptConsumer {

	static String TAG = "PrintingReceiptConsumer : ";
	BlockingQueue<QueueResponseDAO> queue = null;
	Timer timer = null;
	private MainActivity context;
	private ConfigManager configManager;

	// Constructor
	public PrintingReceiptConsumer(MainActivity context, BlockingQueue<QueueResponseDAO> queue) {
		this.queue = queue;
		this.context = context;
		this.configManager = ConfigManager.getInstance(context);
	}

	public void startProcessing() {
		context.getHandler();

		timer = new Timer();
		TimerTask t = new TimerTask() {

			@Override
			public void run() {
				// Checking here on the timer thread means an empty queue posts nothing to the UI
				// thread.
				if (queue.size() == 0)  {
					return;
				}
				
				// printing has to happen on the UI thread
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A task posted by an earlier tick may have taken the receipt already; take
						// would then block the UI thread.
						if (queue.isEmpty()) {
							return;
						}
						try {
							context.getAppsPrintingReceiptHelper().printReceiptAction(queue.take().getTicketPrintableDAO(configManager));
						} catch (InterruptedException e) {
							Log.d(TAG, e.getMessage());
						}
					}
				});
			}
		};
		// The first tick runs at once and later ticks every 1000 ms, so at most one receipt is
		// printed per second.
		timer.schedule(t, 0, 1000);
	}


	public void stopProcessing() {
		if (timer != null) {
			timer.cancel();
			// Clearing the field makes a second stop do nothing, and a later start builds a new
			// Timer.
			timer = null;
		}
	}
}
