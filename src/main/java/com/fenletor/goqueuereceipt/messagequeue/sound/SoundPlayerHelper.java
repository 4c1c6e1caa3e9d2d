/*
 * Turns queue tokens and letter-plus-number messages into spoken announcements. It maps each
 * character or number part onto the name of a raw sound resource and plays those resources one
 * after another. Every play method ends in playSound, which builds a fresh SoundtrackPlayer3 and
 * blocks the calling thread until that clip finishes or fails, so successive clips play strictly
 * in order and never overlap. The builders keep no state between calls; the only shared state is
 * the singleton and the static lookup tables. The two volume methods set five audio streams either
 * to their maximum or to a configured fraction.
 */
package com.fenletor.goqueuereceipt.messagequeue.sound;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.IOException;

public class SoundPlayerHelper {
    static String TAG = "SoundPlayerHelper :: ";

    /**
     * Created lazily by getInstance, so one helper serves every caller.
     */
    private static SoundPlayerHelper instance;

    /**
     * Indexed by a digit's value, so '7' - 48 = 7 picks "s7"; index 10 holds the clip used for the
     * word ten.
     */
    static String[] SOUND_FILE_1_10 = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10"};
    /**
     * Indexed by an uppercase letter minus 65 ('A' is 65), so 'C' gives index 2 "sc" and 'X' gives
     * index 23 "sx"; letters G through W have blank entries, and any character below 'A' or above
     * 'Z' falls outside the array.
     */
    static String[] SOUND_FILE_A_F  = {"sa", "sb", "sc", "sd", "se", "sf",   "",   "",   "",   "",   "",   "",
            "",   "",   "",   "",   "",   "",   "",   "",
            "",   "",   "",  "sx",  "sy", "sz"};

    /**
     * Tens words indexed by the tens digit minus one: '4' - 48 - 1 = 3 selects "e40".
     */
    static String[] EN_SOUND_FILE_10_90  = {"e10", "e20", "e30", "e40", "e50", "e60", "e70", "e80", "e90"};
    /**
     * Indexed directly by a value from 0 to 20, covering the numbers that are read as a single
     * word.
     */
    static String[] EN_SOUND_FILE_0_20  = {"e0", "e1", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "e10",
                                                "e11", "e12", "e13", "e14", "e15", "e16", "e17", "e18", "e19", "e20"};

    /**
     * Same digit-indexed layout as SOUND_FILE_1_10 but with the "c" clips; only playSoundStringCN
     * reads it.
     */
    static String[] CN_SOUND_FILE_1_10 = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10"};

    /**
     * The context argument is neither stored nor used; synchronized so that two threads cannot
     * each create an instance.
     */
    public static synchronized SoundPlayerHelper getInstance(MainActivity context) {
        if (null == instance) {
            instance = new SoundPlayerHelper();
        }
        return instance;
    }

