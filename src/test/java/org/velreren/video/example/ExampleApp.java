package org.velreren.video.example;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.velreren.video.Config;
import org.velreren.video.DeviceId;
import org.velreren.video.DeviceTestBase;
import org.velreren.video.v2.IParamProvider;

/**
 * The calling app's part, on the device that DeviceTestBase sets up on Robolectric's shadows
 * (IMEI, MAC, Android id, permissions granted). It asks the id service through the library's
 * default HttpUrlConnectionFetcher, so the service's stand-in must run:
 * {@code bash stubs/iqid-service/start.sh &} then {@code mvn test -Pexample}.
 */
public class ExampleApp extends DeviceTestBase implements IParamProvider {

    @Override
    public String getChannelKey() {
        return "example-app";
    }

    @Override
    public String getOpenUdid(Context context) {
        return null; // the library makes its own
    }

    @Override
    public Map<String, String> getCommonParams(Context context) {
        return Collections.singletonMap("platform", "android");
    }

    @Test
    public void run() throws Exception {
        DeviceId.init(new Config.Builder().paramProvider(this).build());

        System.out.println("local id:   " + DeviceId.getLocalIQID(app));
        System.out.println("base id:    " + DeviceId.getBaseIQID(app));
        System.out.println("runtime id: " + DeviceId.getRID(app));
        System.out.println("legacy id:  " + DeviceId.getLegacyQyId(app));
        System.out.println("sdk:        " + DeviceId.getSdkVersion());

        // the first getter started the cloud id's fetch in the background
        long end = System.currentTimeMillis() + 30000;
        while (DeviceId.getIQID(app).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("cloud id:   " + DeviceId.getIQID(app));
        assertFalse("no cloud id: is stubs/iqid-service/start.sh running?", DeviceId.getIQID(app).isEmpty());
    }
}
