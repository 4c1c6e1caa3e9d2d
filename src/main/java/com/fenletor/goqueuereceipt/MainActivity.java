/*
 * Runs the ticket-taking screen of a queue system: a guest keys in a party size, optionally a
 * phone number on a second masked pad, and submission builds a queue request that a web-service
 * task sends. When a ticket response arrives in requestTicketCallback, the ticket either prints on
 * a local printer, whose job status comes back through onStatusChanged, or is awaited from a
 * remote printer as an MQTT PrintCallback matched by token under a 20 second timeout. While a
 * request or print is in flight the keypad is disabled, and enableWholeScreen or finishPrint
 * restores it. MQTT connection and system-status events, delivered through EventBus only between
 * onResume and onPause, decide whether an overlay with a service message covers the screen. Time
 * periods from the global config choose the category buttons and schedule a restart of the
 * activity at the next period boundary.
 */
package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.common.DataHelper;
import com.fenletor.common.RequestTicketResponse;
import com.fenletor.common.SoundPlayer;
import com.fenletor.common.StoppableRunnable;
import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.common.printer.PrinterAdapter;
import com.fenletor.common.printer.PrinterInstance;
import com.fenletor.goqueuereceipt.adapter.CategoryAdapter;
import com.fenletor.goqueuereceipt.autoupdate.AppsAutoUpdateListener;
import com.fenletor.goqueuereceipt.autoupdate.AppsAutoUpdateManager;
import com.fenletor.goqueuereceipt.messagequeue.sound.SoundConsumer;
import com.fenletor.goqueuereceipt.messagequeue.sound.SoundQueueFacade;
import com.fenletor.goqueuereceipt.model.AppsPrinterCallbackHelper;
import com.fenletor.goqueuereceipt.model.AppsPrintingReceiptHelper;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.GlobalAppsConfigRequest;
import com.fenletor.goqueuereceipt.model.GlobalAppsConfigResponse;
import com.fenletor.goqueuereceipt.model.GlobalAppsCustomizationRequest;
import com.fenletor.goqueuereceipt.model.GlobalAppsCustomizationResponse;
import com.fenletor.goqueuereceipt.model.LogoUpdater;
import com.fenletor.goqueuereceipt.model.Period;
import com.fenletor.goqueuereceipt.model.QueueRequestDAO;
import com.fenletor.goqueuereceipt.model.SpecialRequestFacade;
import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.model.WebServiceWorkflowHelper;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;
import com.fenletor.goqueuereceipt.webservice.WebServiceFacade;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;
import com.fenletor.goqueuereceipt.widget.CustomGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Implements the auto-update listener and the printer job listener, so AppsAutoUpdateManager and
 * PrinterAdapter can call back into this activity: newApkVersionDetected or sameApkVersionDetected
 * after a revision check, and onStatusChanged for each local print job.
 */
