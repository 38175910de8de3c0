/*
 * Shows the single-app results screen, keeps the extras of the intent that opened it for
 * getArguments, and offers an action bar with a settings entry and a help dialog.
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

public class SingleAppInfoActivity extends AppCompatActivity {

    public static String TAG = "singleappinfo";
    private Activity thisActivity;
    /**
     * Taken from getIntent().getExtras() in onCreate, which gives null when the intent carried no
     * extras.
     */
    private Bundle arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getIntent().getExtras();
        setContentView(R.layout.single_app_info_activity);
        thisActivity = this;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.single_app_info_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent();
                // The preferences screen is named by a string, so the class is resolved only at
                // run time.
                intent.setClassName(this, "ch.ethz.disco.androidbenchmark.preferences.MyPreferenceActivity");
                startActivity(intent);
                break;
            case R.id.action_help_single_result:
                // Shows the help text in a dialog whose button only closes it.
                new AlertDialog.Builder(this)
                        .setTitle("Welcome!")
                        .setMessage(MessageStrings.BENCHMARK_SINGLE_APP_RESULTS_MESSAGE)
                        .setNeutralButton("OK", null)
                        .show();
                break;
            default:
                // Other items go to the framework, which decides whether they are handled.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Returns what onCreate stored, so it is null before onCreate runs.
     */
    public Bundle getArguments() {
        return arguments;
    }
}
