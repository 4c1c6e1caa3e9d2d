/*
 * Drives ticket printing through the kiosk and the shared printer instance, against printer
 * classes whose device state the test sets and which write each printed job as a file into a
 * temporary print directory. Setup resets the server's printer status to -1, then connects a Paho
 * client to wo/gq/client and parses every message there into results. From these each test checks
 * the toast, the keypad state, the status the server reports and the ordered printFinish or
 * printFailure messages. openKiosk has to run before any tap or publish, since it waits until the
 * app's MQTT client applies a probe status. Teardown resets both device states to READY and
 * deletes the printed files.
 */
package com.fenletor.common.printer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.epson.epos2.printer.Printer;
import com.fenletor.AppTestBase;
import com.fenletor.common.DataHelper;
import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;
import com.starmicronics.stario.StarIOPort;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PrintingTest extends AppTestBase {

    private File printDir;
    private MqttClient mqtt;
    /**
     * Parsed broker messages in arrival order; result(n) waits for the nth one.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    private MainActivity kiosk;
    /**
     * Toast count taken at the last tap; nextToast moves it forward so each call returns a newer
     * toast.
     */
    private int toasts;

    @Before
    public void setUpPrinting() throws Exception {
        printDir = Files.createTempDirectory("prints").toFile();
        // The directory the printer classes write jobs into; tests count and read the files found
        // there.
        System.setProperty("stubs.print.dir", printDir.getPath());
        // With -1 on the server, a later 0 or error code there can only come from this test's
        // printing.
        serverCall("updatePrinterStatus", "{\"status\":-1}");
        mqtt = new MqttClient("tcp://127.0.0.1:" + brokerPort, MqttClient.generateClientId(), new MemoryPersistence());
        mqtt.connect();
        mqtt.subscribe("wo/gq/client", 1, (topic, msg) -> results.add(new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8))));
    }

    @After
    public void tearDownPrinting() throws Exception {
        mqtt.disconnect();
        mqtt.close();
        System.clearProperty("stubs.print.dir");
        // The device states are static and would otherwise carry an injected error into the next
        // test.
        Printer.deviceState = Printer.DeviceState.READY;
        StarIOPort.deviceState = StarIOPort.DeviceState.READY;
        // The directory is flat, and it has to be emptied before delete can remove it.
        for (File f : printDir.listFiles()) f.delete();
        printDir.delete();
    }

    /**
     * Committed synchronously so the kiosk reads these settings at its next print.
     */
    private void usePrinter(boolean use, String brand, String target) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        e.putBoolean("pref_use_printer", use).putString("pref_printer_brand", brand).putString("pref_printer_target", target).commit();
    }

    private void openKiosk() throws Exception {
        launch();
        kiosk = (MainActivity) followNextStarted();
        waitMqttReady();
    }

    /** Waits until the app's MQTT client takes messages: it sets the printer status it is sent. */
    private void waitMqttReady() throws Exception {
        // A status value that changes per run, e.g. a nanoTime ending in 423 gives 7423; it is
        // unlike the printer codes the tests expect, so reading it back proves this message was
        // applied.
        int probe = 7000 + (int) (System.nanoTime() % 1000);
        String msg = "{\"action\":\"updateSystemStatus\",\"systemStatus\":{\"break\":0,\"sufficient\":0,\"service\":1,\"printer\":" + probe + "}}";
        // Up to 100 sends with a 300 ms wait each, about 30 s before failing.
        for (int i = 0; DataHelper.getPrinterStatus() != probe; i++) {
            assertTrue("app not on the broker", i < 100);
            mqtt.publish("wo/gq/all", msg.getBytes(StandardCharsets.UTF_8), 1, false);
            waitFor(() -> DataHelper.getPrinterStatus() == probe, 300);
        }
    }

    private void publish(String topic, String json) throws Exception {
        mqtt.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Taps a party size and submit. */
    private void takeTicket(int key) {
        // Counted before the taps, so nextToast only accepts a toast shown after them.
        toasts = ShadowToast.shownToastCount();
        kiosk.findViewById(key).performClick();
        kiosk.findViewById(R.id.bsubmit).performClick();
        // Submitting locks the keypad until a print result arrives; the tests check when it
        // unlocks.
        assertFalse(keypadEnabled());
    }

    private String nextToast() {
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 10_000);
        toasts = ShadowToast.shownToastCount();
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean keypadEnabled() {
        return kiosk.findViewById(R.id.b1).isEnabled();
    }

    /**
     * POSTs the body to service.ashx with the action in the query; getInputStream throws on an
     * HTTP error status, failing the caller.
     */
    private static String serverCall(String action, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "/service.ashx?action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int serverPrinterStatus() {
        try {
            // Takes the first "printer" number in the status reply, allowing a minus sign for -1.
            Matcher m = Pattern.compile("\"printer\":(-?\\d+)").matcher(serverCall("checkSystemStatus", ""));
            assertTrue(m.find());
            return Integer.parseInt(m.group(1));
        } catch (Exception e) {
            // Rethrown unchecked so the method can be called inside a waitFor condition.
            throw new AssertionError(e);
        }
    }

    private void assertServerStatus(int status) {
        // Polled for up to 10 s because the kiosk reports to the server asynchronously.
        waitFor(() -> serverPrinterStatus() == status, 10_000);
    }

    /**
     * n counts from 1, so result(1) is results.get(0).
     */
    private JSONObject result(int n) {
        waitFor(() -> results.size() >= n, 10_000);
        return results.get(n - 1);
    }

    private File[] prints(String prefix) {
        File[] files = printDir.listFiles((d, n) -> n.startsWith(prefix));
        Arrays.sort(files);
        return files;
    }

    @Test
    public void epsonPrintsReceiptAndReportsToServerAndBroker() throws Exception {
        usePrinter(true, "Epson", "TCP:127.0.0.1");
        openKiosk();
        takeTicket(R.id.b2);
        assertEquals("Ticket printed", nextToast());
        assertTrue(keypadEnabled());
        assertServerStatus(0);
        assertEquals("printFinish", result(1).getString("action"));
        assertEquals(1, prints("epson-TCP_127.0.0.1").length);
        // the many-people alert (paxwarning 9) makes the receipt longer
        takeTicket(R.id.b9);
        assertEquals("Ticket printed", nextToast());
        assertEquals("printFinish", result(2).getString("action"));
        // Each ticket carries its own token in its printFinish message.
        assertNotEquals(result(1).getString("token"), result(2).getString("token"));
        File[] pngs = prints("epson-TCP_127.0.0.1");
        assertEquals(2, pngs.length);
        // The first file is the party of two, the second the party of nine with the alert.
        Bitmap few = BitmapFactory.decodeFile(pngs[0].getPath()), many = BitmapFactory.decodeFile(pngs[1].getPath());
        assertEquals(576, few.getWidth());
        assertTrue(many.getHeight() > few.getHeight());
    }

    @Test
    public void starPrintsStarLineAndReportsToServerAndBroker() throws Exception {
        usePrinter(true, "StarMicronics", "TCP:127.0.0.2");
        openKiosk();
        takeTicket(R.id.b3);
        assertEquals("Ticket printed", nextToast());
        assertTrue(keypadEnabled());
        assertServerStatus(0);
        assertEquals("printFinish", result(1).getString("action"));
        byte[] bin = Files.readAllBytes(new File(printDir, "star-TCP_127.0.0.2.bin").toPath());
        // StarLine: ESC @ (initialize), raster image, ESC d 3 (partial cut with feed)
        assertTrue(bin.length > 1000 && bin[0] == 0x1b && bin[1] == '@');
        // The job has to end with the three bytes ESC, 'd' and '3'.
        assertEquals("\u001bd3", new String(bin, bin.length - 3, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void printerErrorsShowTheirToastAndReachServerAndBroker() throws Exception {
        usePrinter(true, "Epson", "TCP:127.0.0.1");
        openKiosk();
        Printer.deviceState = Printer.DeviceState.PAPER_END;
        takeTicket(R.id.b2);
        assertEquals("The printer is out of paper", nextToast());
        assertTrue(keypadEnabled());
        assertServerStatus(2103);
        assertEquals("printFailure", result(1).getString("action"));
        Printer.deviceState = Printer.DeviceState.COVER_OPEN;
        takeTicket(R.id.b2);
        assertEquals("Printer error (code 2102)", nextToast());
        assertServerStatus(2102);
        assertEquals("printFailure", result(2).getString("action"));
        assertEquals(0, prints("epson").length);

        // The brand is switched without reopening the kiosk, so the next ticket uses the new
        // setting.
        usePrinter(true, "StarMicronics", "TCP:127.0.0.2");
        StarIOPort.deviceState = StarIOPort.DeviceState.PAPER_END;
        takeTicket(R.id.b2);
        assertEquals("The printer is out of paper", nextToast());
        assertServerStatus(3004);
        StarIOPort.deviceState = StarIOPort.DeviceState.COVER_OPEN;
        takeTicket(R.id.b2);
        assertEquals("Printer error (code 3000)", nextToast());
        assertServerStatus(3000);
        // The fourth broker message, from the fourth failed ticket.
        assertEquals("printFailure", result(4).getString("action"));
        assertTrue(keypadEnabled());
    }

    @Test
    public void paperNearEndPrintsButWarnsServerAndHoldsKeypad() throws Exception {
        usePrinter(true, "Epson", "TCP:127.0.0.1");
        openKiosk();
        Printer.deviceState = Printer.DeviceState.PAPER_NEAR_END;
        takeTicket(R.id.b2);
        assertEquals("Ticket printed", nextToast());
        assertEquals("printFinish", result(1).getString("action"));
        assertServerStatus(1003);
        assertEquals(1, prints("epson").length);
        assertFalse(keypadEnabled());
        // Read once more after the wait so the test fails if 1003 was only briefly reported.
        assertEquals(1003, serverPrinterStatus());
    }

    @Test
    public void printerNotSetUpGivesError1002() throws Exception {
        openKiosk();
        String[][] settings = {{"true", "Epson", ""}, {"true", "StarMicronics", ""}, {"false", "", ""}, {"true", "Citizen", "TCP:127.0.0.1"}};
        for (String[] setting : settings) {
            // Reset each round so assertServerStatus sees this round's 1002 rather than the
            // previous one.
            serverCall("updatePrinterStatus", "{\"status\":-1}");
            usePrinter(Boolean.parseBoolean(setting[0]), setting[1], setting[2]);
            takeTicket(R.id.b2);
            assertEquals("Printer error (code 1002)", nextToast());
            assertTrue(keypadEnabled());
            assertServerStatus(1002);
        }
        assertEquals("printFailure", result(2).getString("action"));
        // None of the four attempts may write a job file.
        assertEquals(0, printDir.list().length);
    }

    @Test
    public void jobsThatFailWhilePrintingEndAsErrors() throws Exception {
        usePrinter(true, "Epson", "TCP:127.0.0.1");
        openKiosk();
        List<String> seen = new CopyOnWriteArrayList<>();
        PrinterInstance.PrintJobListener listener = (id, status) -> {
            // the cover is opened after the status check, while the printer prints
            if (status == PrinterInstance.PrintJobStatus.PaperNearEnd.INSTANCE) Printer.deviceState = Printer.DeviceState.COVER_OPEN;
            seen.add(id + ": " + status);
        };
        // Passes the status check with a warning, so the listener receives PaperNearEnd and opens
        // the cover before printing.
        Printer.deviceState = Printer.DeviceState.PAPER_NEAR_END;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 JPEG gives real, decodable image data for the job.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        PrinterInstance.Companion.getShared().printImageWithBase64("E1", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), listener);
        assertEquals("printFailure", result(1).getString("action"));
        assertTrue(seen.contains("E1: Error Code 2102: COVER OPEN"));
        // a Star job whose data does not decode
        usePrinter(true, "StarMicronics", "TCP:127.0.0.2");
        // Data that does not decode has to end the job as printFailure without writing a file.
        PrinterInstance.Companion.getShared().printImageWithBase64("S1", "not Base64", listener);
        assertEquals("printFailure", result(2).getString("action"));
        assertEquals(0, printDir.list().length);
    }

    @Test
    public void reprintsQueueOneAtATime() throws Exception {
        usePrinter(true, "Epson", "TCP:127.0.0.1");
        openKiosk();
        for (String token : new String[]{"R1", "R2"}) {
            publish("wo/gq/all", "{\"action\":\"reprint\",\"token\":\"" + token + "\",\"date\":\"2024-01-02\",\"time\":\"10:00\",\"ppl\":2,"
                    + "\"shopAddress\":\"a\",\"shopAddressEn\":\"b\",\"fullTicketNo\":\"A00" + token + "\",\"tel\":\"1\"}");
        }
        assertEquals("R1", result(1).getString("token"));
        assertEquals("R2", result(2).getString("token"));
        assertEquals("printFinish", result(2).getString("action"));
        assertEquals(2, prints("epson").length);
        assertServerStatus(0);
    }

    @Test
    public void remotePrintWaitsForItsTokenOrGivesUp() throws Exception {
        Path config = serverDir.resolve("goqueue.json");
        String original = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        try {
            // The kiosk reads the edited config while it starts; the finally restores the file
            // even if the start fails.
            Files.write(config, original.replace("\"printFrom\": \"c\"", "\"printFrom\": \"b\"").getBytes(StandardCharsets.UTF_8));
            openKiosk();
        } finally {
            Files.write(config, original.getBytes(StandardCharsets.UTF_8));
        }
        takeTicket(R.id.b2);
        String token = lockedToken();
        // A result with another token is expected to leave the ticket waiting.
        publish("wo/gq/client", "{\"action\":\"printFinish\",\"token\":\"other\",\"printMsg\":[\"wrong\"]}");
        publish("wo/gq/client", "{\"action\":\"printFinish\",\"token\":\"" + token + "\",\"printMsg\":[\"Printed at B\",\"Take it there\"]}");
        // The printMsg lines are joined with a newline into one toast, and the keypad is unlocked.
        assertEquals("Printed at B\nTake it there", nextToast());
        assertTrue(keypadEnabled());

        takeTicket(R.id.b2);
        publish("wo/gq/client", "{\"action\":\"printFailure\",\"token\":\"" + lockedToken() + "\"}");
        assertEquals("Printer error", nextToast());
        assertTrue(keypadEnabled());

        Field wait = MainActivity.class.getDeclaredField("time_ms");
        wait.setAccessible(true);
        // The wait defaults to 20 000 ms; 300 ms lets the give-up path run quickly, showing the
        // same toast as printFailure.
        assertEquals(20_000, wait.getInt(kiosk));
        wait.setInt(kiosk, 300);
        takeTicket(R.id.b2);
        assertEquals("Printer error", nextToast());
        assertTrue(keypadEnabled());
        assertEquals(0, printDir.list().length);
    }

    /**
     * Waits up to 10 s for the kiosk's mLockedByToken field to be set after a tap, then returns
     * that token.
     */
    private String lockedToken() throws Exception {
        Field f = MainActivity.class.getDeclaredField("mLockedByToken");
        f.setAccessible(true);
        waitFor(() -> {
            try {
                return f.get(kiosk) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10_000);
        return (String) f.get(kiosk);
    }
}
