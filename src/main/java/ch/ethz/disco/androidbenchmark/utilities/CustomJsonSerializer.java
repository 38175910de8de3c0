/*
 * Turns the line-based benchmark result text into a single JSONObject.
 * stringToJsonBenchmarkAnalysis splits the text into lines and each line into fields on ",-,",
 * then chooses what to do by the first field. The header fills device and run metadata, and five
 * named list lines become comma-joined strings. Any other line becomes a per-app object, appended
 * to the singleappresults array. Every value is stored as a string, the lists included, and header
 * fields 4 through 21 come in the same order as DeviceInformationHelper.getStringRepresentation
 * emits them.
 */
package ch.ethz.disco.androidbenchmark.utilities;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomJsonSerializer {

    public static String TAG = "customjsonser";

    /*
        String in the form:
        "header,-,uid,-,mode,-,nruns,-,os,-,osinc,-,api,-,dev,-,model,-,product,-,brand,-,height,-,
        width,-,dpi,-,totalmem,-,freemem,-,cpu,-,napps,-,appversion,-,memthreshold,-,osrelease,-,uptime
        ,-,nappstested,-,benchmarkname,\n" +
        "stateChangedDurations,-,23,-,11,-,34,-,23,-,11,\n" +
        "contentChangedDurations,-,122,-,87,-,122,-,87,\n" +
        "installedApps,-,com.android.chrome,com.google.android.gms";
        Lines are separated by '\n', the fields of a line by ',-,'.
        Any other line holds the results of a single app, starting with its package name.
     */
    public static JSONObject stringToJsonBenchmarkAnalysis(String resultsinstring, String logfile) {

        // Keys are added as their lines appear, so a later line with the same tag overwrites the
        // value put by an earlier one.
        JSONObject ret = new JSONObject();

        // Holds one object per app line, in input order; it is attached to ret only after the loop
        // has finished.
        JSONArray singleResults = new JSONArray();

        // String.split drops trailing empty strings, so a final newline adds no extra line.
        String[] lines = resultsinstring.split("\n");

        Log.v(TAG, "LINES LENGTH: " + lines.length);

        // An exception here ends parsing, for example a header with fewer than 23 fields or an app
        // line missing a marker. The catch below logs it, and the object filled so far is returned
        // without singleappresults.
        try {

            //first loop goes through all regular data points, one by one
            for(int i = 0; i < lines.length; i++) {

                // A line ending in a lone comma keeps that comma on its last field: "...,-,11,"
                // gives the last piece "11,".
                String[] pieces = lines[i].split(",-,");

                // Lines with no separator, including blank ones, are skipped.
                if(pieces.length > 1) {

                    if(pieces[0].compareTo("header") == 0) {
                        ret.put("uid", pieces[1]);
                        ret.put("mode", pieces[2]);
                        ret.put("n_runs", pieces[3]);
                        ret.put("os", pieces[4]);
                        ret.put("os_incremental", pieces[5]);
                        ret.put("api", pieces[6]);
                        ret.put("device", pieces[7]);
                        ret.put("model", pieces[8]);
                        ret.put("product", pieces[9]);
                        ret.put("brand", pieces[10]);
                        ret.put("pixel_height", pieces[11]);
                        ret.put("pixel_width", pieces[12]);
                        ret.put("dpi", pieces[13]);
                        ret.put("total_memory", pieces[14]);
                        ret.put("free_memory", pieces[15]);
                        ret.put("cpu", pieces[16]);
                        ret.put("n_apps_total", pieces[17]);
                        ret.put("app_version", pieces[18]);
                        ret.put("memory_threshold", pieces[19]);
                        ret.put("os_release", pieces[20]);
                        ret.put("uptime", pieces[21]);
                        ret.put("n_apps_tested", pieces[22]);
                        //split drops a trailing empty benchmark name
                        if(pieces.length > 23 && pieces[23] != null) {
                            ret.put("benchmark_name", pieces[23]);
                        } else {
                            ret.put("benchmark_name", " ");
                        }

                        // log_file comes from the argument, not from the text, and like
                        // benchmark_name it falls back to a single space.
                        if(logfile != null) {
                            ret.put("log_file", logfile);
                        } else {
                            ret.put("log_file", " ");
                        }
                    } else if(pieces[0].compareTo("stateChangedDurations") == 0) {
                        // Joins the non-empty fields after the tag with commas, adding a comma
                        // after each kept field except the one at the last index. Fields [tag, 23,
                        // 11, ""] give "23,11,", while [tag, 23, 11] give "23,11".
                        String res = "";
                        for(int k = 1; k < pieces.length; k++) {
                            if(pieces[k].compareTo("") != 0) {
                                if(k == pieces.length - 1) {
                                    res = res + pieces[k];
                                } else {
                                    res = res + pieces[k] + ",";
                                }
                            }
                        }
                        ret.put("duration_total_state_integer_list", res);
                    } else if(pieces[0].compareTo("contentChangedDurations") == 0) {
                        // Same joining rule as the state durations line.
                        String res = "";
                        for(int k = 1; k < pieces.length; k++) {
                            if(pieces[k].compareTo("") != 0) {
                                if(k == pieces.length - 1) {
                                    res = res + pieces[k];
                                } else {
                                    res = res + pieces[k] + ",";
                                }
                            }
                        }
                        ret.put("duration_total_content_integer_list", res);
                    } else if(pieces[0].compareTo("installedApps") == 0) {
                        String res = "";
                        for(int k = 1; k < pieces.length; k++) {
                            if(pieces[k].compareTo("") != 0) {
                                if(k == pieces.length - 1) {
                                    res = res + pieces[k];
                                } else {
                                    res = res + pieces[k] + ",";
                                }
                            }
                        }
                        ret.put("installed_apps", res);
                    } else if(pieces[0].compareTo("backgroundAppsStart") == 0) {
                        String res = "";
                        for(int k = 1; k < pieces.length; k++) {
                            if(pieces[k].compareTo("") != 0) {
                                if(k == pieces.length - 1) {
                                    res = res + pieces[k];
                                } else {
                                    res = res + pieces[k] + ",";
                                }
                            }
                        }
                        ret.put("background_apps_start", res);
                    } else if(pieces[0].compareTo("backgroundAppsEnd") == 0) {
                        String res = "";
                        for(int k = 1; k < pieces.length; k++) {
                            if(pieces[k].compareTo("") != 0) {
                                if(k == pieces.length - 1) {
                                    res = res + pieces[k];
                                } else {
                                    res = res + pieces[k] + ",";
                                }
                            }
                        }
                        ret.put("background_apps_end", res);
                    } else {
                        // Per-app line layout, traced for [pkg, name, x, 120, 110, 130, content,
                        // 90, 85, 95, memory, 800, isLowMemory, 0, 0]. It gives state average 120
                        // with list "110,130", content average 90 with list "85,95", free memory
                        // "800" and low-memory "0,0".
                        JSONObject singleAppResult = new JSONObject();
                        singleAppResult.put("application_package", pieces[0]);
                        singleAppResult.put("application_name", pieces[1]);
                        //first come the integer list of state durations, if there are any
                        singleAppResult.put("duration_state_average", pieces[3]);
                        int k = 4;
                        String res = "";
                        // Collects state values until the "content" marker, leaving k on the
                        // marker.
                        while(k < pieces.length) {
                            if(pieces[k].compareTo("content") != 0) {
                                if(res.compareTo("") != 0) {
                                    res = res + ",";
                                }
                                res = res + pieces[k];
                            } else {
                                break;
                            }
                            k++;
                        }
                        singleAppResult.put("duration_state_integer_list", res);
                        // The content average is the field right after the marker. If no marker
                        // was found, k equals pieces.length, so this read throws into the outer
                        // catch.
                        singleAppResult.put("duration_content_average", pieces[k+1]);
                        res = "";
                        // Skips the marker and the average to reach the first content value.
                        k = k+2;
                        while(k < pieces.length) {
                            if(pieces[k].compareTo("memory") != 0) {
                                if(res.compareTo("") != 0) {
                                    res = res + ",";
                                }
                                res = res + pieces[k];
                            } else {
                                break;
                            }
                            k++;
                        }
                        singleAppResult.put("duration_content_integer_list", res);
                        res = "";
                        // Steps over the "memory" marker.
                        k++;
                        while(k < pieces.length) {
                            if(pieces[k].compareTo("isLowMemory") != 0) {
                                if(res.compareTo("") != 0) {
                                    res = res + ",";
                                }
                                res = res + pieces[k];
                            } else {
                                break;
                            }
                            k++;
                        }
                        singleAppResult.put("free_memory_integer_list", res);
                        res = "";
                        // Steps over the "isLowMemory" marker.
                        k++;
                        // This last list runs to the end of the line and, unlike the three before
                        // it, drops empty fields.
                        while(k < pieces.length) {
                            if(pieces[k].compareTo("") != 0) {
                                if(res.compareTo("") != 0) {
                                    res = res + ",";
                                }
                                res = res + pieces[k];
                            }
                            k++;
                        }
                        singleAppResult.put("is_low_memory_integer_list", res);
                        singleResults.put(singleAppResult);
                    }
                }

            }
            // Attached only if every line parsed without an exception.
            ret.put("singleappresults", singleResults);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        Log.v(TAG, "JSON OBJECT: " + ret.toString());

        return ret;
    }

}
