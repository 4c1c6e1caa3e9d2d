/*
 * Drives the kiosk screen under Robolectric against the local queue server: layout and rotation
 * from preferences and customization, the party-size and telephone keypads, ticket requests and
 * their replies, time-bound categories and periods, and the ways into settings. Tests edit the
 * server's goqueue.json through config(), shift the default time zone with clock() to fake the
 * time of day, launch through kiosk() or relaunch(), and tap views while running the main looper.
 * Sent requests are checked in the server's log, which watchServer tees from System.out into seen;
 * restore puts back stdout, the zone and the config text, and stops any HttpServer a test made.
 */
package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletor.AppTestBase;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.JSONParser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Three category codes, 1 to 3, cut off just after the start of the period list, so each test
     * appends its own periods and closing bracket.
     */
    private static final String CATEGORIES = "\"queueCategory\": [{\"code\": \"1\", \"label\": \"Dine-in\"},"
            + " {\"code\": \"2\", \"label\": \"Takeaway\"}, {\"code\": \"3\", \"label\": \"Delivery\"}], \"period\": [";
    /**
     * Closes a period with eight lists that all hold codes 2 and 3, so whichever list applies the
     * kiosk offers 2 and 3 and greys out 1.
     */
    private static final String TODAY = "\"category\": [[\"2\",\"3\"],[\"2\",\"3\"],[\"2\",\"3\"],[\"2\",\"3\"],"
            + "[\"2\",\"3\"],[\"2\",\"3\"],[\"2\",\"3\"],[\"2\",\"3\"]]}";

    /**
     * Holds everything printed during the test, so issued() finds the server's ticket line.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private PrintStream stdout;
    private String config;
    private TimeZone zone;
    private HttpServer own;

    @Before
    public void watchServer() throws IOException {
        // The original config text, written back by restore.
        config = Files.readString(config());
        // The ticket prints elsewhere, so the screen keeps its number and no local printer is needed.
        config("\"printFrom\": \"c\"", "\"printFrom\": \"s\"");
        zone = TimeZone.getDefault();
        stdout = System.out;
        // FilterOutputStream passes each byte on to the real stdout before a copy goes into seen.
        System.setOut(new PrintStream(new FilterOutputStream(stdout) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                seen.write(b);
            }
        }, true));
    }

    @After
    public void restore() throws IOException {
        System.setOut(stdout);
        TimeZone.setDefault(zone);
        Files.writeString(config(), config);
        // Only the reply tests create own; stopping it frees its port.
        if (own != null) own.stop(0);
    }

    @Test
    public void screenIsSetUpFromCustomizationAndRotation() {
        MainActivity kiosk = kiosk();
        // Without rotation or layout preferences the kiosk is landscape with the default layout.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, kiosk.getRequestedOrientation());
        assertFalse(layoutB(kiosk));
        TextView instruction = kiosk.findViewById(R.id.instruction_chi);
        assertEquals("請輸入人數", instruction.getText().toString());
        assertEquals(30f, instruction.getTextSize(), 0.1f);
        assertEquals(Color.parseColor("#FFD600"), ((TextView) kiosk.findViewById(R.id.waitingNumberField)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((Button) kiosk.findViewById(R.id.b1)).getCurrentTextColor());
        assertEquals("Your number", ((TextView) kiosk.findViewById(R.id.yourNumberField_2)).getText().toString());
        // background and header from the server's images
        assertTrue(kiosk.findViewById(R.id.topLevelLayout).getBackground() instanceof BitmapDrawable);
        assertTrue(((ImageView) kiosk.findViewById(R.id.printHeadField)).getDrawable() instanceof BitmapDrawable);

        // Rotation 90 requests portrait and 270 reverse portrait; portrait_B puts the party-size
        // field directly under topLevelLayout, which is what layoutB checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_screen_rotation", "90")
                .putString("pref_layout_type", "portrait_B").commit();
        kiosk = relaunch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, kiosk.getRequestedOrientation());
        assertTrue(layoutB(kiosk));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_screen_rotation", "270")
                .putString("pref_layout_type", "portrait_A").commit();
        kiosk = relaunch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, kiosk.getRequestedOrientation());
        assertFalse(layoutB(kiosk));
    }

    @Test
    public void kioskOpensWhenTheBackgroundColourCannotBeParsed() throws Exception {
        // With no background image the kiosk has to use the customization's background colour,
        // which is set here to text that isn't a colour.
        new File(ConfigManager.IMAGE_BACKGROUND_DIR).delete();
        Path custom = serverDir.resolve("goqueue_customization.json");
        String colours = Files.readString(custom);
        Files.writeString(custom, colours.replace("\"background\": \"#102A43\"", "\"background\": \"dark blue\""));
        AtomicBoolean froze = new AtomicBoolean();
        Thread watchdog = colourLoopWatchdog(froze);
        try {
            launch();
            Activity kiosk = followNextStarted();
            assertFalse("kiosk spun on the background colour", froze.get());
            assertTrue(kiosk.findViewById(R.id.b1).isShown());
        } finally {
            // The watchdog is interrupted and joined before the customization file is put back.
            watchdog.interrupt();
            watchdog.join();
            Files.writeString(custom, colours);
        }
    }

    @Test
    public void partySizeKeypadRequestsTicketWithoutPeriods() throws IOException {
        // Deleting from queueCategory up to sound removes categories and periods, so no category
        // is sent.
        config("(?s)\"queueCategory\".*?\"sound\"", "\"sound\"");
        MainActivity kiosk = kiosk();
        TextView people = kiosk.findViewById(R.id.numberOfPeopleField);
        Button submit = kiosk.findViewById(R.id.bsubmit);
        // A leading 0 is ignored.
        tap(kiosk, R.id.b0);
        assertEquals("", people.getText().toString());
        tap(kiosk, R.id.b1);
        assertTrue(blinks(submit));
        tap(kiosk, R.id.b2);
        assertEquals("12", people.getText().toString());
        // After two digits a third starts the number over: 12 then 3 gives 3.
        tap(kiosk, R.id.b3);
        assertEquals("3", people.getText().toString());
        tap(kiosk, R.id.breset);
        assertEquals("", people.getText().toString());
        assertFalse(blinks(submit));

        // 13 is refused with a toast, the field is cleared and submit stops blinking.
        tap(kiosk, R.id.b1, R.id.b3, R.id.bsubmit);
        assertEquals("", people.getText().toString());
        assertEquals("人數太多了 ! Too many people !", toast());
        assertFalse(blinks(submit));

        tap(kiosk, R.id.b3, R.id.bsubmit);
        // Once 3 is submitted the keypad is disabled.
        assertFalse(kiosk.findViewById(R.id.b1).isEnabled());
        // No category field is sent; 3 people go to column B, where the 2 of the phone test go to
        // A.
        String ticket = issued("ppl=3&ticket_column=B&specialrequest=&ivrsLang=1&source=client");
        TextView number = kiosk.findViewById(R.id.waitingNumberField);
        waitFor(() -> number.getText().length() > 0, 10_000);
        assertEquals(ticket, number.getText().toString());
    }

    @Test
    public void telephonePadMasksChecksAndSendsNumberAndLanguage() throws IOException {
        // Turns on phone input with an eight-digit pattern starting 5 to 9 and its error message.
        config("\"inputTel\": false", "\"inputTel\": true, \"inputTelPattern\": \"[5-9][0-9]{7}\", \"inputTelMsg\": \"Invalid phone\"");
        MainActivity kiosk = kiosk();
        View pad = kiosk.findViewById(R.id.telephone_pad);
        TextView tel = kiosk.findViewById(R.id.telephone_field);
        // With phone input on, submitting a party size opens the phone pad and disables the party
        // keypad; tel_back closes it, re-enables the keypad and clears the size.
        tap(kiosk, R.id.b2, R.id.bsubmit);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertFalse(kiosk.findViewById(R.id.b1).isEnabled());
        tap(kiosk, R.id.tel_back);
        assertEquals(View.GONE, pad.getVisibility());
        assertTrue(kiosk.findViewById(R.id.b1).isEnabled());
        assertEquals("", ((TextView) kiosk.findViewById(R.id.numberOfPeopleField)).getText().toString());

        tap(kiosk, R.id.b2, R.id.bsubmit, R.id.tel_b9, R.id.tel_b1);
        // Earlier digits are masked while the last typed one shows; after a second of looper time
        // it is masked too.
        assertEquals("*1", tel.getText().toString());
        assertTrue(blinks(kiosk.findViewById(R.id.tel_bsubmit)));
        assertFalse(blinks(kiosk.findViewById(R.id.bsubmit)));
        idle(1000);
        assertEquals("**", tel.getText().toString());
        tap(kiosk, R.id.tel_backspace);
        // Backspace drops the last digit and shows the rest unmasked: 9 then 1 leaves 9.
        assertEquals("9", tel.getText().toString());
        tap(kiosk, R.id.tel_breset);
        assertEquals("", tel.getText().toString());
        // Nine digits are typed but eight are shown, so input stops at eight; 12345678 starts with
        // 1, fails the pattern, and the pad stays open.
        tap(kiosk, R.id.tel_b1, R.id.tel_b2, R.id.tel_b3, R.id.tel_b4, R.id.tel_b5, R.id.tel_b6, R.id.tel_b7, R.id.tel_b8, R.id.tel_b9);
        idle(1000);
        assertEquals("********", tel.getText().toString());
        tap(kiosk, R.id.tel_bsubmit);
        assertEquals("Invalid phone", toast());
        assertEquals(View.VISIBLE, pad.getVisibility());

        tap(kiosk, R.id.tel_breset, R.id.ivrs_lang_eng);
        // The chosen language gets a ShapeDrawable background; English is sent as ivrsLang=2,
        // where the requests that keep the default send 1.
        assertTrue(kiosk.findViewById(R.id.ivrs_lang_eng).getBackground() instanceof ShapeDrawable);
        assertFalse(kiosk.findViewById(R.id.ivrs_lang_yue).getBackground() instanceof ShapeDrawable);
        // 91234567 matches the pattern, so the pad closes and the request carries tel, ppl 2 and
        // column A.
        tap(kiosk, R.id.tel_b9, R.id.tel_b1, R.id.tel_b2, R.id.tel_b3, R.id.tel_b4, R.id.tel_b5, R.id.tel_b6, R.id.tel_b7, R.id.tel_bsubmit);
        assertEquals(View.GONE, pad.getVisibility());
        issued("tel=91234567&ppl=2&ticket_column=A&specialrequest=&ivrsLang=2");
    }

    @Test
    public void ticketRepliesShowTheirToastAndKeypadState() throws IOException {
        config("\"inputTel\": false", "\"inputTel\": true");
        MainActivity kiosk = kiosk();
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicReference<String> request = new AtomicReference<>();
        // A second server on a free loopback port answers requestTicket with whatever reply holds
        // and keeps the last request body.
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/api/v3/requestTicket", exchange -> {
            request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        own.start();
        String ownUrl = "http://127.0.0.1:" + own.getAddress().getPort();
        String deadUrl;
        // The socket is bound and at once closed, so nothing listens on deadUrl's port and
        // requests there fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            deadUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }

        reply.set("{\"response\":\"full\",\"msg\":\"No tables today\"}");
        // A "full" reply shows the generic error followed by the server's msg, and the keypad
        // stays usable.
        assertEquals("Could not get a ticket from the server\nNo tables today", skipAndRequest(kiosk, ownUrl));
        // Skipping the phone pad sends an empty tel after the kiosk's id and shop code, with the 2
        // people tapped.
        assertTrue(request.get().startsWith("id=99&shopCode=099&tel=&ppl=2&"));
        assertTrue(kiosk.findViewById(R.id.b1).isEnabled());
        assertEquals("Could not get a ticket from the server", skipAndRequest(kiosk, deadUrl));
        assertTrue(kiosk.findViewById(R.id.b1).isEnabled());
        reply.set("{\"response\":\"servicedisabled\"}");
        // servicedisabled leaves the keypad disabled; relaunching against the normal server gives
        // an enabled kiosk to try breakTime on.
        assertEquals("The queue service is disabled", skipAndRequest(kiosk, ownUrl));
        assertFalse(kiosk.findViewById(R.id.b1).isEnabled());

        url(serverUrl);
        kiosk = relaunch();
        reply.set("{\"response\":\"breakTime\"}");
        assertEquals("The queue is on a break", skipAndRequest(kiosk, ownUrl));
        assertFalse(kiosk.findViewById(R.id.b1).isEnabled());
    }

    @Test
    public void jsonPostKeepsQuotesAndBackslashesBothWays() throws Exception {
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", exchange -> { // echoes the body
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        own.start();
        // The message holds quotes and a backslash, which must survive both the POST body and the
        // parse of the echoed reply.
        JSONObject sent = new JSONObject().put("msg", "say \"hi\" at C:\\queue/1");
        String reply = JSONParser.fetchStringFromUrlUsingPOST("http://127.0.0.1:" + own.getAddress().getPort() + "/", sent);
        assertEquals(sent.getString("msg"), new JSONObject(reply).getString("msg"));
    }

    @Test
    public void categoryButtonsOfferTodaysCategoriesAndSendTheChosenOne() throws IOException {
        // One Lunch period from 11:00 to 13:00 offering codes 2 and 3; the clock is then set to
        // noon, inside it.
        config("(?s)\"queueCategory\".*?\"sound\"", CATEGORIES
                + "{\"code\": \"1\", \"label\": \"Lunch\", \"from\": \"11:00\", \"to\": \"13:00\", " + TODAY + "], \"sound\"");
        clock(12, 0, 0);
        MainActivity kiosk = kiosk();
        GridView grid = kiosk.findViewById(R.id.category_gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // All three categories get buttons: code 1, not offered today, is half transparent and not
        // clickable, and code 2 starts selected.
        assertEquals(3, grid.getChildCount());
        Button dineIn = (Button) grid.getChildAt(0);
        assertEquals("Dine-in", dineIn.getText().toString());
        assertFalse(dineIn.isClickable());
        assertEquals(0.5f, dineIn.getAlpha(), 0);
        assertTrue(selected(grid.getChildAt(1)));
        assertFalse(selected(dineIn));
        // Choosing the third button, code 3, moves the selection, and the ticket request carries
        // category=3.
        grid.getChildAt(2).performClick();
        idle(0);
        assertTrue(selected(grid.getChildAt(2)));
        assertFalse(selected(grid.getChildAt(1)));
        tap(kiosk, R.id.b4, R.id.bsubmit);
        issued("ppl=4&ticket_column=B&specialrequest=&ivrsLang=1&category=3&source=client");
    }

    @Test
    public void screenRenewsAtPeriodEndAndNextStart() throws IOException {
        // The first kiosk() lets the image downloads and their reload finish before the config
        // changes.
        kiosk(); // the first start's image downloads are done
        config("(?s)\"queueCategory\".*?\"sound\"", CATEGORIES
                + "{\"code\": \"1\", \"label\": \"Lunch\", \"from\": \"11:00\", \"to\": \"12:00\", " + TODAY + ","
                + "{\"code\": \"2\", \"label\": \"Tea\", \"from\": \"13:00\", \"to\": \"14:00\", " + TODAY + "], \"sound\"");
        // Lunch ends at 12:00, so a kiosk started at 11:59 must start itself anew within 10 s.
        renewsWithin(11, 59, 10_000);
        config("11:00\", \"to\": \"12:00", "10:00\", \"to\": \"11:00");
        config("13:00\", \"to\": \"14:00", "12:00\", \"to\": \"13:00");
        // With the periods moved to 10 to 11 and 12 to 13, a kiosk started at 09:59 is in no
        // period and shows no grid, yet renews at the 10:00 start.
        assertEquals(View.GONE, renewsWithin(9, 59, 10_000).findViewById(R.id.category_gridview).getVisibility());
    }

    @Test
    public void shortAndOvernightPeriodsAreActiveOnlyInTheirHours() throws Exception {
        kiosk(); // the first start's image downloads are done
        config("(?s)\"queueCategory\".*?\"sound\"", CATEGORIES
                + "{\"code\": \"1\", \"label\": \"Brunch\", \"from\": \"10:00\", \"to\": \"10:30\", " + TODAY + "], \"sound\"");
        clock(12, 0, 0);
        // At 12:00 the 10:00 to 10:30 brunch is over, so there is no grid.
        assertEquals(View.GONE, relaunch().findViewById(R.id.category_gridview).getVisibility());
        // 22:00 to 02:00 runs past midnight, so at 01:00 the period is active.
        config("10:00\", \"to\": \"10:30", "22:00\", \"to\": \"02:00");
        clock(1, 0, 0);
        assertEquals(View.VISIBLE, relaunch().findViewById(R.id.category_gridview).getVisibility());
        config("], \"sound\"", ",{\"code\": \"2\", \"label\": \"Lunch\", \"from\": \"11:00\", \"to\": \"13:00\", " + TODAY + "], \"sound\"");
        // At 23:00, inside the overnight period with lunch added, the kiosk must still be running
        // a second later.
        clock(23, 0, 0);
        MainActivity late = relaunch();
        Thread.sleep(1000);
        assertFalse("renewed at once", late.isFinishing());
    }

    @Test
    public void headerHoldAndMenuKeyOpenTheSettings() throws InterruptedException {
        MainActivity kiosk = kiosk();
        // The menu key shows the action bar, which hides again after 5 s of looper time.
        kiosk.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(kiosk.getActionBar().isShowing());
        idle(5000);
        assertFalse(kiosk.getActionBar().isShowing());
        kiosk.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(shadowOf(kiosk).clickMenuItem(R.id.action_settings));
        assertSettingsOpened();

        View header = kiosk.findViewById(R.id.printHeadField);
        // A tap, down then up, opens nothing; holding down then opens settings after at least 5 s
        // of real time, and only once.
        touch(header, MotionEvent.ACTION_DOWN);
        touch(header, MotionEvent.ACTION_UP);
        long held = System.currentTimeMillis();
        touch(header, MotionEvent.ACTION_DOWN);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 8000);
        assertTrue(System.currentTimeMillis() - held >= 5000);
        assertSettingsOpened();
        Thread.sleep(300);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    private void assertSettingsOpened() {
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(AdminConfigPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // Settings must come with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Starts the app from the launcher; a first start that downloads new images reloads through the splash. */
    private MainActivity kiosk() {
        launch();
        Activity kiosk = followNextStarted();
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so done turns true only after
        // every AsyncTask queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get, 30_000);
        // If the downloads made the kiosk finish for a reload, only the last started intent
        // matters; it is started and followed to the new kiosk.
        if (kiosk.isFinishing()) {
            Intent next, last = null;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) last = next;
            start(last);
            kiosk = followNextStarted();
        }
        return (MainActivity) kiosk;
    }

    private MainActivity relaunch() {
        launch();
        return (MainActivity) followNextStarted();
    }

    /** Starts the kiosk at the given minute, pauses and resumes it 58 s past that minute, and waits until it starts itself anew. */
    private MainActivity renewsWithin(int hour, int minute, long millis) {
        // Starts 30 s into the minute, leaving time for the slow start.
        clock(hour, minute, 30_000);
        launch();
        MainActivity kiosk = (MainActivity) followNextStarted();
        clock(hour, minute, 58_000); // set after the slow start, so the timer set on resume is 4 s off
        controllers.get(controllers.size() - 1).pause().resume();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, millis);
        assertTrue(kiosk.isFinishing());
        // The intent that renews the screen must name MainActivity itself.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        return kiosk;
    }

    private String skipAndRequest(MainActivity kiosk, String url) {
        url(url);
        int toasts = ShadowToast.shownToastCount();
        // Party size 2, submit, then skip the phone number, so the request goes out without tel.
        tap(kiosk, R.id.b2, R.id.bsubmit, R.id.tel_skip);
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 10_000);
        return toast();
    }

    /** Waits for the server to issue a ticket for a request with the given form fields; returns its number. */
    private String issued(String fields) {
        // Polls the captured output for a "ticket X for" line, then checks that the request body
        // was logged and contains the fields; X, matched on a \w+ run, is returned.
        waitFor(() -> Pattern.compile("ticket \\w+ for").matcher(seen.toString(StandardCharsets.UTF_8)).find(), 10_000);
        String log = seen.toString(StandardCharsets.UTF_8);
        assertTrue(log, log.contains("POST /api/v3/requestTicket  body: ") && log.contains(fields));
        Matcher m = Pattern.compile("ticket (\\w+) for").matcher(log);
        assertTrue(m.find());
        return m.group(1);
    }

    private void url(String url) {
        // Stored as a preference, the new server prefix applies to the next request without a
        // relaunch, as skipAndRequest relies on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_server_url_prefix", url).commit();
    }

    private Path config() {
        return serverDir.resolve("goqueue.json");
    }

    private void config(String regex, String replacement) throws IOException {
        String text = Files.readString(config());
        // The pattern must be present, so an edit that finds nothing fails the test; only the
        // first match is replaced.
        assertTrue(regex, Pattern.compile(regex).matcher(text).find());
        Files.writeString(config(), text.replaceFirst(regex, replacement));
    }

    /** Sets the default time zone so that the local time of day is now the one given. */
    private static void clock(int hour, int minute, long millis) {
        long day = 86_400_000L;
        // Offset is the wanted time of day minus now's UTC time of day, modulo a day; with 12:00
        // wanted (43,200,000 ms) and 09:00 UTC now (32,400,000 ms) it is 10,800,000, a +3 h zone.
        // Offsets over half a day become negative, keeping zones within ±12 h.
        long offset = Math.floorMod((hour * 60L + minute) * 60_000L + millis - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "kiosk"));
    }

    private static void tap(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // Each view must be shown and enabled, so tapping a disabled keypad fails the test;
            // idle(0) runs the work each click posts.
            assertTrue(view.isShown() && view.isEnabled());
            view.performClick();
            idle(0);
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Touches at (10, 10), with the current uptime as both the down time and the event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the button turns yellow within one blink interval. */
    private static boolean blinks(View button) {
        boolean yellow = selected(button);
        idle(450);
        // Looks before and after 450 ms of looper time, so either phase of the blink counts.
        return yellow || selected(button);
    }

    private static boolean selected(View button) {
        Drawable background = button.getBackground();
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.YELLOW;
    }

    private static boolean layoutB(Activity kiosk) {
        // Layout B puts the party-size field directly in topLevelLayout.
        return kiosk.findViewById(R.id.numberOfPeopleField).getParent() == kiosk.findViewById(R.id.topLevelLayout);
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Toasts with a TextView as their view carry the text there; the others give it through
        // ShadowToast.
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
