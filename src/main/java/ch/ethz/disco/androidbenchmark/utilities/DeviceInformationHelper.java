/*
 * Gathers device, OS, display, memory, CPU and app-count facts through Android system services and
 * Build constants. getInstance keeps one shared instance whose display metrics and memory snapshot
 * are captured in the constructor. Free memory and the low-memory flag re-query the
 * ActivityManager on each call, while total memory and the threshold read that first snapshot.
 * getStringRepresentation joins eighteen of these values with ",-," for the result text.
 */
package ch.ethz.disco.androidbenchmark.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class DeviceInformationHelper {

    public static String TAG = "deviceinfohelper";

    private Context ct;
    private static DeviceInformationHelper devInfHelp;
    private DisplayMetrics dm;
    private ActivityManager.MemoryInfo mi;
    private ActivityManager am;
    private PackageManager pm;

    private int nApps = 0;

    /**
     * Needs a Context that can supply the activity and window services; the display metrics are
     * read once here and are not refreshed later.
     */
    public DeviceInformationHelper(Context ct) {
        this.ct = ct;
        dm = new DisplayMetrics();
        mi = new ActivityManager.MemoryInfo();
        am = (ActivityManager)ct.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        WindowManager wm = (WindowManager)ct.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        pm = ct.getPackageManager();
    }

    /**
     * Lazily creates the shared instance; later calls return it whatever Context they pass, so the
     * first caller's Context is kept.
     */
    public static DeviceInformationHelper getInstance(Context ct) {
        if(devInfHelp == null) {
            devInfHelp = new DeviceInformationHelper(ct);
        }
        return devInfHelp;
    }

    /**
     * No separator follows the uptime, so a caller appending more fields must add ",-," itself.
     */
    public String getStringRepresentation() {
        String ret = "";
        ret = ret + getOS() + ",-,";
        ret = ret + getOSIncremental() + ",-,";
        ret = ret + getApiLevel() + ",-,";
        ret = ret + getDevice() + ",-,";
        ret = ret + getModel() + ",-,";
        ret = ret + getProduct() + ",-,";
        ret = ret + getBrand() + ",-,";
        ret = ret + getPixelHeight() + ",-,";
        ret = ret + getPixelWidth() + ",-,";
        ret = ret + getDpi() + ",-,";
        ret = ret + getTotalMemory() + ",-,";
        ret = ret + getFreeMemory() + ",-,";
        ret = ret + getCpu() + ",-,";
        ret = ret + getNumberOfInstalledApps() + ",-,";
        ret = ret + getAppVersion() + ",-,";
        ret = ret + getMemoryThreshold() + ",-,";
        ret = ret + getReleaseOS() + ",-,";
        ret = ret + getUpTime();
        return ret;
    }

    public long getUpTime() {
        return SystemClock.uptimeMillis();
    }

    public String getReleaseOS() {
        return Build.VERSION.RELEASE;
    }

    public String getOS() {
        return System.getProperty("os.version");
    }

    public String getOSIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getBaseOS() {
        return Build.VERSION.BASE_OS;
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public int getAppVersion() {
        PackageInfo pinfo;
        try {
            pinfo = pm.getPackageInfo(ct.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        return pinfo.versionCode;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public int getPixelWidth() {
        return dm.widthPixels;
    }

    public int getPixelHeight() {
        return dm.heightPixels;
    }

    public float getDpi() {
        return dm.densityDpi;
    }

    public long getFreeMemory() { //returns the amount of free memory in mb
        am.getMemoryInfo(mi);
        // Converts bytes to MiB by integer division by 1024*1024, for example 2147483648 bytes
        // gives 2048.
        return (mi.availMem / 1048576L);
    }

    /**
     * Reads the snapshot taken when the instance was built, without calling getMemoryInfo again.
     */
    public long getTotalMemory() { //returns the total memory in mb
        return (mi.totalMem / 1048576L);
    }

    public long getMemoryThreshold() {
        return (mi.threshold / 1048576L);
    }

    /**
     * Refreshes the memory info and maps the flag to 1 or 0, so it can sit in comma-joined integer
     * lists.
     */
    public int isLowMemory() {
        am.getMemoryInfo(mi);
        return mi.lowMemory ? 1 : 0;
    }

    /**
     * Counts only packages that have a launch intent, and resets the count on each call.
     */
    public int getNumberOfInstalledApps() {
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES |
                PackageManager.GET_DISABLED_COMPONENTS);
        nApps = 0;
        for (int i = 0; i < packages.size(); i++) {
            if(pm.getLaunchIntentForPackage(packages.get(i).packageName) != null) {
                nApps = nApps + 1;
            }
        }
        return nApps;
    }

    public String getCpu() {
        String cpuinfo = "NoCPUInfo";
        try {
            // Returns "NoCPUInfo" if the command cannot start, "n/a" if no hardware line exists,
            // and "" if reading fails.
            Process proc = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStream is = proc.getInputStream();
            cpuinfo = getHardwareFromInputStream(is);
            proc.destroy();
        } catch(final IOException e) {
            Log.e(TAG, "------ getCpuInfo " + e.getMessage());
        }
        return cpuinfo;
    }

    // returns the value of the "hardware" entry of the cpuinfo stream
    private static String getHardwareFromInputStream(InputStream is) {

        BufferedReader br = null;

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                String[] items = line.split(":");
                // Splits on every colon and returns the second part with its leading whitespace:
                // "Hardware\t: XYZ" gives " XYZ".
                if (items.length > 1 && items[0].toLowerCase().contains("hardware")) {
                    return items[1];
                }
            }
            return "n/a";

        } catch (IOException e) {
            Log.e(TAG, "------ getHardwareFromInputStream " + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "------ getHardwareFromInputStream " + e.getMessage());
                }
            }
        }

        return "";
    }

}
