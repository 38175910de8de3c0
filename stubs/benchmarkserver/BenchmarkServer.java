/*
 * Stand-in for the benchmark server at ConfigConstants.SERVER_ADDR, which can't be had here. It
 * runs in-process on a plain ServerSocket, at the address that the "benchmark.server" setting
 * gives, keeps the uploads in memory and answers the app's two queries from them alone:
 *
 *   POST storephonedata/upload            the JSON of CustomJsonSerializer (PostDataToServer): kept
 *   POST storephonedata/getphoneanalysis  {"uid"}: the analysis that AnalysePerformanceFragment reads
 *   POST storephonedata/getsingleappresult {"queried_app", "uid", "model"}: one {model, content_avg}
 *                                         a model that uploaded that app (SingleAppInfoFragment)
 *
 * Times are averages of the uploads' duration_content_average (ms), in seconds, rounded to 2
 * decimals. A query it can't answer (no upload of that uid, a malformed body) gets status 500 with
 * the reason phrase "INTERNAL SERVER ERROR", the reply that the app checks for; the JDK's HTTP
 * server can't set its own reason phrase, so the stand-in writes its status lines itself. It reads
 * one request per connection, with a Content-Length body, and closes the connection after replying;
 * any other path gets 404.
 */
package benchmarkserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BenchmarkServer {

    /** The stand-in's own threshold: an uptime of this many days or more suggests a restart. */
    public static final long RESTART_AFTER_DAYS = 7;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private interface Answer {
        String answer(JSONObject request) throws JSONException;
    }

    private final ServerSocket server;
    private final Thread acceptor;
    private final Map<String, Answer> answers = new HashMap<>();
    private final List<JSONObject> uploads = new ArrayList<>();

    /** Starts listening at the host, port and path of serverAddr, e.g. http://127.0.0.1:18765/androidbenchmark/. */
    public BenchmarkServer(String serverAddr) throws IOException {
        URI uri = URI.create(serverAddr);
        server = new ServerSocket(uri.getPort(), 50, InetAddress.getByName(uri.getHost()));
        String base = uri.getPath() + "storephonedata/";
        answers.put(base + "upload", this::store);
        answers.put(base + "getphoneanalysis", this::phoneAnalysis);
        answers.put(base + "getsingleappresult", this::singleAppResult);
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket connection = server.accept()) {
                    reply(connection);
                } catch (IOException e) {
                    // closed by stop(), or a client that went away: take the next connection
                }
            }
        }, "BenchmarkServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns once the port is free: the socket is closed for good when its acceptor has left accept(). */
    public void stop() {
        try {
            server.close();
            acceptor.join();
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }

    public synchronized List<JSONObject> getUploads() {
        return new ArrayList<>(uploads);
    }

    private void reply(Socket connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return;
            head.write(b);
        }
        String[] lines = head.toString(StandardCharsets.US_ASCII).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        int length = 0;
        for (String header : lines) {
            if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);

        Answer answer = requestLine.length > 1 ? answers.get(URI.create(requestLine[1]).getPath()) : null;
        String status = "404 Not Found";
        String reply = "";
        if (answer != null) {
            try {
                reply = answer.answer(new JSONObject(body));
                status = "200 OK";
            } catch (JSONException | RuntimeException e) {
                status = "500 INTERNAL SERVER ERROR";
                reply = String.valueOf(e.getMessage());
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = connection.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private synchronized String store(JSONObject upload) {
        uploads.add(upload);
        return "{\"stored\":" + uploads.size() + "}";
    }

    private synchronized String phoneAnalysis(JSONObject request) throws JSONException {
        String uid = request.getString("uid");
        JSONObject latest = null;
        for (JSONObject upload : uploads) {
            if (uid.equals(upload.optString("uid"))) latest = upload;
        }
        if (latest == null) throw new IllegalArgumentException("no upload of uid " + uid);

        // every app result of every upload, grouped by the uploading phone's model
        Map<String, List<Double>> timesByModel = new LinkedHashMap<>();
        double installedApps = 0;
        for (JSONObject upload : uploads) {
            timesByModel.computeIfAbsent(upload.optString("model"), m -> new ArrayList<>())
                    .addAll(contentTimes(upload, null));
            installedApps += Double.parseDouble(upload.getString("n_apps_total"));
        }
        double thisPhone = average(contentTimes(latest, null));
        JSONArray phones = new JSONArray();
        phones.put(new JSONObject().put("model", "Your latest result").put("average_time", thisPhone));
        for (Map.Entry<String, List<Double>> model : timesByModel.entrySet()) {
            phones.put(new JSONObject().put("model", model.getKey()).put("average_time", average(model.getValue())));
        }
        long uptimeDays = Long.parseLong(latest.getString("uptime")) / DAY_MS;
        return new JSONObject()
                .put("this_phone", thisPhone)
                .put("this_phone_all", average(timesByModel.get(latest.optString("model"))))
                .put("all_other_phones", phones)
                .put("uptime_days", uptimeDays)
                .put("should_restart", uptimeDays >= RESTART_AFTER_DAYS ? 1 : 0)
                .put("should_uninstall_apps",
                        Double.parseDouble(latest.getString("n_apps_total")) > installedApps / uploads.size() ? 1 : 0)
                .toString();
    }

    private synchronized String singleAppResult(JSONObject request) throws JSONException {
        String app = request.getString("queried_app");
        Map<String, List<Double>> timesByModel = new LinkedHashMap<>();
        for (JSONObject upload : uploads) {
            List<Double> times = contentTimes(upload, app);
            if (!times.isEmpty()) {
                timesByModel.computeIfAbsent(upload.optString("model"), m -> new ArrayList<>()).addAll(times);
            }
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, List<Double>> model : timesByModel.entrySet()) {
            rows.put(new JSONObject().put("model", model.getKey()).put("content_avg", average(model.getValue())));
        }
        return rows.toString();
    }

    /** The content launch times (s) of an upload's apps, or of the one app named. */
    private static List<Double> contentTimes(JSONObject upload, String app) throws JSONException {
        List<Double> times = new ArrayList<>();
        JSONArray results = upload.optJSONArray("singleappresults");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            if (app == null || app.equals(result.getString("application_package"))) {
                times.add(Double.parseDouble(result.getString("duration_content_average")) / 1000);
            }
        }
        return times;
    }

    private static double average(List<Double> values) {
        double sum = 0;
        for (double v : values) sum += v;
        return Math.round(sum / values.size() * 100) / 100.0;
    }
}
