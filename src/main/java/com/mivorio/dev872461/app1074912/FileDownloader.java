package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IntentService implementation for downloading files in the background and providing status
 * via broadcast Intents.
 * <p/>
 * See the Broadcast Intents section for details on the messages sent back via Intent.
 * <p/>
 * Note on Canceling Downloads:
 * In order to cancel a file download, you must send a CANCEL action Intent, like so:
 * <pre>
 *     {@code
 *      Intent i = new Intent(context, FileDownloader.class).
 *                  setAction(FileDownloader.ACTION.CANCEL).putExtra(FileDownloader.EXTRA.FROM_URI, uri);
 *      context.startService(i);
 *     }
 * </pre>
 */
public class FileDownloader extends IntentService {

    /* Broadcast Returning Intents */

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev872461.app1074912.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev872461.app1074912.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev872461.app1074912.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1074912.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1074912.FileDownloader.broadcast.CANCELLED";

    /* Configuration */

    /**
     * Supported actions
     */
    public static final class ACTION {
        /**
         * Cancel an in-progress download.
         */
        public static final String CANCEL = "com.mivorio.dev872461.app1074912.FileDownloader.action.CANCEL";
    }

    /**
     * String keys for passing and receiving data in Intent extras
     */
    public static final class EXTRA {
        /**
         * The source URL of the file to download.
         */
        public static final String FROM_URI = "com.mivorio.dev872461.app1074912.extra.FROM_URI";
        /**
         * The target absolute path of the file to be saved.  If a directory is specified, the filename will be derived
         * from the URL.
         */
        public static final String TO_PATH = "com.mivorio.dev872461.app1074912.extra.TO_PATH";
        /**
         * The HTTP Accept header
         */
        public static final String ACCEPT_HEADER = "com.mivorio.dev872461.app1074912.extra.ACCEPT_HEADER";
        /**
         * The timestamp for the associated download.  Used for cancelling a previously queued download.
         */
        public static final String TIMESTAMP = "com.mivorio.dev872461.app1074912.extra.TIMESTAMP";
        /**
         * Mime types that should be rejected: List&lt;String&gt;
         */
        public static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev872461.app1074912.extra.UNACCEPTABLE_MIME_TYPES";
        /**
         * Whether an existing file should be overwritten.  If false and file already exists, no download is initiated
         */
        public static final String OVERWRITE = "com.mivorio.dev872461.app1074912.extra.OVERWRITE";
        /**
         * Message describing error that occurred while downloading file.
         */
        public static final String ERROR_MESSAGE = "com.mivorio.dev872461.app1074912.extra.ERROR_MESSAGE";
        /**
         * Used in conjunction with BROADCAST_PROGRESS to determine the number of bytes downloaded.
         */
        public static final String PROGRESS_BYTES = "com.mivorio.dev872461.app1074912.extra.PROGRESS_BYTES";
        /**
         * Used in conjunction with BROADCAST_PROGRESS to determine the total bytes to download.
         */
        public static final String TOTAL_BYTES = "com.mivorio.dev872461.app1074912.extra.TOTAL_BYTES";
    }

    /* Class Code */

    private volatile String fromUri;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    ProgressListener listener;

