/*
 * Shows the podcast episode list and sends every playback, download, ringtone and share request as
 * an Intent to a service. The list is a RecyclerView with an EpisodeListAdapter, and this activity
 * acts as the adapter's click and context-menu listener. Each context-menu entry carries the list
 * position as its item id and the action as its group id, and onContextItemSelected dispatches on
 * that group id. Track info is fetched in two steps. Showing dialog 3 starts a background task in
 * onPrepareDialog, and its listeners call showStreamInfo, which fills the trackInfo* fields and
 * opens dialog 2. Lifecycle order matters: services and receivers exist only between onStart and
 * onStop, and most handlers check for null services before using them.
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
 * Podcast episode list. It binds AudioService and AudioCacheService between onStart and onStop and
 * listens for their local broadcasts only during that window. The playlist is either built
 * directly from the track resource arrays or loaded and expanded by the PlaylistManager service,
 * which hands the result back through setCurrentPlaylist/getCurrentPlaylist.
 */
public class Podcast_1577757449_129b9f06b7_bddd31dbfa extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
	/**
	 * Gates the "download and play" and "download" entries of the track context menu built in
	 * buildTrackMenu.
	 */
	private static boolean cacheEnabled;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * True while the track info dialog (id 2) should be visible. It is written to the saved state
	 * so a recreated activity can reopen the dialog, and the dialog's OK and cancel handlers reset
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings are the contents of dialog 2. showStreamInfo or the metadata
	 * listeners fill them, fillTrackInfoView copies them into views, and they round-trip through
	 * the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
	 * it and fillTrackInfoView reapplies it after layout, so a rotated dialog keeps its place.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending. It is set before
	 * showDialog(3), read by onPrepareDialog(3), parcelled on save, and cleared when the fetch
	 * ends or is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running track info task, kept so onDestroy and the progress dialog's cancel handler can
	 * cancel it.
	 */
	LoadTask trackInfoTask;
	/**
	 * isNewUrl compares a live stream's URI against this value, and a match takes the refresh path
	 * instead of a new metadata download. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Index of this activity class from ActivityLookup, used for the fallback share text. It is
	 * computed once, while still -1.
	 */
	int themeId = -1;
	private AudioCacheProvider cacheIndex;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Playlist shown by the adapter. It is replaced by the PlaylistManager result on load or
	 * expansion, and by the audio service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track arrays need expansion by the PlaylistManager service. It selects the
	 * load/save path in onCreate, onRestart and onStop, and is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and the audio service is available, refreshAdapter or the audio connection starts
	 * track 0 and then clears the flag.
	 */
	private boolean scrollToStartPending;
	/**
	 * Set while the activity is being kept across a configuration change
	 */
	private boolean retainingConfig;

	/**
	 * The next two fields hold the ringtone type (1 ringtone, 2 notification, 3 alarm) and list
	 * position across the settings screen, the permission dialog and the permission result. -1
	 * means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionAction = -1;
	/**
	 * Refresh menu item. It is null until the options menu is created, and null when the menu
	 * omits the refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was requested before refreshItem existed.
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu. Only expandable playlists set it.
	 */
	private boolean needRefreshAction;

	/**
	 * Stream mode read from the podcast preferences at every onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	private Toast toast = null;
	private int seekSentinel = -536870913;
	private int seekSentinelAlt = -536870913;
	/**
	 * Seek bar of a player bar. Null means there is nothing to update, and onStop clears it.
	 */
	private SeekBar seekBar;
	/**
	 * serviceBound becomes true on connection, while playerBindRequested is set as soon as
	 * bindService is called. onStop unbinds when either flag is set, so a bind that has not
	 * connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean playerBindRequested = false;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * These flags gate the ringtone (group 1), alarm (group 3), notification (group 2) and share
	 * (group 4) context actions. showShareAction places share in the toolbar instead of removing
	 * it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private TextView currentTimeView;
	/**
	 * Visibility that the blink timer applies on its next tick. It flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. It posts dialog and view work from task
	 * callbacks back onto that thread.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate. -1 means it was not available.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. -1 means none. It is consumed once, by
	 * refreshAdapter or by the audio connection.
	 */
	private int autoPlayIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Same bound/requested pair as the player binding, for the cache service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Current cache reconciliation task. startCacheStatusTask replaces it and onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	/**
	 * Each tick applies blinkVisible to the current-time label and then inverts the flag, so the
	 * label alternates between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Routine to update progress of currently playing track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Without a bound service there is nothing to read, and the updater stops without
        	// rescheduling.
        	if (audioService == null)
		        return;
        	// With no seek bar, the updater also stops here without rescheduling.
        	if (seekBar == null) {
        		isPlayerBarShown();
        		return;
        	}
			// A position of -1 means the service has no position. The bar still receives -1, and
			// the label shows "0:00".
			int pos = audioService.getPosition();
        	if (pos != -1) {
        		seekBar.setProgress(pos);
		        String timeText = FormatUtils.formatDurationMillis(pos);
		        if (currentTimeView == null)
			        currentTimeView = (TextView)findViewById(R.id.time_current);
		        if (currentTimeView != null)
	                currentTimeView.setText(timeText);
        	} else {
        		seekBar.setProgress(pos);
		        if (currentTimeView == null)
			        currentTimeView = (TextView)findViewById(R.id.time_current);
		        if (currentTimeView != null)
			        currentTimeView.setText("0:00");
        	}
        	// Reschedules itself every 1000 ms only while playing, so pausing or stopping ends the
        	// loop without an explicit removeCallbacks.
        	if (audioService.isPlaying())
        		seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1577757449_129b9f06b7_bddd31dbfa_activity_title);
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
		// Supplies the layout for the base class to install. onCreate then looks up R.id.recycler
		// in it.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first launched.
	 *
	 * @param savedInstanceState Activity's previously frozen state, if there
	 * was one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts from the services are registered through this manager in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1577757449_129b9f06b7_bddd31dbfa_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Keeps any index already set, so the lookup runs only when the field still holds -1.
		if (themeId == -1)
			themeId = ActivityLookup.indexOfActivityClass(this);
		boolean trackInfoPending;
		// trackInfoPending is true if dialog 2 was showing or a fetch was pending when the
		// activity was destroyed. It decides the playlist max age below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled in-flight item also counts as pending track info.
			if (gettingTrackInfo != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status message is pushed straight back into the title view.
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// Track to start playing automatically, if any
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		scrollToStartPending = false;
		// If the PlaylistManager is already loading or expanding from an earlier instance, its
		// broadcast will deliver the playlist, so no new request is made here.
		if (!Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_types, R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_files);
			// Expandable arrays get the refresh menu entry and an asynchronous load. The normal
			// max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 is passed when the track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable arrays build the playlist synchronously from the four track
				// resource arrays. The folder is the asset folder that onPrepareDialog and
				// setAsRingtone later join with each item's URI.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast_1577757449_129b9f06b7_bddd31dbfa/podcast_playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.tracks(
					this,
					R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_files,
					R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_titles,
					R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_descriptions,
					R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_types);
				trackBuilder.advanceType = Playlist.AdvanceType.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode";
				playlist = trackBuilder.build();
				// Creates the adapter at once, since this path produces no PlaylistManager
				// broadcast.
				refreshAdapter();
			}
		} else {
			// A fresh launch computes these flags. A recreated instance already restored them from
			// the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_types, R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_files);
				needRefreshAction = playlistExpandable;
	        }
			// Reshows the spinner for an expansion that is still running. If the menu does not
			// exist yet, startRefreshAnimation only records the request.
			if (Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Reads the current rotation from the default display and keeps it in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	private static String buildEventName() {
		// Produces "podcast_event" by lowercasing the fixed type name.
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Called just before the activity becomes visible to the user. Followed by
	 * onResume() if activity comes to foreground, or onStop() if becomes
	 * hidden.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start, so a change made in the preferences screen applies when the user
		// comes back.
		streamMode = PodcastPreferences.getStreamMode(this);
		// The requested flag is set before bindService, so a second onStart before the connection
		// arrives does not bind twice.
		if (!serviceBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent intentAudioService = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the same value this class puts on every play intent and assigns to
			// audioService.playerType.
			intentAudioService.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
			bindService(intentAudioService, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it stays running after onStop unbinds
		// it.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1577757449_129b9f06b7_bddd31dbfa_cache.dat");
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so every start registers exactly one instance.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			// PlaylistManagerReceiver reacts to each.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Called just before the activity becomes visible to the user, after it
	 * has been stopped, prior to it being started again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists re-sync on restart. The manager's stored status decides
		// between re-expanding and reloading the saved file with a one-day max age.
		if (playlistExpandable) {
			AdManager.resumeAds();
			PlaylistStatus status = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Called just before the activity starts interacting with the user. At
	 * this point the activity is at the top of the activity stack, with user
	 * input going to it.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity is about to be paused (partially or
	 * completely hidden). Should be fast in order to allow fast transition to
	 * next activity. Followed by onStop() if activity becomes invisible;
	 * otherwise, next activity will be resumed so followed by onResume().
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row and the playlist state to this activity's preferences.
		// restoreListPosition reads the row back.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Re-attaches the banner once the delayed ad load completes.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is about to become not visible. Preceded by
	 * onPause() and followed by onRestart() if returning to the activity, or
	 * onDestroy() if this activity is exiting.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist only when the manager is neither saving nor expanding. expandPlaylist
		// asks the manager to save after expanding.
		if (playlistExpandable && !Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// Cancelled before the cache service reference is cleared below, because the task reads
		// that reference in the background.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Unbinds when connected or still pending, then resets both flags so the next onStart
		// binds again.
		if (serviceBound || playerBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			playerBindRequested = false;
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		// The adapter drops its cache provider before the cache service is unbound, so rows stop
		// querying it.
		if (adapter != null)
			adapter.setCacheProvider(null);
		// Asks the cache service to persist its index before the binding goes away. The reference
		// passed may be null if the cache never connected.
		AudioCacheService.triggerSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again lazily when next needed.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and clears the deferred-start flag. Any expansion still
		// running is picked up again in onCreate or onRestart.
		stopRefreshAnimation();
	}

	/**
	 * Perform any final cleanup before an activity is destroyed. This can
	 * happen either because the activity is finishing (someone called
	 * finish() on it), or because the system is temporarily destroying this
	 * instance of the activity to save space. You can distinguish between
	 * these two scenarios with the isFinishing() method.
	 */
	@Override
	public void onDestroy() {
		// Cancels any running track info fetch and drops the pending item and the service
		// reference as the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Save/resume state if there is a configuration change
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in onCreate(Bundle) or
	 * onRestoreInstanceState(Bundle). The Bundle will be passed to both
	 * onCreate() and onRestoreInstanceState().
	 *
	 * @param outState Bundle to save into
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The in-flight item is stored only when present. Its presence on restore marks track info
		// as pending.
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is absent and onCreate restores 0.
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called to restore per-instance state that was saved by
	 * onSaveInstanceState(Bundle).
	 *
	 * @param savedInstanceState Bundle to restore from
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void expandPlaylist() {
		// Expansion runs in the PlaylistManager service and needs this ordering. A playlist with
		// folder, modes and item class but no tracks set here goes through the static setter
		// first. Then the EXPAND intent names the four arrays and the JSON file, and the result
		// returns as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1577757449_129b9f06b7_bddd31dbfa/podcast_playlist_1";
		builder.advanceType = Playlist.AdvanceType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode";
		Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_files);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_titles);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_descriptions);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1577757449_129b9f06b7_bddd31dbfa_track_types);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577757449_129b9f06b7_bddd31dbfa_playlist.json");
		// Saves the expanded playlist to the JSON file, which is why onStop skips its own save
		// during expansion.
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		// The first call creates the adapter with this activity as all three listeners. Later
		// calls only swap in the current playlist and, if bound, the cache provider.
		if (recyclerView.getAdapter() == null) {
			EpisodeListAdapter adapter = new EpisodeListAdapter(
				this,
				this,
				this,
				playlist,
				audioCacheService,
				R.layout.podcast_list_row_podcast_1577757449_129b9f06b7_bddd31dbfa
			);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheProvider(audioCacheService);
				}
			}
		}
		// Runs on every refresh, so a new playlist scrolls back to the saved row.
		restoreListPosition();

		// Handles autoplaying
		if (playlist != null && audioService != null) {
			// Worked case: AutoPlayTrack=3 with the service preparing gives playTrackAt(3). The
			// index then returns to -1 so later refreshes do not restart playback.
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is preparing, or is paused on a different
				// playlist.
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				// Clear the explicit play request
				autoPlayIndex = -1;
				scrollToStartPending = false;
			} else if (scrollToStartPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				scrollToStartPending = false;
			}
		}
	}

	@Override
	public final void openEpisode(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The Episode screen receives the playlist through the manager's static setter, not
		// through the intent, which carries only TRACK_INDEX.
		Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen opens only after the ad step, through DelayedStartAction.
		AdManager.showThen(this, new DelayedStartAction(this, intent));
	}

	private void playTrackAt(int index) {
		// The playlist's current index moves even when the adapter has no item there or the
		// service is unbound.
		Playlist pl = playlist;
		if (pl != null)
			pl.setCurrentIndex(index);
		AudioItem item = null;
		final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null) {
			// The service must hold this playlist before the play intent arrives, since the intent
			// carries only the track index.
			audioService.setPlaylist(pl);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			// Start up the service
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A non-negative stored progress becomes SEEK_TO. For example, 90000 resumes 90
				// seconds in. Negative values send no seek.
				int pos = audioCacheService.getProgress(item.uri);
				if (pos >= 0)
					intent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", pos);
			}
			startService(intent);
			// Forces the title view to be looked up again.
			trackTitleView = null;
			// Binds with the same intent if the connection was lost. The service has already been
			// started by the call above.
			if (!serviceBound) {
				playerBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is applied to the service, the local playlist and the shared preferences, in
		// that order.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		Playlist pl = playlist;
		if (pl != null)
			pl.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev5495.app60969.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name under REPEAT_MODE, and commit writes synchronously.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queuing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// As written, every playlist built, loaded or expanded here gets SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			Playlist pl = playlist;
			if (pl != null)
				shuffleMode = pl.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// The same preferences file that saveListState writes.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// With nothing saved yet, the default 0 scrolls to the top.
			int firstListIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstListIndex);
		}
	}

	private void saveListState() {
		// Save the state of the list
		if (layoutManager != null) {
			// Uses the first fully visible row. NO_POSITION, for example an empty list, is stored
			// as 0.
			int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListIndex == RecyclerView.NO_POSITION)
				firstListIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstListIndex);
					Playlist pl = playlist;
					if (pl != null) {
						// The playlist's state name and current index are stored next to the
						// scroll row.
						editor.putString("playerState", pl.state.name());
						editor.putInt("currentTrack", pl.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflate the options menu if this is the first time it has been shown for
	 * this Activity.
	 *
	 * @param menu The options menu.
	 * @return True if options menu is displayed, false otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is forced into the toolbar as an icon when enabled, and removed from the menu
		// otherwise.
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
		// Remembers the refresh item so the animation can expand it, and starts any animation that
		// was requested before the menu existed.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Prepare the menu to be shown to the user.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean matchesPlaylist = false;
			boolean hasCurrentTrack = false;
			boolean visible = false;
			// "Go to current track" is visible only when the service plays this same playlist and
			// the playlist has a current index other than -1.
			if (playlist != null && audioService != null) {
				matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				if (matchesPlaylist && pos != -1)
					hasCurrentTrack = true;
				visible = hasCurrentTrack;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate). You can use this method for any items for
	 * which you would like to do processing without those other facilities.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to continue the normal processing of the
	 * menu item, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the Episode screen at the current track without the ad step that openEpisode
			// uses. Otherwise a no_current_track toast is shown.
			case R.id.goto_current_track: {
				Playlist pl = playlist;
				boolean matchesPlaylist = false;
				int currentTrack = -1;
				if (pl != null && audioService != null) {
					matchesPlaylist = pl.isSamePlaylist(audioService.getPlaylist());
					currentTrack = pl.getCurrentIndex();
					if (matchesPlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast_1577757449_129b9f06b7_bddd31dbfa_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll row first, because the new playlist from expansion triggers
				// restoreListPosition.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = null;
				switch (item.getItemId()) {
					case R.id.shuffle_mode_on: {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						break;
					}
					case R.id.shuffle_mode_off:
					default:
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						break;
				}
				break;
			}
			// Without a playlist the repeat items stay unhandled and fall through to the
			// superclass.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// The service's current title is preferred, unless it equals the no_track
				// placeholder, followed by a space and the current item's URI. The result is
				// "listening to <title> <uri>", or the URI alone when there is no usable title.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildShareText(currentItem);
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, themeId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		// Unmatched ids, and repeat items without a playlist, go to the superclass.
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Gets whether audio player/service matches playlist
	 *
	 * @return True if the same, false otherwise
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Called when the context menu for this view is being built.
	 *
	 * @param menu     The context menu to be built
	 * @param position The position of the list item
	 */
	@Override
	public final void buildTrackMenu(ContextMenu menu, int position) {
		Playlist pl = playlist;
		// Every entry uses the list position as item id and the action as group id, and
		// onContextItemSelected decodes them. Invalid positions get no menu at all.
		if (pl != null && pl.isValidIndex(position)) {
			AudioItem item = pl.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Download, stream and playback entries need the cache service. The share entry below
			// does not.
			if (audioCacheService != null) {
				boolean isCurrentItem;
				// Branch rule: a remote, non-local item without a cached file gets download and
				// stream choices. Every other item gets play, pause, stop, rewind and delete on
				// the local or cached file.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasFile(item.uri)) {
					if (cacheEnabled) {
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
							// Download is offered unless the item is QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING. "Download and play" is also withheld while
							// STREAMING.
							canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
						// Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED
						// or PLAYING.
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// Current item means the service plays this same playlist and this position is
					// playable.
					isCurrentItem = audioService != null && pl.isSamePlaylist(audioService.getPlaylist()) && pl.isPlayable(position);
					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop is offered for the current item while it is playing or paused, and
					// rewind only once its position is past 0. For other items, rewind appears
					// when the cache holds saved progress above 0.
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentItem = audioService != null && pl.isSamePlaylist(audioService.getPlaylist()) && pl.isPlayable(position);
					// This branch reads the playback state from the playlist. syncServicePlaylist
					// copies it from the service on load.
					AudioService.PlaybackState playbackState = pl.state;
					if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
						// Play is shown unless this item is the current one and already Playing.
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentItem) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache service reports a file for this URI.
					if (item != null && audioCacheService.hasFile(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * This hook is called whenever an item in a context menu is selected.
	 *
	 * @param item The context menu item that was selected.
	 * @return boolean Return false to allow normal context menu processing to
	 * proceed, true to consume it here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The list position travels as the item id. -1 means the entry did not come from
		// buildTrackMenu.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 only records the item and shows the progress dialog. onPrepareDialog(3) then
		// starts the actual fetch.
		if (groupId == 6) {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem track = pl.getItem(position);
				if (track != null) {
					gettingTrackInfo = track;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
			case 1: {
				// Groups 1 to 3 set a ringtone, notification sound or alarm sound. System
				// write-settings permission is checked first, then storage permission inside
				// requestFileAccess.
				if (ringtoneEnabled) {
					if (isWriteSettingsAllowed())
						requestFileAccess(1, position);
					else
						requestSettingsAccess(1, position);
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (isWriteSettingsAllowed())
						requestFileAccess(2, position);
					else
						requestSettingsAccess(2, position);
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (isWriteSettingsAllowed())
						requestFileAccess(3, position);
					else
						requestSettingsAccess(3, position);
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Playlist pl = playlist;
					if (pl != null) {
						AudioItem track = pl.getItem(position);
						if (track != null) {
							String text = buildShareText(track);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			}
			// Group 11 downloads and then plays. Only remote, non-live items qualify. The
			// PendingIntent plays this position of this playlist when the download finishes.
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isRemote() && !track.source.isLive()) {
						// A fresh request code keeps this PendingIntent distinct, because intents
						// that differ only in extras would otherwise resolve to the same
						// PendingIntent.
						int requestCode = RequestCodes.nextCode();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, track.title, requestCode);
						if (playIntent != null) {
							// A bound service is called directly. Otherwise the same request goes
							// out as a DOWNLOAD intent with the URI, autoplay flag and
							// PendingIntent as extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, playIntent);
							} else {
								intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", track.uri);
								intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isRemote() && !track.source.isLive()) {
						// Plain download follows the same direct-or-intent pattern, with AUTOPLAY
						// false and no PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri, false);
						} else {
							intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", track.uri);
							intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			// Stream (14) and play (15) both go through playTrackAt. The cache service decides
			// whether the URI is streamed or read from its file.
			case 14: {
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service plays this same playlist and the position
			// is playable.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 18: {
				if (playlist != null) {
					boolean rewound = false;
					// Rewinding the current item seeks the player to 0 and clears its saved
					// progress. Any other item only has its saved progress reset to 0.
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							rewound = true;
						}
					}
					// The list is redrawn so the row's progress display reflects the reset.
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Delete
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Delete calls the bound service directly, or sends a DELETE intent with
						// the URI when the service is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(track.uri);
						} else {
							intent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, index, title);
		// Flags 0 leave any matching existing PendingIntent as it is.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
		// The play intent carries the track index, player type 2, the playlist id, the manager's
		// action prefix and an optional title. It also carries a PendingIntent that starts the
		// manager's load of the saved JSON playlist file.
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", index);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.TITLE", title);
		Intent loadIntent = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.createLoadIntent(context, "Podcast_1577757449_129b9f06b7_bddd31dbfa_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(
			context,
			RequestCodes.nextCode(),
			loadIntent,
			0
		);
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	private void requestFileAccess(int type, int position) {
		// Recorded before any dialog, so the dialog callbacks, the permission result or
		// onActivityResult can finish the request later.
		pendingPermissionType = type;
		pendingPermissionAction = position;
		// Without storage permission, the request code equals the ringtone type (1, 2 or 3), and
		// onRequestPermissionsResult maps it back. The rationale dialog is shown first when
		// Android asks for one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
								case Dialog.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Podcast_1577757449_129b9f06b7_bddd31dbfa.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								}
								default: {
									pendingPermissionType = -1;
									pendingPermissionAction = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingPermissionType = -1;
							pendingPermissionAction = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With permission already granted, the ringtone is set at once and the pending fields
			// are cleared.
			switch (type) {
				case 1: {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
	}

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button id passed to
		// onClick.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request codes 1, 2 and 3 are the ringtone types chosen in requestFileAccess. Only
			// the first grant result is checked.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	private void requestSettingsAccess(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionAction = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case Dialog.BUTTON_POSITIVE: {
							// Opens the system write-settings screen for this package. Request
							// code 50 brings the user back to onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev5495.app60969"));
							startActivityForResult(intent, 50);
							break;
						}
						default: {
							pendingPermissionType = -1;
							pendingPermissionAction = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingPermissionType = -1;
					pendingPermissionAction = -1;
				}
			}
		);
	}

	private boolean isWriteSettingsAllowed() {
		boolean allowed = false;
		// Before Android M, apps declare this permission in the manifest, so it is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	void showStreamInfo(final AudioItem item, final DownloadResult info) {
		// Called by the track info listeners, possibly off the main thread. The task fields are
		// cleared at once, and all view work is posted to the handler.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			// The UI stuff needs to be on UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// DownloadResult.empty() is the "no metadata" result and is compared by reference.
					// It produces the title and description only.
					if (info != null && info != DownloadResult.empty()) {
						String newLine = System.getProperty("line.separator");
						// Worked example: title "Radio" with stream text "Now: X" becomes "Radio",
						// two line separators, then "Now: X". Empty stream text leaves just
						// "Radio".
						if (info.text().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.text();
						else
							trackInfoTitle = item.title;
						StringBuilder builder = new StringBuilder();
						// A non-zero online value selects the online status string.
						builder.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied, so fillTrackInfoView hides those rows
					// for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					// Show the track info when the user is done waiting
					showingTrackInfo = true;
					// showDialog(2) creates the dialog if needed and then calls
					// onPrepareDialog(2), which fills the views from the fields set above.
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The track info fetch is over: its task and pending item are dropped.
	 */
	void endTrackInfoFetch() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * A fresh track info opens the dialog scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private boolean isNewUrl(String url) {
		// A null URL counts as not new, so a live item without a URI takes the refresh path in
		// onPrepareDialog.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Displays the appropriate type of dialog for this activity.
	 *
	 * @return Dialog The new dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView, so fillTrackInfoView and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag so the dialog is not restored
							// after recreation.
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
			}
			case 3: {
				// Indeterminate spinner shown while a fetch runs. Each show triggers
				// onPrepareDialog(3), which starts the fetch.
				ProgressDialog progressDialog = new ProgressDialog(Podcast_1577757449_129b9f06b7_bddd31dbfa.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch; a cancelled task reports
						// nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}

				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Copies the trackInfo* fields into the track info dialog's views (dialog 2) while it is
	 * showing.
	 */
	void fillTrackInfoView() {
		// Does nothing unless the dialog is meant to be showing and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				// An empty or null title shows the track_has_no_title string.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleTextView.setText(trackInfoTitle);
				else
					titleTextView.setText(getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (artist, album, year, stream info, description) follows the
			// same rule: heading, divider line and text are VISIBLE when the text is non-empty,
			// and all three are GONE otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumTextView != null)
					albumTextView.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearTextView != null)
					yearTextView.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null)
					shoutcastTextView.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description is laid out. An
					// earlier scrollTo could be clamped to the old content height.
					final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null)
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null)
					descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				fillTrackInfoView();
				break;
			}
			case 3: {
				// Runs on every show of dialog 3 and starts a fetch for the pending item.
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					// Live streams whose URI differs from lastBadHtml get a MetadataTask on the
					// URI. Otherwise the refresh runnable is posted instead of downloading again.
					if (item.source.isLive()) {
						if (isNewUrl(item.uri)) {
							gettingTrackInfo = item;
							// A failed status page arrives as DownloadResult.empty(), so showStreamInfo
							// falls back to basic info instead of failing.
							MetadataTask metadataTask = new MetadataTask(new Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoDownloadListener(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							handler.post(new Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoRefreshRunnable(this, item));
						}
					} else {
						gettingTrackInfo = item;
						// Assets are opened through the playlist folder. For folder "a/b" and uri
						// "x.mp3" the path is "a/b/x.mp3", and a null or empty folder uses the uri
						// alone.
						if (item.isAsset()) {
							AssetLoadTask assetLoadTask = new AssetLoadTask(new Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoMetadataListener(this, item));
							trackInfoTask = assetLoadTask;
							try {
								String uri = item.uri;
								String path = playlist.folder;
								String filePath = (path != null && !"".equals(path)) ? path + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								assetLoadTask.execute(afd);
							} catch (IOException ex) {
								// When the asset cannot be opened, the pending fetch is dropped,
								// the progress dialog closes and a toast tells so.
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoErrorRunnable(this));
								}
							}
						} else {
							// Non-asset, non-live items are read by MetadataLoadTask from their
							// URI.
							MetadataLoadTask metadataLoadTask = new MetadataLoadTask(new Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoMetadataListener(this, item));
							trackInfoTask = metadataLoadTask;
							metadataLoadTask.execute(item.uri);
						}
					}
				} else {
					// With no pending item there is nothing to fetch, and the progress dialog is
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Processes the result of launching another activity and returning to this
	 * one, such as when requesting user input through a dialog.
	 *
	 * @param requestCode Integer code associated with the originating request.
	 *                    This code is the one supplied to startActivityForResult(android.content.Intent,
	 *                    int)
	 * @param resultCode  Integer code returned by the child activity through
	 *                    its setResult() method
	 * @param data        Intent object, which can be used to return data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Return from the write-settings screen. If permission is now granted, the saved
			// request continues with the storage permission step. Otherwise it is dropped.
			case 50: {
				if (isWriteSettingsAllowed()) {
					if (pendingPermissionType != -1 && pendingPermissionAction != -1)
						requestFileAccess(pendingPermissionType, pendingPermissionAction);
				} else {
					pendingPermissionType = -1;
					pendingPermissionAction = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice() {
		boolean hasPhone = false;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only a device reporting PHONE_TYPE_NONE
		// counts as having no phone.
		if (manager == null)
			hasPhone = true;
		else
			hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	private void setAsRingtone(int index, int type) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and ringtones only on phone devices. Only then is SetRingtoneService
		// started with the item, folder and type.
		if (isExternalStorageMounted()) {
			Playlist pl = playlist;
			if (pl != null) {
				AudioItem item = null;
				if (pl.isValidIndex(index))
					item = pl.getItem(index);
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_FOLDER", pl.folder);
						intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Only the three RingtoneManager types used in this class are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, date) uri" from the parts that are present. For example, title
	 * "Ep 1" with album "B" only gives "Ep 1 (B) uri". With no title the URI alone is used. A
	 * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String buildShareText(AudioItem item) {
		String title = "";
		String artist = "";
		String album = "";
		String date = "";
		if (item != null) {
			title = item.title;
			// The detail part needs a non-empty title. Without one, only the URI is used.
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasDate) {
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date without the time.
							CharSequence formattedValue = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							title += ", " + formattedValue;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							CharSequence formattedValue = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							title += ", " + formattedValue;
						}
					} else {
						if (hasDate) {
							CharSequence formattedValue = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							title += formattedValue;
						}
					}
					title += ")";
				}
				// The title is non-empty in this branch, so the URI always follows after a space.
				if (title.length() > 0)
					title += " ";
				title += item.uri;
			} else {
				title = "";
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					title = item.uri;
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Called when a button is clicked
	 *
	 * @param view The view that was clicked
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				AudioService service = audioService;
				if (service != null) {
					service.setPlaylist(playlist);
					service.playerType = 2;
					final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					// Play starts at the playlist's current index, or at 0 when there is no
					// playlist.
					intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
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
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast each time. A null mode or no playlist counts as OFF.
				Playlist.RepeatMode nextRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (nextRepeatMode) {
					case ALL_TRACKS: {
						nextRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK: {
						nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case OFF: {
						nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
						break;
					}
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, only the request is recorded, and onCreateOptionsMenu starts
		// the animation once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks whether the cache file for the given name exists on storage.
	 */
	private static boolean hasCachedFile(AudioCacheService service, String fileName) {
		// Requires a service and a non-empty file name, then checks for that file in the service's
		// cache directory.
		return service != null && fileName != null && fileName.length() > 0
			&& new File(service.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Cancels the earlier task, then starts a new one and keeps it in cacheStatusTask for onStop to cancel.
	 */
	private void startCacheStatusTask() {
		if (cacheStatusTask != null)
			cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.execute();
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the currently
	 * playing track selected when the service already plays this playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			// A service without a playlist just receives the loaded one, with no index carry-over.
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				// When the service's playlist differs from the screen's but is the same as the
				// loaded one, the playing position is carried over. The service's own index is
				// used if it still points at the current item. Otherwise the loaded playlist is
				// searched by item, then by URI.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int itemIndex = audioPlaylist.getCurrentIndex();
					if (itemIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							itemIndex = loadedPlaylist.indexOfItem(item);
							if (itemIndex == -1)
								itemIndex = loadedPlaylist.indexOfUri(item.uri);
						} else {
							itemIndex = -1;
						}
					}
					// An index of -1 leaves the loaded playlist's own current index unchanged.
					if (loadedPlaylist.isValidIndex(itemIndex))
						loadedPlaylist.setCurrentIndex(itemIndex);
				}
				// The loaded playlist takes the service's playback state, which buildTrackMenu
				// reads.
				loadedPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	private static boolean isPlayerBarShown() {
		return false;
	}

	private static boolean isNowPlayingShown() {
		return false;
	}

	private static boolean needsMediaReload() {
		// This value is what the audio connection passes to setAutoPlay.
		return true;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	/**
	 * Registered in onStart for the ringtone service's "set" and "error" broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			needsMediaReload();
			String action = intent.getAction();
			// A cache status change redraws every row.
			if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					Playlist pl = playlist;
					if (pl != null) {
						int itemIndex = pl.indexOfUri(uri);
					}
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted-file toast appears only when the URI belongs to this playlist.
				String uri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int itemIndex = playlist.indexOfUri(uri);
					if (itemIndex != -1)
						Toast.makeText(Podcast_1577757449_129b9f06b7_bddd31dbfa.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
				if (fileName != null) {
					// Reacts only to the two cache files that onStart and the cache connection
					// switch to and merge. It re-runs cache reconciliation and redraws the list.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1577757449_129b9f06b7_bddd31dbfa_cache.dat")) {
						startCacheStatusTask();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors with a non-empty message are shown as a long toast.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast_1577757449_129b9f06b7_bddd31dbfa.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the network and the
	 * player. It returns whether any entry changed, so the UI thread redraws only then.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStatusTask() {}

		// This runs on a background thread
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean hasChanged = false;
			Playlist pl = playlist;
			// Read once, so the field being cleared in onStop does not affect this run.
			final AudioCacheService audioCacheService = Podcast_1577757449_129b9f06b7_bddd31dbfa.this.audioCacheService;
			if (pl != null && audioCacheService != null) {
				// Protection requires being on Wi-Fi and having the cached file on disk. QUEUED
				// downloads start only while online.
				boolean canSetProtected = NetworkState.isOnWifi();
				boolean isAutoDownload = NetworkState.isOnline();
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() is a placeholder that matches no playlist item when the
					// service plays another playlist.
					AudioItem curItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					// isCancelled is checked on each item, so a cancel from onStop or
					// startCacheStatusTask ends the loop early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameUri = item.isSameAs(curItem);
							// update cached or background download status for
							// the item
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A protected entry that loses Wi-Fi or its file is unprotected.
								// An unprotected DOWNLOADED entry is protected when both
								// conditions hold, and reset to NONE otherwise.
								if (cacheItem.protectedFlag) {
									if (!(canSetProtected && hasCachedFile(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setProtected(uri, false);
										hasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canSetProtected && hasCachedFile(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setProtected(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameUri)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}
							// The player's current item takes its state from the player: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (isSamePlaylist && isSameUri) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									hasChanged = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the protection rules are applied.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.protectedFlag) {
									if (!(canSetProtected && hasCachedFile(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setProtected(uri, false);
										hasChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canSetProtected && hasCachedFile(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setProtected(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									hasChanged = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return hasChanged;
		}

		// This runs on UI thread
		@Override
		protected void onPostExecute(final Boolean hasChanged) {
			// Skips the redraw when cancelled or when nothing changed.
			if (!isCancelled() && hasChanged && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Player broadcasts are ignored unless the service plays this same playlist.
			if (!isPlaybackActive())
				return;
			if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position is shown on the seek bar and, formatted, in the
					// current-time label.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = FormatUtils.formatDurationMillis(seekPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(timeText);
				} else {
					isPlayerBarShown();
				}
			} else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingShown();
			} else if ("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
				// Player errors replace the track title text through setStatusText.
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	private void setStatusText(String status) {
		// Kept in statusText so it survives recreation through the saved state.
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. A service with no
				// playlist also counts as active.
				boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist replaces the current one with repeat OFF and the
					// activity's shuffle mode. It is synced to the service, shown in the adapter
					// and saved back to the JSON file. The menu is then rebuilt so the
					// current-track item updates.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoad();
					isPlayerBarShown();
					needsMediaReload();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager cannot load the saved playlist, it is expanded from the track
				// arrays instead.
				expandPlaylist();
			} else if ("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but without savePlaylist, since expansion saves on its
				// own. The spinner stops even when no playlist came back.
				boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					needsMediaReload();
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra holds a PlaylistStatus constant name. valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the JSON playlist if it is no newer than maxAge milliseconds,
		// where 0 is passed when restoring track info. The outcome arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.action.LOAD", null, this, Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577757449_129b9f06b7_bddd31dbfa_playlist.json");
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577757449_129b9f06b7_bddd31dbfa.PlaylistManager.action.SAVE", null, this, Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577757449_129b9f06b7_bddd31dbfa_playlist.json");
		// The SAVE intent carries only the file name. The playlist itself is handed over through
		// the static setter before the service starts.
		Podcast_1577757449_129b9f06b7_bddd31dbfa_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background color of -1 is ignored and the previous toolbar color is kept.
		if (backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
		    final ComponentName name,
		    final IBinder binder) {
			// The binder is a WeakReferenceBinder, and the service instance is taken from its
			// reference.
			audioService = (AudioService)((WeakReferenceBinder)binder).ref.get();
			serviceBound = true;
			isPlayerBarShown();
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// A service already holding a non-empty, same playlist gives the screen its
				// instance, so index and state are shared with the player. A different non-empty
				// playlist is left alone. An empty or missing one receives this screen's playlist.
				if (pl != null && pl.size() != 0) {
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						audioService.playerType = 2;
						audioService.setAutoPlay(needsMediaReload());
						needsMediaReload();
						final EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(needsMediaReload());
				}
				needsMediaReload();
				// Cache states are reconciled now that the player state is known.
				startCacheStatusTask();
				// Autoplay waits for the connection when refreshAdapter ran before the service was
				// bound.
				if (autoPlayIndex >= 0) {
					// Start playback of the explicitly requested track
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					scrollToStartPending = false;
				} else if (scrollToStartPending) {
					// Start playback from the first track
					playTrackAt(0);
					scrollToStartPending = false;
				}
			}
			// Rebuilds the menu so the current-track item reflects the service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared. The service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
		    final ComponentName name,
		    final IBinder binder) {
			audioCacheService = (AudioCacheService)((WeakReferenceBinder)binder).ref.get();
			cacheBound = true;
			// Selects the shared cache file, then merges this screen's own file into it. The
			// LOADED branch of the cache receiver reacts to these two names.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast_1577757449_129b9f06b7_bddd31dbfa_cache.dat");
			needsMediaReload();
			// Autoplay is turned on when the service plays this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setAutoPlay(true);
			// Rows start showing cache status once the provider is set, and a reconciliation pass
			// follows.
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheProvider(audioCacheService);
			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// On disconnect, the adapter stops querying the cache. The service field itself is
			// cleared in onStop.
			cacheBound = false;
			cacheIndex = null;
			needsMediaReload();
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheProvider(null);
		}
	};
}
