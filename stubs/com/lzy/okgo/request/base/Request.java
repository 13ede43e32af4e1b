package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import callback.RequestCallback;
import http.Response;

/**
 * Stand-in for the unavailable HTTP client library: one HTTP request over HttpURLConnection.
 * execute() does the exchange on the calling thread (on a new thread when called from the main
 * thread) and posts the callback to the main looper.
 */
public abstract class Request<T> {
    private static final int TIMEOUT_MS = 15000;

    public final String url;
    public final HttpHeaders headers = new HttpHeaders();
    /**
     * tag and cacheMode are stored but never read here, unlike OkGo, where the tag lets requests
     * be cancelled by tag and the cache mode decides how the cache is used.
     */
    public Object tag;
    public CacheMode cacheMode = CacheMode.NO_CACHE;

    protected Request(String url) {
        this.url = url;
    }

    protected abstract String method();

    public void execute(final RequestCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    deliver(fetch(), callback);
                }
            }.start();
        } else
            deliver(fetch(), callback);
    }

    private Response<String> fetch() {
        Response<String> response = new Response<>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(escape(url)).openConnection();
            connection.setRequestMethod(method());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            headers.applyTo(connection);
            response.code = connection.getResponseCode();
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in == null ? "" : read(in);
        } catch (IOException e) {
            response.exception = e;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return response;
    }

    /**
     * Percent-encodes (UTF-8) the characters a URL may not hold as they are, e.g. a space or a
     * non-ASCII letter of a search keyword the caller appended; escapes already present stay.
     */
    private static String escape(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>{}|\\^`".indexOf(c) >= 0)
                sb.append('%').append(String.format("%02X", c));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static void deliver(final Response<String> response, final RequestCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) callback.onSuccess(response);
                else callback.onError(response);
            }
        });
    }
}
