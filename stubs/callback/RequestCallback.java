package callback;

import http.Response;

/**
 * Stand-in for the unavailable HTTP client library: receives the outcome of a request on the main
 * looper. onSuccess gets a 2xx answer, onError a non-2xx answer or a broken exchange (see
 * Response.exception), onCacheSuccess an answer taken from the cache (the stand-in keeps none).
 */
public abstract class RequestCallback {
    public abstract void onSuccess(Response<String> response);

    public abstract void onError(Response<String> response);

    public abstract void onCacheSuccess(Response<String> response);
}
