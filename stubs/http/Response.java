package http;

/**
 * Stand-in for the unavailable HTTP client library: the outcome of one request. code is the HTTP
 * status (0 when no answer came), body the answer text, exception the failure if the exchange broke.
 */
public class Response<T> {
    public int code;
    public T body;
    public Exception exception;

    public boolean isSuccessful() {
        return exception == null && code >= 200 && code < 300;
    }
}
