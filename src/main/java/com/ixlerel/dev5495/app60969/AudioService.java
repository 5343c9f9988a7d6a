package com.ixlerel.dev5495.app60969;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist in the background: started with the audio.action.* intents (extras TRACK_INDEX, PLAYER_TYPE,
 * SEEK_TO, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE, PLAYLIST_LOAD_INTENT), bound through WeakReferenceBinder, and
 * reporting by local broadcasts: STATE_CHANGED (STATE = PlaybackState name, PLAYER_TYPE, CURRENT_ITEM = AudioItem),
 * POSITION_CHANGED (SEEK_POSITION in ms, FILE = uri), TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED and
 * ERROR (ERROR_MESSAGE), all under "com.ixlerel.dev5495.app60969.broadcast." and "...extra.".
 */
public class AudioService extends Service {

    /** The player's state; its name travels in the STATE extra of STATE_CHANGED. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.ixlerel.dev5495.app60969.audio.action.START";
    public static final String ACTION_PLAY = "com.ixlerel.dev5495.app60969.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.ixlerel.dev5495.app60969.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.ixlerel.dev5495.app60969.audio.action.STOP";
    public static final String ACTION_PREV = "com.ixlerel.dev5495.app60969.audio.action.PREV";
    public static final String ACTION_NEXT = "com.ixlerel.dev5495.app60969.audio.action.NEXT";

    /** Which kind of screen handed over the playlist (the podcast screens use 2). */
    int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    int trackIndex = -1;
    /** Current player state; getPlaybackState() returns it. */
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;

    /**
     * Told by a playlist manager that it expanded playlist (the playlist as it was before expanding).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // SKELETON
    }

    /**
     * Told by a playlist manager that it loaded playlist from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // SKELETON
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakReferenceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SKELETON: START, PLAY, PAUSE, STOP, PREV, NEXT
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playlist the player works on, null for none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist; // SKELETON: keep the current track when it is the same playlist
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether the player goes on to play when a download for its track finishes. */
    public void setAutoPlay(boolean autoPlay) {
        // SKELETON
    }

    /** Whether the service shows its playback notification. */
    public void setNotificationVisible(boolean visible) {
        // SKELETON
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode; // SKELETON
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** The player holds a prepared track (playing or paused), so position and duration are known. */
    public boolean isPrepared() {
        return false; // SKELETON
    }

    /** The current track plays from its URL, not from a file. */
    public boolean isStreaming() {
        return false; // SKELETON
    }

    /** The current track plays from a file (the cache or the device). */
    public boolean isCachedPlayback() {
        return false; // SKELETON
    }

    /** The player holds a track. */
    public boolean hasTrack() {
        return false; // SKELETON
    }

    /** The item the player holds, AudioItem.empty() for none (callers read its uri without a null check). */
    public AudioItem getCurrentItem() {
        return AudioItem.empty(); // SKELETON
    }

    /** Title of the current track; R.string.no_track's text when there is none. */
    public String getCurrentTitle() {
        return getString(R.string.no_track); // SKELETON
    }

    /** Position in milliseconds, -1 when unknown. */
    public int getPosition() {
        return -1; // SKELETON
    }

    /** Duration in milliseconds, 0 when unknown. */
    public int getDuration() {
        return 0; // SKELETON
    }

    /** Seeks the current track to position milliseconds. */
    public void seekTo(int position) {
        // SKELETON
    }
}
