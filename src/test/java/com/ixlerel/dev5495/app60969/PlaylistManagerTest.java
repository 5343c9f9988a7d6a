/*
 * Runs one screen's playlist manager service directly under Robolectric and checks the status and
 * the current playlist it leaves in its static slot. Intents go to onHandleIntent, so each request
 * completes before the next line runs. Each test starts the stub podcast host and first puts an
 * empty playlist with a folder into the slot, because EXPAND fills the playlist it finds there.
 * The tests chain EXPAND, LOAD and CANCEL and use the file that the manager saves in app storage.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * LOAD, EXPAND and SAVE through the reference screen's playlist manager, with the feed from the stub podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ID = "Podcast_1577756635_b19a65dbb0_ca67121665";
    /**
     * The name under which SAVE_AFTER_EXPANDING writes the playlist and LOAD reads it back.
     */
    private static final String FILE = ID + "_playlist.json";
    /**
     * Every extra key the manager reads is this prefix plus the extra's name.
     */
    private static final String EXTRA = "com.ixlerel.dev5495.app60969.PlaylistManager.extra.";

    private Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // The track arrays point the feed at this host, and the expanded episode URLs are expected
        // under TestHost.BASE, so the host must be up before any EXPAND.
        TestHost.start();
        // create() runs onCreate, so the service has the context it needs for resources and file
        // storage before onHandleIntent is called by hand.
        manager = Robolectric.buildService(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.class).create().get();
        putEmptyPlaylist();
    }

    /** What the screen puts in the manager's slot before it asks for an EXPAND. */
    private void putEmptyPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        // Only the folder is set; the first test checks that the expanded playlist keeps it.
        builder.folder = ID + "/podcast_playlist_0";
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private Intent expandIntent() {
        Intent intent = new Intent(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getActionPrefix()
                + "action.EXPAND");
        // Each *_RES_ID extra names one of the screen's string arrays: files or feed URLs, titles,
        // descriptions and track types.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Makes the EXPAND end in SAVED with FILE written; the first test's LOAD depends on that
        // file.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private PlaylistStatus status() {
        return Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getStatus(manager);
    }

    @Test
    public void aFeedExpandsIntoASavedPlaylistThatLoadsBack() {
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // Item 0 is the feed's Second Episode, with the feed's duration of 3, its date, artist and
        // album, and an absolute URL on the stub host.
        AudioItem second = expanded.getItem(0);
        assertEquals("Second Episode", second.title);
        assertEquals(TestHost.BASE + "audio/episode2.mp3", second.uri);
        assertEquals(3, second.duration);
        assertEquals("Tue, 08 Dec 2026 10:00:00 GMT", second.date);
        assertEquals("Sample Host", second.artist);
        assertEquals("Sample Podcast", second.album);
        // An empty description stays an empty string rather than null, and the feed's cover
        // becomes an absolute image URL.
        AudioItem first = expanded.getItem(1);
        assertEquals("First Episode", first.title);
        assertEquals("", first.description);
        assertEquals(TestHost.BASE + "cover.png", first.image);
        // The asset keeps its bare file name as uri, and the live entry is marked with the LIVE
        // source.
        assertEquals("intro.mp3", expanded.getItem(2).uri);
        assertEquals(AudioItem.Source.LIVE, expanded.getItem(3).source);
        assertEquals(ID + "/podcast_playlist_0", expanded.folder);

        // Emptying the slot means the LOAD can only get its playlist from the saved file; FRESH,
        // as opposed to STALE below, says the file was accepted.
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
        // A new object with the same id, folder, uris, titles, sources and duration shows that
        // these fields survive the round trip through the file.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(4, loaded.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).source, loaded.getItem(i).source);
        }
        assertEquals(3, loaded.getItem(0).duration);
    }

    @Test
    public void anExpandReachesTheAudioServicePlayingThatPlaylistWithNoScreenListening() {
        manager.onHandleIntent(expandIntent());
        Playlist first = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
        // Sets the length the player finds for item 0's uri before the audio service is asked to
        // play it.
        TestKit.audioLasting(1000, first.getItem(0).uri);
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(first);
        // The play intent names the track by index in an extra; index 0 is the feed's Second
        // Episode.
        Intent play = new Intent(audio.getPlayAction(), null, manager, AudioService.class);
        play.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", 0);
        audio.onStartCommand(play, 0, 1);

        putEmptyPlaylist(); // a refresh
        manager.onHandleIntent(expandIntent());
        // Idling the main looper runs whatever the second EXPAND posted there, before the service
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The service must hold the very same object as the manager's slot, with the same track
        // still current, although no screen is listening.
        assertSame(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        assertEquals(first.getItem(0).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void anExpandAfterACancelEndsCancelled() {
        // CANCEL is sent through onStartCommand, the path a new start takes on a running service;
        // the EXPAND handled after it ends CANCELLED_EXPANDING instead of building a playlist.
        manager.onStartCommand(new Intent(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getActionPrefix()
                + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void aStaleFileAndAMissingFileAreNotLoaded() throws Exception {
        Intent load = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.createLoadIntent(manager, FILE);
        // 86400000 ms is one day. No file has been written yet, so this LOAD ends NOT_FOUND.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        try (OutputStream out = manager.openFileOutput(FILE, 0)) {
            // A timestamp of 1000 ms after the epoch is far older than a day, so the same LOAD now
            // finds the file but ends STALE and leaves the slot null.
            out.write("{\"timestamp\":1000,\"id\":\"old\",\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpandError() {
        // The same manager, whose feed entry points at a path the host does not have.
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager missingFeed =
                new Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        // Builds a Resources on the app's assets, metrics and configuration, so
                        // every lookup works as before except the one overridden below.
                        Resources app = getApplicationContext().getResources();
                        return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                            @Override
                            public String[] getStringArray(int id) {
                                String[] entries = super.getStringArray(id);
                                // Only entry 0 of the track files array is replaced, pointing it
                                // at a path the stub host does not serve; all other arrays come
                                // back as read.
                                if (id == R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_files) {
                                    entries[0] = TestHost.BASE + "missing.xml";
                                }
                                return entries;
                            }
                        };
                    }
                };
        // Attaches a context to this particular instance and runs its onCreate, which buildService
        // cannot do because it creates its own instance from a class.
        ServiceController.of(missingFeed, null).create();
        missingFeed.onHandleIntent(expandIntent());
        // status() passes the setUp manager rather than missingFeed, yet it sees this expand's
        // result.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The slot still holds a playlist, but it has no items at all, not even the asset or the
        // live stream.
        assertEquals(0, Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist().size());
    }
}
