package com.mivorio.dev413647.app930293;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kind of a track, as named in the track types arrays. */
    public enum TrackType {
        /** A file in the app's assets, at the playlist's folder. */
        ASSET,
        /** A remote audio file, which can be downloaded and cached. */
        REMOTE,
        /** A live Shoutcast stream. */
        STREAM,
        /** A remote M3U list, which the playlist expander replaces by its entries. */
        M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a name of a track types array in any case; an unknown or missing name is REMOTE. */
        public static TrackType fromString(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                        return type;
                    }
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    /** The URL, or for an asset the file name within the playlist's folder. */
    public String path;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String path, String title, String description, TrackType type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one item that stands for "no item"; no real item is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the path is a web address that can be shared. */
    public boolean isWebLink() {
        return type != TrackType.ASSET;
    }

    /** The same track: same path, type and title. False for null and for an item without a path. */
    public boolean isSameAs(AudioItem other) {
        return other != null && path != null && path.equals(other.path) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
