package com.mivorio.dev872461.app1074912;

final class Audio628970$18 implements Runnable {
    final Audio628970 activity;
    final AudioItem item;

    @Override
    public final void run() {
    	activity.removeDialog(3);
        Audio628970.access$4500(activity);
        Audio628970.access$4700(activity);
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailYear = "";
        activity.detailComment = "";
        activity.detailFile = item.source;
        Audio628970.access$4300(activity);
        activity.detailsReady = true;
        activity.showDialog(2);
    }

    Audio628970$18(Audio628970 audio, AudioItem audioitem) {
    	activity = audio;
    	this.item = audioitem;
    }
}
