package app.auth;

import ni.e_2;
import ti.b_2;

/**
 * Passes the outcome of one search request to its fragment. b shows the empty result row, while d
 * and f both hand the body and the keyword to parseChannelList.
 */
public class VodFetchCallback extends e_2
{
    public final VodChannelFetcher fetcher;

    public VodFetchCallback(VodChannelFetcher vodChannelFetcher)
    {
        this.fetcher = vodChannelFetcher;
    }

    @Override
    public void b(b_2<String> response)
    {
        this.fetcher.fragment.showNoChannels();
    }

    @Override
    public void d(b_2<String> response)
    {
        VodChannelFetcher vodChannelFetcher = this.fetcher;
        vodChannelFetcher.fragment.parseChannelList(vodChannelFetcher.keyword, response.a);
    }

    @Override
    public void f(b_2<String> response)
    {
        VodChannelFetcher vodChannelFetcher = this.fetcher;
        vodChannelFetcher.fragment.parseChannelList(vodChannelFetcher.keyword, response.a);
    }
}
