/*
 * Reads and writes text files in a fixed folder on external storage and turns a benchmark result
 * file into a CSV in a second folder. Every file method first checks the storage state and
 * resolves its path through getDocumentsFile, which creates the folder if it is missing. Failure
 * shows up as null, an empty string or list, or false rather than as an exception.
 * exportResultsToCsv splits each line of the result file on ",-," and dispatches on the first
 * field. It keeps the header values and each app's content durations, then writes one row per app
 * followed by summary rows.
 */
package ch.ethz.disco.androidbenchmark.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import ch.ethz.disco.androidbenchmark.recrepinterface.CustomAccessibilityAction;

import com.jaredrummler.android.device.DeviceName;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomFileHandler {
    public static final String TAG = "CustomFileHandler";
    private static final String STORAGE_LOCATION = "/AndroidBenchmark";
    private static final String CSV_STORAGE_LOCATION = "/DiscoMarkExports";


    /**
     * Returns null when storage is not readable, otherwise a possibly empty list of the folder's
     * files whose names contain "Benchmark.txt"; listFiles gives null when the folder is absent,
     * which the check below handles.
     */
    public static List<File> getBenchmarkFiles() {
        if (!isExternalStorageReadable())
            return null;
        List<File> fileList = new ArrayList<>();
        File docsFolder = new File(Environment.getExternalStorageDirectory() + STORAGE_LOCATION);

        if (docsFolder != null) {
            File[] filenames = docsFolder.listFiles();

            if (filenames != null) {
                for (File tmpf : filenames) {
                    if(tmpf.getName().contains("Benchmark.txt")) {
                        fileList.add(tmpf);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Returns false when storage is unreadable, the input file cannot be read, or the CSV writer
     * cannot be opened; parse errors are only logged, and the export goes on with whatever was
     * collected before the error.
     */
    public static boolean exportResultsToCsv(String analysisFileName, String csvFileName){
        checkAndCreateCSVFolder();
        StringBuilder sb = new StringBuilder();
        if (!isExternalStorageReadable())
            return false;

        File inFile = getDocumentsFile(analysisFileName);
        if(inFile == null)
            return false;
        // An IOException on this read ends the export with false; the text that is parsed comes
        // from readStringFromFileExternal below, which drops blank lines.
        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            return false;
        }

        String fileString = readStringFromFileExternal(analysisFileName);
        String[] lines = fileString.split("\n");
        String n_runs = "";
        String os_release = "";
        String device = DeviceName.getDeviceName();
        String n_apps_total = "";
        String n_apps_tested = "";
        String killMode = "";

        HashMap<String, ArrayList<String>> appResults = new HashMap<String, ArrayList<String>>();
        ArrayList<String> perRunDurations = new ArrayList<>();

        try {
            for (int i = 0; i < lines.length; i++) {
                // A line without the separator yields one element and is skipped by the length
                // check; for example "header,-,0,-,5" splits into ["header", "0", "5"].
                String[] splitLine = lines[i].split(",-,");        // the separator for the data lines
                if (splitLine.length > 1) {
                    // Header values are taken by position: index 2 kill mode, 3 run count, 17
                    // installed app count, 20 OS release, 22 tested app count. A shorter header
                    // throws, is caught after the loop, and ends parsing of all remaining lines.
                    if (splitLine[0].compareTo("header") == 0) {      // header line, holding the overall details for the benchmark
                        killMode = splitLine[2];
                        n_runs = splitLine[3];
                        n_apps_total = splitLine[17];
                        os_release = splitLine[20];
                        n_apps_tested = splitLine[22];

                    } else if (splitLine[0].compareTo("stateChangedDurations") == 0) {
                        String durations = "";

                        // Joins the non-empty fields after the tag with commas; an empty last
                        // field leaves a trailing comma, e.g. ["x", "a", "b", ""] gives "a,b,".
                        for (int j = 1; j < splitLine.length; j++) {
                            if (splitLine[j].compareTo("") != 0) {

                                if (j == splitLine.length - 1) {
                                    durations = durations + splitLine[j];
                                } else {
                                    durations = durations + splitLine[j] + ",";
                                }
                            }
                        }

                    } else if (splitLine[0].compareTo("contentChangedDurations") == 0) {

                        String durations = "";
                        for (int j = 1; j < splitLine.length; j++) {
                            if (splitLine[j].compareTo("") != 0) {
                                // Each non-empty content-change value is also collected into
                                // perRunDurations.
                                perRunDurations.add(splitLine[j]);

                                if (j == splitLine.length - 1) {
                                    durations = durations + splitLine[j];
                                } else {
                                    durations = durations + splitLine[j] + ",";
                                }
                            }
                        }

                    } else if (splitLine[0].compareTo("installedApps") == 0) {
                        String installedApps = "";
                        for (int j = 1; j < splitLine.length; j++) {
                            if (splitLine[j].compareTo("") != 0) {
                                if (j == splitLine.length - 1) {
                                    installedApps = installedApps + splitLine[j];
                                } else {
                                    installedApps = installedApps + splitLine[j] + ",";
                                }
                            }
                        }

                    } else if (splitLine[0].compareTo("backgroundAppsStart") == 0) {
                        String backgroundAppsStart = "";
                        for (int j = 1; j < splitLine.length; j++) {
                            if (splitLine[j].compareTo("") != 0) {
                                if (j == splitLine.length - 1) {
                                    backgroundAppsStart = backgroundAppsStart + splitLine[j];
                                } else {
                                    backgroundAppsStart = backgroundAppsStart + splitLine[j] + ",";
                                }
                            }
                        }

                    } else if (splitLine[0].compareTo("backgroundAppsEnd") == 0) {
                        String backgroundAppsEnd = "";
                        for (int j = 1; j < splitLine.length; j++) {
                            if (splitLine[j].compareTo("") != 0) {
                                if (j == splitLine.length - 1) {
                                    backgroundAppsEnd = backgroundAppsEnd + splitLine[j];
                                } else {
                                    backgroundAppsEnd = backgroundAppsEnd + splitLine[j] + ",";
                                }
                            }
                        }

                    } else {                // entry for a single tested app, the line contains all its specific details
                        // Any other tag is a per-app line: index 1 is the name, state durations
                        // start at 4 and run up to the "content" marker, then come the average,
                        // content durations up to "memory", free memory values up to
                        // "isLowMemory", and low-memory flags. For example [_, "Maps", _, _, "10",
                        // "12", "content", "11", "30", "32", "memory", "500", "isLowMemory",
                        // "false"] gives state "10,12", average "11", content [30, 32], free
                        // memory "500" and flags "false".
                        JSONObject singleAppEntry = new JSONObject();

                        String appName = splitLine[1];
                        String durations = "";
                        int j;

                        // from here on it works on subindex j
                        for (j = 4; j < splitLine.length && splitLine[j].compareTo("content") != 0; j++) {
                            if (durations.compareTo("") != 0) {
                                durations = durations + ",";
                            }
                            durations = durations + splitLine[j];
                        }
                        singleAppEntry.put("duration_state_integer_list", durations);
                        singleAppEntry.put("duration_content_average", splitLine[j + 1]);

                        durations = "";
                        ArrayList<String> durationList = new ArrayList<>();
                        int k;
                        // k starts at j + 2 to step past the "content" marker and the average
                        // field.
                        for (k = j + 2; k < splitLine.length && splitLine[k].compareTo("memory") != 0; k++) {
                            durationList.add(splitLine[k]);
                            if (durations.compareTo("") != 0) {
                                durations = durations + ",";
                            }
                            durations = durations + splitLine[k];

                        }
                        // The map is keyed by app name, so a later line with the same name
                        // replaces the earlier list; only these content durations reach the CSV.
                        appResults.put(appName, durationList);
                        singleAppEntry.put("duration_content_integer_list", durations);


                        String freeMem = "";
                        int m;
                        for (m = k + 1; m < splitLine.length && splitLine[m].compareTo("isLowMemory") != 0; m++) {
                            if (freeMem.compareTo("") != 0) {
                                freeMem = freeMem + ",";
                            }
                            freeMem = freeMem + splitLine[m];
                        }
                        singleAppEntry.put("free_memory_integer_list", freeMem);

                        String isLowMem = "";
                        for (int l = m + 1; l < splitLine.length; l++) {
                            // Unlike the lists above, empty fields are skipped here.
                            if (splitLine[l].compareTo("") != 0) {
                                if (isLowMem.compareTo("") != 0) {
                                    isLowMem = isLowMem + ",";
                                }
                                isLowMem = isLowMem + splitLine[l];
                            }
                        }
                        singleAppEntry.put("is_low_memory_integer_list", isLowMem);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // An empty name is derived from the input name's part before the first '-', plus "CSV";
        // "Run1-Benchmark.txt" becomes "Run1CSV.csv".
        if(csvFileName.compareTo("") == 0) {
            csvFileName = analysisFileName.split("-")[0] + "CSV";
        }

        // The CSV goes into the export folder prepared at the start, not the documents folder that
        // getDocumentsFile uses.
        String csv = Environment.getExternalStorageDirectory()+ CSV_STORAGE_LOCATION+ "/" + csvFileName + ".csv";

        CSVWriter writer;
        try {
            writer = new CSVWriter(new FileWriter(csv));
            if(writer == null){
                return false;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        ArrayList<String[]> data = new ArrayList<>();
        int length = 0;
        // HashMap order is unspecified, so app rows come out in no fixed order; each entry is
        // removed from appResults once it has been copied.
        Iterator<Map.Entry<String, ArrayList<String>>> it = appResults.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, ArrayList<String> > pair = it.next();
            String appName = pair.getKey();
            ArrayList<String> results = pair.getValue();
            // length ends up as the size of the last app iterated plus one, so the header columns
            // follow that app's run count; with 3 runs the header reads App, Run 1, Run 2, Run 3.
            length = results.size()+1;
            String[] entry = new String[length];
            entry[0] = appName;
            int i = 1;
            for(String value : results){
                entry[i] = value;
                i++;
            }

            it.remove();
            data.add(entry);
        }

        // Math.max keeps the "App" column when no app lines were parsed and length is still 0.
        String[] headerEntry = new String[Math.max(length, 1)];
        headerEntry[0] = "App";
        for(int i = 1; i < length; i++ ){
            headerEntry[i] = "Run "+i;
        }

        // Final layout: the header row, the app rows, an empty row, then one label-value row per
        // summary field.
        data.add(0,headerEntry);
        data.add(new String[] {""});
        data.add(new String[] { "runs", n_runs});
        data.add(new String[] {"number of installed apps", n_apps_total});
        data.add(new String[] {"number of apps tested", n_apps_tested});
        data.add(new String[] {"api", os_release});
        data.add(new String[] {"kill apps",getKillModeString(killMode)});

        writer.writeAll(data);

        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Maps the kill mode codes "0", "1" and "2" to text; anything else, including the empty
     * default when no header was parsed, becomes "n/a".
     */
    private static String getKillModeString(String mode){
        if(mode.compareTo("0") ==0){
            return "Never";
        }else if(mode.compareTo("1") ==0){
            return "After every App Launch";
        }else if(mode.compareTo("2") ==0){
            return "After every run";
        }else{
            return "n/a";
        }
    }

    /**
     * Drops blank lines and ends every kept line with "\n"; returns "" on unreadable storage, a
     * null path or an IOException, so an empty file and a failure look the same.
     */
    public static String readStringFromFileExternal(String fileName){
        StringBuilder sb = new StringBuilder();
        if(!isExternalStorageReadable())
            return "";

        File inFile = getDocumentsFile(fileName);
        if(inFile == null)
            return "";
        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String line;

            while ((line = br.readLine()) != null) {
                if (line.compareTo("") != 0)
                    sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            return "";
        }

        return sb.toString();
    }

    /**
     * Returns the non-blank lines in file order, or an empty list on any failure.
     */
    public static ArrayList<String> ReadStringListFromFileExternal(String fileName){
        ArrayList<String> list = new ArrayList<>();
        if(!isExternalStorageReadable())
            return list;

        File inFile = getDocumentsFile(fileName);
        if(inFile == null)
            return list;

        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.compareTo("") != 0)
                    list.add(line);
            }
        }
        catch (IOException e) {
            list = new ArrayList<>();
            return list;
        }

        return list;
    }
    public static ArrayList<CustomAccessibilityAction> ReadActionListFromFileExternal(String fileName){
        ArrayList<CustomAccessibilityAction> list = new ArrayList<>();
        if(!isExternalStorageReadable())
            return list;

        File inFile = getDocumentsFile(fileName);
        if(inFile == null)
            return list;

        try (BufferedReader br = new BufferedReader(new FileReader(inFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.compareTo("") != 0) {
                    // Strips leading and trailing whitespace before building each action; the file
                    // is expected to hold one serialized action per line, as
                    // WriteActionListToFileExternal writes it.
                    String s = line.replaceAll("^\\s+|\\s+$", "");
                    list.add(new CustomAccessibilityAction(s));
                }
            }
        }
        catch (IOException e) {
            list = new ArrayList<>();
            return list;
        }

        return list;
    }
    /**
     * isAppend true adds to the end of the file, false replaces its contents; getBytes uses the
     * platform default charset.
     */
    public static boolean WriteStringToFileExternal(String fileName, String content, boolean isAppend){
        boolean result = false;
        if (isExternalStorageWritable()) {
            File file = getDocumentsFile(fileName);
            if (file != null) {

                try (FileOutputStream fos = new FileOutputStream(file, isAppend)) {
                    fos.write(content.getBytes());
                    fos.flush();
                    fos.close();
                    // result becomes true only after the write and flush succeed; an IOException
                    // leaves it false.
                    result = true;
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    public static boolean WriteStringListToFileExternal(String fileName, ArrayList<String> content, boolean isAppend){
        boolean result = false;
        if (isExternalStorageWritable()) {
            File file = getDocumentsFile(fileName);
            if (file != null) {

                try (FileOutputStream fos = new FileOutputStream(file, isAppend)) {
                    for(String s : content) {
                        // Each string is followed by "\n", so ReadStringListFromFileExternal
                        // returns the same strings, except that empty ones are dropped.
                        fos.write((s + "\n").getBytes());
                    }
                    fos.flush();
                    fos.close();
                    result = true;
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    public static boolean WriteActionListToFileExternal(String fileName, ArrayList<CustomAccessibilityAction> content, boolean isAppend){
        boolean result = false;
        if (isExternalStorageWritable()) {
            File file = getDocumentsFile(fileName);
            if (file != null) {

                try (FileOutputStream fos = new FileOutputStream(file, isAppend)) {
                    for(CustomAccessibilityAction s : content) {
                        // Writes one serialize() result per line, the format
                        // ReadActionListFromFileExternal parses back.
                        fos.write((s.serialize() + "\n").getBytes());
                    }
                    fos.flush();
                    fos.close();
                    result = true;
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Creates the folder with mkdir if it is missing, and returns null only when that fails; the
     * file itself is not created, so callers that read it may still fail to open it.
     */
    public static File getDocumentsFile(String fileName) {
        File file = null;
        File docsFolder = new File(Environment.getExternalStorageDirectory() + STORAGE_LOCATION);

        boolean isPresent = true;
        if (!docsFolder.exists())
        {
            isPresent = docsFolder.mkdir();
        }

        if (isPresent) {
            file = new File(docsFolder.getAbsolutePath(), fileName);
        }

        return file;
    }

    /**
     * Same creation step for the CSV export folder; returns whether the folder exists afterwards.
     */
    public static boolean checkAndCreateCSVFolder(){
        File docsFolder = new File(Environment.getExternalStorageDirectory() + CSV_STORAGE_LOCATION);

        boolean isPresent = true;
        if (!docsFolder.exists()) {
            isPresent = docsFolder.mkdir();
        }
        return isPresent;
    }
    /**
     * Writes to the app's private internal storage and replaces any existing file; any exception
     * is printed and gives false.
     */
    public static boolean WriteToFileInternal(String filename, String content, Context context){
        // Create a file inside the context
        boolean result = false;
        try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            outputStream.write(content.getBytes());
            outputStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * The list form writes each string followed by "\n".
     */
    public static boolean WriteToFileInternal(String filename, ArrayList<String> content, Context context){
        // Create a file inside the context
        boolean result = false;
        try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            for(String s : content) {
                outputStream.write((s + "\n").getBytes());
            }
            outputStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable, while isExternalStorageReadable also accepts a
     * read-only mount.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