public class MainActivity extends Activity implements AppsAutoUpdateListener,
        PrinterInstance.PrintJobListener {

    static String TAG = "MainActivity :: ";

    /**
     * Static, so it outlives the activity: onStart sets it to false after the first revision check
     * and logo download, and nothing in this class sets it back, so those run once per process.
     */
    static boolean isNeededToCheckAutoUpdate = true;

    /**
     * The ivrsLang value sent with a queue request; ivrsCode starts here and the two language
     * buttons on the telephone pad switch between the two codes.
     */
    public final static String IVRS_YUE = "1";

    public final static String IVRS_ENG = "2";

    float screenBrightness = 0.01f;

    /**
     * Holds the digits actually typed on the telephone pad, while telephoneField shows a masked
     * copy of the same length; validateTel checks this value and submitRequestTicket sends it as
     * the tel.
     */
    private String hiddenTelNumber = "";
    Handler hideTelNumberTimer;

    EditText telephoneField;
    ViewGroup telephonePad;

    /**
     * Shared static ConfigManager, assigned both by initializeAppsStartUp and by onCreate; the
     * people-count limit and the fields of each queue request are read from it.
     */
    static ConfigManager cm = null;

    final Handler handler = new Handler();

    CategoryAdapter categoryAdapter;

    /**
     * Non-null only while a remote print is awaited; startPrintTimeoutTimer will not start a
     * second one while it is set.
     */
    Timer timeoutTimer = null;
    /**
     * Wait for a remote print callback, in milliseconds: 20000 ms is 20 s, after which the screen
     * is released with the general printer error toast.
     */
    private int time_ms = 20000;

    public String ivrsCode = IVRS_YUE;

    /**
     * Keyed by the print token of each locally printed ticket: requestTicketCallback stores true,
     * a paper-near-end status for that job stores false, and a later success reads the flag to
     * decide whether to report status 0 to the server.
     */
    private Map<String, Boolean> mPreviousPrintJobId = new HashMap();

    /**
     * the token of the pending print job, used to make sure which print callback is responded for this print event,
     * by comparing the token of sending printing and the token of the print callback
     */
    private String mLockedByToken = null;

    /**
     * Starts true so the connection-problem overlay is not shown until an MQTT ConnectionStatus
     * event reports a lost connection.
     */
    private boolean isServerConnectionSucceeded = true;

    static final String MODE_CODE = "c";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d(TAG, "onCreateOptionsMenu...1");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        Log.d(TAG, "onCreateOptionsMenu...2");

        return true;
    }

    /**
     * The settings item opens the same admin preference screen as the 5 second long press on the
     * header image; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of it in the task instead
     * of stacking a new one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected...1");
        // Handle presses on the action bar items

        switch (item.getItemId()) {
            case R.id.action_settings:
                Log.d(TAG, "onOptionsItemSelected...2...action_settings");
                Intent intent = new Intent(this, AdminConfigPreferenceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                Log.d(TAG, "onOptionsItemSelected...2...default");
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs from StartUpActivity before this screen exists: it hands the ConfigManager to the
     * facade singletons, then starts the global config and customization requests whose responses
     * later code reads from WebserviceState, with init polling there for the customization
     * response.
     */
    public static void initializeAppsStartUp(final StartUpActivity startupActivity) {
        Log.d(TAG, "initializeAppsStartUp...1");

        cm = ConfigManager.getInstance(startupActivity);

        Log.d(TAG, "initializeAppsStartUp...2");

        WebServiceFacade.getInstance().setConfigManager(cm);

        Log.d(TAG, "initializeAppsStartUp...3");

        // create new instance of SpecialRequestFacade and set configManager.
        SpecialRequestFacade.getInstance(cm);

        Log.d(TAG, "initializeAppsStartUp...4");

        //Retrieve Global APP Settings Configuration
        GlobalAppsConfigRequest param = new GlobalAppsConfigRequest();
        param.setStartUpActivity(startupActivity);

        GlobalAppsCustomizationRequest param2 = new GlobalAppsCustomizationRequest();
        param2.setStartUpActivity(startupActivity);

        Log.d(TAG, "initializeAppsStartUp...5");

        WebServiceWorkflowHelper.getGlobalAppsConfigFromServer(param);
        WebServiceWorkflowHelper.getGlobalAppsCustomizationFromServer(param2);

        // One latest-called-number slot is set up per ticket group, so the count follows the
        // ticket group list in the config that cm now holds.
        WebserviceState.getInstance().initLatestTicketCallNumber(cm.getTicketGroupList().size() );

        Log.d(TAG, "initializeAppsStartUp...6");
    }

    /**
     * MENU shows the hidden action bar for a few seconds; BACK and HOME both finish the activity,
     * and the event is still passed to the superclass in every case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showActionBar();

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            Log.d("Test", "Back button pressed!");
            this.finish();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {

            Log.d("Test", "Home button pressed!");

            this.finish();
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Remembers the pending auto-hide so that a new MENU press can stop it before scheduling its
     * own.
     */
    StoppableRunnable hideActionBarRunnable = null;
    Handler hideActionBarHandler = null;

    /**
     * Shows the action bar on API 11 and above and hides it 5000 ms later; an earlier pending hide
     * is stopped and removed first, so each press restarts the window. Example: presses at 0 s and
     * 3 s leave the bar visible until 8 s instead of hiding at 5 s.
     */
    private void showActionBar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().show();

            if (hideActionBarRunnable != null) {
                hideActionBarRunnable.stop();
                hideActionBarHandler.removeCallbacks(hideActionBarRunnable);
            }

            hideActionBarRunnable = new StoppableRunnable() {

                @Override
                public void stoppableRun() {
                    getActionBar().hide();
                }
            };

            hideActionBarHandler = new Handler();
            hideActionBarHandler.postDelayed(hideActionBarRunnable, 5000);
        }

    }

    /**
     * Turns the header image into a hidden admin entry: holding a finger on it for 5 seconds opens
     * AdminConfigPreferenceActivity, and lifting it earlier cancels the wait.
     */
    private void initAdminArea() {

        View itemView = findViewById(R.id.printHeadField);
        itemView.setOnTouchListener(new View.OnTouchListener() {
            private Thread longClickSensor;

            public boolean onTouch(View view, MotionEvent e) {
                // Returning true on ACTION_DOWN claims the gesture so the matching ACTION_UP
                // reaches this listener; the null check keeps a second sleeper thread from
                // starting while one is already pending.
                if (e.getAction() == MotionEvent.ACTION_DOWN && longClickSensor == null) {
                    //user touched the screen, now we wait for him for 5 seconds
                    longClickSensor = new Thread(new DelayedAction());
                    longClickSensor.start();
                    return true;
                } else if (e.getAction() == MotionEvent.ACTION_UP && longClickSensor != null) {
                    // user released the screen early, so we stop waiting for him
                    longClickSensor.interrupt();
                    longClickSensor = null;

                }
                return false;
            }

            class DelayedAction implements Runnable {

                private final long delayMs;

                DelayedAction() {
                    this.delayMs = 5000;
                }

                public void run() {

                    try {
                        // Runs on the sleeper thread, so adminConfig is reached only if the full
                        // delay passes without an interrupt.
                        Thread.sleep(delayMs);
                        // user held finger pressed more than 5 seconds
                        // so we do the job!
                        adminConfig();
                    } catch (InterruptedException e) {
                    }

                }

                private void adminConfig() {

                    Intent intent = new Intent(MainActivity.this, AdminConfigPreferenceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            }
        });

    }

    /**
     * The stored rotation preference picks the orientation and layout: 0 and 180 degrees use
     * landscape and reverse landscape with activity_main, while 90 and 270 use portrait and
     * reverse portrait and switch to activity_main_2 only when the layout type preference matches
     * the layout B value. An empty or unrecognised rotation falls back to landscape with
     * activity_main.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setCombinedBarVisibility(false);
        super.onCreate(savedInstanceState);
        ConfigManager configManager = ConfigManager.getInstance(this);
        SharedPreferences pref = configManager.getConfigPref();

        String screenRotation = pref.getString(getString(R.string.pref_screen_rotation), "");
        // String.matches treats the resource text as a regular expression that must match the
        // whole preference value, so a partial match selects nothing and the final else branch
        // applies.
        if (screenRotation.matches(getString(R.string.screen_rotation_0_degrees))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_main);
        } else if (screenRotation.matches(getString(R.string.screen_rotation_90_degree))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            String layoutType = pref.getString(getString(R.string.pref_layout_type), "");
            if (layoutType != null && !layoutType.isEmpty()) {
                if (layoutType.matches(getString(R.string.portrait_layout_B_value))) {
                    setContentView(R.layout.activity_main_2);
                } else {
                    setContentView(R.layout.activity_main);
                }
            } else {
                setContentView(R.layout.activity_main);
            }
        } else if (screenRotation.matches(getString(R.string.screen_rotation_180_degree))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // reverse landscape
            setContentView(R.layout.activity_main);
        } else if (screenRotation.matches(getString(R.string.screen_rotation_270_degree))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // reverse portrait
            String layoutType = pref.getString(getString(R.string.pref_layout_type), "");
            if (layoutType != null && !layoutType.isEmpty()) {
                if (layoutType.matches(getString(R.string.portrait_layout_B_value))) {
                    setContentView(R.layout.activity_main_2);
                } else {
                    setContentView(R.layout.activity_main);
                }
            } else {
                setContentView(R.layout.activity_main);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_main);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        cm = ConfigManager.getInstance(this);

        // The workflow helper is created with this activity before initWorkflowConfig receives the
        // global config response, and init, which blocks until a customization response is
        // published, follows these calls.
        WebServiceWorkflowHelper.getInstance(this);
        GlobalAppsConfigResponse taskResult = WebserviceState.getInstance().getGlobalAppsConfigResponse();
        WebServiceWorkflowHelper.initWorkflowConfig(taskResult);
        init();
        initAdminArea();

        // The sound queue's interruptibility comes from the same global config response that was
        // read for the workflow config just above.
        SoundPlayer soundPlayer = SoundPlayer.getInstance();
        GlobalAppsConfigResponse configResponse = WebserviceState.getInstance().getGlobalAppsConfigResponse();
        boolean queueInterruptable = configResponse.getQueueInterruptable();
        soundPlayer.setQueueInterruptable(queueInterruptable);

    }

    /**
     * Undoes what onResume set up, EventBus registration and the MQTT binding, and stops the sound
     * consumer and every timer and handler this screen started. Cancelling periodTimer drops the
     * scheduled period restart; onResume builds a new one through initPeriod when periods exist.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        EventBus.getDefault().unregister(this);
        MQTTManager.getShared().doUnbind(this);

        // Stop the SoundQueue Consumer
        SoundConsumer consumer = SoundQueueFacade.getInstance(this).getConsumer();
        consumer.stopProcessing();

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // Clears every pending blink step and resets the flag, so startFlashingSubmitButton can
        // begin a new chain after resume.
        blinkHandler.removeCallbacksAndMessages(null);
        blinking = false;

        if (hideTelNumberTimer != null) {
            hideTelNumberTimer.removeCallbacksAndMessages(null);
        }

        if (periodTimer != null) {
            periodTimer.cancel();
            periodTimer = null;
        }
    }


    public Handler getHandler() {
        return handler;
    }

    /**
     * The revision check and logo download are gated by the static flag and so run once per
     * process, while the system-status request is sent on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isNeededToCheckAutoUpdate) {

            AppsAutoUpdateManager mgr = AppsAutoUpdateManager.getInstance(this);
            mgr.setAppsAutoUpdateListener(this);
            mgr.checkRevision();

            LogoUpdater.getInstance(this).downloadLogo();

            isNeededToCheckAutoUpdate = false;

        }

        fetchSystemStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // Registration here is paired with unregister in onPause, so the three @Subscribe handlers
        // below only run while the screen is in the foreground.
        EventBus.getDefault().register(this);
        MQTTManager.getShared().doBind(this);
        MQTTManager.getShared().fetchConnectionStatus();

        // initPeriod is skipped when no periods are configured, which also keeps it and
        // getNextPeriod from working on an empty list.
        List<Period> periods = WebserviceState.getInstance().getGlobalAppsConfigResponse().getPeriodList();
        if (periods != null && !periods.isEmpty()) {
            initPeriod();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().hide();
        }
    }

    /**
     * Returns the index of a view id in buttonList, or -1 if absent; for the digit keys the index
     * is the digit itself. Example: R.id.b7 gives 7, which onClick appends to the party size,
     * while R.id.breset gives 10.
     */
    public int getButtonPosition(int buttonId) {
        for (int i = 0; i < buttonList.length; i++) {
            if (buttonList[i] == buttonId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup over telButtonList, where indices 0 to 9 are the digits appended to the
     * telephone number.
     */
    private int getTelephoneButtonPosition(int buttonId) {
        for (int i = 0; i < telButtonList.length; i++) {
            if (telButtonList[i] == buttonId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Order carries meaning: indices 0 to 9 must be the digit keys b0 to b9 because the index is
     * appended as the digit, and the submit key must stay last because getSubmitButtons reads the
     * final entry.
     */
    static int[] buttonList = {
            R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4,
            R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9,
            R.id.breset, R.id.bsubmit
    };

    /**
     * Collects the submit key of each pad that is currently visible, from none up to two, relying
     * on submit being the last id in both button arrays.
     */
    private List<Button> getSubmitButtons() {
        List<Button> submitButtons = new ArrayList<Button>();
        if (findViewById(buttonList[buttonList.length - 1]).getVisibility() == View.VISIBLE) {
            submitButtons.add((Button) findViewById(buttonList[buttonList.length - 1]));
        }
        if (findViewById(telButtonList[telButtonList.length - 1]).getVisibility() == View.VISIBLE) {
            submitButtons.add((Button) findViewById(telButtonList[telButtonList.length - 1]));
        }
        return submitButtons;
    }


    private boolean blinking = false;
    private Handler blinkHandler = new Handler();

    private boolean flash = true;
    /**
     * Delay between colour toggles in milliseconds, so a full yellow-and-normal cycle of the
     * submit key takes 900 ms.
     */
    private int interval = 450;

    /**
     * Each run toggles the colour and then reposts itself, so the chain keeps going until
     * stopFlashingSubmitButton or onPause removes it from blinkHandler.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            flashSubmitButton();
            blinkHandler.postDelayed(blinkRunnable, interval);
        }
    };

    /**
     * Targets the telephone pad's submit key when that pad is visible, otherwise the main one, and
     * alternates between black text on yellow and the configured colours applied by
     * WebserviceState.
     */
    public void flashSubmitButton() {
        Button submitButton = (Button) findViewById(telephonePad.getVisibility() == View.VISIBLE ? R.id.tel_bsubmit : R.id.bsubmit);
        if (flash) {
            submitButton.setTextColor(Color.BLACK);
            submitButton.setBackgroundColor(Color.YELLOW);
        } else {
            WebserviceState.getInstance().setButtonColor(submitButton);
        }
        flash = !flash;
    }

    /**
     * The blinking flag keeps a second self-reposting chain from starting; the first toggle
     * happens at once on the calling thread and later ones every interval.
     */
    public void startFlashingSubmitButton() {
        if (!blinking) {
            blinkRunnable.run();
            blinking = true;
        }
    }

    /**
     * Restores the configured colour whatever phase the blink was in, then removes the pending
     * step; flash is not reset, so the next start may open on either colour.
     */
    public void stopFlashingSubmitButton() {
        Button submitButton = (Button) findViewById(telephonePad.getVisibility() == View.VISIBLE ? R.id.tel_bsubmit : R.id.bsubmit);
        WebserviceState.getInstance().setButtonColor(submitButton);
        blinkHandler.removeCallbacks(blinkRunnable);
        blinking = false;
    }

    /**
     * Puts the configured colour back on the main submit key when an animation ends or repeats; it
     * never touches the telephone pad's submit key.
     */
    public class SubmitButtonAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Button submitButton = (Button) findViewById(R.id.bsubmit);
            WebserviceState.getInstance().setButtonColor(submitButton);


        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            Button submitButton = (Button) findViewById(R.id.bsubmit);
            WebserviceState.getInstance().setButtonColor(submitButton);
        }
    }

    /**
     * Builds the click handler for one main-keypad key: reset clears both fields, submit checks
     * the party size and either opens the telephone pad or sends the request, and a digit key
     * appends its digit and starts the submit key flashing.
     */
    View.OnClickListener getOnClickDoSomething(Button button) {
        final Button tButton = button;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "onClick...");
                EditText numberOfPeopleField = (EditText) findViewById(R.id.numberOfPeopleField);
                EditText waitingNumberField = (EditText) findViewById(R.id.waitingNumberField);
                if (tButton.getId() == R.id.breset) {
                    numberOfPeopleField.setText("");
                    waitingNumberField.setText("");
                    stopFlashingSubmitButton();
                } else if (tButton.getId() == R.id.bsubmit) {
                    if (!TextUtils.isEmpty(numberOfPeopleField.getText().toString())) {
                        if (numberOfPeopleField.getText().toString().length() > 0) {

                            // The field only gets digits from this keypad and holds at most two of
                            // them, so parseInt sees 1 to 99. Example: with a configured maximum
                            // of 8, entering 12 clears the field, stops the flashing and shows the
                            // configured alert text.
                            if (Integer.parseInt(numberOfPeopleField.getText().toString()) > cm.getMaxNumOfPeopleAsInt()) {
                                numberOfPeopleField.setText("");
                                stopFlashingSubmitButton();
                                Log.d(TAG, cm.getMaxNumberOfPeopleAlertMsg());
                                CommonUtils.getInstance().printToast(MainActivity.this, cm.getMaxNumberOfPeopleAlertMsg(), 60);
                            } else {
                                // When the config asks for a phone number, submission is deferred
                                // to the telephone pad's submit or skip key; otherwise the request
                                // goes out now. onClick already runs on the UI thread, so each
                                // runOnUiThread block executes at once, before
                                // submitRequestTicket.
                                if (WebserviceState.getInstance().getGlobalAppsConfigResponse().isInputTel()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopFlashingSubmitButton();
                                            disableWholeScreen();
                                            telephonePad.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopFlashingSubmitButton();
                                            disableWholeScreen();
                                        }
                                    });
                                    submitRequestTicket();

                                }

                                // Returns after either path; an empty party size falls through the
                                // checks and the submit press does nothing.
                                return;
                            }
                        }
                    }

                } else {
                    if (numberOfPeopleField.getText().toString() != null) {
                        // A field that already holds two digits is cleared, so a third press
                        // starts a new number. Example: 1 then 2 gives 12, and a following 5 gives
                        // 5.
                        if (numberOfPeopleField.getText().toString().length() >= 2) {
                            numberOfPeopleField.setText("");
                        }
                    }
                    // A 0 pressed on an empty field is ignored and stops the flashing, so a party
                    // size never begins with 0.
                    if ((numberOfPeopleField.getText().toString() == null || numberOfPeopleField.getText().toString().length() == 0)
                            && getButtonPosition(tButton.getId()) == 0) {
                        stopFlashingSubmitButton();
                        return;
                    }
                    numberOfPeopleField.setText(numberOfPeopleField.getText().toString() + getButtonPosition(tButton.getId()));
                    startFlashingSubmitButton();

                }
            }
        };
    }

    /**
     * Dims the main keypad to half opacity and disables every key in it, reset and submit
     * included, plus the category buttons; the telephone pad's keys are left enabled.
     */
    public void disableWholeScreen() {
        for (int i = 0; i < buttonList.length; i++) {
            Button button = (Button) findViewById(buttonList[i]);
            button.setAlpha(.5f);
            button.setEnabled(false);
        }
        if (categoryAdapter != null) {
            categoryAdapter.setEnabled(false);
        }
    }

    /**
     * Clears both number fields and re-enables the categories, but re-enables the keypad only
     * while sufficient-table mode is off, so in that mode the keypad stays dimmed after a print or
     * status change.
     */
    public void enableWholeScreen() {
        EditText waitingNumberField = (EditText) findViewById(R.id.waitingNumberField);
        EditText numberOfPeopleField = (EditText) findViewById(R.id.numberOfPeopleField);
        waitingNumberField.setText("");
        numberOfPeopleField.setText("");
        if (!DataHelper.getSufficientTableModeEnabled()) {
            for (int i = 0; i < buttonList.length; i++) {
                Button button = (Button) findViewById(buttonList[i]);
                button.setEnabled(true);
                button.setAlpha(1f);
            }
        }
        if (categoryAdapter != null) {
            categoryAdapter.setEnabled(true);
        }
    }

    /**
     * Builds the click handler for one telephone-pad key: digits, backspace, reset, language
     * choice, back to the main keypad, and submit or skip, which sends the queue request.
     */
    View.OnClickListener getTelClickListener(Button button) {
        final Button tButton = button;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace drops the last real digit and redraws the display as all but the last
                // two shown characters plus the new last digit unmasked. Example: digits 1234
                // shown as ***4 become 123 shown as **3, which works because the display is always
                // as long as the hidden number.
                if (tButton.getId() == R.id.tel_backspace) {
                    if (hiddenTelNumber.length() > 0) {
                        scheduleHideTelNumber();
                        hiddenTelNumber = hiddenTelNumber.substring(0, hiddenTelNumber.length() - 1);
                        String tel = "";
                        if (hiddenTelNumber.length() != 0) {
                            tel = telephoneField.getText().toString().substring(0, telephoneField.getText().toString().length() - 2)
                                    + hiddenTelNumber.charAt(hiddenTelNumber.length() - 1);
                        }
                        telephoneField.setText(tel);
                    }
                } else if ((tButton.getId() == R.id.tel_bsubmit) || (tButton.getId() == R.id.tel_skip)) {
                    // Skip bypasses validation and sends an empty phone number; submit with a
                    // number that fails validateTel shows the configured prompt and leaves the pad
                    // open.
                    if (!validateTel() && tButton.getId() != R.id.tel_skip) {
                        CommonUtils.getInstance().printToast(
                                MainActivity.this,
                                WebserviceState.getInstance().getGlobalAppsConfigResponse().getInputTelMsg()
                        );
                        return;
                    } else {
                        stopFlashingSubmitButton();
                        disableWholeScreen();
                        if (tButton.getId() == R.id.tel_skip) {
                            hiddenTelNumber = "";
                        }
                        // The request reads hiddenTelNumber, so it must be built before
                        // resetTelephoneInput clears the number and hides the pad.
                        submitRequestTicket();
                        resetTelephoneInput();
                    }
                } else if (tButton.getId() == R.id.tel_breset) {
                    hiddenTelNumber = "";
                    telephoneField.setText("");

                } else if (tButton.getId() == R.id.tel_back) {
                    // Going back re-enables the main keypad, which also clears the party size
                    // already entered, and then hides and empties the telephone pad.
                    enableWholeScreen();
                    stopFlashingSubmitButton();
                    resetTelephoneInput();
                } else if (tButton.getId() == R.id.ivrs_lang_yue) {
                    // Both language buttons are recoloured, with this activity passed in, after
                    // ivrsCode has been changed.
                    ivrsCode = IVRS_YUE;
                    WebserviceState
                            .getInstance()
                            .setButtonColor(
                                    (Button) findViewById(R.id.ivrs_lang_yue),
                                    MainActivity.this);
                    WebserviceState
                            .getInstance()
                            .setButtonColor(
                                    (Button) findViewById(R.id.ivrs_lang_eng),
                                    MainActivity.this);
                } else if (tButton.getId() == R.id.ivrs_lang_eng) {
                    ivrsCode = IVRS_ENG;
                    WebserviceState
                            .getInstance()
                            .setButtonColor(
                                    (Button) findViewById(R.id.ivrs_lang_yue),
                                    MainActivity.this);
                    WebserviceState
                            .getInstance()
                            .setButtonColor(
                                    (Button) findViewById(R.id.ivrs_lang_eng),
                                    MainActivity.this);
                } else {
                    // Input stops at 8 characters, and since validateTel rejects fewer than 8
                    // digits, an accepted number is exactly 8 digits long and must also match the
                    // configured pattern.
                    if (telephoneField.getText().toString().length() >= 8) {
                        return;
                    }
                    scheduleHideTelNumber();
                    int length = hiddenTelNumber.length();
                    hiddenTelNumber = hiddenTelNumber + getTelephoneButtonPosition(tButton.getId());
                    // A char array of length zeros turned into asterisks masks every earlier digit
                    // while the newest one stays visible. Example: with 123 entered, pressing 4
                    // shows ***4 until the hide timer masks it.
                    String tel = (new String(new char[length])).replace("\0", "*")
                            + getTelephoneButtonPosition(tButton.getId());
                    telephoneField.setText(tel);
                    startFlashingSubmitButton();
                }
            }
        };
    }

    /**
     * Builds the queue request from the shop id and code in cm, the party size, the phone number
     * (empty when skipped or not asked for), the ticket column that cm derives from the party
     * size, the IVRS language, and the selected category when a period set one up, then starts a
     * QueueWebServiceTask with it.
     */
    private void submitRequestTicket() {
        EditText numberOfPeopleField = (EditText) findViewById(R.id.numberOfPeopleField);
        QueueRequestDAO qDAO = new QueueRequestDAO(MainActivity.this);
        qDAO.setId(cm.getShopId());
        qDAO.setShopCode(cm.getShopCode());
        qDAO.setPpl(numberOfPeopleField.getText().toString());
        qDAO.setTel(hiddenTelNumber);
        qDAO.setTicket_column(cm.getTicketColumn(numberOfPeopleField.getText().toString()));
        qDAO.setIvrsLang(ivrsCode);
        if (categoryAdapter != null) {
            qDAO.setCategory(categoryAdapter.getSelectedCategoryCode());
        }

        WebServiceWorkflowHelper.getInstance(this).new QueueWebServiceTask().execute(qDAO);
    }

    /**
     * Each digit or backspace restarts a 1 s countdown, because pending callbacks are removed
     * before posting; after 1 s with no input, every character of the display becomes an asterisk.
     */
    private void scheduleHideTelNumber() {
        if (hideTelNumberTimer == null) {
            hideTelNumberTimer = new Handler();
        }
        hideTelNumberTimer.removeCallbacksAndMessages(null);
        hideTelNumberTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                int length = hiddenTelNumber.length();
                String tel = (new String(new char[length])).replace("\0", "*");
                telephoneField.setText(tel);
            }
        }, 1000);
    }

    private void resetTelephoneInput() {
        hiddenTelNumber = "";
        telephoneField.setText("");
        telephonePad.setVisibility(View.GONE);
    }

    private boolean validateTel() {
        // The length check comes before the pattern so that short input is rejected without
        // compiling the configured expression.
        if (hiddenTelNumber.length() < 8) {
            return false;
        }

        Pattern r = Pattern.compile(WebserviceState.getInstance().getGlobalAppsConfigResponse().getInputTelPattern());
        Matcher m = r.matcher(hiddenTelNumber);
        // Matcher.matches needs the whole number to fit the configured pattern, not just a part of
        // it.
        if (!m.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Indices 0 to 9 must be the digit keys because their index is appended as the digit; the
     * other keys are told apart by id in getTelClickListener, and submit stays last for
     * getSubmitButtons.
     */
    static int[] telButtonList = {
            R.id.tel_b0, R.id.tel_b1, R.id.tel_b2, R.id.tel_b3, R.id.tel_b4,
            R.id.tel_b5, R.id.tel_b6, R.id.tel_b7, R.id.tel_b8, R.id.tel_b9,
            R.id.tel_backspace, R.id.tel_back, R.id.tel_skip, R.id.tel_breset,
            R.id.ivrs_lang_yue, R.id.ivrs_lang_eng, R.id.tel_bsubmit
    };


    private void init() {
        boolean status = false;


        // Repeats on the calling thread until the customization task has published its response.
        // A published one that fails to apply, such as a colour that cannot be parsed, is not
        // tried again. Nothing else in init runs before that.
        while (!status) {
            boolean published = WebserviceState.getInstance().getGlobalAppsCustomizationResponse() != null;
            status = WebserviceState.getInstance().initGlobalAppsCustomization(this) || published;
        }

        // init for head
        ImageView printHead = (ImageView) this.findViewById(R.id.printHeadField);
        // The header image is decoded from the configured image path only when that file exists,
        // and the same bitmap is shown both in the header and as the logo on the service-message
        // overlay.
        File f = new File(cm.IMAGE_MAIN_DIR);
        if (f.exists()) {
            Bitmap printHeadImage = BitmapFactory.decodeFile(cm.IMAGE_MAIN_DIR);
            printHead.setImageBitmap(printHeadImage);
            ImageView imageView = (ImageView) this.findViewById(R.id.overheadMessageLogo);
            imageView.setImageBitmap(printHeadImage);
        }

        EditText numberOfPeopleField = (EditText) findViewById(R.id.numberOfPeopleField);
        // TYPE_NULL keeps the system keyboard from opening on these fields, so they are filled
        // only through the on-screen pads.
        numberOfPeopleField.setInputType(InputType.TYPE_NULL);
        EditText waitingNumberField = (EditText) findViewById(R.id.waitingNumberField);
        waitingNumberField.setInputType(InputType.TYPE_NULL);

        telephonePad = (ViewGroup) findViewById(R.id.telephone_pad);
        telephoneField = (EditText) findViewById(R.id.telephone_field);


        // init buttons listener
        for (int i = 0; i < buttonList.length; i++) {
            Button button = (Button) findViewById(buttonList[i]);

            Log.d(TAG, "before setOnClickListener for button : " + i);
            button.setOnClickListener(getOnClickDoSomething(button));
            Log.d(TAG, "after setOnClickListener for button : " + i);
            button.setOnTouchListener(CommonUtils.getInstance().getBasicOnTouchListener());
        }

        for (int i = 0; i < telButtonList.length; i++) {
            Button button = (Button) findViewById(telButtonList[i]);
            button.setOnClickListener(getTelClickListener(button));
            button.setOnTouchListener(CommonUtils.getInstance().getBasicOnTouchListener());
        }

        WebServiceFacade.getInstance().setConfigManager(ConfigManager.getInstance(this));

        // Sets the starting overlay state from DataHelper, with the connection assumed up until an
        // MQTT event says otherwise.
        updateServiceMessageDisplay();
    }

    /**
     * Returns the height in pixels of the default display as reported by Display.getSize.
     */
    public int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Shows a toast about the new version and then asks the update manager to install it.
     */
    @Override
    public void newApkVersionDetected() {
        Log.d(TAG, "newApkVersionDetected");

        CommonUtils.getInstance()
                .printToast(this, getResources().getString(R.string.new_apk_version_detected).toString());

        AppsAutoUpdateManager mgr = AppsAutoUpdateManager.getInstance(this);
        mgr.installNewApkVersion();
    }

    @Override
    public void sameApkVersionDetected() {
        Log.d(TAG, "sameApkVersionDetected");

        CommonUtils.getInstance()
                .printToast(this, getResources().getString(R.string.same_apk_version_detected).toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Finishes this screen and relaunches StartUpActivity with CLEAR_TOP, so the start-up path,
     * including initializeAppsStartUp, runs again.
     */
    public void reloadActivity() {
        Intent intent = new Intent(this, StartUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.ConnectionStatus event) {
        // A restored connection triggers a fresh system-status request; the flag and overlay are
        // then updated for both connected and disconnected events.
        if (event.isConnected()) {
            fetchSystemStatus();
        }

        isServerConnectionSucceeded = event.isConnected();
        updateServiceMessageDisplay();
    }

    /**
     * Redraws the overlay from the status values that DataHelper now holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.SystemStatusHasChanged event) {
        updateServiceMessageDisplay();

    }

    /**
     * The method that update the service related message according to the rule below
     * 1. check server connection,
     * 2. check service enabled/disable,
     * 3. check sufficient table mode,
     * 4. check break time mode
     */
    public void updateServiceMessageDisplay() {
        /**
         * check whether or not overhead shall be displayed.
         */
        boolean isRequiredOverheadMessage = ((DataHelper.getServiceEnabled() == false)
                || (DataHelper.getSufficientTableModeEnabled() == true)
                || (isServerConnectionSucceeded == false)
                || (DataHelper.getBreakTimeModeEnabled() == true));


        // Read once up front; the texts below come from it whenever the connection is up and a
        // service mode applies.
        GlobalAppsCustomizationResponse customizationResponse = WebserviceState.getInstance().getGlobalAppsCustomizationResponse();

        // Only one message pair is shown, in the order of the list above. Example: connected,
        // service enabled, with both sufficient-table and break-time modes on, the
        // sufficient-table text is shown. When no condition holds, the old texts stay but the
        // overlay is hidden.
        if (!isServerConnectionSucceeded) {
            TextView overhead_zh = (TextView) findViewById(R.id.overheadMessageChi);
            overhead_zh.setText(R.string.message_connection_problem_zh);

            TextView overhead_en = (TextView) findViewById(R.id.overheadMessageEng);
            overhead_en.setText(R.string.message_connection_problem_en);

        } else {
            if (!DataHelper.getServiceEnabled()) {
                TextView overhead_zh = (TextView) findViewById(R.id.overheadMessageChi);
                overhead_zh.setText(customizationResponse.getServiceDisabledTextZh());

                TextView overhead_en = (TextView) findViewById(R.id.overheadMessageEng);
                overhead_en.setText(customizationResponse.getServiceDisabledTextEn());

            } else {
                if (DataHelper.getSufficientTableModeEnabled()) {
                    TextView overhead_zh = (TextView) findViewById(R.id.overheadMessageChi);
                    overhead_zh.setText(customizationResponse.getSufficientModeTextZh());

                    TextView overhead_en = (TextView) findViewById(R.id.overheadMessageEng);
                    overhead_en.setText(customizationResponse.getSufficientModeTextEn());

                } else if (DataHelper.getBreakTimeModeEnabled()) {
                    TextView overhead_zh = (TextView) findViewById(R.id.overheadMessageChi);
                    overhead_zh.setText(customizationResponse.getBreakTimeEnabledTextZh());

                    TextView overhead_en = (TextView) findViewById(R.id.overheadMessageEng);
                    overhead_en.setText(customizationResponse.getBreakTimeEnabledTextEn());
                }

            }
        }

        // Showing the overlay also disables the keypad, and hiding it calls enableWholeScreen,
        // which clears the fields, so a status event arriving mid-entry wipes what was typed.
        if (isRequiredOverheadMessage) {
            /**
             * to disable the whole screen and display the overhead layout with service message.
             */
            disableWholeScreen();
            findViewById(R.id.overheadLayout).setVisibility(View.VISIBLE);

        } else {
            /**
             * to hide the overhead layout and enable the whole screen.
             */
            findViewById(R.id.overheadLayout).setVisibility(View.GONE);
            enableWholeScreen();
        }
    }

    /**
     * Starts only when no timer is pending, so a repeat call does not extend the wait. The
     * TimerTask runs on the Timer's own thread, so it posts a message to a Handler bound to the
     * main looper, and stopPrintTimeoutTimer(false, null) runs on the UI thread after 20 s.
     */
    public void startPrintTimeoutTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    Handler h = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            stopPrintTimeoutTimer(false, null);
                            super.handleMessage(msg);
                        }
                    };
                    Message msg = h.obtainMessage();
                    h.sendMessage(msg);
                }
            };
            timeoutTimer.schedule(task, time_ms);
        }
    }

    /**
     * Callbacks matter only while requestTicketCallback has locked a token for a remote print;
     * with no token locked, any PrintCallback is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.PrintCallback event) {
        if (mLockedByToken == null) {
            return;
        }

        if (!event.getToken().equals(mLockedByToken)) {
            /**
             * the print event handling is done at this moment,
             * whereas, the callback token is different with the mLockedByToken,
             * it means mLockedByToken is waiting for a new callback.
             *
             * just ignore the callback which token is different with mLockedByToken
             * return at here immediately in order to avoid unexpected toast.
             */
            return;
        }

        // A matching token ends the wait with the event's result and message.
        stopPrintTimeoutTimer(event.isSucceeded(), event.getMessage());
    }

    /**
     * Cancels any pending timeout, shows the callback's message if it has one, otherwise the
     * success or general error string chosen by isSucceeded, and then releases the screen through
     * finishPrint.
     */
    public void stopPrintTimeoutTimer(boolean isSucceeded, String message) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (!TextUtils.isEmpty(message)) {
        /*
         * show toast with the message received
         */
            printToast(message);

        } else {
            /**
             * if the message is null or empty,
             * the success or general error string is displayed
             */
            if (isSucceeded) {
                printToast(getString(R.string.print_successful_toast_message));
            } else {
                printToast(getString(R.string.printer_general_error_without_error_code_toast_message));
            }
        }

        finishPrint();
    }

    /**
     * Clearing the token makes later callbacks for the same print ignored, then the keypad and the
     * default category are restored.
     */
    public void finishPrint() {
        mLockedByToken = null;
        enableWholeScreen();
        if (categoryAdapter != null) {
            categoryAdapter.resetToDefault();
        }
    }

    /**
     * period holds the period chosen by initPeriod and used for the category buttons; periodTimer
     * holds the pending restart at the next boundary.
     */
    private Period period;
    private Timer periodTimer;

    /**
     * Picks the first period in list order that isActivePeriod reports active, and shows its
     * category buttons; with none active the category grid is hidden. When the list has more than
     * one period, a timer restarts the activity at the end of the active period or at the start of
     * the next one.
     */
    private void initPeriod() {

        Calendar now = Calendar.getInstance();
        int index = 0;
        List<Period> periods = WebserviceState.getInstance().getGlobalAppsConfigResponse().getPeriodList();
        Period currentPeriod = new Period();

        boolean isPeriodActive = false;
        while (index < periods.size() && !isPeriodActive) {
            currentPeriod = periods.get(index);
            isPeriodActive = currentPeriod.isActivePeriod(now);
            index++;
        }
        if (isPeriodActive) {
            this.period = currentPeriod;
            setPeriodButtons();
        } else {
            CustomGridView categoryButtonGridview = (CustomGridView) findViewById(R.id.category_gridview);
            categoryButtonGridview.setVisibility(View.GONE);
        }

        if (periods.size() != 1) {
            periodTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    // restart the activity when the period changes
                    finish();
                    startActivity(getIntent());

                }
            };

            Calendar cal = Calendar.getInstance();

            // Period times are HH:mm strings, split into hour and minute for the Calendar below.
            String[] time;
            if (isPeriodActive) {
                time = this.period.getTo().split(":");
            } else {
                Period nextPeriod = this.getNextPeriod(now);
                time = nextPeriod.getFrom().split(":");

                // Now is written as zero-padded HH:mm so a plain string comparison orders it
                // correctly. Example: at 22:30 with the next period from 07:00, 07:00 sorts before
                // 22:30, so the target moves to tomorrow.
                String strHour = "" + now.get(Calendar.HOUR_OF_DAY);
                String strMinute = "" + now.get(Calendar.MINUTE);
                String strTime = (strHour.length() == 1 ? "0" + strHour : strHour) + ":" + (strMinute.length() == 1 ? "0" + strMinute : strMinute);

                if (nextPeriod.getFrom().compareTo(strTime) < 0) {
                    // Calendar is lenient by default, so a day past the end of the month rolls
                    // into the next month.
                    cal.set(Calendar.DATE, now.get(Calendar.DATE) + 1);
                }
            }
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            // The restart is set for 2 seconds past the boundary minute, not exactly on it.
            cal.set(Calendar.SECOND, 2);
            // An active period that runs past midnight, seen before midnight, ends the next day.
            if (isPeriodActive && cal.before(now)) {
                cal.add(Calendar.DATE, 1);
            }
            Log.i(TAG, cal.getTime().toString());
            periodTimer.schedule(task, cal.getTime());
        }
    }

    /**
     * Creates the category adapter for the chosen period and the party-size field, and sizes the
     * grid by today's category count: one hides the grid, two or four show two columns, and any
     * other count keeps the layout's own visibility and column count.
     */
    private void setPeriodButtons() {
        CustomGridView categoryButtonGridview = (CustomGridView) findViewById(R.id.category_gridview);
        categoryAdapter = new CategoryAdapter(this, period, (EditText) findViewById(R.id.numberOfPeopleField));
        categoryButtonGridview.setAdapter(categoryAdapter);
        int categorySize = this.period.getCategoryForToday().size();
        if (categorySize == 1) {
            categoryButtonGridview.setVisibility(View.GONE);
        } else if (categorySize <= 2 || categorySize == 4) {
            categoryButtonGridview.setVisibility(View.VISIBLE);
            categoryButtonGridview.setNumColumns(2);
        }
    }

    /**
     * Returns the period with the smallest start strictly after the current minute, or if none
     * starts later today, the earliest start overall for tomorrow. Example: starts 11:00 and 18:00
     * give 18:00 at 15:20 and 11:00 at 20:00; a period starting at the current minute is not
     * counted as next.
     */
    private Period getNextPeriod(Calendar now) {
        List<Period> periods = WebserviceState.getInstance().getGlobalAppsConfigResponse().getPeriodList();
        Period nextPeriod = null;
        Period earliestPeriod = null;
        String strHour = "" + now.get(Calendar.HOUR_OF_DAY);
        String strMinute = "" + now.get(Calendar.MINUTE);
        String strTime = (strHour.length() == 1 ? "0" + strHour : strHour) + ":" + (strMinute.length() == 1 ? "0" + strMinute : strMinute);

        for (int i = 0; i < periods.size(); i++) {
            Period p = periods.get(i);

            if (strTime.compareTo(p.getFrom()) < 0) {
                if ((nextPeriod == null) || (nextPeriod != null && p.getFrom().compareTo(nextPeriod.getFrom()) < 0)) {
                    nextPeriod = p;
                }
            }

            if ((earliestPeriod == null) || (earliestPeriod != null && p.getFrom().compareTo(earliestPeriod.getFrom()) < 0)) {
                earliestPeriod = p;
            }
        }
        if (nextPeriod == null) {
            nextPeriod = earliestPeriod; //will launch for next day
        }
        return nextPeriod;
    }

    /**
     * Starts a GetSystemStatusWebServiceTask; this runs on each onStart and on every reconnect
     * event.
     */
    public void fetchSystemStatus() {
        WebServiceWorkflowHelper.getInstance(this).new GetSystemStatusWebServiceTask().execute();
    }

    /// Print with Callback
    public void requestTicketCallback(RequestTicketResponse taskResult) {
        // Shows the ticket number first, then prints locally or waits for a remote printer.
        EditText waitingNumberField = (EditText) findViewById(R.id.waitingNumberField);
        waitingNumberField.setText(taskResult.getTicketData().getFullTicketNo());

        // The ticket prints on this device only when the configured printFrom equals its agent
        // code, compared case-insensitively after upper-casing both; any other value is treated as
        // a remote printer reached through MQTT.
        if (ConfigManager.getInstance(this).getPrintFrom().toUpperCase().equals(DataHelper.getAgentCode().toUpperCase())) {
            // The print token is the map key, and onStatusChanged looks up this map by its jobId;
            // true means no paper-near-end has been seen yet for the job.
            mPreviousPrintJobId.put(taskResult.getPrintData().getToken(), true);
            PrinterAdapter.Companion.getShared().printTicket(taskResult.getPrintData(), this);

        } else {
            /**
             * not to specifically identify shop/kiosk even if it is selected to use MQTT to print
             * simply use and check the printerAgentCode
             */
            mLockedByToken = taskResult.getPrintData().getToken();
            startPrintTimeoutTimer();
        }
    }

    @Override
    public void onStatusChanged(@NotNull String jobId, @NotNull PrinterInstance.PrintJobStatus status) {
        // Every UI step here is posted to the main looper. Errors and successes show a toast,
        // report a status code to the server and re-enable the keypad; paper-near-end only flags
        // the job and reports its code.
        if (status instanceof PrinterInstance.PrintJobStatus.Error) {
            final String message;
            Integer errorCode = (((PrinterInstance.PrintJobStatus.Error) status).getError()).getCode();

            // Out-of-paper codes from either printer family get their own message; any other code
            // is formatted into the general error string.
            if (errorCode == PrinterInstance.PrinterError.EpsonPrinter.OutOfPaper.INSTANCE.getCode()
                    || errorCode == PrinterInstance.PrinterError.StarMicronicsPrinter.OutOfPaper.INSTANCE.getCode()) {
                message = getString(R.string.printer_out_of_paper_toast_message);
            } else {
                message = String.format(getString(R.string.printer_general_error_toast_message), errorCode);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printToast(message);
                }
            });
            WebServiceWorkflowHelper.getInstance(this).new UpdatePrinterStatusWebServiceTask().execute(((PrinterInstance.PrintJobStatus.Error) status).getError().getCode());

        } else if (status instanceof PrinterInstance.PrintJobStatus.PaperNearEnd) {
            // Flags the job so its later success does not report status 0 to the server.
            mPreviousPrintJobId.put(jobId, false);
            WebServiceWorkflowHelper.getInstance(this).new UpdatePrinterStatusWebServiceTask().execute(PrinterInstance.PrinterError.PaperNearEnd.INSTANCE.getCode());

        } else if (status instanceof PrinterInstance.PrintJobStatus.PrintSuccessful) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    printToast(getString(R.string.print_successful_toast_message));
                }
            });

            // A job flagged with paper-near-end returns here before the re-enable block below, so
            // the keypad stays disabled after that success; other jobs report status 0.
            Boolean noPaperNearEnd = mPreviousPrintJobId.get(jobId);
            if (!noPaperNearEnd) {
                return;
            }
            WebServiceWorkflowHelper.getInstance(this).new UpdatePrinterStatusWebServiceTask().execute(0);
        }

        // Success and error both restore the keypad on the main thread; a paper-near-end status by
        // itself leaves it disabled.
        if (status instanceof PrinterInstance.PrintJobStatus.PrintSuccessful || status instanceof PrinterInstance.PrintJobStatus.Error) {
            // enable onscreen buttons only when printing is successful, out of paper, or other printing issue occurred.
            // While paper is near end, button(s) will be completely disabled.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    enableWholeScreen();
                }
            });
        }

    }

    private void printToast(String message) {
        CommonUtils.getInstance().printToast(this, message);
    }

    public AppsPrinterCallbackHelper getAppsPrinterCallbackHelper() {
        return null;
    }

    public void setAppsPrinterCallbackHelper(AppsPrinterCallbackHelper AppsPrintCallbackHelper) {

    }

    public AppsPrintingReceiptHelper getAppsPrintingReceiptHelper() {
        return null;
    }

    public void setAppsPrintingReceiptHelper(AppsPrintingReceiptHelper appsPrintReceiptHelper) {

    }

    public void initializePrinter() {

    }

    public void unInitializePrinter() {

    }

}
