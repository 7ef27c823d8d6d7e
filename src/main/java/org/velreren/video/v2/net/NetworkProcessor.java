/*
 * Periodically posts an encrypted device profile to a fixed service and stores the identifier and
 * fetch interval the service returns. One lazily created instance holds a replaceable fetcher and
 * a one-thread executor. fetchIqid either runs fetchIqidSync inline or, from the main thread, on
 * that executor. fetchIqidSync checks the stored last-fetch time against the stored interval in
 * hours, builds the URL and encrypted body, sends a POST, then hands the parsed reply to
 * onSuccess, which saves results, or to onError, which only logs. Failures leave the last-fetch
 * time alone, so the next call retries.
 */
package org.velreren.video.v2.net;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.security.AESUtil;
import org.velreren.video.v2.bean.IqidModel;
import org.velreren.video.v2.engine.DeviceInfoCollector;
import org.velreren.video.v2.net.impl.HttpUrlConnectionFetcher;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

/**
 * 网络层操作入口
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NetworkProcessor {

    private NetworkFetcher mFetcher;
    /**
     * A single worker runs submitted fetches one at a time in order, so a second queued call sees
     * the time saved by a successful first one and returns early.
     */
    private ExecutorService mExecutor;

    private static final String BASE_URL = "https://device-id.example/iqid_service/fetchIqid?";

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once across threads.
     */
    private static class InnerHolder {
        private static NetworkProcessor sInstance = new NetworkProcessor();
    }

    public static NetworkProcessor getInstance() {
        return InnerHolder.sInstance;
    }

    private NetworkProcessor() {
        mFetcher = new HttpUrlConnectionFetcher();
        mExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * 设置发起请求的实现
     */
    public void setNetworkFetcher(NetworkFetcher fetcher) {
        // Affects requests made after this call.
        mFetcher = fetcher;
    }


    /**
     * 执行周期性拉取, 如果拉取周期未到，不继续执行；主线程调用时切到后台线程
     */
    public void fetchIqid(final Context context) {
        // Network access is not allowed on the main thread; calls from any other thread run
        // synchronously on the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchIqidSync(context);
                }
            });
        } else {
            fetchIqidSync(context);
        }
    }



    /**
     * 同步拉取 iqid，拉取间隔以小时为单位
     */
    private void fetchIqidSync(Context context) {
        long lastFetchTime = PrefUtil.getLastFetchTime(context);
        int interval = PrefUtil.getFetchTimeInterval(context);

        // An interval of 6 gives 21600000 ms; a stored 0 or negative value is treated as 1 hour.
        long timeMs = Math.max(1, interval) * 60 * 60 * 1000L;

        // A last-fetch time of 0 means never fetched and always proceeds; with interval 6, a fetch
        // 2 hours ago returns here.
        if (lastFetchTime > 0 && System.currentTimeMillis() - lastFetchTime < timeMs) return;

        String url = buildUrl(context);
        String body = getBody(context);

        Request<String> request = new Request.Builder<String>()
                .url(url)
                .method(Request.METHOD.POST)
                .body("application/json", "utf-8", body)
                .build();

        // No parser is given, so the raw body string is parsed here.
        Response<?> response = mFetcher.performRequest(request, null);

        if (response.isSuccessful() && !TextUtils.isEmpty(response.body))  {
            try {
                JSONObject object = new JSONObject(response.body);
                String code = object.optString("code");
                JSONObject json = object.optJSONObject("data");
                // Success requires a reply like
                // {"code":"A00000","data":{"iqid":"...","interval":12}}; any other code or a
                // missing data object is an error.
                if ("A00000".equals(code) && json != null) {
                    String iqid = json.optString("iqid");
                    // A missing interval keeps the currently stored one.
                    int newInterval = json.optInt("interval", interval);
                    onSuccess(context, iqid, newInterval);
                } else {
                    onError(new IOException("illegal code from interface, code: " + code));
                }
            } catch (JSONException e) {
                onError(e);
            }
        } else {
            onError(response.error != null ? response.error
                    : new IOException("empty response, code: " + response.code));
        }
    }

    private void onSuccess(Context context, String iqid, int interval) {
        // An empty iqid leaves the previously saved one in place, yet the attempt still counts as
        // a success for timing.
        if (!TextUtils.isEmpty(iqid)) {
            PrefUtil.saveCloudIQID(context, iqid);
        }

        // Non-positive intervals are not saved, so the previous value stays.
        if (interval > 0 ){
            PrefUtil.saveFetchTimeInterval(context, interval);
        }

        // Saved on every success, which starts the next waiting period.
        PrefUtil.saveLastFetchTime(context, System.currentTimeMillis());
    }

    private void onError(Throwable tr) {
        Log.e("IQID", tr.getMessage(), tr);
    }

    /**
     * 生成请求url，拼接公共参数
     */
    private String buildUrl(Context context) {
        StringBuilder builder = new StringBuilder(BASE_URL);
        Map<String, String> param = ParamUtil.getCommonParams(context);
        boolean appendAnd = false;
        // BASE_URL already ends with "?", so entries {a=1, b=2} give BASE_URL + "a=1&b=2", in the
        // map's iteration order.
        for (Map.Entry<String, String> entry : param.entrySet()) {
            if (appendAnd) {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
            appendAnd = true;
        }
        return builder.toString();
    }

    /**
     * 获取加密后的设备信息请求体
     */
    private String getBody(Context context) {
        IqidModel model = DeviceInfoCollector.gatherModel(context);
        String data = model.toString();
        // The JSON from IqidModel.toString goes through AESUtil.encryptData and is sent as the
        // POST body.
        return AESUtil.encryptData(data);
    }

}
