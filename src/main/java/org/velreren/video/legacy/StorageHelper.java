/*
 * Reads and writes small string values as files under the public Downloads directory, only when
 * storage permission is granted. A read tries a plain file in ".ids" under Downloads, then an
 * encrypted ".cfg" file in ".secIds" under Downloads, then one in ".secIds" inside a dot-prefixed
 * folder named after the package. Writes go only to that package-specific folder and are
 * AES-encrypted. Encrypted entries are named by the MD5 of the key plus ".cfg".
 */
package org.velreren.video.legacy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

import org.velreren.video.security.AESUtil;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.FileUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class StorageHelper {

    /**
     * Key names passed in by QyIdGetter, which also passes its own ALL_KEY.
     */
    final static String QYIDFILE = "qyid_v1.txt";
    final static String IMEIFILE = "imei_v1.txt";
    final static String MACFILE = "md5_mac_v1x.txt";
    final static String OPENUDIDFILE = "openudid_v1.txt";

    private static final String QY_SAVE_DIR = ".ids";
    private static final String QY_SEC_SAVE_DIR = ".secIds";

    /**
     * READ_EXTERNAL_STORAGE exists only from Jelly Bean on, so older releases check the write
     * permission instead. The method returns "" when permission is denied or no location holds a
     * value.
     */
    public String getDataFromFile(Context context, String fileName) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        boolean allow = ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;

        if (!allow) {
            return "";
        }

        String id = getFromIqiyiCache(context, fileName);

        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        id = getFromAppFile(context, fileName);

        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        return "";
    }

    /**
     * Only the write permission is checked. If it is denied, the value is dropped and nothing
     * reports it.
     */
    public void saveDataToFile(Context context, String fileName, String info) {
        boolean allow = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!allow) {
            return;
        }

        saveToAppFile(context, fileName, info);
    }

    /**
     * A non-empty plain-text value takes priority over the encrypted ".secIds" copy.
     */
    private String getFromIqiyiCache(Context context, String keyName) {
        String info = getFromLegacyFile(context, keyName);

        if (TextUtils.isEmpty(info)) {
            info = getFromSecretFile(context, keyName);
        }

        return info;
    }

    private String getFromAppFile(Context context, String keyName) {
        File saveDir = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS);

        if (saveDir == null) {
            return "";
        }

        // For package "com.example.app" this is Downloads/.com.example.app/.secIds, the same
        // folder that saveToAppFile writes to.
        saveDir = new File(saveDir, "." + context.getPackageName() +"/"+ QY_SEC_SAVE_DIR);

        if (saveDir.exists()) {
            String fileName = MD5Util.toMd5(keyName) + ".cfg";
            File path = new File(saveDir, fileName);
            String info = FileUtil.getFileContent(path);

            if (!TextUtils.isEmpty(info)) {
                // An empty decryption result falls through to return "".
                info = AESUtil.decryptLegacy(info);
            }
            if (!TextUtils.isEmpty(info)) {
                return info;
            }
        }

        return "";
    }

    private String getFromLegacyFile(Context context, String keyName) {
        File saveDir = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS);

        if (saveDir == null) {
            return "";
        }
        String info;
        saveDir = new File(saveDir, QY_SAVE_DIR);
        if (saveDir.exists()) {//get from legacy dir
            // Here the key itself is the file name and the content is read as plain text, with no
            // hashing or decryption.
            File path = new File(saveDir, keyName);
            info = FileUtil.getFileContent(path);
            if (!TextUtils.isEmpty(info)) {
                return info;
            }
        }

        return "";
    }

    private String getFromSecretFile(Context context, String keyName) {
        File saveDir = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS);

        if (saveDir == null) {
            return "";
        }

        // Unlike getFromAppFile, this ".secIds" folder sits directly under Downloads rather than
        // inside a package-named folder.
        saveDir = new File(saveDir, QY_SEC_SAVE_DIR);
        if (saveDir.exists()) {
            String fileName = MD5Util.toMd5(keyName) + ".cfg";
            File path = new File(saveDir, fileName);
            String info = FileUtil.getFileContent(path);
            if (!TextUtils.isEmpty(info)) {
                info = AESUtil.decryptLegacy(info);
            }

            if (!TextUtils.isEmpty(info)) {
                return info;
            }
        }

        return "";
    }

    private void saveToAppFile(Context context, String keyName, String info) {
        File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (saveDir == null) {
            return;
        }

        saveDir = new File(saveDir, "." + context.getPackageName() +"/"+ QY_SEC_SAVE_DIR);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // Encrypts before naming the file. If encryption returns empty, no file is written.
        info = AESUtil.encryptLegacy(info);
        if (!TextUtils.isEmpty(info)) {
            String fileName = MD5Util.toMd5(keyName) + ".cfg";
            File filePath = new File(saveDir, fileName);
            FileUtil.writeToFile(filePath, info);
        }
    }
}
