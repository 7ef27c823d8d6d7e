/*
 * Builds a persistent device identity record and caches it for the process, including a local ID
 * from IMEI, MAC address and Android ID and a runtime ID that adds cuid. On first use,
 * getOrCreateDeviceId loads the record from an encrypted file in app storage, then from a system
 * setting, then from a shared file under external Download storage, and gathers fresh hardware
 * values only when all three miss. Each store that missed sets a bit in saveMask so the record is
 * written back there, on a single background thread when the caller is the main thread. init wires
 * the network fetcher, preference helper and parameter provider and decides whether a cloud ID
 * fetch is started after the record is built.
 */
package org.velreren.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.legacy.QyIdGetter;
import org.velreren.video.security.AESUtil;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.util.FileUtil;
import org.velreren.video.util.StorageUtil;
import org.velreren.video.v2.net.NetworkProcessor;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

public class DeviceId {

    private static final String TAG = "DeviceId";

    private static final String IDS_FILE_NAME = ".config/ids.cfg";
    private static final String SYSTEM_SETTING_KEY = "device.idv3";
    private static final String ALG_VERSION = "0";
    private static final String RESERVED_BIT = "0";
    private static final String SDK_RELEASE_V = "2.2";

    /**
     * Bits of saveMask choosing which stores storeDeviceInfo writes; collectDeviceInfo sets each
     * one when that store gave no record.
     */
    private static final int FLAG_SAVE_APP_CACHE = 0x0001;
    private static final int FLAG_SAVE_SYSTEM_SETTING = 0x0002;
    private static final int FLAG_SAVE_EXTERNAL_STORAGE = 0x0004;

    /**
     * Bits of the flag that generateDeviceId puts in the ID suffix, cleared for each value that
     * fails isIllegal; for example IMEI and Android ID present but no MAC gives 4 | 1 = 5. They
     * share values with the save flags but are never mixed into saveMask.
     */
    private static final int FLAG_HAS_IMEI = 0x0004;
    private static final int FLAG_HAS_MAC = 0x0002;
    private static final int FLAG_HAS_ANDROID_ID = 0x0001;

    /**
     * Stands in for any missing value in the joined ID strings, and is itself treated as illegal
     * by isIllegal.
     */
    private static final String DEFAULT_VALUE = "0";
    private static final int MAX_VALIDATE_LEN = 32;
    private static final boolean MUST_WITH_IMEI = true;

    /**
     * Read once, in collectDeviceInfo, so init must run before the first ID call for a false
     * setting to stop the initial fetch.
     */
    private static boolean autoFetchCloudId = true;

    /**
     * Created together with the cached record under the class lock; getRID depends on
     * getOrCreateDeviceId having set it first.
     */
    private static DeviceId sDeviceIdInstance;
    /**
     * Volatile so the unlocked first check in getOrCreateDeviceId sees a fully built record
     * published by another thread.
     */
    private static volatile DeviceIdInfo sCachedDeviceInfo;

    private final Context mContext;
    private final ExecutorService mExecutor;

    /**
     * Collects save flags while collectDeviceInfo walks its sources; passed to
     * storeDeviceInfoAsync once the record is settled.
     */
    private int saveMask;

    private DeviceId(@NonNull Context context) {
        saveMask = 0;
        // Keeps the application context so the process-wide singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        // One worker thread, so background writes from storeDeviceInfoAsync run one at a time in
        // submission order.
        mExecutor = Executors.newFixedThreadPool(1);
    }

    public static String getSdkVersion() {
        return SDK_RELEASE_V;
    }

    public static String getDeviceId(Context context) {
        return getIQID(context);
    }

    /**
     * Falls back to preferences when the cached record has no cloud ID and stores the result back
     * into the shared record, so later calls skip the lookup once a value exists; while none
     * exists the lookup repeats on every call.
     */
    public static String getIQID(Context context) {
        DeviceIdInfo deviceInfo = getOrCreateDeviceId(context);
        if (TextUtils.isEmpty(deviceInfo.cloudId)) {
            deviceInfo.cloudId = PrefUtil.getCloudIQID(context);
        }
        return deviceInfo.cloudId;
    }

    /**
     * Returns the MD5-based ID either computed once in gatherDeviceInfo or kept from a stored
     * record; getRuntimeId never recomputes it.
     */
    public static String getLocalIQID(Context context) {
        DeviceIdInfo deviceInfo = getOrCreateDeviceId(context);
        return deviceInfo.deviceId;
    }

