/*
 * Serves a local HTTP station on the loopback address. One handler dispatches each request by
 * path, and only the stream handler changes the listener counts that stats() reads under the same
 * lock.
 */
package com.ElreRio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station servers, which cannot be reached from here: a small SHOUTcast-v1
 * style station on this machine. It serves a live audio stream (/stream: audio/mpeg, endless until
 * the client closes, at most STREAM_SECONDS), a .pls and an .m3u link to it (/listen.pls,
 * /listen.m3u), an on-demand mp3 file with Range support (/song.mp3) and the stats page /7.html,
 * whose line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * is counted from its real listeners. /notstats.html is an HTML page that is no stats page.
 * The station arrays in res/values/stations.xml point at DEFAULT_PORT on localhost.
 * Run alone: java -cp target/test-classes com.ElreRio.StationServer [port]
 */
public final class StationServer
{
    public static final int DEFAULT_PORT = 18000;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 32;
    static final int STREAM_SECONDS = 300;
    static final String SONG_TITLE = "ElreRio Live - Test Song, Part 1";

    private final HttpServer server;
    private final byte[] song;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private StationServer(int port) throws IOException
    {
        song = readSong();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a station on the port; 0 picks a free one. */
    public static StationServer start(int port) throws IOException
    {
        return new StationServer(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String url(String path)
    {
        return "http://localhost:" + getPort() + path;
    }

    public void stop()
    {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        StationServer station = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station server on " + station.url("/"));
    }

    private static byte[] readSong() throws IOException
    {
        try (InputStream in = StationServer.class.getResourceAsStream("song.mp3"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            switch (exchange.getRequestURI().getPath())
            {
            case "/stream":
                stream(exchange);
                break;
            case "/listen.pls":
                text(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url("/stream")
                        + "\nTitle1=ElreRio Live\nLength1=-1\nVersion=2\n");
                break;
            case "/listen.m3u":
                text(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,ElreRio Live\n" + url("/stream") + "\n");
                break;
            case "/song.mp3":
                file(exchange);
                break;
            case "/7.html":
                text(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
                break;
            case "/notstats.html":
                text(exchange, 200, "text/html", "<html><body><h1>ElreRio</h1><p>Welcome.</p></body></html>");
                break;
            default:
                text(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    synchronized String stats()
    {
        // Stream status is fixed at 1 and the title never changes in this stub, whereas a real
        // station reports its own state and the current song.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                + BITRATE_KBPS + "," + SONG_TITLE;
    }

    private void text(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        if (!"HEAD".equals(exchange.getRequestMethod()))
            exchange.getResponseBody().write(bytes);
    }

    private void file(HttpExchange exchange) throws IOException
    {
        int from = 0;
        int to = song.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes="))
        {
            String[] parts = range.substring(6).split("-", 2);
            from = parts[0].isEmpty() ? song.length - Integer.parseInt(parts[1]) : Integer.parseInt(parts[0]);
            if (!parts[0].isEmpty() && !parts[1].isEmpty())
                to = Math.min(to, Integer.parseInt(parts[1]));
            if (from < 0 || from > to)
            {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + song.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + song.length);
            exchange.sendResponseHeaders(206, to - from + 1);
        }
        else
        {
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : song.length);
        }
        if (!"HEAD".equals(exchange.getRequestMethod()))
            exchange.getResponseBody().write(song, from, to - from + 1);
    }

    /** Sends the song's audio frames over and over at about the stream's bitrate. */
    private void stream(HttpExchange exchange) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "ElreRio Live");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        // Any Icy-MetaData request is ignored: no icy-metaint header is sent and no title blocks
        // go into the audio, as a real station sends when a client asks.
        exchange.sendResponseHeaders(200, 0);
        if ("HEAD".equals(exchange.getRequestMethod()))
            return;
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        int audioStart = audioStart();
        int chunk = BITRATE_KBPS * 1000 / 8 / 4;
        OutputStream out = exchange.getResponseBody();
        // A real station streams until the listener leaves; this stub cuts each listener off after
        // STREAM_SECONDS, and it loops one file's frames instead of playing a changing programme.
        long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
        try
        {
            for (int at = audioStart; System.currentTimeMillis() < end; )
            {
                int n = Math.min(chunk, song.length - at);
                out.write(song, at, n);
                out.flush();
                at = at + n >= song.length ? audioStart : at + n;
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException closed)
        {
            // the listener went away
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    /** Where the audio frames begin, after the ID3v2 tag. */
    private int audioStart()
    {
        if (song.length > 10 && song[0] == 'I' && song[1] == 'D' && song[2] == '3')
            return 10 + ((song[6] & 0x7f) << 21 | (song[7] & 0x7f) << 14 | (song[8] & 0x7f) << 7 | (song[9] & 0x7f));
        return 0;
    }
}
