package org.velreren.video.v2.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 发起网络请求的实现, handed to NetworkProcessor through Config. A fetcher runs the request on the
 * calling thread and returns every outcome, failures included, as one Response.
 */
public abstract class NetworkFetcher {

    public abstract Response<?> performRequest(Request<?> request, Callback<?> callback);

    /**
     * Hands the response to the callback when there is one, and returns it.
     */
    @SuppressWarnings("unchecked")
    protected Response<?> onResponse(Response<?> response, Callback<?> callback) {
        // The casts aren't checked; the callback must take the same model type as the response.
        if (callback != null) {
            ((Callback<Object>) callback).onResponse((Response<Object>) response);
        }
        return response;
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    protected String getStringBody(InputStream is) throws IOException {
        // The stream is read to its end but not closed; the caller owns it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Decoding once at the end keeps multi-byte characters whole when they span two reads.
        return out.toString("UTF-8");
    }

    public interface Callback<T> {
        void onResponse(Response<T> response);
    }
}