    public static String getBaseIQID(Context context) {
        DeviceIdInfo deviceInfo = getOrCreateDeviceId(context);
        return deviceInfo.deviceId_base;
    }

    /**
     * getOrCreateDeviceId must run first because it is what creates sDeviceIdInstance.
     */
    public static String getRID(Context context) {
        DeviceIdInfo deviceInfo = getOrCreateDeviceId(context);
        return sDeviceIdInstance.getRuntimeId(deviceInfo);
    }

    public static void fetchIqid(Context context) {
        NetworkProcessor.getInstance().fetchIqid(context);
    }

    /**
     * get legacy qyid if needed
     * @param context context
     * @return qyid
     */
    @Deprecated
    public static String getLegacyQyId(Context context) {
        return QyIdGetter.getQyId(context);
    }

    /**
     * Only non-null components replace the current ones, but fetchIqidAuto is always overwritten,
     * so a Config built with defaults turns auto-fetch back on.
     */
    public static void init(@NonNull Config config) {
        if (config.networkFetcher != null) {
            NetworkProcessor.getInstance().setNetworkFetcher(config.networkFetcher);
        }
        if (config.preference != null) {
            PrefUtil.setPreferenceHelper(config.preference);
        }
        if (config.paramProvider != null) {
            ParamUtil.setParamProvider(config.paramProvider);
        }
        autoFetchCloudId = config.fetchIqidAuto;
    }

    private static DeviceIdInfo getOrCreateDeviceId(Context context) {
        // Double-checked locking: the lock is taken only while no record exists, and the second
        // check stops two threads from both building one.
        if (sCachedDeviceInfo == null) {
            // prevents simultaneous instantiation
            synchronized(DeviceId.class) {
                if (sCachedDeviceInfo == null) {
                    sDeviceIdInstance = new DeviceId(context);
                    sCachedDeviceInfo = sDeviceIdInstance.collectDeviceInfo();
                }
            }
        }
        return sCachedDeviceInfo;
    }

    /**
     * Refreshes the four runtime values against the cached record: an empty live value falls back
     * to the cached one, while a non-empty value that differs overwrites the cached field and
     * marks the record for saving. Changes are written to all three stores, but deviceId and
     * deviceId_base stay as they were.
     */
    private String getRuntimeId(DeviceIdInfo deviceIdInfo) {
        boolean hasUpdate = false;
        String imei = DeviceUtil.getImei(mContext);
        if (TextUtils.isEmpty(imei)) {
            imei = !TextUtils.isEmpty(deviceIdInfo.imei) ? deviceIdInfo.imei : "";
        } else if (!TextUtils.equals(imei, deviceIdInfo.imei)) {
            deviceIdInfo.imei = imei;
            hasUpdate = true;
        }

        String mac_addr = DeviceUtil.getMacAddress(mContext);
        if (TextUtils.isEmpty(mac_addr)) {
            mac_addr = !TextUtils.isEmpty(deviceIdInfo.mac_addr) ? deviceIdInfo.mac_addr : "";
        } else if (!TextUtils.equals(mac_addr, deviceIdInfo.mac_addr)) {
            deviceIdInfo.mac_addr = mac_addr;
            hasUpdate = true;
        }

        String androidId = DeviceUtil.getAndroidId(mContext);
        if (TextUtils.isEmpty(androidId)) {
            androidId = !TextUtils.isEmpty(deviceIdInfo.androidId) ? deviceIdInfo.androidId : "";
        } else if (!TextUtils.equals(androidId, deviceIdInfo.androidId)) {
            deviceIdInfo.androidId = androidId;
            hasUpdate = true;
        }

        String cuid = DeviceUtil.getBaiduCuid(mContext);
        if (TextUtils.isEmpty(cuid)) {
            cuid = !TextUtils.isEmpty(deviceIdInfo.cuid) ? deviceIdInfo.cuid : "";
        } else if (!TextUtils.equals(cuid, deviceIdInfo.cuid)) {
            deviceIdInfo.cuid = cuid;
            hasUpdate = true;
        }
        // Built from the live values just resolved, so the runtime ID follows hardware changes
        // even though the local ID does not.
        String rid = generateRuntimeId(imei, mac_addr, androidId, cuid);
        if (hasUpdate) {
            // Writes to every store regardless of saveMask, since the change is new to all of
            // them.
            storeDeviceInfoAsync(mContext, deviceIdInfo,
                    FLAG_SAVE_EXTERNAL_STORAGE | FLAG_SAVE_SYSTEM_SETTING | FLAG_SAVE_APP_CACHE);
        }
        return rid;
    }

