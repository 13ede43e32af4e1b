package com.lzy.okgo.model;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the unavailable HTTP client library: the headers of one request. A header whose
 * name is empty is kept but not sent.
 */
public class HttpHeaders {
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public void put(String name, String value) {
        headers.put(name, value);
    }

    public void remove(String name) {
        headers.remove(name);
    }

    public void applyTo(HttpURLConnection connection) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && !e.getKey().isEmpty() && e.getValue() != null)
                connection.setRequestProperty(e.getKey(), e.getValue());
        }
    }
}
