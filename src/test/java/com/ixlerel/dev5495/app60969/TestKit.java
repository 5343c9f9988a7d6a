package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the screen and service tests share besides AppHost: looking at a screen's rows, menus, dialogs and started
 * activities, the device's conditions (network, player), servers of a test and a broadcast recorder.
 */
final class TestKit {
    private TestKit() {
    }

    /** The list's rows. */
    static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.recycler);
    }

    /** The list's row at index row. */
    static View row(Activity list, int row) {
        return rows(list).getChildAt(row);
    }

    /** The title the row at index row shows. */
    static String rowTitle(RecyclerView rows, int row) {
        return text(rows.getChildAt(row), R.id.titleView);
    }

    /** The entry titled titleId in the context menu that a long press on the row builds, null if none. */
    static MenuItem rowMenuItem(Activity list, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** A context menu entry of the handler's group for row, for the groups the row menu never offers. */
    static MenuItem groupItem(Context context, int groupId, int row) {
        return new ContextMenuBuilder(context).add(groupId, row, 0, "");
    }

    /** The text of the TextView viewId under parent. */
    static String text(View parent, int viewId) {
        return String.valueOf(((TextView) parent.findViewById(viewId)).getText());
    }

    /** The text of the activity's TextView viewId. */
    static String text(Activity activity, int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    /** The text of the dialog's TextView viewId, null if the view is hidden. */
    static String text(Dialog dialog, int viewId) {
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    /** The intent of the activity that activity started last, which must be of class type. */
    static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text of the activity's last started intent, which must be an ACTION_SEND. */
    static String sharedText(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The device is on Wi-Fi (the lists keep a downloaded file only there). */
    static void onWifi() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the device's player finds at each of sources, or at any source if none is named: millis ms of audio. */
    static void audioLasting(int millis, String... sources) {
        if (sources.length == 0) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
        for (String source : sources) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }

    /** The address of path on a server of the test. */
    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts a server on 127.0.0.1 that counts the requests in asked and answers each with 404. */
    static HttpServer notFoundServer(AtomicInteger asked) throws IOException {
        return serve(exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    /** Starts a server on 127.0.0.1 of 32 KiB audio files that count down sent halfway and wait (20 s) for release. */
    static HttpServer stallingServer(CountDownLatch sent, CountDownLatch release) throws IOException {
        return serve(exchange -> {
            byte[] half = new byte[16 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * half.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(half);
                body.flush();
                sent.countDown();
                release.await(20, TimeUnit.SECONDS);
                body.write(half);
            } catch (IOException | InterruptedException hungUp) {
                // the downloader hung up, or the test ended
            }
        });
    }

    private static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Records the broadcasts it receives. */
    static final class Recorder extends BroadcastReceiver {
        private final List<Intent> heard = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }

        /** The last broadcast of action heard, null if none. */
        Intent last(String action) {
            for (int i = heard.size() - 1; i >= 0; i--) {
                if (action.equals(heard.get(i).getAction())) return heard.get(i);
            }
            return null;
        }

        /** How many broadcasts of action were heard. */
        int count(String action) {
            int count = 0;
            for (Intent intent : heard) if (action.equals(intent.getAction())) count++;
            return count;
        }
    }
}
