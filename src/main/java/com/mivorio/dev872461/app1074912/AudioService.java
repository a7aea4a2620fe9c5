package com.mivorio.dev872461.app1074912;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The audio player service. This part takes the playlists that the playlist managers load or
 * expand; the player itself comes with the audio screens.
 */
public class AudioService extends Service {

    /** The running service, if any, for the managers' static calls. */
    private static volatile AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Called on a playlist manager's worker thread with the playlist it loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a playlist manager's worker thread with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, gives the running player the reloaded playlist when it plays the same
     * one, keeping its current track. A playlist without tracks (the seed of an expansion) would
     * leave it nothing to play and is not handed over.
     */
    private static void handOver(final Playlist reloaded) {
        if (reloaded == null || reloaded.size() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && reloaded.isSameAs(service.playlist)) {
                    int index = reloaded.indexOf(service.playlist.getCurrentItem());
                    if (index != -1) {
                        reloaded.setCurrentIndex(index);
                    }
                    service.setPlaylist(reloaded);
                }
            }
        });
    }
}
