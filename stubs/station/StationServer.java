// Stand-in for the radio station's SHOUTcast server, which can't be had here. It serves, on
// localhost, two endless live streams of silent MP3 frames with ICY headers (/stream, /stream2),
// the SHOUTcast status line /7.html computed from its own state, and /station2.pls, the second
// station's playlist file. Run it with: java -cp target/classes station.StationServer [port]
// (default port 8765, the port the radio's track arrays name); tests start and stop it in-process
// with new StationServer(8765).start()/stop().
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer
{
    public static final int LISTENER_LIMIT = 100;
    public static final int BITRATE = 128;
    public static final String SONG_TITLE = "Silence - Localhost Sessions";
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo: 417 bytes, 1152 samples of silence. */
    private static final byte[] FRAME = new byte[417];
    private static final long FRAME_NANOS = 1152L * 1000000000L / 44100;

    static
    {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StationServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", exchange -> stream(exchange, "Localhost Station One", "Gospel"));
        server.createContext("/stream2", exchange -> stream(exchange, "Localhost Station Two", "Worship"));
        server.createContext("/7.html", exchange -> send(exchange, "text/html", "<html><body>" + status() + "</body></html>"));
        server.createContext("/station2.pls", exchange -> send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\n"
                + "File1=http://localhost:" + getPort() + "/stream2\nTitle1=Localhost Station Two\nLength1=-1\nVersion=2\n"));
    }

    public static void main(String[] args) throws IOException
    {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        station.start();
        System.out.println("Station stand-in on http://localhost:" + station.getPort() + "/stream");
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE */
    public synchronized String status()
    {
        // STATUS is always 1 and SONGTITLE always the fixed title here, whereas a real SHOUTcast
        // server reports 0 when no source is connected and gives the title now playing.
        return currentListeners + ",1," + peakListeners + "," + LISTENER_LIMIT + "," + uniqueListeners.size() + ","
                + BITRATE + "," + SONG_TITLE;
    }

    private void stream(HttpExchange exchange, String name, String genre) throws IOException
    {
        synchronized (this)
        {
            // No listener is ever refused here, even past LISTENER_LIMIT, unlike a real SHOUTcast
            // server, which turns new clients away once it is full.
            peakListeners = Math.max(peakListeners, ++currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name);
        exchange.getResponseHeaders().set("icy-genre", genre);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // An Icy-MetaData request header is ignored and no icy-metaint is sent, so clients get no
        // in-stream titles, unlike SHOUTcast.
        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            long start = System.nanoTime();
            for (long frames = 0; ; frames++)
            {
                out.write(FRAME);
                out.flush();
                long wait = start + frames * FRAME_NANOS - System.nanoTime();
                if (wait > 0)
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener went away, or the server stops
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
