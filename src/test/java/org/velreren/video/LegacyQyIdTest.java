package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.junit.Test;
import org.velreren.video.security.MD5Util;

public class LegacyQyIdTest extends DeviceTestBase {

    @Test
    public void legacyIdIsTheImei() throws Exception {
        assertEquals(IMEI, legacyId());
    }

    @Test
    public void withoutImeiItIsTheMacHashAndAStoredRecordComesFirst() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(MD5Util.toMd5("AABBCCDDEEFF"), legacyId());

        app.getSharedPreferences("base_core_file", Context.MODE_PRIVATE).edit()
                .putString("qyid_nodes", "{\"qyid\":\"stored-qyid\",\"imei\":\"0\"}").commit();
        newProcess();
        assertEquals("stored-qyid", legacyId());
    }

    @Test
    public void theChosenIdIsKeptInPreferencesAndInTheExternalFile() throws Exception {
        assertEquals(IMEI, legacyId());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        newProcess();
        assertEquals(IMEI, legacyId());

        app.getSharedPreferences("base_core_file", Context.MODE_PRIVATE).edit().clear().commit();
        newProcess();
        assertEquals(IMEI, legacyId());
    }

    private String legacyId() throws Exception {
        return offMain(() -> DeviceId.getLegacyQyId(app));
    }
}
