package com.mivorio.dev872461.app1074912;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a local file, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The names are the values of a screen's track types array. */
    public enum TrackType {
        ASSET, FILE, WEB, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /**
     * The URL, the file path, or the asset path inside the playlist's asset folder. It is also the
     * track's key in the download cache.
     */
    public String source;
    public String title;
    public String description;
    public TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String source, String title, String description, TrackType trackType) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that never matches a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    /** The same track, possibly another instance of it: the same source and title. */
    public boolean isSameItem(AudioItem other) {
        return other != null && source != null && source.equals(other.source)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True when the source is an http(s) URL, which can be shared. */
    public boolean hasWebSource() {
        return isWebUrl(source);
    }

    /** Only tracks from the web are downloaded to the cache. */
    public boolean isCacheable() {
        return hasWebSource();
    }

    static boolean isWebUrl(String location) {
        if (location == null) {
            return false;
        }
        String lower = location.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
