/*
 * A splash screen prepares the app, then blocks until the startup configuration attempt signals
 * completion and decides where to go next. onCreate sets up folders, the config manager, Wi-Fi,
 * the web service facade, the day's log, permissions and MQTT. Each onResume makes a fresh Timer
 * and calls attemptGetAppsConfig, which starts the app startup and waits on configLock until
 * notifyConfigLock is called. Success opens MainActivity and finishes this one; failure shows a
 * retry screen and schedules a retry press after one minute. The retry button's handler exists
 * only after init runs, which happens once permissions are granted.
 */
package com.fenletor.goqueuereceipt;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.LogWriter;
import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebServiceFacade;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

import java.util.Timer;
import java.util.TimerTask;

public class StartUpActivity extends Activity {

	static String TAG = "StartUpActivity :: ";

	/**
	 * The flag keeps a notification sent before the wait starts from being lost. Because
	 * waitConfigLock clears it, each notification releases one wait: other woken waiters see false
	 * and wait again.
	 */
	private final Object configLock = new Object();
	private boolean configNotified = false;
	/**
	 * Blocks the calling thread until notifyConfigLock is called, or returns at once if it was
	 * called since the last wait. An interrupt is only logged, and the caller then goes on as if it
	 * had been notified.
	 */
	public void waitConfigLock() {
		synchronized(configLock) {
			try {
				while (!configNotified) configLock.wait();
			}
			catch (InterruptedException ex){
				Log.d(TAG, ex.toString());
			}
			// Cleared under the lock so the next attemptGetAppsConfig waits for a fresh
			// notification.
			configNotified = false;
		}
	}
	/**
	 * Must be called from another thread than the waiter, since waitConfigLock blocks its caller,
	 * here the thread running onResume or the retry click.
	 */
	public void notifyConfigLock() {
		synchronized (configLock) {
			configNotified = true;
			configLock.notifyAll();
		}
	}	
	
	ConfigManager configManager;
	
