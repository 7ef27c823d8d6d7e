/*
 * Tests how the local device id is stored and what it looks like. The id is written to an app
 * file, a system setting and a shared external file, each holding AES-encrypted JSON. After a
 * simulated restart, the id is restored from whichever of these stores survives. Other cases check
 * the id's layout (an MD5, three flag digits, a check digit), the base and runtime ids, other
 * packages' entries in the shared file, and the choice of the built-in volume for that file.
 */
package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.velreren.video.security.AESUtil;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.FileUtil;

public class DeviceIdTest extends DeviceTestBase {

    /**
     * Differs from the base IMEI, so any freshly made id would differ from the stored one.
     */
    private static final String NEW_IMEI = "860000000000999";

    @Test
    public void localIdIsStoredInAllThreeStoresAndRestoredFromEachInTurn() throws Exception {
        String id = localId();
        assertEquals(id, stored(FileUtil.getFileContent(appFile())).getString("deviceId"));
        assertEquals(id, stored(setting()).getString("deviceId"));
        assertEquals(id, sharedEntry(app.getPackageName()).getString("deviceId"));

        // Restores follow a fixed order: the app file first, then the system setting, then
        // external storage.
        setImei(NEW_IMEI); // a newly made id would differ now
        newProcess();
        assertEquals(id, localId()); // from the app file

        appFile().delete();
        newProcess();
        assertEquals(id, localId()); // from the system setting
        // A restore from the setting also writes the app file back.
        assertTrue(appFile().exists());

        appFile().delete();
        putSetting(null);
        newProcess();
        assertEquals(id, localId()); // from external storage
        // A restore from external storage writes the setting back.
        assertEquals(id, stored(setting()).getString("deviceId"));

        wipeStores();
        newProcess();
        // With all three stores gone, the id is made again from the new IMEI, so it differs.
        assertNotEquals(id, localId());
    }

    @Test
    public void flagDigitCountsPresentValuesAndZeroOrOverlongValuesAreMissing() throws Exception {
        String id = localId();
        // The first 32 characters are the MD5 of IMEI, MAC and Android id joined by underscores.
        assertEquals(MD5Util.toMd5(IMEI + "_" + MAC + "_" + ANDROID_ID), id.substring(0, 32));
        // With all three values present the flag digits read 700.
        assertEquals("700", id.substring(32, 35));
        assertEquals(checkDigit(id.substring(0, 32)), id.substring(35));

        wipeStores();
        setImei("0");
        // An IMEI of "0" and a MAC of twelve groups both count as missing. Each enters the MD5
        // input as "0", and the flag digits read 100.
        setMac("aa:bb:cc:dd:ee:ff:00:11:22:33:44:55");
        newProcess();
        id = localId();
        assertEquals(MD5Util.toMd5("0_0_" + ANDROID_ID), id.substring(0, 32));
        assertEquals("100", id.substring(32, 35));
        assertEquals(checkDigit(id.substring(0, 32)), id.substring(35));
    }

    @Test
    public void baseIdIsTheEncryptedIdentifiersAndSurvivesARestart() throws Exception {
        // The base id is the encrypted identifier string. It stays the same after a restart even
        // though the IMEI has changed.
        String base = offMain(() -> DeviceId.getBaseIQID(app));
        assertEquals(IMEI + "_" + MAC + "_" + ANDROID_ID, AESUtil.decryptData(base));

        setImei(NEW_IMEI);
        newProcess();
        assertEquals(base, offMain(() -> DeviceId.getBaseIQID(app)));
    }

    @Test
    public void runtimeIdFollowsTheDeviceAndAChangeRewritesTheStores() throws Exception {
        String id = localId();
        String rid = runtimeId();
        // The runtime id appends "_0" to the identifiers and repeats the same value while the
        // device is unchanged.
        assertEquals(IMEI + "_" + MAC + "_" + ANDROID_ID + "_0", AESUtil.decryptData(rid));
        assertEquals(rid, runtimeId());

        setImei(NEW_IMEI);
        // A changed IMEI gives a new runtime id and rewrites the imei in all three stores, yet the
        // local id stays as it was.
        String changed = runtimeId();
        assertNotEquals(rid, changed);
        assertEquals(NEW_IMEI + "_" + MAC + "_" + ANDROID_ID + "_0", AESUtil.decryptData(changed));
        assertEquals(NEW_IMEI, stored(FileUtil.getFileContent(appFile())).getString("imei"));
        assertEquals(NEW_IMEI, stored(setting()).getString("imei"));
        assertEquals(NEW_IMEI, sharedEntry(app.getPackageName()).getString("imei"));
        assertEquals(id, localId());
    }

