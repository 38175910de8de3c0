/*
 * Presents the benchmark start screen: a child list fragment where the user picks apps, and a
 * button that starts the benchmark replay. onViewCreated places or reuses that child, wires the
 * button and shows the first-visit help once. Pressing the button first checks in the system
 * secure settings that the replay accessibility service is enabled, and offers a jump to the
 * accessibility settings if it is not. Otherwise it asks the child for the actions of the picked
 * apps and hands them, with the configured run count, to the running replayer. The public
 * selection methods pass straight through to the child fragment.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import java.util.ArrayList;

public class ApplicationPickerFragment extends Fragment {
    public static final String TAG = "ApplicationPickerActiv.";

    private ApplicationPickerListFragment applicationPickerListFragment;
    private EditText benchmarkRunName;
    private int mode;
    private View view;

    private Activity parentActivity;
    /**
     * Filled from the replayer's shared instance on each start; it is null when no shared instance
     * is available.
     */
    private AccessibilityServiceReplayer replayer;


    @Override
    public void onResume() {
        super.onResume();
        // Asks the host activity to rebuild its options menu each time this fragment comes back to
        // the foreground.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before checkFirstRun and before any button click, since both use it.
        parentActivity = getActivity();
        View fragmentView = getView();

        // The child is looked up first so that one restored by the child manager is not added a
        // second time into the same container; a restored one is used as it is.
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.choose_apps_fragment_container);
        if (f == null) {
            // Create the app list fragment
            applicationPickerListFragment = new ApplicationPickerListFragment();
            // Add it to the container
            fm.beginTransaction()
                    .add(R.id.choose_apps_fragment_container, applicationPickerListFragment).commit();
        } else {
            applicationPickerListFragment = (ApplicationPickerListFragment) f;
        }

        Button startBenchmark = fragmentView.findViewById(R.id.startBenchmarkButton);
        startBenchmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startBenchmark();
            }
        });
        checkFirstRun();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.application_picker_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When the replayer instance is null or no app is picked, nothing happens and no message is
     * shown.
     */
    private void startBenchmark() {
        if (!isAccessibilitySettingsOn(parentActivity)) {
            showEnableAccessibilityServiceDialog();
        } else {
            replayer = AccessibilityServiceReplayer.getsSharedInstance();
            if (replayer != null) {
                // get nRuns from preferences
                int nRuns = PreferenceManager.getDefaultSharedPreferences(parentActivity).getInt("nRuns", 5);

                ArrayList<CustomAccessibilityAction> customActions = writeCustomAccessibilityActionsToList(nRuns);

                if (atLeastOneAppPicked(customActions)) {
                    // The run is started with an empty name.
                    String benchmarkName = "";

                    replayer.playBack(parentActivity, customActions, nRuns, benchmarkName);
                }
            }
        }
    }

    private void showEnableAccessibilityServiceDialog() {
        new AlertDialog.Builder(parentActivity)
                .setTitle("Turn On Accessibility Service")
                .setMessage("In order to start the benchmark, the Android Benchmark Accessibility Service must be enabled. Do you want to go to the settings now?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system accessibility settings so the user can enable the
                        // service; the state is checked again on the next button press.
                        startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    private ArrayList<CustomAccessibilityAction> writeCustomAccessibilityActionsToList(int nRuns) {
        return applicationPickerListFragment.writeCustomAccessibilityActionsToList(nRuns);
    }

    private boolean atLeastOneAppPicked(ArrayList<CustomAccessibilityAction> customActions) {
        return customActions.size() > 0;
    }

    /**
     * Returns true only when accessibility is enabled globally (value 1) and the colon-separated
     * list of enabled services contains this app's replayer component, matched without regard to
     * case. For example, a list of "a/b.X" followed by ':' and this component matches on its
     * second token. A missing setting counts as disabled, and every other path returns false.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        // The component name in package/class form, as the enabled-services setting lists it.
        final String service = "ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder/ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer";
        boolean accessibilityFound = false;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null setting value skips the search and yields false.
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessabilityService = splitter.next();

                    Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
        }

        return accessibilityFound;
    }

    /**
     * Uses the same once-only pattern as the analysis screen, with its own isFirstBenchmark key in
     * the shared PREFERENCE file.
     */
    public void checkFirstRun() {
          boolean isFirstRun = this.parentActivity.getSharedPreferences("PREFERENCE", this.parentActivity.MODE_PRIVATE)
                  .getBoolean("isFirstBenchmark", true);
          if (isFirstRun) {
                  new AlertDialog.Builder(this.parentActivity)
                          .setTitle("Benchmarking")
                          .setMessage(MessageStrings.BENCHMARK_MESSAGE)
                          .setNeutralButton("OK", null)
                          .show();
                  // mark first time has ran.
                  this.parentActivity.getSharedPreferences("PREFERENCE", this.parentActivity.MODE_PRIVATE)
                          .edit()
                          .putBoolean("isFirstBenchmark", false)
                          .apply();
              }
      }

      /**
       * These four methods pass through to the child list fragment, so they work only after
       * onViewCreated has set it.
       */
      public void checkAllBoxes() {
          applicationPickerListFragment.checkAllBoxes();
      }

      public void uncheckAllBoxes() {
          applicationPickerListFragment.uncheckAllBoxes();
      }

      public void saveSelection() {
          applicationPickerListFragment.saveSelection();
      }

      public void loadSelection() {
          applicationPickerListFragment.loadSelection();
      }
}
