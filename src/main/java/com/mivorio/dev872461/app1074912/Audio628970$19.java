package com.mivorio.dev872461.app1074912;

import android.widget.Toast;

final class Audio628970$19 implements Runnable {
    final Audio628970 activity;

    @Override
    public final void run() {
    	activity.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio628970$19(Audio628970 audio) {
    	activity = audio;
    }
}
