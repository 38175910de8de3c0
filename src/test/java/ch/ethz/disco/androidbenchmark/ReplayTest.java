/*
 * Drives the replay path end to end under Robolectric: StartServiceActivity starts the chosen apps
 * run after run through AccessibilityServiceReplayer, the test plays the system's window events at
 * set delays, and the Benchmarker result files, the intent for the results screen and the server
 * upload are checked. Other tests write an event log straight to external storage, run Benchmarker
 * on it and parse its analysis with CustomJsonSerializer. Two apps are installed and storage
 * mounted before each test. The log format, a header with the run count followed by launch lines
 * and their window events, is shared with ResultsTest through benchmark and TWO_APPS_TWO_RUNS.
 */
package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import benchmarkserver.BenchmarkServer;
import ch.ethz.disco.androidbenchmark.benchmarking.Benchmarker;
import ch.ethz.disco.androidbenchmark.configuration.ConfigConstants;
import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;
import ch.ethz.disco.androidbenchmark.utilities.CustomJsonSerializer;
import ch.ethz.disco.androidbenchmark.utilities.UniqueIdentifierGenerator;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowConnectedService.class)
public class ReplayTest {

    @Before
    public void twoApps() {
        TestDevice.installApp("com.example.alpha", "Alpha");
        TestDevice.installApp("com.example.beta", "Beta");
        TestDevice.mountStorage();
    }

    /** Writes the event log that a replay leaves and runs Benchmarker on it, as the replayer does. */
    static String benchmark(String... logLines) {
        // Overwrites finalEventLog.txt with one line per entry and a final newline; the returned
        // name is empty when the log has no header, as the no-header test shows.
        CustomFileHandler.WriteStringToFileExternal("finalEventLog.txt", String.join("\n", logLines) + "\n", false);
        return new Benchmarker(0, RuntimeEnvironment.getApplication(), "my run").benchmark();
    }

    /** Two apps, two runs: A 300 ms then 200 ms to its window, B 400 then 500. */
    static final String[] TWO_APPS_TWO_RUNS = {
            "header  1000 2",
            "activityLaunch: 0 512 com.example.alpha 1000",
            "TYPE_WINDOW_CONTENT_CHANGED com.example.alpha 1100",
            "TYPE_WINDOW_STATE_CHANGED com.example.alpha 1300",
            "activityLaunch: 0 512 com.example.beta 8000",
            "TYPE_WINDOW_STATE_CHANGED com.example.beta 8400",
            "TYPE_WINDOW_CONTENT_CHANGED com.example.beta 9000",
            "activityLaunch: 0 512 com.example.alpha 15000",
            "TYPE_WINDOW_STATE_CHANGED com.example.alpha 15200",
            "TYPE_WINDOW_CONTENT_CHANGED com.example.alpha 16000",
            "activityLaunch: 0 512 com.example.beta 22000",
            "TYPE_WINDOW_STATE_CHANGED com.example.beta 22500"};

