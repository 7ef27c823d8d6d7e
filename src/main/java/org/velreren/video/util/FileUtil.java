package org.velreren.video.util;

import android.support.annotation.RestrictTo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in UTF-8.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileUtil {

    /**
     * Returns "" when the file is missing or can't be read.
     */
    public static String getFileContent(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        DataInputStream is = null;
        try {
            is = new DataInputStream(new FileInputStream(file));
            // The file is read whole into one array sized from its length; if fewer bytes arrive,
            // readFully throws EOFException and the method gives "".
            byte[] content = new byte[(int) file.length()];
            is.readFully(content);
            // An unsupported charset is an IOException too, so it also ends in "".
            return new String(content, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
        }
        return "";
    }

    /**
     * Replaces the file's content, making its missing parent folders first.
     */
    public static void writeToFile(File file, String content) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the folders can't be made, opening the stream below fails, and that failure is
            // only printed.
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            // Opening truncates an existing file, so a failed write can leave it empty; the caller
            // isn't told.
            os = new FileOutputStream(file);
            os.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
        }
    }

    /**
     * Accepts null, so finally blocks can pass a stream that was never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
