/*
 * Builds the settings screen in code, with no XML, from two preferences that write to the default
 * SharedPreferences. The runs field stores only through its change listener, which accepts whole
 * numbers of at least 1; the kill mode list stores its chosen value itself.
 */
package ch.ethz.disco.androidbenchmark.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;

/**
 * The settings: the number of runs, kept as an int under "nRuns", and the kill mode, kept as the
 * string "0", "1" or "2" under "killMode", as AccessibilityServiceReplayer reads them.
 */
public class MyPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        // Not persisted by the preference itself, which would keep a string: the listener keeps
        // the int.
        final EditTextPreference runs = new EditTextPreference(this);
        runs.setKey("nRuns");
        runs.setPersistent(false);
        runs.setTitle("Number of runs");
        runs.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // Shows the stored run count, or 5 when none is stored yet.
        runs.setText(String.valueOf(prefs.getInt("nRuns", 5)));
        runs.setSummary(runs.getText());
        // Returning false rejects the edit and stores nothing: "3" is kept as the int 3, while
        // "0", "" or a number too large for an int are refused.
        runs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int nRuns;
                try {
                    nRuns = Integer.parseInt(newValue.toString());
                } catch (NumberFormatException e) {
                    return false;
                }
                if (nRuns < 1) return false;
                prefs.edit().putInt("nRuns", nRuns).apply();
                // The summary is set by hand because the preference does not persist its own text.
                runs.setSummary(String.valueOf(nRuns));
                return true;
            }
        });
        screen.addPreference(runs);

        ListPreference killMode = new ListPreference(this);
        killMode.setKey("killMode");
        killMode.setTitle("Kill apps");
        killMode.setDialogTitle("Kill apps");
        killMode.setEntries(new String[] {
                AccessibilityServiceReplayer.getModeString(AccessibilityServiceReplayer.MODE_KEEP_APPS_IN_RECENTS),
                AccessibilityServiceReplayer.getModeString(AccessibilityServiceReplayer.MODE_KILL_AFTER_EVERY_LAUNCH),
                AccessibilityServiceReplayer.getModeString(AccessibilityServiceReplayer.MODE_KILL_AFTER_EVERY_RUN)});
        // Value i belongs to entry i, so "2" is the third label; the stored value is this string,
        // not an int.
        killMode.setEntryValues(new String[] {"0", "1", "2"});
        killMode.setDefaultValue("0");
        // The "%s" summary shows the label of the current entry.
        killMode.setSummary("%s");
        screen.addPreference(killMode);

        setPreferenceScreen(screen);
    }
}
