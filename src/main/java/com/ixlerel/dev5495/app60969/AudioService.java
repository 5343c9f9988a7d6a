package com.ixlerel.dev5495.app60969;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a Playlist in the background: started with the audio.action.* intents (extras TRACK_INDEX, PLAYER_TYPE,
 * SEEK_TO, PLAYLIST_ID, TITLE, PLAYLIST_LOAD_INTENT), bound through WeakReferenceBinder, and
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

    private static final String EXTRA = "com.ixlerel.dev5495.app60969.extra.";
    private static final String BROADCAST = "com.ixlerel.dev5495.app60969.broadcast.";

    /** The running service, for the playlist managers' static calls. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Which kind of screen handed over the playlist (the podcast screens use 2). */
    int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    int trackIndex = -1;
    /** Current player state; getPlaybackState() returns it. */
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    private boolean streaming;
    private int seekWhenPrepared = -1;
    private boolean autoPlay = true;
    private boolean notificationVisible;
    /** The TITLE extra of the last PLAY intent, shown while its playlist loads. */
    private String requestedTitle;
    /** A PLAY request waiting for its playlist (PLAYLIST_ID) to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof WeakReferenceBinder) {
                cacheService = (AudioCacheService) ((WeakReferenceBinder) service).ref.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Told by a playlist manager (on its worker thread) that it expanded a playlist into playlist: taken as a loaded
     * copy, so the service knows the new tracks even when no screen's PLAYLIST_EXPANDED receiver hands them over.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Told by a playlist manager (on its worker thread) that it loaded playlist from its file. On the main thread: the
     * playlist that a PLAY request waits for is played; a new copy of the playlist the service holds replaces it when
     * it holds the current track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = running.get();
            if (service == null) return;
            if ((playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
                    || (playlist.isSamePlaylist(service.playlist) && playlist.indexOfItem(service.currentItem) >= 0)) {
                service.setPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // cached episodes play from the file the cache service downloaded
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) setState(PlaybackState.Stopped);
        unbindService(cacheConnection);
        if (running.get() == this) running = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakReferenceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        switch (action) {
            case ACTION_PLAY:
                play(intent);
                break;
            case ACTION_PAUSE:
                if (isPlaying()) {
                    player.pause();
                    setState(PlaybackState.Paused);
                    broadcastPosition();
                }
                break;
            case ACTION_STOP:
                pendingPlaylistId = null;
                stopPlayback();
                break;
            case ACTION_PREV:
                if (playlist != null) {
                    int index = playlist.previous();
                    if (index >= 0) startTrack(index, -1);
                }
                break;
            case ACTION_NEXT:
                if (playlist != null) {
                    int index = playlist.advance(Playlist.AdvanceMode.MANUAL);
                    if (index >= 0) startTrack(index, -1);
                }
                break;
            default: // START: the screens bind with it
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY: resumes the paused track or starts TRACK_INDEX (default: the playlist's current index) at SEEK_TO. A
     * request for another playlist (PLAYLIST_ID) than the one held, as fired after a download, first loads it
     * through PLAYLIST_LOAD_INTENT and plays once it is handed over (onPlaylistLoaded or setPlaylist).
     */
    @SuppressWarnings("deprecation")
    private void play(Intent intent) {
        pendingPlaylistId = null;
        requestedTitle = intent.getStringExtra(EXTRA + "TITLE");
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeek = seek;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
        else if (index == trackIndex && isPaused()) {
            if (seek >= 0) player.seekTo(seek);
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (index != trackIndex || playbackState == PlaybackState.Stopped) {
            startTrack(index, seek);
        }
    }

    /**
     * Prepares the playlist's track at index and plays it from seek (ms, -1 for the start): an asset from the
     * playlist's folder in assets, a downloaded episode from its cache file, anything else from its uri.
     */
    private void startTrack(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        releasePlayer();
        boolean changed = index != trackIndex || !item.isSameAs(currentItem);
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        seekWhenPrepared = seek;
        if (changed) {
            Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
            trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(trackChanged);
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        }
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        // a released player's late callbacks are ignored
        player.setOnPreparedListener(mp -> {
            if (mp != player) return;
            if (seekWhenPrepared > 0) mp.seekTo(seekWhenPrepared);
            mp.start();
            setState(PlaybackState.Playing);
        });
        player.setOnCompletionListener(mp -> {
            if (mp == player) onTrackEnded();
        });
        player.setOnSeekCompleteListener(mp -> {
            if (mp == player) broadcastPosition();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == player) onPlayError();
            return true;
        });
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "";
                AssetFileDescriptor afd = getAssets().openFd(folder + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else if (autoPlay && cacheService != null && cacheService.hasFile(item.uri)) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            }
            else {
                streaming = !item.isLocal();
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayError();
        }
    }

    /** The end of a track moves on by the playlist's repeat mode, or stops at the end of the playlist. */
    private void onTrackEnded() {
        int next = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next >= 0) {
            startTrack(next, -1);
        }
        else {
            stopPlayback();
        }
    }

    private void onPlayError() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, getCurrentTitle()));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, keeps the playlist's copy of it in step, tells the screens and shows or hides the notification. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.state = state;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
        if (notificationVisible && state == PlaybackState.Playing) {
            Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                    .setContentTitle(getCurrentTitle())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build();
            startForeground(R.id.audio_playback_notification, notification);
        }
        else {
            stopForeground(true);
        }
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
        intent.putExtra(EXTRA + "FILE", currentItem.uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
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

    /**
     * A new copy of the same playlist (same id) keeps the current track and state; in another playlist the player's
     * track has no index until PLAY starts one. The playlist that a PLAY request waits for starts playing.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null && playlist != this.playlist && playlist.isSamePlaylist(this.playlist)) {
            trackIndex = playlist.indexOfItem(currentItem);
            if (trackIndex >= 0) playlist.setCurrentIndex(trackIndex);
            playlist.state = playbackState;
        }
        else if (playlist != this.playlist) {
            trackIndex = -1;
        }
        this.playlist = playlist;
        if (playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            startTrack(pendingIndex, pendingSeek);
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a track that has been downloaded plays from its cache file (so "download and play" plays the file). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Whether the service shows its playback notification (in the foreground) while it plays. */
    public void setNotificationVisible(boolean visible) {
        notificationVisible = visible;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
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
        return isPlaying() || isPaused();
    }

    /** The current track plays from its URL, not from a file. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** The current track plays from a file (the cache or the device). */
    public boolean isCachedPlayback() {
        return hasTrack() && !streaming;
    }

    /** The player holds a track. */
    public boolean hasTrack() {
        return currentItem != AudioItem.empty();
    }

    /** The item the player holds, AudioItem.empty() for none (callers read its uri without a null check). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Title of the current track; R.string.no_track's text when there is none. */
    public String getCurrentTitle() {
        if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
        if (requestedTitle != null) return requestedTitle;
        return getString(R.string.no_track);
    }

    /** Position in milliseconds, -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, 0 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    /** Seeks the current track to position milliseconds (once prepared, when it is still preparing). */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
        else if (isPreparing()) {
            seekWhenPrepared = position;
        }
    }
}
