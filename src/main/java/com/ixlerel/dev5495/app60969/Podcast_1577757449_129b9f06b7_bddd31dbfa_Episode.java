/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, and
 * menus for streaming, downloading and deleting a cached copy. It never plays audio itself. It
 * sends action intents to AudioService and calls AudioCacheService directly, binding both services
 * in onStart and unbinding them in onStop. Three local broadcast receivers feed playback state,
 * position, download progress and cache status back into the views while the activity is started.
 * The shared state is trackIndex, the playlist index shown on screen. showTrack is the only method
 * that sets it from an index, and almost every check compares it with the service's track or the
 * playlist's current index.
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

public class Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode extends AndromoActivity {
	/**
	 * Holds -1 until onCreate looks it up once, as the index of this activity's parent class name
	 * in ActivityLookup.
	 */
	int analyticsId = -1;
	/**
	 * Playlist index of the episode on screen, or -1 when none is shown. It is written to the
	 * saved-state bundle under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Not reassigned anywhere in this class, so onCreateOptionsMenu takes the branch that pins the
	 * share action instead of removing it.
	 */
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is read again from PodcastPreferences on every onStart, so a change
	 * made in the settings screen applies when the user returns. The play button and the Play
	 * context item use it, while the Stream context item always passes STREAM.
	 */
	private StreamMode playMode = StreamMode.STREAM;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * These view fields are looked up lazily. onStop clears statusText and seekBar so the next
	 * access finds them again.
	 */
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	/**
	 * Container whose click listener updatePlayPauseButtons swaps between the pause and play
	 * listeners, so tapping it toggles playback.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, so every method that
	 * uses them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Flipped by blinkUpdater on each tick, which makes the current time text blink while playback
	 * is paused.
	 */
	private boolean blinkVisible;
	/**
	 * ARGB white at alpha 0xDF, kept until applyTint replaces it with a theme or swatch color.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int swatchColor;
	
	/**
	 * Kept as single instances so that updatePlayPauseButtons can reassign the same listener
	 * objects to buttonsView.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Shared by every instance, because it is static, and used only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Gates the Download, Cancel and Delete options items in onPrepareOptionsMenu, and the
	 * download entries in the context menu.
	 */
	private static boolean downloadsEnabled;
	
