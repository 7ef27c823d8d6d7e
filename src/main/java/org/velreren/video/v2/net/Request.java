/*
 * Describes an HTTP request with final fields, assembled through the nested Builder and read by a
 * fetcher. The constructor takes the builder's header map itself rather than a copy, so header
 * calls on the builder after build still change that request.
 */
package org.velreren.video.v2.net;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求的参数数据结构.
 */
public class Request<T> {
    public enum METHOD {
        GET,
        POST,
        PUT,
        HEAD,
        DELETE,
    }

    public final String url;

    public final METHOD method;

    /**
     * Header 放在下面这个Map中，由具体的Fetcher取出使用.
     */
    public final Map<String, String> headers;

    public final String charset;
    public final String contentType;

    @Nullable
    public final String body;

    /**
     * May be null, as in NetworkProcessor, where the fetcher gets no parser.
     */
    public final Parser<T> parser;

    private Request(Builder<T> builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.contentType = builder.contentType;
        this.charset = builder.charset;
        this.body = builder.body;
        this.parser = builder.parser;
    }

    public static class Builder<T> {
        private String url;
        /**
         * Requests are GET unless method is called.
         */
        private METHOD method = METHOD.GET;
        /**
         * Each builder starts with its own empty map.
         */
        private Map<String, String> headers = new HashMap<>();
        private String charset;
        private String contentType;
        private String body;
        private Parser<T> parser;

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> method(METHOD method) {
            this.method = method;
            return this;
        }

        public Builder<T> header(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        /**
         * 设置请求体，并自动加上头部Content-type.
         */
        public Builder<T> body(String contentType, String charset, String body) {
            this.contentType = contentType;
            this.charset = charset;
            this.body = body;

            // For "application/json" and "utf-8" this adds "Content-type: application/json;
            // charset=utf-8"; a later header call with the same exact key replaces it.
            header("Content-type", contentType + "; charset=" + charset);
            return this;
        }

        public Builder<T> parser(Parser<T> parser) {
            this.parser = parser;
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
