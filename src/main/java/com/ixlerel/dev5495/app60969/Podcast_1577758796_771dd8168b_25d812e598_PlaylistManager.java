/*
 * IntentService that loads a playlist from a store file, expands the shared playlist from four
 * string-array resources, or saves it, and reports the outcomes through local broadcasts. The
 * static currentPlaylist links these steps: a successful load or expansion replaces it, and expand
 * and save read it, so it must first be set by a load or by setCurrentPlaylist, or those steps
 * report an error. Each step records its progress through setStatus, which also writes the status
 * name to shared preferences, so readStatus and the is* helpers can query it from any context.
 * Cancellation arrives in onStartCommand and reaches the worker through the volatile cancelled
 * flag and through the state of the store or builder.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the results locally.
 */
public class Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager extends IntentService {

    /**
     * The most recent playlist, whether loaded or expanded.
     */
    private static Playlist currentPlaylist;
    /**
     * Current status, also persisted to shared preferences so that other components can query it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store used by the current load or save.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Builder used by the current expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL in onStartCommand and read in onHandleIntent, hence volatile. It is
     * never reset, so once set, every later load or expand handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate. Every broadcast helper uses it, so onCreate must run before any intent
     * is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses the simple class name as the name of its worker thread.
     */
    public Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager() {
        super(Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.class.getSimpleName());
    }

    /**
     * Replaces the shared playlist that the next ACTION_EXPAND or ACTION_SAVE will read.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns the playlist last loaded, expanded or set, or null if there has been none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Lifecycle methods ========================================

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed. This is
        // skipped while the status is SAVING, so a save in progress keeps its store state.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // An unfinished expansion is cancelled in the same way.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Lifecycle method, and entry point for commands ========================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued for the worker, so a cancel takes effect
        // at once even while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel the current operation.
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the store state and the builder are all set, so the worker sees the
                // cancel at whichever of these points it checks.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even when intents are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService handles intents one at a time on its worker thread, so loads, expansions and
     * saves never run at the same time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String publicFilename, playlistId;
            long maxAgeMillis;
            final String action = intent.getAction();
            Playlist loadedPlaylist, expandedPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                publicFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Stale if older than 1 day.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once. The error broadcast carries no filename
                // when the extra was missing.
                if (publicFilename == null || "".equals(publicFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(publicFilename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(publicFilename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel reports
                // CANCELLED_LOADING even if a playlist was read. The expander is checked as well,
                // because a cancel sets state on both.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(publicFilename, null);
                    return;
                }
                // A null result without a cancel leaves in status whatever loadPlaylist set, such
                // as NOT_FOUND, STALE or ERROR_LOADING. If the store reported failure without
                // throwing, the status stays LOADING. That status is copied into the not-loaded
                // broadcast.
                if (loadedPlaylist == null) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_STATUS, status.name());
                    reply.putExtra(EXTRA_FILENAME, publicFilename);
                    broadcastManager.sendBroadcast(reply);
                    return;
                }
                // Only a successful load replaces currentPlaylist. The broadcast carries the
                // filename and the new playlist's id.
                if (loadedPlaylist != null) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    reply.putExtra(EXTRA_FILENAME, publicFilename);
                    reply.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(reply);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion starts from whatever playlist is shared at this moment. With none, it
                // fails with ERROR_EXPANDING and an error broadcast that has neither id nor
                // filename.
                Playlist base = currentPlaylist;
                if (base != null) {
                    playlistId = base.id;
                    // All four resource-id extras are required: a missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    publicFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save-after-expanding flag is read only when the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(publicFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    expandedPlaylist = null;
                    // A cancel that arrived before building starts is reported before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building, so a cancel from
                            // onStartCommand or onDestroy can reach it while addItems runs.
                            expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descsResId);
                            final String[] contentTypes = resources.getStringArray(typesResId);
                            // Only id, title, author, description, image URL and link come from
                            // the base playlist. The base playlist's items are not handed to the
                            // builder; only the four resource arrays are.
                            expander.author = base.author;
                            expander.description = base.description;
                            expander.imageUrl = base.imageUrl;
                            expander.link = base.link;
                            expandedPlaylist = expander.addItems(files, titles, descriptions, contentTypes).build();
                        }
                    }
                    // A cancel during the build is checked after build returns and overrides any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expansion before currentPlaylist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // The save runs in the same worker call, so the stored status moves from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, publicFilename);
                        }
                    } else {
                        // Reached when getResources returned null or the builder produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                publicFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist. A null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, publicFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // Helper methods ========================================

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new store for each load is kept in the field so that a cancel or onDestroy can mark
        // it. The time is taken before loading, so the time spent reading is not counted in the
        // age.
        store = new Playlist.PlaylistStore();
        Playlist loadedPlaylist = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            store.load(this, filename);
            // If the store ends cancelled or failed, null is returned and the status is left as it
            // was.
            if (!store.isCancelled() && !store.hasFailed()) {
                long storeAgeMillis = currentTimeMillis - store.timestamp;
                // The playlist is fresh when maxAgeMillis is 0 or less, or when its age lies in
                // 0..maxAgeMillis. For example, with the default of 86,400,000 ms, a timestamp
                // 90,000,000 ms old is STALE. A timestamp in the future gives a negative age,
                // which is also STALE.
                if (maxAgeMillis <= 0 || (storeAgeMillis >= 0 && storeAgeMillis <= maxAgeMillis)) {
                    loadedPlaylist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips the store entirely and goes straight
        // to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            // SAVING is set again because this method is also reached from expansion, where the
            // status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // onDestroy leaves this store uncancelled while the status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // ========================================

    private void setStatus(PlaylistStatus newStatus) {
        // Every status change is written through to preferences, so readStatus can see it from
        // another context.
        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = settings.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putString(key, status.name());
        // commit() writes synchronously, so the new status is stored before any broadcast that
        // follows it.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read only the last stored status. Nothing in this class clears it when the
     * service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service class.
     */
    static Intent createLoadIntent(Context context, String publicFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, publicFilename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Saved broadcasts carry only the filename, not the status.
     */
    private void broadcastSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Error broadcasts always carry the current status name. The filename and playlist id are
     * added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }

    // Static strings ========================================

    private static final String PREFIX = "com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager";
    /**
     * Extras use a different prefix from actions and broadcasts, so names built from
     * getActionPrefix do not match them.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5495.app60969.PlaylistManager.extra";
    private static final String PREFS_NAME = PREFIX;
    private static final String ACTION_LOAD = PREFIX + "." + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "." + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "." + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "." + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "." + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "." + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "." + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "." + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "." + "broadcast.ERROR";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences file.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "." + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "." + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "." + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "." + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "." + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "." + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "." + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "." + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "." + "SAVE_AFTER_EXPANDING";
    /**
     * Returns PREFIX followed by a dot, the start shared by every action and broadcast name.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }
}
