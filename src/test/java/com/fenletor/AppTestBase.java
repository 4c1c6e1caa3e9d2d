package com.fenletor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenletor.common.GoQueueApplication;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.HandlerPoster;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would: the queue-server stand-in and a mosquitto broker on loopback
 * (one of each per test sandbox), the settings pointing at them, the permissions a user grants,
 * and the launcher activity from the manifest. After each test it resets what a new process
 * would have fresh: the app's singletons and the Application's logger thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** A copy of stubs/queue-server that a test may change. */
    protected static Path serverDir;
    protected static String serverUrl;
    protected static int brokerPort;
    private static Process broker;

    protected Application app;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    private static final String[] SINGLETONS = {
            "com.fenletor.goqueuereceipt.webservice.ConfigManager",
            "com.fenletor.goqueuereceipt.webservice.WebserviceState",
            "com.fenletor.goqueuereceipt.model.WebServiceWorkflowHelper",
            "com.fenletor.goqueuereceipt.model.LogWriter",
            "com.fenletor.goqueuereceipt.model.LogoUpdater",
            "com.fenletor.goqueuereceipt.model.CommonUtils",
            "com.fenletor.goqueuereceipt.model.SpecialRequestFacade",
            "com.fenletor.goqueuereceipt.model.TicketFacade",
            "com.fenletor.goqueuereceipt.autoupdate.AppsAutoUpdateManager",
    };

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The main looper is cleared between tests, maybe with an EventBus delivery still queued:
        // its poster would then wait for a message that never comes, as no new process would.
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        Field active = HandlerPoster.class.getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.setBoolean(poster.get(EventBus.getDefault()), false);
        startServers();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("KEY_server_url_prefix", serverUrl)
                .putString("KEY_mqtt_broker_url", "tcp://127.0.0.1:" + brokerPort)
                .commit();
    }

    private static synchronized void startServers() throws Exception {
        if (serverUrl != null) return;
        serverDir = Files.createTempDirectory("queue-server");
        Path src = Paths.get("stubs/queue-server");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = serverDir.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Object http = Class.forName("QueueServer").getMethod("start", int.class, Path.class).invoke(null, 0, serverDir);
        int port = ((com.sun.net.httpserver.HttpServer) http).getAddress().getPort();
        serverUrl = "http://127.0.0.1:" + port;
        try (ServerSocket s = new ServerSocket(0)) {
            brokerPort = s.getLocalPort();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> broker.destroy()));
        setBrokerRunning(true);
    }

    /** Starts the broker on brokerPort, or stops it (a test may take the link away). */
    protected static void setBrokerRunning(boolean running) throws IOException {
        if (!running) {
            broker.destroy();
            waitFor(() -> !broker.isAlive(), 10_000);
            return;
        }
        String mosquitto = Files.exists(Paths.get("/usr/sbin/mosquitto")) ? "/usr/sbin/mosquitto" : "mosquitto";
        broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(brokerPort)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitFor(() -> {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", brokerPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10_000);
    }

    /** Starts the launcher activity of the manifest, as the home screen would. */
    protected Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Creates and resumes the activity that an intent names. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            controllers.add(c);
            return c.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the app asked for last, as the system would. */
    protected Activity followNextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        return start(next);
    }

    /**
     * After 10 s, sets froze and gives the customization a colour that parses, which frees a
     * loop spinning on its background colour. Interrupt and join it when done.
     */
    protected static Thread colourLoopWatchdog(AtomicBoolean froze) {
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10_000);
                froze.set(true);
                WebserviceState.getInstance().getGlobalAppsCustomizationResponse().setBackground("#000000");
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        return watchdog;
    }

    /** Runs the main looper until the condition holds, or fails after the time given. */
    protected static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetProcess() throws Exception {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field check = Class.forName("com.fenletor.goqueuereceipt.MainActivity").getDeclaredField("isNeededToCheckAutoUpdate");
        check.setAccessible(true);
        check.set(null, true);
        com.fenletor.common.DataHelper.setBreakTimeModeEnabled(false);
        com.fenletor.common.DataHelper.setSufficientTableModeEnabled(false);
        com.fenletor.common.DataHelper.setServiceEnabled(true);
        com.fenletor.common.DataHelper.setPrinterStatus(-1);
        // A new process starts the Application's logger thread anew.
        Logger.clearLogAdapters();
        GoQueueApplication.Companion.getMLoggerHandlerThread().quitSafely();
        Field thread = GoQueueApplication.class.getDeclaredField("mLoggerHandlerThread");
        sun.misc.Unsafe unsafe = unsafe();
        unsafe.putObject(unsafe.staticFieldBase(thread), unsafe.staticFieldOffset(thread), new HandlerThread("goQueueLogger"));
    }

    protected static sun.misc.Unsafe unsafe() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (sun.misc.Unsafe) f.get(null);
    }
}
