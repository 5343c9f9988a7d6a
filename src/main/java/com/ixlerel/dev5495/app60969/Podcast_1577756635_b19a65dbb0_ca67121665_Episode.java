/*
 * Shows one episode of a podcast playlist and drives its playback, download and sharing. Each
 * onStart takes the shared playlist from the playlist manager or the launching intent, binds an
 * audio playback service and a cache service, and registers three local broadcast receivers;
 * onStop asks the cache to save, unbinds both services and unregisters the receivers, so none of
 * them stay attached while the activity is stopped. The displayed episode is the field
 * episodeIndex, set mainly through loadTrack, and most checks compare it with the service's
 * trackIndex or the playlist's current index to decide whether the service is busy with this
 * episode. User actions reach the services either by direct calls on the bound instances or, when
 * a service is not bound yet, by intents passed to startService. The services answer through the
 * receivers, which update the seek bar, status text, play and pause buttons and menu items.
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

import com.ixlerel.dev5495.app60969.AudioService.PlaybackState;
import com.ixlerel.dev5495.app60969.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. All state below is per instance except the two static
 * fields, and every service reference is valid only between a connection callback and the next
 * onStop.
 */
public class Podcast_1577756635_b19a65dbb0_ca67121665_Episode extends AndromoActivity {

    /**
     * Shared by all instances of this screen and used only to decide whether the parent screen can
     * be reached.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    /**
     * Gates the options menu's download, cancel and delete items and the context menu's two
     * download entries; while it is false, onPrepareOptionsMenu hides those three items and
     * onCreateContextMenu adds neither download entry.
     */
    private static boolean downloadEnabled;

    /**
     * Stays -1 until onCreate looks it up once through ActivityLookup; loadTrack passes it back to
     * ActivityLookup to get the activity title.
     */
    int analyticsId = -1;

    private View buttonsView;
    /**
     * Index of the displayed item in playlist, -1 while nothing is loaded. It changes only in
     * loadTrack, and only when the playlist has an item at the new index, and in onCreate when it
     * is restored from the "Track" entry that onSaveInstanceState writes.
     */
    private int episodeIndex = -1;
    /**
     * While true, the share item is forced to show as an action with its own icon; while false, it
     * is removed from the options menu.
     */
    private boolean shareEnabled = true;

    /**
     * Re-read from the podcast preferences on every onStart, so a change made on the preferences
     * screen applies when the user returns. The play button and the context menu's Play entry pass
     * it to playTrack; only the Stream entry forces STREAM.
     */
    private StreamMode playMode = StreamMode.STREAM;

    /**
     * Obtained once in onCreate; the three receivers are registered with it in onStart and
     * unregistered from it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound cache service, or null before the connection arrives and after onStop. Every direct
     * call on it is guarded by a null check, and the download and delete actions fall back to
     * intents sent to startService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by the connection callback and cleared in onStop or on disconnect; onStart uses it to
     * choose between binding anew and refreshing the cache files of an existing binding.
     */
    private boolean cacheBound;
    /**
     * Set as soon as onStart issues the bind, before the callback arrives, so a second onStart
     * does not bind twice; onStop unbinds when either this flag or cacheBound is set.
     */
    private boolean cacheStartRequested;

    /**
     * Runs the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each timer tick flips the current-time text between visible and invisible, so the position
     * blinks. startStatusBlink runs it for the Playing, Stopped and Preparing states and while
     * another episode is active; stopStatusBlink halts it for the Paused state and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so a tick before the first
            // time text is set does nothing.
            if (currentTimeView != null) {
                if (blink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Alternates the phase: a tick that shows the text sets blink to false, so the
                // next tick hides it, and so on.
                blink = !blink;
            }
        }
    });
    /**
     * Starts false, so the first tick after the timer starts hides the time text.
     */
    private boolean blink;

