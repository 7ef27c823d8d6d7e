package org.velreren.video.v2.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求的结果数据结构, built by a NetworkFetcher.
 */
public class Response<T> {

    /**
     * 0 when the builder wasn't given a code.
     */
    public final int code;

    public final String message;

    /**
     * HttpURLConnection gives the status line under the null key, which this map keeps.
     */
    public final Map<String, String> headers;

    public final String body;

    /**
     * What the request's Parser made of the body, or null.
     */
    public final T model;

    /**
     * Set when the request failed or the code was not 2xx.
     */
    public final IOException error;

    private Response(Builder<T> builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.headers = builder.headers;
        this.body = builder.body;
        this.model = builder.model;
        this.error = builder.error;
    }

    /**
     * Both must hold: a 2xx response that carries an error is not successful.
     */
    public boolean isSuccessful() {
        return error == null && code >= 200 && code < 300;
    }

    public static class Builder<T> {
        private int code;
        private String message;
        private Map<String, String> headers = new HashMap<>();
        private String body;
        private T model;
        private IOException error;

        public Builder<T> code(int code) {
            this.code = code;
            return this;
        }

        public Builder<T> message(String message) {
            this.message = message;
            return this;
        }

        public Builder<T> header(String key, String value) {
            // HashMap takes the null key of the status line; a repeated name keeps only the last
            // value.
            this.headers.put(key, value);
            return this;
        }

        public Builder<T> body(String body) {
            this.body = body;
            return this;
        }

        public Builder<T> model(T model) {
            this.model = model;
            return this;
        }

        public Builder<T> error(IOException error) {
            this.error = error;
            return this;
        }

        public Response<T> build() {
            // build may be called more than once; the responses then share one headers map.
            return new Response<>(this);
        }
    }
}
