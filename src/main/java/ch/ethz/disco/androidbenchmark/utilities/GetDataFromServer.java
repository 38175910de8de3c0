/*
 * Queries the server for stored results of one app. getAppInfoFromServer starts an AsyncTask,
 * whose background step runs sendToServer: it posts a JSON body with queried_app, uid and model,
 * and returns the reply body, the HTTP status message or "FAIL". onPostExecute then parses that
 * string and logs the app_name and content_avg fields.
 */
package ch.ethz.disco.androidbenchmark.utilities;

import android.os.AsyncTask;
import android.util.Log;

import ch.ethz.disco.androidbenchmark.configuration.ConfigConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDataFromServer {

    public static String TAG = "getdataformserver";
    public static String SERVER_URL = ConfigConstants.SERVER_ADDR +
            "storephonedata/getsingleappresult";

    /**
     * AsyncTask.execute has to be called on the main thread; the request itself runs on a
     * background thread.
     */
    public void getAppInfoFromServer(String model) {
        new HttpAsyncTask().execute(model);
    }

    /**
     * The app and uid sent are fixed values; only the model comes from the caller.
     */
    private static String sendToServer(String model) {

        String queried_app = "com.android.chrome";
        String uid = "0a0a-1b1b-2c2c-3d3d";

        // Returned unchanged when the URL, the connection, the method or the request write fails.
        String response_code_string = "FAIL";

        JSONObject jo = new JSONObject();
        try {
            jo.put("queried_app", queried_app);
            jo.put("uid", uid);
            jo.put("model", model);
        } catch (JSONException e) {
            Log.e(TAG, "MALFORMED JSON: " + e.getMessage());
        }

        URL url;

        try {
            url = new URL(SERVER_URL);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
            return response_code_string;
        }

        HttpURLConnection con;
        try {
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            Log.v(TAG, response_code_string);
            return response_code_string;
        }

        // Output must be enabled before the body is written through getOutputStream.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");

        try {
            con.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, e.toString());
            return response_code_string;
        }

        try {
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jo.toString());
            wr.flush();
            wr.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            con.disconnect();
            return response_code_string;
        }

        try {
            StringBuilder sb = new StringBuilder();
            int httpResult = con.getResponseCode();

            // Only a 200 reply has its body read, with each line followed by a newline; any other
            // status returns its message text.
            if (httpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                Log.v(TAG, " RESPONSE: " + sb.toString());
                response_code_string = sb.toString();
            } else {
                Log.v(TAG, " REQUEST FAILED: " + con.getResponseMessage());
                response_code_string = con.getResponseMessage();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        // Also releases the reply's stream when reading it failed.
        con.disconnect();

        return response_code_string;
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... models) {
            // Only the first model argument is sent.
            return sendToServer(models[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.v(TAG, "ASYNCTAST RESULT: " + result);
            try {
                // A "FAIL" or a status message is not valid JSON, so it ends up in the
                // JSONException log rather than being parsed.
                JSONObject jObject    = new JSONObject(result);
                String name           = jObject.getString("app_name");
                int    content_avg = jObject.getInt("content_avg");
                Log.v(TAG, "PARSED FROM JSON: " + name + " " + content_avg);
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
        }
    }

}
