package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen 1577756635_b19a65dbb0_ca67121665 (the launcher: list and episode activities) as the app joins it, on the
 * real services (AppHost) and the stub podcast host's feed. Expanded, the list holds the feed's two episodes, the
 * asset and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577756635Test {

    private static final String FIRST = TestHost.BASE + "audio/episode1.mp3";
    private static final String SECOND = TestHost.BASE + "audio/episode2.mp3";

    private AppHost host;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // what the device's player finds at every track: 10 s of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // the cache maps live in a static registry: each test starts from an empty cache
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat", null);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // the screens' receivers sit in the process-wide LocalBroadcastManager until their activities stop
        for (ActivityController<?> activity : opened) activity.close();
        host.close();
    }

    private Podcast_1577756635_b19a65dbb0_ca67121665 start() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = open(
                Robolectric.buildActivity(Podcast_1577756635_b19a65dbb0_ca67121665.class));
        host.waitFor(() -> rows(list).getChildCount() == 4);
        return list;
    }

    private <T extends android.app.Activity> T open(ActivityController<T> activity) {
        opened.add(activity);
        return activity.setup().get();
    }

    private static RecyclerView rows(Podcast_1577756635_b19a65dbb0_ca67121665 list) {
        return list.findViewById(R.id.recycler);
    }

    private static String rowTitle(Podcast_1577756635_b19a65dbb0_ca67121665 list, int row) {
        return String.valueOf(((TextView) rows(list).getChildAt(row).findViewById(R.id.titleView)).getText());
    }

    /** The entry titled titleId in the context menu that a long press on the row builds, null if none. */
    private static MenuItem rowMenuItem(Podcast_1577756635_b19a65dbb0_ca67121665 list, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses the row's context menu entry titled titleId, which must be offered. */
    private void chooseFromRow(Podcast_1577756635_b19a65dbb0_ca67121665 list, int row, int titleId) {
        MenuItem item = rowMenuItem(list, row, titleId);
        assertNotNull(list.getString(titleId) + " not offered", item);
        list.onContextItemSelected(item);
        host.run();
    }

    /** An item of the handler's group for row, for the groups the row menu never offers. */
    private static MenuItem group(Podcast_1577756635_b19a65dbb0_ca67121665 list, int groupId, int row) {
        return new ContextMenuBuilder(list).add(groupId, row, 0, "");
    }

    private void click(android.app.Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        host.run();
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshExpandsItAgain() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        assertEquals("Podcast 1", String.valueOf(list.getSupportActionBar().getTitle()));
        assertEquals("Second Episode", rowTitle(list, 0));
        assertEquals("First Episode", rowTitle(list, 1));
        assertEquals("Introduction", rowTitle(list, 2));
        assertEquals("Live", rowTitle(list, 3));
        File saved = host.app.getFileStreamPath("Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        assertTrue(saved.exists());

        Playlist before = host.audio.getPlaylist();
        assertTrue(saved.delete());
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.refresh));
        host.run();
        Playlist expanded = host.audio.getPlaylist();
        assertTrue(expanded != before && expanded.isSamePlaylist(before));
        assertEquals(4, rows(list).getAdapter().getItemCount());
        assertTrue(saved.exists());

        // the next start shows the saved playlist (younger than a day) without expanding the feed again
        opened.remove(0).close();
        host.run();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Second Episode", "Saved Episode").getBytes(StandardCharsets.UTF_8));
        assertEquals("Saved Episode", rowTitle(start(), 0));
    }

    @Test
    public void aRowStreamsAndThePlayerBarPausesStopsMovesThroughTheListAndRewinds() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.audio.isPlaying());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);

        click(list, R.id.pause);
        assertTrue(host.audio.isPaused());
        click(list, R.id.play);
        assertTrue(host.audio.isPlaying());
        click(list, R.id.prev);
        assertEquals(SECOND, host.audio.getCurrentItem().uri);
        click(list, R.id.next);
        assertEquals(FIRST, host.audio.getCurrentItem().uri);

        // the list has no seek bar: its seek is the row's Rewind, offered once the track is past 0
        host.audio.seekTo(4000);
        chooseFromRow(list, 1, R.string.audio_context_menu_rewind);
        assertTrue(host.audio.getPosition() < 4000);
        click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
    }

    @Test
    public void repeatModesAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);

        list.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem current = shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track);
        assertTrue(current.isVisible());
        list.onOptionsItemSelected(current);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class.getName(),
                episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First Episode " + FIRST, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRow(list, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Introduction intro.mp3",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Asks for a row's track info through the handler's group 6 (buildTrackMenu never adds the entry) and returns
     * the dialog shown once the load is done.
     */
    private Dialog trackInfo(Podcast_1577756635_b19a65dbb0_ca67121665 list, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it at every show): drop
        // the one shown before, so that this one is prepared
        list.removeDialog(Podcast_1577756635_b19a65dbb0_ca67121665.DIALOG_TRACK_INFO);
        list.onContextItemSelected(group(list, 6, row));
        if (list.loaderTask != null) ((AsyncTask<?, ?, ?>) list.loaderTask).get(20, TimeUnit.SECONDS);
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheTitleAndDescriptionOfAnEpisodeAndOfTheAsset() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();

        Dialog live = trackInfo(list, 3);
        assertEquals("Live\n\nSample Host - Live Hour", text(live, R.id.title_text));
        assertEquals("Status: on the air\nListeners: 12 (25 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(live, R.id.shoutcast_text));

        // an episode's tags are read (MetadataLoadTask), but this screen shows only the item's own fields
        Dialog episode = trackInfo(list, 0);
        assertEquals("Second Episode", text(episode, R.id.title_text));
        assertEquals("The second episode of the sample feed.", text(episode, R.id.description_text));
        assertNull(text(episode, R.id.shoutcast_text));

        // the asset is opened in the playlist's folder of the assets (AssetLoadTask)
        Dialog asset = trackInfo(list, 2);
        assertEquals("Introduction", text(asset, R.id.title_text));
        assertEquals("A short recording that ships with the app.", text(asset, R.id.description_text));
        assertNull(list.loaderTask);
    }

    @Test
    public void downloadsAnEpisodeDownloadsAndPlaysAnotherAndDeletesTheFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        // the handler's groups 12 and 11: the row menu never offers them (cacheDownloadEnabled is never set)
        list.onContextItemSelected(group(list, 12, 0));
        host.waitFor(() -> host.cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        File second = new File(host.cache.getFilePath(SECOND));
        assertEquals(new File("stubs/podcast-host/www/audio/episode2.mp3").length(), second.length());

        list.onContextItemSelected(group(list, 11, 1));
        host.waitFor(() -> host.audio.isPlaying());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isCachedPlayback());

        chooseFromRow(list, 0, R.string.audio_context_menu_delete);
        host.waitFor(() -> !second.exists());
        host.waitFor(() -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(host.cache.hasFile(SECOND));
    }

    @Test
    public void aRunningDownloadIsCancelledFromTheRowMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
            Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            host.audio.getPlaylist().items.set(0, new AudioItem(slow, "Slow", "", AudioItem.Source.FILE));
            list.onContextItemSelected(group(list, 12, 0));
            host.waitFor(() -> host.cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);

            chooseFromRow(list, 0, R.string.audio_context_menu_cancel_download);
            release.countDown();
            File part = new File(host.cache.getFilePath(slow));
            // the downloader's thread stops at its next read and deletes the unfinished file
            host.waitFor(() -> host.cache.getStatus(slow) == CacheItem.CacheState.CANCELLED && !part.exists());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    /** Opens the episode of row as a tap on the row does. */
    private Podcast_1577756635_b19a65dbb0_ca67121665_Episode openEpisode(int row) throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665 list = start();
        rows(list).getChildAt(row).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class.getName(),
                open.getComponent().getClassName());
        Podcast_1577756635_b19a65dbb0_ca67121665_Episode episode =
                open(Robolectric.buildActivity(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class, open));
        host.run();
        return episode;
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        Podcast_1577756635_b19a65dbb0_ca67121665_Episode episode = openEpisode(1);
        assertEquals("First Episode", String.valueOf(((TextView) episode.findViewById(R.id.title_text)).getText()));

        click(episode, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(FIRST, host.audio.getCurrentItem().uri);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertTrue(host.audio.getPosition() >= 4000);
        click(episode, R.id.pause);
        assertTrue(host.audio.isPaused());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to First Episode (") && text.endsWith(") " + FIRST));
    }

    @Test
    public void inDownloadModeTheEpisodeScreenDownloadsItsEpisodeWithProgressAndThenPlaysTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("stream_mode", StreamMode.DOWNLOAD.name()).commit();
        Podcast_1577756635_b19a65dbb0_ca67121665_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        host.waitFor(() -> host.cache.getStatus(SECOND) == CacheItem.CacheState.DOWNLOADED);
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        long size = new File("stubs/podcast-host/www/audio/episode2.mp3").length();
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        assertEquals(episode.getString(R.string.status_downloaded),
                String.valueOf(((TextView) episode.findViewById(R.id.status_text)).getText()));
        assertEquals(size, new File(host.cache.getFilePath(SECOND)).length());

        // the download carries no play request: the next tap plays the downloaded file
        click(episode, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(SECOND, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isCachedPlayback());
    }
}
