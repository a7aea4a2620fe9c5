/*
 * Runnable that closes the owner's GET_METADATA dialog, then fills its track-info fields from the
 * AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev872461.app1074912;

final class ShowTrackInfoTask implements Runnable
{
	private final Audio628977 owner;
	private final AudioItem item;
	
	ShowTrackInfoTask(Audio628977 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() {
		owner.removeDialog(Audio628977.GET_METADATA);
		owner.hideTrackInfoLoading();
		owner.refreshTrackInfoPanel();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so that values left from an earlier track
		// are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoToViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
