/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * rewind, download, cancel, delete and share it. onCreate inflates the control bar and wires the
 * play and pause listeners. onStart fetches the playlist, loads a track, binds AudioService,
 * starts and binds AudioCacheService, and registers three local broadcast receivers; onStop undoes
 * each of these steps. The fields playlist, trackIndex, audioService and audioCacheService are
 * shared by every refresh path: loadTrack fills the texts, seek bar and menu items, and the
 * service connections and receivers re-run parts of that work as playback, download and cache
 * events arrive. Commands reach the services through direct calls on a bound instance or, when no
 * binding exists, through startService intents.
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

import com.ixlerel.dev5495.app60969.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. The overrides below set the toolbar, parent reachability and
 * analytics labels, and the rest of the class keeps the episode UI in step with the two services.
 */
public class Podcast_1577758796_771dd8168b_25d812e598_Episode extends AndromoActivity {
	/** Helper for checking whether the parent activity is reachable. */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/** Flag indicating whether downloading of files is enabled or not. */
	private static boolean downloadsEnabled;
	/** Index of the podcast activity, used for the analytics label. */
	int analyticsSourceId = -1;
	/** Index of the loaded track. */
	private int trackIndex = -1;

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity() { return true; }
	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled() { return true; }
	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/** {@inheritDoc} */
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	/**
	 * Returns the same title string that onCreate sets on the toolbar, so the analytics title and
	 * the visible title come from one resource.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { 
		return  getString(R.string.Podcast_1577758796_771dd8168b_25d812e598_activity_title);
	}

	/** Should the share action be shown on Action Bar besides Overflow menu? */
	private boolean showShareAction = true;
	/** Download menu item. */
	private MenuItem downloadItem;
	/** Cancel Download menu item. */
	private MenuItem cancelDownloadItem;
	/** Delete menu item. */
	private MenuItem deleteItem;
	/** Go To Current Track menu item. */
	private MenuItem goToCurrentTrackItem;
	/** Swatch color for toolbar. */
	private int toolbarSwatchColor;
	/** Handler for delayed status updates. */
	private final Handler handler = new Handler();

