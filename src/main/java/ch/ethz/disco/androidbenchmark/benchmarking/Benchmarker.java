/*
 * Turns a recorded event log into per-app launch times, writes result files and sends the analysis
 * to a server. benchmark() drives a fixed order: readAndParseLogFile fills benchmarkEntries and
 * nRuns, isOnlyOneApp inspects those entries, computeLaunchTimes walks them as a small state
 * machine and accumulates per-package results in averagedResults, and
 * writeResultLogFilesAndPostToServer divides by nRuns, formats two outputs and empties the map.
 * Each launch gets two durations: launch to the first following state-change event, and launch to
 * the latest content-change event seen before the next accepted launch, clamped against the
 * state-based one. Parsing and latest-event fields are instance fields and are not reset between
 * calls.
 */
package ch.ethz.disco.androidbenchmark.benchmarking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.ethz.disco.androidbenchmark.utilities.CustomFileHandler;
import ch.ethz.disco.androidbenchmark.utilities.DeviceInformationHelper;
import ch.ethz.disco.androidbenchmark.utilities.PostDataToServer;
import ch.ethz.disco.androidbenchmark.utilities.UniqueIdentifierGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Benchmarker {
    public static final String TAG = "benchmarker";

    /**
     * Collects every raw log line, matched or not, joined with "---"; it is saved as a dated copy
     * of the log and posted along with the analysis.
     */
    private StringBuilder logFileStringBuilder;
    private File logFile;

    /**
     * Only copied into the result and analysis outputs; no computation here depends on it.
     */
    private int mode;
    private String benchmarkRunName;
    private Context context;

    // classes needed
    private class BenchmarkEntry {
        /**
         * Type codes of the entries.
         */
        public static final long TYPE_TIMELINE = 0L;
        /**
         * Set by the parse methods; computeLaunchTimes compares an entry's type against these to
         * pick its branch.
         */
        public static final long TYPE_CONTENT_CHANGED = 1L;
        public static final long TYPE_STATE_CHANGED = 2L;
        public static final long TYPE_TIME_VALUE = 3L;

        private String packageName; // a time line entry's pkg name
        private long timeStamp; // a time line entry's timestamp
        private long type;  // e.g. 0 for time line entry, 1 for contentChangedEvent timestamp.
        /**
         * Set only on launch entries, from the third-last token of the line; state and content
         * entries keep 0.
         */
        private int freeMemory;
        /**
         * Set only on launch entries, from the fourth-last token of the line.
         */
        private int isLowMemory;

        public BenchmarkEntry(String pkg, long time, long eventType) {
            this.packageName = pkg;
            this.timeStamp = time;
            this.type = eventType;
        }

        /**
         * State and content entries are built here with packageName left null, which isOnlyOneApp
         * skips when counting apps.
         */
        public BenchmarkEntry(long time, long eventType) {
            this.timeStamp = time;
            this.type = eventType;
        }

        public int getFreeMemory() {
            return freeMemory;
        }

        public void setFreeMemory(int m) {
            this.freeMemory = m;
        }

        public int getIsLowMemory() {
            return isLowMemory;
        }

        public void setIsLowMemory(int lowM) {
            this.isLowMemory = lowM;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public long getType() {
            return type;
        }
    }

    /**
     * Accumulates one package's measurements: running sums of durations plus lists that grow by
     * one value per measurement in log order, which the writer lines up by index into per-run
     * totals.
     */
    private class ResultEntry {
        private long duration = 0L;
        /**
         * Mirrors durationList.size() and is updated only in addDurationToList, so it is 0 right
         * after construction.
         */
        private int durationLength = 0;

        private long contentChangedBasedDuration = 0L;
        private String packageName;
        private ArrayList<Long> durationList;
        private ArrayList<Long> contentChangedBasedDurationList;
        private ArrayList<Integer> freeMemoryList;
        private ArrayList<Integer> isLowMemoryList;

        public ResultEntry(String packageName){
            this.packageName = packageName;
            this.durationList = new ArrayList<Long>();
            this.contentChangedBasedDurationList = new ArrayList<Long>();
            this.freeMemoryList = new ArrayList<Integer>();
            this.isLowMemoryList = new ArrayList<Integer>();
            this.durationLength = durationList.size();
        }

        public void addDurationToList(long duration){
            this.durationList.add(duration);
            durationLength = durationList.size();
        }

        public void addContentChangedBasedDurationToList(long duration){
            // A non-positive duration is stored as 0 instead of being dropped, so each list
            // position still stands for one measurement.
            if(duration > 0) {
                this.contentChangedBasedDurationList.add(duration);
            } else {
                contentChangedBasedDurationList.add(0L);
            }

        }

        public void addFreeMemoryToList(int mem) {
            this.freeMemoryList.add(mem);
        }

        public void addIsLowMemoryToList(int lowM) {
            this.isLowMemoryList.add(lowM);
        }

        public void addDuration (long d){
            // Non-positive values are left out of the sum while addDurationToList still records
            // them unchanged, so the sum and the list total differ when a duration is negative.
            if(d > 0)
                duration += d;
        }

        public void addContentChangedDuration(long d){
            // Same rule for content-based durations; a clamped value of 0 adds nothing.
            if(d > 0)
                contentChangedBasedDuration += d;
        }

        public long getContentChangedBasedDuration(){return contentChangedBasedDuration;}

        public int getDurationLength(){
            return durationLength;
        }

        public long getDuration(){return duration;}

        public ArrayList<Long> getDurationList(){return durationList;}

        public ArrayList<Long> getContentChangedBasedDurationList(){return contentChangedBasedDurationList;}

        public ArrayList<Integer> getFreeMemoryList(){return freeMemoryList;}

        public ArrayList<Integer> getIsLowMemoryList(){return isLowMemoryList;}


        public String getPackageName(){
            return packageName;
        }
    }

    // variables needed for reading the log file and saving
    private ArrayList<BenchmarkEntry> benchmarkEntries;
    private ArrayList<ResultEntry> results;
    /**
     * Keyed by package name: the first measurement of a package stores a fresh ResultEntry and
     * later ones add to it. Values are sums and lists; division by nRuns happens only when
     * writing, and the writer removes each entry as it goes.
     */
    private HashMap<String, ResultEntry> averagedResults;

    // variables used for parsing
    private long latestStateChangedDuration = 0L;
    private long latestContentChangedDuration = 0L;
    private int nContentChangedEntries = 0;
    private int nStateChangedEntries = 0;

    /**
     * Summed during computeLaunchTimes, then reset and summed again from averagedResults when
     * writing, so only the second total reaches the output.
     */
    private long totalTime = 0;
    private long totalContentChangedBasedTime = 0;
    /**
     * Taken from the last token of the header line; every average is a sum divided by this, not by
     * the number of measurements.
     */
    private int nRuns = 0;

    /**
     * When true, the same package may be launched several times in a row and each launch still
     * counts.
     */
    private boolean isOnlyOneApp = false;

    /**
     * True from an accepted launch until its first state-change event; while true, further
     * launches are ignored and state changes are matched to that launch.
     */
    private boolean waitForStateChange;

    /**
     * Seeded with placeholders in computeLaunchTimes; the launch entry supplies the start
     * timestamp and memory values for both durations.
     */
    private BenchmarkEntry latestTimeLineEvent;
    private BenchmarkEntry latestContentChangedEvent;
    private BenchmarkEntry latestStateChangedEvent;

    /**
     * Only stores settings and creates empty containers; the log is read when benchmark() runs.
     */
    public Benchmarker(int mode, Context context, String benchmarkRunName){
        // initialize all
        benchmarkEntries = new ArrayList<>();
        results = new ArrayList<>();
        averagedResults = new HashMap<>();

        waitForStateChange = false;
        this.mode = mode;
        this.benchmarkRunName = benchmarkRunName;
        this.context = context;

        logFileStringBuilder = new StringBuilder();
    }

    /**
     * Steps must run in this order: isOnlyOneApp needs the parsed entries, and computeLaunchTimes
     * uses its flag. Only a missing or zero run count is caught and turned into an empty result;
     * other parse errors such as NumberFormatException propagate to the caller.
     */
    public String benchmark(){
        try{
            readAndParseLogFile();
        } catch(IllegalStateException e){
            Log.e(TAG, "Number of runs was Zero. Cancel analysis");
            return "";
        }

        isOnlyOneApp = isOnlyOneApp();

        computeLaunchTimes();

        return writeResultLogFilesAndPostToServer();
    }

    private void readAndParseLogFile() throws IllegalStateException {
        logFile = CustomFileHandler.getDocumentsFile("finalEventLog.txt");
        ArrayList<String> logLines = CustomFileHandler.ReadStringListFromFileExternal("finalEventLog.txt");

        for (String line: logLines) {
            logFileStringBuilder.append(line + "---");
            // Lines are split on single spaces, and the parse methods address fields from the end
            // of the line.
            String[] splitLine = line.split(" ");
            // Checks run in this order and a line goes to the first match only, so a line
            // containing both "activityLaunch" and "STATE" counts as a launch; lines matching none
            // stay in the raw copy but are not parsed.
            if (line.contains("activityLaunch")) {
                parseActivityLaunch(splitLine);
            } else if (line.contains("STATE")) { // only state change, not content
                parseStateChangedEvent(splitLine);
            } else if (line.contains("CONTENT")) {
               parseContentChangedEvent(splitLine);
            }else if (line.contains("header")) {
               parseHeader(splitLine);
            }
        }

        // nRuns stays 0 when no header line exists or it gives 0, and benchmark() then stops
        // before any division by nRuns.
        if(nRuns == 0){
            throw new IllegalStateException("Number of runs was Zero");
        }
    }

    /**
     * Expects a line ending in isLowMemory, freeMemory, package, timestamp. Values go through
     * Integer.parseInt, so the timestamp must fit in an int; a non-numeric or larger value throws
     * NumberFormatException.
     */
    private void parseActivityLaunch(String[] splitLine){
        int splitLineLength = splitLine.length;
        String packageName = splitLine[splitLineLength - 2];
        long timeStamp = Integer.parseInt(splitLine[splitLineLength - 1]);

        BenchmarkEntry e = new BenchmarkEntry(packageName, timeStamp, BenchmarkEntry.TYPE_TIMELINE);
        e.setFreeMemory(Integer.parseInt(splitLine[splitLineLength - 3]));
        e.setIsLowMemory(Integer.parseInt(splitLine[splitLineLength - 4]));

        benchmarkEntries.add(e);
    }

    private void parseStateChangedEvent(String[] splitLine){
        int splitLineLength = splitLine.length;
        // Only the last token is used, and it must fit in an int.
        long timeStamp = Integer.parseInt(splitLine[splitLineLength - 1]);

        BenchmarkEntry e = new BenchmarkEntry(timeStamp, BenchmarkEntry.TYPE_STATE_CHANGED);
        benchmarkEntries.add(e);
        nStateChangedEntries++;
    }

    private void parseContentChangedEvent(String[] splitLine){
        int splitLineLength = splitLine.length;
        long timeStamp = Integer.parseInt(splitLine[splitLineLength - 1]);

        BenchmarkEntry e = new BenchmarkEntry(timeStamp, BenchmarkEntry.TYPE_CONTENT_CHANGED);
        benchmarkEntries.add(e);
        nContentChangedEntries++;
    }

    /**
     * A later header line overwrites nRuns from an earlier one.
     */
    private void parseHeader(String[] splitLine) {
        int splitLineLength = splitLine.length;
        nRuns = Integer.parseInt(splitLine[splitLineLength-1]);
    }

    /**
     * Pairs each accepted launch with two end events. An accepted launch closes the content-based
     * measurement of the previous launch and opens a new one; a state change while waiting closes
     * the state-based measurement; a content change only updates the latest content event.
     * Rejected launches and state changes that arrive while not waiting are skipped.
     */
    private void computeLaunchTimes() {

        waitForStateChange = false;
        // Placeholders with an empty package and timestamp 0 let the first launch pass the package
        // check and mark that no measurement is open yet.
        latestTimeLineEvent = new BenchmarkEntry("", 0, BenchmarkEntry.TYPE_TIMELINE);
        latestContentChangedEvent = new BenchmarkEntry("", 0, BenchmarkEntry.TYPE_CONTENT_CHANGED);
        latestStateChangedEvent = new BenchmarkEntry("", 0, BenchmarkEntry.TYPE_STATE_CHANGED);

        for (BenchmarkEntry e : benchmarkEntries) {

            if (isTimelineEntry(e)) {

                Long latestTimeLineEventTimeStamp = latestTimeLineEvent.getTimeStamp();

                // +++ process time line +++
                if (timeLineEntryIsvalid(e)) {
                    // pkgname of the latest timeline event and its content changed based duration
                    String packageName = latestTimeLineEvent.getPackageName();
                    // Uses the latest content change seen so far, even one logged before that
                    // launch; the clamp below turns the resulting non-positive value into the
                    // state-based time.
                    long duration = latestContentChangedEvent.getTimeStamp() - latestTimeLineEventTimeStamp;

                    // clamp the duration to [state changed duration, 3 * state changed duration]
                    if (duration <= 0 || duration < latestStateChangedDuration || duration > latestStateChangedDuration * 3) {
                        if(duration > latestStateChangedDuration * 3) {
                            duration = latestStateChangedDuration * 3;
                        } else {
                            duration = latestStateChangedDuration;
                        }
                    }
                    totalContentChangedBasedTime += duration;

                    // The new entry is kept only when the package is not yet in averagedResults;
                    // otherwise the value goes into the existing entry.
                    ResultEntry entry = new ResultEntry(packageName);
                    entry.addContentChangedDuration(duration);
                    entry.addContentChangedBasedDurationToList(duration);

                    if (averagedResults.containsKey(packageName)) {
                        averagedResults.get(packageName).addContentChangedDuration(duration);
                        averagedResults.get(packageName).addContentChangedBasedDurationToList(duration);
                    } else {
                        averagedResults.put(packageName, entry);
                    }
                }
                // The launch is accepted whether or not a previous one was closed, and waiting
                // starts until its state change.
                latestTimeLineEvent = e;
                waitForStateChange = true;

            } else if (isValidStateChangedEventAndWaitingForEvent(e)) {

                latestStateChangedEvent = e;
                String packageName = latestTimeLineEvent.getPackageName();
                int freeMem = latestTimeLineEvent.getFreeMemory();
                int isLowMem = latestTimeLineEvent.getIsLowMemory();

                // State-based time from the accepted launch to this first state change; the memory
                // values recorded with it come from the launch line.
                long duration = e.getTimeStamp() - latestTimeLineEvent.getTimeStamp();
                // Kept as the clamp reference for this launch's content-based time, computed when
                // the next launch is accepted or after the loop.
                latestStateChangedDuration = duration;
                totalTime += duration;

                ResultEntry entry = new ResultEntry(packageName);
                entry.addDuration(duration);
                entry.addDurationToList(duration);
                entry.addFreeMemoryToList(freeMem);
                entry.addIsLowMemoryToList(isLowMem);

                if (averagedResults.containsKey(packageName)) {
                    averagedResults.get(packageName).addDuration(duration);
                    averagedResults.get(packageName).addDurationToList(duration);
                    averagedResults.get(packageName).addFreeMemoryToList(freeMem);
                    averagedResults.get(packageName).addIsLowMemoryToList(isLowMem);
                } else {
                    averagedResults.put(packageName, entry);
                }

                // Later state changes are ignored until another launch is accepted.
                waitForStateChange = false;

            } else if (e.type == BenchmarkEntry.TYPE_CONTENT_CHANGED) {
                // Content changes are recorded in every state, so the latest one before the next
                // accepted launch wins.
                latestContentChangedEvent = e;
            }
        }

        // Compute for the latest timeline event, the 'runtime' always use the last package because there is nothing to compare it to
        String packageName = latestTimeLineEvent.getPackageName();
        // The final accepted launch has no following launch, so its content-based time is closed
        // here with the same clamp. If no launch was accepted, the placeholder's empty package and
        // timestamp 0 are used.
        long duration = latestContentChangedEvent.getTimeStamp() - latestTimeLineEvent.getTimeStamp();
        if (duration <= 0 || duration < latestStateChangedDuration || duration > latestStateChangedDuration * 3) {
            if(duration > latestStateChangedDuration * 3) {
                duration = latestStateChangedDuration * 3;
            } else {
                duration = latestStateChangedDuration;
            }
        }
        totalContentChangedBasedTime += duration;

        ResultEntry entry = new ResultEntry(packageName);
        entry.addContentChangedDuration(duration);
        entry.addContentChangedBasedDurationToList(duration);

        if(averagedResults.containsKey(packageName)) {
            averagedResults.get(packageName).addContentChangedDuration(duration);
            averagedResults.get(packageName).addContentChangedBasedDurationToList(duration);
        } else {
            averagedResults.put(packageName, entry);
        }
    }

    /**
     * Accepts a launch only when no launch is waiting for its state change and the package differs
     * from the last accepted one, unless the run has a single app. A rejected launch matches
     * neither later branch, since its type is neither state nor content, so it is dropped.
     */
    private boolean isTimelineEntry(BenchmarkEntry e){
        if(e.type == BenchmarkEntry.TYPE_TIMELINE) {
            // if this is a timeline entry
            if (!waitForStateChange) {
                // if we are not waiting for a state change event
                if(e.packageName.compareTo(latestTimeLineEvent.getPackageName()) != 0 || isOnlyOneApp) {
                    // if this is not the same app than the lst one
                    // allow same app for only one app test
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This is false for the initial placeholder, so the first launch only opens a measurement, in
     * single-app mode too: the placeholder has no launch to finish.
     */
    private boolean timeLineEntryIsvalid(BenchmarkEntry e) {
        if(latestTimeLineEvent.packageName != null) {
            // if not null app
            if(latestTimeLineEvent.packageName.compareTo("") != 0) {
                // its not the very first event
                return true;
            }
        }
        return false;
    }

    /**
     * A state change counts only while a launch is waiting for one.
     */
    private boolean isValidStateChangedEventAndWaitingForEvent(BenchmarkEntry e){
        if(e.type == BenchmarkEntry.TYPE_STATE_CHANGED) {
            if(waitForStateChange) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the totals from averagedResults, builds a short results text and a ",-,"-separated
     * analysis, writes both plus the raw log under a shared date prefix, posts the analysis and
     * raw log, and returns the results file name. It empties averagedResults while iterating.
     */
    private String writeResultLogFilesAndPostToServer(){
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        totalContentChangedBasedTime = 0;
        totalTime = 0;

        List<Long> perRunTotalDurationListStateBased = new ArrayList<>();
        List<Long> perRunTotalDurationListContentBased = new ArrayList<>();

        // One total slot per run: the c-th measurement of each package goes into slot c, so no
        // package may have more than nRuns measurements or get(c) throws
        // IndexOutOfBoundsException.
        for(int i = 0; i < nRuns; i++) {
            perRunTotalDurationListContentBased.add(0L);
            perRunTotalDurationListStateBased.add(0L);
        }

        // Must come before the loop: the header records averagedResults.size(), which it.remove()
        // drives down to 0.
        sb2.append(getAnalysisFileHeader());

        Iterator<Map.Entry<String, ResultEntry>> it = averagedResults.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, ResultEntry> pair = it.next();
            ResultEntry entry = pair.getValue();

            totalContentChangedBasedTime += entry.getContentChangedBasedDuration();
            totalTime += entry.getDuration();

            // Averages use integer division by nRuns: state sums 300 + 500 with nRuns 2 give 400,
            // and 301 + 500 also give 400.
            sb.append(pair.getKey() + " " + entry.getDuration()/nRuns + " " + entry.getContentChangedBasedDuration()/nRuns +"\n");

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                // A package that cannot be found leaves ai null and is labelled "(unknown),".
                ai = pm.getApplicationInfo(entry.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            String applicationName = (String)((ai != null)? pm.getApplicationLabel(ai):"(unknown),");

            int c = 0;
            // Row layout: package, label, "state", average, each state duration, then "content",
            // average, each content duration, then the memory and low-memory lists.
            sb2.append(entry.getPackageName() + ",-," + applicationName +",-,"+"state"+",-,"+entry.getDuration()/nRuns+",-,");
            for (Long d: entry.getDurationList()) {
                Long temp = perRunTotalDurationListStateBased.get(c);
                perRunTotalDurationListStateBased.set(c, (temp + d));
                sb2.append(d+",-,");
                c++;
            }

            c = 0;
            sb2.append("content,-,"+entry.getContentChangedBasedDuration()/nRuns+",-,");
            for (Long d: entry.getContentChangedBasedDurationList()) {
                Long temp = perRunTotalDurationListContentBased.get(c);
                perRunTotalDurationListContentBased.set(c,(temp + d));
                sb2.append(d+",-,");
                c++;
            }

            sb2.append("memory,-,");
            for (Integer m: entry.getFreeMemoryList()) {
                sb2.append(m+",-,");
            }

            sb2.append("isLowMemory,-,");
            for (Integer lowM: entry.getIsLowMemoryList()) {
                sb2.append(lowM+",-,");
            }
            sb2.append("\n");

            // Removing through the iterator empties the map as rows are written.
            it.remove();
        }

        // Last results line: run name, average content-based total, mode, run count, average
        // state-based total.
        sb.append("TotalDuration  " + benchmarkRunName + " " + totalContentChangedBasedTime/nRuns + " "
                + mode + " " + nRuns + " " + totalTime/nRuns);

        // Per-run sums across all packages, first state-based, then content-based.
        sb2.append("stateChangedDurations,-,");
        for(Long l : perRunTotalDurationListStateBased){
            sb2.append(l+",-,");
        }
        sb2.append("\n");
        sb2.append("contentChangedDurations,-,");
        for(Long l : perRunTotalDurationListContentBased){
            sb2.append(l+",-,");
        }
        sb2.append("\n");


        // App lists come from default preferences under three keys; a missing key yields an empty
        // row, and row order follows the set's iteration order, which a Set does not fix.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Set<String> set = new HashSet<>();
        set = SP.getStringSet("installedApps", set);
        List<String> installedApps = new ArrayList<String>(set);

        sb2.append("installedApps,-,");
        for(String s : installedApps){
            sb2.append(s+",-,");
        }
        sb2.append("\n");

        set = new HashSet<>();
        set = SP.getStringSet("backgroundAppsStart", set);
        List<String> backGroundAppsStart = new ArrayList<String>(set);

        sb2.append("backgroundAppsStart,-,");
        for(String s : backGroundAppsStart){
            sb2.append(s+",-,");
        }
        sb2.append("\n");

        set = new HashSet<>();
        set = SP.getStringSet("backgroundAppsEnd", set);
        List<String> backGroundAppsEnd = new ArrayList<String>(set);

        sb2.append("backgroundAppsEnd,-,");
        for(String s : backGroundAppsEnd){
            sb2.append(s+",-,");
        }
        sb2.append("\n");

        // One timestamp string prefixes all three file names, tying this run's results, analysis
        // and log copy together.
        String date = Calendar.getInstance().getTime().toString();
        String benchmarkResultsFileName = date + " - " + "Benchmark.txt";
        String benchmarkAnalysisFileName = date + " - " + "BenchmarkAnalysis.txt";
        String logFileName = date + " - " + "finalEventLog.txt";

        CustomFileHandler.WriteStringToFileExternal(benchmarkResultsFileName, sb.toString(), false);
        CustomFileHandler.WriteStringToFileExternal(benchmarkAnalysisFileName, sb2.toString(), false);

        CustomFileHandler.WriteStringToFileExternal(logFileName, logFileStringBuilder.toString(), false);

        // Sends the analysis text and the raw log joined with "---".
        PostDataToServer dataPoster = new PostDataToServer();
        dataPoster.sendTestMessageToServer(sb2.toString(), logFileStringBuilder.toString());

        return benchmarkResultsFileName;
    }

    /**
     * Builds the first analysis line: marker, device id, mode, run count, device description,
     * number of packages and run name (blank when null), joined by ",-,".
     */
    private String getAnalysisFileHeader(){
        DeviceInformationHelper di = DeviceInformationHelper.getInstance(context);

        StringBuilder sb = new StringBuilder();
        sb.append("header,-,");
        sb.append(UniqueIdentifierGenerator.getDeviceId(context)+",-,");
        sb.append(this.mode + ",-,");
        sb.append(this.nRuns + ",-,");
        sb.append(di.getStringRepresentation() + ",-,");
        sb.append(this.averagedResults.size() + ",-,");
        if(benchmarkRunName != null) {
            sb.append(this.benchmarkRunName+" ,-,");
        } else {
            sb.append(" ,-,");
        }
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Counts distinct non-empty package names among the parsed entries; state and content entries
     * have null names and are skipped. Returns true for one package and also for none.
     */
    private boolean isOnlyOneApp(){
        HashMap<String, Boolean> apps = new HashMap<>();
        for (BenchmarkEntry e : benchmarkEntries) {
            String pkg = e.getPackageName();
            if(pkg != null) {
                if(pkg.compareTo("") != 0){
                    apps.put(pkg, true);
                }
            }
        }

        if(apps.size() > 1) {
            return false;
        } else {
            return true;
        }
    }
}
