/*
 * Shows the track info dialog for an item without fetched details: it clears the wait dialog and
 * progress, fills the activity's track fields from the item's title and description, blanks the
 * rest, then opens the dialog.
 */
package com.mivorio.dev872461.app1074912;

final class TrackInfoFallback implements Runnable {

    final Audio628974 audio;
    final AudioItem item;
    
    TrackInfoFallback(Audio628974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio628974.DIALOG_WAIT);
        audio.hideProgress();
        audio.updateButtons();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio628974.DIALOG_TRACK_INFO);
    }
}
