/*
 * decode ignores both its arguments and always returns the empty string.
 */
package app.labels;

/**
 * Stand-in: the app's strings are hidden on purpose; this returns the empty string and decodes nothing.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(long key, String[] table) {
        return "";
    }
}
