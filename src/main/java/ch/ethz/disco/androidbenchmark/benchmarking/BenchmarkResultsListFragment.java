/*
 * Reads a results file line by line: the TotalDuration line sets the parent's totals, mode and run
 * count, and each three-field line becomes a row showing the app's label and content time in
 * seconds. Four parallel lists keep each row's package, label and both times at the row's
 * position, so a click can hand them to the parent in a Bundle. setParentFragment and
 * setBenchmarkFileName must be called before the view is created, as onViewCreated uses both.
 * startReplay maps the listed packages back to launch actions and plays them through the shared
 * replayer.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.androidbenchmark.utilities.ActivityStarterHelper;
import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;

import java.util.ArrayList;

/**
 * Lists the apps of a results file that Benchmarker wrote, each by its name with its launch time,
 * and hands the parent fragment the totals of its last line.
 */
public class BenchmarkResultsListFragment extends ListFragment {
    public static final String TAG = "BenchmarkResultsList";

    // allows the list to tell its parent which app was clicked
    public interface OnAppSelectedListener {
        void onAppSelected(Bundle args);
    }

    private BenchmarkResultsFragment parentFragment;
    private String benchmarkFileName;
    private ArrayList<String> packages = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<Long> stateTimes = new ArrayList<>();
    private ArrayList<Long> contentTimes = new ArrayList<>();

    public void setParentFragment(Fragment parentFragment) {
        // The cast requires the parent to be a BenchmarkResultsFragment; any other fragment throws
        // ClassCastException here.
        this.parentFragment = (BenchmarkResultsFragment) parentFragment;
    }

    public void setBenchmarkFileName(String benchmarkFileName) {
        this.benchmarkFileName = benchmarkFileName;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PackageManager pm = getActivity().getPackageManager();
        ArrayList<String> rows = new ArrayList<>();
        // "<package> <state average> <content average>" for each app, then
        // "TotalDuration  <name> <content total / runs> <mode> <runs> <state total / runs>"
        for (String line : CustomFileHandler.ReadStringListFromFileExternal(benchmarkFileName)) {
            // Fields of the TotalDuration line are taken from the end, which skips the empty field
            // the double space makes and any spaces in the name: "TotalDuration  run 8000 1 5
            // 6000" gives n = 7, content total 8000, mode 1, runs 5 and state total 6000.
            String[] splitLine = line.split(" ");
            int n = splitLine.length;
            if (line.startsWith("TotalDuration")) {
                parentFragment.setTotalTime(Long.parseLong(splitLine[n - 1]));
                parentFragment.setTotalTimeContentChangedBased(Long.parseLong(splitLine[n - 4]));
                parentFragment.setnRuns(Integer.parseInt(splitLine[n - 2]));
                parentFragment.setMode(Integer.parseInt(splitLine[n - 3]));
                parentFragment.updateTotalTimeTextView();
            } else if (n == 3) {
                String name;
                try {
                    name = pm.getApplicationLabel(pm.getApplicationInfo(splitLine[0], 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that is no longer installed is shown by its package name.
                    name = splitLine[0];
                }
                long contentTime = Long.parseLong(splitLine[2]);
                packages.add(splitLine[0]);
                names.add(name);
                stateTimes.add(Long.parseLong(splitLine[1]));
                contentTimes.add(contentTime);
                // Times are divided by 1000 and shown with two decimals, e.g. 1234 becomes
                // "1.23s".
                rows.add(name + ": " + String.format("%.2f", (double) contentTime / 1000) + "s");
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle args = new Bundle();
        args.putString("PACKAGE", packages.get(position));
        args.putString("NAME", names.get(position));
        args.putLong("CONTENT_TIME", contentTimes.get(position));
        args.putLong("STATE_TIME", stateTimes.get(position));
        parentFragment.onAppSelected(args);
    }

    /**
     * Plays the listed apps back again, nRuns times over, through the connected replayer; without
     * one, nothing starts.
     */
    public void startReplay(int nRuns, String name) {
        AccessibilityServiceReplayer replayer = AccessibilityServiceReplayer.getsSharedInstance();
        if (replayer == null) return;

        ActivityStarterHelper activityStarterHelper = new ActivityStarterHelper(getActivity().getPackageManager());
        ArrayList<CustomAccessibilityAction> allApps = activityStarterHelper.getAllCustomAccessibilityActions();
        ArrayList<Integer> appIds = new ArrayList<>();
        // Each package takes the first index in the full action list with the same package; a
        // package not installed now gets no id and is left out of the replay.
        for (String pkg : packages) {
            for (int i = 0; i < allApps.size(); i++) {
                if (allApps.get(i).getPackageName().compareTo(pkg) == 0) {
                    appIds.add(i);
                    break;
                }
            }
        }
        ArrayList<CustomAccessibilityAction> actions = new ArrayList<>();
        for (int run = 0; run < nRuns; run++) {
            actions.addAll(activityStarterHelper.getSpecificCustomAccessibilityActions(appIds));
        }
        // Nothing is played when nRuns is below 1 or no listed package is installed.
        if (!actions.isEmpty()) replayer.playBack(getActivity(), actions, nRuns, name);
    }
}
