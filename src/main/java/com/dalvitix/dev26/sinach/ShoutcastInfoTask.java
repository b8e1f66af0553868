/*
 * Works in two HTTP steps against the same server on the task's background thread: first the
 * status page is fetched and parsed, then, only if that worked and the task was not cancelled, the
 * stream itself is opened to read one header. A null result stands for every failure, whether I/O,
 * a malformed address or a body that is not a status line.
 */
package com.dalvitix.dev26.sinach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live station's status: the SHOUTcast status line at http://host:port/7.html of the stream's
 * server, and the genre from the stream's icy-genre header. A server that does not answer with a
 * status line is an error.
 */
public class ShoutcastInfoTask extends MetadataTask<String>
{
    private static final int TIMEOUT_MS = 15000;

    public ShoutcastInfoTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        try
        {
            URL stream = new URL(urls[0]);
            // Keeps only the protocol, host and port of the stream address, so its path and query
            // give way to /7.html; an address without a port passes -1, which means the protocol's
            // default port.
            HttpURLConnection status = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            ShoutcastInfo info;
            try (InputStream in = status.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size check runs before each 1 KiB read, so reading stops once 8192 bytes are
                // held; the body can reach at most 9215 bytes.
                for (int n; body.size() < 8192 && (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                info = ShoutcastInfo.parseStatus(body.toString("UTF-8"));
            }
            finally
            {
                status.disconnect();
            }
            if (info != null && !isCancelled())
            {
                // the headers only: the body is the endless stream
                HttpURLConnection headers = open(stream);
                try
                {
                    // getHeaderField makes the request and reads only the headers; a missing
                    // icy-genre header gives null, which setGenre stores as an empty string.
                    info.setGenre(headers.getHeaderField("icy-genre"));
                }
                finally
                {
                    headers.disconnect();
                }
            }
            return info;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Every request gets 15-second connect and read timeouts, so a silent server ends in an
     * IOException instead of a hang.
     */
    private static HttpURLConnection open(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast servers answer 7.html to browsers only
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
