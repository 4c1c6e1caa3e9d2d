/*
 * Exercises the app's downloads end to end against a local queue server whose files live under
 * serverDir and whose log lines reach System.out: configuration images fetched on first start, APK
 * updates checked for version, package and signer, and the error and CSV disk logs. Each test
 * launches through AppTestBase helpers, then polls with waitFor on the captured output, on the
 * application shadow's started-activity queue, or on files under the ConfigManager local
 * directories. The @Before deletes local images and tees System.out into serverOut; the @After
 * restores stdout and the served revision and deletes any served or downloaded APK, so tests leave
 * each other's state alone.
 */
package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenletor.AppTestBase;
import com.fenletor.goqueuereceipt.model.LogoUpdater;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.CodeSigner;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends AppTestBase {

    /**
     * Names served under conf-images and saved in LOCAL_PROJECT_DIR; the first test expects
     * exactly one GET per name on a second start, six in all.
     */
    private static final String[] IMAGES = {"logo_main.png", "logo_receipt.bmp", "logo_square.png", "background.png", "promotion.bmp", "footer_receipt.bmp"};
    private static final String APK = ConfigManager.APK_FILE_NAME;
    /**
     * Made once by key() and shared by every test of the class, since making it runs keytool as a
     * separate process.
     */
    private static KeyStore.PrivateKeyEntry key;
    /**
     * Only grows during a test; readers note its size as a mark and read only what came after it
     * through server(mark).
     */
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private PrintStream stdout;
    /**
     * Today as yyyyMMdd, fixed when the test instance is built; it names both the day's error log
     * file and the CSV log directory.
     */
    private final String day = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** A device without the images yet; the server stand-in's stdout is kept to see what it got. */
    @Before
    public void freshImagesAndServerLog() {
        // With no local copies the first launch downloads every image, which brings the single
        // reload the tests follow.
        for (String name : IMAGES) new File(ConfigManager.LOCAL_PROJECT_DIR, name).delete();
        stdout = System.out;
        // Each byte goes to the real stdout and into serverOut; writing under the serverOut lock,
        // as server() reads under it, keeps a reader from seeing the buffer mid-write. Autoflush
        // is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (serverOut) {
                    serverOut.write(b);
                }
            }
        }, true));
    }

    @After
    public void restoreServer() throws Exception {
        System.setOut(stdout);
        // Puts back the revision file that serveApk overwrites, so later tests are offered the
        // original version again.
        Files.copy(Paths.get("stubs/queue-server/apk/revision.txt"), serverDir.resolve("apk/revision.txt"), StandardCopyOption.REPLACE_EXISTING);
        // Same "apk" + APK path, joined without a separator, that serveApk writes the archive to.
        Files.deleteIfExists(serverDir.resolve("apk" + APK));
        new File(ConfigManager.LOCAL_APK_DIR + APK).delete();
    }

    /**
     * Decodes what was logged after byte offset from; with a mark of 100 and 160 bytes logged it
     * returns the last 60. Marks come from serverOut.size(), so from never passes the end.
     */
    private String server(int from) {
        synchronized (serverOut) {
            return new String(serverOut.toByteArray(), from, serverOut.size() - from, StandardCharsets.UTF_8);
        }
    }

    /** The next activity the app started with that action or class, dropping the others before it. */
    private Intent next(String actionOrClass) {
        // Intents are consumed as they are read, so ones skipped on the way to a match can't be
        // found by a later call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so the component is looked at only when the action
            // differs, and only if it isn't null.
            if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Starts the app from the launcher and follows the first start's reload through the splash to the kiosk. */
    private MainActivity kioskAfterTheReload() {
        // launch opens the splash and followNextStarted follows it to the first kiosk; the image
        // downloads then start StartUpActivity again, which starts a new MainActivity, and both
        // come from background work, so each is waited for.
        launch();
        followNextStarted();
        start(waitStarted(StartUpActivity.class));
        return (MainActivity) start(waitStarted(MainActivity.class));
    }

    private Intent waitStarted(Class<?> cls) {
        Intent[] found = new Intent[1];
        // The lambda stores its match in the array so the intent found during polling isn't lost;
        // each wait gives up after 15 s.
        waitFor(() -> (found[0] = next(cls.getName())) != null, 15_000);
        return found[0];
    }

    @Test
    public void imagesComeOnceAndShowAfterOneReload() throws Exception {
        MainActivity kiosk = kioskAfterTheReload();
        // waitStarted already consumed the one reload's StartUpActivity, so any still queued means
        // a second reload.
        assertNull("reloaded more than once", next(StartUpActivity.class.getName()));
        for (String name : IMAGES) {
            // Each local image must equal the served file byte for byte.
            assertArrayEquals(name, Files.readAllBytes(serverDir.resolve("conf-images/" + name)), Files.readAllBytes(new File(ConfigManager.LOCAL_PROJECT_DIR, name).toPath()));
        }
        ImageView header = kiosk.findViewById(R.id.printHeadField);
        // Equal widths show the header bitmap was decoded from the downloaded main logo.
        assertEquals(BitmapFactory.decodeFile(serverDir.resolve("conf-images/logo_main.png").toString()).getWidth(),
                ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        assertTrue(kiosk.findViewById(R.id.topLevelLayout).getBackground() instanceof BitmapDrawable);

        // the next start finds the images unchanged: each is checked once, none fetched again, no reload
        int mark = serverOut.size();
        resetProcess();
        launch();
        followNextStarted();
        // checkSystemStatus in the log shows the second start reached the server; idling the main
        // looper then runs any reload that was posted, before checking none was.
        waitFor(() -> server(mark).contains("checkSystemStatus"), 15_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("reloaded again", next(StartUpActivity.class.getName()));
        // A split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // requests: six images give six GETs, each checked once and none fetched twice.
        assertEquals(IMAGES.length, server(mark).split("GET /conf-images/", -1).length - 1);
    }

    @Test
    public void laterImageCheckReloadsTheKioskItIsGiven() throws Exception {
        MainActivity kiosk = kioskAfterTheReload();
        Path promotion = serverDir.resolve("conf-images/promotion.bmp");
        FileTime was = Files.getLastModifiedTime(promotion);
        // A modification time a minute ahead makes the served promotion image newer than the local
        // copy, so the check downloads it and reloads.
        Files.setLastModifiedTime(promotion, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        try {
            // Called directly with the kiosk, which must finish while a new StartUpActivity
            // starts.
            LogoUpdater.getInstance(kiosk).downloadLogo();
            waitStarted(StartUpActivity.class);
            assertTrue(kiosk.isFinishing());
        } finally {
            // Restored even when the wait fails, since later tests share the server directory.
            Files.setLastModifiedTime(promotion, was);
        }
    }

    @Test
    public void imageMissingOnServerLeavesKioskWorking() throws Exception {
        Path logo = serverDir.resolve("conf-images/logo_main.png"), away = serverDir.resolve("logo_main.away");
        // Moving the logo out of conf-images leaves the server without logo_main.png for the whole
        // launch.
        Files.move(logo, away);
        try {
            MainActivity kiosk = kioskAfterTheReload();
            // The missing image isn't written locally while the others are, and the kiosk stays
            // open with its background.
            assertFalse(new File(ConfigManager.IMAGE_MAIN_DIR).exists());
            assertTrue(new File(ConfigManager.IMAGE_PROMOTION_DIR).exists());
            assertFalse(kiosk.isFinishing());
            assertTrue(kiosk.findViewById(R.id.topLevelLayout).getBackground() instanceof BitmapDrawable);
        } finally {
            Files.move(away, logo);
        }
    }

    private static void run(String... cmd) throws Exception {
        // Runs a command with stderr merged into stdout; reading all output before waitFor keeps
        // the child from blocking on a full pipe, and the output becomes the assertion message
        // when the exit code isn't 0.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    private static KeyStore.PrivateKeyEntry key() throws Exception {
        // Lazily makes an EC key pair as entry k of a PKCS12 keystore in a temporary directory
        // under serverDir, with the keytool of the running JDK, then loads that entry; later calls
        // return the static copy.
        if (key == null) {
            Path ks = Files.createTempDirectory(serverDir, "key").resolve("k.p12");
            run(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k", "-keyalg", "EC", "-dname", "CN=test");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, "secret".toCharArray());
            }
            key = (KeyStore.PrivateKeyEntry) store.getEntry("k", new KeyStore.PasswordProtection("secret".toCharArray()));
        }
        return key;
    }

    /**
     * Serves revision 2 and an APK that aapt builds from a tiny manifest, signed with the test key
     * (the installed app's) when asked. Robolectric's PackageManager reads an archive's manifest but
     * not its signature (the framework's verifier needs native zip and mmap), so it is given the
     * signer that the JDK finds in the archive, for the app's two APK paths. Each APK gets its own
     * path: Robolectric keeps a parsed archive by its path.
     */
    private void serveApk(String pkg, int versionCode, boolean signed) throws Exception {
        // A new temporary directory per call gives each built APK its own path, as the Javadoc
        // above requires.
        Path dir = Files.createTempDirectory(serverDir, "apk"), manifest = dir.resolve("AndroidManifest.xml"), plain = dir.resolve("u.apk");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        // aapt compiles the manifest into a minimal unsigned package against the framework
        // resources at that system path.
        run("aapt", "package", "-f", "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", plain.toString());
        Path built = signed ? dir.resolve("s.apk") : plain;
        if (signed) {
            try (ZipFile in = new ZipFile(plain.toFile()); OutputStream out = Files.newOutputStream(built)) {
                // JarSigner writes a copy of plain to built with signature entries made from the
                // shared test key.
                new JarSigner.Builder(key()).build().sign(in, out);
            }
        }
        Files.copy(built, serverDir.resolve("apk" + APK), StandardCopyOption.REPLACE_EXISTING);
        PackageManager pm = app.getPackageManager();
        // The installed package is given the test certificate, so only an archive signed with that
        // key counts as the same signer.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(key().getCertificate().getEncoded())};
        PackageInfo info = pm.getPackageArchiveInfo(built.toString(), 0);
        try (JarFile jar = new JarFile(built.toFile())) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // The entry's stream must be read to its end: JarFile verifies an entry and fills its
            // code signers only after that, and getCodeSigners returns null before.
            jar.getInputStream(entry).readAllBytes();
            CodeSigner[] signers = entry.getCodeSigners();
            // An unsigned archive has no code signers, so info.signatures stays null and the app
            // sees no signer.
            info.signatures = signers == null ? null : new Signature[]{new Signature(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
        }
        // Registered for both the download path and the APK path, since the app may parse the
        // archive at either.
        shadowOf(pm).setPackageArchiveInfo(ConfigManager.LOCAL_DOWNLOAD_DIR + APK, info);
        shadowOf(pm).setPackageArchiveInfo(ConfigManager.LOCAL_APK_DIR + APK, info);
        // The served revision now announces versionCode 2; the tests vary the archive's own
        // versionCode, package and signing.
        Files.writeString(serverDir.resolve("apk/revision.txt"), "{\"versionCode\":2,\"versionName\":\"2.0\"}");
    }

    @Test
    public void newerSignedApkGoesToInstaller() throws Exception {
        serveApk(app.getPackageName(), 2, true);
        launch();
        followNextStarted();
        Intent[] install = new Intent[1];
        // The update is handed over as an ACTION_VIEW intent with the APK's file URI and the
        // package-archive MIME type.
        waitFor(() -> (install[0] = next(Intent.ACTION_VIEW)) != null, 15_000);
        File apk = new File(ConfigManager.LOCAL_APK_DIR + APK);
        assertEquals("file://" + apk.getPath(), install[0].getDataString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The copy in LOCAL_APK_DIR must equal the served archive.
        assertArrayEquals(Files.readAllBytes(serverDir.resolve("apk" + APK)), Files.readAllBytes(apk.toPath()));
    }

    private void assertRejected(Runnable check) {
        String same = app.getString(R.string.same_apk_version_detected);
        // Counting toasts before running check keeps an earlier toast with the same text from
        // ending the wait.
        int toasts = ShadowToast.shownToastCount();
        check.run();
        waitFor(() -> ShadowToast.shownToastCount() > toasts && same.equals(ShadowToast.getTextOfLatestToast()), 15_000);
        // After a rejection neither the downloaded nor the moved APK may remain, and no install
        // intent may have started.
        assertFalse(new File(ConfigManager.LOCAL_DOWNLOAD_DIR + APK).exists());
        assertFalse(new File(ConfigManager.LOCAL_APK_DIR + APK).exists());
        assertNull(next(Intent.ACTION_VIEW));
    }

    @Test
    public void apkNotNewerOrNotOursIsSaidSoAndRemoved() throws Exception {
        // versionCode 1 is not newer, so the first start's own check rejects it.
        serveApk(app.getPackageName(), 1, true);
        Activity[] kiosk = new Activity[1];
        assertRejected(() -> {
            launch();
            kiosk[0] = followNextStarted();
        });
        // Settings open the admin screen, which takes master_password digit by digit on buttons
        // whose id is b followed by the digit.
        shadowOf(kiosk[0]).clickMenuItem(R.id.action_settings);
        Activity admin = start(next(AdminConfigPreferenceActivity.class.getName()));
        for (char digit : ConfigManager.master_password.toCharArray()) {
            admin.findViewById(admin.getResources().getIdentifier("b" + digit, "id", app.getPackageName())).performClick();
        }
        admin.findViewById(R.id.bsubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Newer version but unsigned, so its null signatures can't match the installed
        // certificate.
        serveApk(app.getPackageName(), 2, false);
        assertRejected(() -> admin.findViewById(R.id.check_app_version_button).performClick());
        // Signed and newer, but with another package name.
        serveApk("com.example.other", 2, true);
        assertRejected(() -> admin.findViewById(R.id.check_app_version_button).performClick());
    }

    @Test
    public void errorsAreAppendedToDayLogAndUploaded() throws Exception {
        Path config = serverDir.resolve("goqueue.json"), away = serverDir.resolve("goqueue.away");
        File log = new File(ConfigManager.LOCAL_LOGS_DIR, "client_" + day + ".txt");
        // Without goqueue.json the start fails, the error goes into the day's client log, and the
        // upload appears in the server log as "log <name>:".
        Files.move(config, away);
        try {
            Activity splash = launch();
            waitFor(() -> server(0).contains("log " + log.getName() + ":"), 15_000);
            int mark = serverOut.size();
            // Retrying fails again, so the day's log must gain one more error entry.
            splash.findViewById(R.id.retryButton).performClick();
            String[] lines = new String[1];
            waitFor(() -> {
                try {
                    List<String> all = Files.readAllLines(log.toPath());
                    // Takes the file's last two lines, or a dash while fewer exist; the wait ends
                    // only once output after mark contains both, so the second upload carries the
                    // appended entry.
                    lines[0] = all.size() < 2 ? "-" : all.get(all.size() - 2) + "\n" + all.get(all.size() - 1) + "\n";
                } catch (Exception e) {
                    return false;
                }
                return server(mark).contains("log " + log.getName() + ":\n") && server(mark).contains(lines[0]);
            }, 15_000);
            // Each of the two lines is a time, a colon, two tabs and a message containing
            // Exception, so the first error was kept and the second appended.
            assertTrue(lines[0], lines[0].matches("(\\d\\d:\\d\\d:\\d\\d:\t\t.*Exception.*\n){2}"));
        } finally {
            Files.move(away, config);
        }
    }

    private static int number(File f) {
        // Takes the run of digits before .csv: goQueueClient_<day>_3.csv gives 3.
        return Integer.parseInt(f.getName().replaceAll(".*_(\\d+)\\.csv", "$1"));
    }

    private File lastCsv(File dir) {
        File[] files = dir.listFiles((d, name) -> name.matches("goQueueClient_" + day + "_\\d+\\.csv"));
        // Picks the highest-numbered CSV of today by its number, not by name, so _10 comes after
        // _9; null when the directory is missing or holds none.
        return files == null || files.length == 0 ? null : Arrays.stream(files).max(Comparator.comparingInt(DownloadsTest::number)).get();
    }

    private static String read(File f) {
        // Any read error gives an empty string, so a polling condition turns false instead of
        // throwing.
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean hasRow(String text, String level, String file, String message) {
        // A row is 13-digit epoch millis, a dotted date and time with milliseconds, the level, a
        // [name:line] caller, the given [file:line], a [class] name and the message; MULTILINE
        // lets ^ and $ match at each row.
        return Pattern.compile("^\\d{13},\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}," + level + ",\\[[^,\n]+:\\d+\\],\\["
                + file + ":\\d+\\],\\[[\\w.$]+\\]," + message + "$", Pattern.MULTILINE).matcher(text).find();
    }

    @Test
    public void diskLogWritesCsvRowsPerDayAndRollsAtOneMiB() throws Exception {
        File dir = new File(ConfigManager.LOCAL_LOGS_DIR, day);
        // No launch() here: the launch row is written by the application's own start.
        waitFor(() -> lastCsv(dir) != null && read(lastCsv(dir)).contains(",App has launched"), 5_000);
        File full = lastCsv(dir);
        assertTrue(hasRow(read(full), "VERBOSE", "GoQueueApplication\\.kt", "App has launched"));
        try (RandomAccessFile f = new RandomAccessFile(full, "rw")) {
            // Padding the current file to exactly 1 MiB (1 << 20 = 1,048,576 bytes) makes the next
            // row go to a new file.
            f.setLength(1 << 20);
        }
        MqttClient mqtt = new MqttClient("tcp://127.0.0.1:" + brokerPort, MqttClient.generateClientId(), new MemoryPersistence());
        mqtt.connect();
        try {
            // A retained non-JSON message on wo/gq/all reaches the app when it connects on launch
            // and is logged as an ERROR row.
            mqtt.publish("wo/gq/all", "not json".getBytes(StandardCharsets.UTF_8), 1, true);
            launch();
            waitFor(() -> number(lastCsv(dir)) > number(full) && read(lastCsv(dir)).contains("not json"), 15_000);
        } finally {
            // An empty retained payload clears the retained message so other tests don't receive
            // it.
            mqtt.publish("wo/gq/all", new byte[0], 1, true);
            mqtt.disconnect();
            mqtt.close();
        }
        // The roll goes to exactly the next number, and the full file keeps its padded size with
        // nothing added.
        assertEquals(number(full) + 1, number(lastCsv(dir)));
        assertEquals(1 << 20, full.length());
        assertTrue(hasRow(read(lastCsv(dir)), "ERROR", "MQTTManager\\.kt", "Incoming invalid JSON: not json : org\\.json\\.JSONException[^\n]*<br>[^\n]*"));
    }
}
