/*
 * Runs a single shared background timer that, at a fixed interval, waits until the printer is
 * marked available, marks it locked, asks the current MainActivity to re-initialize the printer,
 * then keeps it locked for a configured wait before unlocking. It coordinates with other printer
 * users only through the shared lock object and availability flag in PrinterGlobalState. Callers
 * get the instance through getInstance, which also swaps in the latest activity, and then call
 * start and stop to manage the timer; start cancels any earlier timer first.
 */
package com.fenletor.receiptprinter.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.model.PrinterGlobalState;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.Timer;
import java.util.TimerTask;

public class KeepPrinterAliveHelper {

    static final String TAG = "KeepPrinterAliveHelper :: ";
    private static KeepPrinterAliveHelper instance;

    static Bitmap icon;
    Timer keepPrinterAliveTimer = null;

    MainActivity context;

    /**
     * Creates the instance and decodes the square image only on the first call; every call
     * replaces the stored activity, so the timer task uses whichever activity called last.
     */
    public static synchronized KeepPrinterAliveHelper getInstance(MainActivity context){
        if (instance == null) {
            instance = new KeepPrinterAliveHelper();
            icon = BitmapFactory.decodeFile( ConfigManager.IMAGE_SQUARE_DIR);
        }
        instance.context = context;
        return instance;
    }

    /**
     * start a timer that periodically re-initializes the printer while holding the printer lock
     */
    public void startKeepPrinterAliveAsynchronousTask() {
        // Cancelling first keeps repeated start calls from leaving several timers running at once.
        stopKeepPrinterAliveAsynchronousTask();
        keepPrinterAliveTimer = new Timer();
        //set a new Timer task
        TimerTask keepAliveTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "KEEP ALIVE THREADr BEGIN WAITING FOR LOCK...");
                synchronized (PrinterGlobalState.printerLock) {
                    // wait releases the monitor while polling every 100 ms, which lets other
                    // threads change the flag; an interrupt is only printed and the loop keeps
                    // polling.
                    while (!PrinterGlobalState.isPrinterAvailable){
                        try {
                            PrinterGlobalState.printerLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "KEEP ALIVE THREAD AFTER WAITING FOR LOCK...");
                    PrinterGlobalState.lockPrinter();
                    Log.d(TAG, "KEEP ALIVE THREAD BEGIN HOLDING LOCK...");
                }

                //re-init printer
                if(context!=null)
                    context.initializePrinter();

                // The printer stays locked during this timed wait, and unlocking in finally
                // releases it even if the wait is interrupted.
                synchronized (PrinterGlobalState.printerLock) {
                    try {
                        PrinterGlobalState.printerLock.wait(ConfigManager.PRINTER_RE_INITIALIZE_TIME_WAIT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            PrinterGlobalState.unLockPrinter();
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "KEEP ALIVE THREAD AFTER HOLDING LOCK...");
            }
        };

        //Set the schedule function and rate
        keepPrinterAliveTimer.schedule(keepAliveTask,
                //Set how long before to start calling the TimerTask (in milliseconds)
                ConfigManager.PRINTER_RECONNECT_INTERVAL,
                //call the timer between every 3 minutes
                ConfigManager.PRINTER_RECONNECT_INTERVAL);
    }

    /*
     * stop the timer that keeps the printer alive
     */
    public void stopKeepPrinterAliveAsynchronousTask() {
        if(keepPrinterAliveTimer!=null) {
            keepPrinterAliveTimer.cancel();
            keepPrinterAliveTimer = null;
        }
    }

}
