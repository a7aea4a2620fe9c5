/*
 * Keeps one current in-memory audio cache map, keyed by source URI, and coordinates separate
 * loader, saver, updater and downloader services through in-process local broadcasts. Work arrives
 * as start intents in onStartCommand or as direct calls from bound clients. Results come back to
 * four inner receivers, which update the current map, the pending-URL set and the active-download
 * counter, then rebroadcast their own AudioCache events. Maps are shared by file name through a
 * static registry: a map is registered before a save starts, and a LOADED result is picked back
 * out of it. When the last tracked download ends, the service saves if anything changed since the
 * last confirmed save and leaves the foreground.
 */
package com.mivorio.dev872461.app1074912;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides start intents, bound clients call the public final methods directly; each one works on
 * currentMap and falls back to a neutral value when it is null.
 */
public class AudioCacheService extends Service
    implements PlaylistLoader {

    /**
     * Static, so it outlives any one service instance and is reachable from the static registerMap
     * and getRegisteredMap. It stays null until the first registerMap call creates a
     * ConcurrentHashMap, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none is. startSaveService
     * skips a second save of the same name while it is set. The saver receiver acts only on
     * results whose name matches it.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight, or empty. loadCache will not restart a load
     * for this name. The loader receiver clears it on LOADED for the current file, on CANCELLED
     * and on a non-merge error.
     */
    private String loadingFileName;
    /**
     * Empty until setCurrentCache picks a file. While it is empty, saveIfChanged does nothing,
     * because startSaveService returns early on an empty name.
     */
    private String currentFileName = "";
    /**
     * A load to start once the in-flight save finishes with any outcome. It is cleared whenever
     * that name is actually loaded.
     */
    private String queuedFileName = "";
    /**
     * lastSaveTime and lastChangeTime together decide hasUnsavedChanges. lastSaveTime moves only
     * on a confirmed SAVED for the file being saved, to the time that save started; lastChangeTime
     * moves on status changes, loads and merges.
     */
    private long lastSaveTime;
    /**
     * Taken when a save is started and copied into lastSaveTime only when that save is confirmed.
     * A change made while the save runs therefore still counts: with a start at 1000, a change at
     * 1500 and SAVED at 2000, lastSaveTime becomes 1000, and 1500 > 1000 keeps hasUnsavedChanges
     * true.
     */
    private long saveStartTime;
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Incremented once per requestDownload that reaches the foreground step. Decremented when a
     * tracked download finishes, is cancelled or fails, and clamped at zero. Reaching zero
     * triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * URIs with a download started or reported as DOWNLOADING by this service. The set is replaced
     * by null whenever its last entry is removed, so every check must tolerate null; isPending
     * does this.
     */
    private Set<String> pendingUrls;
    /**
     * Optional outside listener. cacheListener calls it after its own broadcast, and only when it
     * is non-null.
     */
    private PlaylistLoader.Listener statusListener;
    /**
     * Attached to every map this service makes current, whether newly built or taken from the
     * registry. Deletions the map performs are therefore reported as DELETED broadcasts, or as an
     * ERROR carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener mapListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * Attached as statusListener of the current map. Every status change goes out as a
     * STATUS_CHANGE broadcast carrying the enum name and the key, then to statusListener.
     */
    private PlaylistLoader.Listener cacheListener =
        new PlaylistLoader.Listener() {
            @Override
            public void onStatusChange(String key, CacheItem.CacheState status) {
                // Stamping the change time here is what makes hasUnsavedChanges true after any
                // status change. Without it, saveIfChanged would skip saving finished downloads.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev872461.app1074912.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev872461.app1074912.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (statusListener != null) {
                    statusListener.onStatusChange(key, status);
                }
            }
        };
    /**
     * The field initializer runs before onCreate. onCreate replaces this map only if it is null or
     * the EMPTY sentinel, and then attaches cacheListener. onDestroy sets it to null, which is why
     * the accessors below check for null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Assigned in onCreate. All broadcasts sent and all receivers registered here go through this
     * in-process LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Ignores results for any name other than savingFileName, so the outcome of a save that was
     * superseded by a later save of another name is dropped. All three outcomes free the save slot
     * and then start a queued load, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // getStringExtra returns null when the extra is missing, and the null guard then drops
            // the result.
            if ("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // Uses the time the save started rather than now, so changes made during the
                    // save stay unsaved (see saveStartTime).
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev872461.app1074912.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Freeing the slot lets the next startSaveService for this same name go ahead.
                    savingFileName = "";
                    // The queued name is cleared after loadCache; loadCache also clears it itself
                    // when the names match.
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes remain unsaved
                // for the next saveIfChanged.
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                // A failed save is reported as a generic ERROR with an empty FILE extra, not with
                // this file name.
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both ordinary loads started by loadCache and merge loads started by mergeAndDelete;
     * the MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    // The merge path folds the current map's entries into the map loaded for
                    // another file. That map then becomes current under currentFileName, and the
                    // source file is retired.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev872461.app1074912.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeSuccess = false;
                        // Refuses to merge the current file into itself. The length check repeats
                        // the one just above.
                        if (fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                            // The map comes only from the registry. If none is registered under
                            // fileName, nothing merges, mergeSuccess stays false and no LOADED is
                            // broadcast.
                            AudioCacheMap map =
                                getRegisteredMap(fileName);
                            if (null != map) {
                                map.deleteListener = mapListener;
                                map.statusListener = cacheListener;
                                // The loaded map absorbs the current map's entries, not the other
                                // way round. Registering it under currentFileName replaces the
                                // previous current map in the registry, so later saves of
                                // currentFileName use the merged result.
                                if (map != currentMap && null != currentMap) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentFileName, currentMap);
                                // the merged cache file is no longer needed
                                File cacheFile =
                                    getFileStreamPath(fileName);
                                String cacheFilePath =
                                    cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.Callback() {
                                            @Override
                                            public void onResult(
                                                boolean success) {
                                            }
                                        });
                                    deleter.execute(cacheFilePath);
                                }
                                // Marking the name not found makes later mergeAndDelete calls skip
                                // it. Removing the registry entry drops the last lookup path to
                                // the merged-away map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (null != cacheRegistry) {
                                    cacheRegistry.remove(fileName);
                                }
                                mergeSuccess = true;
                            }
                        }
                        if (mergeSuccess) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With mergeCurrent true, the registered map absorbs whatever the
                        // previous current map held before it replaces it.
                        switchCache(fileName, true);
                        // If the loader registered no map, switchCache installs an empty map and
                        // calls loadCache. That call is skipped because loadingFileName still
                        // holds this name; it is cleared only two steps later.
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after the switch, which is what stops the nested loadCache
                        // from starting the same load again.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A file loaded while another is current stays registered for a later
                        // switch; its loading slot is freed.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                // Only a cancellation of the tracked load is rebroadcast. A cancelled merge load
                // is never tracked, so it is silent.
                if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.mivorio.dev872461.app1074912.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so mergeAndDelete stops requesting it. A
                // missing ordinary load becomes a generic ERROR, and only if it was the tracked
                // load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.mivorio.dev872461.app1074912.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.mivorio.dev872461.app1074912.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped with no broadcast.
                if (!mergeAndDelete && null != fileName && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME names the cache file that was current when requestDownload started the
     * download. isCurrent compares it with the file that is current now. An event for another file
     * is still applied to currentMap when that map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            // DOWNLOADING marks the URI pending. A repeat requestDownload for it then returns
            // early instead of starting a second download.
            if ("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH");
                        currentMap.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADING);
                        // Events for other files can mark a URI pending here without a matching
                        // activeDownloads increment.
                        markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Not chained with the DOWNLOADING check above, but DOWNLOADED, PROGRESS, CANCELLED
            // and ERROR form one chain, so each intent runs at most one branch.
            if ("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent
                            || currentMap.hasItem(fromUri)) {
                        boolean mine = false;
                        String toPath = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH");
                        // The status change fires cacheListener and moves lastChangeTime, which is
                        // what lets the later saveIfChanged see the download.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent rides along in the downloader's extras. A
                        // cancelled PendingIntent is skipped silently.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Must run before the pending entry is removed just below; otherwise
                        // isPending would always be false here and the counter would never drop
                        // for downloads started under another file.
                        if (isCurrent || isPending(fromUri)) {
                            mine = true;
                        }
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads counted as this service's own lower the counter. At zero,
                        // the map is saved if changed and the foreground notification is removed.
                        if (mine) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that belongs to another cache file, the updater service
                    // records the result in that file. This holds even when currentMap also held
                    // the URI and was updated above. All three strings must be non-empty, or
                    // nothing is sent.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String downloadedTo = intent.getStringExtra(
                            "com.mivorio.dev872461.app1074912.extra.TO_PATH");
                        if (null != fileName && !fileName.isEmpty()
                            && null != fromUri && !fromUri.isEmpty()
                            && null != downloadedTo && !downloadedTo.isEmpty()) {
                            // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first; the three puts after this then set the keys the
                            // updater reads. Its result returns as an AudioCacheUpdater broadcast
                            // to AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent(
                                "com.mivorio.dev872461.app1074912.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev872461.app1074912.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev872461.app1074912.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev872461.app1074912.extra.PATH", downloadedTo);
                            // startForegroundService is the platform route for starting a service
                            // from the background on API 26 and later. The started service is then
                            // expected to call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only refreshes the shared download notification; the map, the pending
                // set and the counter are untouched.
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        long progress =
                            intent.getLongExtra("com.mivorio.dev872461.app1074912.extra.PROGRESS_BYTES", 0);
                        long max =
                            intent.getLongExtra("com.mivorio.dev872461.app1074912.extra.TOTAL_BYTES", 0);
                        String atPath = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH");
                        // Shows only the file name. For example, a TO_PATH ending in
                        // "/cache/a1.mp3" gives "a1.mp3". A backslash is tried only when no
                        // forward slash exists, and a path with neither is shown whole.
                        String atFile = "";
                        if (null != atPath) {
                            int slash = atPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = atPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                atFile = atPath.substring(slash + 1);
                            } else {
                                atFile = atPath;
                            }
                        }
                        // The long byte counts are narrowed to int for setProgress. A missing
                        // TOTAL_BYTES gives 0 as the maximum.
                        Notification notification =
                            getDownloadNotificationBuilder()
                                .setContentText(atFile)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so this replaces its
                        // content rather than adding a second notification.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                    }
                }
            } else if ("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancellation sets the CANCELLED status but sends no AudioCache broadcast of
                // its own; listeners learn of it through STATUS_CHANGE.
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri,
                            CacheItem.CacheState.CANCELLED);
                        // Removal happens inside the ownership check, so a cancel for an untracked
                        // URI of another file leaves the pending set and the counter alone.
                        if (isCurrent || isPending(fromUri)) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri,
                            CacheItem.CacheState.ERROR);
                        String errorMessage =
                            intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded as ERROR_MESSAGE without a FILE key.
                        // Without a message, the generic error with an empty FILE is sent instead.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev872461.app1074912.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (null != pendingUrls) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the SET_DOWNLOADED requests sent for downloads that belonged to
     * another cache file. Results are keyed by KEY, the source URI, rather than by cache file
     * name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.PATH");
                    // The copied autoplay extras make playback start here, once the other file has
                    // recorded the download.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // isPending already guarantees that pendingUrls is non-null, so no separate
                    // null check is needed in this branch.
                    if (isPending(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked URI is still announced as DOWNLOADED, but the counter is
                        // left alone.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    // Cancelled and failed updater runs send no broadcast; they only release the
                    // pending entry and the counter.
                    if (isPending(fromUri)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel, makes sure a usable current map exists, and registers the
     * four receivers, each at most once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, the "audio_cache" channel must exist before the builder's
        // notifications can be shown. It is created quiet: low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces only a missing map or the EMPTY sentinel, so a map already set in this instance
        // is kept.
        if (null == currentMap || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(
                getDefaultCacheSize(),
                mapListener);
        }
        // Attached even to a map that was already set, so status changes always reach
        // cacheListener.
        currentMap.statusListener = cacheListener;

        if (null == downloaderReceiver) {
            // Every broadcast in this flow adds CATEGORY_DEFAULT, and each filter lists it so
            // those intents match.
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1074912.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The slot is reset together with registration, so a fresh receiver never waits on
                // a save it never saw start.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only ensure the service is running. For
     * SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME falls back to currentFileName.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev872461.app1074912.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev872461.app1074912.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0)
                && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.mivorio.dev872461.app1074912.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED set, the save runs only if lastChangeTime is newer than the
            // last confirmed save; otherwise it always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // The named file is saved with the contents of currentMap, whatever file is
                // current.
                saveCache(fileName);
            }

        } else if (action.equals("com.mivorio.dev872461.app1074912.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0)
                && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);

        } else if (action.equals("com.mivorio.dev872461.app1074912.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev872461.app1074912.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.mivorio.dev872461.app1074912.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes requestDownload's force flag. A missing one means false.
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev872461.app1074912.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Every call adds one to activeDownloads. Repeated startForeground calls with the same id only
     * update the one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(
            R.id.audio_download_notification, notification);
    }

    /**
     * Saves currentMap under currentFileName only when hasUnsavedChanges is true. An empty
     * currentFileName is rejected inside startSaveService.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaveService(currentFileName, currentMap);
        }
    }

    /**
     * Saves with no change check, always with currentMap as the contents.
     */
    private void saveCache(String fileName) {
        startSaveService(fileName, currentMap);
    }

    /**
     * Allows one tracked save at a time per name. Starting a save under another name replaces
     * savingFileName, so the earlier save's result will be ignored by the saver receiver.
     */
    private void startSaveService(String fileName, AudioCacheMap map) {
        if (null == fileName || fileName.length() == 0) {
            return;
        }
        if (null == map) {
            return;
        }
        if (!fileName.equals(savingFileName)) {
            Intent saveIntent =
                new Intent(this, AudioCacheSaver.class);
            // The map is put in the registry under the file name before the saver starts; the
            // intent itself carries only the name.
            registerMap(fileName, map);
            saveIntent.putExtra(
                "com.mivorio.dev872461.app1074912.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken just before the saver starts; on confirmation it becomes lastSaveTime.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts the loader unless the same name is already loading. The loader is started with plain
     * startService. Its LOADED result is what actually switches maps, in the loader receiver.
     */
    final void loadCache(String fileName) {
        if (null == fileName || fileName.length() == 0) {
            return;
        }
        if (!fileName.equals(loadingFileName)) {
            Intent loadIntent =
                new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(
                "com.mivorio.dev872461.app1074912.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry for the key. Empty or null keys are ignored, so the registry
     * never holds an empty name.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (null == key || key.length() == 0) {
            return;
        }
        if (null == cacheRegistry) {
            cacheRegistry =
                new ConcurrentHashMap<>();
        }
        if (null == cacheRegistry) {
            return;
        }
        if (null != map) {
            cacheRegistry.put(key, map);
        } else {
            cacheRegistry.remove(key);
        }
    }

    /**
     * Returns null for an empty key, before the registry exists, and for unknown names.
     */
    public static AudioCacheMap getRegisteredMap(String key) {
        if (null == key || key.length() == 0) {
            return null;
        }
        return null != cacheRegistry
            ? cacheRegistry.get(key)
            : null;
    }

    /**
     * Asks the loader to load another file for merging into the current map. Files marked not
     * found and the current file are skipped. These loads are not tracked in loadingFileName, so
     * they can run alongside an ordinary load; the result is handled in the loader receiver's
     * merge branch.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0
            && !isMarkedNotFound(this, fileName)
            && !fileName.equals(currentFileName)) {
            Intent loadIntent =
                new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev872461.app1074912.extra.FILENAME", fileName);
            loadIntent.putExtra("com.mivorio.dev872461.app1074912.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Keeps the outgoing map reachable under its name and saves it unconditionally before a
     * switch.
     */
    private void persistCurrent() {
        registerMap(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    /**
     * With a registered map for the name, that map becomes current, first absorbing the old
     * current map when mergeCurrent is true. Without one, a fresh map becomes current,
     * mergeCurrent has no effect, and a load is requested to fill it.
     */
    private void switchCache(
        String fileName, boolean mergeCurrent) {
        AudioCacheMap registeredMap =
            getRegisteredMap(fileName);
        if (null == registeredMap) {
            // The old map is not merged here. Its entries survive only if persistCurrent
            // registered and saved it earlier.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentMap.statusListener = cacheListener;
            registerMap(fileName, currentMap);
            loadCache(fileName);

        } else {
            registeredMap.deleteListener = mapListener;
            registeredMap.statusListener = cacheListener;
            if (mergeCurrent && null != currentMap
                    && registeredMap != currentMap) {
                registeredMap.mergeFrom(currentMap);
            }
            currentMap = registeredMap;
        }
        // Set in both paths, so events and saves after this point apply to the new file.
        currentFileName = fileName;
    }

    /**
     * Example: with no file chosen yet, setCurrentCache("a") merges any entries gathered so far
     * into a's map. A later setCurrentCache("b") first saves "a", then switches without merging. A
     * repeat call with the current name does nothing.
     */
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (null != currentMap) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (null == currentFileName || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                persistCurrent();
            }
            // Also reached when currentMap is null, after onDestroy, with no save of the previous
            // file.
            switchCache(fileName, false);
        }
    }

    /**
     * Both times start at 0, so a new service reports no unsaved changes until the first status
     * change, load or merge.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on demand. Adding a URI that is already present leaves the set unchanged.
     */
    private void markPending(String fromUri) {
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return null != pendingUrls
            && null != fromUri
            && pendingUrls.contains(fromUri);
    }

    /**
     * Starts a plain download: no force, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Callers change its content text and progress on the shared builder,
     * so a progress bar set by an earlier PROGRESS stays on it until overwritten.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (null == downloadNotificationBuilder) {
            downloadNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Checks run in order. A URI already pending returns true without starting anything. Without
     * force, a cached entry whose file exists is set READY, announced as ALREADY_IN_CACHE, and
     * returns true. Unavailable storage returns false before the notification, so the counter is
     * not raised. Otherwise the service goes foreground and the download starts.
     */
    public final boolean requestDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (null == currentMap) return false;
        if (null == fromUri || fromUri.length() <= 0) return false;
        if (!force) {
            if (currentMap.isCached(fromUri)) {
                String toPath = currentMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    currentMap.setStatus(fromUri,
                        CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }
        if (!CacheSettings.isStorageAvailable()) return false;
        Notification notification =
            getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        // QUEUED goes through cacheListener like any other status, so it is broadcast and counts
        // as a change.
        currentMap.setStatus(fromUri,
            CacheItem.CacheState.QUEUED);

        // The cache directory is created on demand; mkdirs returns false if it already exists, and
        // that result is ignored.
        File folder = new File(currentMap.getCacheDirectory());
        folder.mkdirs();

        // The file name is stored on the entry first, so getPath on the next lines returns the
        // full target path sent as TO_PATH.
        String fileName = currentMap.createFileName(fromUri);
        currentMap.setFileName(fromUri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH", currentMap.getPath(fromUri));
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY", autoplay);
        // The receivers compare this with currentFileName to tell whether a result still belongs
        // to the current file. If the current file changes before the download ends, the result
        // goes to the updater for the file named here.
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent) {
            intent.putExtra("com.mivorio.dev872461.app1074912.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Sent as false whatever force is; force only bypasses the already-cached check above.
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Responses of type text/html are listed as unacceptable for the downloader.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev872461.app1074912.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Marked only after the downloader has been started, so an early return above never leaves
        // a stale pending entry.
        markPending(fromUri);
        return true;
    }

    /**
     * Sends a cancel only for entries that are QUEUED or DOWNLOADING. The outcome arrives later as
     * a downloader CANCELLED broadcast, which updates the status and the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (null == currentMap) return;
        if (null == fromUri || fromUri.length() <= 0) return;
        CacheItem.CacheState status = currentMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED
            || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                "com.mivorio.dev872461.app1074912.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
            intent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI",
                fromUri);
            intent.putExtra("com.mivorio.dev872461.app1074912.extra.TIMESTAMP",
                System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev872461.app1074912.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true once a delete of a cached entry has been accepted, before the background delete
     * finishes. If the file is already gone, the entry is reset at once with no DELETED broadcast.
     * An empty path also returns true with no change.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (null == currentMap) return false;
        if (null == fromUri || fromUri.length() <= 0) return false;
        if (!CacheSettings.isStorageAvailable()) return false;
        if (!currentMap.isCached(fromUri)) return false;

        final String filePath = currentMap.getPath(fromUri);
        if (null != filePath && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(
                    new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            // After a successful delete, the entry stays in the map, marked not
                            // downloaded, with the status READY.
                            if (success) {
                                currentMap.setDownloaded(fromUri, false);
                                currentMap.setStatus(fromUri,
                                    CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(
                                    fromUri,
                                    getString(
                                        R.string.unable_to_delete_file,
                                        filePath));
                            }
                        }
                    });
                deleter.execute(filePath);

            } else {
                currentMap.setDownloaded(fromUri, false);
                currentMap.setStatus(fromUri,
                    CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * This and the accessors below read or write only currentMap. Once it is null, after
     * onDestroy, reads return "", false or CacheItem.empty(), and writes do nothing.
     */
    public final String getCacheDirectory() {
        return null != currentMap
            ? currentMap.getCacheDirectory()
            : "";
    }

    public final CacheItem getCacheItem(String key) {
        return null != currentMap
            ? currentMap.getItem(key)
            : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return null != currentMap
            ? currentMap.hasItem(key)
            : false;
    }

    public final boolean isCached(String key) {
        return null != currentMap
            ? currentMap.isCached(key)
            : false;
    }

    /**
     * Sets the entry's downloaded flag, the same one the DOWNLOADED handler sets to true.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (null != currentMap) {
            currentMap.setDownloaded(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (null != currentMap) {
            currentMap.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (null != currentMap) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Size and status are set in one map call.
     */
    public final void setItemSizeAndStatus(
        String key, int size, CacheItem.CacheState status) {
        if (null != currentMap) {
            currentMap.setSizeAndStatus(key, size, status);
        }
    }

    public final String getItemPath(String key) {
        return null != currentMap
            ? currentMap.getPath(key)
            : "";
    }

    public final String getItemFileName(String key) {
        return null != currentMap
            ? currentMap.getFileName(key)
            : "";
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance, so in-process clients can call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the platform to call onRebind, rather than onBind, when clients bind
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no result can change the map during teardown.
     * saveIfChanged runs while currentMap is still set; then the listeners are detached and the
     * map reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (null != currentMap) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Both callbacks only defer to the superclass.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT, so it matches filters
     * that list that category.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the entry is cached and its file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled tracked loads alike; the FILENAME extra tells them
     * apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE. Listeners can tell it apart from
     * broadcastErrorMessage by the missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app1074912.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev872461.app1074912.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored in the "AudioCacheService" preferences as "notfound_" plus the name, so the mark
     * survives restarts. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the mark written by markNotFound. Empty names and names never marked give false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Passed as the first AudioCacheMap constructor argument wherever this service creates a map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
