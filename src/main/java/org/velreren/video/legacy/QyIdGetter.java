/*
 * Produces a device identifier string, kept in memory, in shared preferences and in
 * external-storage files. getQyId goes through one lazily created instance, and first looks for a
 * stored id. It checks memory, then a JSON record in preferences or a file, then single-value
 * preference keys, an older preference file and a standalone file. Only when none yields a usable
 * value does it build one from the IMEI, an MD5 of the MAC address or the OpenUDID. The shared
 * mIdInfo record is filled by both paths. The string "0" stands for "no value" throughout.
 */
package org.velreren.video.legacy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class QyIdGetter {
    private static final String ID_SP_NAME = "deviceIds";
    private static final String DEFAULT_VALUE = "0";
    private static final String IMEI_KEY = "imei_v1";
    private static final String MACADDR_MD5_KEY = "md5_mac_v1x";
    private static final String OPENUDID_KEY = "openudid_v1";
    private static final String QYID_KEY = "qyid_v1";
    private static final String ALL_KEY = "qyid_nodes";

    /**
     * Chooses the preference file that getSpName returns: "base_core_file" when true, "deviceIds"
     * when false. Changing it at runtime moves all later preference reads and writes except
     * getFromOldSp.
     */
    public static boolean IsCompatible = true;

    /**
     * In-memory record that lives as long as the instance. Once its qyid is valid, getCachedQyId
     * returns at its first check without touching preferences or files.
     */
    private QyIdInfo mIdInfo = new QyIdInfo();

    /**
     * Created on first use by getStorageHelper.
     */
    private StorageHelper mStorageHelper = null;

    /**
     * Holder idiom: the JVM creates sInstance when getInstance first touches this class, and class
     * initialization makes that creation happen once.
     */
    private static class InnerHolder {
        private static QyIdGetter sInstance = new QyIdGetter();
    }

    private static QyIdGetter getInstance() {
        return InnerHolder.sInstance;
    }

    private QyIdGetter() { }

    /**
     * get qyid key
     *
     * @param context current android context
     * @return qyid
     */
    public static String getQyId(@NonNull Context context) {
        return getInstance().getQyIdInternal(context);
    }

    /**
     * The "0" check here matters because step 4 of getCachedQyId only tests for emptiness, so a
     * file holding "0" is returned by it. That value still falls through to generation.
     */
    private String getQyIdInternal(Context context) {
        String qyid = getCachedQyId(context);//get qyId firstly

        if (!TextUtils.isEmpty(qyid) && !TextUtils.equals(qyid, DEFAULT_VALUE)) {
            return qyid;
        }

        return generateQyId(context);//second generate qyId
    }

    /**
     * Tries each source in order and stops at the first usable one, copying it into mIdInfo.qyid.
     * It returns "" when every source is empty or "0".
     */
    private String getCachedQyId(Context context) {
        if (isValid(mIdInfo.qyid)) {
            return mIdInfo.qyid;
        }

        QyIdInfo info = getCachedAllData(context);
        if (info != null) {//1. get all from sp or file
            // update overwrites the three device fields with the stored ones, so a later
            // generateQyId can reuse them instead of querying the device.
            mIdInfo.update(info);
            if (isValid(mIdInfo.qyid)) {
                return mIdInfo.qyid;
            }
        }

        String qyid = getFromSp(context, QYID_KEY);//2. get qyid from sp
        if (isValid(qyid)) {
            mIdInfo.qyid = qyid;
            return qyid;
        }

        qyid = getFromOldSp(context, "QIYI_QIYIID");//3. get from old sp
        if (isValid(qyid)) {
            mIdInfo.qyid = qyid;
            return qyid;
        }

        qyid = getStorageHelper().getDataFromFile(context, StorageHelper.QYIDFILE);//4. get from file

        if (!TextUtils.isEmpty(qyid)) {
            mIdInfo.qyid = qyid;
            // Stores the whole record in preferences under ALL_KEY, so the next lookup succeeds at
            // step 1.
            saveToSp(context, ALL_KEY, mIdInfo.toString());
            return qyid;
        }

        return "";
    }

    /**
     * Returns null unless preferences or the file holds a parsable record whose qyid is neither
     * empty nor "0".
     */
    private QyIdInfo getCachedAllData(Context context) {//read from sp firstly
        String allKeys = getFromSp(context, ALL_KEY);
        QyIdInfo info = parseInfo(allKeys);

        if (info != null && isValid(info.qyid)) {
            return info;
        }

        allKeys = getStorageHelper().getDataFromFile(context, ALL_KEY);//read from file
        info = parseInfo(allKeys);

        if (info != null && isValid(info.qyid)) {
            return info;
        }

        return null;
    }

    /**
     * Returns null for empty or "0" input, malformed JSON, or a record whose qyid is missing or
     * "0". optString turns missing keys into "".
     */
    private QyIdInfo parseInfo(String input) {//input is json string
        QyIdInfo info = null;

        if (isValid(input)) {
            try {
                JSONObject in = new JSONObject(input);
                info = new QyIdInfo(in);
                if (!isValid(info.qyid)) {
                    info = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }
        }

        return info;
    }

    /**
     * Example: with no cache, no IMEI and a readable MAC, imei becomes "0" and macAddrMd5 becomes
     * a hash. The qyid is then that hash, and the record is saved because hasUpdate is true.
     */
    private String generateQyId(Context context) {
        boolean hasUpdate = false;

        if (TextUtils.isEmpty(mIdInfo.imei)) {
            mIdInfo.imei = getImei(context, false);
            hasUpdate = true;
        }

        if (TextUtils.isEmpty(mIdInfo.macAddrMd5)) {
            mIdInfo.macAddrMd5 = getMacAddrMd5(context, false);
            hasUpdate = true;
        }

        if (TextUtils.isEmpty(mIdInfo.openUdid)) {
            mIdInfo.openUdid = getOpenUdid(context, false);
            hasUpdate = true;
        }

        // isReady is false only when all four fields are empty or "0", for example when every
        // cached device value was "0". In that case the caches are skipped and the device is
        // queried again.
        if (!mIdInfo.isReady()) {
            mIdInfo.imei = getImei(context, true);
            mIdInfo.macAddrMd5 = getMacAddrMd5(context, true);
            mIdInfo.openUdid = getOpenUdid(context, true);
            hasUpdate = true;
        }

        // Priority is imei, then MAC MD5, then openUdid. If none is valid, "" is returned.
        String qyid = "";
        if (isValid(mIdInfo.imei)) {
            qyid = mIdInfo.imei;
        } else if (isValid(mIdInfo.macAddrMd5)) {
            qyid = mIdInfo.macAddrMd5;
        } else if (isValid(mIdInfo.openUdid)) {
            qyid = mIdInfo.openUdid;
        }
        mIdInfo.qyid = qyid;

        // hasUpdate stays false only when all three device fields were already non-empty and at
        // least one field was valid. In that case the newly chosen qyid is kept only in memory.
        if (hasUpdate) {
            String info = mIdInfo.toString();
            saveToSp(context, ALL_KEY, info);
            // Written to both stores because getCachedAllData reads preferences first and falls
            // back to the file.
            getStorageHelper().saveDataToFile(context, ALL_KEY, info);
        }

        return qyid;
    }

    private String getImei(Context context, boolean skipCache) {
        String imei = skipCache ? "" : getCachedImei(context);
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        imei = DeviceUtil.getImei(context);
        if (TextUtils.isEmpty(imei)) {
            imei = DEFAULT_VALUE;
        }

        return imei;
    }

    private String getMacAddrMd5(Context context, boolean skipCache) {
        String macMd5 = skipCache ? "" : getCachedMacAddr(context);
        if (!TextUtils.isEmpty(macMd5)) {
            return macMd5;
        }

        String macAddr = DeviceUtil.getMacAddress(context);
        // Strips separators and upper-cases before hashing, so "0a:1b-2c" and "0A1B2C" give the
        // same MD5.
        String temp = macAddr.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "").toUpperCase();

        if (!TextUtils.isEmpty(temp)) {
            macMd5 = MD5Util.toMd5(temp);
        }

        if (TextUtils.isEmpty(macMd5)) {
            macMd5 = DEFAULT_VALUE;
        }

        return macMd5;
    }

    /**
     * Unlike getImei and getMacAddrMd5, this returns the ParamUtil result without replacing an
     * empty value by "0".
     */
    private String getOpenUdid(Context context, boolean skipCache) {
        String openUdid = skipCache ? "" : getCachedOpenUdid(context);
        if (!TextUtils.isEmpty(openUdid)) {
            return openUdid;
        }

        openUdid = ParamUtil.getOpenUdid(context);
        return openUdid;
    }

    /**
     * Checks the preference key first, then the file. It returns "" if neither has a value.
     */
    private String getCachedImei(Context context) {
        String imei = getFromSp(context, IMEI_KEY);
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        imei = getStorageHelper().getDataFromFile(context, StorageHelper.IMEIFILE);
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        return "";
    }

    private String getCachedMacAddr(Context context) {
        String macAddr = getFromSp(context, MACADDR_MD5_KEY);
        if (!TextUtils.isEmpty(macAddr)) {
            return macAddr;
        }

        macAddr = getStorageHelper().getDataFromFile(context, StorageHelper.MACFILE);
        if (!TextUtils.isEmpty(macAddr)) {
            return macAddr;
        }

        return "";
    }

    private String getCachedOpenUdid(Context context) {
        String openUdid = getFromSp(context, OPENUDID_KEY);
        if (!TextUtils.isEmpty(openUdid)) {
            return openUdid;
        }

        openUdid = getStorageHelper().getDataFromFile(context, StorageHelper.OPENUDIDFILE);
        if (!TextUtils.isEmpty(openUdid)) {
            return openUdid;
        }

        return openUdid;
    }

    /**
     * The validity rule used everywhere: a value is usable only if it is non-empty and not "0".
     */
    private static boolean isValid(String key) {
        return (!TextUtils.isEmpty(key)) && (!TextUtils.equals(key, DEFAULT_VALUE));
    }

    private StorageHelper getStorageHelper() {
        if (mStorageHelper == null) {
            mStorageHelper = new StorageHelper();
        }

        return mStorageHelper;
    }

    private String getSpName() {
        return IsCompatible ? "base_core_file" : ID_SP_NAME;
    }

    /**
     * Always reads the fixed "default_sharePreference" file, whatever IsCompatible is set to.
     */
    private String getFromOldSp(Context context, String key) {
        return PrefUtil.getV1SpValue(context, "default_sharePreference", key);
    }

    private String getFromSp(Context context, String key) {
        return PrefUtil.getV1SpValue(context, getSpName(), key);
    }

    private void saveToSp(Context context, String key, String value) {
        PrefUtil.putV1SpValue(context, getSpName(), key, value);
    }

    private static class QyIdInfo {
        String qyid = "";
        String imei = "";
        String macAddrMd5 = "";
        String openUdid = "";

        QyIdInfo() { }

        QyIdInfo(JSONObject in) {
            qyid = in.optString("qyid");
            imei = in.optString("imei");
            macAddrMd5 = in.optString("macAddrMd5");
            openUdid = in.optString("openUdid");
        }

        boolean isReady() {
            return isValid(qyid) || isValid(imei) || isValid(macAddrMd5) || isValid(openUdid);
        }

        void update(QyIdInfo info) {
            if (TextUtils.isEmpty(qyid)) {
                qyid = info.qyid;
            }
            imei = info.imei;
            macAddrMd5 = info.macAddrMd5;
            openUdid = info.openUdid;
        }

        @Override
        public String toString() {
            JSONObject out = new JSONObject();
            try {
                out.put("qyid", qyid);
                out.put("imei", imei);
                out.put("macAddrMd5", macAddrMd5);
                out.put("openUdid", openUdid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return out.toString();
        }
    }
}
