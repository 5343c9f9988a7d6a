/*
 * Drives one screen's list and episode activities through AppHost, which opens the activities and
 * runs the app's audio, cache and playlist services on them. Each test calls start(), which opens
 * the list and waits until the expanded feed fills its four rows. The test then acts through the
 * options menu, the row context menu, context items of the handler's groups or the player bar. It
 * checks the audio service, the cache service or the views shown. Downloads need external storage
 * reported as mounted, and background work is awaited with host.waitFor rather than asserted at
 * once.
 */
package com.ixlerel.dev5495.app60969;

import static com.ixlerel.dev5495.app60969.TestKit.audioLasting;
import static com.ixlerel.dev5495.app60969.TestKit.groupItem;
import static com.ixlerel.dev5495.app60969.TestKit.rowTitle;
import static com.ixlerel.dev5495.app60969.TestKit.rows;
import static com.ixlerel.dev5495.app60969.TestKit.sharedText;
import static com.ixlerel.dev5495.app60969.TestKit.started;
import static com.ixlerel.dev5495.app60969.TestKit.stallingServer;
import static com.ixlerel.dev5495.app60969.TestKit.text;
import static com.ixlerel.dev5495.app60969.TestKit.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Screen 1577756635_b19a65dbb0_ca67121665 (the launcher: list and episode activities) as the app joins it, on the
 * real services (AppHost) and the stub podcast host's feed. Expanded, the list holds the feed's two episodes, the
 * asset and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577756635Test {

    /**
     * The two feed episodes' absolute URLs; row 0 holds SECOND and row 1 holds FIRST.
     */
    private static final String FIRST = TestHost.BASE + "audio/episode1.mp3";
    private static final String SECOND = TestHost.BASE + "audio/episode2.mp3";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        audioLasting(10000); // what the device's player finds at every track
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // the screens' receivers sit in the process-wide LocalBroadcastManager until their activities stop
        host.close();
    }

    private Podcast_1577756635_b19a65dbb0_ca67121665 start() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = host.open(Podcast_1577756635_b19a65dbb0_ca67121665.class, null);
        // The rows appear only once the feed has been expanded, so four children is the sign that
        // the list is ready.
        host.waitFor(() -> rows(list).getChildCount() == 4);
        return list;
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        assertEquals("Podcast 1", String.valueOf(list.getSupportActionBar().getTitle()));
        assertEquals("Second Episode", rowTitle(rows(list), 0));
        assertEquals("First Episode", rowTitle(rows(list), 1));
        assertEquals("Introduction", rowTitle(rows(list), 2));
        assertEquals("Live", rowTitle(rows(list), 3));
        // The expand saved the playlist under the screen id plus _playlist.json; it is deleted
        // below so the test can see that Refresh writes it again.
        File saved = host.app.getFileStreamPath("Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        assertTrue(saved.exists());

        Playlist before = host.audio.getPlaylist();
        assertTrue(saved.delete());
        // Refresh asks for the feed to be expanded again; host.run() is needed before the new
        // playlist can be read.
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.refresh));
        host.run();
        Playlist expanded = host.audio.getPlaylist();
        // Refresh hands the service a new object that isSamePlaylist still matches to the old one.
        assertTrue(expanded != before && expanded.isSamePlaylist(before));
        assertEquals(4, rows(list).getAdapter().getItemCount());
        assertTrue(saved.exists());

        // the next start shows the saved playlist (younger than a day) without expanding the feed again
        host.opened.remove(0).close();
        host.run();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Second Episode", "Saved Episode").getBytes(StandardCharsets.UTF_8));
        assertEquals("Saved Episode", rowTitle(rows(start()), 0));
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsMovesThroughTheListAndRewinds() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        // Row 1 is First Episode; Stream is chosen from that row's context menu.
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.audio.isPlaying());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);

        host.click(list, R.id.pause);
        assertTrue(host.audio.isPaused());
        host.click(list, R.id.play);
        assertTrue(host.audio.isPlaying());
        // From FIRST, prev goes to row 0 (SECOND) and next comes back, so the bar walks the
        // service's playlist in row order.
        host.click(list, R.id.prev);
        assertEquals(SECOND, host.audio.getCurrentItem().uri);
        host.click(list, R.id.next);
        assertEquals(FIRST, host.audio.getCurrentItem().uri);

        // the list has no seek bar: its seek is the row's Rewind, offered once the track is past 0
        host.audio.seekTo(4000);
        // Rewind is only checked to bring the position below 4000, not by any given amount.
        host.chooseFromRow(list, 1, R.string.audio_context_menu_rewind);
        assertTrue(host.audio.getPosition() < 4000);
        host.click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
    }

    @Test
    public void repeatModesAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        // Each repeat item changes the repeatMode of the playlist the audio service holds.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);

        // The menu is rebuilt through the main looper, and idling it lets goto_current_track show
        // for the playing track before it is read.
        list.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem current = shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track);
        assertTrue(current.isVisible());
        list.onOptionsItemSelected(current);
        // Going to the current track starts the episode screen with TRACK_INDEX 1, the row that is
        // streaming.
        Intent episode = started(list, Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class);
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.share));
        // The menu's share names the playing item with its absolute URL; a row's share names that
        // row's item, and the asset's uri is its bare file name.
        assertEquals("Listening to First Episode " + FIRST, sharedText(list));

        host.chooseFromRow(list, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Introduction intro.mp3", sharedText(list));
    }

    /**
     * Asks for a row's track info through the handler's group 6 (buildTrackMenu never adds the entry) and returns
     * the dialog shown once the load is done.
     */
    private Dialog trackInfo(Podcast_1577756635_b19a65dbb0_ca67121665 list, int row) {
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it at every show): drop
        // the one shown before, so that this one is prepared
        list.removeDialog(Podcast_1577756635_b19a65dbb0_ca67121665.DIALOG_TRACK_INFO);
        return host.trackInfo(list, row);
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTitleAndDescriptionOfAnEpisodeAndOfTheAsset() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();

        Dialog live = trackInfo(list, 3);
        // For the live row the title view holds more than the item's title, and a separate view
        // lists the stream's status, listener counts and bitrate.
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        // an episode's tags are read (MetadataLoadTask), but this screen shows only the item's own fields
        Dialog episode = trackInfo(list, 0);
        assertEquals("Second Episode", text(episode, R.id.title_text));
        assertEquals("The second episode of the sample feed.", text(episode, R.id.description_text));
        // The stream status view is left empty for an episode.
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is opened in the playlist's folder of the assets (AssetLoadTask)
        Dialog asset = trackInfo(list, 2);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
        // loaderTask is null once the asset's load has finished, so no task is left on the
        // activity.
        assertNull(list.loaderTask);
    }

    @Test
    public void downloadsAnEpisodeDownloadsAndPlaysAnotherAndDeletesTheFirst() throws Exception {
        // The cache needs external storage reported as mounted before it will download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        // the handler's groups 12 and 11: the row menu never offers them (cacheDownloadEnabled is never set)
        list.onContextItemSelected(groupItem(list, 12, 0));
        host.waitFor(() -> host.cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        File second = new File(host.cache.getFilePath(SECOND));
        // The cached file must have the same length as the stub host's source file.
        assertEquals(new File("stubs/podcast-host/www/audio/episode2.mp3").length(), second.length());

        // Group 11 on row 1 downloads FIRST and then plays it, so playback comes from the cache
        // file rather than the URL.
        list.onContextItemSelected(groupItem(list, 11, 1));
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isCachedPlayback());

        // Delete on row 0 removes the SECOND download. The file removal and the toast both come
        // after the call returns and are awaited separately.
        host.chooseFromRow(list, 0, R.string.audio_context_menu_delete);
        host.waitFor(() -> !second.exists());
        host.waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(host.cache.hasFile(SECOND));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheRowMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch release = new CountDownLatch(1);
        // The stalling server holds its response until release is counted down, which keeps the
        // download in DOWNLOADING long enough to cancel it.
        HttpServer server = stallingServer(new CountDownLatch(1), release);
        try {
            Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
            String slow = url(server, "/slow.mp3");
            // Row 0's item is replaced in place in the service's playlist with one on the stalling
            // server.
            host.audio.getPlaylist().items.set(0, new AudioItem(slow, "Slow", "", AudioItem.Source.FILE));
            list.onContextItemSelected(groupItem(list, 12, 0));
            host.waitFor(() -> host.cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

            host.chooseFromRow(list, 0, R.string.audio_context_menu_cancel_download);
            // The server is released only after the cancel, so the blocked read can return and the
            // downloader can act on the cancel.
            release.countDown();
            File part = new File(host.cache.getFilePath(slow));
            // the downloader's thread stops at its next read and deletes the unfinished file
            host.waitFor(() -> host.cache.getStatus(slow) == CacheItem.CacheState.CANCELLED && !part.exists());
        } finally {
            // Counted down again in finally so the server's handler is never left blocked when an
            // assertion fails; a second countDown on a latch at zero does nothing.
            release.countDown();
            server.stop(0);
        }
    }

    /** Opens the episode of row as a tap on the row does. */
    private Podcast_1577756635_b19a65dbb0_ca67121665_Episode openEpisode(int row) throws Exception {
        return host.openEpisode(start(), row, Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class);
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665_Episode episode = openEpisode(1);
        assertEquals("First Episode", text(episode, R.id.title_text));

        host.click(episode, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag would (fromUser true) at 4000; host.run()
        // then lets the seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        // The episode is still playing here, so the position is only checked to be at least 4000.
        assertTrue(host.audio.getPosition() >= 4000);
        host.click(episode, R.id.pause);
        assertTrue(host.audio.isPaused());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String text = sharedText(episode);
        // This screen's share puts a parenthesised part between the title and the URL, so only the
        // two ends are checked.
        assertTrue(text, text.startsWith("Listening to First Episode (") && text.endsWith(") " + FIRST));
    }

    @Test
    public void inDownloadModeTheEpisodeScreenDownloadsItsEpisodeWithProgressAndThenPlaysTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With stream_mode DOWNLOAD, play on the episode screen downloads the episode instead of
        // streaming it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("stream_mode", StreamMode.DOWNLOAD.name()).commit();
        // another episode plays on: its position is not this episode's progress
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        // At 4000 the playing row 1 has a position that must not show up as row 0's progress.
        host.audio.seekTo(4000);
        Podcast_1577756635_b19a65dbb0_ca67121665_Episode episode =
                host.openEpisode(list, 0, Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class);
        host.click(episode, R.id.play);
        host.waitFor(() -> host.cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        // Once the episode is DOWNLOADED the cache reports 0 progress, while the screen's bar ends
        // with max and progress both equal to the file's length.
        assertEquals(0, host.cache.getProgress(SECOND));
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        long size = new File("stubs/podcast-host/www/audio/episode2.mp3").length();
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));
        assertEquals(size, new File(host.cache.getFilePath(SECOND)).length());

        // the download carries no play request: the next tap plays the downloaded file
        host.click(episode, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(SECOND, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isCachedPlayback());
    }
}
