/*
 * Tests that drive AudioService as its callers do, through onStartCommand with action intents, and
 * then idle the main looper so playback events and local broadcasts take effect.
 * TestKit.audioLasting sets up the MediaPlayer shadow so each source prepares at once and plays
 * for 1000 ms, which lets advancing the clock stand for playback time. A recorder captures the
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts. The cases cover play,
 * pause, resume and stop, playing an asset, next track and each repeat mode, a failing source, and
 * restoring a saved playlist through the playlist manager.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** AudioService driven by its intents, with the MediaPlayer shadow standing in for the device's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the extras read from and written to the service's intents.
     */
    private static final String EXTRA = "com.ixlerel.dev5495.app60969.extra.";
    /**
     * Prefix of the service's broadcast actions.
     */
    private static final String BROADCAST = "com.ixlerel.dev5495.app60969.broadcast.";
    /**
     * Only the MediaPlayer shadow ever sees these addresses, so no server has to answer them.
     */
    private static final String ONE = "http://127.0.0.1:8642/audio/episode1.mp3";
    private static final String TWO = "http://127.0.0.1:8642/audio/episode2.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestKit.Recorder receiver = new TestKit.Recorder();
    private AudioService service;

    @Before
    public void setUp() {
        TestKit.audioLasting(1000, ONE, TWO); // what the device would find at each address, prepared at once
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() only; playback begins when an action intent arrives through send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Each item's title is the last path segment of its address, so ".../audio/episode2.mp3" gets
     * "episode2.mp3".
     */
    private static Playlist playlist(String id, String... uris) {
        Playlist playlist = new Playlist.PlaylistBuilder(id, "Test").build();
        for (String uri : uris) playlist.items.add(new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), "",
                AudioItem.Source.FILE));
        return playlist;
    }

    /**
     * A trackIndex below 0 leaves the TRACK_INDEX extra out; PLAYER_TYPE 2 is always sent, and
     * STATE_CHANGED echoes it back.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        return receiver.last(BROADCAST + action);
    }

    @Test
    public void playPauseAndStopReportTheirStates() {
        Playlist playlist = playlist("test", ONE, TWO);
        service.setPlaylist(playlist);
        // Starting at index 1 plays TWO, and the playlist's own state follows the service's state.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertTrue(service.isStreaming());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(TWO, ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));

        // Advancing the clock by 400 ms lets playback move on, so the position reported at pause
        // is at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(TWO, last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        int pausedAt = last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1);
        assertTrue(pausedAt >= 400);

        send(service.getPlayAction(), 1); // resumes where it paused
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt);
        send(service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void anAssetPlaysFromThePlaylistFolder() {
        // an asset opens as a file descriptor, which no registration can name in advance: any source is 1 s long
        TestKit.audioLasting(1000);
        Playlist playlist = playlist("Podcast_1577756635_b19a65dbb0_ca67121665", "intro.mp3");
        // The asset is looked up under the playlist's folder, and the track counts as cached
        // playback rather than streaming.
        playlist.folder = "Podcast_1577756635_b19a65dbb0_ca67121665/podcast_playlist_0";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isCachedPlayback());
    }

    @Test
    public void nextAndTheEndOfATrackFollowTheRepeatMode() {
        Playlist playlist = playlist("test", ONE, TWO);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        // Next from index 0 moves to index 1.
        assertEquals(1, service.trackIndex);
        assertEquals(TWO, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1000 ms is exactly one track, so the track ends; with ONE_TRACK the index stays 1 and
        // playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps around to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, next goes from 0 to 1, and the end of that last track stops playback while the
        // index stays 1.
        send(service.getNextAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void aBadUriEndsInAnError() {
        String bad = "http://127.0.0.1:8642/audio/missing.mp3";
        // The shadow throws this IOException when the player is given that source, so playing it
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("Not Found"));
        service.setPlaylist(playlist("test", bad));
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // The error message is unable_to_play formatted with the item's title, here "missing.mp3".
        assertEquals(context.getString(R.string.unable_to_play, "missing.mp3"),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aPlayIntentWithoutAPlaylistLoadsTheSavedOne() throws IOException {
        // The playlist is saved under the launcher's playlist JSON file so that a later load can
        // find it.
        Playlist saved = playlist("Podcast_1577756635_b19a65dbb0_ca67121665/podcast_playlist_0", ONE, TWO);
        new Playlist.PlaylistStore(saved).save(context, "Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        // the intent a finished "download and play" fires
        PendingIntent pending = Podcast_1577756635_b19a65dbb0_ca67121665.createPendingTrackIntent(context, saved, 1,
                "episode2", 7);
        // The intent wrapped by the pending intent is delivered directly; with no playlist set,
        // the service stays stopped.
        service.onStartCommand(shadowOf(pending).getSavedIntent(), 0, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // the service fired the load intent: the playlist manager loads the file and hands the playlist over
        Intent load;
        // Other service starts may be queued first, so starts are skipped until one aimed at the
        // playlist manager appears, or none are left.
        do {
            load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (load != null && !load.getComponent().getClassName().endsWith("_PlaylistManager"));
        assertNotNull(load);
        // The manager loads the saved file and hands the playlist to the service, which then plays
        // track 1 once the looper is idled.
        Robolectric.buildService(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.class, load).create().get()
                .onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(TWO, service.getCurrentItem().uri);
    }
}
