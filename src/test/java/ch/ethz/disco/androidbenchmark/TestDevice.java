/*
 * Simulates the device side of the tests. It installs packages with launcher activities in
 * Robolectric's package manager, mounts external storage, and enables and connects the replay
 * service. It also builds events stamped with the device clock and runs the main looper, either
 * for a set time or until a condition holds. Two shadows give the service a persistent info object
 * and let window nodes be searched by text.
 */
package ch.ethz.disco.androidbenchmark;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The device's and the system's part in the tests: installed apps, storage, accessibility, events. */
public class TestDevice {

    /**
     * Registers the package and one activity named packageName + ".MainActivity" with a
     * MAIN/LAUNCHER filter, so queries for launchable apps find it. For example,
     * installApp("com.a", "A") yields component com.a/com.a.MainActivity, labelled "A" for both
     * app and activity.
     */
    public static void installApp(String packageName, String label) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".MainActivity";
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = label;
        packageManager.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), launcher);
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static String readFile(String fileName) {
        return CustomFileHandler.readStringFromFileExternal(fileName);
    }

    /** The user turns the service on and the system connects it. */
    public static AccessibilityServiceReplayer connectReplayer() {
        // The secure settings are written before the service is created, so the service is already
        // listed as enabled when it is created and connected; the value names it as package/class.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder/ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer");
        AccessibilityServiceReplayer replayer = Robolectric.setupService(AccessibilityServiceReplayer.class);
        // setupService only creates the service, so the system's connect callback is called here
        // by hand.
        replayer.onServiceConnected();
        return replayer;
    }

    /** An event as the system sends it, now. */
    public static AccessibilityEvent event(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        // Under Robolectric, uptimeMillis is the paused device clock, so events made after
        // idle(ms) carry times ms later.
        event.setEventTime(SystemClock.uptimeMillis());
        return event;
    }

    /** Lets the main thread run for ms milliseconds of the device's time. */
    public static void idle(long ms) {
        // Advances the device clock by ms and runs every main-thread task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread until a background task's result shows. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps (about 10 s of real time), then returns even
        // if the condition is still false, so callers must assert it themselves. Each round drains
        // the main looper so results posted from a background thread get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The service as the system connects it: with its info. */
    @Implements(AccessibilityService.class)
    public static class ShadowConnectedService extends ShadowAccessibilityService {
        /**
         * One info object per shadow, so whatever the service sets on it is what later
         * getServiceInfo calls return.
         */
        private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }
    }

    /** A node of a window as the system searches it: by text, in itself and its descendants. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowSearchableNode extends ShadowAccessibilityNodeInfo {
        @RealObject
        private AccessibilityNodeInfo node;

        /**
         * Depth-first, case-insensitive substring search that lists a node before its descendants;
         * for example, "ok" matches both "OK" and "Book".
         */
        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // Nodes without text are not matched, but their children are still searched.
            if (node.getText() != null && node.getText().toString().toLowerCase().contains(text.toLowerCase())) {
                found.add(node);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                found.addAll(node.getChild(i).findAccessibilityNodeInfosByText(text));
            }
            return found;
        }
    }
}
