/*
 * Keeps the signed-in state in static fields and reaches the content server. getUrl joins the base
 * address and a call's path, and get runs a GET off the main thread with the app's user agent.
 * authInfo stays null until sign-in sets it, so readers must check it first.
 */
package org.talvolio.android.bs;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import com.newbraz.p2p.R;

import callback.RequestCallback;

import org.talvolio.android.SopApplication;
import org.talvolio.android.beans.AuthInfo;

/**
 * The signed-in account and the content server's API.
 */
public class BSUser {

    /** The content server's calls; path is appended to the base URL. */
    public enum ApiType {
        CHANNEL_LIST("api/channels"),
        EPG("api/epg"),
        VOD_GROUPS("api/vod/groups?t="),
        VOD_CHANNELS("api/vod/channels?g="),
        VOD_SEARCH("api/vod/search?k="),
        VOD_DETAILS("api/vod/details?id="),
        DASHBOARD("api/dashboard?c="),
        PROFILES("api/profiles"),
        PLAYBACK("api/playback"),
        LOGIN("api/login"),
        AUTHORIZE("api/authorize"),
        ACCOUNT("api/account");

        public final String path;

        ApiType(String path) {
            this.path = path;
        }
    }

    /** Set by the sign-in; null until then. */
    public static AuthInfo authInfo;
    /** Seconds added to the server's local EPG times. */
    public static int serverTimezoneOffset = 0;

    /** The content server's address when set; null reads the setting api_base_url. */
    public static String baseUrl;

    /**
     * Base URL (baseUrl, else string resource api_base_url) + the call's path. Query calls end in
     * "=" for the caller's value.
     */
    public static String getUrl(ApiType type) {
        // Paths do not start with "/", so the base must end with one. baseUrl is read on every
        // call, so setting it changes only later requests. For example, VOD_DETAILS with id 12 is
        // base + "api/vod/details?id=" + "12".
        return (baseUrl != null ? baseUrl : SopApplication.getContext().getString(R.string.api_base_url)) + type.path;
    }

    public static String getApiUrl(ApiType type) {
        return getUrl(type);
    }

    /**
     * GET url with the app's user agent, uncached, on a worker thread; cb is answered on the main
     * looper.
     */
    public static void get(final String url, final RequestCallback cb) {
        new Thread() {
            @Override
            public void run() {
                try {
                    GetRequest<String> request = new GetRequest<>(url, 0);
                    request.headers.put("User-Agent", AppInfo.userAgent);
                    // The tag is this Thread object, so each call gets a distinct tag.
                    request.tag = this;
                    // NO_CACHE sends every call to the server, so any reuse of results must come
                    // from the app's own stored copies.
                    request.cacheMode = CacheMode.NO_CACHE;
                    request.execute(cb);
                } catch (Exception e) {
                    // A request that cannot start is answered as an error, like a failed one.
                    new Handler(Looper.getMainLooper()).post(() -> cb.onError(null));
                }
            }
        }.start();
    }
}
