/*
 * Shows a benchmark's results: it inflates a layout, reads the benchmark file name from its
 * arguments and embeds a BenchmarkResultsListFragment child, handing it this fragment and that
 * name. Setters store the run count and totals, and updateTotalTimeTextView renders the
 * content-changed total once the view exists. App selections reported by the child are relayed to
 * the host activity, which onAttach requires to implement OnAppSelectedListener. The replay button
 * delegates to the child with the stored run count, and a shared-preferences flag keeps the
 * introductory dialog to a single showing.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.androidbenchmark.replay.AccessibilityServiceReplayer;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

public class BenchmarkResultsFragment extends Fragment implements BenchmarkResultsListFragment.OnAppSelectedListener {
    public static final String TAG = "BenchmarkResAc.";

    /**
     * Stays null when the fragment has no arguments, and is then passed to the child as null.
     */
    public String benchmarkFileName;
    private String benchmarkRunName;
    private String benchmarkAnalysisFileName;
    private Long totalTime;
    private Long totalTimeContentChangedBased;
    /**
     * Stays 0 until setnRuns is called, and is used both for the replay request and for the
     * "Averaged over" text.
     */
    private int nRuns;
    private AccessibilityServiceReplayer replayer;
    private int mode;
    private BenchmarkResultsListFragment benchmarkResultsListFragment;
    // allows activity to communicate with BenchmarkFragment
    public interface OnAppSelectedListener {
        void onAppSelected(Bundle args);
    }

    /**
     * Set in onAttach, so it is non-null for any selection that arrives while the fragment is
     * attached.
     */
    private OnAppSelectedListener callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentActivity = getActivity();
        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with the host's name so the cause shows at attach time.
            callback = (OnAppSelectedListener) parentActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentActivity.toString() + " must implement OnAppSelectedListener");
        }
    }

    /**
     * Lets the child report selections to this parent, which passes them on to the activity
     * unchanged.
     */
    @Override
    public void onAppSelected(Bundle args) {
        callback.onAppSelected(args);
    }


    private Activity parentActivity;
    private Fragment thisFragment;
    private View view;
    private TextView totalTimeTextview;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.benchmark_results_fragment,container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thisFragment = this;
        parentActivity = getActivity();
        this.view = getView();
        FragmentManager fm = getChildFragmentManager();

        Bundle extras = this.getArguments();
        if (extras != null) {
            benchmarkFileName = extras.getString("BENCHMARK_FILE");
            // Keeps the text before the first hyphen, so "abc-1.txt" gives "abc-
            // BenchmarkAnalysis.txt"; a name without a hyphen is kept whole.
            benchmarkAnalysisFileName = benchmarkFileName.split("-")[0] + "- BenchmarkAnalysis.txt";
        }

        Button replayBenchmarkButton = view.findViewById(R.id.replay_benchmark_button);
        replayBenchmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child is assigned further down in this same method, before any click can
                // reach this listener; the second argument is always an empty string.
                benchmarkResultsListFragment.startReplay(nRuns,"");
            }
        });

        totalTimeTextview = view.findViewById(R.id.benchmark_results_total_time);
        // Cleared so nothing shows until updateTotalTimeTextView has totals to display.
        totalTimeTextview.setText("");

        Fragment currentFragment = fm.findFragmentById(R.id.benchmark_results_fragment_container);
        // The list child is added only when the container is empty, so a restored child is not
        // added a second time; a restored one gets this fragment and the file again.
        if (currentFragment == null) {
            benchmarkResultsListFragment = new BenchmarkResultsListFragment();
            benchmarkResultsListFragment.setParentFragment(thisFragment);
            benchmarkResultsListFragment.setBenchmarkFileName(benchmarkFileName);
            fm.beginTransaction().add(R.id.benchmark_results_fragment_container, benchmarkResultsListFragment).commit();
        } else {
            benchmarkResultsListFragment = (BenchmarkResultsListFragment) currentFragment;
            benchmarkResultsListFragment.setParentFragment(thisFragment);
            benchmarkResultsListFragment.setBenchmarkFileName(benchmarkFileName);
        }
        // Runs after parentActivity is set above, because the dialog and the preferences both
        // depend on it.
        checkFirstRun();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = this.getActivity();
        // Rebuilds the activity's options menu each time this screen returns to the foreground.
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public String getBenchmarkFileName() {
        return benchmarkFileName;
    }

    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }

    public void setTotalTimeContentChangedBased(Long totalTime) {
        this.totalTimeContentChangedBased = totalTime;
    }

    public void setnRuns(int nRuns) {
        this.nRuns = nRuns;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void updateTotalTimeTextView() {
        // The view is null before onViewCreated, so an earlier call changes nothing; callers must
        // call again once the view exists.
        if (totalTimeTextview != null) {
            // The value is treated as milliseconds and divided as a double, so 12345 with 3 runs
            // reads "Total Time: 12.345s" followed by "Averaged over 3 runs".
            String totalTimeString = "Total Time: " + (double)totalTimeContentChangedBased/1000 +"s \nAveraged over " + nRuns + " runs";
            totalTimeTextview.setText(totalTimeString);
        }
    }

    public String getBenchmarkAnalysisFileName() {
        return benchmarkAnalysisFileName;
    }

    public void checkFirstRun() {
        // Show the introductory dialog only once
        SharedPreferences prefs = parentActivity.getSharedPreferences(
                "PREFERENCE", Context.MODE_PRIVATE);
        // When the key is absent, the default of true makes the first visit show the dialog.
        boolean firstRun = prefs.getBoolean("isFirstBenchmarkResult", true);

        if (firstRun) {
            new AlertDialog.Builder(parentActivity)
                    .setTitle("Benchmark Results")
                    .setMessage(MessageStrings.BENCHMARK_RESULTS_MESSAGE)
                    .setNeutralButton("OK", null)
                    .show();
            // The flag is written right after show() rather than in a button handler, so leaving
            // the dialog any way still prevents it from reappearing; apply() saves in the
            // background.
            parentActivity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean(
                    "isFirstBenchmarkResult", false).apply();
        }
    }
}
