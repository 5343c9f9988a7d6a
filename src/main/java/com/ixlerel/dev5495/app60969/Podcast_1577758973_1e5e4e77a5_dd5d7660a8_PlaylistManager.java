/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a stored playlist through
 * Playlist.PlaylistStore and may reject it as stale. EXPAND rebuilds the current playlist with
 * items from four string-array resources, and SAVE writes the current playlist to a file. The
 * playlist produced by LOAD or EXPAND becomes a static current playlist that later EXPAND and SAVE
 * requests act on, so a LOAD is expected first. Each status change is also written to shared
 * preferences, where readStatus and the static checks let other components poll progress, while a
 * CANCEL intent reaches running work through volatile fields.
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

public class Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the load or save in progress, replaced by each loadPlaylist and savePlaylist call
     * and marked cancelled from the main thread by CANCEL or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading, EXPAND before building.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the expansion in progress, kept in a field so CANCEL and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static so the playlist produced by LOAD or EXPAND outlives this service instance and stays
     * available to later requests and to package code.
     */
    private static Playlist currentPlaylist;

	public Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super(Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.class.getSimpleName());
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // Unless a save is in progress, a store still pending or running is marked cancelled so
        // its work stops when the service goes away.
        if( status != PlaylistStatus.SAVING ) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }
		// An unfinished expansion is cancelled whatever the status.
		if( playlistExpander != null ) {
            if( playlistExpander.isPending() || playlistExpander.isRunning() ) {
                playlistExpander.cancel();
            }
        }
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running in onHandleIntent instead of waiting behind it; the intent still goes to super
		// and is queued as well.
		if( intent != null ) {
			final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
		}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent != null ) {
            final String action = intent.getAction();
			if( "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.LOAD".equals(action) ) {
				// Status is set and persisted before the filename is checked, so pollers see
				// LOADING at once.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
				// Defaults to one day. Zero or a negative value turns off the staleness
				// check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				// Null and empty filenames are rejected without touching storage; a null filename
				// leaves the ERROR broadcast without a filename extra.
				if( filename != null && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                // Cancellation takes precedence over the load result: even a loaded playlist is
                // dropped and reported as CANCELLED_LOADING.
                if( cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if( playlist != null ) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is replaced before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);

					broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
				// Reached when loadPlaylist returns null; the STATUS extra tells why: STALE,
				// NOT_FOUND, ERROR_LOADING, or still LOADING when the store reported failure
				// without throwing.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
                return;

			} else if( "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
                final Playlist theCurrentPlaylist = getCurrentPlaylist();
                // EXPAND needs a playlist from an earlier LOAD or EXPAND; without one it fails
                // with neither filename nor playlist id in the error.
                if( theCurrentPlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = theCurrentPlaylist.id;
				// Each id must name a string-array resource; Resources.getStringArray throws for
				// an id such as the default 0 that names none.
				final int filesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, theCurrentPlaylist.id);
                    return;
                } else {
					if( theCurrentPlaylist != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							// The builder starts from the current playlist's id, title and
							// descriptive fields, then receives the file, title, description and
							// track-type arrays through addItems before build produces the new
							// playlist.
							playlistExpander = new Playlist.PlaylistBuilder(theCurrentPlaylist.id, theCurrentPlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = theCurrentPlaylist.author;
							playlistExpander.link = theCurrentPlaylist.link;
							playlistExpander.description = theCurrentPlaylist.description;
							playlistExpander.imageUrl = theCurrentPlaylist.imageUrl;
							expandedPlaylist = playlistExpander.addItems( files
									, titles
									, descriptions
									, trackTypes
							).build();
						}
					}
				}
				// A cancel during the build wins over any result it returned.
				if( playlistExpander != null && playlistExpander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
				} else if( expandedPlaylist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then the current playlist is replaced and
                    // PLAYLIST_EXPANDED is sent with the id.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

					if( expandedPlaylist != null ) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);

						broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_SAVED
					// or ERROR as a second broadcast and status moves on to SAVED or ERROR_SAVING.
					if( saveAfterExpanding ) {
						savePlaylist(expandedPlaylist, filename);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                return;
			} else if( "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
                return;
			} else if( "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.CANCEL".equals(action) ) {
			}
        }
	}

	/**
	 * Returns the playlist only when the store loaded without failure or cancellation and the data
	 * is fresh; any other outcome returns null and leaves the reason in status. The new store goes
	 * into playlistFile before loading so a CANCEL can reach it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
		try {
			// The time is taken before loading, so a slow load does not make the file look older.
			final long now = System.currentTimeMillis();
		    playlistFile.load(this, filename);
			if( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
				long ageMillis = now - playlistFile.timestamp;
				// Zero or negative maxAgeMillis accepts any age. With the one-day default of
				// 86,400,000 ms, a timestamp 36 hours old gives an age of 129,600,000 and is
				// stale, and a timestamp in the future gives a negative age and is stale too.
				if( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) ) {
					// Stale playlist
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch( FileNotFoundException e ) {
			// FileNotFoundException is caught before IOException because it is a subclass; it gets
			// its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch( IOException e ) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or the write
	 * throws, it falls through to ERROR_SAVING and an ERROR broadcast. Putting a store built from
	 * the playlist into playlistFile lets CANCEL reach the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if( playlist != null && filename != null && !"".equals(filename) ){
			setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            try {
                playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy agree.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager", MODE_PRIVATE);
        if( sharedPreferences != null ) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null ) {
                editor.putString(key, status.name());
                // commit writes to disk before returning, unlike apply.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager", MODE_PRIVATE);
        if( sharedPreferences != null ) {
            final String key = "STATUS";
            if( sharedPreferences.contains(key) ) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
		return status;
    }

	/**
	 * These checks read the stored status, not the field, so any component holding a context can
	 * use them whether the service is running or not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the maximum age to 0, which turns the staleness check off, so a playlist of any age
	 * loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.action.LOAD"
				, null, context, Podcast_1577758973_1e5e4e77a5_dd5d7660a8_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers can test for their
     * presence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.STATUS", status.name());
        if( filename != null ) {
            broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.FILENAME", filename);
        }
        if( playlistId != null ) {
            broadcastIntent.putExtra("com.ixlerel.dev5495.app60969.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Prefix of the action and broadcast names above; the extra keys use a different prefix and do
	 * not start with it.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev5495.app60969.Podcast_1577758973_1e5e4e77a5_dd5d7660a8.PlaylistManager.";
	}
}