	@Override
	protected boolean isParentReachable() {
		// Passes the "material" argument to the shared helper, which decides whether up-navigation
		// to the parent screen is allowed.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activity class names come from a string array resource, not from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1577757449_129b9f06b7_bddd31dbfa_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The inflated layout must contain the music_controls stub and the ids that onCreate and
		// showTrack look up. Every lookup is null-checked, so a missing view is skipped rather
		// than failing.
		setContentView(R.layout.audio_episode_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first so that the toolbar and content view it sets up exist before
		// the views are looked up.
		super.onCreate(savedInstanceState);
		
		// Obtained here because onStart registers the three receivers with it and onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1577757449_129b9f06b7_bddd31dbfa_activity_title);
		
		// Replaces the stub with the episode controls layout. NO_ID lets the inflated root keep
		// the id it has in its own layout instead of taking a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are registered for context menus, so a long press builds the menu in
		// onCreateContextMenu from the current cache and playback state.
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
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}		
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Looked up only while still -1, so a repeated onCreate on the same instance does not
		// repeat the lookup.
		if (analyticsId == -1) {
			analyticsId = ActivityLookup.indexOfActivityClassName(this, "com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa");
		}
		// The restored index is shown only if a playlist is already set. Otherwise onStart fetches
		// the playlist and shows trackIndex then, because it is no longer -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// When nothing was restored, the index comes from the TRACK_INDEX extra. The playlist is
		// fetched from the manager again before showing, and showTrack does nothing for an index
		// with no item, such as -1.
		if (playlist != null && trackIndex == -1) {
			Intent I = getIntent();
			if (I != null) {
				int index = I.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		// The banner goes into contentAdLayout. onDelayedAdLoad repeats the same call later.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 makes applyTint derive the color from the toolbar theme.
		applyTint(-1);
	}
	
	/**
	 * A color of -1 is the signal to use the toolbar theme's color. If the theme attribute does
	 * not resolve (0), the previous tintColor is kept. Because -1 is also opaque white
	 * (0xFFFFFFFF), a caller passing that exact color gets the theme branch instead.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				tintColor = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeResource(this, themeResId));
			}
		} else {
			tintColor = color;
		}
		
		// SRC_IN draws the tint only where the icon has pixels, so the button keeps its shape and
		// takes the new color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(tintColor);		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(tintColor);
	}
	
	/**
	 * A swatch of -1 means no swatch, and the backgrounds stay unchanged. The text and icon tint
	 * is applied either way, and a color of -1 falls back to the theme color inside applyTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) { 
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyTint(color);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only fetched when missing, so a playlist adopted from the audio service on an earlier
		// connection is kept.
		if (playlist == null) {
			playlist = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already shown or restored takes priority over the launching intent's
			// TRACK_INDEX extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else
			if (getIntent() != null) {
				Intent I = getIntent();
				int index = I.getIntExtra("TRACK_INDEX", -1);
				if (index != -1) {
					showTrack(index);
				}
			}
		}
		playMode = PodcastPreferences.getStreamMode(this);
		// Binds once per start and stop cycle. serviceStarted is set before the asynchronous bind
		// so a second onStart before onServiceConnected does not bind twice, and onStop clears
		// both flags. Only a bind is made here; startAudioService also starts the service when
		// playback begins.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent audioIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, with BIND_IMPORTANT. When it is already
		// bound, the same switch-and-merge that cacheConnection runs on connect is repeated here
		// so the shared cache includes this podcast's file again.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound && cacheService != null) {
				cacheService.switchCache("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast_1577757449_129b9f06b7_bddd31dbfa_cache.dat");
			}
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field to null, so each start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR");			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Before the audio service connects this only finds the seek bar. audioConnection calls
		// refreshSeekBar again once the service is available.
		refreshSeekBar();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes a later onStart read the new TRACK_INDEX. The current playlist is
		// replaced only when the manager has one, so a null result keeps the old playlist.
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// The cache is told to save before the reference to cacheService is dropped below.
		super.onStop();
		AudioCacheService.triggerSave(this, cacheService);
		// Unbinds when a bind was requested even if it has not connected yet, because
		// serviceStarted is set at request time. Clearing the flags lets the next onStart bind
		// again.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		// Unregistering and nulling the receivers stops UI updates while the activity is stopped,
		// and lets onStart register fresh ones.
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
		// Cleared so the next access looks the views up again. refreshSeekBar also reassigns
		// seekBar on every call.
		statusText = null;
		seekBar = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so blinkUpdater is no longer scheduled after the activity is
		// destroyed.
		blinkTimer.stop();
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	    super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Runs the same banner placement as onCreate once the delayed ad load is signalled.
		super.onDelayedAdLoad();
		// Find linear layout used for ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
	}
	
	/**
	 * Stores the index of the shown track so it can be restored when the
	 * activity is recreated.
	 * 
	 * @param savedInstanceState State Bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// We need to call the superclass implementation first
		super.onSaveInstanceState(savedInstanceState);
		// Writes -1 when no track is shown. onCreate then skips the restore branch and falls back
		// to the intent.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// We need to call the superclass implementation first
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		// The Goto, Download, Cancel and Delete items are kept in fields so that later state
		// changes can show or hide them without waiting for the menu to be rebuilt.
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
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
			menu.removeItem(R.id.share);
		}
		// The superclass variant receives the inflater and a true flag along with the menu, and
		// its result is returned as the menu's result.
		return super.onCreateOptionsMenu(mi, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto is shown only when the service plays this same playlist, the playlist has a current
		// index, and that index differs from the one shown. Example: the service is on index 3 and
		// this screen shows index 5, so Goto is visible; showing index 3 hides it. The local
		// trackIndex shadows the field here.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActivePlaylist && trackIndex != -1 && trackIndex != this.trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download needs a remote item that is not cached and a state that canDownload accepts.
		// Cancel needs the same item in the QUEUED or DOWNLOADING state, and Delete needs a cached
		// copy of a remote item. Without the cache service or a playlist, all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean visibleIfEnabled = item != null && item.isRemote() && !cacheService.hasFile(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(visibleIfEnabled && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visibleIfEnabled && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasFile(uri));
			}
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
			// When the cache service is bound it is called directly. Otherwise a DOWNLOAD intent
			// with FROM_URI and AUTOPLAY false is sent with startService, which can start the
			// service first.
			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling needs the bound service; when it is not bound the item does nothing.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;				
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			// Jumps to the playlist's own current index, or shows a toast when it has none or when
			// there is no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				return true;
			// Acts only when the service is playing this playlist. It seeks to 0 and stores 0 as
			// the progress of the playlist's current item. The seek bar and time text are reset
			// only when that item is also the one on screen.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null) {
                            cacheService.setProgress(trackItem.uri, 0);
                        }
                    }
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
	        	// Builds "title (artist, album, date) uri", dropping the parts that are missing.
	        	// Example: with artist A, no album, and a parsable date, the text is "T (A, <short
	        	// date>) <uri>". If the only extra is a date that fails to parse, the text ends in
	        	// empty parentheses.
	        	String message = "";
	            String channelTitle = getTitle().toString();
	            if (playlist != null) {
	            	AudioItem episodeItem = playlist.getItem(this.trackIndex);
	            	if (episodeItem != null) {
	            		String itemTitle = episodeItem.title;
	            		String artist = episodeItem.artist;
	            		String album = episodeItem.album;
	            		String dateString = episodeItem.date;
	            		boolean hasArtist = artist != null && artist.length() > 0;
	            		boolean hasAlbum = album != null && album.length() > 0;
	            		boolean hasDate = dateString != null && dateString.length() > 0;
	            		if (hasArtist || hasAlbum || hasDate) {
	            			itemTitle += " (";
	            			if (hasArtist) {
	            				itemTitle += artist;
	            				if (hasAlbum) {
	            					itemTitle += ", " + album;
		            			}
	            				if (hasDate) {
	            					Date date = DateParser.parse(dateString);
		            				if (date != null) {
		            					itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            				}
	            				}
	            			} else if (hasAlbum) {
	            				itemTitle += album;
	            				if (hasDate) {
	            					Date date = DateParser.parse(dateString);
		            				if (date != null) {
		            					itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            				}
	            				}
	            			} else if (hasDate) {
            					Date date = DateParser.parse(dateString);
	            				if (date != null) {
	            					itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            				}
            				}
	            			itemTitle += ")";
	            		}
	            		message = itemTitle + " " + episodeItem.uri;
	            	}
	            	// With a playlist present, the built message replaces the window title, even
	            	// when it stayed empty because there is no item at trackIndex. Without a
	            	// playlist, the window title is shared.
	            	channelTitle = message;
	            }
	        	Intent I = new Intent(Intent.ACTION_SEND);
	        	I.setType("text/plain");
	        	// The chosen text fills the listening_to format string and goes out as plain text
	        	// to any app that handles ACTION_SEND.
	        	I.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, channelTitle));
	        	startActivity(I);
				return true;
			case R.id.stop:
				// STOP is sent only when the service is playing this playlist, so stopping here
				// never ends another screen's playback.
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
        	default:
        		result = super.onOptionsItemSelected(item);
        }
        return result;
	}
	
	/**
	 * Adds the item only if its id is not in the menu yet, so no id appears twice, for example
	 * when the superclass has already added it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int localizedStringId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, localizedStringId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The menu is filled only when the cache service is bound and a playlist exists. The
			// first branch covers a remote episode with no cached copy; the else branch covers
			// local or already cached episodes.
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !cacheService.hasFile(getCurrentUri())) {
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, VIEW_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, VIEW_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentUri())) {
						addMenuItem(menu, VIEW_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					// Offer streaming unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					CacheItem.CacheState state;
					// Streaming is offered unless the cache reports one of the five listed states.
					// Example: NONE, QUEUED or CANCELLED allow it, while DOWNLOADED does not.
					boolean canStream = cacheService != null && 
									   !((state = cacheService.getStatus(getCurrentUri())) == CacheItem.CacheState.STREAMING || 
										 state == CacheItem.CacheState.DOWNLOADING || 
										 state == CacheItem.CacheState.DOWNLOADED || 
										 state == CacheItem.CacheState.PLAYING || 
										 state == CacheItem.CacheState.PAUSED);
					if (canStream) {
						addMenuItem(menu, VIEW_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}
					// Pause and Stop require the service to be on this exact track. Pause is shown
					// only while it plays, and Stop while it plays or is paused.
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, VIEW_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, VIEW_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// For a local or cached episode, Play is offered unless this track is the one
					// currently playing.
					if (audioService != null) {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, VIEW_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, VIEW_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, VIEW_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {				
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, VIEW_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				// Offer a rewind option when the seek position is past the start
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, VIEW_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			
				// Delete is offered in both branches whenever a cached copy of the current uri
				// exists.
				if (cacheService.hasFile(getCurrentUri())) {
					addMenuItem(menu, VIEW_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean result = true;
		switch (item.getItemId()) {
			case VIEW_CONTEXT_MENU_STREAM:
				// Stream forces streaming for this one start, while Play follows the stream mode
				// read from preferences.
				startPlayback(StreamMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case VIEW_CONTEXT_MENU_PLAY:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				break;				
			case VIEW_CONTEXT_MENU_PAUSE:
				// Pauses only when the service is on this playlist and this track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				break;
			case VIEW_CONTEXT_MENU_STOP:
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}				
				break;
			case VIEW_CONTEXT_MENU_REWIND:
				// Same steps as the options-menu Rewind: seek to 0, store 0 progress for the
				// playlist's current item, and reset the seek bar only if that item is the one on
				// screen.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null) {
                            cacheService.setProgress(trackItem.uri, 0);
                        }
                    }
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case VIEW_CONTEXT_MENU_DOWNLOAD:
		        if (cacheService != null) {
					cacheService.downloadFile(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case VIEW_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case VIEW_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Each PendingIntent gets a fresh request code, so intents built for
						// different episodes stay separate instead of replacing one another. The
						// cache service receives the PendingIntent so it can start playback when
						// the download finishes.
						int requestCode = RequestCodes.nextCode();
						PendingIntent startIntent = Podcast_1577757449_129b9f06b7_bddd31dbfa.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUri(), false, true, startIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", startIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			case VIEW_CONTEXT_MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Looks the seek bar up only while the field is null. It returns null if the layout has no
	 * seekbar view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * True only when the audio service is bound and holds this same playlist, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}	
	
	/**
	 * Compares with the playlist's own current index rather than the service's trackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the track shown here.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Returns false while the cache service is unbound. Any state other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download, so CANCELLED, ERROR, NONE, PAUSED and STREAMING all
	 * do.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state != CacheItem.CacheState.QUEUED && 
			   state != CacheItem.CacheState.DOWNLOADING && 
			   state != CacheItem.CacheState.DOWNLOADED &&
			   state != CacheItem.CacheState.PLAYING;
	}
	
	private boolean isDownloading(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Treats a running download as queued too, so Cancel stays available after the transfer has
	 * begun.
	 */
	private boolean isQueued(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Acts only for the track the service is playing. The cache entry is marked PAUSED before the
	 * PAUSE intent is sent, so status lookups in the meantime already read PAUSED.
	 */
	private void pausePlayback() {
		boolean isCurrentTrack = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
		if (isCurrentTrack) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Get the last seek bar position (if available)
	 * 
	 * @return Seek bar progress, or 0 if no seek bar was available.
	 */
	private int getSeekPosition() {
		// Uses the seekBar field after getSeekBar fills it. The value is in milliseconds, because
		// the bar's max comes from duration*1000 or from the service's duration.
		if (getSeekBar() != null) return seekBar.getProgress();
		else return 0;
	}
	
	private void startPlayback(StreamMode streamMode) {
		// Does nothing unless trackIndex is valid in the playlist. When the service is bound, it
		// is given this playlist, this player type and a visible notification before any PLAY
		// intent, so the TRACK_INDEX sent next refers to this playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setNotificationVisible(true);
			}
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				// Items that are loaded or pending are played at once, from the seek bar position.
				// The position is also stored as cache progress so a later visit resumes there.
				if (track.isLoaded() || track.isPending()) {
					Intent serviceIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
					// Seek bar progress is in milliseconds, since its max is duration*1000
					// or the service duration. A bar at 90 s sends SEEK_TO 90000.
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(track.uri, seekPosition);
                    }
					updateStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(serviceIntent);
				} else if (!track.isLocal() && track.isRemote()) {
					if (cacheService != null) {
						if (cacheService.hasFile(track.uri)) {
							Intent playIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(track.uri, seekPosition);
							// The status label follows what the service is really doing: a cached
							// start while the service still streams the same uri shows STREAMING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								updateStatus(CacheItem.CacheState.STREAMING);
							} else {
								updateStatus(CacheItem.CacheState.PLAYING);
							}
                            startAudioService(playIntent);
						} else {
							if (streamMode == StreamMode.STREAM) {
								Intent playIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(track.uri, seekPosition);
								// In the reverse case a stream request while the service plays the
								// same uri from cache shows PLAYING instead of STREAMING.
								if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isCachedPlayback()) {
									updateStatus(CacheItem.CacheState.PLAYING);
								} else {
									updateStatus(CacheItem.CacheState.STREAMING);
								}
                                startAudioService(playIntent);
							} else {
								final String uri = track.uri;
								// Downloading requires canDownload, a non-empty uri and available
								// storage, each with its own toast on failure. The seek position
								// is stored first so playback after the download can resume there.
								// downloadFile is passed true here, where the menu download passes
								// false.
								if (canDownload(uri) && uri != null && uri.length() > 0) {
									if (NetworkState.isStorageAvailable()) {
										cacheService.setProgress(track.uri, getSeekPosition());
										boolean result = cacheService.downloadFile(uri, true);
										if (!result) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// A remote item cannot be started at all while the cache service is
						// unbound, because both the cached check and the streaming path need it.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}	
	
	/**
	 * @return URI for the currently selected track, or empty string if no playlist is active
	 */
	private String getCurrentUri() {
		// Returns "" when nothing is shown. Every broadcast handler requires a non-empty uri
		// before comparing, so "" never matches an incoming event.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentUri(String uri) {
		// A null or empty uri is never treated as the current one, even when getCurrentUri is also
		// empty.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * Update the track status line
	 * 
	 * @param state New status
	 */
	private void updateStatus(CacheItem.CacheState state) {
		// STOPPED and READY clear the line. Every other state shows its own label from
		// CacheState.getLabel.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Attempt to retrieve status from cache service if it is available
	 * 
	 * @param uri Name of the file (its URI)
	 * @return Status of the file, or {@link CacheItem.CacheState#NONE} if no status
	 * 		   could be retrieved
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		// Returns NONE while the cache service is unbound, so showTrack hides the download bar in
		// that case.
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * Set the status line to show the provided message. This may be used
	 * to show a temporary message.
	 * 
	 * @param message Message to show
	 */
	private void setStatusText(String message) {
		// Writes free text over the state label. The next updateStatus call replaces it, which the
		// DELETED handler relies on to restore the status after 4500 ms.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}	
	}
	
	/**
	 * Hide download progress indicator, if available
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
	 * Show the given track index in the UI
	 * 
	 * @param trackIndex Index to display
	 */
	private void showTrack(int trackIndex) {
		// An index with no item, such as -1 or one past the end, leaves both the screen and the
		// field trackIndex unchanged.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String summary = item.description;
				String date = "";
				// A parsable date is shown relative to now in abbreviated form, for example a date
				// two days back becomes a short "2 days ago" style string. An unparsable date is
				// shown as the raw text, and an empty one hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						CharSequence dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = dateString.toString();
					} else {
						date = item.date;
					}
				}
				// Always empty here, so the artist heading, line and text are always hidden by the
				// branch below.
				String author = "";
				
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				
				textView = (TextView) findViewById(R.id.track_text);
				// Displays the position as one-based. Index 0 of a 10-item playlist passes 1 and
				// 10 to the x_of_y format string.
				if (this.trackIndex != -1 && playlist != null) {
					String trackString = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
					if (textView != null) {
						textView.setText(trackString);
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
				
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (summary != null) {
						textView.setText(summary);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				
				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View layout = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if (author.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(author);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// The status comes first, then the download bar is hidden unless DOWNLOADING, then
				// the stored progress moves the seek bar. Duration, menu items and the live
				// service state are applied last, so a playing service overrides the stored
				// progress.
				updateStatusFor(item.uri);
				CacheItem.CacheState cacheState = getCacheStatus(item.uri);
				if (cacheState != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				updateProgressFor(item.uri);
				// The item duration is in seconds while the bar works in milliseconds: 1800 s
				// gives a max of 1800000. A zero duration leaves the previous max and total time
				// in place.
				if (item.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.duration*1000);
					}
				}
				updateGotoItem();
				updateDownloadItems();
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (")
						        .append(ActivityLookup.getActivityTitle(this, analyticsId)).append(")");
			}
		}
	}
	
	private void updateGotoItem() {
		// Shows Goto when the service is bound, a track is shown, this playlist is active, and the
		// shown track is not the playlist's current one. The menu is invalidated only when the
		// visibility actually changes.
		if (gotoTrackItem != null) {
			boolean invalidate = false;
			boolean newVis = gotoTrackItem.isVisible();
			boolean newInvis = !isCurrentTrack();
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && newInvis) {
				if (!newVis) {
					gotoTrackItem.setVisible(true);
					invalidate = true;
				}
			} else {
				if (newVis) {
					gotoTrackItem.setVisible(false);
					invalidate = true;
				}
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateDownloadItems() {
		// Recomputes the three download items the way onPrepareOptionsMenu does, except that
		// Cancel here requires DOWNLOADING. The menu is invalidated only when at least one
		// visibility changed.
		if (cacheService != null && playlist != null) {
			boolean invalidate = false;
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean visibleIfEnabled = item != null && item.isRemote() && !cacheService.hasFile(uri);
			if (downloadItem != null) {
				boolean newVis = downloadItem.isVisible();
				boolean newInvis = visibleIfEnabled && canDownload(uri);
				if (newVis != newInvis) {
					downloadItem.setVisible(newInvis);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVis = cancelDownloadItem.isVisible();
				boolean newInvis = visibleIfEnabled && isDownloading(uri);
				if (newVis != newInvis) {
					cancelDownloadItem.setVisible(newInvis);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean newVis = deleteItem.isVisible();
				boolean newInvis = item != null && item.isRemote() && cacheService.hasFile(uri);
				if (newVis != newInvis) {
					deleteItem.setVisible(newInvis);
					invalidate = true;
				}
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without the cache service or a playlist, all three items are hidden, again
			// invalidating only if one was visible.
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;				
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}	
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private CacheItem.CacheState getStateFor(String uri, CacheItem.CacheState defaultState) {
		// Falls back to defaultState when the cache has no entry or is unbound. Example: a cached
		// episode that is playing reports DOWNLOADED, so the line shows that label rather than
		// PLAYING.
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		if (state == CacheItem.CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}
	
	private void syncWithService() {
		// Sets the buttons, seek bar and status from the service's current state, with the same
		// branches as the STATE_CHANGED handler. Another track or playlist simply shows Play with
		// no blinking.
		if (audioService == null) return;
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			stopBlinker();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			refreshSeekBar();
			stopBlinker();
			updateStatus(getStateFor(getCurrentUri(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinker();
			updateStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinker();
			updateStatus(getStateFor(getCurrentUri(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinker();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && 
					item.isRemote() &&
				   (cacheService == null || !cacheService.hasFile(item.uri))) {
					// "Buffering" is shown only for a remote item with no cached copy, because a
					// cached file needs no network preparation.
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	private void updateStatusFor(String uri) {
		// Leaves the status line unchanged while the cache service is unbound.
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getStatus(uri);
			updateStatus(state);
		}
	}
	
	private void updateProgressFor(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			// Only a positive stored progress moves the bar, so 0 or a missing entry leaves the
			// current position as it is.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when no seek bar exists in the layout.
		setCurrentTime("0:00");
	}
	
	private void refreshSeekBar() {
		// The bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentIndex = audioService.trackIndex == trackIndex;
			boolean isCurrentItem = isSamePlaylist && isCurrentIndex;
			// For the prepared current item, the service's duration and position, both in
			// milliseconds, drive the bar. Polling once a second starts only while it plays.
			if (audioService.isPrepared() && isCurrentItem) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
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
				// Otherwise the bar shows this episode's stored cache progress, or 0. In this
				// branch the max and total time set by showTrack stay as they are.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.uri);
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
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
				@Override  
				public void onProgressChanged(SeekBar seekBar, int   progress, boolean fromUser) {
					// Only drags by the user are handled. The service seeks only when it is on
					// this track, but the time text and stored progress always follow the drag, so
					// a later Play starts from the dragged point through getSeekPosition.
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentIndex = audioService.trackIndex == trackIndex;
						boolean isCurrentItem = isSamePlaylist && isCurrentIndex;
						if (isCurrentItem) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {		
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}  
			});
			// Shows Pause only when the service plays this exact item.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentItem);
		}
	}
	
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Uses the stream mode from preferences, like the Play context item.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	};   
	
	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	};
	
	/**
	 * Exactly one of the two buttons is visible, and the container's tap action matches it: Pause
	 * while playing, Play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE: View.GONE);
		}
	}
	
	/**
	 * Looks the view up once and does nothing if the layout lacks it.
	 */
	private void setTotalTime(String formattedTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(formattedTime);
		}
	}
	
	private void setCurrentTime(String formattedTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formattedTime);
		}
	}
	
	/**
	 * Re-posts itself every 1000 ms only while the service plays, so a pause or stop ends the
	 * loop, and refreshSeekBar starts it again. A paused service still gets one last position
	 * update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentIndex = audioService.trackIndex == trackIndex;
					boolean isCurrentItem = isSamePlaylist && isCurrentIndex;
					if (isCurrentItem) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatDurationMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/** Toggles the visibility of the current time text */
	private Runnable blinkUpdater = new Runnable() {
		@Override
		public void run() {
			// Does nothing until currentTimeText has been looked up, so blinking needs the time
			// text to have been set at least once.
			if (currentTimeText != null) {	
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	};
	
	/**
	 * Declared after blinkUpdater on purpose: field initializers run in source order, so placing
	 * it earlier would hand the timer a null runnable.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkUpdater);
	
	private void startBlinker() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinker() {
		// Visibility is restored only when currentTimeText is known. Without it the timer keeps
		// running until onDestroy stops it.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startAudioService(Intent serviceIntent) {
		// startService keeps the service alive beyond this binding. The bind happens only if none
		// exists yet; with a bound service the seek bar is refreshed at once instead of waiting
		// for a connection callback.
		startService(serviceIntent);
		if (!serviceBound) {
            serviceStarted = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
			refreshSeekBar();
        }
	}
	
    /** Receiver for AudioService local broadcasts */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is checked by string comparison against the filter's actions, and
			// anything unmatched is ignored.
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {				
				String stateStr = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev5495.app60969.extra.CURRENT_ITEM");
				
				// See if we're the playing activity
				boolean isServicePlaylist = playerType == 2;
				boolean isCurrentIndex = playlist != null && playlist.getCurrentIndex() == trackIndex;
				boolean isCurrentItem = currentItem != null && isCurrentIndex && currentItem.isSameAs(playlist.getCurrentItem());
				
				if (isServicePlaylist && playlist != null && currentItem != null && isCurrentIndex && isCurrentItem) {
					// valueOf throws on a state name that is not a PlaybackState constant, and on
					// a missing extra.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
					
					updatePlayPauseButtons(isPlaying);
					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlinker();
						updateStatus(getStateFor(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinker();
						updateStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinker();
						updateStatus(getStateFor(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinker();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && 
								item.isRemote() &&
							   (cacheService == null || !cacheService.hasFile(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// A playing state can move the playlist's current index, so Goto visibility is
					// recomputed.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}	
				} else {	
					resetSeekBar();
					updateProgressFor(getCurrentUri());
					updatePlayPauseButtons(false);
					stopBlinker();
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
				// Positions for other files are ignored. For the shown file the position, in
				// milliseconds, moves the bar and is stored as cache progress.
				if (isCurrentUri(uri)) {
					int position = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(uri, position);
					}
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown by this activity
			} else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it plays this playlist and the
				// index differs from the one shown.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
				// Marks an error only while the audio service is bound.
				if (audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Either the shared cache file or this podcast's own cache file finishing loading can
			// change which download items apply.
			if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
				if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast_1577757449_129b9f06b7_bddd31dbfa_cache.dat"))) {
					updateDownloadItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					   "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an already-cached file are handled the same way: the
				// progress bar is hidden, the items are updated, and DOWNLOADED is shown and
				// stored.
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadItems();
					updateStatus(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this track; then only the status is stored.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				// Shows a deleted message, then after 4500 ms replaces it with the service state
				// if the service is playing or paused, or with the cache state otherwise.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										updateStatus(cacheService.getStatus(getCurrentUri()));
									}
								} else if (cacheService != null) {
									updateStatus(cacheService.getStatus(getCurrentUri()));
								}
								updateDownloadItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusStr = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATUS");
					if (statusStr != null) {
						// valueOf throws if the status name is not a CacheState constant. A
						// missing status is skipped by the null check above.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusStr);
						updateStatus(state);
						updateDownloadItems();
					}
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				// Only progress for the shown episode is handled. With a known total, for example
				// 2500000 of 10000000 bytes, the bar gets max 10000000 and progress 2500000 and
				// stays visible until received reaches total. An unknown total (0) shows only the
				// bytes received.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long bytesReceived = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.ixlerel.dev5495.app60969.extra.TOTAL_BYTES", 0);
					if (bytesTotal > 0) {
						setStatusText(FormatUtils.formatByteProgress(context, bytesReceived, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						int receivedInt = FormatUtils.toIntExact(bytesReceived);
						int totalInt = FormatUtils.toIntExact(bytesTotal);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(receivedInt);
							downloadProgress.setVisibility(receivedInt < totalInt ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatByteSize(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				// A cancelled or failed transfer hides the progress bar. An error with a message
				// shows that message; without one the ERROR label is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadItems();
				}
			} else if ("com.ixlerel.dev5495.app60969.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadItems();
				}
			}
		}
	}
	/**
	 * These are constant variables because of their constant initializers, which is what lets the
	 * switch in onContextItemSelected use them as case labels. Each context item needs its own
	 * distinct value.
	 */
	final int VIEW_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	final int VIEW_CONTEXT_MENU_DOWNLOAD = 12;
	final int VIEW_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	final int VIEW_CONTEXT_MENU_STREAM = 14;
	final int VIEW_CONTEXT_MENU_PLAY = 15;
	final int VIEW_CONTEXT_MENU_PAUSE = 16;
	final int VIEW_CONTEXT_MENU_STOP = 17;
	final int VIEW_CONTEXT_MENU_REWIND = 18;
	final int VIEW_CONTEXT_MENU_DELETE = 19;

	/**
	 * Null while unregistered. onStart creates them and onStop drops them.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioCacheService cacheService;
	/**
	 * cacheBound is set when the connection arrives and cacheStarted when the bind is requested.
	 * onStop clears both and the reference.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;

	/**
	 * May be replaced by the audio service's instance of the same playlist, so that play state
	 * read from it matches the service.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceStarted;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds only a weak reference. If the service object is already gone the
			// method returns early, leaving serviceBound false.
			audioService = (AudioService) ((WeakReferenceBinder) service).ref.get();
			if (audioService == null) return;
			serviceBound = true;
			
			refreshSeekBar();
			
			// Initialize the playlist
			if (playlist != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. For the same playlist, the service's
				// instance is used here instead. A different playlist is replaced only when its
				// state is not Preparing, Playing or Paused, so active playback elsewhere is left
				// alone.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Fresh service, or has no playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					// The service may hold another instance of the same playlist;
					// use the service's instance to show the correct play state.
					playlist = svcPlaylist;
				} else {
					// Service has another playlist than expected. Take control if
					// it is NOT in a playback state
					AudioService.PlaybackState state = svcPlaylist.state;
					if (state != AudioService.PlaybackState.Preparing &&
						state != AudioService.PlaybackState.Playing &&
						state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// If the shown track is the service's paused item, the time text starts blinking
				// right after connecting.
				if (audioService != null && 
						playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinker();
					}
				}
			} else {
				// No playlist of our own: adopt the service's playlist if it
				// belongs to this activity and display its current track.
				Playlist svcPlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the service's playlist is adopted only if it is
				// non-empty, has player type 2, and names this class by full name or by name
				// fragment.
				if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					if (className.equals(svcPlaylist.className) ||
						className.contains(svcPlaylist.classNameFragment)) {
						playlist = svcPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process ends unexpectedly. The reference is dropped while
			// onStop still unbinds later.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even when the weak reference is already empty, but cacheService
			// then stays null, so every user still skips it.
			cacheService = (AudioCacheService) ((WeakReferenceBinder) service).ref.get();
			cacheBound = true;
			if (cacheService != null) {
				// Switches to the shared cache file and merges this podcast's file into it, the
				// same two steps onStart repeats when the service is already bound.
				cacheService.switchCache("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast_1577757449_129b9f06b7_bddd31dbfa_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						if (audioService != null) {
							boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentIndex = audioService.trackIndex == trackIndex;
							boolean isCurrentItem = isSamePlaylist && isCurrentIndex;
							// Stored progress is applied only when the service is not on this
							// track, because refreshSeekBar already shows the live position for
							// that track.
							if (!isCurrentItem) {
								updateProgressFor(item.uri);
							}
						} else {
							updateProgressFor(item.uri);
						}
					}
					updateDownloadItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};	
}
