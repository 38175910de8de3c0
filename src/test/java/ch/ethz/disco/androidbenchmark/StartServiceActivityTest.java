package ch.ethz.disco.androidbenchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.PopupMenu;

import ch.ethz.disco.androidbenchmark.benchmarking.ApplicationPickerFragment;
import ch.ethz.disco.androidbenchmark.benchmarking.BenchmarkResultsFragment;
import ch.ethz.disco.androidbenchmark.benchmarking.SingleAppInfoActivity;
import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartServiceActivityTest {

    private static Fragment shown(StartServiceActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherWelcomesOnceAndOpensThePicker() {
        StartServiceActivity activity = Robolectric.setupActivity(StartServiceActivity.class);
        assertTrue(shown(activity) instanceof ApplicationPickerFragment);
        assertEquals(MessageStrings.WELCOME_MESSAGE_L, shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage().toString());

        int shownOnFirstStart = ShadowAlertDialog.getShownDialogs().size();
        Robolectric.setupActivity(StartServiceActivity.class);
        assertEquals(shownOnFirstStart, ShadowAlertDialog.getShownDialogs().size());
    }
}
