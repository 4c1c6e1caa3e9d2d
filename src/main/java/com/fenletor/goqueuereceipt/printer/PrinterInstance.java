/*
 * Prints a queue ticket on a receipt printer through the ePOS2 SDK, using one shared instance that
 * holds the current Printer and context. printReceipt checks the print-from setting and, for
 * client printing, starts a worker thread that creates the Printer, draws the whole ticket onto
 * one bitmap, queues it with a cut, then connects, checks status and sends. After a successful
 * send the SDK calls onPtrReceive, which tears the printer down on another thread and re-enables
 * the MainActivity screen. On failure the worker thread tears down itself, logs the cause and
 * shows a toast. The printer field is created per job and nulled after each, so initializePrinter
 * must run before createReceipt and printData.
 */
package com.fenletor.goqueuereceipt.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.GlobalAppsCustomizationResponse;
import com.fenletor.goqueuereceipt.model.LogWriter;
import com.fenletor.goqueuereceipt.model.TicketPrintableDAO;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

public class PrinterInstance implements ReceiveListener {

    /**
     * Compared against the upper-cased print-from setting with startsWith, so any value beginning
     * with "c" or "C" means print here.
     */
    private static final String CLIENT_CODE = "C";

    private static final String TAG = PrinterInstance.class.getSimpleName();
    private Printer printer;
    private static PrinterInstance instance;
    /**
     * Overwritten by every getInstance call, so worker threads and the callback use whichever
     * context was passed last.
     */
    private Context context;
    public static PrinterInstance getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterInstance();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Turns an Epos2Exception status into its constant name for logs; a status not listed falls
     * back to its decimal number, e.g. 99 becomes "99".
     */
    private static String getEposExceptionText(int state) {
        String return_text = "";
        switch(state) {
            case Epos2Exception.ERR_PARAM:
                return_text = "ERR_PARAM";
                break;
            case Epos2Exception.ERR_CONNECT:
                return_text = "ERR_CONNECT";
                break;
            case Epos2Exception.ERR_TIMEOUT:
                return_text = "ERR_TIMEOUT";
                break;
            case Epos2Exception.ERR_MEMORY:
                return_text = "ERR_MEMORY";
                break;
            case Epos2Exception.ERR_ILLEGAL:
                return_text = "ERR_ILLEGAL";
                break;
            case Epos2Exception.ERR_PROCESSING:
                return_text = "ERR_PROCESSING";
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                return_text = "ERR_NOT_FOUND";
                break;
            case Epos2Exception.ERR_IN_USE:
                return_text = "ERR_IN_USE";
                break;
            case Epos2Exception.ERR_TYPE_INVALID:
                return_text = "ERR_TYPE_INVALID";
                break;
            case Epos2Exception.ERR_DISCONNECT:
                return_text = "ERR_DISCONNECT";
                break;
            case Epos2Exception.ERR_ALREADY_OPENED:
                return_text = "ERR_ALREADY_OPENED";
                break;
            case Epos2Exception.ERR_ALREADY_USED:
                return_text = "ERR_ALREADY_USED";
                break;
            case Epos2Exception.ERR_BOX_COUNT_OVER:
                return_text = "ERR_BOX_COUNT_OVER";
                break;
            case Epos2Exception.ERR_BOX_CLIENT_OVER:
                return_text = "ERR_BOX_CLIENT_OVER";
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                return_text = "ERR_UNSUPPORTED";
                break;
            case Epos2Exception.ERR_FAILURE:
                return_text = "ERR_FAILURE";
                break;
            default:
                return_text = String.format("%d", state);
                break;
        }
        return return_text;
    }

    /**
     * Initialize printer
     * @throws Exception
     */
    public void initializePrinter() throws Exception {
        // A fresh Printer is built for every job with the constructor arguments as given, and this
        // instance is registered so onPtrReceive fires for the job sent from it.
        printer = new Printer(8,
                0, context);
        printer.setReceiveEventListener(this);
    }

