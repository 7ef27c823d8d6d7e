package org.velreren.video.util.udid;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import java.security.SecureRandom;

import org.velreren.video.v2.util.PrefUtil;

/**
 * One open UDID per install: a random 64-bit hex number, made once and kept in the app's
 * preferences, so it stays the same after a restart.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    /**
     * Volatile, so isInitialized and getOpenUDID see the value sync stored without taking its
     * lock.
     */
    private static volatile String sOpenUDID;

    /**
     * Reads the stored id, or makes and stores it when there is none.
     */
    public static synchronized void sync(Context context) {
        String openUDID = PrefUtil.getV1SpValue(context, PREFS_NAME, PREF_KEY);
        if (TextUtils.isEmpty(openUDID)) {
            // Hex without leading zeros, 1 to 16 digits: 255 gives "ff", and a negative number
            // always gives 16 digits.
            openUDID = Long.toHexString(new SecureRandom().nextLong());
            PrefUtil.putV1SpValue(context, PREFS_NAME, PREF_KEY, openUDID);
        }
        sOpenUDID = openUDID;
    }

    public static boolean isInitialized() {
        return sOpenUDID != null;
    }

    /**
     * Null until sync has run.
     */
    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
