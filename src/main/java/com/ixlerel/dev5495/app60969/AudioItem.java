package com.ixlerel.dev5495.app60969;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry (an episode, an audio file or a live stream), handed between screens and services as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of source an entry is, read from the screen's track_types array by fromType.
     */
    public enum Source {
        /** A recorded audio file: an asset name under the playlist folder, a local path or a URL ("audio"). */
        FILE,
        /** A live stream URL ("stream"). */
        LIVE,
        /** A podcast feed URL that expands into its episodes ("podcast"). */
        PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "stream" is LIVE, "podcast" is PODCAST, anything else (e.g. "audio") is FILE.
         */
        public static Source fromType(String type) {
            if ("stream".equals(type)) return LIVE;
            if ("podcast".equals(type)) return PODCAST;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as written in the feed (RFC 822 for RSS); DateParser reads it. */
    public String date;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    /** Address of the episode's image (the feed's, else its channel's); null when none. */
    public String image;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        image = in.readString();
        source = Source.valueOf(in.readString());
    }

    /**
     * One shared instance with an empty uri; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe isSameAs: false when either item is null.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * Same entry: the uri identifies an item.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** An http(s) URL. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on the device (absolute path or file: URI). */
    public boolean isLocal() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A file in the app's assets, under the playlist folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !isLocal() && !uri.contains("://");
    }

    /** The audio is on the device already (asset or local file), so it plays without the cache. */
    public boolean isLoaded() {
        return isAsset() || isLocal();
    }

    /**
     * A URI of some other scheme that the device resolves itself (content:, android.resource:), so the player opens it
     * directly, without the cache, like a loaded item.
     */
    public boolean isPending() {
        return uri != null && uri.contains(":") && !isRemote() && !isLocal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(image);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
