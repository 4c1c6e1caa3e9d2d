/*
 * Plays queued sound strings. startProcessing starts a Timer that polls the queue every 100 ms
 * and, on each non-empty tick, takes one string and hands it to SoundPlayerHelper. stopProcessing
 * cancels the timer.
 */
package com.fenletor.goqueuereceipt.messagequeue.sound;

import android.util.Log;

import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class SoundConsumer {

	static String TAG = "SoundConsumer : ";
	BlockingQueue<String> queue = null;
	Timer timer = null;
	private MainActivity context;

	// Constructor
	public SoundConsumer(MainActivity c, BlockingQueue<String> queue) {
		this.queue = queue;
		this.context = c;
	}

	public void startProcessing() {
		context.getHandler();

		timer = new Timer();
		TimerTask t = new TimerTask() {

			@Override
			public void run() {
				try {
					if (queue.size() == 0)  {
						return;
					}
					// The interruptable setting chooses the overload: when it is false, the usher
					// call number from config is passed as well.
					if (ConfigManager.getInstance(context).getQueueInterruptable()) {
						// take runs on the timer thread, and Timer runs ticks one after another,
						// so the next string waits until this call returns.
						SoundPlayerHelper.getInstance(context).playSoundString( context, queue.take() );
					} else {
						SoundPlayerHelper.getInstance(context).playSoundString( 
								context, 
								ConfigManager.getInstance(context).getUshersettingsCallNumberAsInt(),
								queue.take() );
					}
				} catch (InterruptedException e) {
					Log.d(TAG, e.getMessage());
				} 
			}
		};
		// The first poll runs at once and later polls every 100 ms.
		timer.schedule(t, 0, 100);
	}


	public void stopProcessing() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