    @Test
    public void sharedExternalFileLendsAnotherPackagesIdAndKeepsItsEntry() throws Exception {
        // The shared file holds an encrypted JSON array of entries with pkgName and deviceInfo,
        // where deviceInfo is a JSON string.
        JSONObject other = new JSONObject().put("pkgName", "com.other.app")
                .put("deviceId", "other-device-id").put("deviceId_base", "other-base").put("timestamp", 1L);
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("pkgName", "com.other.app").put("deviceInfo", other.toString()));
        FileUtil.writeToFile(sharedFile(), AESUtil.encryptData(entries.toString()));

        // With no store of its own, the app takes the other package's deviceId.
        assertEquals("other-device-id", localId());

        setImei(NEW_IMEI);
        runtimeId();
        // After the rewrite the array holds two entries: the other package's entry is kept and
        // this app's entry is added.
        assertEquals(2, new JSONArray(AESUtil.decryptData(FileUtil.getFileContent(sharedFile()))).length());
        assertEquals("other-device-id", sharedEntry("com.other.app").getString("deviceId"));
        assertEquals(NEW_IMEI, sharedEntry(app.getPackageName()).getString("imei"));
    }

    @Test
    public void theBuiltInVolumeHoldsTheSharedFileWhenTheDeviceListsOne() throws Exception {
        File builtIn = app.getDir("built-in", Context.MODE_PRIVATE);
        // The removable SD volume is listed first and the built-in volume second, so the file must
        // follow removability, not list order.
        ShadowStorageManager storage = shadowOf(app.getSystemService(StorageManager.class));
        storage.addStorageVolume(new StorageVolumeBuilder("sd", app.getDir("sd", Context.MODE_PRIVATE),
                "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        storage.addStorageVolume(new StorageVolumeBuilder("built-in", builtIn, "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(false).build());

        String id = localId();
        assertTrue(new File(builtIn, "Download/.config/ids.cfg").exists());
        assertFalse(sharedFile().exists());

        setImei(NEW_IMEI);
        appFile().delete();
        putSetting(null);
        newProcess();
        // Once the app file and setting are gone, the id comes back from the built-in volume's
        // file.
        assertEquals(id, localId());
    }

    private String localId() throws Exception {
        return offMain(() -> DeviceId.getLocalIQID(app));
    }

    private String runtimeId() throws Exception {
        return offMain(() -> DeviceId.getRID(app));
    }

    /**
     * Weights 2, 7, 1 over the characters; 15 less the sum modulo 16, as one hex digit.
     */
    private static String checkDigit(String md5) {
        // Works on character codes, not hex values. For example, a weighted sum of 100 gives 100 %
        // 16 = 4, then 15 - 4 = 11, so "b". The result always lies between 0 and 15.
        int[] weights = {2, 7, 1};
        long sum = 0;
        for (int i = 0; i < md5.length(); i++) {
            sum += weights[i % 3] * md5.charAt(i);
        }
        return Integer.toHexString((int) (15 - sum % 16));
    }

    private File appFile() {
        // This is the per-app copy under the app's private files folder.
        return new File(app.getFilesDir(), ".config/ids.cfg");
    }

    private static File sharedFile() {
        // This is the copy shared between packages, under the primary external storage folder.
        return new File(Environment.getExternalStorageDirectory(), "Download/.config/ids.cfg");
    }

    private String settingKey() {
        // Each package has its own setting key.
        return app.getPackageName() + ".device.idv3";
    }

    private String setting() {
        return Settings.System.getString(app.getContentResolver(), settingKey());
    }

    private void putSetting(String value) {
        // Writing null leaves the key without a value, which the restore tests treat as a lost
        // store.
        Settings.System.putString(app.getContentResolver(), settingKey(), value);
    }

    private void wipeStores() {
        // Clearing all three stores forces the next call to make a new id.
        appFile().delete();
        putSetting(null);
        sharedFile().delete();
    }

    private static JSONObject stored(String encrypted) throws Exception {
        // Each store holds the AES text of a JSON object.
        return new JSONObject(AESUtil.decryptData(encrypted));
    }

    private static JSONObject sharedEntry(String pkgName) throws Exception {
        JSONArray entries = new JSONArray(AESUtil.decryptData(FileUtil.getFileContent(sharedFile())));
        for (int i = 0; i < entries.length(); i++) {
            if (pkgName.equals(entries.getJSONObject(i).getString("pkgName"))) {
                // deviceInfo is itself a JSON string, so it is parsed a second time. A missing
                // package fails the test.
                return new JSONObject(entries.getJSONObject(i).getString("deviceInfo"));
            }
        }
        throw new AssertionError("no entry for " + pkgName);
    }
}
