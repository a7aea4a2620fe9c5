package com.mivorio.dev872461.app1074912;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's list of tracks with its id, title, modes and metadata. A PlaylistExpander builds it
 * from the screen's four parallel string arrays (files, titles, descriptions, track types), and a
 * PlaylistLoader saves it as JSON in the app's files dir.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * The track type of a playlist file entry. Its file is a PLS file when it starts with
     * "[playlist]", otherwise an M3U file, and is read from an asset, a file or http(s).
     */
    static final String TYPE_PLAYLIST = "playlist";

    public enum SourceMode { AUTOMATIC }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String artist;
    public String link;
    public String album;
    public String genre;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's player state when the playlist was last handed to it. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The asset subfolder that asset track sources are relative to, or "". */
    public String assetFolder = "";

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The order of play in SHUFFLE mode, as item indexes; drawn by shuffle(). */
    private List<Integer> shuffleOrder;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Playlists are handed between the screens and the player on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread");
        }
    }

    /** True when the arrays hold a playlist file entry, which is expanded in the background. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist, possibly another instance of it: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean matches(Playlist other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameItem(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getSource(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    /** The current index, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfSource(String source) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).source != null && items.get(i).source.equals(source)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new random order of play; the items keep their own order. */
    public void shuffle() {
        shuffleOrder = indexes();
        Collections.shuffle(shuffleOrder);
    }

    /** The item indexes in the items' own order. */
    private List<Integer> indexes() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The item indexes in the order of play: shuffled in SHUFFLE mode, else the items' own. */
    private List<Integer> playOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return indexes();
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** Steps back one track; from the first track to the last only when repeating all tracks. */
    public void moveToPrevious() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (!items.isEmpty()) {
            currentIndex = order.get(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
    }

    /**
     * Steps on one track in the order of play; from the last track to the first only when
     * repeating all tracks. Returns false when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from a screen's four parallel arrays, replacing each playlist file entry by
     * the tracks it lists. Built from a Context by a screen, or from (id, title) by a playlist
     * manager that expands a screen's playlist on its worker thread.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * A manager's expander has no Context of its own; it reads asset playlists through the one
         * the screen's expander was built with.
         */
        private static Context appContext;

        /** The playlist id; its part before the last '/' is the asset folder. */
        public String name;
        public SourceMode sourceMode = SourceMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen that owns the playlist. */
        public String ownerClassName;
        public String description;
        public String imageUrl;
        public String artist;
        public String link;
        public String album;
        public String genre;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each entry; a playlist file entry adds the tracks it lists instead. An
         * unreadable entry or an unknown type fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String type = at(types, i);
                    if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                        addListedTracks(files[i], at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US))));
                    }
                }
                moveTo(State.RUNNING, State.DONE);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot expand playlist " + name, e);
                moveTo(State.RUNNING, State.FAILED);
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(name, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.assetFolder = assetFolder();
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops a pending or running expansion; a finished one is left as it is. */
        public void cancel() {
            if (!moveTo(State.PENDING, State.CANCELLED)) {
                moveTo(State.RUNNING, State.CANCELLED);
            }
        }

        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private String assetFolder() {
            int slash = name != null ? name.lastIndexOf('/') : -1;
            return slash > 0 ? name.substring(0, slash) : "";
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        private void addListedTracks(String location, String description) throws IOException {
            String text = read(location);
            String[] lines = text.split("\r?\n");
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                Map<String, String> keys = new HashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        keys.put(line.substring(0, eq).trim().toLowerCase(Locale.US), line.substring(eq + 1).trim());
                    }
                }
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    addListedTrack(keys.get("file" + n), keys.get("title" + n), keys.get("length" + n), description);
                }
                return;
            }
            String title = null;
            String length = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addListedTrack(line, title, length, description);
                    title = null;
                    length = null;
                }
            }
        }

        /**
         * A listed web track is a live stream unless the list gives it a length of 0 or more;
         * without a title it is named after the last part of its source.
         */
        private void addListedTrack(String source, String title, String length, String description) {
            AudioItem.TrackType type;
            if (AudioItem.isWebUrl(source)) {
                type = length == null || length.startsWith("-") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.WEB;
            } else if (source.startsWith("/") || source.startsWith("file:")) {
                type = AudioItem.TrackType.FILE;
            } else {
                type = AudioItem.TrackType.ASSET;
            }
            if (title == null || title.length() == 0) {
                title = source.substring(source.lastIndexOf('/') + 1);
            }
            items.add(new AudioItem(source, title, description, type));
        }

        private String read(String location) throws IOException {
            if (AudioItem.isWebUrl(location)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    return readFully(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }
            if (location.startsWith("file:")) {
                return readFully(new FileInputStream(new File(URI.create(location))));
            }
            if (location.startsWith("/")) {
                return readFully(new FileInputStream(location));
            }
            if (appContext == null) {
                throw new IOException("No context to open asset " + location);
            }
            String folder = assetFolder();
            return readFully(appContext.getAssets().open(folder.length() > 0 ? folder + "/" + location : location));
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, together with its save time.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** The save time of the loaded or saved file, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException for a missing file and IOException for one
         * that is not a saved playlist. A cancelled load returns with the state left CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!moveTo(LoadState.PENDING, LoadState.LOADING)) {
                return;
            }
            try {
                String text = readFully(new FileInputStream(new File(context.getFilesDir(), fileName)));
                JSONObject json = new JSONObject(text);
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                if (moveTo(LoadState.LOADING, LoadState.DONE)) {
                    timestamp = savedAt;
                    playlist = loaded;
                }
            } catch (JSONException | RuntimeException e) {
                moveTo(LoadState.LOADING, LoadState.FAILED);
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                moveTo(LoadState.LOADING, LoadState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            long now = System.currentTimeMillis();
            OutputStream out = null;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                out.write(json.toString().getBytes("UTF-8"));
                timestamp = now;
                moveTo(LoadState.SAVING, LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.SAVING, LoadState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                moveTo(LoadState.SAVING, LoadState.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private synchronized boolean moveTo(LoadState from, LoadState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("source", item.source).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("artist", playlist.artist).put("link", playlist.link)
                    .put("album", playlist.album).put("genre", playlist.genre)
                    .put("playlistMode", playlist.playlistMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("assetFolder", playlist.assetFolder)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
            playlist.description = string(json, "description");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.artist = string(json, "artist");
            playlist.link = string(json, "link");
            playlist.album = string(json, "album");
            playlist.genre = string(json, "genre");
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.assetFolder = json.optString("assetFolder");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "source"), string(o, "title"),
                        string(o, "description"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
