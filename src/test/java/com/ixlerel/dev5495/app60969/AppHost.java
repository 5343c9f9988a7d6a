package com.ixlerel.dev5495.app60969;

import static com.ixlerel.dev5495.app60969.TestKit.groupItem;
import static com.ixlerel.dev5495.app60969.TestKit.row;
import static com.ixlerel.dev5495.app60969.TestKit.rowMenuItem;
import static com.ixlerel.dev5495.app60969.TestKit.started;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app's services under Robolectric, which only records started services and binds
 * with no binder: it creates AudioService and AudioCacheService and hands their binders to bindService, delivers the
 * intents started meanwhile to them, runs FileDownloader on its own thread (or in place, if downloadInPlace) and the
 * other intent services in place. It also opens the screens' activities and works them as a user does.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    /** The activities opened, closed by close() so that their receivers don't hear the next test. */
    final List<ActivityController<?>> opened = new ArrayList<>();
    /** Whether FileDownloader runs in place, so that a download is over when run() returns. */
    boolean downloadInPlace;
    private FileDownloader downloader;

    AppHost() {
        forgetOtherTests(); // a test starts with a new install's cache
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

    /** Runs the app's AsyncTasks, then its main looper and the services started meanwhile, until nothing is left. */
    void run() {
        try {
            for (int round = 0; round < 2; round++) { // the second round finishes what the first one starts
                FutureTask<Void> queued = new FutureTask<>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(queued);
                queued.get(20, TimeUnit.SECONDS);
                runServices();
            }
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    private void runServices() throws ReflectiveOperationException {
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
            } else if (name.equals(FileDownloader.class.getName()) && !downloadInPlace) {
                // downloads run on the downloader's own thread, so that a cancel can reach a running one
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                downloader.onStartCommand(next, 0, i);
            } else {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                handle.invoke(Robolectric.buildService(type, next).create().get(), next);
            }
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

    /** Opens an activity of type with intent (null: none) to its resumed state and runs the app. */
    <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> activity = Robolectric.buildActivity(type, intent).setup();
        opened.add(activity);
        run();
        return activity.get();
    }

    /** Taps the activity's view viewId and runs the app. */
    void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        run();
    }

    /** Chooses the row's context menu entry titled titleId, which must be offered, and runs the app. */
    void chooseFromRow(Activity list, int row, int titleId) {
        MenuItem item = rowMenuItem(list, row, titleId);
        assertNotNull(list.getString(titleId) + " not offered", item);
        list.onContextItemSelected(item);
        run();
    }

    /** Chooses the handler's group for row (a group the row menu never offers) and runs the app. */
    void chooseGroup(Activity list, int groupId, int row) {
        list.onContextItemSelected(groupItem(list, groupId, row));
        run();
    }

    /** Asks for a row's track info through the handler's group 6 and returns the dialog shown once it is loaded. */
    Dialog trackInfo(Activity list, int row) {
        chooseGroup(list, 6, row);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the list's row and opens the episode screen, of class type, that the tap starts. */
    <A extends Activity> A openEpisode(Activity list, int row, Class<A> type) {
        row(list, row).performClick();
        return open(type, started(list, type));
    }

    /** Closes the activities and stops the services, so their receivers don't outlive the test. */
    void close() {
        for (ActivityController<?> activity : opened) activity.close();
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
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
