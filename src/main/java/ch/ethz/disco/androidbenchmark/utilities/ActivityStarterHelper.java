/*
 * Collects the device's launchable apps once, at construction, and turns them into action strings
 * and CustomAccessibilityAction objects. loadApps fills three lists in step, so one index picks
 * the package, the activity class and the label of the same app. Callers pass such indices, or
 * HOME_BUTTON_ID for the home action, and get one string or action per index, in the order given.
 */
package ch.ethz.disco.androidbenchmark.utilities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;

import java.util.ArrayList;
import java.util.List;

public class ActivityStarterHelper {
	public static final int HOME_BUTTON_ID = -1;
	public static final String TAG = "activitystarter";
	/**
	 * These three lists are appended together in loadApps, so index i in each refers to the same
	 * launcher activity, and getSpecificActionStrings depends on that alignment.
	 */
	private ArrayList<String> classes = new ArrayList<>();
	private ArrayList<String> packages = new ArrayList<>();
	private ArrayList<String> appNames = new ArrayList<>();

	/**
	 * Builds the ids 0..n-1 for every loaded app and then appends HOME_BUTTON_ID, so with 3 apps
	 * the ids are [0, 1, 2, -1] and the home action comes last.
	 */
	public ArrayList<String> getAllActionStrings() {
		ArrayList<Integer> appIds = new ArrayList<>();
		for (int i = 0; i < this.classes.size(); i++) {
			appIds.add(i);
		}
		appIds.add(HOME_BUTTON_ID);
		return getSpecificActionStrings(appIds);
	}

	public ArrayList<String> getSpecificActionStrings(ArrayList<Integer> appIds) {
		ArrayList<String> actionStrings = new ArrayList<>();
		for (Integer i: appIds){
			// HOME_BUTTON_ID (-1) is not a list index and maps to a fixed global action string;
			// any other id must lie in 0..size-1 or get throws IndexOutOfBoundsException.
			if (i == HOME_BUTTON_ID){
				actionStrings.add("global,2");
			}else {
			// Produces "local,3,<package>,<activity class>,<label>," with a trailing comma after
			// the label.
			actionStrings.add("local,3,"
					+  this.packages.get(i) + ","
					+  this.classes.get(i) + ","
					+  this.appNames.get(i) + ",");
			}
		}
		return actionStrings;
	}

	public ArrayList<CustomAccessibilityAction> getAllCustomAccessibilityActions(){
		ArrayList<String> actionStrings = getAllActionStrings();
		ArrayList<CustomAccessibilityAction> customActions = new ArrayList<>();
		for(String s : actionStrings){
			customActions.add(new CustomAccessibilityAction(s));
			Log.v(TAG, "CREATED ACTION: " + customActions.toString());
		}
		return customActions;
	}


	public ArrayList<CustomAccessibilityAction> getSpecificCustomAccessibilityActions(ArrayList<Integer> appIds){
		ArrayList<String> actionStrings = getSpecificActionStrings(appIds);
		ArrayList<CustomAccessibilityAction> customActions = new ArrayList<>();
		for(String s : actionStrings){
			customActions.add(new CustomAccessibilityAction(s));
			Log.v(TAG, "CREATED ACTION: " + customActions.toString());
		}
		return customActions;
	}

	/*
	 * loads all the installed launchable apps
	 */
	private void loadApps(PackageManager manager) {
		packages = new ArrayList<>();
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);

		// Finds activities that answer MAIN with category LAUNCHER; the check below keeps only
		// those whose package also has a launch intent.
		List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
		for (ResolveInfo ri : availableActivities) {
			if(manager.getLaunchIntentForPackage(ri.activityInfo.packageName) != null){
				packages.add(ri.activityInfo.packageName);
				classes.add(ri.activityInfo.name);
				appNames.add(ri.loadLabel(manager).toString());
				Log.v(TAG, "LAUNCHABLE APP FOUND: " + ri.loadLabel(manager));
			}
		}
	}

	/**
	 * Loads the apps here so the lists are filled before any getter is called.
	 */
	public ActivityStarterHelper(PackageManager manager){
		this.loadApps(manager);
	}
}
