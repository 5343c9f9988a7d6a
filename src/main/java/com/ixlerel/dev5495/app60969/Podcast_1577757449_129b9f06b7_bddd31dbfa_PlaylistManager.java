/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast and recording progress as a status in shared preferences.
 * onStartCommand runs on the main thread and can flag cancellation and cancel the active store or
 * builder while onHandleIntent is still busy with an earlier request. onHandleIntent dispatches
 * the LOAD, EXPAND and SAVE actions. The static sharedPlaylist carries a playlist between
 * requests: a successful load or expansion publishes it through the broadcast helpers, and EXPAND
 * and SAVE read it back. setStatus writes each status both to the volatile field and to
 * preferences, so the static readers let other components check progress without binding to the
 * service.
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

public class Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast helper sends through it, so no broadcast may be
     * attempted before onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the worker thread by loadPlaylist, savePlaylist and the EXPAND branch, but cancelled
     * from the main thread in onStartCommand and onDestroy; volatile makes the newest instance
     * visible to that thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Mirrored to shared preferences by setStatus; error and not-loaded broadcasts send its name
     * so receivers learn why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    /**
     * Static so it outlives each service instance; written by broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist, and read as input by the EXPAND and SAVE actions.
     */
    private static Playlist sharedPlaylist;

    public Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager() {
        super("Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build their strings from it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; loading is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // The store is cancelled by assigning its state field directly; in onDestroy this is
            // skipped while saving, so a save is never interrupted here.
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // The builder is cancelled whatever the status, so an expansion in progress ends when the
        // service is destroyed.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a store or
     * builder that onHandleIntent is still using; the intent is still passed on to super, so
     * CANCEL is queued too and later does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // After the stop request, onDestroy repeats the cancellation for anything still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                // A missing or empty file name fails at once without creating a store.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked only after the load returns, so a cancel arriving
                    // mid-load reports CANCELLED_LOADING even if a playlist came back, though
                    // loadPlaylist may already have notified AudioService.
                    if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(fileName, loadedPlaylist);
                        } else {
                            // A null result without cancellation leaves the reason in status:
                            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the store
                            // reported failure.
                            Intent bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory("android.intent.category.DEFAULT");
                            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS", status.name());
                            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", fileName);
                            localBroadcastManager.sendBroadcast(bi);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist published by an earlier load or by
                // setCurrentPlaylist.
                final Playlist originalPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off; a null one passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resources are read, so a cancel already flagged skips
                    // building entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building so onStartCommand and
                            // onDestroy can cancel it while addItems and build are running.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);

                            playlistBuilder.description = originalPlaylist.description;
                            playlistBuilder.author = originalPlaylist.author;
                            playlistBuilder.imageUrl = originalPlaylist.imageUrl;
                            playlistBuilder.link = originalPlaylist.link;

                            expandedPlaylist = playlistBuilder
                                    .addItems(files, titles, descriptions, trackTypesAsStrings)
                                    .build();
                        }
                    }

                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order matters: status becomes EXPANDED, AudioService is told, then the
                    // broadcast publishes sharedPlaylist, and only then is the optional save
                    // started, which moves status on to SAVING and SAVED.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever sharedPlaylist holds; if nothing was published, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the stored copy is fresh. The time is taken before loading, so
     * age runs from the request. Example: maxAge one day (86,400,000 ms) and a timestamp two days
     * old gives age 172,800,000, above the limit, so STALE and null; a timestamp in the future
     * gives a negative age, also STALE; maxAge 0 accepts any age.
     */
    private Playlist loadPlaylist(String loadFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh store per call replaces the field, so cancellation always targets the current
        // load.
        playlistStore = new Playlist.PlaylistStore();
        try {
            long now = System.currentTimeMillis();
            playlistStore.load(this, loadFileName);
            // A cancelled or failed load sets no status here, leaving LOADING in place, and
            // returns null.
            if (!playlistStore.isCancelled()) {
                if (!playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFileName) {
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            // Set again here because EXPAND calls this after setting EXPANDED; SAVING also stops
            // onDestroy from cancelling this store.
            setStatus(PlaylistStatus.SAVING);
            // The store is built around the playlist and replaces the field, so a CANCEL during
            // the save reaches this store.
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, saveFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the saved enum name is turned
     * back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            plStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return plStatus;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a request is in progress that will replace or rebuild sharedPlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An explicit intent aimed at this service; the zero max age makes any stored playlist count
     * as fresh.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(String fileName) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bi.addCategory("android.intent.category.DEFAULT");
        bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(bi);
    }

    private void broadcastLoaded(String fileName, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent bi = new Intent();
            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            bi.addCategory("android.intent.category.DEFAULT");
            // Published before sending so receivers that call getCurrentPlaylist get the playlist
            // named by PLAYLIST_ID.
            sharedPlaylist = loadedPlaylist;
            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", fileName);
            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(bi);
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent bi = new Intent();
            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            bi.addCategory("android.intent.category.DEFAULT");
            // As with loading, the expanded playlist replaces the shared one before receivers are
            // told.
            sharedPlaylist = expandedPlaylist;
            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(bi);
        }
    }

    /**
     * Sends the current status name; file name and playlist id are added only when not null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory("android.intent.category.DEFAULT");
        bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            bi.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(bi);
    }

}
