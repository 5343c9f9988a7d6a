/*
 * End-to-end cache tests that run against TestHost's HTTP server and stub audio files. They cover
 * a download, refusal while offline, rejection of an HTML answer, a cancel in mid-transfer, a
 * cancel with no extras, bookkeeping when a download's map is switched away, deletion, a
 * save-and-load round trip, and merging a screen's cache file. setUp creates one AudioCacheService
 * and registers a recorder for DOWNLOADED and DELETED, and tearDown unregisters it and destroys
 * every service the test built. Each run helper pops the oldest recorded service start and asserts
 * its class, so a test must consume the starts in exactly the order the service made them.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache end to end: AudioCacheService starts FileDownloader, AudioCacheSaver and AudioCacheLoader, which
 * Robolectric only records; each test runs them from the recorded intents and delivers their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache broadcasts; tests append DOWNLOADED or DELETED.
     */
    private static final String ACTION = "com.ixlerel.dev5495.app60969.AudioCache.broadcast.";
    /**
     * Prefix of the extras on those broadcasts, such as FROM_URI and TO_PATH.
     */
    private static final String EXTRA = "com.ixlerel.dev5495.app60969.extra.";
    /**
     * A cache file of the kind a single screen writes, which mergeCacheFile folds into the global
     * cache.
     */
    private static final String SCREEN_FILE = "Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service built here, including the second one in the save-and-load test, so tearDown
     * can destroy each of them.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final TestKit.Recorder recorder = new TestKit.Recorder();
    /**
     * The service under test, replaced in setUp for every test.
     */
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Starts the local HTTP host, so URIs under TestHost.BASE answer with the stub files.
        TestHost.start();
        // Services that other test classes of this sandbox left running are registered on the process-wide
        // LocalBroadcastManager and in the static map registry: start this test from a fresh manager and registry.
        AppHost.forgetOtherTests();
        service = newService();
        IntentFilter filter = new IntentFilter(ACTION + "DOWNLOADED");
        filter.addAction(ACTION + "DELETED");
        // An intent with no categories matches any filter, but a broadcast that carries
        // CATEGORY_DEFAULT matches only a filter that lists it, so the category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroying each controller stops the services, so none stays registered into the next
        // test.
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /** The next service start the app asked for, which must be of class cls. */
    private Intent nextStarted(Class<?> cls) {
        // Takes the oldest recorded start and removes it from the queue, so calling this twice
        // yields two different intents.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        // The service is run by hand on the test thread because Robolectric only records starts;
        // idling then delivers the broadcasts the run posted.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runLoader() {
        Intent intent = nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runSaver() {
        Intent intent = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers main-thread work until done holds (FileDeleteTask runs in the background), for at most 5 s. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Deadline of 5000 ms from now; each pass sleeps 5 ms so the background task can progress,
        // then idles to deliver whatever it posted.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            idle();
        }
        // Fails the test if the condition still does not hold once the deadline has passed.
        assertTrue(done.getAsBoolean());
    }

    private Intent lastBroadcast(String action) {
        return recorder.last(ACTION + action);
    }

    private String download(String uri) {
        // downloadFile returns true when it accepts the download and records a FileDownloader
        // start.
        assertTrue(service.downloadFile(uri, false));
        runDownloader();
        // Returns the path the cache assigns to uri, whether or not a file was written there.
        return service.getFilePath(uri);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() {
        String uri = TestHost.BASE + "audio/episode1.mp3";
        String path = download(uri);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasFile(uri));
        // The file on disk has the same size as the stub the host served.
        assertEquals(new File("stubs/podcast-host/www/audio/episode1.mp3").length(), new File(path).length());
        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadIsRefusedWithoutANotification() {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertFalse(service.downloadFile(TestHost.BASE + "audio/episode1.mp3", false));
        // A refused download never posts a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerIsRefused() {
        // The host answers 7.html with an HTML page, which the download rejects: the status
        // becomes ERROR and no file stays on disk.
        String uri = TestHost.BASE + "7.html";
        String path = download(uri);

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        // halfSent opens once the stalling server has sent part of the body; resume lets it send
        // the rest.
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        HttpServer server = TestKit.stallingServer(halfSent, resume);
        try {
            String uri = TestKit.url(server, "/slow.mp3");
            assertTrue(service.downloadFile(uri, false));
            Intent download = nextStarted(FileDownloader.class);
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            // The transfer runs on its own thread so the test can cancel it while it is still half
            // done.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            assertTrue(halfSent.await(5, TimeUnit.SECONDS));

            service.cancelDownload(uri);
            Intent cancel = nextStarted(FileDownloader.class);
            // The cancel reaches the downloader through onStartCommand while the first transfer is
            // still blocked on the server.
            downloader.onStartCommand(cancel, 0, 2);
            // Only after the cancel is in place is the server released, so the transfer cannot
            // finish before it.
            resume.countDown();
            worker.join(5000);
            // the worker then takes the cancel intent from its queue
            downloader.onHandleIntent(cancel);
            idle();

            assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
            // A cancelled download leaves no file behind.
            assertFalse(new File(service.getFilePath(uri)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelWithNoExtrasCancelsWhateverRuns() {
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // A cancel intent without extras, sent when nothing is downloading, still produces a
        // BROADCAST_CANCELLED broadcast.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        idle();
        assertNotNull(recorder.last(FileDownloader.BROADCAST_CANCELLED));
    }

    @Test
    public void aDownloadForAnotherCacheFileThatTheCurrentMapHoldsIsAnnouncedOnce() throws Exception {
        String uri = TestHost.BASE + "audio/episode1.mp3";
        // The download starts while other_cache.dat is the current map, and that map is then
        // switched away before the download finishes.
        service.switchCache("other_cache.dat");
        runLoader();
        assertTrue(service.downloadFile(uri, false));
        Intent download = nextStarted(FileDownloader.class);
        service.switchCache("audio_cache.dat");
        // Switching away from other_cache.dat queued a save of it, which is run before the load of
        // audio_cache.dat.
        runSaver();
        runLoader();
        // The current map now holds the same uri too, so two maps know about this one download.
        service.setProgress(uri, 1);

        Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        runSaver(); // the current map, its last download done
        // The updater writes the finished download into other_cache.dat, the file of the map that
        // started it.
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();
        // Although two maps hold the uri, DOWNLOADED is broadcast exactly once.
        assertEquals(1, recorder.count(ACTION + "DOWNLOADED"));
        // Reading other_cache.dat straight from disk shows the download recorded as DOWNLOADED.
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheLoader.read(app, "other_cache.dat").getStatus(uri));
    }

    @Test
    public void deleteCacheRemovesTheFile() throws Exception {
        String uri = TestHost.BASE + "audio/episode2.mp3";
        File file = new File(download(uri));
        assertTrue(file.exists());

        // deleteCache returns at once; the file is removed in the background, and DELETED is
        // broadcast when that finishes.
        assertTrue(service.deleteCache(uri));
        idleUntil(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        // After deletion the uri reports READY, not NONE.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String uri = TestHost.BASE + "audio/episode1.mp3";
        service.switchCache("audio_cache.dat");
        runLoader(); // no file yet
        // The entry is given a progress of 1234, DOWNLOADED status and the protected flag before
        // the map is saved.
        service.setProgressAndStatus(uri, 1234, CacheItem.CacheState.DOWNLOADED);
        service.setProtected(uri, true);
        AudioCacheService.triggerSave(app, service);
        runSaver();

        AudioCacheService.registerCacheMap("audio_cache.dat", null); // as in a new process
        AudioCacheService second = newService();
        second.switchCache("audio_cache.dat");
        // The new service's load must restore the saved entry unchanged from audio_cache.dat.
        runLoader();

        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(uri));
        assertEquals(1234, second.getProgress(uri));
        assertTrue(second.hasFile(uri));
    }

    @Test
    public void screenCacheFileMergesIntoAudioCache() throws Exception {
        String screenUri = TestHost.BASE + "audio/episode1.mp3";
        String globalUri = TestHost.BASE + "audio/episode2.mp3";
        // A separate map with one entry at progress 500 is written as a screen's cache file.
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        screenMap.setProgress(screenUri, 500);
        AudioCacheSaver.write(app, SCREEN_FILE, screenMap);
        service.switchCache("audio_cache.dat");
        runLoader();
        service.setProgress(globalUri, 700);

        // Merging starts a loader; afterwards the global map holds the screen's entry at 500
        // beside its own at 700.
        service.mergeCacheFile(SCREEN_FILE);
        runLoader();
        assertEquals(500, service.getProgress(screenUri));
        assertEquals(700, service.getProgress(globalUri));
        // Once merged, the screen's file is deleted in the background.
        idleUntil(() -> !app.getFileStreamPath(SCREEN_FILE).exists());

        // A save after the merge writes both entries into audio_cache.dat.
        AudioCacheService.triggerSave(app, service);
        runSaver();
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals(500, saved.getProgress(screenUri));
        assertEquals(700, saved.getProgress(globalUri));
    }
}
