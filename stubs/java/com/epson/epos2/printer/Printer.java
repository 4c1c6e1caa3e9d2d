// Stand-in for the vendor SDK class com.epson.epos2.printer.Printer (Epson ePOS2 SDK): a device
// stand-in, not the vendor's code, written from the app's callers. It keeps the commands it is
// given; sendData draws the kept images one under the other (a dashed line where a cut is) and
// writes them as a PNG into the folder named by the system property "stubs.print.dir" (nothing is
// written when it is unset), then answers the ReceiveListener on its own thread, as the SDK does.
// The printer is ready unless a test sets deviceState.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_CENTER = 1;
    public static final int COLOR_1 = 1;
    public static final int MODE_MONO = 0;
    public static final int HALFTONE_DITHER = 0;
    public static final int CUT_FEED = 1;
    public static final int PAPER_OK = 0;
    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_EMPTY = 2;

    /** States a test may give the stand-in printer. */
    public enum DeviceState { READY, PAPER_NEAR_END, PAPER_END, COVER_OPEN, OFFLINE }

    /** The state getStatus() and the print result report; a test may set another. */
    public static volatile DeviceState deviceState = DeviceState.READY;

    private static final int CUT_LINE_HEIGHT = 4;

    /** One kept command: an image with the alignment in force when it was added, or a cut (null image). */
    private static final class Item {
        final Bitmap image;
        final int align;

        Item(Bitmap image, int align) {
            this.image = image;
            this.align = align;
        }
    }

    private final List<Item> commandBuffer = new ArrayList<>();
    private int align = 0;
    private ReceiveListener receiveListener;
    private String target; // null while not connected

    public Printer(int printerSeries, int lang, Context context) throws Epos2Exception {
    }

    public synchronized void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public synchronized void clearCommandBuffer() {
        commandBuffer.clear();
        align = 0;
    }

    public synchronized void addTextAlign(int align) throws Epos2Exception {
        this.align = align;
    }

    public synchronized void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                                      int halftone, double brightness, int compress) throws Epos2Exception {
        // The SDK turns the image into commands at once (the app recycles it right after), so the
        // area given is copied.
        Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(copy).drawBitmap(data, -x, -y, null);
        commandBuffer.add(new Item(copy, align));
    }

    public synchronized void addCut(int type) throws Epos2Exception {
        commandBuffer.add(new Item(null, align));
    }

    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        if (this.target != null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        this.target = target;
    }

    public synchronized void beginTransaction() throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public synchronized void endTransaction() throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
    }

    public synchronized void disconnect() throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        target = null;
    }

    public synchronized PrinterStatusInfo getStatus() {
        if (target == null) {
            return new PrinterStatusInfo(FALSE, FALSE, FALSE, PAPER_OK);
        }
        return statusOf(deviceState);
    }

    public synchronized void sendData(int timeout) throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        final List<Item> sent = new ArrayList<>(commandBuffer);
        final String sentTo = target;
        final DeviceState state = deviceState;
        final ReceiveListener listener = receiveListener;
        new Thread(() -> {
            int code = resultCodeOf(state);
            if (code == Epos2CallbackCode.CODE_SUCCESS) {
                writePng(sentTo, sent);
            }
            if (listener != null) {
                listener.onPtrReceive(Printer.this, code, statusOf(state), "");
            }
        }, "Printer-sendData").start();
    }

    private static PrinterStatusInfo statusOf(DeviceState state) {
        switch (state) {
            case PAPER_NEAR_END:
                return new PrinterStatusInfo(TRUE, TRUE, FALSE, PAPER_NEAR_END);
            case PAPER_END:
                return new PrinterStatusInfo(TRUE, FALSE, FALSE, PAPER_EMPTY);
            case COVER_OPEN:
                return new PrinterStatusInfo(TRUE, FALSE, TRUE, PAPER_OK);
            case OFFLINE:
                return new PrinterStatusInfo(TRUE, FALSE, FALSE, PAPER_OK);
            default:
                return new PrinterStatusInfo(TRUE, TRUE, FALSE, PAPER_OK);
        }
    }

    private static int resultCodeOf(DeviceState state) {
        switch (state) {
            case PAPER_END:
                return Epos2CallbackCode.CODE_ERR_EMPTY;
            case COVER_OPEN:
                return Epos2CallbackCode.CODE_ERR_COVER_OPEN;
            case OFFLINE:
                return Epos2CallbackCode.CODE_ERR_TIMEOUT;
            default:
                return Epos2CallbackCode.CODE_SUCCESS;
        }
    }

    private static void writePng(String target, List<Item> items) {
        String dir = System.getProperty("stubs.print.dir");
        if (dir == null || dir.isEmpty()) {
            return;
        }
        int width = 0;
        int height = 0;
        for (Item item : items) {
            if (item.image == null) {
                height += CUT_LINE_HEIGHT;
            } else {
                width = Math.max(width, item.image.getWidth());
                height += item.image.getHeight();
            }
        }
        if (width == 0) {
            return; // no image was sent
        }
        Bitmap paper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(paper);
        canvas.drawColor(Color.WHITE);
        Paint cutPaint = new Paint();
        cutPaint.setColor(Color.GRAY);
        int y = 0;
        for (Item item : items) {
            if (item.image == null) {
                for (int x = 0; x < width; x += 16) {
                    canvas.drawRect(x, y + 1, Math.min(x + 8, width), y + 3, cutPaint);
                }
                y += CUT_LINE_HEIGHT;
            } else {
                int left = item.align == ALIGN_CENTER ? (width - item.image.getWidth()) / 2 : 0;
                canvas.drawBitmap(item.image, left, y, null);
                y += item.image.getHeight();
            }
        }
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, "epson-" + target.replaceAll("[^A-Za-z0-9._-]", "_") + "-"
                + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            paper.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        paper.recycle();
    }
}
