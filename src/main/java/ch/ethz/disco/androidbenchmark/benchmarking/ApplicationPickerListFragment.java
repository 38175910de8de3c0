/*
 * Lists each launchable app as a check box row, built from ActivityStarterHelper's launch actions
 * with the global entry dropped, and stores the installed apps in the default preferences. The
 * check states live only in the ListView, and row position i is also index i of appActions, so
 * every method reads or sets them by position up to appActions.size(). Saving writes the checked
 * apps' launch actions to an external file; loading reads that file back and matches by package.
 * onViewCreated must have run first, as it creates activityStarterHelper and fills appActions.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;
import ch.ethz.disco.androidbenchmark.utilities.ActivityStarterHelper;
import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The phone's launchable apps, each with a check box. A row's position is the app's id in
 * ActivityStarterHelper.
 */
public class ApplicationPickerListFragment extends ListFragment {
    public static final String TAG = "ApplicationPickerList";
    public static final String SELECTION_FILE_NAME = "savedSelection.txt";

    private ActivityStarterHelper activityStarterHelper;
    /**
     * The launch actions in row order; its size is the row count at which every loop here stops.
     */
    private ArrayList<CustomAccessibilityAction> appActions = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activityStarterHelper = new ActivityStarterHelper(getActivity().getPackageManager());
        ArrayList<String> appNames = new ArrayList<>();
        Set<String> installedApps = new HashSet<>();
        for (CustomAccessibilityAction action : activityStarterHelper.getAllCustomAccessibilityActions()) {
            // The home entry comes last and is not an app.
            if (action.isGlobal()) continue;
            appActions.add(action);
            appNames.add(action.getNameOfNodeToActOn());
            // Each entry joins package and label with an underscore, e.g.
            // "com.example.alpha_Alpha"; being a set, a repeated pair counts once.
            installedApps.add(action.getPackageName() + "_" + action.getNameOfNodeToActOn());
        }
        // Benchmarker writes this set into the analysis.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putStringSet("installedApps", installedApps).apply();

        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, appNames));
        // Multiple choice lets setItemChecked and isItemChecked keep one independent state per
        // row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    public void checkAllBoxes() {
        setAllBoxes(true);
    }

    public void uncheckAllBoxes() {
        setAllBoxes(false);
    }

    private void setAllBoxes(boolean checked) {
        for (int i = 0; i < appActions.size(); i++) {
            getListView().setItemChecked(i, checked);
        }
    }

    /**
     * Positions come out in ascending order, e.g. rows 2 and 3 checked give [2, 3]; none checked
     * gives an empty list.
     */
    private ArrayList<Integer> getCheckedAppIds() {
        ArrayList<Integer> appIds = new ArrayList<>();
        for (int i = 0; i < appActions.size(); i++) {
            if (getListView().isItemChecked(i)) appIds.add(i);
        }
        return appIds;
    }

    public void saveSelection() {
        CustomFileHandler.WriteActionListToFileExternal(SELECTION_FILE_NAME,
                activityStarterHelper.getSpecificCustomAccessibilityActions(getCheckedAppIds()), false);
    }

    /**
     * Checks the saved apps that are still installed, and only those.
     */
    public void loadSelection() {
        // Only package names are compared, so a saved app whose label differs still matches, and
        // saved packages with no row are ignored.
        Set<String> savedPackages = new HashSet<>();
        for (CustomAccessibilityAction action : CustomFileHandler.ReadActionListFromFileExternal(SELECTION_FILE_NAME)) {
            savedPackages.add(action.getPackageName());
        }
        for (int i = 0; i < appActions.size(); i++) {
            getListView().setItemChecked(i, savedPackages.contains(appActions.get(i).getPackageName()));
        }
    }

    /**
     * The checked apps' launch actions, nRuns times over: AccessibilityServiceReplayer and
     * Benchmarker count a run per repetition.
     */
    public ArrayList<CustomAccessibilityAction> writeCustomAccessibilityActionsToList(int nRuns) {
        // Read once, so each repetition launches the same apps in the same row order; nRuns 2 with
        // rows 2 and 3 checked gives ids 2, 3, 2, 3.
        ArrayList<Integer> appIds = getCheckedAppIds();
        ArrayList<CustomAccessibilityAction> actions = new ArrayList<>();
        for (int run = 0; run < nRuns; run++) {
            actions.addAll(activityStarterHelper.getSpecificCustomAccessibilityActions(appIds));
        }
        return actions;
    }
}
