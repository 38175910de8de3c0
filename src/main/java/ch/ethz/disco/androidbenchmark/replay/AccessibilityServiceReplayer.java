/*
 * Replays a list of recorded actions as an accessibility service and then runs a benchmark over
 * what happened. playBack records the apps in use, takes a screen wake lock, clears the event log,
 * sets up the action list and handles the first action at once. Later accessibility events move
 * the replay forward only when their type equals nextEventType. Each action is posted to a Handler
 * with a delay, and waitingForLaunch blocks events until it runs. After the last action,
 * finishPlayback records the apps in use again, runs Benchmarker, opens StartServiceActivity with
 * the result file and releases the wake lock.
 */
package ch.ethz.disco.androidbenchmark.replay;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import ch.ethz.disco.androidbenchmark.benchmarking.Benchmarker;
import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.serviceactivity.StartServiceActivity;
import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;
import ch.ethz.disco.androidbenchmark.utilities.DeviceInformationHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessibilityServiceReplayer extends AccessibilityService {

    public static final String TAG = "accessibilityReplayer";

    /**
     * The values match the integers of the "killMode" preference that getKillModeFromSharedPrefs
     * parses.
     */
    public static final int MODE_KEEP_APPS_IN_RECENTS =  0;
    public static final int MODE_KILL_AFTER_EVERY_LAUNCH = 1;
    public static final int MODE_KILL_AFTER_EVERY_RUN = 2;

    /**
     * Set in onServiceConnected and cleared in onUnbind, so it is null while no service is
     * connected.
     */
    private static AccessibilityServiceReplayer sSharedInstance;
    /**
     * Counts the actions already taken. It is raised before an action is scheduled, so the delayed
     * runnables read the current action at nextActionIndex - 1.
     */
    private int nextActionIndex = 0;
    private int numberOfActions = 0;
    private ArrayList<CustomAccessibilityAction> actionsToBePerformed;
    private ArrayList<CustomAccessibilityAction> actionsPerformed;
    private CustomAccessibilityAction nextAction;
    private long lastEventTime = 0;
    private AccessibilityService thisService;
    /**
     * Event type that must arrive before the next action is taken. For actions other than a home
     * press or a launch it is left unchanged.
     */
    private int nextEventType;
    /**
     * Milliseconds between scheduled actions. Twice this value passes before playback finishes
     * after a final global action.
     */
    public static final long DELAY_BEFORE_NEXT_APP_LAUNCH = 6000;
    /**
     * The package launched last. Under MODE_KILL_AFTER_EVERY_LAUNCH it is killed 4000 ms after the
     * following launch.
     */
    private String toBeKilledPackage = "";
    private PowerManager.WakeLock wl;
    /**
     * Content-changed events from any other package are dropped, so only the launched app's own
     * redraws reach handleEvent.
     */
    private String foreGroundAppPackageName = "";
    /**
     * True from scheduling until the delayed action runs.
     */
    private boolean waitingForLaunch = false;
    private boolean isPlayBack = false;

    private int nRuns;
    private String benchmarkRunName;
    private int mode;


    private PackageManager packageManager;

    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Events are ignored outside playback and during the delay before a scheduled launch or
        // global action, so they cannot advance the action list early.
        if(isPlayBack == false || waitingForLaunch) return;

        lastEventTime = event.getEventTime();
        try {
            // If getPackageName returns null, toString throws, and the event is dropped. The &&
            // means this only happens for content-changed events.
            if(isContentChangedEvent(event) && eventNotFiredByForegroundApplication(event)) return;
        } catch (NullPointerException e) {
            return;
        }
        writeLogToFile(AccessibilityEvent.eventTypeToString(event.getEventType()) + " " + event.getPackageName() + " " + event.getEventTime() + "\n");
        lastEventTime = event.getEventTime();
        handleEvent(event.getEventType());
    }

    private boolean isContentChangedEvent(AccessibilityEvent event) {
        return AccessibilityEvent.eventTypeToString(event.getEventType()).compareTo("TYPE_WINDOW_CONTENT_CHANGED") == 0;
    }

    private boolean eventNotFiredByForegroundApplication(AccessibilityEvent event) {
        return (foreGroundAppPackageName.compareTo(event.getPackageName().toString()) != 0);
    }

    /**
     * The customActions list must hold at least one action, because setup reads element 0.
     * handleEvent is called with nextEventType itself, so the guard passes and the first action is
     * taken without waiting for any event.
     */
    public void playBack(Activity activity, ArrayList<CustomAccessibilityAction> customActions, int nRuns, String benchmarkRunName) {

        isPlayBack = true;
        saveBackgroundAppsToSharedPref(true);
        keepPhoneScreenOn();
        clearLogFile();
        assignVariablesAndCreateListsAndDoSetup(activity, customActions, nRuns, benchmarkRunName);
        handleEvent(nextEventType);
    }

    /**
     * Stores "package_label" entries under backgroundAppsStart or backgroundAppsEnd. Below API 22
     * they come from recent tasks, otherwise from usage stats. A label that cannot be found
     * becomes "NA".
     */
    private void saveBackgroundAppsToSharedPref(boolean isStart) {
        List<String> backgroundAppsPackages = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT < 22) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Lists up to 1000 recent tasks.
            List<ActivityManager.RecentTaskInfo> recentTasks = manager.getRecentTasks(1000, ActivityManager.RECENT_WITH_EXCLUDED);
            backgroundAppsPackages = new ArrayList<>();
            for (ActivityManager.RecentTaskInfo info : recentTasks) {
                String packageName = info.baseIntent.getComponent().getPackageName();
                String label;
                try {
                    label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    label = "NA";
                }
                String backgroundApp = packageName + "_" + label;
                backgroundAppsPackages.add(backgroundApp);
            }
        }
        else {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000 * 1000, time);
            if (stats != null) {
                for (UsageStats usageStats : stats) {
                    String packageName = usageStats.getPackageName();
                    String label;
                    try {
                        label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        label = "NA";
                    }
                    String backgroundApp = packageName + "_" + label;
                    backgroundAppsPackages.add(backgroundApp);
                }
            }

            // Only the usage-stats branch stores this marker when no stats were returned, so the
            // saved set is never empty there.
            if(backgroundAppsPackages.size() == 0) backgroundAppsPackages.add("NA/NA");

        }



        // The set merges duplicates, for instance one package reported in several daily buckets.
        Set<String> set = new HashSet<String>(backgroundAppsPackages);
        SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        if(isStart) {
            prefEdit.putStringSet("backgroundAppsStart", set);
        } else {
            prefEdit.putStringSet("backgroundAppsEnd", set);
        }
        // commit writes synchronously, so the start set is saved before replay begins.
        prefEdit.commit();
    }

    private void keepPhoneScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock keeps the screen bright during replay. ON_AFTER_RELEASE keeps it lit a
        // little longer once allowPhoneScreenTurnOff releases the lock.
        wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "My Tag");
        wl.acquire();
    }

    private void clearLogFile() {
        // Append is false, so the file is truncated to empty.
        CustomFileHandler.WriteStringToFileExternal("finalEventLog.txt", "", false);
    }

    /**
     * The order matters: mode and packageManager must be set before killAllApps, which uses
     * packageManager. customActions is used as given, not copied.
     */
    private void assignVariablesAndCreateListsAndDoSetup(Activity activity, ArrayList<CustomAccessibilityAction> customActions, int nRuns, String benchmarkRunName) {
        this.nRuns = nRuns;
        mode = getKillModeFromSharedPrefs();
        this.benchmarkRunName = benchmarkRunName;
        packageManager = getPackageManager();
        writeLogToFile("header" + "  " + SystemClock.uptimeMillis() + " " + nRuns + "\n");
        actionsToBePerformed = new ArrayList<>();
        actionsPerformed = new ArrayList<>();
        if(customActions != null) {
            actionsToBePerformed =  customActions;
        }
        nextActionIndex = 0;
        numberOfActions = actionsToBePerformed.size();
        storeForegroundAppAndAssignNextAction();

        nextEventType = getFirstEventType();

        if(mode != MODE_KEEP_APPS_IN_RECENTS) killAllApps();
    }

    private int getKillModeFromSharedPrefs() {
        // The preference is stored as a string. A non-numeric value makes parseInt throw, and any
        // number other than 0, 1 or 2 falls back to keeping apps.
        int m = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("killMode", "0"));
        int mode = MODE_KEEP_APPS_IN_RECENTS;
        Log.v(TAG, "KILL MODE :" + m);
        Log.v(TAG, "KILL MODE VALUE: " + m);
        switch (m) {
            case 0: mode = MODE_KEEP_APPS_IN_RECENTS;
                break;
            case 1: mode = MODE_KILL_AFTER_EVERY_LAUNCH;
                break;
            case 2: mode = MODE_KILL_AFTER_EVERY_RUN;
                break;
            default: mode = MODE_KEEP_APPS_IN_RECENTS;

        }
        return mode;
    }

    /**
     * At index 0 this points nextAction and the foreground filter at the first action.
     */
    private void storeForegroundAppAndAssignNextAction() {
            nextAction = actionsToBePerformed.get(nextActionIndex);
            foreGroundAppPackageName = nextAction.getPackageName();
    }

    /**
     * A home press or a launch waits for TYPE_WINDOW_STATE_CHANGED. Every other action type yields
     * 0.
     */
    private int getFirstEventType() {
        int type = 0;

        if(nextAction.isGlobal()) {
            if(isHomeButtonPressAction()) type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        } else {
            if(isStartActivityAction()) type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        }
        return type;
    }

    private boolean isHomeButtonPressAction() {
        return (nextAction.getAction() == GLOBAL_ACTION_HOME);
    }

    private boolean isStartActivityAction() {
        return (nextAction.getAction() == 3);
    }

    private void handleEvent(int eventType) {

        // Both conditions must hold: the event type must be the awaited one, and actions must
        // remain. Once nextActionIndex reaches numberOfActions, every event is ignored.
        if((eventType == nextEventType) && (numberOfActions > nextActionIndex)) {

            // Checked before the index is raised, so the kill happens just before the first action
            // of each run.
            if(mode == MODE_KILL_AFTER_EVERY_RUN && isNewRun()) killAllApps();

            Log.v(TAG, "NEXT EVENT IS BEING HANDLED ");
            nextAction = actionsToBePerformed.get(nextActionIndex);
            // Raising the index here makes isLastAction true as soon as the final action is taken.
            nextActionIndex++;

            if(nextAction.isGlobal()) {
                if(isHomeButtonPressAction()) nextEventType = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                try {
                    scheduleNextGlobalActionExecution();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if(isStartActivityAction()) nextEventType = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                ArrayList<Integer> performedActionTypes = new ArrayList<>();
                ArrayList<Integer> microActions = nextAction.getMicroActions();
                // Only micro-action 3 schedules anything; any other value is skipped by the
                // default case.
                for(int mA : microActions) {


                    switch (mA) {

                        // start activity
                        case 3:
                            try {
                                scheduleNextLocalActionExecution();
                            } catch (Exception e) {
                                Log.e(TAG, "ERROR - SKIP ACTION: " + e.getMessage());
                                // A launch that fails to schedule is skipped, and the following
                                // action is tried straight away through recursion, which moves the
                                // index on. If it was the last one, playback finishes.
                                if(!isLastAction()) {
                                    nextAction = actionsToBePerformed.get(nextActionIndex);
                                    nextEventType = getFirstEventType();
                                    handleEvent(nextEventType);
                                } else finishPlayback();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean isLastAction() {
        return (nextActionIndex == actionsToBePerformed.size());
    }


    /**
     * Performs the action taken last after DELAY_BEFORE_NEXT_APP_LAUNCH and records it in
     * actionsPerformed at once. If it was the final action, playback finishes a further 12000 ms
     * later, which is 18 s after scheduling.
     */
    private void scheduleNextGlobalActionExecution() {
        // As before a launch, events wait until the action is performed.
        waitingForLaunch = true;
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                waitingForLaunch = false;
                // nextActionIndex - 1 is the action taken in handleEvent, since events are blocked
                // until this runs.
                performGlobalAction(actionsToBePerformed.get(nextActionIndex - 1).getAction());
                if(isLastAction()) {
                    final Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            finishPlayback();
                        }
                    },DELAY_BEFORE_NEXT_APP_LAUNCH * 2);
                }
            }
        }, DELAY_BEFORE_NEXT_APP_LAUNCH);
        actionsPerformed.add(actionsToBePerformed.get(nextActionIndex - 1));
    }


    /**
     * The first action, with index 1 after the increment, launches with no delay; later ones wait
     * 6000 ms. The runnable reads the nextAction field when it runs, not when it is posted.
     */
    private void scheduleNextLocalActionExecution() {

        long waitTime;
        if(nextActionIndex == 1) waitTime = 0;
        else waitTime = DELAY_BEFORE_NEXT_APP_LAUNCH;
        waitingForLaunch = true;
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {

                String packageName = nextAction.getPackageName();
                Intent i = packageManager.getLaunchIntentForPackage(packageName);
                    waitingForLaunch = false;
                    foreGroundAppPackageName = nextAction.getPackageName();
                Log.v(TAG, "activityLaunch: " + DeviceInformationHelper.getInstance(thisService).isLowMemory() + " " + DeviceInformationHelper.getInstance(thisService).getFreeMemory() + " " + nextAction.getPackageName() + " " + SystemClock.uptimeMillis());
                writeLogToFile("activityLaunch: " + DeviceInformationHelper.getInstance(thisService).isLowMemory() + " " + DeviceInformationHelper.getInstance(thisService).getFreeMemory() + " "+ nextAction.getPackageName() + " " + SystemClock.uptimeMillis() + "\n");
                // A package that is gone has no launch intent, and nothing is started for it.
                if (i != null) thisService.startActivity(i);

                // When B is launched after A, A is killed 4000 ms later. The field initializer
                // copies the name first, so the reassignment below does not change which package
                // is killed. The last app launched is not killed here.
                if(mode == MODE_KILL_AFTER_EVERY_LAUNCH && !toBeKilledPackage.isEmpty()) {
                    final Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        final String packageName = toBeKilledPackage;
                        public void run() {
                            killApp(packageName);
                        }
                    },4000);
                }
                toBeKilledPackage = packageName;

                // For a final launch scheduled after the first, finishPlayback runs 12000 ms after
                // the launch, that is waitTime plus one more delay.
                if(nextActionIndex == actionsToBePerformed.size()) {
                    final Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            finishPlayback();
                        }
                    },waitTime + DELAY_BEFORE_NEXT_APP_LAUNCH);
                }
            }
        }, waitTime);
        actionsPerformed.add(nextAction);
    }


    /**
     * A non-empty entry is appended to finalEventLog.txt. An empty string instead appends the
     * filtered contents of logcat.
     */
    private void writeLogToFile(String logEntry) {

        if(logEntry.compareTo("") != 0) {
            CustomFileHandler.WriteStringToFileExternal("finalEventLog.txt", logEntry, true);
        } else {
            try {
                // -d dumps the buffer and exits. -s with *:S silences every tag except Timeline
                // and accessibilityReplayer at Info level.
                java.lang.Process p = Runtime.getRuntime().exec("logcat -d -s Timeline:I accessibilityReplayer:I  *:S");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder log=new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are kept only if they mention a launch request, an activityLaunch
                    // entry or the service's tag.
                    if(line.contains("Activity_launch_request") || line.contains("activityLaunch") || line.contains("accessibilityReplayer")) {
                        log.append(line + "\n");
                    }
                }
                CustomFileHandler.WriteStringToFileExternal("finalEventLog.txt", log.toString(), true);
                // Clearing the buffer keeps the next dump from repeating lines already written.
                Runtime.getRuntime().exec("logcat -c");
            } catch (IOException e) {
            }
        }
    }

    private boolean isNewRun() {
        // With 10 actions and 2 runs, each run has 5 actions, so the check is true at index 0 and
        // index 5.
        int nStartedApplications = numberOfActions / nRuns;
        return (nextActionIndex % nStartedApplications == 0);
    }

    /**
     * Calls killBackgroundProcesses on every installed package except system apps and the one
     * excluded by name. That call only affects processes in the background.
     */
    private void killAllApps() {
        Log.i(TAG, "KILL ALL APPS");
        List<ApplicationInfo> packages;
        packages = packageManager.getInstalledApplications(0);
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ApplicationInfo packageInfo : packages) {

            // FLAG_SYSTEM is bit value 1, so the masked result equals 1 exactly when the flag is
            // set.
            if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)continue;
            if(packageInfo.packageName.equals("mypackage"))continue;

            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }
    }


    /**
     * The package is looked up first. If it is not installed, the error is logged and nothing is
     * killed.
     */
    private void killApp(String packageName) {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ApplicationInfo packageInfo;
        try {
            packageInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Application to be killed not found");
            return;
        }
        mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        Log.i(TAG, "KILLED : " + packageName);
    }


    private void finishPlayback() {
        // Cleared first, so events arriving while the benchmark runs are ignored.
        isPlayBack = false;
        saveBackgroundAppsToSharedPref(false);
        Benchmarker benchmarker = new Benchmarker(mode, thisService, benchmarkRunName);
        String fileName = benchmarker.benchmark();

        // An empty file name from benchmark opens no activity. The wake lock is released either
        // way.
        if(fileName.compareTo("") != 0) {
            Intent i = new Intent(thisService, StartServiceActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("BENCHMARK_FILE", fileName);
            thisService.startActivity(i);
        }
        allowPhoneScreenTurnOff();
    }

    private void allowPhoneScreenTurnOff() {
        try{
            // Any error from release, for example when no lock was created, is ignored.
            wl.release();
        } catch(Throwable th) {

        }

    }


    /**
     * Returns a readable label for the mode constants and "None" for any other value.
     */
    public static String getModeString(int mode) {
        String ms = "None";
        switch (mode) {
            case MODE_KEEP_APPS_IN_RECENTS: ms = "Do not kill apps";
                break;
            case MODE_KILL_AFTER_EVERY_LAUNCH: ms = "Kill apps after every launch";
                break;
            case MODE_KILL_AFTER_EVERY_RUN: ms = "Kill apps after every run";
                break;
            default: ms = "None";

        }
        return ms;
    }




    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sSharedInstance = null;
        // Returning false means onRebind is not called if the service is bound again.
        return false;
    }

    public static AccessibilityServiceReplayer getsSharedInstance() {
        return sSharedInstance;
    }

    /**
     * Requests touch exploration mode and publishes the instance. thisService, used by the delayed
     * runnables and finishPlayback, is set only here, so playback needs a connected service.
     */
    @Override
    public void onServiceConnected() {
            Log.v(TAG, "***** onServiceConnected");
            AccessibilityServiceInfo info = getServiceInfo();
            info.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            setServiceInfo(info);
            sSharedInstance = this;
            thisService = this;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "REPLAYER DESTROYED: " + sSharedInstance);
    }


}
