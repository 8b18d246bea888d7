package com.ElreRio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's statistics on its station server: follows the item's playlist link (.pls or
 * .m3u) to its first stream, then reads the server's stats page, scheme://host:port/7.html, whose body
 * is one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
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

    static final int NOT_STATS = -1;
    static final int NETWORK_ERROR = -2;
    static final int NOT_STREAM = -3;

    private static final int TIMEOUT_MS = 5000;
    /** Most of a playlist or stats page that is read; a stream's body is never read. */
    private static final int MAX_PAGE = 16 * 1024;
    /** A playlist entry: a .pls "FileN=" line or an .m3u line holding a URL. */
    private static final Pattern ENTRY =
        Pattern.compile("^\\s*(?:File\\d+\\s*=\\s*)?(https?://\\S+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private final FetchListener listener;
    private String uri;
    private int error;

    public TrackResolver(FetchListener listener)
    {
        this.listener = listener;
    }

    @Override protected ListenerStats doInBackground(String... uris)
    {
        uri = uris[0];
        try
        {
            URL stream = findStream(new URL(uri));
            if (stream == null)
            {
                error = NOT_STREAM;
                return null;
            }
            return readStats(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        }
        catch (IOException e)
        {
            error = NETWORK_ERROR;
            return null;
        }
    }

    @Override protected void onPostExecute(ListenerStats stats)
    {
        if (stats != null)
            listener.onResolved(stats);
        else
            listener.onResolveError(uri, error);
    }

    /** The item's stream: the url itself, or the first entry of the playlist it gives; null for neither. */
    private static URL findStream(URL url) throws IOException
    {
        HttpURLConnection connection = open(url, false);
        try
        {
            if (connection.getResponseCode() >= 400)
                return null;
            String type = connection.getContentType();
            type = type == null ? "" : type.toLowerCase(Locale.US);
            boolean playlist = type.contains("scpls") || type.contains("mpegurl");
            if (!playlist && (type.startsWith("audio/") || type.startsWith("application/ogg")))
                return connection.getURL();
            Matcher entry = ENTRY.matcher(readPage(connection));
            return entry.find() ? new URL(entry.group(1)) : null;
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The stats on the page, or null with the error set when it has none. */
    private ListenerStats readStats(URL page) throws IOException
    {
        HttpURLConnection connection = open(page, true);
        String body;
        try
        {
            if (connection.getResponseCode() >= 400)
            {
                error = NOT_STREAM;
                return null;
            }
            body = readPage(connection);
        }
        finally
        {
            connection.disconnect();
        }
        String lower = body.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        String[] fields = start < 0 || end < 0 ? new String[0] : body.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
        {
            error = NOT_STATS;
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try
        {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            error = NOT_STATS;
            return null;
        }
        stats.songTitle = fields[6];
        return stats;
    }

    /** A station server serves its pages only to a browser; anyone else gets the stream. */
    private static HttpURLConnection open(URL url, boolean browser) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        if (browser)
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    /** The start of the response body, at most MAX_PAGE bytes, as UTF-8 text. */
    private static String readPage(HttpURLConnection connection) throws IOException
    {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try
        {
            byte[] buffer = new byte[4096];
            int n;
            while (page.size() < MAX_PAGE && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE - page.size()))) > 0)
                page.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        return page.toString("UTF-8");
    }
}
