/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService and tracks downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it in order, so the service fields, receivers and refresh task only live
 * between those two calls. The playlist object is shared between this activity, the list adapter,
 * the audio service and the manager's static current playlist. CacheRefreshTask reconciles each
 * episode's cache entry with Wi-Fi state, files on disk and what the service is playing, and
 * context menu group ids route episode actions such as download, stream, rewind, delete, share and
 * setting sounds.
 */
package com.ixlerel.dev5495.app60969;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the transport buttons, and as the item-click and
 * context-menu listener for the episode adapter, through openEpisode and buildTrackMenu.
 */
public class Podcast_1577758973_1e5e4e77a5_dd5d7660a8 extends AndromoActivity implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Gates the download-and-play and download entries that buildTrackMenu adds for remote
     * episodes with no local file.
     */
    private static boolean showDownloadOptions;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Taken from the WeakReferenceBinder when the audio service connects and cleared only in
     * onDestroy, so every use is null-checked and it can outlive an unbind.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound is true once onServiceConnected runs; binding is set just before bindService, so a
     * second onStart does not bind again while a connection is still pending, and onStop unbinds
     * when either flag is set.
     */
    private boolean audioCacheServiceBound;
    private boolean audioCacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one refresh runs at a time: startCacheRefresh cancels the previous task before it
     * replaces this field, and onStop cancels and clears it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so fillTrackInfoView and
     * onSaveInstanceState can find the text views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState, restored in
     * onCreate and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the dialog's content: setTrackInfo writes them,
     * fillTrackInfoView reads them, and all are saved and restored with the instance state so the
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being loaded for dialog 3; a non-null value after a restore means a
     * load was underway, which onCreate uses to ask for a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Running info loader, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    LoadTask trackInfoTask;
    /**
     * Holds the message from the last metadata error with code -3 or -1; shouldFetchMetadata skips
     * the fetch for a live item whose URI equals it. It is saved and restored across recreation.
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays describe a playlist the manager must load or expand; it selects
     * between the manager path and the fixed in-memory playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Plays track 0 once the service and playlist are both ready; cleared after one use.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set true only while a configuration-change retain is in progress and reset in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu is not built yet or has no refresh action;
     * showRefreshProgress falls back to startProgressWhenActionReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the refresh progress once the action is there.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistIsExpandable
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; fillTrackInfoView does nothing when false, and its saved
     * value affects the max age onCreate asks for.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheProvider cacheProvider;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * -1 means not looked up yet; onCreate fills it once from ActivityLookup, and the share
     * fallbacks pass it to get this screen's title.
     */
    int activityIndex = -1;
    /**
     * Both pending fields hold -1 when no permission flow is active; otherwise they keep the
     * request type (1 to 3) and the list position across dialogs, the settings screen and the
     * permission callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private StreamMode cacheMode = StreamMode.STREAM;
    /**
     * Created on first use by setRepeatMode and reused, so a quick series of repeat changes
     * replaces the shown text instead of queuing toasts.
     */
    private Toast toast = null;
    private int toolbarBackgroundColor = -536870913;
    private int toolbarTextColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity; the track
     * info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed by the
     * first of onServiceConnected or updatePlaylistView that can play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects the screen's playlist with the service's playlist, then starts the cache refresh
     * and any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // A cleared weak reference yields null here; the block below then skips all playlist
            // work and only the menu is refreshed.
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService = (AudioService) ((WeakReferenceBinder) binder).ref.get();
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioServiceBound = true;
            isSeekBarEnabled();
            if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist != null
                    && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService != null) {
                // When the service already holds a non-empty copy of the same playlist, the
                // activity adopts the service's instance, so the list and the service share one
                // current index and state.
                Playlist servicePlaylist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist = servicePlaylist;
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.playerType = 2;
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes this screen's
                    // playlist. A service already playing some other non-empty playlist is left
                    // alone, and only the auto-play below can replace it.
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.setPlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.playerType = 2;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // Started here because the refresh compares cache entries with the service's
                // current item, which is only known once the service is connected.
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.startCacheRefresh();
                // An explicit track from the intent wins over autoPlayFirstTrack; both are cleared
                // so a reconnection does not play again.
                if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.autoPlayTrack >= 0) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playTrack(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.autoPlayTrack);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.autoPlayTrack = -1;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.autoPlayFirstTrack = false;
                } else if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.autoPlayFirstTrack) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playTrack(0);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.autoPlayFirstTrack = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache and then merges this screen's own cache file; onStart makes
            // the same two calls, in the same order, when the service is already bound.
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheService = (AudioCacheService) ((WeakReferenceBinder) service).ref.get();
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheServiceBound = true;
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheService.switchCache("audio_cache.dat");
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheService.mergeCacheFile("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat");
            isCachingEnabled();
            // When the service is playing this playlist, auto-play is turned on there.
            if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService != null
                    && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist != null
                    && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.isSamePlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist())) {
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.setAutoPlay(true);
            }
            // The adapter gets the service as its cache provider so rows can show cache state;
            // onServiceDisconnected and onStop set it back to null.
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheService);
            }
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheProvider is cleared and the adapter loses its provider; audioCacheService
            // itself is only cleared in onStop.
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheServiceBound = false;
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.cacheProvider = null;
            isCachingEnabled();
            EpisodeListAdapter adapter = (EpisodeListAdapter) Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(null);
            }
        }
    };
    /**
     * Each tick flips the current-time text between shown and hidden. Hidden uses INVISIBLE,
     * not GONE, so the layout does not shift while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.currentTimeText != null) {
                if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.blinkVisible) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.blinkVisible = !Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time text, and reposts itself after
     * 1000 ms only while the service reports playing, so a pause or stop ends the loop. A position
     * of -1 still goes to setProgress while the text shows 0:00.
     */
    private Runnable updateSeekBarRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService != null) {
                if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.seekBar != null) {
                    int currentPosition = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.seekBar.setProgress(currentPosition);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.seekBar.setProgress(currentPosition);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.isPlaying()) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.seekBar.postDelayed(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.updateSeekBarRunnable, 1000L);
                    }
                    return;
                }
                isSeekBarEnabled();
            }
        }
    };

    /**
     * Reconciles cache entries with network state, files on disk and the service's playback in the
     * background. doInBackground returns a Boolean "changed", and onPostExecute redraws the list
     * only for true.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw; AsyncTask calls onCancelled instead of
            // onPostExecute after cancel, and this check also covers a late cancel.
            if (!isCancelled() && changed && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The field is read once into a local for the null checks below.
            Playlist currentPlaylist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist;
            // Read once, because onStop may clear the field while this pass is running.
            AudioCacheService cacheService = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // The protection rules below use isThisDeviceOnline, which holds
                // NetworkState.isOnWifi; starting queued downloads uses isWifiOn, which holds
                // NetworkState.isOnline.
                boolean isThisDeviceOnline = NetworkState.isOnWifi();
                boolean isWifiOn = NetworkState.isOnline();
                // With a connected audio service, each entry's status is also synced with
                // playback; without one, the else branch applies only the protection rules.
                if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService != null) {
                    // The service's current item only counts when the service holds this same
                    // playlist; otherwise AudioItem.empty() is used as the comparison target.
                    boolean isPlaylistLoaded = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.isSamePlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistLoaded ? Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass so that cancel(true) from
                    // startCacheRefresh or onStop stops it between items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Only entries the cache already knows get the protection and status
                            // rules; uncached items can still get a playback status below.
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A protected entry keeps its protection only while the device is
                                // on Wi-Fi and its file still exists. Otherwise the protection is
                                // dropped.
                                if (cacheItem.protectedFlag) {
                                    if (!(isThisDeviceOnline && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setProtected(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isThisDeviceOnline && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setProtected(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads only start while online. Local files and live
                                // streams are skipped because they cannot be downloaded.
                                if (isWifiOn && status == CacheItem.CacheState.QUEUED) {
                                    // Starts the queued download here, with a false second
                                    // argument to downloadFile.
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistLoaded || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED; for example, after
                                    // the service moved from track 2 to track 3, track 2 becomes
                                    // STOPPED on the next refresh.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isPlaylistLoaded && isCurrent) {
                                if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.isPlaying()) {
                                    if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped: the status
                                    // is left as it is and no change is reported for this item.
                                    if (!Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cacheService.isCached(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.protectedFlag) {
                                    if (isThisDeviceOnline && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setProtected(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isThisDeviceOnline && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setProtected(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist != null) {
                AudioCacheService service = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioCacheService;
            }
            // Autoboxed to a Boolean for onPostExecute; it stays false when there is no playlist
            // or no cache service.
            return changed;
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only runs while the screen is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
            String action = intent.getAction();
            // Any cache status change redraws all rows, since the broadcast is handled without
            // looking at which URI changed.
            if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The URI extra is only looked up when it is present and non-empty and a playlist
                // exists.
                String url = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (url != null && url.length() > 0 && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist != null) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.indexOfUri(url);
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (url != null && url.length() > 0 && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist != null && Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.indexOfUri(url) != -1) {
                    // A deletion is only reported when the deleted URI belongs to this playlist,
                    // since the cache is shared.
                    Toast.makeText(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen selects and merges trigger a refresh; loads
                // of other screens' cache files are ignored.
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat"))) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.startCacheRefresh();
                    RecyclerView.Adapter adapter = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
                // Shown only when the service sends a non-empty message.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so events from
     * another screen's playback do not touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.isPlaylistLoadedInService()) {
                // The state extras are read without being used; a state change simply redraws all
                // rows.
                if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar follows the position extra, 0 when missing, and the time text
                    // shows the same value formatted.
                    if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.seekBar != null) {
                        int position = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.seekBar.setProgress(position);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.setCurrentTimeText(formatTime(position));
                    } else {
                        isSeekBarEnabled();
                    }
                } else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                } else if (!"com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED passes the first test but fails the second, so only ERROR
                    // reaches here and a non-null message replaces the status text.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, NOT_LOADED triggers a fresh expansion, and errors only stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old one. A service playing some other playlist
                // is not switched over.
                boolean updateService = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService != null && (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist() == null || Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist().isSamePlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.getShuffleMode();
                // The manager hands its result through this static; a null result leaves the
                // screen as it was.
                Playlist loadedPlaylist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist = loadedPlaylist;
                    // Repeat mode comes from getRepeatMode, which returns OFF, and shuffle from
                    // getShuffleMode, so each load resets both on the new playlist.
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.repeatMode = repeatMode;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current index and state onto the new
                    // playlist before the list is redrawn with it.
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.applyPlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.updatePlaylistView();
                    // The loaded path saves here, while the expanded path needs no save because
                    // expandPlaylist asks the manager to save after expanding.
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.savePlaylist();
                    if (updateService) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.setPlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    isSeekBarEnabled();
                    isCachingEnabled();
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is answered with a full expansion, which ends in PLAYLIST_EXPANDED
                // or ERROR.
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.expandPlaylist();
            } else if ("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded path, except that no save follows and the refresh progress is
                // stopped even when the manager returns no playlist.
                boolean updateService = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService != null && (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist() == null || Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.getPlaylist().isSamePlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist = loadedPlaylist;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.repeatMode = repeatMode;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.applyPlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.updatePlaylistView();
                    if (updateService) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.setPlaylist(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.playlist);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.audioService.playerType = 2;
                    }
                    isCachingEnabled();
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.supportInvalidateOptionsMenu();
                }
                // Runs whether or not a playlist came back, so the refresh spinner never stays on
                // after an expansion reply.
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.hideRefreshProgress();
            } else if ("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a status string with no
                // matching PlaylistStatus constant.
                String status = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the refresh progress; saving and loading errors
                    // return without any change.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Up navigation is allowed when the shared helper reports the parent reachable for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the list, restores saved dialog and refresh state, reads the auto-play extra, then
     * either asks the manager for the playlist or builds a fixed one. Services are not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the four receivers through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once per instance; the -1 default marks "not yet".
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityLookup.indexOfActivityClass(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track info dialog, the status text and the refresh flags saved in
            // onSaveInstanceState; keys not present fall back to false, null or 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means an info load was in progress; restoringTrackInfo then
            // asks for a fresh load below.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        // When the manager is not already loading or expanding, this screen starts the work
        // itself; otherwise it waits for the broadcasts of the running job.
        if (!Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and track file arrays.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_types, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long expandTimeout;
                // A max age of 0 is passed instead while the track info dialog is showing or being
                // restored.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    expandTimeout = 0;
                } else {
                    expandTimeout = DateUtils.DAY_IN_MILLIS;
                }
                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver start an expansion.
                loadPlaylist(expandTimeout);
            } else {
                // A fixed playlist is built at once from the four track arrays, with manual
                // advance and repeat OFF, and is shown without any manager involvement.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1577758973_1e5e4e77a5_dd5d7660a8/podcast_playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.tracks(this, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_files, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_titles, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_descriptions, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_types);
                tracksBuilder.advanceType = Playlist.AdvanceType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode";
                this.playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else {
            // Only without saved state is expandability recomputed; after a restore, the saved
            // playlistIsExpandable and needRefreshAction stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_types, R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_files);
            }
            // While expanding, progress is shown; if the menu is not built yet, it starts later in
            // onCreateOptionsMenu.
            if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The "window" service name is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and the cache service, then registers the four local receivers. Each
     * step is guarded, so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The stream mode preference is reread on each start, so changes made in
        // PodcastPreferences apply on return.
        this.cacheMode = PodcastPreferences.getStreamMode(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // Player type 2 is passed to the service, the same value this screen assigns to
            // playerType everywhere.
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheServiceBound && !this.audioCacheServiceBinding) {
            // The flag is set before binding so a second onStart during a pending connection does
            // nothing.
            this.audioCacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.switchCache("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat");
        }
        // Each receiver is created only when its field is null; onStop nulls them, so each
        // start/stop cycle registers each one exactly once.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheIntentFilter);
        }
        // Audio service events handled by AudioServiceReceiver, which ignores them unless this
        // playlist is loaded in the service.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioIntentFilter);
        }
        // Ringtone service replies.
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneIntentFilter);
        }
        // Playlist manager replies, including PLAYLIST_SAVED, which the receiver does not act on.
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, managerIntentFilter);
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.resumeAds();
            // EXPANDED triggers a new expansion, while SAVED triggers a load that accepts a stored
            // file up to a day old; other statuses do nothing.
            PlaylistStatus status = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is saved on every pause so updatePlaylistView can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the refresh, unbinds both services and unregisters every
     * receiver, so nothing reaches this screen while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (this.playlistIsExpandable && !Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The refresh task is cancelled before the services are released.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        // The adapter drops its cache provider before the cache service is unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheProvider(null);
        }
        // Called while audioCacheService is still set; it is cleared a few steps below.
        AudioCacheService.triggerSave(this, this.audioCacheService);
        if (this.audioCacheServiceBound || this.audioCacheServiceBinding) {
            unbindService(this.audioCacheServiceConnection);
            this.audioCacheServiceBound = false;
            this.audioCacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Both views are dropped, so setStatusText and the seek bar code look them up again after
        // the next start.
        this.trackTitleText = null;
        this.seekBar = null;
        // No refresh progress stays visible after stopping; a pending start request is also
        // cleared.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The info loader is cancelled so it cannot post dialog changes to a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending item is saved, so a restore with no item starts no new load.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the stored
        // trackInfoScrollY is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the playlist again from the track resources. A template
     * with this screen's folder and settings is handed over through the manager's static, and the
     * reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1577758973_1e5e4e77a5_dd5d7660a8/podcast_playlist_5";
        builder.advanceType = Playlist.AdvanceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode";
        // The template must be set before startService, because the manager reads it as the
        // current playlist to fill.
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not the arrays' contents, and looks the arrays up
        // itself.
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_files);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_titles);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_descriptions);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_track_types);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758973_1e5e4e77a5_dd5d7660a8_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the playlist in the list, restores the scroll position and then handles any pending
     * auto-play.
     */
    private void updatePlaylistView() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only swap the playlist and, when available, the cache provider.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1577758973_1e5e4e77a5_dd5d7660a8));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheProvider(this.audioCacheService);
                    }
                }
            }
            // The saved first visible row is restored after the data is set, so the position
            // matches the new contents.
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaylistLoaded;
                // Without a connected service nothing happens here, and onServiceConnected handles
                // the auto-play later.
                if (this.autoPlayTrack >= 0) {
                    isPlaylistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play does not interrupt anything: it only plays when the service is
                    // preparing, or paused on some other playlist.
                    if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isPlaylistLoaded)) {
                        // autoPlayTrack is cleared even when the service state blocks playback, so
                        // the request is not retried.
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirstTrack) {
                    // Same conditions as the explicit track, but for track 0.
                    isPlaylistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isPlaylistLoaded)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Opens the episode screen for a row; negative positions are ignored.
     */
    @Override
    public final void openEpisode(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class);
            // An episode screen already on the stack is reused rather than stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The episode screen reads the playlist from the manager's static, so it is set before
            // the screen starts.
            Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The ad helper runs the start action after showing an ad.
            AdManager.showThen(this, new DelayedStartAction(this, intent));
        }
    }

    /**
     * Plays one episode through the service, resuming from the cache's saved progress when there
     * is one.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The playlist index moves even when no item or service is available below.
            this.playlist.setCurrentIndex(position);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter does not know plays nothing.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (!(audioItem == null || this.audioService == null)) {
            // The service takes this playlist and auto-play before the play intent arrives.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO; a negative value sends no
                // seek. For example, an episode stopped at 95000 ms resumes there.
                int progress = this.audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forces setStatusText to find the title view again.
            this.trackTitleText = null;
            // startService does not bind, so a missing binding is made here with the same intent.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name in shared preferences
     * and shows an optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The preferences file is "com.ixlerel.dev5495.app60969.SoundBoardActivity", and the mode
        // is stored by enum name under "REPEAT_MODE".
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5495.app60969.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so a new message replaces one
            // already on screen.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL in every case, since the variable is set to it before the null check.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index stored as "listIndex" in this activity's private preferences, 0 by
     * default.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index, in
     * this activity's private preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example a single row taller than the screen;
            // the position is stored as 0 instead.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu; the share item shows as an icon action, and the refresh item exists
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item lets showRefreshProgress expand it; a progress request made
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the filled menu, and its result is returned.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menus without the go-to-current-track item are passed straight to the base class.
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        if (this.playlist == null || this.audioService == null) {
            gotoTrack.setVisible(false);
        } else {
            // The item is visible only when the service holds this playlist and the playlist has a
            // current index other than -1.
            boolean playlistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            boolean hasCurrentTrack;
            if (playlistLoaded && currentIndex != -1) {
                hasCurrentTrack = true;
            } else {
                hasCurrentTrack = false;
            }
            gotoTrack.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // Opens the current episode's screen, or shows no_current_track when the service does
            // not hold this playlist or there is no current index.
            case R.id.goto_current_track:
                if (this.playlist == null || this.audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean isPlaylistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (!isPlaylistLoaded || currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition returns to the same row
                // after the expansion reply.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat mode items are handled only with a playlist; otherwise they fall through
                // to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Share text from the service's current track: "listening to" plus its title and
                // then its URI, the URI alone when the title is empty or equals no_track. For
                // example title "Ep 1" and URI U give the listening_to text for "Ep 1", a space,
                // then U.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getCurrentTitle();
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    text = getShareText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to" with this screen's title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, this.activityIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode couldShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode couldShuffle = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Sends the service its stop action; without a service nothing happens, but the item
            // still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when a service is connected, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlaylistLoadedInService() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    @Override
    public final void buildTrackMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. The group id of each entry is the action code
        // onContextItemSelected switches on, and the item id is the row position.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache service, only the share entry can be added.
            if (this.audioCacheService != null) {
                boolean contextTrackIsCurrent = true;
                // A remote, non-local episode without a cached file gets download and stream
                // entries; anything else gets play entries in the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !this.audioCacheService.hasFile(audioItem.uri)) {
                    CacheItem.CacheState state;
                    boolean allowed;
                    if (showDownloadOptions) {
                        String downloadUri = audioItem.uri;
                        // Download is offered unless the episode is queued, downloading,
                        // downloaded or playing.
                        if (this.audioCacheService != null && (state = this.audioCacheService.getStatus(downloadUri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            allowed = true;
                        } else {
                            allowed = false;
                        }
                        if (allowed) {
                            // Download-and-play is hidden while the episode streams; plain
                            // download stays.
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String cancelUri = audioItem.uri;
                    // Cancel appears only during DOWNLOADING.
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(cancelUri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = audioItem.uri;
                    // Stream is offered unless the episode is streaming, downloading, downloaded
                    // or playing.
                    if (this.audioCacheService != null && (state = this.audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING) {
                        allowed = true;
                    } else {
                        allowed = false;
                    }
                    if (allowed) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // contextTrackIsCurrent ends true when the service holds this playlist and the
                    // position is playable; the position is not compared with the service's
                    // current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isPlayable(position)) {
                        contextTrackIsCurrent = false;
                    }
                    // Pause while the service plays, stop while it plays or is paused, and rewind
                    // when the service position is past 0.
                    if (contextTrackIsCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (contextTrackIsCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or already cached episodes: the same current-track test, but the menu
                    // follows the playlist's own playback state.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isPlayable(position)) {
                        contextTrackIsCurrent = false;
                    }
                    AudioService.PlaybackState streamState = this.playlist.state;
                    // Play is offered unless this playlist is loaded and already Playing.
                    if (!contextTrackIsCurrent || streamState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    // Pause while Playing or Preparing, stop in any state but Stopped, and rewind
                    // when the service position is past 0.
                    if (contextTrackIsCurrent) {
                        if (streamState == AudioService.PlaybackState.Playing || streamState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (streamState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache has a file for the episode.
                    if (audioItem != null && this.audioCacheService.hasFile(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, whether or not a cache service is bound.
            if (this.shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position from buildTrackMenu; -1 goes to the base class.
        int contextIndex = item.getItemId();
        if (contextIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent emailIntent;
        // Group ids follow buildTrackMenu: 1 to 3 set sounds, 4 shares, 6 shows track info, and 11
        // to 19 are the cache and playback actions.
        switch (item.getGroupId()) {
            // Setting a sound needs the WRITE_SETTINGS permission before storage permission; when
            // it is missing, the settings flow runs first and onActivityResult continues with
            // storage.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, contextIndex);
                    } else {
                        requestWriteSettingsPermission(1, contextIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, contextIndex);
                    } else {
                        requestWriteSettingsPermission(2, contextIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, contextIndex);
                    } else {
                        requestWriteSettingsPermission(3, contextIndex);
                    }
                }
                break;
            // Shares one episode using getShareText, falling back to this screen's title when the
            // text is empty.
            case 4:
                if (this.shareItemEnabled) {
                    emailIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, this.activityIndex));
                            }
                            emailIntent = new Intent("android.intent.action.SEND");
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (emailIntent != null) {
                        startActivity(emailIntent);
                    }
                }
                break;
            // Dialog 3 is the progress dialog; onPrepareDialog starts the info load for the item
            // stored here.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem2 = this.playlist.getItem(contextIndex);
                    if (audioItem2 != null) {
                        this.trackInfoItem = audioItem2;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play: remote, non-live episodes only, with a PendingIntent that plays
            // the episode when the download completes.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem3 = this.playlist.getItem(contextIndex);
                    if (audioItem3 != null && audioItem3.isRemote() && !audioItem3.source.isLive()) {
                        // A fresh request code gives each PendingIntent its own identity, so one
                        // download's play intent does not replace another's.
                        int requestId = RequestCodes.nextCode();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, contextIndex, audioItem3.title, requestId);
                        if (playIntent != null) {
                            // With the service bound, the download starts directly; otherwise the
                            // same request goes through a DOWNLOAD intent with the URI, auto-play
                            // flag and play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem3.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem3.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same eligibility and the same two routes, with auto-play off.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem4 = this.playlist.getItem(contextIndex);
                    if (audioItem4 != null && audioItem4.isRemote() && !audioItem4.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem4.uri, false);
                        } else {
                            emailIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            emailIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem4.uri);
                            emailIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                            startService(emailIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem audioItem5 = this.playlist.getItem(contextIndex);
                    if (audioItem5 != null) {
                        this.audioCacheService.cancelDownload(audioItem5.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which resumes from saved progress.
            case 14:
                playTrack(contextIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(contextIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop are sent only when the service holds this playlist and the row is
            // playable.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(contextIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(contextIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind: with this playlist loaded in the service, the service seeks to 0 and the
            // saved progress is reset; otherwise only the saved progress is reset. The list is
            // redrawn when either happened.
            case 18:
                if (this.playlist != null) {
                    boolean rewound = false;
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(contextIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(contextIndex), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(contextIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service, or through a DELETE intent carrying the URI
            // when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem6 = this.playlist.getItem(contextIndex);
                    if (audioItem6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem6.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem6.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wraps the play intent in a service PendingIntent; the caller's request code keeps it
     * distinct from others.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String trackName, int requestId) {
        return PendingIntent.getService(context, requestId, createPlayIntent(context, playlist, position, trackName), 0);
    }

    /**
     * Builds a PLAY intent for the audio service that names the track index, player type 2, the
     * playlist id, the manager's action prefix and the title when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String trackName) {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", position);
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The playlist id is left out when no playlist is given.
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.TITLE", trackName);
        }
        // Also carries a PendingIntent for the manager's load of this screen's playlist file,
        // under its own fresh request code.
        Intent loadIntent = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.createLoadIntent(context, "Podcast_1577758973_1e5e4e77a5_dd5d7660a8_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));
        return intent;
    }

    /**
     * pendingPermissionRequest and pendingPermissionTrack are stored before any prompt, because
     * the answer arrives later in a callback that only gets the request code. requestType is used
     * as that code. Request types 1, 2 and 3 become the ringtone, notification and alarm types
     * when setSound is called.
     */
    private void requestStoragePermission(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = position;
        // The rationale dialog is shown first only when the platform asks for it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button asks for the permission, using the stored
                            // request type as the request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest = -1;
                                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionTrack = -1;
                                return;
                            default:
                                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest = -1;
                                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest = -1;
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Permission already granted: the sound is set at once and the pending fields are cleared.
        switch (requestType) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the request types from requestStoragePermission; the track
        // comes from pendingPermissionTrack because the callback only carries the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, including codes handled by
        // the base class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int position) {
        // Stores the pending request and shows a dialog that leads to the system write-settings
        // screen; the answer returns through onActivityResult with request code 50.
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this app's package.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev5495.app60969"));
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest = -1;
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionTrack = -1;
                        return;
                    default:
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest = -1;
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionRequest = -1;
                Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before Android 6.0 there is no per-app write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the loader state at once, then posts the dialog switch through the handler: remove
     * progress dialog 3, fill the fields, reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3, so the next showDialog(3) builds a fresh
                    // progress dialog.
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.removeDialog(3);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.setTrackInfo(audioItem, streamInfo);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.trackInfoScrollY = 0;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.showingTrackInfo = true;
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.showDialog(2);
                    Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.shouldFetchMetadata(audioItem.uri);
                }
            });
        }
    }

    private boolean shouldFetchMetadata(String filepath) {
        return filepath != null && !filepath.equals(this.lastBad7Html);
    }

    /**
     * The track info load is over: its task and pending item are dropped.
     */
    static void resetInfoState(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /**
     * Newly loaded track info opens dialog 2 scrolled to the top.
     */
    static void prepareInfoDialog(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's view from the trackInfo* fields, as preparing the dialog does.
     */
    static void refreshInfoView(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner) {
        owner.fillTrackInfoView();
    }

    /**
     * Static, with an explicit owner reference, and routes metadata results back to that activity.
     */
    static final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {
        final Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onDownloaded(final DownloadResult streamInfo) {
            // Results go through showTrackInfo, which posts the dialog work through the handler.
            owner.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only error codes -3 and -1 keep their message.
            if (errorCode == -3 || errorCode == -1) {
                // Other codes are dropped, and lastBad7Html keeps its earlier value.
                owner.lastBad7Html = message;
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it loads. Managed dialogs are
     * built once and reused until removeDialog, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent and stored, so fillTrackInfoView and
                // onSaveInstanceState can reach its views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                        // counted as open in the saved state.
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Indeterminate, because the loaders report no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog; with no loader
                        // running, the cancel leaves the fields alone.
                        if (Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.trackInfoTask != null) {
                            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.trackInfoTask.cancel(true);
                            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.trackInfoTask = null;
                            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.trackInfoItem = null;
                            Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Copies the trackInfo* fields into dialog 2's view while it is showing. An empty field hides
     * its section.
     */
    private void fillTrackInfoView() {
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // An empty or null title shows the track_has_no_title string instead.
            TextView trackText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (trackText != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    trackText.setText(getString(R.string.track_has_no_title));
                } else {
                    trackText.setText(this.trackInfoTitle);
                }
            }
            // Artist section; album, year, stream status and description follow the same
            // hide-or-show pattern.
            View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView descText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, rule line and text together with GONE
            // when it is empty, so no empty section leaves a gap.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoArtist);
                    descText.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            descText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoAlbum);
                    descText.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            descText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoYear);
                    descText.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            descText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoShoutcast);
                    descText.setVisibility(View.VISIBLE);
                }
            }
            labelView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (labelView != null) {
                labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (descText != null) {
                descText.setText(this.trackInfoDescription);
                descText.setVisibility(View.VISIBLE);
                // The saved scroll is applied only when the description section is shown, and is
                // posted so it runs after the dialog has laid out.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Dialog 2 fills its view each time it shows; dialog 3 starts a fresh info load each time it
     * shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshInfoView(this);
        } else if (id == 3) {
            // A null item, for example after the load was cancelled, just removes the progress
            // dialog.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URI is the last failing one; in
                // that case InfoReadyRunnable is posted instead.
                if (item.source.isLive()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.DownloadListener streamListener = new TrackInfoDownloadListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(streamListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.handler.post(new InfoReadyRunnable(this, item));
                    return;
                }
                // Non-live items are read by a local loader whose results go to InfoListener.
                this.trackInfoItem = item;
                MetadataListener infoListener = new InfoListener(this, item);
                // Assets open through AssetManager.openFd and other items load from their URI.
                if (item.isAsset()) {
                    AssetLoadTask assetLoadTask = new AssetLoadTask(infoListener);
                    this.trackInfoTask = assetLoadTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // The asset path is folder plus "/" plus uri when the folder is non-empty,
                        // for example "podcast_playlist_5" and "a.mp3" give
                        // "podcast_playlist_5/a.mp3", and the bare uri otherwise.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the loader state is cleared and
                        // InfoFailedRunnable is posted.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new InfoFailedRunnable(this));
                        }
                        return;
                    }
                }
                MetadataLoadTask metadataLoadTask = new MetadataLoadTask(infoListener);
                this.trackInfoTask = metadataLoadTask;
                metadataLoadTask.execute(new String[]{item.uri});
                return;
            }
            // Posted instead of removed here, so the removal runs after the dialog has been
            // prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant is now present and a request is
        // pending, the storage step runs; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; a lost request or track stops the flow.
                if (!(this.pendingPermissionRequest == -1 || this.pendingPermissionTrack == -1)) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService("phone");
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Type is a RingtoneManager type (ringtone, notification or alarm), as getSoundTypeName
     * expects. It needs mounted external storage and a valid, non-live item. A ringtone also needs
     * telephony, which notification and alarm sounds do not.
     */
    private void setSound(int position, int type) {
        // Checks run in order: external storage, playlist, valid item, not live, then telephony
        // for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent mediaScannerIntent = new Intent(this, SetRingtoneService.class);
                        mediaScannerIntent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_ITEM", item);
                        mediaScannerIntent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        mediaScannerIntent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(mediaScannerIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display names.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String getShareText(AudioItem audioItem) {
        // Builds "title (artist, album, date) uri" with only the parts present, or the bare uri
        // without a title, and wraps the result in the listening_to string; with neither, it
        // returns "".
        String text = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumArtist = audioItem.artist;
                String album = audioItem.album;
                String releaseDate = audioItem.date;
                boolean hasArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = releaseDate != null && releaseDate.length() > 0;
                // The parenthesized part is added only when there is an artist, album or date; for
                // example title "Ep 1", album "B" and no artist or date give "Ep 1 (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        String withArtist = details + albumArtist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle = details + ")";
                }
                // The title is never empty here, so a space always separates it from the uri.
                text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result is returned as is, so callers can apply their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the playlist's current index, or from 0 without a playlist.
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service is used only when it holds this playlist; otherwise prev and next
                // move the local index without starting playback.
                if (isPlaylistLoadedInService()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistLoadedInService()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Manual advance moves the local index to the next entry under the playlist's
                    // own rules.
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode couldShuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode couldShuffle2 = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Expands the refresh action when it exists; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
            return;
        }
        this.startProgressWhenActionReady = true;
    }

    /**
     * Collapses the action when present and always drops any deferred start.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Asks the manager to load this screen's playlist file; a stored copy older than
     * maxAgeMillisecs is not accepted, and the reply comes as a broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.LOAD", null, this, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758973_1e5e4e77a5_dd5d7660a8_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // Saves to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.SAVE", null, this, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758973_1e5e4e77a5_dd5d7660a8_playlist.json");
        // The manager saves its static current playlist, so this screen's playlist is set there
        // before the intent is sent.
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setStatusText(String text) {
        // Kept so onSaveInstanceState can restore the text after recreation.
        this.statusText = text;
        // The title view is looked up lazily and looked up again after onStop or playTrack clears
        // the field.
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        // -1 means no swatch color, and the stored color is kept.
        if (rgb != -1) {
            this.toolbarSwatchColor = rgb;
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks the
     * service's cache directory for that name on disk.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Fills the trackInfo fields for dialog 2 from the item and optional stream metadata.
     */
    private void setTrackInfo(AudioItem item, DownloadResult streamInfo) {
        // Compared by reference with DownloadResult.empty(). The title gets the stream's song title
        // after a blank line. Status 0 shows offline.
        if (streamInfo != null && streamInfo != DownloadResult.empty()) {
            // With stream text "Song" and title "Show", the title becomes "Show", two line
            // separators, then "Song".
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.text().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.text();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online status, current and total listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.totalListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so fillTrackInfoView hides those sections and
        // shows only title, stream status and description.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Used for both the seek-bar runnable and the position broadcasts, so both show the same
     * format.
     */
    private static String formatTime(int millis) {
        return FormatUtils.formatDurationMillis(millis);
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily from the layout and reused afterwards.
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Cancels the earlier task, then starts a new one and keeps it in cacheRefreshTask for onStop
     * to cancel.
     */
    private void startCacheRefresh() {
        // cancel(true) also interrupts the worker; the loop's isCancelled check ends the pass.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
        }
        this.cacheRefreshTask = new CacheRefreshTask();
        this.cacheRefreshTask.execute();
    }

    /**
     * Returns OFF, so every playlist the manager delivers starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Carries the service's current index and playback state onto a newly loaded copy of its
     * playlist, then hands that copy to the service. Both callers pass this.playlist, so the
     * matches check compares the old playlist with the new one.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            // Without a playlist in the service, the new playlist is handed over without any index
            // or state carried over.
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // validate is called before every matches() check below.
                Playlist.validate();
                // When the old playlist matches the new one, only the playback state is copied.
                if (!oldPlaylist.matches(this.playlist)) {
                    // A different playlist returns early, so the service keeps what it is playing.
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is located in the new playlist.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        int newIndex;
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is matched by identity first and by URI second; for example
                            // an episode moved from index 3 to 5 by a refresh is found at 5.
                            newIndex = playlist.indexOfItem(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                        currentIndex = newIndex;
                    }
                    // An index the new playlist does not have, such as -1, leaves the new
                    // playlist's own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the index was kept.
                playlist.state = this.audioService.getPlaybackState();
            }
            // Reached for a matching or same playlist, or when the service had none.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Returns the constant false, as isNowPlayingTextEnabled and isAutoPlayEnabled below also do.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    /**
     * Returns the constant true.
     */
    private static boolean isCachingEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }
}
