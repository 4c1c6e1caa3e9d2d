/*
 * Runs an admin settings screen that stays locked behind a password panel. After a matching
 * password arrives through the logon callback, the panel is swapped for the content and init
 * attaches the preference fragment, the volume seek bar and the back and version-check buttons.
 * The nested PrefsFragment keeps preference summaries in step with stored values and swaps the
 * layout choices by screen rotation. It also searches for printer targets with Epson or Star
 * discovery, depending on the chosen brand, collecting results from discovery callbacks or a
 * background HandlerThread and publishing them to the target list on the main looper. A separate
 * Epson search inside a dialog lets the user pick a printer that is saved through ConfigManager,
 * and the target search pauses while that dialog is open.
 */
package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.orhanobut.logger.Logger;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.fenletor.goqueuereceipt.autoupdate.AppsAutoUpdateListener;
import com.fenletor.goqueuereceipt.autoupdate.AppsAutoUpdateManager;
import com.fenletor.goqueuereceipt.model.AdminLogonPanelListener;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Receives the logon panel's submit and back callbacks, which unlock the settings, and the
 * auto-update manager's version results.
 */
public class AdminConfigPreferenceActivity extends Activity implements AdminLogonPanelListener, AppsAutoUpdateListener {
    private final static String TAG = AdminConfigPreferenceActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bars stay hidden while the password panel is up; they come back only after a correct
        // password or on exit from the preferences.
        Utils.setCombinedBarVisibility(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_config_preference);

