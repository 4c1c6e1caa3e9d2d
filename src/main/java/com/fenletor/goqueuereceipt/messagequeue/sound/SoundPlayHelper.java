/*
 * Plays preloaded sound resources through a single SoundPool. The first getInstance call builds
 * the pool, fixes the volume from the current music stream level and loads every resource. It
 * stores the returned sample IDs in the public static ID arrays at the same index as the resource
 * arrays. playSound then plays one of those IDs.
 */
package com.fenletor.goqueuereceipt.messagequeue.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.fenletor.goqueuereceipt.R;

public class SoundPlayHelper {

	static String TAG = "SoundPlayHelper :: ";

	private static SoundPlayHelper instance = null;

	Activity context;
	private SoundPool soundPool;
	AudioManager audioManager;
	boolean loaded = false;
	float volume;

	public static int[] SOUND_ID_1_10;
	public static int[] SOUND_ID_A_F;
	public static int[] SOUND_ID_MISC;

	/**
	 * This array has eleven entries, indexes 0 to 10, and each SOUND_ID array mirrors its file
	 * array index by index.
	 */
	static int[] SOUND_FILE_1_10 = { R.raw.s0, R.raw.s1, R.raw.s2, R.raw.s3,
			R.raw.s4, R.raw.s5, R.raw.s6, R.raw.s7, R.raw.s8, R.raw.s9,
			R.raw.s10 };

	static int[] SOUND_FILE_A_F = { R.raw.sa, R.raw.sb, R.raw.sc, R.raw.sd,
			R.raw.se, R.raw.sf };

	static int[] SOUND_FILE_MISC = { R.raw.sdd };

	public static synchronized SoundPlayHelper getInstance(
			Activity context) {
		if (instance == null) {
			instance = new SoundPlayHelper();
			// The pool allows up to 10 sounds playing at once on the music stream.
			instance.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			instance.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					Log.d(TAG, "onLoadComplete");
				}
			});
			instance.audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			// --- the value for the sound.
			float actualVolume = instance.audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = instance.audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The volume is a fraction of the maximum. For example, a stream at level 7 of 15
			// gives about 0.47, and that value stays fixed for the life of the instance.
			instance.volume = actualVolume / maxVolume;

			// These arrays stay null until the first getInstance call, so sample IDs cannot be
			// read before then.
			SOUND_ID_1_10 = new int[SOUND_FILE_1_10.length];
			SOUND_ID_A_F = new int[SOUND_FILE_A_F.length];
			SOUND_ID_MISC = new int[SOUND_FILE_MISC.length];

			for (int index = 0; index < SOUND_FILE_1_10.length; index++) {
				SOUND_ID_1_10[index] = instance.soundPool.load(context,
						SOUND_FILE_1_10[index], 1);
			}
			for (int index = 0; index < SOUND_ID_A_F.length; index++) {
				SOUND_ID_A_F[index] = instance.soundPool.load(context,
						SOUND_FILE_A_F[index], 1);
			}
			for (int index = 0; index < SOUND_ID_MISC.length; index++) {
				SOUND_ID_MISC[index] = instance.soundPool.load(context,
						SOUND_FILE_MISC[index], 1);
			}
		}
		// Later calls only replace the stored activity and do not reload sounds or recompute the
		// volume.
		instance.context = context;
		return instance;
	}

	/**
	 * 
	 * Play the sound which is just loaded already.
	 * 
	 * @param soundId
	 */
	public void playSound(int soundId) {
		// The sound plays once at normal rate and priority 1, with equal left and right volume.
		// play returns 0 when it fails, for example if the sample has not finished loading.
		int status = soundPool.play(soundId, volume, volume, 1, 0, 1f);
		Log.d(TAG, "after playSound " + soundId + " : status == " + status);
	}
}
