package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen 1577758033_b3bf1d45ec_28174cd472 (list and episode activities) as the app joins it: on the real services
 * (AppHost) and the stub podcast host's feed. Expanded, the list holds the feed's two episodes, the asset and the live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577758033Test {

    private static final String FIRST = TestHost.BASE + "audio/episode1.mp3";
    private static final String SECOND = TestHost.BASE + "audio/episode2.mp3";

    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // what the device's player finds at every track: 10 s of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        audio = host.audio;
        cache = host.cache;
    }

    /** The activities opened, closed after the test so their receivers don't hear the next one. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private <A extends android.app.Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        host.close();
    }

    private void run() {
        host.run();
    }

    private Podcast_1577758033_b3bf1d45ec_28174cd472 start() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = open(Podcast_1577758033_b3bf1d45ec_28174cd472.class, null);
        run();
        return list;
    }

    /** The entry titled titleId in the context menu that a long press on the row builds, null if none. */
    private static MenuItem rowMenuItem(Podcast_1577758033_b3bf1d45ec_28174cd472 list, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the row's context menu entry titled titleId, which must be offered. */
    private void chooseFromRow(Podcast_1577758033_b3bf1d45ec_28174cd472 list, int row, int titleId) throws Exception {
        MenuItem item = rowMenuItem(list, row, titleId);
        assertNotNull(list.getString(titleId) + " not offered", item);
        list.onContextItemSelected(item);
        run();
    }

    /** A context menu entry of the handler's group for row, for the groups the row menu never offers. */
    private static MenuItem group(Podcast_1577758033_b3bf1d45ec_28174cd472 list, int groupId, int row) {
        return new ContextMenuBuilder(list).add(groupId, row, 0, "");
    }

    private void click(android.app.Activity activity, int buttonId) throws Exception {
        activity.findViewById(buttonId).performClick();
        run();
    }

    private static String rowTitle(RecyclerView rows, int row) {
        return String.valueOf(((TextView) rows.getChildAt(row).findViewById(R.id.titleView)).getText());
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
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

        Playlist before = audio.getPlaylist();
        assertTrue(saved.delete());
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.refresh));
        run();
        Playlist expanded = audio.getPlaylist();
        assertTrue(expanded != before && expanded.isSamePlaylist(before));
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(saved.exists());
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsAndMovesThroughTheList() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        click(list, R.id.prev);
        assertEquals(SECOND, audio.getCurrentItem().uri);
        click(list, R.id.next);
        assertEquals(FIRST, audio.getCurrentItem().uri);
        click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void repeatModesAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        list.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem current = shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track);
        assertTrue(current.isVisible());
        list.onOptionsItemSelected(current);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class.getName(),
                episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First Episode " + FIRST, share.getStringExtra(Intent.EXTRA_TEXT));

        list.onContextItemSelected(rowMenuItem(list, 2, R.string.audio_context_menu_share));
        assertEquals("Listening to Introduction intro.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Asks for a row's track info as the handler's group 6 does (the row menu has no entry for it) and returns the
     * dialog shown once the load is done.
     */
    private Dialog trackInfo(Podcast_1577758033_b3bf1d45ec_28174cd472 list, int row) throws Exception {
        list.onContextItemSelected(group(list, 6, row));
        if (list.currentLoadTask != null) ((AsyncTask<?, ?, ?>) list.currentLoadTask).get(20, TimeUnit.SECONDS);
        run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTagsOfAnEpisodeAndOfTheAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();

        Dialog live = trackInfo(list, 3);
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        Dialog episode = trackInfo(list, 1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        assertEquals("Sample Host", text(episode, R.id.artist_text));
        assertEquals("2026", text(episode, R.id.year_text));
        assertNull(text(episode, R.id.album_text));
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is read from the playlist's folder in the assets
        Dialog asset = trackInfo(list, 2);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
        assertNull(list.currentLoadTask);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAnUnreadableAssetShowsItsOwnFields() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
            Playlist playlist = audio.getPlaylist(); // the screen's, handed over when it bound the service
            playlist.items.set(3, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3",
                    "Live", "The live stream.", AudioItem.Source.LIVE));
            playlist.items.set(2, new AudioItem("missing.mp3", "Introduction", "Not there.", AudioItem.Source.FILE));

            assertEquals("Live", text(trackInfo(list, 3), R.id.title_text));
            assertEquals("Live", text(trackInfo(list, 3), R.id.title_text));
            assertEquals(1, asked.get());
            assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

            Dialog asset = trackInfo(list, 2);
            assertEquals("Introduction", text(asset, R.id.title_text));
            assertEquals("Not there.", text(asset, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    /** Storage mounted and Wi-Fi: the list keeps a cached file marked downloaded only on Wi-Fi. */
    private static void onWifiWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadsAnEpisodeDownloadsAndPlaysAnotherAndDeletesTheFirst() throws Exception {
        onWifiWithStorage();
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        // the handler's groups 12 and 11: the row menu never offers downloads (downloadEnabled is never set)
        list.onContextItemSelected(group(list, 12, 0));
        host.waitFor(() -> cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        File second = new File(cache.getFilePath(SECOND));
        assertEquals(new File("stubs/podcast-host/www/audio/episode2.mp3").length(), second.length());

        list.onContextItemSelected(group(list, 11, 1));
        host.waitFor(() -> audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());

        chooseFromRow(list, 0, R.string.audio_context_menu_delete);
        host.waitFor(() -> !second.exists());
        host.waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.hasFile(SECOND));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheRowMenu() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[10000]);
                body.flush();
                release.await(20, TimeUnit.SECONDS);
                body.write(new byte[90000]);
            } catch (Exception ignored) {
                // the downloader hung up
            }
        });
        server.start();
        try {
            Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            audio.getPlaylist().items.set(0, new AudioItem(slow, "Slow", "", AudioItem.Source.FILE));
            list.onContextItemSelected(group(list, 12, 0));
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

            chooseFromRow(list, 0, R.string.audio_context_menu_cancel_download);
            release.countDown();
            File partial = new File(cache.getFilePath(slow));
            host.waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED && !partial.exists());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    /** Opens the episode of row as a tap on the row does. */
    private Podcast_1577758033_b3bf1d45ec_28174cd472_Episode openEpisode(int row) throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472 list = start();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class.getName(),
                open.getComponent().getClassName());
        Podcast_1577758033_b3bf1d45ec_28174cd472_Episode episode =
                open(Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class, open);
        run();
        return episode;
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        Podcast_1577758033_b3bf1d45ec_28174cd472_Episode episode = openEpisode(1);
        assertEquals("First Episode", String.valueOf(((TextView) episode.findViewById(R.id.title_text)).getText()));

        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run();
        assertTrue(audio.getPosition() >= 4000);
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to First Episode (Sample Host, Sample Podcast, ")
                && text.endsWith(") " + FIRST));
    }

    @Test
    public void theEpisodeScreenDownloadsItsEpisodeWithProgress() throws Exception {
        onWifiWithStorage();
        Podcast_1577758033_b3bf1d45ec_28174cd472_Episode episode = openEpisode(0);
        // the handler of the menu's Download: the screen never shows the entry (autoPlayEnabled is never set)
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.waitFor(() -> cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(new File("stubs/podcast-host/www/audio/episode2.mp3").length(), progress.getMax());
        assertEquals(episode.getString(R.string.status_downloaded),
                String.valueOf(((TextView) episode.findViewById(R.id.status_text)).getText()));
    }
}
