/*
 * Persists the cloud IQID, the last fetch time and the fetch interval in the iqid_v2 preference
 * file. It also offers raw string access to other named files. All access goes through one static
 * ISharedPreference that callers may swap out, so a replacement affects every method here.
 */
package org.velreren.video.v2.util;

import android.content.Context;
import android.support.annotation.RestrictTo;

import org.velreren.video.v2.sp.ISharedPreference;
import org.velreren.video.v2.sp.SharedPreferenceImpl;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PrefUtil {

    /**
     * Starts as the SharedPreferences-backed implementation and changes only through
     * setPreferenceHelper.
     */
    private static ISharedPreference prefHelper = new SharedPreferenceImpl();

    /**
     * Returned by getFetchTimeInterval when no interval has been saved.
     */
    private static final int DEFAULT_INTERVAL = 6;

    private static final String SP_NAME = "iqid_v2";
    private static final String KEY_CLOUD_IQID = "cloud_iqid";
    private static final String KEY_LAST_FETCH_TIME = "last_fetch_time";
    private static final String KEY_FETCH_INTERVAL = "fetch_iqid_interval";

    public static void setPreferenceHelper(ISharedPreference helper) {
        // A null helper is ignored and the current one is kept.
        if (helper != null) {
            prefHelper = helper;
        }
    }

    public static String getV1SpValue(Context context, String name, String key) {
        // A missing key reads as the empty string, not null.
        return prefHelper.getString(context, name, key, "");
    }

    public static void putV1SpValue(Context context, String name, String key, String value) {
        prefHelper.putString(context, name, key, value);
    }

    public static String getCloudIQID(Context context) {
        return prefHelper.getString(context, SP_NAME, KEY_CLOUD_IQID, "");
    }

    public static void saveCloudIQID(Context context, String iqid) {
        prefHelper.putString(context, SP_NAME, KEY_CLOUD_IQID, iqid);
    }

    public static long getLastFetchTime(Context context) {
        // Returns -1 when no fetch time has been saved, so callers can tell "never fetched" apart
        // from a real stored time.
        return prefHelper.getLong(context, SP_NAME, KEY_LAST_FETCH_TIME, -1);
    }

    public static void saveLastFetchTime(Context context, long millis) {
        prefHelper.putLong(context, SP_NAME, KEY_LAST_FETCH_TIME, millis);
    }

    public static int getFetchTimeInterval(Context context) {
        return prefHelper.getInt(context, SP_NAME, KEY_FETCH_INTERVAL, DEFAULT_INTERVAL);
    }

    public static void saveFetchTimeInterval(Context context, int value) {
        prefHelper.putInt(context, SP_NAME, KEY_FETCH_INTERVAL, value);
    }

}
