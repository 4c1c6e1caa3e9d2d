/*
 * Robolectric tests drive the start-up splash screen and the application's logging and crash
 * handling against a local file-backed config server. Most tests point the server URL preference
 * at a closed port so the splash stays up, then inspect its views, dialogs, Wi-Fi handling and
 * started activities. Tests that move or rewrite files in serverDir restore them in finally
 * blocks, so later tests see the original config. Launching, following started activities and
 * polling with waitFor come from the test base class.
 */
package com.fenletor.goqueuereceipt;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenletor.AppTestBase;
import com.fenletor.common.GoQueueApplication;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpActivityTest extends AppTestBase {

    /**
     * A reachable server lets the splash fetch the config, finish itself and hand over to the
     * kiosk screen, whose labels come from the fetched config.
     */
    @Test
    public void launcherFetchesConfigAndOpensKiosk() {
        assertTrue(app instanceof GoQueueApplication);
        Activity splash = launch();
        assertTrue(splash instanceof StartUpActivity);
        assertTrue(splash.isFinishing());
        Activity kiosk = followNextStarted();
        assertEquals(MainActivity.class, kiosk.getClass());
        assertEquals("099", WebserviceState.getInstance().getGlobalAppsConfigResponse().getShopCode());
        assertEquals("請輸入人數", ((TextView) kiosk.findViewById(R.id.instruction_chi)).getText().toString());
        assertEquals("Your number", ((TextView) kiosk.findViewById(R.id.yourNumberField_2)).getText().toString());
    }

    @Test
    public void configArrivingBeforeTheSplashWaitsDoesNotFreezeIt() throws Exception {
        // AsyncTask work now runs inline on the calling thread, so the config arrives before the
        // splash starts waiting for it; a lost notification would then block launch() for good.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Thread main = Thread.currentThread();
        AtomicBoolean froze = new AtomicBoolean();
        // After 20 seconds the watchdog records a freeze and interrupts the test thread, so a
        // blocked wait fails the assertion instead of hanging the build.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(20_000);
                froze.set(true);
                main.interrupt();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        Activity splash = launch();
        // Interrupting the watchdog ends its sleep early, so it cannot set froze once launch() has
        // already returned.
        watchdog.interrupt();
        watchdog.join();
        assertFalse("splash froze on its config lock", froze.get());
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class, followNextStarted().getClass());
    }

    @Test
    public void failureScreenThenRetryAfterAMinuteOnceServerIsUp() throws Exception {
        // With goqueue.json moved aside the config fetch fails, which keeps the splash open on its
        // failure screen.
        Path config = serverDir.resolve("goqueue.json"), moved = serverDir.resolve("goqueue.json.off");
        Files.move(config, moved);
        StartUpActivity splash;
        try {
            splash = (StartUpActivity) launch();
            assertFalse(splash.isFinishing());
            // The expected colour is the customization file's "#102A43" background with full
            // alpha, so the colours were still applied although the config fetch failed.
            assertEquals(0xFF102A43, ((ColorDrawable) splash.findViewById(R.id.startUpBackground).getBackground()).getColor());
            TextView text = splash.findViewById(R.id.splashTextView);
            assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
            // The failure text is the localized message followed by the exact URL that was
            // fetched.
            assertEquals(app.getString(R.string.apps_start_failed) + "\n" + serverUrl + "/goqueue.json", text.getText().toString());
            assertEquals(View.VISIBLE, splash.findViewById(R.id.retryButton).getVisibility());
        } finally {
            Files.move(moved, config);
        }

        // The port is free but nothing listens on it, so the retry below fails again, this time
        // against the new URL.
        int port = downPort();
        serverAt("http://127.0.0.1:" + port);
        assertTrue(splash.findViewById(R.id.retryButton).performClick());
        String text = ((TextView) splash.findViewById(R.id.splashTextView)).getText().toString();
        // The message ending with the new URL shows that the retry reads the preference again
        // instead of reusing the first URL.
        assertTrue(text, text.endsWith("\nhttp://127.0.0.1:" + port + "/goqueue.json"));
        assertFalse(splash.isFinishing());

        // The failed retry must have left a task on the splash timer due about a minute later.
        TimerTask retry = scheduledTask(splash.timer);
        // QueueServer is looked up by name because a class in the unnamed package cannot be
        // imported; it now serves serverDir on the port that was down.
        com.sun.net.httpserver.HttpServer server = (com.sun.net.httpserver.HttpServer) Class.forName("QueueServer")
                .getMethod("start", int.class, Path.class).invoke(null, port, serverDir);
        try {
            // Running the task directly stands in for waiting out the minute; the fetch may finish
            // on another thread, hence the polling.
            retry.run();
            waitFor(splash::isFinishing, 10_000);
            assertEquals(MainActivity.class, followNextStarted().getClass());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failureScreenShowsWhenTheBackgroundColourCannotBeParsed() throws Exception {
        Path config = serverDir.resolve("goqueue.json"), moved = serverDir.resolve("goqueue.json.off");
        Path custom = serverDir.resolve("goqueue_customization.json");
        String colours = Files.readString(custom);
        Files.move(config, moved);
        // Only the background entry is replaced with a value that is not a colour, so the failure
        // screen has to cope with a colour it cannot parse.
        Files.writeString(custom, colours.replace("\"background\": \"#102A43\"", "\"background\": \"dark blue\""));
        AtomicBoolean froze = new AtomicBoolean();
        Thread watchdog = colourLoopWatchdog(froze);
        try {
            Activity splash = launch();
            assertFalse("splash spun on the background colour", froze.get());
            assertEquals(View.VISIBLE, splash.findViewById(R.id.retryButton).getVisibility());
        } finally {
            watchdog.interrupt();
            watchdog.join();
            Files.move(moved, config);
            // Writing back the saved text puts the customization file back exactly as it was read.
            Files.writeString(custom, colours);
        }
    }

    @Test
    public void connectWifiButtonJoinsTheConfiguredNetwork() throws Exception {
        // A down server keeps the splash on screen so its Wi-Fi button can be clicked.
        serverAt("http://127.0.0.1:" + downPort());
        Activity splash = launch();
        // The Wi-Fi file is written after launch, so the button must read it at click time.
        Files.write(Paths.get(ConfigManager.getWifiFilePath()),
                "<wifi><SSID>shop</SSID><password>secret</password><securityMode>WPA</securityMode></wifi>".getBytes());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Turning Wi-Fi off first means the enabled state checked below can only come from the
        // click.
        wifi.setWifiEnabled(false);
        try {
            assertTrue(splash.findViewById(R.id.connectWifi).performClick());
        } finally {
            Files.delete(Paths.get(ConfigManager.getWifiFilePath()));
        }
        assertTrue(wifi.isWifiEnabled());
        // The SSID and key are checked on the network the click enabled last, both wrapped in
        // double quotes as WifiConfiguration expects.
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"shop\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);
        assertEquals("\"secret\"", shadowOf(wifi).getWifiConfiguration(netId).preSharedKey);
    }

    @Test
    public void wifiStatusViewsFollowTheBroadcasts() throws Exception {
        serverAt("http://127.0.0.1:" + downPort());
        Activity splash = launch();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("shop");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        // A frequency of 2437 MHz is channel 6 of the 2.4 GHz band, because 2412 + 5 × (6 − 1) =
        // 2437, which gives the "Channel 6" label below.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("shop", "02:00:00:00:00:01", "", -50, 2437)));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The views update from the broadcast receiver, which may run later, so the test polls
        // instead of asserting at once.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor(() -> splash.findViewById(R.id.ssid).getVisibility() == View.VISIBLE, 5000);
        assertTrue(((TextView) splash.findViewById(R.id.ssid)).getText().toString().contains("shop"));
        assertEquals("Channel 6", ((TextView) splash.findViewById(R.id.channel)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.wifiConnected).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ipAddress).getVisibility());

        // Disabling Wi-Fi and sending the state-change broadcast must hide every network detail
        // view again.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        waitFor(() -> splash.findViewById(R.id.ssid).getVisibility() == View.GONE, 5000);
        for (int id : new int[]{R.id.wifiConnected, R.id.ipAddress, R.id.channel}) {
            assertEquals(View.GONE, splash.findViewById(id).getVisibility());
        }
    }

    @Test
    public void permissionRequestDenialShowsMessageAndGrantWiresTheSplash() throws Exception {
        // Location stays denied, so the splash has to ask for it at start-up.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        serverAt("http://127.0.0.1:" + downPort());
        StartUpActivity splash = (StartUpActivity) launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        List<String> asked = Arrays.asList(request.requestedPermissions);
        // The splash asks for exactly ten permissions in a single request, and location is one of
        // them.
        assertEquals(10, asked.size());
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // A new int array holds zeros, which equals PERMISSION_GRANTED, so only fine location is
        // marked as denied here.
        int[] results = new int[asked.size()];
        results[asked.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permission Denied", shadowOf(dialog).getMessage().toString());
        // performClick returns false when no listener is set, so a denial leaves the header
        // unwired.
        assertFalse(splash.findViewById(R.id.printHeadField).performClick());

        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Once every permission is granted the header gets its click listener and opens the admin
        // screen.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(splash.findViewById(R.id.printHeadField).performClick());
        assertEquals(AdminConfigPreferenceActivity.class, followNextStarted().getClass());
    }

    @Test
    public void headerTapAndSettingsMenuOpenAdminScreen() throws Exception {
        serverAt("http://127.0.0.1:" + downPort());
        Activity splash = launch();
        assertTrue(splash.findViewById(R.id.printHeadField).performClick());
        assertEquals(AdminConfigPreferenceActivity.class, followNextStarted().getClass());

        // The settings menu path must also set FLAG_ACTIVITY_CLEAR_TOP on its intent, checked
        // before the intent is consumed.
        assertTrue(shadowOf(splash).clickMenuItem(R.id.action_settings));
        Intent next = shadowOf(app).peekNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(AdminConfigPreferenceActivity.class, followNextStarted().getClass());
    }

    @Test
    public void applicationLogsCsvRowsAndSchedulesRestartOnCrash() throws Exception {
        File logs = new File(ConfigManager.LOCAL_LOGS_DIR);
        // A row holds an id, a dotted date and time, the level, a bracketed caller file and line,
        // the application file and line, the full method name and the message, here the launch
        // message from onCreate.
        waitFor(() -> csvRows(logs).stream().anyMatch(r -> r.matches(
                "\\d+,\\d{4}\\.\\d\\d\\.\\d\\d [\\d:.]+,VERBOSE,\\[.+:\\d+\\],\\[GoQueueApplication\\.kt:\\d+\\],"
                        + "\\[com\\.fenletor\\.common\\.GoQueueApplication\\.onCreate\\],App has launched")), 5000);

        String boom = "boom " + System.nanoTime();
        // Any System.exit during crash handling becomes a SecurityException so the test JVM keeps
        // running; checkPermission allows everything else, including the later reset to null.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // The elapsed time is read before the crash, and the equality with the alarm time below
        // holds only if the clock does not advance meanwhile.
        long crashedAt = SystemClock.elapsedRealtime();
        try {
            // The exception is thrown on a fresh thread with no handler of its own, so it reaches
            // the application's default crash handler.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(boom);
            });
            thread.start();
            thread.join();
        } finally {
            System.setSecurityManager(null);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The restart is due 2000 ms after the crash, for example 5000 becomes 7000, on the
        // elapsed-realtime clock.
        assertEquals(crashedAt + 2000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StartUpActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The nanoTime suffix makes this crash's text unique, so an error row from an earlier run
        // cannot satisfy the check.
        waitFor(() -> csvRows(logs).stream().anyMatch(r -> r.contains(",ERROR,") && r.contains("CRASH LOG") && r.contains(boom)), 5000);
    }

    private static List<String> csvRows(File dir) {
        try (java.util.stream.Stream<Path> files = Files.walk(dir.toPath())) {
            // The backreference requires the file name to repeat the eight-digit folder name, so
            // only the daily file in its matching folder counts.
            return files.filter(p -> p.toString().matches(".*/logs/(\\d{8})/goQueueClient_\\1_\\d+\\.csv")).flatMap(p -> {
                try {
                    return Files.readAllLines(p).stream();
                } catch (java.io.IOException e) {
                    // An unreadable log file fails the test at once.
                    throw new AssertionError(e);
                }
            }).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            // A walk that fails, for example before the logs folder exists, yields no rows, so
            // waitFor keeps polling.
            return Collections.emptyList();
        }
    }

    private void serverAt(String url) {
        // commit writes synchronously, so the next launch already reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_server_url_prefix", url).commit();
    }

    private static int downPort() throws Exception {
        // Port 0 asks the system for any free port, and closing the socket on return leaves that
        // port with no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The task a java.util.Timer holds next, checked to be due in about a minute. */
    private static TimerTask scheduledTask(Timer timer) throws Exception {
        // Timer keeps its tasks in private fields, which are read here through Unsafe field
        // offsets.
        sun.misc.Unsafe u = unsafe();
        Object queue = u.getObject(timer, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        // Slot 1 of the queue array is read as its head, so the task returned is the one due
        // soonest.
        TimerTask task = ((TimerTask[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
        long due = u.getLong(task, u.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime"))) - System.currentTimeMillis();
        // A task set 60 000 ms ahead and read a few milliseconds later gives about 59 990, inside
        // the accepted window.
        assertTrue("due in " + due + " ms", due > 55_000 && due <= 60_000);
        return task;
    }
}
