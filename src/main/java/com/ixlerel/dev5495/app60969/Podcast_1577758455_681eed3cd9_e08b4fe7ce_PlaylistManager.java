/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. The resulting playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Every phase change goes through setStatus, which updates the volatile field
 * and also persists the status name to private shared preferences, so readStatus and its helpers
 * can report progress from any ContextWrapper. Results and failures go out as local broadcasts
 * whose actions, like the request actions, are built from getActionPrefix. A CANCEL intent is
 * caught in onStartCommand on the main thread before it is queued, so it can flag and stop the
 * store or builder already working.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager extends IntentService {

    /**
     * Shared by all instances: a successful load or expand sets it, EXPAND reads it as its source,
     * and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;

    // simple attributes:
    private volatile Playlist.PlaylistStore loader = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Only CANCEL sets this and nothing resets it, so once it is set, every later LOAD or EXPAND
     * handled by this instance reports a cancel.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager() {
        super("Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager exists whenever
        // onHandleIntent sends a result.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the store is not marked cancelled, so the write can finish. An
        // active builder is still cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand sees CANCEL before it enters the worker queue, so it takes effect
            // while another intent is still being handled. The CANCEL intent still passes to super
            // and later reaches onHandleIntent, which matches no action for it.
            if ((Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to one day. createLoadIntent
                // passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));

                // A null or empty filename skips loading and broadcasts an error with status
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, even a successful one, and the
                    // result is then dropped without replacing the current playlist. The builder
                    // is checked too, so a builder cancelled during an earlier EXPAND in this
                    // instance also makes this load report a cancel.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static is copied into a local so the whole expansion works on one playlist
                // even if the current playlist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // A missing resource id extra stays 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Only an empty filename turns off saving here. A null filename still reaches
                    // savePlaylist, which ends with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    Playlist p = null;
                    if (cancelled) {
                        p = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source id and url and copies its title,
                            // description, image and lastUpdated. The items come from four
                            // parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.url);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = sourcePlaylist.title;
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.lastUpdated = sourcePlaylist.lastUpdated;
                            p = expander.addItems(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The cancel check comes before the result check, so a cancel during the build
                    // wins even when a playlist was built.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (p != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before it becomes
                        // current and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(p);

                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);

                        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(resultIntent);

                        // When saving follows, savePlaylist replaces EXPANDED with SAVING and then
                        // SAVED or ERROR_SAVING. A second broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

                // SAVE writes whatever playlist is current at this moment. If none is current, the
                // outcome is ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");

                // Because SAVING is set before savePlaylist runs, onDestroy stops marking the
                // store cancelled from this point on.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(p, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            // For example, with maxAge 86400000 and an age of 90000000, the playlist is STALE. A
            // stored timestamp in the future gives a negative age, which is also treated as stale.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null and leaves the status unchanged here.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // NOT_FOUND to be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save store replaces loader, so a later CANCEL marks this save store as
            // cancelled.
            loader = new Playlist.PlaylistStore(playlistToSave);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is persisted at once on the calling thread, so readers in other components see
     * the status as it changes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5495.app60969.Podcast_1577758455_681eed3cd9_e08b4fe7ce.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously rather than in the background, so the value is
                // stored before the next step of the handler runs.
                editor.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN. A stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev5495.app60969.Podcast_1577758455_681eed3cd9_e08b4fe7ce.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check, so a playlist loaded through this intent is
        // never reported STALE.
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The status extra is always sent, while filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Shared prefix for both the request actions this service accepts and the broadcast actions it
     * sends.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5495.app60969.Podcast_1577758455_681eed3cd9_e08b4fe7ce.PlaylistManager.";
    }
}
