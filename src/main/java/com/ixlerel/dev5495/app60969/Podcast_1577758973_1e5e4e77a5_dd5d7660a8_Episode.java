/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: one plays the audio, the other keeps downloaded files, a status and
 * a saved position for each URI. onStart picks the playlist and the track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so broadcast updates only arrive between those two calls. The service connections, the receivers
 * and the button, options menu and context menu handlers all feed the same few helpers, which
 * redraw the header text, seek bar, play and pause buttons, status line and menu visibility. The
 * shared state is playlist, currentTrackIndex, audioService and audioCacheService, and most code
 * checks the two services for null because either one can connect or disconnect at any time.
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
 * Every listener, connection and receiver below is an inner object that reads and writes the
 * fields of this activity, so all of them work on one set of shared state.
 */
public class Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode extends AndromoActivity
{
  /**
   * Position of this screen in the activity lookup, found by class name in onCreate; -1 means it
   * has not been looked up yet.
   */
  int analyticsId;
  /**
   * Static, so every instance shares it; while it is false the download, cancel and delete options
   * menu items stay hidden and the context menu leaves out its two download entries (11 and 12).
   */
  private static boolean downloadEnabled;
  /**
   * Set when bindService is called and cleared only in onStop. It keeps a second onStart from
   * binding again before onServiceConnected has run, and it lets onStop unbind a binding that
   * never delivered a usable service.
   */
  private boolean audioServiceStarting;
  private AudioService audioService;
  private boolean audioServiceBound;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Plays the same role as audioServiceStarting, for the cache service, which is both started and
   * bound.
   */
  private boolean cacheServiceStarted;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Playlist on screen; it is replaced by the service's own instance when the two are the same
   * playlist, so the screen and the service then read one current index.
   */
  private Playlist playlist;
  /**
   * Decides what play does with a remote episode that is not cached: STREAM plays it straight
   * away, and any other mode queues it with downloadFile(uri, true). It is read again from the
   * preferences on each onStart.
   */
  private StreamMode playMode;
  private TextView statusText;
  private SeekBar seekBar;
  private ProgressBar downloadProgressBar;
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeText;
  private TextView totalTimeText;
  /**
   * Posts the delayed status restore that follows a DELETED broadcast.
   */
  private final Handler handler;
  private boolean showShareItem;
  /**
   * References kept from onCreateOptionsMenu so that visibility can change later; they stay null
   * until the menu exists, and every use checks for that.
   */
  private MenuItem goToCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Playlist index of the episode shown; -1 until loadTrack accepts an index. It is saved under
   * "Track" and restored after the activity is recreated.
   */
  private int currentTrackIndex;
  /**
   * Flip-flop for the blink runnable: each tick shows the time if it is true and hides it if it is
   * false, then inverts it.
   */
  private boolean titleBlinkVisible;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  
  /**
   * Starts with no track and no analytics id and with STREAM mode; the connections, the blink
   * timer and the progress runnable are built here because each of them needs this instance.
   */
  public Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode()
  {
    analyticsId = -1;
    currentTrackIndex = -1;
    showShareItem = true;
    playMode = StreamMode.STREAM;
    handler = new Handler();
    // Default tint until applyColors replaces it with a value from the theme or from a toolbar
    // swatch.
    toolbarTintColor = -536870913;
    playClickListener = new PlayClickListener();
    pauseClickListener = new PauseClickListener();
    audioServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder carries a weak reference. When the service behind it is already gone, the
        // method returns without marking the connection bound; onStop still unbinds because
        // audioServiceStarting is set.
        audioService = (AudioService)((WeakReferenceBinder)binder).ref.get();
        if (audioService == null) {
          return;
        }
        audioServiceBound = true;
        // The seek bar is drawn before the playlists are reconciled below, using whatever playlist
        // the screen holds at that moment.
        updateSeekBar();
        if (playlist != null)
        {
          Playlist svcPlaylist = audioService.getPlaylist();
          // Reconciles the two playlists. An empty service receives this screen's playlist; the
          // same playlist makes the screen adopt the service's instance; a different playlist
          // replaces the service's only while that one is not preparing, playing or paused, so
          // audio from elsewhere keeps going.
          if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
          {
            // Player type 2 is the value this screen also sends as PLAYER_TYPE in its start and
            // play intents, and the one it requires in STATE_CHANGED broadcasts.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          else if (playlist.isSamePlaylist(svcPlaylist))
          {
            playlist = svcPlaylist;
          }
          else if ((svcPlaylist.state != AudioService.PlaybackState.Preparing) && (svcPlaylist.state != AudioService.PlaybackState.Playing) && (svcPlaylist.state != AudioService.PlaybackState.Paused))
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Visibility of the go-to-current-track item depends on the service's playlist, so the
          // menu is rebuilt.
          supportInvalidateOptionsMenu();
          // When the service is paused on the episode shown, the time text stops blinking.
          if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused))
          {
            AudioItem audioItem = playlist.getCurrentItem();
            if ((audioItem != null) && (audioItem.isSameAs(audioService.getCurrentItem()))) {
              stopBlink();
            }
          }
        }
        else
        {
          // With no playlist of its own, the screen adopts the service's playlist only when it
          // belongs to this player type and its stored class name equals this class or is
          // contained in its name; it then shows that playlist's current track.
          Playlist svcPlaylist = audioService.getPlaylist();
          if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
          {
            String className = getClass().getName();
            if ((className.equals(svcPlaylist.className)) || (className.contains(svcPlaylist.classNameFragment)))
            {
              playlist = svcPlaylist;
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        // Clearing the reference makes every helper behave as if no service were bound;
        // audioServiceStarting stays set, so onStop still calls unbindService.
        audioServiceBound = false;
        audioService = null;
      }
    };
    cacheServiceConnection = new ServiceConnection()
    {
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // Unlike the audio connection, this one marks itself bound even when the weak reference is
        // empty.
        audioCacheService = (AudioCacheService)((WeakReferenceBinder)binder).ref.get();
        cacheServiceBound = true;
        boolean populated = false;
        if (audioCacheService != null)
        {
          // Selects the shared cache file first and then merges this screen's own cache file into
          // it; onStart repeats both steps when the service is already bound.
          audioCacheService.switchCache("audio_cache.dat");
          audioCacheService.mergeCacheFile("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat");
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null)
            {
              // Fills the status line from the cache for the episode shown.
              updateStatusFor(audioItem.uri);
              if (audioService != null)
              {
                // populated means the audio service is on this very playlist and track, so the
                // seek bar follows live playback; otherwise the bar shows the position saved in
                // the cache.
                populated = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex);
                if (!populated) {
                  updateSeekFromCache(audioItem.uri);
                }
              }
              else
              {
                updateSeekFromCache(audioItem.uri);
              }
            }
            // The cache now answers hasFile and getStatus, so the download items can be worked
            // out.
            updateDownloadMenu();
          }
        }
      }
      
      public final void onServiceDisconnected(ComponentName name)
      {
        cacheServiceBound = false;
        audioCacheService = null;
      }
    };
    // Toggles the current time text to make it blink
    blinkTimer = new BlinkTimer(new Runnable()
    {
      public final void run()
      {
        if (currentTimeText != null)
        {
          // Because the flag is inverted after each tick, a steady tick rate gives a regular on
          // and off blink.
          if (titleBlinkVisible) {
            currentTimeText.setVisibility(View.VISIBLE);
          } else {
            currentTimeText.setVisibility(View.INVISIBLE);
          }
          titleBlinkVisible = (!titleBlinkVisible);
        }
      }
    });
    // Progress loop for the seek bar, started by updateSeekBar.
    progressUpdater = new Runnable()
    {
      public final void run()
      {
        // Touches the bar only when the service is on this playlist and track, so another track's
        // position never shows here, and reposts itself only while playing, so pausing or stopping
        // ends the loop.
        if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
        {
          boolean isPlayingCurrent = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex) ? true : false;
          if (isPlayingCurrent)
          {
            int mpPos = audioService.getPosition();
            // Positions are in milliseconds; a position of 0 or below shows 0:00.
            if (mpPos > 0)
            {
              seekBar.setProgress(mpPos);
              setCurrentTime(FormatUtils.formatDurationMillis(mpPos));
            }
            else
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          if (audioService.isPlaying()) {
            // Posted on the seek bar view, so the next tick runs on the UI thread one second
            // later.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }
  
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_activity_title);
  }
  
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }
  
  /**
   * Inflates the controls, wires the buttons, looks up the analytics id and applies the theme
   * colors; the playlist and the track are loaded in onStart.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // broadcastManager must exist before onStart, which registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1577758973_1e5e4e77a5_dd5d7660a8_activity_title);
    // The player controls come from a ViewStub; when inflation yields no view, the stub is hidden.
    ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
    if (audioControls != null)
    {
      audioControls.setLayoutResource(R.layout.episode_controls);
      // The inflated controls keep their own ids, so play, pause and buttons can still be found.
      audioControls.setInflatedId(View.NO_ID);
      View v = audioControls.inflate();
      if (v == null) {
        audioControls.setVisibility(View.GONE);
      }
    }
    // Each button is wired for taps and for long presses, which open the context menu built in
    // onCreateContextMenu.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // -1 marks an id not yet looked up, so it is found only once per instance.
    if (analyticsId == -1) {
      analyticsId = ActivityLookup.indexOfActivityClassName(this, "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8");
    }
    // A restored "Track" index stays in currentTrackIndex, so onStart reloads that episode instead
    // of the one named in the intent.
    if (savedInstanceState != null)
    {
      currentTrackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && (currentTrackIndex != -1)) {
        loadTrack(currentTrackIndex);
      }
    }
    if ((playlist != null) && (currentTrackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.getCurrentPlaylist();
        loadTrack(trackIndex);
      }
    }
    // Ads can also load later, through onDelayedAdLoad.
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // The hardware volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 tells applyColors to take the tint from the toolbar theme.
    applyColors(-1);
  }
  
  /**
   * Sets toolbarTintColor, either from the argument or, when it is -1, from the theme's
   * toolbar_theme attribute; when that attribute resolves to 0 the previous tint stays. It then
   * tints the play and pause icons with SRC_IN and colors every header and time text.
   */
  private void applyColors(int colorOnLight)
  {
    if (colorOnLight == -1)
    {
      int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        toolbarTintColor = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeResource(this, toolbarThemeResId));
      }
    }
    else
    {
      toolbarTintColor = colorOnLight;
    }
    // Views are looked up here rather than taken from the cached fields, so this works before
    // those fields are set.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(toolbarTintColor);
    }
    TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(toolbarTintColor);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(toolbarTintColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(toolbarTintColor);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(toolbarTintColor);
    }
  }
  
  /**
   * A bgColor of -1 leaves the control and header backgrounds as they are; the tint is applied in
   * either case, and a colorOnLight of -1 again falls back to the theme.
   */
  protected void onToolbarSwatchReady(int bgColor, int colorOnLight) {
    if (bgColor != -1)
    {
      toolbarColor = bgColor;
      LinearLayout llControl = (LinearLayout)findViewById(R.id.music_controls);
      if (llControl != null) {
        llControl.setBackgroundColor(toolbarColor);
      }
      LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(colorOnLight);
  }
  
  /**
   * Chooses the track, binds both services and registers the three receivers; everything it sets
   * up is torn down in onStop.
   */
  public void onStart()
  {
    super.onStart();
    // The playlist comes from the playlist manager only the first time; afterwards the same
    // instance, which may be the service's, is kept across stops and starts.
    if (playlist == null) {
      playlist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.getCurrentPlaylist();
    }
    // Reloads the index that was shown before a restart or recreation, otherwise the TRACK_INDEX
    // extra; -1 loads nothing.
    if (playlist != null) {
      if (currentTrackIndex != -1)
      {
        loadTrack(currentTrackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            loadTrack(trackIndex);
          }
        }
      }
    }
    // Preferences may have changed while the screen was stopped, so the mode is read again on each
    // start.
    playMode = PodcastPreferences.getStreamMode(this);
    // BIND_AUTO_CREATE creates the service when needed; the rest of the setup happens later, in
    // onServiceConnected.
    if ((!audioServiceBound) && (!audioServiceStarting))
    {
      audioServiceStarting = true;
      Intent startIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", 
        null, getApplicationContext(), AudioService.class);
      // Tells the service which player type is starting it; the same value 2 is checked in
      // onServiceConnected and in the receivers.
      startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Runs once per binding; the started flag is cleared only in onStop.
    if ((!cacheServiceBound) && (!cacheServiceStarted))
    {
      cacheServiceStarted = true;
      Intent cacheIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", 
        null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it keeps running after onStop unbinds.
      startService(cacheIntent);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((cacheServiceBound) && (audioCacheService != null))
    {
      // Already bound, for instance when onStop did not run in between: only the cache is selected
      // and merged again.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeCacheFile("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat");
    }
    // Each receiver is registered only while its field is null, and onStop unregisters it and sets
    // it back to null, so each start has exactly one of each.
    if (audioReceiver == null)
    {
      // Playback events from the audio service, handled by AudioServiceReceiver.
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }
    if (downloaderReceiver == null)
    {
      // Byte-level download progress, handled by FileDownloaderReceiver.
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }
    if (cacheReceiver == null)
    {
      // Cache state events, handled by AudioCacheServiceReceiver.
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, intentFilter);
    }
    // Does something only when audioService is already set; after a fresh bind, onServiceConnected
    // draws the bar instead.
    updateSeekBar();
  }
  
  public void onResume() {
    super.onResume();
  }
  
  /**
   * setIntent makes a later onStart read the new TRACK_INDEX; the playlist manager's current
   * playlist replaces this screen's when there is one, and then the given track is loaded.
   */
  public void onNewIntent(Intent intent) {
    if (intent != null)
    {
      setIntent(intent);
      Playlist currentPlaylist = Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (currentIndex != -1) {
        loadTrack(currentIndex);
      }
    }
  }
  
  public void onPause()
  {
    super.onPause();
  }
  
  /**
   * Undoes onStart in reverse: saves the cache, unbinds both services, unregisters the receivers
   * and drops the cached views.
   */
  public void onStop()
  {
    super.onStop();
    // Saves the cache before the service reference is cleared below.
    AudioCacheService.triggerSave(this, audioCacheService);
    // Unbinds whenever bindService was called, even if no connection arrived, and then resets the
    // flags so the next onStart binds again.
    if ((audioServiceBound) || (audioServiceStarting))
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
      audioService = null;
    }
    // The same reset for the cache binding; the service itself was also started, so it keeps
    // running.
    if ((cacheServiceBound) || (cacheServiceStarted))
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Dropped so that the next lookups find the views again.
    statusText = null;
    seekBar = null;
  }
  
  public void onDestroy() {
    super.onDestroy();
    // Stops the blink timer so it no longer toggles the text of a destroyed screen.
    stopBlink();
  }
  
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate so the same episode comes back after the activity is recreated.
    outState.putInt("Track", currentTrackIndex);
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Keeps references to the items that change visibility later; their state is set by
   * onPrepareOptionsMenu and by the update helpers.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // When sharing is on, the share item always shows as an action with its icon; otherwise it is
    // removed from the menu.
    if (showShareItem)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  /**
   * Works out every dynamic item each time the menu is prepared, from the current services,
   * playlist and track.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Go-to-current-track shows only when the service is on this playlist, the playlist has a
    // current index and that index differs from the one shown. Example: the service plays track 3
    // while the screen shows track 5, so the item shows, and selecting it loads track 3.
    if (goToCurrentTrackItem != null)
    {
      boolean canShow = false;
      if ((playlist != null) && (audioService != null))
      {
        boolean isCurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        canShow = (isCurPlaylist) && (index != -1) && (index != currentTrackIndex);
        goToCurrentTrackItem.setVisible(canShow);
      }
      else
      {
        goToCurrentTrackItem.setVisible(false);
      }
    }
    // The download items need the flag, a bound cache service and a playlist; without all three
    // they are hidden.
    if ((downloadEnabled) && (audioCacheService != null) && (playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(currentTrackIndex);
      // Download and cancel require an item that can be downloaded and is not already cached.
      // Delete requires a remote item that is cached.
      boolean downloadable = (item != null) && (item.isRemote()) && (!audioCacheService.hasFile(uri));
      if (downloadItem != null) {
        // canDownload rules out QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so states such as
        // NONE, CANCELLED or ERROR offer a download.
        downloadItem.setVisible((downloadable) && (canDownload(uri)));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible((downloadable) && (isQueuedOrDownloading(uri)));
      }
      if (deleteItem != null) {
        deleteItem.setVisible((item != null) && (item.isRemote()) && (audioCacheService.hasFile(uri)));
      }
    }
    else
    {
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
  
  /**
   * Every item this screen handles returns true; any other id goes to super.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Jumps the screen to the playlist's current index; -1 means nothing is current, and a toast
    // says so.
    case R.id.goto_current_track: 
      if (playlist != null)
      {
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1) {
          loadTrack(currentIndex);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return true;
    case R.id.preferences: 
      Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
      startActivity(preferencesIntent);
      return true;
    // Stop is sent as a service command with the STOP action, and only while the service holds
    // this playlist.
    case R.id.stop: 
      if (isServicePlayingPlaylist())
      {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    // Rewind seeks the service to 0 and clears the saved progress of the playlist's current item
    // so that a later play does not resume mid-way. The bar is reset only when the screen shows
    // the track the service is on.
    case R.id.rewind: 
      if (isServicePlayingPlaylist())
      {
        audioService.seekTo(0);
        if ((audioCacheService != null) && (playlist != null))
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null) {
            audioCacheService.setProgress(audioItem.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isPlayingCurrent()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    // Builds the text "title (artist, album, date) uri" from the parts that are present. Example:
    // title Ep, artist A, no album and a date that parses give "Ep (A, short date) uri"; with only
    // an album it is "Ep (Album) uri". Without a playlist the toolbar title is shared instead.
    case R.id.share: 
      String episodeTitle = "";
      String toolbarTitle = getTitle().toString();
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem != null)
        {
          episodeTitle = audioItem.title;
          String artist = audioItem.artist;
          String album = audioItem.album;
          String pubDate = audioItem.date;
          boolean hasArtist = (artist != null) && (artist.length() > 0);
          boolean hasAlbum = (album != null) && (album.length() > 0);
          boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
          if ((hasArtist) || (hasAlbum) || (hasPubDate))
          {
            episodeTitle = episodeTitle + " (";
            if (hasArtist)
            {
              episodeTitle = episodeTitle + artist;
              if (hasAlbum) {
                episodeTitle = episodeTitle + ", " + album;
              }
              if (hasPubDate)
              {
                // A date that DateParser cannot read is left out of the text.
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            }
            else if (hasAlbum)
            {
              episodeTitle = episodeTitle + album;
              if (hasPubDate)
              {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
            }
            else if (hasPubDate)
            {
              Date date = DateParser.parse(pubDate);
              if (date != null) {
                episodeTitle = episodeTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
            episodeTitle = episodeTitle + ")";
          }
          episodeTitle = episodeTitle + " ";
          episodeTitle = episodeTitle + audioItem.uri;
        }
        toolbarTitle = episodeTitle;
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      // The text goes through the listening_to string as its argument and is offered to any app
      // that accepts plain-text SEND.
      shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, toolbarTitle));
      startActivity(shareIntent);
      return true;
    // With the cache service bound, the download is queued directly; otherwise a DOWNLOAD intent
    // starts the service with AUTOPLAY false.
    case R.id.download: 
      if (audioCacheService != null)
      {
        audioCacheService.downloadFile(getCurrentUri(), false);
      }
      else
      {
        Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", 
          null, getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
        downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
        startService(downloadIntent);
      }
      return true;
    // Cancelling needs the bound service; there is no intent fallback, so without it nothing
    // happens.
    case R.id.cancel_download: 
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentUri());
      }
      return true;
    // Deleting falls back to a DELETE intent when the cache service is not bound.
    case R.id.delete: 
      if (audioCacheService != null)
      {
        audioCacheService.deleteCache(getCurrentUri());
      }
      else
      {
        Intent deleteIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", 
          null, getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
        startService(deleteIntent);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Adds an item with this id only when none exists yet, so repeated calls on the same menu do not
   * duplicate it. Ids 11 to 19 are handled in onContextItemSelected.
   */
  private static void addMenuItem(ContextMenu menu, int id, int title)
  {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, title);
    }
  }
  
  /**
   * Builds the long-press menu from the cache and playback state of the episode shown.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
  {
    super.onCreateContextMenu(menu, v, info);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    // Entries are offered only when both the cache service and a playlist exist; otherwise the
    // menu has just its header.
    if ((audioCacheService != null) && (playlist != null))
    {
      AudioItem item = playlist.getItem(currentTrackIndex);
      // A remote episode that is not cached yet: download, cancel, stream, pause and stop are
      // offered as its state allows.
      if ((item != null) && (item.isRemote()) && (!audioCacheService.hasFile(getCurrentUri())))
      {
        if ((downloadEnabled) && (canDownload(getCurrentUri())))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        boolean canStream = false;
        String uri = getCurrentUri();
        if (audioCacheService != null)
        {
          CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
          // Streaming is offered unless the cache already streams, downloads, holds, plays or
          // pauses this URI.
          canStream = (cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED) ? true : false;
        }
        if (canStream) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        // isPlayingCurrent is true only when a service is bound, so audioService is set in these
        // calls.
        if ((isPlayingCurrent()) && (audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrent()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (audioService != null)
      {
        // A local or cached episode with the service bound: play is offered unless it is already
        // playing here, and pause and stop are offered as the state allows.
        if (!isPlayingCurrent()) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        } else if (!audioService.isPlaying()) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if ((isPlayingCurrent()) && (audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrent()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (!isPlayingCurrent())
      {
        // Without a service, isPlayingCurrent is false, so play is always offered here.
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      // Rewind is offered once the bar has moved past 0.
      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // Delete follows the file's presence in the cache, whatever the playback state.
      if (audioCacheService.hasFile(getCurrentUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }
  
  /**
   * Carries out the context menu ids added in onCreateContextMenu; ids it does not know go to
   * super.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Download and play: the download is handed a PendingIntent for playing this track from the
    // playlist screen, as its autoplay intent.
    case 11: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem != null)
        {
          // A new request code from RequestCodes keeps this PendingIntent apart from others that
          // share the same intent.
          int requestCode = RequestCodes.nextCode();
          PendingIntent autoPlayIntent = Podcast_1577758973_1e5e4e77a5_dd5d7660a8.createPlayPendingIntent(this, playlist, 
            currentTrackIndex, audioItem.title, requestCode);
          if (audioCacheService != null)
          {
            audioCacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", 
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
            downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", autoPlayIntent);
            startService(downloadIntent);
          }
          getActivityTitleForAnalytics();
        }
      }
      break;
    case 12: 
      if (audioCacheService != null)
      {
        audioCacheService.downloadFile(getCurrentUri(), false);
      }
      else
      {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
        startService(intent);
      }
      break;
    case 13: 
      if (audioCacheService != null) {
        audioCacheService.cancelDownload(getCurrentUri());
      }
      break;
    // 15 plays in the preferred mode, while 14 always streams.
    case 15: 
      playEpisode(playMode);
      getActivityTitleForAnalytics();
      break;
    case 14: 
      playEpisode(StreamMode.STREAM);
      getActivityTitleForAnalytics();
      break;
    // Pausing applies only while the service is on the track shown.
    case 16: 
      if (isPlayingCurrent()) {
        pausePlayback();
      }
      break;
    // Stop uses the same service command as the options menu item.
    case 17: 
      if (isServicePlayingPlaylist())
      {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      break;
    // Rewind works the same way as in the options menu.
    case 18: 
      if (isServicePlayingPlaylist())
      {
        audioService.seekTo(0);
        if ((audioCacheService != null) && (playlist != null))
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null) {
            audioCacheService.setProgress(audioItem.uri, 0);
          }
        }
        if ((getSeekBar() != null) && (isPlayingCurrent()))
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    case 19: 
      if (audioCacheService != null)
      {
        audioCacheService.deleteCache(getCurrentUri());
      }
      else
      {
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", 
          null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Looks the bar up lazily; onStop clears the field so the next call finds the view again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return seekBar;
  }
  
  /**
   * True when the bound service holds the same playlist, whatever track it is on.
   */
  private boolean isServicePlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  

  /**
   * Compares the playlist's current index with the one shown; the service is not consulted.
   */
  private boolean isCurrentTrack()
  {
    return (playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex);
  }
  
  /**
   * True only when a service is bound, holds this playlist and sits on the index shown.
   */
  private boolean isPlayingCurrent()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex);
  }
  

  /**
   * Without a cache service nothing can be downloaded.
   */
  private boolean canDownload(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
    
    return (cacheState != CacheItem.CacheState.QUEUED) && 
      (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && 
      (cacheState != CacheItem.CacheState.PLAYING);
  }
  

  private boolean isDownloading(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
    
    return cacheState == CacheItem.CacheState.DOWNLOADING;
  }
  

  /**
   * Treats a queued download as in progress, unlike isDownloading.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
    
    return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
  }
  

  /**
   * Marks the cache entry PAUSED before sending PAUSE, and does so only when the service is on the
   * track shown.
   */
  private void pausePlayback()
  {
    if ((audioService != null) && (playlist != null))
    {
      boolean isPlayingCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex) ? true : false;
      if (isPlayingCurrent)
      {
        if (audioCacheService != null) {
          audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
        }
        Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }
  
  /**
   * Bar position in milliseconds, or 0 without a bar; it is sent as SEEK_TO so playback starts
   * where the bar stands.
   */
  private int getSeekProgress()
  {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }
  
  /**
   * Plays the episode shown. Loaded or pending items play at once; a remote item plays from the
   * cache file if there is one, streams in STREAM mode, or is otherwise queued for download. Each
   * path that plays first stores the bar position in the cache.
   */
  private void playEpisode(StreamMode mode)
  {
    if ((playlist != null) && (playlist.isValidIndex(currentTrackIndex)))
    {
      // The service receives this playlist and shows its notification before the PLAY intent, so
      // the TRACK_INDEX sent refers to this playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setNotificationVisible(true);
      }
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      if (audioItem != null) {
        // Loaded or pending items are played straight away, with no cache check.
        if ((audioItem.isLoaded()) || (audioItem.isPending()))
        {
          Intent startIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", 
            null, getApplicationContext(), AudioService.class);
          startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", currentTrackIndex);
          startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
          int seekTo = getSeekProgress();
          startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekTo);
          // Saving the starting point first keeps the cache's stored progress in step with where
          // playback begins.
          if (audioCacheService != null) audioCacheService.setProgress(audioItem.uri, seekTo);
          setStatusState(CacheItem.CacheState.PLAYING);
          startAndBindService(startIntent);
        }
        else if ((!audioItem.isLocal()) && (audioItem.isRemote())) {
          // A remote item that is not local needs the cache service for every choice below.
          if (audioCacheService != null) {
            if (audioCacheService.hasFile(audioItem.uri))
            {
              Intent startIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", 
                null, getApplicationContext(), AudioService.class);
              startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", currentTrackIndex);
              startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(audioItem.uri, seekTo);
              // The status reads STREAMING when the service is already streaming this URI, and
              // PLAYING otherwise.
              if ((audioService != null) && (isCurrentUri(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                setStatusState(CacheItem.CacheState.STREAMING);
              } else {
                setStatusState(CacheItem.CacheState.PLAYING);
              }
              startAndBindService(startIntent);
            }
            else if (mode == StreamMode.STREAM)
            {
              // Streaming is used in STREAM mode even though no cached copy exists.
              Intent startIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", 
                null, getApplicationContext(), AudioService.class);
              startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", currentTrackIndex);
              startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekProgress();
              startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(audioItem.uri, seekTo);
              // The reverse of the cached case: the status is PLAYING only when the service
              // already plays this URI from the cache.
              if ((audioService != null) && (isCurrentUri(audioService.getCurrentItem().uri)) && (audioService.isCachedPlayback())) {
                setStatusState(CacheItem.CacheState.PLAYING);
              } else {
                setStatusState(CacheItem.CacheState.STREAMING);
              }
              startAndBindService(startIntent);
            }
            else if (canDownload(audioItem.uri))
            {
              // The download path, taken only when canDownload allows it; it needs a non-empty URI
              // and available storage, and it shows a toast when downloadFile returns false.
              String uri = audioItem.uri;
              if ((uri != null) && (uri.length() > 0))
              {
                if (NetworkState.isStorageAvailable())
                {
                  // Stores the position first so that playback of the downloaded file can start
                  // from it.
                  audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                  
                  boolean addedToQueue = audioCacheService.downloadFile(uri, true);
                  if (!addedToQueue) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                }
                else
                {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          else {
            // A remote item with no cache service: nothing plays, and a toast reports it.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
  
  /**
   * URI of the episode shown, or an empty string when there is no playlist or no item at
   * currentTrackIndex. Every receiver compares the URIs it is sent against this value.
   */
  private String getCurrentUri() {
    if (playlist != null)
    {
      AudioItem audioItem = playlist.getItem(currentTrackIndex);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    return "";
  }
  
  /**
   * A null or empty URI never matches, so the empty fallback above never counts as a match.
   */
  private boolean isCurrentUri(String uri)
  {
    return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
  }
  
  /**
   * STOPPED and READY clear the line; every other state shows its label.
   */
  private void setStatusState(CacheItem.CacheState state)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
        statusText.setText("");
      } else {
        statusText.setText(state.getLabel(this));
      }
    }
  }
  
  /**
   * Reports NONE while no cache service is bound.
   */
  private CacheItem.CacheState getCacheStatus(String uri)
  {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(uri);
    }
    return CacheItem.CacheState.NONE;
  }
  
  private void setStatusText(String text)
  {
    if (statusText == null) {
      statusText = ((TextView)findViewById(R.id.status_text));
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }
  
  /**
   * Hides the byte progress bar, looking it up first if needed.
   */
  private void hideDownloadProgress()
  {
    if (downloadProgressBar == null) {
      downloadProgressBar = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgressBar != null) {
      downloadProgressBar.setVisibility(View.GONE);
    }
  }
  
  /**
   * Shows the item at currentIndex and makes it the current one; an index with no item changes
   * nothing, and currentTrackIndex keeps its old value.
   */
  private void loadTrack(int currentIndex) {
    if (playlist != null)
    {
      AudioItem audioItem = playlist.getItem(currentIndex);
      if (audioItem != null)
      {
        currentTrackIndex = currentIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String pubDateText = "";
        
        // A date that parses is shown relative to now; one that does not is shown as the raw
        // string; with no date at all the date view is hidden.
        if ((audioItem.date != null) && (audioItem.date.length() > 0))
        {
          Date date = DateParser.parse(audioItem.date);
          Date now = new Date();
          if (date != null) {
            // Relative time with a one-minute minimum resolution.
            CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            
            pubDateText = timeSpan.toString();
          }
          else
          {
            pubDateText = audioItem.date;
          }
        }
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }
        String trackText = null;
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if ((currentTrackIndex != -1) && (playlist != null))
        {
          // x_of_y counts from one: index 0 of a 12-item playlist shows 1 and 12.
          trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
          if (trackTextView != null)
          {
            trackTextView.setText(trackText);
            trackTextView.setVisibility(View.VISIBLE);
          }
        }
        else if (trackTextView != null)
        {
          trackTextView.setVisibility(View.GONE);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if ((pubDateText != null) && (pubDateText.length() > 0))
        {
          if (dateText != null)
          {
            dateText.setText(pubDateText);
            dateText.setVisibility(View.VISIBLE);
          }
        }
        else if (dateText != null)
        {
          dateText.setVisibility(View.GONE);
        }
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
          // A null description shows the no_description text instead.
          if (description != null) {
            descriptionText.setText(description);
          } else {
            descriptionText.setText(getString(R.string.no_description));
          }
        }
        String artist = "";
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        // Status, download bar, saved position and duration are first taken from the cache and the
        // item; syncPlayerState then overwrites them with live values when the service is on this
        // track.
        updateStatusFor(audioItem.uri);
        CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
        // The download bar stays only while this URI is downloading.
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        updateSeekFromCache(audioItem.uri);
        // duration is in seconds while the bar works in milliseconds: 95 s gives a max of 95000. A
        // duration of 0 leaves the total and the max as they were.
        if (audioItem.duration > 0)
        {
          setTotalTime(FormatUtils.formatDuration(audioItem.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(audioItem.duration * 1000);
          }
        }
        updateGotoItem();
        updateDownloadMenu();
        syncPlayerState();
        getActivityTitleForAnalytics();
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast (");
        sb.append(ActivityLookup.getActivityTitle(this, analyticsId));
        sb.append(")");
      }
    }
  }
  
  /**
   * Applies the same rule as onPrepareOptionsMenu at once, and invalidates the menu only when the
   * visibility really changes, which avoids needless rebuilds.
   */
  private void updateGotoItem()
  {
    if (goToCurrentTrackItem != null)
    {
      boolean wasVisible = goToCurrentTrackItem.isVisible();
      boolean isVisible = (audioService != null) && (currentTrackIndex != -1) && (isServicePlayingPlaylist()) && (!isCurrentTrack());
      
      if (wasVisible != isVisible)
      {
        goToCurrentTrackItem.setVisible(isVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }
  

  /**
   * Works out download, cancel and delete visibility again, and redraws the menu only once, and
   * only if any of the three changed.
   */
  private void updateDownloadMenu()
  {
    boolean redraw = false;
    if ((audioCacheService != null) && (playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(currentTrackIndex);
      boolean downloadable = (item != null) && (item.isRemote()) && (!audioCacheService.hasFile(uri));
      if (downloadItem != null)
      {
        boolean wasVisible = downloadItem.isVisible();
        boolean isVisible = (downloadable) && (canDownload(uri));
        if (wasVisible != isVisible)
        {
          downloadItem.setVisible(isVisible);
          redraw = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean wasVisible = cancelDownloadItem.isVisible();
        boolean isVisible = (downloadable) && (isDownloading(uri));
        if (wasVisible != isVisible)
        {
          cancelDownloadItem.setVisible(isVisible);
          redraw = true;
        }
      }
      if (deleteItem != null)
      {
        boolean wasVisible = deleteItem.isVisible();
        boolean isVisible = (item != null) && (item.isRemote()) && (audioCacheService.hasFile(uri));
        if (wasVisible != isVisible)
        {
          deleteItem.setVisible(isVisible);
          redraw = true;
        }
      }
    }
    else
    {
      // Without a cache service or a playlist, all three items are hidden.
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        redraw = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        redraw = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        deleteItem.setVisible(false);
        redraw = true;
      }
    }
    if (redraw) {
      supportInvalidateOptionsMenu();
    }
  }
  
  /**
   * The cache's status wins unless it is NONE. Example: a downloaded file that is playing shows
   * the label of its cache state, while a URI unknown to the cache falls back to the proposed
   * PLAYING.
   */
  private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState proposal) {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(uri);
    }
    if (status != CacheItem.CacheState.NONE) {
      return status;
    }
    return proposal;
  }
  
  /**
   * Applies the bound service's state to the buttons, the blink, the bar and the status line, the
   * same way the STATE_CHANGED broadcast does; without a service nothing changes.
   */
  private void syncPlayerState() {
    if (audioService != null)
    {
      // When the service is busy with another track, this screen shows the play button and a
      // blinking time.
      if (!isPlayingCurrent())
      {
        updateButtons(false);
        startBlink();
        return;
      }
      updateButtons(audioService.isPlaying());
      
      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing)
      {
        updateSeekBar();
        startBlink();
        setStatusState(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        stopBlink();
        setStatusState(CacheItem.CacheState.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped)
      {
        resetProgress();
        startBlink();
        setStatusState(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing)
      {
        // Buffering is shown only for a remote episode with no cached copy.
        startBlink();
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(currentTrackIndex);
          if ((audioItem != null) && (audioItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.hasFile(audioItem.uri)))) {
            setStatusText(getString(R.string.buffering));
          }
        }
      }
    }
  }
  
  private void updateStatusFor(String uri) {
    if (audioCacheService != null) {
      setStatusState(audioCacheService.getStatus(uri));
    }
  }
  
  /**
   * A saved progress of 0 leaves the bar as it is.
   */
  private void updateSeekFromCache(String uri) {
    if (audioCacheService != null)
    {
      int progress = audioCacheService.getProgress(uri);
      if ((progress > 0) && (getSeekBar() != null))
      {
        seekBar.setProgress(progress);
        setCurrentTime(FormatUtils.formatDurationMillis(progress));
      }
    }
  }
  
  /**
   * Puts the bar and the time text back to zero, looking the bar up first if needed.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  

  private Runnable progressUpdater;
  

  /**
   * Finds the bar again on every call. When the service is prepared on this track, the bar is
   * drawn from the service, with its max taken from the service duration in milliseconds;
   * otherwise it is drawn from the position saved in the cache. Then a new listener is set and the
   * buttons are updated. Without a bound service only the lookup happens.
   */
  private void updateSeekBar()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((seekBar != null) && (audioService != null))
    {
      boolean isPlayingCurrent = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex) ? true : false;
      if ((audioService.isPrepared()) && (isPlayingCurrent))
      {
        seekBar.setMax(audioService.getDuration());
        int mpPos = audioService.getPosition();
        if (mpPos > 0)
        {
          seekBar.setProgress(mpPos);
          setCurrentTime(FormatUtils.formatDurationMillis(mpPos));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTime(FormatUtils.formatDurationMillis(duration));
        } else {
          setTotalTime("0:00");
        }
        // Starts the once-a-second progress loop while the service is playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(currentTrackIndex);
        }
        if ((audioCacheService != null) && (audioItem != null))
        {
          int progress = audioCacheService.getProgress(audioItem.uri);
          if (progress > 0)
          {
            seekBar.setProgress(progress);
            setCurrentTime(FormatUtils.formatDurationMillis(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          // fromUser filters out the updater's own setProgress calls, which would otherwise seek
          // the player to where it already is every second.
          if ((fromUser) && (audioService != null))
          {
            boolean isPlayingCurrent = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex) ? true : false;
            if (isPlayingCurrent) {
              // The player is sought only when it is on the track shown, but the position is saved
              // in the cache for this URI in either case, so a later play starts there.
              audioService.seekTo(progress);
            }
            setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentUri(), progress);
            }
          }
        }
        
        public final void onStartTrackingTouch(SeekBar bar) {}
        
        public final void onStopTrackingTouch(SeekBar bar) {}
      });
      // The pause button shows only while the service is playing this very track.
      updateButtons((audioService.isPlaying()) && (isPlayingCurrent));
    }
  }
  
  /**
   * Shows exactly one of play and pause, and routes taps on the surrounding buttons view to the
   * matching listener.
   */
  private void updateButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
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
   * Created in the constructor and reused by onCreate and updateButtons, so the same listeners are
   * set each time.
   */
  private PlayClickListener playClickListener;
  private PauseClickListener pauseClickListener;
  
  final class PlayClickListener
    implements View.OnClickListener
  {
    PlayClickListener() {}
    
    public final void onClick(View view)
    {
      playEpisode(playMode);
      getActivityTitleForAnalytics();
    }
  }
  
  final class PauseClickListener implements View.OnClickListener
  {
    PauseClickListener() {}
    
    public final void onClick(View view) {
      pausePlayback();
    }
  }
  
  private void setTotalTime(String text)
  {
    if (totalTimeText == null) {
      totalTimeText = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }
  
  private void setCurrentTime(String text) {
    if (currentTimeText == null) {
      currentTimeText = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }
  
  /**
   * Starts the service so it keeps running apart from this binding, then binds when not yet bound.
   * An existing binding redraws the bar at once; a new one does it in onServiceConnected.
   */
  private void startAndBindService(Intent startIntent) {
    startService(startIntent);
    if (!audioServiceBound)
    {
      audioServiceStarting = true;
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  protected boolean isDetailActivity() {
    return true;
  }
  
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  private BlinkTimer blinkTimer;
  /**
   * Stops the blinking of the time text; nothing happens when there is no blink timer.
   */
  private void stopBlink() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }
  
  /**
   * Does nothing until currentTimeText has been looked up; when blinking starts, the text is made
   * visible.
   */
  private void startBlink() {
    if ((blinkTimer != null) && (currentTimeText != null))
    {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  

  private int toolbarTintColor;
  
  private int toolbarColor;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Handles cache broadcasts. Every action except LOADED is matched by URI against the episode
   * shown and ignored for any other episode.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED matters only for the two cache files this screen uses.
      if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
        if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1577758973_1e5e4e77a5_dd5d7660a8_cache.dat")))) {
          updateDownloadMenu();
        }
      }
      else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && 
          (fromUri.equals(getCurrentUri()))) {
          updateDownloadMenu();
        }
      }
      else if (("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action)) || 
        ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the download bar hides, the menu is
        // updated and the status becomes DOWNLOADED.
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            hideDownloadProgress();
            updateDownloadMenu();
            
            setStatusState(CacheItem.CacheState.DOWNLOADED);
            if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
            {
              // The current playback position is stored together with DOWNLOADED, so playing from
              // the file resumes there. When the service is not on this episode, seek is -1 and only
              // the status is written, keeping the stored position.
              int seek = isPlayingCurrent() ? audioService.getPosition() : -1;
              if (seek != -1) {
                audioCacheService.setProgressAndStatus(fromUri, seek, CacheItem.CacheState.DOWNLOADED);
              } else
                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
          } }
      } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action))
      {
        // Shows the deleted text and a toast; 4.5 seconds later it restores the live status,
        // PLAYING or PAUSED from the player or else the cache's state, and updates the menu.
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            setStatusText(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable()
              {
                public final void run() {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying()) {
                      setStatusState(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (audioCacheService != null) {
                      setStatusState(audioCacheService.getStatus(getCurrentUri()));
                    }
                  }
                  else if (audioCacheService != null) {
                    setStatusState(audioCacheService.getStatus(getCurrentUri()));
                  }
                  updateDownloadMenu();
                }
              }, 4500L);
            }
            Toast.makeText(Podcast_1577758973_1e5e4e77a5_dd5d7660a8_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action))
      {
        // Both this receiver and the downloader receiver mark a cancel; either one updates the
        // menu.
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            setStatusState(CacheItem.CacheState.CANCELLED);
            updateDownloadMenu();
          }
        }
      }
      else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            // A non-empty error message is shown in the status line; otherwise the ERROR label is
            // used.
            String errorMsg = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
            if ((errorMsg != null) && (errorMsg.length() > 0)) {
              setStatusText(context.getString(R.string.error_message, errorMsg));
            } else {
              setStatusState(CacheItem.CacheState.ERROR);
            }
            updateDownloadMenu();
          }
        }
      }
      else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // STATUS_CHANGE carries its URI in FILE rather than FROM_URI.
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            String statusValue = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATUS");
            if (statusValue != null)
            {
              // STATUS must be the exact name of a CacheState constant, because Enum.valueOf
              // throws IllegalArgumentException for any other string.
              CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
              setStatusState(status);
              updateDownloadMenu();
            }
          }
        }
      }
    }
  }
  
  /**
   * Handles byte-level progress, cancel and error broadcasts from the downloader, for the episode
   * shown only.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            long progress = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0L);
            long max = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0L);
            
            // With a known total, it shows "x of y" text and a bar that hides itself once it is
            // full; for example 300 of 1000 bytes sets max 1000 and progress 300, and the bar
            // stays visible. A total of 0 means it is unknown, and only the bytes so far are
            // shown.
            if (max > 0L)
            {
              String downloadingProgressText = FormatUtils.formatByteProgress(context, progress, max, context
                .getString(R.string.downloading_x_of_y_bytesize));
              setStatusText(downloadingProgressText);
              
              int progressPercent = FormatUtils.toIntExact(progress);
              int maxPercent = FormatUtils.toIntExact(max);
              if (downloadProgressBar == null) {
                downloadProgressBar = ((ProgressBar)findViewById(R.id.download_progress));
              }
              if (downloadProgressBar != null)
              {
                downloadProgressBar.setMax(maxPercent);
                downloadProgressBar.setProgress(progressPercent);
                downloadProgressBar.setVisibility(progressPercent >= maxPercent ? View.GONE : View.VISIBLE);
              }
            }
            else
            {
              String downloadingText = FormatUtils.formatByteSize(context, progress, context
                .getString(R.string.downloading_x_bytesize));
              setStatusText(downloadingText);
            }
            updateDownloadMenu();
          } }
      } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            setStatusState(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateDownloadMenu();
          }
        }
      }
      else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentUri()))
          {
            String errorMsg = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
            if ((errorMsg != null) && (errorMsg.length() > 0)) {
              setStatusText(context.getString(R.string.error_message, errorMsg));
            } else {
              setStatusState(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateDownloadMenu();
          }
        }
      }
    }
  }
  
  /**
   * Mirrors the audio service's playback state, position and track changes onto this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action))
      {
        String broadcastStateValue = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
        int broadcastPlayerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
        

        AudioItem broadcastItem = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.CURRENT_ITEM");
        
        // Acts only for player type 2, when the broadcast item is the playlist's current item and
        // that item is the one shown.
        if ((broadcastPlayerType == 2) && (playlist != null) && (broadcastItem != null) && (playlist.getCurrentIndex() == currentTrackIndex) && (broadcastItem.isSameAs(playlist.getCurrentItem())))
        {
          // STATE must be the name of a PlaybackState constant, because valueOf throws for any
          // other string.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(broadcastStateValue);
          updateButtons(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing)
          {
            updateSeekBar();
            startBlink();
            setStatusState(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
          }
          else if (state == AudioService.PlaybackState.Paused)
          {
            stopBlink();
            setStatusState(CacheItem.CacheState.PAUSED);
          }
          else if (state == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            startBlink();
            setStatusState(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
          }
          else if (state == AudioService.PlaybackState.Preparing)
          {
            startBlink();
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(currentTrackIndex);
              if ((audioItem != null) && (audioItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.hasFile(audioItem.uri)))) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
          // The go-to item is updated only on Playing.
          if (AudioService.PlaybackState.valueOf(broadcastStateValue) == AudioService.PlaybackState.Playing) {
            updateGotoItem();
          }
        }
        else
        {
          // Another track or player is active: the position shows this episode's saved progress,
          // the play button shows and the time blinks.
          resetProgress();
          updateSeekFromCache(getCurrentUri());
          updateButtons(false);
          startBlink();
        }
      }
      // Checked with a plain if, but the actions are distinct, so at most one branch below runs
      // for any broadcast.
      if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action))
      {
        boolean isPlayingCurrent;
        String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
        // Matched by URI rather than by playlist index.
        isPlayingCurrent = (fromUri != null) && (isCurrentUri(fromUri));
        if (isPlayingCurrent)
        {
          // The position in milliseconds goes to the bar and to the cache, so the saved progress
          // keeps up with playback.
          int mpPos = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(mpPos);
            setCurrentTime(FormatUtils.formatDurationMillis(mpPos));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(fromUri, mpPos);
          }
        }
      }
      else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // now-playing text is not shown on this screen
      }
      else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action))
      {
        int trackIndex = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", -1);
        // A broadcast for the track already shown, or from a service on another playlist, does
        // not reload it.
        if ((trackIndex != currentTrackIndex) && (isServicePlayingPlaylist())) {
          loadTrack(trackIndex);
        }
      }
      else if (("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) && 
        (audioService != null)) {
        // A player error is shown only while the service is bound.
        setStatusState(CacheItem.CacheState.ERROR);
      }
    }
  }
}
