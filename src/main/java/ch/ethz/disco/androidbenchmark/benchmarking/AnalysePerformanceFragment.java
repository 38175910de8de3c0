/*
 * Fetches this device's performance analysis from the server and fills two lists with it: tips for
 * the user and a comparison with other phone models. Once the view exists, onViewCreated captures
 * the host activity and the fragment, shows the first-visit help once, binds both adapters and
 * starts an HttpAsyncTask with the device id. The task posts the id as JSON on a background thread
 * through sendToServer, which returns either the reply body or a failure string. onPostExecute
 * then turns that on the UI thread into a verdict text, list rows or a connection alert. The
 * adapters and the result text view are the state shared between the setup and the task's result
 * handler.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.ethz.disco.androidbenchmark.configuration.ConfigConstants;
import ch.ethz.disco.androidbenchmark.configuration.MessageStrings;
import ch.ethz.disco.androidbenchmark.utilities.DeviceInformationHelper;
import com.jaredrummler.android.device.DeviceName;
import ch.ethz.disco.androidbenchmark.utilities.UniqueIdentifierGenerator;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysePerformanceFragment extends ListFragment {
    public static final String TAG = "performanceanalysis";

    private TextView analysisResultTv;
    /**
     * adapter backs the fragment's own list of tips, and adapterComparePhones backs the separate
     * comparison list. Each wraps one of the ArrayLists below, so add() on an adapter grows that
     * list.
     */
    private ArrayAdapter<String> adapter, adapterComparePhones;
    private ArrayList<String> listItems = new ArrayList<String>();
    private ArrayList<String> listItemsComparePhones = new ArrayList<String>();

    private ListView comparePhonesListView;

    /**
     * The model string of this device, compared exactly with each server entry's model field to
     * pick out the user's own row.
     */
    private String phoneModel;

    private Activity parentActivity;
    private Fragment thisFragment;

    private View view;

    @Override
    public void onResume() {
        super.onResume();
        // Asks the host activity to rebuild its options menu each time this fragment comes back to
        // the foreground.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.analyse_performance_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View fragmentView = getView();
        // parentActivity and thisFragment must be set before checkFirstRun runs and before the
        // HttpAsyncTask is constructed, because both read them.
        parentActivity = getActivity();
        thisFragment = this;

        checkFirstRun();

        // get Phone Model
        phoneModel = DeviceInformationHelper.getInstance(getContext()).getModel();

        analysisResultTv = fragmentView.findViewById(R.id.analyse_performance_result);

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, listItems);
        setListAdapter(adapter);

        comparePhonesListView = fragmentView.findViewById(R.id.compare_other_phones_list);

        adapterComparePhones = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, listItemsComparePhones);
        comparePhonesListView.setAdapter(adapterComparePhones);

        // Each view creation starts a new request, with the device id as its only parameter.
        new HttpAsyncTask().execute(UniqueIdentifierGenerator.getDeviceId(getContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the background thread. Returns "FAIL" when the URL, the connection, the method or
     * the request body cannot be set up or written. Returns the full reply body on HTTP 200 and
     * the server's status message for any other code. An I/O error while checking the status or
     * reading the body leaves the result at "FAIL".
     */
    private static String sendToServer(String uID) {
        String response = "FAIL";

        // create a json object
        JSONObject jo = new JSONObject();
        try {
            // A failure here is only logged, and the request is still sent with whatever the
            // object holds.
            jo.put("uid", uID);
        } catch (JSONException e) {
            Log.e(TAG, "MALFORMED JSON: " + e.getMessage());
        }

        // communicate with the server
        URL url = null;
        try {
            url = new URL(ConfigConstants.SERVER_ADDR + "storephonedata/getphoneanalysis");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
            return response;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            Log.v(TAG, response);
            return response;
        }
        // Both directions are enabled because the id is written in the request body and the
        // analysis is read back; the two headers declare JSON for each direction.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        try {
            con.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, e.toString());
            return response;
        }

        try {
            // The body is written with the platform default charset, while the reply below is
            // decoded as UTF-8.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();
            wr.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            con.disconnect();
            return response;
        }

        try {
            StringBuilder sb = new StringBuilder();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //Get Response
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((con.getInputStream()), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so each line gets a newline again: a
                    // two-line body "{" and "}" becomes "{\n}\n".
                    sb.append(line + "\n");
                }
                br.close();
                Log.v(TAG, " RESPONSE: " + sb.toString());
                response = sb.toString();
            } else {
                Log.v(TAG, " REQUEST FAILED: " + con.getResponseMessage());
                // A non-200 reply yields its reason phrase. onPostExecute compares that phrase
                // with the failure strings or tries to parse it as JSON.
                response = con.getResponseMessage();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        // Also releases the reply's stream when reading it failed.
        con.disconnect();

        return response;
    }

    /**
     * Shows the analysis help dialog only while the isFirstRunAnalysis flag in the private
     * PREFERENCE file is absent or true, then stores false so that later visits skip it. apply()
     * writes to disk in the background, but the in-memory value changes at once. Requires
     * parentActivity and thisFragment to be set.
     */
    public void checkFirstRun() {
        boolean isFirstRun = this.parentActivity.getSharedPreferences("PREFERENCE", this.parentActivity.MODE_PRIVATE)
                .getBoolean("isFirstRunAnalysis", true);
        if (isFirstRun) {
            new AlertDialog.Builder(this.thisFragment.getContext())
                    .setTitle("Performance Analysis")
                    .setMessage(MessageStrings.BENCHMARK_ANALYSIS_MESSAGE)
                    .setNeutralButton("OK", null)
                    .show();
            // mark first time has ran.
            this.parentActivity.getSharedPreferences("PREFERENCE", this.parentActivity.MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstRunAnalysis", false)
                    .apply();
        }
    }

    /**
     * Runs sendToServer off the UI thread and hands its string to onPostExecute on the UI thread.
     * The progress dialog stays up for the whole request.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Built when the task is constructed, so thisFragment must already have a context at that
         * point.
         */
        private ProgressDialog dialog = new ProgressDialog(thisFragment.getContext());

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter, the device id, is used.
            String uID = params[0];

            return sendToServer(uID);
        }

        // onPreExecute
        protected void onPreExecute() {
            dialog.setMessage("Please wait");
            dialog.show();
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(String result) {
            Log.v(TAG, "ASYNCTAST RESULT: " + result);

            // interpret the results

            if (result.compareTo("FAIL") == 0 || result.compareTo("INTERNAL SERVER ERROR") == 0) {
                if (dialog.isShowing() && !thisFragment.isRemoving())
                    dialog.dismiss();

                // A screen that was left meanwhile has no context to show the alert in.
                if (!thisFragment.isAdded()) return;
                new AlertDialog.Builder(thisFragment.getContext())
                        .setTitle("Connection Problem")
                        .setMessage("Please make sure you have a stable Internet connection.")
                        .setNeutralButton("OK", null)
                        .show();
            } else {
                try {
                    // The reply must be an object with the keys this_phone, this_phone_all,
                    // all_other_phones, should_restart, should_uninstall_apps and uptime_days. A
                    // missing key throws and ends in the catch below.
                    JSONObject jObject = new JSONObject(result);
                    JSONArray jsonArray = new JSONArray();

                    // COMPARE PERFORMANCE WITH OTHER USERS OF THE SAME PHONE
                    double content_avg_this = jObject.getDouble("this_phone");
                    // Starts as the server's figure for all users of this model. Below, it is
                    // replaced by the time of the list entry whose model equals this device's
                    // model, if there is one. It is the baseline for the slowness verdict.
                    double content_avg_all = jObject.getDouble("this_phone_all");
                    jsonArray = jObject.getJSONArray("all_other_phones");
                    int should_restart = jObject.getInt("should_restart");
                    int should_uninstall_apps = jObject.getInt("should_uninstall_apps");
                    int uptimeDays = jObject.getInt("uptime_days");

                    boolean isSlow = false;

                    // if there are not other phones in the database for us to compare to...
                    if(jsonArray.length() < 2) {
                        adapterComparePhones.add("Sorry, not enough data to compare to other phones. Check back later or try to perform the benchmark with fewer, more popular, Apps!");
                    }
                    else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject p = (JSONObject) jsonArray.get(i);
                            String model = p.getString("model");
                            double time = p.getDouble("average_time");
                            double diff = time - content_avg_this;
                            // The difference as a percentage of this phone's average, truncated
                            // toward zero by the cast. With this phone at 2.0s, another phone at
                            // 2.5s gives diff 0.5 and +25, and one at 1.9s gives -5. Zero shows as
                            // " / 0%" with no sign.
                            int percentageDiff = (int) ((diff / content_avg_this) * 100);
                            String percentageDiffS;

                            if (percentageDiff > 0) {
                                percentageDiffS = " / +" + percentageDiff + "%";
                            } else {
                                percentageDiffS = " / " + percentageDiff + "%";
                            }

                            if (model.compareTo(phoneModel) == 0) {
                                adapterComparePhones.add("--> Your Phone (" + DeviceName.getDeviceName(model, model) + "): " + time + "s" + percentageDiffS);
                                content_avg_all = time;
                            } else if (model.compareTo("Your latest result") == 0) {
                                adapterComparePhones.add("--> " + DeviceName.getDeviceName(model, model) + ": " + time + "s");
                            } else
                                adapterComparePhones.add(DeviceName.getDeviceName(model, model) + ": " + time + "s" + percentageDiffS);
                        }
                    }

                        // check whether this phone is more than 10% slower than the average of the same phone type
                        if (content_avg_this < content_avg_all + content_avg_all * 0.10) {
                            analysisResultTv.setText("Nice, your phone performs normally! However, try our tips to make it even faster!");
                        } else {
                            analysisResultTv.setText("Bummer! Your phone performs slower than other users with the same phone! Try Our tips to improve your performance!");
                            isSlow = true;
                        }

                        if (isSlow) {
                            adapter.add("Try clearing your Recent Apps and run the benchmark again!");
                        }

                        if (should_restart == 1) {
                            adapter.add("Last reboot was more than " + uptimeDays + " days ago. Try a reboot to improve performance and then run the last benchmark again to compare!");
                        }

                        if (should_uninstall_apps == 1) {
                            adapter.add("You have an above average number of installed apps. Having too many apps installed can greatly impair your phones performance. Try to uninstall apps you never use!");
                        }

                        // Keeps the tips list from ever being empty after a successful parse.
                        if (adapter.getCount() == 0) {
                            adapter.add("Nothing to be done!");
                        }

                        // The progress dialog is dismissed only after all rows have been added.
                        if (dialog.isShowing() && !thisFragment.isRemoving())
                            dialog.dismiss();

                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    // A reply that is not the analysis, such as another error status's message,
                    // ends as a failed request does.
                    onPostExecute("FAIL");
                }
            }

        }
    }

}
