package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.velreren.video.v2.sp.SharedPreferenceImpl;

public class PreferenceTest extends DeviceTestBase {

    @Test
    public void typedValuesReadBackAndStringsAreParsedAsTheAskedType() {
        SharedPreferenceImpl prefs = new SharedPreferenceImpl();
        prefs.putInt(app, "p", "int", 42);
        prefs.putLong(app, "p", "long", 1L << 40);
        prefs.putBoolean(app, "p", "bool", true);
        prefs.putFloat(app, "p", "float", 2.5f);
        assertEquals(42, prefs.getInt(app, "p", "int", 0));
        assertEquals(1L << 40, prefs.getLong(app, "p", "long", 0));
        assertTrue(prefs.getBoolean(app, "p", "bool", false));
        assertEquals(2.5f, prefs.getFloat(app, "p", "float", 0), 0);

        prefs.putString(app, "p", "text", "7");
        assertEquals(7, prefs.getInt(app, "p", "text", 0));
        assertEquals(7L, prefs.getLong(app, "p", "text", 0));
        assertEquals(7f, prefs.getFloat(app, "p", "text", 0), 0);
        prefs.putString(app, "p", "text", "true");
        assertTrue(prefs.getBoolean(app, "p", "text", false));
        assertEquals(5, prefs.getInt(app, "p", "text", 5));
        assertEquals("default", prefs.getString(app, "p", "int", "default"));
    }

    @Test
    public void theAppsOwnPreferenceStoreIsTheOneUsed() throws Exception {
        OwnPreference own = new OwnPreference();
        own.putString(app, "iqid_v2", "cloud_iqid", "own-iqid");
        DeviceId.init(new Config.Builder().sharePreference(own).fetchIqidAuto(false).build());

        assertEquals("own-iqid", DeviceId.getIQID(app));
        offMain(() -> DeviceId.getLegacyQyId(app));
        assertTrue(own.values.containsKey("base_core_file/qyid_nodes"));
    }

    /**
     * The app's own store: strings in memory, the rest as the library's default keeps them.
     */
    private static class OwnPreference extends SharedPreferenceImpl {
        final Map<String, String> values = new HashMap<>();

        @Override
        public void putString(Context context, String name, String key, String value) {
            values.put(name + "/" + key, value);
        }

        @Override
        public String getString(Context context, String name, String key, String defValue) {
            String value = values.get(name + "/" + key);
            return value == null ? defValue : value;
        }
    }
}
