package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.Arrays;

/**
 * An audio screen on the AppHost as a person meets it: its folder's bundled .wav tracks play in
 * ShadowMediaPlayer for two minutes each, and the CacheTestSupport server on 127.0.0.1 stands for
 * the web.
 */
final class ScreenTestSupport<T extends Activity> {
    final CacheTestSupport host;
    private final Class<T> type;
    private ActivityController<T> controller;

    /** The screen, its assets folder and the local broadcasts to record in host.received. */
    ScreenTestSupport(Class<T> type, String folder, String... recorded) throws IOException {
        host = new CacheTestSupport(recorded);
        this.type = type;
        // Assets are told apart by their offset in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : host.app.getAssets().list(folder)) {
            if (name.endsWith(".wav")) {
                ShadowMediaPlayer.addMediaInfo(asset(folder + "/" + name), new ShadowMediaPlayer.MediaInfo(120000, 0));
            }
        }
    }

    /** The data source the player and the tag reader see for an asset. */
    DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(path)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** The playlist an earlier run saved, as triples of track type, source and title. */
    void saved(String file, String id, String... tracks) throws IOException {
        int n = tracks.length / 3;
        String[] types = new String[n];
        String[] sources = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = tracks[3 * i];
            sources[i] = tracks[3 * i + 1];
            titles[i] = tracks[3 * i + 2];
        }
        Playlist playlist = new Playlist.PlaylistExpander(id, null).expand(sources, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, file);
    }

    /** Starts the screen and waits until its list holds this many rows. */
    T start(int rows) {
        return start(rows, null);
    }

    /** Starts the screen with this intent, as a notification or another app launches it. */
    T start(int rows, Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        return rows(rows);
    }

    /** Turns the screen as a rotation does. */
    T rotate(int rows) {
        controller.recreate();
        return rows(rows);
    }

    /** Leaves the screen for good. */
    void leave() {
        controller.pause().stop().destroy();
        host.pump();
    }

    T rows(int rows) {
        host.await(() -> null != list().getAdapter() && list().getAdapter().getItemCount() == rows
            && 0 < list().getChildCount() && !list().isLayoutRequested());
        return controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    View row(int index) {
        list().scrollToPosition(index);
        host.pump();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** The row's context menu, as a long press opens it. */
    Menu menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(index).createContextMenu(menu);
        return menu;
    }

    /** Chooses the item with this title from the row's context menu, which must offer it. */
    void choose(int index, int title) {
        MenuItem item = find(menu(index), title);
        assertNotNull(controller.get().getString(title), item);
        controller.get().onContextItemSelected(item);
        host.pump();
    }

    MenuItem find(Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (controller.get().getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Starts the screen, taps the row and waits until its track plays. */
    T play(int rows, int row) {
        T screen = start(rows);
        row(row).performClick();
        host.await(host.service(AudioService.class)::isPlaying);
        return screen;
    }

    /** Opens the row's track info and waits for its dialog. */
    Dialog info(int row) {
        choose(row, R.string.audio_context_menu_track_info);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a TextView in a view, dialog or activity, or null while it is hidden. */
    static String text(Object root, int id) {
        View view = root instanceof View ? ((View) root).findViewById(id)
            : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The title of the default sound of this type, or null. */
    String sound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = null == uri ? null : host.app.getContentResolver().query(uri, null, null, null, null)) {
            return null != row && row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)) : null;
        }
    }

    /** The user allows what the screen asked for last, and the system answers it. */
    void allow() {
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
            Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        host.pump();
    }

    void close() {
        if (null != controller && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.close();
        DataSource.reset();
    }

    /**
     * The framework's own managed dialogs (removeDialog dismisses, a rotation keeps them) in place
     * of Robolectric's stand-in for showDialog, which does neither. Set for every test in
     * robolectric.properties: a shadow given to one test class only is not applied to activities
     * once another test class has made them.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
