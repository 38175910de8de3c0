/*
 * Checks the results screen that StartServiceActivity shows when started with a BENCHMARK_FILE
 * extra: its list and total, the per-app info screen, a replay of the listed apps and the CSV
 * export. Each test starts from ReplayTest's two-app, two-run log run through Benchmarker, and
 * keeps the activity controller so a test can recreate the activity as on rotation. Benchmarker
 * writes app lines in hash map order, so rows are found by their text through rowOf rather than by
 * a fixed position.
 */
package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.ethz.disco.androidbenchmark.benchmarking.SingleAppInfoActivity;
import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowConnectedService.class)
public class ResultsTest {

    /**
     * Name of the Benchmark.txt from the setup; the export names its default CSV after the part
     * before the first hyphen.
     */
    private String fileName;
    private StartServiceActivity activity;
    private ListView list;

    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<StartServiceActivity> controller;

    @Before
    public void showResultsOfTwoApps() {
        TestDevice.installApp("com.example.alpha", "Alpha");
        TestDevice.installApp("com.example.beta", "Beta");
        TestDevice.mountStorage();
        fileName = ReplayTest.benchmark(ReplayTest.TWO_APPS_TWO_RUNS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartServiceActivity.class).putExtra("BENCHMARK_FILE", fileName);
        controller = Robolectric.buildActivity(StartServiceActivity.class, intent).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    private int rowOf(String name) {
        // With two rows, an app not in row 0 is in row 1.
        return list.getItemAtPosition(0).toString().startsWith(name) ? 0 : 1;
    }

    @Test
    public void resultsListShowsEachAppsTimeAndTheTotalsAndOpensAnApp() {
        assertEquals(2, list.getCount());
        // Each row shows the app's content average: Alpha's 450 ms as 0.45s, Beta's 750 ms as
        // 0.75s; the total 1200 ms shows as 1.2s.
        assertEquals("Alpha: 0.45s", list.getItemAtPosition(rowOf("Alpha")));
        assertEquals("Beta: 0.75s", list.getItemAtPosition(rowOf("Beta")));
        assertEquals("Total Time: 1.2s \nAveraged over 2 runs",
                ((TextView) activity.findViewById(R.id.benchmark_results_total_time)).getText().toString());

        // A row click starts SingleAppInfoActivity with the app's package and its state average,
        // 250 ms.
        shadowOf(list).performItemClick(rowOf("Alpha"));
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        SingleAppInfoActivity single = Robolectric.buildActivity(SingleAppInfoActivity.class, appInfo).setup().get();
        assertEquals("com.example.alpha", single.getArguments().getString("PACKAGE"));
        assertEquals(250, single.getArguments().getLong("STATE_TIME"));
        assertEquals("Alpha", ((TextView) single.findViewById(R.id.benchmark_app_info_app_name)).getText().toString());
        // Formatted with the default locale, so the check holds whatever the decimal separator.
        assertEquals(String.format("%.2f", 0.45) + "s", ((TextView) single.findViewById(R.id.benchmark_app_info_this_run)).getText().toString());
    }

    @Test
    public void replayPlaysTheListedAppsAgainForTheSameRunsAlsoAfterRotation() {
        AccessibilityServiceReplayer replayer = TestDevice.connectReplayer();
        // Recreation keeps both result rows.
        activity = controller.recreate().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        activity.findViewById(R.id.replay_benchmark_button).performClick();
        // The replay follows the rows' order, so the first row's app launches first.
        String first = rowOf("Alpha") == 0 ? "com.example.alpha" : "com.example.beta";
        String second = first.equals("com.example.alpha") ? "com.example.beta" : "com.example.alpha";

        TestDevice.idle(0);
        assertEquals(first, shadowOf(replayer).getNextStartedActivity().getComponent().getPackageName());
        TestDevice.idle(300);
        replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, first));
        // After the first app's window and the delay, the second app starts.
        TestDevice.idle(AccessibilityServiceReplayer.DELAY_BEFORE_NEXT_APP_LAUNCH);
        assertEquals(second, shadowOf(replayer).getNextStartedActivity().getComponent().getPackageName());
        // The new log's header carries a run count of 2, the same as the results being replayed.
        assertTrue(TestDevice.readFile("finalEventLog.txt").matches("(?s)header  \\d+ 2\n.*"));
    }

    /** Exports under the name given and returns the folder that the dialog names, on external storage. */
    private File exportCsv(String name) {
        // Export starts from the menu; the dialog's message ends with the target folder.
        shadowOf(activity).clickMenuItem(R.id.action_export_csv);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is split on slashes and its last piece taken as a folder under external
        // storage.
        String[] message = shadowOf(dialog).getMessage().toString().split("/");
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so any posted export work completes before the files are read.
        TestDevice.idle(0);
        return new File(Environment.getExternalStorageDirectory(), message[message.length - 1]);
    }

    @Test
    public void csvExportWritesEachAppsRunsAndTheSummary() throws Exception {
        // Run columns hold each run's content time: Alpha 300 and 600, Beta 1000 and 500, as
        // clamped in ReplayTest.
        String csv = new String(Files.readAllBytes(new File(exportCsv("mine"), "mine.csv").toPath()));
        assertTrue(csv, csv.startsWith("\"App\",\"Run 1\",\"Run 2\"\n"));
        assertTrue(csv, csv.contains("\"Alpha\",\"300\",\"600\"\n"));
        assertTrue(csv, csv.contains("\"Beta\",\"1000\",\"500\"\n"));
        assertTrue(csv, csv.contains("\"\"\n\"runs\",\"2\"\n\"number of installed apps\","));
        // The summary ends with the API release and the kill-apps setting.
        assertTrue(csv, csv.endsWith("\"number of apps tested\",\"2\"\n\"api\",\"" + android.os.Build.VERSION.RELEASE + "\"\n\"kill apps\",\"Never\"\n"));

        // no name: the results' date
        assertTrue(new File(exportCsv(""), fileName.split("-")[0] + "CSV.csv").exists());
    }
}
