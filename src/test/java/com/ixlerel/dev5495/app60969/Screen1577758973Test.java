/*
 * Robolectric tests for a second podcast screen, whose list is built from resource arrays rather
 * than a feed, run through AppHost against the stub host. Menu entries the screen hides are
 * reached by handing a RoboMenuItem, or a group and row, straight to its handlers. Some tests put
 * playlist rows on URLs of test-owned servers, so that status pages fail or downloads stall.
 * In-place downloads are not enabled here, so download results are awaited with host.waitFor.
 */
package com.ixlerel.dev5495.app60969;

import static com.ixlerel.dev5495.app60969.TestKit.audioLasting;
import static com.ixlerel.dev5495.app60969.TestKit.notFoundServer;
import static com.ixlerel.dev5495.app60969.TestKit.rowMenuItem;
import static com.ixlerel.dev5495.app60969.TestKit.rowTitle;
import static com.ixlerel.dev5495.app60969.TestKit.sharedText;
import static com.ixlerel.dev5495.app60969.TestKit.started;
import static com.ixlerel.dev5495.app60969.TestKit.stallingServer;
import static com.ixlerel.dev5495.app60969.TestKit.text;
import static com.ixlerel.dev5495.app60969.TestKit.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen 1577758973_1e5e4e77a5_dd5d7660a8 (list and episode activities), run as the app joins it: on the real
 * AudioService and AudioCacheService (bound through the binders they return; the services the screens start are handed
 * to them, the intent services run in place). Its arrays list an asset, a remote episode and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577758973Test {

    /**
     * Row 1's URL; row 0 is the asset "intro.mp3" and row 2 is this live stream.
     */
    private static final String EPISODE = TestHost.BASE + "audio/episode1.mp3";
    private static final String LIVE = TestHost.BASE + "live.mp3";

    /**
     * audio and cache are the services the screens bind to, so the tests read and change the same
     * playlist and cache.
     */
    private AppHost host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen opens, so the remote rows can be reached.
        TestHost.start();
        // what the device's player finds at any track (the asset opens as a file descriptor)
        audioLasting(10000);
        // Without downloadInPlace, the download tests below wait for the result instead of
        // asserting at once.
        host = new AppHost();
        app = host.app;
        audio = host.audio;
        cache = host.cache;
    }

    /** Activities and services of a test stay registered process-wide (LocalBroadcastManager) until closed. */
    @After
    public void tearDown() {
        host.close();
    }

    private Podcast_1577758973_1e5e4e77a5_dd5d7660a8 start() throws Exception {
        return host.open(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.class, null);
    }

    @Test
    public void theListShowsTheTracksOfItsArraysAndRefreshExpandsThemAgain() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        assertEquals("Podcast 6", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Three rows, in the order of the screen's arrays.
        assertEquals(3, rows.getChildCount());
        assertEquals("Introduction", rowTitle(rows, 0));
        assertEquals("First Episode", rowTitle(rows, 1));
        assertEquals("Live", rowTitle(rows, 2));

        // Kept so the identity check below can show that Refresh replaced the playlist.
        Playlist built = audio.getPlaylist();
        // nothing needs expanding, so the screen takes Refresh out of its menu; its handler still works
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        Playlist expanded = audio.getPlaylist();
        // A new instance that isSamePlaylist still judges equal to the old one: the expansion
        // rebuilds the same tracks.
        assertTrue(expanded != built && expanded.isSamePlaylist(built));
        assertEquals(3, rows.getAdapter().getItemCount());
        // Expansion writes the playlist to a file named after the screen class in the app's files
        // directory.
        assertTrue(app.getFileStreamPath("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_playlist.json").exists());
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsAndMovesThroughTheList() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        assertNull(rowMenuItem(list, 1, R.string.audio_context_menu_download)); // the screen offers no download
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        host.click(list, R.id.pause);
        assertTrue(audio.isPaused());
        host.click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // Next from row 1 reaches the live stream in row 2; Prev returns to row 1.
        host.click(list, R.id.next);
        assertEquals(LIVE, audio.getCurrentItem().uri);
        host.click(list, R.id.prev);
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        // The row menu's Stop has the same effect as the player bar's Stop.
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // The asset row offers Play, not Stream, and starts the asset by its bare name.
        host.chooseFromRow(list, 0, R.string.audio_context_menu_play);
                assertTrue(audio.isPlaying());
        assertEquals("intro.mp3", audio.getCurrentItem().uri);
        host.click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    /** Starts the list and streams its remote episode (row 1) from the row's menu. */
    private Podcast_1577758973_1e5e4e77a5_dd5d7660a8 streamEpisode() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        return list;
    }

    @Test
    public void repeatModeAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = streamEpisode();
        // A RoboMenuItem with only an id reaches the screen's handler without going through the
        // Toolbar menu.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = started(list, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class);
        // 1 is the index of the streamed row.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = streamEpisode();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First Episode " + EPISODE, sharedText(list));

        host.chooseFromRow(list, 0, R.string.audio_context_menu_share);
        // For the asset, the shared link is its bare name.
        assertEquals("Listening to Introduction intro.mp3", sharedText(list));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusTheEpisodesTagsAndTheAssetsText() throws Exception {
        // Only artist and year are registered, which is why album_text stays null below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();

        // The live stream is row 2 on this screen.
        Dialog live = host.trackInfo(list, 2);
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        Dialog episode = host.trackInfo(list, 1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        assertEquals("Sample Host", text(episode, R.id.artist_text));
        assertEquals("2026", text(episode, R.id.year_text));
        assertNull(text(episode, R.id.album_text));
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is read from the playlist's folder in the assets
        Dialog asset = host.trackInfo(list, 0);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAnUnreadableAssetSaysSo() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = notFoundServer(asked);
        try {
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
            Playlist playlist = audio.getPlaylist(); // the screen's, handed over when it bound the service
            // The live row is pointed at the failing server's URL, so its status page request
            // lands there without any proxy routing.
            playlist.items.set(2, new AudioItem(url(server, "/live.mp3"), "Live", "The live stream.",
                    AudioItem.Source.LIVE));
            // The asset row is pointed at an asset name that is not present, so reading its info
            // fails.
            playlist.items.set(0, new AudioItem("missing.mp3", "Introduction", "", AudioItem.Source.FILE));

            assertEquals("Live", text(host.trackInfo(list, 2), R.id.title_text));
            assertEquals("Live", text(host.trackInfo(list, 2), R.id.title_text));
            // Two dialogs, but only one request: the failed status page is not asked for again.
            assertEquals(1, asked.get());
            // The latest dialog is the second one, which still has no status block.
            assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

            host.trackInfo(list, 0);
            // A track whose info cannot be read shows this toast.
            assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileAndTheRowMenuDeletesIt() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        // the handler's group 11: the row menu never offers downloads (showDownloadOptions is never set)
        host.chooseGroup(list, 11, 1);
        // The download and the playback that follows run in the background, so the test polls
        // until playing starts.
        host.waitFor(() -> audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());
        File file = new File(cache.getFilePath(EPISODE));
        // The cached copy has the source file's full length.
        assertEquals(new File("stubs/podcast-host/www/audio/episode1.mp3").length(), file.length());

        host.chooseFromRow(list, 1, R.string.audio_context_menu_delete);
        // Waits first for the file to go, then for the toast that confirms it.
        host.waitFor(() -> !file.exists());
        host.waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.hasFile(EPISODE));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheRowMenu() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = stallingServer(new CountDownLatch(1), release); // a download that stalls halfway
        try {
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
            String slow = url(server, "/slow.mp3");
            // Row 1 is pointed at the stalling server, so its download holds at the halfway point
            // until release.
            audio.getPlaylist().items.set(1, new AudioItem(slow, "First Episode", "", AudioItem.Source.FILE));
            host.chooseGroup(list, 12, 1); // the handler's group 12, never offered either
            // The cancel must reach a download that is already running, so the test waits for
            // DOWNLOADING first.
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
            host.chooseFromRow(list, 1, R.string.audio_context_menu_cancel_download);
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.hasFile(slow));
        } finally {
            // Unblocks the stalled response in finally, so the server is released whether the test
            // passes or fails.
            release.countDown();
            server.stop(0);
        }
    }

    /** Opens the episode screen by tapping the list's row. */
    private Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode openEpisode(int row) throws Exception {
        return host.openEpisode(start(), row, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class);
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode episode = openEpisode(1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        // Row 1 shows as its index plus one over three tracks.
        assertEquals("2 of 3", text(episode, R.id.track_text));

        host.click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        host.click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The seek is made while paused, so the position stays exactly at 4000 rather than moving
        // on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, audio.getPosition());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First Episode " + EPISODE, sharedText(episode));
    }

    @Test
    public void theEpisodeScreenDownloadsWithProgress() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode episode = openEpisode(1);
        // the handler of the options menu's Download (the screen hides the entry: downloadEnabled is never set)
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        // Waits for the background download, then runs the main thread so the progress bar and
        // status text catch up.
        host.waitFor(() -> cache.hasFile(EPISODE));
        host.run();
        long size = new File("stubs/podcast-host/www/audio/episode1.mp3").length();
        // The progress bar's max is the source file's byte length.
        assertEquals(size, ((android.widget.ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));
    }
}
