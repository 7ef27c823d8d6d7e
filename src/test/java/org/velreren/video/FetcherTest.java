package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.net.Request;
import org.velreren.video.v2.net.Response;
import org.velreren.video.v2.net.impl.HttpUrlConnectionFetcher;
import org.velreren.video.v2.net.impl.OkHttpFetcher;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void httpUrlConnectionFetcherSendsAndParses() throws Exception {
        sendAndParse(new HttpUrlConnectionFetcher());
    }

    @Test
    public void okHttpFetcherSendsAndParses() throws Exception {
        sendAndParse(new OkHttpFetcher());
    }

    private void sendAndParse(NetworkFetcher fetcher) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"n\":3}"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Request<Integer> request = new Request.Builder<Integer>()
                .url(server.url("/echo").toString())
                .method(Request.METHOD.POST)
                .header("X-Token", "t-1")
                .body("application/json", "utf-8", "{\"q\":1}")
                .parser(String::length)
                .build();
        List<Response<?>> delivered = new ArrayList<>();

        Response<?> ok = fetcher.performRequest(request, delivered::add);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("t-1", recorded.getHeader("X-Token"));
        assertEquals("application/json; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("{\"q\":1}", recorded.getBody().readUtf8());
        assertTrue(ok.isSuccessful());
        assertEquals(200, ok.code);
        assertEquals("{\"n\":3}", ok.body);
        assertEquals(7, ok.model);
        assertSame(ok, delivered.get(0));

        Response<?> missing = fetcher.performRequest(request, delivered::add);
        assertFalse(missing.isSuccessful());
        assertEquals(404, missing.code);
        assertNotNull(missing.error);
        assertNull(missing.model);
        assertSame(missing, delivered.get(1));

        server.enqueue(new MockResponse().setBody("{}"));
        Response<?> empty = fetcher.performRequest(new Request.Builder<Integer>()
                .url(server.url("/echo").toString())
                .method(Request.METHOD.POST)
                .body("application/json", "utf-8", "")
                .build(), null);
        assertEquals(200, empty.code);
    }
}
