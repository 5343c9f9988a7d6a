/*
 * Shows one podcast screen's episode list and drives playback from it. onCreate either builds the
 * playlist at once from four resource arrays or, for an expandable list, asks its playlist manager
 * for it; the manager's broadcasts then deliver the playlist to PlaylistManagerReceiver. From
 * onStart to onStop the audio and cache services are bound and three local receivers are
 * registered. The service connections, the receivers and CacheStatusTask keep the list, the
 * service's playlist and the cache states in step. Track info for a row is fetched while dialog 3
 * is prepared and shown in dialog 2 through the package-private trackInfo fields.
 */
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Episode list of the podcast screen 1577758455_681eed3cd9_e08b4fe7ce. Its playlist is built at once from the four
 * track arrays, or, when an entry is a podcast feed, loaded from its saved file or expanded by its playlist manager.
 * AudioService and AudioCacheService are bound, and their broadcasts heard, from onStart to onStop. The track info
 * dialog (2) is filled through its TrackInfo* listeners and runnables while the loading dialog (3) shows.
 */
public class Podcast_1577758455_681eed3cd9_e08b4fe7ce extends AndromoActivity
        implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog: 2 shows the track info, and 3 is the progress dialog whose
     * preparation starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOAD_TRACK_INFO = 3;

    /** Marks this list's playlist in AudioService. */
    private static final int PLAYER_TYPE = 2;
    /** The playlist's folder (its id), also the asset folder of its tracks. */
    private static final String FOLDER = "Podcast_1577758455_681eed3cd9_e08b4fe7ce/podcast_playlist_3";
    /**
     * The saved playlist file named by LOAD, SAVE and EXPAND, and read by the load intent that
     * createPlayIntent nests.
     */
    private static final String PLAYLIST_FILE = "Podcast_1577758455_681eed3cd9_e08b4fe7ce_playlist.json";
    /**
     * The shared cache index and this screen's own cache file: selectCacheFiles switches to the
     * first and merges in the second, and the LOADED broadcast is acted on only for these two.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OWN_CACHE_FILE = "Podcast_1577758455_681eed3cd9_e08b4fe7ce_cache.dat";
    /**
     * The same class that openEpisode and goto_current_track start.
     */
    private static final String EPISODE_CLASS = "com.ixlerel.dev5495.app60969.Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode";

    /**
     * Intent actions and extras are built by appending to these prefixes. The receivers compare
     * whole action strings, so a changed prefix must still match what the services send.
     */
    private static final String EXTRA = "com.ixlerel.dev5495.app60969.extra.";
    private static final String PLAYLIST_EXTRA = "com.ixlerel.dev5495.app60969.PlaylistManager.extra.";
    private static final String CACHE_ACTION = "com.ixlerel.dev5495.app60969.AudioCache.action.";
    private static final String CACHE_BROADCAST = "com.ixlerel.dev5495.app60969.AudioCache.broadcast.";
    private static final String AUDIO_BROADCAST = "com.ixlerel.dev5495.app60969.broadcast.";

    /** Download entries in the row menu; like the other list screens, this one does not offer them. */
    private static boolean cacheDownloadEnabled;
    /**
     * Used only by isParentReachable.
     */
    private static final AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * The track info shown in dialog 2. It is written by showStreamInfo and the TrackInfo
     * listeners and runnables, copied into the view by fillTrackInfoView, and kept across
     * recreation through onSaveInstanceState.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2's text; it is saved with the state and applied again after
     * layout, and 0 opens at the top.
     */
    int trackInfoScrollY;
    /** A live stream whose status page gave no status (MetadataTask error -1 or -3): it is not asked again. */
    volatile String lastBadHtml;
    /** The item whose track info is being fetched, null when none. */
    private AudioItem gettingTrackInfo;
    /**
     * The running MetadataTask, AssetLoadTask or MetadataLoadTask. It is cancelled when dialog 3
     * is cancelled or the activity is destroyed, and endTrackInfoFetch forgets it.
     */
    private LoadTask trackInfoTask;
    /**
     * Dialog 2's inflated layout, created in onCreateDialog and null until then.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so it runs posted dialog work on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * The list's playlist. The service's copy of the same playlist may replace it, and so may one
     * the manager loaded or expanded.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * This activity's entry in ActivityLookup, used for the share text's screen title; -1 until
     * onCreate sets it.
     */
    private int screenIndex = -1;
    /**
     * True when the arrays hold an entry to expand. needRefreshAction then keeps the refresh entry
     * in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /** The refresh spinner was asked for before the menu existed; onCreateOptionsMenu starts it. */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private String statusText;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Each Binding flag is true from bindService until onServiceConnected, so onStart does not
     * bind twice and onStop still unbinds a connection that is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * The status task currently running; at most one runs at a time, through startCacheStatusTask.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1577758455_681eed3cd9_e08b4fe7ce_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        screenIndex = ActivityLookup.indexOfActivityClass(this);

        // A track info dialog that was showing, or being fetched, keeps the saved playlist whatever its age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Kept so that dialog 3, once prepared again, fetches track info for the same item.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away in the player bar's title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle the arrays decide: an expandable list is loaded from its saved
        // file, and any other list is built here at once.
        if (!Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_types,
                    R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start asks for a file at most DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms) old. While track info is being restored the age limit is 0,
                // meaning any age, so the list keeps the playlist that the dialog refers to.
                loadPlaylist(restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Built with the same builder settings as the manager's expansion, so
                // isSamePlaylist can match it with the service's playlist.
                playlist = newPlaylistBuilder().tracks(this,
                        R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_files,
                        R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_titles,
                        R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_descriptions,
                        R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_types).build();
                refreshList();
            }
        }
        else {
            // The manager is still at work from an earlier start: its broadcast brings the playlist.
            if (savedInstanceState == null) {
                // Without a saved state these flags were never set, so they are worked out again;
                // with one they came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_types,
                        R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a running load does not.
            if (Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The playlist settings that the list built here and the one the manager expands share, so both get the same id.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // startTrackInfoFetch reads this folder back from playlist.folder and puts it before asset
        // uris.
        builder.folder = FOLDER;
        builder.advanceType = Playlist.AdvanceType.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The episode screen takes over the service's playlist only when it names its class.
        builder.itemClassName = EPISODE_CLASS;
        return builder;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unbinds again. Because of the flags, a second onStart during a pending bind
        // starts no new one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(CACHE_ACTION + "START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service outlives onStop's unbind.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            selectCacheFiles();
        }
        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next onStart registers it anew.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
            filter.addAction(CACHE_BROADCAST + "DELETED");
            filter.addAction(CACHE_BROADCAST + "LOADED");
            filter.addAction(CACHE_BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "POSITION_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            // The prefix is read from the manager at run time. PlaylistManagerReceiver builds the
            // actions it compares from the same prefix.
            String prefix = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /** The shared cache index, with this screen's own cache file merged into it. */
    private void selectCacheFiles() {
        // Called on each cache connection, and from onStart when the service is still bound.
        audioCacheService.switchCache(CACHE_FILE);
        audioCacheService.mergeCacheFile(OWN_CACHE_FILE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A feed playlist is brought up to date on return: expanded again after an expansion that was not saved, or
        // reloaded from its file when that is at most a day old.
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.readStatus(this);
            // Any other status, such as LOADING or an error status, starts nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored so that refreshList can scroll back to it.
        saveListPosition();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the manager saves or expands, its own save is on the way.
        if (playlistExpandable && !Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The task reads the services that are about to be unbound, so it is cancelled first.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds even while the bind is only pending, and clears both flags either way.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
        }
        serviceBound = false;
        serviceBinding = false;
        // The adapter lets go of the cache service before that service is unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheProvider(null);
        }
        // Before the unbind, while audioCacheService is still the bound service.
        AudioCacheService.triggerSave(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
        }
        cacheBound = false;
        cacheBinding = false;
        audioCacheService = null;
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // setStatusText looks the view up again after the next start.
        trackTitleView = null;
        // With the playlist receiver gone, no expansion broadcast can hide the spinner, so it is
        // collapsed here and any pending request to show it is cleared.
        hideRefreshIcon();
    }

    @Override
    public void onDestroy() {
        // Its listeners would otherwise reach this activity after it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Forgotten along with the task, so onSaveInstanceState stores no fetch to resume.
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch runs, so onCreate reads null otherwise.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager to expand the arrays into a playlist (a feed entry becomes its episodes) and to save it. The
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.class);
        // The manager gets a playlist with this screen's settings and no tracks, so the expanded
        // playlist shares its id and folder.
        Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        // Resource ids are sent rather than the arrays; the manager reads the arrays itself.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1577758455_681eed3cd9_e08b4fe7ce_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, hides
        // it.
        showRefreshIcon();
    }

    /** The saved playlist, if at most maxAge ms old (0: any age); it comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, this, Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        // Example: DateUtils.DAY_IN_MILLIS accepts a file saved up to a day earlier; an older or
        // missing file comes back as PLAYLIST_NOT_LOADED, which triggers an expansion.
        intent.putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix() + "action.SAVE",
                null, this, Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager saves the playlist it holds.
        Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Creates the adapter once; afterwards hands it the new playlist, and the cache service once bound. */
    private void refreshList() {
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The cache service may still be null here; cacheConnection hands it to the adapter
            // once the service connects.
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1577758455_681eed3cd9_e08b4fe7ce));
        }
        else {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
                adapter.setCacheProvider(audioCacheService);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Example: if onPause stored 7, the list scrolls to row 7 after each refresh; if nothing
        // was stored, it scrolls to row 0.
        layoutManager.scrollToPosition(prefs.getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // NO_POSITION means no row is fully visible, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", listIndex == RecyclerView.NO_POSITION ? 0 : listIndex).apply();
    }

    private void notifyListChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void openEpisode(int index) {
        // A negative index means no row, so nothing opens.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode.class);
        // CLEAR_TOP brings back an episode screen already on the back stack instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen takes the playlist from the manager.
        Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showThen(this, new DelayedStartAction(this, intent));
    }

    /**
     * Hands the playlist to the service and plays its track at index, from the position saved in the cache. The
     * list's current index moves even when nothing can be played yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index it does not hold stops here. So does an
        // unbound service, after the list's current index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The service gets this playlist and player type before the play intent, so TRACK_INDEX
        // refers to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoPlay(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(item.uri);
            // A saved progress of 0 or more is sent as SEEK_TO; a negative one sends no seek.
            if (progress >= 0) {
                intent.putExtra(EXTRA + "SEEK_TO", progress);
            }
        }
        startService(intent);
        // setStatusText looks the view up again the next time it runs.
        trackTitleView = null;
    }

    /** Whether the service plays this list's playlist. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The service and the list's own playlist are both set, so a later setPlaylist on the
        // service carries the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Refresh is offered for a feed playlist only.
        if (needRefreshAction) {
            // refreshItem is what showRefreshIcon and hideRefreshIcon expand and collapse.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Shown only when the service plays this playlist and it has a current track, that is,
            // an index other than -1.
            item.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved first, because the expanded playlist replaces the list and
                // refreshList scrolls back to the stored row.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                return true;
            case R.id.goto_current_track:
                // Checked again at selection time, since playback may have changed after the menu
                // was prepared.
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    Intent intent = new Intent(this, Podcast_1577758455_681eed3cd9_e08b4fe7ce_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                if (audioService != null) {
                    // Sent as an intent to the service rather than called directly, like the
                    // player bar's stop button.
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            case R.id.share: {
                // The service's current track, else the list's current one, else the screen itself.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // Example: a current title "Episode 5" gives "Episode 5 " followed by the uri
                    // inside listening_to; an empty title, or the no_track text, leaves the uri
                    // alone.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = title + " ";
                    }
                    text = getString(R.string.listening_to, text + audioService.getCurrentItem().uri);
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = shareText(playlist.getCurrentItem());
                }
                // text stays empty when there is no current track at all, and share then names the
                // screen instead.
                share(text);
                return true;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Sends text (ACTION_SEND); an empty text names the screen instead. */
    private void share(String text) {
        if (text.length() == 0) {
            // Example: with an empty text, the shared line is listening_to filled with the title
            // of this screen's ActivityLookup entry.
            text = getString(R.string.listening_to, ActivityLookup.getActivityTitle(this, screenIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * "Listening to title (artist, album, date) uri" with the parts the item has; an item without a title gives its
     * uri alone.
     */
    private String shareText(AudioItem item) {
        String text = item.uri != null ? item.uri : "";
        if (item.title != null && item.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            // Example: artist "A", an empty album and a date that DateParser cannot read, "x",
            // give the details "A, x"; with title "T" and uri "u" the result is "T (A, x) u". Null
            // or empty parts are skipped along with their comma.
            for (String part : new String[] {item.artist, item.album, formatDate(item.date)}) {
                if (part != null && part.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(part);
                }
            }
            text = item.title + (details.length() > 0 ? " (" + details + ")" : "") + " " + text;
        }
        // An item with neither a title nor a uri yields an empty string, which share then replaces
        // with the screen's title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /** The date as the device writes it, abbreviated; the text as it is when it can't be read. */
    private String formatDate(String date) {
        // A null or empty date is returned as it is, so shareText skips it.
        Date parsed = date != null && date.length() > 0 ? DateParser.parse(date) : null;
        return parsed != null ? DateUtils.formatDateTime(this, parsed.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : date;
    }

    /**
     * The row's menu. Each entry's group selects the action in onContextItemSelected and its id is the row: 4 share,
     * 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int position) {
        // A position that is no longer valid, for example after the playlist was replaced, adds no
        // entries, not even share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.title);
        // Without the cache service, share is the only entry.
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
            boolean isCurrent = isPlayingThisPlaylist() && playlist.isPlayable(position);
            // Remote items with no stored file get their entries from the cache state and the
            // service. Local or stored items get them from the list's playback state.
            if (item.isRemote() && !audioCacheService.hasFile(item.uri)) {
                if (cacheDownloadEnabled && state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                    if (state != CacheItem.CacheState.STREAMING) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered in every state except STREAMING, DOWNLOADING, DOWNLOADED and
                // PLAYING, for example NONE, QUEUED or STOPPED.
                if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Pause and stop in this branch follow the service's own state, whereas the branch
                // below reads playlist.state.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            }
            else {
                // playlist.state is the service's state, which syncServicePlaylist copies in when
                // a new playlist arrives.
                AudioService.PlaybackState playbackState = playlist.state;
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent && (playbackState == AudioService.PlaybackState.Playing
                        || playbackState == AudioService.PlaybackState.Preparing)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && playbackState != AudioService.PlaybackState.Stopped) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Delete is offered only when a file is stored for the uri.
                if (audioCacheService.hasFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Rewind: the track the service holds once it has moved on, any other once a position is saved for it.
            if (isCurrent ? audioService.getPosition() > 0 : audioCacheService.getProgress(item.uri) > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
        // Share is always the last entry and needs no service.
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Pause, stop and rewind act on the service only for the track it holds from this playlist.
        boolean isCurrent = isPlayingThisPlaylist() && playlist.isPlayable(position);
        switch (menuItem.getGroupId()) {
            case 4:
                if (item != null) {
                    share(shareText(item));
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
            case 6:
                // Showing the loading dialog starts the fetch (onPrepareDialog).
                if (item != null) {
                    gettingTrackInfo = item;
                    showDialog(DIALOG_LOAD_TRACK_INFO);
                }
                return true;
            case 11:
            case 12:
                // Live streams and non-remote items are not downloaded; the request is dropped
                // without a message.
                if (item != null && item.isRemote() && !item.source.isLive()) {
                    // Group 11 downloads and then plays: the play request travels as a
                    // PendingIntent built by createPlayIntent. Group 12 only downloads, with no
                    // PendingIntent.
                    boolean autoPlay = menuItem.getGroupId() == 11;
                    PendingIntent playIntent = autoPlay
                            ? createPlayIntent(this, playlist, position, item.title, RequestCodes.nextCode()) : null;
                    // When the service is bound it is called directly; otherwise the same request
                    // goes out as a DOWNLOAD intent that starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.uri, false, autoPlay, playIntent);
                    }
                    else {
                        Intent intent = new Intent(CACHE_ACTION + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA + "FROM_URI", item.uri);
                        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
                        if (playIntent != null) {
                            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent);
                        }
                        startService(intent);
                    }
                }
                return true;
            case 13:
                if (item != null && audioCacheService != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                return true;
            case 16:
                // Ignored unless the row is the track the service holds from this playlist, so
                // another playlist's playback is left alone.
                if (isCurrent) {
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                return true;
            case 17:
                if (isCurrent) {
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            case 18:
                if (item != null) {
                    if (isCurrent) {
                        audioService.seekTo(0);
                    }
                    // The saved progress is reset as well, so the next playTrack sends SEEK_TO 0.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, 0);
                    }
                    // The rows redraw to show the reset progress.
                    notifyListChanged();
                }
                return true;
            case 19:
                if (item != null) {
                    // As with downloads, the bound service is called directly, or a DELETE intent
                    // is sent when it is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item.uri);
                    }
                    else {
                        Intent intent = new Intent(CACHE_ACTION + "DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA + "FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The play request, fired later (after a download), for the track at trackIndex of playlist. The service loads
     * the saved playlist first when it holds another one.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            // Without a playlist the id is left out.
            intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix());
        // An empty or null title is not sent.
        if (title != null && title.length() > 0) {
            intent.putExtra(EXTRA + "TITLE", title);
        }
        // The nested load intent and the outer play intent each get their own request code, so the
        // two PendingIntents stay distinct.
        Intent loadIntent = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));
        // With flags 0, an existing PendingIntent with the same request code and a matching intent
        // is returned as it is, keeping its old extras.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /** The player bar's buttons (android:onClick in audio_main). */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                // Play starts from the list's current index, or from 0 when there is no playlist.
                intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            }
        }
        else if (id == R.id.prev || id == R.id.next) {
            // Not playing this playlist: prev and next only move the list's current track.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(),
                        null, this, AudioService.class));
            }
            else if (playlist != null) {
                if (id == R.id.prev) {
                    // A local move only redraws the rows; nothing is played.
                    playlist.previous();
                }
                else {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                notifyListChanged();
            }
            else {
                // Reached only when no playlist has arrived yet.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view.
     */
    private void showRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu, so a later onCreateOptionsMenu does not start the spinner.
        startProgressWhenReady = false;
    }

    private void setStatusText(String text) {
        // Kept in statusText even when no view is found, so onSaveInstanceState still saves it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Track info

    /**
     * The track info of a live stream (its status page; DownloadResult.empty() when there is none), shown in dialog 2.
     * Called by its TrackInfoDownloadListener.
     */
    void showStreamInfo(final AudioItem item, final DownloadResult info) {
        // The fetch is ended at once; the dialog changes are posted to handler.
        endTrackInfoFetch();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_LOAD_TRACK_INFO);
                // Compared by identity, so only the shared empty instance counts as having no
                // status page.
                if (info != null && info != DownloadResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // The song on the air follows the item's title after a blank line.
                    trackInfoTitle = info.text().length() > 0 ? item.title + newLine + newLine + info.text() : item.title;
                    // online 0 shows the offline status and any other value the online one,
                    // followed by current and total listeners, peak, maximum and bitrate, one per
                    // line.
                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Stream info always opens scrolled to the top.
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** The fetch is over: its task and item are dropped. */
    void endTrackInfoFetch() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** New track info opens at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** False for a stream already known to have no status page. */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so that fillTrackInfoView and onSaveInstanceState can reach the dialog's
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so fillTrackInfoView stops
                                // and a saved state no longer counts the dialog as showing.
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
            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancelled task reports nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            endTrackInfoFetch();
                            // removeDialog drops the managed dialog, so it is not saved with the
                            // activity's state.
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfoView();
        }
        else if (id == DIALOG_LOAD_TRACK_INFO) {
            // Runs on each showDialog(3), so each showing starts one fetch for gettingTrackInfo.
            startTrackInfoFetch(gettingTrackInfo);
        }
    }

    /**
     * A live stream's status page (MetadataTask), an asset's tags (AssetLoadTask) or any other file's tags
     * (MetadataLoadTask); their listeners fill and show dialog 2.
     */
    private void startTrackInfoFetch(AudioItem item) {
        // With no item, dialog 3 is removed in a posted runnable, since it is being prepared at
        // this moment.
        if (item == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                }
            });
        }
        else if (item.source.isLive()) {
            if (isNewUrl(item.uri)) {
                MetadataTask task = new MetadataTask(new Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoDownloadListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
            else {
                // An address already known to have no status page shows the item's own title and
                // description without a new request.
                handler.post(new Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoRefreshRunnable(this, item));
            }
        }
        else if (item.isAsset()) {
            AssetLoadTask task = new AssetLoadTask(new Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoMetadataListener(this, item));
            trackInfoTask = task;
            try {
                // Asset uris are relative to the playlist folder; with no folder, the uri is
                // opened as given.
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                task.execute(file);
            } catch (IOException e) {
                endTrackInfoFetch();
                handler.post(new Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoErrorRunnable(this));
            }
        }
        else {
            MetadataLoadTask task = new MetadataLoadTask(new Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoMetadataListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** Copies the track info into dialog 2 while it shows; a section without text is hidden with its heading. */
    void fillTrackInfoView() {
        // There is nothing to fill before dialog 2's view exists or after it is closed;
        // onPrepareDialog fills it each time it shows.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows the track_has_no_title text.
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        // Example: if 240 was saved before a rotation, the text reopens 240 px down; after
        // resetTrackInfoScroll it opens at the top.
        if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // After the text is laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // The heading, the line view and the text share one visibility. GONE lets an empty section
        // take no space, and the return value tells whether the section shows.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
        return shown;
    }

    // The services

    /**
     * Hands the new playlist to the service when the service plays this playlist (or none), keeping the track it
     * plays current in the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding another non-empty playlist keeps it, and nothing is handed over.
        if (servicePlaylist != null && servicePlaylist.size() > 0) {
            if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                return;
            }
            // The service's current item is looked up in the new playlist by item first and then
            // by uri. An index that is not valid leaves the new playlist's current index as it
            // was.
            int index = newPlaylist.indexOfItem(audioService.getCurrentItem());
            if (index == -1) {
                index = newPlaylist.indexOfUri(audioService.getCurrentItem().uri);
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied in, so buildTrackMenu reads it from
            // playlist.state.
            newPlaylist.state = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE;
    }

    private void startCacheStatusTask() {
        // At most one task runs: a running one is cancelled before the new one starts.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through a weak reference. A null from get() leaves
            // audioService null, and the playlist is left untouched.
            audioService = (AudioService) ((WeakReferenceBinder) binder).ref.get();
            serviceBound = true;
            serviceBinding = false;
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's copy of this playlist is taken over, so both share its current track and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    refreshList();
                }
                // The status task starts here only when both the service and a playlist are set.
                startCacheStatusTask();
            }
            // The menu is rebuilt so that goto_current_track reflects the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((WeakReferenceBinder) binder).ref.get();
            cacheBound = true;
            cacheBinding = false;
            if (audioCacheService == null) {
                return;
            }
            // Both cache files are selected before the adapter is handed the service, so its rows
            // read this screen's cache entries.
            selectCacheFiles();
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(audioCacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            // The adapter stops reading the service once it is gone.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheProvider(null);
            }
        }
    };

    /**
     * Brings the cache states of the playlist's items in line with their files and the player: a downloaded file is
     * kept (protected) while it is on disk and the device on Wi-Fi, queued downloads go on when online, and the track the
     * service holds is marked PLAYING, STREAMING or PAUSED while any other marked playing (or it, once stopped)
     * becomes STOPPED.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The fields are read once into locals, because the main thread may null them while
            // this runs in the background.
            Playlist list = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService player = audioService;
            // With no playlist or no cache service there is nothing to check, and false means no
            // redraw.
            if (list == null || cache == null) {
                return false;
            }
            boolean changed = false;
            boolean onWifi = NetworkState.isOnWifi();
            boolean online = NetworkState.isOnline();
            boolean samePlaylist = player != null && list.isSamePlaylist(player.getPlaylist());
            // When the service plays another playlist, AudioItem.empty() is used as the current
            // item, so no row counts as current.
            AudioItem current = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
            // isCancelled is checked on each item, so onStop's cancel ends the loop early.
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                String uri = item.uri;
                boolean isCurrent = item.isSameAs(current);
                if (cache.isCached(uri)) {
                    CacheItem cacheItem = cache.getCacheItem(uri);
                    // Keeping needs both Wi-Fi and the file on disk. Example: on mobile data a
                    // protected item is first unprotected, and on a later pass, if it is still
                    // DOWNLOADED, it is reset to NONE.
                    boolean keep = onWifi && new File(cache.getFilePath(uri)).exists();
                    if (cacheItem.protectedFlag) {
                        if (!keep) {
                            cache.setProtected(uri, false);
                            changed = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (keep) {
                            cache.setProtected(uri, true);
                        }
                        else {
                            cache.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                    CacheItem.CacheState state = cacheItem.state;
                    // Queued downloads resume only while online and with the player bound; live
                    // and non-remote items stay queued.
                    if (player != null && online && state == CacheItem.CacheState.QUEUED) {
                        if (item.isRemote() && !item.source.isLive()) {
                            cache.downloadFile(uri, false);
                        }
                    }
                    else if (player != null && (!isCurrent || player.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current item then follows the service: STREAMING or PLAYING while it plays,
                // PAUSED while paused.
                if (isCurrent && player.isPlaying()) {
                    cache.setStatus(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
                else if (isCurrent && player.isPaused()) {
                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The rows redraw only after a finished, uncancelled run that changed something.
            if (!isCancelled() && changed) {
                notifyListChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the broadcasts of this list's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
                // A state change redraws the rows and brings the cache states in line again.
                notifyListChanged();
                startCacheStatusTask();
            }
            else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
                TextView timeView = (TextView) findViewById(R.id.time_current);
                // The position arrives in milliseconds, and is 0 when the extra is missing.
                timeView.setText(FormatUtils.formatDurationMillis(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0)));
            }
            else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // An error without a message leaves the status text as it was.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((CACHE_BROADCAST + "STATUS_CHANGE").equals(action)) {
                // Any cache state change redraws the rows, whatever the uri.
                notifyListChanged();
            }
            else if ((CACHE_BROADCAST + "DELETED").equals(action)) {
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                // The toast shows only for a uri that is in this list.
                if (uri != null && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1577758455_681eed3cd9_e08b4fe7ce.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ((CACHE_BROADCAST + "LOADED").equals(action)) {
                // Only the two cache files this screen selects.
                String file = intent.getStringExtra(EXTRA + "FILENAME");
                if (CACHE_FILE.equals(file) || OWN_CACHE_FILE.equals(file)) {
                    startCacheStatusTask();
                    notifyListChanged();
                }
            }
            else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1577758455_681eed3cd9_e08b4fe7ce.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getActionPrefix();
            String action = intent.getAction();
            // A load and an expansion deliver the playlist the same way, through the manager's
            // current playlist.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = Podcast_1577758455_681eed3cd9_e08b4fe7ce_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The repeat mode already chosen carries over to the reloaded or expanded
                    // playlist.
                    if (playlist != null) {
                        newPlaylist.repeatMode = playlist.repeatMode;
                    }
                    playlist = newPlaylist;
                    // The service sync runs before refreshList, so the rows draw with the
                    // service's current index and state already in the new playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    supportInvalidateOptionsMenu();
                }
                // An expansion is saved by the manager itself (SAVE_AFTER_EXPANDING).
                if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                    hideRefreshIcon();
                }
            }
            else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved file recent enough, or none at all, the arrays are expanded anew.
                expandPlaylist();
            }
            else if ((prefix + "broadcast.ERROR").equals(action)) {
                // Only an expansion error hides the spinner; load and save errors leave it as it
                // is.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"))) {
                    hideRefreshIcon();
                }
            }
        }
    }
}
