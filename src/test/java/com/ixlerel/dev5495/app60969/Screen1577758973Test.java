package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Screen 1577758973_1e5e4e77a5_dd5d7660a8 (list and episode activities), run as the app joins it: on the real
 * AudioService and AudioCacheService (bound through the binders they return; the services the screens start are handed
 * to them, the intent services run in place). Its arrays list an asset, a remote episode and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577758973Test {

    private static final String EPISODE = TestHost.BASE + "audio/episode1.mp3";
    private static final String LIVE = TestHost.BASE + "live.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;

    /**
     * Activities and services of earlier tests in this JVM stay registered on the process-wide LocalBroadcastManager
     * and their cache maps in the static registry: each test starts from (and leaves) a fresh manager and registry.
     */
    @After
    public void forgetOtherTests() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat", null);
    }

    @Before
    public void setUp() throws Exception {
        forgetOtherTests();
        TestHost.start();
        // what the device's player finds at any track (the asset opens as a file descriptor): 10 s of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowApplication shadow = shadowOf(app);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (Intent bind : new Intent[] {new Intent(app, AudioCacheService.class), // the audio service's
                new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, app, AudioCacheService.class)}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
    }

    /** Runs the main looper and the services started meanwhile until nothing is left to do. */
    private void run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            String name = next.getComponent().getClassName();
            boolean bind = next.getAction() == null; // binds are listed too
            if (name.equals(AudioService.class.getName())) {
                if (!bind) audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (!bind) cache.onStartCommand(next, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                // downloads run on the downloader's own thread, so that a cancel can reach a running one
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(next, 0, i);
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                handle.invoke(Robolectric.buildService(type, next).create().get(), next);
            }
        }
    }

    /** Runs the app (run()) until done holds; fails after 20 s. */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    private Podcast_1577758973_1e5e4e77a5_dd5d7660a8 start() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list =
                Robolectric.buildActivity(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.class).setup().get();
        run();
        return list;
    }

    /** The entry titled titleId in the context menu that a long press on the row builds, null if none. */
    private static MenuItem rowMenuItem(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the row's context menu entry titled titleId, which must be offered. */
    private void chooseFromRow(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list, int row, int titleId) throws Exception {
        MenuItem item = rowMenuItem(list, row, titleId);
        assertNotNull(list.getString(titleId) + " not offered", item);
        list.onContextItemSelected(item);
        run();
    }

    /** Chooses group's entry for the row as the screen's context item handler gets it (for entries it never offers). */
    private void chooseHandled(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list, int group, int row) throws Exception {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(group, row, 0, ""));
        run();
    }

    private void click(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list, int buttonId) throws Exception {
        list.findViewById(buttonId).performClick();
        run();
    }

    private static String rowTitle(RecyclerView rows, int row) {
        return String.valueOf(((TextView) rows.getChildAt(row).findViewById(R.id.titleView)).getText());
    }

    @Test
    public void theListShowsTheTracksOfItsArraysAndRefreshExpandsThemAgain() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        assertEquals("Podcast 6", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Introduction", rowTitle(rows, 0));
        assertEquals("First Episode", rowTitle(rows, 1));
        assertEquals("Live", rowTitle(rows, 2));

        Playlist built = audio.getPlaylist();
        // nothing needs expanding, so the screen takes Refresh out of its menu; its handler still works
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        run();
        Playlist expanded = audio.getPlaylist();
        assertTrue(expanded != built && expanded.isSamePlaylist(built));
        assertEquals(3, rows.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_playlist.json").exists());
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsAndMovesThroughTheList() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        assertNull(rowMenuItem(list, 1, R.string.audio_context_menu_download)); // the screen offers no download
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        click(list, R.id.next);
        assertEquals(LIVE, audio.getCurrentItem().uri);
        click(list, R.id.prev);
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        chooseFromRow(list, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        chooseFromRow(list, 0, R.string.audio_context_menu_play);
                assertTrue(audio.isPlaying());
        assertEquals("intro.mp3", audio.getCurrentItem().uri);
        click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    /** Starts the list and streams its remote episode (row 1) from the row's menu. */
    private Podcast_1577758973_1e5e4e77a5_dd5d7660a8 streamEpisode() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        return list;
    }

    @Test
    public void repeatModeAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = streamEpisode();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class.getName(),
                episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = streamEpisode();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First Episode " + EPISODE, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRow(list, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Introduction intro.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Asks for a row's track info as the handler's group 6 does (the screen's row menu has no entry for it) and
     * returns the dialog shown once the load is done.
     */
    private Dialog trackInfo(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list, int row) throws Exception {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, row, 0, ""));
        if (list.trackInfoTask != null) ((AsyncTask<?, ?, ?>) list.trackInfoTask).get(20, TimeUnit.SECONDS);
        run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheStreamsStatusTheEpisodesTagsAndTheAssetsText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();

        Dialog live = trackInfo(list, 2);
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
        Dialog asset = trackInfo(list, 0);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAnUnreadableAssetSaysSo() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
            Playlist playlist = audio.getPlaylist(); // the screen's, handed over when it bound the service
            playlist.items.set(2, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3",
                    "Live", "The live stream.", AudioItem.Source.LIVE));
            playlist.items.set(0, new AudioItem("missing.mp3", "Introduction", "", AudioItem.Source.FILE));

            assertEquals("Live", text(trackInfo(list, 2), R.id.title_text));
            assertEquals("Live", text(trackInfo(list, 2), R.id.title_text));
            assertEquals(1, asked.get());
            assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

            trackInfo(list, 0);
            assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileAndTheRowMenuDeletesIt() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        // the handler's group 11: the row menu never offers downloads (showDownloadOptions is never set)
        chooseHandled(list, 11, 1);
        waitFor(() -> audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());
        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(new File("stubs/podcast-host/www/audio/episode1.mp3").length(), file.length());

        chooseFromRow(list, 1, R.string.audio_context_menu_delete);
        waitFor(() -> !file.exists());
        waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.hasFile(EPISODE));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheRowMenu() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 200; i++) { // a slow download: 20 s
                    exchange.getResponseBody().write(new byte[1024]);
                    exchange.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception closed) {
                // the app hung up
            }
            exchange.close();
        });
        server.start();
        try {
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            audio.getPlaylist().items.set(1, new AudioItem(slow, "First Episode", "", AudioItem.Source.FILE));
            chooseHandled(list, 12, 1); // the handler's group 12, never offered either
            waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
            chooseFromRow(list, 1, R.string.audio_context_menu_cancel_download);
            waitFor(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.hasFile(slow));
        } finally {
            server.stop(0);
        }
    }

    /** Opens the episode screen by tapping the list's row. */
    private Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode openEpisode(int row) throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8 list = start();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class.getName(),
                intent.getComponent().getClassName());
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode episode =
                Robolectric.buildActivity(Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class, intent).setup().get();
        run();
        return episode;
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode episode = openEpisode(1);
        assertEquals("First Episode", String.valueOf(((TextView) episode.findViewById(R.id.title_text)).getText()));
        assertEquals("2 of 3", String.valueOf(((TextView) episode.findViewById(R.id.track_text)).getText()));

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run();
        assertEquals(4000, audio.getPosition());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First Episode " + EPISODE,
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEpisodeScreenDownloadsWithProgress() throws Exception {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode episode = openEpisode(1);
        // the handler of the options menu's Download (the screen hides the entry: downloadEnabled is never set)
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        waitFor(() -> cache.hasFile(EPISODE));
        run();
        long size = new File("stubs/podcast-host/www/audio/episode1.mp3").length();
        assertEquals(size, ((android.widget.ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals(episode.getString(R.string.status_downloaded),
                String.valueOf(((TextView) episode.findViewById(R.id.status_text)).getText()));
    }
}
