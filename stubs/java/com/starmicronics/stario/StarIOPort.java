// Stand-in for the vendor SDK class com.starmicronics.stario.StarIOPort (Star StarIO SDK): a device
// stand-in, not the vendor's code, written from the app's callers. The port appends every byte
// written to it to "star-<port name>.bin" in the folder named by the system property
// "stubs.print.dir" (nothing is written when it is unset) and reports a ready printer unless a test
// sets deviceState. searchPrinter reports the printers named by the system property
// "stubs.star.printers" (comma-separated name=portName pairs, e.g. "TSP100=TCP:127.0.0.1"; none when
// unset) whose port name starts with the given prefix ("TCP:", "USB:").
package com.starmicronics.stario;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class StarIOPort {

    /** States a test may give the stand-in printer. */
    public enum DeviceState { READY, PAPER_NEAR_END, PAPER_END, COVER_OPEN, OFFLINE }

    /** The state the port's status reports; a test may set another. */
    public static volatile DeviceState deviceState = DeviceState.READY;

    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeoutMillis,
                                                  Context context) throws StarIOPortException {
        return new Port(portName);
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
    }

    public static synchronized ArrayList<PortInfo> searchPrinter(String target, Context context)
            throws StarIOPortException {
        ArrayList<PortInfo> found = new ArrayList<>();
        for (String pair : System.getProperty("stubs.star.printers", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String portName = pair.substring(eq + 1).trim();
            if (portName.toUpperCase().startsWith(target.toUpperCase())) {
                found.add(new PortInfo(portName, "", pair.substring(0, eq).trim(), ""));
            }
        }
        return found;
    }

    public abstract StarPrinterStatus beginCheckedBlock() throws StarIOPortException;

    public abstract void writePort(byte[] buffer, int offset, int size) throws StarIOPortException;

    public abstract StarPrinterStatus endCheckedBlock() throws StarIOPortException;

    public abstract StarPrinterStatus retreiveStatus() throws StarIOPortException;

    private static final class Port extends StarIOPort {
        private final String portName;

        Port(String portName) {
            this.portName = portName;
        }

        @Override
        public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
            return retreiveStatus();
        }

        @Override
        public void writePort(byte[] buffer, int offset, int size) throws StarIOPortException {
            String dir = System.getProperty("stubs.print.dir");
            if (dir == null || dir.isEmpty()) {
                return;
            }
            File folder = new File(dir);
            folder.mkdirs();
            File file = new File(folder, "star-" + portName.replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(buffer, offset, size);
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            }
        }

        @Override
        public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
            return retreiveStatus();
        }

        @Override
        public StarPrinterStatus retreiveStatus() throws StarIOPortException {
            StarPrinterStatus status = new StarPrinterStatus();
            switch (deviceState) {
                case PAPER_NEAR_END:
                    status.receiptPaperNearEmptyInner = true;
                    break;
                case PAPER_END:
                    status.receiptPaperEmpty = true;
                    status.offline = true;
                    break;
                case COVER_OPEN:
                    status.coverOpen = true;
                    status.offline = true;
                    break;
                case OFFLINE:
                    status.offline = true;
                    break;
                default:
                    break;
            }
            return status;
        }
    }
}
