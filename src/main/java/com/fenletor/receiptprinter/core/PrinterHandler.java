/*
 * Wraps one shared ePOS Print connection for the app. getInstance refreshes the context and
 * PrinterConfig on a lazily created singleton and creates the shared Print object when there is
 * none. openPrinter opens the configured port and registers this object for status and battery
 * callbacks. Each print method builds a Builder command buffer, sends it with PRINT_TIMEOUT, logs
 * and re-throws EposException, and clears the buffer in finally. closePrinter, or a failed
 * openPrinter, sets the static Print to null, so getInstance must run again before the next open.
 * Printer events become calls on the static PrinterCallbackListener, and nothing is reported while
 * it is null.
 */
package com.fenletor.receiptprinter.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.epson.eposprint.BatteryLowEventListener;
import com.epson.eposprint.BatteryOkEventListener;
import com.epson.eposprint.BatteryStatusChangeEventListener;
import com.epson.eposprint.Builder;
import com.epson.eposprint.CoverOkEventListener;
import com.epson.eposprint.CoverOpenEventListener;
import com.epson.eposprint.DrawerClosedEventListener;
import com.epson.eposprint.DrawerOpenEventListener;
import com.epson.eposprint.EposException;
import com.epson.eposprint.OfflineEventListener;
import com.epson.eposprint.OnlineEventListener;
import com.epson.eposprint.PaperEndEventListener;
import com.epson.eposprint.PaperNearEndEventListener;
import com.epson.eposprint.PaperOkEventListener;
import com.epson.eposprint.PowerOffEventListener;
import com.epson.eposprint.Print;
import com.epson.eposprint.StatusChangeEventListener;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

