/*
 * Walks the admin screens as a user would: opening them from the kiosk's menu or the splash
 * header, logging on with a PIN tapped on the digit keys, and changing preferences through the
 * dialogs a tap opens. The pref, click, choose and enter helpers act on the PreferenceFragment
 * that openSettings finds after logging on, so a test calls openSettings, or sets prefs the same
 * way, before using them. System properties supply the Epson and Star printers the discovery finds
 * and the directory prints go to, and teardown clears them. Other tests cover the delayed start
 * after boot, the older settings screen, the version check and broker settings taking effect at
 * the next kiosk start.
 */
package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenletor.AppTestBase;
import com.fenletor.common.mqtt.MQTTManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminTest extends AppTestBase {
    /**
     * Indexed by digit, so DIGITS[5] is the b5 key.
     */
    private static final int[] DIGITS = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};
    /**
     * Name=target pairs separated by commas; target lists show only the part after '=', e.g.
     * USB:000011 for TM-T88.
     */
    private static final String EPSON = "TM-m30=TCP:127.0.0.7,TM-T88=USB:000011";
    private static final String STAR = "TSP143=TCP:127.0.0.8,mC-Print3=USB:SN42";

    private Activity admin;
    private PreferenceFragment prefs;

    @After
    public void clearStandIns() {
        System.clearProperty("stubs.epson.printers");
        System.clearProperty("stubs.star.printers");
        System.clearProperty("stubs.print.dir");
    }

    /** The kiosk from the launcher; MENU shows the action bar, whose Settings item opens the admin screen. */
    private void openAdminFromKiosk() {
        launch();
        Activity kiosk = followNextStarted();
        // The serial executor runs tasks one at a time, so once this marker task has run, the
        // tasks queued before it have finished.
        AtomicBoolean downloaded = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> downloaded.set(true));
        waitFor(downloaded::get, 30_000);
        if (kiosk.isFinishing()) { // newer images: the kiosk starts again through the splash
            // The first started activity is the splash; the one it starts is the new kiosk.
            followNextStarted();
            kiosk = followNextStarted();
        }
        kiosk.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(kiosk).clickMenuItem(R.id.action_settings);
        admin = followNextStarted();
    }

    private void enterPin(String pin) {
        // Each character must be a digit: c - '0' turns '5' into 5 and taps b5. An empty PIN taps
        // only submit.
        for (char c : pin.toCharArray()) admin.findViewById(DIGITS[c - '0']).performClick();
        admin.findViewById(R.id.bsubmit).performClick();
        waitFor(() -> true, 0);
    }

    private void openSettings() {
        openAdminFromKiosk();
        // "0" is the served clientsettings value, which the logon test swaps for another PIN.
        enterPin("0");
        // The fragment exists only after logging on, so prefs is looked up after the PIN.
        prefs = (PreferenceFragment) admin.getFragmentManager().findFragmentById(R.id.fragment_container2);
    }

    private Preference pref(String key) {
        return prefs.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick(prefs.getPreferenceScreen());
        waitFor(() -> true, 0);
    }

    /** Opens a list setting and taps the entry whose value is given. */
    private void choose(String key, String value) {
        ListPreference p = (ListPreference) pref(key);
        click(key);
        ListView list = ((AlertDialog) p.getDialog()).getListView();
        // findIndexOfValue gives the entry's position; a value not in the entries gives -1.
        list.performItemClick(null, p.findIndexOfValue(value), 0);
        waitFor(() -> true, 0);
    }

    /** Opens a text setting, types the text and taps OK. */
    private void enter(String key, String text) {
        EditTextPreference p = (EditTextPreference) pref(key);
        click(key);
        // The typed text is saved only when OK is tapped on the dialog.
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
    }

    private String summary(String key) {
        CharSequence s = pref(key).getSummary();
        return s == null ? null : s.toString();
    }

    /** Lets time pass on the main looper's clock until the condition holds. */
    private static void until(BooleanSupplier condition) {
        waitFor(() -> {
            // Each check first moves the main looper's clock by one second, so delayed work runs
            // without real waiting, for at most 10 s of real time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        }, 10_000);
    }

    private String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    private void serveConfig(String from, String to) throws Exception {
        Path file = serverDir.resolve("goqueue.json");
        // Rewrites the file in place; callers restore it with the reverse replace.
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void logonPanelFromKioskChecksPassword() throws Exception {
        // The other PIN is served only while the admin screen opens; the finally puts the served
        // value back.
        serveConfig("\"clientsettings\": \"0\"", "\"clientsettings\": \"2468\"");
        try {
            openAdminFromKiosk();
        } finally {
            serveConfig("\"clientsettings\": \"2468\"", "\"clientsettings\": \"0\"");
        }
        assertTrue(admin instanceof AdminConfigPreferenceActivity);
        EditText field = admin.findViewById(R.id.logonPasswordField);
        // An empty PIN, a wrong PIN and reset keep the logon panel; 2468 reveals the settings
        // fragment.
        enterPin("");
        assertTrue(ShadowToast.showedToast("Please enter the password"));
        enterPin("0");
        assertTrue(ShadowToast.showedToast("Incorrect password"));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_logon_panel).getVisibility());
        admin.findViewById(R.id.breset).performClick();
        assertEquals("", field.getText().toString());
        enterPin("2468");
        assertEquals(View.GONE, admin.findViewById(R.id.admin_logon_panel).getVisibility());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_content).getVisibility());
        assertTrue(admin.getFragmentManager().findFragmentById(R.id.fragment_container2) instanceof PreferenceFragment);
    }

    @Test
    public void splashHeaderOpensAdminWhoSetsServerUrl() {
        // Port 1 makes the server unreachable, so the splash stays open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_server_url_prefix", "http://127.0.0.1:1").commit();
        Activity splash = launch();
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.printHeadField).performClick();
        admin = followNextStarted();
        // Back without logging on returns to the splash.
        admin.findViewById(R.id.backButton).performClick();
        assertTrue(admin.isFinishing());
        assertEquals(StartUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        splash.findViewById(R.id.printHeadField).performClick();
        admin = followNextStarted();
        // 5889 logs on although the server config cannot be fetched.
        enterPin("5889");
        prefs = (PreferenceFragment) admin.getFragmentManager().findFragmentById(R.id.fragment_container2);
        assertEquals("http://127.0.0.1:1", summary("KEY_server_url_prefix"));
        enter("KEY_server_url_prefix", serverUrl);
        assertEquals(serverUrl, summary("KEY_server_url_prefix"));
        // Back finishes the admin screen; the splash it starts finishes at once and starts the
        // kiosk.
        admin.findViewById(R.id.back_button).performClick();
        assertTrue(admin.isFinishing());
        assertTrue(followNextStarted().isFinishing());
        assertEquals(MainActivity.class, followNextStarted().getClass());
    }

    @Test
    public void rotationPicksLayoutListAndKioskFollowsAtNextStart() {
        openSettings();
        assertEquals("0°", summary("pref_screen_rotation"));
        choose("pref_screen_rotation", "90");
        ListPreference layout = (ListPreference) pref("pref_layout_type");
        assertEquals("Portrait layout", layout.getTitle().toString());
        assertNull(layout.getValue());
        choose("pref_layout_type", "portrait_B");
        assertEquals("Portrait layout B", summary("pref_layout_type"));
        choose("pref_screen_rotation", "180");
        assertArrayEquals(new CharSequence[]{"Landscape layout A"}, layout.getEntries());
        assertNull(layout.getValue());
        choose("pref_screen_rotation", "270");
        choose("pref_layout_type", "portrait_B");
        assertEquals("270°", summary("pref_screen_rotation"));

        click("pref_back");
        assertTrue(admin.isFinishing());
        followNextStarted();
        Activity kiosk = followNextStarted();
        // At 270 the kiosk asks for reverse portrait and uses the portrait_B layout, where
        // numberOfPeopleField sits directly in topLevelLayout.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, kiosk.getRequestedOrientation());
        assertEquals(kiosk.findViewById(R.id.topLevelLayout), kiosk.findViewById(R.id.numberOfPeopleField).getParent());
    }

    @Test
    public void printerDiscoveryListsBothBrandsAndBrandSwitchClearsTarget() {
        System.setProperty("stubs.epson.printers", EPSON);
        System.setProperty("stubs.star.printers", STAR);
        openSettings();
        ListPreference target = (ListPreference) pref("pref_printer_target");
        click("pref_printer_brand");
        // While printing is off, tapping the brand opens no dialog.
        assertNull(((ListPreference) pref("pref_printer_brand")).getDialog());
        click("pref_use_printer");
        choose("pref_printer_brand", "Epson");
        until(target::isEnabled);
        assertEquals("Choose Your Printer", summary("pref_printer_target"));
        assertArrayEquals(new CharSequence[]{"TCP:127.0.0.7", "USB:000011"}, target.getEntries());
        choose("pref_printer_target", "USB:000011");
        assertEquals("USB:000011", summary("pref_printer_target"));

        choose("pref_printer_brand", "StarMicronics");
        assertEquals("Star Micronics", summary("pref_printer_brand"));
        until(() -> "Choose Your Printer".equals(summary("pref_printer_target")));
        CharSequence[] found = target.getEntries();
        // Sorted because the test does not rely on the order in which Star printers are found.
        Arrays.sort(found);
        assertArrayEquals(new CharSequence[]{"TCP:127.0.0.8", "USB:SN42"}, found);
        choose("pref_printer_target", "TCP:127.0.0.8");

        click("pref_use_printer");
        // Turning printing off stores empty strings for brand and target and disables the brand
        // setting.
        assertEquals("", stored("pref_printer_brand"));
        assertEquals("", stored("pref_printer_target"));
        assertTrue(TextUtils.isEmpty(pref("pref_printer_target").getSummary()));
        assertFalse(pref("pref_printer_brand").isEnabled());
    }

    @Test
    public void chosenPrinterIsTheOneTheKioskPrintsOn() throws Exception {
        System.setProperty("stubs.star.printers", STAR);
        File paper = Files.createTempDirectory("paper").toFile();
        System.setProperty("stubs.print.dir", paper.getPath());
        openSettings();
        click("pref_use_printer");
        choose("pref_printer_brand", "StarMicronics");
        until(pref("pref_printer_target")::isEnabled);
        choose("pref_printer_target", "USB:SN42");
        click("pref_back");
        followNextStarted();
        Activity kiosk = followNextStarted();
        kiosk.findViewById(R.id.b2).performClick();
        kiosk.findViewById(R.id.bsubmit).performClick();
        waitFor(() -> new File(paper, "star-USB_SN42.bin").length() > 0, 10_000);
        assertEquals(1, paper.list().length);
    }

    @Test
    public void printerDialogListsEpsonPrintersWhileTargetSearchRuns() {
        System.setProperty("stubs.epson.printers", EPSON);
        openSettings();
        click("pref_use_printer");
        choose("pref_printer_brand", "Epson");
        click("KEY_printer");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.printerList);
        waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        // Each list item is a map; item 1 is the second EPSON entry.
        assertEquals("TM-T88", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("PrinterName"));
        list.performItemClick(null, 1, 0);
        waitFor(() -> true, 0);
        assertFalse(dialog.isShowing());
        assertEquals("USB:000011", stored("KEY_printer"));
        assertEquals("USB:000011", summary("KEY_printer"));
        until(pref("pref_printer_target")::isEnabled);
        assertEquals(2, ((ListPreference) pref("pref_printer_target")).getEntries().length);

        click("KEY_printer");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true, 0);
        assertEquals("", stored("KEY_printer"));
        assertEquals("", summary("KEY_printer"));
    }

    @Test
    public void printerFoundAsTheDialogClosesIsDropped() throws Exception {
        System.setProperty("stubs.epson.printers", EPSON);
        openSettings();
        // The static lock field of Discovery, held below so the search cannot report before the
        // dialog closes.
        java.lang.reflect.Field lock = com.epson.epos2.discovery.Discovery.class.getDeclaredField("lock");
        lock.setAccessible(true);
        AlertDialog dialog;
        synchronized (lock.get(null)) { // the search reports its printers only after Back was pressed
            click("KEY_printer");
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.onBackPressed();
        }
        // Real time for the search to report its printers after the dialog has closed.
        Thread.sleep(500);
        waitFor(() -> true, 0);
        // The late result must not reopen or keep the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsShowAndSaveValuesAndBootUsesTheDelay() {
        openSettings();
        SeekBar volume = admin.findViewById(R.id.SoundVolumeSeekBarID);
        assertEquals(10, volume.getProgress());
        volume.setProgress(4);
        // The seek bar's progress is stored as a float under KEY_sound_volumn.
        assertEquals(4f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("KEY_sound_volumn", 0), 0);
        assertEquals("5", summary("pref_delay_seconds_at_startup"));
        enter("KEY_shop_id", "42");
        enter("pref_delay_seconds_at_startup", "8");
        assertEquals("42", summary("KEY_shop_id"));
        assertEquals("8", summary("pref_delay_seconds_at_startup"));
        assertEquals("42", stored("KEY_shop_id"));

        // Cleared so the activity checked below can only be one started by the boot broadcast.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper(7900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartUpActivity.class.getName(), started.getComponent().getClassName());
        // Started from a receiver, the intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootWithUnparseableDelayStartsSplashAtOnce() {
        // A delay that does not parse as a number starts the splash without waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_delay_seconds_at_startup", "soon").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> true, 0);
        assertEquals(StartUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderSettingsScreenShowsAndSavesFields() {
        admin = start(new Intent(app, AdminConfigActivity.class));
        EditText url = admin.findViewById(R.id.webserviceIpAddressField);
        EditText max = admin.findViewById(R.id.maxNumberOfPeopleField);
        assertEquals(serverUrl, url.getText().toString());
        assertEquals("30", max.getText().toString());
        url.setText("http://127.0.0.1:9");
        max.setText("16");
        ((EditText) admin.findViewById(R.id.shopCodeField)).setText("077");
        admin.findViewById(R.id.saveConfigBtn).performClick();
        assertTrue(ShadowToast.showedToast("Setting Saved..."));
        Activity again = start(new Intent(app, AdminConfigActivity.class));
        assertEquals("http://127.0.0.1:9", ((EditText) again.findViewById(R.id.webserviceIpAddressField)).getText().toString());
        assertEquals("16", ((EditText) again.findViewById(R.id.maxNumberOfPeopleField)).getText().toString());
        assertEquals("077", ((EditText) again.findViewById(R.id.shopCodeField)).getText().toString());
        again.findViewById(R.id.exitConfigBtn).performClick();
        assertTrue(again.isFinishing());
        // Exit finishes the screen and starts the splash.
        assertEquals(StartUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkAppVersionDownloadsOnlyANewerOne() throws Exception {
        openSettings();
        admin.findViewById(R.id.check_app_version_button).performClick();
        // Real time for the version check to answer before toasts are inspected.
        Thread.sleep(1500);
        waitFor(() -> true, 0);
        assertFalse(ShadowToast.showedToast("Checking for a new version…"));
        Path revision = serverDir.resolve("apk/revision.txt");
        byte[] current = Files.readAllBytes(revision);
        Files.write(revision, "{\"versionCode\":2,\"versionName\":\"2.0\"}".getBytes("UTF-8"));
        try {
            admin.findViewById(R.id.check_app_version_button).performClick();
            waitFor(() -> ShadowToast.showedToast("Checking for a new version…"), 5000);
        } finally {
            // The served revision is written back even if the wait fails.
            Files.write(revision, current);
        }
    }

    @Test
    public void brokerAndDeviceNameTakeEffectAtNextStart() throws Exception {
        // Stopped first so the app is not connected while its broker URL points at an unreachable
        // port.
        MQTTManager.getShared().endService();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_mqtt_broker_url", "tcp://127.0.0.1:1").commit();
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + brokerPort, MqttClient.generateClientId(), new MemoryPersistence());
        try {
            openSettings();
            enter("KEY_mqtt_broker_url", "tcp://localhost:" + brokerPort);
            enter("pref_device_name", "lobby");
            assertEquals("tcp://localhost:" + brokerPort, summary("KEY_mqtt_broker_url"));
            assertEquals("lobby", summary("pref_device_name"));
            // Stopped again so the kiosk started below connects with the new broker URL and device
            // name.
            MQTTManager.getShared().endService();
            click("pref_back");
            followNextStarted();
            Activity kiosk = followNextStarted();
            peer.connect();
            // Retained, so the kiosk receives it whenever its subscription becomes active.
            peer.publish("wo/gq/lobby/", ("{\"action\":\"updateSystemStatus\",\"systemStatus\":"
                    + "{\"break\":1,\"sufficient\":0,\"service\":1,\"printer\":0}}").getBytes("UTF-8"), 1, true);
            TextView message = kiosk.findViewById(R.id.overheadMessageEng);
            // The overlay must show the status text rather than the connection-problem text,
            // proving the link uses the new broker and topic.
            waitFor(() -> kiosk.findViewById(R.id.overheadLayout).getVisibility() == View.VISIBLE
                    && !message.getText().toString().startsWith("Connection"), 15_000);
        } finally {
            MQTTManager.getShared().endService();
            if (peer.isConnected()) {
                // An empty retained payload removes the retained status from the broker so later
                // tests do not receive it.
                peer.publish("wo/gq/lobby/", new byte[0], 1, true);
                peer.disconnect();
            }
            peer.close();
        }
    }
}
