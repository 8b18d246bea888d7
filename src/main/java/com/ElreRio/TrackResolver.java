package com.ElreRio;

/** Looks up a live stream's statistics on its station server. CONTRACT STUB. */
public class TrackResolver extends TrackInfoTask<String, ListenerStats>
{
    /** Told on the main thread how the lookup went. */
    public interface FetchListener
    {
        void onResolved(ListenerStats stats);

        /**
         * The lookup failed: code -1, the page was not a stats page; -3, the response was no stream
         * or stats page; -2, a network error. The text is the requested uri.
         */
        void onResolveError(String uri, int code);
    }

    public TrackResolver(FetchListener listener) { }

    @Override protected ListenerStats doInBackground(String... uris) { return null; }
}
