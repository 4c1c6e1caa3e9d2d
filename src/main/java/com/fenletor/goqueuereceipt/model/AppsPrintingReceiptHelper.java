/*
 * Draws a queue ticket into a 560-pixel-wide bitmap and sends it to the printer, retrying after
 * failures. printReceiptAction runs doPrintReceipt on the calling thread, then re-enables the
 * screen through a main-looper Handler, 600 ms later on success and at once on failure.
 * doPrintReceipt calls printReceipt repeatedly; between attempts it claims the shared
 * PrinterGlobalState flag, re-initializes the printer through the activity and reloads printer and
 * config from PrinterUtilsHelper. printReceipt lays content out top to bottom with a y cursor,
 * rotates the bitmap 180 degrees and prints while holding the same flag.
 */
package com.fenletor.goqueuereceipt.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.epson.eposprint.EposException;
import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;
import com.fenletor.receiptprinter.core.PrinterConfig;
import com.fenletor.receiptprinter.core.PrinterHandler;

import java.util.Timer;
import java.util.TimerTask;

public class AppsPrintingReceiptHelper {
	private static final String TAG = "AppsPrintingReceiptHelper";
	 
	private ConfigManager cm;
	private MainActivity context;
	/**
	 * Static but assigned through the constructor and retries, so the latest printer is shared by
	 * all instances.
	 */
	static PrinterHandler printer;
	PrinterConfig printerConfig = null;

	// prefix of the attempt marker printed at the bottom of the receipt
	final String printFrom = "R";
	
	public AppsPrintingReceiptHelper(final MainActivity context,
			final PrinterHandler pPrinter, final PrinterConfig pPrinterConfig) {
		this.context = context;
		this.cm = ConfigManager.getInstance(context);
		this.printer = pPrinter;
		this.printerConfig = pPrinterConfig;
	}
	