	/**
	 * Created in onResume and unregistered and cleared in onPause, so at most one receiver is
	 * live.
	 */
	private AboutInfo mAboutInfo = null;
	/**
	 * Created with the activity, on the main thread; the timer task posts through it so the retry
	 * click runs on the UI thread.
	 */
	final Handler handler = new Handler();
	/**
	 * A cancelled Timer cannot schedule again (schedule throws IllegalStateException), so a new
	 * one is made in onResume and on each retry.
	 */
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and before any views exist.
		Utils.setCombinedBarVisibility(false);

		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_start_up);

		CommonUtils.getInstance().appsCheckToMkDirIfNotExists();
		// The config manager is created before the facade is given it.
		configManager = ConfigManager.getInstance(this);
		CommonUtils.getInstance().resetWifi(this);

		WebServiceFacade.getInstance();
		WebServiceFacade.getInstance().setConfigManager(configManager);

		LogWriter.getInstance().createTodaysLog();

		resetGUI_Idle();
		// When permissions are already held, init runs here; otherwise it runs from
		// onRequestPermissionsResult.
		requestPermissionForExternalStorage();

		MQTTManager.getShared().startService();
	}

	public void attemptGetAppsConfig() {
		// try to get the initial config
		resetGUI_StartingGetStartUpConfig();

		// The wait below returns only after notifyConfigLock is called; the success flag read next
		// is what it is at that moment.
		MainActivity.initializeAppsStartUp(this);
		waitConfigLock();
		if (!WebserviceState.getInstance().isGetGlobalAppsConfigSuccess()) {
			doSetGUI_GetStartUpConfigFailed();
		}
		else {
			doGetStartUpConfigSuccess();
		}
	}

	@Override
	protected void onPause() {
		if(mAboutInfo != null){
			mAboutInfo.unregisterReceiver();
			mAboutInfo = null;
		}
		super.onPause();
		// onResume always runs before onPause, so timer is not null here; cancelling drops any
		// pending automatic retry.
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mAboutInfo = new AboutInfo(this);
		// A fresh timer replaces the one cancelled in the last onPause.
		timer = new Timer();

		attemptGetAppsConfig();
	}

	/**
	 * Hides retry, makes the progress bar fully transparent rather than gone, and clears the
	 * message.
	 */
	private void resetGUI_Idle() {
		((Button) findViewById(R.id.retryButton)).setVisibility(View.INVISIBLE);
		((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(0.0f);
		((TextView) findViewById(R.id.splashTextView)).setText("");
	}
	
	private void resetGUI_StartingGetStartUpConfig() {
		((Button) findViewById(R.id.retryButton)).setVisibility(View.INVISIBLE);
		((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(1.0f);
		((TextView) findViewById(R.id.splashTextView)).setText(getResources().getText(R.string.apps_starting_up));
	}

	/**
	 * Shows the failure screen: background and font colours from the customization response, a
	 * Wi-Fi reset button, retry visible, and an automatic retry.
	 */
	private void doSetGUI_GetStartUpConfigFailed() {
		boolean loaded = false;
		// Repeats until the customization task has published its response. A background colour
		// that cannot be parsed then leaves the default background.
		while (!loaded) {
			// Sampled before the parse. If the response is null, the parse throws, published is
			// false, and the loop runs again; if a response exists, any exception ends the loop.
			boolean published = WebserviceState.getInstance().getGlobalAppsCustomizationResponse() != null;
			try {
				findViewById(R.id.startUpBackground).setBackgroundColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getBackground()));
				loaded = true;
			}
			catch(Exception e) {
				loaded = published;
			}
		}

		// Kept so the anonymous listener can pass the activity, not itself, to resetWifi.
		final StartUpActivity thisActivity = this;
		final Button connectWifi = (Button) findViewById(R.id.connectWifi);
		connectWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.getInstance().resetWifi(thisActivity);
			}
		});

		Button retryButton = (Button) findViewById(R.id.retryButton);
		retryButton.setVisibility(View.VISIBLE);
		// The loop above ends only once the response is non-null, so these getFont calls do not
		// dereference null.
		retryButton.setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getFont()));
		((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(0.0f);
		TextView tt = (TextView) findViewById(R.id.splashTextView);
		tt.setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getFont()));
		// The message ends with the global config URL so the operator can see which address
		// failed.
		tt.setText(getResources().getText(R.string.apps_start_failed) + "\n" + WebServiceFacade.getInstance().getGlobalConfigURL());
		
		// retry automatically after one minute
		TimerTask act = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						((Button) findViewById(R.id.retryButton)).performClick();
					}
				});
			}
		};
		// 60*1000 = 60000 ms. The task runs on the Timer's own thread, so it posts performClick to
		// the handler; the click reaches the retry logic only if init has set the button's
		// listener.
		timer.schedule(act, 60*1000);

	}
	
	/**
	 * finish() removes the splash from the back stack, so Back from MainActivity does not return
	 * here.
	 */
	private void doGetStartUpConfigSuccess() {
		((TextView) findViewById(R.id.splashTextView)).setText("");
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void requestPermissionForExternalStorage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and above, if any one of the ten permissions is missing, all ten are
			// requested together with request code 1.
			if (	ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
					!= PackageManager.PERMISSION_GRANTED
				|| 	ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
				||	ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
				|| 	ContextCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK)
					!= PackageManager.PERMISSION_GRANTED) {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED,
								Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
								Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								android.Manifest.permission.WAKE_LOCK
						},
						1);
			}
			else {
				init();
			}
		}
		else {
			// permission granted on install already (before M)
			init();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Starts false so an empty grantResults, as when the request is cancelled, counts as
		// denied. Example: {GRANTED, DENIED, GRANTED} sets false at index 1 and stops. requestCode
		// is not checked.
		Boolean allSuccess = false;
        for (int i = 0; i < grantResults.length; i++) {
			allSuccess = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
			if (!allSuccess)
				break;
		}
        if (allSuccess) {
			init();
		}
		else {
			// at least one of the permissions is not granted
			CommonUtils.popupMessage(this, "Permission Denied");
		}
	}

	private void init() {

		initAdminConfigArea();

		// The header image shows only if the file at IMAGE_MAIN_DIR exists.
		if (CommonUtils.getInstance().isFileExist(ConfigManager.IMAGE_MAIN_DIR))
			((ImageView) findViewById(R.id.printHeadField)).setImageBitmap(BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR));

		Button retryButton = (Button) findViewById(R.id.retryButton);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling first keeps an automatic retry still pending from firing a second
				// attempt.
				timer.cancel();
				timer = new Timer();
				attemptGetAppsConfig();
			}
		});

	}

	private void initAdminConfigArea() {
		// Tapping the header image opens AdminConfigPreferenceActivity.
		findViewById(R.id.printHeadField).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartUpActivity.this, AdminConfigPreferenceActivity.class);
				startActivity(intent);
			}
		});
	}

	// ===============================================================================
	// -------------------------------------------------------------------------------
	// [START] OPTIONS MENU
	// -------------------------------------------------------------------------------
	// ===============================================================================
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu...1");
        getMenuInflater().inflate(R.menu.main_menu, menu);
        Log.d(TAG, "onCreateOptionsMenu...2");
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem event) {
		Log.d(TAG, "onOptionsItemSelected...1");
		// Only action_settings is handled here; every other item goes to the superclass.
		switch (event.getItemId()) {
		case R.id.action_settings:
			Log.d(TAG, "onOptionsItemSelected...2...action_settings");
			Intent intent = new Intent(this, AdminConfigPreferenceActivity.class);
			
			// Clears out any activities on top of an existing AdminConfigPreferenceActivity.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;

		default:
			Log.d(TAG, "onOptionsItemSelected...2...default");
			break;
		}
		return super.onOptionsItemSelected(event);
	}

	// ===============================================================================
	// -------------------------------------------------------------------------------
	// [END] OPTIONS MENU
	// -------------------------------------------------------------------------------
	// ===============================================================================
	
}
