/*
 * Checks that ShoutcastInfoTask calls onMetadataError when the stream URL answers with an ordinary
 * HTML page instead of a status line. A local HTTP server serves that page for every path, the
 * task runs against it, and the listener records which callback fired in a one-element array,
 * which the anonymous listener can write to.
 */
package com.dalvitix.dev26.sinach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live station's lookup on a server that is no SHOUTcast server; TrackInfoTest runs the others. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest
{
    @Test
    public void aReplyThatIsNoStatusLineIsAnError() throws Exception
    {
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome, dear, listener, to, our, web, site</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        final String[] result = new String[1];
        try
        {
            new ShoutcastInfoTask(new MetadataTask.Listener()
            {
                @Override
                public void onMetadataReady(ShoutcastInfo info)
                {
                    result[0] = "ready";
                }

                @Override
                public void onMetadataError()
                {
                    result[0] = "error";
                }
            }).execute("http://localhost:" + server.getAddress().getPort() + "/stream").get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally
        {
            // Stopped in finally, so a failed or timed-out task still frees the port.
            server.stop(0);
        }
        assertEquals("error", result[0]);
    }
}
