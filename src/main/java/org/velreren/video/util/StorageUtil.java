package org.velreren.video.util;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.RestrictTo;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The device's storage volumes, as StorageManager lists them (Android 7.0 and later; earlier
 * releases give none, and callers fall back to the primary external directory).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StorageUtil {

    /**
     * Holds only a path, so the size is read again on each call.
     */
    public static class StorageItem {
        /**
         * The volume's root folder.
         */
        public final String mPath;

        StorageItem(String path) {
            mPath = path;
        }

        public long getTotalSize() {
            // File gives 0 when the path doesn't exist or can't be read.
            return new File(mPath).getTotalSpace();
        }
    }

    /**
     * The built-in (not removable) volume, or null.
     */
    public static StorageItem getUnRemovableStorage(Context context) {
        // Volumes come in StorageManager's order and the first built-in one wins; volumes without
        // a known root are skipped.
        for (StorageVolume volume : getVolumes(context)) {
            File root = getRoot(volume);
            if (root != null && !volume.isRemovable()) {
                return new StorageItem(root.getPath());
            }
        }
        return null;
    }

    /**
     * The first volume listed, or null.
     */
    public static StorageItem getFirstStorage(Context context) {
        for (StorageVolume volume : getVolumes(context)) {
            File root = getRoot(volume);
            if (root != null) {
                return new StorageItem(root.getPath());
            }
        }
        return null;
    }

    private static List<StorageVolume> getVolumes(Context context) {
        // getStorageVolumes exists only from Android 7.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Collections.emptyList();
        }
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // getSystemService may give null, and then the list is empty as on older releases.
        return manager == null ? Collections.<StorageVolume>emptyList() : manager.getStorageVolumes();
    }

    /**
     * getDirectory is public from Android 11; before it the same folder comes from the hidden
     * getPathFile.
     */
    private static File getRoot(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory();
        }
        try {
            // Any reflection failure gives null, which both callers treat as a volume to skip.
            return (File) StorageVolume.class.getMethod("getPathFile").invoke(volume);
        } catch (Exception e) {
            return null;
        }
    }
}
