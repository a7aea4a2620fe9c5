package com.mivorio.dev872461.app1074912;

final class Audio628967$17 implements TrackInfoListener {
    final Audio628967 activity;
    final AudioItem item;

    /**
     * Title and file always come from the item. Artist, album and year become empty strings when
     * no track info is given; the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	activity.removeDialog(3);
        Audio628967.access$4500(activity);
        activity.detailTitle = item.title;
        if (trackinfo != null) {
          activity.detailArtist = trackinfo.artist;
          activity.detailAlbum = trackinfo.album;
          activity.detailYear = trackinfo.year;
        } else {
          activity.detailArtist = "";
          activity.detailAlbum = "";
          activity.detailYear = "";
        }
        activity.detailComment = "";
        activity.detailFile = item.source;
        Audio628967.access$4300(activity);
        // detailsReady is set before dialog 2 is shown.
        activity.detailsReady = true;
        Audio628967.access$4700(activity);
        activity.showDialog(2);
    }

    Audio628967$17(Audio628967 audio, AudioItem audioitem) {
    	activity = audio;
    	this.item = audioitem;
    }
}