	public void printReceiptAction(final TicketPrintableDAO pTicketPrintableDAO) {

		// Bound to the main looper so enableWholeScreen runs on the UI thread whatever thread sent
		// the message.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				context.enableWholeScreen();
				super.handleMessage(msg);
			}
		};

		// This call blocks for all retries and their waits before the screen is re-enabled.
		if (doPrintReceipt(pTicketPrintableDAO)) {
			Timer timer = new Timer();
			// The task hops to the UI thread and sends the message there; the Handler then
			// delivers it on the main looper.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// one task only: its thread ends when it is done
					timer.cancel();
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							handler.sendMessage(handler.obtainMessage());
						}
					});
				}
			}, 600);
		} else {
			handler.sendMessage(handler.obtainMessage());
		}
	}

	public boolean doPrintReceipt(final TicketPrintableDAO pTicketPrintableDAO) {

		boolean ok = false;

		// retry up to 3 times, waiting 1 second before each retry
		int readAttempts = 0;
		//just for logging reprint attempts count.
		int expReadAttemps = 0;
		do {
			readAttempts++;
			// Attempt numbers run from 1 to PRINTER_RETRY_COUNT + 1: with a count of 3, the fourth
			// failure makes readAttempts 4 > 3 and the loop breaks. The number is printed on the
			// receipt.
			ok = printReceipt(pTicketPrintableDAO,readAttempts);
			if (ok) {
				if(expReadAttemps>0)
					LogWriter.getInstance().appendErrorToLog(pTicketPrintableDAO.getFullTicketCallNumber()+" reprint attemps: "+expReadAttemps+". Success.");
				return ok;
			}
			if (readAttempts > ConfigManager.PRINTER_RETRY_COUNT)
				break;
			Log.d(TAG, "printer not available...retry : " + readAttempts);
			expReadAttemps = readAttempts;
			if (ok == false) {
				Log.d(TAG, "AppsPrinterHelper2 BEGIN WAITING FOR LOCK...");
				// Polls in 100 ms slices until no other thread holds the printer flag, then claims
				// it so no print can start while the printer is re-initialized.
				synchronized (PrinterGlobalState.printerLock) {
					while (!PrinterGlobalState.isPrinterAvailable) {
						try {
							PrinterGlobalState.printerLock.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG, "AppsPrinterHelper2 BEGIN WAITING FOR LOCK...");
					PrinterGlobalState.lockPrinter();
				}

				// reinitialize the printer
				try{
					// A failed re-initialization is only logged; the loop still tries printing
					// again.
					context.initializePrinter();
				} catch (Exception ex) {
					Log.d(TAG, ex.toString());
				}

				// wait 1 second for printer object to get ready.
				synchronized (PrinterGlobalState.printerLock) {
					try {
						// Timed wait on the monitor: it pauses while releasing the lock, so other
						// threads may enter but still find the flag taken.
						PrinterGlobalState.printerLock.wait(ConfigManager.PRINTER_RETRY_TIME_WAIT);
					} catch (InterruptedException ex) {
						Log.d(TAG, ex.toString());
					} finally {
						try {
							// Released in finally, so an interrupted wait still frees the printer
							// for the next attempt.
							PrinterGlobalState.unLockPrinter();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Refreshed only when a printer was already set; the replacement comes from the
				// PrinterUtilsHelper singleton.
				if (printer != null) {
					printer = PrinterUtilsHelper.getInstance().getPrinter();
					printerConfig = PrinterUtilsHelper.getInstance()
							.getPrinterConfig();
				}

			}
		} while (readAttempts <= ConfigManager.PRINTER_RETRY_COUNT);

		
		if(expReadAttemps>0)
			LogWriter.getInstance().appendErrorToLog(pTicketPrintableDAO.getFullTicketCallNumber()+" reprint attemps: "+expReadAttemps+". Failed.");
		return ok;
	}

	public boolean printReceipt(final TicketPrintableDAO pTicketPrintableDAO, final int _readAttempts) {
		boolean ok = false;
		
		// Returns false before drawing anything; doPrintReceipt counts this as a failed attempt
		// and retries.
		if (printer.getPrinter() == null) {
			return ok;
		}

		// draw the receipt layout into a bitmap
		WebserviceState.getInstance().getGlobalAppsConfigResponse().getTicketLayout();

		GlobalAppsCustomizationResponse cr = WebserviceState.getInstance()
				.getGlobalAppsCustomizationResponse();
		// Height comes from the customization response while width is fixed at 560; anything drawn
		// below this height is clipped.
		int canvasHeight = cr.getTicketHeight();

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);

		Bitmap logoBitmap = BitmapFactory.decodeFile(cm.IMAGE_RECEIPT_DIR);
		Bitmap receiptBitmap = Bitmap.createBitmap(560, canvasHeight,
				Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(receiptBitmap);

		int y = 30;
		// Logo is centered with a 30-pixel top margin: a 400-pixel logo starts at x = 80. A logo
		// that is missing or unreadable decodes to null and is skipped.
		if (logoBitmap != null) {
			canvas.drawBitmap(logoBitmap, (560 - logoBitmap.getWidth()) / 2, y, paint);

			y += logoBitmap.getHeight();
		}
		y += 25;

		paint.setStyle(Paint.Style.FILL);

		// draw ticket number
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(28);
		// Label width is measured at size 28 so the call number starts just right of the Chinese
		// label.
		float labelWidth = paint.measureText(cr.getTicketNoZh());

		paint.setTextSize(200);

		// Call numbers longer than 3 characters, such as "A123", drop from size 200 to 160 to fit
		// the width.
		if(pTicketPrintableDAO.getFullTicketCallNumber().length()>3){
			paint.setTextSize(160);
		}

		Rect bounds = new Rect();
		// Bounds height is added to y as the baseline, so the top of the number's glyphs sits near
		// y.
		paint.getTextBounds(pTicketPrintableDAO.getFullTicketCallNumber(), 0, pTicketPrintableDAO.getFullTicketCallNumber()
				.length(), bounds);

		paint.measureText(cr.getTicketNoZh());
		canvas.drawText(pTicketPrintableDAO.getFullTicketCallNumber(), 0 + labelWidth,
				y + bounds.height(), paint);

		paint.setStrokeWidth(1);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(28);
		// The two labels stack against the number's vertical middle: the Chinese label 30 px
		// above, the English one at the middle.
		canvas.drawText(cr.getTicketNoZh(), 0, y + bounds.height() / 2 - 30, paint);
		paint.setTextSize(22);
		canvas.drawText(cr.getTicketNoEn(), 0, y + bounds.height() / 2, paint);

		y += bounds.height();

		// draw number of people
		String numOfPplZh = cr.getNumOfPplZh();
		String numOfPplEn = cr.getNumOfPplEn();
		String ppl = pTicketPrintableDAO.getPpl();

		// Every "$" is replaced by the people count, so "$ guests" with ppl "4" becomes "4
		// guests".
		numOfPplZh = numOfPplZh.replace("$", ppl);
		numOfPplEn = numOfPplEn.replace("$", ppl);

		paint.setTextSize(28);
		canvas.drawText(numOfPplZh, 0, y - 30, paint);
		paint.setTextSize(22);
		canvas.drawText(numOfPplEn, 0, y, paint);

		y += 40;

		// [3rd line for] draw current data and time
		paint.setTextSize(22);
		canvas.drawText(pTicketPrintableDAO.getTicketDate() + "  " + pTicketPrintableDAO.getTicketTime(), 0, y, paint);

		// draw shop address (ZH)
		paint.setTextSize(28);
		String[] lines = cm.getShopAddress().split("\n");
		y += 40;

		for (int t = 0; t < lines.length; t++) {
			canvas.drawText(lines[t], 0, y, paint);
			y += 30;
		}

		// draw shop address (EN)
		paint.setTextSize(22);
		lines = cm.getShopAddressEN().split("\n");
		// The last English address line does not advance y; the 40 px gap below supplies that
		// spacing.
		for (int t = 0; t < lines.length; t++) {
			canvas.drawText(lines[t], 0, y, paint);

			if (t != lines.length - 1)
				y += 30;
		}

		y += 40;

		// measure alerts message (ZH)
		final float magic = 0;
		float longestWidth = 0;
		float currWidth = 0;
		// Line counts of both alert texts decide the height of the alert box drawn below.
		int numofLinesZh = 0;
		int numofLinesEn = 0;
		lines = cr.getAlertZh().split("\n");
		for (String s : lines) {
			currWidth = paint.measureText(s);
			if ((currWidth + magic) > longestWidth) {
				longestWidth = currWidth;
			}

			numofLinesZh++;
		}

		// measure alerts message (EN)
		lines = cr.getAlertEn().split("\n");
		for (String s : lines) {
			currWidth = paint.measureText(s);
			if ((currWidth + magic) > longestWidth) {
				longestWidth = currWidth;
			}

			numofLinesEn++;
		}
		// A non-numeric people count throws NumberFormatException here, outside any try, so it
		// leaves printReceipt before the printer flag is taken.
		int numOfPeople = Integer.parseInt(pTicketPrintableDAO.getPpl());
		// The boxed alert is drawn only when the party is at least the configured size.
		if (numOfPeople >= cm.getReceiptAlertNumOfPeopleAsInt()) {

			paint.setStyle(Paint.Style.STROKE);
			Rect alertBounds = new Rect();
			paint.getTextBounds(cr.getAlertZh(), 0, cr.getAlertZh().length(),
					alertBounds);

			paint.setStrokeWidth(4.5f);
			
			// Example: with y = 500, two Chinese lines and one English line, alertBottom = 610.
			// The box spans 470 to 580, text baselines fall at 500, 530 and 560, and y then jumps
			// to 610.
			int alertBottom = y + (numofLinesZh * 40) + (numofLinesEn * 30);
			canvas.drawRect(0, y - 40 + 10, 560, alertBottom - 20 - 10, paint);

			paint.setStyle(Paint.Style.FILL);

			paint.setTextSize(28);
			lines = cr.getAlertZh().split("\n");
			for (String s : lines) {
				// Text is indented 5 px to clear the 4.5 px box border.
				canvas.drawText(s, 5, y, paint);
				y += 30;
			}

			paint.setTextSize(22);
			lines = cr.getAlertEn().split("\n");
			for (String s : lines) {
				canvas.drawText(s, 5, y, paint);
				y += 30;
			}

			// continue below the alert box
			y = alertBottom;
		}
		
		// draw remarks message (ZH)
		paint.setTextSize(28);
		// Remarks are drawn whether or not the alert box appeared.
		lines = cr.getExpiredZh().split("\n");
		
		for (String s : lines) {
			canvas.drawText(s, 0, y, paint);
			y += 30;
		}

		// draw remarks message (EN)
		paint.setTextSize(21);
		lines = cr.getExpiredEn().split("\n");
		for (String s : lines) {
			canvas.drawText(s, 0, y, paint);
			y += 30;
		}
		
		paint.setTextSize(14);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Example: on attempt 2 the text "R2" is centred at x = (560 - its width) / 2.
		String msg = printFrom + _readAttempts;
		float x = (560 - paint.measureText(msg)) / 2;
		canvas.drawText(msg, x, y, paint);
		
		Matrix matrix;
		matrix = new Matrix();
		// createBitmap with this matrix rotates the whole receipt 180 degrees, keeping the same
		// width and height.
		matrix.postRotate(180);
		// prevent simultaneous calls to printers by threads
		Log.d(TAG, "AppsPrinterHelper BEGIN WAITING FOR LOCK...");
		// The same wait-and-claim as in the retry path, so only one thread prints at a time.
		synchronized (PrinterGlobalState.printerLock) {
			while (!PrinterGlobalState.isPrinterAvailable) {
				try {
					PrinterGlobalState.printerLock.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// remains isPrinterAvailable to false while current Thread holds
			// the synchronization lock
			// so that other threads must wait until the
			// PrinterGlobalState.printerLock
			// has been unlocked
			PrinterGlobalState.lockPrinter();
			Log.d(TAG, "AppsPrinterHelper AFTER WAITING FOR LOCK...");
			Log.d(TAG, "AppsPrinterHelper BEGIN HOLDING LOCK...");
		}
		try {
			printer.printImage(Bitmap.createBitmap(receiptBitmap, 0, 0,
					receiptBitmap.getWidth(), receiptBitmap.getHeight(), matrix, true));
			// ok becomes true only when printImage returns without throwing; any exception leaves
			// it false.
			ok = true;
		} catch (EposException ex) {
			Log.d(TAG, ex.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// wait 300ms before releasing the printer
			synchronized (PrinterGlobalState.printerLock) {
				try {
					// The flag stays held for PRINTER_PRINTING_TIME_WAIT after each attempt and is
					// then released in finally, whether printing succeeded or failed.
					PrinterGlobalState.printerLock.wait(ConfigManager.PRINTER_PRINTING_TIME_WAIT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// give back lock
				PrinterGlobalState.unLockPrinter();
			}

			Log.d(TAG, "AppsPrinterHelper FINISH HOLDING LOCK...");
		}
		
		return ok;
	}

}
