package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the launcher activity, the first of activity_000_classes, with the stub podcast host
 * running and AppHost playing the device's part for its services, waits for its episode list and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsItsTitleAndEpisodes() throws Exception {
        TestHost.start();
        AppHost host = new AppHost();
        AppCompatActivity launcher =
                Robolectric.buildActivity(Podcast_1577756635_b19a65dbb0_ca67121665.class).setup().get();
        RecyclerView list = launcher.findViewById(R.id.recycler);
        host.waitFor(() -> list.getChildCount() > 0);

        String title = String.valueOf(launcher.getSupportActionBar().getTitle());
        System.out.println("== " + title);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("   " + ((TextView) list.getChildAt(i).findViewById(R.id.titleView)).getText());
        }
        assertEquals(launcher.getString(R.string.Podcast_1577756635_b19a65dbb0_ca67121665_activity_title), title);
        host.close();
    }
}
