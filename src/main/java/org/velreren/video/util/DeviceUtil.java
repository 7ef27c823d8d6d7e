/*
 * Gathers hardware and system identifiers for the library through independent static getters. The
 * phone and Wi-Fi reads check their runtime permission before touching the system service, while
 * the Android id, Bluetooth, serial and settings reads do not. Every value passes through
 * emptyIfNull, and the try blocks turn thrown errors into the same empty result.
 */
package org.velreren.video.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

/**
 * Reads the device's identifiers. Each getter gives "" when the value can't be had, a missing
 * permission or a SecurityException included, and never null.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceUtil {

    /**
     * System setting under which another SDK on the device keeps its cuid.
     */
    private static final String BAIDU_CUID_KEY = "com.baidu.deviceid";

    public static String getImei(Context context) {
        try {
            // Without READ_PHONE_STATE the telephony service is never asked. With it, getDeviceId
            // can still throw, and the catch below then yields "".
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return emptyIfNull(getTelephonyManager(context).getDeviceId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getImsi(Context context) {
        try {
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                // Uses the same permission gate as the IMEI. A device without a SIM gives null
                // here, which becomes "".
                return emptyIfNull(getTelephonyManager(context).getSubscriberId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        try {
            // There is no permission check for the Android id, so only a thrown error or a null
            // setting gives "".
            return emptyIfNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is read only when ACCESS_WIFI_STATE is granted. Without it the
            // getter returns "".
            if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                // getConnectionInfo can return null, and that case also falls through to "".
                if (info != null) {
                    return emptyIfNull(info.getMacAddress());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getBluetoothAddress(Context context) {
        try {
            // There is no permission check here. A device without Bluetooth has no default
            // adapter, so null becomes "".
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return emptyIfNull(adapter.getAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getBuildSerial(Context context) {
        // Build.SERIAL is a static field, so there is no try block and no permission check. A null
        // value still becomes "".
        return emptyIfNull(Build.SERIAL);
    }

    public static String getBaiduCuid(Context context) {
        try {
            // Reads the value another SDK stored in system settings under the key in the field
            // above. An absent key gives null, which becomes "".
            return emptyIfNull(Settings.System.getString(context.getContentResolver(), BAIDU_CUID_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts, so a denied permission makes the caller skip the read.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String emptyIfNull(String value) {
        // This is the single point where null turns into "", which lets every getter share the
        // non-null rule.
        return value == null ? "" : value;
    }
}
