/*
 * Exercises the app's MQTT handling end to end: a separate Paho client on the test broker
 * publishes JSON actions to the kiosk's topics and records every message under wo/gq. Each test
 * then checks the kiosk's overlay, its speech engine, the activities it starts or the power
 * manager. Setup also captures lines printed to standard output into serverLog, so request lines
 * such as action=checkSystemStatus can be matched. It also keeps the served goqueue.json text so
 * teardown can write it back after tests that edit it. Every test first goes through kiosk(),
 * which launches the app and waits until its subscription answers, before publishing what it
 * checks.
 */
package com.fenletor.common.mqtt;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.TextView;

import com.fenletor.AppTestBase;
import com.fenletor.common.SoundPlayer;
import com.fenletor.goqueuereceipt.AdminConfigPreferenceActivity;
import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MQTTManagerTest extends AppTestBase {
    /**
     * Broadcast topic that the status, sound and bad-message tests publish to; CLIENT carries the
     * openConfig request.
     */
    private static final String ALL = "wo/gq/all";
    private static final String CLIENT = "wo/gq/client";

    private MqttClient peer;
    /**
     * Each message on wo/gq/# as "topic payload", added from the Paho callback thread while test
     * code reads it, hence the copy-on-write list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<String> serverLog = new CopyOnWriteArrayList<>();
    /**
     * The real stream, kept so the capturing wrapper can write through to it and teardown can put
     * it back.
     */
    private final PrintStream stdout = System.out;
    /**
     * The goqueue.json text as served before the test; serveConfig writes edited copies of it and
     * teardown writes it back unchanged.
     */
    private String config;

    @Before
    public void connectPeer() throws Exception {
        Path file = serverDir.resolve("goqueue.json");
        config = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Only println(String) is recorded; other print calls go straight through without reaching
        // serverLog.
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String line) {
                serverLog.add(line);
                super.println(line);
            }
        });
        // A generated client id keeps this peer from taking over the app's own session on the
        // broker.
        peer = new MqttClient("tcp://127.0.0.1:" + brokerPort, MqttClient.generateClientId(), new MemoryPersistence());
        peer.connect();
        // The wildcard also catches messages the kiosk publishes itself, such as the
        // playSoundStart and playSoundEnd reports the speech test looks for.
        peer.subscribe("wo/gq/#", (topic, message) -> seen.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    @After
    public void disconnectPeer() throws Exception {
        // Put back first, so a failing file write or disconnect below still leaves standard output
        // restored.
        System.setOut(stdout);
        Files.write(serverDir.resolve("goqueue.json"), config.getBytes(StandardCharsets.UTF_8));
        try {
            // Quiesce time 0 and a 1000 ms disconnect timeout; the finally still closes the client
            // if the disconnect throws.
            peer.disconnectForcibly(0, 1000);
        } finally {
            peer.close();
        }
    }

    private void publish(String topic, String json) throws Exception {
        // QoS 1 without retain, so nothing stays on the broker for later subscribers or later
        // tests.
        peer.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /**
     * Builds an updateSystemStatus payload; status(1, 0, 1) gives break 1, sufficient 0, service 1
     * and printer 0.
     */
    private static String status(int brk, int sufficient, int service) {
        return "{\"action\":\"updateSystemStatus\",\"systemStatus\":{\"break\":" + brk + ",\"sufficient\":" + sufficient
                + ",\"service\":" + service + ",\"printer\":0}}";
    }

    /**
     * A plain text replace: if the from text is not in the config, the file is written back
     * unchanged and nothing fails.
     */
    private void serveConfig(String from, String to) throws Exception {
        Files.write(serverDir.resolve("goqueue.json"), config.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The kiosk from the launcher, once the app's link is up and its topics take messages. */
    private MainActivity kiosk() throws Exception {
        launch();
        MainActivity kiosk = (MainActivity) followNextStarted();
        linkUp(kiosk);
        return kiosk;
    }

    /**
     * Waits for the start-up overlay to go, then sends break statuses until one shows the overlay,
     * and clears it so the test starts with the keypad enabled.
     */
    private void linkUp(MainActivity kiosk) throws Exception {
        View overlay = kiosk.findViewById(R.id.overheadLayout);
        waitFor(() -> overlay.getVisibility() == View.GONE, 15_000);
        // the subscription may still be on its way when the link is up: repeat a status until it shows
        for (int i = 0; overlay.getVisibility() != View.VISIBLE; i++) {
            // 50 rounds of about 200 ms each give the subscription roughly ten seconds to become
            // active.
            assertTrue("no message arrives", i < 50);
            publish(ALL, status(1, 0, 1));
            // Each round waits at most about 200 ms, so a status sent before the subscription was
            // active is followed by another instead of a long wait.
            long until = System.currentTimeMillis() + 200;
            waitFor(() -> overlay.getVisibility() == View.VISIBLE || System.currentTimeMillis() > until, 1000);
        }
        publish(ALL, status(0, 0, 1));
        waitFor(() -> overlay.getVisibility() == View.GONE, 5000);
    }

    /**
     * Waits up to 15 s for the overlay to show both given texts, then checks that the overlay has
     * disabled the keypad.
     */
    private static void waitForOverlay(MainActivity kiosk, String zh, String en) {
        TextView chi = kiosk.findViewById(R.id.overheadMessageChi);
        TextView eng = kiosk.findViewById(R.id.overheadMessageEng);
        View overlay = kiosk.findViewById(R.id.overheadLayout);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE && zh.contentEquals(chi.getText()) && en.contentEquals(eng.getText()), 15_000);
        assertFalse(kiosk.findViewById(R.id.b1).isEnabled());
    }

    private boolean adminScreenStarted() {
        // Drains the queue of started activities, so a second call no longer sees an intent the
        // first one consumed.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(AdminConfigPreferenceActivity.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void systemStatusShowsOverlayInPriorityOrder() throws Exception {
        MainActivity kiosk = kiosk();
        publish(ALL, status(1, 1, 0));
        waitForOverlay(kiosk, "暫停取籌", "Ticketing is paused");
        publish(ALL, status(1, 1, 1));
        waitForOverlay(kiosk, "現有充足座位", "Tables available now");
        publish(ALL, status(1, 0, 1));
        waitForOverlay(kiosk, "休息時間", "Break time");
        publish(ALL, status(0, 0, 1));
        waitFor(() -> kiosk.findViewById(R.id.overheadLayout).getVisibility() == View.GONE, 5000);
        assertTrue(kiosk.findViewById(R.id.b1).isEnabled());
    }

    @Test
    public void lostBrokerShowsConnectionProblemUntilBackThenFetchesStatus() throws Exception {
        MainActivity kiosk = kiosk();
        publish(ALL, status(1, 0, 1));
        waitForOverlay(kiosk, "休息時間", "Break time");
        try {
            setBrokerRunning(false);
            waitForOverlay(kiosk, kiosk.getString(R.string.message_connection_problem_zh),
                    kiosk.getString(R.string.message_connection_problem_en));
            // Cleared while the broker is down, so the checkSystemStatus line awaited below can
            // only come from the reconnection.
            serverLog.clear();
        } finally {
            // Restarted in finally so a failed wait does not leave the broker stopped for later
            // tests.
            setBrokerRunning(true);
        }
        waitForOverlay(kiosk, "休息時間", "Break time");
        waitFor(() -> serverLog.stream().anyMatch(l -> l.contains("action=checkSystemStatus")), 5000);
    }

    @Test
    public void playSoundSpeaksTheNumberInEachLocaleBetweenStartAndEnd() throws Exception {
        kiosk();
        TextToSpeech tts = ReflectionHelpers.getField(SoundPlayer.getInstance(), "textToSpeech");
        ShadowTextToSpeech engine = shadowOf(tts);
        int before = engine.getSpokenTextList().size();
        publish(ALL, "{\"action\":\"playSound\"}");
        publish(ALL, "{\"action\":\"playSound\",\"fullTicketNo\":\"B012\"}");
        waitFor(() -> engine.getSpokenTextList().size() > before, 5000);
        // Exactly two new entries: the playSound message without fullTicketNo adds nothing, and
        // the other speaks B012 twice, ending in the en-US locale.
        assertEquals(Arrays.asList("B012", "B012"), engine.getSpokenTextList().subList(before, engine.getSpokenTextList().size()));
        assertEquals(new Locale("en", "US"), engine.getCurrentLanguage());
        // Robolectric plays no earcon or silence, where SoundPlayer puts its ids: report them as the engine does
        UtteranceProgressListener progress = engine.getUtteranceProgressListener();
        progress.onStart(ReflectionHelpers.getField(SoundPlayer.getInstance(), "firstUtteranceId"));
        progress.onDone(ReflectionHelpers.getField(SoundPlayer.getInstance(), "lastUtteranceId"));
        // The trailing space is the separator before an empty payload, so both reports are
        // expected with no body.
        waitFor(() -> seen.contains("wo/gq/playSoundStart/ ") && seen.contains("wo/gq/playSoundEnd/ "), 5000);
        // Start has to arrive before end on the broker.
        assertTrue(seen.indexOf("wo/gq/playSoundStart/ ") < seen.indexOf("wo/gq/playSoundEnd/ "));
    }

    @Test
    public void openConfigOpensTheAdminScreen() throws Exception {
        kiosk();
        publish(CLIENT, "{\"action\":\"openConfig\"}");
        waitFor(this::adminScreenStarted, 5000);
    }

    @Test
    public void rebootOnTheDeviceTopicAsksPowerManager() throws Exception {
        // Committed before the kiosk starts; the topic published to below is wo/gq/ plus this name
        // plus a slash.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_device_name", "kiosk-7").commit();
        MainActivity kiosk = kiosk();
        // the link keeps the name it started with: start it again, as a new process would
        MQTTManager.getShared().endService();
        MQTTManager.getShared().startService();
        // The restarted link has to be confirmed again before the reboot message can be relied on
        // to arrive.
        linkUp(kiosk);
        publish("wo/gq/kiosk-7/", "{\"action\":\"reboot\"}");
        ShadowPowerManager power = shadowOf(app.getSystemService(android.os.PowerManager.class));
        waitFor(() -> power.getTimesRebooted() == 1, 5000);
        // The reboot is expected to pass no reason.
        assertNull(power.getRebootReasons().get(0));
    }

    @Test
    public void ignoresEmptyUnknownAndOtherAgentsMessages() throws Exception {
        // With soundFrom changed from its served value, the playSound message in the list below is
        // expected to produce no speech.
        serveConfig("\"soundFrom\": \"c\"", "\"soundFrom\": \"k\"");
        MainActivity kiosk = kiosk();
        ShadowTextToSpeech engine = shadowOf((TextToSpeech) ReflectionHelpers.getField(SoundPlayer.getInstance(), "textToSpeech"));
        int spoken = engine.getSpokenTextList().size();
        // Covers an empty payload, text that is not JSON, an object without action, an empty
        // action, an unhandled action, a status without systemStatus and a playSound.
        for (String message : new String[]{"", "not json", "{}", "{\"action\":\"\"}", "{\"action\":\"updateApp\"}",
                "{\"action\":\"updateSystemStatus\"}", "{\"action\":\"playSound\",\"fullTicketNo\":\"A001\"}"}) {
            publish(ALL, message);
        }
        // Sent last on the same topic with the same QoS, so once its overlay shows, the messages
        // published before it have been delivered and the checks below are not racing them.
        publish(ALL, status(1, 0, 1));
        waitForOverlay(kiosk, "休息時間", "Break time");
        assertEquals(spoken, engine.getSpokenTextList().size());
        assertFalse(adminScreenStarted());
        assertEquals(0, shadowOf(app.getSystemService(android.os.PowerManager.class)).getTimesRebooted());
    }
}
