/*
 * Streams an http(s) URL into a file and reports to a DownloadCallback, which learns the total
 * length, gets progress once per chunk and can cancel. fetch rejects non-2xx responses and listed
 * MIME types, writes the body to dest plus ".part" and renames that file to dest only when no stop
 * was asked for. The finally block deletes the part file and disconnects on every exit.
 */
package com.mivorio.dev872461.app1074912;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Streams an http(s) URL to a file. The body goes to a ".part" file that is renamed to dest when
 * complete, so an error or a stop leaves no partial file behind.
 */
public final class FileFetcher {

    public interface DownloadCallback {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** The Content-Length, 0 if unknown; called before any progress. */
        void setTotalBytes(long total);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private FileFetcher() {
    }

    public static void fetch(String url, File dest, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, DownloadCallback callback)
        throws IOException {
        URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an http(s) URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        File part = new File(dest.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped: "Text/HTML; charset=UTF-8" becomes "text/html",
                // so the collection must hold bare lowercase types.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + url);
                }
            }
            long total = 0;
            try {
                // A missing header gives null, and parseLong(null) also throws
                // NumberFormatException, so both missing and malformed lengths report 0.
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // unknown length
            }
            callback.setTotalBytes(total);
            long done = 0;
            long reported = 0;
            boolean stop = false;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                int n;
                while (!stop && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a 65536-byte chunk and full 16 KB reads, a report fires after every
                    // fourth read; a chunk size of 0 or less reports after each read.
                    if (done - reported >= callback.getChunkSize()) {
                        reported = done;
                        stop = callback.onProgress(done);
                    }
                }
            }
            // Reports the tail past the last chunk: for 100000 bytes and a 65536-byte chunk, the
            // calls are at 65536 and 100000.
            if (!stop && reported != done) {
                stop = callback.onProgress(done);
            }
            // A stopped download returns normally without touching dest, so only the callback's
            // own answer tells a stop from a finished download.
            if (!stop && !part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            // After a successful rename the part file is gone, so this delete only matters after
            // an error or a stop.
            part.delete();
            connection.disconnect();
        }
    }
}
