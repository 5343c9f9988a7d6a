/*
 * Runs a podcast episode list screen. It binds to an audio playback service and an audio cache
 * service, fills a RecyclerView from a playlist, and turns list, menu and button actions into
 * intents for those services. The playlist comes straight from resource arrays or, when those need
 * expanding, from a playlist manager service that loads, expands and saves a JSON copy and reports
 * back through local broadcasts. The fields playlist, audioService and audioCacheService are
 * shared by the service connections, four receivers, the menus and a background cache sync task,
 * and each of them may be null at a given moment. onStart binds the services and registers the
 * receivers; onStop saves, cancels the sync task, unbinds and unregisters. A per-track context
 * menu, a track info dialog fed by background metadata tasks, and a permission flow for setting a
 * track as a ringtone, notification or alarm sound all build on that same state.
 */
package com.ixlerel.dev5495.app60969;

import android.Manifest;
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
 * The list adapter calls back into this activity through the two adapter interfaces: openEpisode
 * when a row is tapped and buildTrackMenu when a row's context menu is built. The transport
 * buttons come in through onClick.
 */
public class Podcast_1577756635_b19a65dbb0_ca67121665 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ContextMenuListener {
    /**
     * Gates the "download" and "download and play" entries of the track context menu. It is
     * static, so every instance of this activity shares it, and it keeps its default of false
     * unless something sets it.
     */
    private static boolean cacheDownloadEnabled;
    /**
     * One helper instance is shared by all instances of this activity and is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates the up-navigation check to the shared helper, passing this activity and a
        // fixed style key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Index of this activity in ActivityLookup, filled once in onCreate while it is still -1. It
     * is later used to look up this screen's title for the share fallback text.
     */
    int sourceId = -1;

    private static String getActivityType() {
        // Lower-cases the fixed type name, so the result is "podcast". getEventAction builds on
        // it.
        return "Podcast".toLowerCase();
    }

    private static String getEventAction() {
        // Appends "_event" to the type, giving "podcast_event".
        return getActivityType() + "_event";
    }

