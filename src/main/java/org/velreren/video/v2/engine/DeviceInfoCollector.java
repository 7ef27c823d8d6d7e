/*
 * Builds one IqidModel snapshot by reading each field in turn from stored preferences, device
 * identifiers, Build constants, HardwareUtil and ParamUtil. It keeps no state, and every call
 * repeats all reads, including the /proc file reads. NetworkProcessor calls it once per request to
 * produce the body.
 */
package org.velreren.video.v2.engine;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import org.velreren.video.DeviceId;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.util.HardwareUtil;
import org.velreren.video.v2.bean.IqidModel;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

/**
 *  Model gather
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceInfoCollector {

    public static IqidModel gatherModel(@NonNull Context context) {
        IqidModel model = new IqidModel();
        // The identifier that NetworkProcessor.onSuccess saved from an earlier response, sent back
        // with each later request.
        model.iqid = PrefUtil.getCloudIQID(context);
        model.localIqid = DeviceId.getLocalIQID(context);

        model.imei = DeviceUtil.getImei(context);
        model.androidId = DeviceUtil.getAndroidId(context);
        model.imsi = DeviceUtil.getImsi(context);
        model.macAddress = DeviceUtil.getMacAddress(context);
        model.bluetoothAddress = DeviceUtil.getBluetoothAddress(context);
        model.product = Build.PRODUCT;
        model.displayRom = Build.DISPLAY;
        model.totalMemory = HardwareUtil.getTotalMemory(context);
        // Both this and cpuInfo are digests rather than raw lists, keeping the payload short.
        model.sensors = HardwareUtil.getSensorsMd5(context);
        model.board = Build.BOARD;
        model.cpuInfo = HardwareUtil.getCpuInfoMd5();
        model.brand = Build.BRAND;
        model.resolution = HardwareUtil.getResolution(context);
        model.manufacturer = Build.MANUFACTURER;
        model.hardware = HardwareUtil.getCpuHardware();
        model.totalSdCard = HardwareUtil.getTotalSdcard(context);
        model.cpuAbi = HardwareUtil.getCpuAbi();
        model.timeZone = HardwareUtil.getCurrentTimeZone();
        model.channel = ParamUtil.getChannelKey();
        model.buildSerial = DeviceUtil.getBuildSerial(context);
        model.openUdid = ParamUtil.getOpenUdid(context);
        model.model = Build.MODEL;
        return model;
    }

}
