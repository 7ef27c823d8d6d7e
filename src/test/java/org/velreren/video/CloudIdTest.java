/*
 * Tests the cloud id fetch against a MockWebServer that an OkHttp interceptor puts in place of the
 * id service. The first case checks the POST's path, its query parameters and its AES-encrypted
 * JSON body. It then checks that the returned iqid and interval are stored and that a second fetch
 * waits out the interval. Other cases cover the automatic fetch on first use and failed replies,
 * which keep the old id without throwing.
 */
package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.velreren.video.security.AESUtil;
import org.velreren.video.util.ApkUtil;
import org.velreren.video.v2.IParamProvider;
import org.velreren.video.v2.bean.IqidModel;
import org.velreren.video.v2.net.impl.OkHttpFetcher;
import org.velreren.video.v2.util.PrefUtil;

public class CloudIdTest extends DeviceTestBase {

    /**
     * A fresh server is created per test instance and shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();

    /**
     * Each fixed value reappears in the request: the channel key as app_key, the open UDID in the
     * body, and the common params as the uid query parameter.
     */
    private final IParamProvider provider = new IParamProvider() {
        @Override
        public String getChannelKey() {
            return "test-channel";
        }

        @Override
        public String getOpenUdid(Context context) {
            return "open-udid-1";
        }

        @Override
        public Map<String, String> getCommonParams(Context context) {
            return Collections.singletonMap("uid", "user-1");
        }
    };

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchedIdIsKeptAndAskedForAgainOnlyAfterTheInterval() throws Exception {
        // With automatic fetch off, asking for the local id must not reach the server, so waiting
        // half a second finds no request.
        init(false);
        server.enqueue(iqid("cloud-1", 12));
        offMain(() -> DeviceId.getLocalIQID(app));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

        fetch();
        RecordedRequest request = server.takeRequest();
        HttpUrl url = request.getRequestUrl();
        assertEquals("POST", request.getMethod());
        assertEquals("/iqid_service/fetchIqid", url.encodedPath());
        assertEquals("test-channel", url.queryParameter("app_key"));
        assertEquals(ApkUtil.getApkVersion(app), url.queryParameter("app_v"));
        assertEquals(DeviceId.getSdkVersion(), url.queryParameter("sdk_v"));
        assertEquals(Build.VERSION.RELEASE, url.queryParameter("dev_os"));
        assertEquals(Build.MODEL, url.queryParameter("dev_ua"));
        assertEquals("user-1", url.queryParameter("uid"));
        // The body is AESUtil.encryptData of a JSON object, so decryptData recovers that object.
        JSONObject model = new JSONObject(AESUtil.decryptData(request.getBody().readUtf8()));
        assertEquals(DeviceId.getLocalIQID(app), model.getString("localIqid"));
        assertEquals(IMEI, model.getString("imei"));
        assertEquals("open-udid-1", model.getString("openUdid"));
        // Parsing the sent JSON back into IqidModel checks that the model reads the same fields it
        // wrote.
        IqidModel sent = new IqidModel(model);
        assertEquals("open-udid-1", sent.openUdid);
        assertEquals(model.getLong("totalSdCard"), sent.totalSdCard);
        assertEquals("cloud-1", DeviceId.getIQID(app));
        assertEquals("cloud-1", DeviceId.getDeviceId(app));
        // The interval of 12 from the reply is what gets stored as the fetch interval.
        assertEquals(12, PrefUtil.getFetchTimeInterval(app));

        // An immediate second fetch falls inside the interval, so the request count stays at one.
        fetch();
        assertEquals(1, server.getRequestCount());
        // The last fetch is moved 13 hours back, past the 12-hour interval, so the next fetch goes
        // out and the count becomes two.
        PrefUtil.saveLastFetchTime(app, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13));
        server.enqueue(iqid("cloud-1", 12));
        fetch();
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void firstUseFetchesTheIdByItself() throws Exception {
        // With automatic fetch on, the first call for the local id starts the request by itself,
        // here from the test thread.
        init(true);
        server.enqueue(iqid("cloud-auto", 6));
        DeviceId.getLocalIQID(app);
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 10000;
        // The iqid arrives asynchronously, so the test polls every 50 ms for up to ten seconds.
        while (DeviceId.getIQID(app).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("cloud-auto", DeviceId.getIQID(app));
    }

    @Test
    public void failedFetchesKeepTheOldIdAndThrowNothing() throws Exception {
        // The old id is saved before init so that it is already in place when the fetches fail.
        PrefUtil.saveCloudIQID(app, "old-iqid");
        init(false);
        // These are four failing replies: a non-success code, text that isn't JSON, HTTP 500, and
        // an empty 200 body.
        server.enqueue(new MockResponse().setBody("{\"code\":\"E00001\"}"));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        for (int i = 0; i < 4; i++) {
            fetch();
        }
        // All four requests went out, so no failure blocked the next fetch, and none replaced the
        // stored id.
        assertEquals(4, server.getRequestCount());
        assertEquals("old-iqid", DeviceId.getIQID(app));
    }

    private void init(boolean fetchIqidAuto) {
        // sends what is asked of the id service to the mock server instead
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(chain.request().url().newBuilder().scheme("http")
                        .host(server.getHostName()).port(server.getPort()).build()).build())).build();
        DeviceId.init(new Config.Builder().paramProvider(provider).networkFetcher(new OkHttpFetcher(client))
                .fetchIqidAuto(fetchIqidAuto).build());
    }

    private void fetch() throws Exception {
        offMain(() -> {
            // The worker runs a Callable, so it returns null.
            DeviceId.fetchIqid(app);
            return null;
        });
    }

    private static MockResponse iqid(String iqid, int interval) {
        // Builds a reply in the success shape the tests expect: code A00000 with the iqid and the
        // interval under data.
        return new MockResponse().setBody("{\"code\":\"A00000\",\"data\":{\"iqid\":\"" + iqid
                + "\",\"interval\":" + interval + "}}");
    }
}
