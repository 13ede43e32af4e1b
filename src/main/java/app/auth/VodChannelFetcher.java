/*
 * Runs one search GET on its own thread with the app's user agent and no cache. VodFetchCallback
 * returns the body and keyword to the fragment, which shows no results if building or running the
 * request throws.
 */
package app.auth;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;

import org.talvolio.android.bs.AppInfo;

public class VodChannelFetcher extends Thread {
    public final VodFragment fragment;
    public final String url;
    public final String keyword;

    public VodChannelFetcher(VodFragment vodFragment, String url, String keyword) {
        this.fragment = vodFragment;
        this.url = url;
        this.keyword = keyword;
    }

    @Override
    public void run() {
        try {
            GetRequest<String> request = new GetRequest<>(this.url, 0);
            // The header is removed first so that AppInfo.userAgent is the only user agent sent.
            request.headers.remove("User-Agent");
            request.headers.put("User-Agent", AppInfo.userAgent);
            request.tag = this;
            request.cacheMode = CacheMode.NO_CACHE;
            request.execute(new VodFetchCallback(this));
        } catch (Exception ignored) {
            this.fragment.showNoChannels();
        }
    }
}
