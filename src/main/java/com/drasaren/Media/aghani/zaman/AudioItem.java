package com.drasaren.Media.aghani.zaman;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because it travels in intents (ringtone service,
 * downloads) and in the screens' saved state. For an ASSET track the uri is the file's path
 * inside the playlist's asset folder; for the other types it is a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * A track's type, written in lower case in the album's R.array.<Id>_track_types (see
     * Playlist for the values).
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromString(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    // Filled from the track's tags by the metadata step; null until then.
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** Stands for "no track", for example when the service plays another playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Null-safe form of isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || (a != null && a.isSameAs(b));
    }

    /** Two items are the same track when they play the same address. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Played from the network, so its URL means something to someone else (sharing). */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** A remote file, which can be downloaded into the cache; a live stream cannot. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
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
