/*
 * Gathers hardware and environment values for a device profile: total RAM, digests of the sensor
 * list and of /proc/cpuinfo, real screen size, CPU hardware name, external storage size, supported
 * ABIs and time zone. Each static method stands alone and shares no state, so they can be called
 * in any order; DeviceInfoCollector calls all eight to fill an IqidModel. Several try a platform
 * API first and fall back to /proc files or older Build fields when the API is missing or gives
 * nothing usable. I/O and parse failures are printed, not thrown, so callers get 0 or a fallback
 * value instead of an exception.
 */
package org.velreren.video.util;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TimeZone;

import org.velreren.video.security.MD5Util;

/**
 * 硬件信息相关工具类
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HardwareUtil {


    /**
     * 获取手机总内存大小，系统接口取不到时读取 /proc/meminfo
     */
    public static long getTotalMemory(Context context){
        // Stays 0 below JELLY_BEAN, which forces the /proc/meminfo branch.
        long totalMemory = 0;
        // MemoryInfo.totalMem exists only from API 16 (JELLY_BEAN).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            totalMemory = memoryInfo.totalMem;

        }
        // Anything at or below 1 MiB (1048576 bytes), including the 0 left on older APIs, counts
        // as not obtained.
        if (totalMemory <= 1024 * 1024) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/meminfo"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.startsWith("MemTotal")) {
                        // 数值单位为 kB
                        String[] temp = line.split("\\s+");
                        // A line such as "MemTotal:  3891712 kB" splits on whitespace into
                        // "MemTotal:", "3891712" and "kB"; the second token times 1024 gives
                        // 3985113088 bytes.
                        totalMemory = Long.parseLong(temp[1]) * 1024;
                        break;
                    }
                }
            } catch (IOException e) {
                // On a read or parse failure the value from the API branch, possibly 0, is
                // returned unchanged.
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();

            } finally {
                // Runs on every path, including when the reader is still null because opening the
                // file failed.
                FileUtil.closeQuietly(bufferedReader);

            }

        }
        return totalMemory;
    }

    /**
     * 传感器列表信息的 MD5
     */
    public static String getSensorsMd5(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        StringBuilder builder = new StringBuilder();
        for (Sensor sensor : sensors) {
            // Each entry is followed by "#", so two sensors give "A#B#" and the digest changes
            // with the list order and with any field that toString prints.
            builder.append(sensor.toString()).append("#");
        }
        return MD5Util.toMd5(builder.toString());
    }

    /**
     * /proc/cpuinfo 内容的 MD5
     */
    public static String getCpuInfoMd5() {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            // Reads raw 4096-char chunks rather than lines, so line breaks stay in the digested
            // text.
            char[] buffer = new char[4096];
            int len = -1;
            while ((len = reader.read(buffer)) != -1) {
                // Only len chars are appended because the last read usually fills just part of the
                // buffer.
                builder.append(buffer ,0, len);
            }
        } catch (IOException e) {
            // Whatever was read before the error is still digested below, so an unreadable file
            // yields the digest of an empty or partial string.
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(reader);
        }
        return MD5Util.toMd5(builder.toString());

    }

    /**
     * 屏幕真实分辨率，格式为 宽*高
     */
    public static String getResolution(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        // getRealMetrics is public from API 17 and reports the full panel size, including areas
        // such as the navigation bar that getMetrics leaves out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            try {
                Class displayClass = display.getClass();
                // Older releases keep the method hidden, so it is looked up and invoked by
                // reflection.
                Method getRealMetrics = displayClass.getDeclaredMethod("getRealMetrics", DisplayMetrics.class);
                getRealMetrics.setAccessible(true);
                getRealMetrics.invoke(display, metrics);
            } catch (Exception e) {
                // Any reflection failure falls back to the app-usable area, which can be smaller
                // than the real panel.
                display.getMetrics(metrics);
            }
        }
        // For example, 1080 by 2340 pixels gives "1080*2340".
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * CPU 硬件名，取不到时使用 Build.HARDWARE
     */
    public static String getCpuHardware() {
        String hardware = "";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Takes the first line mentioning "Hardware"; for "Hardware\t: XYZ" the text after
                // the colon, trimmed, is "XYZ".
                if (line.contains("Hardware")) {
                    String[] temp = line.split(":");
                    hardware = temp[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(bufferedReader);

        }
        // Empty when the file can't be read, no such line exists or its value is blank.
        if (TextUtils.isEmpty(hardware)) {
            hardware = Build.HARDWARE;
        }
        return hardware;

    }


    /**
     * 外部存储总大小
     */
    public static long getTotalSdcard(Context context) {
        long totalSize = 0;
        File sd = Environment.getExternalStorageDirectory();
        if (sd != null) {
            // getTotalSpace gives the size in bytes of the partition holding that directory.
            totalSize = sd.getTotalSpace();
        } else {
            // Only used when the platform returns no external storage directory.
            StorageUtil.StorageItem item = StorageUtil.getFirstStorage(context);
            if (item != null) {
                totalSize = item.getTotalSize();
            }
        }
        // 0 when neither source is available.
        return totalSize;

    }


    /**
     * 支持的 CPU ABI 列表，以 # 分隔
     */
    public static String getCpuAbi() {
        StringBuilder builder = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SUPPORTED_ABIS is available from API 21 and is ordered by preference, giving for
            // example "arm64-v8a#armeabi-v7a#armeabi#" with a trailing "#".
            for (String cpuAbi : Build.SUPPORTED_ABIS) {
                builder.append(cpuAbi).append("#");
            }
        } else {
            // Older devices report at most two ABIs; the second is added only when it is
            // non-empty.
            builder.append(Build.CPU_ABI).append("#");
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                builder.append(Build.CPU_ABI2).append("#");
            }
        }
        return builder.toString();
    }

    /**
     * 时区
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // Passing false returns the standard-time name even while daylight saving is in effect.
        return tz.getDisplayName(false, TimeZone.SHORT);

    }



}
