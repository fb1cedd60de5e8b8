/*
 * Holds one playlist track: its uri, title, description, metadata strings and TrackType. It
 * decides from the type and the uri's scheme whether the track is an asset, can be cached, or is
 * worth sharing. TrackType.fromString turns a screen's type word into a type and falls back on the
 * uri when the word is plain. Items travel in a Parcel, and writeToParcel writes the fields in a
 * fixed order that CREATOR reads back in the same order.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses an entry of a screen's track_types array; {@code file} decides for a plain or empty type. */
        public static TrackType fromString(String type, String file) {
            // Null becomes empty. Trimming and lowercasing under Locale.US make " Radio " match
            // "radio" whatever the device locale is.
            String t = type == null ? "" : type.trim().toLowerCase(java.util.Locale.US);
            switch (t) {
                case "asset":
                    return ASSET;
                case "stream": case "live": case "shoutcast": case "icecast": case "radio":
                    return LIVE_STREAM;
                case "feed": case "podcast": case "rss": case "playlist": case "m3u": case "pls":
                    return FEED;
                default:
                    return isWebUri(file) ? FILE : ASSET;
            }
        }
    }

    /**
     * Shared sentinel returned by empty(). AudioService tests for it with ==, so an equal new item
     * does not count as empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        // Null strings become "" so the equality and scheme checks need no null test. The type may
        // be null, which CREATOR relies on before it sets the type.
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // With a null on either side, the result is true only when both are null.
            return a == b;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Two items are the same track when uri and title match; description, metadata and type
        // are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the offline cache. */
    public boolean isCacheable() {
        // Only FILE items with an http or https uri qualify, so assets, live streams and feeds are
        // never cached.
        return type == TrackType.FILE && isWebUri(uri);
    }

    /** The uri is worth adding to a share text. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET && isWebUri(uri);
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in createFromParcel. The type goes by name, so
        // reordering enum constants keeps old parcels readable, but renaming a constant does not.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings pass through the constructor, which maps nulls to "". The
            // other fields are set afterwards, in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
