/*
 * Shows one episode from a playlist and controls its playback and caching through two bound
 * services. The activity holds the shared playlist and the index of the shown track. In onStart it
 * binds AudioService for playback and AudioCacheService for download and cache state, and onStop
 * unbinds both. Buttons, the options menu and the context menu turn play, pause, seek, download,
 * delete and share actions into direct service calls while a service is bound, or into start
 * intents when it is not. Three local broadcast receivers feed playback state, position, download
 * progress and cache status back into the status text, seek bar, time labels and menu visibility,
 * and each receiver filters on the shown track's URI or index.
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

public class Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode extends AndromoActivity {
    /**
     * One helper shared by every instance of this activity, used only to answer isParentReachable
     * with the "material" key.
     */
    private final static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    /**
     * Gates the download entries in both menus. While false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = false;

    @Override
    protected boolean isParentReachable() {
	return sharedHelper.isReachable(this, "material");
    }


    /**
     * The playlist comes from the playlist manager. It can be swapped for the audio service's own
     * playlist object when the service already plays the same list, so later index lookups follow
     * the service's state.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks it up from the activity class name; showTrack reads it.
     */
    int analyticsId = -1;

    /**
     * The index of the shown track, or -1 when no track is shown. Only showTrack assigns it, and
     * only when the playlist has an item at that index; it survives recreation through the "Track"
     * key in the saved state.
     */
    private int trackIndex = -1;

    /**
     * While true, the share item stays in the options menu and is forced onto the toolbar as an
     * icon; while false it is removed.
     */
    private boolean shareEnabled = true;
    /**
     * The playback mode used by the play button and the context Play entry. onStart rereads it
     * from the preferences, so a change made on the preferences screen applies when the user
     * returns.
     */
    private StreamMode playMode = StreamMode.STREAM;

    /**
     * Posts the delayed status restore that follows a cache DELETED broadcast.
     */
    private final Handler handler = new Handler();

    //
    // Activity lifecycle
    //

    @Override
    public String[] getParentClassNamesArray() {
	// The parent activity class names come from a string array resource, not from code.
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Podcast_1577758455_681eed3cd9_e08b4fe7ce_activity_title);
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Setup order matters here: the controls stub is inflated first so the play, pause and buttons
	// lookups below can find views that exist only in the inflated layout.
	super.onCreate(savedInstanceState);

	// Initialize the broadcast manager
	localBroadcastManager = LocalBroadcastManager.getInstance(this);

	// Customize activity title
	setToolbarTitle(R.string.Podcast_1577758455_681eed3cd9_e08b4fe7ce_activity_title);

	// Inflate ViewStubs
	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	// The stub is null when the layout has no such id or it was already replaced by an earlier
	// inflation, and then the controls setup is skipped.
	if (stub != null) {
	    // The stub's layout is chosen at runtime, so the same activity layout can host different
	    // control sets.
	    stub.setLayoutResource(R.layout.episode_controls);

	    // Inflate the stub and access the view
	    stub.setInflatedId(ViewStub.NO_ID);
	    // With NO_ID as the inflated id, the inflated controls keep the ids from their own layout,
	    // and the play, pause and buttons lookups below rely on those ids.
	    if (stub.inflate() == null) {
		stub.setVisibility(View.GONE);
	    }
	}

	// Get a reference to the play button
	if (playButton == null) {
	    // Looked up only when not already cached, because updatePlayPauseButtons also fills this
	    // field lazily.
	    playButton = (ImageButton) findViewById(R.id.play);
	}

	// Set play click listener
	if (playButton != null) {
	    playButton.setOnClickListener(playListener);
	    // A long press opens the menu built in onCreateContextMenu, which depends on the cache and
	    // audio service state at that moment.
	    registerForContextMenu(playButton);
	}

	// Get a reference to the pause button
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}

	// Set pause click listener
	if (pauseButton != null) {
	    pauseButton.setOnClickListener(pauseListener);
	    registerForContextMenu(pauseButton);
	}

	// Get a reference to the buttons view
	if (buttonsView == null) {
	    buttonsView = findViewById(R.id.buttons);
	}

	if (buttonsView != null) {
	    // The whole buttons area also opens the context menu, so play and pause options can be
	    // reached away from the small icons.
	    registerForContextMenu(buttonsView);
	}

	if (analyticsId == -1) {
	    // Resolves the analytics index from the fully qualified class name of the playlist
	    // activity; -1 stays when the lookup fails.
	    analyticsId = ActivityLookup.indexOfActivityClassName(this,
		    "com.ixlerel.dev5495.app60969.Podcast_1577758455_681eed3cd9_e08b4fe7ce");
	}

	if (savedInstanceState != null) {
	    // Bundle.getInt returns 0 when the key is missing. A saved -1 is restored as -1, and the
	    // track is then taken from the intent later.
	    this.trackIndex = savedInstanceState.getInt("Track");

	    if (playlist != null) {
		if (trackIndex != -1) {
		    showTrack(trackIndex);
		}
	    }
	}

	if (playlist != null) {
	    if (trackIndex == -1) {
		// Get the track index from the intent
		Intent intent = getIntent();

		if (intent != null) {
		    // This local variable shadows the field. Only showTrack changes the field, and only
		    // for an index that has an item, so an extra of -1 leaves the activity unchanged.
		    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    // The playlist is fetched again right before showTrack so the index refers to the
		    // manager's current list.
		    playlist = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getCurrentPlaylist();
		    showTrack(trackIndex);
		}
	    }
	}

	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	// The banner is placed in the content ad container; onDelayedAdLoad repeats this call for ads
	// that load later.
	AdManager.showBanner(this, adLayout);

	// Important line to control the audio stream volume
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Passing -1 makes applyThemeColor resolve the text color from the toolbar theme attribute
	// instead of taking a given color.
	applyThemeColor(-1);

    }

    /**
     * The text and icon tint used before any theme or toolbar swatch color arrives;
     * applyThemeColor replaces it.
     */
    private int textColor = -536870913;

    /**
     * A color of -1 means the color is resolved from the toolbar theme; any other value is used as
     * given. The result tints the play and pause icons and colors five text labels, and a label or
     * icon that is missing from the inflated layout is skipped.
     */
    private void applyThemeColor(int color) {
	if (color == -1) {
	    int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	    // A theme resource of 0 means the attribute did not resolve, and textColor then keeps its
	    // previous value.
	    if (themeRes != 0) {
		int headerColor = ThemeUtils.resolveThemeResource(this, themeRes);
		textColor = ThemeUtils.getThemeColor(headerColor);
	    }
	} else {
	    textColor = color;
	}

	ImageView playImageView = (ImageView) findViewById(R.id.play);
	if (playImageView != null) {
	    // SRC_IN keeps the icon's alpha shape and replaces its pixels with the color, so the icon
	    // takes the text color without a background box.
	    playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
	if (pauseImageView != null) {
	    pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
	if (currentTimeTextView != null) {
	    currentTimeTextView.setTextColor(textColor);
	}

	TextView statusTextView = (TextView) findViewById(R.id.status_text);
	if (statusTextView != null) {
	    statusTextView.setTextColor(textColor);
	}

	TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
	if (totalTimeTextView != null) {
	    totalTimeTextView.setTextColor(textColor);
	}

	TextView trackTextView = (TextView) findViewById(R.id.track_text);
	if (trackTextView != null) {
	    trackTextView.setTextColor(textColor);
	}

	TextView dateTextView = (TextView) findViewById(R.id.date_text);
	if (dateTextView != null) {
	    dateTextView.setTextColor(textColor);
	}

    }

    /**
     * Holds the last toolbar header color so the controls and header backgrounds match the
     * toolbar.
     */
    private int toolbarSwatch;

    /**
     * The base activity calls this once it has extracted toolbar colors. A header color of -1
     * leaves both backgrounds untouched, yet the text colors are still applied. A text color of -1
     * sends applyThemeColor back to the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
	if (headerColor != -1) {
	    toolbarSwatch = headerColor;

	    // Each background is set only when its layout exists, so layouts without a header or
	    // controls bar still work.
	    LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
	    if (controlsLayout != null) {
		controlsLayout.setBackgroundColor(toolbarSwatch);
	    }

	    LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
	    if (headerLayout != null) {
		headerLayout.setBackgroundColor(toolbarSwatch);
	    }
	}

	applyThemeColor(textColor);
    }

    /**
     * The steps run in this order: pick up the playlist and shown track, read the stream mode,
     * bind both services, register the three receivers, then sync the seek bar. The receivers and
     * services set up here are torn down in onStop.
     */
    @Override
    public void onStart() {
	super.onStart();

	// Covers the case where onCreate had no playlist to use; each start asks the manager again
	// while the field is still null.
	if (playlist == null) {
	    playlist = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getCurrentPlaylist();
	}

	if (playlist != null) {
	    // A restored or already shown index takes priority over the intent extra, so returning to
	    // the activity does not jump back to the track it was first launched with.
	    if (trackIndex != -1) {
		showTrack(trackIndex);
	    } else {
		// Get the track index from the intent
		Intent intent = getIntent();

		if (intent != null) {
		    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    if (trackIndex != -1) {
			showTrack(trackIndex);
		    }
		}
	    }
	}

	// Reread on every start so a preference changed while the activity was stopped applies to the
	// next play.
	playMode = PodcastPreferences.getStreamMode(this);

	// Bind audio service
	if (!serviceBound && !serviceBinding) {
	    serviceBinding = true;
	    // The audio service is only bound here and not started, so BIND_AUTO_CREATE creates it
	    // just for the binding. Playback later starts it explicitly through startAndBind.
	    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null,
		    getApplicationContext(), AudioService.class);
	    // Player type 2 is the value this activity writes to the service and its intents
	    // everywhere, and the receivers check for it.
	    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
	    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}

	// Bind cache service
	if (!cacheBound && !cacheBinding) {
	    cacheBinding = true;

	    Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null,
		    getApplicationContext(), AudioCacheService.class);

	    // Start and bind to the service
	    startService(intent);
	    // The cache service is started as well as bound, so it keeps running after onStop unbinds.
	    // BIND_IMPORTANT raises its priority while the activity is bound.
	    bindService(intent, cacheServiceConnection,
		    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	} else if (cacheBound) {
	    if (audioCacheService != null) {
		audioCacheService.switchCache("audio_cache.dat");
		audioCacheService.mergeCacheFile("Podcast_1577758455_681eed3cd9_e08b4fe7ce_cache.dat");
	    }
	}

	// Register audio service receiver
	if (audioReceiver == null) {
	    // Each receiver is registered only while its field is null. onStop unregisters it and sets
	    // the field back to null, so a new start registers a fresh one.
	    IntentFilter filter = new IntentFilter(
		    "com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
	    filter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
	    filter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
	    filter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    audioReceiver = new AudioServiceReceiver();
	    localBroadcastManager.registerReceiver(audioReceiver, filter);
	}

	// Register file downloader receiver
	if (downloaderReceiver == null) {
	    IntentFilter filter = new IntentFilter(
		    "com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED");
	    filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
	    filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
	    filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    downloaderReceiver = new FileDownloaderReceiver();
	    localBroadcastManager.registerReceiver(downloaderReceiver, filter);
	}

	// Register cache service receiver
	if (cacheReceiver == null) {
	    IntentFilter filter = new IntentFilter(
		    "com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
	    filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    cacheReceiver = new AudioCacheServiceReceiver();
	    localBroadcastManager.registerReceiver(cacheReceiver, filter);
	}

	// Initializes the sync of the seek bar
	syncSeekBar();

    }

    @Override
    public void onResume() {
	super.onResume();

    }

    @Override
    public void onNewIntent(Intent intent) {
	if (intent != null) {
	    // The new intent replaces the stored one, so later getIntent calls in onStart see the
	    // latest TRACK_INDEX.
	    setIntent(intent);

	    Playlist localPlaylist = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getCurrentPlaylist();
	    if (localPlaylist != null) {
		// A null result from the manager keeps the playlist already shown, rather than clearing
		// it.
		playlist = localPlaylist;
	    }

	    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    if (trackIndex != -1) {
		// An extra of -1 or an index without an item leaves the shown track unchanged.
		showTrack(trackIndex);
	    }
	}
    }

    @Override
    public void onPause() {
	super.onPause();

    }

    /**
     * Cache state is saved first, because the cache service reference is cleared right after
     * unbinding. After that the services are unbound, the receivers unregistered and cached views
     * dropped.
     */
    @Override
    public void onStop() {
	super.onStop();

	// Receives the bound cache service, which is still set at this point and may be null if the
	// service never connected.
	AudioCacheService.triggerSave(this, audioCacheService);

	// Unbind audio service
	if (serviceBound || serviceBinding) {
	    unbindService(audioServiceConnection);
	    serviceBound = false;
	    serviceBinding = false;
	    audioService = null;
	}

	// Unbind audio cache service
	if (cacheBound || cacheBinding) {
	    unbindService(cacheServiceConnection);
	    cacheBound = false;
	    cacheBinding = false;
	    audioCacheService = null;
	}

	if (audioReceiver != null) {
	    localBroadcastManager.unregisterReceiver(audioReceiver);
	    audioReceiver = null;
	}

	if (downloaderReceiver != null) {
	    localBroadcastManager.unregisterReceiver(downloaderReceiver);
	    downloaderReceiver = null;
	}

	if (cacheReceiver != null) {
	    localBroadcastManager.unregisterReceiver(cacheReceiver);
	    cacheReceiver = null;
	}

	// These two views are looked up again on the next use; syncSeekBar and getSeekBar both refill
	// seekBar lazily.
	statusText = null;
	seekBar = null;

    }

    @Override
    public void onDestroy() {
	super.onDestroy();

	// Stops the time label blinking so the timer does not keep touching views of a destroyed
	// activity.
	stopBlink();

    }

    @Override
    public void onBackPressed() {
	// Finish immediately on BACK
	finish();
	super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	// Repeats the banner placement from onCreate once the base activity reports a delayed ad load.
	AdManager.showBanner(this, adLayout);
    }

    //
    // Instance save / restore
    //

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);

	// Restored in onCreate under the same "Track" key; -1 is saved when no track was shown.
	savedInstanceState.putInt("Track", this.trackIndex);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);

    }

    //
    // Options menu
    //

    private MenuItem gotoCurrentTrackItem;
    /**
     * These menu items are kept so updateGotoMenuItem and updateDownloadMenuItems can change their
     * visibility outside onPrepareOptionsMenu. They stay null until the menu is created, and every
     * user checks for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	// Items are found by id after inflation, so an id absent from the menu resource leaves its
	// field null.
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	downloadItem = menu.findItem(R.id.download);
	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);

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
	    // Removing the item, rather than hiding it, keeps it out of both the toolbar and the
	    // overflow menu.
	    menu.removeItem(R.id.share);
	}

	return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// The goto item is shown only when the service plays this same playlist and the playlist's
	// current index differs from the shown one. For example, shown track 2 with current index 5
	// shows it, while a current index of 2 or -1 hides it.
	if (gotoCurrentTrackItem != null) {
	    boolean visible = false;

	    if (playlist != null && audioService != null) {
		// The service playing this playlist on another track
		// enables the 'Goto current track' option
		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		int curTrackIndex = playlist.getCurrentIndex();

		visible = samePlaylist && curTrackIndex != -1 && curTrackIndex != trackIndex;
	    }

	    gotoCurrentTrackItem.setVisible(visible);
	}

	boolean downloadItemVisible = false;

	// The download, cancel and delete items all require downloads to be enabled, a bound cache
	// service and a playlist; otherwise all three are hidden.
	if (downloadEnabled && audioCacheService != null && playlist != null) {
	    String curUrl = getCurrentUri();

	    AudioItem playlistItem = playlist.getItem(trackIndex);
	    if (playlistItem != null) {
		// downloadItemVisible means the shown track is remote and not yet in the cache. Download
		// then also needs canDownload, cancel needs a queued or running download, and delete
		// depends only on whether the file is cached.
		if (playlistItem.isRemote() && !audioCacheService.hasFile(curUrl)) {
		    downloadItemVisible = true;
		}
	    }

	    if (downloadItem != null) {
		boolean visible = false;
		if (downloadItemVisible) {
		    if (canDownload(curUrl)) {
			visible = true;
		    }
		}
		downloadItem.setVisible(visible);
	    }

	    if (cancelDownloadItem != null) {
		boolean visible = false;
		if (downloadItemVisible) {
		    if (isQueuedOrDownloading(curUrl)) {
			visible = true;
		    }
		}
		cancelDownloadItem.setVisible(visible);
	    }

	    if (deleteItem != null) {
		boolean visible = false;
		if (playlistItem != null) {
		    if (audioCacheService.hasFile(getCurrentUri())) {
			visible = true;
		    }
		}
		deleteItem.setVisible(visible);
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

	// While the cache service is bound it is called directly; otherwise a DOWNLOAD intent carrying
	// the URI and autoplay false starts it.
	case R.id.download:
	    if (audioCacheService != null) {
		audioCacheService.downloadFile(getCurrentUri(), false);
	    } else {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null,
			getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
		startService(intent);
	    }
	    return true;

	case R.id.cancel_download:
	    if (audioCacheService != null) {
		// Cancelling needs a bound cache service; without one the selection does nothing.
		audioCacheService.cancelDownload(getCurrentUri());
	    }
	    return true;

	case R.id.delete:
	    if (audioCacheService != null) {
		audioCacheService.deleteCache(getCurrentUri());
	    } else {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null,
			getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
		startService(intent);
	    }
	    return true;

	case R.id.rewind:
	    // Rewind acts only while the service plays this playlist. It seeks the service to 0, then
	    // clears the stored progress of the playlist's current item.
	    if (isPlayingPlaylist()) {
		// Bounce play head back to start of track
		audioService.seekTo(0);

		if (audioCacheService != null && playlist != null) {
		    // The playlist's current item is the one the service plays, which may differ from the
		    // shown track.
		    AudioItem currentItem = playlist.getCurrentItem();
		    if (currentItem != null) {
			audioCacheService.setProgress(currentItem.uri, 0);
		    }
		}

		// The seek bar and time label reset only when the service is on the shown track, so
		// rewinding from another track's page leaves that page's bar alone.
		if (getSeekBar() != null && isPlayingCurrentTrack()) {
		    seekBar.setProgress(0);
		    setCurrentTimeText("0:00");
		}
	    }
	    return true;

	case R.id.goto_current_track:
	    if (playlist != null) {
		// The playlist's current index is the track the service is on; -1 means nothing is
		// current, and a toast reports that.
		int curTrackIndex = playlist.getCurrentIndex();
		if (curTrackIndex != -1) {
		    showTrack(curTrackIndex);
		} else {
		    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	    return true;

	case R.id.stop:
	    // The STOP intent is sent only when the service plays this playlist, so a stop chosen here
	    // cannot end playback started elsewhere.
	    if (isPlayingPlaylist()) {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null,
			getApplicationContext(), AudioService.class);
		startService(intent);
	    }
	    return true;

	case R.id.share:
	    // The share text is built from the shown item as "title (artist, album, date) uri". Each
	    // part appears only when it is non-empty, and the date only when it parses. For example,
	    // title T, artist A, album B and uri U give "T (A, B) U". With a playlist but no item at
	    // the index, the text stays empty.
	    String shareText = "";
	    String defaultTitle = getTitle().toString();

	    if (playlist != null) {
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
		    StringBuilder sb = new StringBuilder();
		    sb.append(audioItem.title);

		    String artist = audioItem.artist;
		    String album = audioItem.album;
		    String dateText = audioItem.date;

		    boolean hasArtist = artist != null && artist.length() > 0;
		    boolean hasAlbum = album != null && album.length() > 0;
		    boolean hasDate = dateText != null && dateText.length() > 0;

		    if (hasArtist || hasAlbum || hasDate) {
			StringBuilder info = new StringBuilder();

			info.append(" (");

			if (hasArtist) {
			    info.append(artist);
			    if (hasAlbum) {
				info.append(", ").append(album);
			    }
			    if (hasDate) {

				// Parse the text date
				Date date = DateParser.parse(dateText);
				if (date != null) {
				    // The date is formatted in the device locale with abbreviated month and
				    // weekday names; an unparseable date is left out.
				    String formattedDate = DateUtils.formatDateTime(this, date.getTime(),
					    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				    info.append(", ").append(formattedDate);
				}

			    }
			} else if (hasAlbum) {
			    info.append(album);
			    if (hasDate) {

				// Parse the text date
				Date date = DateParser.parse(dateText);
				if (date != null) {
				    String formattedDate = DateUtils.formatDateTime(this, date.getTime(),
					    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				    info.append(", ").append(formattedDate);
				}

			    }
			} else if (hasDate) {

			    // Parse the text date
			    Date date = DateParser.parse(dateText);
			    if (date != null) {
				String formattedDate = DateUtils.formatDateTime(this, date.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				info.append(formattedDate);
			    }

			}

			info.append(")");
			sb.append(info.toString());

		    }

		    sb.append(" ");
		    sb.append(audioItem.uri);

		    shareText = sb.toString();
		}
	    } else {
		shareText = defaultTitle;
	    }

	    Intent shareTextIntent = new Intent(Intent.ACTION_SEND);
	    shareTextIntent.setType("text/plain");
	    // The built text is inserted into the listening_to string resource, and the chooser goes
	    // to any app that accepts plain text.
	    shareTextIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	    startActivity(shareTextIntent);

	    return true;

	case R.id.preferences:
	    startActivity(new Intent(this, PodcastPreferences.class));
	    return true;

	default:
	    // Unknown items, including the toolbar home item, go to the base activity.
	    return super.onOptionsItemSelected(item);
	}

    }

    /**
     * Prevents multiple instances of the same menu item to be added even if
     * they appear in xml menus as well.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitleId) {
	// Items go into group 0 with order 0, so they appear in the order they are added.
	if (menu.findItem(itemId) == null) {
	    menu.add(0, itemId, 0, itemTitleId);
	}
    }

    /**
     * Ids for items added in code to the context menu; onContextItemSelected switches on them, and
     * other ids fall through to the base class.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);

	if (menu == null) {
	    return;
	}

	menu.setHeaderTitle(R.string.audio_context_menu_title);

	if (audioCacheService != null && playlist != null) {
	    AudioItem playlistItem = playlist.getItem(trackIndex);
	    // This branch covers remote tracks without a cached file; download, cancel and stream
	    // choices make sense only here.
	    if (playlistItem != null && playlistItem.isRemote()
		    && !audioCacheService.hasFile(getCurrentUri())) {

		if (downloadEnabled) {
		    if (canDownload(getCurrentUri())) {
			addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
				R.string.audio_context_menu_download_and_play);
			addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
		    }
		}

		if (isQueuedOrDownloading(getCurrentUri())) {
		    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
			    R.string.audio_context_menu_cancel_download);
		}

		String currentUri = getCurrentUri();
		boolean showStreamOption = false;
		if (audioCacheService != null) {
		    // Stream is offered only when the track is not already streaming, downloading,
		    // downloaded, playing or paused.
		    CacheItem.CacheState status = audioCacheService.getStatus(currentUri);
		    showStreamOption = status != CacheItem.CacheState.STREAMING
			    && status != CacheItem.CacheState.DOWNLOADING
			    && status != CacheItem.CacheState.DOWNLOADED
			    && status != CacheItem.CacheState.PLAYING
			    && status != CacheItem.CacheState.PAUSED;
		}

		if (showStreamOption) {
		    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
		}

		// isPlayingCurrentTrack returns true only while audioService is non-null, so the second
		// operand runs only with a bound service.
		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		    addMenuItem(menu, CONTEXT_MENU_PAUSE,
			    R.string.audio_context_menu_pause);
		}

		if (isPlayingCurrentTrack()
			&& (audioService.isPlaying() || audioService.isPaused())) {
		    addMenuItem(menu, CONTEXT_MENU_STOP,
			    R.string.audio_context_menu_stop);
		}

	    } else if (audioService != null) {
		// Here the track is local or already cached and the audio service is bound. Play is
		// offered unless this track is currently playing.
		if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
		    addMenuItem(menu, CONTEXT_MENU_PLAY,
			    R.string.audio_context_menu_play);
		}

		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		    addMenuItem(menu, CONTEXT_MENU_PAUSE,
			    R.string.audio_context_menu_pause);
		}

		if (isPlayingCurrentTrack()
			&& (audioService.isPlaying() || audioService.isPaused())) {
		    addMenuItem(menu, CONTEXT_MENU_STOP,
			    R.string.audio_context_menu_stop);
		}

	    } else {
		// Here audioService is null, so isPlayingCurrentTrack is false and the || stops before
		// audioService is used. Play is therefore always added.
		if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
		    addMenuItem(menu, CONTEXT_MENU_PLAY,
			    R.string.audio_context_menu_play);
		}
	    }

	    // Rewind is offered only when the seek bar has moved past the start.
	    if (seekBar != null && seekBar.getProgress() > 0) {
		addMenuItem(menu, CONTEXT_MENU_REWIND,
			R.string.audio_context_menu_rewind);
	    }

	    // Delete is offered whenever the shown track's file is cached, in any of the three cases.
	    if (audioCacheService.hasFile(getCurrentUri())) {
		addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);

	    }

	}

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
	    // Download-and-play builds a pending intent that reopens this track when the download
	    // finishes. A new request code is taken from RequestCodes for each pending intent.
	    boolean autoPlay = true;
	    if (playlist != null) {
		AudioItem playlistItem = playlist.getItem(trackIndex);
		if (playlistItem != null) {
		    Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode parentActivity = this;

		    int requestCode = RequestCodes.nextCode();
		    PendingIntent autoPlayIntent = Podcast_1577758455_681eed3cd9_e08b4fe7ce
			    .createPlayIntent(parentActivity, playlist, trackIndex, playlistItem.title,
				    requestCode);

		    // Bound cache service: direct call. Unbound: a DOWNLOAD intent carries the same URI,
		    // autoplay flag and pending intent as extras.
		    if (audioCacheService != null) {
			audioCacheService.startDownload(getCurrentUri(), false, autoPlay,
				autoPlayIntent);
		    } else {
			Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null,
				getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", autoPlay);
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", autoPlayIntent);
			startService(intent);
		    }

		    getActivityTitleForAnalytics();

		}
	    }

	    return true;

	case CONTEXT_MENU_DOWNLOAD:
	    if (audioCacheService != null) {
		audioCacheService.downloadFile(getCurrentUri(), false);
	    } else {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null,
			getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
		startService(intent);
	    }

	    return true;

	case CONTEXT_MENU_CANCEL_DOWNLOAD:
	    if (audioCacheService != null) {
		audioCacheService.cancelDownload(getCurrentUri());
	    }

	    return true;

	case CONTEXT_MENU_STREAM:
	    // Stream ignores the stored play mode and forces streaming.
	    playTrack(StreamMode.STREAM);

	    getActivityTitleForAnalytics();

	    return true;

	case CONTEXT_MENU_PLAY:
	    // Play uses the mode read from preferences in onStart.
	    playTrack(playMode);

	    getActivityTitleForAnalytics();

	    return true;

	case CONTEXT_MENU_PAUSE:
	    // Pause acts only when the service is on the shown track; pausePlayback checks the same
	    // condition again.
	    if (isPlayingCurrentTrack()) {
		pausePlayback();
	    }

	    return true;

	case CONTEXT_MENU_STOP:
	    if (isPlayingPlaylist()) {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null,
			getApplicationContext(), AudioService.class);
		startService(intent);
	    }

	    return true;

	case CONTEXT_MENU_REWIND:
	    // The same steps as the options menu rewind: service seek, stored progress cleared, bar
	    // reset only on the shown track.
	    if (isPlayingPlaylist()) {
		// Bounce play head back to start of track
		audioService.seekTo(0);

		if (audioCacheService != null && playlist != null) {
		    AudioItem currentItem = playlist.getCurrentItem();
		    if (currentItem != null) {
			audioCacheService.setProgress(currentItem.uri, 0);
		    }
		}

		if (getSeekBar() != null && isPlayingCurrentTrack()) {
		    seekBar.setProgress(0);
		    setCurrentTimeText("0:00");
		}
	    }

	    return true;

	case CONTEXT_MENU_DELETE:
	    if (audioCacheService != null) {
		audioCacheService.deleteCache(getCurrentUri());
	    } else {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null,
			getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
		startService(intent);
	    }

	    return true;

	default:
	    return super.onContextItemSelected(item);
	}
    }

    //
    // Program logic
    //

    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Plays the shown track with the preference mode. updatePlayPauseButtons also attaches it to
     * the buttons area while nothing plays.
     */
    final class PlayClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
	    playTrack(playMode);

	    getActivityTitleForAnalytics();

	}
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Pauses the shown track. updatePlayPauseButtons attaches it to the buttons area while
     * playing.
     */
    final class PauseClickListener implements View.OnClickListener {
	@Override
	public void onClick(View view) {
	    pausePlayback();
	}
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 without a seek bar. playTrack uses it as
     * the start position, so a track resumes where the bar was left.
     */
    private int getSeekPosition() {
	int seekPos = 0;
	if (getSeekBar() != null) {
	    seekPos = seekBar.getProgress();
	}
	return seekPos;
    }

    private SeekBar seekBar;

    /**
     * Looks the seek bar up only while the field is null. onStop clears the field, so a new lookup
     * follows a restart.
     */
    private SeekBar getSeekBar() {
	if (seekBar == null) {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	}
	return seekBar;
    }

    /**
     * True when the audio service is bound and holds this same playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
	return audioService != null && playlist != null
		&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's current index with the shown index; it does not check whether
     * the service uses this playlist.
     */
    private boolean isCurrentTrack() {
	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlayingPlaylist: the service's own track index must also equal the shown
     * index.
     */
    private boolean isPlayingCurrentTrack() {
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
		&& audioService.trackIndex == trackIndex;
    }

    /**
     * A download is allowed unless the file is queued, downloading, already downloaded or playing.
     * Other states, such as NONE, CANCELLED or ERROR, allow a new attempt. Without a bound cache
     * service it returns false.
     */
    private boolean canDownload(String uri) {
	if (audioCacheService == null) {
	    return false;
	}

	CacheItem.CacheState status = audioCacheService.getStatus(uri);
	return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
		&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only the DOWNLOADING state counts here, while isQueuedOrDownloading also counts QUEUED;
     * updateDownloadMenuItems uses this one for the cancel item.
     */
    private boolean isDownloading(String uri) {
	if (audioCacheService == null) {
	    return false;
	}

	return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
	if (audioCacheService == null) {
	    return false;
	}

	CacheItem.CacheState status = audioCacheService.getStatus(uri);
	return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Sends PAUSE only when the service is on the shown track of this playlist. The cache entry is
     * marked PAUSED first; the buttons and status change when the STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
	if (audioService != null) {
	    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
		    && audioService.trackIndex == trackIndex) {

		if (audioCacheService != null) {
		    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
		}

		Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class);
		startService(intent);
	    }
	}
    }

    /**
     * There are four routes. A loaded or pending item plays at once. A remote item that is already
     * cached plays from the cache. A remote item in STREAM mode streams. Otherwise a download is
     * queued. Each play route stores the seek position as progress, sets a provisional status and
     * starts and binds the service. Nothing happens for an invalid index.
     */
    private void playTrack(StreamMode mode) {

	// Only a valid track of the playlist can be played
	if (playlist != null && playlist.isValidIndex(trackIndex)) {

	    // Audio service bound ?
	    if (audioService != null) {
		// The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX extra
		// refers to this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setNotificationVisible(true);
	    }

	    // Get the audio item
	    AudioItem playlistItem = playlist.getItem(trackIndex);
	    if (playlistItem != null) {

		if (playlistItem.isLoaded() || playlistItem.isPending()) {
		    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null,
			    getApplicationContext(), AudioService.class);
		    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
		    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);

		    // Playback starts at the current seek bar position in milliseconds, and the same value
		    // becomes the stored progress.
		    int seekPos = getSeekPosition();
		    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPos);

		    if (audioCacheService != null) {
			audioCacheService.setProgress(playlistItem.uri, seekPos);
		    }

		    // The status label is set before the service reacts; the later STATE_CHANGED broadcast
		    // replaces it.
		    setStatus(CacheItem.CacheState.PLAYING);
		    startAndBind(intent);

		} else if (!playlistItem.isLocal() && playlistItem.isRemote()) {

		    // Service validated?
		    if (audioCacheService != null) {
			// A cached file needs no network, so it plays even in download mode.
			if (audioCacheService.hasFile(playlistItem.uri)) {
			    // No network needed for already downloaded items

			    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY",
				    null, getApplicationContext(), AudioService.class);
			    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
			    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);

			    int seekPos = getSeekPosition();
			    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPos);

			    audioCacheService.setProgress(playlistItem.uri, seekPos);

			    boolean contextValid = audioService != null;
			    // Despite its name, this compares the URI of the service's current item with the
			    // shown track's URI.
			    boolean playlistEquals = contextValid
				    && isCurrentTrackUri(audioService.getCurrentItem().uri);
			    // When the service is already streaming this same URI, the label keeps saying
			    // streaming instead of switching to playing.
			    if (contextValid && playlistEquals && audioService.isStreaming()) {
				setStatus(CacheItem.CacheState.STREAMING);
			    } else {
				setStatus(CacheItem.CacheState.PLAYING);
			    }

			    startAndBind(intent);

			} else if (mode == StreamMode.STREAM) {
			    // Playback can be started immediately (no
			    // downloading necessary)

			    Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY",
				    null, getApplicationContext(), AudioService.class);
			    intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
			    intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);

			    int seekPos = getSeekPosition();
			    intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPos);

			    audioCacheService.setProgress(playlistItem.uri, seekPos);

			    boolean contextValid = audioService != null;
			    boolean playlistEquals = contextValid
				    && isCurrentTrackUri(audioService.getCurrentItem().uri);
			    // The reverse case: when the service already plays this URI from the cache, the
			    // label says playing rather than streaming.
			    if (contextValid && playlistEquals && audioService.isCachedPlayback()) {
				setStatus(CacheItem.CacheState.PLAYING);
			    } else {
				setStatus(CacheItem.CacheState.STREAMING);
			    }

			    startAndBind(intent);
			} else if (canDownload(playlistItem.uri)) {
			    String src = playlistItem.uri;

			    // Validate the source
			    if (src != null && src.length() > 0) {

				// Access the device's external storage
				if (NetworkState.isStorageAvailable()) {
				    // The current position is stored before downloading, so playback after the
				    // download can resume there.
				    audioCacheService.setProgress(playlistItem.uri,
					    getSeekPosition());

				    // downloadFile is called with true here, while the menu download entries pass
				    // false. A false return means the download was not queued, and a toast reports
				    // it.
				    boolean queued = audioCacheService.downloadFile(src, true);
				    if (!queued) {
					Toast.makeText(
						this,
						R.string.error_unable_to_start_download,
						Toast.LENGTH_LONG).show();
				    }
				} else {
				    Toast.makeText(this,
					    R.string.error_external_storage_not_available,
					    Toast.LENGTH_LONG).show();
				}

			    }
			}

		    } else {
			// A remote track needs the cache service for every route, so an unbound cache service
			// ends the attempt with a toast.
			Toast.makeText(this, R.string.error_unable_to_access_cache,
				Toast.LENGTH_LONG).show();
		    }
		}

	    }
	}

    }

    private boolean isCurrentTrackUri(String uri) {
	// Null or empty URIs never match, so an empty getCurrentUri result cannot match an incoming
	// broadcast.
	return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at the
     * index. The receivers compare against this value.
     */
    private String getCurrentUri() {
	if (playlist != null) {
	    AudioItem currentItem = playlist.getItem(trackIndex);
	    if (currentItem != null) {
		return currentItem.uri;
	    }
	}
	return "";
    }

    private TextView statusText;

    /**
     * STOPPED and READY clear the label; every other state shows its own label text.
     */
    private void setStatus(CacheItem.CacheState status) {
	if (statusText == null) {
	    statusText = (TextView) findViewById(R.id.status_text);
	}

	if (statusText != null) {
	    if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
		statusText.setText("");
	    } else {
		statusText.setText(status.getLabel(this));
	    }
	}

    }

    /**
     * Returns NONE while the cache service is unbound, so showTrack then hides the download
     * progress bar.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
	if (audioCacheService != null) {
	    return audioCacheService.getStatus(uri);
	}
	return CacheItem.CacheState.NONE;
    }

    private void setStatusText(String text) {
	if (statusText == null) {
	    statusText = (TextView) findViewById(R.id.status_text);
	}

	if (statusText != null) {
	    statusText.setText(text);
	}

    }

    private ProgressBar downloadProgress;

    private void hideDownloadProgress() {
	if (downloadProgress == null) {
	    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	}
	if (downloadProgress != null) {
	    downloadProgress.setVisibility(View.GONE);
	}
    }

    /**
     * The bar stays visible while progress is below max and hides once the download completes; for
     * example 500 of 1000 shows it, and 1000 of 1000 hides it.
     */
    private void setDownloadProgress(int progress, int max) {
	if (downloadProgress == null) {
	    downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	}
	if (downloadProgress != null) {
	    downloadProgress.setMax(max);
	    downloadProgress.setProgress(progress);
	    downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
	}
    }

    /**
     * Ignores indexes with no item. Otherwise it sets the shown index, fills the title, position,
     * date and description views, restores status and stored progress from the cache, and
     * refreshes the menu items and playback state.
     */
    private void showTrack(int trackIndex) {
	if (playlist != null) {
	    AudioItem item = playlist.getItem(trackIndex);
	    if (item != null) {
		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String dateString = "";

		if (item.date != null && item.date.length() > 0) {
		    // Parse the text date
		    Date date = DateParser.parse(item.date);
		    Date now = new Date();

		    if (date != null) {
			// The date is shown relative to now at minute resolution with abbreviated units and
			// month. A date that does not parse is shown as its raw text.
			dateString = DateUtils
				.getRelativeTimeSpanString(date.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
				.toString();
		    } else {
			dateString = item.date;
		    }
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
		    titleView.setText(title);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
		    String trackString = "";

		    // The position string is 1-based; index 0 in a 12-item playlist passes 1 and 12 to the
		    // x_of_y format.
		    trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

		    if (trackTextView != null) {
			trackTextView.setText(trackString);
			trackTextView.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		    }
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
		    if (dateTextView != null) {
			dateTextView.setText(dateString);
			dateTextView.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
		    }
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
		    if (description != null) {
			descriptionView.setText(description);
		    } else {
			// Only a null description gets the placeholder; an empty one is shown as empty.
			descriptionView.setText(getString(R.string.no_description));
		    }
		}

		TextView artistLabelView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);

		TextView artistView = (TextView) findViewById(R.id.artist_text);
		String artistName = "";
		if (artistName.length() > 0) {
		    if (artistLabelView != null) {
			artistLabelView.setVisibility(View.VISIBLE);
		    }
		    if (artistLineView != null) {
			artistLineView.setVisibility(View.VISIBLE);
		    }
		    if (artistView != null) {
			artistView.setText(artistName);
			artistView.setVisibility(View.VISIBLE);
		    }
		} else {
		    if (artistLabelView != null) {
			artistLabelView.setVisibility(View.GONE);
		    }
		    if (artistLineView != null) {
			artistLineView.setVisibility(View.GONE);
		    }
		    if (artistView != null) {
			artistView.setVisibility(View.GONE);
		    }
		}

		// The cache status is shown before the playback state, so refreshPlaybackState below can
		// override it while the service plays this track.
		updateStatusFor(item.uri);

		CacheItem.CacheState cacheStatus = getCacheStatus(item.uri);
		// Progress updates arrive by broadcast only during a download, so in any other state a bar
		// left from an earlier track is hidden here.
		if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
		    hideDownloadProgress();
		}

		// Restores the stored play position; zero or negative progress leaves the bar where it is.
		updateProgressFor(item.uri);

		// The item duration is in seconds and the seek bar works in milliseconds; 125 seconds
		// gives a max of 125000.
		if (item.duration > 0) {
		    setTotalTimeText(FormatUtils.formatDuration(item.duration));

		    if (getSeekBar() != null) {
			seekBar.setMax(item.duration * 1000);
		    }
		}

		updateGotoMenuItem();
		updateDownloadMenuItems();
		refreshPlaybackState();

		getActivityTitleForAnalytics();

		StringBuilder debugBuilder = new StringBuilder();
		debugBuilder.append("Podcast").append(" (")
			.append(ActivityLookup.getActivityTitle(this, analyticsId)).append(")");

	    }
	}

    }

    /**
     * The item is shown when the service plays this playlist and the playlist's current index is
     * not the shown track. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
	if (gotoCurrentTrackItem != null) {
	    boolean visible = gotoCurrentTrackItem.isVisible();
	    boolean newVisible = false;

	    if (audioService != null && trackIndex != -1 && isPlayingPlaylist()) {
		newVisible = !isCurrentTrack();
	    }

	    if (visible != newVisible) {
		gotoCurrentTrackItem.setVisible(newVisible);
		supportInvalidateOptionsMenu();
	    }
	}
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu but toggles the cached items, and invalidates
     * the menu once at the end, only if any visibility changed.
     */
    private void updateDownloadMenuItems() {
	boolean invalidateOptionsMenu = false;

	if (audioCacheService != null && playlist != null) {
	    String curUrl = getCurrentUri();

	    boolean downloadItemVisible = false;

	    AudioItem playlistItem = playlist.getItem(trackIndex);
	    if (playlistItem != null) {
		if (playlistItem.isRemote() && !audioCacheService.hasFile(curUrl)) {
		    downloadItemVisible = true;
		}
	    }

	    if (downloadItem != null) {
		boolean visible = downloadItem.isVisible();
		boolean newVisible = false;
		if (downloadItemVisible) {
		    if (canDownload(curUrl)) {
			newVisible = true;
		    }
		}
		if (visible != newVisible) {
		    invalidateOptionsMenu = true;
		    downloadItem.setVisible(newVisible);
		}
	    }

	    if (cancelDownloadItem != null) {
		boolean visible = cancelDownloadItem.isVisible();
		boolean newVisible = false;
		if (downloadItemVisible) {
		    if (isDownloading(curUrl)) {
			newVisible = true;
		    }
		}
		if (visible != newVisible) {
		    invalidateOptionsMenu = true;
		    cancelDownloadItem.setVisible(newVisible);
		}
	    }

	    if (deleteItem != null) {
		boolean visible = deleteItem.isVisible();
		boolean newVisible = false;
		if (playlistItem != null) {
		    if (audioCacheService.hasFile(getCurrentUri())) {
			newVisible = true;
		    }
		}
		if (visible != newVisible) {
		    invalidateOptionsMenu = true;
		    deleteItem.setVisible(newVisible);
		}
	    }

	} else {
	    if (downloadItem != null && downloadItem.isVisible()) {
		downloadItem.setVisible(false);
		invalidateOptionsMenu = true;
	    }

	    if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
		cancelDownloadItem.setVisible(false);
		invalidateOptionsMenu = true;
	    }

	    if (deleteItem != null && deleteItem.isVisible()) {
		deleteItem.setVisible(false);
		invalidateOptionsMenu = true;
	    }

	}

	if (invalidateOptionsMenu) {
	    supportInvalidateOptionsMenu();
	}

    }

    /**
     * Prefers the cache service's state and falls back to the given default only for NONE. For
     * example, a DOWNLOADED file still reads DOWNLOADED while playing, and a file with no entry
     * reads PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState defStatus) {
	CacheItem.CacheState status = CacheItem.CacheState.NONE;
	if (audioCacheService != null) {
	    status = audioCacheService.getStatus(uri);
	}

	if (status != CacheItem.CacheState.NONE) {
	    return status;
	} else {
	    return defStatus;
	}
    }

    // Stores the status together with the current play position, if known
    private void saveCacheStatus(String uri, CacheItem.CacheState status) {
	if (uri != null && audioCacheService != null && playlist != null) {
	    int position;
	    if (isPlayingCurrentTrack()) {
		// The live position is taken only while the service is on the shown track; any other
		// track's position would belong to a different file.
		position = audioService.getPosition();
	    } else {
		position = -1;
	    }

	    // A position of -1 means the service is not on this track, so only the status is saved.
	    if (position != -1) {
		audioCacheService.setProgressAndStatus(uri, position, status);
	    } else {
		audioCacheService.setStatus(uri, status);
	    }
	}
    }

    /**
     * With no bound service this does nothing. When the service is on another track, the shown
     * track gets the play button and a blinking time label. Otherwise the labels and seek bar
     * follow the service's playback state.
     */
    private void refreshPlaybackState() {
	if (audioService != null) {
	    if (!isPlayingCurrentTrack()) {
		updatePlayPauseButtons(false);
		startBlink();
		return;
	    }
	    // The pause button appears only while the service reports playing.
	    updatePlayPauseButtons(audioService.isPlaying());

	    AudioService.PlaybackState state = audioService.getPlaybackState();
	    if (state == AudioService.PlaybackState.Playing) {
		syncSeekBar();
		startBlink();

		// A cached or downloaded entry keeps its cache label; PLAYING appears only when the cache
		// knows nothing of the file.
		setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));

	    } else if (state == AudioService.PlaybackState.Paused) {
		stopBlink();

		setStatus(CacheItem.CacheState.PAUSED);

	    } else if (state == AudioService.PlaybackState.Stopped) {
		resetSeekBar();
		startBlink();

		// Stopping resets the bar to 0:00, and the label falls back to the cache state or blank
		// STOPPED.
		setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));

	    } else if (state == AudioService.PlaybackState.Preparing) {
		// While preparing, buffering is shown only for a remote file that is not cached; a cached
		// file loads without a network wait.
		startBlink();

		if (playlist != null) {
		    AudioItem playlistItem = playlist.getItem(trackIndex);
		    if (playlistItem != null) {
			// Not cached yet, show buffering status
			if (playlistItem.isRemote()) {
			    if (!(audioCacheService != null
				    && audioCacheService.hasFile(playlistItem.uri))) {

				setStatusText(getString(R.string.buffering));
			    }
			}
		    }
		}

	    }
	}
    }

    /**
     * Has the same branches as refreshPlaybackState but is driven by STATE_CHANGED broadcasts, so
     * the button state comes from the broadcast state rather than from querying the service.
     */
    private void onAudioStateChanged(AudioService.PlaybackState state) {
	updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

	if (state == AudioService.PlaybackState.Playing) {
	    syncSeekBar();
	    startBlink();

	    setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));

	} else if (state == AudioService.PlaybackState.Paused) {
	    stopBlink();

	    setStatus(CacheItem.CacheState.PAUSED);

	} else if (state == AudioService.PlaybackState.Stopped) {
	    resetSeekBar();
	    startBlink();

	    setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));

	} else if (state == AudioService.PlaybackState.Preparing) {
	    startBlink();

	    if (playlist != null) {
		AudioItem playlistItem = playlist.getItem(trackIndex);
		if (playlistItem != null) {
		    // Not cached yet, show buffering status
		    if (playlistItem.isRemote()) {
			if (!(audioCacheService != null
				&& audioCacheService.hasFile(playlistItem.uri))) {

			    setStatusText(getString(R.string.buffering));
			}
		    }
		}
	    }

	}
    }

    /**
     * Clears the bar and time label to the start, for example when the service stops or moves to
     * another track.
     */
    private void resetSeekBar() {
	if (seekBar == null) {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	}

	if (seekBar != null) {
	    seekBar.setProgress(0);
	}

	setCurrentTimeText("0:00");
    }

    /**
     * Shows the cached state of the URI and does nothing while the cache service is unbound.
     */
    private void updateStatusFor(String fromUri) {
	if (audioCacheService != null) {
	    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(fromUri);
	    setStatus(cacheStatus);
	}
    }

    /**
     * Only a positive stored progress moves the bar, so a track with no saved position keeps the
     * bar's current value.
     */
    private void updateProgressFor(String fromUri) {
	if (audioCacheService != null) {
	    int progress = audioCacheService.getProgress(fromUri);
	    if (progress > 0) {
		if (getSeekBar() != null) {
		    seekBar.setProgress(progress);
		    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
		}
	    }
	}
    }

    /**
     * Always looks the seek bar up again, unlike getSeekBar, so it works after onStop cleared the
     * field. With the service prepared on this track it shows live position and duration in
     * milliseconds; otherwise it shows the stored cache progress.
     */
    private void syncSeekBar() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null && audioService != null) {
	    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	    boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

	    if (audioService.isPrepared() && sameTrack) {
		seekBar.setMax(audioService.getDuration());

		int progress = audioService.getPosition();
		if (progress > 0) {
		    seekBar.setProgress(progress);
		    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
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

		if (audioService.isPlaying()) {
		    // A playing service starts the once-per-second position updates; progressUpdater
		    // reschedules itself from here on.
		    seekBar.postDelayed(progressUpdater, 1000);
		}

	    } else {
		AudioItem audioItem = null;
		if (playlist != null) {
		    audioItem = playlist.getItem(trackIndex);
		}

		if (audioCacheService != null && audioItem != null) {
		    int progress = audioCacheService.getProgress(audioItem.uri);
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

	    // The listener is replaced on each sync and reacts only to user drags. The service seeks
	    // only when it is on the shown track, while the position is always stored in the cache, so
	    // a later play starts from the dragged point.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    if (fromUser) {
			if (audioService != null) {
			    boolean samePlaylist = playlist != null
				    && playlist.isSamePlaylist(audioService.getPlaylist());
			    boolean sameTrackIndex = audioService.trackIndex == trackIndex;

			    if (samePlaylist && sameTrackIndex) {
				audioService.seekTo(progress);
			    }
			    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));

			    if (audioCacheService != null) {
				audioCacheService.setProgress(getCurrentUri(), progress);
			    }
			}
		    }
		}
	    });

	    // The pause button is shown only when the service plays this very track, not another track
	    // of the same playlist.
	    updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
	}
    }

    /**
     * Each run updates the bar from the service position when the service is on the shown track,
     * then reposts itself after 1000 ms while playing. Pausing or stopping ends the chain until
     * syncSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
	    if (seekBar != null && audioService != null
		    && (audioService.isPlaying() || audioService.isPaused())) {
		boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean sameTrackIndex = audioService.trackIndex == trackIndex;

		if (samePlaylist && sameTrackIndex) {

		    int progress = audioService.getPosition();
		    if (progress > 0) {
			seekBar.setProgress(progress);
			setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
		    } else {
			seekBar.setProgress(0);
			setCurrentTimeText("0:00");
		    }

		}
		if (audioService.isPlaying()) {
		    seekBar.postDelayed(progressUpdater, 1000);
		}
	    }
	}
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Exactly one of play and pause is visible, and tapping the buttons area runs whichever action
     * matches that state.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
	    buttonsView.setOnClickListener(playing ? pauseListener : playListener);
	}
	if (playButton != null) {
	    playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
	}
	if (pauseButton != null) {
	    pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
    }

    private TextView totalTimeText;

    /**
     * The label is looked up once and cached; onStop does not clear this field.
     */
    private void setTotalTimeText(String value) {
	if (totalTimeText == null) {
	    totalTimeText = (TextView) findViewById(R.id.time_total);
	}

	if (totalTimeText != null) {
	    totalTimeText.setText(value);
	}
    }

    private TextView currentTimeText;

    /**
     * Also cached lazily. startBlink needs this field to be set before it can do anything.
     */
    private void setCurrentTimeText(String value) {
	if (currentTimeText == null) {
	    currentTimeText = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeText != null) {
	    currentTimeText.setText(value);
	}
    }

    //
    // Audio service
    //

    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;

    /**
     * The service is always started so it keeps playing after the activity unbinds. A new bind is
     * requested only when not already bound; when bound, the seek bar is synced at once.
     */
    private void startAndBind(Intent intent) {
	startService(intent);
	if (!serviceBound) {
	    serviceBinding = true;
	    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	} else {
	    syncSeekBar();
	}
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // Get the bound service
	    WeakReferenceBinder binder = (WeakReferenceBinder) service;
	    // The binder holds only a weak reference to the service. A cleared reference means the
	    // service object is gone, and the activity then stays unbound.
	    audioService = (AudioService) binder.ref.get();
	    if (audioService == null) {
		return;
	    }

	    // Set the flag
	    serviceBound = true;

	    // Initializes the sync of the seek bar
	    syncSeekBar();

	    // Playlist sync rules: a service with an empty or missing list gets this playlist. One
	    // holding the same list makes the activity adopt the service's object. One holding a
	    // different list is replaced only when it is not preparing, playing or paused.
	    if (playlist != null) {
		// Sync the service playlist, if different from the passed
		// playlist
		Playlist localPlaylist = audioService.getPlaylist();
		boolean syncPlaylists = true;

		if (localPlaylist != null && localPlaylist.size() != 0) {
		    syncPlaylists = false;

		    if (playlist.isSamePlaylist(localPlaylist)) {
			// The service is playing one of the current tracks, so
			// update activity and skip playlist sync
			playlist = localPlaylist;
		    } else if (localPlaylist.state != AudioService.PlaybackState.Preparing
			    && localPlaylist.state != AudioService.PlaybackState.Playing
			    && localPlaylist.state != AudioService.PlaybackState.Paused) {
			// Replace a service playlist that is not currently playing
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		    }
		}

		if (syncPlaylists) {
		    audioService.setPlaylist(playlist);
		    audioService.playerType = 2;
		}

		// The options menu is rebuilt so the goto item reflects the service's playlist and track.
		supportInvalidateOptionsMenu();

		// When the service is paused on the very item shown, the time label stops blinking.
		if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
		    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
			AudioItem trackItem = playlist.getCurrentItem();
			if (trackItem != null) {
			    AudioItem serviceTrackItem = audioService.getCurrentItem();
			    if (trackItem.isSameAs(serviceTrackItem)) {
				stopBlink();
			    }
			}
		    }
		}

	    } else {
		// Without its own playlist, the activity adopts the service's playlist only when the
		// service uses player type 2 and the list names this activity's class, either exactly or
		// by a contained fragment. It then shows the service's current track.
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null && serviceList.size() > 0) {
		    // Make sure the service is playing podcast tracks
		    if (audioService.getPlayerType() == 2) {
			// Switch to the service playlist, if it's already
			// playing tracks from this activity

			String activityClass = getClass().getName();
			boolean classEquals = activityClass.equals(serviceList.className);
			boolean classContainsPart = activityClass
				.contains(serviceList.classNameFragment);

			if (classEquals || classContainsPart) {
			    playlist = serviceList;
			    showTrack(playlist.getCurrentIndex());
			}
		    }
		}
	    }

	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    // Called when the service process ends unexpectedly; the activity then treats playback as
	    // unavailable until a new bind.
	    serviceBound = false;
	    audioService = null;
	}
    };

    //
    // Audio cache service
    //

    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName node, IBinder service) {
	    WeakReferenceBinder binder = (WeakReferenceBinder) service;
	    // The weak reference can be cleared, so audioCacheService may stay null even though
	    // cacheBound becomes true.
	    audioCacheService = (AudioCacheService) binder.ref.get();
	    cacheBound = true;

	    if (audioCacheService != null) {
		// Switches to the shared cache file, then merges this podcast's own cache file into it;
		// onStart repeats these steps when already bound.
		audioCacheService.switchCache("audio_cache.dat");
		audioCacheService.mergeCacheFile("Podcast_1577758455_681eed3cd9_e08b4fe7ce_cache.dat");

		if (playlist != null) {
		    AudioItem item = playlist.getItem(trackIndex);
		    if (item != null) {
			updateStatusFor(item.uri);

			boolean sameIndex = false;
			if (audioService != null) {
			    if (playlist.isSamePlaylist(audioService.getPlaylist())
				    && audioService.trackIndex == trackIndex) {
				sameIndex = true;
			    }
			}

			// Stored progress is restored only when the service is not on this track; otherwise
			// syncSeekBar already shows the live position.
			if (!sameIndex) {
			    updateProgressFor(item.uri);
			}
		    }

		    updateDownloadMenuItems();
		}
	    }
	}

	@Override
	public void onServiceDisconnected(ComponentName node) {
	    cacheBound = false;
	    audioCacheService = null;
	}
    };

    //
    // Audio receiver
    //

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Every handled action applies only when the broadcast's FROM_URI equals the shown track's
     * URI, so downloads of other episodes leave this screen unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			// Byte counts are longs. A total of 0 means the size is unknown, and then only the
			// received byte count is shown and the bar is not touched.
			long progress = intent.getLongExtra(
				"com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0);
			long total = intent
				.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0);

			if (total > 0) {
			    setStatusText(FormatUtils.formatByteProgress(context, progress,
				    total,
				    context.getString(R.string.downloading_x_of_y_bytesize)));

			    // Both values go through FormatUtils.toIntExact, because the progress bar takes
			    // int values.
			    setDownloadProgress(FormatUtils.toIntExact(progress),
				    FormatUtils.toIntExact(total));

			} else {
			    setStatusText(FormatUtils.formatByteSize(context, progress,
				    context.getString(R.string.downloading_x_bytesize)));
			}

			updateDownloadMenuItems();
		    }
		}
	    } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			setStatus(CacheItem.CacheState.CANCELLED);

			hideDownloadProgress();
			updateDownloadMenuItems();
		    }
		}
	    } else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			String errorMessage = intent
				.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
			// A message from the downloader is shown in the status text; without one, the generic
			// error label is used.
			if (errorMessage != null && errorMessage.length() > 0) {
			    setStatusText(
				    context.getString(R.string.error_message, errorMessage));
			} else {
			    setStatus(CacheItem.CacheState.ERROR);
			}

			hideDownloadProgress();
			updateDownloadMenuItems();
		    }
		}
	    }

	}
    }

    /**
     * Handles state, position, track and error broadcasts from the audio service. The UI follows a
     * state change only when it concerns the shown track of this player type.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    // STATE_CHANGED is applied only for player type 2, when the playlist's current index is
	    // the shown one and the broadcast item is that same item. Any other state change means the
	    // shown track is not the one playing, so its bar, stored progress and play button are
	    // restored.
	    if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
		// Get the audio state
		String audioStateString = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
		int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
		AudioItem newItem = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.CURRENT_ITEM");

		// Only update the UI for the podcast player and the shown track
		if (playerType == 2 && playlist != null
			&& newItem != null) {
		    boolean sameIndex = playlist.getCurrentIndex() == trackIndex;
		    if (sameIndex) {
			AudioItem trackItem = playlist.getCurrentItem(); // Current index
			if (newItem.isSameAs(trackItem)) {
			    AudioService.PlaybackState audioState = AudioService.PlaybackState
				    .valueOf(audioStateString);

			    onAudioStateChanged(audioState);

			    // Once playback starts, the goto item may need to appear or disappear.
			    if (audioState == AudioService.PlaybackState.Playing) {
				// Playback started
				updateGotoMenuItem();
			    }

			    return;
			}
		    }
		}

		resetSeekBar();
		updateProgressFor(getCurrentUri());
		updatePlayPauseButtons(false);
		startBlink();

	    } else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
		// The FILE extra must match the shown URI; the position in milliseconds then updates the
		// bar and is stored as progress.
		if (isCurrentTrackUri(fromUri)) {
		    int playPos = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);

		    if (getSeekBar() != null) {
			seekBar.setProgress(playPos);
			setCurrentTimeText(FormatUtils.formatDurationMillis(playPos));
		    }

		    if (audioCacheService != null) {
			audioCacheService.setProgress(fromUri, playPos);
		    }
		}
	    } else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		// The now playing text is not shown here
	    } else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
		int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", -1);

		// The activity follows the service to its new track only while the service plays this
		// playlist.
		if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
		    showTrack(newTrackIndex);
		}
	    } else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
		if (audioService != null) {
		    // Playback errors are shown only while the service is bound, so a stale broadcast
		    // after unbinding is ignored.
		    setStatus(CacheItem.CacheState.ERROR);
		}
	    }
	}
    }

    /**
     * Drives the blinking of the current time label by running the blink runnable between start
     * and stop.
     */
    private BlinkTimer blinkTimer;

    private void stopBlink() {
	if (blinkTimer != null) {
	    blinkTimer.stop();
	}
    }

    /**
     * Does nothing until the current time label has been looked up. When it runs, the label is
     * made visible before the timer starts toggling it.
     */
    private void startBlink() {
	if (blinkTimer != null && currentTimeText != null) {
	    blinkTimer.start();

	    currentTimeText.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Flipped on each blink run, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible;

    private Runnable blink = new Runnable() {
	@Override
	public void run() {
	    if (currentTimeText != null) {

		if (blinkVisible) {
		    currentTimeText.setVisibility(View.VISIBLE);
		} else {
		    // INVISIBLE keeps the label's space in the layout, so the neighbouring labels do not
		    // shift while it blinks.
		    currentTimeText.setVisibility(View.INVISIBLE);
		}

		blinkVisible = !blinkVisible;
	    }
	}
    };

    {
	// Java runs field initializers and initializer blocks in source order, and blink is declared
	// above this block, so it is already assigned here.
	blinkTimer = new BlinkTimer(blink);
    }

    /**
     * Handles cache broadcasts. All of them except LOADED are filtered by the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();

	    if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
		String cacheFile = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
		if (cacheFile != null) {
		    // Either of the two cache files this activity uses finishing its load means the cached
		    // state may have changed, so the download items are recomputed.
		    boolean contextValid = cacheFile.equals("audio_cache.dat");
		    boolean podcastCacheEquals = cacheFile
			    .equals("Podcast_1577758455_681eed3cd9_e08b4fe7ce_cache.dat");
		    if (contextValid || podcastCacheEquals) {

			// This method will also determine whether
			// download and delete menu items should be visible

			updateDownloadMenuItems();
		    }
		}

	    } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			updateDownloadMenuItems();
		    }
		}
	    } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action)
		    || "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		// A finished download and an already cached file are handled alike: the progress bar is
		// hidden, the menus updated and the state recorded as DOWNLOADED.
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			hideDownloadProgress();
			updateDownloadMenuItems();
			setStatus(CacheItem.CacheState.DOWNLOADED);

			// The position is stored too when the player is on this track.
			saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

		    }
		}

	    } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			// A temporary deleted message shows first. After 4500 ms the label returns to the
			// service's playing or paused state, or else to the cache state, and the menu items
			// are recomputed.
			setStatusText(context.getString(R.string.status_deleted));

			if (handler != null) {
			    handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				    if (audioService != null) {
					if (audioService.isPlaying()) {
					    setStatus(CacheItem.CacheState.PLAYING);
					} else if (audioService.isPaused()) {
					    setStatus(CacheItem.CacheState.PAUSED);
					} else {
					    if (audioCacheService != null) {
						setStatus(audioCacheService
							.getStatus(getCurrentUri()));
					    }
					}
				    } else {
					if (audioCacheService != null) {
					    setStatus(audioCacheService.getStatus(getCurrentUri()));
					}
				    }

				    updateDownloadMenuItems();
				}
			    }, 4500);
			}

			// The toast uses the activity as its context rather than the receiver's context.
			Toast.makeText(
				Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode.this,
				context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
				.show();
		    }
		}
	    } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			setStatus(CacheItem.CacheState.CANCELLED);

			updateDownloadMenuItems();
		    }
		}
	    } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
		    String curUri = getCurrentUri();
		    if (fromUri.equals(curUri)) {
			String errorMessage = intent
				.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
			    setStatusText(
				    context.getString(R.string.error_message, errorMessage));
			} else {
			    setStatus(CacheItem.CacheState.ERROR);
			}

			updateDownloadMenuItems();
		    }
		}

	    } else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		// STATUS_CHANGE identifies the file through the FILE extra, not FROM_URI like the other
		// cache actions.
		String fileUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
		if (fileUri != null && fileUri.length() > 0) {
		    String currentFileUri = getCurrentUri();
		    if (fileUri.equals(currentFileUri)) {
			String statusString = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATUS");
			if (statusString != null) {
			    // The STATUS extra must be the exact name of a CacheItem.CacheState constant, as
			    // valueOf throws otherwise. A null extra is skipped by the check above.
			    CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
			    setStatus(status);

			    // A status change can make a file downloadable, cancellable or deletable, so the
			    // menu items are recomputed.
			    updateDownloadMenuItems();
			}
		    }
		}

	    }
	}

    }

}