    @Test
    public void startReplaysTheChosenAppsRunAfterRunThenWritesShowsAndUploadsTheirLaunchTimes() throws Exception {
        // A local server at the configured address takes the upload; it is stopped in finally so a
        // failed assertion does not leave it running for the next test.
        BenchmarkServer server = new BenchmarkServer(ConfigConstants.SERVER_ADDR);
        try {
            AccessibilityServiceReplayer replayer = TestDevice.connectReplayer();
            // Two runs are stored before the activity starts, so the replay plays the chosen apps
            // twice.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("nRuns", 2).commit();
            StartServiceActivity activity = Robolectric.setupActivity(StartServiceActivity.class);
            // the list's first app is this one
            android.widget.ListView apps = (android.widget.ListView) activity.findViewById(android.R.id.list);
            // Checks Alpha and Beta; each run launches them in this order.
            apps.setItemChecked(1, true);
            apps.setItemChecked(2, true);
            activity.findViewById(R.id.startBenchmarkButton).performClick();

            // the system's part: each app's window shows 300 (Alpha) or 400 ms (Beta) after its launch
            String[] expected = {"com.example.alpha", "com.example.beta", "com.example.alpha", "com.example.beta"};
            for (int i = 0; i < expected.length; i++) {
                // The first launch happens right away; each later one only after
                // DELAY_BEFORE_NEXT_APP_LAUNCH following the previous app's window.
                TestDevice.idle(i == 0 ? 0 : AccessibilityServiceReplayer.DELAY_BEFORE_NEXT_APP_LAUNCH);
                assertEquals(expected[i], shadowOf(replayer).getNextStartedActivity().getComponent().getPackageName());
                // Exactly one launch per step: a second pending start would mean an app was
                // launched early.
                assertNull(shadowOf(replayer).getNextStartedActivity());
                TestDevice.idle(100);
                replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, expected[i]));
                // Even steps are Alpha, 100 + 200 = 300 ms after launch; odd steps are Beta, 100 +
                // 300 = 400 ms.
                TestDevice.idle(i % 2 == 0 ? 200 : 300);
                replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, expected[i]));
            }
            // the last app still draws 900 ms after its launch
            TestDevice.idle(500);
            replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.beta"));
            // Two delays leave the replay time to finish the last run and open the results screen.
            TestDevice.idle(2 * AccessibilityServiceReplayer.DELAY_BEFORE_NEXT_APP_LAUNCH);

            Intent results = shadowOf(replayer).getNextStartedActivity();
            assertEquals(StartServiceActivity.class.getName(), results.getComponent().getClassName());
            // The results screen gets the Benchmark.txt name, and the analysis and log files share
            // its prefix.
            String fileName = results.getStringExtra("BENCHMARK_FILE");
            assertTrue(fileName.endsWith(" - Benchmark.txt"));
            // A: 300 both ways; B: 400, then content 400 (its first content change came early) and 900
            assertEquals("com.example.alpha 300 300\ncom.example.beta 400 650\nTotalDuration   950 0 2 700\n",
                    sortedApps(TestDevice.readFile(fileName)));
            // The Benchmark.txt total above, 950, is Alpha's 300 plus Beta's content average (400
            // + 900) / 2 = 650, and its last field 700 is the per-run state sum 300 + 400.
            String analysis = TestDevice.readFile(fileName.replace("Benchmark.txt", "BenchmarkAnalysis.txt"));
            assertTrue(analysis, analysis.contains("com.example.beta,-,Beta,-,state,-,400,-,400,-,400,-,content,-,650,-,400,-,900,-,memory,-,"));
            // The replay's event log is kept beside the results with its launch lines.
            assertTrue(TestDevice.readFile(fileName.replace("Benchmark.txt", "finalEventLog.txt")).contains("activityLaunch: "));

            // The upload arrives on its own schedule, so the test waits until the server holds
            // one.
            TestDevice.waitFor(() -> server.getUploads().size() == 1);
            JSONObject upload = server.getUploads().get(0);
            assertEquals(UniqueIdentifierGenerator.getDeviceId(activity), upload.getString("uid"));
            // n_runs arrives as a string, and singleappresults holds one entry per tested app.
            assertEquals("2", upload.getString("n_runs"));
            assertEquals(2, upload.getJSONArray("singleappresults").length());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWindowDuringTheWaitBeforeHomeLeavesTheNextActionForTheHomeScreen() {
        AccessibilityServiceReplayer replayer = TestDevice.connectReplayer();
        // Opens Alpha, goes home with global action 2, then opens Beta, all in one run.
        replayer.playBack(null, new java.util.ArrayList<>(java.util.Arrays.asList(
                new CustomAccessibilityAction("local,3,com.example.alpha,com.example.alpha.MainActivity,Alpha,"),
                new CustomAccessibilityAction("global,2"),
                new CustomAccessibilityAction("local,3,com.example.beta,com.example.beta.MainActivity,Beta,"))), 1, "");
        TestDevice.idle(0);
        assertEquals("com.example.alpha", shadowOf(replayer).getNextStartedActivity().getComponent().getPackageName());
        replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.alpha"));
        TestDevice.idle(1000);
        // the app opens another window while home waits
        replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.alpha"));
        TestDevice.idle(AccessibilityServiceReplayer.DELAY_BEFORE_NEXT_APP_LAUNCH);
        // Alpha's second window during the wait is not taken for the home screen: home is pressed
        // once, yet Beta is not launched.
        assertEquals(java.util.Arrays.asList(2), shadowOf(replayer).getGlobalActionsPerformed());
        assertNull(shadowOf(replayer).getNextStartedActivity());

        // Only the launcher's window lets the replay go on to Beta after another delay.
        replayer.onAccessibilityEvent(TestDevice.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.launcher3"));
        TestDevice.idle(AccessibilityServiceReplayer.DELAY_BEFORE_NEXT_APP_LAUNCH);
        assertEquals("com.example.beta", shadowOf(replayer).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Benchmark.txt with its app lines sorted: Benchmarker writes them in a hash map's order. */
    private static String sortedApps(String results) {
        String[] lines = results.split("\n");
        // All lines but the last, TotalDuration, are sorted, so the app lines compare in a fixed
        // order while the total stays last.
        java.util.Arrays.sort(lines, 0, lines.length - 1);
        return String.join("\n", lines) + "\n";
    }

    @Test
    public void benchmarkerTakesStateDurationsAndContentDurationsClampedToThem() {
        // States: Alpha 300 and 200 average 250, Beta 400 and 500 average 450; contents average
        // (300 + 600) / 2 = 450 and (1000 + 500) / 2 = 750, which sum to the total 1200.
        String fileName = benchmark(TWO_APPS_TWO_RUNS);
        // A content: 100 ms raised to its state's 300, then 1000 cut to 3 x 200; B: 1000 kept,
        // then a content change before its launch gives its state's 500
        assertEquals("com.example.alpha 250 450\ncom.example.beta 450 750\nTotalDuration  my run 1200 0 2 700\n",
                sortedApps(TestDevice.readFile(fileName)));
        String analysis = TestDevice.readFile(fileName.replace("Benchmark.txt", "BenchmarkAnalysis.txt"));
        // Per run, states sum to 300 + 400 and 200 + 500, contents to 300 + 1000 and 600 + 500.
        assertTrue(analysis, analysis.contains("stateChangedDurations,-,700,-,700,-,\ncontentChangedDurations,-,1300,-,1100,-,\n"));
    }

    @Test
    public void benchmarkerCountsEachLaunchOfASingleRepeatedApp() {
        // Three runs of one app: states 200, 300 and 100 average 200; content 400 stays under 3 x
        // 200, the two runs without a content change take their state, and (400 + 300 + 100) / 3
        // truncates to 266.
        String fileName = benchmark("header  1 3",
                "activityLaunch: 0 512 com.example.alpha 1000",
                "TYPE_WINDOW_STATE_CHANGED com.example.alpha 1200",
                "TYPE_WINDOW_CONTENT_CHANGED com.example.alpha 1400",
                "activityLaunch: 0 512 com.example.alpha 8000",
                "TYPE_WINDOW_STATE_CHANGED com.example.alpha 8300",
                "activityLaunch: 0 512 com.example.alpha 15000",
                "TYPE_WINDOW_STATE_CHANGED com.example.alpha 15100");
        assertEquals("com.example.alpha 200 266\nTotalDuration  my run 266 0 3 200\n", TestDevice.readFile(fileName));
    }

    @Test
    public void benchmarkerWithoutHeaderGivesNoResult() {
        // Without a header line no results file is named.
        assertEquals("", benchmark("activityLaunch: 0 512 com.example.alpha 1000",
                "TYPE_WINDOW_STATE_CHANGED com.example.alpha 1200"));
    }

    @Test
    public void jsonSerializerReadsTheAnalysisThatBenchmarkerWrites() throws Exception {
        String fileName = benchmark(TWO_APPS_TWO_RUNS);
        String analysis = TestDevice.readFile(fileName.replace("Benchmark.txt", "BenchmarkAnalysis.txt"));
        // The second argument is stored as log_file.
        JSONObject json = CustomJsonSerializer.stringToJsonBenchmarkAnalysis(analysis, "the log");
        assertEquals(UniqueIdentifierGenerator.getDeviceId(RuntimeEnvironment.getApplication()), json.getString("uid"));
        assertEquals("0", json.getString("mode"));
        assertEquals("2", json.getString("n_runs"));
        assertEquals(android.os.Build.MODEL, json.getString("model"));
        assertEquals("2", json.getString("n_apps_tested"));
        // The benchmark name keeps a trailing space.
        assertEquals("my run ", json.getString("benchmark_name"));
        assertEquals("the log", json.getString("log_file"));
        assertEquals("700,700", json.getString("duration_total_state_integer_list"));
        JSONArray apps = json.getJSONArray("singleappresults");
        // App order follows Benchmarker's output, so Alpha is picked by its package.
        JSONObject alpha = apps.getJSONObject(0).getString("application_package").equals("com.example.alpha")
                ? apps.getJSONObject(0) : apps.getJSONObject(1);
        assertEquals("Alpha", alpha.getString("application_name"));
        assertEquals("250", alpha.getString("duration_state_average"));
        assertEquals("300,200", alpha.getString("duration_state_integer_list"));
        assertEquals("450", alpha.getString("duration_content_average"));
        // The content list holds each run's clamped value, and the memory list the 512 from each
        // launch line.
        assertEquals("300,600", alpha.getString("duration_content_integer_list"));
        assertEquals("512,512", alpha.getString("free_memory_integer_list"));
        assertEquals("0,0", alpha.getString("is_low_memory_integer_list"));

        // a header too short for its fields ends the parse: no app results
        JSONObject shortHeader = CustomJsonSerializer.stringToJsonBenchmarkAnalysis(
                "header,-,some-uid,-,1,-,\ncom.example.alpha,-,Alpha,-,state,-,1,-,content,-,2,-,memory,-,isLowMemory,-,\n", null);
        assertEquals("some-uid", shortHeader.getString("uid"));
        assertEquals("1", shortHeader.getString("mode"));
        // Fields before the cut, uid and mode, are kept; later ones are absent.
        assertFalse(shortHeader.has("n_runs"));
        assertFalse(shortHeader.has("singleappresults"));
    }
}
