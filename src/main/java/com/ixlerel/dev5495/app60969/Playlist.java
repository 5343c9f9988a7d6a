package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of AudioItems with its current index, modes and player state; built from the screen's arrays by
 * PlaylistBuilder (expanding podcast feeds) and saved and loaded as JSON by PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist moves on when a track ends: MANUAL stops after each track, AUTOMATIC plays the next. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Who moves the playlist on in advance(): the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Identifies the playlist across expand, save and load: the builder's id, else its folder. */
    public String id;
    public String title;
    public String author;
    public String link;
    public String description;
    public String imageUrl;
    /** Asset folder that asset items' uris are relative to; null or "" for none. */
    public String folder;
    /** Class name of the episode activity that shows this playlist's items (the builder's itemClassName). */
    public String className;
    /** The screen's name (the id's first folder); an episode activity whose class name contains it may show this. */
    public String classNameFragment;
    public AdvanceType advanceType = AdvanceType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Player state of this playlist as last seen from AudioService. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when an entry of the types array is a podcast feed ("podcast", see AudioItem.Source) with a non-empty
     * entry at the same index of the files array, so the arrays must be expanded before they can be shown.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST && files[i].length() > 0) return true;
        }
        return false;
    }

    /**
     * Called before a playlist of the service is compared with a screen's.
     */
    public static void validate() {
        // SKELETON: nothing is known to check here; the playlist developer decides whether it stays a no-op
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when the playlist has no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index is the current track, the one the player holds when it plays this playlist. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Moves to the previous track; returns the new current index. */
    public int previous() {
        if (currentIndex > 0) currentIndex--; // SKELETON: repeat and shuffle modes
        return currentIndex;
    }

    /** Moves to the next track; returns the new current index, -1 when the end was reached. */
    public int advance(AdvanceMode mode) {
        return currentIndex; // SKELETON
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same playlist, possibly another copy of it (same id). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Builds a Playlist: from a screen's four arrays at once (tracks) or, on the playlist manager's worker thread,
     * expanding podcast feeds into their episodes (addItems).
     */
    public static class PlaylistBuilder {
        public String folder;
        public String itemClassName;
        public String author;
        public String link;
        public String description;
        public String imageUrl;
        public AdvanceType advanceType = AdvanceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        /** A builder for a screen's own playlist; its id becomes the folder. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** A builder that keeps the id and title of an existing playlist (expanding it). */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per entry of the four arrays, as they are (nothing is expanded).
         */
        public PlaylistBuilder tracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                      int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.fromType(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /**
         * Adds the entries of the four arrays, expanding each podcast feed into its episodes (downloads the feed).
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistStore.State.RUNNING;
            // SKELETON: download and parse each "podcast" entry's feed; stop early when cancelled
            state = PlaylistStore.State.DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.className = itemClassName;
            // The id's first folder is the screen's name ("Podcast_<id>/podcast_playlist_0"), which its episode
            // activity's class name contains; an expanded playlist keeps the id but not the class name.
            playlist.classNameFragment = playlist.id != null ? playlist.id.split("/")[0]
                    : itemClassName != null ? itemClassName.substring(itemClassName.lastIndexOf('.') + 1) : "\0";
            playlist.advanceType = advanceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        /** Asks a running addItems to stop; it may be called from another thread. */
        public void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON into an app file, and loads one back with the time it was saved.
     */
    public static class PlaylistStore {

        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile State state = State.PENDING;
        /** When the loaded file was saved (System.currentTimeMillis()); set by load. */
        long timestamp;
        private Playlist playlist;

        /** A store to load into. */
        public PlaylistStore() {
        }

        /** A store that saves playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the app file filename; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            throw new FileNotFoundException(filename); // SKELETON
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return playlist; // SKELETON
        }

        /** Writes the playlist with the current time into the app file filename. */
        public void save(Context context, String filename) throws IOException {
            // SKELETON
        }
    }
}
