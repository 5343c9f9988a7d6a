package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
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

    private static final String SECOND = TestHost.BASE + "audio/episode2.mp3";
    private static final String FIRST = TestHost.BASE + "audio/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // what the device's player finds at every track (the asset is opened as a file descriptor): 10 s of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // the cache maps are kept in a static registry: start each test from an empty cache
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1577758796_771dd8168b_25d812e598_cache.dat", null);
        ShadowApplication shadow = shadowOf(app);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (Intent bind : new Intent[] {new Intent(app, AudioCacheService.class), // as AudioService binds it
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
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                handle.invoke(Robolectric.buildService(type, next).create().get(), next);
            }
        }
    }

    private Podcast_1577758796_771dd8168b_25d812e598 start() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list =
                Robolectric.buildActivity(Podcast_1577758796_771dd8168b_25d812e598.class).setup().get();
        run();
        return list;
    }

    /** The entry titled titleId in the context menu that a long press on the row builds, null if none. */
    private static MenuItem rowMenuItem(Podcast_1577758796_771dd8168b_25d812e598 list, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the row's context menu entry titled titleId, which must be offered. */
    private void chooseFromRow(Podcast_1577758796_771dd8168b_25d812e598 list, int row, int titleId) throws Exception {
        MenuItem item = rowMenuItem(list, row, titleId);
        assertNotNull(list.getString(titleId) + " not offered", item);
        list.onContextItemSelected(item);
        run();
    }

    private void click(Podcast_1577758796_771dd8168b_25d812e598 list, int buttonId) throws Exception {
        list.findViewById(buttonId).performClick();
        run();
    }

    private static String rowTitle(RecyclerView rows, int row) {
        return String.valueOf(((TextView) rows.getChildAt(row).findViewById(R.id.titleView)).getText());
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        assertEquals("Podcast 5", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertEquals(4, rows.getChildCount());
        assertEquals("Second Episode", rowTitle(rows, 0));
        assertEquals("First Episode", rowTitle(rows, 1));
        assertEquals("Introduction", rowTitle(rows, 2));
        assertEquals("Live", rowTitle(rows, 3));

        // Refresh expands the feed again into a new playlist; its spinner stops when the expansion is done
        EpisodeListAdapter adapter = (EpisodeListAdapter) rows.getAdapter();
        AudioItem shown = adapter.getItem(0);
        Menu menu = optionsMenu(list);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertNotSame(shown, adapter.getItem(0));
        assertEquals(4, rows.getChildCount());
        assertEquals("Second Episode", rowTitle(rows, 0));
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsAndMovesThroughTheList() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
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
        click(list, R.id.next);
        assertEquals("intro.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    private static Menu optionsMenu(Podcast_1577758796_771dd8168b_25d812e598 list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void repeatModeAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        chooseFromRow(list, 0, R.string.audio_context_menu_stream);
        Menu menu = optionsMenu(list);
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_single, 0));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577758796_771dd8168b_25d812e598_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(optionsMenu(list).performIdentifierAction(R.id.share, 0));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First Episode " + FIRST, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRow(list, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Second Episode (Sample Podcast, Sample Host, Dec 8, 2026) " + SECOND,
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Chooses a group the screen's row menus never add (download, download and play, track info) by its handler. */
    private void chooseGroup(Podcast_1577758796_771dd8168b_25d812e598 list, int groupId, int row) throws Exception {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(groupId, row, 0, ""));
        run();
    }

    @Test
    public void downloadsAnEpisodeThenDeletesItFromTheRowMenu() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        assertNull(rowMenuItem(list, 0, R.string.audio_context_menu_download)); // the screen offers no download
        chooseGroup(list, 12, 0);
        assertTrue(cache.hasFile(SECOND));
        File file = new File(cache.getFilePath(SECOND));
        assertTrue(file.exists());
        assertNotNull(rowMenuItem(list, 0, R.string.audio_context_menu_play));

        chooseFromRow(list, 0, R.string.audio_context_menu_delete);
        for (long end = System.currentTimeMillis() + 5000; file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        run();
        assertFalse(file.exists());
        assertFalse(cache.hasFile(SECOND));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(rowMenuItem(list, 0, R.string.audio_context_menu_delete));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598 list = start();
        chooseGroup(list, 11, 1);
        assertTrue(cache.hasFile(FIRST));
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertTrue(audio.isCachedPlayback());
    }

    /** Asks for a row's track info by the handler's group 6 and returns the dialog shown once the load is done. */
    private Dialog trackInfo(Podcast_1577758796_771dd8168b_25d812e598 list, int row) throws Exception {
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, row, 0, ""));
        if (list.currentTask != null) ((AsyncTask<?, ?, ?>) list.currentTask).get(20, TimeUnit.SECONDS);
        run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheEpisodesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Podcast_1577758796_771dd8168b_25d812e598 list = start();

        Dialog live = trackInfo(list, 3);
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        Dialog episode = trackInfo(list, 1);
        assertEquals("First Episode", text(episode, R.id.title_text));
        assertEquals("Samples", text(episode, R.id.album_text));
        assertEquals("2026", text(episode, R.id.year_text));
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is read from the playlist's folder in the assets
        Dialog asset = trackInfo(list, 2);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
    }

    /**
     * Sends the app's requests for uri to server, as to a proxy, and returns the proxy selector to put back. The
     * server, of the test, answers as the stub host's file would not (slowly, or with an error).
     */
    private static ProxySelector route(String uri, HttpServer server) {
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI requested) {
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
        AtomicInteger asked = new AtomicInteger();
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        broken.start();
        ProxySelector proxies = route(TestHost.BASE + "7.html", broken);
        try {
            Podcast_1577758796_771dd8168b_25d812e598 list = start();
            Dialog failed = trackInfo(list, 3);
            assertEquals(1, asked.get());
            assertEquals("Live", text(failed, R.id.title_text));
            assertNull(text(failed, R.id.shoutcast_text));

            Dialog again = trackInfo(list, 3);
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
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            byte[] half = new byte[16 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * half.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(half);
                out.flush();
                halfSent.countDown();
                resume.await(5, TimeUnit.SECONDS);
                out.write(half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        ProxySelector proxies = route(FIRST, slow);
        try {
            Podcast_1577758796_771dd8168b_25d812e598 list = start();
            list.onContextItemSelected(new ContextMenuBuilder(list).add(12, 1, 0, "")); // download
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            assertTrue(halfSent.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(FIRST));

            list.onContextItemSelected(rowMenuItem(list, 1, R.string.audio_context_menu_cancel_download));
            Intent cancel = shadowOf(app).getNextStartedService();
            downloader.onStartCommand(cancel, 0, 2);
            resume.countDown();
            worker.join(5000);
            run();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(FIRST));
            assertFalse(new File(cache.getFilePath(FIRST)).exists());
            assertNull(rowMenuItem(list, 1, R.string.audio_context_menu_cancel_download));
        } finally {
            ProxySelector.setDefault(proxies);
            slow.stop(0);
        }
    }

    /** Opens the episode screen as a tap on the row does. */
    private Podcast_1577758796_771dd8168b_25d812e598_Episode openEpisode(
            Podcast_1577758796_771dd8168b_25d812e598 list, int row) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577758796_771dd8168b_25d812e598_Episode.class.getName(),
                intent.getComponent().getClassName());
        Podcast_1577758796_771dd8168b_25d812e598_Episode episode =
                Robolectric.buildActivity(Podcast_1577758796_771dd8168b_25d812e598_Episode.class, intent).setup().get();
        run();
        return episode;
    }

    private static String shown(android.app.Activity activity, int viewId) {
        return String.valueOf(((TextView) activity.findViewById(viewId)).getText());
    }

    @Test
    public void aRowOpensItsEpisodeWhichPlaysSeeksAndPauses() throws Exception {
        Podcast_1577758796_771dd8168b_25d812e598_Episode episode = openEpisode(start(), 1);
        assertEquals("First Episode", shown(episode, R.id.title_text));
        assertEquals("2 of 4", shown(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(FIRST, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true); // the user drags the bar
        run();
        assertTrue(String.valueOf(audio.getPosition()), audio.getPosition() >= 4000 && audio.getPosition() < 5000);
        assertEquals(4000, cache.getProgress(FIRST));

        episode.findViewById(R.id.pause).performClick();
        run();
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
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        run();
        assertTrue(cache.hasFile(SECOND));
        long size = new File("stubs/podcast-host/www/audio/episode2.mp3").length();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(episode.getString(R.string.status_downloaded), shown(episode, R.id.status_text));

        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second Episode (Sample Host, Sample Podcast, Dec 8, 2026) " + SECOND,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
