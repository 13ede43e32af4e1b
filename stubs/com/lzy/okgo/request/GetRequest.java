package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

/**
 * Stand-in for the unavailable HTTP client library: an HTTP GET. The callers pass 0 as flags;
 * no flag is defined, so it is not used.
 */
public class GetRequest<T> extends Request<T> {
    public GetRequest(String url, int flags) {
        super(url);
    }

    @Override
    protected String method() {
        return "GET";
    }
}
