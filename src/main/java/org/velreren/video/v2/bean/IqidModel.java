/*
 * Carries one device's identifiers and hardware values from the collector to the network layer as
 * public mutable fields with no checks. The JSONObject constructor and toString mirror each other
 * over the same 24 keys, so toString output can be read back with new IqidModel(new
 * JSONObject(s)); a new field needs the same key added in both places or it will be lost on that
 * round trip.
 */
package org.velreren.video.v2.bean;

import android.support.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * model bean/DTO
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class IqidModel {

    /**
     * Server-issued identifier, while localIqid holds the one obtained on the device.
     */
    public String iqid;
    public String localIqid;
    public String imei;
    public String androidId;
    public String imsi;
    public String macAddress;
    public String bluetoothAddress;
    public String product;
    public String displayRom;
    /**
     * Bytes, as returned by HardwareUtil.getTotalMemory.
     */
    public long totalMemory;
    /**
     * Holds a digest of the sensor list, and cpuInfo likewise a digest of /proc/cpuinfo, not the
     * raw text.
     */
    public String sensors;
    public String board;
    public String cpuInfo;
    public String brand;
    public String resolution;
    public String manufacturer;
    public String hardware;
    public long totalSdCard;
    public String cpuAbi;
    public String timeZone;
    public String channel;
    public String buildSerial;
    public String openUdid;
    public String model;


    /**
     * Leaves every field null or 0 for DeviceInfoCollector to fill in.
     */
    public IqidModel() {

    }

    /**
     * optString yields "" and optLong yields 0 for missing keys, so an incomplete object never
     * throws; non-string values are stored in their string form.
     */
    public IqidModel(JSONObject object) {
        this.iqid = object.optString("iqid");
        this.localIqid = object.optString("localIqid");
        this.imei = object.optString("imei");
        this.androidId = object.optString("androidId");
        this.imsi = object.optString("imsi");
        this.macAddress = object.optString("macAddress");
        this.bluetoothAddress = object.optString("bluetoothAddress");
        this.product = object.optString("product");
        this.displayRom = object.optString("displayRom");
        this.totalMemory = object.optLong("totalMemory");
        this.sensors = object.optString("sensors");
        this.board = object.optString("board");
        this.cpuInfo = object.optString("cpuInfo");
        this.brand = object.optString("brand");
        this.resolution = object.optString("resolution");
        this.manufacturer = object.optString("manufacturer");
        this.hardware = object.optString("hardware");
        this.totalSdCard = object.optLong("totalSdCard");
        this.cpuAbi = object.optString("cpuAbi");
        this.timeZone = object.optString("timeZone");
        this.channel = object.optString("channel");
        this.buildSerial = object.optString("buildSerial");
        this.openUdid = object.optString("openUdid");
        this.model = object.optString("model");


    }


    @Override
    public String toString() {
        // Produces the JSON that NetworkProcessor encrypts as the request body, not a debug
        // format.
        JSONObject result = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // come back as "" when parsed by the constructor.
            result.put("iqid", iqid);
            result.put("localIqid", localIqid);
            result.put("imei", imei);
            result.put("androidId", androidId);
            result.put("imsi", imsi);
            result.put("macAddress", macAddress);
            result.put("bluetoothAddress", bluetoothAddress);
            result.put("product", product);
            result.put("displayRom", displayRom);
            result.put("totalMemory", totalMemory);
            result.put("sensors", sensors);
            result.put("board", board);
            result.put("cpuInfo", cpuInfo);
            result.put("brand", brand);
            result.put("resolution", resolution);
            result.put("manufacturer", manufacturer);
            result.put("hardware", hardware);
            result.put("totalSdCard", totalSdCard);
            result.put("cpuAbi", cpuAbi);
            result.put("timeZone", timeZone);
            result.put("channel", channel);
            result.put("buildSerial", buildSerial);
            result.put("openUdid", openUdid);
            result.put("model", model);

        } catch (JSONException e) {
            // If a put did throw, the keys already added are still returned.
            e.printStackTrace();
        }

        return result.toString();
    }
}