// A handler class for printer.
//
public class PrinterHandler implements
        // for Printer status change event
        StatusChangeEventListener
        , BatteryStatusChangeEventListener
        , PaperNearEndEventListener
        , PaperEndEventListener
        , PaperOkEventListener
        , BatteryLowEventListener
        , BatteryOkEventListener
        , PowerOffEventListener
        , OfflineEventListener
        , OnlineEventListener
        , CoverOpenEventListener
        , CoverOkEventListener
        , DrawerOpenEventListener
        , DrawerClosedEventListener
{
    /**
     * Created on the first getInstance call and never reset, so every caller shares one handler.
     */
    private static PrinterHandler instance = null;

    private static final String TAG = "PrinterHandler";

    /**
     * Overwritten on every getInstance call, so the last caller's context and config apply to all
     * later prints and events.
     */
    Context context;
    PrinterConfig config;
    /**
     * Static and shared by all users of the handler; it is null after closePrinter or a failed
     * openPrinter until getInstance creates a new Print.
     */
    static Print printer;

    /**
     * Static and volatile, so a listener set on one thread is visible to event callbacks that run
     * on another.
     */
    private static volatile PrinterCallbackListener printerCallbackListener = null;

    private PrinterHandler()
    {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two handlers or two Print objects.
     * For example, after closePrinter nulls the printer, the next call here builds a fresh Print.
     */
    public static synchronized PrinterHandler getInstance(Context ctxt, PrinterConfig deviceConfig){
        if(instance==null){
            instance = new PrinterHandler();
        }

        instance.context = ctxt;
        instance.config = deviceConfig;

        if (null == printer) {
            printer = new Print();
        }

        return instance;
    }

    /**
     * Returns null after a close or a failed open, until getInstance runs again.
     */
    public static Print getPrinter() {
        return printer;
    }

    // Opens the printer port configured in config and registers the status callbacks.
    // On failure the printer is dropped and the exception is re-thrown.
    //
    public void openPrinter() throws Exception
    {
        Log.d(TAG, "before openPrinter");
        try {
            printer.openPrinter(
                    config.getConnectionType()
                    , config.getOpenDeviceName()  // Device name
                    , config.getIsMonitorEnabled() // monitor
                    , config.getUpdatePrinterStatusInterval() // status monitor update interval
            );
            // Callbacks are registered only after the port opens; if openPrinter throws, none are
            // set.
            printer.setStatusChangeEventCallback(this);
            // this callback invokes onBatteryStatusChangeEvent
            printer.setBatteryStatusChangeEventCallback(this);
            Log.d(TAG, "after openPrinter");
        }
        catch (Exception ex)
        {
            // Dropping the Print means a retry must go through getInstance first, because calling
            // openPrinter again would dereference a null printer.
            printer = null;
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            throw ex;
        }
    }

    /**
     * Sends a Builder with no commands, using language 0, and waits up to PRINT_TIMEOUT. Failures
     * are logged and re-thrown to the caller.
     */
    public void printEmptyStuff() throws EposException {
        Builder      builder = null;
        // One-element out parameter that sendData fills; on failure the printer status from the
        // exception is copied in for the log line.
        int[]        status  = new int[1];

        try {
            // Send an empty command buffer to the printer
            builder = new Builder(config.getPrinterName(), 0);
            printer.sendData(builder, PrinterConfig.PRINT_TIMEOUT, status);
        }
        catch (EposException ex)
        {
            int    errStatus = ex.getErrorStatus();
            status[0]        = ex.getPrinterStatus();
            Log.d(TAG, "errStatus == " + errStatus + " , printer status == " + status[0]);
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            // re-throw
            throw ex;
        }
        finally
        {
            // builder is still null if the Builder constructor threw, so there is nothing to
            // clear.
            if (builder != null)
            {
                try
                {
                    // Clear failures are swallowed so they cannot replace the original exception
                    // or turn a successful send into a failure.
                    builder.clearCommandBuffer();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    //
    public void printImage(Bitmap bitmap) throws EposException {
        // A null bitmap sends nothing, not even a cut.
        if (null == bitmap) {
            return;
        }

        Builder builder = null;
        int[]   status  = new int[1];

        try {
            builder = new Builder(config.getPrinterName(), 0);
            // Only the left part of the bitmap is added when it is wider than the maximum. For
            // example, with a maximum of 512, a 600-wide bitmap keeps 512 columns, while a
            // 400-wide one keeps all 400. The full height is always used, starting at 0,0.
            builder.addImage(bitmap,
                             0,
                             0,
                             Math.min(PrinterConfig.IMAGE_WIDTH_MAX, bitmap.getWidth()),
                             bitmap.getHeight(),
                             1);

            builder.addCut(1);

            // Send the builder data to the printer.
            printer.sendData(builder, PrinterConfig.PRINT_TIMEOUT, status);

            // The port is closed after each print unless the global apps config says to keep it
            // open, so that config response must be loaded before printing.
            if(!WebserviceState.getInstance().getGlobalAppsConfigResponse().isPrinterAlwaysOpen())
                printer.closePrinter();

            // Log settings are applied only after a successful send, because the catch skips this
            // step.
            com.epson.eposprint.Log.setLogSettings(context.getApplicationContext(),
                    1,
                    1,
                    "", //Set IP address of device name for monitor or server.
                    0,
                    50,
                    0);
        }
        catch (EposException ex)
        {
            int    errStatus = ex.getErrorStatus();
            status[0]        = ex.getPrinterStatus();
            Log.d(TAG, "errStatus == " + errStatus + " , printer status == " + status[0]);
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            // re-throw
            throw ex;
        }
        finally
        {
            if (builder != null)
            {
                try
                {
                    builder.clearCommandBuffer();
                }
                catch (Exception ex)
                {
                }
            }
        }

    }

    /**
     * Stacks qr, cover, har, title and product in that order in one buffer, followed by a single
     * cut. Each of these five bitmaps must be non-null, since getWidth is called on each and the
     * resulting NullPointerException is not caught here.
     */
    public void printNiuJiImage(Bitmap cover, Bitmap title, Bitmap team, Bitmap product,
                                Bitmap qr, Bitmap em, Bitmap har) throws EposException {
        Builder builder = null;
        int[]   status  = new int[1];

        try {
            builder = new Builder(config.getPrinterName(), 0);
            builder.addImage(qr,
                    0,
                    0,
                    Math.min(PrinterConfig.IMAGE_WIDTH_MAX, qr.getWidth()),
                    qr.getHeight(),
                    1);
            builder.addImage(cover,
                    0,
                    0,
                    Math.min(PrinterConfig.IMAGE_WIDTH_MAX, cover.getWidth()),
                    cover.getHeight(),
                    1);
            builder.addImage(har,
                    0,
                    0,
                    Math.min(PrinterConfig.IMAGE_WIDTH_MAX, har.getWidth()),
                    har.getHeight(),
                    1);
            builder.addImage(title,
                    0,
                    0,
                    Math.min(PrinterConfig.IMAGE_WIDTH_MAX, title.getWidth()),
                    title.getHeight(),
                    1);
            builder.addImage(product,
                    0,
                    0,
                    Math.min(PrinterConfig.IMAGE_WIDTH_MAX, product.getWidth()),
                    product.getHeight(),
                    1);

            builder.addCut(1);

            // Send the builder data to the printer.
            printer.sendData(builder, PrinterConfig.PRINT_TIMEOUT, status);

            // The same keep-open rule as the single-image print applies after the send.
            if(!WebserviceState.getInstance().getGlobalAppsConfigResponse().isPrinterAlwaysOpen())
                printer.closePrinter();

            com.epson.eposprint.Log.setLogSettings(context.getApplicationContext(),
                    1,
                    1,
                    "", //Set IP address of device name for monitor or server.
                    0,
                    50,
                    0);
        }
        catch (EposException ex)
        {
            int    errStatus = ex.getErrorStatus();
            status[0]        = ex.getPrinterStatus();
            Log.d(TAG, "errStatus == " + errStatus + " , printer status == " + status[0]);
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            // re-throw
            throw ex;
        }
        finally
        {
            if (builder != null) {
                try {
                    builder.clearCommandBuffer();
                } catch (Exception ex) {
                }
            }
        }

    }

    //
    public void printImage(Bitmap[] bitmap) throws EposException {
        // A null array returns without sending. An empty array sends a buffer containing only the
        // cut.
        if (null == bitmap)
        {
            return;
        }

        Builder builder = null;
        int[]   status  = new int[1];

        try {
            builder = new Builder(config.getPrinterName(), 0);
            // Each image is clamped to IMAGE_WIDTH_MAX separately and stacked in array order.
            // Every element must be non-null.
            for (int i=0; i<bitmap.length; i++) {
                builder.addImage(bitmap[i],
                        0,
                        0,
                        Math.min(PrinterConfig.IMAGE_WIDTH_MAX, bitmap[i].getWidth()),
                        bitmap[i].getHeight(),
                        1);
            }

            // Unlike the other image prints, this one leaves the port open and does not touch the
            // log settings.
            builder.addCut(1);

            // Send the builder data to the printer.
            printer.sendData(builder, PrinterConfig.PRINT_TIMEOUT, status);
        }
        catch (EposException ex)
        {
            int    errStatus = ex.getErrorStatus();
            status[0]        = ex.getPrinterStatus();
            Log.d(TAG, "errStatus == " + errStatus + " , printer status == " + status[0]);
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            // re-throw
            throw ex;
        }
        finally
        {
            if (builder != null)
            {
                try
                {
                    builder.clearCommandBuffer();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    // Prints the given text followed by a cut.
    // Printer errors are logged and re-thrown.
    //
    public void printText(String sendData) throws EposException
    {
        if (null == sendData)
        {
            return;
        }

        Builder      builder = null;
        int[]        status  = new int[1];

        try {
            // Text uses the configured builder language, while the image methods pass 0.
            builder = new Builder(config.getPrinterName(), config.getBuilderLanguage());
            builder.addText(sendData);
            builder.addCut(1);

            // Send the builder data to the printer.
            printer.sendData(builder, PrinterConfig.PRINT_TIMEOUT, status);
        }
        catch (EposException ex)
        {
            int    errStatus = ex.getErrorStatus();
            status[0]        = ex.getPrinterStatus();
            Log.d(TAG, "errStatus == " + errStatus + " , printer status == " + status[0]);
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            // re-throw
            throw ex;
        }
        finally
        {
            if (builder != null)
            {
                try
                {
                    builder.clearCommandBuffer();
                }
                catch (Exception ex)
                {
                    // Here a failed clear is logged rather than ignored silently, but it is still
                    // not re-thrown.
                    Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
                }
            }
        }
    }

    //
    public void probeStatus() {
        // Sends an empty buffer to read the printer status and swallows EposException, so callers
        // never see a failure. The result is reported to the listener as an INFO message.
        Builder builder = null;

        int[] status = new int[1];
        int[] battery = new int[1];
        // Zeroed so that the status text is empty if nothing sets these values.
        status[0] = 0;
        battery[0] = 0;
        try {
            builder = new Builder(config.getPrinterName(), config.getBuilderLanguage());
            printer.sendData(builder, PrinterConfig.PRINT_TIMEOUT, status, battery);
        } catch (EposException ex) {
            int errStatus = ex.getErrorStatus();
            // On failure, the status carried by the exception is reported in place of the sendData
            // result.
            status[0] = ex.getPrinterStatus();
            battery[0] = ex.getBatteryStatus();
        }

        if (null != printerCallbackListener) {
            // Builds the device name, then a tab and the printer name, then the status lines. For
            // example, a status of 10 (2|8) yields "\tPRINT_SUCCESS\n\tOFF_LINE".
            String msg_status = String.format(
                    "%s\n\t%s\n%s"
                    , config.getOpenDeviceName()
                    , config.getPrinterName()
                    , PrinterMessageHelper.getEposStatusText(status[0])
            );
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.INFO_MSG_TYPE, msg_status);
        }
    }

    //
    public void closePrinter() throws Exception
    {
        try
        {
            // Closing an already dropped printer does nothing.
            if (printer != null)
            {
                printer.closePrinter();
                // Nulling the Print after closing makes the next getInstance create a fresh one.
                printer = null;
            }
        }
        catch (Exception ex)
        {
            // The printer is dropped even when closing fails, so the handler resets either way
            // before the exception propagates.
            printer = null;
            Log.d(TAG, PrinterMessageHelper.getEpsonException(ex));
            throw ex;
        }
    }

    public PrinterCallbackListener getPrinterCallbackListener() {
        return printerCallbackListener;
    }

    public void setPrinterCallbackListener(PrinterCallbackListener printerCallbackListener) {
        // This writes the static field, so a new listener replaces the old one for every user of
        // the handler.
        this.printerCallbackListener = printerCallbackListener;
    }

    /**
     * Synchronized, together with the battery handler, so that the two callbacks do not interleave
     * on this instance.
     */
    @Override
    public synchronized void onStatusChangeEvent(String sendAddr, int status)
    {
        Log.d(TAG, "onStatusChangeEvent");

        String msg_status = String.format(
                "%s\n\t%s\n%s"
                , config.getOpenDeviceName()
                , config.getPrinterName()
                , PrinterMessageHelper.getEposStatusText(status)
                );
        if (null != msg_status)
        {
            Log.d(TAG, "onStatusChangeEvent..." + msg_status);
            if (null != printerCallbackListener) {
                Log.d(TAG, "onStatusChangeEvent...");
                // Always sent as ERROR_MSG_TYPE, whatever bits are set, with the raw status passed
                // alongside the formatted text so the listener can test the bits itself.
                printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE, status, msg_status);
            }
        }
    }

    @Override
    public synchronized void onBatteryStatusChangeEvent(String sendAddr, int battery) {
        Log.d(TAG, "onBatteryStatusChangeEvent");
        // The battery value is shown as four hex digits; for example, 48 becomes "0x0030".
        String msg = String.format(
                "%s\n" +
                        "\t" + "%s\n" +
                        "\t" + "0x%04X"
                , config.getOpenDeviceName()
                , config.getPrinterName()
                , battery);

        if (null != printerCallbackListener) {
            printerCallbackListener.batteryMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE, battery, msg);
        }
    }

    @Override
    public void onPaperNearEndEvent(String sendAddr) {
        Log.d(TAG, "onPaperNearEndEvent");

        // Passes a status bit from PrinterMessageHelper's table together with the sender address
        // instead of formatted text, so the listener can decode it with the same table.
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    ,131072  // RECEIPT_NEAR_END, 0x00020000
                    ,sendAddr);
        }
    }

    @Override
    public void onPaperEndEvent(String sendAddr) {
        Log.d(TAG, "onPaperEndEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    ,524288 // RECEIPT_END, 0x00080000
                    , sendAddr);
        }
    }

    @Override
    public void onBatteryLowEvent(String sendAddr) {
        Log.d(TAG, "onBatteryLowEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.batteryMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    , sendAddr);
        }
    }

    @Override
    public void onPowerOffEvent(String sendAddr) {
        Log.d(TAG, "onPowerOffEvent");
        if (null != printerCallbackListener) {
            // Power off reports the same OFF_LINE bit as onOfflineEvent, so the listener cannot
            // tell the two events apart.
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    ,8  // OFF_LINE, 0x00000008
                    ,sendAddr);
        }
    }

    // Printer offline
    @Override
    public void onOfflineEvent(String sendAddr) {
        Log.d(TAG, "onOfflineEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    ,8  // OFF_LINE, 0x00000008
                    ,sendAddr);
        }
    }

    // Printer cover open
    @Override
    public void onCoverOpenEvent(String sendAddr) {
        Log.d(TAG, "onCoverOpenEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    ,32  // COVER_OPEN, 0x00000020
                    ,sendAddr);
        }
    }

    // Printer cash drawer open
    @Override
    public void onDrawerOpenEvent(String sendAddr) {
        Log.d(TAG, "onDrawerOpenEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.ERROR_MSG_TYPE
                    ,4  // DRAWER_KICK, 0x00000004
                    ,sendAddr);
        }
    }

    // Printer cash drawer closed
    @Override
    public void onDrawerClosedEvent(String sendAddr) {
        Log.d(TAG, "onDrawerClosedEvent");
        if (null != printerCallbackListener) {
            // Recovery events use INFO_MSG_TYPE and the two-argument form, which carries no status
            // bit.
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.INFO_MSG_TYPE
                    ,sendAddr);
        }
    }

    @Override
    public void onCoverOkEvent(String sendAddr) {
        Log.d(TAG, "onCoverOkEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.INFO_MSG_TYPE
                    ,sendAddr);
        }
    }

    @Override
    public void onOnlineEvent(String sendAddr) {
        Log.d(TAG, "onOnlineEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.INFO_MSG_TYPE
                    , sendAddr);
        }
    }

    @Override
    public void onBatteryOkEvent(String sendAddr) {
        Log.d(TAG, "onBatteryOkEvent");
        if (null != printerCallbackListener) {
            // Battery recovery goes to batteryMsgReceived, matching onBatteryLowEvent, rather than
            // to the status channel.
            printerCallbackListener.batteryMsgReceived(PrinterCallbackListener.INFO_MSG_TYPE
                    , sendAddr);
        }
    }

    @Override
    public void onPaperOkEvent(String sendAddr) {
        Log.d(TAG, "onPaperOkEvent");
        if (null != printerCallbackListener) {
            printerCallbackListener.statusMsgReceived(PrinterCallbackListener.INFO_MSG_TYPE
                    , sendAddr);
        }
    }
}
