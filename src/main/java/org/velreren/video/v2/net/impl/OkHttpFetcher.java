/*
 * Performs the same request-to-Response mapping as the HttpURLConnection fetcher, but through an
 * OkHttpClient. An okhttp3 request is built with the method, an optional body, a network-only
 * cache policy and the headers. It is then executed synchronously on the caller's thread. A
 * successful body is read and optionally parsed; a failure code or an IOException becomes the
 * error. The client is either injected or a default one built per fetcher, and it is reused for
 * every call.
 */
package org.velreren.video.v2.net.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.velreren.video.util.FileUtil;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.net.Request;
import org.velreren.video.v2.net.Response;

public class OkHttpFetcher extends NetworkFetcher {

    /**
     * Shared by all requests from this fetcher, so its connection pool and settings apply to each
     * call.
     */
    private final OkHttpClient mClient;

    public OkHttpFetcher() {
        this(new OkHttpClient.Builder().build());
    }

    public OkHttpFetcher(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public Response<?> performRequest(Request<?> request, Callback<?> callback) {

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .url(request.url)
                .method(request.method.name(), createRequestBody(request))
                .cacheControl(CacheControl.FORCE_NETWORK);

        for (Map.Entry<String, String> mapEntry : request.headers.entrySet()) {
            // header replaces an earlier value with the same name rather than adding a second one.
            builder.header(mapEntry.getKey(), mapEntry.getValue());
        }

        Response.Builder respBuilder = new Response.Builder<>();
        InputStream is = null;
        try {
            // execute blocks until the response headers arrive, so this must not run on the main
            // thread.
            okhttp3.Response response =  mClient.newCall(builder.build()).execute();

            int code = response.code();
            String message = response.message();
            respBuilder.code(code).message(message);

            // isSuccessful is true for codes 200 through 299, matching the other fetcher's range.
            if (response.isSuccessful()) {
                is = response.body().byteStream();
                String body = getStringBody(is);
                respBuilder.body(body);
                if (!TextUtils.isEmpty(body) && request.parser != null) {
                    Object model = request.parser.parse(body);
                    respBuilder.model(model);
                }
            } else {
                respBuilder.error(new IOException("Unexpected code: " + code + ", message: " + message));
                // Closing releases the underlying connection, because no body stream is opened on
                // this path.
                response.close();
            }

        } catch (IOException e) {
            // Covers network failures from execute as well as failures while reading the body
            // stream.
            respBuilder.error(e);
        } finally {
            // Closes the body stream of a 2xx response; any other response was closed above.
            FileUtil.closeQuietly(is);
        }

        return onResponse(respBuilder.build(), callback);
    }

    /**
     * Returns null for methods without a body. POST and PUT, which OkHttp sends only with a body,
     * get an empty one when the request has none.
     */
    private RequestBody createRequestBody(Request<?> request) {
        if (request.method == Request.METHOD.POST || request.method == Request.METHOD.PUT) {
            // For example, contentType application/json with charset UTF-8 yields
            // "application/json; charset=UTF-8".
            MediaType type = MediaType.parse(request.contentType + "; charset=" + request.charset);
            return RequestBody.create(type, TextUtils.isEmpty(request.body) ? "" : request.body);
        }
        // OkHttp rejects a non-null body for GET, so every method other than POST and PUT gets
        // null.
        return null;
    }
}
