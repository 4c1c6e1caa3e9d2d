/*
 * Runs the launcher activity and then, half a second at a time, draws the shown screen, saves it
 * when it changes, switches to any activity the app starts, and taps views on the kiosk. start()
 * builds and sets up each activity, and run() alone handles their pause, stop and destroy. The
 * main looper's clock advances by the real time that passes, so the app's delayed messages fire as
 * they would on a device.
 */
package com.fenletor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the start run of the README (./run-app). It runs the app from its launcher against
 * the server and broker given, follows each activity the app starts, writes a PNG of each screen
 * it shows, prints the app's log, and keeps the main looper running for the seconds given.
 * Optional: -Dprinter.brand and -Dprinter.target set the printer as the settings screen would, and
 * -Dstart.taps=b2,bsubmit taps those views of the kiosk, one every second, as a guest would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = ShadowTtsEngine.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File out = new File(System.getProperty("start.dir", "target"));
        File screens = new File(out, "screens");
        screens.mkdirs();
        System.setProperty("stubs.print.dir", new File(out, "prints").getAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, as if the user had approved them all.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("KEY_server_url_prefix", System.getProperty("server.url"))
                .putString("KEY_mqtt_broker_url", System.getProperty("broker.url"))
                .putBoolean("pref_use_printer", System.getProperty("printer.brand") != null)
                .putString("pref_printer_brand", System.getProperty("printer.brand"))
                .putString("pref_printer_target", System.getProperty("printer.target"))
                .commit();
        // For example "b2,bsubmit" gives two taps; an unset property splits to a single "", which
        // the next line removes, leaving no taps.
        java.util.ArrayDeque<String> taps = new java.util.ArrayDeque<>(java.util.Arrays.asList(System.getProperty("start.taps", "").split(",")));
        taps.remove("");
        // Zero means no tap is scheduled yet.
        long nextTap = 0;

        ActivityController<?> shown = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Bitmap last = null;
        int n = 0;
        long now = System.currentTimeMillis(), end = now + 1000L * Integer.getInteger("start.seconds", 60);
        while (now < end) {
            View root = shown.get().getWindow().getDecorView().getRootView();
            // createBitmap rejects a zero size, which the root view has before its first layout.
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Only changed frames are saved, numbered in order, for example 01-MainActivity.png.
            if (last == null || !shot.sameAs(last)) {
                File png = new File(screens, String.format("%02d-%s.png", ++n, shown.get().getClass().getSimpleName()));
                try (FileOutputStream o = new FileOutputStream(png)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                System.out.println("SCREEN " + png);
                last = shot;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // start() needs a component name, so an intent without one is only printed.
            if (next != null && next.getComponent() == null) {
                System.out.println("INTENT " + next); // for the system, e.g. the package installer
            } else if (next != null) {
                // The order follows Android: pause the old activity, create and resume the new
                // one, stop the old one, and destroy it only if it is finishing.
                ActivityController<?> previous = shown;
                previous.pause();
                shown = start(next);
                previous.stop();
                if (previous.get().isFinishing()) previous.destroy();
            }
            // The first pass on MainActivity only schedules a tap 5 s ahead, giving the kiosk time
            // to load; after that, one tap follows each second.
            if (!taps.isEmpty() && shown.get().getClass().getSimpleName().equals("MainActivity") && now > nextTap) {
                // Looks up the view id from its resource name in the app's package.
                if (nextTap > 0) shown.get().findViewById(app.getResources().getIdentifier(taps.poll(), "id", app.getPackageName())).performClick();
                nextTap = now + (nextTap == 0 ? 5000 : 1000);
            }
            Thread.sleep(500);
            long t = System.currentTimeMillis();
            // Advances the looper by the wall-clock time elapsed since the last pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - now));
            now = t;
        }
        shown.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<?> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
