/*
 * Shows a podcast episode list and controls its playback, downloads and per-track tools. It builds
 * or loads a playlist, shows it in a RecyclerView through EpisodeListAdapter, and binds to
 * AudioService for playback and to AudioCacheService for downloads and saved track progress.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes all
 * of it after saving an expandable playlist and cancelling the cache status task. An expandable
 * playlist is loaded from, or expanded into, a JSON file by the playlist manager service, whose
 * broadcasts replace the playlist field and resync the audio service. Track info uses two managed
 * dialogs: the progress dialog starts a metadata load, and its result fills the fields that the
 * info dialog shows.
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

/**
 * Implements three listener interfaces: onClick serves the transport buttons, and openEpisode and
 * buildTrackMenu are called back by EpisodeListAdapter for row taps and long presses.
 */
public class Podcast_1577758033_b3bf1d45ec_28174cd472 extends AndromoActivity implements View.OnClickListener, 
EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
	
	/**
	 * Gates the download entries in buildTrackMenu; being static, it is shared by every instance
	 * of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared helper that isParentReachable asks with the key "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * True when the track resource arrays make Playlist.isExpandable hold; it selects the
	 * load-or-expand path through the playlist manager instead of an in-place build, and it
	 * survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Playlist shown in the list; onServiceConnected swaps in the service's own instance when it
	 * is the same playlist, and the playlist manager broadcasts replace it after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Asks for track 0 to start once both the audio service and the list are ready; whichever of
	 * onServiceConnected or populateList handles it clears it after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Restored from and saved under the bundle key "LastBad7Html"; hasNewStatus compares an item
	 * uri against it to decide whether a live item's status must be fetched.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Local broadcast manager through which all four receivers are registered in onStart and
	 * removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Taken from the weak reference inside the binder; null before the first connection and again
	 * after onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioCacheProvider adapterSource;
	/**
	 * Set when the cache connection arrives and cleared in onStop; where it is null, the download
	 * and delete actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The running CacheStatusTask; startCacheStatusTask cancels the old one before it stores a new
	 * one, so at most one is referenced at a time.
	 */
	private CacheStatusTask metadataTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private int toolbarColor;
	
	//Track Info
	
	boolean showingTrackInfo;
	/**
	 * Item whose track info is being fetched while the progress dialog is up; it is saved as a
	 * Parcelable, so a recreated activity can tell that a fetch was cut short.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Inflated in onCreateDialog for the track info dialog; fillTrackInfoView writes into it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are written by fillTrackInfo, read by fillTrackInfoView, and
	 * round-tripped through the bundle so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog; it is reapplied after layout in fillTrackInfoView
	 * and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	
	/**
	 * Load that feeds the track info dialog; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	LoadTask currentLoadTask;
	
	/**
	 * A single toast, created lazily by setRepeatMode and reused, so repeated taps change its text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Index of this activity class from ActivityLookup, computed once in onCreate; the share paths
	 * use it to look up the activity title as a fallback message.
	 */
	int colorSeed = -1;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it from load callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Permissions
	private int pendingPermissionGroup = -1;
	/**
	 * Menu group and list position of a ringtone request that waits on a permission dialog or the
	 * system settings screen; -1 in both means nothing is pending, and the group also serves as
	 * the permission request code.
	 */
	private int pendingPermissionItem = -1;

	// Ringtone Group
	private static final int GROUP_RINGTONE 	= 1;
	/**
	 * Context menu groups for the three ringtone targets; requestPermissionAndSetRingtone and
	 * onRequestPermissionsResult map them to the ringtone types below.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_OTHER_SOUND  = 3;
	
	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE     = 1;
	/**
	 * Type codes sent to SetRingtoneService; getRingtoneTypeName accepts only these three values
	 * and throws for any other.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM        = 4;
	
    private static final int GROUP_SHARE = 4;
    /**
     * GROUP_TRACK_INFO is tested before the switch in onContextItemSelected, so it never reaches a
     * case label.
     */
    private static final int GROUP_TRACK_INFO = 6;
	
	/**
	 * Last text put in the track title view; saved and restored so an error message outlives
	 * recreation.
	 */
	private String statusText;
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog, and onPrepareDialog refills or
	 * restarts it on every show.
	 */
	final int DIALOG_TRACK_INFO = 2;
	final int DIALOG_GETTING_METADATA = 3;
	
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Context menu groups 11 to 19; the group id picks the action in onContextItemSelected, while
	 * the item id carries the list position.
	 */
	private static final int GROUP_DOWNLOAD          = 12;
    private static final int GROUP_CANCEL_DOWNLOAD   = 13;
    private static final int GROUP_PLAY_STREAM       = 14;
    private static final int GROUP_PLAY              = 15;
    private static final int GROUP_PAUSE             = 16;
    private static final int GROUP_STOP              = 17;
    private static final int GROUP_REWIND            = 18;
    private static final int GROUP_DELETE            = 19;
    
    private boolean audioBound = false;
	/**
	 * A started flag is set when bindService is called and a bound flag when the connection
	 * arrives; onStart skips binding if either is set, and onStop unbinds if either is set, so a
	 * bind still in flight is also released.
	 */
	private boolean audioStarted = false;
	private boolean cacheBound;
	private boolean cacheStarted;
	
	private boolean configRetained;
	
	/**
	 * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
	 * the animation once the refresh item is found.
	 */
	private boolean refreshPending;
	/**
	 * Non-null only while the menu keeps the refresh item, which requires needRefresh.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh entry; it follows playlistExpandable on a fresh
	 * start.
	 */
	private boolean needRefresh;
	/**
	 * Looked up lazily by setStatusText; onStop and playTrack reset it to null so the next call
	 * finds the view again.
	 */
	private TextView trackTitleView;
	
	private boolean ringtoneEnabled = false;
	private boolean writeSettingsEnabled = false;
	private boolean storageEnabled = false;
	/**
	 * Feature switches: the first three gate the ringtone groups in onContextItemSelected, and
	 * shareEnabled gates the share entry and its handler.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
	 * the item is removed.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Reread from PodcastPreferences on every onStart, so a change in the preferences screen
	 * applies when the user comes back.
	 */
	private StreamMode playerType = StreamMode.STREAM;
	
	/**
	 * Track requested by the "AutoPlayTrack" intent extra, -1 when absent; onServiceConnected or
	 * populateList plays it once and resets it to -1.
	 */
	private int autoPlayIndex = -1;
	
	private SeekBar seekBar;
	/**
	 * Position display; the progress runnable and the POSITION_CHANGED broadcast update these only
	 * while they are non-null.
	 */
	private TextView currentTimeView;
	
	private int defaultFlags = -536870913;
	private int defaultFlagsCopy = -536870913;
	
	/**
	 * Toggled on each blink tick, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	
	private int displayRotation = -1;
	
    /**
     * On connection, this either adopts the service's instance of the same playlist or hands ours
     * to a service that has none, then refreshes cache states and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
        	
        	// The binder holds only a weak reference, so get() can return null if the service is
        	// already gone; the check below covers that.
        	WeakReferenceBinder binder = (WeakReferenceBinder) service;
        	audioService = (AudioService) binder.ref.get();
            audioBound = true;
            
            if (playlist != null && audioService != null) {
            
            	Playlist audioServicePlaylist = audioService.getPlaylist();
            	
            	// A non-empty service playlist is adopted only when it is the same playlist; a
            	// different playlist is left to keep playing, and ours stays local until the user
            	// plays a track.
            	if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
            		
           			if (playlist.isSamePlaylist(audioServicePlaylist)) {
           				// Adopting the service's instance keeps our current index and playback
           				// state in step with the player.
           				playlist = audioServicePlaylist;
           				audioService.playerType = 2;
           				audioService.setAutoPlay(true);
           				EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
           				if (adapter != null) {
           					adapter.setPlaylist(audioServicePlaylist);
           				}
           			}
           		
            	} else {
            		// The service has no playlist or an empty one, so ours becomes its playlist at
            		// once.
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            		audioService.setAutoPlay(true);
            	}
            	
            	// Cache states can now be matched against the service's current item.
            	startCacheStatusTask();
            	
            	// An explicit track index wins over the track-0 request, and both requests are
            	// cleared after this single attempt.
            	if (autoPlayIndex >= 0) {
            		playTrack(autoPlayIndex);
            		autoPlayIndex = -1;
            		autoPlayPending = false;
            	} else if (autoPlayPending) {
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
            
            // Runs onPrepareOptionsMenu again so goto_current_track reflects the service that has
            // just become known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connection, this selects the shared cache file, merges this screen's cache file into it,
     * gives the adapter its provider and refreshes cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
        	
        	WeakReferenceBinder binder = (WeakReferenceBinder) service;
        	audioCacheService = (AudioCacheService) binder.ref.get();
            cacheBound = true;
            
            // The switch must come before the merge so the entries are merged into the shared
            // file; onStart repeats the same pair for a service that is already bound.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1577758033_b3bf1d45ec_28174cd472_cache.dat");
            
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            	audioService.setAutoPlay(true);
            }
            
            // The adapter may not exist yet while a playlist is still loading; in that case
            // populateList hands it the provider later.
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCacheProvider(audioCacheService);
            }
    		
    		startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adapterSource = null;
			// Rows stop reading cache state from the lost service.
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(null);
			}
        }
    };
	
	/**
	 * Alternates the time label on each tick: the first tick, with blinkVisible false, hides it
	 * and flips the flag, so the next tick shows it again.
	 */
	private BlinkTimer  blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Periodic runnable that updates the current playback position once a second.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
        	// Rescheduled only while the service reports playing, so the loop stops by itself once
        	// playback pauses or stops.
        	if (audioService == null) {
        		return;
        	}	
            if (seekBar != null) {
            	
            	int playerPosition = audioService.getPosition();
            	// A position of -1 means the player has none; the label then reads 0:00.
            	if (playerPosition != -1) {
            		seekBar.setProgress(playerPosition);
					setCurrentTimeText(FormatUtils.formatDurationMillis(playerPosition));
            	}
            	else {
            		seekBar.setProgress(playerPosition);
					setCurrentTimeText("0:00");
            	}
            	if (audioService.isPlaying()) {
            		seekBar.postDelayed(progressRunnable, 1000L);
            	}
            }
        }
    };
    
	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached, using the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}
    
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1577758033_b3bf1d45ec_28174cd472_activity_title);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list first, then restores the saved state, then reads the launch intent, and
		// only then builds the playlist or asks for it, because populateList and loadPlaylist
		// depend on that state.
		super.onCreate(savedInstanceState);
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast_1577758033_b3bf1d45ec_28174cd472_activity_title);
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		
		// Computed once per instance; -1 marks it as not yet known.
		if (colorSeed == -1) {
			colorSeed = ActivityLookup.indexOfActivityClass(this);
		}
		
		// True when the info dialog was showing or a fetch was in progress; it forces the playlist
		// load below to use a max age of 0.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, so this also counts as getting
			// track info.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the restored text back into the title view right away.
			if (this.statusText != null) setStatusText(statusText);
			
	        this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		
		// Use the Intent that started this activity to read the track to auto-play.
		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is already loading or expanding, no second request is sent; this screen
		// waits for that request's broadcast instead.
		if (!Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_types, R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// MAX_AGE_MILLISECS is 24*60*60*1000 = 86,400,000 ms (one day) on a normal start,
				// and 0 when track info was showing or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			}
			
			else
			{
				// Non-expandable: the playlist is built in place from the resource arrays, with
				// files under the asset folder set here, manual advance and repeat off.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast_1577758033_b3bf1d45ec_28174cd472/podcast_playlist_2";
				Playlist.PlaylistBuilder tracksBuilder = builder.tracks(this, 
														 R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_files,
														 R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_titles,
													     R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_descriptions,
														 R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_types);
				tracksBuilder.advanceType = Playlist.AdvanceType.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472_Episode";
				playlist = tracksBuilder.build();
				
				// The list can be filled at once, since no load has to finish first.
				populateList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start, expandability is worked out again and needRefresh mirrors it;
				// after recreation the values from the bundle stand.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_types, R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_files);
			}
			if (Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.isExpanding(this)) {
				// Shows the busy indicator while the running expand finishes; if the menu does not
				// exist yet, the request is held in refreshPending.
				startRefreshAnimation();
			}
		}

		// Volume keys change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	private static String getEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase().concat("_event");
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Reread on every start so a preference change made elsewhere takes effect.
		playerType = PodcastPreferences.getStreamMode(this);

		if (!audioBound && !audioStarted) {
			
			audioStarted = true;
			
			// Binds with BIND_AUTO_CREATE only; the PLAYER_TYPE extra 2 matches the playerType of
			// 2 that the rest of this class assigns on the service.
			Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);

			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!this.cacheBound && !this.cacheStarted) {
			this.cacheStarted = true;
			
			// Started as well as bound, so the cache service keeps running after onStop unbinds;
			// BIND_IMPORTANT raises its priority while bound.
			Intent cacheIntent = new Intent("com.ixlerel.dev5495.app60969.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
		
			this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (this.cacheBound && this.audioCacheService != null) {
			// Already bound: the cache file switch and merge from onServiceConnected are applied
			// again.
			audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1577758033_b3bf1d45ec_28174cd472_cache.dat");
		}
		
		if (this.cacheReceiver == null) {
			// Cache broadcasts: status changes, finished, already cached, deleted, cache file
			// loaded, cancelled and error.
			IntentFilter filter = 
			 	new IntentFilter("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}
		
		if (this.audioReceiver == null) {
			// Audio broadcasts are handled only while the service holds our playlist, as checked
			// in AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app60969.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			this.broadcastManager.registerReceiver(this.audioReceiver, filter);
		}
		
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}
		
		if (this.playlistReceiver == null) {
			// The playlist manager replies to LOAD, SAVE and EXPAND requests through these
			// actions.
			IntentFilter filter = 
			 	new IntentFilter("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			 	filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			 	filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			 	filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			 	filter.addAction("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.ERROR");
			 	filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist needs refreshing: EXPANDED status triggers a new expand,
		// SAVED reloads with a one-day max age, and any other status leaves things as they are.
		if (this.playlistExpandable) {
			AdManager.resumeAds();
			PlaylistStatus status = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		// Stores the scroll row so populateList can restore it later.
		this.saveListPosition();
		
		this.configRetained = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is saving or expanding, since an expand already saves its
		// result through SAVE_AFTER_EXPANDING.
		if (this.playlistExpandable && !Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (this.metadataTask != null) 
		{
			// Cancelled before the service references it reads are released below.
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		
		if (this.audioBound || this.audioStarted) 
		{
			// Also unbinds a bind that has not connected yet, which the started flag tracks.
			this.unbindService(audioConnection);
			this.audioBound = false;
			this.audioStarted = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter drops the cache provider before the service reference is cleared.
			adapter.setCacheProvider(null);
		}

		// Asks the cache service to persist its state before the connection is released;
		// audioCacheService may already be null here.
		AudioCacheService.triggerSave(this, audioCacheService);

		if (this.cacheBound || this.cacheStarted) 
		{	
			unbindService(cacheConnection);
			this.cacheBound = false;
			this.cacheStarted = false;
			audioCacheService = null;
		}
		
		if (this.cacheReceiver != null) 
		{
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		if (this.audioReceiver != null) 
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.ringtoneReceiver != null) 
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) 
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// View references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// The playlist receiver is gone, so no EXPANDED broadcast would stop the animation later.
		this.stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		
		if (this.currentLoadTask != null) {
			// Cancels the load so its listener does not post into a destroyed activity.
			this.currentLoadTask.cancel(true);
			this.currentLoadTask = null;
		}
		
		this.pendingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being retained across a configuration change; onPause
		// clears the flag.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void expandPlaylist() {
		// Publishes an empty template playlist with the same settings as the in-place build, then
		// sends EXPAND with the four resource array ids and the JSON file name; the result returns
		// as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1577758033_b3bf1d45ec_28174cd472/podcast_playlist_2";
		builder.advanceType = Playlist.AdvanceType.MANUAL;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472_Episode";
		
		// The manager reads the template through this static slot, so it has to be set before the
		// service is started.
		Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_files);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_titles);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_descriptions);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1577758033_b3bf1d45ec_28174cd472_track_types);
		
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758033_b3bf1d45ec_28174cd472_playlist.json");
		// Makes the manager save the expanded playlist itself, which is why onStop and
		// PLAYLIST_EXPANDED do not save again.
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshAnimation();
	}
	
	private void populateList() {
		// Creates the adapter only once and updates it afterwards, restores the scroll row, then
		// carries out any pending auto-play.
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			EpisodeListAdapter adapter = new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1577758033_b3bf1d45ec_28174cd472);
			recyclerView.setAdapter(adapter);
		}
		else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheProvider(audioCacheService);
				}
			}
		}

		restoreListPosition();
		
		// Without a connected service the auto-play request stays pending, and onServiceConnected
		// handles it.
		if (playlist != null && audioService != null) {
			
			boolean playlistIsPlaying = false;
			
			if (autoPlayIndex >= 0) {
				playlistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
				// Auto-play starts only when the service is preparing, or paused on a different
				// playlist, so running playback is not interrupted. The request is cleared either
				// way.
				if (audioService.isPreparing() || (audioService.isPaused() && !playlistIsPlaying)) {
	        		playTrack(autoPlayIndex);
				}
        		autoPlayIndex = -1;
        		autoPlayPending = false;
			} else if (autoPlayPending) {
				playlistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isPreparing() || (audioService.isPaused() && !playlistIsPlaying)) {
	        		playTrack(0);
				}
        		autoPlayPending = false;
			}
		}
	}
	
	@Override
	public final void openEpisode(int position) {
		
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class);

		// CLEAR_TOP brings back an episode screen that is already in the stack instead of stacking
		// a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen reads this playlist through the manager's static slot.
		Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.setCurrentPlaylist(playlist);
		DelayedStartAction action = new DelayedStartAction(this, intent);
		// The ad step runs first, and the episode screen starts after it through
		// DelayedStartAction.
		AdManager.showThen(this, action);
	}
	
	private void playTrack(int index) {
		
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);	
		}
		
		AudioItem item = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		
		if (item != null && audioService != null) {
				
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
       		startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", index); 
		
       		if (audioCacheService != null) {
       			// A stored progress of 0 or more is sent as SEEK_TO; for example 0 after a rewind
       			// starts from the top, and a negative value sends nothing.
       			int seekTo = audioCacheService.getProgress(item.uri);
       			if (seekTo >= 0) {
       				startIntent.putExtra("com.ixlerel.dev5495.app60969.extra.SEEK_TO", seekTo);
       			}
       		}
       		
       		// Starting, not just binding, keeps playback alive after this screen unbinds in
       		// onStop.
       		startService(startIntent);
	
       		trackTitleView = null;
       		
       		// Setting audioStarted first stops onStart from issuing a second bind while this one
       		// is in flight.
       		if (!this.audioBound) {
       			this.audioStarted = true;
       			this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
       		}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		
		if (audioService != null) {
			 audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		final String PREFS_NAME = "com.ixlerel.dev5495.app60969.SoundBoardActivity";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			// commit writes synchronously, so the mode is on disk before the method returns.
    			editor.commit();
    		}
    	}
    	
		if (message != null && message.length() > 0) {
			
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; 
			}
		}
		
		return shuffleMode;
	}
	
	private static Playlist.RepeatMode getRepeatMode() {
		// Applied to every playlist that the playlist manager delivers to this screen.
		return Playlist.RepeatMode.OFF;
	}
	
	private void restoreListPosition() {
		// getPreferences is private to this activity; with no saved row the default 0 scrolls to
		// the top.
		SharedPreferences currentTrackPrefs = getPreferences(Context.MODE_PRIVATE);
		if (currentTrackPrefs != null) {
			int listIndex = currentTrackPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = 0;
			// First fully visible row; when none is fully visible, for example a single row taller
			// than the screen, row 0 is stored.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first != RecyclerView.NO_POSITION) {
				listIndex = first;
			}
			SharedPreferences currentTrackPrefs = getPreferences(Context.MODE_PRIVATE);
			if (currentTrackPrefs != null) {
				SharedPreferences.Editor editor = currentTrackPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						// Playback state and current index are saved next to the scroll row.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    
	    // When showShareAction is set, share is pinned to the toolbar with its icon; otherwise it
	    // is removed.
	    if (showShareAction) {
	    	
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null) {
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // The refresh item is kept only when needRefresh holds, and a start request made before
	    // the menu existed runs now.
	    if (needRefresh) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);	    		
			if (refreshPending) startRefreshAnimation();
	    } else {
	    	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, true);
	  }
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.goto_current_track);
	    if (item != null) {
	    	boolean visible = false;
	    	// Shown only when the service holds our playlist and it has a current track (index
	    	// other than -1).
	    	if (playlist != null && audioService != null) {	    	
	    		boolean playlistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
	    		int currentTrack = playlist.getCurrentIndex();
	    		visible = playlistIsPlaying && currentTrack != -1;
	    	}
	    	item.setVisible(visible);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		boolean handled = false;
		
	    switch (item.getItemId()) {
	      
	    // Opens the episode screen at the service's current track right away, without the ad step
	    // that openEpisode uses; otherwise it shows a toast.
	    case R.id.goto_current_track: {
	    	if (this.playlist != null && audioService != null) {
	    		
	    		boolean playlistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
	    		int currentTrack = playlist.getCurrentIndex();
	    		
		        if (playlistIsPlaying && currentTrack != -1) {
        			Intent startIntent = new Intent(this, Podcast_1577758033_b3bf1d45ec_28174cd472_Episode.class);
        			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startIntent.putExtra("TRACK_INDEX", currentTrack);
        			Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.setCurrentPlaylist(this.playlist);
        			this.startActivity(startIntent);
        		}
	       		else
	       		{
	       			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	       		}
	    	}
			else
			{
	       		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
	    }
	    case R.id.preferences: {
        	Intent intent = new Intent(this, PodcastPreferences.class);
    		startActivity(intent);
    		handled = true;
        	break;
	    }
	    case R.id.refresh: {
	    	
	    	// Saves the scroll row first so the expanded list can reopen at the same place.
	    	saveListPosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
	    	handled = true;
			break;
	    }
	    // Repeat entries count as handled only when a playlist exists; otherwise they fall through
	    // to super.
	    case R.id.repeat_mode_all: {
	    	if (this.playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
	    	break;
	    }
	    case R.id.repeat_mode_off: {
	    	if (this.playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		handled = true;
	    	}
	    	break;
	    }
	    case R.id.repeat_mode_single: {
	    	if (this.playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    	}
	    	break;
	    }
	    case R.id.share: {
	    	
	    	// Message order: the service's current title plus its uri, then the playlist's current
	    	// item through describeItem, then the activity title. Example: title "Ep 5" and uri
	    	// "ep5.mp3" give the listening_to text for "Ep 5" followed by " ep5.mp3".
	    	String message = "";

	    	if (audioService != null && audioService.hasTrack()) {
	    		String recordTitle = audioService.getCurrentTitle();
	    		// The placeholder string no_track is not treated as a real title.
	    		if (recordTitle != null && recordTitle.length() > 0 && !recordTitle.equals(getString(R.string.no_track))) {
	    			message = this.getString(R.string.listening_to, recordTitle);
	    		}
	    		AudioItem currentItem = audioService.getCurrentItem();
	    		if (currentItem != null) {
	    			if (message.length() > 0) message += " ";
	    			message += currentItem.uri;
	    		}
	    	}
	    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		message = describeItem(playlist.getCurrentItem());
	    	}

	    	if (message.length() == 0) {
	    		String activityTitle = ActivityLookup.getActivityTitle(this, colorSeed);
	    		message = this.getString(R.string.listening_to, activityTitle);
	    	}
	    	
    		Intent share = new Intent(Intent.ACTION_SEND);
    		share.setType("text/plain");
    		share.putExtra(Intent.EXTRA_TEXT, message);
    		startActivity(share);
    		
    		handled = true;
			break;
	    }
	    case R.id.shuffle_mode_off:
	    case R.id.shuffle_mode_on: {
	    	// Shuffle entries are left unhandled, so super gets them.
	    	handled = false;
	    	break;
	    }
	    case R.id.stop: {
			
			if (audioService != null) {
		        // Sends the stop action to the running service; nothing is sent when it is not
		        // connected.
		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(intent);
			}
		
            handled = true;
			break;
	    }
	    default:
	    	handled = false;
	    	break;
	    }
	    
	    // Unhandled items go to super.
	    return handled || super.onOptionsItemSelected(item);
	  }
	
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		boolean currentPlaylistIsPlaying = false;
		if (this.audioService != null && this.playlist != null) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (this.playlist.isSamePlaylist(audioServicePlaylist)) {
				currentPlaylistIsPlaying = true;
			}
		}
		return currentPlaylistIsPlaying;
	}
	
	@Override
	public final void buildTrackMenu(ContextMenu menu, int position) {
		
		// Entries are added only for a valid position. Remote items that are not local and not yet
		// cached get download, stream and transport entries based on their cache state, while all
		// other items get play, pause, stop, rewind and delete based on playlist state.
		if (playlist != null && playlist.isValidIndex(position)) { 
			
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);	
			}
			
			// Every entry except share needs the cache service, so without it the menu holds at
			// most the header and share.
			if (audioCacheService != null) {
				
				boolean canAct = true;
				
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasFile(item.uri)) {
					
					if (downloadEnabled) {
						String fileUri = item.uri;
						CacheItem.CacheState cacheState;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; for example a STREAMING item gets download but not
						// download-and-play.
						boolean canDownload = (audioCacheService != null
								&& (cacheState = audioCacheService.getStatus(fileUri)) != CacheItem.CacheState.QUEUED
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED
								&& cacheState != CacheItem.CacheState.PLAYING);
						
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					String fileUri = item.uri;
					
					// Cancel appears only while the item is downloading.
					boolean canCancelDownload = (audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);
					
					if (canCancelDownload) {
						menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download); 
					}
					
					String streamUri = item.uri;
					CacheItem.CacheState streamState;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null
							&& (streamState = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING);
					
					if (canStream) {
	    				menu.add(GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					
					// Transport entries need the service to hold our playlist and the position to
					// be playable; canAct being true also guarantees a non-null audioService for
					// the calls below.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isPlayable(position)) {
						canAct = false;
					}
    				
					if (canAct && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop is offered when playing or paused, and rewind when the player position
					// is past 0; otherwise rewind depends on the progress saved in the cache.
					if (canAct && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isPlayable(position)) {
						canAct = false;
					}
					
					// Uses the playlist's own state, which syncServicePlaylist copies from the
					// service, instead of asking the service.
					AudioService.PlaybackState state = playlist.state;

					// Play is offered unless we can act and the state is Playing; pause appears
					// for Playing or Preparing, and stop for any state except Stopped.
					if (!canAct || state != AudioService.PlaybackState.Playing) {
        				menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if (canAct) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
        					menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
        					menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						
		    			if (audioService != null && audioService.getPosition() > 0) {
		    				menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
		    			}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					
					// Delete appears only when a cached file exists for the item.
					if (item != null && audioCacheService.hasFile(item.uri)) {
						menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
    				}
				}
			}
    
		    if (shareEnabled) {
		    	menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		    }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
        // The item id carries the list position set in buildTrackMenu; -1 falls through to
        // super.
        int position = item.getItemId();
        
        if (position != -1) {
        	
        	int groupId = item.getGroupId();
        	
        	// Track info is handled apart from the switch: the item becomes pending and the
        	// progress dialog is shown, and onPrepareDialog starts the load.
        	if (groupId != GROUP_TRACK_INFO) {
        	
	        	switch (groupId) {
	        	
	        	// Each ringtone group has its own switch. With WRITE_SETTINGS allowed, it moves on
	        	// to the storage permission step; otherwise it sends the user to the system
	        	// settings screen first, and the inner break stops both from running.
	        	case GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetRingtone(GROUP_RINGTONE, position);
							break;
						}
						requestWriteSettingsPermission(GROUP_RINGTONE, position);
					}
					break;
				
	        	case GROUP_NOTIFICATION:
					if (writeSettingsEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetRingtone(GROUP_NOTIFICATION, position);
							break;
						}
						requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
					}
					break;
				
	        	case GROUP_OTHER_SOUND:
					if (storageEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetRingtone(GROUP_OTHER_SOUND, position);
							break;
						}
						requestWriteSettingsPermission(GROUP_OTHER_SOUND, position);
					}
					break;
					
				// Shares one item as plain text, falling back to the activity title when
				// describeItem returns nothing.
				case GROUP_SHARE: {
					Intent shareIntent = null;
					if (shareEnabled) {
			        	if (playlist != null) {
				        	AudioItem audioItem = playlist.getItem(position);
				        	if (audioItem != null) {
					        	String message = describeItem(audioItem);
					        	
								if (message.length() == 0) {
									String activityTitle = ActivityLookup.getActivityTitle(this, colorSeed);
									message = this.getString(R.string.listening_to, activityTitle);
								}
					        	
						    	shareIntent = new Intent(Intent.ACTION_SEND);
					    		shareIntent.setType("text/plain");
					    		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					        }
					        else {
					        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					        }
			        	}
			        	else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
			        }
					break;
				}
	        		
	        	case GROUP_DOWNLOAD_AND_PLAY:
	        		{
	        			if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							// Only remote items that are not live can be downloaded.
							if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
								// A new request code for each call keeps the pending play intents
								// of different tracks from replacing one another.
								int requestCode = RequestCodes.nextCode();
								PendingIntent playIntent = createPendingTrackIntent(this, playlist, position, audioItem.title, requestCode);
								if (playIntent != null) {
									if (audioCacheService != null) {
										// The cache service fires playIntent after the download so
										// playback starts on its own; without a bound service the
										// same request goes out as a DOWNLOAD intent with the
										// AUTOPLAY extras.
										audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
									}
									else {
										String action = "com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD";
							        	
										Intent intent =
								            new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
					        	
										intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", true);
										intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY_INTENT", playIntent);
										
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
									toast.show();
								}
							}
	        			}
	        		}
	        		break;
	        	
	        	case GROUP_DOWNLOAD:
	        		
	        		if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
							
							if (audioCacheService != null) {
								
								// Downloads without auto-play; the fallback intent sets AUTOPLAY
								// to false.
								audioCacheService.downloadFile(audioItem.uri, false);
							}
							else {
								
								String action = "com.ixlerel.dev5495.app60969.AudioCache.action.DOWNLOAD";
					        	
								Intent intent =
						            new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
					        	
								intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev5495.app60969.extra.AUTOPLAY", false);
								
								startService(intent);		        		
							}
						}
	        		}
	        		
	        		break;
	        		
	        	case GROUP_CANCEL_DOWNLOAD:
	        		
	        		// Cancelling needs the bound service; there is no intent fallback here.
	        		if (playlist != null && audioCacheService != null) {
	        			AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
	        		}
	        		
	        		break;
	        	
	        	case GROUP_PLAY_STREAM:
	        		// Stream and play take the same playTrack path.
	        		playTrack(position);
	        		getEventName();
	        		getActivityTitleForAnalytics();
	        		break;
	        	
	        	case GROUP_PLAY:
	        		playTrack(position);
	        		getEventName();
	        		getActivityTitleForAnalytics();
	        		break;
	        		
	        	case GROUP_PAUSE:
	        		// Pause and stop act only when the service holds our playlist and the position
	        		// is playable, by sending the matching service action.
	        		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
	        			audioService.playerType = 2;
        				audioService.setAutoPlay(true);
        				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        				startService(intent);
	        		}
	        		break;
	        		
	        	case GROUP_STOP:
	        		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
	        			audioService.playerType = 2;
        				audioService.setAutoPlay(true);
        				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        				startService(intent);
	        		}
	        		break;
	        		
	        	case GROUP_REWIND:
	        		if (playlist != null) {
	        			
	        			// Rewind goes to 0. When the service plays our playlist, the player seeks
	        			// and the saved progress is reset; otherwise only the saved progress is
	        			// reset, so the next playTrack sends SEEK_TO 0.
	        			int seekTo = 0;
	        			boolean rewound = false;
	        			
		        		if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
		        			audioService.playerType = 2;
	        				audioService.setAutoPlay(true);
			        		audioService.seekTo(seekTo);
			        		if (audioCacheService != null) {
			        			audioCacheService.setProgress(playlist.getUri(position), seekTo);
			        		}
			        		rewound = true;
		        		}
		        		else if (audioCacheService != null) {
		        			audioCacheService.setProgress(playlist.getUri(position), seekTo);
		        			rewound = true;
		        		}
		        		
		        		// Rows are redrawn so progress indicators show the reset.
		        		if (rewound) {
		            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            		if (adapter != null) {
		            			adapter.notifyDataSetChanged();
		            		}
		        		}
	        		}
	        		break;
	        		
	        	case GROUP_DELETE:
	        		
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(position);
	        			if (audioItem != null) {
	        				
	        				if (audioCacheService != null) {
	        					// Deletes through the bound service, or with a DELETE intent when
	        					// it is not bound.
	        					audioCacheService.deleteCache(audioItem.uri);
	        				}
	        				else {
	        					String action = "com.ixlerel.dev5495.app60969.AudioCache.action.DELETE";
							
	        					Intent intent =
						            new Intent(action, null, this.getApplicationContext(), AudioCacheService.class);
						
	        					intent.putExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI", audioItem.uri);
	        					startService(intent);
	        				}
	        			}
	        		}
	        		break;
	        		
	        	default:
	        		return super.onContextItemSelected(item);
	        	}
        	}
        	else if (playlist != null) {
        		AudioItem selected = playlist.getItem(position);
        		if (selected != null) {
        			pendingTrackItem = selected;
        			showDialog(DIALOG_GETTING_METADATA);
        		}
        	}
        	// Any non-negative item id counts as handled, even when no action ran.
        	return true;
        }
        return super.onContextItemSelected(item);
	}
	
	static PendingIntent createPendingTrackIntent(Context context, 
			  									  Playlist playlist, 
			  									  int    trackIndex,
			  									  String title,
			  									  int    requestCode) {
		
		// Wraps the play intent so another component can start AudioService on our behalf later;
		// flags 0 keep the default PendingIntent behaviour.
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	private static Intent createPlayIntent(Context context, 
			  							   Playlist playlist, 
			  							   int index, 
			  							   String title) {
		
		// Builds a PLAY intent for AudioService carrying the track index, player type 2, playlist
		// id, the manager's action prefix and, when non-empty, the title.
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.audio.action.PLAY", 
				   				   null, 
				   				   context, 
				   				   AudioService.class);
	
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", index);
		
    	intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
    	
    	if (playlist != null) {
    		intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_ID", playlist.id);
    	}
		
		intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.getActionPrefix());
		
    	if (title != null && !title.isEmpty()) {
    		intent.putExtra("com.ixlerel.dev5495.app60969.extra.TITLE", title);
    	}
    	
    	// Lets the service reload this playlist if it is not in memory.
    	Intent loadIntent = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.createLoadIntent(context, "Podcast_1577758033_b3bf1d45ec_28174cd472_playlist.json");
    	// A separate request code keeps this load intent distinct from the play intent that
    	// carries it.
    	intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));
		
		return intent;
	}
	
    private void requestPermissionAndSetRingtone(int group, int position)
    {
        // Records the request, then asks for storage permission, or sets the ringtone right away
        // when it is already granted; the group doubles as the permission request code.
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request goes out only after
            // the user confirms the dialog; cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1577758033_b3bf1d45ec_28174cd472.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group);
            }
        }
        else
        {
            // Maps groups to ringtone types, for example GROUP_OTHER_SOUND (3) to
            // RINGTONE_TYPE_ALARM (4), and then clears the pending request.
            switch(group)
            {
                case GROUP_RINGTONE:
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case GROUP_OTHER_SOUND:
                    setRingtone(position, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups; the position comes from
        // pendingPermissionItem, and the pending pair is cleared afterwards whether the permission
        // was granted or denied.
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case GROUP_OTHER_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionItem, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Kept apart from the group codes 1 to 3 because it returns through onActivityResult, not
     * through the permission callback.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private void requestWriteSettingsPermission(int group, int position) {

        // After the user confirms, opens the system screen that lets this package modify settings;
        // the answer arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5495.app60969"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {

        // Before Android M, WRITE_SETTINGS is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
	
    private void loadTrackInfo(final AudioItem item, final DownloadResult info) {

    	// The task and pending item are cleared at once; the dialog work is posted to the handler
    	// so it runs on the UI thread whichever thread delivers the result.
    	this.currentLoadTask = null;
		
		this.pendingTrackItem = null;
		
	    if (this.handler != null) {
	    	this.handler.post(new Runnable() {
	    		
	    		@Override
	    		public final void run() {
					// The progress dialog is removed before the info fields are filled and the
					// info dialog is shown from the top.
					removeDialog(DIALOG_GETTING_METADATA);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
		
					showDialog(DIALOG_TRACK_INFO);
					hasNewStatus(item.uri);
				}
			});
		}
	}
	
	// TrackInfoDownloadListener: the status page's result for item.
	void showStreamInfo(AudioItem item, DownloadResult info) {
		loadTrackInfo(item, info);
	}
	
	// TrackInfoMetadataListener, TrackInfoRefreshRunnable: the load is over, so the task and the
	// pending item are dropped.
	void endTrackInfoFetch() {
		currentLoadTask = null;
		pendingTrackItem = null;
	}
	
	// TrackInfoMetadataListener, TrackInfoRefreshRunnable: dialog 2 opens at the top of its text.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	private boolean hasNewStatus(String uri) {
		// Example: with lastBadHtml null, any non-null uri gives true; a uri equal to lastBadHtml
		// gives false, and a null uri always gives false.
		return uri != null && !uri.equals(this.lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    // The info dialog wraps the inflated view; OK and cancel both clear showingTrackInfo so
	    // fillTrackInfoView stops writing into it.
	    case DIALOG_TRACK_INFO:
	    	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	
	    	DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
	    		@Override
	    		public final void onCancel(DialogInterface dialog) {
	    			showingTrackInfo = false;
	        	}
	        };
	        
	        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
	        	@Override
		        public final void onClick(DialogInterface dialog, int which) {
		        	showingTrackInfo = false;
		        }
		    };

		    dialog = new AlertDialog.Builder(this)
	    			  							.setView(trackInfoView)
	    			  							.setPositiveButton(android.R.string.ok, onClick)
	    			  							.setOnCancelListener(onCancel)
	    			  							.create();
		    break;
	    
	    case DIALOG_GETTING_METADATA:
	    	// Indeterminate progress while track info loads; cancelling it cancels the load and
	    	// removes the dialog, so the next showDialog builds a fresh one and starts a new load.
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	    	dialog = progressDialog;
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
	    	
	    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (currentLoadTask != null) {
						currentLoadTask.cancel(true);
						currentLoadTask = null;
						
						pendingTrackItem = null;
						
						removeDialog(DIALOG_GETTING_METADATA);
					}
				}
	    	};
	    			  							
		    progressDialog.setOnCancelListener(cancelListener);
		    break;
		 
	    default:
	    	dialog = super.onCreateDialog(id);	
	    	break;
	    }
	    return (dialog);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show, so each showDialog of the info dialog refills it and each showDialog
		// of the progress dialog starts a new load.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			fillTrackInfoView();
		} else if (id == DIALOG_GETTING_METADATA) {
			startTrackInfoLoad();
		}
	}
	
	// Pushes the track info fields into the views of dialog 2 (also called by TrackInfoMetadataListener and TrackInfoRefreshRunnable).
	void fillTrackInfoView() {
			// Does nothing unless the info dialog is marked showing and its view exists. Each
			// section's heading, divider line and text are shown together when the field is
			// non-empty and set to GONE together otherwise, so empty sections take no space.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfo != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfo.setText(trackInfoTitle);
					}
					else {
						// Falls back to the track_has_no_title text when the title is empty.
						trackInfo.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoArtist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoAlbum);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoYear);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoShoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoDescription);
						trackInfo.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the offset is applied after the new text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
								
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
			}
	}
	
	// Starts the load that dialog 3 waits for, for pendingTrackItem.
	private void startTrackInfoLoad() {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// For a live item a status fetch runs only when hasNewStatus holds; otherwise the
				// empty result shows just the title and description.
				if (item.source.isLive()) {
					if (hasNewStatus(item.uri)) {
					
						this.pendingTrackItem = item;
					
						MetadataTask metadataLoader = new MetadataTask(new Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoDownloadListener(this, item));
						this.currentLoadTask = metadataLoader;
						metadataLoader.execute(item.uri);
					}
					else
					{
						loadTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					this.pendingTrackItem = item;
					// Asset items are opened under the playlist folder; for example folder
					// "Podcast_1577758033_b3bf1d45ec_28174cd472/podcast_playlist_2" and uri
					// "ep1.mp3" give that folder followed by "/ep1.mp3".
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(new Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoMetadataListener(this, item));
						this.currentLoadTask = task;
						try {
							String path = item.uri;
							String folderName = playlist.folder;
							
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + path;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							
							// When the asset cannot be opened, the load state is cleared and a
							// refresh runnable is posted for the item.
							e.printStackTrace();
						
							this.currentLoadTask = null;
						
							this.pendingTrackItem = null;
						
							if (this.handler != null) {
						    	this.handler.post(new Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoRefreshRunnable(this, item));
						    }
						}
					}
					else {
						// Other non-live items have their metadata loaded from the uri.
						MetadataLoadTask loadTask = new MetadataLoadTask(new Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoMetadataListener(this, item));
						this.currentLoadTask = loadTask;
						loadTask.execute(item.uri);
					}
				}
				
			} else {
				// With no pending item there is nothing to load, so the error runnable is posted.
				if (handler != null) {
					handler.post(new Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoErrorRunnable(this));
				}
			}
		}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the settings screen: if writing is now allowed and a request is pending, it
        // moves on to the storage permission step; otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    requestPermissionAndSetRingtone(pendingPermissionGroup, pendingPermissionItem);
            }
            else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the phone type is not NONE, so devices that
		// report PHONE_TYPE_NONE cannot set a ringtone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	 private void setRingtone(int position, int settingsType) {
	        
		// Checks run in order: mounted external storage, a playlist, a valid index, a non-live
		// item, and a phone when the type is ringtone; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(position)) {
	        		item = playlist.getItem(position);
	        	}
	        	if (item != null) {
        			if (!item.source.isLive()) {
        	        	if (!isPhoneAvailable() && settingsType == RINGTONE_TYPE_RINGTONE) {
        					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        	        	} else {
        	            	// SetRingtoneService gets the item, its asset folder and the type, and
        	            	// reports back through the broadcasts handled by SetRingtoneReceiver.
        	            	Intent intent = new Intent(this, SetRingtoneService.class);
        	            	intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_ITEM", item);
        	            	intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.AUDIO_FOLDER", playlist.folder); 
        	            	intent.putExtra("com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_TYPE", settingsType);
        	            	startService(intent);
        	        	}
        			} else {
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(settingsType)), Toast.LENGTH_LONG).show();
        			}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(settingsType)), Toast.LENGTH_LONG).show();
	    }
	}

	private String getRingtoneTypeName(int settingsType) {
		final String result;
		
		// Only types 1, 2 and 4 have names; any other value throws, so callers must pass one of
		// the RINGTONE_TYPE constants.
		switch (settingsType) {
			case RINGTONE_TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
	        default:
	        	throw new IllegalArgumentException("Invalid type: " + settingsType);
		}
		
		return result;
	}
    
	private static boolean isExternalStorageMounted() {
        // External storage counts as usable only in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String describeItem(AudioItem item) {
    	// Example: title "Ep 5", album "Show", no artist and a publish date give "Ep 5 (Show,
    	// <date>) ep5.mp3", which is then wrapped in the listening_to string; an empty result is
    	// returned as it is.
    	String result = "";
    	if (item != null) {
    		String title = item.title;
			if (title != null && title.length() > 0) {
				
				String album 	 = item.album;
				String artist 	 = item.artist;
				String published = item.date;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasPublished = (published != null && published.length() > 0);
				
				if (hasAlbum || hasArtist || hasPublished) {
					title = title + " (";
					
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasPublished) {
							// The date is shown in the device's short date format with abbreviated
							// names.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(published).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasPublished) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(published).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasPublished) {
						title += DateUtils.formatDateTime(this, DateParser.parse(published).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";					
				}
				
				if (title.length() > 0) {title += " ";}
				result = title + item.uri;
			}
			else {
				// Without a title, only the uri is used. With neither, the result stays empty, so
				// callers fall back to the activity title.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
    	
    	return result.length() > 0 ? this.getString(R.string.listening_to, result) : result;
    }
    
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		// Play sends the playlist's current index, or 0 when there is no playlist, after
    		// handing the playlist to the service.
    		if (id == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("com.ixlerel.dev5495.app60969.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 2);
    				startService(intent);
    				getEventName();
    				getActivityTitleForAnalytics();
    			}
    		}
    		else if (id == R.id.pause) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.stop) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.prev) {
    			// When the service holds our playlist, prev and next go to the player; otherwise
    			// only our current index moves and the rows are redrawn.
    			if (isCurrentPlaylistPlaying()) {
    				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
    		else if (id == R.id.next) {
    			if (isCurrentPlaylistPlaying()) {
    				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
    		else if (id == R.id.indicator_shuffle) {
    			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				getString(R.string.audio_shuffle_is_on);
    			}
    			else {
    				getString(R.string.audio_shuffle_is_off);
    			}
    		}
    		else if (id == R.id.indicator_repeat) {
    			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
    			// each step; a playlist without a mode counts as OFF.
    			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			switch (repeatMode) {
    				case OFF:
    					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    					break;
    				case ONE_TRACK:
    					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    					break;
    				case ALL_TRACKS:
    					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    					break;
    				default:
    					break;
    			}
    		}
    	}
    }

	private void startRefreshAnimation() {
    	// Without a menu item yet, the request is held in refreshPending, and onCreateOptionsMenu
    	// starts the animation later.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshPending = false;
    	}
    	else
    	{
    		refreshPending = true;
    	}
    }

    private void stopRefreshAnimation() {

    	// Also clears a pending start request, so a later menu build does not start the animation.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshPending = false;
    }
	
	private void loadPlaylist(long maxAgeInMillis) {
		
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
		// the receiver expand instead.
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.LOAD",
                   				   null, 
                   				   this, 
                   				   Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.class);
	
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758033_b3bf1d45ec_28174cd472_playlist.json");
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		
		startService(intent);
	}
	
	private void savePlaylist() {
		
		Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.action.SAVE",
                null, 
                this, 
                Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.class);
		
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", "Podcast_1577758033_b3bf1d45ec_28174cd472_playlist.json");
		
		// The manager takes the playlist to save from this static slot, so it has to be set before
		// the SAVE request goes out.
		Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private void setStatusText(String value) {
		this.statusText = value;
		// Lazy lookup, because the view is missing until the layout holds it and is dropped in
		// onStop.
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(value);
		}
	}
    
    @Override
    protected void onToolbarSwatchReady(int color, int computedBackground) {
        // -1 means no colour was found, and the previous one is kept.
        if (color != -1) {
        	toolbarColor = color;
        }
    }
	
	private static boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
		// True only when the cache service is bound, the name is non-empty and the file exists in
		// the service's cache directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Cancels the earlier task, then starts a new one and keeps it in metadataTask for onStop to cancel.
	 */
	private void startCacheStatusTask() {
		// Any earlier task is cancelled so two tasks never update the cache at the same time.
		if (metadataTask != null) metadataTask.cancel(true);
		metadataTask = new CacheStatusTask();
		metadataTask.execute();
	}
	
	// Fills the track info fields from the stream status, or from the item alone when there is none.
	private void fillTrackInfo(AudioItem item, DownloadResult info) {
    	// DownloadResult.empty() is compared by reference with !=.
    	if (info != null && info != DownloadResult.empty()) {
    		// Platform line separator, used to split the status into lines; for example title
    		// "Live" and text "On air" give "Live", a blank line, then "On air".
    		String br = System.getProperty("line.separator");
    		if (info.text().length() > 0) {
    			trackInfoTitle = item.title + br + br + info.text();
    		}
    		else
    		{
    			trackInfoTitle = item.title;
    		}

			// online other than 0 picks the online text, followed by lines for current and total
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			  + br 
			  + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
			  + br
			  + getString(R.string.metadata_peak_listeners, info.peakListeners)
			  + br
			  + getString(R.string.metadata_max_listeners, info.maxListeners)
			  + br
			  + getString(R.string.metadata_bitrate, info.bitrate); 
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
    	// Artist, album and year are always cleared, so those sections are hidden, while the
    	// description comes from the item.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void setCurrentTimeText(String text) {
		// Lazy lookup, as in setStatusText.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	// Hands the new playlist to the audio service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new one is handed over with no index or state
		// changes.
		if (audioService != null && newPlaylist != null) {
			Playlist serverPlaylist = audioService.getPlaylist();
			if (serverPlaylist != null) {
				Playlist.validate();
				// When serverPlaylist.matches(playlist) holds, the index remap below is
				// skipped and only the state is copied. Callers pass the playlist field itself as
				// newPlaylist.
				if (!serverPlaylist.matches(playlist)) {
					// A different playlist is left alone and the service keeps playing its own.
					if (!serverPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise the item is looked up in the new playlist, then by uri.
					// Example: an item that moved from 3 to 5 after expansion gives 5.
					int currentTrackIndex = serverPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.isSame(serverPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOfItem(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					// An index not found, such as -1, leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied so row states and buildTrackMenu match the player.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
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
    protected boolean isDetailActivity() {
        return false;
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	// Set Ringtone Receiver
	////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receives the replies of SetRingtoneService to requests sent by setRingtone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			if (!"com.ixlerel.dev5495.app60969.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev5495.app60969.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	// Playlist Manager Receiver
	/////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and sequential
		 * shuffle, sync the service and refill the list; LOADED also saves it, NOT_LOADED starts
		 * an expand, and an expand error stops the animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Worked out before the playlist field is replaced, so it compares the service
				// with the old playlist.
				boolean resume = false;
				
				if (audioService != null && (audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSamePlaylist(playlist))) {
					resume = true;
				}
				
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist sourcePlaylist = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					// The sync runs before populateList so rows draw with the service's current
					// index and state.
					syncServicePlaylist(playlist);
				
					populateList();
					
					// The loaded playlist is written back through the manager.
					savePlaylist();
					
					if (resume) {
						audioService.setPlaylist(playlist);
		        		audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();	
			}
			else if ("com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resume = false;
				
				if (audioService != null && (audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSamePlaylist(playlist))) {
					resume = true;
				}
				
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist sourcePlaylist = Podcast_1577758033_b3bf1d45ec_28174cd472_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncServicePlaylist(playlist);
				
					populateList();
					
					if (resume) {
						audioService.setPlaylist(playlist);
		        		audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
				// The expand is over, so the refresh animation stops even when no playlist was
				// delivered.
				Podcast_1577758033_b3bf1d45ec_28174cd472.this.stopRefreshAnimation();
			}
			else if (!"com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev5495.app60969.Podcast_1577758033_b3bf1d45ec_28174cd472.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusString = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					
					// The status must name a PlaylistStatus constant, since Enum.valueOf throws
					// for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						Podcast_1577758033_b3bf1d45ec_28174cd472.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	// Cache Service Receiver
	////////////////////////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * STATUS_CHANGE redraws the rows, DELETED shows a toast for a uri in our playlist, LOADED
		 * for one of this screen's two cache files refreshes cache states, and ERROR shows the
		 * message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String fileUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				
				if (fileUri != null && fileUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fileUri);
				}
			}
			else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.DELETED".equals(action)) {
				
				String fileUri = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FROM_URI");
				
				if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOfUri(fileUri) != -1) {
					Toast.makeText(Podcast_1577758033_b3bf1d45ec_28174cd472.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ixlerel.dev5495.app60969.AudioCache.broadcast.LOADED".equals(action)) {
				
				String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.FILENAME");
				
				// Only the shared cache file and this screen's file trigger a refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1577758033_b3bf1d45ec_28174cd472_cache.dat"))) {

					startCacheStatusTask();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (!"com.ixlerel.dev5495.app60969.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.ixlerel.dev5495.app60969.AudioCache.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1577758033_b3bf1d45ec_28174cd472.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
    
	///////////////////////////////////
	// AudioService ////////////////////
	///////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service holds our playlist; state changes redraw
		 * the rows, position changes move the seek bar and time label, and errors go to the status
		 * text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.ixlerel.dev5495.app60969.broadcast.STATE_CHANGED".equals(action)) {
				
				intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			}
			else if ("com.ixlerel.dev5495.app60969.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev5495.app60969.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
				}
			}
			else if ("com.ixlerel.dev5495.app60969.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			}
			else if (!"com.ixlerel.dev5495.app60969.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev5495.app60969.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	///////////////////////////////////////////////
	//////// Cache Service Task ///////////////////
	///////////////////////////////////////////////
	
	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Runs off the UI thread and returns a Boolean that is true when any cache entry changed;
		 * onPostExecute redraws the rows only in that case.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean hasCacheUpdate = false;

			// Read once, so a concurrent onStop or playlist swap does not change them mid-loop.
			final Playlist playlist = Podcast_1577758033_b3bf1d45ec_28174cd472.this.playlist;
			// Read once, like the playlist above it.
			final AudioCacheService audioCacheService = Podcast_1577758033_b3bf1d45ec_28174cd472.this.audioCacheService;
			Playlist currentPlaylist = playlist;
			
			if (currentPlaylist != null && audioCacheService != null) {

				// File checks count only on Wi‑Fi, while queued downloads need any connection.
				boolean canReadFiles = NetworkState.isOnWifi();
				boolean canDownload = NetworkState.isOnline();
				
				// With a connected service, play states are reconciled as well as file protection.
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item matches nothing, so
					// no item counts as current.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
						
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								
								// A protected entry loses protection unless on Wi‑Fi with its file
								// present; an unprotected DOWNLOADED entry gains protection in
								// that case and is reset to NONE otherwise.
								if (cacheItem.protectedFlag) {
									if (!(canReadFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setProtected(uri, false);
										hasCacheUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canReadFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setProtected(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									hasCacheUpdate = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// Queued remote items that are not live start downloading once
								// online.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										audioCacheService.downloadFile(item.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !isCurrentTrack)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									hasCacheUpdate = true;
								}
							}
							
							// The current track becomes STREAMING or PLAYING while the service
							// plays, PAUSED while it is paused, and is skipped with no update in
							// any other state.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								hasCacheUpdate = true;
							}
						}
					}
				} else {
					// Without a service only file protection is reconciled, with the same rules as
					// above.
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isCached(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.protectedFlag) {
									if (canReadFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setProtected(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canReadFiles && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setProtected(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								hasCacheUpdate = true;
							}
						}
					}
				}
			} 
			else {
				if (playlist != null)
				{
					AudioCacheService cacheService = audioCacheService;
				}	
			}
			
			return hasCacheUpdate;
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object finalResult) {
		
			// A null result counts as no change.
			Boolean data = (Boolean)finalResult;
			boolean result = (data != null) ? data.booleanValue() : false;

			// A cancelled task or one that changed nothing leaves the rows as they are.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
