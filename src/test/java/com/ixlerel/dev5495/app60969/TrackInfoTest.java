/*
 * Checks three background loaders through their listeners: MetadataLoadTask reads tags for a URI
 * and AssetLoadTask for an asset file, both handing a MediaMetadata to heard::add, while
 * MetadataTask fetches a stream's status page and reports a DownloadResult, or an error code
 * followed by the empty result. Each test primes what it needs (shadow retriever tags, the stub
 * host or a local server), runs the task, calls finish so the main-thread delivery happens, and
 * then checks heard in order.
 */
package com.ixlerel.dev5495.app60969;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** The sample episode (its ID3 tags: Sample Host, Sample Podcast, 2026); the shadow retriever reads none itself. */
    private static final File SAMPLE = new File("stubs/podcast-host/www/audio/episode1.mp3");

    /**
     * Everything any listener receives, in arrival order; JUnit builds a fresh instance per test,
     * so each test starts with it empty.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Results go in as objects and errors as "url code" strings, so one list shows both and their
     * order.
     */
    private final MetadataTask.DownloadListener statusListener = new MetadataTask.DownloadListener() {
        @Override
        public void onDownloaded(DownloadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    /** Waits (bounded) for the background part, then runs the main-thread part. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 20 s for the background part; a timeout throws and fails the test instead
        // of hanging.
        task.get(20, TimeUnit.SECONDS);
        // Runs the queued main-looper work, where results reach the listener; without it heard
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow retriever answers only for a DataSource registered exactly like the one the task
     * uses, so each test builds it from the same input it executes.
     */
    private static void registerTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sample Host");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Sample Podcast");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2026");
    }

    private void assertTagsHeard() {
        MediaMetadata metadata = (MediaMetadata) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals("Sample Host", metadata.artist);
        assertEquals("Sample Podcast", metadata.album);
        assertEquals("2026", metadata.year);
    }

    @Test
    public void tagsOfAnEpisodeReachTheListener() throws Exception {
        String uri = TestHost.BASE + "audio/episode1.mp3";
        registerTags(DataSource.toDataSource(uri));
        MetadataLoadTask task = new MetadataLoadTask(heard::add);
        task.execute(uri);
        finish(task);
        assertTagsHeard();
    }

    @Test
    public void tagsOfAnAssetFileReachTheListener() throws Exception {
        AssetFileDescriptor file = new AssetFileDescriptor(
                ParcelFileDescriptor.open(SAMPLE, ParcelFileDescriptor.MODE_READ_ONLY), 0, SAMPLE.length());
        registerTags(DataSource.toDataSource(file.getFileDescriptor(), 0, SAMPLE.length()));
        AssetLoadTask task = new AssetLoadTask(heard::add);
        task.execute(file);
        finish(task);
        assertTagsHeard();
    }

    @Test
    public void aStatusPageBecomesAResult() throws Exception {
        // The stub host may already be running from an earlier test; start tolerates that.
        TestHost.start();
        MetadataTask task = new MetadataTask(statusListener);
        // Judging by the assertions, the status line's fields run current listeners, online, peak,
        // max, total, bitrate, then the title.
        task.execute(TestHost.BASE + "live.mp3");
        finish(task);
        // 7.html: 12,1,30,100,25,128,Sample Host - Live Hour
        DownloadResult result = (DownloadResult) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals("Sample Host - Live Hour", result.text());
        assertEquals(1, result.online);
        assertEquals(12, result.currentListeners);
        assertEquals(25, result.totalListeners);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void anUnreachablePageReportsAnErrorThenTheEmptyResult() throws Exception {
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + port + "/live.mp3";
        MetadataTask task = new MetadataTask(statusListener);
        task.execute(stream);
        finish(task);
        // -2 is the code for an unreachable page; the empty result follows it as a second call.
        assertEquals(stream + " -2", heard.get(0));
        // assertSame requires the very instance DownloadResult.empty() returns, not just an equal
        // one.
        assertSame(DownloadResult.empty(), heard.get(1));
    }

    @Test
    public void aPageWithoutAStatusLineReportsABadPage() throws Exception {
        // Serves a 200 page with no comma-separated status line, which should yield code -1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Stream status: online</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
            MetadataTask task = new MetadataTask(statusListener);
            task.execute(stream);
            finish(task);
            assertEquals(stream + " -1", heard.get(0));
            assertSame(DownloadResult.empty(), heard.get(1));
        } finally {
            // Stops at once without waiting for exchanges, even when an assertion fails.
            server.stop(0);
        }
    }
}
