/*
 * Exercises a second podcast screen, whose list is built from the screen's arrays, with its list
 * and episode activities running on the services AppHost provides. Tests open the list with
 * start() or streamEpisode(). Entries the screen never shows are reached by calling their handlers
 * directly with RoboMenuItem or groupItem, and host.waitFor covers work that ends off the main
 * thread. Per-URI states in the cache, such as STREAMING, STOPPED, QUEUED and DOWNLOADED, and
 * AudioService's playback state are read back to check that rows, the player bar and dialogs
 * follow them.
 */
package com.ixlerel.dev5495.app60969;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.ixlerel.dev5495.app60969.TestKit.audioLasting;
import static com.ixlerel.dev5495.app60969.TestKit.groupItem;
import static com.ixlerel.dev5495.app60969.TestKit.onWifi;
import static com.ixlerel.dev5495.app60969.TestKit.row;
import static com.ixlerel.dev5495.app60969.TestKit.rowMenuItem;
import static com.ixlerel.dev5495.app60969.TestKit.sharedText;
import static com.ixlerel.dev5495.app60969.TestKit.started;
import static com.ixlerel.dev5495.app60969.TestKit.text;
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
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Screen 1577758455_681eed3cd9_e08b4fe7ce as the app joins it: its list and episode activities on the real
 * AudioService and AudioCacheService (AppHost plays the device's part) and the stub podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen1577758455Test {

    /**
     * EPISODE and LIVE are the two remote tracks in rows 1 and 2; row 0 is the asset intro.mp3.
     */
    private static final String EPISODE = "http://127.0.0.1:8642/audio/episode1.mp3";
    private static final String LIVE = "http://127.0.0.1:8642/live.mp3";

    private AppHost host;
    /**
     * The app is kept so tests can read the saved playlist file and status and the services it was
     * asked to start.
     */
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // Only these two URIs get the 10000 duration here; the path of a downloaded file is
        // registered in the test that plays it.
        audioLasting(10000, EPISODE, LIVE); // what the device's player finds at the remote tracks
        host = new AppHost();
        app = host.app;
        audio = host.audio;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Podcast_1577758455_681eed3cd9_e08b4fe7ce start() throws Exception {
        return host.open(Podcast_1577758455_681eed3cd9_e08b4fe7ce.class, null);
    }

    @Test
    public void theListShowsTheTracksOfItsArrays() throws Exception {
        // The screen shows three rows in array order: the asset, the episode and the live stream,
        // each title read from the row's titleView.
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = start();
        assertEquals("Podcast 4", String.valueOf(list.getSupportActionBar().getTitle()));
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Introduction", text(row(list, 0), R.id.titleView));
        assertEquals("First Episode", text(row(list, 1), R.id.titleView));
        assertEquals("Live", text(row(list, 2), R.id.titleView));
    }

    @Test
    public void refreshExpandsTheArraysAgainAndSavesThePlaylist() throws Exception {
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = start();
        // The options menu the activity builds for itself has no refresh item.
        Menu menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh)); // nothing to expand: the screen offers no refresh

        // The refresh handler still runs when called directly. After host.run, the manager reports
        // SAVED, the playlist file exists and the list keeps the same three rows.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        assertEquals(PlaylistStatus.SAVED, Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Podcast_1577758455_681eed3cd9_e08b4fe7ce_playlist.json").exists());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Live", text(row(list, 2), R.id.titleView));
    }

    @Test
    public void rowMenuStreamsAnEpisodeThatThePlayerBarAndRowsFollow() throws Exception {
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = start();
        assertNull(rowMenuItem(list, 1, R.string.audio_context_menu_download)); // the screen offers no download
        // Streaming row 1 marks EPISODE STREAMING in the cache, and the row's subtitle shows that
        // state's label.
        list.onContextItemSelected(rowMenuItem(list, 1, R.string.audio_context_menu_stream));
        host.waitFor(() -> cache.getStatus(EPISODE) == CacheItem.CacheState.STREAMING);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        String streaming = CacheItem.CacheState.STREAMING.getLabel(list);
        assertTrue(text(row(list, 1), R.id.subtitleView).contains(streaming));
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_pause));

        host.click(list, R.id.pause);
        assertTrue(audio.isPaused());
        host.click(list, R.id.play);
        assertTrue(audio.isPlaying());
        // From EPISODE, next moves to LIVE in row 2 and prev moves back to row 1.
        host.click(list, R.id.next);
        assertEquals(LIVE, audio.getCurrentItem().uri);
        host.click(list, R.id.prev);
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        host.click(list, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stop moves the cache entry to STOPPED, and the row's subtitle then drops the streaming
        // label.
        host.waitFor(() -> cache.getStatus(EPISODE) == CacheItem.CacheState.STOPPED);
        assertFalse(text(row(list, 1), R.id.subtitleView).contains(streaming));
    }

    /** Starts the list and streams its remote episode (row 1) from the row's menu. */
    private Podcast_1577758455_681eed3cd9_e08b4fe7ce streamEpisode() throws Exception {
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = start();
        host.chooseFromRow(list, 1, R.string.audio_context_menu_stream);
        return list;
    }

    @Test
    public void repeatModeAndGoToCurrentTrackFollowThePlayingEpisode() throws Exception {
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = streamEpisode();
        // The last repeat choice, ONE_TRACK, stands. goto_current_track opens the episode activity
        // with TRACK_INDEX 1, the playing row.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = started(list, Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode.class);
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void sharesThePlayingEpisodeFromTheMenuAndARowFromItsMenu() throws Exception {
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = streamEpisode();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to First Episode " + EPISODE, sharedText(list));

        // Row 0's share uses the asset's file name in place of a URL.
        list.onContextItemSelected(rowMenuItem(list, 0, R.string.audio_context_menu_share));
        assertEquals("Listening to Introduction intro.mp3", sharedText(list));
    }

    /** The screen never offers its download entries (groups 11, 12, 13, 19): their handlers are run as the menu would. */
    @Test
    public void downloadAndPlayThenDeleteAndCancelThroughTheRowMenuHandlers() throws Exception {
        onWifi(); // the list keeps a downloaded file (its cache entry protected) only there
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = start();
        // Group 11 on row 1 downloads EPISODE and then plays it. The duration for the downloaded
        // file's path is registered right after the request and before the wait for playback.
        list.onContextItemSelected(groupItem(list, 11, 1));
        audioLasting(10000, cache.getFilePath(EPISODE)); // what the device's player finds in the downloaded file
        host.waitFor(() -> audio.isPlaying());
        assertTrue(cache.hasFile(EPISODE));
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isCachedPlayback());
        // Once a file exists, the row menu offers Delete.
        assertNotNull(rowMenuItem(list, 1, R.string.audio_context_menu_delete));

        // Playback is stopped first; the delete then removes the file asynchronously, so the test
        // waits for it before checking hasFile.
        host.click(list, R.id.stop);
        File file = new File(cache.getFilePath(EPISODE));
        list.onContextItemSelected(rowMenuItem(list, 1, R.string.audio_context_menu_delete));
        host.waitFor(() -> !file.exists());
        assertFalse(cache.hasFile(EPISODE));

        // Group 12 queues the episode, and its status is QUEUED at once. Group 13 cancels it. Both
        // reach the app as started services in that order: a FileDownloader start, then a CANCEL
        // action carrying EPISODE as FROM_URI.
        list.onContextItemSelected(groupItem(list, 12, 1));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(EPISODE));
        list.onContextItemSelected(groupItem(list, 13, 1));
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("com.ixlerel.dev5495.app60969.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE, cancel.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI"));
    }

    /** The dialog that is showing, once it holds text in the view textId. */
    private void awaitDialogText(int textId) throws Exception {
        // Polls until the latest dialog is showing and its view textId holds non-empty text, so
        // assertions run only after track info has filled the dialog.
        host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(textId) != null
                    && ((TextView) dialog.findViewById(textId)).getText().length() > 0;
        });
    }

    /** Track info is never offered in the row menu (group 6): its handler is run as the menu would. */
    @Test
    public void trackInfoShowsAnEpisodesTagsAndALiveStreamsStatus() throws Exception {
        // Artist, album and year are registered for EPISODE before the list opens, so the
        // episode's dialog can show all three.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE), METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE), METADATA_KEY_ALBUM, "Sample Podcast");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE), METADATA_KEY_YEAR, "2026");
        Podcast_1577758455_681eed3cd9_e08b4fe7ce list = start();
        // Group 6 on row 1 opens track info for EPISODE; the Shoutcast heading is hidden for a
        // plain episode.
        list.onContextItemSelected(groupItem(list, 6, 1));
        awaitDialogText(R.id.artist_text);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("First Episode", text(dialog, R.id.title_text));
        assertEquals("Sample Host", text(dialog, R.id.artist_text));
        assertEquals("Sample Podcast", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // a fresh screen: Robolectric prepares a managed dialog only when it creates it
        list = start();
        // Group 6 on row 2 is the live stream. Its title joins the stream title and the
        // now-playing line with two line separators, and the artist heading is hidden.
        list.onContextItemSelected(groupItem(list, 6, 2));
        awaitDialogText(R.id.shoutcast_text);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The expected title is built with the platform's line separator, the one the assertion
        // below compares against.
        String newLine = System.getProperty("line.separator");
        assertEquals("Live" + newLine + newLine + "Sample Host - Live Hour", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    /**
     * Opens a fresh list and then the episode of row through the host, as a tap on that row would.
     */
    private Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode openEpisode(int row) throws Exception {
        return host.openEpisode(start(), row, Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode.class);
    }

    @Test
    public void theEpisodeScreenPlaysPausesSeeksAndShares() throws Exception {
        // Row 1 is EPISODE.
        Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode episode = openEpisode(1);
        assertEquals("First Episode", text(episode, R.id.title_text));

        host.click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        host.click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        // the episode has a cache entry now (its position and state) but no file: the controls' menu is the remote
        // one (stop, no play) and has nothing to delete
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The context menu is built on the play button, as a long press would build it.
        episode.findViewById(R.id.play).createContextMenu(menu);
        assertNotNull(menu.findItem(17));
        assertNull(menu.findItem(15));
        assertNull(menu.findItem(19));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // A user seek to 4000 reaches both AudioService's position and the cache entry's saved
        // progress after host.run. Playback is paused, so the position stays at exactly 4000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, audio.getPosition());
        assertEquals(4000, cache.getProgress(EPISODE));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // This screen's share text holds only the title and the URI.
        assertEquals("Listening to First Episode " + EPISODE, sharedText(episode));
    }

    /** The episode screen hides its Download item (downloadEnabled is never set): its handler is run as the menu would. */
    @Test
    public void theEpisodeScreenDownloadsWithProgress() throws Exception {
        Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode episode = openEpisode(1);
        // The download starts from the menu handler. host.run after the file appears lets the
        // screen's last progress update land. Then the bar's max is the file's length, the bar is
        // hidden and the status shows the DOWNLOADED label.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.waitFor(() -> cache.hasFile(EPISODE));
        host.run();
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertEquals(new File("stubs/podcast-host/www/audio/episode1.mp3").length(), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
    }
}
