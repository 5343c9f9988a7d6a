package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the download cache (AudioCacheMap): the cached file, the saved play position and the download state.
 * Parcelable, so that AudioCacheSaver can write the map with ParcelableMaps.
 */
public class CacheItem implements Parcelable {

    /**
     * The download and playback state of a cached uri; its name travels in STATUS_CHANGE broadcasts.
     */
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(0);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this state; "" for NONE, READY and STOPPED.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the cached file (the last part of filePath). */
    public String fileName = "";
    /** Full path of the cached file; "" until a download was started. */
    public String filePath = "";
    /** Saved play position in milliseconds, -1 when none. */
    public int progress = -1;
    public CacheState state = CacheState.NONE;
    /** Set on a finished download; a protected entry is not evicted. */
    public boolean protectedFlag;

    /**
     * A shared entry that stands for "not in the cache"; never modify it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheItem() {
    }

    private CacheItem(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        progress = in.readInt();
        state = CacheState.valueOf(in.readString());
        protectedFlag = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileName);
        out.writeString(filePath);
        out.writeInt(progress);
        out.writeString(state.name());
        out.writeInt(protectedFlag ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