	/** {@inheritDoc} */
	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); } 

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned here because onStart registers the receivers with this manager and onStop
		// unregisters them, and onCreate always runs before onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1577758796_771dd8168b_25d812e598_activity_title);

		// The episode controls are inflated into the music_controls stub; if the stub is absent,
		// the play, pause and buttons lookups below find nothing and each later use is guarded by
		// a null check.
		ViewStub vStub = (ViewStub) findViewById(R.id.music_controls);
		if (vStub != null) {
			vStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id that the inflated layout gives its root view.
			vStub.setInflatedId(View.NO_ID);
			View inflatedView = vStub.inflate();
			if (inflatedView == null) {
				vStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields so updatePlayPauseButtons can swap them later without
		// another lookup. Each one is also registered for the context menu, so a long press opens
		// the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		// The click listener of buttonsLayout is not set here; updatePlayPauseButtons switches it
		// between the play and pause listeners according to the player state.
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// Get this activity source ID.
		if (analyticsSourceId == -1) {
			// Starts at -1 and is resolved once per instance; loadTrack reads it to look up the
			// title of the podcast list activity.
			analyticsSourceId = ActivityLookup.indexOfActivityClassName(this, "com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598");
		}

		// Check if we have a playlist prepared. Get activity parameters.
		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState. playlist is an instance field, so
			// the load here depends on it having been set; otherwise onStart fetches the playlist
			// and loads this saved trackIndex itself.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With no saved index the episode comes from the TRACK_INDEX extra. A value of -1 means
		// the extra is absent, and loadTrack then finds no item and changes nothing.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// We need to get the playlist freshly, too.
				playlist = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		// Create and initialize an ad request for a content ad.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same banner call when the base class triggers a delayed ad
		// load.
		AdManager.showBanner(this, contentAdLayout);

		// Set volume and selection-color for media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to read the color from the active theme; onToolbarSwatchReady
		// later calls it again with the color it receives.
		applyThemeColor(-1); 
	}

	/** Applies a theme color. */
	private void applyThemeColor(int backgroundColor) {
		// -1 is the marker for reading the toolbar_theme attribute. When that attribute resolves
		// to 0, themeColor keeps its previous value, which on the first call is the field
		// initializer.
		if (backgroundColor == -1) {
			// Get color from active theme
			final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final int themedContext = ThemeUtils.resolveThemeResource(this, toolbarTheme);
				themeColor = ThemeUtils.getThemeColor(themedContext);
			}
		} else {
			themeColor = backgroundColor;
		}

		// SRC_IN keeps the icon's own alpha as a mask and fills it with themeColor, so only the
		// visible pixels of the play and pause images change color.
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// The time, status, track and date texts take the same themeColor as the icons, so every
		// control in the bar changes color together.
		final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}

		final TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(themeColor);
		}

		final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(themeColor);
		}

		final TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(themeColor);
		}

		final TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(themeColor);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onToolbarSwatchReady(int swatch, int defaultColor) {
		// A swatch of -1 skips the background change, so the controls and header keep their layout
		// backgrounds; the text colors are reapplied with defaultColor in every case.
		if (swatch != -1) {
			// Store color
			toolbarSwatchColor = swatch;
			// Set background color
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}	
		}
		// Set color to text views
		applyThemeColor(defaultColor);
	}

	/** {@inheritDoc} */
	@Override
	public void onStart() {
		super.onStart();

		// A fresh instance gets its playlist here. After that, an existing trackIndex (restored or
		// previously loaded) takes precedence over the intent extra, so returning to the screen
		// reshows the same episode.
		if (playlist == null) { // Playlist is not set yet?
			playlist = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else { // We need to load the track from the extras
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// Read again on each start so a change made in PodcastPreferences applies when the user
		// comes back; PlayClickListener and the Play context item pass this mode to startPlayback.
		playMode = PodcastPreferences.getStreamMode(this);

		// Bind Audio Service
		if (!audioServiceBound && !audioServiceBinding) {
			// Set before bindService so another onStart before onServiceConnected does not bind a
			// second time, and so onStop unbinds a connection that is still pending.
			audioServiceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			// The value 2 passed as PLAYER_TYPE matches the playerType this screen assigns on
			// audioService and the player type it checks in STATE_CHANGED broadcasts and in
			// onServiceConnected.
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start Audio Cache Service
		if (!audioCacheBound && !audioCacheStarted) {
			// The cache service is both started and bound. Under Android service rules, the unbind
			// in onStop then only drops the binding, and the started service keeps running.
			// BIND_IMPORTANT raises the service's priority to that of this client.
			audioCacheStarted = true;
			Intent startIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", 
					null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);	

			// Now bind the service
			Intent bindIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", 
					null, getApplicationContext(), AudioCacheService.class);
			bindService(bindIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// When a binding already exists, this performs the same two steps as the cache
			// connection callback, so either path ends with the shared cache file active and this
			// podcast's cache file merged into it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1577758796_771dd8168b_25d812e598_cache.dat");
		}

		// Each receiver is created only while its field is null, and onStop unregisters it and
		// nulls the field, so repeated start and stop cycles register each receiver once.
		if (audioServiceReceiver == null) {
			// These are the five actions that AudioServiceReceiver branches on; the default
			// category is added to match intents that carry it.
			IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (fileDownloaderReceiver == null) {
			// Download events are matched by the FROM_URI extra against the current episode inside
			// FileDownloaderReceiver, so events for other files are ignored there.
			IntentFilter fileDownloaderFilter = new IntentFilter("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED"); 
			fileDownloaderFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
		}																					

		// Register for audio cache events.
		if (audioCacheServiceReceiver == null) {
			// Cache events cover a file's whole lifecycle, from queued download through deletion;
			// AudioCacheServiceReceiver reacts only to the current episode's URI or to the two
			// cache file names this screen uses.
			IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// Set up the SeekBar with the current track
		setupSeekBar();
	}

	/**{@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**{@inheritDoc} */
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
		// The playlist is replaced only when the manager returns one, so a null result keeps the
		// list already shown.
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means no TRACK_INDEX extra was sent, so the episode already on screen stays
			// loaded.
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**{@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();

		// Runs before audioCacheService is cleared below, while the reference from the binding is
		// still held.
		AudioCacheService.triggerSave(this, audioCacheService);

		// Unbinds when the connection is established or still pending, because bindService was
		// called in both cases. Clearing the flags and the reference makes the next onStart bind
		// again.
		if (audioServiceBound || audioServiceBinding) {
			// Unregister
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		// Only the binding is dropped here. audioCacheStarted is reset as well, so the next
		// onStart both starts and binds the cache service again.
		if (audioCacheBound || audioCacheStarted) {
			// Unregister
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		// Cached views are cleared so the lazy getters look them up again. progressUpdater checks
		// seekBar before doing anything, so a null seekBar also ends its one-second repost loop.
		seekBar = null;
	}

	/**{@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the blink runnable so it no longer toggles currentTimeText once the activity is
		// destroyed.
		blinkTimer.stop();
	}

	/**{@inheritDoc} */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onDelayedAdLoad() {
		// Repeats the content banner request made in onCreate once the base class signals a
		// delayed ad load.
		super.onDelayedAdLoad();

		// Create and initialize an ad request for a content ad.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);
	}

	/**{@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the track index is saved; the playlist itself is fetched again from the playlist
		// manager in onStart.
		outState.putInt("Track", trackIndex);
	}

	/**{@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	

	/**{@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// References to the four dynamic items are kept so onPrepareOptionsMenu,
		// updateGoToTrackItem and updateDownloadMenuItems can change their visibility without
		// searching the menu again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When showShareAction is true, the share item is pinned to the toolbar with its own icon;
		// otherwise the item is removed from the menu.
		if (showShareAction) {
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

	/**{@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track shows only while the service holds this same playlist, the playlist
		// has a current index, and that index differs from the episode shown. For example, the
		// player is on index 4 while the screen shows index 2.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playingPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download, Cancel and Delete all need downloadsEnabled, a bound cache service and a
		// playlist; if any of these is missing, all three items are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			boolean hasDownloadableItem = false;
			String filePath = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// A downloadable item is remote and not yet in the cache. Download also needs a
				// state that isDownloadable accepts, Cancel needs QUEUED or DOWNLOADING, and
				// Delete needs the cached file to exist.
				hasDownloadableItem = audioItem.isRemote() && !audioCacheService.hasFile(filePath);
			}
			if (downloadItem != null) {
				downloadItem.setVisible(hasDownloadableItem && isDownloadable(filePath));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(hasDownloadableItem && isDownloadPending(filePath));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasFile(filePath));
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

	/**{@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())  {
		case R.id.download:
			// Without a binding, the request goes to AudioCacheService as a DOWNLOAD intent with
			// the URI and AUTOPLAY false, so the item still works before the connection completes.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
				cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			return true;
		case R.id.cancel_download:
			// Cancel is handled only through the bound service; without a binding the selection is
			// consumed without any request being sent.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		case R.id.goto_current_track:
			// Jumps to the playlist's current index; -1 means no track is current, and a toast
			// reports it instead.
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			// Stop is sent only when the service holds this playlist, so this screen does not stop
			// playback that another podcast started.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				// Seeks the service to 0 and stores progress 0 for the playlist's current item, so
				// a later setupSeekBar or updateSeekFromCache does not bring back the old
				// position. The seek bar and time text reset only if this screen shows the playing
				// track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						int position = 0;
						audioCacheService.setProgress(audioItem.uri, position);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.share:
			// With a playlist, chosenTrack becomes the episode description; it stays the empty
			// string when trackIndex has no item. Without a playlist, the activity title is shared
			// instead.
			String chosenTrack = "";
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					String description = title;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					// Missing parts are dropped from the parenthesised group, and a date is
					// appended only when DateParser can parse it. For example, title Ep 1, author
					// Ann, album Show and an unparsable date give "Ep 1 (Ann, Show)" followed by a
					// space and the URI.
					if (hasAuthor || hasAlbum || hasDate) {
						description = title + " (";
						if (hasAuthor) {
							description += author;
							if (hasAlbum) {
								description += ", " + album;
							}
							if (hasDate) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									description += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							description += album;
							if (hasDate) {
								Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									description += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateObj = DateParser.parse(date);
							if (dateObj != null) {
								description += DateUtils.formatDateTime(this, dateObj.getTime(), 
										DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						description += ")";
					}
					description += " ";
					description += audioItem.uri;
					chosenTrack = description;
				}
				activityTitle = chosenTrack;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND); 
			shareIntent.setType("text/plain");
			// listening_to is a format string that receives the chosen text, or the title, as its
			// single argument.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
			startActivity(shareIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Adds an item to the context menu unless it is already there. */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		// Checking findItem first means an id that is already present, for example from the base
		// class, is not added a second time.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**{@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, the menu gets only its header and no items.
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			// Remote file not yet cached: download items appear when downloads are enabled and the
			// state allows them, Cancel appears for a queued or running download, Stream appears
			// when no active state blocks it, and Pause or Stop appear when the service holds this
			// track.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUri())) {
				if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloadPending(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				String filePath = getCurrentFileUri();
				CacheState status = CacheState.NONE;
				if (audioCacheService != null) {
					status = audioCacheService.getStatus(filePath);
				}
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused. For example, NONE or QUEUED allow it, and
				// DOWNLOADING hides it.
				canStream = status != CacheState.STREAMING 
						&& status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
						&& status != CacheState.PLAYING && status != CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);

				}
			} else { // Not needing to download
				// Local or already cached file: Play appears unless this track is playing now,
				// Pause appears while it plays, and Stop appears while it plays or is paused.
				if (audioService != null) {
					boolean playingCurrent = isPlayingCurrentTrack() && audioService.isPlaying();
					if (!playingCurrent) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}	
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);

					}
				} else {
					// isPlayingCurrentTrack returns false when audioService is null, so the &&
					// stops before audioService is used and Play is added.
					boolean playingCurrent = isPlayingCurrentTrack() && audioService.isPlaying();
					if (!playingCurrent) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}	
				}
			}
			// Rewind is listed only after the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is checked for both branches above, so any cached file of the shown episode
			// offers it.
			if (audioCacheService.hasFile(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			} 
		}
	}

	/**{@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids 11 to 19 match those added in onCreateContextMenu. Handled ids return true after
		// the switch, and any other id is passed to the base class, whose result is returned.
		switch (item.getItemId())  {
		case 15: // Play
			// Play uses the preferred playMode, while Stream (id 14) forces StreamMode.STREAM so
			// an uncached remote file plays without being downloaded first.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			break;
		case 12: // Download
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFileUri(), false);
			} else {
				Intent cacheIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
				cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			break;
		case 11: // Download and play
			// User wants to download the file and play it, when the download has completed.
			if (playlist != null) {
				AudioItem audioItem =  playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Each download-and-play request takes a new id from RequestCodes.nextCode() for
					// its PendingIntent.
					int notificationId = RequestCodes.nextCode();
					PendingIntent playIntent = Podcast_1577758796_771dd8168b_25d812e598.buildDownloadPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);

					// The bound path hands the URI, autoplay true and the PendingIntent to
					// startDownload. The unbound path sends the same data in a DOWNLOAD intent
					// with AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
					} else {
						Intent cacheIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
						cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", playIntent);
						startService(cacheIntent);
					}

					getActivityTitleForAnalytics();
				}
			}
			break;
		case 13: // Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			break;
		case 19: // Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			break;
		case 16: // Pause
			// pausePlayback repeats the same track check itself before sending the pause.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case 14: // Stream
			startPlayback(StreamMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		case 17: // Stop
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			break;
		case 18: // Rewind
			// Same steps as the toolbar rewind action: service seek, cache progress 0 for the
			// playlist's current item, and a seek bar reset only when this screen shows that
			// track.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Returns the current {@code SeekBar}. */
	private SeekBar getSeekBar() {
		// Looks up the seek bar and caches it; onStop nulls the field, so the first call after a
		// restart finds it again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/** Determines if the player is playing the current playlist. */
	private boolean isPlayingPlaylist() {
		// True when the service holds the same playlist as this screen, whichever track of it is
		// playing.
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Determines if the current track is loaded. */
	private boolean isCurrentTrack() {
		// Compares trackIndex with the playlist's own current index and does not need a service
		// binding, unlike the two checks around it.
		return (playlist != null) && playlist.getCurrentIndex() == trackIndex;
	}

	/** Determines if the player is playing the current track. */
	private boolean isPlayingCurrentTrack() {
		// Stricter than isPlayingPlaylist, because the service's trackIndex must also equal the
		// episode shown.
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.trackIndex == trackIndex;
	}

	/** Determines if the specified path can be downloaded. */
	private boolean isDownloadable(String filePath) {
		// Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts as downloadable,
		// for example NONE or CANCELLED. Without a bound cache service, nothing is downloadable.
		boolean downloadable = false;
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(filePath);
		downloadable = status != CacheState.QUEUED && status != CacheState.DOWNLOADING 
				&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
		return downloadable;
	}

	/** Determines if the specified path is downloading. */
	private boolean isDownloading(String filePath) {
		boolean downloading = false;
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(filePath);
		// Only the DOWNLOADING state counts here; updateDownloadMenuItems uses this check for the
		// Cancel item.
		downloading = status == CacheState.DOWNLOADING;
		return downloading;
	}

	/** Determines if the specified path is has a pending download state. */
	private boolean isDownloadPending(String filePath) {
		boolean pending = false;
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(filePath);
		// QUEUED also counts as pending, so a download that is waiting to start can be cancelled
		// from onPrepareOptionsMenu and the context menu.
		pending = status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
		return pending;
	}

	/** Pauses the stream playback. */
	private void pausePlayback() {
		// Uses the same test as isPlayingCurrentTrack. Only when it passes is the cache entry
		// marked PAUSED and a PAUSE intent sent, so pressing pause on another episode's screen
		// changes nothing.
		boolean playingCurrent = audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.trackIndex == trackIndex;
		if (playingCurrent) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/** Returns the playing progress from the seekbar. */
	private int getSeekProgress() {
		// Returns 0 when no seek bar is found, so the PLAY intent then asks for position 0.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/** Starts the stream playback. */
	private void startPlayback(StreamMode playbackType) {
		// An item that is loaded or pending plays at once. A remote, non-live item plays from the
		// cache when the file is there, streams when STREAM was requested, and otherwise starts a
		// download with autoplay. Any other item, or an invalid index, leads to no action.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist goes to the service before the PLAY intent, so the TRACK_INDEX extra
			// refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setNotificationVisible(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLoaded() || audioItem.isPending()) {
					// Build the intent to play the audio file.
					Intent playIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
					// The seek position is on the millisecond scale of the seek bar. It goes both
					// into SEEK_TO and into the cache, so playback and the stored progress agree.
					int seekProgress = getSeekProgress();
					playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekProgress);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekProgress);
					}
					// The label is set before the intent is sent, so it changes at once; a
					// STATE_CHANGED broadcast from the service updates it again later.
					showCacheStatus(CacheState.PLAYING);
					startAudioIntent(playIntent);
				} else if (!audioItem.source.isLive() && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.hasFile(audioItem.uri)) { // Not needing to download
							// Build the intent to play the audio file.
							Intent playIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
							int seekProgress = getSeekProgress();
							playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekProgress);
							// A cached file is labelled STREAMING only when the service is already
							// streaming this same file; in all other cases it shows PLAYING.
							audioCacheService.setProgress(audioItem.uri, seekProgress);
							// Update the status text
							if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) 
									&& audioService.isStreaming()) {
								showCacheStatus(CacheState.STREAMING);
							} else {
								showCacheStatus(CacheState.PLAYING);
							}
							startAudioIntent(playIntent);
						} else {
							// STREAM plays the remote file without caching it first. The label
							// stays PLAYING only if the service reports cached playback of this
							// same item.
							if (playbackType == StreamMode.STREAM) {
								//the stream wasn't in the cache yet, but the user wants to stream
								//the file instead of downloading.
								Intent playIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
								int seekProgress = getSeekProgress();
								playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekProgress);
								audioCacheService.setProgress(audioItem.uri, seekProgress);
								if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) 
										&& audioService.isCachedPlayback()) {
									showCacheStatus(CacheState.PLAYING);
								} else {
									showCacheStatus(CacheState.STREAMING);
								}
								startAudioIntent(playIntent);
							} else {
								// Download mode stores the seek position first, then downloads
								// with autoplay true. It needs storage that NetworkState reports
								// as available, and a toast appears when storage is missing or
								// downloadFile returns false.
								if (isDownloadable(audioItem.uri)) {
									String filePath = audioItem.uri;
									if (filePath != null && filePath.length() > 0) {
										boolean externalStorageWriteable = NetworkState.isStorageAvailable();
										if (externalStorageWriteable) {
											audioCacheService.setProgress(audioItem.uri, getSeekProgress());
											boolean downloadStarted = audioCacheService.downloadFile(filePath, true);
											if (!downloadStarted) {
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
						// Reached for a remote, non-live item that is not loaded while the cache
						// service is not bound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/** Returns the current file URI for the playing audio item. */
	private String getCurrentFileUri() {
		// Returns the URI of the shown item, or the empty string when nothing is loaded. Receivers
		// reject empty URIs before comparing, so an unloaded screen matches no event.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}		
		}
		return "";
	}

	/**
	 * Determines if the specified file URI corresponds with the current audio item 
	 * loaded in the Episode Player.
	 */
	private boolean isCurrentItem(String compareTo) {
		// Null or empty input gives false, so a broadcast without a file extra never matches the
		// shown episode.
		boolean isEqual = false;
		if (compareTo != null && compareTo.length() > 0) {
			isEqual = compareTo.equals(getCurrentFileUri());
		}
		return isEqual;
	}

	/** Shows the cache status. */
	private void showCacheStatus(CacheState status) {
		// STOPPED and READY clear the status text; every other state shows the label that
		// CacheState.getLabel returns for this context.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
				return;
			}
			String statusString = status.getLabel(this);
			statusText.setText(statusString);
		}
	}

	/** Returns the current cache status for the given file path. */
	private CacheState getCacheStatus(String filePath) {
		// Returns NONE while the cache service is not bound, which loadTrack treats as not
		// downloading.
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filePath);
		}
		return CacheState.NONE;
	}

	/** Sets the status text view. */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Hides the progress bar.
	 */
	private void hideDownloadProgress() {
		// Looks up the progress bar only once and caches it; the download progress receiver shares
		// this same field.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/** Loads the item in the player. */
	private void loadTrack(int newTrackIndex) {
		// An index with no item leaves trackIndex and the screen unchanged. Otherwise trackIndex
		// is updated first, because every helper below reads it through getCurrentFileUri or the
		// playing checks.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			if (audioItem != null) {
				trackIndex = newTrackIndex;
				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					// A parsed date is shown as a relative span with minute resolution and
					// abbreviated units. An unparsable date string is shown as it is, and an empty
					// one hides the date view.
					Date dateObj = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (dateObj != null) {
						long then = dateObj.getTime();
						long nowL = now.getTime();
						date = DateUtils.getRelativeTimeSpanString(then, nowL, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}

				// Show new title
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				// Show the track position. Example: Track 3 of 21
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based, so index 0 of a five-item playlist appears as
					// 1 of 5.
					String positionStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(positionStr);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show new description
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description string; an empty description is
					// shown as it is.
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				String name = "";
				if (name.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(name);
						textView.setVisibility(View.VISIBLE);
					}
				} else { // No artist name defined
					// Hide heading and the line
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show the cached status
				updateCacheStatus(audioItem.uri);

				// Hide the download progress unless the file is downloading
				CacheState status = getCacheStatus(audioItem.uri);
				// The progress bar stays visible only while this file is DOWNLOADING, so moving to
				// another episode hides a bar that was showing another file's download.
				if (status != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set seek bar depending on the cache
				updateSeekFromCache(audioItem.uri);

				// duration is multiplied by 1000 to reach the millisecond scale used for seek
				// positions; for example, 90 gives a maximum of 90000. Items with no positive
				// duration keep the previous maximum and total text.
				if (audioItem.duration > 0) {
					setTotalTimeText(FormatUtils.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Menu visibility and the playback display are refreshed after trackIndex changes,
				// so both reflect the new episode.
				updateGoToTrackItem();
				updateDownloadMenuItems();

				// React to possible change of player status.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityLookup.getActivityTitle(this, analyticsSourceId)).append(")");
			}
		}
	}

	/**
	 * Changes visibility and invalidates the menu only when the computed value differs from the
	 * current one. It is visible when bound, a track is loaded, the service holds this playlist,
	 * and the playlist's current index is a different track.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean wasVisible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible = false;
			shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (wasVisible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}		
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, except that Cancel uses
	 * isDownloading. Any changes are collected in invalidateMenu, so supportInvalidateOptionsMenu
	 * runs once at the end, and only if an item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateMenu = false;
		if (audioCacheService != null && playlist != null) {
			boolean hasDownloadableItem = false;
			String filePath = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				hasDownloadableItem = audioItem.isRemote() && !audioCacheService.hasFile(filePath);
			}
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldBeVisible = hasDownloadableItem && isDownloadable(filePath);
				if (wasVisible != shouldBeVisible) {
					invalidateMenu = true;
					downloadItem.setVisible(shouldBeVisible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = hasDownloadableItem && isDownloading(filePath);
				if (wasVisible != shouldBeVisible) {
					invalidateMenu = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasFile(filePath);
				if (wasVisible != shouldBeVisible) {
					invalidateMenu = true;
					deleteItem.setVisible(shouldBeVisible);
				}
			}
		} else { // Hide items
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidateMenu = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				invalidateMenu = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				invalidateMenu = true;
				deleteItem.setVisible(false);
			}
		}
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/** Resolves a cache state, falling back to the current state if needed. */
	private CacheState resolveCacheStatus(String filePath, CacheState currentState) {
		// The cache status wins unless it is NONE or no cache is bound; in those cases
		// currentState is used. For example, DOWNLOADED with currentState PLAYING shows
		// DOWNLOADED, and NONE shows PLAYING.
		CacheState status = currentState;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filePath);
		}
		if (status == CacheState.NONE) {
			status = currentState;
		}
		return status;
	}

	/** Reflects a reported playback state in the item UI. */
	private void syncPlaybackState() {
		// Reads the state from the bound service and applies it as the STATE_CHANGED branch of
		// AudioServiceReceiver does. When the service is on another track, the buttons show Play
		// and blinking stops; with no service, nothing changes.
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				stopStatusBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playerState = audioService.getPlaybackState();
			if (playerState == AudioService.PlaybackState.Playing) {
				// The Playing state re-runs setupSeekBar, which posts progressUpdater so the bar
				// advances every second.
				setupSeekBar();
				stopStatusBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
			} else if (playerState == AudioService.PlaybackState.Paused) {
				// The Paused state makes the current time text blink through blinkTimer, and the
				// status shows PAUSED.
				startStatusBlink();
				showCacheStatus(CacheState.PAUSED);
			} else if (playerState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopStatusBlink();
				showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
			} else if (playerState == AudioService.PlaybackState.Preparing) {
				stopStatusBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {
						boolean isCached = audioCacheService != null && audioCacheService.hasFile(audioItem.uri);
						// Buffering text is shown only for remote items whose file is not yet in
						// the cache.
						if (!isCached) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing until the cache service is bound; the cache connection callback calls it again
	 * once the binding exists.
	 */
	private void updateCacheStatus(String filePath) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(filePath);
			showCacheStatus(status);
		}	
	}

	/**
	 * A stored position of 0 or less leaves the bar unchanged. A positive value, for example
	 * 65000, moves the bar and sets the time text to that millisecond position.
	 */
	private void updateSeekFromCache(String filePath) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(filePath);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatDurationMillis(position));
			}
		}
	}

	/** Resets the seek bar */
	private void resetSeekBar() {
		// Unlike getSeekBar's callers, this writes the time text even when no seek bar is found.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Set up the SeekBar with the current track and sets up the handler for
	 * updating the position.
	 */
	private void setupSeekBar() {
		// Looks up the seek bar on each call and does nothing more until the audio service is
		// bound. A prepared service holding this track supplies max, position and total time;
		// otherwise the position comes from the cache.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Check if we are already loaded
			boolean playingCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && playingCurrent) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int track_total = audioService.getDuration();
				if (track_total > 0) {
					setTotalTimeText(FormatUtils.formatDurationMillis(track_total));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// The update loop starts only while playing; progressUpdater reposts itself
					// each second and stops once the service is no longer playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// Update the sound position from the cached track, if available
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on each call and acts only on user drags. A drag seeks the
			// service when it holds this track and stores the position in the cache in every case,
			// so a later Play resumes there through getSeekProgress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingTheCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
						if (playingTheCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// The pause button shows only when the service is playing this playlist's shown track;
			// unlike the branch above, this does not require isPrepared.
			updatePlayPauseButtons(audioService.isPlaying() && playingCurrent);
		}
	}

	/**
	 * Exactly one of play or pause is visible, and the whole buttons area routes taps to the
	 * matching listener. For example, showPause true hides play and sends taps to pausePlayback.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(showPause ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks up the total time view only once and caches it; setupSeekBar and loadTrack both write
	 * it through here.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * currentTimeText is also the view the blink runnable toggles, so this lookup is what lets
	 * blinking work at all.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * The same intent is started and, when the service is not bound yet, used for bindService, so
	 * the connection callback sets up the seek bar. When the service is already bound, the seek
	 * bar is refreshed directly.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}		
	}

	/**
	 * Starts the blink timer, whose runnable toggles the current time text between visible and
	 * invisible.
	 */
	private void startStatusBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopStatusBlink() {
		// Makes the time text visible again, so a stop during the hidden half of a blink does not
		// leave it hidden. Nothing happens while currentTimeText has not been looked up.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/** Used for play/pause blinking. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each run shows or hides the time text according to blinkVisible and then flips the flag,
		// so consecutive runs alternate.
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/** Time counter text view in blink mode. */
	private TextView currentTimeText;
	/** Total time text view. */
	private TextView totalTimeText;
	/** Status text view. */
	private TextView statusText;
	/** Download progress bar. */
	private ProgressBar downloadProgress;
	/**
	 * Editable Media Player seek bar.
	 */
	private SeekBar seekBar;
	/** View group containging buttons. */
	private View buttonsLayout;
	/** Button for showing the Play action in the control bar. */
	private ImageButton playButton;
	/** Button for showing the Pause action in the control bar. */
	private ImageButton pauseButton;
	/** The playback mode used. */
	private StreamMode playMode = StreamMode.STREAM;
	/** Color applied to the player controls and texts. */
	private int themeColor = -536870913;
	/** Flag indicating whether we are bound to the audio cache service. */
	private boolean audioCacheBound;
	/** Flag indicating whether we have started the audio cache service. */
	private boolean audioCacheStarted;
	/** Flag indicating whether the play status is visible in blinking mode. */
	private boolean blinkVisible;
	/** Bound audio player service. */
	private AudioService audioService;
	/**
	 * audioServiceBound becomes true in onServiceConnected, and audioServiceBinding marks a
	 * bindService call already made. onStop clears both after unbinding.
	 */
	private boolean audioServiceBound, audioServiceBinding;

	/**
	 * The list this screen shows. It can differ from the one the service holds, which
	 * isSamePlaylist checks wherever the two are compared.
	 */
	private Playlist playlist;
	/** Receives broadcasts for Audio Service events. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Bound audio cache service. */
	private AudioCacheService audioCacheService;
	/** Receives broadcasts for Audio Cache Service events. */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/** Local Broadcast Manager instance. */
	private LocalBroadcastManager localBroadcastManager;
	/** Listener for pressing the Play button. */
	private PlayClickListener playListener = new PlayClickListener();
	/** Listener for pressing the Pause button. */
	private PauseClickListener pauseListener = new PauseClickListener();
	/** Object for receiving File Downloader events. */
	private FileDownloaderReceiver fileDownloaderReceiver;	
	/** Updates the seek bar progress.  */
	private Runnable progressUpdater = new Runnable() {
		// Updates the bar and time text only when the service holds this track, and reschedules
		// only while it is playing. A pause, a stop, or a seekBar cleared in onStop ends the loop.
		@Override
		public void run() {
			// Update position
			if (seekBar != null && audioService != null 
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean playingCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
						&& audioService.trackIndex == trackIndex;
				if (playingCurrent) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} 
				if (audioService.isPlaying()) {
					// Continue updating position
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/** Service connection for Audio service. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Extract the service from the binder
			audioService = (AudioService) ((WeakReferenceBinder) service).ref.get();
			// A null reference returns before audioServiceBound is set; audioServiceBinding stays
			// set, so onStop still unbinds it.
			if (audioService == null) return;

			// From here on the service reference is valid; the seek bar is refreshed first, then
			// the code decides which playlist the service should hold.
			audioServiceBound = true;

			// Set up the seek bar with the last playing track
			setupSeekBar();

			if (playlist != null) {
				// Check if we have a playlist playing
				Playlist currentPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist takes ours. A matching playlist replaces our
				// copy, so its metadata is current. A different playlist is replaced only when it
				// is not preparing, playing or paused.
				if (currentPlaylist == null || currentPlaylist.size() == 0) { // No playlist is playing. Start it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;	
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) { // Same playlist
						// Always set the latest playlist meta-data
						playlist = currentPlaylist;
					} else if (currentPlaylist.state != AudioService.PlaybackState.Preparing
							&& currentPlaylist.state != AudioService.PlaybackState.Playing
							&& currentPlaylist.state != AudioService.PlaybackState.Paused) { // The other playlist is not active, start ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Invalidate menu to update menu items visibility
				supportInvalidateOptionsMenu();

				// Show the state of the current loaded track
				if (audioService != null 
						&& playlist.getCurrentIndex() == trackIndex 
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					// When the paused item is this screen's track and the same item the service
					// holds, the time text starts blinking.
					AudioItem currentAudioItem = playlist.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem())) {
						startStatusBlink();
					}
				}
			} else { // if (playlist == null)
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no own playlist, the service's playlist is adopted only for player type 2
				// and when its className equals this class name or contains classNameFragment; its
				// current index is then loaded.
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// Don't load a playlist for another activity.
					String activityName = getClass().getName();
					boolean activityMatch = activityName.equals(currentPlaylist.className) || activityName.contains(currentPlaylist.classNameFragment);
					if (activityMatch) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioServiceBinding is left unchanged, so onStop still unbinds after an unexpected
			// disconnect.
			audioServiceBound = false;
			audioService = null;
		}
	};
	/** Audio cache service connection. */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Extract the service from the binder
			audioCacheService = (AudioCacheService) ((WeakReferenceBinder) service).ref.get();

			// Set even when the reference is null, which is why onStart also checks
			// audioCacheService before calling it.
			audioCacheBound = true;

			if (audioCacheService == null) {
				return;
			}

			// Selects the shared cache file and merges this podcast's file into it before any
			// status or progress is read below.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1577758796_771dd8168b_25d812e598_cache.dat");

			if (playlist != null) { 
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Update seek bar from cache if needed
					updateCacheStatus(audioItem.uri);
					// The cached position is applied only when the service is not on this track;
					// otherwise the live position from setupSeekBar takes precedence.
					if (audioService != null) {
						boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& audioService.trackIndex == trackIndex;
						if (!nowPlaying) {
							updateSeekFromCache(audioItem.uri);
						}
					} else { // audioService == null
						updateSeekFromCache(audioItem.uri);
					}
				}
				// Update menu items visibility.
				updateDownloadMenuItems();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives updates from the Audio Service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
				String newStateExtra = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
				// The change applies only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item is that same item. Any other change
				// resets this screen to idle with its cached position.
				AudioItem audioItem = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.CURRENT_ITEM");

				// Check for the right player type and the loaded track
				if (playerType == 2 && playlist != null && audioItem != null
						&& playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// State has changed
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateExtra);
					// Only the Playing state shows the pause button; Paused, Stopped and Preparing
					// all show play.
					boolean showStatePlaying = newState == AudioService.PlaybackState.Playing;
					// Show the playing/stopped state
					updatePlayPauseButtons(showStatePlaying);
					if (newState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopStatusBlink();
						// Show cache status
						CacheState cacheState = resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING);
						showCacheStatus(cacheState);
					} else if (newState == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
					} else if (newState == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote()) {
								boolean isCached = audioCacheService != null && audioCacheService.hasFile(audioItem.uri);
								if (!isCached) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// Go to current track is recomputed only when the new state is Playing.
					if (AudioService.PlaybackState.valueOf(newStateExtra) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else { // Reset seek bar for other activities
					// The reset comes first and the cached position is restored after it, so
					// another player's state change leaves this episode showing its saved
					// progress.
					resetSeekBar();
					updateSeekFromCache(getCurrentFileUri());
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are matched by file URI rather than track index, and are also stored
				// in the cache so they are kept after leaving the screen.
				String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
				if (isCurrentItem(fileName)) {
					int position = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown here.
			} else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while the service holds this playlist
				// and the index differs from the one shown.
				int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)
					&& audioService != null) {
				// Shown only while the service is bound; the broadcast is not matched against the
				// current file.
				showCacheStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Listens for play click.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Uses the stream mode read from preferences in onStart.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Listens for pause click.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Reacts to downloader progress, cancel and error events whose FROM_URI matches the shown
	 * episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String currentFileUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (currentFileUri != null && currentFileUri.length() > 0
						&& currentFileUri.equals(getCurrentFileUri())) {
					long currentBytesRead = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0);
					// With a known total, the text and bar show bytes read against the total, and
					// the bar hides once progress reaches the total; for example, 500 of 1000
					// shows it half full. With a total of 0 or less, only the byte count is shown.
					if (totalBytes > 0) {
						String progressStr = FormatUtils.formatByteProgress(context, currentBytesRead, 
								totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressStr);
						int progress = FormatUtils.toIntExact(currentBytesRead);
						int total = FormatUtils.toIntExact(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressStr = FormatUtils.formatByteSize(context, currentBytesRead,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressStr);
					}
					updateDownloadMenuItems();

				}
			} else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFileUri())) {
						// A cancelled download shows the CANCELLED label, hides the progress bar
						// and refreshes the menu items.
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is shown through the error_message format;
						// otherwise the generic ERROR label is shown.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
				// Menus are refreshed only when one of the two cache files this screen uses has
				// loaded, the same files the connection callback switches to and merges.
				if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast_1577758796_771dd8168b_25d812e598_cache.dat"))) {
					// Update menu items visibility
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFileUri())) {
					// A download that has just started changes which of Download and Cancel should
					// be visible.
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFileUri())) {
					// A finished or already cached file is written back as DOWNLOADED. The
					// position is kept when the service is playing or paused on this track; for
					// example, 42000 is stored together with the state. The -1 marker means no
					// position is saved.
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						int progress = -1;
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							audioCacheService.setProgressAndStatus(filePath, progress, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(filePath, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFileUri())) {
					// The deleted text stays for 4500 milliseconds. The handler then restores a
					// label from the service's playing or paused state, or from the cache, and
					// refreshes the menus.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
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
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1577758796_771dd8168b_25d812e598_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFileUri())) {
					// A cancel reported by the cache service shows CANCELLED and refreshes the
					// menus, but unlike the downloader's cancel it leaves the progress bar as it
					// is.
					showCacheStatus(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFileUri())) {
					// Only react when the current file path has an error
					String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentFileUri())) {
					// Only react when the current file path has changed state
					String statusStr = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATUS");
					if (statusStr != null) {
						// STATUS carries the name of a CacheState constant, which valueOf turns
						// back into the enum before it is shown.
						CacheState status = CacheState.valueOf(statusStr);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
