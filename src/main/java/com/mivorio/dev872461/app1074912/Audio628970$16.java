package com.mivorio.dev872461.app1074912;

final class Audio628970$16 implements MetadataTask.ItemListener {
    final Audio628970 activity;
    final AudioItem item;

    @Override
    public final void onItemLoaded(LoadedItem loadeditem) {
    	Audio628970.access$2900(activity, this.item, loadeditem);
    }

    @Override
    public final void onItemError(String s, int i) {
        // Only statuses -3 and -1 store the message as the activity's load error; other statuses
        // are ignored.
        if (i == -3 || i == -1)
        	activity.loadError = s;
    }

    Audio628970$16(Audio628970 audio, AudioItem audioitem) {
    	activity = audio;
    	this.item = audioitem;
    }
}
