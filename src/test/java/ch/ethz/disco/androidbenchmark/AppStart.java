/*
 * Runs the app once inside Robolectric and prints what its main screen shows instead of asserting
 * anything. It starts BenchmarkServer at ConfigConstants.SERVER_ADDR, installs three apps on the
 * test device and mounts storage before launching StartServiceActivity, then prints the title, the
 * visible menu items, the app rows with their check marks, the start button's text and each dialog
 * shown. The server is stopped in a finally block even if a step throws.
 */
package ch.ethz.disco.androidbenchmark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import benchmarkserver.BenchmarkServer;
import ch.ethz.disco.androidbenchmark.configuration.ConfigConstants;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): the app under Robolectric, its host here, from its launcher, with the server
 * stand-in of stubs/ running at ConfigConstants.SERVER_ADDR; prints what the main screen shows.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BenchmarkServer server = new BenchmarkServer(ConfigConstants.SERVER_ADDR);
        try {
            // the device's part: a few launchable apps, storage mounted
            TestDevice.installApp("com.android.chrome", "Chrome");
            TestDevice.installApp("com.google.android.gm", "Gmail");
            TestDevice.installApp("com.whatsapp", "WhatsApp");
            TestDevice.mountStorage();

            StartServiceActivity activity = Robolectric.setupActivity(StartServiceActivity.class);
            System.out.println("\n=== " + activity.getTitle() + " (server: " + ConfigConstants.SERVER_ADDR + ")");
            // The popup only supplies an empty Menu for onCreateOptionsMenu to fill and set
            // visibility on.
            Menu menu = new PopupMenu(activity, activity.findViewById(R.id.fragment_container)).getMenu();
            activity.onCreateOptionsMenu(menu);
            StringBuilder items = new StringBuilder("Menu:");
            for (int i = 0; i < menu.size(); i++) {
                // Hidden items are skipped, so with the picker shown the export item does not
                // print.
                if (menu.getItem(i).isVisible()) items.append(" [").append(menu.getItem(i).getTitle()).append("]");
            }
            System.out.println(items);
            // android.R.id.list is the ListView of the picker's ListFragment.
            ListView apps = (ListView) activity.findViewById(android.R.id.list);
            for (int i = 0; i < apps.getCount(); i++) {
                System.out.println((apps.isItemChecked(i) ? "[x] " : "[ ] ") + apps.getItemAtPosition(i));
            }
            System.out.println("(" + ((Button) activity.findViewById(R.id.startBenchmarkButton)).getText() + ")");
            // On a first start this includes the welcome dialog.
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                System.out.println("\n--- dialog: " + shadowOf((AlertDialog) dialog).getTitle() + "\n"
                        + shadowOf((AlertDialog) dialog).getMessage());
            }
        } finally {
            server.stop();
        }
    }
}