    public void printReceipt(final TicketPrintableDAO dao) {

        ConfigManager configManager = ConfigManager.getInstance(context);

        String printFrom = configManager.getPrintFrom();
        // When the setting does not select client printing, nothing is printed: the error toast is
        // shown and the screen re-enabled at once.
        if (printFrom.toUpperCase().startsWith(CLIENT_CODE)) {
            // The steps run in this order because createReceipt and printData silently return when
            // no Printer exists, and printData sends only what createReceipt queued.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tells the finally block whether it must toast and re-enable the screen
                    // itself; after a successful send that is left to onPtrReceive.
                    boolean hasError = false;
                    try {
                        initializePrinter();
                        createReceipt(dao);
                        printData();
                    } catch (Epos2Exception e) {
                        String errMsg;
                        // ERR_CONNECT, which printData also throws when the status reports no
                        // connection, logs a localized message; any other status logs its constant
                        // name and the stack trace.
                        switch (e.getErrorStatus()) {
                            case Epos2Exception.ERR_CONNECT:
                                errMsg = context.getString(R.string.error_printer_no_connection);
                                LogWriter.getInstance().appendErrorToLog(errMsg);
                                break;
                            default:
                                errMsg = getEposExceptionText(e.getErrorStatus());
                                LogWriter.getInstance().appendErrorToLog(errMsg);
                                e.printStackTrace();
                                break;
                        }
                        // On failure teardown happens here; on success it waits for onPtrReceive.
                        // Either way the transaction is ended and the printer disconnected.
                        disconnectPrinter();
                        hasError = true;
                        Log.d(TAG, "Error: " + getEposExceptionText(e.getErrorStatus()));
                    } catch (Exception e) {
                        // A null message is mapped to "" because a switch on a null String throws;
                        // "coverOpen" and "paperEmpty" are the messages printData throws.
                        switch (e.getMessage() == null ? "" : e.getMessage()) {
                            case "coverOpen":
                                LogWriter.getInstance().appendErrorToLog(context.getString(R.string.error_printer_cover_open));
                                break;
                            case "paperEmpty":
                                LogWriter.getInstance().appendErrorToLog(context.getString(R.string.error_printer_paper_end));
                                break;
                            default:
                                LogWriter.getInstance().appendErrorToLog(Log.getStackTraceString(e));
                                e.printStackTrace();
                                break;
                        }
                        disconnectPrinter();
                        hasError = true;
                    } finally {
                        // The toast and UI call happen only when the context is a MainActivity.
                        if (hasError && context instanceof MainActivity) {
                            CommonUtils.getInstance().printToast(((MainActivity) context), context.getResources().getString(R.string.queue_response_error));
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) context).enableWholeScreen();
                                }
                            });
                        }
                    }
                }
            }).start();
        } else if (context instanceof MainActivity) {
            CommonUtils.getInstance().printToast(((MainActivity) context), context.getResources().getString(R.string.queue_response_error));
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).enableWholeScreen();
                }
            });
        }
    }

    /**
     * Draws the ticket top to bottom onto a 560 px wide bitmap, rotates it 180 degrees and queues
     * it with a cut in the Printer's command buffer. The height is the configured ticket height,
     * plus the alert height when the party size reaches the alert threshold; the same test later
     * draws the alert, so height and content agree. A non-numeric party size makes parseInt throw,
     * which printReceipt handles as a general Exception.
     */
    private void createReceipt(TicketPrintableDAO dao) throws Exception {
        if (printer == null) {
            return;
        }

        GlobalAppsCustomizationResponse customization = WebserviceState.getInstance().getGlobalAppsCustomizationResponse();
        ConfigManager configManager = ConfigManager.getInstance(context);

        int receiptWidth = 560;
        int receiptHeight = customization.getTicketHeight();
        int textOffset = 30;
        int lineSpace = 40;
        // E.g. with a threshold of 6, a party of "6" or more adds the alert height; "5" does not.
        if (Integer.parseInt(dao.getPpl()) >= configManager.getReceiptAlertNumOfPeopleAsInt()) {
            receiptHeight += customization.getTicketAlertHeight();
        }

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);


        // The bitmap size is fixed here, so anything drawn below receiptHeight is clipped off.
        Bitmap bitmap = Bitmap.createBitmap(receiptWidth, receiptHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Bitmap logoBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR);

        // logo; decodeFile gives null when the image is missing or unreadable, and it is skipped
        int x = (receiptWidth - (logoBitmap == null ? 0 : logoBitmap.getWidth())) / 2;
        int y = textOffset;
        if (logoBitmap != null) {
            canvas.drawBitmap(logoBitmap, x, y, paint);
            y += logoBitmap.getHeight();
        }

        // top branding
        paint.setStyle(Paint.Style.FILL);
        // queue number
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(28);

        x = 0;
        y += 25;
        float labelWidth = paint.measureText(customization.getTicketNoZh());
        // Font size shrinks with the call number length: under 3 characters 200, exactly 3
        // characters 180, longer 152.
        if (dao.getFullTicketCallNumber().length() < 3) {
            paint.setTextSize(200);
        } else if (dao.getFullTicketCallNumber().length() == 3) {
            paint.setTextSize(180);
        } else {
            paint.setTextSize(152);
        }
        Rect bounds = new Rect();
        paint.getTextBounds(dao.getFullTicketCallNumber(), 0, dao.getFullTicketCallNumber().length(), bounds);
        // Centers the number in the space right of the label, e.g. label width 100 and number
        // width 200 give x = 100 + (460 / 2 - 100) = 230; the baseline sits one text height below
        // y.
        canvas.drawText(dao.getFullTicketCallNumber(), x + labelWidth + ((receiptWidth - labelWidth)/2 - bounds.width()/2), y + bounds.height(), paint);
        // queue txt
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(28);
        // The Zh label is drawn 30 px above the En label, both around the vertical middle of the
        // number.
        canvas.drawText(customization.getTicketNoZh(), x, y + bounds.height()/2 - 30, paint);
        paint.setTextSize(22);
        canvas.drawText(customization.getTicketNoEn(), x , y + bounds.height()/2, paint);
        y += bounds.height();
        // num of people
        String numOfPplZh = customization.getNumOfPplZh().replace("$", dao.getPpl());
        String numOfPplEn = customization.getNumOfPplEn().replace("$", dao.getPpl());
        paint.setTextSize(28);
        // The Zh line goes 30 px above the current baseline and the En line on it, so both fit in
        // the gap before y advances.
        canvas.drawText(numOfPplZh, x, y - 30, paint);
        paint.setTextSize(22);
        canvas.drawText(numOfPplEn, x, y, paint);
        y += lineSpace;

        paint.setTextSize(22);
        canvas.drawText(dao.getTicketDate() + " " + dao.getTicketTime(), x, y, paint);

        paint.setTextSize(28);
        // shop address
        String[] shopAddressZhParts = configManager.getShopAddress().split("\n");
        x = 0;
        y += lineSpace;
        for (int i = 0; i < shopAddressZhParts.length; i++) {
            canvas.drawText(shopAddressZhParts[i], x, y, paint);
            y += textOffset;
        }

        paint.setTextSize(22);
        String[] shopAddressEnParts = configManager.getShopAddressEN().split("\n");
        for (int i = 0; i < shopAddressEnParts.length; i++) {
            canvas.drawText(shopAddressEnParts[i], x, y, paint);
            // The step after the last En line is skipped so the lineSpace gap below is not added
            // on top of it.
            if (i != shopAddressEnParts.length - 1) {
                y += textOffset;
            }
        }

        // shop no
        y += lineSpace;

        String shopTel = WebserviceState.getInstance().getGlobalAppsConfigResponse().getShopTel();
        // An empty phone number adds neither a line nor its gap.
        if (!shopTel.isEmpty()) {
            paint.setTextSize(28);
            canvas.drawText(shopTel, x, y, paint);
            y += lineSpace;
        }


        // alert
        if (Integer.parseInt(dao.getPpl()) >= configManager.getReceiptAlertNumOfPeopleAsInt()) {
            String[] alertZh = customization.getAlertZh().split("\n");
            String[] alertEn = customization.getAlertEn().split("\n");

            paint.setStyle(Paint.Style.STROKE);
            Rect alertBounds = new Rect();
            paint.getTextBounds(customization.getAlertZh(), 0, customization.getAlertZh().length(), alertBounds);
            paint.setStrokeWidth(4.5f);
            // The frame spans the full width from 30 px above the first alert baseline to y + Zh
            // lines * 40 + En lines * 30 - 30, e.g. 1 Zh and 2 En lines give a box from y - 30 to
            // y + 70.
            canvas.drawRect(x, y - lineSpace + 10, x + receiptWidth, y + alertZh.length * lineSpace + alertEn.length * textOffset - 20 - 10, paint);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextSize(28);
            int tempY = y;
            for (int i = 0, length = alertZh.length; i < length; i++) {
                canvas.drawText(alertZh[i], x + 5, tempY, paint);
                tempY += textOffset;
            }
            paint.setTextSize(22);
            for (String str : alertEn) {
                canvas.drawText(str, x + 4, tempY, paint);
                tempY += textOffset;
            }

            // Moves past the alert block, e.g. 1 Zh and 2 En lines advance y by 40 + 60 = 100.
            y += alertZh.length * lineSpace + alertEn.length * textOffset;
        }

        // expired
        paint.setTextSize(28);
        // The expiry lines are drawn last, one baseline per "\n"-separated line in each language.
        String[] expireZh = customization.getExpiredZh().split("\n");
        for (String str : expireZh) {
            canvas.drawText(str, x, y, paint);
            y += textOffset;
        }
        paint.setTextSize(22);
        String[] expireEn = customization.getExpiredEn().split("\n");
        for (String str : expireEn) {
            canvas.drawText(str, x, y, paint);
            y += textOffset;
        }

        Matrix matrix = new Matrix();
        // The finished image is turned 180 degrees before queuing, so the ticket prints upside
        // down relative to how it was drawn.
        matrix.postRotate(180);
        printer.addTextAlign(Printer.ALIGN_CENTER);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, receiptWidth, receiptHeight, matrix, true);
        // addImage only queues the bitmap, converted to one mono color with dithering; nothing
        // reaches the printer until sendData.
        printer.addImage(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), Printer.COLOR_1,
                Printer.MODE_MONO, Printer.HALFTONE_DITHER, Printer.PARAM_DEFAULT, 2);
        // The cut is queued after the image, so the paper is fed and cut once the ticket has
        // printed.
        printer.addCut(Printer.CUT_FEED);

    }

    /**
     * Connects to the configured target and checks status before sending. No connection throws
     * ERR_CONNECT; an offline printer with its cover open or paper empty throws an Exception named
     * for that cause; offline for any other reason still goes on to send. Paper near its end is
     * only logged.
     */
    private void printData() throws Exception {
        if (printer == null) {
            return;
        }

        String printerTarget = ConfigManager.getInstance(context).getPrinter();
        printer.connect(printerTarget, Printer.PARAM_DEFAULT);
        PrinterStatusInfo printerStatusInfo = printer.getStatus();
        if (printerStatusInfo.getConnection() != Printer.TRUE) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        if (printerStatusInfo.getOnline() != Printer.TRUE) {
            if (printerStatusInfo.getCoverOpen() == Printer.TRUE) {
                throw new Exception("coverOpen");
            } else if (printerStatusInfo.getPaper() == Printer.PAPER_EMPTY) {
                throw new Exception("paperEmpty");
            }
        }
        if (printerStatusInfo.getPaper() == Printer.PAPER_NEAR_END) {
            LogWriter.getInstance().appendErrorToLog(context.getString(R.string.error_printer_paper_near_end));
        }

        // print
        printer.beginTransaction();
        // sendData returns once the data is handed over; the print result arrives later in
        // onPtrReceive.
        printer.sendData(Printer.PARAM_DEFAULT);
    }

    /**
     * Order matters: end the transaction, disconnect, then clear and drop the printer. A failure
     * at one step is only printed; the later steps still run.
     */
    private void disconnectPrinter() {
        try {
            try {
                printer.endTransaction();
            } finally {
                printer.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            deinitializePrinter();
        }
    }

    private void deinitializePrinter() {
        // Drops anything still queued, detaches the listener and nulls the field, so the next job
        // must call initializePrinter again.
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        printer = null;
    }

    @Override
    public void onPtrReceive(Printer printer, int code, PrinterStatusInfo printerStatusInfo, String s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnectPrinter();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) context).enableWholeScreen();
                    }
                });
            }
        }).start();

    }
}