        // Only the logon panel is attached here, so no setting can be read or changed until init
        // runs after a password match.
        Fragment fg = new AdminLogonPanelFragment();
        getFragmentManager().beginTransaction().add(R.id.fragment_container, fg).commit();
    }

    /**
     * Expects the admin content view to be visible, because it looks up the seek bar and buttons
     * inside it. Each call adds another PrefsFragment to the second container and wires the
     * listeners again, so it is meant to run once per activity.
     */
    public void init() {

        getFragmentManager().beginTransaction().add(R.id.fragment_container2, new PrefsFragment()).commit();
        // The fragment commit is only scheduled, so defaults for keys not yet stored are written
        // before PrefsFragment inflates and reads them; with readAgain false, later calls do not
        // re-read the XML.
        PreferenceManager.setDefaultValues(this, R.xml.admin_config_preferences, false);

        SeekBar SBVolume = (SeekBar) findViewById(R.id.SoundVolumeSeekBarID);
        // The stored volume is cast to int to fit the seek bar, whose range comes from the layout.
        SBVolume.setProgress((int) ConfigManager.getInstance(this).getSoundVolume());
        // The listener is attached after setProgress, so setting the initial value does not write
        // it straight back to ConfigManager.
        SBVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch ");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                Log.d(TAG, "onProgressChanged -- " + String.valueOf(progress));
                // fromUser is not checked, so every progress step while dragging is saved at once
                // rather than only on release.
                ConfigManager.getInstance(AdminConfigPreferenceActivity.this).saveSoundVolume(progress);

            }
        });

        final Button backButton = (Button) this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CLEAR_TOP brings back an existing StartUpActivity in the task and removes
                // everything above it, instead of stacking a new copy.
                Intent intent = new Intent(AdminConfigPreferenceActivity.this, StartUpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AdminConfigPreferenceActivity.this.finish();
                startActivity(intent);
            }
        });

        final Button checkAppVersionButton = (Button) this.findViewById(R.id.check_app_version_button);
        checkAppVersionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is set before checkRevision so that newApkVersionDetected or
                // sameApkVersionDetected reach this activity when the check finishes.
                AppsAutoUpdateManager.getInstance(AdminConfigPreferenceActivity.this).setAppsAutoUpdateListener(AdminConfigPreferenceActivity.this);
                AppsAutoUpdateManager.getInstance(AdminConfigPreferenceActivity.this).checkRevision();
            }
        });

    }

    /**
     * Doubles as the Epson DiscoveryListener for the background target search; the printer dialog
     * uses its own anonymous listener, so its results never mix with these.
     */
    public static class PrefsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener, DiscoveryListener {
        /**
         * Exist only while the printer dialog is open: getPrinterDialog creates them and the
         * dialog's dismiss handler sets them back to null.
         */
        ArrayList<HashMap<String, String>> printerList = null;
        SimpleAdapter printerListAdapter = null;


        /**
         * A single background looper for the blocking Star searches, created in onCreate and quit
         * in onDestroy.
         */
        private HandlerThread mDiscoveryHandlerThread = null;
        private Handler mDiscoveryHandler = null;
        /**
         * Carries the "Searching..." update and target-list refreshes onto the main thread;
         * stopDiscovery and onDiscovery clear every pending post on it at once.
         */
        Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * Tell which brand's target search is running; the Star flag also serves as the cancel
         * signal that the background runnable checks between steps.
         */
        Boolean isEpsonDiscoveryStarted = false;
        Boolean isStarDiscoveryStarted = false;

        /**
         * The Epson search appends each found target, while the Star search swaps in a whole
         * deduplicated list; startDiscovery starts a fresh list for each search.
         */
        List<String> printerTargetList = new ArrayList<String>();

        private Runnable updatePrinterTargetListPreference = new Runnable() {

            public void run() {

                // Copies the list into an array that serves as both entries and values, so the
                // stored choice is the target string itself.
                String[] printerTargetValueStringAry = new String[printerTargetList.size()];

                for (int i = 0; i < printerTargetList.size(); i++) {
                    printerTargetValueStringAry[i] = printerTargetList.get(i);
                }

                ListPreference printerTargetListPreference = ((ListPreference) findPreference(getString(R.string.pref_printer_target)));


                if (printerTargetValueStringAry.length > 0) {
                    printerTargetListPreference.setEntries(printerTargetValueStringAry);
                    printerTargetListPreference.setEntryValues(printerTargetValueStringAry);
                    // getEntry returns null when the stored target is not among the new entries,
                    // for example when a printer chosen earlier was not found this time, and the
                    // prompt is shown instead.
                    printerTargetListPreference.setSummary((printerTargetListPreference.getEntry() != null) ? printerTargetListPreference.getEntry() : "Choose Your Printer");
                    printerTargetListPreference.setEnabled(true);
                } else {
                    // With no results the list is disabled, so the user cannot open an empty
                    // choice.
                    printerTargetListPreference.setSummary("Printer Not Found");
                    printerTargetListPreference.setEnabled(false);
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated here because onResume and the click handlers look them
            // up by key.
            addPreferencesFromResource(R.xml.admin_config_preferences);

            // The thread is started in onCreate so that mDiscoveryHandler exists before onResume
            // can start a Star search.
            mDiscoveryHandlerThread = new HandlerThread("DiscoveryBackgroundThread");
            mDiscoveryHandlerThread.start();
            mDiscoveryHandler = new Handler(mDiscoveryHandlerThread.getLooper());
        }


        @Override
        public void onResume() {
            super.onResume();

            // The listener is registered here and removed in onPause, so value changes are reacted
            // to only while the fragment is in the foreground.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            // Root group whose children setSummaryAll walks further down to fill in every summary.
            PreferenceScreen pScreen = (PreferenceScreen) findPreference("AndroidConfigPref");

            if (pScreen == null) {
                Log.d(TAG, "pScreen IS NULL for : AndroidConfigPref");
            } else {
                Log.d(TAG, "pScreen NOT NULL for : AndroidConfigPref");
            }

            // The stored rotation picks the layout choices: the 0 and 180 degree values load the
            // landscape arrays, and the 90 and 270 degree values load the portrait arrays. matches
            // treats each resource string as a regular expression.
            ListPreference lPreference = ((ListPreference) findPreference(getString(R.string.pref_screen_rotation)));
            String selectedRotationValue = lPreference.getValue();
            ListPreference layout_summary = (ListPreference) findPreference(getString(R.string.pref_layout_type));
            if (selectedRotationValue != null) {
                if (selectedRotationValue.matches(getString(R.string.screen_rotation_0_degrees)) ||
                        selectedRotationValue.matches(getString(R.string.screen_rotation_180_degree))) {
                    layout_summary.setTitle(R.string.landscape_layout_title);
                    layout_summary.setEntries(R.array.layout_landscape_array);
                    layout_summary.setEntryValues(R.array.layout_landscape_array_value);
                    layout_summary.setSummary(layout_summary.getEntry());
                } else if (selectedRotationValue.matches(getString(R.string.screen_rotation_90_degree)) ||
                        selectedRotationValue.matches(getString(R.string.screen_rotation_270_degree))) {
                    layout_summary.setTitle(R.string.portrait_layout_title);
                    layout_summary.setEntries(R.array.layout_portrait_array);
                    layout_summary.setEntryValues(R.array.layout_portrait_array_value);
                    layout_summary.setSummary(layout_summary.getEntry());
                }
            } else {
                // With no rotation stored the layout list is disabled; updatePrefSummary enables
                // it again once a rotation is chosen.
                layout_summary.setEnabled(false);
            }

            // A null summary means the stored layout is not among the arrays just loaded, for
            // example a landscape value kept after switching to portrait, so the stale value is
            // dropped.
            if (layout_summary.getSummary() == null) {
                layout_summary.setValue(null);
            }

            // Runs after the layout fix-up so the layout summary shown matches its corrected
            // value.
            setSummaryAll(pScreen);

            // A search starts only when printer use is switched on; startDiscovery also needs a
            // chosen brand.
            SwitchPreference usePrinterSwitch = (SwitchPreference) findPreference(getString(R.string.pref_use_printer));
            if (usePrinterSwitch.isChecked()) {
                startDiscovery();
            }

        }

        @Override
        public void onPause() {
            //when pause, stop discovery and stop listening to preference changes
            SwitchPreference usePrinterSwitch = (SwitchPreference) findPreference(getString(R.string.pref_use_printer));
            // stopDiscovery clears the running flags, which lets the next onResume start a fresh
            // search.
            if (usePrinterSwitch.isChecked()) {
                stopDiscovery();
            }
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onDestroy() {
            // Queued Star searches are dropped before the looper ends, so none start after the
            // fragment is gone.
            mDiscoveryHandler.removeCallbacksAndMessages(null);
            mDiscoveryHandlerThread.quit();

            super.onDestroy();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

            if (preference.getKey().equals("KEY_printer")) {
                // The dialog search looks for printers only and filters Epson devices by name,
                // unlike the target search, which uses a default FilterOption.
                FilterOption option = new FilterOption();
                option.setDeviceType(Discovery.TYPE_PRINTER);
                option.setEpsonFilter(Discovery.FILTER_NAME);

                // Creates a fresh printerList and adapter each time, replacing any left from an
                // earlier dialog.
                final AlertDialog dialog = getPrinterDialog();
                // Choosing no printer stores an empty string and blanks the summary; the dismiss
                // handler then stops the dialog's search.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_printer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preference.setSummary("");
                        ConfigManager.getInstance(getActivity()).savePrinter("");
                    }
                });

                // The dialog is shown before the search and the list lookup, because an
                // AlertDialog only installs its content view when it is first shown, and
                // findViewById returns null before that.
                dialog.show();

                // Epson has one discovery session: the target search gives way to the dialog's
                // and starts again when the dialog closes.
                final boolean resumeDiscovery = isEpsonDiscoveryStarted;
                if (resumeDiscovery) {
                    stopDiscovery();
                }
                try {
                    Discovery.start(getActivity(), option, new DiscoveryListener() {
                        @Override
                        public void onDiscovery(final DeviceInfo deviceInfo) {
                            // Discovery results arrive off the main thread, and the list and
                            // adapter can only be changed on it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A printer found as the dialog closed comes after the
                                    // dismiss handler dropped the list.
                                    if (printerList == null) {
                                        return;
                                    }
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("PrinterName", deviceInfo.getDeviceName());
                                    item.put("Target", deviceInfo.getTarget());
                                    printerList.add(item);
                                    if (printerListAdapter != null) {
                                        printerListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // If the search fails to start, the dialog stays open with an empty list.
                    e.printStackTrace();
                }

                ListView l = (ListView) dialog.findViewById(R.id.printerList);
                l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position i indexes printerList directly because the adapter is backed by
                        // that same list.
                        HashMap<String, String> item = printerList.get(i);

                        preference.setSummary(item.get("Target"));
                        // The Target string is saved, not the name; dismissing then runs the
                        // stop-and-resume steps below.
                        ConfigManager.getInstance(getActivity()).savePrinter(item.get("Target"));

                        dialog.dismiss();
                    }
                });

                // Runs on every way out: a list pick, the back button, the no-printer button or a
                // touch outside the dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        try {
                            Discovery.stop();

                            // Nulling the list makes any late result from the dialog search return
                            // early in its UI runnable.
                            printerList = null;
                            printerListAdapter = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Outside the try, so the target search resumes even if Discovery.stop
                        // threw; startDiscovery begins a new list, so earlier targets must be
                        // found again.
                        if (resumeDiscovery) {
                            startDiscovery();
                        }
                    }
                });
            } else if (preference.getKey().equals("pref_back")) {

                Intent intent = new Intent(getActivity(), StartUpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                // Same return route as the activity's back button.
                startActivity(intent);
            } else if (preference.getKey().equals("pref_exit")) {
                Utils.setCombinedBarVisibility(true);
                getActivity().finish();
                // The system bars are restored first, since the process ends right after the
                // finish request.
                System.exit(0);
            }

            // The super call still runs for every key, so nested preference screens open as usual.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Looks up the changed key's preference and refreshes its summary along with any
            // dependent settings.
            Preference pref = findPreference(key);

            updatePrefSummary(pref);
        }

        /**
         * Unlike setSummary, which only fills in text, this reacts to brand, rotation and
         * printer-switch changes by restarting searches or swapping the layout choices.
         */
        private void updatePrefSummary(Preference p) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
                String key = listPref.getKey();
                // A new brand clears the target summary and restarts the search; startDiscovery
                // stops any search that is already running.
                if (key.matches(getString(R.string.pref_printer_brand))) {
                    ListPreference printerTargetListPreference = ((ListPreference) findPreference(getString(R.string.pref_printer_target)));
                    String selectedBrandValue = listPref.getValue();
                    if (selectedBrandValue != null && !selectedBrandValue.isEmpty()) {
                        printerTargetListPreference.setSummary(null);
                        startDiscovery();
                    } else {
                        // An empty brand disables target choice without starting a search.
                        printerTargetListPreference.setEnabled(false);
                    }
                } else if (key.matches(getString(R.string.pref_screen_rotation))) {
                    ListPreference layout_summary = (ListPreference) findPreference(getString(R.string.pref_layout_type));
                    // Re-enabled because onResume disables the layout list when no rotation was
                    // stored.
                    layout_summary.setEnabled(true);
                    String selectedRotationValue = listPref.getValue();
                    if (selectedRotationValue.matches(getString(R.string.screen_rotation_0_degrees))) {
                        layout_summary.setTitle(R.string.landscape_layout_title);
                        layout_summary.setEntries(R.array.layout_landscape_array);
                        layout_summary.setEntryValues(R.array.layout_landscape_array_value);
                        layout_summary.setSummary(layout_summary.getEntry());
                    } else if (selectedRotationValue.matches(getString(R.string.screen_rotation_90_degree))) {
                        layout_summary.setTitle(R.string.portrait_layout_title);
                        layout_summary.setEntries(R.array.layout_portrait_array);
                        layout_summary.setEntryValues(R.array.layout_portrait_array_value);
                        layout_summary.setSummary(layout_summary.getEntry());
                    } else if (selectedRotationValue.matches(getString(R.string.screen_rotation_180_degree))) {
                        layout_summary.setTitle(R.string.landscape_layout_title);
                        layout_summary.setEntries(R.array.layout_landscape_array);
                        layout_summary.setEntryValues(R.array.layout_landscape_array_value);
                        layout_summary.setSummary(layout_summary.getEntry());
                    } else if (selectedRotationValue.matches(getString(R.string.screen_rotation_270_degree))) {
                        layout_summary.setTitle(R.string.portrait_layout_title);
                        layout_summary.setEntries(R.array.layout_portrait_array);
                        layout_summary.setEntryValues(R.array.layout_portrait_array_value);
                        layout_summary.setSummary(layout_summary.getEntry());
                    }

                    // Clears a layout value left over from the other orientation when it is
                    // missing from the new arrays.
                    if (layout_summary.getSummary() == null) {
                        layout_summary.setValue(null);
                    }
                }

            }

            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                if (p.getKey().equalsIgnoreCase("editKey")) {
                    // The summary shows a pattern built from the text's length, not the text
                    // itself.
                    String pwd = CommonUtils.getInstance().getRepeatStringPattern("*", editTextPref.getText().length());
                    p.setSummary(pwd);
                } else {
                    p.setSummary(editTextPref.getText());
                }
            }

            if (p instanceof SwitchPreference) {
                //network switch watcher
                if (p.getKey().matches(getString(R.string.pref_network))) {
                    //nothing to update for the network switch
                }
                //Printer switch watcher
                else if (p.getKey().matches(getString(R.string.pref_use_printer))) {
                    ListPreference printerBrandListPreference = ((ListPreference) findPreference(getString(R.string.pref_printer_brand)));
                    ListPreference printerTargetListPreference = ((ListPreference) findPreference(getString(R.string.pref_printer_target)));

                    // The target list stays disabled until search results arrive; if no brand is
                    // chosen, no search starts and it stays disabled.
                    if (((SwitchPreference) p).isChecked()) {
                        printerTargetListPreference.setEnabled(false);
                        startDiscovery();
                    } else {
                        // While the listener is registered, each setValue here writes to shared
                        // preferences and runs this method again for that key; the brand write
                        // takes the empty-brand branch and disables the target list.
                        printerBrandListPreference.setSummary("");
                        printerBrandListPreference.setValue("");
                        printerTargetListPreference.setSummary("");
                        printerTargetListPreference.setValue("");
                        stopDiscovery();
                    }
                }
            }
        }

        /**
         * Recurses through categories and nested screens by way of setSummary, so every preference
         * in the tree gets a summary.
         */
        private void setSummaryAll(PreferenceGroup p) {
            Log.d(TAG, "p.getPreferenceCount() : " + p.getPreferenceCount());

            for (int i = 0; i < p.getPreferenceCount(); i++) {
                Log.d(TAG, "i : " + i);
                Preference pre = p.getPreference(i);
                setSummary(pre);
            }
        }

        /**
         * A password field is detected only when the input type equals exactly CLASS_TEXT plus the
         * PASSWORD variation; other flags added to it make it show plain text. For text "abc" the
         * summary becomes "***", and a null text leaves the summary unchanged.
         */
        public void setSummary(Preference p) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            } else if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                if (editTextPref.getEditText().getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                    if (editTextPref.getText() != null) {
                        String pwd = "";
                        for (int i = 0; i < editTextPref.getText().length(); i++) {
                            pwd += "*";
                        }
                        p.setSummary(pwd);
                    }
                } else {
                    p.setSummary(editTextPref.getText());
                }
            } else if (p instanceof PreferenceCategory) {
                PreferenceCategory pCat = (PreferenceCategory) p;
                setSummaryAll(pCat);
            } else if (p instanceof PreferenceScreen) {
                PreferenceScreen pScreen = (PreferenceScreen) p;
                setSummaryAll(pScreen);
            } else {
                // A plain preference keyed "KEY_printer" shows the printer saved through
                // ConfigManager.
                if (p.getKey().matches("KEY_printer")) {
                    p.setSummary(ConfigManager.getInstance(getActivity()).getPrinter());
                }
            }
        }

        /**
         * Resets the shared list fields that the dialog's discovery callback and item clicks use;
         * the positive button has no listener and only closes the dialog.
         */
        private AlertDialog getPrinterDialog() {
            View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_printer, null);

            printerList = new ArrayList<>();
            printerListAdapter = new SimpleAdapter(getActivity(), printerList,
                    R.layout.list_at, new String[]{"PrinterName", "Target"}, new int[]{R.id.PrinterName, R.id.Target});
            ListView l = (ListView) dialog.findViewById(R.id.printerList);
            l.setAdapter(printerListAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setView(dialog);
            builder.setPositiveButton(getString(R.string.back), null);

            return builder.create();
        }

        /**
         * Keeps at most one target search running by stopping the current one first; it also
         * clears pending UI posts before the new "Searching..." post.
         */
        private void startDiscovery() {

            if (isEpsonDiscoveryStarted || isStarDiscoveryStarted) {
                stopDiscovery();
            }

            ListPreference printerBrandPreference = (ListPreference) findPreference(getString(R.string.pref_printer_brand));
            String selectedBrandValue = printerBrandPreference.getValue();

            if (selectedBrandValue != null && !selectedBrandValue.isEmpty()) {
                // Posted through uiHandler, so a later stopDiscovery can cancel it if it has not
                // run yet.
                uiHandler.post(new Runnable() {

                    public void run() {
                        findPreference(getString(R.string.pref_printer_target)).setEnabled(false);
                        findPreference(getString(R.string.pref_printer_target)).setSummary("Searching...");
                    }
                });


                printerTargetList = new ArrayList<>();

                if (selectedBrandValue.equals(getString(R.string.printer_brand_epson_value))) {
                    try {
                        // The fragment itself is the listener, so each found device goes to
                        // onDiscovery below; the flag is set only if start does not throw.
                        Discovery.start(getActivity().getBaseContext(), new FilterOption(), PrefsFragment.this);
                        isEpsonDiscoveryStarted = true;
                    } catch (Epos2Exception e) {
                        Logger.e(e, "throwable");
                    }
                } else if (selectedBrandValue.equals(getString(R.string.printer_brand_star_value))) {
                    // The background runnable checks this flag before publishing, so it must be
                    // true before the search is posted for any Star result to reach the list.
                    isStarDiscoveryStarted = true;
                    // StarIOPort.searchPrinter blocks, so both searches run on the background
                    // looper.
                    mDiscoveryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<String> portList = new ArrayList<String>();

                            HashSet<String> hashSetPortList = new HashSet<>();

                            try {
                                // TCP is searched first and USB second; if one fails it is logged
                                // and the other is still tried.
                                List<PortInfo> TCPPortList = StarIOPort.searchPrinter("TCP:", getActivity().getBaseContext());

                                // Checked after each blocking step so that a stopDiscovery during
                                // the search drops the results.
                                if (!isStarDiscoveryStarted) {
                                    return;
                                }

                                for (PortInfo portInfo : TCPPortList) {
                                    Logger.d("TCP Port Name: " + portInfo.getPortName() + "\n" +
                                            "MAC Address: " + portInfo.getMacAddress() + "\n" +
                                            "Model Name: " + portInfo.getModelName() + "\n" +
                                            "USBSerialNumber: " + portInfo.getUSBSerialNumber());

                                    portList.add(portInfo.getPortName());
                                }
                            } catch (StarIOPortException e) {
                                Logger.e(e, "throwable");
                            }

                            if (!isStarDiscoveryStarted) {
                                return;
                            }

                            try {
                                List<PortInfo> USBPortList = StarIOPort.searchPrinter("USB:", getActivity().getBaseContext());

                                if (!isStarDiscoveryStarted) {
                                    return;
                                }

                                for (PortInfo portInfo : USBPortList) {
                                    Logger.d("USB Port Name: " + portInfo.getPortName() + "\n" +
                                            "MAC Address: " + portInfo.getMacAddress() + "\n" +
                                            "Model Name: " + portInfo.getModelName() + "\n" +
                                            "USBSerialNumber: " + portInfo.getUSBSerialNumber());

                                    portList.add(portInfo.getPortName());
                                }
                            } catch (StarIOPortException e) {
                                Logger.e(e, "throwable");
                            }

                            // Removes duplicate port names through a HashSet; for ["TCP:a",
                            // "TCP:a"] one entry remains, and the list order is not kept.
                            hashSetPortList.addAll(portList);
                            portList.clear();
                            portList.addAll(hashSetPortList);

                            if (!isStarDiscoveryStarted) {
                                return;
                            }

                            // The new list replaces the shared reference, and the refresh runs on
                            // the main thread.
                            printerTargetList = portList;

                            uiHandler.post(updatePrinterTargetListPreference);
                        }
                    });
                }
            }
        }

        private void stopDiscovery() {
            // Also cancels a pending delayed Epson refresh, so a stopped search does not update
            // the list later.
            uiHandler.removeCallbacksAndMessages(null);

            // Epson is checked first, so only one flag is cleared per call.
            if (isEpsonDiscoveryStarted) {
                try {
                    Discovery.stop();
                    isEpsonDiscoveryStarted = false;
                } catch (Epos2Exception e) {
                    Logger.e(e, "throwable");
                }
            } else if (isStarDiscoveryStarted) {
                // Drops a queued Star search; one already running sees the cleared flag at its
                // next check and returns.
                mDiscoveryHandler.removeCallbacksAndMessages(null);
                isStarDiscoveryStarted = false;
            }
        }

        @Override
        public void onDiscovery(DeviceInfo deviceInfo) {
            String printerTarget = deviceInfo.getTarget();
            // Called for each device the Epson target search finds.
            printerTargetList.add(printerTarget);

            // Each find resets a 10-second timer, so the list is refreshed once the finds stop:
            // devices found at 0 s and 3 s give one refresh at 13 s. Clearing the handler also
            // drops a "Searching..." post that has not run yet.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(updatePrinterTargetListPreference, 10000); //refresh the target list only after no further printer has been found for a while
        }
    }


    //////////
    //AdminLogonPanelFragment Part
    //////////

    @Override
    public void onAdminLogonSubmitText(String text) {

        // A null text is ignored; the text is compared with both the client settings password and
        // the master password.
        if (text != null) {
            if (text.equals(ConfigManager.getInstance(this).getClientsettingsPassword()) || text.equals(ConfigManager.master_password)) {
                Utils.setCombinedBarVisibility(true);
                (this.findViewById(R.id.admin_logon_panel)).setVisibility(View.GONE);
                (this.findViewById(R.id.admin_content)).setVisibility(View.VISIBLE);
                // init runs only after the content view is visible, because it looks up views
                // inside it.
                init();
            } else {
                // On a mismatch the panel stays up and only a toast is shown.
                CommonUtils.getInstance().printToast(this, getString(R.string.password_incorrect));
            }
        }
    }

    @Override
    public void onAdminLogonBackButtonClicked() {
        // Same return route as the back buttons in the settings.
        Intent intent = new Intent(this, StartUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.finish();
        startActivity(intent);
    }


    //////////
    //AppsAutoUpdate Part
    //////////

    @Override
    public void newApkVersionDetected() {
        CommonUtils.getInstance().printToast(this, getResources().getString(R.string.new_apk_version_detected).toString());
        // Installation is requested right after the notice, without asking the user.
        AppsAutoUpdateManager.getInstance(this).installNewApkVersion();
    }

    @Override
    public void sameApkVersionDetected() {
        CommonUtils.getInstance().printToast(this, getResources().getString(R.string.same_apk_version_detected).toString());
    }


}
