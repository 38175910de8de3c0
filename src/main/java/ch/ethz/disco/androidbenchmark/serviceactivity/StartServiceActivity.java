/*
 * Hosts one fragment in R.id.fragment_container: the results of the file named by the
 * BENCHMARK_FILE extra, or the app picker when that extra is absent. The options menu shows picker
 * actions or the CSV export depending on which fragment is in the container, and the menu handlers
 * cast the fragment to that type. onAppSelected turns a Bundle describing an app into extras for
 * SingleAppInfoActivity. A welcome dialog appears on the very first start, tracked in a private
 * preferences file.
 */
package ch.ethz.disco.androidbenchmark.serviceactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import ch.ethz.disco.androidbenchmark.benchmarking.AnalysePerformanceActivity;
import ch.ethz.disco.androidbenchmark.benchmarking.ApplicationPickerFragment;
import ch.ethz.disco.androidbenchmark.benchmarking.BenchmarkResultsFragment;
import ch.ethz.disco.androidbenchmark.benchmarking.SingleAppInfoActivity;
import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

/**
 * The launcher. It shows the app picker, or, when started with the extra BENCHMARK_FILE (as the
 * replayer does after a benchmark), the results of that file.
 */
public class StartServiceActivity extends AppCompatActivity implements BenchmarkResultsFragment.OnAppSelectedListener {
    public static final String TAG = "startserviceactivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_service_activity);

        // Only on a fresh start: after recreation the fragment manager restores the shown
        // fragment, and adding it again would put a second one in the container.
        if (savedInstanceState == null) {
            Fragment fragment;
            // Null when no file name was passed, which selects the picker.
            String benchmarkFile = getIntent().getStringExtra("BENCHMARK_FILE");
            if (benchmarkFile != null) {
                fragment = new BenchmarkResultsFragment();
                Bundle args = new Bundle();
                args.putString("BENCHMARK_FILE", benchmarkFile);
                fragment.setArguments(args);
            } else {
                fragment = new ApplicationPickerFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        // Called on every creation; the stored flag limits the dialog to the first.
        checkFirstRun();
    }

    /**
     * Whatever fragment the container holds now; null before the first transaction has run.
     */
    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_service_activity_actions, menu);
        // Visibility follows the fragment, so the casts in onOptionsItemSelected only meet a
        // fragment of the matching type.
        boolean pickerShows = getShownFragment() instanceof ApplicationPickerFragment;
        menu.findItem(R.id.action_select_all).setVisible(pickerShows);
        menu.findItem(R.id.action_deselect_all).setVisible(pickerShows);
        menu.findItem(R.id.action_save_selection).setVisible(pickerShows);
        menu.findItem(R.id.action_load_selection).setVisible(pickerShows);
        menu.findItem(R.id.action_export_csv).setVisible(getShownFragment() instanceof BenchmarkResultsFragment);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before the switch; only the help, selection and export cases use it.
        Fragment fragment = getShownFragment();
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent();
                // Started by class name within this app.
                intent.setClassName(this, "ch.ethz.disco.androidbenchmark.preferences.MyPreferenceActivity");
                startActivity(intent);
                return true;
            case R.id.action_help:
                String message;
                if (fragment instanceof BenchmarkResultsFragment) {
                    message = MessageStrings.BENCHMARK_RESULTS_MESSAGE;
                } else if (Build.VERSION.SDK_INT >= 22) {
                    // API level 22 and above get their own home help text.
                    message = MessageStrings.HELP_MESSAGE_HOME_L;
                } else {
                    message = MessageStrings.HELP_MESSAGE_HOME;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Help")
                        .setMessage(message)
                        .setNeutralButton("OK", null)
                        .show();
                return true;
            case R.id.action_analyse_performance:
                startActivity(new Intent(this, AnalysePerformanceActivity.class));
                return true;
            // These four items are visible only while the picker shows, so the casts below hold.
            case R.id.action_select_all:
                ((ApplicationPickerFragment) fragment).checkAllBoxes();
                return true;
            case R.id.action_deselect_all:
                ((ApplicationPickerFragment) fragment).uncheckAllBoxes();
                return true;
            case R.id.action_save_selection:
                ((ApplicationPickerFragment) fragment).saveSelection();
                return true;
            case R.id.action_load_selection:
                ((ApplicationPickerFragment) fragment).loadSelection();
                return true;
            case R.id.action_export_csv:
                // Offered only while results show, so the cast holds.
                showCsvExportDialog((BenchmarkResultsFragment) fragment);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for the CSV file's name; an empty name takes exportResultsToCsv's default.
     */
    private void showCsvExportDialog(final BenchmarkResultsFragment resultsFragment) {
        // The text field is the dialog's body view; its text is read only when OK is pressed.
        final EditText csvName = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("CSV")
                .setMessage(MessageStrings.BENCHMARK_RESULTS_CSV_EXPORT_MESSAGE)
                .setView(csvName)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty.
                        CustomFileHandler.exportResultsToCsv(resultsFragment.getBenchmarkAnalysisFileName(),
                                csvName.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onAppSelected(Bundle args) {
        Intent intent = new Intent(this, SingleAppInfoActivity.class);
        // Each key of args, such as those a results row click puts in, becomes an intent extra.
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Shows the welcome message on the app's first start only.
     */
    private void checkFirstRun() {
        // A separate preferences file from the default one the settings use, so this flag is kept
        // apart from them.
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        if (prefs.getBoolean("isFirstRun", true)) {
            new AlertDialog.Builder(this)
                    .setTitle("Welcome!")
                    .setMessage(Build.VERSION.SDK_INT >= 22 ? MessageStrings.WELCOME_MESSAGE_L : MessageStrings.WELCOME_MESSAGE)
                    .setNeutralButton("OK", null)
                    .show();
            // Cleared as soon as the dialog is shown, so closing it any way still marks the first
            // run done.
            prefs.edit().putBoolean("isFirstRun", false).apply();
        }
    }
}
