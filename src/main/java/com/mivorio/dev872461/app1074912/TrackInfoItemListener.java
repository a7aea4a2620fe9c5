package com.mivorio.dev872461.app1074912;

/**
 * This forwards fetched details for one track to the activity. Errors show nothing and only record
 * url.
 */
final class TrackInfoItemListener implements MetadataTask.ItemListener {
    final AudioItem item;
    final Audio628974 audio;
    
    TrackInfoItemListener(Audio628974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onItemLoaded(LoadedItem details) {
        audio.showTrackInfo(item, details);
    }

	@Override
	public final void onItemError(String url, int error) {
		// keep the url for error codes -3 and -1
		if (error == -3 || error == -1) {
			audio.lastBadStatusUrl = url;
		}
	}

}
