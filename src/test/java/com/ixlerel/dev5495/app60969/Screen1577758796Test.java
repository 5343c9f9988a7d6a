/*
 * Robolectric tests that drive one podcast screen's list and episode activities through AppHost,
 * against a local stub host started before each test. They cover the rows built from the feed, the
 * player bar, the options and row menus, sharing, downloads, track info dialogs, and the episode
 * screen's seek and download progress. setUp fixes every track's length at 10000 ms and enables
 * in-place downloads. tearDown closes the host, so no activity or service outlives its test. Two
 * tests send a single URL to a test-owned HttpServer by swapping the default ProxySelector, which
 * they restore in finally.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen 1577758796_771dd8168b_25d812e598 (list and episode activities), run as the app joins it: on the real
 * AudioService and AudioCacheService (bound through the binders they return; the services the screens start are handed
 * to them, the intent services run in place) and the stub podcast host's feed. After expansion the list holds the
 * feed's two episodes, the asset and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577758796Test {

    /**
     * Row 0 holds the newer episode and row 1 the older one, so SECOND is the first row and FIRST
     * the second.
     */
    private static final String SECOND = TestHost.BASE + "audio/episode2.mp3";
    private static final String FIRST = TestHost.BASE + "audio/episode1.mp3";

    /**
     * The host owns the application, the bound services and the opened activities; audio and cache
     * are the same instances the screens bind to, so the assertions read the state the screens
     * changed.
     */
    private AppHost host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen opens, because the list expands the stub host's feed as it
        // opens.
        TestHost.start();
        // what the device's player finds at every track (the asset is opened as a file descriptor)
        audioLasting(10000);
        host = new AppHost();
        // With this set, the download tests check the cache right after a download is chosen,
        // without polling for it.
        host.downloadInPlace = true;
        app = host.app;
        audio = host.audio;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Every test begins here; the null means no intent is passed to the list screen.
     */
    private Podcast_1577758796_771dd8168b_25d812e598 start() throws Exception {
        return host.open(Podcast_1577758796_771dd8168b_25d812e598.class, null);
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        assertEquals("Podcast 5", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Four rows: the feed's two episodes, newest first, then the asset and the live stream.
        assertEquals(4, rows.getChildCount());
        assertEquals("Second Episode", rowTitle(rows, 0));
        assertEquals("First Episode", rowTitle(rows, 1));
        assertEquals("Introduction", rowTitle(rows, 2));
        assertEquals("Live", rowTitle(rows, 3));

        // Refresh expands the feed again into a new playlist; its spinner stops when the expansion is done
        EpisodeListAdapter adapter = (EpisodeListAdapter) rows.getAdapter();
        // Kept so that an identity check can show Refresh built new items instead of reusing the
        // old ones.
        AudioItem shown = adapter.getItem(0);
        Menu menu = optionsMenu(list);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The expanded action view is the spinner; it stays expanded until the queued expansion is
        // run.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Runs the pending expansion work and its main-thread callback; only after this does the
        // spinner collapse and the adapter hold new items.
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertNotSame(shown, adapter.getItem(0));
        assertEquals(4, rows.getChildCount());
        assertEquals("Second Episode", rowTitle(rows, 0));
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsAndMovesThroughTheList() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        // Row 1 is FIRST; once it plays, its row menu offers Pause in place of Stream.
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        host.click(list, R.id.pause);
        assertTrue(audio.isPaused());
        host.click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // Prev from row 1 goes to row 0 (SECOND); the two Nexts then reach row 1 and row 2, the
        // asset, whose uri is its bare name rather than a URL.
        host.click(list, R.id.prev);
        assertEquals(SECOND, audio.getCurrentItem().uri);
        host.click(list, R.id.next);
        assertEquals(FIRST, audio.getCurrentItem().uri);
        host.click(list, R.id.next);
        assertEquals("intro.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        host.click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    /**
     * The screen's options live on its Toolbar, so the menu is read from there and its items are
     * fired with performIdentifierAction.
     */
    private static Menu optionsMenu(Podcast_1577758796_771dd8168b_25d812e598 list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void repeatModeAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        host.chooseFromRow(list, 0, R.string.audio_context_menu_stream);
        Menu menu = optionsMenu(list);
        // repeat_mode_all sets ALL_TRACKS and repeat_mode_single sets ONE_TRACK on the service's
        // playlist, not on the screen.
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_single, 0));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        // With row 0 playing, this starts the episode activity with TRACK_INDEX 0, the playing
        // row.
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        Intent episode = started(list, Podcast_1577758796_771dd8168b_25d812e598_Episode.class);
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(optionsMenu(list).performIdentifierAction(R.id.share, 0));
        // The options menu shares the playing episode as its title and URL only.
        assertEquals("Listening to First Episode " + FIRST, sharedText(list));

        host.chooseFromRow(list, 0, R.string.audio_context_menu_share);
        // A row's Share adds podcast, host and date in parentheses between the title and the URL.
        assertEquals("Listening to Second Episode (Sample Podcast, Sample Host, Dec 8, 2026) " + SECOND,
                sharedText(list));
    }

    @Test
    public void downloadsAnEpisodeThenDeletesItFromTheRowMenu() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        assertNull(rowMenuItem(list, 0, R.string.audio_context_menu_download)); // the screen offers no download
        // Group 12 reaches the handler's download for row 0 even though the menu hides it; with
        // in-place downloads the file is cached when this returns.
        host.chooseGroup(list, 12, 0);
        assertTrue(cache.hasFile(SECOND));
        File file = new File(cache.getFilePath(SECOND));
        assertTrue(file.exists());
        // Once the episode is cached, its row menu offers Play.
        assertNotNull(rowMenuItem(list, 0, R.string.audio_context_menu_play));

        host.chooseFromRow(list, 0, R.string.audio_context_menu_delete);
        // The file is removed off the main thread, so this polls for up to 5 seconds; host.run
        // then delivers the toast and the cache update.
        for (long end = System.currentTimeMillis() + 5000; file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.hasFile(SECOND));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // Once the file is gone, Delete leaves row 0's menu.
        assertNull(rowMenuItem(list, 0, R.string.audio_context_menu_delete));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        // Group 11 downloads row 1 and then plays it; isCachedPlayback shows that the service
        // plays the local copy, not the URL.
        host.chooseGroup(list, 11, 1);
        assertTrue(cache.hasFile(FIRST));
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheEpisodesTags() throws Exception {
        // Registered under FIRST's data source before the list opens, so the episode's dialog
        // finds album and year when it reads the tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577758796_771dd8168b_25d812e598 list = start();

        // Row 3 is the live stream; its dialog joins the title with host and show, and adds a
        // status block read from the stream host.
        Dialog live = host.trackInfo(list, 3);
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        Dialog episode = host.trackInfo(list, 1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        assertEquals("Samples", text(episode, R.id.album_text));
        assertEquals("2026", text(episode, R.id.year_text));
        // A remote episode's dialog has no status block.
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is read from the playlist's folder in the assets
        Dialog asset = host.trackInfo(list, 2);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
    }

    /**
     * Sends the app's requests for uri to server, as to a proxy, and returns the proxy selector to put back. The
     * server, of the test, answers as the stub host's file would not (slowly, or with an error).
     */
    private static ProxySelector route(String uri, HttpServer server) {
        // Returned so that the caller can restore it in finally; otherwise later tests would keep
        // routing through a stopped server.
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI requested) {
                // Only an exact string match with uri goes through the server as an HTTP proxy;
                // every other request connects directly.
                return Collections.singletonList(requested.toString().equals(uri)
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI requested, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsShownWithoutItAndNotAskedAgain() throws Exception {
        // Counts the requests that reach the failing server.
        AtomicInteger asked = new AtomicInteger();
        HttpServer broken = notFoundServer(asked);
        // Routes only the live stream's status page to the server that answers with an error.
        ProxySelector proxies = route(TestHost.BASE + "7.html", broken);
        try {
            Podcast_1577758796_771dd8168b_25d812e598 list = start();
            Dialog failed = host.trackInfo(list, 3);
            // The first dialog makes exactly one request, fails it, and shows the stream without a
            // status block.
            assertEquals(1, asked.get());
            assertEquals("Live", text(failed, R.id.title_text));
            assertNull(text(failed, R.id.shoutcast_text));

            Dialog again = host.trackInfo(list, 3);
            // The count stays at one: the failure is remembered and the page is not fetched again,
            // and the dialog shows the description instead.
            assertEquals(1, asked.get());
            assertEquals("Live", text(again, R.id.title_text));
            assertEquals("The live stream.", text(again, R.id.description_text));
        } finally {
            ProxySelector.setDefault(proxies);
            broken.stop(0);
        }
    }

    @Test
    public void whileAnEpisodeDownloadsItsRowOffersCancelWhichStopsTheDownload() throws Exception {
        // the episode's bytes come through a server of this test that stops halfway until the cancel is made
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        HttpServer slow = stallingServer(halfSent, resume);
        ProxySelector proxies = route(FIRST, slow);
        try {
            Podcast_1577758796_771dd8168b_25d812e598 list = start();
            // Calls the menu handler directly; the idle then records the FileDownloader start on
            // the application.
            list.onContextItemSelected(groupItem(list, 12, 1)); // download
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            // Built by hand and run on a worker thread, so the main thread stays free to send the
            // cancel while the transfer is blocked mid-file.
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            assertTrue(halfSent.await(5, TimeUnit.SECONDS));
            // Runs the main-thread updates from the half-done transfer so that the cache reports
            // DOWNLOADING.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(FIRST));

            list.onContextItemSelected(rowMenuItem(list, 1, R.string.audio_context_menu_cancel_download));
            Intent cancel = shadowOf(app).getNextStartedService();
            // onHandleIntent is busy on the worker, so the cancel intent goes straight to
            // onStartCommand; 2 is the second start id.
            downloader.onStartCommand(cancel, 0, 2);
            // Lets the server send the rest, so the worker's transfer loop can run on and finish
            // after the cancel.
            resume.countDown();
            // The join is bounded, so a stuck worker cannot hang the test.
            worker.join(5000);
            host.run();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(FIRST));
            assertFalse(new File(cache.getFilePath(FIRST)).exists());
            // After the cancel, no partial file remains and row 1's menu no longer offers Cancel.
            assertNull(rowMenuItem(list, 1, R.string.audio_context_menu_cancel_download));
        } finally {
            ProxySelector.setDefault(proxies);
            slow.stop(0);
        }
    }

    /** Opens the episode screen as a tap on the row does. */
    private Podcast_1577758796_771dd8168b_25d812e598_Episode openEpisode(
            Podcast_1577758796_771dd8168b_25d812e598 list, int row) throws Exception {
        return host.openEpisode(list, row, Podcast_1577758796_771dd8168b_25d812e598_Episode.class);
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysSeeksAndPauses() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598_Episode episode = openEpisode(start(), 1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        // Row 1 shows as its index plus one over the four tracks.
        assertEquals("2 of 4", text(episode, R.id.track_text));

        host.click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // onProgressChanged with fromUser true is what a drag sends; 4000 ms falls inside the
        // 10000 ms track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true); // the user drags the bar
        host.run();
        // Playback continues after the seek, so any position from 4000 up to, but not including,
        // 5000 is accepted.
        assertTrue(String.valueOf(audio.getPosition()), audio.getPosition() >= 4000 && audio.getPosition() < 5000);
        // The seek also stores 4000 as FIRST's progress in the cache.
        assertEquals(4000, cache.getProgress(FIRST));

        host.click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
    }

    @Test
    public void theEpisodeDownloadsWithProgressAndSharesItself() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598_Episode episode = openEpisode(start(), 0);
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.download).isVisible()); // the screen never enables download
        // Calls the handler directly, since the entry is hidden.
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        host.run();
        assertTrue(cache.hasFile(SECOND));
        // The stub's source file; once the download is complete, the bar's max and progress both
        // equal its length and the bar is hidden.
        long size = new File("stubs/podcast-host/www/audio/episode2.mp3").length();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));

        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Second Episode (Sample Host, Sample Podcast, Dec 8, 2026) " + SECOND,
                sharedText(episode));
    }
}
