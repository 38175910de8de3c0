/*
 * Tests the two screens that query the benchmark server, AnalysePerformanceActivity and
 * SingleAppInfoActivity, against a local BenchmarkServer filled with analyses sent through
 * PostDataToServer. Uploads are built in the analysis format Benchmarker writes, a header and then
 * one line per app whose content time is what the screens compare, and each upload is awaited
 * before the next is sent. The screens fill their lists only after the server answers, so rows
 * waits for a list to fill. The failure tests check for a Connection Problem alert with every
 * progress dialog closed, and that screens destroyed before their request fails do not show one.
 */
package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import benchmarkserver.BenchmarkServer;
import ch.ethz.disco.androidbenchmark.benchmarking.AnalysePerformanceActivity;
import ch.ethz.disco.androidbenchmark.benchmarking.SingleAppInfoActivity;
import ch.ethz.disco.androidbenchmark.configuration.ConfigConstants;
import ch.ethz.disco.androidbenchmark.utilities.PostDataToServer;
import ch.ethz.disco.androidbenchmark.utilities.UniqueIdentifierGenerator;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    /**
     * One day in milliseconds; uptimes are given in this unit.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Uploads an analysis as a replay makes it: "<package> <content ms>" for each app. */
    private static void upload(BenchmarkServer server, String uid, String model, int installedApps, long uptime, String... apps)
            throws InterruptedException {
        // The header carries the uid, model, installed app count, uptime and app count; all other
        // values are fixed.
        StringBuilder sb = new StringBuilder("header,-," + uid + ",-,0,-,1,-,os,-,inc,-,35,-,device,-," + model
                + ",-,product,-,brand,-,1920,-,1080,-,420,-,4000,-,1000,-,cpu,-," + installedApps + ",-,1,-,100,-,15,-,"
                + uptime + ",-," + apps.length + ",-, ,-,\n");
        for (String app : apps) {
            String[] pkgAndTime = app.split(" ");
            // State is fixed at 100 ms, and the app's content time fills both content fields.
            sb.append(pkgAndTime[0] + ",-,App,-,state,-,100,-,100,-,content,-," + pkgAndTime[1] + ",-," + pkgAndTime[1]
                    + ",-,memory,-,512,-,isLowMemory,-,0,-,\n");
        }
        // The count taken before sending lets the wait spot this upload even when earlier ones
        // exist.
        int before = server.getUploads().size();
        new PostDataToServer().sendTestMessageToServer(sb.toString(), "log");
        TestDevice.waitFor(() -> server.getUploads().size() > before);
    }

    /** Another phone of this model, a Pixel 2, then this phone: up 8 days, with more apps than the others. */
    private static BenchmarkServer serverWithUploadsOfTwoModels() throws Exception {
        BenchmarkServer server = new BenchmarkServer(ConfigConstants.SERVER_ADDR);
        // Same model as this phone, 30 apps, up one day.
        upload(server, "another", Build.MODEL, 30, DAY_MS, "com.example.alpha 2000", "com.example.beta 2000");
        // A walleye, listed as Pixel 2, with only Alpha.
        upload(server, "a-pixel", "walleye", 20, 0, "com.example.alpha 500");
        // This phone: 70 apps, up just over 8 days.
        upload(server, UniqueIdentifierGenerator.getDeviceId(RuntimeEnvironment.getApplication()), Build.MODEL, 70,
                8 * DAY_MS + 1, "com.example.alpha 1000", "com.example.beta 3000");
        return server;
    }

    private static List<String> rows(Activity activity, int listId) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(listId);
        TestDevice.waitFor(() -> list.getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    @Test
    public void analysisComparesThisPhoneWithTheUploadsOfEachModel() throws Exception {
        BenchmarkServer server = serverWithUploadsOfTwoModels();
        try {
            // Pixel 2's -75% is (0.5 - 2.0) / 2.0, measured against this model's 2.0s.
            Activity analysis = Robolectric.setupActivity(AnalysePerformanceActivity.class);
            // this phone's latest: (1.0 + 3.0) / 2 s; its model: (2 + 2 + 1 + 3) / 4 s
            assertEquals(Arrays.asList("--> Your latest result: 2.0s", "--> Your Phone (" + Build.MODEL + "): 2.0s / 0%",
                    "Pixel 2: 0.5s / -75%"), rows(analysis, R.id.compare_other_phones_list));
            assertEquals("Nice, your phone performs normally! However, try our tips to make it even faster!",
                    ((TextView) analysis.findViewById(R.id.analyse_performance_result)).getText().toString());
            List<String> tips = rows(analysis, android.R.id.list);
            assertEquals(2, tips.size());
            // Uptime over 8 days brings the reboot tip; 70 installed apps, above the others' 30
            // and 20, bring the app-count tip.
            assertEquals("Last reboot was more than 8 days ago. Try a reboot to improve performance and then run the last benchmark again to compare!", tips.get(0));
            assertTrue(tips.get(1).startsWith("You have an above average number of installed apps."));
        } finally {
            server.stop();
        }
    }

    private static ActivityController<SingleAppInfoActivity> singleApp(String pkg) {
        // This run's content time is 1000 ms and its state time 400 ms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleAppInfoActivity.class)
                .putExtra("PACKAGE", pkg).putExtra("NAME", "Alpha").putExtra("CONTENT_TIME", 1000L).putExtra("STATE_TIME", 400L);
        return Robolectric.buildActivity(SingleAppInfoActivity.class, intent).setup();
    }

    @Test
    public void singleAppComparesThisRunWithEachModelThatUploadedTheApp() throws Exception {
        BenchmarkServer server = serverWithUploadsOfTwoModels();
        try {
            // This model's Alpha uploads, 2000 and 1000 ms, average 1.5s, which is +50% over this
            // run's 1000 ms; Pixel 2's 500 ms is -50%.
            assertEquals(Arrays.asList("-> Your Phone (" + Build.MODEL + "):  1.5s / +50%", "Pixel 2: 0.5s / -50%"),
                    rows(singleApp("com.example.alpha").get(), android.R.id.list));

            // No upload has this package: the progress dialog closes and the list stays empty.
            Activity unknown = singleApp("com.example.unknown").get();
            TestDevice.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ((ListView) unknown.findViewById(android.R.id.list)).getCount());
        } finally {
            server.stop();
        }
    }

    private static void assertConnectionProblem() throws InterruptedException {
        // Waits for the alert's title, then checks that no progress dialog is left showing.
        TestDevice.waitFor(() -> "Connection Problem".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Connection Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) assertFalse(dialog.isShowing());
        }
        // Dismisses the alert before the next screen is checked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    @Test
    public void withTheServerDownOrAnErrorReplyTheScreensReportAConnectionProblem() throws Exception {
        // No server runs here, so both screens fail to connect.
        for (Activity screen : Arrays.asList(Robolectric.setupActivity(AnalysePerformanceActivity.class), singleApp("com.example.alpha").get())) {
            assertConnectionProblem();
        }
        // no upload of this phone: 500; a server under another path: 404
        for (String addr : Arrays.asList(ConfigConstants.SERVER_ADDR, ConfigConstants.SERVER_ADDR.replace("/androidbenchmark/", "/elsewhere/"))) {
            BenchmarkServer server = new BenchmarkServer(addr);
            try {
                Robolectric.setupActivity(AnalysePerformanceActivity.class);
                assertConnectionProblem();
            } finally {
                server.stop();
            }
        }
    }

    @Test
    public void leavingTheScreensBeforeTheServerFailsDoesNotCrashTheApp() {
        // Holds the screens' background tasks until runAll, so both screens are destroyed before
        // their requests fail.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        for (ActivityController<?> screen : Arrays.asList(Robolectric.buildActivity(AnalysePerformanceActivity.class).setup(), singleApp("com.example.alpha"))) {
            screen.pause().stop().destroy();
        }
        // The requests now fail with no server running, after both screens are gone.
        background.runAll();
        TestDevice.idle(0);
        // A screen already destroyed must show no Connection Problem alert.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && "Connection Problem".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
