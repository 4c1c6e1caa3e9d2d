/*
 * Receives a broadcast, logged as boot, and starts StartUpActivity in a new task after the delay
 * set in the default shared preferences. The delay string falls back to a resource default when
 * unset.
 */
package com.fenletor.goqueuereceipt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

public class StartupIntentReceiver extends BroadcastReceiver {
    private static final String TAG = StartupIntentReceiver.class
           .getSimpleName();
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "onReceive on boot!");

        // schedule startup after the configured delay
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sharedPreferences.getString(context.getString(R.string.pref_delay_seconds_at_startup),
                context.getString(R.string.def_delay_seconds_at_startup));

        // An unparsable value leaves 0, so the start is immediate. Example: "30" gives 30 × 1000 =
        // 30000 ms.
        int delaySeconds = 0;
        try {
            delaySeconds = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {}

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, StartUpActivity.class);
                // NEW_TASK is required when starting an activity from a non-activity context such
                // as a receiver's.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, delaySeconds * 1000);

    }
}
