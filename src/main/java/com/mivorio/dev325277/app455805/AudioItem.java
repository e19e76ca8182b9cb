/*
 * One playlist entry that compares, hashes and parcels by all seven fields: title, uri, artist,
 * album, year, description and type. Two entries with the same source but different tags are
 * therefore different items.
 */
package com.mivorio.dev325277.app455805;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a file on a server or a file in the app's assets. The
 * artist, album and year fields are filled only when track information has been read.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    /**
     * Artist, album and year start as "" rather than null, so a freshly built item differs from a
     * tagged one only by content.
     */
    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
        artist = "";
        album = "";
        year = "";
    }

    // One shared instance with empty fields; callers use it as a stand-in that matches no row.
    public static AudioItem empty() {
        return EMPTY;
    }

    boolean hasPublicUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only web sources can be downloaded, so an asset item or one with a null uri never can.
     */
    boolean isDownloadable() {
        return hasPublicUri();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    // Same item when both are null or both are equal.
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal items always hash alike.
        return java.util.Arrays.hashCode(new Object[] {title, uri, artist, album, year, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that createFromParcel must read back in the same
        // order.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads title and uri first, as they were written; the null description and URL type
            // are only placeholders, replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.URL);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // An unknown type name makes valueOf throw IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
