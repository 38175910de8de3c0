/*
 * Shows one app's launch time from the latest benchmark run and compares it with other phones'
 * results fetched from a server. onCreate reads the package, name and timings from the hosting
 * SingleAppInfoActivity. onViewCreated fills the header views, shows this run's time in seconds,
 * and starts HttpAsyncTask. The task posts the package, device id and model as JSON on a
 * background thread, then on the UI thread turns the returned JSON array into list rows with a
 * percentage difference. contentTimeD, model and adapter are set in onViewCreated before the task
 * starts, and onPostExecute reads all three.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.ethz.disco.androidbenchmark.configuration.ConfigConstants;
import ch.ethz.disco.androidbenchmark.utilities.DeviceInformationHelper;
import com.jaredrummler.android.device.DeviceName;
import ch.ethz.disco.androidbenchmark.utilities.UniqueIdentifierGenerator;
import ch.ethz.disco.gino.androidbenchmarkaccessibilityrecorder.R;

import java.io.BufferedReader;
import java.io.File;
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

public class SingleAppInfoFragment extends ListFragment {

	/*
     * Constants
     */
    public static String TAG = "singleAppInfoFragment";
    /**
     * Built once when the class loads; SERVER_ADDR must end with a slash because the path is
     * appended directly.
     */
    public static String SERVER_URL = ConfigConstants.SERVER_ADDR + "storephonedata/getsingleappresult";

    /*
     * Attributes
     */
    private Activity parentActivity;
    /**
     * Gives the inner task the fragment's context and its isAdded/isRemoving lifecycle checks; set
     * in onCreate, before onViewCreated builds the adapter and the task.
     */
    private ListFragment thisFragment;

    /**
     * Launch time in milliseconds, as delivered in the CONTENT_TIME extra.
     */
    private long contentTime;
    private long stateTime;
    /**
     * contentTime in seconds; shown in the header and used as the base of every percentage in the
     * server comparison.
     */
    private double contentTimeD;
    private String appName;
    private String appPackage;
    private Drawable icon;
    private File apkFile;
    /**
     * Compared with each server row's model so the row for this device can be marked.
     */
    private String model;

    /**
     * Backing list of the adapter; adapter.add appends here and refreshes the ListView.
     */
    private ArrayList<String> listItems=new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private View view;

    ListView lv;
    ImageView iv;
    TextView appNameV;
    TextView thisRunTv;
    TextView tv;


    /*
     * Methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.single_app_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "ON VIEW CREATED CALLED-------------");

        /*
         * Display selected results phone in the list
         */
        View fragmentView = this.getView();
        appNameV = fragmentView.findViewById(R.id.benchmark_app_info_app_name);
        iv = fragmentView.findViewById(R.id.benchmark_app_info_icon);
        thisRunTv = fragmentView.findViewById(R.id.benchmark_app_info_this_run);
        adapter = new ArrayAdapter<String>(thisFragment.getContext(), android.R.layout.simple_list_item_1, listItems);
        this.setListAdapter(adapter);

        // If the package is unknown, the exception is swallowed and the image view keeps whatever
        // the layout gives it.
        try {
            icon = parentActivity.getPackageManager().getApplicationIcon(appPackage);
            iv.setImageDrawable(icon);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        appNameV.setText(appName);

        // For example, 1234 ms becomes 1.234 and is shown as "1.23s"; String.format uses the
        // default locale, so the decimal separator can be a comma.
        contentTimeD = (double) contentTime/1000;
        thisRunTv.setText(String.format("%.2f", contentTimeD) + "s");

        // Must be set before the task runs, because onPostExecute compares server models against
        // it.
        model = DeviceInformationHelper.getInstance(parentActivity).getModel();
        /*
         * Get data from server and dispaly on top of this run
         */
        new SingleAppInfoFragment.HttpAsyncTask().execute(appPackage,
                UniqueIdentifierGenerator.getDeviceId(parentActivity), model);

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentActivity = getActivity();
        thisFragment = this;

        // The host must be a SingleAppInfoActivity, or the cast throws. Without extras the fields
        // stay null and 0.
        Bundle extras = ((SingleAppInfoActivity) parentActivity).getArguments();
        if (extras != null) {
            Log.v(TAG, "RECEIVED EXTRAS");

            appPackage = extras.getString("PACKAGE");
            appName = extras.getString("NAME");
            contentTime = extras.getLong("CONTENT_TIME");
            stateTime = extras.getLong("STATE_TIME");
        }

    }

    /*
     * Method to send JSON-String to server (to get benchmark results for selected app)
     */
    private static String sendToServer(String queriedApp, String uid, String model) {
        // Every early exit returns this exact "FAIL", which is the only value that triggers the
        // connection alert. A non-200 reply returns the status message instead; that message then
        // fails JSON parsing and produces the "n/a" row.
        String response="FAIL";

        Log.v(TAG, "SENT TO SERVER:  " + queriedApp + " " + uid + " "+ model);

        JSONObject jo = new JSONObject();
        try {

            jo.put("queried_app", queriedApp);
            jo.put("uid", uid);
            jo.put("model", model);

        } catch (JSONException err){
            Log.e(TAG, "MALFORMED JSON: " + err.getMessage());
        }

        URL url;
        try {   // Open connection
            url = new URL(SERVER_URL);
        } catch (MalformedURLException err) {
            Log.e(TAG, err.toString());
            return response;
        }

        HttpURLConnection con;
        try {
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException err) {
            Log.e(TAG, err.toString());
            Log.v(TAG, response);
            return response;
        }


        // Output must be enabled before getOutputStream, or writing the JSON body fails.
        con.setDoOutput(true);
        con.setDoInput(true);

        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");

        // The method has to be set before the output stream is requested, because that call starts
        // the request.
        try {
            con.setRequestMethod("POST");
        } catch (ProtocolException err) {
            Log.e(TAG, err.toString());
            return response;
        }

        /*
         * Write JSON to output stream
         */
        try {
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();
            wr.close();
        } catch (IOException err) {
            Log.e(TAG, err.toString());
            con.disconnect();
            return response;
        }

        try {
            StringBuilder sb = new StringBuilder();
            // Blocks until the server answers; an IOException here or while reading keeps the
            // "FAIL" value.
            int httpResult = con.getResponseCode();
            if (httpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Each line gets a newline appended; JSONArray parsing ignores this trailing
                    // whitespace.
                    sb.append(line + "\n");
                }
                br.close();
                Log.v(TAG, " RESPONSE: " + sb.toString());
                response = sb.toString();
            }else{
                Log.v(TAG, " REQUEST FAILED: " + con.getResponseMessage());
                response = con.getResponseMessage();
            }
        } catch (IOException err) {
            Log.e(TAG, err.toString());
        }
        // Also releases the reply's stream when reading it failed.
        con.disconnect();

        return response;
    }


    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Created when the task object is constructed in onViewCreated, so it uses the fragment's
         * context while the fragment is attached.
         */
        private final ProgressDialog dialog = new ProgressDialog(thisFragment.getContext());

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread, where Android forbids network calls. The parameter order
            // package, device id, model must match the execute call.
            return sendToServer(params[0], params[1], params[2]);
        }

        // onPreExecute called before the doInBackgroud starts displaying 'progressDialog'
        @Override
        protected void onPreExecute(){
            Log.v(TAG, "DIALOG SHOW");
            this.dialog.setMessage("Please wait");
            this.dialog.show();
        }

        // onPostExecute displays the results of the doInBackgroud and also we
        // can hide progress dialog.
        @Override
        protected void onPostExecute(String result) {

            Log.v(TAG, "ASYNCTAST RESULT: " + result);
            // Only the literal "FAIL" takes this branch; any other string, including an HTTP error
            // message, goes to JSON parsing.
            if(result.compareTo("FAIL") == 0) {

                // The dialog is dismissed only while the fragment is not being removed.
                if (dialog.isShowing() && !thisFragment.isRemoving()) {
                    Log.v(TAG, "DISMISS DIALOG 1");
                    dialog.dismiss();
                }

                // A screen that was left meanwhile has no context to show the alert in.
                if (!thisFragment.isAdded()) return;
                new AlertDialog.Builder(thisFragment.getContext())
                        .setTitle("Connection Problem")
                        .setMessage("Please make sure you have a stable Internet connection.")
                        .setNeutralButton("OK", null)
                        .show();
            }else {
                JSONArray array;

                try {
                    // The reply is expected to be an array of objects, each with "content_avg" in
                    // seconds and "model".
                    array = new JSONArray(result); // Convert String back to JSONArray

                    String pModel;
                    double content_avg;
                    double diff;
                    int percentageDiff;
                    String percentageDiffS;

                    double content_avg_this = contentTimeD;

                    /*
                     * Each entry is represented by one phone using its model as identifier
                     */
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject row = array.getJSONObject(i);
                        content_avg = row.getDouble("content_avg");
                        pModel = row.getString("model");


                        Log.v(TAG, "XXX: " + content_avg + " " +model);

                        // A positive diff means the other phone is slower. For example,
                        // content_avg 2.0 and this run 1.6 give diff 0.4 and 0.4/1.6*100 = 25,
                        // shown as " / +25%". The int cast truncates toward zero, so -12.9 becomes
                        // -12.
                        diff = content_avg-content_avg_this;
                        percentageDiff = (int)(diff/content_avg_this*100);

                        // Only positive values get an explicit plus; negatives already carry their
                        // minus sign, and zero shows "0%".
                        if(percentageDiff > 0){
                            percentageDiffS = " / +" + percentageDiff + "%";
                        }else{
                            percentageDiffS = " / " + percentageDiff + "%";
                        }

                        // DeviceName.getDeviceName maps the model code to a marketing name and
                        // falls back to the raw model when none is known.
                        if(pModel.compareTo(model) == 0) {
                            adapter.add("-> Your Phone (" + DeviceName.getDeviceName(pModel, pModel) + "):  " + content_avg + "s" + percentageDiffS);
                        } else {
                            adapter.add(DeviceName.getDeviceName(pModel, pModel) + ": " + content_avg + "s" + percentageDiffS);
                        }

                    }

                    if (dialog.isShowing() && !thisFragment.isRemoving()) {
                        Log.v(TAG, "DISMISS DIALOG 2");
                        dialog.dismiss();
                    }

                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    adapter.add("Your Phone:  n/a");

                    if (dialog.isShowing() && !thisFragment.isRemoving()) {
                        dialog.dismiss();
                    }

                } // catch (JSONException e)

            }
        }
    };


}
