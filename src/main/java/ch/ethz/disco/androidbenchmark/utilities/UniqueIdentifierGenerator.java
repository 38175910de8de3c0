package ch.ethz.disco.androidbenchmark.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * An id for this installation: made on the first call, kept in the default preferences, and the
 * same on every later call.
 */
public class UniqueIdentifierGenerator {

    private static final String DEVICE_ID_KEY = "deviceId";

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }
}
