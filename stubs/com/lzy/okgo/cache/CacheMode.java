package com.lzy.okgo.cache;

/**
 * Stand-in for the unavailable HTTP client library: how a request may use a response cache.
 * This stand-in keeps no cache, so a request always goes to the network.
 */
public enum CacheMode {
    /**
     * OkGo also has modes that read or write a cache; this stub has only this one.
     */
    NO_CACHE
}
