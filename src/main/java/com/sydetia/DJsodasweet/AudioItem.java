/*
 * Value object for one playlist track, passed between components as a Parcelable. equals compares
 * every field, while isSameTrack compares only normalised URLs, which is what the player uses to
 * tell whether the track changed. The stream type drives the capability checks isAsset,
 * isDownloadable and showUrl.
 */
package com.sydetia.DJsodasweet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a Playlist: where it is (an asset of the playlist's folder, a remote file or a live
 * stream) and what the list shows of it.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, which decides how it is played, cached and shared. */
    public enum StreamType {
        /** A file under assets/<playlist folder>/; url is its name there. */
        ASSET,
        /** A remote file that can be downloaded. */
        FILE,
        /** A live stream: played only while connected, never downloaded. */
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * url is an asset name for ASSET and a network address otherwise; album, artist and year start
     * as null and are set after construction.
     */
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType stream;

    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** A remote file; live streams have no end, so they can't be downloaded. */
    public boolean isDownloadable() {
        return stream == StreamType.FILE;
    }

    /** Remote tracks have a URL worth sharing; an asset's name means nothing outside the app. */
    public boolean showUrl() {
        return stream != StreamType.ASSET;
    }

    /**
     * Stands for "no track" where a caller compares against the current one: its empty URL
     * matches no real track.
     */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    /**
     * null becomes "" and surrounding whitespace is dropped, so " a.mp3 " and "a.mp3" compare
     * equal.
     */
    public static String normalize(String url) {
        return url == null ? "" : url.trim();
    }

    /** Two items are the same track when their URLs match, whatever their titles say. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalize(a.url).equalsIgnoreCase(normalize(b.url));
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
        // Unlike isSameTrack this is exact: the same URL with another title is a different item,
        // and the URL's case matters.
        return Objects.equals(url, other.url)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && stream == other.stream;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal items hash alike.
        return Objects.hash(url, title, description, album, artist, year, stream);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel; a field added to one must
        // go in the same place in the other.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings fill url, title and description in the order they were
            // written; the stream is rebuilt last from its enum name with valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
