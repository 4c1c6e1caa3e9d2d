package com.fenletor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Stand-in for the device's text-to-speech engine, which Robolectric does not run. Its
 * ShadowTextToSpeech never reports the engine's start-up and reports utterance progress for speak()
 * only; here the engine reports itself ready, and earcons and silences are played too: each reports
 * onStart and then onDone for its utterance id on the main looper.
 */
@Implements(TextToSpeech.class)
public class ShadowTtsEngine extends ShadowTextToSpeech {

    @Implementation
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int playEarcon(String earcon, int queueMode, Bundle params, String utteranceId) {
        return play(utteranceId);
    }

    @Implementation
    protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
        return play(utteranceId);
    }

    private int play(String utteranceId) {
        if (utteranceId != null) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                UtteranceProgressListener listener = getUtteranceProgressListener();
                if (listener != null) listener.onStart(utteranceId);
                main.post(() -> {
                    UtteranceProgressListener l = getUtteranceProgressListener();
                    if (l != null) l.onDone(utteranceId);
                });
            });
        }
        return TextToSpeech.SUCCESS;
    }
}
