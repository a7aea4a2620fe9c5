package com.mivorio.dev872461.app1074912;

/**
 * Used by {@link Audio628977} to provide parameters for a callback method on the UI 
 *
 */
final class TrackItemListener implements MetadataTask.ItemListener
{
	/**
	 * The item is fixed when the listener is created, so each result is reported against the item
	 * that was requested.
	 */
	final Audio628977 owner;
	final AudioItem item;
	
	TrackItemListener(Audio628977 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void onItemLoaded(LoadedItem loadedItem) {
		owner.onTrackInfoFetched(item, loadedItem);
	}

	public final void onItemError(String url, int errorId) {
		// Only these error codes keep the failing source
		if ( (errorId == -3) ||
				(errorId == -1) ) {
			owner.lastBadStatusUrl = url;
		}
	}

}