    /**
     * Tries the sources in a fixed order and stops at the first usable record; a later source is
     * read only if every earlier one missed.
     */
    private DeviceIdInfo collectDeviceInfo() {
        DeviceIdInfo deviceIdInfo = null;

        File inCache = new File(mContext.getFilesDir(), IDS_FILE_NAME);
        // A missing file, or content that does not decrypt into a valid record, leaves
        // deviceIdInfo null so the lookup moves on.
        if (inCache.exists()) {
            String content = FileUtil.getFileContent(inCache);
            deviceIdInfo = DeviceIdInfo.createFromJson(AESUtil.decryptData(content));
        }

        if (deviceIdInfo == null) {
            // Set before reading the setting, so the app file is rewritten whichever later source
            // supplies the record.
            saveMask |= FLAG_SAVE_APP_CACHE;
            // The key is the package name plus ".device.idv3", so each app keeps its own setting
            // entry.
            String inSettings = getSystemSettingValue(mContext.getPackageName() + "." + SYSTEM_SETTING_KEY);
            deviceIdInfo = DeviceIdInfo.createFromJson(AESUtil.decryptData(inSettings));
        }

        if (deviceIdInfo == null) {
            saveMask |= FLAG_SAVE_SYSTEM_SETTING;
            deviceIdInfo = getInfoFromStorage();
        }

        // Only a brand-new record gets freshly computed IDs; a loaded record keeps its stored
        // deviceId and just has empty fields refilled.
        if (deviceIdInfo == null) {
            saveMask |= FLAG_SAVE_EXTERNAL_STORAGE;
            deviceIdInfo = gatherDeviceInfo();
        } else {
            deviceIdInfo = fixCorruptData(deviceIdInfo);
            // The stored cloud ID is always replaced by the current preference value, even when
            // that value is empty.
            deviceIdInfo.cloudId = PrefUtil.getCloudIQID(mContext);
        }
        // Stamped with this app's package so a record taken from another app's entry in the shared
        // file is saved under this app's name.
        deviceIdInfo.pkgName = mContext.getPackageName();
        // For example, if the app file is missing but the system setting holds a record, saveMask
        // is only FLAG_SAVE_APP_CACHE and only the app file is rewritten; with a mask of 0 nothing
        // is written.
        storeDeviceInfoAsync(mContext, deviceIdInfo, saveMask);

        if (autoFetchCloudId) {
            // A Timer with zero delay starts the fetch at once, but on the timer's own thread
            // rather than the caller's.
            fetchIqidDelay(0);
        }
        return deviceIdInfo;
    }

