/*
 * Builds three-track playlists with each repeat mode and checks the index that previous() and
 * advance() return, where -1 means there is nowhere to move. Both calls also move the current
 * index.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that previous / next and the end of a track rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        String[] three = {"a.mp3", "b.mp3", "c.mp3"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.repeatMode = repeatMode;
        // The same names fill the three text arrays; only the number of tracks and their types
        // matter for navigation.
        return builder.addItems(three, three, three, new String[]{"audio", "audio", "audio"}).build();
    }

    @Test
    public void withoutRepeatThePlaylistStopsAtItsEnds() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        // With OFF and no current track, previous has nowhere to go. At index 2 neither kind of
        // advance wraps, and a refused advance leaves the index at 2.
        assertEquals(-1, playlist.previous());
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(1, playlist.previous());
        // From -1, meaning no current track, a manual advance starts at 0.
        playlist.setCurrentIndex(-1);
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void repeatOneReplaysOnlyWhenATrackEnds() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 only for AUTOMATIC, the end of a track. MANUAL moves on to 2
        // and then stops, as OFF does.
        assertEquals(1, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, playlist.advance(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // Previous from the start wraps to 2, so the following advance wraps from 2 back to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceMode.MANUAL));
    }
}
