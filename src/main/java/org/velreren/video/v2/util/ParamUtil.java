/*
 * Supplies the app key, a device identifier and a common parameter map for requests. Each value
 * comes first from an optional IParamProvider registered process-wide, then from built-in
 * fallbacks. The provider is held in a static field, so one registration affects every later call,
 * and calls made before registration use only the fallbacks.
 */
package org.velreren.video.v2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velreren.video.DeviceId;
import org.velreren.video.util.ApkUtil;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.util.udid.OpenUDID_manager;
import org.velreren.video.v2.IParamProvider;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ParamUtil {

    /**
     * Null until setParamProvider runs; any later call replaces it for the whole process.
     */
    private static IParamProvider sParamProvider;

    public static void setParamProvider(IParamProvider provider) {
        sParamProvider = provider;
    }

    public static String getChannelKey() {
        String channelKey = "";
        if (sParamProvider != null) {
            channelKey = sParamProvider.getChannelKey();
            // A null or empty key from the provider falls through to the built-in placeholder.
            if (!TextUtils.isEmpty(channelKey)) {
                return channelKey;
            }
        }

        return "YOUR_APP_KEY";
    }

    public static String getOpenUdid(Context context) {
        if (sParamProvider != null) {
            String openUdid = sParamProvider.getOpenUdid(context);
            if (!TextUtils.isEmpty(openUdid)) {
                return openUdid;
            }
        }

        String openUDID;
        // When the manager is not yet initialized, sync runs first so that getOpenUDID has a value
        // to return.
        if (OpenUDID_manager.isInitialized()) {
            openUDID = OpenUDID_manager.getOpenUDID();
        } else {
            OpenUDID_manager.sync(context);
            openUDID = OpenUDID_manager.getOpenUDID();
        }

        // When no UDID is available, the Android ID is used instead.
        if (TextUtils.isEmpty(openUDID)) {
            openUDID = DeviceUtil.getAndroidId(context);
        }

        return openUDID;
    }

    public static Map<String, String> getCommonParams(Context context) {
        // Insertion order is kept: provider entries come first, followed by the five fixed keys.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        if (sParamProvider != null) {
            Map<String, String> extra = sParamProvider.getCommonParams(context);
            if (extra != null && !extra.isEmpty()) {
                params.putAll(extra);
            }
        }

        // These puts overwrite any provider entry with the same key; a provider's own app_key, for
        // example, is replaced by getChannelKey.
        params.put("app_key", getChannelKey());
        params.put("app_v", ApkUtil.getApkVersion(context));
        params.put("sdk_v", DeviceId.getSdkVersion());
        params.put("dev_os", Build.VERSION.RELEASE);
        // The model name is percent-encoded, so a space in it becomes %20.
        params.put("dev_ua", Uri.encode(Build.MODEL));

        return params;
    }
}
