/*
 * The screen registers for its manager's three playlist broadcasts in onCreate, then either shows
 * the manager's playlist at once or sends the manager a LOAD for this screen's file. A not-loaded
 * broadcast leads to expandPlaylist, which sends an EXPAND with the subclass's array ids, and the
 * other broadcasts show the manager's playlist. Choosing the track-info row item stores
 * pendingItem and shows the wait dialog, and onPrepareDialog then starts the fetch. The static
 * helpers take the activity as argument to fill the detail fields and swap the dialogs. The detail
 * fields, pendingItem, loadError and detailsReady are written to and read from the saved-state
 * bundle.
 */
package com.mivorio.dev872461.app1074912;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that lists its playlist, which its playlist manager loads from the saved file while it
 * is fresh and otherwise expands from the screen's four arrays and saves, and that shows a track's
 * info from the row menu: dialog 3 while fetching, then dialog 2 with the details. The subclass
 * names its manager and resources and makes its own track-info parts.
 */
abstract class TrackInfoListActivity extends MivorioActivity
        implements TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackLongClickListener {
    /**
     * Prefix of every extra key on the intents sent to the manager service; each key is this plus
     * a name such as FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.";
    static final int DIALOG_DETAILS = 2;
    static final int DIALOG_WAIT = 3;
    /**
     * Group id of the row menu's track-info item; its item id is the row index, which
     * onContextItemSelected reads back.
     */
    private static final int MENU_TRACK_INFO = 6;

    /** The status URL whose page could not be read (-1) or was not a status page (-3). */
    String loadError;
    /**
     * The six detail strings fill the details dialog through updateTrackDisplay and are saved in
     * this order as the "Details" array; a null or empty one hides its section.
     */
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailFile;
    /**
     * Set by showTrackInfo once the details are filled; the OK button is enabled only while it is
     * true, and OK or cancel resets it.
     */
    boolean detailsReady;

    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * The row whose info is wanted: set on the menu choice, read in onPrepareDialog and cleared by
     * hideProgress.
     */
    private AudioItem pendingItem;
    /**
     * The running fetch; each callback compares its own task with this field, so results of a
     * cancelled or replaced task are dropped.
     */
    private BaseAsyncTask pendingTask;
    private View detailsView;
    private AlertDialog detailsDialog;
    /**
     * Created on the main thread, so posted runnables run there after the current call returns.
     */
    private final Handler handler = new Handler();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because each action carries the manager's prefix; PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED both show the manager's current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    abstract int getTitleRes();

    /** The files, titles, descriptions and track types arrays. */
    abstract int[] getTrackArrays();

    abstract Class<?> getManagerClass();

    abstract String getManagerPrefix();

    /**
     * Checked in onCreate so that no LOAD is sent while the manager is already working.
     */
    abstract boolean isManagerBusy();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist seed);

    /**
     * The subclass's handlers for a stream's status, a file's tags, missing info and failure;
     * fetchTrackInfo hands each outcome to one of them.
     */
    abstract MetadataTask.ItemListener statusListener(AudioItem item);

    abstract TrackInfoListener tagsListener(AudioItem item);

    abstract Runnable noInfo(AudioItem item);

    abstract Runnable failure();

    /**
     * Names the saved file "<SimpleName>_playlist.json" and the playlist "<SimpleName>/playlist",
     * so each subclass keeps its own.
     */
    private String getSimpleName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleRes());
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a playlist, so the list stays empty until showPlaylist; this
        // activity listens for both clicks and row menus.
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio628974));
        // Reads back what onSaveInstanceState wrote; the "Details" array there always has six
        // entries in the order of the fields.
        if (savedInstanceState != null) {
            loadError = savedInstanceState.getString("LoadError");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            detailsReady = savedInstanceState.getBoolean("DetailsReady");
            String[] details = savedInstanceState.getStringArray("Details");
            detailTitle = details[0];
            detailArtist = details[1];
            detailAlbum = details[2];
            detailYear = details[3];
            detailComment = details[4];
            detailFile = details[5];
        }
        // Each action is the manager's prefix plus "broadcast." plus a name; the receiver is
        // registered before any LOAD is sent.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(getManagerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // A non-empty manager playlist is shown at once; a null or empty one starts a LOAD of this
        // screen's file, unless the manager is busy, in which case the receiver waits for its
        // broadcast.
        if (getManagerPlaylist() != null && getManagerPlaylist().size() > 0) {
            showPlaylist(getManagerPlaylist());
        } else if (!isManagerBusy()) {
            startService(new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass())
                    .putExtra(EXTRA + "FILENAME", getSimpleName() + "_playlist.json"));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new ActivityChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleRes());
    }

    /**
     * The manager first gets a seed playlist named after this screen, then an EXPAND with the four
     * ids in getTrackArrays order: files, titles, descriptions, track types. SAVE_AFTER_EXPANDING
     * with the same filename makes a later LOAD find the result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
        seed.name = getSimpleName() + "/playlist";
        seed.ownerClassName = getClass().getName();
        setManagerPlaylist(seed.build());
        int[] arrays = getTrackArrays();
        startService(new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", getSimpleName() + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * The same instance serves the menu handlers and the adapter, which redraws every row.
     */
    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(loaded);
    }

    /** A tap opens the row's menu. */
    @Override
    public void onTrackClick(int position) {
        // Null when the row is not laid out or the position is RecyclerView.NO_POSITION; then no
        // menu opens.
        RecyclerView.ViewHolder row = recyclerView.findViewHolderForAdapterPosition(position);
        if (row != null) {
            row.itemView.showContextMenu();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The index can be NO_POSITION (-1), which isValidIndex turns away, leaving the menu
        // empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is checked again because the playlist can change between building the menu and
        // choosing from it.
        if (item.getGroupId() == MENU_TRACK_INFO && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingItem = playlist.getItem(item.getItemId());
            // The fetch starts in onPrepareDialog for the wait dialog, not here.
            showDialog(DIALOG_WAIT);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_WAIT) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.getting_track_info));
            wait.setIndeterminate(true);
            // Cancelling the wait cancels the task and clears pendingTask, so a late result fails
            // its callback's check.
            wait.setOnCancelListener(dialog -> {
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                }
                hideProgress(this);
            });
            return wait;
        }
        if (id == DIALOG_DETAILS) {
            // detailsView and detailsDialog are kept for the static helpers, which do nothing
            // while they are null.
            detailsView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            detailsDialog = new AlertDialog.Builder(this)
                    .setView(detailsView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> detailsReady = false)
                    .setOnCancelListener(dialog -> detailsReady = false)
                    .create();
            return detailsDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Preparing the details refreshes views and button from the fields; preparing the wait
        // starts a fetch for pendingItem, which after recreation comes from the bundle.
        if (id == DIALOG_DETAILS) {
            updateTrackDisplay(this);
            updateButtons(this);
        } else if (id == DIALOG_WAIT && pendingItem != null) {
            fetchTrackInfo(pendingItem);
        }
    }

    /**
     * A live stream's status page, unless it failed before; the tags of an asset or a file. The
     * results go to the subclass's track-info parts.
     */
    private void fetchTrackInfo(final AudioItem item) {
        if (item.trackType.isLiveStream()) {
            // When loadError already holds this stream's source, noInfo is posted and no task
            // starts.
            if (item.source.equals(loadError)) {
                handler.post(noInfo(item));
                return;
            }
            final MetadataTask.ItemListener listener = statusListener(item);
            // The check returns early when the wait was cancelled (pendingTask null) or another
            // fetch has replaced this task.
            pendingTask = new MetadataTask((task, result) -> {
                if (pendingTask != task) return;
                if (result instanceof LoadedItem) {
                    listener.onItemLoaded((LoadedItem) result);
                } else {
                    // On error the listener gets the source and the task's error, then the wait
                    // ends and failure is posted.
                    listener.onItemError(item.source, ((MetadataTask) task).getError());
                    hideProgress(this);
                    handler.post(failure());
                }
            });
            pendingTask.execute(item.source);
            return;
        }
        // For assets and files a TrackInfo result goes to tagsListener; any other result, such as
        // null when the tags can't be read, goes to noInfo.
        BaseAsyncTask.Callback callback = (task, result) -> {
            if (pendingTask != task) return;
            if (result instanceof TrackInfo) {
                tagsListener(item).onTrackInfo((TrackInfo) result);
            } else {
                handler.post(noInfo(item));
            }
        };
        try {
            if (item.isAsset()) {
                pendingTask = new AssetInfoTask(callback);
                // The asset path is the playlist's asset folder, a slash and the source: folder
                // "audio" with source "a.mp3" opens "audio/a.mp3"; openFd throws IOException when
                // it cannot open it.
                pendingTask.execute(getAssets().openFd(playlist.assetFolder + "/" + item.source));
            } else {
                pendingTask = new LocalInfoTask(callback);
                pendingTask.execute(item.source);
            }
        } catch (IOException e) {
            // Posted: this runs in onPrepareDialog, before the wait dialog is shown.
            handler.post(() -> hideProgress(this));
            handler.post(failure());
        }
    }

    /** Shows a stream's status: the song title under the track's, the figures in the comment. */
    static void showTrackInfo(TrackInfoListActivity activity, AudioItem item, LoadedItem status) {
        String newline = System.getProperty("line.separator");
        activity.removeDialog(DIALOG_WAIT);
        hideProgress(activity);
        // With item title "Radio" and song title "Song" the title is "Radio", a blank line, then
        // "Song"; an empty song title leaves just "Radio".
        activity.detailTitle = status.getSongTitle().length() > 0 ? item.title + newline + newline + status.getSongTitle() : item.title;
        // Artist, album and year are set empty so updateTrackDisplay hides those three sections.
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailYear = "";
        // Five lines: online when streamStatus is nonzero, otherwise offline; current and unique
        // listeners; peak; maximum; bitrate.
        activity.detailComment = activity.getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + activity.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline
                + activity.getString(R.string.metadata_peak_listeners, status.peakListeners) + newline
                + activity.getString(R.string.metadata_max_listeners, status.maxListeners) + newline
                + activity.getString(R.string.metadata_bitrate, status.bitrate);
        activity.detailFile = item.source;
        // The views are filled before detailsReady is set, then updateButtons enables OK;
        // showDialog refreshes both again through onPrepareDialog.
        updateTrackDisplay(activity);
        activity.detailsReady = true;
        updateButtons(activity);
        activity.showDialog(DIALOG_DETAILS);
    }

    /** Fills the details dialog's views; an empty section is hidden with its heading and line. */
    static void updateTrackDisplay(TrackInfoListActivity activity) {
        View view = activity.detailsView;
        // Null until the details dialog has been created once.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(activity.detailTitle);
        // values and sections pair by index: the comment goes to the shoutcast section and the
        // file to the description section.
        String[] values = { activity.detailArtist, activity.detailAlbum, activity.detailYear, activity.detailComment, activity.detailFile };
        int[][] sections = {
                { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };
        for (int i = 0; i < values.length; i++) {
            // detailYear "" hides the year heading, line and text together; any non-empty string
            // shows all three.
            boolean shown = values[i] != null && values[i].length() > 0;
            for (int id : sections[i]) {
                view.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            ((TextView) view.findViewById(sections[i][2])).setText(values[i]);
        }
    }

    /** Ends the wait: the fetch is over and the wait dialog goes. */
    static void hideProgress(TrackInfoListActivity activity) {
        // Clearing pendingTask makes the old task's callback return early; clearing pendingItem
        // stops onPrepareDialog from starting another fetch.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.removeDialog(DIALOG_WAIT);
    }

    /** The details dialog's button closes it once the details are ready. */
    static void updateButtons(TrackInfoListActivity activity) {
        // getButton can return null before the dialog is shown; the button then stays as it is.
        Button ok = activity.detailsDialog != null ? activity.detailsDialog.getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (ok != null) {
            ok.setEnabled(activity.detailsReady);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate.
        outState.putString("LoadError", loadError);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("DetailsReady", detailsReady);
        outState.putStringArray("Details", new String[] { detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailFile });
    }

    @Override
    public void onDestroy() {
        // After unregistering, later manager broadcasts no longer reach this screen; the fetch is
        // cancelled and cleared so its callback fails the pendingTask check.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onDestroy();
    }
}