    /**
     * Sets the music, system, alarm, notification and DTMF streams each to its own maximum; flag 0
     * changes the volume without showing the volume UI or playing a feedback sound.
     */
    public void setSoundToMaximum(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                                        0);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                                        audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
                                        0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                                        audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                                        0);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                0);
        audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF),
                0);
    }

    /**
     * Scales every stream by the same fraction, the configured volume over
     * ConfigManager.max_sound_volume, and truncates to int: a setting of 7 against a maximum of
     * 10, on a stream whose maximum is 15, gives 15 * 0.7 = 10.5, which becomes 10.
     */
    public void setSoundFromConfigSetting(Context context) {
        float vol = ConfigManager.getInstance(context).getSoundVolume();
        float maxSoundVol = ConfigManager.max_sound_volume;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volPero = vol/maxSoundVol;
        // Used only in the log line; each setStreamVolume call below recomputes the same product
        // for its own stream.
        int soundVol = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volPero);

        Log.d(TAG, "sound vol = " + soundVol);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volPero),
                0);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * volPero),
                0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volPero) ,
                0);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * volPero),
                0);
        audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
                (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF) * volPero),
                0);
    }

    /**
     * Plays "sdd" once, then repeats the announcement of msg numTimesToCall times, taking the
     * first character as the letter and the rest as the digits. Each repetition plays the s-clip
     * reading and then the English reading: "B7" gives sb, s7, a pause, sb, e7, a pause. A count
     * of 0 plays only "sdd". Any exception, such as a non-digit in the number part, stops the
     * remaining repetitions and is logged.
     */
    public void playSoundString(MainActivity mainActivity, int numTimesToCall, String msg) {
        try {
            playSound(mainActivity, "sdd");
            for (int i = 0; i < numTimesToCall; i++) {
                playSoundString(mainActivity, msg.substring(0, 1), msg.substring(1));
                playSoundStringEN(mainActivity, msg.substring(0, 1), msg.substring(1));
            }
        } catch (Exception rnfe) {
            Log.d(TAG, "Missing sound file");
        }
    }

    /**
     * Plays one token in the form SoundProducer queues: "sdd", "c" plus a letter, a digit or "10",
     * or "e" plus a letter or a number. "c" tokens are voiced with the s clips, not the CN table.
     * A token with any other first character plays nothing, and exceptions are logged and
     * swallowed so that one bad token does not reach the caller.
     */
    public void playSoundString(MainActivity mainActivity, String msg){
        try {
            if ("sdd".equals(msg)){
                playSound(mainActivity, "sdd");
            } else if (msg.startsWith("c")){
                // charAt(1) needs a token of at least two characters; a letter is looked up by its
                // offset from 'A'.
                if (!Character.isDigit(msg.charAt(1))) {
                    playSound(mainActivity, SOUND_FILE_A_F[msg.charAt(1)-65]);
                } else {
                    // "c10" is matched before the digit lookup because indexing by its first digit
                    // alone would play "s1".
                    if (msg.equals("c10")){
                        playSound(mainActivity, "s10");
                    } else {
                        playSound(mainActivity, SOUND_FILE_1_10[msg.charAt(1) - 48]);
                    }
                }
            } else if (msg.startsWith("e")){
                if (!Character.isDigit(msg.charAt(1))) {
                    playSound(mainActivity, SOUND_FILE_A_F[msg.charAt(1) - 65]);
                } else {

                   // Parses everything after "e", so "e15" gives 15 and "e07" gives 7.
                   int numberInt = Integer.parseInt(msg.substring(1));
                    if (numberInt <= 20){
                        playSound(mainActivity, EN_SOUND_FILE_0_20[numberInt]);
                    } else {
                        // Above 20 only the tens digit is used: "e30" has '3', which gives index 2
                        // and clip "e30"; SoundProducer queues the unit as a separate token.
                        playSound(mainActivity, EN_SOUND_FILE_10_90[msg.charAt(1) - 48 - 1]);
                    }
                }
            }
        } catch (Exception rnfe) {
            Log.d(TAG, "Missing sound file");
        }
    }

    /**
     * Announces the prefix letter and then msg in English, followed by a pause of about 500 ms. Up
     * to 20 the number is one clip; two digits above 20 give the tens word plus the unit when it
     * is nonzero ("47" gives e40, e7; "60" gives e60); three or more digits are read one digit at
     * a time from the 0-20 table ("105" gives e1, e0, e5). Exceptions propagate to the caller.
     */
    public void playSoundStringEN(MainActivity mainActivity, String prefix, String msg) {
        // Nothing else can reach this local lock, so the wait below is never notified and serves
        // as a fixed gap between announcements.
        final Object lock = new Object();
        playSound(mainActivity, SOUND_FILE_A_F[prefix.charAt(0) - 65]);
        int numberInt = Integer.parseInt(msg);
        if (numberInt <= 20){
            playSound(mainActivity, EN_SOUND_FILE_0_20[numberInt]);
        } else if (numberInt>20){
            if (msg.length()==2){
                playSound(mainActivity, EN_SOUND_FILE_10_90[msg.charAt(0) - 48 - 1]);
                if (msg.charAt(1)-48>0){
                    playSound(mainActivity, EN_SOUND_FILE_0_20[msg.charAt(1) - 48]);
                }
            } else  if (msg.length()>2){
                for (int i = 0; i < msg.length(); i++) {
                    playSound(mainActivity, EN_SOUND_FILE_0_20[msg.charAt(i) - 48]);
                }
            }
        }

        synchronized (lock) {
            try {
                Log.d(TAG, "before soundPlayingLatch.await");
                lock.wait(500);
                Log.d(TAG, "after soundPlayingLatch.await ");
            }catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Same shape as playSoundStringEN but uses the s clips. One digit is one clip. Two digits say
     * the tens digit only when it is above 1, then "s10", then the unit when it is nonzero: "25"
     * gives s2, s10, s5; "13" gives s10, s3; "10" gives s10. Longer numbers are read digit by
     * digit, and the method ends with the same 500 ms pause.
     */
    public void playSoundString(MainActivity mainActivity, String prefix, String msg) {
        final Object lock = new Object();
        playSound(mainActivity, SOUND_FILE_A_F[prefix.charAt(0) - 65]);
        if (msg.length()==1){
            playSound(mainActivity, SOUND_FILE_1_10[msg.charAt(0) - 48]);
        } else if (msg.length()==2){
            if (msg.charAt(0)-48>1){
                playSound(mainActivity, SOUND_FILE_1_10[msg.charAt(0) - 48]);
            }
            playSound(mainActivity, "s10");
            if (msg.charAt(1)-48>0){
                playSound(mainActivity, SOUND_FILE_1_10[msg.charAt(1) - 48]);
            }
        } else  if (msg.length()>2){
            for (int i = 0; i < msg.length(); i++) {
                playSound(mainActivity, SOUND_FILE_1_10[msg.charAt(i) - 48]);
            }
        }

        synchronized (lock) {
            try {
                Log.d(TAG, "before soundPlayingLatch.await");
                lock.wait(500);
                Log.d(TAG, "after soundPlayingLatch.await ");
            }catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Mirrors the three-argument playSoundString but uses CN_SOUND_FILE_1_10 and "c10" for the
     * word ten, so "25" gives c2, c10, c5; the letter still comes from SOUND_FILE_A_F.
     */
    public void playSoundStringCN(MainActivity mainActivity, String prefix, String msg) {
        final Object lock = new Object();
        playSound(mainActivity, SOUND_FILE_A_F[prefix.charAt(0) - 65]);
        if (msg.length()==1){
            playSound(mainActivity, CN_SOUND_FILE_1_10[msg.charAt(0) - 48]);
        } else if (msg.length()==2){
            if (msg.charAt(0)-48>1){
                playSound(mainActivity, CN_SOUND_FILE_1_10[msg.charAt(0) - 48]);
            }
            playSound(mainActivity, "c10");
            if (msg.charAt(1)-48>0){
                playSound(mainActivity, CN_SOUND_FILE_1_10[msg.charAt(1) - 48]);
            }
        } else  if (msg.length()>2){
            for (int i = 0; i < msg.length(); i++) {
                playSound(mainActivity, CN_SOUND_FILE_1_10[msg.charAt(i) - 48]);
            }
        }

        synchronized (lock) {
            try {
                Log.d(TAG, "before soundPlayingLatch.await");
                lock.wait(500);
                Log.d(TAG, "after soundPlayingLatch.await ");
            }catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Uses a new player for each clip; its playSound returns only after the clip completes or
     * errors, which keeps the clips in sequence.
     */
    public void playSound(MainActivity context, String soundName){
        Log.d(TAG, "playSound : "+soundName);

        SoundtrackPlayer3 st = new SoundtrackPlayer3();
        st.playSound(context,soundName);
    }

    /**
     * Looks the name up in the local tables and plays the SoundPlayHelper ID at the same index, so
     * those ID arrays must run parallel to these name arrays. A match in a later loop overrides an
     * earlier one. A name found in no table, such as an "e" clip, leaves the ID at -1, and IDs of
     * 0 or below are not played.
     */
    public void playSoundV2(MainActivity mainActivity, String soundName){
        Log.d(TAG, "playSound 1 : "+soundName);

        int soundID = -1;
        if (soundName.equals("sdd")){
            soundID = SoundPlayHelper.SOUND_ID_MISC[0];
        }
        for (int i = 0; i < SOUND_FILE_1_10.length; i++){
            if (soundName.equals(SOUND_FILE_1_10[i])){
                soundID = SoundPlayHelper.SOUND_ID_1_10[i];
            }
        }
        for (int i = 0; i < SOUND_FILE_A_F.length; i++){
            if (soundName.equals(SOUND_FILE_A_F[i])){
                soundID = SoundPlayHelper.SOUND_ID_A_F[i];
            }
        }

        if (soundID>0)
        SoundPlayHelper.getInstance(mainActivity).playSound(soundID);

    }

    /**
     * Plays one raw resource and blocks the caller, polling isFinished every 100 ms until a
     * listener sets it. MediaPlayer.create returns an already prepared player, so start follows at
     * once. isFinished is volatile so the write made in a callback is seen by the polling loop.
     * The flag is never reset, so each instance serves a single clip.
     */
    public class SoundtrackPlayer3 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener   {
        MediaPlayer mediaPlayer;
        final Object lock = new Object();
        volatile boolean isFinished = false;

        public void playSound(Activity activity, String soundName){

            Log.d(TAG, "playSound : "+soundName);
            // getIdentifier returns 0 for an unknown name, and MediaPlayer.create returns null
            // when it cannot build a player; the start call then throws, and a catch in a
            // playSoundString caller logs it.
            mediaPlayer = MediaPlayer.create(activity, activity.getResources().getIdentifier(soundName, "raw", activity.getPackageName()));
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);


            // No code notifies lock, so each wait times out after 100 ms and the flag is checked
            // again.
            while (!isFinished)
            synchronized (lock) {
                try {
                    Log.d(TAG, "before soundPlayingLatch.await");
                    lock.wait(100);
                    Log.d(TAG, "after soundPlayingLatch.await ");
                }catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }
        }

        /**
         * Releases the player before setting the flag, so the resource is freed before the blocked
         * playSound returns.
         */
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "soundPlayingLatch.countDown ");
            mediaPlayer.release();
            mediaPlayer = null;
            isFinished = true;
        }

        /**
         * Sets the flag so that the polling loop in playSound also ends when playback fails.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mp.release();
            isFinished = true;
            return false;
        }
    }

    /**
     * Variant that prepares the player asynchronously from a raw resource file descriptor and
     * holds a partial wake lock while playing. It blocks in two stages: it polls until preparation
     * ends, then, only if onPrepared fired, starts playback and polls until completion or error.
     * The flags are never reset, so one instance serves one clip.
     */
    public class SoundtrackPlayerAynscPrepare implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener   {
        MediaPlayer mediaPlayer;
        final Object prepare_lock = new Object();
        final Object playing_lock = new Object();
        volatile boolean isFinishedPreparing = false;
        volatile boolean isPrepareSuccess = false;
        volatile boolean isFinishedPlaying = false;

        public void playSound(Activity activity, String soundName){
            Log.d(TAG, "playSound : "+soundName);


           int resID = activity.getResources().getIdentifier(soundName, "raw", activity.getPackageName());
            AssetFileDescriptor afd = activity.getResources().openRawResourceFd(resID);

            if(afd == null) return;

            mediaPlayer = new MediaPlayer();

            // Keep the CPU awake while playing
            mediaPlayer.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // Wire up the listeners
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);

            try {
                // Give the player our file
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (Exception e) {
                Log.d(TAG, "mediaPlayer.setDataSource : " + e.toString());
                if(mediaPlayer != null){
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return;
            } finally {
                if(afd != null){
                    try{
                        afd.close();
                    }catch (IOException ioe){
                        Log.d(TAG, "afd.close() : "+ioe.toString());
                    }
                }
            }


            mediaPlayer.setLooping(false);

            // Now try to get it ready for playing
            mediaPlayer.prepareAsync();


             // Loops until onPrepared or onError sets isFinishedPreparing; no code notifies
             // prepare_lock, so the loop rechecks the flag every 200 ms.
             while (!isFinishedPreparing)
             synchronized (prepare_lock) {
                try {
                    Log.d(TAG, "before soundPrepareLatch.await");
                    prepare_lock.wait(200);
                    Log.d(TAG, "after soundPrepareLatch.await ");
                }catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }


            // onError sets isFinishedPreparing but not isPrepareSuccess, which is how a failed
            // preparation is told apart from a successful one.
            if (!isPrepareSuccess){
                if(mediaPlayer != null){
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return;
            }

            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);


            // onError also sets isFinishedPlaying, so an error during playback ends this loop as
            // well.
            while (!isFinishedPlaying)
                synchronized (playing_lock) {
                    try {
                        Log.d(TAG, "before soundPlayingLatch.await");
                        playing_lock.wait(200);
                        Log.d(TAG, "after soundPlayingLatch.await ");
                    }catch (Exception e){
                        Log.d(TAG, e.toString());
                    }
                }

        }

        public void onPrepared(MediaPlayer mp){
            isFinishedPreparing = true;
            isPrepareSuccess = true;
        }

        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "soundPlayingLatch.countDown ");
            mediaPlayer.release();
            mediaPlayer = null;
            isFinishedPlaying = true;
        }

        public boolean onError(MediaPlayer mp, int what, int extra) {
            mp.release();
            isFinishedPreparing = true;
            isFinishedPlaying = true;
            return false;
        }
    }

    /**
     * Variant that blocks on an untimed lock.wait() and is woken only by the notifyAll in
     * onCompletion or onError.
     */
    public class SoundtrackPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener   {
        MediaPlayer mediaPlayer;
        final Object lock = new Object();
        volatile boolean isFinished = false;

        public void playSound(Activity activity, String soundName){
            Log.d(TAG, "playSound : "+soundName);
            mediaPlayer = MediaPlayer.create(activity, activity.getResources().getIdentifier(soundName, "raw", activity.getPackageName()));
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            synchronized (lock) {
                try {
                    Log.d(TAG, "before soundPlayingLatch.await");
                    lock.wait();
                    Log.d(TAG, "after soundPlayingLatch.await ");
                }catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "soundPlayingLatch.countDown ");
            // Notifies while holding the same lock that playSound waits on, since notifyAll
            // requires holding that monitor.
            synchronized (lock) {
                try {
                    Log.d(TAG, "before soundPlayingLatch.await");
                    lock.notifyAll();
                    Log.d(TAG, "after soundPlayingLatch.await ");
                }catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (lock) {
                try {
                    Log.d(TAG, "before soundPlayingLatch.await");
                    lock.notifyAll();
                    Log.d(TAG, "after soundPlayingLatch.await ");
                }catch (Exception e){
                    Log.d(TAG, e.toString());
                }
            }
            mp.release();
            // Returning true tells MediaPlayer that the error is handled, so onCompletion is not
            // called afterwards.
            return true;
        }
    }
}