    private volatile boolean cancelled;
    /** Cancels of downloads still queued: their URI and the cancel's timestamp. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a fetch still running sees the cancellation through
        // onProgress.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION.CANCEL)) {
                String uri = intent.getStringExtra(EXTRA.FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA.TIMESTAMP, 0);
                // A null URI cancels whatever is running. An empty URI never matches, and any
                // other URI must equal the active download's URI.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && canCancel(cancelTimestamp, timestamp))) {
                    // The running download sees the flags through onProgress, and onHandleIntent
                    // then reports it CANCELLED once, under the active download's URI.
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                } else if (uri.length() > 0) {
                    // A queued download of the URI is reported CANCELLED when its turn comes.
                    queuedCancels.put(uri, cancelTimestamp);
                }
            }
        }
        // A CANCEL is queued too but skipped by onHandleIntent; it keeps the stop-when-idle count
        // right.
        return super.onStartCommand( intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        if (ACTION.CANCEL.equals(sourceIntent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = sourceIntent.getStringExtra(EXTRA.FROM_URI);
        timestamp = sourceIntent.getLongExtra(EXTRA.TIMESTAMP, 0);
        String toPath = sourceIntent.getStringExtra(EXTRA.TO_PATH);
        String acceptHeader = sourceIntent.getStringExtra(EXTRA.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = sourceIntent.getStringArrayListExtra(EXTRA.UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the caller passes false.
        boolean overwrite = sourceIntent.getBooleanExtra(EXTRA.OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            String errorMsg = getString(R.string.error_invalid_parameters);
            sendError(fromUri, errorMsg,sourceIntent);
            return;
        }

        Long cancelledAt = queuedCancels.remove(fromUri);
        if (cancelledAt != null && canCancel(cancelledAt, timestamp)) {
            sendCancelled(fromUri, sourceIntent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, sourceIntent);

        // This is checked after the fetch, so a cancel during the download broadcasts CANCELLED
        // instead of DOWNLOADED.
        if (cancelled) {
            sendCancelled(fromUri, sourceIntent);
            return;
        }

        // A null result means an error was already broadcast, so nothing more is sent.
        if (result != null) {
            String destPath = result.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(FileDownloader.EXTRA.FROM_URI, fromUri);
            intent.putExtra(FileDownloader.EXTRA.TO_PATH, destPath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A zero timestamp on either side matches any download; otherwise the cancel must be at least
     * as new as the download. With a download timestamp of 1000, a cancel stamped 999 is ignored,
     * while 1000 or 1001 cancels it.
     */
    private static boolean canCancel(long cancelTimestamp, long downloadTimestamp) {
        return cancelTimestamp == 0 || downloadTimestamp == 0 || cancelTimestamp >= downloadTimestamp;
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File dest = new File(toPath);
        // For a directory target, the file name is guessed from the URL and the file goes inside
        // that directory.
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }

        // An existing file is returned without fetching or a DOWNLOADING broadcast. The caller
        // still receives DOWNLOADED for it.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destPath = dest.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                // The caller's extras are echoed back. FROM_URI and TO_PATH are then overwritten,
                // and TO_PATH becomes the resolved file path.
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(FileDownloader.EXTRA.FROM_URI, fromUri);
            intent.putExtra(FileDownloader.EXTRA.TO_PATH, destPath);
            broadcastManager.sendBroadcast(intent);

            // The listener is stored before fetching so that a cancel arriving on another thread
            // can reach it.
            listener = new ProgressListener(fromUri, new Intent(sourceIntent));
            FileFetcher.fetch(fromUri, dest, acceptHeader, unacceptableMimeTypes, listener);
            return dest;

        } catch (IOException ex) {
            ex.printStackTrace();
            String errorMsg = ex.getMessage();
            sendError(fromUri, errorMsg, sourceIntent);
            return null;

        } finally {
            // This runs on success, error and cancel alike. It releases only when the lock is
            // actually held.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA.FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String msg, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA.FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA.ERROR_MESSAGE, msg);
        broadcastManager.sendBroadcast(intent);
    }

    final class ProgressListener implements FileFetcher.DownloadCallback {
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, but never under 2 MiB. A 100 MiB file gives
            // 5,242,880-byte chunks, while a 10 MiB file (524,288 at 5%) and an unknown total of 0
            // both use 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(FileDownloader.EXTRA.FROM_URI, fromUri);
                intent.putExtra(FileDownloader.EXTRA.PROGRESS_BYTES, progressBytes);
                intent.putExtra(FileDownloader.EXTRA.TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // The fetcher gets the cancel flag back. Once it is set, no further progress
            // broadcasts are sent.
            return cancelled;
        }
    }
}
