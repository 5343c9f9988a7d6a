/*
 * Tests EpisodeListAdapter inside a real RecyclerView that shows a two-item playlist with a stub
 * cache provider. showList gives the list a fixed 480 by 800 layout so both rows are bound, and
 * the click and menu callbacks record the row indices they receive. The tests check row titles,
 * tap and long-press delivery, and the downloading status in the subtitle.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListAdapterTest {

    private static final String FIRST = "http://127.0.0.1:8642/audio/episode1.mp3";
    private static final String SECOND = "http://127.0.0.1:8642/audio/episode2.mp3";

    /**
     * Indices passed to openEpisode, in call order.
     */
    private final List<Integer> opened = new ArrayList<>();
    /**
     * Indices passed to buildTrackMenu, in call order.
     */
    private final List<Integer> menus = new ArrayList<>();
    private AppCompatActivity activity;
    private RecyclerView recyclerView;

    /** The download cache as the rows see it: SECOND is downloading, nothing else is cached. */
    private final AudioCacheProvider cache = new AudioCacheProvider() {
        @Override
        public int getProgress(String uri) {
            // No uri has a known progress.
            return -1;
        }

        @Override
        public CacheItem.CacheState getStatus(String uri) {
            return SECOND.equals(uri) ? CacheItem.CacheState.DOWNLOADING : CacheItem.CacheState.NONE;
        }
    };

    @Before
    public void showList() {
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem(FIRST, "First Episode", "", AudioItem.Source.FILE));
        playlist.items.add(new AudioItem(SECOND, "Second Episode", "The second one", AudioItem.Source.FILE));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new EpisodeListAdapter(activity,
                new EpisodeListAdapter.ItemClickListener() {
                    @Override
                    public void openEpisode(int index) {
                        opened.add(index);
                    }
                },
                new EpisodeListAdapter.ContextMenuListener() {
                    @Override
                    public void buildTrackMenu(ContextMenu menu, int trackIndex) {
                        menus.add(trackIndex);
                    }
                },
                playlist, cache, R.layout.podcast_list_row_podcast_1577756635_b19a65dbb0_ca67121665));
        activity.setContentView(recyclerView);
        // Without an explicit measure and layout the RecyclerView creates no view holders, and
        // row() would find none to return.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        // Returns null for a position that is not laid out, but 800 pixels holds both rows.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void rowsShowTheEpisodeTitles() {
        assertEquals("First Episode", text(0, R.id.titleView));
        assertEquals("Second Episode", text(1, R.id.titleView));
    }

    @Test
    public void tapOpensTheRowsEpisode() {
        row(1).performClick();
        // Tapping row 1 calls openEpisode exactly once, with index 1.
        assertEquals(List.of(1), opened);
    }

    @Test
    public void longPressBuildsTheRowsMenu() {
        row(1).performLongClick();
        // A long press on row 1 makes the adapter build the menu for track 1.
        assertEquals(List.of(1), menus);
    }

    @Test
    public void downloadingRowShowsItsState() {
        // The downloading row's subtitle includes the downloading status text, while the first
        // row, with status NONE and an empty description, gets an empty subtitle.
        assertTrue(text(1, R.id.subtitleView).contains(activity.getString(R.string.status_downloading)));
        assertEquals("", text(0, R.id.subtitleView));
    }
}