    /**
     * Starting colour for the controls; applyThemeColor replaces it from the toolbar theme or from
     * the swatch text colour, and keeps it when the theme attribute resolves to 0.
     */
    private int accentColor = -536870913;
    /**
     * Swatch colour painted behind the controls and the episode header in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * These views are looked up on first use and cached; onStop clears statusView and seekBar so
     * they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView; // current time
    private TextView totalTimeView; // total time
    private TextView statusView; // cache status

    private ImageButton playButton; // play
    private ImageButton pauseButton; // pause

    /**
     * One instance of each listener is reused, so updateControlsForPlaying can swap the click
     * action of the buttons area between play and pause without creating objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reacts to the cache service binding: selects the cache files and, if a playlist is already
     * loaded, shows the stored status and saved position of the displayed episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service only through a weak reference, so the service can come
            // back null and every use below is guarded.
            WeakReferenceBinder binder = (WeakReferenceBinder) service;
            audioCacheService = (AudioCacheService) binder.ref.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the common cache file and then merges this podcast's own cache file into
                // it; onStart repeats the same two calls, in the same order, when the binding
                // already exists.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat");

                // also report current track status
                if (playlist != null) {
                    // getItem is asked for episodeIndex, which may still be -1; a null item skips
                    // the status and progress restore but the menu items are still refreshed.
                    AudioItem item = playlist.getItem(episodeIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // The two branches below together restore the saved position exactly when
                        // isCurrent is false, because isCurrent requires a bound audio service.
                        // With no audio service the position is restored; with a service already
                        // on this episode the live position from refreshPlaybackUi and
                        // progressUpdater is kept instead.
                        boolean isCurrent = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == episodeIndex;

                        if (audioService != null && !isCurrent) {
                            restoreCacheProgress(item.uri);
                        } else if (audioService == null) {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on hasFile and getStatus of the cache service, which
                    // were unavailable until now.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called by the framework only when the service connection is lost unexpectedly; a
            // normal unbind in onStop clears these fields itself.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Reconciles the activity's playlist with the one the playback service already holds, so
     * opening an episode does not interrupt playback of a different playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // As with the cache binder, the reference may have been cleared; in that case
            // serviceBound stays false and nothing is updated.
            WeakReferenceBinder binder = (WeakReferenceBinder) service;
            audioService = (AudioService) binder.ref.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before any playlist reconciliation, so the seek bar and buttons are first drawn
            // from the playlist the activity had when binding.
            refreshPlaybackUi();

            if (playlist != null) {
                // Four cases follow. An empty service playlist is replaced by ours. The same
                // playlist makes the activity adopt the service's instance, so the current index
                // and state are shared objects. A different playlist that is preparing, playing or
                // paused is left alone. A different, idle playlist is replaced.
                Playlist playbackList = audioService.getPlaylist();
                if (playbackList == null || playbackList.size() == 0) {
                    // Player type 2 is the same value sent as the PLAYER_TYPE extra on every play
                    // intent and required by the STATE_CHANGED handling in AudioServiceReceiver.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(playbackList)) {
                    // same playlist: use the service's instance
                    playlist = playbackList;
                } else if ((playbackList.state == PlaybackState.Preparing ||
                        playbackList.state == PlaybackState.Playing ||
                        playbackList.state == PlaybackState.Paused)) {
                    // playing something else
                } else {
                    // not playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu, since the go-to-current-track item depends on the
                // service and playlist just reconciled.
                supportInvalidateOptionsMenu();

                // When this episode is the playlist's current one and the service is paused on
                // that same item, the blinking is stopped while the paused position is shown.
                if (audioService != null && playlist.getCurrentIndex() == episodeIndex) {
                    if (audioService.playbackState == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopStatusBlink();
                        }
                    }
                }
            } else { // playlist == null
                // Without a playlist of its own, the activity adopts the service's playlist only
                // if it has items, was set for player type 2, and was created by this activity's
                // class (exact class name or a matching fragment of it); it then shows the
                // service's current track.
                Playlist playbackList = audioService.getPlaylist();
                if (playbackList != null) {
                    if (playbackList.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityClassName = Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this.getClass().getName();
                            if (activityClassName.equals(playbackList.className) ||
                                    activityClassName.contains(playbackList.classNameFragment)) {
                                playlist = playbackList;
                                int trackIndex = playlist.getCurrentIndex();
                                loadTrack(trackIndex);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the playback fields are cleared; the playlist adopted from the service stays in
            // use.
            serviceBound = false;
            audioService = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean serviceBound;
    private boolean serviceStartRequested;
    private AudioService audioService;

    private Playlist playlist;

    /**
     * Polls the service once a second while it is playing and copies its position in milliseconds
     * to the seek bar and time text. It stops reposting once playback pauses or stops, the service
     * goes away, or onStop clears seekBar; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Positions are copied only when the service is on this playlist and this episode, but
            // the loop keeps running while the service plays another episode so a later
            // TRACK_CHANGED can take over.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == episodeIndex);
                if (isCurrent) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // A position of 0 or less resets the display to 0:00, matching the handling in
                // refreshPlaybackUi.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared theme helper whether the parent screen can be reached under the
        // "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that can act as parent, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1577756635_b19a65dbb0_ca67121665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the base class sets up the content view and toolbar before the views
        // below are looked up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1577756635_b19a65dbb0_ca67121665_activity_title);

        // Replaces the stub with the episode controls layout; NO_ID as the inflated id keeps the
        // id that the inflated layout root already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Registering the play, pause and buttons views for a context menu makes a long press on
        // them open the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Resolved once per instance; the lookup uses the list activity's class name, not this
        // detail screen's.
        if (analyticsId == -1) {
            analyticsId = ActivityLookup.indexOfActivityClassName(this,
                    "com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665");
        }

        // Only the index is restored; onStart calls loadTrack with it once the playlist is
        // available from the playlist manager.
        if (savedInstanceState != null) {
            episodeIndex = savedInstanceState.getInt("Track");
            if (playlist != null && episodeIndex != -1) {
                loadTrack(episodeIndex);
            }
        }

        // TRACK_INDEX defaults to -1, which loadTrack turns into a no-op because getItem then
        // returns no item.
        if (playlist != null && episodeIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdManager.showBanner(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // make media controls work (volume controls)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor read the colour from the toolbar theme; the swatch callback may
        // later repaint with its own text colour.
        applyThemeColor(-1);
    }

    /**
     * Applies the given text color to the player controls; -1 takes it from the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // A colour of -1 is the signal to resolve the toolbar theme; when that theme attribute
        // resolves to 0, accentColor keeps its previous value and the views are still repainted
        // with it.
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int themeRes = ThemeUtils.resolveThemeResource(this, theme);
                accentColor = ThemeUtils.getThemeColor(themeRes);
            }
        } else {
            accentColor = color;
        }
        // SRC_IN tints the icon pixels with the colour while keeping the icon's shape and
        // transparency.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int color, int textColor) {
        // A swatch colour of -1 leaves the backgrounds unchanged, but the text colour is still
        // applied, and a text colour of -1 falls back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        // Repaints the buttons and texts so they stay readable on the new background.
        applyThemeColor(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager's current playlist is used only if no playlist is held yet, so one
        // adopted from the service in an earlier connection is kept.
        if (playlist == null) {
            playlist = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
        }

        // An index already known, from loadTrack or the saved state, wins over the intent's
        // TRACK_INDEX; -1 from the intent loads nothing.
        if (playlist != null) {
            if (episodeIndex != -1) {
                loadTrack(episodeIndex);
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

        // Refreshed on every start so a mode chosen in the preferences screen is used at the next
        // play.
        playMode = PodcastPreferences.getStreamMode(this);

        // The audio service is only bound here, not started, so it lives while bound unless a play
        // action has started it; serviceStartRequested stops a second bind before the callback
        // arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_ADJUST_WITH_ACTIVITY lets its importance follow this activity's visibility.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat");
        }

        // Each receiver is registered only if its field is null, and onStop nulls the field after
        // unregistering, so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Progress, cancel and error reports of the file downloader; DOWNLOADED is in the filter
        // but FileDownloaderReceiver has no branch for it.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
        }

        // common cache status notifications
        if (cacheReceiver == null) {
            // Cache events arrive for every cached file; AudioCacheServiceReceiver keeps only
            // those whose URI or file name matches the displayed episode or the two cache files.
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Draws the seek bar and buttons from whatever is already known; the connection callbacks
        // redraw them once the services are bound.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The activity instance is reused for a new episode; the manager's playlist replaces the
        // old one only when it exists, and a missing TRACK_INDEX keeps the old episode on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            // Unlike onStart, the intent index here overrides any episode already displayed.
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

        // Must run before the cache reference is cleared below, because the reference is passed to
        // the save call.
        AudioCacheService.triggerSave(this, audioCacheService);

        // Unbinding also when only the request flag is set covers a bind issued whose callback has
        // not arrived yet; bindService was still called, so unbindService is valid.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        // Unbinding does not stop the cache service, because onStart also started it.
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        // Unregistering here and re-registering in onStart means no broadcast reaches a stopped
        // activity; the nulled fields let onStart register again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing seekBar also ends the progressUpdater loop at its next run, since it checks the
        // field before reposting.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The blink timer is the only thing stopped here; everything else was released in onStop.
        stopStatusBlink();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate under the same key.
        bundle.putInt("Track", episodeIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so later updates can change visibility without rebuilding the menu;
        // they are replaced each time the menu is created.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Showing share as an always-visible action with its own icon overrides whatever the menu
        // resource declares for it.
        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track appears only when the service holds this playlist, the playlist has
        // a current index, and that index is not the displayed episode; for example, current index
        // 3 while episode 5 is shown makes it visible.
        if (gotoCurrentTrackItem != null) {
            boolean isCurrent = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                isCurrent = samePlaylist && currentTrackIndex != -1 && currentTrackIndex != episodeIndex;
            }
            gotoCurrentTrackItem.setVisible(isCurrent);
        }
        // Download actions apply only to remote episodes that are not yet cached, delete only to
        // cached remote ones, and only while the cache service is bound. Otherwise all three items
        // are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // An empty URI is used when episodeIndex has no item; the track check that follows
            // then makes every item invisible.
            String uri = getCurrentFileUri();
            AudioItem track = playlist.getItem(episodeIndex);
            boolean isRemoteFile = track != null && track.isRemote() &&
                    !audioCacheService.hasFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteFile && canStartDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteFile && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.hasFile(uri));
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

        // The stop and rewind actions act only when the service holds this playlist; otherwise
        // they are consumed silently.
        switch (item.getItemId()) {
            case R.id.stop: {
                // Sends a STOP intent, not a direct call, so it also reaches the service when the
                // binding is gone.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                // isPlaylistActive guarantees audioService is non-null here.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // The stored progress cleared is that of the playlist's current item, which
                    // can differ from the displayed episode.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The seek bar is reset only when the service's track is this episode, so
                    // rewinding another track leaves this episode's shown position alone.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds a line such as: title (artist, album, formatted date) URI. For an item
                // with title T, artist A, no album and a parseable date, the text is T (A, date)
                // followed by the URI. Without a playlist the activity title is shared instead.
                String out = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(episodeIndex);
                    if (currentItem != null) {
                        out = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // The parts inside the parentheses are joined with ", " only between parts
                        // present; a date that DateParser cannot parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            out += " (";
                            if (hasArtist) {
                                out += artist;
                                if (hasAlbum) {
                                    out += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        out += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                out += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        out += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    out += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            out += ")";
                        }
                        // The episode URI is always appended after a space, so the recipient gets
                        // a link even when no metadata exists.
                        out += " ";
                        out += currentItem.uri;
                    }
                    shareText = out;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            }
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means no track is current and a toast
                // is shown instead.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // When bound, the cache service is called directly; otherwise a DOWNLOAD intent
                // carrying the URI and AUTOPLAY false starts the service, which handles it on
                // start.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling has no intent fallback, so nothing happens while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                // Delete follows the same pattern as download: direct call when bound, DELETE
                // intent with the URI otherwise.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt from current state on each long press. Item ids 11 to 19 are local
        // to this menu and handled in onContextItemSelected; without a bound cache service or a
        // playlist only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The first branch covers remote episodes not yet cached; the else branch covers local or
        // cached ones, which can only be played, paused or stopped.
        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(episodeIndex);
            if (track != null && track.isRemote() &&
                    !audioCacheService.hasFile(getCurrentFileUri())) {
                // Download entries need downloadEnabled and a status that allows a new download;
                // cancel needs the URI to be queued or downloading.
                if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFileUri();
                // Streaming is offered only when the status is none of streaming, downloading,
                // downloaded, playing or paused, for example NONE, CANCELLED or ERROR.
                CacheState status = (audioCacheService != null)
                        ? audioCacheService.getStatus(uri) : CacheState.NONE;
                boolean canStream = audioCacheService != null &&
                        status != CacheState.STREAMING &&
                        status != CacheState.DOWNLOADING &&
                        status != CacheState.DOWNLOADED &&
                        status != CacheState.PLAYING &&
                        status != CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is true only with a bound service, so audioService is
                // non-null in these two checks.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Play Track
                if (audioService != null) {
                    // Play is offered unless this episode is the service's track and actually
                    // playing, so a paused episode gets both Play and Stop.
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
                    // With no audio service isCurrentTrackPlaying is false, so the first operand
                    // short-circuits and Play is always added.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

            }
            // Rewind appears only when the seek bar is past 0, reading the cached field without a
            // fresh lookup.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached copy, in both branches.
            if (audioCacheService.hasFile(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry only if an item with that id is not already in the menu, so no entry appears
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases 11 to 19 match the ids added in onCreateContextMenu; any other id goes to the base
        // class, and each handled case returns true after the switch.
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(episodeIndex);
                    if (track != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which Android would otherwise treat as the same intent and reuse.
                        int reqCode = RequestCodes.nextCode();
                        PendingIntent pi = Podcast_1577756635_b19a65dbb0_ca67121665.createPendingTrackIntent(this,
                                playlist, episodeIndex, track.title, reqCode);
                        // The pending intent reopens this episode; when the cache service is
                        // unbound it travels in the DOWNLOAD intent as AUTOPLAY_INTENT together
                        // with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pi);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: { // download for later use (no auto play)
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: { // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }
            // Streams whatever the preference says, because STREAM is passed explicitly.
            case 14: { // stream only
                playTrack(StreamMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            }
            // Uses the preferred mode, so an uncached remote episode may start downloading instead
            // of playing.
            case 15: { // play
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the service's track is this episode; pausePlayback checks
            // that again.
            case 16: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            }
            // Same as the options-menu stop: acts only when the service holds this playlist.
            case 17: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            // Same steps as the options-menu rewind.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Lazily finds the seek bar and caches it; returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True whenever the service holds this playlist, whatever its track or play state.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == episodeIndex;
    }

    /**
     * Despite its name, this checks neither playing nor paused: it is true whenever the service
     * holds this playlist and its trackIndex equals episodeIndex, so callers add isPlaying or
     * isPaused where needed.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == episodeIndex;
    }

    /**
     * False while unbound. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * permits a download, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all permit one.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheState status = audioCacheService.getStatus(uri);
            return status != CacheState.QUEUED &&
                    status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED &&
                    status != CacheState.PLAYING;
        }
    }

    /**
     * False while unbound; QUEUED does not count as downloading here.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            return audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
        }
    }

    /**
     * Wider than isDownloading: a queued URI also counts, which is what the cancel entries use.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheState status = audioCacheService.getStatus(uri);
            return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
        }
    }

    /**
     * Does nothing unless the service holds this playlist and this episode.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == episodeIndex);
            if (isCurrent) {
                if (audioCacheService != null) {
                    // The cache status is set to PAUSED before the PAUSE intent is sent, so the
                    // stored status already reads paused when the service reports back.
                    audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Current seek bar position in milliseconds, or 0 without a seek bar; play requests start from
     * it.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Starts the displayed episode in the preferred stream mode.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this episode.
     */
    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts the displayed episode. Items already loaded or pending are played directly. Remote
     * items need the cache service and are played from the cache when a copy exists, streamed in
     * STREAM mode, or otherwise downloaded and then played. An invalid index, a missing item or
     * any other kind of item does nothing.
     */
    private void playTrack(StreamMode streamMode) {

        // isValidIndex rejects -1, so nothing starts before an episode is loaded.
        if (playlist != null && playlist.isValidIndex(episodeIndex)) {
            // Handing the playlist over here means the PLAY intent's TRACK_INDEX refers to this
            // playlist even if the service held another; without a binding only the intent is
            // sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setNotificationVisible(true);
            }

            AudioItem item = playlist.getItem(episodeIndex);
            if (item != null) {
                // Each PLAY intent carries the track index, player type 2 and the seek bar
                // position as SEEK_TO; with the bar at 90000 the service is asked to start 90
                // seconds in, and the same value is stored as the episode's progress.
                if (item.isLoaded() || item.isPending()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", episodeIndex);
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startPlaybackService(intent);
                } else if (!item.isLocal() && item.isRemote()) { // remote URL

                    // Remote playback needs the cache service to decide between the cached copy,
                    // streaming and downloading; without it only a toast is shown.
                    if (audioCacheService != null) {
                        // A cached copy is played no matter which stream mode was requested.
                        if (audioCacheService.hasFile(item.uri)) { // cached file

                            Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", episodeIndex);
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // The status shows STREAMING only when the service is already on this
                            // file and reports streaming; otherwise the cached playback is
                            // labelled PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    showCacheStatus(CacheState.STREAMING);
                                } else {
                                    showCacheStatus(CacheState.PLAYING);
                                }
                            } else {
                                showCacheStatus(CacheState.PLAYING);
                            }
                            startPlaybackService(intent);

                        } else { // stream or download

                            // Streaming still stores the start position as progress, so reopening
                            // the episode shows where it started.
                            if (streamMode == StreamMode.STREAM) { // just stream
                                Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", episodeIndex);
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);

                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isCachedPlayback()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else {
                                        showCacheStatus(CacheState.STREAMING);
                                    }
                                } else {
                                    showCacheStatus(CacheState.STREAMING);
                                }
                                startPlaybackService(intent);

                            } else { // download, then play

                                // Download-then-play starts only if the status allows a new
                                // download and the URI is not empty; the position is stored first
                                // so playback can resume there.
                                if (canStartDownload(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        // A download that the cache service refuses, or missing
                                        // external storage, gets its own toast.
                                        if (NetworkState.isStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.downloadFile(uri, true)) {
                                                Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this,
                                                        R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this,
                                                    R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached only for remote items while the cache service is unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at episodeIndex.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(episodeIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * An empty or null URI never matches, so broadcasts without a file are ignored even when no
     * episode is loaded.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label.
     */
    private void showCacheStatus(CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheState.NONE;
    }

    /**
     * Free text overrides whatever status label was shown, until the next status update.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Hides the download progress view.
     */
    private void hideDownloadProgress() {
        // Found lazily like the other views; a layout without the bar makes this a no-op.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the track with the given index as the new displayed track.
     *
     * @param trackIndex the new index
     */
    private void loadTrack(int trackIndex) {

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Only a valid item changes the displayed episode; an unknown index leaves the
                // previous episode and its views as they were.
                episodeIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateAdded = "";
                // A parseable date is shown relative to now at minute resolution, with abbreviated
                // units and months; a date the parser rejects is shown as its raw string, and an
                // empty one hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date today = new Date();
                    if (parsedDate != null) {
                        CharSequence relTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateAdded = relTime.toString();
                    } else {
                        dateAdded = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (episodeIndex != -1 && playlist != null) {
                    // Shown 1-based: episodeIndex 0 in a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    String positionText = getString(R.string.x_of_y, (episodeIndex) + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(positionText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateAdded != null && dateAdded.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateAdded);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Order matters: the stored status is shown first, the download bar is hidden
                // unless a download of this URI is running, and then the saved position is
                // restored onto the seek bar.
                refreshCacheStatus(item.uri);
                CacheState cacheStatus = getCacheStatus(item.uri);
                // Keeping the bar while DOWNLOADING lets FileDownloaderReceiver continue updating
                // it for this episode.
                if (cacheStatus != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // restoreCacheProgress ignores a saved progress of 0, so the bar keeps whatever
                // position it already had.
                restoreCacheProgress(item.uri);

                // 1800 seconds gives a seek bar maximum of 1,800,000, so the bar works in
                // milliseconds like the positions from the service and the cache; a duration of 0
                // or less leaves the maximum and the total time unchanged.
                if (item.duration > 0) {
                    setTotalTimeText(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000); // duration is given in seconds
                    }
                }
                // Menu items, then the play controls, are brought in line with the newly displayed
                // episode.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(
                        Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this, analyticsId)).append(")");
            }
        }
    }


    /**
     * Changes the item and rebuilds the menu only when the visibility actually flips, so repeated
     * track loads do not rebuild it each time.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();

            // Shown while the service holds this playlist and an episode is loaded, but the
            // playlist's current index is another episode.
            boolean shouldBeVisible = audioService != null &&
                    episodeIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            // supportInvalidateOptionsMenu makes the framework call onPrepareOptionsMenu again,
            // which recomputes this item from its own rule.
            if (wasVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the displayed episode and rebuilds the
     * menu only if at least one changed; the rebuild runs onPrepareOptionsMenu, which sets the
     * final visibility again.
     */
    private void updateDownloadMenuItems() {
        boolean needsInvalidation = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem track = playlist.getItem(episodeIndex);
            boolean isRemoteFile = track != null && track.isRemote() &&
                    !audioCacheService.hasFile(uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isRemoteFile && canStartDownload(uri);
                if (wasVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsInvalidation = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isRemoteFile && isDownloading(uri);
                if (wasVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsInvalidation = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.hasFile(uri);
                if (wasVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsInvalidation = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidation = true;
            }
        }

        // One rebuild covers all three changes.
        if (needsInvalidation) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache status unless it is NONE or the cache service is unbound, in which case
     * the given default is used; for example, an unbound cache with default PLAYING yields
     * PLAYING.
     */
    private CacheState cacheStatusOrDefault(String uri, CacheState defState) {
        CacheState cacheStatus = audioCacheService != null
                ? audioCacheService.getStatus(uri) : CacheState.NONE;
        CacheState status =
                cacheStatus != CacheState.NONE
                        ? cacheStatus : defState;
        return status;
    }

    /**
     * Brings the controls in line with the service right after an episode is loaded; the state
     * handling matches the STATE_CHANGED branch of AudioServiceReceiver. Nothing happens without a
     * bound service.
     */
    private void syncWithService() {
        if (audioService != null) {
            // The service is on another episode or playlist: show the play button and blink the
            // time to mark that this episode is not active.
            if (!isCurrentTrackPlaying()) { // another episode or playlist
                updateControlsForPlaying(false);
                startStatusBlink();
                return;
            }
            // When the service's state is not Playing, the pause button is hidden.
            updateControlsForPlaying(audioService.isPlaying());
            PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                refreshPlaybackUi();
                startStatusBlink();
                CacheState status = cacheStatusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
                showCacheStatus(status);
            } else if (playbackState == PlaybackState.Paused) {
                // A paused episode shows its position steadily, without blinking.
                stopStatusBlink();
                showCacheStatus(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startStatusBlink();
                CacheState status = cacheStatusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
                showCacheStatus(status);
            } else if (playbackState == PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(episodeIndex);
                    if (item != null && item.isRemote() &&
                            (audioCacheService == null || !audioCacheService.hasFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * No-op while the cache service is unbound, so the status text keeps its previous value.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * Applies the stored position for a URI; only a positive value changes the seek bar and time
     * text.
     */
    private void restoreCacheProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            // getSeekBar is used so the bar is found even after onStop cleared the field.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
            }
        }
    }

    /**
     * Resets both the bar and the time text, the latter even when no seek bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the seek bar, time texts and play/pause buttons from the service, or from the stored
     * progress when the service is not on this episode, and attaches the seek listener. Without a
     * seek bar or a bound service nothing is changed.
     */
    private void refreshPlaybackUi() {
        // Looks the seek bar up again on every call, unlike getSeekBar, so the field is valid
        // again after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == episodeIndex);
            // Only a prepared player on this episode supplies a live duration and position, both
            // in milliseconds.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second poll only while actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Not the service's episode or not prepared: fall back to the position stored in
                // the cache, or to 0 when unbound or the item is missing.
                AudioItem item = (playlist != null) ? playlist.getItem(episodeIndex) : null;
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act, so the progress values set by this code do not seek the
                    // service.
                    if (fromUser) {
                        if (audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == episodeIndex) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                            // The dragged position is stored even for an episode that is not
                            // playing, so the next play starts there through getSeekPosition;
                            // without a bound audio service a drag changes nothing but the bar.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // isCurrent also requires the playlist, so a playing service on another playlist shows
            // the play button.
            boolean isPlayingCurrent = audioService.isPlaying() && isCurrent;
            updateControlsForPlaying(isPlayingCurrent);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points clicks on the buttons area at the
     * matching action.
     */
    private void updateControlsForPlaying(boolean isPlaying) {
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
            // The buttons area performs whichever action its visible button offers.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazily finds the total-time view; silently does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback through the given PLAY intent and makes sure the activity is bound to the
     * playback service.
     */
    private void startPlaybackService(Intent intent) {
        // Starting, not just binding, keeps playback running after onStop unbinds the activity.
        startService(intent);
        // Without a binding, the connection callback will call refreshPlaybackUi once it arrives;
        // with one, the UI is redrawn right away.
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Safe to call whether or not the timer runs.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until setCurrentTimeText has found the time view; the view is made visible so
     * the blinking starts from a visible state.
     */
    private void startStatusBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Follows playback state, position, track changes and errors of the playback service,
         * applying them only when they concern the displayed episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra(
                        "com.ixlerel.dev5495.app60969.extra.CURRENT_ITEM");
                // State changes count as this episode's only for player type 2, when the
                // playlist's current index is the displayed episode and the broadcast's item is
                // that same item; anything else is treated as another episode.
                if (playerType == 2 && playlist != null &&
                        currentItem != null && playlist.getCurrentIndex() == episodeIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the exact enum name: a missing STATE extra throws
                    // NullPointerException and an unknown name throws IllegalArgumentException.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updateControlsForPlaying(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startStatusBlink();
                        CacheState status = cacheStatusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
                        showCacheStatus(status);
                    } else if (playbackState == PlaybackState.Paused) {
                        stopStatusBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startStatusBlink();
                        CacheState status = cacheStatusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
                        showCacheStatus(status);
                    } else if (playbackState == PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(episodeIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.hasFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only on Playing can the go-to-current-track item change, since the service's
                    // playlist has just become this one.
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else { // another episode
                    // Another episode is active: show this episode's saved position, the play
                    // button and the blinking time.
                    resetProgress();
                    restoreCacheProgress(getCurrentFileUri());
                    updateControlsForPlaying(false);
                    startStatusBlink();
                }
            } else {
                // Positions come for the service's current file; only a match with the displayed
                // episode's URI updates the bar and the stored progress.
                if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
                    String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
                    if (isCurrentFile(uri)) {
                        int position = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(uri, position);
                        }
                    }
                } else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to update here
                } else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
                    // Follows the service to its new track only while it plays this playlist and
                    // the track differs from the one shown.
                    int trackIndex = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", -1);
                    if (trackIndex != episodeIndex && isPlaylistActive()) {
                        loadTrack(trackIndex);
                    }
                } else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
                    // An error is shown only while bound to the service.
                    if (audioService != null) {
                        showCacheStatus(CacheState.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the displayed episode; reports for
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0);
                    // With a known total, for example 5,000,000 of 20,000,000 bytes, the bar gets
                    // max 20,000,000 and progress 5,000,000 and stays visible until progress
                    // reaches the total.
                    if (contentLength > 0) { // total size known
                        String msg = FormatUtils.formatByteProgress(context, progress, contentLength,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(msg);
                        // Byte counts go through toIntExact because the progress bar takes int
                        // values.
                        int currentStep = FormatUtils.toIntExact(progress);
                        int totalSteps = FormatUtils.toIntExact(contentLength);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSteps);
                            downloadProgress.setProgress(currentStep);
                            // The bar hides itself once the last chunk arrives.
                            downloadProgress.setVisibility(currentStep < totalSteps ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown total, reported as 0, shows only the bytes received and
                        // leaves the bar as it was.
                        String msg = FormatUtils.formatByteSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(msg);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service events for the displayed episode's URI, and reloads of either cache
     * file, to the status text, download bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A finished download and an already cached file are handled alike: the bar is hidden,
            // the menu refreshed and the status set to DOWNLOADED.
            if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    // Stored only while both services' state is known locally; without the cache
                    // service or playlist nothing is written back.
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // -1 means the audio service is not on this episode, and then only the
                        // status is stored. Otherwise the current playback position is stored with it.
                        int seekPos = -1;
                        if (isCurrentTrackPlaying()) {
                            seekPos = audioService.getPosition();
                        }
                        if (seekPos != -1) {
                            audioCacheService.setProgressAndStatus(uri, seekPos, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4.5 seconds before the delayed task replaces
                    // it with the real state: playing or paused from the service, otherwise the
                    // stored cache status.
                    if (uiHandler != null) {
                        // The delayed task runs even if the activity stopped meanwhile; its null
                        // checks cover services unbound by then.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, unlike the other cache events,
                // which use FROM_URI.
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String name = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATUS");
                    if (name != null) {
                        // valueOf needs an exact enum name; an unknown name throws
                        // IllegalArgumentException.
                        CacheState status = CacheState.valueOf(name);
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
                // After either cache file is loaded, cached flags may have changed, so the menu
                // items are recomputed.
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1577756635_b19a65dbb0_ca67121665_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
        }
    }

}
