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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast_1577758796_771dd8168b_25d812e598 extends AndromoActivity
	implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
	/**
	 * -1 means not looked up yet. onCreate fills it once from ActivityLookup.indexOfActivityClass,
	 * and both share fallbacks pass it to ActivityLookup.getActivityTitle to name the screen.
	 */
	int appNameResId = -1;
	
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list position kept while a
	 * permission dialog or the system write-settings screen is pending. -1 in both means nothing
	 * is pending. The group id doubles as the permission request code, which is how
	 * onRequestPermissionsResult maps an answer back to a sound type.
	 */
	private int pendingGroupId = -1;
    private int pendingItemId = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made on the preferences screen
	 * applies when the user comes back.
	 */
	private StreamMode playbackMode = StreamMode.STREAM;
	
	private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
	
	private int unsetFlagA = -536870913;
	private int unsetFlagB = -536870913;

	/**
	 * Gates for context-menu groups 1 to 4 in onContextItemSelected. With these values, the
	 * ringtone, notification and alarm groups do nothing when selected, and buildTrackMenu adds
	 * the share item to every menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	
	/**
	 * Static, so it is shared by every instance. buildTrackMenu offers the download-and-play and
	 * download items only while it is true; a static boolean that is never assigned is false.
	 */
	private static boolean cacheMenuEnabled;

    private boolean shareMenuVisible = true;
    /**
     * serviceBinding is set before bindService so a second onStart does not bind twice while the
     * connection is pending. serviceBound is set in onServiceConnected. onStop unbinds when either
     * is set, then clears both.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; track-info work is posted to it so dialog
     * calls run on that thread.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * List index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
	 * once, by setupAdapter or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. fillTrackInfoView writes into it and
	 * onSaveInstanceState reads its scroll position; null until dialog 2 is first created.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll position of dialog 2. They are saved and restored through the instance-state
	 * bundle, so the dialog can be filled again after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info the progress dialog 3 is fetching. It is saved as the parcelable
	 * "GettingTrackInfo"; when it comes back in onCreate, the playlist is loaded with a maximum
	 * age of 0 instead of a day.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task for dialog 3. It is cancelled in onDestroy and when the progress
	 * dialog is cancelled, and cleared once showTrackInfo or clearTrackInfo runs.
	 */
	LoadTask currentTask;
	
	/**
	 * isNewHtml returns false for a URI equal to this value, which makes onPrepareDialog post
	 * TrackInfoRefreshRunnable for a live item instead of starting a MetadataTask. Saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
   	
	/**
	 * True when Playlist.isExpandable reports that the track arrays must be expanded by the
	 * playlist manager. Then the playlist comes from that service's broadcasts, onStop saves it
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. While true, setupAdapter and onServiceConnected start track 0 once a
	 * playlist and a service are both present.
	 */
	private boolean startPlaybackPending;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Static, so all instances share one helper; isParentReachable asks it with "material".
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Refresh item of the options menu, kept only when needRefreshAction is set; null otherwise,
	 * in which case expandRefreshAction only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was asked for before the menu existed. onCreateOptionsMenu
	 * expands the action when it sees this flag, and the flag survives recreation through the
	 * saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be showing. Its buttons and cancel listener clear it, and it is
	 * saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The playlist shown in the list. It is replaced by the manager's playlist on PLAYLIST_LOADED
	 * or PLAYLIST_EXPANDED, and by the service's own instance when onServiceConnected finds the
	 * same playlist there, so both then share one index and state.
	 */
	private Playlist playlist;
	
	/**
	 * Set from the binder in the matching ServiceConnection. audioCacheService is cleared in
	 * onStop and audioService in onDestroy; both are null until their service connects.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheProvider cacheSnapshot;
	
	/**
	 * Each receiver is registered in onStart only while its field is null and unregistered and
	 * nulled in onStop, so at most one of each is registered at a time.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Same pattern as serviceBinding and serviceBound, for the cache service connection.
	 */
	private boolean audioCacheBinding, audioCacheBound;
	
	/**
	 * The latest cache refresh pass; startCacheRefresh cancels the earlier one and onStop cancels
	 * and clears it.
	 */
	private CacheRefreshTask cacheTask;
	
	/**
	 * Last text put in the track_title view, saved across recreation and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * Views found on demand. seekBar and titleText are cleared in onStop; while seekBar is null,
	 * the progress code leaves the bar alone, and titleText is looked up again by setStatusText.
	 */
	private SeekBar seekBar;
	private TextView titleText;
	private TextView timeText;
	/**
	 * Last toolbar swatch colour reported through onToolbarSwatchReady; -1 values are not stored.
	 */
	private int toolbarColor;
	
	/**
	 * Asks the shared helper whether the parent screen can be reached, passing "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Candidate parent screens come from the string array resource activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1577758796_771dd8168b_25d812e598_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	  
	/**
	 * Builds the list and chooses how the playlist arrives. Non-expandable playlists are built
	 * here at once; expandable ones are requested from the playlist manager and arrive later
	 * through PlaylistManagerReceiver.
	 */
	@Override 
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// Becomes true when saved state holds a pending info item. The load below then passes a
		// maximum age of 0 instead of a day.
		boolean playlistReady = false;
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1577758796_771dd8168b_25d812e598_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only the first lookup runs; a value other than -1 is kept.
		if (appNameResId == -1) {
			appNameResId = ActivityLookup.indexOfActivityClass(this);
		}
		
		// Restores the dialog text, flags and status text written by onSaveInstanceState; on a
		// fresh start savedState is null and the defaults stay.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				playlistReady = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// Shows the restored status message again in the track title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the intent has no "AutoPlayTrack" extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlaybackPending = false;
				
		// When the playlist manager is already loading or expanding, its broadcast will deliver
		// the playlist, so only the flags are set below.
		if (!Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast_1577758796_771dd8168b_25d812e598_track_types, R.array.Podcast_1577758796_771dd8168b_25d812e598_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Fresh start with no info dialog in play: a maximum age of DAY_IN_MILLIS. With
				// dialog 2 showing or an info fetch restored: 0 is passed instead.
				loadPlaylistService(!showingTrackInfo && !playlistReady ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays and the folder, and the adapter is set up at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast_1577758796_771dd8168b_25d812e598/podcast_playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = builder.tracks(this,
					R.array.Podcast_1577758796_771dd8168b_25d812e598_track_files,
					R.array.Podcast_1577758796_771dd8168b_25d812e598_track_titles,
					R.array.Podcast_1577758796_771dd8168b_25d812e598_track_descriptions,
					R.array.Podcast_1577758796_771dd8168b_25d812e598_track_types);
				resourceBuilder.advanceType = Playlist.AdvanceType.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598_Episode";
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else {
			// Only on a fresh start; a restored bundle already carries PlaylistIsExpandable and
			// NeedRefreshAction.
			if (savedState == null) {			
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758796_771dd8168b_25d812e598_track_types, R.array.Podcast_1577758796_771dd8168b_25d812e598_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion is still running, so the refresh progress is shown now or as soon as
			// the menu exists.
			if (Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}			
		}
			
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);
		
		// Current display rotation, or the -1 default when no display is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Builds "podcast_event": the lowercased "Podcast" followed by "_event".
	 */
	private static String getEventName() {
		StringBuilder sb = new StringBuilder();
		String appName = "Podcast";
		sb.append(appName.toLowerCase());
		sb.append("_event");
		return sb.toString();
	}
		
    /**
     * Binds the audio service with PLAYER_TYPE 2, starts and binds the cache service, and
     * registers the four local receivers. A start that follows a stop finds every field null again
     * and repeats all of it.
     */
    @Override 
	public void onStart() { 
		super.onStart();
		
		// Preferences may have changed while the screen was hidden.
		this.playbackMode = PodcastPreferences.getStreamMode(this);
		
		// Skipped when a bind is already done or pending, so onStart never issues a second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			// The same START action and AudioCacheService class are used for starting and binding.
			Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// started as well as bound so that it outlives the binding
			startService(intent);
			this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1577758796_771dd8168b_25d812e598_cache.dat");
		}
		
		// Cache broadcasts handled by AudioCacheServiceReceiver; every filter also requires
		// CATEGORY_DEFAULT.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Playback broadcasts; AudioServiceReceiver drops them unless the service holds this
		// playlist.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");		
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		// Results from SetRingtoneService after setAsRingtone starts it.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// Playlist manager results for this screen's action prefix: loaded, not loaded, saved,
		// expanded and error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
   }
      
	/**
	 * Runs only for expandable playlists. The manager's last status decides: EXPANDED starts
	 * another expansion, SAVED reloads with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}
		AdManager.resumeAds();
		PlaylistStatus status = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist(); 
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistService(DateUtils.DAY_IN_MILLIS);			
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
	 * Saves the list scroll position and playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);
	}
		
	/**
	 * Order matters here: the playlist is saved while still set, the refresh pass is cancelled
	 * before the services go, and the adapter drops the cache provider before the cache service is
	 * unbound.
	 */
	@Override
	public void onStop() {
		super.onStop();		
		
		// The save is skipped while the manager is already saving or expanding, so two jobs do not
		// overlap.
		if (playlistExpandable && !Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistService();
		}
		
		if (this.cacheTask != null) {	
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		// Unbinding also covers a bind still pending; after this the service may only be reached
		// through intents.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// The adapter must stop reading the cache service before it is unbound.
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheProvider(null);
		}
		
		// triggers a save before unbinding from the cache service
		AudioCacheService cacheService = audioCacheService;
		// Uses the local copy taken above, which may be null if the cache service never connected.
		AudioCacheService.triggerSave(this, cacheService);
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		// All four receivers are unregistered and nulled, so the next onStart registers fresh
		// ones.
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so they are looked up again in the next start's layout.
		titleText = null;
		seekBar = null;
		
		// Any refresh progress is hidden; startProgressWhenReady is also cleared.
		collapseRefreshAction();
    }
	
	/**
	 * Cancels a running metadata fetch and forgets the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
   	
	/**
	 * Stores everything onCreate reads back. The scroll position is taken from the live view only
	 * while dialog 2 is showing; otherwise no TrackInfoScrollY is written and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}	
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	/**
	 * Asks the playlist manager to expand the track arrays into a full playlist. A builder with
	 * the same folder and modes as onCreate is set as the manager's current playlist first, then
	 * the EXPAND intent names the four resource arrays and the JSON file and asks for a save
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1577758796_771dd8168b_25d812e598/podcast_playlist_4";
		builder.advanceType = Playlist.AdvanceType.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598_Episode";
		// The manager reads this static playlist, so it must be set before startService.
		Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1577758796_771dd8168b_25d812e598_track_files);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1577758796_771dd8168b_25d812e598_track_titles);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1577758796_771dd8168b_25d812e598_track_descriptions);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1577758796_771dd8168b_25d812e598_track_types);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758796_771dd8168b_25d812e598_playlist.json");
		// The expanded playlist is written to the JSON file by the manager, which is why
		// PLAYLIST_EXPANDED does not call savePlaylistService.
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}
		
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * position and handles pending auto-play. Does nothing when the list view is missing.
	 */
	private void setupAdapter() {	
		if (this.recyclerView == null) {
			return;
		}
		// First call: the cache service is passed as it stands, possibly null;
		// cacheServiceConnection supplies it later.
		if (this.recyclerView.getAdapter() == null) {	
			EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1577758796_771dd8168b_25d812e598);
			this.recyclerView.setAdapter(adapter);
		} else {
			// Later calls keep the adapter and never clear its cache provider, because a null
			// service is not passed.
			EpisodeListAdapter adapter = (EpisodeListAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheProvider(audioCacheService);
				}
			}
		}
		// Scrolls to the index saved by savePlaybackState, 0 if none.
		this.restoreListScroll();
		
		if (playlist != null && audioService != null) {
			// Auto-play never interrupts the service while it plays anything. It starts only when
			// the service is preparing, or paused on a different playlist. The index is consumed
			// even when nothing is played.
			if (autoPlayTrack >= 0) {		
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(autoPlayTrack);
				}			
				// Reached even when nothing was played, so a later call cannot play the same
				// index.
				autoPlayTrack = -1;
			} else if (!startPlaybackPending) {
				return;
			} else {	
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(0);
				}					
			}
			// Reached from both branches that may play; a pending start is attempted at most once
			// per adapter setup.
			startPlaybackPending = false;
		}
	}
	
	/**
	 * Negative positions are ignored. The episode screen receives the index as TRACK_INDEX and
	 * reads the playlist that is set on the manager just before; the start itself is handed to
	 * AdManager.showThen with a DelayedStartAction.
	 */
	@Override
	public final void openEpisode(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast_1577758796_771dd8168b_25d812e598_Episode.class);
		// An episode screen already on the back stack is brought forward instead of a new one
		// stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showThen(this, new DelayedStartAction(this, intent));
	}
	
	/**
	 * Moves the playlist to the position, then, when the adapter has an item there and the service
	 * is bound, gives the service the playlist and sends its play action for that index. Without a
	 * service only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		EpisodeListAdapter adapter = 
				(EpisodeListAdapter)this.recyclerView.getAdapter();
		
		// The item comes from the adapter, so a position the adapter cannot resolve plays nothing.
		AudioItem item = (adapter != null) ?
				adapter.getItem(position) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			
			// The action and class come from the bound service itself, so the intent reaches that
			// same service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", position);
			
			// resume from the position saved in the audio cache, if there is one
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			
			// Cleared so the next setStatusText looks the view up again.
			titleText = null;
			
			// A play request made before the connection completed also binds, so
			// onServiceConnected will run.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Background pass that brings each playlist item's cache record in line with the files on
	 * disk, the network and the service's playback state. It returns whether any record changed,
	 * and onPostExecute then refreshes the list. It is cancelled by the next startCacheRefresh and
	 * by onStop.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		
		public CacheRefreshTask() {
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean notifyDataSetChanged = false;
			// Read once, so a pass already running keeps the service it started with.
			AudioCacheService audioCacheService = Podcast_1577758796_771dd8168b_25d812e598.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// hasConnection is Wi-Fi, isConnected is any network. Wi-Fi is what keeps
				// downloads protected; any network is enough to resume queued downloads.
				boolean hasConnection = NetworkState.isOnWifi();
				boolean isConnected = NetworkState.isOnline();
				
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() instead of its current item.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
									
					int numItems = playlist.size();
					for (int i = 0; i < numItems; i++) {
						// Checked before each item, so a cancelled pass stops between items rather
						// than finishing the list.
						if (isCancelled()) {				
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String mediaFileName = item.uri;					
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						// Items without a cache record are skipped here, though the current-item
						// block below still runs for them.
						if (audioCacheService.isCached(mediaFileName)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(mediaFileName);
							// A protected item stays protected only while on Wi-Fi and its file
							// exists in the cache directory; otherwise protection is removed and
							// the list is marked for refresh.
							if (cacheItem.protectedFlag) {
								if (!(hasConnection && cachedFileExists(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setProtected(mediaFileName, false);
									notifyDataSetChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Example: a DOWNLOADED, unprotected item whose file exists
								// becomes protected on Wi-Fi; off Wi-Fi, or with the file gone,
								// its status drops to NONE. Either way the list refreshes.
								if (hasConnection && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setProtected(mediaFileName, true);								
								} else {
									audioCacheService.setStatus(mediaFileName, CacheItem.CacheState.NONE);
								}
								
								notifyDataSetChanged = true;
							}
							
							// Read from the record fetched above, so a status set earlier in this
							// pass is not seen here.
							CacheItem.CacheState currentState = cacheItem.state;
							// Queued items resume downloading once any network is up, but only
							// remote, non-live sources are fetched.
							if (isConnected && currentState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.source.isLive()) {
									audioCacheService.downloadFile(item.uri, false);
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING ||
									currentState == CacheItem.CacheState.STREAMING) &&
									(!isSamePlaylist || !isCurrentItem)) {
								// A PLAYING or STREAMING mark on anything other than the service's
								// current item of this playlist is left over, so it becomes
								// STOPPED.
								audioCacheService.setStatus(mediaFileName, CacheItem.CacheState.STOPPED);
								notifyDataSetChanged = true;
							}
						}
						
						// The current item's status mirrors the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. In any other state the item is
						// skipped without marking a change.
						if (isSamePlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(mediaFileName, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(mediaFileName, CacheItem.CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(mediaFileName, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							
							notifyDataSetChanged = true;
						}
					}
				} else {
					// Without a bound audio service only the protection rules above apply; queued
					// downloads and playback marks are left alone.
					int numItems = playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {				
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String mediaFileName = item.uri;
						
						if (audioCacheService.isCached(mediaFileName)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(mediaFileName);
							if (cacheItem.protectedFlag) {								
								if (hasConnection && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									continue;
								}
								
								audioCacheService.setProtected(mediaFileName, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (hasConnection && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setProtected(mediaFileName, true);								
								} else {
									audioCacheService.setStatus(mediaFileName, CacheItem.CacheState.NONE);
								}
							}
							notifyDataSetChanged = true;
						}
					}					
				}				
			} else if (playlist != null) {			
				AudioCacheService service = audioCacheService;
			}
			return notifyDataSetChanged;
		}
				
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * A cancelled pass, or one that changed nothing, leaves the list alone; otherwise every
		 * row is redrawn.
		 */
		@Override
		protected void onPostExecute(Boolean notifyDataSetChanged) {
			if (isCancelled()) {
				return;
			}
			if (!notifyDataSetChanged) {
				return;
			}
			
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {					
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * False for a null service or a null or empty name; otherwise checks for the file under the
	 * service's cache directory.
	 */
	private static boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Cancels the earlier task, then starts a new one and keeps it in cacheTask for onStop to cancel.
	 */
	private void startCacheRefresh() {
		// Cancelling only requests a stop; the old pass ends at its next per-item check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheRefreshTask();
		cacheTask.execute();
	}
	
	/**
	 * Applies the mode to the service and to the playlist, stores its name as REPEAT_MODE in the
	 * "com.ixlerel.dev5495.app60969.SoundBoardActivity" preferences with a synchronous commit, and
	 * shows the description in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newValue, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(newValue);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newValue;
		}
		SharedPreferences storage = this.getSharedPreferences("com.ixlerel.dev5495.app60969.SoundBoardActivity", MODE_PRIVATE);
	    if (storage != null) {
	    	SharedPreferences.Editor editor = storage.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", newValue.name());
	        	editor.commit();
	        }
	    }		
	    // A null or empty description shows no toast, which is how the options menu sets the mode
	    // silently.
	    if (description != null && description.length() > 0) {
	    	if (toast == null) {
	    		// One Toast is created and reused, so rapid taps replace its text instead of
	    		// queuing new toasts.
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(description);
	    		toast.show();
	    	}
	    }
	}
	
	/**
	 * The result is Playlist.ShuffleMode.SEQUENTIAL, assigned before the null check, so the
	 * fallbacks to the playlist and the service are not reached.
	 */
	private Playlist.ShuffleMode currentShuffleMode() { 
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	} 
	
	/**
	 * Share becomes an always-shown action with its icon, or is removed. The refresh item is kept
	 * and remembered only when needRefreshAction is set, and a progress request made before the
	 * menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
    	if (this.shareMenuVisible) {    		
    		MenuItem item = menu.findItem(R.id.share);    		
    		if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (item != null) {
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
		
    	// Expanding the refresh action shows the progress that expandRefreshAction deferred
    	// through startProgressWhenReady.
    	if (this.needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
    			expandRefreshAction();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
		// Finished by the base class's three-argument variant with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Go-to-current-track is shown only when the service holds this playlist and the playlist has
	 * a current index, so it cannot lead to a missing track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackMenuItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackMenuItem.setVisible(isSamePlaylist && currentIndex != -1);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items this screen acts on set handled; anything left unhandled is passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	switch (item.getItemId()) {
    	// The repeat items apply only when a playlist exists; without one they fall through to the
    	// base class.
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
    	case R.id.shuffle_mode_off: {
    		Playlist.ShuffleMode newValue = Playlist.ShuffleMode.SEQUENTIAL;
    		break;
    	}
    	case R.id.shuffle_mode_on: {
    		Playlist.ShuffleMode newValue = Playlist.ShuffleMode.SHUFFLE;
    		break;
    	}
    	// Opens the episode screen at the service's current index, or shows a no-current-track
    	// toast when the service holds another playlist, has no index, or is not bound. Always
    	// counts as handled.
    	case R.id.goto_current_track:
    		if (playlist != null && audioService != null) {
    			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			if (!isSamePlaylist || currentIndex == -1) {
    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();   			
    			} else {
    				Intent intent = new Intent(this, Podcast_1577758796_771dd8168b_25d812e598_Episode.class);
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("TRACK_INDEX", currentIndex);
    				Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.setCurrentPlaylist(playlist);
    				this.startActivity(intent);
    			}
    		} else {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		}
			handled = true;
    		break;
    	// Saves the list position first, then asks the manager to expand the playlist again; the
    	// progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
    	case R.id.refresh:
    		savePlaybackState();
			expandPlaylist();  		
    		getEventName();
    		getActivityTitleForAnalytics();
    		handled = true;
    		break;
    	case R.id.preferences:
    		startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
    		break;    			
    	case R.id.stop:
    		if (audioService != null) {
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		handled = true;
    		break;
    	// Share text comes from the first source that gives one: the service's current title and
    	// item URI, then the playlist's current item through buildShareText, then a line naming
    	// this screen.
    	case R.id.share:
    		String metadata = "";
    		// A title equal to the no_track string is treated as no title, leaving only the URI.
    		if (audioService != null && audioService.hasTrack()) {
    			String songName = audioService.getCurrentTitle();    		
    			if (songName != null && songName.length() > 0 &&
    					!songName.equals(getString(R.string.no_track))) {				
    				metadata = getString(R.string.listening_to, songName);
    			}    			
    			AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null) {
    				if (metadata.length() > 0) {
    					metadata += " ";    					
    				}
    				metadata += currentItem.uri;
    			}
    		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
    			// Without a service track, the playlist's own current item is described instead.
    			AudioItem currentItem = this.playlist.getCurrentItem();
    			metadata = buildShareText(currentItem);
    		}
    		// Fallback, for example when nothing is selected: R.string.listening_to with the
    		// screen title.
    		if (metadata.length() == 0) {
    			metadata = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, appNameResId)); 
    		}
    		
    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, metadata);
    		startActivity(sendIntent);

    		handled = true;
    		break;
    	}
 
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True when both exist and the service holds the same playlist; it does not check whether
	 * anything is playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Fills an episode's context menu. Each entry's group id selects the action in
	 * onContextItemSelected and its item id is the position, so the two methods must agree on the
	 * numbers 4 and 11 to 19. Invalid positions get no menu.
	 */
	@Override
	public final void buildTrackMenu(ContextMenu contextMenu, int position) {		
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Without a cache service only the share entry can be added.
		if (audioCacheService != null) {
			// True for a remote, non-local item that has no file in the cache yet, so playing it
			// means fetching it over the network. A null item gives false.
			boolean cached = (item != null) && (item.isRemote() &&
					!item.isLocal() && !audioCacheService.hasFile(item.uri));
			boolean isSelectedPlaylist;
			if (cached) {
				// Download entries (11 and 12) appear only when the cache menu is on and the item
				// is not queued, downloading, downloaded or playing; download-and-play is also
				// left out while streaming.
				if (cacheMenuEnabled) {
					boolean enabled = false;
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
					if ((state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)) {
						enabled = true;
					}
					if (enabled) {						
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				
				// A running download can be cancelled (group 13).
				boolean isDownloading = false;
				if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					isDownloading = true;
				}
				if (isDownloading) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming (group 14) is offered unless the item is already streaming,
				// downloading, downloaded or playing.
				boolean enabled = false;
				CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
				if (state != CacheItem.CacheState.STREAMING && (state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)) {
					enabled = true;
				}
				if (enabled) {
					contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				
				// Pause, stop and rewind come from the service state. Rewind is offered when the
				// service position is past 0, or, when not playing or paused, when the cache holds
				// a saved progress above 0.
				isSelectedPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				if (isSelectedPlaylist && playlist.isPlayable(position)) {
					if (audioService.isPlaying()) {
						contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (audioService.isPlaying() || audioService.isPaused()) {
						contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Local or already downloaded items use the playlist's own state instead of
				// querying the service.
				isSelectedPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				AudioService.PlaybackState playbackState = playlist.state;
				// Play (group 15) is offered unless this is the service's playlist, the position
				// is playable and the playlist state is Playing.
				if (!isSelectedPlaylist || !playlist.isPlayable(position) || playbackState != AudioService.PlaybackState.Playing) {
					contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (isSelectedPlaylist && playlist.isPlayable(position)) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
						contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				} 
				
				// Delete (group 19) only when the cache holds a file for the item.
				if (item != null && audioCacheService.hasFile(item.uri)) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		// Share (group 4) is added last, for every valid position while shareEnabled holds.
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
		// The item id is the list position, set in buildTrackMenu. -1 marks an item not built
		// there.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// The group id chooses the action; the groups match those added in buildTrackMenu, plus 1
		// to 3 and 6.
		int groupId = item.getGroupId();
		AudioItem audioItem = null;
		
		switch (groupId) {
			// Groups 1 to 3 go through the write-settings step first when the system denies it,
			// and through the storage permission step otherwise; either step ends in
			// setAsRingtone.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}													
				}				
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}																	
				}				
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}																
				}				
				break;
			// Share text for the chosen episode, falling back to a line naming this screen when
			// buildShareText returns an empty string.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String metadata = buildShareText(audioItem);
							if (metadata.length() == 0) {
				    			metadata = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, appNameResId)); 
				    		}
							intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, metadata);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
			// pendingItem.
			case 6:// Track Info
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			// Download then play: the PendingIntent wraps a PLAY request for this position, so the
			// cache service can start playback when the file arrives. Live sources and local items
			// are ignored.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
						// A fresh request code per download keeps each PendingIntent separate,
						// since the system treats PendingIntents that differ only in extras as the
						// same one.
						int requestCode = RequestCodes.nextCode();
						PendingIntent onComplete = buildDownloadPendingIntent(this, this.playlist,
									position, audioItem.title, requestCode);
						// When the cache service is not bound, the same request is sent as a
						// DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
						if (onComplete != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, onComplete);
							} else {
								Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
				        		intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
				        		intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", onComplete);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
			        		startService(intent);
						}
					}
				}
				break;	
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {						
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the track through playTrack; playTrack adds a SEEK_TO
			// from the cache's saved progress when there is one.
			case 14:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;				
			// Pause and stop are sent only when the service holds this playlist and the position
			// is playable; the service's auto-play flag is set first.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSelectedPlaylist && playlist.isPlayable(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;	
			case 17:
				if (audioService != null && playlist != null) {
					boolean isSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSelectedPlaylist && playlist.isPlayable(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Rewind: when the service plays this playlist, it seeks to 0 and the saved progress
			// is cleared; otherwise only the cache's saved progress is reset to 0. The list is
			// redrawn only if one of these ran.
			case 18:
				if (playlist != null) {
					boolean isSelectedPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSelectedPlaylist && playlist.isPlayable(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {					
							adapter.notifyDataSetChanged();
						}
					}
				}				
				break;
			// Deletes the cached file directly, or by a DELETE intent when the cache service is
			// not bound.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the selection as consumed, even when its conditions skipped
		// the action.
		return true;
	}
	
	/**
	 * Wraps the play intent from buildPlayIntent so the cache service can fire it after a
	 * download; flags 0 and a caller-supplied request code.
	 */
	static PendingIntent buildDownloadPendingIntent(Context context,
			Playlist playlist, int trackIndex,
			String itemLabel, int requestCode) {
		Intent serviceDownloadIntent = buildPlayIntent(context, playlist,
				trackIndex, itemLabel);
		return PendingIntent.getService(context, requestCode, serviceDownloadIntent, 0);
	}
	
	/**
	 * Builds the AudioService PLAY request fired after a download: track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and the title when
	 * non-empty.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String label) {
		Intent serviceDownloadIntent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, context, AudioService.class);
		serviceDownloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
		serviceDownloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceDownloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_ID", playlist.id);
		}
		// Lets the audio service address this screen's playlist manager by its action prefix.
		serviceDownloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.getActionPrefix());
		if (label != null && !label.isEmpty()) {
			serviceDownloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TITLE", label);
		}
		// A second PendingIntent, with its own request code, lets the audio service reload the
		// saved playlist JSON through the manager.
		Intent loadIntent = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.createLoadIntent(context,
				"Podcast_1577758796_771dd8168b_25d812e598_playlist.json");
		PendingIntent listener = PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0);
		serviceDownloadIntent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_LOAD_INTENT", listener);
		return serviceDownloadIntent;
	}
	
	/**
	 * Final step before setting a sound. Without the storage permission it asks for it, after a
	 * rationale dialog when the system advises one, using the group id as request code; with the
	 * permission it calls setAsRingtone at once and clears the pending values.
	 */
	private void requestStoragePermission(int groupId, int position) {
        this.pendingGroupId = groupId;
        this.pendingItemId = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

			// On OK the request uses pendingGroupId, set above; cancel or dismissal clears both
			// pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain first, then request the permission if the user agrees
				String message = this.getString(R.string.file_save_permission_request);		
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast_1577758796_771dd8168b_25d812e598.this,
				                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                    pendingGroupId);
							break;
						case DialogInterface.BUTTON_NEGATIVE:						
							pendingGroupId = -1;
							pendingItemId = -1;
							break;
						default:						
							pendingGroupId = -1;
							pendingItemId = -1;							
							break;
						}
						
					}					
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}					
				});
				

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		} else {
			// Permission has already been granted
			switch (groupId) {
			// Groups 1, 2 and 3 map to the ringtone, notification and alarm sound types.
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingGroupId = -1;
            pendingItemId = -1;
		}		
	}
	
	/**
	 * One listener serves both buttons; it tells them apart by the which argument, and the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
	}
	
	/**
	 * Request codes 1 to 3 are the context-menu groups. The position comes from pendingItemId,
	 * because the system answer carries only the code. The pending values are cleared after every
	 * answer, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
	            } 
				break;
			}
			case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
	            } 
				break;
			}	
			case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
	            } 
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		pendingGroupId = -1;
        pendingItemId = -1;
	}
	
	/**
	 * Stores the pending action and asks the user before opening the system screen for this
	 * package's write-settings access; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int groupId, int position) {
		this.pendingGroupId = groupId;
        this.pendingItemId = position;
        
        String message = this.getString(R.string.write_settings_permission_request);
            
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    intent.setData(Uri.parse("package:com.ixlerel.dev5495.app60969"));
				    // Request code 50 routes the return to onActivityResult.
				    startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:						
					Podcast_1577758796_771dd8168b_25d812e598.this.pendingGroupId = -1;
                    Podcast_1577758796_771dd8168b_25d812e598.this.pendingItemId = -1;
					break;
				default:						
					Podcast_1577758796_771dd8168b_25d812e598.this.pendingGroupId = -1;
            		Podcast_1577758796_771dd8168b_25d812e598.this.pendingItemId = -1;							
					break;
				}
				
			}					
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast_1577758796_771dd8168b_25d812e598.this.pendingGroupId = -1;
            	Podcast_1577758796_771dd8168b_25d812e598.this.pendingItemId = -1;
			}					
		});
	}
	
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	
	/**
	 * Before Android M there is no separate write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}	
	
	/**
	 * Receives the fetched info for the item. The task and pending item are cleared at once so
	 * saved state no longer restarts the fetch; the dialog work is posted to the main thread
	 * through the handler.
	 */
	void showTrackInfo(AudioItem item, DownloadResult info) {
		Handler handler = this.handler;
		this.currentTask = null;
		this.pendingItem = null;
		
		if (handler != null) {
			final AudioItem currentItem = item;
			final DownloadResult showHeader = info;
			handler.post(new Runnable() {
		        @Override
				public void run() {								        		
    				// The progress dialog is removed, not dismissed, so its managed instance is
    				// dropped.
    				removeDialog(3);
                    
                    String chr0x0A = System.getProperty("line.separator");
                    // DownloadResult.empty() is compared by identity. Only real stream info adds the
                    // server status block.
                    if (showHeader != null && (showHeader != DownloadResult.empty())) {
    					// Example: title "Intro" with info text "Live" gives "Intro", two line
    					// separators, then "Live". Empty info text leaves just the title.
    					String title = showHeader.text();
                        if (title.length() > 0) {                   	
                        	trackInfoTitle = currentItem.title + chr0x0A + chr0x0A + title;
                        } else {
                        	trackInfoTitle = currentItem.title;
                        }
                        // Status block lines: online or offline, current and total listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(
    						showHeader.online != 0 ? R.string.metadata_status_online :
    						R.string.metadata_status_offline));
                        sb.append(chr0x0A).append( 						
    						getString(R.string.metadata_current_listeners, showHeader.currentListeners, showHeader.totalListeners)); 
                        sb.append(chr0x0A).append( 						
    						getString(R.string.metadata_peak_listeners, showHeader.peakListeners));
                        sb.append(chr0x0A).append( 						
    						getString(R.string.metadata_max_listeners, showHeader.maxListeners));
                        sb.append(chr0x0A).append( 						
    						getString(R.string.metadata_bitrate, showHeader.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                    	trackInfoTitle = currentItem.title;
                        trackInfoShoutcast = "";
                    }
                    
                	// Artist, album and year are always empty here, so fillTrackInfoView hides
                	// those sections.
                	trackInfoArtist = "";
                	trackInfoAlbum = "";
                	trackInfoYear = "";
                	trackInfoDescription = currentItem.description;
                	
                	trackInfoScrollY = 0;
                	
                	// Set before showDialog so onPrepareDialog fills dialog 2 from the fields
                	// above.
                	showingTrackInfo = true;
                	showDialog(2);
        			isNewHtml(currentItem.uri);
                }
			});
		}
	}
	
	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}
	
	/**
	 * Dialog 2 is the track info view and dialog 3 the progress shown while info is fetched; other
	 * ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case 2:
            	LayoutInflater inflater = LayoutInflater.from(this);
            	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not show
                // the dialog again.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
                	
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {					

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
                	
				}).create();
                break;
            case 3:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	// Cancelling stops the fetch and forgets the item, and removing the dialog drops
            	// the instance; nothing happens when no task is running.
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);	
							currentTask = null;
							pendingItem = null;
							
							removeDialog(3);
						}
					}
            		
				});
                break;    
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    
    /**
     * Dialog 2 is filled from the trackInfo* fields once showingTrackInfo is set.
     * For dialog 3, the metadata fetch for pendingItem starts here, so every showing of the
     * progress dialog starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Each showing of dialog 3 starts its own fetch below and returns as soon as one is
    	// started.
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		if (showingTrackInfo) {
    			updateTrackInfoViews(this);
    		}
    	} else if (id == 3) {    		
            final AudioItem item = this.pendingItem;
            
            if (item != null) {	
            	// Live items: a URI other than lastBadHtml gets a MetadataTask on the stream
            	// address; otherwise TrackInfoRefreshRunnable is posted instead.
            	if (item.source.isLive()) {
            		if (isNewHtml(item.uri)) {
            			this.pendingItem = item;
            			TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
	        			MetadataTask task = new MetadataTask(listener);
	        			currentTask = task;
	        			task.execute(new String[]{item.uri});
	        			return;
            		}
            		handler.post(new TrackInfoRefreshRunnable(this, item));
            		return;
            	}
            	// Non-live items report through TrackInfoMetadataListener, whichever task reads
            	// them.
            	this.pendingItem = item;
            	TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
        		// Asset items are opened from the APK's assets under the playlist folder, for
        		// example folder "a/b" and URI "c.mp3" give "a/b/c.mp3"; an empty folder uses the
        		// URI alone.
        		if (item.isAsset()) {
        			AssetLoadTask task = new AssetLoadTask(listener);
					currentTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}							
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						return;
					} catch (IOException e) {
						// openFd failed: the fetch is abandoned and TrackInfoErrorRunnable is
						// posted.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(this));
						}
						return;
					}
        		}
        		// Any other item is read by MetadataLoadTask from its URI.
        		MetadataLoadTask task = new MetadataLoadTask(listener);
				currentTask = task;
				task.execute(new String[]{item.uri});
				return;
            }
            // No item to fetch, so the progress dialog is removed on a later pass of the main
            // loop.
            if (handler != null) {
            	handler.post(new Runnable() {
            		@Override
            		public void run() {
            			removeDialog(3);
            		}
            	});
            }
    	}
    }

    /**
     * Ends the track-info fetch: the task and pending item are cleared, so saved state does not
     * restart it.
     */
    static void clearTrackInfo(Podcast_1577758796_771dd8168b_25d812e598 owner) {
    	owner.currentTask = null;
    	owner.pendingItem = null;
    }

    /**
     * Dialog 2 opens on new track info at the top of its text.
     */
    static void updateTrackInfoDialog(Podcast_1577758796_771dd8168b_25d812e598 owner) {
    	owner.trackInfoScrollY = 0;
    }

    /**
     * Static entry point that fills dialog 2's view from the owner's trackInfo fields.
     */
    static void updateTrackInfoViews(Podcast_1577758796_771dd8168b_25d812e598 owner) {
    	owner.fillTrackInfoView();
    }

    /**
     * Writes the trackInfo* fields into dialog 2's view; each section is shown only when its text
     * is non-empty, and hidden otherwise.
     */
    private void fillTrackInfoView() {
    		// Before dialog 2 is first created there is no view to fill.
    		if (trackInfoView == null) {
    			return;
    		}    		
    		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
            	// An empty or null title shows the track_has_no_title string instead.
            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                	titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section hides its heading and divider along with the text, so an empty field
            // leaves no empty block.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            	if (artistHeading != null) {
            		artistHeading.setVisibility(View.VISIBLE);
            	}
            	if (artistLine != null) {
            		artistLine.setVisibility(View.VISIBLE);
            	}
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
            	if (artistHeading != null) {
            		artistHeading.setVisibility(View.GONE);
            	}
            	if (artistLine != null) {
            		artistLine.setVisibility(View.GONE);
            	}
            	if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            	if (albumHeading != null) {
            		albumHeading.setVisibility(View.VISIBLE);
            	}
            	if (albumLine != null) {
            		albumLine.setVisibility(View.VISIBLE);
            	}
                if (albumView != null) {
                	albumView.setText(trackInfoAlbum);
                	albumView.setVisibility(View.VISIBLE);
                }
            } else {
            	if (albumHeading != null) {
            		albumHeading.setVisibility(View.GONE);
            	}
            	if (albumLine != null) {
            		albumLine.setVisibility(View.GONE);
            	}
                if (albumView != null) {
                	albumView.setVisibility(View.GONE);
                }
            }
            
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);            
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
            	if (yearHeading != null) {
            		yearHeading.setVisibility(View.VISIBLE);
            	}
            	if (yearLine != null) {
            		yearLine.setVisibility(View.VISIBLE);
            	}
                if (yearView != null) {
                	yearView.setText(trackInfoYear);
                	yearView.setVisibility(View.VISIBLE);
                }
            } else {
            	if (yearHeading != null) {
            		yearHeading.setVisibility(View.GONE);
            	}
            	if (yearLine != null) {
            		yearLine.setVisibility(View.GONE);
            	}
                if (yearView != null) {
                	yearView.setVisibility(View.GONE);
                }
            }
            
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {            	
            	if (shoutcastHeading != null) {
            		shoutcastHeading.setVisibility(View.VISIBLE);
            	}
            	if (shoutcastLine != null) {
            		shoutcastLine.setVisibility(View.VISIBLE);
            	}
                if (shoutcastView != null) {
                	shoutcastView.setText(trackInfoShoutcast);
                	shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
            	if (shoutcastHeading != null) {
            		shoutcastHeading.setVisibility(View.GONE);
            	}
            	if (shoutcastLine != null) {
            		shoutcastLine.setVisibility(View.GONE);
            	}
                if (shoutcastView != null) {
                	shoutcastView.setVisibility(View.GONE);
                }
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {            	
            	if (descriptionHeading != null) {
            		descriptionHeading.setVisibility(View.VISIBLE);
            	}
            	if (descriptionLine != null) {
            		descriptionLine.setVisibility(View.VISIBLE);
            	}
                if (descriptionView != null) {
                	descriptionView.setText(trackInfoDescription);
                	descriptionView.setVisibility(View.VISIBLE);
                	
                	// restore the saved scroll position once the text is laid out
                	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                	// The scroll position is applied after layout, since scrolling earlier has no
                	// height to scroll over; it runs only when the description is shown.
                	if (scrollView != null) {
                		scrollView.post(new Runnable() {
						    @Override
						    public void run() {
						        scrollView.scrollTo(0, trackInfoScrollY);
						    }
						});
                	}
                }                
            } else {
            	if (descriptionHeading != null) {
            		descriptionHeading.setVisibility(View.GONE);
            	}
            	if (descriptionLine != null) {
            		descriptionLine.setVisibility(View.GONE);
            	}
                if (descriptionView != null) {
                	descriptionView.setVisibility(View.GONE);
                }
            }
            
    }
	
	/**
	 * Back from the write-settings screen: when the grant now holds and an action is pending, it
	 * continues to the storage permission step; otherwise the pending values are cleared. The base
	 * class always sees the result too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					// the storage permission request triggers the service call if allowed
					requestStoragePermission(pendingGroupId, pendingItemId);
				}
			} else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {		
		   TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		   return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;		
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live source
	 * and, for ringtones only, telephony, with a toast for each failure. On success
	 * SetRingtoneService receives the item, folder and type, and replies by broadcast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceSetRingtone = new Intent(this, SetRingtoneService.class);
						serviceSetRingtone.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_ITEM", item);
						serviceSetRingtone.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceSetRingtone.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_TYPE", ringtoneType);			
						startService(serviceSetRingtone);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}				
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	    
	/**
	 * Only the alarm, ringtone and notification types are named; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		if (type == RingtoneManager.TYPE_ALARM) {
			return getString(R.string.alarm_sound);
		} else if (type == RingtoneManager.TYPE_RINGTONE) {
			return getString(R.string.ringtone);
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return getString(R.string.notification_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Format: title, then in parentheses whichever of album, artist and date exist, then the
	 * location. For example, title "Intro", artist "Host", a date and no album give "Intro (Host,
	 * <date>) <location>". A non-empty result is wrapped in R.string.listening_to; an empty one is
	 * returned as is, so callers can fall back.
	 */
	private String buildShareText(AudioItem item) {
		String metadata = "";
		if (item != null) {
			String albumTitle = "";
			String artistName = "";
			String trackDate = "";
			// Album, artist and date are read only for items with a title.
			if (item.title != null && item.title.length() > 0) {
				albumTitle = item.album;
				artistName = item.artist;
				trackDate = item.date; 
			}
			
			if (item.title != null && item.title.length() > 0) {					
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasDate = trackDate != null && trackDate.length() > 0;
				
				// Without album, artist or date the text is just the title, with no parentheses.
				if (hasAlbumTitle || hasArtistName || hasDate) {
					metadata = item.title + " (";
					if (hasAlbumTitle) {						
						metadata += albumTitle;							
						if (hasArtistName) {
							metadata += ", ";
							metadata += artistName;
						}
						if (hasDate) {
							metadata += ", ";
							metadata += DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(), 
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);						
						}
					} else if (hasArtistName) {
						metadata += artistName;						
						if (hasDate) {
							metadata += ", ";								
							metadata += DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(), 
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);				
						}
					} else if (hasDate) {
						metadata += DateUtils.formatDateTime(this, DateParser.parse(trackDate).getTime(), 
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);				
					}
					metadata += ")";
				} else {
					metadata = item.title;
				}
				// The URI follows the title part after a space.
				if (metadata.length() > 0) {
					metadata += " ";
				}
				metadata += item.uri;
			} else {
				// Without a title, a non-empty URI alone is the text; with neither, the result
				// stays empty.
				if (item.uri != null && item.uri.length() > 0) {
					metadata = item.uri;
				}
			}
		}
		return metadata.length() > 0 ? getString(R.string.listening_to, metadata) : metadata;	
	}
	
	/**
	 * Handles the player buttons by sending actions to the bound service. Previous and next move
	 * the playlist locally when the service holds another playlist, and show a no-playlist toast
	 * when there is no playlist at all.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int viewId = view.getId();
        if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 without a playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
        } else if (viewId == R.id.pause) {
			if (audioService != null) { 
            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
        } else if (viewId == R.id.stop) {
        	if (audioService != null) { 
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
        } else if (viewId == R.id.prev) {
        	// Example: with the service on another playlist, previous only moves this playlist's
        	// index and redraws the list; nothing starts playing.
        	if (isServicePlayingPlaylist()) {
        		startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        	} else if (playlist != null) {
        		playlist.previous();
        		
        		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        		if (adapter != null) {					
        			adapter.notifyDataSetChanged();
        		}
       		} else {
       			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       		}
        } else if (viewId == R.id.next) {
        	if (isServicePlayingPlaylist()) {
        		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	} else if (playlist != null) {
        		playlist.advance(Playlist.AdvanceMode.MANUAL);
        		
        		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        		if (adapter != null) {					
        			adapter.notifyDataSetChanged();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else if (viewId == R.id.indicator_shuffle) {
        	boolean isOn = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
       		Playlist.ShuffleMode newValue;
       		String description;
    		if (isOn) {
    			newValue = Playlist.ShuffleMode.SHUFFLE;
    			description = getString(R.string.audio_shuffle_is_on);
    		} else {
    			newValue = Playlist.ShuffleMode.SEQUENTIAL;
    			description = getString(R.string.audio_shuffle_is_off);
    		}
        } else if (viewId == R.id.indicator_repeat) {
        	// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from OFF when there is no
        	// playlist. Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
        	Playlist.RepeatMode newValue = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        	String description = null;        	
        	switch (newValue) {
        		case OFF:
        			newValue = Playlist.RepeatMode.ONE_TRACK;        			
					description = getString(R.string.repeating_current_song);
					setRepeatMode(newValue, description);
        			break;
        		case ONE_TRACK:
        			newValue = Playlist.RepeatMode.ALL_TRACKS;
					description = getString(R.string.repeating_all_songs);
					setRepeatMode(newValue, description);
        			break;
        		case ALL_TRACKS:
        			newValue = Playlist.RepeatMode.OFF;
					description = getString(R.string.repeat_is_off);
					setRepeatMode(newValue, description);
        			break;
        		default:
        			break;
        	}
        }
    }

    /**
     * Shows the refresh progress now when the menu item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Clears a pending request even when there is no menu item, so a later menu build does not
     * show stale progress.
     */
    private void collapseRefreshAction() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    
    /**
     * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylistService(long millisecs) {
		// the saved expanded playlist is used unless it is older than millisecs
		Intent serviceLoadIntent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.action.LOAD", null, this, Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.class);
		serviceLoadIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758796_771dd8168b_25d812e598_playlist.json");
		serviceLoadIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(serviceLoadIntent);
	}
	
	/**
	 * The manager saves its static current playlist, so it is set to this playlist before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistService() {
		Intent serviceSaveIntent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.action.SAVE", null, this, Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.class);
		serviceSaveIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758796_771dd8168b_25d812e598_playlist.json");		
		Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceSaveIntent);
	}
	
	/**
	 * Scrolls to the "listIndex" saved by savePlaybackState, 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int position = pref.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
	 * (-1), plus the playlist state name and current index when there is a playlist. commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * The text is kept even when the view is not found, so onSaveInstanceState still saves it.
	 */
	private void setStatusText(String text) {
		statusText = text;		
		if (titleText == null) {
			titleText = (TextView)this.findViewById(R.id.track_title);			
		}
		if (titleText != null) {			
			titleText.setText(text);
		}
	}

	@Override 
    protected void onUserLeaveHint() {
    } 
	
	/**
	 * A swatch of -1 is ignored and the previous colour kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {	
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
		}
	}
	
	// Puts the loaded playlist into the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new playlist nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.validate();
				// Matching playlists need no index work; a service playlist that is a different
				// playlist from the new one is left untouched.
				if (!existingPlaylist.matches(playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item is the service's current item.
					// Otherwise the current item is looked up in the new playlist, first by item
					// and then by URI; example: index -1 while item X plays, with X at index 5 of
					// the new list, selects 5.
					int indexToSelect = existingPlaylist.getCurrentIndex();
					if (indexToSelect == -1 ||
							!AudioItem.isSame(existingPlaylist.getItem(indexToSelect), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							indexToSelect = newPlaylist.indexOfItem(item);
							if (indexToSelect == -1) {
								indexToSelect = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							indexToSelect = -1;
						}
					}
					// An index the new playlist cannot hold, such as -1, leaves its current index
					// as it was.
					if (newPlaylist.isValidIndex(indexToSelect)) {
						newPlaylist.setCurrentIndex(indexToSelect);
					}
				}
				// Copied whenever the service had a playlist, so the list shows the real playback
				// state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Fixed switches for this screen: no player controls, no now-playing text, the audio cache in
	 * use and no auto-play on load.
	 */
	private static boolean showsPlayerControls() {
		return false;
	}
	
	private static boolean showsNowPlayingText() {
		return false;
	}
	
	private static boolean usesAudioCache() {
		return true;
	}
	
	private static boolean autoPlaysOnLoad() {
		return false;
	}
	
	/**
	 * Reacts to playback broadcasts only while the service holds this playlist; all others are
	 * dropped first.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
            	return;
            }
            // Any state change redraws every row so the play marks follow the service.
            if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
            	intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
            	intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            	return;
            }
            // Position updates move the seek bar and time text only when a seek bar is present.
            if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {            	
        			int seekPosition = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(seekPosition);
            		if (timeText == null) {
            			timeText = (TextView)findViewById(R.id.time_current);
            		}
            		if (timeText != null) {
            			timeText.setText(FormatUtils.formatDurationMillis(seekPosition));
            		}
            		return;
            	}
        		showsPlayerControls();
            	return;
            }
            if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	showsNowPlayingText();
            	return;
            }
            if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
            	return;
            }
            // Service errors replace the status text, and the message is kept for saved state.
            if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
            	String message = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
            	if (message != null) {
            		setStatusText(message);
				}
            }
        }
    }
	
	/**
	 * Keeps the list in step with the cache service: status changes and cache loads redraw it,
	 * deletions of this playlist's files show a toast, and errors with a message show that
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    public AudioCacheServiceReceiver() {
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	usesAudioCache();
	    	String action = intent.getAction();
	    	if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {					
	    			adapter.notifyDataSetChanged();
	    		}
	    	} 
	    	else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) || 
	    				"com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
	    		}
	    	} 
	    	else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
	    		// The toast appears only for a URI that belongs to this playlist.
	    		String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
	    		if (fromUri != null && fromUri.length() > 0 && playlist != null
	    				&& playlist.indexOfUri(fromUri) != -1) {
	    			Toast.makeText(Podcast_1577758796_771dd8168b_25d812e598.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	    		}
	    	} 
	    	else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
	    		// Only the shared cache file or this screen's own file starts a refresh pass,
	    		// since both are loaded for this screen.
	    		String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
	    		if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1577758796_771dd8168b_25d812e598_cache.dat"))) {
	    			startCacheRefresh();

	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {					
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    	} 
	    	else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
	    	} 
	    	else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
	    		String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
	    		if (errorMessage != null && errorMessage.length() > 0) {
	    			Toast.makeText(Podcast_1577758796_771dd8168b_25d812e598.this, errorMessage, Toast.LENGTH_LONG).show();
	    		}
	    	} 
	    }
	}
	
	/**
	 * Receives the ringtone service's success and error broadcasts; neither changes anything on
	 * this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    public SetRingtoneReceiver() {
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		
	    	} 
	    	else if ("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR".equals(action)) {	    		
	    		
	    	} 
	    }
	}
	
	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the shown one, a
	 * missing saved playlist starts an expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    public PlaylistManagerReceiver() {
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	
	    	if ("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Worked out before the playlist field is replaced, so it compares the service
	    		// with the old playlist; a service without a playlist also counts.
	    		boolean HadCurrentItemPlaying = audioService != null &&
	    				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	    		
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;	    		
	    		Playlist.ShuffleMode shuffleMode = currentShuffleMode();
	    		
				// Repeat is reset to OFF and shuffle to currentShuffleMode on every load; modes
				// set through the menu are not carried over.
				Playlist newPlaylist = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);
    				
    				setupAdapter();
    				
    				// A loaded playlist is written back through the manager right away.
    				savePlaylistService();
    				if (HadCurrentItemPlaying) {
    					audioService.setPlaylist(playlist);
    	    			audioService.playerType = 2;
    				}
    				
    				autoPlaysOnLoad();
    				showsPlayerControls();
    				usesAudioCache();
    				supportInvalidateOptionsMenu();
    			}
	    	} else if ("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// No usable saved playlist, so the manager is asked to build one from the track
	    		// arrays.
	    		expandPlaylist();
	    	} else if ("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Same steps as the loaded case without the save, since the expansion was started
	    		// with SAVE_AFTER_EXPANDING.
	    		boolean HadCurrentItemPlaying = audioService != null &&
	    				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	    		
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = currentShuffleMode();							
	    		
	    		Playlist newPlaylist = Podcast_1577758796_771dd8168b_25d812e598_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				syncServicePlaylist(playlist);
					
					setupAdapter();
					
					if (HadCurrentItemPlaying) {
    					audioService.setPlaylist(playlist);
    	    			audioService.playerType = 2;
					}
					
					usesAudioCache();
					supportInvalidateOptionsMenu();
    			}	    		
	    		
	    		// The progress is hidden even when no playlist came back.
	    		collapseRefreshAction();	    		
	    	} else if ("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		
	    	} else if ("com.ixlerel.dev5495.app60969.Podcast_1577758796_771dd8168b_25d812e598.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
	    		// constant.
	    		String playlistStatus = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS");
		   		if (playlistStatus != null) {
		   			PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
		   			switch (status) {
		   			case ERROR_LOADING:
		    			break;
		    		case ERROR_SAVING:
		    			break;
		   			case ERROR_EXPANDING:
		   				collapseRefreshAction();
		    			break;
		    		default:
		    			break;
		    		}
		    	}
	    	}
	    }
	}
	
	/**
	 * On connect, gives the service this playlist when it has none, or adopts the service's own
	 * instance when it already plays the same playlist, so both share one index and state. Then it
	 * starts a cache refresh pass and any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// the service runs in our own process, so its binder hands out the instance directly
			audioService = (AudioService) ((WeakReferenceBinder)service).ref.get();
			serviceBound = true;
			showsPlayerControls();
			
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    				audioService.setAutoPlay(usesAudioCache());
				} else {
					// A different, non-empty playlist in the service is left alone.
					if (playlist.isSamePlaylist(existingPlaylist)) { 
	    					playlist = existingPlaylist;
							audioService.playerType = 2;
							audioService.setAutoPlay(usesAudioCache());
							usesAudioCache();
	    					
							EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.setPlaylist(existingPlaylist);
	    					}
	    				}
				}
				
				usesAudioCache();
	    		// Playback marks in the cache depend on the service state, so they are refreshed
	    		// once the service is known.
	    		startCacheRefresh();
				
		    	// An auto-play index wins over a pending start of track 0; both are consumed here.
		    	if (autoPlayTrack >= 0) {
		    		playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
		    		playTrack(0);
					startPlaybackPending = false;
				}
			}
			
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;			
		}
	};
	
	/**
	 * On connect, selects the shared cache file, merges this screen's file into it, hands the
	 * service to the adapter and starts a refresh pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((WeakReferenceBinder)service).ref.get();
			audioCacheBound = true;						
			
			// The shared file is selected before the per-screen file is merged, the same order
			// onStart uses.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1577758796_771dd8168b_25d812e598_cache.dat");
			usesAudioCache();
			
			// Auto-play is enabled on the audio service only when it holds this playlist.
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setAutoPlay(true);
				}
			}
			
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(audioCacheService);
			}
			
			startCacheRefresh();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter stops reading the cache; audioCacheService itself is cleared in onStop.
			audioCacheBound = false;
			cacheSnapshot = null;
			usesAudioCache();
			
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(null);
			}
		}
	};
    
    /**
     * blinks the current time text
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	        @Override
			public void run() {	
	        	if (timeText != null) {
		        	// Each run flips visibility, so two runs make one visible and invisible cycle.
		        	if (blinkVisible) {
		        		timeText.setVisibility(View.VISIBLE);
		        	} else {
		        		timeText.setVisibility(View.INVISIBLE);
		        	}
		        	blinkVisible = !blinkVisible;
	        	}
	        }
	    });
    
    /**
     * requests the playback position from the service and shows it
     */
    private Runnable progressUpdater = new Runnable() {
	        @Override
	        public void run() {
	        	// Without a service nothing is shown and the updater does not reschedule itself.
	        	if (audioService == null) {
					return;
				}
	        	if (seekBar == null) {
	        		showsPlayerControls();
	        		return;	        		
	        	}
				int seekPosition = audioService.getPosition();
				// A position of -1 means the service has none; the bar is given -1 and the time
				// text shows "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
	            	if (timeText == null) {
	            		timeText = (TextView)findViewById(R.id.time_current);
	            	}
	            	if (timeText != null) {
	               		timeText.setText(FormatUtils.formatDurationMillis(seekPosition));
	            	}
				} else {
					seekBar.setProgress(seekPosition);
	            	if (timeText == null) {
	            		timeText = (TextView)findViewById(R.id.time_current);
	            	}
	            	if (timeText != null) {
	               		timeText.setText("0:00");
	            	}
				}
				
				// Runs again after 1000 ms through the seek bar while the service plays, and stops
				// rescheduling once it does not.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
	        }
	    };
}
