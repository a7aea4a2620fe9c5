package com.mivorio.dev872461.app1074912;

import android.widget.Toast;

/**
 * This removes the wait dialog and shows a long toast. The track fields stay unchanged.
 */
final class TrackInfoError implements Runnable {
    final Audio628974 audio;
    
    TrackInfoError(Audio628974 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio628974.DIALOG_WAIT);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
