/*
 * Hosts the performance-analysis screen. It inflates a layout and an action-bar menu. The settings
 * item opens the preferences screen by class name, the help item shows the analysis help text in a
 * dialog, and any other item goes to the superclass.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

public class AnalysePerformanceActivity extends AppCompatActivity {
    public static final String TAG = "performanceanalysis";

    Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analyse_performance_activity);

        thisActivity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.analyse_performance_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent();
                // The preferences screen is addressed by its fully qualified class name as a
                // string, so this literal must change if that class is moved or renamed.
                intent.setClassName(this, "ch.ethz.disco.androidbenchmark.preferences.MyPreferenceActivity");
                startActivity(intent);
                // Returning true marks the item as handled, so the superclass does not process it
                // as well.
                return true;
            case R.id.action_help_analysis:
                // The fragment's checkFirstRun shows this same help text once on the first visit;
                // this item lets the user open it again at any time.
                new AlertDialog.Builder(this)
                        .setTitle("Performance Analysis")
                        .setMessage(MessageStrings.BENCHMARK_ANALYSIS_MESSAGE)
                        .setNeutralButton("OK", null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
