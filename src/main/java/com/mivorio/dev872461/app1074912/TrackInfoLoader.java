package com.mivorio.dev872461.app1074912;

/**
 * This fills the activity's track fields and shows the track info dialog. A null info blanks
 * artist, album and year, but the title and description still show.
 */
final class TrackInfoLoader implements TrackInfoListener {
    final Audio628974 audio;
    final AudioItem item;
    
    TrackInfoLoader(Audio628974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio628974.DIALOG_WAIT);
        audio.hideProgress();
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackDisplay();
        audio.showingTrackInfo = true;
        audio.updateButtons();
        audio.showDialog(Audio628974.DIALOG_TRACK_INFO);
    }
}
