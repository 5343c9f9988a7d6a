package com.ixlerel.dev5495.app60969;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app's services under Robolectric, which only records started services and binds
 * with no binder: it creates AudioService and AudioCacheService and hands their binders to bindService, delivers the
 * intents started meanwhile to them, runs FileDownloader on its own thread and the other intent services in place.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    private FileDownloader downloader;

    AppHost() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // static: a test starts with a new install's cache
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String action : new String[] {null, "com.ixlerel.dev5495.app60969.AudioCache.action.START"}) {
            offer(cache, new Intent(action, null, app, AudioCacheService.class));
        }
        audio = Robolectric.buildService(AudioService.class).create().get(); // binds the cache: offered above
        for (String action : new String[] {null, AudioService.ACTION_START, AudioService.ACTION_PLAY,
                AudioService.ACTION_PAUSE, AudioService.ACTION_STOP, AudioService.ACTION_PREV, AudioService.ACTION_NEXT}) {
            offer(audio, new Intent(action, null, app, AudioService.class));
        }
        run();
    }

    private void offer(Service service, Intent bind) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, service.getClass()), service.onBind(bind));
    }

    /** Runs the main looper and the services started meanwhile until nothing is left to do. */
    void run() {
        try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            ShadowApplication shadow = shadowOf(app);
            for (int i = 1; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadow.getNextStartedService();
                if (next == null) return;
                String name = next.getComponent().getClassName();
                boolean bind = next.getAction() == null; // Robolectric lists the two services' binds too
                if (name.equals(AudioService.class.getName())) {
                    if (!bind) audio.onStartCommand(next, 0, i);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    if (!bind) cache.onStartCommand(next, 0, i);
                } else if (name.equals(FileDownloader.class.getName())) {
                    // downloads run on the downloader's own thread, so that a cancel can reach a running one
                    if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                    downloader.onStartCommand(next, 0, i);
                } else {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    handle.invoke(Robolectric.buildService(type, next).create().get(), next);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until done holds; fails after 20 s. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Stops the services, so their receivers don't outlive the test. */
    void close() {
        if (downloader != null) downloader.onDestroy();
        audio.onDestroy();
        cache.onDestroy();
        forgetOtherTests();
    }

    /**
     * The support library's LocalBroadcastManager and the cache-map registry are process-wide: activities and services
     * of earlier tests stay registered there, so each test starts from (and leaves) a fresh manager and registry.
     */
    static void forgetOtherTests() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }
}
