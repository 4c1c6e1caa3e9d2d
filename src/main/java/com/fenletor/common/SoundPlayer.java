/*
 * Announces a number aloud through a single shared TextToSpeech engine: a chime, then for each
 * sound entry in the global config a short pause and the number spoken in that entry's locale and
 * rate, then a closing pause. init must run before playSound, because playSound uses the engine
 * without a null check; after destroy, init has to be called again. Registered listeners hear when
 * the first queued utterance starts and when the last one finishes, matched by utterance-id
 * prefixes. The private helpers pick the Bundle-based API on Lollipop and newer, and the
 * HashMap-parameter API otherwise.
 */
package com.fenletor.common;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SoundPlayer {
    private static final String TAG = "SoundPlayer";
    /**
     * Volatile is needed for the double-checked locking in getInstance, so no thread can see a
     * reference to a half-built instance.
     */
    private volatile static SoundPlayer instance;

    private TextToSpeech textToSpeech;

    /**
     * Set on every playSound call; the progress callbacks match only the prefixes, so these two
     * fields are used just for logging.
     */
    private String firstUtteranceId;
    private String lastUtteranceId;

    /**
     * When true, a new announcement flushes the queue and cuts off one still playing; when false,
     * it is appended behind it.
     */
    private boolean queueInterruptable = false;
    /**
     * Each playSound call increments this twice so every utterance id is distinct, e.g. the first
     * call with "12" yields startNumber12_0 and endNumber12_1, and the next yields _2 and _3.
     */
    private int count = 0;
    private List<SoundProgressListener> listener = new ArrayList<>();

    public static SoundPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Creating the engine only when none exists makes repeated calls no-ops. The engine starts
     * asynchronously, so the earcons and locales are registered in onInit only after a successful
     * start; playSound later sets the locale again for each sound entry.
     */
    public synchronized void init(final Context context) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.addEarcon("[dd]", "com.fenletor.goqueuereceipt", R.raw.sdd);
                        textToSpeech.addEarcon("[new]", "com.fenletor.goqueuereceipt", R.raw.snew);
                        textToSpeech.setLanguage(new Locale("en", "US"));
                        textToSpeech.setLanguage(new Locale("zh", "CN"));
                        textToSpeech.setLanguage(new Locale("yue", "HK"));

                        Toast.makeText(context, "Sound initialization success", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Stopping before shutdown drops any queued utterances. Clearing the field lets a later init
     * build a fresh engine, and replacing the list removes every registered listener.
     */
    public synchronized void destroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        this.listener = new ArrayList<>();
    }

    public boolean getQueueInterruptable() {
        return queueInterruptable;
    }

    public SoundPlayer setQueueInterruptable(boolean interruptable) {
        this.queueInterruptable = interruptable;
        // Returns the singleton so calls can be chained.
        return instance;
    }

    public List<SoundProgressListener> getListener() {
        if (listener == null) {
            listener = new ArrayList<>();
        }
        return listener;
    }

    /**
     * Appends rather than replaces; registering the same listener twice makes it fire twice.
     */
    public SoundPlayer setListener(SoundProgressListener listener) {
        this.listener.add(listener);
        return instance;
    }

    public void playSound(final String soundNumber) {
        // Installed again on every call, replacing the engine's previous progress listener.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.i(TAG, "utteranceId: " + utteranceId);
                Log.i(TAG, "firstUtteranceId: " + firstUtteranceId);
                Log.i(TAG, "lastUtteranceId: " + lastUtteranceId);
                // Matching the prefix instead of firstUtteranceId means an earlier announcement
                // still in the queue also triggers the listeners.
                if (utteranceId != null && utteranceId.startsWith("startNumber")) {
                    //the first one
                    Log.i(TAG, "SoundProgressListener start()");
                    for (SoundProgressListener listener : getListener()) {
                        listener.onStart();
                    }
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId != null && utteranceId.startsWith("endNumber")) {
                    //the last one
                    Log.i(TAG, "SoundProgressListener end()");
                    for (SoundProgressListener listener : getListener()) {
                        listener.onDone();
                    }
                }
            }

            @SuppressWarnings("EmptyMethod")
            @Override
            public void onError(String utteranceId) {

            }
        });

        firstUtteranceId = "startNumber" + soundNumber + "_" + (count++);
        lastUtteranceId = "endNumber" + soundNumber + "_" + (count++);
        // The chime carries the first id, so onStart fires as it begins.
        playEarcon("[dd]", queueInterruptable ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, firstUtteranceId);
        // If the configured sound list is empty, only the chime and the closing pause play.
        for (int i=0; i<WebserviceState.getInstance().getGlobalAppsConfigResponse().getSoundList().size(); i++) {
            Sound sound = WebserviceState.getInstance().getGlobalAppsConfigResponse().getSoundList().get(i);
            textToSpeech.setLanguage(new Locale(sound.getCode(), sound.getLocation()));
            textToSpeech.setSpeechRate(sound.getRate());
            playSilentUtterance(100, TextToSpeech.QUEUE_ADD, null);
            // A null utterance id means these spoken items never reach the progress callbacks.
            speak(soundNumber, TextToSpeech.QUEUE_ADD, null, null);
        }
        // The closing pause carries the last id, so onDone fires only after every spoken entry has
        // finished.
        playSilentUtterance(100, TextToSpeech.QUEUE_ADD, lastUtteranceId);
    }

    @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
    private int playEarcon(String earcon, int queueMode, Bundle params, String utteranceId) {
        // Before Lollipop the utterance id travels in a HashMap under KEY_PARAM_UTTERANCE_ID, and
        // the Bundle params are not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textToSpeech.playEarcon(earcon, queueMode, params, utteranceId); //error=-1 success=0
        } else {
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            return textToSpeech.playEarcon(earcon, queueMode, myHashAlarm); //error=-1 success=0
        }
    }

    @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
    private int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textToSpeech.playSilentUtterance(durationInMs, queueMode, utteranceId); //error=-1 success=0
        } else {
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            return textToSpeech.playSilence(durationInMs, queueMode, myHashAlarm); //error=-1 success=0
        }
    }

    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    private int speak(String text, int queueMode, Bundle params, String utteranceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return textToSpeech.speak(text, queueMode, params, utteranceId); //error=-1 success=0
        } else {
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            return textToSpeech.speak(text, queueMode, myHashAlarm); //error=-1 success=0
        }
    }

    public interface SoundProgressListener {
        void onStart();

        void onDone();
    }
}
