package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs all heavy playlist loading and saving operations on a background thread and
 * broadcasts information back to the UI thread as necessary.
 */
public class Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager extends IntentService {

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A new builder or store instance is created for each operation. These fields let
    // onDestroy() and the CANCEL action reach the instance that is currently in use.
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Static so the loaded playlist outlives this service instance, which stops after each batch
     * of work.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by CANCEL and read on the worker thread. Once set, it stays true for
     * the life of this instance.
     */
    private volatile boolean cancelled;

    // Name of the preferences file that holds the last status, and the key of that status
    private final static String PREFERENCES_NAME =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";

    // Broadcast intent actions and parameters
    // INTENT "ACTIONS" RECEIVED BY THIS SERVICE:
    /**
     * Action to load a playlist file.
     */
    private final static String ACTION_LOAD =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.LOAD";
    /**
     * Action to expand the playlist currently loaded in
     * memory. This action will create a new playlist object from the passed
     * resource parameters.
     */
    private final static String ACTION_EXPAND =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.EXPAND";
    /**
     * Action to save the currently loaded playlist to storage.
     */
    private final static String ACTION_SAVE =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.SAVE";
    /**
     * Action to signal this service that the current work should be cancelled.
     * This action is checked in onStartCommand.
     */
    private final static String ACTION_CANCEL =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.CANCEL";

    // BROADCAST ACTIONS SENT BY PlaylistManager
    /**
     * Action broadcast if the specified file was loaded successfully.
     */
    private final static String PLAYLIST_LOADED_ACTION =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action broadcast if the specified file could not be loaded successfully.
     */
    private final static String PLAYLIST_NOT_LOADED_ACTION =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private final static String PLAYLIST_EXPANDED_ACTION =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action broadcast if the playlist was successfully saved to storage.
     */
    private final static String PLAYLIST_SAVED_ACTION =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Action broadcast if a playlist loading, expanding or saving error occurred.
     */
    private final static String ERROR_ACTION =
            "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.ERROR";

    // EXTRAS (broadcast & intent)
    /**
     * Extra passes the associated file name.
     */
    private final static String FILENAME_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME";
    /**
     * Extra that specifies the playlist's age limit. If the associated file is older than
     * the value specified, the playlist is reported as stale and not loaded.
     * A value of zero or less disables the age check.
     */
    private final static String MAX_AGE_MILLISECS =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra that identifies the playlist.
     */
    private final static String PLAYLIST_ID_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra that specifies the Android string resource id for the list of file names used
     * as sources for the media items in the playlist.
     */
    private final static String FILES_RES_ID_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra specifies the Android string resource id for the list of titles associated with
     * every file listed by the FILES_RES_ID extra.
     */
    private final static String TITLES_RES_ID_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra that specifies the Android string resource id for the list of short descriptions
     * associated with every file listed by the FILES_RES_ID extra
     */
    private final static String DESCRIPTIONS_RES_ID_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra that specifies the Android string resource id for the list of track types
     * associated with every file listed by the FILES_RES_ID extra
     */
    private final static String TRACK_TYPES_RES_ID_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A "save as" flag for the EXPAND action. If TRUE, the playlist built from the EXPAND
     * action intent data is immediately written to the specified file.
     */
    private final static String SAVE_AFTER_EXPANDING_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra used by failed request broadcasts.
     */
    private final static String STATUS_EXTRA =
        "com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS";


