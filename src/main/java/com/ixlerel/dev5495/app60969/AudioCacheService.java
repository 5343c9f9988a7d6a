/*
 * Runs an Android service that keeps a map of audio URIs to locally cached files, downloads
 * missing audio with a foreground notification, and saves or loads that map as named cache files.
 * The actual work is handed to other services started by intent: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Their results come back as local broadcasts to the four
 * inner receivers, which update the current map and send AudioCache events. The current map lives
 * in cacheMap and is also registered in a static registry keyed by filename; switchCache and
 * loader results change which map is current. A change timestamp compared with the start of the
 * last finished save decides when a save is due, and a download counter keeps the notification up
 * until it falls back to zero.
 */
package com.ixlerel.dev5495.app60969;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Local broadcast channel used both to receive the worker services' results and to send every
     * AudioCache event; it is set in onCreate and used by every broadcast helper.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Start time of the last save whose SAVED result matched savingFile; needsSave compares it
     * with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the latest status change or completed load or merge; a value above
     * lastSaveTime means the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Recorded when a save is launched, and copied into lastSaveTime only when that same save
     * reports SAVED.
     */
    private long saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save in flight, or empty; startSaving ignores a second request for the same
     * name until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFile;
    /**
     * Filename the loader is working on, or empty; it stops startLoading from launching the same
     * load twice.
     */
    private String loadingFile;
    /**
     * Name of the cache file the current map belongs to; it is empty until switchCache or a load
     * sets it, and SAVE_CACHE and LOAD_CACHE fall back to it when they get no filename.
     */
    private String currentFile = "";
    /**
     * When non-empty, this file is loaded once the running save ends with any outcome, and then
     * the field is cleared.
     */
    private String queuedFile = "";

    /**
     * Process-wide registry of maps by cache filename, shared by every instance of the service;
     * registerCacheMap creates it lazily as a ConcurrentHashMap, which allows concurrent reads and
     * writes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Reports the outcome of a delete started inside AudioCacheMap: success becomes a DELETED
     * broadcast, failure an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = (uri, filePath, success) -> {
        if (success) {
            broadcastDeleted(uri, filePath);
        }
        else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Built at construction so the delegating getters have a map even before onCreate; onCreate
     * replaces it only when it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
    /**
     * Optional extra listener, called after the local STATUS_CHANGE broadcast for each change.
     */
    private CacheStatusListener statusListener;
    /**
     * Attached to whichever map is current; each status change marks the map dirty for needsSave
     * and is rebroadcast with the state's enum name and the item's key.
     */
    private CacheStatusListener cacheStatusListener = (file, state) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("com.ixlerel.dev5495.app60969.extra.STATUS", state.name());
        statusChangeIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILE", file);
        localBroadcastManager.sendBroadcast(statusChangeIntent);
        if (statusListener != null) {
            statusListener.onStatusChanged(file, state);
        }
    };
    /**
     * URIs whose download this service still tracks; the ArraySet is created on first add and set
     * back to null when it empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted against the foreground notification: raised in showForegroundNotification,
     * lowered when a tracked download ends, and clamped at zero.
     */
    private int downloadCount;
    private NotificationManager notificationManager;
    /**
     * One builder reused for the first notification and for every progress update;
     * getNotificationBuilder creates it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and deleteCache consult NetworkState.isOnline.
        NetworkState.init(this);
        AudioCacheMap.setCacheDirectory(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the channel id "audio_cache" matches
        // the one given to the builder. Low importance with lights, vibration and badge switched
        // off keeps download progress quiet, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made at field initialisation unless it is missing or the shared
        // placeholder, then routes its status changes to this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its field, and unregistered in onDestroy;
        // this filter covers all five FileDownloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The in-flight guard starts empty whenever the receiver that clears it is registered.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Each call counts one more tracked download and posts the shared notification id as the
     * foreground notification; the receivers undo the count and call stopForeground when it
     * reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new WeakReferenceBinder around this service.
        return new WeakReferenceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when a client binds
        // again after all clients had unbound.
        return true;
    }

    /**
     * Dispatches on the intent's action, so both the intent and its action must be non-null.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev5495.app60969.AudioCache.action.START")) {
        }
        else if (action.equals("com.ixlerel.dev5495.app60969.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file; if neither is
            // set, saveCache gets a null or empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, as sent by triggerSave, the request is dropped when nothing
            // has changed since the start of the last successful save.
            if (intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.ONLY_IF_CHANGED", false) && !needsSave()) return START_NOT_STICKY;
            saveCache(filename);
        }
        else if (action.equals("com.ixlerel.dev5495.app60969.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoading ignores an empty name and any load already in flight for the same file.
            startLoading(filename);
        }
        else if (action.equals("com.ixlerel.dev5495.app60969.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
            @SuppressWarnings("deprecation")
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT");
            // OVERWRITE skips the already-cached check, and AUTOPLAY_INTENT, if given, is sent
            // when the file arrives.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
            // Deletes only the local file; the result arrives later as a DELETED or ERROR
            // broadcast.
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts a save of the current map under currentFile only when needsSave reports a change. It
     * is called when the last tracked download ends, from triggerSave, and in onDestroy.
     */
    private void saveIfChanged() {
        boolean needsSave = needsSave();
        if (needsSave) {
            System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name without checking for changes.
     */
    private void saveCache(String filename) {
        AudioCacheMap map = cacheMap;
        startSaving(filename, map);
    }

    /**
     * Registers the map under filename first, so getCacheMap(filename) returns it while the saver
     * runs, then starts AudioCacheSaver in the foreground with only the name. Null or empty names,
     * a null map, and a name already being saved are ignored; for example, two quick saves of
     * "a.cache" start one saver and the second request is dropped.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Register the map under its filename
                AudioCacheService.registerCacheMap(filename, map);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading;
     * AudioCacheLoaderReceiver adopts the result only if the name is still currentFile. Starting
     * the load also satisfies a queuedFile of the same name.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry, and null or empty names are ignored, so the registry never
     * holds an empty key.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(file, map);
            else cacheMaps.remove(file);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the loaded entries and the
     * current ones are then combined into one map that becomes current, and the file is removed. A
     * file whose notfound_ flag is set is skipped, as is the current file itself. filename must be
     * non-null.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            int length = filename.length();
            boolean notFound = false;
            if (length > 0) {
                // Files already merged or missing are flagged in the preferences
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) notFound = preferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the map registered for file current. When none is registered, it installs a fresh
     * empty map under that name and starts loading the file. A reused map gets this service's
     * callbacks, and with merge set the previously current map is passed to its mergeFrom.
     * currentFile is updated in both paths.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(file, cacheMap);
            startLoading(file);
        }
        else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * Switches to another cache file; newFile must be non-null, and an empty name or the current
     * name does nothing. When no file was current yet, the new file takes over the entries
     * gathered so far (merge true). Otherwise the current map is registered and saved under its
     * old name first, and the new file starts without merging.
     */
    public final void switchCache(String newFile) {
        if (newFile.length() > 0) {
            if (cacheMap != null) {
                if (newFile.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(newFile, true);
                    return;
                }
                // Registering before saveCache keeps the old map reachable under its name after
                // cacheMap is replaced below.
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            setCurrentFile(newFile, false);
        }
    }

    /**
     * True when a change came after the start of the last successful save. For example, a save
     * starting at t=1000, a change at t=1500 and SAVED at t=2000 leave lastSaveTime=1000 < 1500,
     * so another save is due. Both fields start at 0, so a fresh instance needs no save.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adding a URI that is already tracked has no effect, since the collection is a set.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Dropping the emptied set keeps null as the single "nothing tracked" state that
     * isPendingDownload checks first.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String uri) {
        // False for a null URI or when nothing is tracked.
        return pendingDownloads != null && (uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Convenience entry point that never forces a fresh download and passes no autoplay intent.
     */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Created once and reused, so each build keeps settings from earlier builds, such as the last
     * progress values; startDownload resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the download is started, is already tracked, or the file is already cached
     * on disk. Returns false for a null map, a null or empty URI, or when offline. An entry the
     * map holds whose file is gone from disk is downloaded again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already tracked returns true at once, so repeated calls start a single download.
        if (isPendingDownload(uri)) return true;
        NotificationCompat.Builder builder = getNotificationBuilder();
        // Built before the checks, but used only if a download is actually started.
        Notification notification = builder.setContentText("").build();
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                if (cacheMap.hasFile(uri)) {
                    String toPath = cacheMap.getFilePath(uri);
                    boolean exists = (new File(toPath)).exists();
                    if (exists) {
                        // Both the map entry and the file exist, so the item is marked READY and
                        // listeners get its path instead of a download.
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, toPath);
                        return true;
                    }
                }
            }
            if (NetworkState.isOnline()) {
                // QUEUED goes through the status listener, so it also marks the map as changed and
                // is broadcast.
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getCacheDirectory())).mkdirs();
                String toPath = cacheMap.createFilePath(uri);
                // The downloader receives the path just stored in the map for this URI.
                cacheMap.setFilePath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now; the receivers compare
                // this tag with currentFile to decide whether the result belongs to this map or to
                // another file.
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // bypasses the cache check above.
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.OVERWRITE", false);
                // The list is passed for the downloader to check the response type against.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev5495.app60969.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Foreground first, then the downloader, then tracking; each started download adds
                // one to downloadCount.
                showForegroundNotification(notification);
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's later CANCELLED broadcast
     * sets the status and releases the tracked download.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev5495.app60969.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the local file for uri but keeps the entry, resetting it to READY and unprotected.
     * Returns true whenever the map has the entry, even if its path is empty or the file is
     * already gone. Returns false for a null map, an empty URI, an unknown entry, or when offline.
     * FileDeleteTask does the delete, and its callback reports DELETED or an ERROR message.
     */
    public final boolean deleteCache(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkState.isOnline()) {
            if (cacheMap.hasFile(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File localFile = new File(filePath);
                    if (localFile.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask((success) -> {
                            if (success) {
                                cacheMap.setProtected(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, filePath);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        fileDeleteTask.execute(filePath);
                    }
                    else {
                        // Nothing on disk to delete, so the entry is just reset, without a DELETED
                        // broadcast.
                        cacheMap.setProtected(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This getter and those below delegate to the current map. After onDestroy sets it to null
     * they return an empty path, CacheItem.empty(), false, -1 or NONE, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public final boolean hasFile(String uri) {
        return cacheMap != null && cacheMap.hasFile(uri);
    }

    public final void setProtected(String uri, boolean protect) {
        if (cacheMap != null) {
            cacheMap.setProtected(uri, protect);
        }
    }

    @Override
    public final int getProgress(String uri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(uri);
        }
        return -1;
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Unregisters every receiver and clears the in-flight guards, then saves if needed while
     * cacheMap is still set, because saveIfChanged reads it. The callbacks are detached last
     * because the map can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The broadcast helpers below send on the local broadcast manager with CATEGORY_DEFAULT. They
     * carry the URI as FROM_URI and the path as TO_PATH, or the cache file name as FILENAME.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", uri);
        alreadyInCacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    final void broadcastLoaded(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String file) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Here FILE carries the item's URI and ERROR_MESSAGE the text.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Saves through the given instance when the caller has one. Otherwise it sends SAVE_CACHE with
     * ONLY_IF_CHANGED and no filename, so the running service saves currentFile only if it has
     * changes. If that start creates a new instance, both timestamps are 0 and nothing is saved.
     */
    static void triggerSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Sets notfound_<filename> to true in the "AudioCacheService" preferences, the flag that
     * mergeCacheFile checks; apply() writes it asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns AudioCacheSaver results into AudioCache broadcasts. Only results for the name in
     * savingFile count, and others are ignored. Each outcome clears savingFile and then loads
     * queuedFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts from when it started, so changes made while it ran still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load combines another file with the
     * current map, while a plain load is adopted only if its file is still current. loadingFile is
     * cleared when a result matches it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.MERGE_AND_DELETE", false);
                    if (mergeOnly) {
                        boolean deleteFile = false;
                        // A merge of the current file into itself is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Uses the map registered under the merged file's name; without one
                            // nothing changes and no LOADED is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                // The merged map becomes current and is re-registered under
                                // currentFile, while the merged file's own name is removed from
                                // the registry below.
                                cacheMap = map;
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                deleteFile = true;
                                // The loaded file has been merged; delete it
                                File f = getFileStreamPath(filename);
                                String deletePath = f.getAbsolutePath();
                                boolean exists = f.exists();
                                if (exists) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask((success) -> {});
                                    fileDeleteTask.execute(deletePath);
                                }
                                // Flag the file so it is not merged again
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (deleteFile) {
                            // Marks the combined map as changed, so the next saveIfChanged writes
                            // it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load for a file that is no longer current is dropped. With merge true,
                        // the map that was current is folded into the registered map when the two
                        // differ.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                // Only a cancel for the load in flight is announced.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so mergeCacheFile does not request it again; a
                // missing plain load is reported as a generic error.
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are not reported.
                if (!mergeOnly && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Applies FileDownloader results to the current map and manages the foreground notification. A
     * result counts for this map when it was started for currentFile or when the map already
     * caches the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME holds the currentFile that startDownload stored; it differs
            // when the cache was switched during the download.
            boolean isCurrentCacheFile = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isCached(uri))) {
                    String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Also tracks downloads this instance did not start, so a later DOWNLOADED,
                    // CANCELLED or ERROR sees them as pending.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.isCached(uri)) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH");
                        // The new file is marked protected and DOWNLOADED in the map.
                        cacheMap.setProtected(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                        if (autoplay) {
                            @SuppressWarnings("deprecation")
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e1) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise make
                        // isPendingDownload false.
                        boolean pending = (isCurrentCacheFile || isPendingDownload(uri));
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, filePath);
                        if (pending) {
                            // When the last tracked download ends, the map is saved if it changed
                            // and the foreground notification is removed (true removes it).
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCacheFile) {
                        // Download belongs to another cache file; let the updater record it there
                        String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH");
                        // All three values must be non-empty before the updater is started in the
                        // foreground.
                        if (cacheFile != null && !cacheFile.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, so the updater also receives
                            // AUTOPLAY and AUTOPLAY_INTENT (used when the block above did not run).
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            // KEY and PATH name the entry and the file for the updater;
                            // AudioCacheUpdaterReceiver handles its reply.
                            updateIntent.putExtra("com.ixlerel.dev5495.app60969.extra.KEY", uri);
                            updateIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isCached(uri))) {
                    long progress = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0);
                    // Update the progress notification with the file name

                    String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.TO_PATH");
                    // Shows only the last path segment, after '/' or failing that '\'. For
                    // example, "/data/x/song.mp3" gives lastIndexOf('/') = 7, idx 8 and the title
                    // "song.mp3"; a name without separators is shown whole.
                    int idx;
                    if (filePath != null) {
                        String title = filePath;
                        idx = filePath.lastIndexOf('/');
                        if (idx < 0) idx = filePath.lastIndexOf('\\');
                        if (idx >= 0) {
                            idx++;
                            title = filePath.substring(idx);
                        }
                        filePath = title;
                    } else {
                        filePath = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) total_bytes, (int) progress, false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isCached(uri))) {
                    // CANCELLED is recorded for any item this map holds, but the counter changes
                    // only for tracked downloads or downloads of the current file.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCacheFile || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCacheFile || cacheMap.isCached(uri))) {
                    // A message from the downloader is forwarded in the FILE extra; without one,
                    // broadcastError sends an empty FILE.
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FILE", errorMsg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentCacheFile || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. It plays,
     * announces and releases only what FileDownloaderReceiver has not already handled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.PATH");
                    // FileDownloaderReceiver already played and announced a download that the current map holds,
                    // and released its pending mark.
                    boolean announced = !isPendingDownload(key) && cacheMap.isCached(key);
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                    if (autoplay && !announced) {
                        @SuppressWarnings("deprecation")
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e1) {
                            }
                        }
                    }
                    // A key that is still tracked is announced and released here, lowering
                    // downloadCount as the downloader receiver does.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, filePath);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else if (!announced) {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.KEY");
                // Cancel and error only release a tracked key; nothing is broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
