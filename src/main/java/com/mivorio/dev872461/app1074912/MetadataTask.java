package com.mivorio.dev872461.app1074912;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast-style status page (/7.html on the stream's host and port) of a live stream.
 * The result is a LoadedItem, or null on an error (getError): -1 when the page can't be read, -3
 * when it is not a status line. An ItemListener takes the item, or the stream url with the code.
 */
final class MetadataTask extends BaseAsyncTask {
    interface ItemListener {
        void onItemLoaded(LoadedItem item);

        void onItemError(String url, int error);
    }

    private int error;

    MetadataTask(Callback callback) {
        super(callback);
    }

    /** -1 when the page could not be read, -3 when it was not a status line. */
    int getError() {
        return error;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String page;
        try {
            page = read(new URL(new URL((String) params[0]), "/7.html"));
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new LoadedItem(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException e) {
            // not a status line
        }
        error = -3;
        return null;
    }

    /** The first 4 KB of the page: a server that answers with the stream itself is not read on. */
    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast servers send the status page, not the stream, to a browser's user agent.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[4096];
            int length = 0;
            int n;
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1) {
                length += n;
            }
            return new String(buffer, 0, length);
        } finally {
            connection.disconnect();
        }
    }
}
