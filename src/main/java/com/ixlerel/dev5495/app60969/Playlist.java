package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A screen's list of AudioItems with its current index, modes and player state; built from the screen's arrays by
 * PlaylistBuilder (expanding podcast feeds) and saved and loaded as JSON by PlaylistStore.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The screens' setting, kept and saved with the playlist; AudioService moves on by repeatMode whatever it is. */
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
    /** Address of the podcast feed the playlist was expanded from; null when none. */
    public String url;
    /** Publication time of the newest episode seen (ms since 1970); 0 when unknown. */
    public long lastUpdated;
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
     * Called before a playlist of the service is compared with a screen's. Playlists hold no shared state that could
     * be out of date (identity is the id, items compare by uri), so there is nothing to bring up to date.
     */
    public static void validate() {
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

    /**
     * Moves to the previous track and returns the new current index; from the first track it wraps to the last with
     * repeatMode ALL_TRACKS, else returns -1 and leaves the index unchanged.
     */
    public int previous() {
        if (items.isEmpty()) return -1;
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the next track and returns the new current index, or returns -1 and leaves the index unchanged when
     * there is none. AUTOMATIC (a track ended) stays on the track with ONE_TRACK; both modes wrap to the first track
     * only with ALL_TRACKS. A playlist without a current track starts at 0.
     */
    public int advance(AdvanceMode mode) {
        if (items.isEmpty()) return -1;
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return -1;
        }
        return currentIndex;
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
        public String title;
        public long lastUpdated;
        public AdvanceType advanceType = AdvanceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        private final String id;
        private String url;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        /** A builder for a screen's own playlist; its folder becomes the playlist's id. */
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
         * Adds the entries of the four arrays, expanding each podcast feed into its episodes (downloads the feed; call
         * it off the main thread). A feed that cannot be fetched or read fails the builder: build() then gives null.
         * A cancel() stops it between entries and episodes.
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistStore.State.CANCELLED) return this;
            state = PlaylistStore.State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
                    if (source != AudioItem.Source.PODCAST) {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", source));
                    } else if (files[i].length() > 0) {
                        addFeed(files[i]);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistStore.State.FAILED;
            }
            if (state == PlaylistStore.State.RUNNING) state = PlaylistStore.State.DONE;
            return this;
        }

        /**
         * Downloads an RSS 2.0 feed and adds its episodes (items with an enclosure) in feed order; the channel's
         * title, author, link, description and image fill the builder's fields that are still empty.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = HttpDownloader.openConnection(feedUrl,
                    "application/rss+xml, application/xml, text/xml, */*", null, 15000, 30000);
            try {
                int status = connection.getResponseCode();
                if (status >= 400) throw new IOException("HTTP " + status + " for " + feedUrl);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    parseFeed(parser);
                }
            } finally {
                connection.disconnect();
            }
            if (url == null) url = feedUrl;
        }

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelAuthor = null;
            String channelImage = null;
            String channelTitle = null;
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            String episodeAuthor = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                // RSS tags have no namespace; "itunes:" marks the iTunes ones, with or without namespace processing
                String namespace = parser.getNamespace();
                String tag = (ITUNES_NS.equals(namespace) ? "itunes:"
                        : namespace != null && namespace.length() > 0 ? namespace + ":" : "") + parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag) && episode != null) {
                        if (episode.artist == null) episode.artist = episodeAuthor;
                        if (episode.uri != null && episode.uri.length() > 0) episodes.add(episode);
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) continue;
                if ("item".equals(tag)) {
                    episode = new AudioItem("", "", "", AudioItem.Source.FILE);
                    episodeAuthor = channelAuthor;
                } else if ("itunes:image".equals(tag)) {
                    String href = parser.getAttributeValue(null, "href");
                    if (episode != null) episode.image = href;
                    else if (channelImage == null) channelImage = href;
                } else if (episode != null) {
                    if ("enclosure".equals(tag)) episode.uri = parser.getAttributeValue(null, "url");
                    else if ("title".equals(tag)) episode.title = parser.nextText().trim();
                    else if ("description".equals(tag)) episode.description = parser.nextText().trim();
                    else if ("pubDate".equals(tag)) episode.date = parser.nextText().trim();
                    else if ("itunes:duration".equals(tag)) episode.duration = parseDuration(parser.nextText());
                    else if ("itunes:author".equals(tag)) episode.artist = parser.nextText().trim();
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(tag) && channelImage == null) channelImage = parser.nextText().trim();
                } else if ("title".equals(tag)) {
                    channelTitle = parser.nextText().trim();
                } else if ("itunes:author".equals(tag)) {
                    channelAuthor = parser.nextText().trim();
                } else if ("link".equals(tag)) {
                    if (isEmpty(link)) link = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    if (isEmpty(description)) description = parser.nextText().trim();
                }
            }
            for (AudioItem item : episodes) {
                if (item.image == null) item.image = channelImage;
                item.album = channelTitle;
                Date date = DateParser.parse(item.date);
                if (date != null && date.getTime() > lastUpdated) lastUpdated = date.getTime();
            }
            items.addAll(episodes);
            if (isEmpty(title)) title = channelTitle;
            if (isEmpty(author)) author = channelAuthor;
            if (isEmpty(imageUrl)) imageUrl = channelImage;
        }

        /** Seconds of an itunes:duration written h:mm:ss, mm:ss or as seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static boolean isEmpty(String text) {
            return text == null || text.length() == 0;
        }

        /** The playlist; null when addItems failed. */
        public Playlist build() {
            if (state == PlaylistStore.State.FAILED) return null;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.url = url;
            playlist.lastUpdated = lastUpdated;
            // An expanding builder has only the id, which the screens make from the asset folder.
            playlist.folder = folder != null ? folder : id;
            playlist.className = itemClassName;
            // The id's first folder is the screen's name ("Podcast_<id>/podcast_playlist_0"), which its episode
            // activity's class name contains; an expanded playlist keeps the id but not the class name.
            playlist.classNameFragment = playlist.id != null ? playlist.id.split("/")[0] : "\0";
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
        private JSONObject json;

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
         * Reads the app file filename (JSON written by save) and its timestamp; FileNotFoundException when there is
         * none, IOException when it cannot be read as a playlist. A cancel stops it before the file is parsed.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                if (state == State.CANCELLED) return;
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                if (state == State.RUNNING) state = State.FAILED;
            }
        }

        /** The playlist read by load (or the one this store was made with). */
        public Playlist createPlaylist(Context context) {
            if (playlist == null && json != null) {
                playlist = new Playlist();
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.author = json.optString("author", null);
                playlist.link = json.optString("link", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.url = json.optString("url", null);
                playlist.lastUpdated = json.optLong("lastUpdated");
                playlist.folder = json.optString("folder", null);
                playlist.className = json.optString("className", null);
                playlist.classNameFragment = json.optString("classNameFragment", null);
                playlist.advanceType = AdvanceType.valueOf(json.optString("advanceType", AdvanceType.MANUAL.name()));
                playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray array = json.optJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", ""), o.optString("title", ""),
                            o.optString("description", ""), AudioItem.Source.valueOf(o.optString("source", "FILE")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    item.image = o.optString("image", null);
                    item.duration = o.optInt("duration");
                    playlist.items.add(item);
                }
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            }
            return playlist;
        }

        /** Writes the playlist with the current time into the app file filename, as JSON. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            long now = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author).put("link", playlist.link)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("url", playlist.url).put("lastUpdated", playlist.lastUpdated)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("classNameFragment", playlist.classNameFragment)
                        .put("advanceType", playlist.advanceType.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("date", item.date).put("image", item.image).put("duration", item.duration)
                            .put("source", item.source.name()));
                }
                out.write(o.put("items", array).toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file " + filename, e);
            } finally {
                if (state == State.RUNNING) state = State.FAILED;
            }
        }
    }
}
