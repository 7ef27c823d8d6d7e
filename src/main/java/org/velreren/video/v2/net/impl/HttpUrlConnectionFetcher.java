/*
 * Sends a request through HttpURLConnection and turns the reply into a Response. The method and
 * headers are copied onto the connection, and a POST or PUT body is written after connecting.
 * Status, message and headers are then read back. A 2xx body is read as a string and, when a
 * parser is set and the body is non-empty, parsed into a model. Other codes and any IOException
 * become the response's error. The stream and the connection are released before the built
 * response and the callback go to onResponse.
 */
package org.velreren.video.v2.net.impl;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.velreren.video.util.FileUtil;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.net.Request;
import org.velreren.video.v2.net.Response;

public class HttpUrlConnectionFetcher extends NetworkFetcher {

    @Override
    public Response<?> performRequest(Request<?> request, Callback<?> callback) {
        HttpURLConnection conn = null;
        Response.Builder builder = new Response.Builder<>();
        InputStream is = null;
        try {
            URL url = new URL(request.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(request.method.name());
            // The HTTP response cache is bypassed, so every call reaches the server.
            conn.setUseCaches(false);

            for (Map.Entry<String, String> mapEntry : request.headers.entrySet()) {
                conn.setRequestProperty(mapEntry.getKey(), mapEntry.getValue());
            }

            // getOutputStream fails with a ProtocolException unless doOutput is set, so this has
            // to happen before connect and before the body is written.
            if (request.method == Request.METHOD.POST || request.method == Request.METHOD.PUT) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
            }

            conn.connect();

            // A body is sent only for POST and PUT; a body set on a GET or DELETE is silently
            // ignored.
            if (!TextUtils.isEmpty(request.body)
                    && (request.method == Request.METHOD.POST || request.method == Request.METHOD.PUT)) {
                BufferedWriter bodyStream = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), request.charset));
                bodyStream.write(request.body);
                // Closing flushes the BufferedWriter; without it, buffered text could stay unsent
                // when the response is requested.
                bodyStream.close();
            }

            // Reading the status code completes the exchange. An IOException here, or a
            // MalformedURLException from building the URL, lands in the catch below.
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();

            builder.code(code).message(message);

            Map<String, List<String>> headers = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> mapEntry : headers.entrySet()) {
                // Each multi-valued header is flattened with List.toString, so the values a and b
                // become the single string "[a, b]".
                builder.header(mapEntry.getKey(), mapEntry.getValue().toString());
            }

            // Only the 200 to 299 range counts as success; a 304 or 404 body is never read.
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
                String body = getStringBody(is);
                builder.body(body);
                if (!TextUtils.isEmpty(body) && request.parser != null) {
                    Object model = request.parser.parse(body);
                    builder.model(model);
                }
            } else {
                // For example, a 404 with message Not Found yields "Unexpected code: 404, message:
                // Not Found"; code and message are still set on the builder.
                builder.error(new IOException("Unexpected code: " + code + ", message: " + message));
            }

        } catch (IOException e) {
            // Fields set before the failure, such as the code, stay on the builder alongside the
            // error.
            builder.error(e);
        } finally {
            FileUtil.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return onResponse(builder.build(), callback);
    }
}