    /**
     * ACTION_* and broadcast names start with this prefix. The EXTRA keys use a different, shorter
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.";
    }

    public Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.class.getSimpleName());
    }

    // PlaylistManager instance methods
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize local broadcast manager.
        localBroadcastManager =
            android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is not cancelled here, so a write in progress is allowed to finish.
     */
    @Override
    public void onDestroy() {
        // Cancel any playlist loading or building that is currently running.
        // Loading is not cancelled while saving is active.
        if (status != PlaylistStatus.SAVING &&
                playlistStore !=  null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state =
                    Playlist.PlaylistStore.State.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy. The intent is still passed on and later handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for single CANCEL action. If this service has received it, attempt to quit as
        // quickly as possible.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore !=  null) {
                    // Flag the running playlist load as cancelled.
                    playlistStore.state =
                            Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Parse and act on only those actions recognized by this service
        if(intent != null) {
            final String action = intent.getAction();

            // Cancellation can arrive while the load runs, so it is checked after loading; a
            // cancel is reported as CANCELLED_LOADING even when a playlist was read, and
            // currentPlaylist is left unchanged.
            if(ACTION_LOAD.equals(action)) {
                // Set status to loading
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist
                String filename =
                    intent.getStringExtra(FILENAME_EXTRA);

                // If the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one
                // day). createLoadIntent always sets 0, which disables the check.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename fails at once with ERROR_LOADING. The error broadcast
                // then carries no FILENAME extra.
                if(filename == null || "".equals(filename)) {
                    // Note that filename is currently the only input parameter required to load
                    // a playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */); // error broadcast
                    return;
                }

                // Read the playlist from the given file; null if it could not be loaded
                // or is stale.
                Playlist newPlaylist = loadPlaylistFile(filename, maxAge);
                if(cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null /* playlistId */); // error broadcast
                    return;
                }

                // A null result means the file was stale, not found, unreadable, cancelled or
                // failed. STATUS_EXTRA carries the status that loadPlaylistFile left behind, and
                // it stays LOADING on cancel or failure.
                if (newPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (newPlaylist != null) {
                    // Store the playlist and broadcast the playlist loaded event.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, fresh load.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // EXPAND
            else if(ACTION_EXPAND.equals(action)) {
                // Set status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                // NOTE: Pre-condition: A playlist "prototype" must exist in memory
                // prior to beginning this action.
                Playlist prototypePlaylist = currentPlaylist;
                // EXPAND needs a prototype in currentPlaylist, set by an earlier LOAD or by
                // setCurrentPlaylist.
                if (prototypePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* filename */, null /* playlistId */); // error broadcast
                    return;
                }

                // Expand the playlist
                int filesResId =
                    intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId =
                    intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId =
                    intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int typesResId =
                    intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving needs a non-empty filename. A null filename passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterLoad = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                Playlist expandedPlaylist;

                // Cases in which expander playlist should be null
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* filename */, prototypePlaylist.id); // error broadcast
                    expandedPlaylist = null;
                    return;
                }
                else if(prototypePlaylist == null) {
                    expandedPlaylist = null;
                }
                else {
                    // First, access the resources associated with each res_id key. These are the
                    // resources that are used, in order, to create the tracks
                    // belonging to the new playlist built by this method.
                    Resources resources = getResources();
                    if(resources != null) {
                        // The new playlist keeps the identifier of the prototype playlist.
                        playlistBuilder =
                            new Playlist.PlaylistBuilder(prototypePlaylist.id,
                                prototypePlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);

                        playlistBuilder.description = prototypePlaylist.description;
                        playlistBuilder.imageUrl = prototypePlaylist.imageUrl;
                        playlistBuilder.author = prototypePlaylist.author;
                        playlistBuilder.link = prototypePlaylist.link;
                        // Entry i of each of the four arrays describes the same track, so the
                        // arrays are meant to line up by index.
                        expandedPlaylist = playlistBuilder
                            .addItems(files, titles, descriptions, types)
                            .build();
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }

                // A cancel during building wins over a built playlist and is reported before the
                // success check.
                if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* filename */, prototypePlaylist.id); // error broadcast
                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Store the playlist and broadcast the playlist expanded event.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this, a SAVE action writes the expanded playlist, not the
                        // prototype.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }

                    // Save the playlist to storage, if requested
                    if(saveAfterLoad) {
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* filename */, prototypePlaylist.id); // error broadcast
                }
            }
            // SAVE
            else if(ACTION_SAVE.equals(action)) {
                // Set status to saving
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to the requested file
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA));
            }
            // CANCEL
            else if(ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand.
            }
        }
    }

    // Other PlaylistManager logic
    private Playlist loadPlaylistFile(String filename,
        long maxAge) {
        // Read the specified playlist file, unless it exceeds the specified max age
        playlistStore = new Playlist.PlaylistStore();
        try {
            // The time is read before loading, so the load's own duration is not counted in
            // the playlist age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);

            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return null;
            }

            // Example: with maxAge 86,400,000 and a file written 25 h earlier, the age is
            // 90,000,000 and the playlist is STALE. A timestamp in the future gives a negative
            // age and is also stale.
            long playlistAge = now - playlistStore.timestamp;
            if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                // Case: Expired
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // Case: Still fresh
                Playlist newPlaylist = playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
                return newPlaylist;
            }
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. playlistStore is replaced so that
     * onDestroy and CANCEL reach the store in use.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Encode and write a new playlist file to storage. If the file
        // cannot be written, signal an error
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Attempt to save the file
            playlistStore = new Playlist.PlaylistStore(playlistToSave);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Invalid arguments or a failed write reach this block.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /* playlistId */); // error broadcast
    }

    // PlaylistManager status methods
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
            MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if nothing was ever stored. valueOf throws if the stored name no longer
     * matches a PlaylistStatus constant, so renaming constants breaks stored values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(
                sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    // PlaylistManager static logic
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return  (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reflects the last status written, which is kept on disk and can outlast the process, e.g.
     * EXPANDING after a kill mid-expand.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Only builds the intent. The caller must still pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create an intent to launch PlaylistManager, then call this service's startService()
        Intent loadIntent =
            new Intent(ACTION_LOAD, null, context,
                Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.class);

        // Add extras
        loadIntent.putExtra(FILENAME_EXTRA, filename);

        // A max age of zero disables the age check, so the stored playlist is always used.
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist  = playlist;
    }

    // Methods that broadcast information to receiver instances
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * STATUS_EXTRA holds the current status, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

}
