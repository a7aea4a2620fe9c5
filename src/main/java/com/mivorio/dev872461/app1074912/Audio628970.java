package com.mivorio.dev872461.app1074912;

/** The Audio628970 playlist screen: its list, and track info through its own parts $16 to $19. */
public class Audio628970 extends TrackInfoListActivity {

    @Override
    int getTitleRes() {
        return R.string.Audio628970_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[] { R.array.Audio628970_track_files, R.array.Audio628970_track_titles,
                R.array.Audio628970_track_descriptions, R.array.Audio628970_track_types };
    }

    @Override
    Class<?> getManagerClass() {
        return Audio628970_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio628970_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isManagerBusy() {
        return Audio628970_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio628970_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist seed) {
        Audio628970_PlaylistManager.setCurrentPlaylist(seed);
    }

    @Override
    MetadataTask.ItemListener statusListener(AudioItem item) {
        return new Audio628970$16(this, item);
    }

    @Override
    TrackInfoListener tagsListener(AudioItem item) {
        return new Audio628970$17(this, item);
    }

    @Override
    Runnable noInfo(AudioItem item) {
        return new Audio628970$18(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio628970$19(this);
    }
}
