/*
 * Supplies the shared playlist screen base with this screen's title and track arrays, its playlist
 * manager's class, action prefix, busy check and current playlist, and builds the callbacks used
 * while fetching a track's details. StatusListener passes a loaded item on to showTrackInfo or
 * records a load error. TagsListener and NoInfo fill the activity's detail fields, then replace
 * the wait dialog with the details dialog. Failure only closes the wait dialog and shows a toast.
 * Each callback is a static nested class that holds the activity and item it was built for.
 */
package com.mivorio.dev872461.app1074912;

import android.widget.Toast;

/** The Audio628970 playlist screen: its list, and track info through its own listeners and tasks. */
public class Audio628970 extends TrackInfoListActivity {

    @Override
    int getTitleRes() {
        return R.string.Audio628970_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        // The types array holds AudioItem.TrackType names.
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
        // Asks the manager's static state, passing this activity along.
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
        // Each factory call returns a new listener bound to this activity and the given item, so
        // each request carries its own track.
        return new StatusListener(this, item);
    }

    @Override
    TrackInfoListener tagsListener(AudioItem item) {
        return new TagsListener(this, item);
    }

    @Override
    Runnable noInfo(AudioItem item) {
        return new NoInfo(this, item);
    }

    @Override
    Runnable failure() {
        return new Failure(this);
    }

    /**
     * As a static nested class it reaches the activity only through this field, and keeps that
     * activity instance referenced for as long as the listener is kept.
     */
    static final class StatusListener implements MetadataTask.ItemListener {
        final Audio628970 activity;
        final AudioItem item;

        @Override
        public final void onItemLoaded(LoadedItem status) {
            // Uses the item this listener was built for, not one taken from the status.
            showTrackInfo(activity, this.item, status);
        }

        @Override
        public final void onItemError(String url, int error) {
            // Only statuses -3 and -1 store the URL as the activity's load error; other statuses
            // are ignored.
            if (error == -3 || error == -1)
                activity.loadError = url;
        }

        StatusListener(Audio628970 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    static final class TagsListener implements TrackInfoListener {
        final Audio628970 activity;
        final AudioItem item;

        /**
         * Title and file always come from the item. Artist, album and year become empty strings when
         * no track info is given; the comment is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(DIALOG_WAIT);
            hideProgress(activity);
            // The title comes from the item even when info carries tags.
            activity.detailTitle = item.title;
            if (info != null) {
                activity.detailArtist = info.artist;
                activity.detailAlbum = info.album;
                activity.detailYear = info.year;
            } else {
                activity.detailArtist = "";
                activity.detailAlbum = "";
                activity.detailYear = "";
            }
            activity.detailComment = "";
            // The file shown is the item's source: a URL, a file path or an asset path.
            activity.detailFile = item.source;
            // Refreshes the display from the fields set above, so it has to come after them.
            updateTrackDisplay(activity);
            // detailsReady is set before dialog 2 is shown.
            activity.detailsReady = true;
            updateButtons(activity);
            // Shown last, once every detail field and the ready flag are set.
            activity.showDialog(DIALOG_DETAILS);
        }

        TagsListener(Audio628970 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Gives the same result as TagsListener with a null info: title and file from the item, every
     * other detail field empty.
     */
    static final class NoInfo implements Runnable {
        final Audio628970 activity;
        final AudioItem item;

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_WAIT);
            hideProgress(activity);
            updateButtons(activity);
            activity.detailTitle = item.title;
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailYear = "";
            activity.detailComment = "";
            activity.detailFile = item.source;
            updateTrackDisplay(activity);
            activity.detailsReady = true;
            activity.showDialog(DIALOG_DETAILS);
        }

        NoInfo(Audio628970 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Leaves the detail fields and detailsReady untouched and shows no details dialog.
     */
    static final class Failure implements Runnable {
        final Audio628970 activity;

        @Override
        public final void run() {
            // Closes dialog 3 first.
            activity.removeDialog(DIALOG_WAIT);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Failure(Audio628970 activity) {
            this.activity = activity;
        }
    }
}
