/*
 * Serves as the base for the device-id tests. Before each test it takes the Robolectric
 * application, mounts external storage and grants the permissions the library checks. It then sets
 * the IMEI, MAC and Android id, clears the library's static state and initializes DeviceId with
 * automatic fetch off. Subclasses change the identifiers through setImei and setMac, call
 * newProcess to mimic a restart, and call the library through offMain.
 */
package org.velreren.video;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.velreren.video.v2.sp.SharedPreferenceImpl;

/**
 * A device under Robolectric with IMEI, MAC and Android id set and the library's permissions
 * granted, and a library that starts as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

    protected static final String IMEI = "860000000000001";
    protected static final String MAC = "aa:bb:cc:dd:ee:ff";
    protected static final String ANDROID_ID = "a1b2c3d4e5f60718";

    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shared external file is only used while external storage reports as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        setImei(IMEI);
        setMac(MAC);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        newProcess();
        // A subclass may call init again with its own config, as the cloud tests do.
        DeviceId.init(new Config.Builder().sharePreference(new SharedPreferenceImpl())
                .fetchIqidAuto(false).build());
    }

    protected void setImei(String imei) {
        // The shadow's device id is what DeviceUtil.getImei reads.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    protected void setMac(String mac) {
        // A new WifiInfo carrying the MAC becomes the connection info that getMacAddress reads.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Clears the ids that the library keeps in memory, as a restart of the app does.
     */
    protected static void newProcess() throws Exception {
        // The fields are found by name, so renaming them in the library breaks every test.
        setStatic(DeviceId.class, "sDeviceIdInstance", null);
        setStatic(DeviceId.class, "sCachedDeviceInfo", null);
        // The legacy getter's holder gets a new instance from the private constructor, so its
        // cached state starts empty.
        Class<?> getter = Class.forName("org.velreren.video.legacy.QyIdGetter");
        Constructor<?> constructor = getter.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(Class.forName(getter.getName() + "$InnerHolder"), "sInstance", constructor.newInstance());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Calls the library from a worker thread, where it stores and fetches synchronously.
     */
    protected static <T> T offMain(Callable<T> call) throws Exception {
        // Each call gets its own thread, which is shut down afterward. get blocks until the call
        // ends and rethrows its failure wrapped in an ExecutionException.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(call).get();
        } finally {
            worker.shutdown();
        }
    }
}
