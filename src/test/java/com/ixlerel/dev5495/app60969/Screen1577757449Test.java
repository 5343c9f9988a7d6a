/*
 * Drives a second screen's list and episode activities through AppHost, whose audio and cache
 * services play and download tracks built straight from the screen's arrays. There are three
 * tracks: an asset, one remote episode and a live stream, and there is no feed to expand. Tests
 * open the list with start() and act through the options menu, the row context menu, context items
 * of the handler's groups or the player bar. Some tests replace a playlist item with one on a
 * local test server, so that a download stalls or a status page fails.
 */
package com.ixlerel.dev5495.app60969;

import static com.ixlerel.dev5495.app60969.TestKit.audioLasting;
import static com.ixlerel.dev5495.app60969.TestKit.groupItem;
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

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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
 * Screen 1577757449_129b9f06b7_bddd31dbfa, run as the app joins it (AppHost plays the device's part for the services):
 * its list and its episode screen, on the tracks of its arrays and the stub podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577757449Test {

    /**
     * Both are on the stub podcast host; EPISODE is row 1 and LIVE is row 2.
     */
    private static final String EPISODE = "http://127.0.0.1:8642/audio/episode1.mp3";
    private static final String LIVE = "http://127.0.0.1:8642/live.mp3";

    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        audioLasting(10000); // what the device's player finds at any track, remote or downloaded
        host = new AppHost();
        audio = host.audio;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        // the activities' receivers would otherwise hear the next test's broadcasts
        host.close();
    }

    private Podcast_1577757449_129b9f06b7_bddd31dbfa start() {
        // There is no wait here: the tests read the rows straight after the list opens.
        return host.open(Podcast_1577757449_129b9f06b7_bddd31dbfa.class, null);
    }

    @Test
    public void theListShowsTheTracksOfItsArrays() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
        assertEquals("Podcast 2", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Three rows: the asset, the remote episode and the live stream.
        assertEquals(3, rows.getChildCount());
        assertEquals("Introduction", rowTitle(rows, 0));
        assertEquals("First Episode", rowTitle(rows, 1));
        assertEquals("Live", rowTitle(rows, 2));
    }

    @Test
    public void rowMenuStreamsAnEpisodeAndThePlayerBarControlsIt() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        // While row 1 plays, its context menu offers Pause.
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        host.click(list, R.id.pause);
        assertTrue(audio.isPaused());
        host.click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // From row 1, next goes to row 2 (LIVE) and prev comes back to row 1.
        host.click(list, R.id.next);
        assertEquals(LIVE, audio.getCurrentItem().uri);
        host.click(list, R.id.prev);
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        host.click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stopped also means isPlaying is false.
        assertFalse(audio.isPlaying());
    }

    /** Starts the list and streams its remote episode (row 1) from the row's menu. */
    private Podcast_1577757449_129b9f06b7_bddd31dbfa streamEpisode() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        return list;
    }

    @Test
    public void repeatModeAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = streamEpisode();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = started(list, Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode.class);
        // Going to the current track starts the episode screen with TRACK_INDEX 1, the streamed
        // row.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = streamEpisode();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The menu's share names the playing item with its absolute URL, while the asset's row
        // share uses its bare file name.
        assertEquals("Listening to First Episode " + EPISODE, sharedText(list));

        list.onContextItemSelected(rowMenuItem(list, 0, R.string.audio_context_menu_share));
        assertEquals("Listening to Introduction intro.mp3", sharedText(list));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheEpisodesTags() throws Exception {
        // Registers an artist and a year for the EPISODE data source. No album is registered,
        // which is why album_text is expected to be empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();

        Dialog live = host.trackInfo(list, 2);
        // The live row's dialog shows the stream's status lines; for the episode the tags fill the
        // artist and year views, and the status view stays empty.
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
        // The server counts every request it receives in asked.
        HttpServer server = notFoundServer(asked);
        try {
            Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
            Playlist playlist = audio.getPlaylist(); // the screen's, handed over when it bound the service
            // The live item now points at that server and the asset at a file name that does not
            // exist, both changed in the service's playlist.
            playlist.items.set(2, new AudioItem(url(server, "/live.mp3"), "Live", "The live stream.",
                    AudioItem.Source.LIVE));
            playlist.items.set(0, new AudioItem("missing.mp3", "Introduction", "", AudioItem.Source.FILE));

            assertEquals("Live", text(host.trackInfo(list, 2), R.id.title_text));
            assertEquals("Live", text(host.trackInfo(list, 2), R.id.title_text));
            // Two dialogs but one request: once the status page has failed, the screen does not
            // ask that stream again.
            assertEquals(1, asked.get());
            assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

            host.trackInfo(list, 0);
            // An asset that cannot be opened shows the unable_to_get_track_info toast.
            assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshHandlerExpandsTheArraysAgainAndSavesThePlaylist() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
        Playlist built = audio.getPlaylist();
        // the list's tracks need no expanding, so the screen takes Refresh out of its menu; its handler still works
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        Playlist expanded = audio.getPlaylist();
        // Refresh gives the service a new object that isSamePlaylist matches to the old one, and
        // the adapter's rows are that new playlist's own items (==).
        assertTrue(expanded != built && expanded.isSamePlaylist(built));
        EpisodeListAdapter rows = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, rows.getItemCount());
        assertTrue(rows.getItem(1) == expanded.getItem(1));
        // The refresh also saves the playlist under the screen id plus _playlist.json.
        assertTrue(host.app.getFileStreamPath("Podcast_1577757449_129b9f06b7_bddd31dbfa_playlist.json").exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileAndTheRowMenuDeletesIt() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
        // the handler's group 11: the screen never offers downloads in its row menu (cacheEnabled is never set)
        list.onContextItemSelected(groupItem(list, 11, 1));
        host.waitFor(() -> audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());
        File file = new File(cache.getFilePath(EPISODE));
        // The cached file must have the same length as the stub host's source file.
        assertEquals(new File("stubs/podcast-host/www/audio/episode1.mp3").length(), file.length());

        // The row's Delete removes the cached file; the deletion and its toast come after the call
        // returns and are awaited.
        list.onContextItemSelected(rowMenuItem(list, 1, R.string.audio_context_menu_delete));
        host.waitFor(() -> !file.exists());
        host.waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.hasFile(EPISODE));
    }

    /** Taps the list's remote episode (row 1) and starts the episode screen that the tap asks for. */
    private Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode openEpisode() throws Exception {
        return host.openEpisode(start(), 1, Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode.class);
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysPausesSeeksAndShares() throws Exception {
        Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode episode = openEpisode();
        assertEquals("First Episode", text(episode, R.id.title_text));
        // Row 1 of three shows as 2 of 3, a one-based position.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("The first episode, from the podcast host.", text(episode, R.id.description_text));

        host.click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        host.click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The episode is paused, so the seek to 4000 leaves the position at exactly 4000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, audio.getPosition());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // On this screen the share text is just the title and the URL.
        assertEquals("Listening to First Episode " + EPISODE, sharedText(episode));
    }

    @Test
    public void setToDownloadTheEpisodesPlayDownloadsItShowingProgress() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With stream_mode DOWNLOAD, play on the episode screen downloads the episode instead of
        // streaming it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("stream_mode", "DOWNLOAD").commit();
        Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode episode = openEpisode();
        episode.findViewById(R.id.play).performClick();
        host.waitFor(() -> cache.hasFile(EPISODE));
        long size = new File("stubs/podcast-host/www/audio/episode1.mp3").length();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        // When the download is done, the bar's max and progress both equal the file's length.
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));
    }

    @Test
    public void aRunningDownloadIsCancelledFromItsRowMenu() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = stallingServer(new CountDownLatch(1), hold); // stalls halfway until the test ends
        try {
            Podcast_1577757449_129b9f06b7_bddd31dbfa list = start();
            String slow = url(server, "/slow.mp3");
            // Row 1's item is replaced with one on the stalling server before the download starts,
            // so the download can be caught while it is DOWNLOADING.
            audio.getPlaylist().items.set(1, new AudioItem(slow, "First Episode", "", AudioItem.Source.FILE));
            list.onContextItemSelected(groupItem(list, 12, 1)); // the handler's download
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

            // Cancel from row 1's menu ends in CANCELLED with no cached file, while the server is
            // still holding back the rest of its response.
            list.onContextItemSelected(rowMenuItem(list, 1, R.string.audio_context_menu_cancel_download));
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.hasFile(slow));
        } finally {
            // Releasing the latch in finally lets the server's handler return before the server is
            // stopped.
            hold.countDown();
            server.stop(0);
        }
    }
}
