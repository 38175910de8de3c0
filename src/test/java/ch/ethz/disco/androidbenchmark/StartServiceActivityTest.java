/*
 * Robolectric tests of StartServiceActivity check which fragment fills the container at start,
 * which help text and welcome dialog appear, which menu items are visible, and which activities
 * the menu starts. Three helpers read the container's fragment, read the latest dialog's text, and
 * build an options menu from the activity's current state.
 */
package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.PopupMenu;

import ch.ethz.disco.androidbenchmark.benchmarking.AnalysePerformanceActivity;
import ch.ethz.disco.androidbenchmark.benchmarking.ApplicationPickerFragment;
import ch.ethz.disco.androidbenchmark.benchmarking.BenchmarkResultsFragment;
import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.androidbenchmark.preferences.MyPreferenceActivity;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartServiceActivityTest {

    /**
     * Gives whatever fragment currently occupies R.id.fragment_container, so a test can check
     * which screen the activity chose.
     */
    private static Fragment shown(StartServiceActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Reads only the most recently shown dialog, so it must follow the action that opened it; the
     * earlier welcome dialog is ignored.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The PopupMenu is only a source of an empty Menu; onCreateOptionsMenu fills it and sets item
     * visibility for the fragment shown at call time.
     */
    private static Menu menuOf(StartServiceActivity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.fragment_container)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void launcherWelcomesOnceAndOpensThePicker() {
        StartServiceActivity activity = Robolectric.setupActivity(StartServiceActivity.class);
        assertTrue(shown(activity) instanceof ApplicationPickerFragment);
        // The welcome dialog must be the first dialog shown (index 0), before the help click below
        // adds another.
        assertEquals(MessageStrings.WELCOME_MESSAGE_L, shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage().toString());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(MessageStrings.HELP_MESSAGE_HOME_L, dialogMessage());
        // On the picker screen, select-all is offered and CSV export is hidden.
        Menu menu = menuOf(activity);
        assertTrue(menu.findItem(R.id.action_select_all).isVisible());
        assertFalse(menu.findItem(R.id.action_export_csv).isVisible());

        // The shown-dialog list spans both launches in this test, so an unchanged count means the
        // second start shows no welcome again.
        int shownOnFirstStart = ShadowAlertDialog.getShownDialogs().size();
        Robolectric.setupActivity(StartServiceActivity.class);
        assertEquals(shownOnFirstStart, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void startedWithABenchmarkFileItShowsItsResults() {
        // The "BENCHMARK_FILE" extra makes the activity open the results fragment instead of the
        // picker, with the file name passed through unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartServiceActivity.class).putExtra("BENCHMARK_FILE", "x - Benchmark.txt");
        StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class, intent).setup().get();
        assertEquals("x - Benchmark.txt", ((BenchmarkResultsFragment) shown(activity)).getBenchmarkFileName());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(MessageStrings.BENCHMARK_RESULTS_MESSAGE, dialogMessage());
        Menu menu = menuOf(activity);
        // The visibility is the reverse of the picker screen's: no select-all, but CSV export.
        assertFalse(menu.findItem(R.id.action_select_all).isVisible());
        assertTrue(menu.findItem(R.id.action_export_csv).isVisible());
    }

    @Test
    public void menuOpensTheSettingsAndThePerformanceAnalysis() {
        StartServiceActivity activity = Robolectric.setupActivity(StartServiceActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity consumes the intent it returns, so the second call sees the
        // activity started by the second click.
        assertEquals(MyPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_analyse_performance);
        assertEquals(AnalysePerformanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
