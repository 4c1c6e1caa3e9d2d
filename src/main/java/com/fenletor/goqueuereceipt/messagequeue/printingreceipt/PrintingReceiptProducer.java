/*
 * Adds receipts to the queue that the printing consumer drains.
 */
package com.fenletor.goqueuereceipt.messagequeue.printingreceipt;

import android.util.Log;

import com.fenletor.goqueuereceipt.model.QueueResponseDAO;

import java.util.concurrent.BlockingQueue;

public class PrintingReceiptProducer {

	static String TAG = "PrintingReceiptProducer : ";
	private BlockingQueue<QueueResponseDAO> queue;

	public PrintingReceiptProducer(BlockingQueue<QueueResponseDAO> queue) {
		this.queue = queue;
	}

	public void putMsg(QueueResponseDAO msg) {
		try {
			// put blocks while the queue is full. If the thread is interrupted, the message is not
			// queued and only a stack trace is printed.
			this.queue.put(msg);
			Log.d(TAG, "PrintingReceipt queue size == " + queue.size());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
