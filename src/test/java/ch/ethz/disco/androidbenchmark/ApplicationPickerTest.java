/*
 * Checks under Robolectric that the picker lists, checks, saves, loads and repeats the launchable
 * apps, that it keeps working after recreation, that starting without the accessibility service
 * leads to its settings, that the settings store their values with the right types, and that
 * action lines read back from serialize() unchanged. Before each test three example apps are
 * installed, storage is mounted and StartServiceActivity is started, which shows the picker as no
 * results file is passed.
 */
package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import ch.ethz.disco.androidbenchmark.benchmarking.ApplicationPickerFragment;
import ch.ethz.disco.androidbenchmark.benchmarking.ApplicationPickerListFragment;
import ch.ethz.disco.androidbenchmark.preferences.MyPreferenceActivity;
import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPickerTest {

    private StartServiceActivity activity;

    @Before
    public void startWithThreeApps() {
        TestDevice.installApp("com.example.alpha", "Alpha");
        TestDevice.installApp("com.example.beta", "Beta");
        TestDevice.installApp("com.example.gamma", "Gamma");
        TestDevice.mountStorage();
        activity = Robolectric.setupActivity(StartServiceActivity.class);
    }

    /**
     * Walks the nesting: the activity's container holds the picker, whose child fragment manager
     * holds the list.
     */
    private ApplicationPickerListFragment list() {
        ApplicationPickerFragment picker = (ApplicationPickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (ApplicationPickerListFragment) picker.getChildFragmentManager().findFragmentById(R.id.choose_apps_fragment_container);
    }

    /**
     * Labels of the checked rows joined by spaces; an empty string when none is checked.
     */
    private String checkedApps() {
        ListView listView = list().getListView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)) sb.append(listView.getItemAtPosition(i)).append(" ");
        }
        return sb.toString().trim();
    }

    @Test
    public void pickerChecksSavesAndLoadsTheLaunchableApps() {
        ListView listView = list().getListView();
        // this app is launchable too
        assertEquals(4, listView.getCount());
        // One installedApps entry per row, the app itself included.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("installedApps", null).size());

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // This order fixes the positions used below: 0 this app, 1 Alpha, 2 Beta, 3 Gamma.
        assertEquals("Android Benchmark Alpha Beta Gamma", checkedApps());
        shadowOf(activity).clickMenuItem(R.id.action_deselect_all);
        assertEquals("", checkedApps());

        // Only Beta is saved; checking all before loading proves that loading unchecks the rest.
        listView.setItemChecked(2, true);
        shadowOf(activity).clickMenuItem(R.id.action_save_selection);
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_load_selection);
        assertEquals("Beta", checkedApps());

        // a run per repetition, as the replayer and Benchmarker count them
        listView.setItemChecked(3, true);
        // Rows 2 and 3 are now checked, so two repetitions give Beta, Gamma, Beta, Gamma, each a
        // launch action 3.
        ArrayList<String> packages = new ArrayList<>();
        for (CustomAccessibilityAction action : list().writeCustomAccessibilityActionsToList(2)) {
            assertEquals(3, action.getAction());
            packages.add(action.getPackageName());
        }
        assertEquals(Arrays.asList("com.example.beta", "com.example.gamma", "com.example.beta", "com.example.gamma"), packages);
    }

    @Test
    public void afterRotationThePickerStillChecksAndListsAppsPastTheTwentieth() {
        // Twenty more apps make 3 + 20 + this app = 24 rows in all.
        for (int i = 10; i < 30; i++) TestDevice.installApp("com.example.app" + i, "App " + i);
        // A new activity is built after the installs so its picker lists all of them; recreate
        // then rebuilds it as on rotation.
        ActivityController<StartServiceActivity> controller = Robolectric.buildActivity(StartServiceActivity.class).setup();
        activity = controller.recreate().get();
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        ArrayList<CustomAccessibilityAction> actions = list().writeCustomAccessibilityActionsToList(1);
        // All 24 rows checked and one repetition give one launch action per app.
        assertEquals(24, actions.size());
        for (CustomAccessibilityAction action : actions) assertEquals(3, action.getAction());
    }

    @Test
    public void startWithAccessibilityOffLeadsToItsSettings() {
        // The test expects the service to be off here, so the start button asks to turn it on.
        activity.findViewById(R.id.startBenchmarkButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn On Accessibility Service", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle(0);
        // OK opens the system accessibility settings.
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsKeepTheRunsAsIntAndTheKillModeAsString() {
        MyPreferenceActivity settings = Robolectric.setupActivity(MyPreferenceActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        EditTextPreference runs = (EditTextPreference) settings.findPreference("nRuns");
        // Nothing is stored yet, so the field shows the default 5.
        assertEquals("5", runs.getText());

        // The listener is called directly: "3" is accepted, "0" and "" are refused and leave 3
        // stored.
        assertTrue(runs.getOnPreferenceChangeListener().onPreferenceChange(runs, "3"));
        assertFalse(runs.getOnPreferenceChangeListener().onPreferenceChange(runs, "0"));
        assertFalse(runs.getOnPreferenceChangeListener().onPreferenceChange(runs, ""));
        assertEquals(3, prefs.getInt("nRuns", 5));

        ListPreference killMode = (ListPreference) settings.findPreference("killMode");
        assertEquals("Kill apps after every run", killMode.getEntries()[2].toString());
        // ListPreference stores the chosen value itself, as the string "2".
        killMode.setValue(killMode.getEntryValues()[2].toString());
        assertEquals("2", prefs.getString("killMode", "0"));
    }

    @Test
    public void launchActionStringsAndSerializedActionsReadBackTheSame() {
        // The trailing comma gives an empty last field, which is skipped, so the micro actions
        // fall back to the action 3.
        CustomAccessibilityAction launch = new CustomAccessibilityAction("local,3,com.example.alpha,com.example.alpha.MainActivity,Alpha,");
        assertFalse(launch.isGlobal());
        assertEquals(Arrays.asList(3), launch.getMicroActions());

        // Its micro action list [3] differs from its action 16, so the round trip must keep both.
        CustomAccessibilityAction open = new CustomAccessibilityAction(16, false, new ArrayList<>(Arrays.asList(3)));
        open.setPackageName("com.example.beta");
        open.setClassName("com.example.beta.MainActivity");
        open.setNameOfNodeToActOn("Beta");
        // A global action is included too; it serializes without package, class or micro actions.
        for (CustomAccessibilityAction action : Arrays.asList(launch, open, new CustomAccessibilityAction("global,2"))) {
            CustomAccessibilityAction read = new CustomAccessibilityAction(action.serialize());
            assertEquals(action.serialize(), read.serialize());
            assertEquals(action.isGlobal(), read.isGlobal());
            assertEquals(action.getAction(), read.getAction());
            assertEquals(action.getPackageName(), read.getPackageName());
            assertEquals(action.getMicroActions(), read.getMicroActions());
        }
        // Fields in order: kind, action, package, class, name, then each micro action.
        assertEquals("local,16,com.example.beta,com.example.beta.MainActivity,Beta,3", open.serialize());
    }
}
