package app.auth;

import callback.RequestCallback;
import http.Response;

/**
 * Passes the outcome of one search request to its fragment. onError shows the empty result row, while onSuccess
 * and onCacheSuccess both hand the body and the keyword to parseChannelList.
 */
public class VodFetchCallback extends RequestCallback
{
    public final VodChannelFetcher fetcher;

    public VodFetchCallback(VodChannelFetcher vodChannelFetcher)
    {
        this.fetcher = vodChannelFetcher;
    }

    @Override
    public void onError(Response<String> response)
    {
        this.fetcher.fragment.showNoChannels();
    }

    @Override
    public void onSuccess(Response<String> response)
    {
        this.fetcher.fragment.parseChannelList(this.fetcher.keyword, response.body);
    }

    @Override
    public void onCacheSuccess(Response<String> response)
    {
        this.fetcher.fragment.parseChannelList(this.fetcher.keyword, response.body);
    }
}
