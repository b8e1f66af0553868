/*
 * Downloads one URL to a file. It checks the HTTP status and the content type before reading,
 * reports the length and the running byte count to the callback, and lets the callback cancel
 * between chunks. The final rename is the only step that makes the target file appear.
 */
package com.dalvitix.dev26.sinach;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Streams a URL into a file over HTTP. The bytes go to a ".part" file that is renamed only once
 * the transfer is complete, so a failed or cancelled download leaves no file behind.
 */
final class DownloadHelper {

    interface Callback {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the transfer. */
        boolean onProgress(long progressBytes);
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            // Parameters are dropped and the case is folded before the check, so "Audio/MPEG;
            // charset=x" is compared as "audio/mpeg"; a missing type is compared as the empty
            // string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            // An unknown length counts as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Progress is reported only after at least an interval's worth of new bytes:
                    // with full 16384-byte reads and an interval of 65536, every fourth read is
                    // reported.
                    if (progress - reported >= callback.getProgressInterval()) {
                        reported = progress;
                        if (callback.onProgress(progress))
                            return;
                    }
                }
            }
            // The end is reported too, and a cancel up to here still keeps the file out.
            if (progress != reported && callback.onProgress(progress))
                return;
            if (!partFile.renameTo(file))
                throw new IOException("Unable to write " + file);
        } finally {
            // Runs on every exit. After a successful rename the part file no longer exists, and
            // after a cancel or an error this removes the partial bytes.
            partFile.delete();
            connection.disconnect();
        }
    }
}
