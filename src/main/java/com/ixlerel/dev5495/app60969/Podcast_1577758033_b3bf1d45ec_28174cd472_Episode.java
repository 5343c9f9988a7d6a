/*
 * Shows one podcast episode taken from a shared playlist and drives its playback and its offline
 * copy. In onStart the activity binds to AudioService, which plays the audio, and to
 * AudioCacheService, which holds downloaded copies. It also registers three local broadcast
 * receivers, and onStop undoes all of this. Each receiver ignores events for any URI other than
 * the episode on screen. loadTrack is the central step: it sets trackIndex, fills the text views,
 * restores the saved position and brings the buttons and menu items up to date. Most decisions
 * compare this screen's playlist and trackIndex with the service's playlist and track to tell
 * whether the shown episode is the one the service holds.
 */
package com.ixlerel.dev5495.app60969;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. The service references, the bound and requested flags and
 * the three receivers are rebuilt on every onStart and cleared on every onStop. trackIndex and
 * playlist survive across that cycle. The view references are looked up lazily; seekBar and
 * statusText are dropped in onStop and looked up again on next use.
 */
public class Podcast_1577758033_b3bf1d45ec_28174cd472_Episode extends AndromoActivity {

    /**
     * Static, so one value is shared by every instance of this screen. It gates the download,
     * cancel and delete entries in onPrepareOptionsMenu and the two download entries in the
     * context menu.
     */
    private static boolean autoPlayEnabled;
    /**
     * Static helper shared by all instances; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedState = new ActivityHelper();
    /**
     * -1 means the index has not been looked up yet; onCreate resolves it from the list-screen
     * class name, and loadTrack passes it to ActivityLookup.getActivityTitle.
     */
    int activityId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on every blink tick, so two ticks make one hide-and-show cycle of the current-time
     * text.
     */
    private boolean blinkVisible;
    /**
     * -1 means no episode is loaded. Only loadTrack assigns it, and only after the playlist
     * returned an item for the index. It is saved under "Track" and compared with the service's
     * trackIndex to decide whether this screen shows the track the service holds.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * Replaced in every onStart from PodcastPreferences. The play button and the context "Play"
     * entry use it: in STREAM mode an uncached remote episode is streamed, and in any other mode
     * it is downloaded with autoplay.
     */
    private StreamMode playMode = StreamMode.STREAM;
    /**
     * Runs the delayed status restore after a cache deletion (4500 ms in
     * AudioCacheServiceReceiver).
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every use checks for null
     * first.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText, timeTotalText, statusText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Tint applied by applyColor to the play and pause icons and the header texts; it is replaced
     * from the toolbar theme or from the toolbar swatch.
     */
    private int themeColor = -536870913;
    /**
     * Listeners are created once so that updatePlayPauseButtons can swap the container's click
     * action between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * True only after onServiceConnected has received a live AudioService;
     * audioServiceBindRequested covers the time between bindService and that callback.
     */
    private boolean audioServiceBound;
    /**
     * The binder wraps the service in a weak reference; if the referent is already gone, the
     * callback returns early and the service does not count as bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((WeakReferenceBinder) binder).ref.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Runs first so the seek bar and buttons match the service before the playlist is
            // reconciled below.
            refreshPlaybackUi();

            // With a playlist of our own there are two cases. If the service already plays an
            // equal playlist, this screen adopts the service's instance so that both share one
            // current index. Otherwise our playlist is handed to the service, tagged as player
            // type 2, but only when the service is not Preparing, Playing or Paused, so playback
            // of another playlist continues.
            if (playlist != null) {
                Playlist activePlayList = audioService.getPlaylist();
                if (activePlayList != null && activePlayList.size() != 0) {
                    if (playlist.isSamePlaylist(activePlayList)) {
                        playlist = activePlayList;
                    } else {
                        if (activePlayList.state != AudioService.PlaybackState.Preparing && activePlayList.state != AudioService.PlaybackState.Playing && activePlayList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on audioService, which was null until now,
                // so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // The playlist's current index is this track and the service is Paused on the same
                // item, so the current time starts blinking to show the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItemFromPlaylist = playlist.getCurrentItem();
                    if (currentItemFromPlaylist != null && currentItemFromPlaylist.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                Playlist activePlayList = audioService.getPlaylist();
                if (activePlayList != null && activePlayList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String fullClassName = Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.this.getClass().getName();
                        String searchClassName = activePlayList.className;
                        String searchClassNameSuffix = activePlayList.classNameFragment;
                        if (fullClassName.equals(searchClassName) || fullClassName.contains(searchClassNameSuffix)) {
                            playlist = activePlayList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // The binding is gone, so the flag and the reference are cleared; onStop also clears
            // them and unbinds.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * cacheBound becomes true in the connection callback. cacheStarted becomes true as soon as
     * onStart starts and binds the cache service, so a second onStart does not bind twice while
     * the connection is pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound is set even when the weak reference is empty; the later steps only run
            // when a service object was actually obtained.
            audioCacheService = (AudioCacheService) ((WeakReferenceBinder) binder).ref.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first, and then this podcast's own cache file
                // is passed to mergeCacheFile; onStart repeats the same pair on an existing
                // binding.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1577758033_b3bf1d45ec_28174cd472_cache.dat");

                // Once the cache is available the shown episode gets its cache status. Saved
                // progress is restored only when the service is not on this exact track, because
                // then the live position from refreshPlaybackUi must win over the stored one.
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        updateCacheStatus(current.uri);

                        boolean currentService = false;
                        if (audioService != null) {
                            currentService = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        }
                        if (!currentService) {
                            updateProgressFromCache(current.uri);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private AudioService audioService;
    private boolean audioServiceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private Playlist playlist;
    /**
     * Each tick toggles the visibility of the current-time text, which makes the paused position
     * blink; startBlink and stopBlink drive it, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling poller that copies the service position into the seek bar once a second.
     * It only moves the bar when the service holds this playlist and this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The chain ends when seekBar has been cleared by onStop, when the service is gone, or
            // when the service is neither playing nor paused.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                boolean currentTrack = samePlaylist && (audioService.trackIndex == trackIndex);
                if (currentTrack) {
                    int progress = audioService.getPosition();
                    // Positions are in milliseconds, which matches the seek bar maximum set from
                    // the duration; a non-positive position shows "0:00".
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Only a playing service reposts; while paused the bar gets one last update and
                // the chain ends until refreshPlaybackUi posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return sharedState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that count as parents of this one, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // true marks this as a detail screen for the base class's navigation handling.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1577758033_b3bf1d45ec_28174cd472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout holds a ViewStub for the playback controls, which onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached so the same manager instance registers the receivers in onStart and unregisters
        // them in onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1577758033_b3bf1d45ec_28174cd472_activity_title);
        {
            // The stub is replaced by the episode controls layout. If inflation gives no view, the
            // stub is hidden so that no empty area remains.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.episode_controls);
                // The inflated controls keep the id given in their own layout.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
            // lazy pattern, so whichever runs first caches them.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(playClickListener);
                // A long press on the play button, the pause button or their container opens the
                // context menu built in onCreateContextMenu.
                registerForContextMenu(playButton);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(pauseClickListener);
                registerForContextMenu(pauseButton);
            }
            if (buttonsView == null) {
                buttonsView = findViewById(R.id.buttons);
            }
            if (buttonsView != null) {
                registerForContextMenu(buttonsView);
            }
        }

        // Resolves the index of the list screen by its fully qualified class name, once per
        // instance.
        if (activityId == -1) {
            activityId = ActivityLookup.indexOfActivityClassName(this, "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472");
        }

        // After a restart the saved track index is restored. The track is loaded here only if a
        // playlist is already set; otherwise onStart loads it once it has fetched the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the track comes from the launching intent's
        // TRACK_INDEX, where -1 means none was given.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply the toolbar theme's color
        applyColor(-1);
    }

    /**
     * With -1 the color is read from the toolbar theme; if that theme attribute resolves to 0,
     * themeColor keeps its previous value. The play and pause icons are tinted with SRC_IN, so
     * only their shape takes the color, and five header texts get it as text color. Each view is
     * skipped if missing from the layout.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int toolbarThemedContext = ThemeUtils.resolveThemeResource(this, toolbarTheme);
                final int defaultColor = ThemeUtils.getThemeColor(toolbarThemedContext);
                themeColor = defaultColor;
            }
        } else {
            themeColor = color;
        }

        final ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // -1 means the swatch gave no color, so the two bars keep their backgrounds. applyColor
        // still runs with the given themeColor, and a -1 there falls back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            {
                LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
                if (bar != null) {
                    bar.setBackgroundColor(color);
                }
            }
            {
                LinearLayout bar = (LinearLayout) findViewById(R.id.episode_header);
                if (bar != null) {
                    bar.setBackgroundColor(color);
                }
            }
        }
        applyColor(themeColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist left over from onCreate or onNewIntent is kept; only a missing one is fetched
        // from the playlist manager.
        if (playlist == null) {
            Playlist activePlayList = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.getCurrentPlaylist();
            if (activePlayList != null) {
                playlist = activePlayList;
            }
        }

        if (playlist != null) {
            // A known track is reloaded so the views reflect cache and playback changes made while
            // stopped; otherwise the intent's TRACK_INDEX is used if present.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        {
            // Read on every start so a change made in the preferences screen applies when this
            // screen comes back.
            playMode = PodcastPreferences.getStreamMode(this);
        }

        // The requested flag prevents a second bind while the first connection is still pending.
        // The intent carries player type 2, the same value the connection callback checks.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it, and BIND_IMPORTANT raises its priority while bound. The else branch re-selects the
        // cache files on a binding that still exists.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1577758033_b3bf1d45ec_28174cd472_cache.dat");
            }
        }

        // Each receiver is registered at most once per start, because onStop sets them back to
        // null after unregistering.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancellation and errors reach FileDownloaderReceiver
            // through these actions.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // If the audio connection is still pending, audioService is null and this call only
        // re-finds the seek bar; the connection callback calls it again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The new intent replaces the old one so later onStart calls read its TRACK_INDEX. The
     * playlist is refreshed from the manager, and the given track is loaded if one is set.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist activePlayList = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.getCurrentPlaylist();
            if (activePlayList != null) {
                playlist = activePlayList;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to save before the reference is dropped below; the reference may
        // already be null here.
        AudioCacheService.triggerSave(this, audioCacheService);

        // Unbinding covers a pending request too, so a bind that has not connected yet is
        // cancelled and the next onStart binds afresh.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        // Only the binding ends here; the cache service was also started in onStart, so it keeps
        // running.
        if (cacheBound || cacheStarted) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing seekBar stops the progress poller at its next run, and both views are found
        // again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the blink ticks so they no longer touch the views of a destroyed screen.
        blinkTimer.stop();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when it is -1; onCreate then restores -1, which counts as no track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept in fields so that updateMenuItems and updateGotoItemVisibility can toggle them
        // outside menu callbacks.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // showShareOption is true in this class, so the share action is pinned to the toolbar with
        // its share icon; otherwise it would be removed from the menu.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is shown only when the service plays this playlist and the playlist's
        // current index is set and differs from the shown one. For example, current index 3 with
        // track 1 shown makes it visible, and track 3 shown hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlayingPlaylist && (currentIndex != -1 && currentIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download group needs autoPlayEnabled, a bound cache service and a playlist. A remote
        // episode without a cached file can be downloaded when canDownload allows it, and can be
        // cancelled while it is queued or downloading. Delete shows only for a cached file. In
        // every other case all three items are hidden.
        if (autoPlayEnabled && audioCacheService != null && playlist != null) {
            final String fromUri = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null && item.isRemote());
            boolean hasFile = (isRemote && audioCacheService.hasFile(fromUri));
            boolean canBeCached = (isRemote && !hasFile);

            if (downloadItem != null) {
                downloadItem.setVisible(canBeCached && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canBeCached && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(hasFile);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the podcast preferences, where the stream mode read in onStart is set.
            case R.id.preferences:
                Intent podcastPreferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(podcastPreferencesIntent);
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index; a toast explains that there is no current
                // track or no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                // The bound service takes the request directly; otherwise a DOWNLOAD intent with
                // the episode URI and autoplay off starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs a bound cache service; without one the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    startService(downloadIntent);
                }
                return true;
            case R.id.rewind:
                // Rewinding acts only when the service plays this playlist. It seeks the service
                // to 0, clears the saved progress of the playlist's current item, and resets the
                // bar only when the shown track is the one the service holds.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent as a STOP intent to the running audio service, and only when it
                // plays this playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The shared text starts as the activity title. With a playlist it becomes the
                // episode line, or "" if no item exists at trackIndex. For example, title "Ep 5",
                // artist "A", no album and a parseable date give "Ep 5 (A, <short date>) <uri>",
                // wrapped in the listening_to string.
                String shareText = "";
                {
                    shareText = getTitle().toString();
                    if (playlist != null) {
                        String itemText = "";
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String title = audioItem.title;
                            String artist = audioItem.artist;
                            String album = audioItem.album;
                            String date = audioItem.date;
                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (date != null && date.length() > 0);
                            // The parentheses are added when artist, album or date is non-empty. A
                            // date that fails to parse is dropped, so an entry with only such a
                            // date gets "()" after its title.
                            if (hasArtist || hasAlbum || hasDate) {
                                title += " (";
                                if (hasArtist) {
                                    title += artist;
                                    if (hasAlbum) {
                                        title += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date theDate = DateParser.parse(date);
                                        if (theDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        Date theDate = DateParser.parse(date);
                                        if (theDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date theDate = DateParser.parse(date);
                                    if (theDate != null) {
                                        title += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title += ")";
                            }
                            title += " ";
                            title += audioItem.uri;
                            itemText = title;
                        }
                        shareText = itemText;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                    startActivity(intent);
                    return true;
                }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Skips ids already in the menu, so running the same checks more than once never duplicates an
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(ContextMenu.NONE, id, ContextMenu.NONE, title);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header is set even when nothing else is added; all entries depend on a bound cache
        // service and a playlist.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null && item.isRemote());
            boolean hasFile = (isRemote && audioCacheService.hasFile(getCurrentFileUri()));
            boolean canBeCached = (isRemote && !hasFile);

            // Remote episodes without a cached copy get the download entries (ids 11 and 12),
            // which also need autoPlayEnabled and canDownload. Cancel (13) shows while queued or
            // downloading. Stream (14) shows only while the status is not STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED.
            if (canBeCached) {
                if (autoPlayEnabled) {
                    if (canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final boolean showStream;
                if (audioCacheService != null) {
                    final CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                    showStream = (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED);
                } else {
                    showStream = false;
                }
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause (16) needs the service to be playing this track; Stop (17) also accepts a
                // paused track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind (18) depends only on the bar having moved past 0, whether the position came
            // from the service or from the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete (19) appears for any episode with a cached file, whichever branch ran above.
            if (audioCacheService.hasFile(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // A fresh request code keeps this PendingIntent from matching an earlier one with an
            // equal intent. It is passed with the download request, and the fallback intent
            // carries it as AUTOPLAY_INTENT with autoplay on.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent pendingIntent = Podcast_1577758033_b3bf1d45ec_28174cd472.createPendingTrackIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true); // Attention, automatically playing the audio item
                            downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case 14: // Stream
                // Stream forces STREAM mode whatever the preference says; Play below uses the mode
                // read in onStart.
                playTrack(StreamMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15: // Play
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pauses only when the service holds this playlist and this track, the same check
                // pausePlayback repeats.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17: // Stop
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18: // rewind
                // Same steps as the rewind options item: seek to 0, clear saved progress, and
                // reset the bar when the service is on this track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 19: // Delete cache
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    startService(downloadIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks the bar up only when not yet cached; onStop clears the field so the next call finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service plays this playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares with the playlist's own current index, not with the service's track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Despite the name, true whenever the service holds this playlist at this track, including
     * paused or stopped; callers add isPlaying or isPaused checks where needed.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise a download is allowed unless
     * the episode is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED episode gives false here.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Acts only when the service holds this playlist at this track. The cache status is set to
     * PAUSED first, so that status is already stored when the service reports its state change.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist && (audioService.trackIndex == trackIndex)) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when there is no bar; playTrack sends it
     * as the resume point.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Needs a playlist with a valid trackIndex. A bound service first gets this playlist, player
     * type 2 and a visible notification. Loaded or pending items are played at once. Remote items
     * play from the cache if present, are streamed in STREAM mode, and are otherwise downloaded
     * with autoplay. Each play path stores the seek position as cache progress and sets a status
     * before sending the intent.
     */
    private void playTrack(StreamMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setNotificationVisible(true);
            }
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Loaded or pending items play at once with the status PLAYING, whatever their
                    // cache state.
                    if (audioItem.isLoaded() || audioItem.isPending()) {
                        Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                        }
                        updateStatus(CacheItem.CacheState.PLAYING);
                        startAndBindService(intent);
                    } else if (!audioItem.isLocal() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasFile(audioItem.uri)) {
                                Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // When the service already has this URI, the status follows its
                                // current mode, streaming or not; otherwise a cached episode shows
                                // PLAYING.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)) {
                                    if (audioService.isStreaming()) {
                                        updateStatus(CacheItem.CacheState.STREAMING);
                                    } else {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    updateStatus(CacheItem.CacheState.PLAYING);
                                }
                                startAndBindService(intent);
                            } else { // not cached, play directly as stream
                                // In STREAM mode an uncached episode plays from the network, shown
                                // as STREAMING unless the service already plays this URI from the
                                // cache.
                                if (playMode == StreamMode.STREAM) {
                                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                                    int seekPosition = getSeekPosition();
                                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                                    audioCacheService.setProgress(audioItem.uri, seekPosition);
                                    if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)) {
                                        if (audioService.isCachedPlayback()) {
                                            updateStatus(CacheItem.CacheState.PLAYING);
                                        } else {
                                            updateStatus(CacheItem.CacheState.STREAMING);
                                        }
                                    } else {
                                        updateStatus(CacheItem.CacheState.STREAMING);
                                    }
                                    startAndBindService(intent);
                                } else { // download
                                    // Any other mode downloads first. Nothing happens when
                                    // canDownload refuses or the URI is empty, and a toast
                                    // explains missing storage or a refused request.
                                    if (canDownload(audioItem.uri)) {
                                        String strUri = audioItem.uri;
                                        if (strUri != null && strUri.length() > 0) {
                                            if (NetworkState.isStorageAvailable()) {
                                                // The resume point is stored before the download
                                                // starts, so autoplay can begin there once the file
                                                // is in place.
                                                audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                                boolean submitted = audioCacheService.downloadFile(strUri, true); // do download and autoplay
                                                if (!submitted) {
                                                    // show a toast message about failed download request
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote episode cannot be played while the cache service is
                            // unbound, because both the cached and the streamed paths go through
                            // it.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Receivers drop events with
     * empty URIs before comparing, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                fileUri = currentItem.uri;
            }
        }
        return fileUri;
    }

    /**
     * Rejects null and empty values, so an unloaded screen never counts as showing the service's
     * file.
     */
    private boolean isCurrentUri(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    private void updateStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its label.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                final String statusLabel = status.getLabel(this);
                statusText.setText(statusLabel);
            }
        }
    }

    /**
     * Falls back to NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String fileUri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        }
        return status;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Hides the download progress bar, finding it first if it is not cached yet.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index with no item is ignored and trackIndex keeps its old value. Otherwise the header,
     * description, cache status, saved position, duration, menu items and play/pause state are all
     * refreshed for the new track.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                final String title = audioItem.title;
                final String description = audioItem.description;
                String dateText = "";
                // Parseable dates become a relative span with one-minute resolution and
                // abbreviated units; an unparseable date is shown as stored, and an empty one
                // hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }

                {
                    TextView text = (TextView) findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(title);
                    }
                }

                {
                    TextView text = (TextView) findViewById(R.id.track_text);
                    if (trackIndex != -1 && playlist != null) {
                        // The index is shown 1-based: index 0 in a playlist of 10 formats x_of_y
                        // with 1 and 10.
                        String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                        if (text != null) {
                            text.setText(trackText);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    TextView text = (TextView) findViewById(R.id.date_text);
                    if (dateText != null && dateText.length() > 0) {
                        if (text != null) {
                            text.setText(dateText);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    TextView text = (TextView) findViewById(R.id.description_text);
                    if (text != null) {
                        // A null description shows the no_description text instead of leaving the
                        // view empty.
                        if (description != null) {
                            text.setText(description);
                        } else {
                            String noDescription = getString(R.string.no_description);
                            text.setText(noDescription);
                        }
                    }
                }

                {
                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View artistDivider = findViewById(R.id.artist_line);
                    TextView text = (TextView) findViewById(R.id.artist_text);
                    // With artist set to the empty literal, the else branch runs and the artist
                    // heading, divider and text are hidden.
                    String artist = "";
                    if (artist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(artist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // The cache status is shown first. The download bar stays visible only while this
                // episode is DOWNLOADING. Saved progress then moves the bar if it is above 0.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                updateProgressFromCache(audioItem.uri);
                {
                    // The item's duration is in seconds and the bar works in milliseconds, so 300
                    // seconds gives a maximum of 300000. A duration of 0 leaves the total time and
                    // maximum untouched.
                    if (audioItem.duration > 0) {
                        setTotalTime(FormatUtils.formatDuration(audioItem.duration));
                        if (getSeekBar() != null) {
                            seekBar.setMax(audioItem.duration * 1000);
                        }
                    }
                }
                updateGotoItemVisibility();
                updateMenuItems();
                // Runs last so the buttons and status reflect the service state for the track just
                // loaded.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(this, activityId)).append(")");
            }
        }
    }

    /**
     * The menu is invalidated only when the computed visibility differs from the current one,
     * which avoids rebuilding it on every track load.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = gotoCurrentTrackItem.isVisible();
            final boolean isPlaying = (audioService != null);
            final boolean showGotoCurrentTrackItem = (isPlaying && (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack());
            if (visible != showGotoCurrentTrackItem) {
                gotoCurrentTrackItem.setVisible(showGotoCurrentTrackItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, but without the autoPlayEnabled
     * gate, and shows cancel only while DOWNLOADING. changed records whether any item flipped, so
     * the menu is invalidated at most once and only when needed.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            final String fromUri = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null && item.isRemote());
            boolean hasFile = (isRemote && audioCacheService.hasFile(fromUri));
            boolean canBeCached = (isRemote && !hasFile);

            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                boolean showDownloadItem = (canBeCached && canDownload(fromUri));
                if (visible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                boolean showCancelDownloadItem = (canBeCached && isDownloading(fromUri));
                if (visible != showCancelDownloadItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadItem);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                boolean showDeleteItem = hasFile;
                if (visible != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Prefers the cache's stored status and uses the fallback only when the cache is unbound or
     * reports NONE. For example, a streamed, uncached episode reporting NONE shows PLAYING, while
     * a cached one reporting DOWNLOADED keeps that label.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if (status == CacheItem.CacheState.NONE) {
            return fallback;
        }
        return status;
    }

    /**
     * Does nothing while the service is unbound. When the service is on another track or playlist,
     * the play button shows and blinking stops. Otherwise the buttons, blink and status follow the
     * service's playback state; AudioServiceReceiver applies the same mapping to STATE_CHANGED
     * broadcasts.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlink();
                updateStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.hasFile(currentItem.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves the status line unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            final CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
            updateStatus(status);
        }
    }

    /**
     * Only a positive saved position moves the bar; 0 leaves the bar where it was, which is why
     * callers that need "0:00" reset first.
     */
    private void updateProgressFromCache(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                }
            }
        }
    }

    /**
     * Resets both the bar and the current-time text, even when the bar itself cannot be found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop cleared the field. When the service is
     * prepared on this track, the bar takes the service's duration and position and the poller
     * starts if it is playing. Otherwise the bar shows the cached progress, or 0.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean currentTrack = samePlaylist && (audioService.trackIndex == trackIndex);
            // Both the maximum and the position come from the service in milliseconds, replacing
            // the maximum that loadTrack derived from the item's duration in seconds.
            if (audioService.isPrepared() && currentTrack) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Replaced on every refresh. Only user drags act: the service seeks only when it is on
            // this track, but the position is always stored in the cache, so the next playTrack
            // resumes from it through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // do seek
                            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean currentTrack = samePlaylist && (audioService.trackIndex == trackIndex);
                            if (currentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatDurationMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            {
                // The pause button shows only when the service is playing and is on this track; in
                // every other case the play button shows.
                boolean showPause = (!audioService.isPlaying() || !currentTrack);
                updatePlayPauseButtons(!showPause);
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and tapping the surrounding container
     * triggers whichever action that visible button stands for.
     */
    private void updatePlayPauseButtons(boolean playbackIsRunning) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (playbackIsRunning) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playbackIsRunning ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playbackIsRunning ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String total) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(total);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * The intent is started first, so the service keeps running after an unbind. A new binding is
     * requested only if none exists; an existing one just refreshes the controls.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        // bind the service if it's not already bound; if it's bound, refresh the user interface
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Starts the blink ticks driven by the timer created at field setup.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Needs the current-time view: the text is forced visible so it does not stay hidden when
        // a blink stops halfway through.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();

            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the preferred mode from onStart, unlike the context Stream entry, which forces
            // streaming.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reacts to cache service broadcasts. Every action except LOADED concerns only the episode
     * whose URI matches getCurrentFileUri; LOADED is matched by cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files selected in the connection callback matter; loading
                    // any other file leaves the menu alone.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1577758033_b3bf1d45ec_28174cd472_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike: the
                // progress bar hides, the menu updates and the status becomes DOWNLOADED.
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatus(CacheItem.CacheState.DOWNLOADED);
                        // -1 stands for "no live position": only when the service is on this track
                        // is its current position saved together with the DOWNLOADED status.
                        if (audioCacheService != null && playlist != null) {
                            // Unless the service is on this track, -1 marks an unknown position,
                            // and only the status is saved.
                            int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (progress != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The "deleted" text stays for 4500 ms. Then the status is recomputed: the
                        // service's playing or paused state wins, and otherwise the cache status
                        // is shown.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            final CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                                            updateStatus(status);
                                        }
                                    } else if (audioCacheService != null) {
                                        final CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                                        updateStatus(status);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatus(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its URI in the FILE extra, not FROM_URI, and the status as
                // an enum name; a name that is not a CacheState constant makes valueOf throw.
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String strStatus = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATUS");
                        if (strStatus != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(strStatus);
                            updateStatus(status);

                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.CURRENT_ITEM");

                // A state change counts only when it comes from player type 2, the playlist's
                // current index is this track, and the broadcast item matches the playlist's
                // current item; the mapping then follows syncPlaybackState.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        updateStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (track.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.hasFile(track.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Only the Playing state can change which track is current, so only then is
                    // the goto item rechecked.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                } else {
                    // A state change for any other track resets this screen to its cached position
                    // and shows the play button. The bar is zeroed first, because
                    // updateProgressFromCache only moves it for positions above 0.
                    resetSeekBar();
                    updateProgressFromCache(getCurrentFileUri());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the shown URI, and each one is also stored as
                // cache progress so it survives a restart.
                String fileUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
                if (isCurrentUri(fileUri)) {
                    int progress = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, progress);
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when the service plays this
                // playlist. For example, with track 2 shown and the service moving to 3, track 3
                // is loaded.
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to file downloader broadcasts, ignoring any whose URI does not match the shown
     * episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0);
                        // A known total gives a determinate bar that stays visible while bytes
                        // remain: 5000000 of 20000000 shows it, and 20000000 of 20000000 hides it.
                        // A total of 0 means an unknown size, so only the byte count is shown as
                        // text.
                        if (total > 0) {
                            String progressText = FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progressText);

                            int current = FormatUtils.toIntExact(progress);
                            int max = FormatUtils.toIntExact(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(current);
                                downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressText = FormatUtils.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(progressText);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A cancelled download shows CANCELLED, hides the progress bar and
                        // re-enables download in the menu.
                        updateStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                        // A message from the downloader is shown inside the error_message text;
                        // without one the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
