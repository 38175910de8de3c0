/*
 * Sends the JSON from CustomJsonSerializer as the body of a POST to SERVER_URL on an AsyncTask, so
 * the network call stays off the main thread. The reply is only logged on the main thread; callers
 * get nothing back and the upload is not retried.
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
import java.net.URL;

/**
 * Uploads a finished benchmark: the analysis text and the log, turned into JSON by
 * CustomJsonSerializer, are posted to the server's upload endpoint on a background task.
 */
public class PostDataToServer {

    public static String TAG = "postdatatoserver";
    public static String SERVER_URL = ConfigConstants.SERVER_ADDR + "storephonedata/upload";

    public void sendTestMessageToServer(String analysis, String log) {
        // Returns at once; the request runs later in the background.
        new HttpAsyncTask().execute(CustomJsonSerializer.stringToJsonBenchmarkAnalysis(analysis, log).toString());
    }

    /**
     * Returns the reply's body on HTTP 200, its status message on any other code, and "FAIL" when
     * the request can't be made.
     */
    private static String sendToServer(String json) {
        // Stays "FAIL" when opening, writing or reading throws an IOException.
        String response = "FAIL";
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(SERVER_URL).openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("POST");

            // The body is written and the stream closed before getResponseCode, which then waits
            // for the server's reply.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "utf-8");
            wr.write(json);
            wr.flush();
            wr.close();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line gets a newline back, so a non-empty body ends with one.
                    sb.append(line + "\n");
                }
                br.close();
                response = sb.toString();
            } else {
                response = con.getResponseMessage();
            }
            con.disconnect();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return response;
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... jsons) {
            // Only the first string is sent; execute passes exactly one here.
            return sendToServer(jsons[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread with the value doInBackground returned.
            Log.v(TAG, "UPLOAD RESULT: " + result);
        }
    }
}
