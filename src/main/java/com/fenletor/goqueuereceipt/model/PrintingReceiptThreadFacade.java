/*
 * Singleton that manages one background HandlerThread for printing receipts, creating it on demand
 * and quitting it on request; each getInstance call also rebinds the shared context and
 * ConfigManager to the caller's.
 */
package com.fenletor.goqueuereceipt.model;

import android.content.Context;
import android.os.HandlerThread;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

public class PrintingReceiptThreadFacade {

	private static PrintingReceiptThreadFacade instance = null;


	private HandlerThread print_ticket_thread = null;


    private Context context = null;

	private ConfigManager configManager = null;

	public synchronized static PrintingReceiptThreadFacade getInstance(Context c) {
		if (instance == null) {
			instance = new PrintingReceiptThreadFacade();
		}
        instance.context = c;
		instance.configManager = ConfigManager.getInstance(c);
		return instance;
	}

	public HandlerThread getPrintTicketThread() {
		// A thread that was quit or has died is replaced with a new one, because a finished thread
		// cannot be started again.
		if (print_ticket_thread == null || (print_ticket_thread != null && !print_ticket_thread.isAlive())) {
			print_ticket_thread = new HandlerThread("Print Receipt Ticket Thread");
			print_ticket_thread.start();
		}
		return print_ticket_thread;
	}

	public void stopPrintTicketThread() {
		if (print_ticket_thread != null && print_ticket_thread.isAlive()) {
			print_ticket_thread.quit();
		}
		// Nulled even when the thread had already stopped, so the next getPrintTicketThread call
		// always builds a fresh thread.
		print_ticket_thread = null;
	}

}
