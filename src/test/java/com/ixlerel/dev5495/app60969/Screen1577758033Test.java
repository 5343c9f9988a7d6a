/*
 * Drives the podcast list screen and its episode screen under Robolectric, on the services that
 * AppHost builds, and checks both what the user sees and what AudioService and AudioCacheService
 * end up holding. Each test opens the list through start(). It then acts through host helpers such
 * as chooseFromRow, click, trackInfo and openEpisode, or calls the activities' menu handlers
 * directly. Where work finishes off the main thread it polls with host.waitFor. setUp starts the
 * stub host and sets the player's reported duration before it builds AppHost. tearDown closes that
 * host, so each test begins with new services.
 */
package com.ixlerel.dev5495.app60969;

import static com.ixlerel.dev5495.app60969.TestKit.audioLasting;
import static com.ixlerel.dev5495.app60969.TestKit.groupItem;
import static com.ixlerel.dev5495.app60969.TestKit.notFoundServer;
import static com.ixlerel.dev5495.app60969.TestKit.onWifi;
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

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen 1577758033_b3bf1d45ec_28174cd472 (list and episode activities) as the app joins it: on the real services
 * (AppHost) and the stub podcast host's feed. Expanded, the list holds the feed's two episodes, the asset and the live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577758033Test {

    /**
     * FIRST and SECOND are the feed's two episodes on the stub host; the list shows SECOND in row
     * 0 and FIRST in row 1, and the tests below rely on that pairing of rows and URIs.
     */
    private static final String FIRST = TestHost.BASE + "audio/episode1.mp3";
    private static final String SECOND = TestHost.BASE + "audio/episode2.mp3";

    /**
     * The audio and cache fields below are taken from this host once, so assertions read the same
     * service objects the screens are bound to.
     */
    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Starts the stub podcast host that serves the feed and the episode files used by every
        // test here.
        TestHost.start();
        audioLasting(10000); // what the device's player finds at every track
        // A new AppHost per test, so services and activities from one test never carry into the
        // next.
        host = new AppHost();
        audio = host.audio;
        cache = host.cache;
    }

    /** Closes the activities opened, so that their receivers don't hear the next test. */
    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Opens another list activity through the host; openEpisode calls this too, so each episode
     * test starts from a fresh list.
     */
    private Podcast_1577758033_b3bf1d45ec_28174cd472 start() throws Exception {
        return host.open(Podcast_1577758033_b3bf1d45ec_28174cd472.class, null);
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
        // Four rows are expected: Second Episode above First Episode, then the asset and the live
        // stream. The expanded playlist is also written to a file in the app's private storage.
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        assertEquals("Podcast 3", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertEquals(4, rows.getChildCount());
        assertEquals("Second Episode", rowTitle(rows, 0));
        assertEquals("First Episode", rowTitle(rows, 1));
        assertEquals("Introduction", rowTitle(rows, 2));
        assertEquals("Live", rowTitle(rows, 3));
        File saved = host.app.getFileStreamPath("Podcast_1577758033_b3bf1d45ec_28174cd472_playlist.json");
        assertTrue(saved.exists());

        // The playlist is kept from before the refresh, so the test can show that refresh builds a
        // new Playlist object that still matches the old one by isSamePlaylist.
        Playlist before = audio.getPlaylist();
        // The saved file is deleted first, so its reappearance proves that refresh writes it
        // again.
        assertTrue(saved.delete());
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.refresh));
        // host.run lets the refresh's queued work finish before the playlist and adapter are read.
        host.run();
        Playlist expanded = audio.getPlaylist();
        assertTrue(expanded != before && expanded.isSamePlaylist(before));
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(saved.exists());
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsAndMovesThroughTheList() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        // Streaming row 1 plays FIRST, and the same row's menu then offers Pause in place of
        // Stream.
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        host.click(list, R.id.pause);
        assertTrue(audio.isPaused());
        host.click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // From FIRST, prev moves to SECOND in the row above and next moves back, so the player bar
        // steps through the list in row order.
        host.click(list, R.id.prev);
        assertEquals(SECOND, audio.getCurrentItem().uri);
        host.click(list, R.id.next);
        assertEquals(FIRST, audio.getCurrentItem().uri);
        host.click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void repeatModesAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        // Each repeat item sets repeatMode on AudioService's playlist directly, and the last one
        // chosen is the one that holds.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        // The menu is rebuilt and the main looper drained, so goto_current_track's visibility
        // reflects the track now playing.
        list.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem current = shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track);
        assertTrue(current.isVisible());
        list.onOptionsItemSelected(current);
        // started returns the intent the list fired for the episode activity; TRACK_INDEX 1 is the
        // row of the playing episode.
        Intent episode = started(list, Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class);
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        // The menu's share text uses the playing episode's title and URI. A row's share uses that
        // row's item, and for the asset that means its file name intro.mp3.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First Episode " + FIRST, sharedText(list));

        list.onContextItemSelected(rowMenuItem(list, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Introduction intro.mp3", sharedText(list));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTagsOfAnEpisodeAndOfTheAsset() throws Exception {
        // Tags are registered on the shadow retriever for FIRST before the list opens. No album is
        // registered, which is why album_text is null below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();

        // Row 3 is the live stream. Its title text joins the stream title and the status page's
        // now-playing line with a blank line between them, and shoutcast_text lists the status
        // page's fields one per line.
        Dialog live = host.trackInfo(list, 3);
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        Dialog episode = host.trackInfo(list, 1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        assertEquals("Sample Host", text(episode, R.id.artist_text));
        assertEquals("2026", text(episode, R.id.year_text));
        assertNull(text(episode, R.id.album_text));
        // A plain episode has no shoutcast text.
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is read from the playlist's folder in the assets
        Dialog asset = host.trackInfo(list, 2);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
        // After the three dialogs, no load task is left on the list.
        assertNull(list.currentLoadTask);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAnUnreadableAssetShowsItsOwnFields() throws Exception {
        // asked counts the requests the server receives, so the test can see how often the status
        // page was tried.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = notFoundServer(asked);
        try {
            Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
            Playlist playlist = audio.getPlaylist(); // the screen's, handed over when it bound the service
            // The items are replaced inside the playlist the screen already holds, so track info
            // uses them without a reload. Row 3 becomes a stream on a server with no status page,
            // and row 2 becomes an asset file that isn't there.
            playlist.items.set(3, new AudioItem(url(server, "/live.mp3"), "Live", "The live stream.",
                    AudioItem.Source.LIVE));
            playlist.items.set(2, new AudioItem("missing.mp3", "Introduction", "Not there.", AudioItem.Source.FILE));

            assertEquals("Live", text(host.trackInfo(list, 3), R.id.title_text));
            assertEquals("Live", text(host.trackInfo(list, 3), R.id.title_text));
            // Track info was opened twice for the live row but the server was asked once, so a
            // stream whose status page failed is not queried again.
            assertEquals(1, asked.get());
            // With no status page, the latest dialog has no shoutcast text.
            assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

            // missing.mp3 can't be read, so the dialog falls back to the AudioItem's own title and
            // description.
            Dialog asset = host.trackInfo(list, 2);
            assertEquals("Introduction", text(asset, R.id.title_text));
            assertEquals("Not there.", text(asset, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadsAnEpisodeDownloadsAndPlaysAnotherAndDeletesTheFirst() throws Exception {
        // External storage is reported mounted and the device put on wifi before the list opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onWifi();
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        // the handler's groups 12 and 11: the row menu never offers downloads (downloadEnabled is never set)
        list.onContextItemSelected(groupItem(list, 12, 0));
        host.waitFor(() -> cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        File second = new File(cache.getFilePath(SECOND));
        // The cached file's length matches the stub file served, so the whole file was written.
        assertEquals(new File("stubs/podcast-host/www/audio/episode2.mp3").length(), second.length());

        // Group 11 on row 1 downloads FIRST and then plays it from the cache, which
        // isCachedPlayback confirms.
        list.onContextItemSelected(groupItem(list, 11, 1));
        host.waitFor(() -> audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());

        // Deleting row 0's download removes the file asynchronously, so the file's absence and the
        // confirmation toast are both awaited before hasFile is checked.
        host.chooseFromRow(list, 0, R.string.audio_context_menu_delete);
        host.waitFor(() -> !second.exists());
        host.waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.hasFile(SECOND));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheRowMenu() throws Exception {
        // release holds back the stalling server's reply until it is counted down, so the download
        // stays in DOWNLOADING long enough to be cancelled.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = stallingServer(new CountDownLatch(1), release);
        try {
            Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
            String slow = url(server, "/slow.mp3");
            // Row 0 is replaced by an item on the stalling server, and group 12 on that row starts
            // its download.
            audio.getPlaylist().items.set(0, new AudioItem(slow, "Slow", "", AudioItem.Source.FILE));
            list.onContextItemSelected(groupItem(list, 12, 0));
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

            host.chooseFromRow(list, 0, R.string.audio_context_menu_cancel_download);
            // The server is released only after Cancel, so the cancel lands while the transfer is
            // stalled. The test then waits for CANCELLED and for the partial file to be removed.
            release.countDown();
            File partial = new File(cache.getFilePath(slow));
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED && !partial.exists());
        } finally {
            // Counting down again in finally frees the server thread if the test fails before the
            // earlier release; a second countDown on a latch already at zero has no effect.
            release.countDown();
            server.stop(0);
        }
    }

    /** Opens the episode of row as a tap on the row does. */
    private Podcast_1577758033_b3bf1d45ec_28174cd472_Episode openEpisode(int row) throws Exception {
        return host.openEpisode(start(), row, Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class);
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        // Row 1 is FIRST.
        Podcast_1577758033_b3bf1d45ec_28174cd472_Episode episode = openEpisode(1);
        assertEquals("First Episode", text(episode, R.id.title_text));

        host.click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The seek bar's listener is called as a user drag to 4000 would call it (fromUser true),
        // and host.run lets the seek reach the service. The check is >= because playback may have
        // moved past that point.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertTrue(audio.getPosition() >= 4000);
        host.click(episode, R.id.pause);
        assertTrue(audio.isPaused());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String text = sharedText(episode);
        // The share text holds extra fields between the title and the URI; only its start and end
        // are pinned.
        assertTrue(text, text.startsWith("Listening to First Episode (Sample Host, Sample Podcast, ")
                && text.endsWith(") " + FIRST));
    }

    @Test
    public void theEpisodeScreenDownloadsItsEpisodeWithProgress() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onWifi();
        // Row 0 is SECOND, so the download below fetches SECOND.
        Podcast_1577758033_b3bf1d45ec_28174cd472_Episode episode = openEpisode(0);
        // the handler of the menu's Download: the screen never shows the entry (autoPlayEnabled is never set)
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.waitFor(() -> cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        // When the download finishes, the progress bar's max equals the file's byte length and the
        // status text shows the downloaded label.
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(new File("stubs/podcast-host/www/audio/episode2.mp3").length(), progress.getMax());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));
    }
}