    /**
     * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) is waiting for a
     * permission. The value outlives a dialog or a trip to the system settings screen. -1 means
     * nothing is pending, and each exit path of the permission flow resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode. It is read back in
     * onRequestPermissionsResult and onActivityResult, after the request has returned. -1 means
     * none.
     */
    private int pendingTrackAction = -1;
    /**
     * Re-read from PodcastPreferences in every onStart, so a change made on the preferences screen
     * takes effect when the user comes back.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Created lazily by setRepeatMode and then reused, so a quick series of repeat-mode taps
     * replaces the text of one toast instead of queuing several toasts.
     */
    private Toast toast = null;
    private int lastQueueIndex = -536870913;
    private int lastTrackIndex = -536870913;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected. Each group
     * is only acted on while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both the per-track share menu entry (group 4) and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick. The runnable flips it after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, so it posts to the thread that built the
     * activity. The dialog callbacks use it to move work back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the refresh spinner is asked for before the options menu exists.
     * onCreateOptionsMenu then shows the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether. It is saved and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding twice.
     * serviceBinding is set before bindService, serviceBound is set in onServiceConnected, and
     * onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Handles the audio service binding. It reconciles this screen's playlist with the one the
     * service already holds, and then carries out a pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a weak reference, so get() can return null. The null check
            // below covers that case.
            WeakReferenceBinder binder = (WeakReferenceBinder) service;
            audioService = (AudioService) binder.ref.get();
            serviceBound = true;
            isPlayerBarEnabled();
            // Nothing is handed to the service unless this screen already has a playlist, for
            // example one still being loaded by the playlist manager.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist, so the transport
                // controls act on it.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                    isAudioCacheEnabled();
                    // Update the adapter, too.
                    final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                isAudioCacheEnabled();
                // Now that the service's current item is known, the cache states are reconciled
                // again.
                startCacheSync();
                // autoPlayTrack comes from the launching intent and is used once, then reset, so a
                // later rebind does not start the track again. Without a track index, a pending
                // auto-play starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so the "go to current track" item reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Handles the cache service binding: it selects the cache files, attaches the service to the
     * adapter as its cache provider, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WeakReferenceBinder binder = (WeakReferenceBinder) service;
            audioCacheService = (AudioCacheService) binder.ref.get();
            cacheBound = true;
            // The shared cache file is selected first and the per-screen file is merged into it.
            // The LOADED broadcast for either file name triggers a new sync in
            // AudioCacheServiceReceiver.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat");
            isAudioCacheEnabled();
            // If the audio service is already playing this playlist, auto-play is switched on
            // there.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter reads download and progress states from the provider, so it must get the
            // service before those states can show in the rows.
            final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(audioCacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's provider is cleared too, so rows stop reading from a service that is
            // gone.
            cacheBound = false;
            cacheProvider = null;
            isAudioCacheEnabled();
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(null);
            }
        }
    };
    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current-time view has been looked up. With blinkVisible true
            // the view is shown and the flag flips to false, so alternate ticks show and hide it.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and reschedules itself on the seek bar. It stops
     * by itself once playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 is the service's "no position" value. The bar is still set to -1, and the
                    // label shows "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts once a second only while playing. After a pause or stop the loop
                    // ends until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isPlayerBarEnabled();
            }
        }
    };
    /**
     * The playlist shown in the list. It is replaced by the service's instance on binding, or by
     * the playlist manager's copy when a load or expansion finishes.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * True when the track resources have to be expanded by the playlist manager instead of being
     * built directly. Restart, stop and the refresh action act on the playlist manager only in
     * that case.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the service connection to start track 0 once both the playlist and the
     * service are ready. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the following onPause.
     */
    private boolean retainingInstance;
    /**
     * The track info dialog's scroll offset and texts. onSaveInstanceState writes them and
     * onCreate reads them back, so an open dialog keeps its content after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose track info is being fetched. It is non-null while the loading dialog is
     * active, and it is parcelled into the saved state so a recreated activity knows a load was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the loading dialog is cancelled and in
     * onDestroy.
     */
    LoadTask loaderTask;
    /**
     * Compared with an item's uri in isNewTrackInfo, to decide whether a live item's metadata is
     * fetched again. It is saved and restored through the bundle.
     */
    volatile String lastHtml;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheProvider cacheProvider;
    /**
     * The single running cache sync task. startCacheSync cancels the old one before storing a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate. onStart registers the receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index requested by the launching intent. -1 means no auto-play, and it is reset to -1
     * once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Last toolbar swatch colour reported, kept unless the reported value is -1.
     */
    private int toolbarSwatch;
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Sets up the list, restores the saved dialog and menu state, and either builds the playlist
     * directly or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1577756635_b19a65dbb0_ca67121665_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, so it skips full relayouts when the adapter
        // is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Podcast_1577756635_b19a65dbb0_ca67121665.this);
        recyclerView.setLayoutManager(layoutManager);
        // Only looked up when it is still -1, so a value set earlier is kept.
        if (sourceId == -1) {
            sourceId = ActivityLookup.indexOfActivityClass(this);
        }
        // This local shadows the field. The field takes the saved flag, while the local also turns
        // true when a track info load was interrupted. The local is only used to choose the
        // playlist load age further down.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the loading dialog was active when the activity went away.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true; // to prevent refreshing of playlist
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error text back into the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // from notification
            boolean openDetail = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Auto-play of track 0 only happens when something sets this flag after onCreate.
        autoPlayPending = false;
        // When the playlist manager is already loading or expanding, its result will arrive as a
        // broadcast. In that case no new request is made here, and the else branch only restores
        // the flags.
        if (!Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the list can be built directly
            // or needs the playlist manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_types, R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_files);
            // Builds the playlist in place from the resource arrays: tracks stored under the fixed
            // asset folder, manual advance, repeat off, and the episode screen's class name for
            // items. refreshList then shows it at once.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1577756635_b19a65dbb0_ca67121665/podcast_playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.tracks(this,
                        R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_files, R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_titles,
                        R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_descriptions, R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_types);
                // MANUAL means the playlist does not move to the next episode by itself.
                trackBuilder.advanceType = Playlist.AdvanceType.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665_Episode";
                playlist = trackBuilder.build();
                refreshList();
            }
            else {
                // Keeps the refresh item in the menu. The load result comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
                needRefreshAction = true;
                // Maximum age of the saved copy: 0 ms while track info is shown or was loading,
                // otherwise one day (DateUtils.DAY_IN_MILLIS).
                loadPlaylist(
                        (this.showingTrackInfo || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
        }
        else {
            // A recreated activity keeps the values restored from the bundle. Only a fresh start
            // recomputes expandability, and with it whether the refresh item is shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_types, R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, the refresh spinner is shown. If the menu does not exist
            // yet, the request is kept in startProgressWhenReady.
            if (Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        // Records the display rotation when the activity is created.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Binds both services and registers all four receivers. Each step checks its own flag or
     * field, so a second onStart before onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, not only in onCreate.
        streamMode = PodcastPreferences.getStreamMode(this);
        // Binds only when neither bound nor binding. The START action and player type 2 are the
        // values this screen passes to the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, this,
                    AudioService.class);
            // Player type 2 is also set on the service directly wherever this screen hands it a
            // playlist.
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds it. BIND_IMPORTANT raises its priority while this screen is bound.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else {
            // Already bound: select the cache files again.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat");
            }
        }
        // Each receiver field is null only after onStop or before the first start, so each
        // receiver is registered once per start. Each filter lists exactly the actions its
        // receiver tests for.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
            // Local broadcasts are matched against the filter's categories. Intents that carry
            // only CATEGORY_DEFAULT, or no category, still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR
     * broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.class);
        // The builder is given settings but no tracks. It serves as the template the manager
        // expands, and it is handed over through the manager's static current playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1577756635_b19a65dbb0_ca67121665/podcast_playlist_0";
        builder.advanceType = Playlist.AdvanceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665_Episode";
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not arrays, and reads the arrays itself. These are
        // the same four arrays onCreate uses.
        expandIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_files);
        expandIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1577756635_b19a65dbb0_ca67121665_track_types);
        expandIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME",
                "Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        // Saving right after expanding means the next onCreate or onRestart can load the JSON copy
        // instead of expanding again.
        expandIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shown now and hidden by PlaylistManagerReceiver when the expansion ends.
        showRefreshIcon();
    }

    /**
     * After coming back from the background, a previously expanded but unsaved playlist is
     * expanded again, and a saved one is reloaded if it is at most a day old. Other statuses do
     * nothing. Only expandable playlists take part, and ads are resumed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status =
                    Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
     * Stores the list scroll position and the playlist state on every pause. restoreScrollPosition
     * reads the position back.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * When the ad system finishes its delayed load, the banner is shown again in the same layout
     * slot.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Tears down in a fixed order: saves the playlist, stops the sync, unbinds the audio service,
     * detaches and saves the cache before unbinding it, unregisters the receivers, and clears the
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes of the same JSON
        // file are not started at once.
        if (playlistExpandable &&
                !Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the services are unbound, since the task reads the service fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An unbind is also needed when binding has been requested but onServiceConnected has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter stops using the cache service before the service reference is dropped a few
        // lines below.
        final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheProvider(null);
        }
        // Called while audioCacheService still holds the bound instance; the field is cleared just
        // after.
        AudioCacheService.triggerSave(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and its field nulled, so the next onStart registers it
        // again.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * Stops a running metadata task and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a load is
     * pending, and its presence tells onCreate that the load was interrupted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is shown and inflated. Otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Kept so a recreated activity does not recompute expandability while the manager is busy.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter the first time and feeds it the current playlist afterwards. It then
     * restores the scroll position and carries out a pending auto-play request once the service is
     * bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // On first use the adapter gets this activity as its click, item and context-menu
        // listener, plus the playlist and the cache service, either of which may still be null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1577756635_b19a65dbb0_ca67121665));
        }
        else {
            // Later calls keep the existing adapter and only swap its playlist. The cache provider
            // is attached only when the cache service is bound.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheProvider(audioCacheService);
                }
            }
        }
        // Runs after the adapter has its data, so the saved index can be reached.
        restoreScrollPosition();
        // Without a playlist or a bound service, any auto-play request stays pending for the
        // service connection to handle.
        if (playlist == null || audioService == null) {
            return;
        }
        // The requested track is started only if the service is preparing, or is paused on a
        // different playlist. In any other state the request is dropped but still cleared. For
        // example, with autoPlayTrack 3 and the service playing another playlist, nothing starts
        // and autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean samePlaylist = (playlist.isSamePlaylist(audioPlaylist));
            if (audioService.isPreparing() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            // Same rule as above, for track 0.
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean samePlaylist = (playlist.isSamePlaylist(audioPlaylist));
            if (audioService.isPreparing() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Opens the episode detail screen for the tapped row. Negative indices are ignored.
     */
    @Override
    public final void openEpisode(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class);
        // CLEAR_TOP brings back an existing episode screen from the back stack instead of stacking
        // a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // the episode activity takes the playlist from the playlist manager
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(playlist);
        // Shows an ad first where the ad manager decides to, and starts the episode screen
        // afterwards.
        AdManager.showThen(this, new DelayedStartAction(this, intent));
    }

    /**
     * Makes the given track current and asks the service to play it from its stored progress.
     * Nothing is sent when the adapter has no item at that index or no service is bound.
     */
    private void playTrack(int trackIndex) {
        // The local playlist moves even when no play request can be sent, so the list highlights
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the index must be valid for the adapter's current
        // playlist.
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            // The service's own play action and class are used, and the track index travels as an
            // extra.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
            // Resumes where the listener stopped. For example, a stored progress of 90000 is sent
            // as SEEK_TO 90000, while a negative progress means none stored and nothing is added.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // The title view is looked up again the next time it is needed.
            trackTitleView = null;
            // If the service was started before it was bound, the play intent is also used to bind
            // it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, persists its name under
     * REPEAT_MODE in a named preferences file, and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5495.app60969.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast. The repeat button passes a message.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value assigned on its first line.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the list position saved by savePlayerState from this activity's own preferences.
     * Nothing saved gives 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's state name and current index in this
     * activity's preferences. Nothing is written before the layout manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example an empty list, and is stored
            // as 0.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Supplies the layout the base class inflates. It must contain the recycler and the ad layout
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1577756635_b19a65dbb0_ca67121665_activity_title);
    }

    /**
     * Inflates the list menu, then adjusts the share and refresh items according to the flags,
     * before the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shown, share is forced into the toolbar with a fixed icon. Otherwise it is removed
        // from the menu.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered so the spinner can be expanded later. A spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        }
        else {
            // Clearing the field makes showRefreshIcon defer through startProgressWhenReady
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu along with a true flag.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shows "go to current track" only while the bound service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem trackItem = menu.findItem(R.id.goto_current_track);
        if (trackItem != null) {
            // Without a playlist or a service the item is hidden.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                trackItem.setVisible(isSamePlaylist && currentIndex != -1);
            }
            else {
                trackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items this switch does not mark as handled fall through to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Saves the scroll and player state, then starts a fresh expansion of the playlist.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items only count as handled when a playlist exists. Otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Opens the episode screen on the playing track. It does so only when the service
            // plays this playlist and an index is current; otherwise a toast says there is no
            // current track.
            case R.id.goto_current_track: {
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && currentIndex != -1) {
                    // Go directly to the current track
                    final Intent intent = new Intent(this, Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Sends the service's stop action. The item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text comes from the service when it has a track, then from the local
            // playlist's current item, and finally falls back to "listening to" plus this screen's
            // title.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // The title is skipped when it is empty or equals the "no track" placeholder.
                    // The uri is still appended.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatTrackLabel already wraps its result in the listening_to string.
                    msg = formatTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ActivityLookup.getActivityTitle(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Keeps the base class's handling for items not consumed above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist, as decided by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The adapter calls this when it builds a row's context menu. Each entry's group id encodes
     * the action and its item id is the track index, and onContextItemSelected decodes both.
     * Groups: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete, 4 share.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist gives an empty menu without a header.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service, only the share entry can be added.
        if (audioCacheService != null) {
            // Remote, non-local tracks with no cached file get the streaming menu. Local or cached
            // tracks go to the else branch and get play and delete entries instead.
            if (item != null && item.isRemote() && !item.isLocal() &&
                    !audioCacheService.hasFile(item.uri)) {
                if (cacheDownloadEnabled) {
                    CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                    // Downloading is offered only when the track is not queued, downloading,
                    // downloaded or playing.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // Download and play
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            // "Download and play" is left out while the track is streaming, since
                            // it is already playing from the network.
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        // Download
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel download
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    // Cancel is offered only during an active download.
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                // Stream
                CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                // Stream is offered in every state except streaming, downloading, downloaded and
                // playing.
                if (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // Pause, stop and rewind act through the service, so they need this playlist to be
                // loaded there and the track to be playable.
                boolean isPlayable = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex);
                // Pause, Stop and Rewind, only if this track is loaded in the service
                if (isPlayable && audioService.isPlaying()) {
                    // With the track playing and loaded, the menu shows pause. Stop follows when
                    // it is playing or paused, and rewind only once the position is past 0.
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    // A track that is not loaded in the service can still be rewound when the
                    // cache holds a stored progress above 0. Rewinding resets that progress.
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Same loaded-in-service test as in the streaming branch.
                boolean isPlayable = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex);
                // Uses the local playlist's state, which syncWithServicePlaylist copies from the
                // service.
                AudioService.PlaybackState playerState = playlist.state;
                // Play
                if (!isPlayable || playerState != AudioService.PlaybackState.Playing) {
                    // Play is offered unless this very playlist is playing, so a playing track
                    // gets pause instead.
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                // Pause, Stop and Rewind
                if (isPlayable) {
                    // Pause covers both the playing and preparing states.
                    if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for every state except Stopped.
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    // A stored progress above 0 still allows rewinding a track the service is not
                    // playing.
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache service reports a file for the uri.
                if (item != null && audioCacheService.hasFile(item.uri)) {
                    // Delete
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is appended last, whichever branch ran.
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the menu entry built by buildTrackMenu, with the item id as the track index and the
     * group id as the action, and carries it out. Any listed group returns true even when nothing
     * could be done. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        // Entries with no track index come from other menus and are handled by the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Delete calls the bound cache service directly. When it is not bound, a DELETE intent
            // is sent instead so the service can do it after starting.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // "Download and play": only remote, non-live items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.source.isLive()) {
                        // Each pending intent gets a fresh request code, so it is not merged with
                        // an earlier one that differs only in extras.
                        int requestCode = RequestCodes.nextCode();
                        // The pending intent plays this track after the download finishes. Without
                        // one, only an error toast is shown and nothing is downloaded.
                        PendingIntent pendingIntent = createPendingTrackIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // The bound path and the intent path carry the same uri, an
                                // auto-play flag of true, and the pending play intent.
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play. Like group 11 it is limited to remote, non-live
            // items and falls back to an intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                        else {
                            intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream (14) and play (15) both go through playTrack, which resumes from the stored
            // progress.
            case 14:
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop are sent only when the service holds this playlist and the track is
            // playable. Otherwise they are silently ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            // Rewind resets playback to 0. A loaded track is seeked to 0 in the service and its
            // stored progress cleared. Otherwise only the stored progress is cleared, which needs
            // the cache service.
            case 18:
                if (playlist != null) {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        // Clearing the progress makes the next play start at the beginning, since
                        // playTrack sends SEEK_TO only for a stored progress.
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    // Rows are redrawn only when something was reset, so progress indicators
                    // update.
                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Shares one track's label, falling back to the screen title when the label is empty.
            // Errors are reported by toast and no share sheet opens.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = formatTrackLabel(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        ActivityLookup.getActivityTitle(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Starts the track info flow. The dialog's onPrepareDialog picks up pendingItem and
            // starts the metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                break;
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound.
            // Write-settings access is checked first and storage permission after it. Without
            // write-settings access, the system settings screen is opened and the flow continues
            // in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with the caller's request code and no
     * flags.
     */
    static PendingIntent createPendingTrackIntent(Context context,
                                                  Playlist playlist, int trackIndex, String trackTitle,
                                                  int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY intent for the audio service carrying the track index, player type 2, the
     * playlist id, the manager's action prefix and, if non-empty, the title. It also embeds a
     * pending LOAD intent for the playlist JSON file.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // With a null playlist the id extra is left out; the other extras are still set.
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getActionPrefix());
        // Null and empty titles are both left out.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.createLoadIntent(
                context, "Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        // The nested pending intent gets its own request code, so it does not collide with the
        // outer pending intent.
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                context, RequestCodes.nextCode(),
                loadIntent, 0));
        return intent;
    }

    /**
     * Stores the request and track index, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it
     * is already granted, the sound is set at once and the stored values are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackAction = trackIndex;
        // Without the permission, either a rationale dialog or the system request runs. The return
        // value only starts the request; the sound is set later.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the app's dialog is shown first. Only its OK
            // button launches the system request, with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1577756635_b19a65dbb0_ca67121665.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button clears the pending request.
                                        permissionRequestCode = -1;
                                        pendingTrackAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog discards the request the same way.
                                permissionRequestCode = -1;
                                pendingTrackAction = -1;
                            }
                        });
                return;
            }
            // The result is received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission is already available.
        switch (requestCode) {
            // 1 sets a ringtone, 2 a notification sound and 3 an alarm sound. Any other code does
            // nothing.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackAction = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Cancel
     * gets a separate listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage-permission request for codes 1 to 3 using the stored track index. Other
     * codes go to the base class. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted and is treated as a
                // denial, just like an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clearing here also covers denials, so a later onActivityResult cannot reuse a stale
        // request.
        permissionRequestCode = -1;
        pendingTrackAction = -1;
    }

    /**
     * Stores the request and asks the user to allow this app to modify system settings before
     * storage permission is requested.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackAction = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this app's write-settings access. On
                                // return, onActivityResult with request code 50 continues the
                                // flow.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5495.app60969"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackAction = -1;
                    }
                });
    }

    /**
     * Returns false only on Android 6.0 (API 23) and later when Settings.System.canWrite is false.
     * On older versions it returns true, since the && is evaluated before the ?: operator.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                !Settings.System.canWrite(this) ? false : true;
    }

    /**
     * Receives a metadata result, clears the loader state, and then on the handler's thread closes
     * the loading dialog, fills the track info fields and opens the info dialog.
     */
    private void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        // Cleared right away, so a new load can start and the state saved in onSaveInstanceState
        // no longer marks a load as in progress.
        loaderTask = null;
        pendingItem = null;
        // The UI work is posted, so callbacks arriving on another thread do not touch views
        // directly.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    // With no result, the info shows just the title and the status section is
                    // empty, which hides it.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // The result text goes below the title after a blank line, for example
                        // "Episode", an empty line, then the text.
                        if (result.text().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.text();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status section is five lines: online or offline, current and total
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        String statusStr = getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersStr = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.totalListeners);
                        String peakListenersStr = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String maxListenersStr = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = new StringBuilder(statusStr)
                                .append(newLine)
                                .append(currentListenersStr)
                                .append(newLine)
                                .append(peakListenersStr)
                                .append(newLine)
                                .append(maxListenersStr)
                                .append(newLine)
                                .append(bitrateStr)
                                .toString();
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the downloaded result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the dialog runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml. A null uri gives false.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Builds the two managed dialogs. The info dialog inflates its view into trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created and replaces the old
                // reference.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the next save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOAD_TRACK_INFO:
                // An indeterminate progress dialog shown while a metadata task runs.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so it is built afresh
                        // next time. When no task is set, only the default dismissal happens.
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata load for the loading
     * dialog. Both dialogs run this on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are only filled while the dialog is meant to be shown and has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "no title" placeholder instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its value
                    // is non-empty, and set to GONE together otherwise. The same pattern repeats
                    // for album, year, status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; an earlier scroll would have no content height to move
                                // through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata load for pendingItem. Showing the loading dialog is what starts
            // the work, so each show begins a new task.
            case DIALOG_LOAD_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live sources are read with MetadataTask, but only when their uri differs
                    // from lastHtml. Otherwise an empty result is delivered straight away.
                    if (item.source.isLive()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            PlaylistMetadataCallback callback = new PlaylistMetadataCallback() {
                                @Override
                                public void onUpdate(DownloadResult result) {
                                    onTrackInfoLoaded(item, result);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(callback);
                            loaderTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        onTrackInfoLoaded(item, DownloadResult.empty());
                        return;
                    }
                    pendingItem = item;
                    PlaylistMetadataCallback callback = new PlaylistMetadataCallback() {
                        @Override
                        public void onUpdate(DownloadResult result) {
                            onTrackInfoLoaded(item, result);
                        }
                    };
                    // Asset items read their tags from the bundled file through a file descriptor.
                    // Other items go to MetadataLoadTask with their uri.
                    if (item.isAsset()) {
                        // Read the metadata from the file in the assets folder
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        loaderTask = assetTask;
                        try {
                            // The playlist folder is prefixed when it is set. For example, folder
                            // "f" and uri "a.mp3" give the asset path "f/a.mp3".
                            String path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, an empty result is posted. The user
                            // then sees the title only, not an error.
                            e.printStackTrace();
                            loaderTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(item, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Read the metadata from the remote URI
                    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
                    // The stored task can be cancelled from the dialog or in onDestroy.
                    loaderTask = metadataLoadTask;
                    metadataLoadTask.execute(new String[]{item.uri});
                    return;
                }
                // With nothing to load, the dialog removes itself. The removal is posted so it
                // happens after the current show finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The ringtone flow goes on to
     * the storage permission only if access was granted and a request is still pending; otherwise
     * the request is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackAction != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackAction);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks the conditions for setting a track as a sound and then hands the item, its folder and
     * the sound type to SetRingtoneService. Each failed check shows a toast naming the problem.
     */
    private void setAsSound(int trackIndex, int type) {
        // External storage has to be mounted first. The toast names the sound type, which
        // getSoundTypeName derives from the constant.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // Out-of-range indices are treated like a missing item.
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live stream cannot be set as a sound
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need a phone radio; notification and alarm sounds skip this
                // check.
                if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Device without a phone radio
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The service result is broadcast as RINGTONE_SET or ERROR, which
                // SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws, and
     * every caller in this class passes one of the three.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * True only for MEDIA_MOUNTED; read-only and other states count as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text. For title "Ep", artist "A", album "B" and uri "u", the inner text is
     * "Ep (A, B) u"; a date is appended as ", " plus the abbreviated date. Without a title only
     * the uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        // Starts empty, so an item with neither title nor uri gives an empty string, which callers
        // replace with their fallback.
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                // Each part counts only when it is non-empty.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                msg = title;
                // The parenthesis is added only when at least one of artist, album or date is
                // present. Otherwise the text is just the title and the uri.
                if (hasArtist || hasAlbum || hasDate) {
                    msg = title + " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasDate) {
                            long dateMs = DateParser.parse(date).getTime();
                            String dateStr = DateUtils.formatDateTime(this, dateMs,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            msg += ", " + dateStr;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            msg += album;
                            if (hasDate) {
                                long dateMs = DateParser.parse(date).getTime();
                                String dateStr = DateUtils.formatDateTime(this, dateMs,
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                msg += ", " + dateStr;
                            }
                        }
                        else {
                            // Reached only when the date is the sole extra, which gives "Ep (date)
                            // u".
                            long dateMs = DateParser.parse(date).getTime();
                            String dateStr = DateUtils.formatDateTime(this, dateMs,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            msg += dateStr;
                        }
                    }
                    msg += ")";
                }
                // The uri follows after a space, so for a title "Ep" with no extras and uri "u"
                // the inner text is "Ep u".
                if (msg.length() > 0) msg += " ";
                msg += item.uri;
            }
            else {
                // Without a title, only a non-empty uri is used.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to string.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
    }

    /**
     * Handles the player bar buttons, telling them apart by view id. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local current index moves and the list is redrawn, so the highlight follows
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
                // a toast at each step. A missing playlist counts as OFF, so the first tap selects
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu shows the spinner once the item is available.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if present and drops any deferred request, so a later menu build does
     * not bring it back.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON copy if it is no older than maxAge
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.action.LOAD",
                null, this, Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME",
                "Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the playlist over through the manager's static slot and asks the manager service to
     * write it to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.action.SAVE",
                null, this, Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME",
                "Podcast_1577756635_b19a65dbb0_ca67121665_playlist.json");
        Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The text is stored as well as shown, so onSaveInstanceState can restore it. The view is
     * looked up once and cached until onStop clears it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * False when the cache service is not bound, the name is null or empty, or no file of that
     * name exists in the service's cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        final AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Position is in milliseconds; the formatting is delegated to FormatUtils.
     */
    private static String formatTime(int position) {
        return FormatUtils.formatDurationMillis(position);
    }

    /**
     * The view is looked up on first use and cached afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each call cancels the earlier task, then creates and starts a new one and stores it for
     * onStop to cancel.
     */
    private void startCacheSync() {
        // Only one sync runs at a time, since the previous task is cancelled before a new one is
        // created.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Fixed repeat mode that PlaylistManagerReceiver applies to every playlist arriving from the
     * manager.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Keeps the current track and player state of the service when the playlist is replaced.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless a service is bound and the new playlist is non-null. A service with
        // no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                // When the service's playlist does not match the current one, the index is only
                // carried over if the service's playlist is the same playlist as the new one.
                // Otherwise the method returns without handing over anything.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item still equals the service's
                    // current item.
                    int index = audioPlaylist.getCurrentIndex();
                    // Otherwise the service's current item is looked up in the new playlist by
                    // item. If that fails, it is looked up by uri; with no current item the index
                    // stays -1.
                    if (index == -1 || !AudioItem.isSame(
                            audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                // Fall back to the same audio uri.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Invalid indices, including -1, leave the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the playlists match, so buildTrackMenu
                // sees the service's real state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The service then plays from the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isPlayerBarEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return true;
    }

    private static boolean isPlaylistAutoPlayEnabled() {
        return false;
    }

    /**
     * Reacts to audio service broadcasts, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws every row, so play and pause indicators update.
            if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only when a seek bar has been
                // set.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
                else {
                    isPlayerBarEnabled();
                }
            }
            else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            }
            else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text. Missing messages are ignored.
                String errorText = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, resyncing, or showing toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
            String action = intent.getAction();
            // A status change of any cached item redraws all rows.
            if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast is shown only for uris that belong to this playlist.
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Only for uris of this playlist
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared cache file or this screen's cache file trigger a resync
                // and redraw.
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat"))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty cache errors are shown as a long toast.
                String errorText = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665.this,
                            errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Takes playlists produced by the playlist manager service and makes them this screen's
     * playlist. A failed load triggers an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no playlist or holds the same playlist as the old one, and only then does
                // the service get the new instance.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    isSamePlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist newPlaylist = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Incoming playlists get repeat mode OFF and the shuffle mode from
                    // getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track and state into the new
                    // playlist before the list shows it.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back through the manager.
                    savePlaylist();
                    // Only if the audio service is playing this playlist.
                    if (isSamePlaylist) {
                        // Replaces the service's instance, so its position and the list's position
                        // come from the same object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistAutoPlayEnabled();
                    isPlayerBarEnabled();
                    isAudioCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // request an expanded copy
                expandPlaylist();
            }
            else if ("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without a save, since the expansion was started
                // with SAVE_AFTER_EXPANDING. The spinner is hidden even when the manager provides
                // no playlist.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    isSamePlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Only if the audio service is playing this playlist.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAudioCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshIcon();
            }
            else if ("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name, so valueOf turns it back. A name
                // that is not a PlaylistStatus constant would throw IllegalArgumentException.
                final String status = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion hides the spinner, since only expansion
                            // shows it.
                            hideRefreshIcon();
                            break;
                        default:
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
            super();
        }

        /**
         * Walks the playlist and adjusts each item's cache entry to match the files on disk and
         * the service's playback. It returns whether any entry was changed, so onPostExecute knows
         * whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;
            // A local copy is read once, so onStop clearing the field does not affect this run.
            final AudioCacheService audioCacheService =
                    Podcast_1577756635_b19a65dbb0_ca67121665.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // A cached file counts as present only while on WiFi. Off WiFi, protection is
                // removed and downloaded entries are reset to NONE.
                boolean onWiFi = NetworkState.isOnWifi();
                boolean isOnline = NetworkState.isOnline();
                // With a bound audio service the playback states are reconciled too. Without one,
                // only protection and download states are.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    CacheItem.CacheState cacheState;
                    String uri;
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so a cancel stops the walk
                        // within one item and returns what has been changed so far.
                        if (isCancelled()) return cacheChanged;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isSameItem = item.isSameAs(audioItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A protected entry loses protection when its file is not
                                // available as defined above.
                                if (cacheItem.protectedFlag) {
                                    boolean fileExists = onWiFi && isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setProtected(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes protected when its file is
                                    // available, and is reset to NONE otherwise. Either way it
                                    // counts as a change.
                                    boolean fileExists = onWiFi && isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setProtected(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                cacheState = cacheItem.state;
                                // Queued entries of remote, non-live items start downloading while
                                // online.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Playing and streaming marks are reset to STOPPED on every
                                    // item that is not the service's current item of this
                                    // playlist.
                                    if (!samePlaylist || !isSameItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current item of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service. A stopped service leaves the entry as it is.
                            if (samePlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the protection and download states are
                    // checked. continue skips items whose entries stay unchanged, so they do not
                    // mark the cache as changed.
                    int size = playlist.size();
                    String uri;
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) return cacheChanged;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.protectedFlag) {
                                    boolean fileExists = onWiFi && isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setProtected(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onWiFi && isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setProtected(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return cacheChanged;
        }

        /**
         * Redraws the list only for an uncancelled run that changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A swatch of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, int textColor) {
        if (swatch == -1) return;
        toolbarSwatch = swatch;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The fixed type name reported to analytics, in its original casing.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
