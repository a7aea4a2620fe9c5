/*
 * Keeps cache entries by URL in a LinkedHashMap in insertion order, so trimming starts from the
 * entry added first, and rewriting an existing key keeps its place. Every setter creates the entry
 * on demand and then trims. Only setSizeAndStatus notifies statusListener, so readFrom and
 * mergeFrom change states silently. writeTo and readFrom share one binary layout, which readIndex
 * and the saver and updater services use for the index files.
 */
package com.mivorio.dev872461.app1074912;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: entries by source URL. Past maxEntries the oldest entry is dropped and its file
 * deleted, which deleteListener reports. statusListener hears every status change. All methods are
 * synchronized, so a map can be shared between the services' threads; listeners are called outside
 * the lock.
 */
public class AudioCacheMap {

    /**
     * With maxEntries 0, each trim empties the map, so anything put into EMPTY is dropped at once,
     * and an existing file behind it is deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Both listeners are volatile so that one set on one thread is seen on another; each use reads
     * the field once into a local before the null check.
     */
    volatile DeleteListener deleteListener;
    volatile PlaylistLoader.Listener statusListener;

    private final int maxEntries;
    /**
     * Insertion order only: a put on an existing key keeps its position, so the oldest entry is
     * the first one inserted, not the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev872461.app1074912/cache/audio").getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // Returns a copy, so callers cannot change the stored entry; an unknown key gives
        // CacheItem.empty().
        return null != item ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return null != item && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = entries.get(key);
        return null != item ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = entries.get(key);
        // Gives "" both for an unknown key and for an entry without a file name, which getPath
        // relies on.
        return null != item ? item.path : "";
    }

    /** The absolute path of the entry's file, or "" when it has no file name. */
    public String getPath(String key) {
        String fileName = getFileName(key);
        // Not synchronized itself: getFileName takes the lock, and the directory path does not
        // depend on the map.
        return fileName.isEmpty() ? "" : new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // Size -1 keeps the stored size, because setSizeAndStatus only writes sizes of 0 or more.
        setSizeAndStatus(key, -1, status);
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            entry(key).size = size;
        }
        // Trim runs after the lock is released; a newly created entry sits at the end, so it is
        // dropped only when maxEntries is 0 or less.
        trim();
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            if (size >= 0) {
                item.size = size;
            }
            // Worked out under the lock, so setting the same state twice notifies only once.
            changed = item.state != status;
            item.state = status;
        }
        trim();
        PlaylistLoader.Listener listener = statusListener;
        if (changed && null != listener) {
            // Called outside the lock and after trim, so the key may already have been trimmed
            // away when the listener runs.
            listener.onStatusChange(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).cached = downloaded;
        }
        trim();
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            // Null becomes "" so that path is never null, as trim, isFileNameUsed and writeTo
            // expect.
            entry(key).path = null != fileName ? fileName : "";
        }
        trim();
    }

    /**
     * A file name made from the URL's last path segment that no other entry uses and no file in
     * the cache directory has; the key's own file name stays available to it.
     */
    public synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // For example, a last segment "track one.mp3" becomes "track_one.mp3"; a URL with no path
        // gives null and so "".
        name = null != name ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.isEmpty() || name.startsWith(".")) {
            // "" becomes "audio" and ".mp3" becomes "audio.mp3".
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // Splits at the last dot: "a.b.mp3" gives base "a.b" and extension ".mp3"; a name without
        // a dot has no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String own = getFileName(key);
        File directory = new File(getCacheDirectory());
        // Unbounded search: if "song.mp3" is taken, it tries "song-1.mp3", then "song-2.mp3", and
        // so on until a name is free.
        for (int i = 1; ; i++) {
            // The key's own current name counts as free even though isFileNameUsed would find it
            // in this entry; any other name is blocked by another entry or by an existing file.
            if (name.equals(own) || !(isFileNameUsed(name) || new File(directory, name).exists())) {
                return name;
            }
            name = base + "-" + i + extension;
        }
    }

    /**
     * Copies the other map's entries into this one. An entry that is downloaded here is kept when
     * the other map's entry for that key is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copied under the other map's lock before this one is taken, so the two locks are never
        // held together, and later edits to other do not reach the stored copies.
        List<Map.Entry<String, CacheItem>> incoming = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming) {
                CacheItem mine = entries.get(e.getKey());
                // For example, when mine is cached and the incoming entry is not, mine is kept;
                // any other case, including a new key, takes the incoming copy with its path,
                // state and size.
                if (null == mine || !mine.cached || e.getValue().cached) {
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
        trim();
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the entry count, then for each entry its key, path, state name, size and cached
        // flag; readFrom reads the same order.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeBoolean(item.cached);
        }
        // Flushed but not closed, because the caller owns the stream.
        out.flush();
    }

    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        synchronized (this) {
            // Read entries are merged into existing ones in place rather than replacing the map,
            // and a count of 0 or less reads nothing. If the stream ends early, the EOFException
            // leaves the entries read so far in the map, untrimmed.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = entry(in.readUTF());
                item.path = in.readUTF();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown state name surfaces as an IOException, which AudioCacheLoader
                    // reports as ERROR.
                    throw new IOException(e);
                }
                item.size = in.readInt();
                item.cached = in.readBoolean();
            }
        }
        // Trims once after the whole read, so the map can exceed maxEntries until this point; the
        // oldest entries are then dropped and their files deleted.
        trim();
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>();
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
        }
        return list;
    }

    /**
     * A linear scan without its own lock, so callers must hold the lock, as createFileName does.
     */
    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : entries.values()) {
            if (fileName.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers must hold the lock; a new key gets a fresh CacheItem appended at the end of the
     * order.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (null == item) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /** Drops the oldest entries past maxEntries, deleting their files. */
    private void trim() {
        // Removed entries are collected under the lock and their files deleted outside it, so file
        // work does not block the map's other callers.
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = entries.entrySet().iterator();
            while (entries.size() > maxEntries && it.hasNext()) {
                dropped.add(it.next());
                it.remove();
            }
        }
        for (Map.Entry<String, CacheItem> e : dropped) {
            // Entries without a file name are just dropped.
            if (e.getValue().path.isEmpty()) {
                continue;
            }
            File file = new File(getCacheDirectory(), e.getValue().path);
            // A missing file is neither deleted nor reported; a failed delete is reported with
            // success false.
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (null != listener) {
                    listener.onDelete(e.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }
}
