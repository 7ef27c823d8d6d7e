/*
 * Reads the running app's version name from the package manager, turning a failed lookup or a
 * missing name into an empty string so callers never get null.
 */
package org.velreren.video.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ApkUtil {

    /**
     * The app's versionName, or "" when it has none.
     */
    public static String getApkVersion(Context context) {
        try {
            // Flags of 0 ask only for the basic package info, which already holds versionName.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
