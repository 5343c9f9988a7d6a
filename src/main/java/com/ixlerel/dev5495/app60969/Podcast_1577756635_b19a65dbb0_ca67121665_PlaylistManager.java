/*
 * A background intent service that loads a playlist from a file, expands the current playlist with
 * items read from string-array resources, and saves a playlist to a file, reporting each outcome
 * as a local broadcast. Queued intents reach onHandleIntent one at a time on the worker thread,
 * while onStartCommand runs on the main thread, so a cancel request can flag the running loader or
 * builder before it waits in the queue. The static currentPlaylist is the hand-off between steps:
 * a successful load or expand replaces it, and expand and save read it. Each status change is also
 * written to private shared preferences, so other components can query progress through getStatus
 * without a reference to the service.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance; replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread; once true it stays
	 * true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * One field serves both loading and saving; each call replaces it with a new store, so it
	 * always refers to the latest operation.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel a build that is still running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager() {
		super("Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone when the service is destroyed; only a load in progress is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because a cancel queued for onHandleIntent would only be seen
		// after the current job had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, but onHandleIntent matches none of
		// its branches for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// Fails before any loader is created; a null filename means the error broadcast
				// carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a playlist that loaded correctly is still discarded if
				// a cancel arrived meanwhile.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null covers stale, not found, failed and I/O error cases; the status name sent
				// with it lets receivers tell these apart.
				if (playlist == null) {
					Intent intentToBroadcast = new Intent();
					intentToBroadcast.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentToBroadcast.putExtra(EXTRA_STATUS,
							status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME,
							filename);
					localBroadcastManager.sendBroadcast(intentToBroadcast);
				} else {
					if (playlist != null) {
						// broadcast the result
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(
								BROADCAST_PLAYLIST_LOADED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before broadcasting so a receiver calling getCurrentPlaylist
						// already sees the new playlist.
						currentPlaylist = playlist;
						intentToBroadcast.putExtra(EXTRA_FILENAME,
								filename);
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(intentToBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Saved up front so the error broadcasts after expansion can still name the
				// playlist.
				String id = null;
				if (playlist != null)
					id = playlist.id;
				Playlist expanded = null;
				// A missing extra yields 0 for any of these four resource ids.
				final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int locationsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist later
				// reports ERROR_SAVING.
				final boolean savePlaylist = ( !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources rsrc = getResources();
					if (rsrc != null) {
						String playlistId = playlist != null ? playlist.id : null;
						// The builder keeps the current playlist's id and title, so the expanded
						// playlist replaces the old one under the same id.
						expander = new Playlist.PlaylistBuilder(playlistId, playlist.title);
						final String[] filenames = rsrc.getStringArray(filenamesResId);
						final String[] titles = rsrc.getStringArray(locationsResId);
						final String[] descriptions = rsrc.getStringArray(descriptionsResId);
						final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
						// carry over the fields from the current playlist
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						// The four arrays are passed in the same order they were read: filenames,
						// titles, descriptions, track types.
						expanded = expander.addItems(filenames, titles, descriptions,
								trackTypes).build();
					}
				}
				// A builder cancellation wins even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(expanded);
	
					if (expanded != null) {
						// broadcast the results
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(intentToBroadcast);
					}
					// Saving happens after the expanded broadcast, so receivers get EXPANDED
					// first, then SAVED or ERROR.
					if (savePlaylist)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none exists yet, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		try {
			// Taken before the load, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return result;
			long age = now - loader.timestamp;
			// A max age of zero or less accepts any age. With the one-day default of 86,400,000
			// ms, a file stamped 90,000,000 ms ago gives age > max and becomes STALE; a timestamp
			// in the future gives a negative age and is also STALE.
			if (!(maxAgeMillis <= 0 || (age >= 0 &&
					age <= maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			// AudioService is notified only for playlists that pass the age check.
			result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// tell AudioService that a new playlist has been loaded
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass; neither
			// catch broadcasts, since onHandleIntent reports the null result.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Errors are reported before the status ever becomes SAVING.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Stored in loader while status is SAVING, so onDestroy will not cancel this save.
		loader = new Playlist.PlaylistStore(playlistToSave);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field and the preference are updated together, so in-process and cross-component readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus("STATUS", aStatus);
	}

	private void saveStatus(String tag, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null) {
				 editor.putString(tag, aStatus.name());
				 // commit writes synchronously, so the new status is on disk before the next step
				 // runs on this worker thread.
				 editor.commit();
			 }
		}
	}

	/**
	 * Reads the key saveStatus writes; returns UNKNOWN until some status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Uses the persisted status, not a running instance, so it can be called from any component
	 * with a context.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.SAVING ||
			currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 disables the staleness check, so a playlist loaded through this intent is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1577756635_b19a65dbb0_ca67121665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
		private void broadcastSaved(String filename) {
			Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(
					BROADCAST_PLAYLIST_SAVED);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intentToBroadcast);
		}
		
		/**
		 * The status name is always included; filename and playlist id are added only when
		 * non-null.
		 */
		private void broadcastError(String filename, String id) {
			Intent intentToBroadcast = new Intent();
			intentToBroadcast.setAction(
					BROADCAST_ERROR);
			intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
			if (id != null)
				intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
			localBroadcastManager.sendBroadcast(intentToBroadcast);
		}
		// Actions
		private static final String ACTION_PREFIX = getActionPrefix();
		private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
		// Intent extras
		private static final String EXTRA_PREFIX = "com.ixlerel.dev5495.app60969.PlaylistManager.extra.";
		private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // string
		private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // long
		private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // int
		private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // int
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // int
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // int
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // true or false
		private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // string, name of the status
		private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // string
		
		// Broadcast intent actions
		private static final String BROADCAST_PREFIX = getActionPrefix() +
				"broadcast.";
		private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
				"PLAYLIST_LOADED"; // the playlist has been loaded
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
				"PLAYLIST_NOT_LOADED"; // if loading, the playlist has been stale, not found
		// or not loaded for any other reason
		private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
				"PLAYLIST_EXPANDED"; // if expanding, the playlist has been expanded
		private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
				"PLAYLIST_SAVED"; // the playlist has been saved to a file
		private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

		/**
		 * Public so other components can build matching action strings.
		 */
		public static String getActionPrefix() {
			return "com.ixlerel.dev5495.app60969.Podcast_1577756635_b19a65dbb0_ca67121665.PlaylistManager.";
		}
}
