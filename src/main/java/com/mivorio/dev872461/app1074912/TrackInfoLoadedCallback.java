package com.mivorio.dev872461.app1074912;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
	private final Audio628977 owner;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio628977 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * The GET_METADATA dialog is removed before dialog 2 is shown. A null trackInfo blanks artist, album and year
	 * so values from an earlier track are not shown.
	 */
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio628977.GET_METADATA);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoToViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoPanel();
		owner.showDialog(2);
	}

}