    private void fetchIqidDelay(long delayMillis) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DeviceId.fetchIqid(mContext);
            }
        }, delayMillis);
    }

    private void storeDeviceInfoAsync(final Context context, final DeviceIdInfo deviceIdInfo, final int saveMask) {
        // On the main thread the file and settings I/O goes to the executor; on any other thread
        // it runs synchronously before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    storeDeviceInfo(context, deviceIdInfo, saveMask);
                }
            });
        } else {
            storeDeviceInfo(context, deviceIdInfo, saveMask);
        }
    }

    private void storeDeviceInfo(Context context, DeviceIdInfo deviceIdInfo, int saveMask) {
        // Encrypted once for all stores; an empty result skips the app file and system setting
        // writes.
        final String encryptedInfo = AESUtil.encryptData(deviceIdInfo.toJson());
        if ((saveMask & FLAG_SAVE_APP_CACHE) != 0) {
            File inCache = new File(context.getFilesDir(), IDS_FILE_NAME);
            if (!TextUtils.isEmpty(encryptedInfo)) {
                FileUtil.writeToFile(inCache, encryptedInfo);
            }
        }
        if ((saveMask & FLAG_SAVE_SYSTEM_SETTING) != 0) {
            /* Settings.System.putString requires "android.permission.WRITE_SETTINGS" */
            boolean hasWriteSettingPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            if (hasWriteSettingPermission && !TextUtils.isEmpty(encryptedInfo)) {
                // Failures from putString are swallowed, so a refused write leaves the other
                // stores unaffected.
                try {
                    String key = context.getPackageName() + "." + SYSTEM_SETTING_KEY;
                    Settings.System.putString(context.getContentResolver(), key, encryptedInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if ((saveMask & FLAG_SAVE_EXTERNAL_STORAGE) != 0) {
            // Uses the encrypted string only as a gate; storeInfoToStorage serializes the shared
            // file itself and checks the permission again.
            boolean hasWriteStoragePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasWriteStoragePermission && !TextUtils.isEmpty(encryptedInfo)) {
                storeInfoToStorage(deviceIdInfo);
            }
        }
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "deviceInfo: " + deviceIdInfo.toString());
    }

    private DeviceIdInfo getInfoFromStorage() {
        DeviceIdInfo deviceIdInfo = null;
        // READ_EXTERNAL_STORAGE exists only from Jelly Bean on, so older devices are checked for
        // the write permission instead.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasReadStoragePermission = ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
        if (hasReadStoragePermission) {
            // Looks first on the non-removable storage volume, then on the primary external
            // storage directory if that found nothing.
            StorageUtil.StorageItem unRemovable = StorageUtil.getUnRemovableStorage(mContext);
            if (unRemovable != null) {
                // Both locations use the path Download/.config/ids.cfg under their root, a file
                // shared by every app using this code.
                File outCache = new File(unRemovable.mPath, "Download/" + IDS_FILE_NAME);
                if (outCache.exists()) {
                    deviceIdInfo = getInfoFromSD(outCache);
                }
            }
        }
        if (deviceIdInfo == null) {
            boolean hasMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (hasReadStoragePermission && hasMounted) {
                File externalDir = Environment.getExternalStorageDirectory();
                if (externalDir != null && externalDir.isDirectory()) {
                    File outCache = new File(externalDir, "Download/" + IDS_FILE_NAME);
                    if (outCache.exists()) {
                        deviceIdInfo = getInfoFromSD(outCache);
                    }
                }
            }
        }
        return deviceIdInfo;
    }

    /**
     * Prefers the entry saved under this app's package; otherwise takes the first entry, which
     * after parseFromFile's sort is the one with the oldest timestamp.
     */
    private DeviceIdInfo getInfoFromSD(File outCache) {
        List<DeviceIdInfo> cache = parseFromFile(outCache);
        DeviceIdInfo result = null;
        if (cache != null && !cache.isEmpty()) {
            String packageName = mContext.getPackageName();
            for (DeviceIdInfo deviceIdInfo : cache) {
                if (TextUtils.equals(packageName, deviceIdInfo.pkgName)) {
                    result = deviceIdInfo;
                    break;
                }
            }
            if (result == null) {
                result = cache.get(0);
            }
        }
        return result;
    }

    /**
     * Writes to the first location available; the return stops the same record from also landing
     * on the primary external directory.
     */
    private void storeInfoToStorage(DeviceIdInfo deviceInfo) {
        boolean hasWriteStoragePermission = ContextCompat.checkSelfPermission(
                mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
        if (hasWriteStoragePermission) {
            StorageUtil.StorageItem unRemovable = StorageUtil.getUnRemovableStorage(mContext);
            if (unRemovable != null) {
                File outCache = new File(unRemovable.mPath, "Download/" + IDS_FILE_NAME);
                storeInfoToSD(outCache, deviceInfo);
                return;
            }
        }
        boolean hasMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasWriteStoragePermission && hasMounted) {
            File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir != null && externalDir.isDirectory()) {
                File outCache = new File(externalDir, "Download/" + IDS_FILE_NAME);
                storeInfoToSD(outCache, deviceInfo);
            }
        }
    }

    /**
     * Read-modify-write of the shared file: entries with the same pkgName are merged through
     * update, otherwise the record is appended. Entries that parseFromFile rejected are dropped
     * when the file is rewritten.
     */
    private void storeInfoToSD(File outCache, DeviceIdInfo deviceIdInfo) {
        List<DeviceIdInfo> cache = parseFromFile(outCache);
        if (cache == null) {
            cache = new ArrayList<DeviceIdInfo>();
        }
        boolean replaced = false;
        for (DeviceIdInfo info: cache) {
            if (TextUtils.equals(info.pkgName, deviceIdInfo.pkgName)) {
                replaced = true;
                info.update(deviceIdInfo);
            }
        }
        if (!replaced) {
            cache.add(deviceIdInfo);
        }

        // Each entry is an object holding pkgName and the record's JSON as a nested string, the
        // shape parseFromFile reads back.
        JSONArray out = new JSONArray();
        for (DeviceIdInfo info: cache) {
            JSONObject data = new JSONObject();
            try {
                data.put("pkgName", info.pkgName);
                data.put("deviceInfo", info.toJson());
                out.put(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String encryptedInfo = AESUtil.encryptData(out.toString());
        if (!TextUtils.isEmpty(encryptedInfo)) {
            FileUtil.writeToFile(outCache, encryptedInfo);
        }
    }

    /**
     * Never returns null: empty decrypted content gives an empty list. Only entries whose outer
     * pkgName matches the inner one and that pass isValidated are kept, and a JSON error keeps
     * entries parsed before it. The result is sorted by timestamp, oldest first.
     */
    private static List<DeviceIdInfo> parseFromFile(File source) {
        String encryptedInfo = FileUtil.getFileContent(source);
        String decryptedJson = AESUtil.decryptData(encryptedInfo);
        JSONArray cache = null;
        List<DeviceIdInfo> deviceList = new ArrayList<DeviceIdInfo>();
        if (TextUtils.isEmpty(decryptedJson)) {
            return deviceList;
        }
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "data from sdcard: " + decryptedJson);
        try {
            cache = new JSONArray(decryptedJson);
            for (int i = 0; i < cache.length(); i++) {
                JSONObject obj = cache.optJSONObject(i);
                String pkgName = obj.optString("pkgName");
                String deviceInfo = obj.optString("deviceInfo");
                DeviceIdInfo deviceIdInfo = DeviceIdInfo.createFromJson(deviceInfo);
                if (deviceIdInfo != null) {
                    if (TextUtils.equals(pkgName, deviceIdInfo.pkgName) && deviceIdInfo.isValidated()) {
                        deviceList.add(deviceIdInfo);
                    }
                }
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        if (deviceList.size() > 0) {
            Collections.sort(deviceList);
        }
        return deviceList;
    }

    /**
     * Refills only empty fields from the device and leaves the stored IDs untouched, so a record
     * loaded from any store keeps its original deviceId.
     */
    private DeviceIdInfo fixCorruptData(DeviceIdInfo deviceIdInfo) {
        if (TextUtils.isEmpty(deviceIdInfo.imei)) {
            deviceIdInfo.imei = DeviceUtil.getImei(mContext);
        }
        if (TextUtils.isEmpty(deviceIdInfo.mac_addr)) {
            deviceIdInfo.mac_addr = DeviceUtil.getMacAddress(mContext);
        }
        if (TextUtils.isEmpty(deviceIdInfo.androidId)) {
            deviceIdInfo.androidId = DeviceUtil.getAndroidId(mContext);
        }
        if (TextUtils.isEmpty(deviceIdInfo.serial)) {
            deviceIdInfo.serial = DeviceUtil.getBuildSerial(mContext);
        }
        if (TextUtils.isEmpty(deviceIdInfo.cuid)) {
            deviceIdInfo.cuid = DeviceUtil.getBaiduCuid(mContext);
        }
        // A missing timestamp parses as 0 in createFromJson, so it is replaced with the current
        // time.
        if (deviceIdInfo.timeStamp <= 0) {
            deviceIdInfo.timeStamp = System.currentTimeMillis();
        }
        return deviceIdInfo;
    }

    private DeviceIdInfo gatherDeviceInfo() {
        DeviceIdInfo deviceIdInfo = new DeviceIdInfo();

        String imei = DeviceUtil.getImei(mContext);
        String mac_addr = DeviceUtil.getMacAddress(mContext);
        String androidId = DeviceUtil.getAndroidId(mContext);
        String serial = DeviceUtil.getBuildSerial(mContext);
        String cuid = DeviceUtil.getBaiduCuid(mContext);

        deviceIdInfo.imei = imei;
        deviceIdInfo.mac_addr = mac_addr;
        deviceIdInfo.androidId = androidId;
        deviceIdInfo.serial = serial;
        deviceIdInfo.cuid = cuid;

        // Both IDs come from IMEI, MAC and Android ID only; serial and cuid are stored but do not
        // feed into them.
        deviceIdInfo.deviceId = generateDeviceId(imei, mac_addr, androidId);
        deviceIdInfo.deviceId_base = generateDeviceIdBase(imei, mac_addr, androidId);
        deviceIdInfo.cloudId = PrefUtil.getCloudIQID(mContext);
        deviceIdInfo.timeStamp = System.currentTimeMillis();
        return deviceIdInfo;
    }

    /**
     * Empty values become "0" before joining; for example an empty IMEI with other values a, b and
     * c gives "0_a_b_c", which is then encrypted.
     */
    private static String generateRuntimeId(String imei, String mac_addr, String androidId, String cuid) {
        String[] infos = {imei, mac_addr, androidId, cuid};
        for (int i = 0; i < infos.length; i++) {
            if (TextUtils.isEmpty(infos[i])) {
                infos[i] = DEFAULT_VALUE;
            }
        }
        String runtimeId = infos[0] + "_" + infos[1] + "_" + infos[2] + "_" + infos[3];
        return AESUtil.encryptData(runtimeId);
    }

    /**
     * Empty, the placeholder "0", or longer than 32 characters all count as missing.
     */
    private static boolean isIllegal(String info) {
        return TextUtils.isEmpty(info) || TextUtils.equals(info, DEFAULT_VALUE) || info.length() > MAX_VALIDATE_LEN;
    }

    /**
     * Result is the MD5 of the joined values followed by the hex form of the presence flag, the
     * reserved bit, the algorithm version and a check digit; with all three values present the
     * flag is 4 | 2 | 1 = 7.
     */
    private static String generateDeviceId(String imei, String mac_addr, String androidId) {
        int flag = FLAG_HAS_IMEI | FLAG_HAS_MAC | FLAG_HAS_ANDROID_ID;
        if (isIllegal(imei)) {
            imei = DEFAULT_VALUE;
            flag &= ~FLAG_HAS_IMEI;
        }

        if (isIllegal(mac_addr)) {
            mac_addr = DEFAULT_VALUE;
            flag &= ~FLAG_HAS_MAC;
        }

        if (isIllegal(androidId)) {
            androidId = DEFAULT_VALUE;
            flag &= ~FLAG_HAS_ANDROID_ID;
        }

        String deviceId = imei + "_" + mac_addr + "_" + androidId;
        deviceId = MD5Util.toMd5(deviceId);
        String crc = generateCrc(deviceId);
        // The flag can reach at most 7, so flag % 8 leaves it unchanged.
        String hwPart = MD5Util.toHexString(flag % 8) + RESERVED_BIT + ALG_VERSION + crc;
        return deviceId + hwPart;
    }

    /**
     * Uses the same placeholder rules as generateDeviceId but encrypts the joined values instead
     * of hashing them, with no flag or check digit appended.
     */
    private static String generateDeviceIdBase(String imei, String mac_addr, String androidId) {
        if (isIllegal(imei)) {
            imei = DEFAULT_VALUE;
        }

        if (isIllegal(mac_addr)) {
            mac_addr = DEFAULT_VALUE;
        }

        if (isIllegal(androidId)) {
            androidId = DEFAULT_VALUE;
        }

        String deviceId = imei + "_" + mac_addr + "_" + androidId;
        return AESUtil.encryptData(deviceId);
    }

    /**
     * Sums character codes with repeating weights 2, 7, 1 and maps the sum to 15 - sum % 16, a
     * value from 0 to 15; for "ab", 2*97 + 7*98 = 880, 880 % 16 = 0, giving 15.
     */
    private static String generateCrc(String md5Str) {
        int[] multiplier = new int[]{2, 7, 1};
        long result = 0;
        for (int i = 0, j = 0; i < md5Str.length(); i++) {
            char ch = md5Str.charAt(i);
            int weight = multiplier[j++];
            if (j >= multiplier.length) {
                j = 0;
            }
            result += weight * ch;
        }
        int res = (int) (15 - result % 16);
        return MD5Util.toHexString(res);
    }

    /**
     * Any exception from the settings provider becomes null, so collectDeviceInfo simply moves on
     * to external storage.
     */
    private String getSystemSettingValue(String key) {
        try {
            return Settings.System.getString(mContext.getContentResolver(), key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One app's identity record as stored in every location; compareTo orders records by
     * timestamp, oldest first.
     */
    private static class DeviceIdInfo implements Comparable<DeviceIdInfo>{

        private String imei;
        private String mac_addr;
        private String androidId;
        private String serial;
        private String cuid;
        private String deviceId;
        private String deviceId_base;
        private String cloudId;
        /**
         * Defaults to 3 for new records; createFromJson overwrites it with the stored "ver", which
         * is 0 when absent.
         */
        private int version = 3;
        private String pkgName;
        private long timeStamp;

        @Override
        public String toString() {
            return "[imei: " + imei + ", mac_addr: " + mac_addr + ", androidId: " + androidId
                    + ", serial: " + serial + ", cuid: " + cuid
                    + ", deviceId: " + deviceId + ", base64 deviceId: " + deviceId_base
                    + ", cloudId: " + cloudId + ", version: " + version + ", pkgName: " + pkgName
                    + ", timestamp: " + timeStamp + "]";
        }

        public String toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("deviceId", deviceId);
                result.put("deviceId_base", deviceId_base);
                result.put("cloudId", cloudId);
                result.put("imei", imei);
                result.put("mac_addr", mac_addr);
                result.put("androidId", androidId);
                result.put("serial", serial);
                result.put("cuid", cuid);
                result.put("ver", version);
                result.put("pkgName", pkgName);
                result.put("timestamp", timeStamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        /**
         * Hardware fields are copied only when the newer value is non-empty, while cuid, the IDs,
         * version, package and timestamp are always copied, even when empty.
         */
        private DeviceIdInfo update(DeviceIdInfo newer) {
            if (!TextUtils.isEmpty(newer.imei)) {
                this.imei = newer.imei;
            }
            if (!TextUtils.isEmpty(newer.mac_addr)) {
                this.mac_addr = newer.mac_addr;
            }
            if (!TextUtils.isEmpty(newer.androidId)) {
                this.androidId = newer.androidId;
            }
            if (!TextUtils.isEmpty(newer.serial)) {
                this.serial = newer.serial;
            }
            this.cuid = newer.cuid;
            this.deviceId = newer.deviceId;
            this.deviceId_base = newer.deviceId_base;
            this.cloudId = newer.cloudId;
            this.version = newer.version;
            this.pkgName = newer.pkgName;
            this.timeStamp = newer.timeStamp;
            return this;
        }

        /**
         * Returns null for empty input, malformed JSON, or a missing pkgName, deviceId or
         * deviceId_base, the same three fields isValidated checks.
         */
        static DeviceIdInfo createFromJson(String jsonStr) {
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String deviceId = jsonObj.optString("deviceId");
                String deviceId_base = jsonObj.optString("deviceId_base");
                String cloudId = jsonObj.optString("cloudId");
                String imei = jsonObj.optString("imei");
                String mac_addr = jsonObj.optString("mac_addr");
                String androidId = jsonObj.optString("androidId");
                String serial = jsonObj.optString("serial");
                String cuid = jsonObj.optString("cuid");
                int version = jsonObj.optInt("ver");
                String pkgName = jsonObj.optString("pkgName");
                long timeStamp = jsonObj.optLong("timestamp");

                if (TextUtils.isEmpty(pkgName)
                        || TextUtils.isEmpty(deviceId)
                        || TextUtils.isEmpty(deviceId_base)) {
                    return null;
                }

                DeviceIdInfo deviceIdInfo = new DeviceIdInfo();
                deviceIdInfo.deviceId = deviceId;
                deviceIdInfo.deviceId_base = deviceId_base;
                deviceIdInfo.cloudId = cloudId;
                deviceIdInfo.imei = imei;
                deviceIdInfo.mac_addr = mac_addr;
                deviceIdInfo.androidId = androidId;
                deviceIdInfo.serial = serial;
                deviceIdInfo.cuid = cuid;
                deviceIdInfo.version = version;
                deviceIdInfo.pkgName = pkgName;
                deviceIdInfo.timeStamp = timeStamp;
                return deviceIdInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public boolean isValidated() {
            return !TextUtils.isEmpty(pkgName)
                    && !TextUtils.isEmpty(deviceId)
                    && !TextUtils.isEmpty(deviceId_base);
        }

        @Override
        public int compareTo(@NonNull DeviceIdInfo another) {
            // Compares explicitly instead of subtracting, which avoids the overflow that casting a
            // long difference to int could cause.
            return this.timeStamp < another.timeStamp ? -1 : (this.timeStamp == another.timeStamp ? 0 : 1);
        }
    }
}
