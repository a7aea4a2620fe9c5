package com.mivorio.dev872461.app1074912;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	private final Audio628977 owner;

	ShowTrackInfoErrorTask(Audio628977 owner) {
		this.owner = owner;
	}
	
	/**
	 * Only closes the GET_METADATA dialog and shows a toast; dialog 2 is not opened.
	 */
	public final void run() {
		owner.removeDialog(Audio628977.GET_METADATA);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
