/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Each step records its progress as a PlaylistStatus, both in memory and in private shared
 * preferences, so the static status helpers can read it without a service instance. Outcomes go
 * out as local broadcasts whose actions share ACTION_PREFIX. The static loadedPlaylist carries the
 * current playlist between requests: load and expand replace it, and expand and save read it. A
 * CANCEL request is acted on in onStartCommand on the calling thread, setting flags that the
 * worker checks around each step.
 */
package com.belbevex.nellakharismaalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are queued and handled one at a time, so a new LOAD, EXPAND or SAVE waits until the
 * previous one has finished.
 */
public class Audioplayer_1577613950_c7281ab926_1659157963_PlaylistManager extends IntentService {
	private final static String PACKAGE_NAME = "com.belbevex.nellakharismaalbum";

	// IntentService actions
	private final static String ACTION_PREFIX = PACKAGE_NAME + ".Audioplayer_1577613950_c7281ab926_1659157963.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// IntentService broadcasted actions
	private final static String ACTION_PREFIX_BROADCAST = ACTION_PREFIX;
	/**
	 * Result actions reuse the request prefix with a "broadcast." segment, so a receiver can match
	 * every outcome using getActionPrefix.
	 */
	private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "broadcast.ERROR";
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "broadcast.PLAYLIST_EXPANDED";

	// IntentService data extra keys
	private final static String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	/**
	 * Set on the calling thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so a cancel reaches whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; it is the value put into the STATUS extra of
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives the service instance, which IntentService destroys once its
	 * queue is empty; EXPAND and SAVE fail if it is still null.
	 */
	private static Playlist loadedPlaylist;
	private final static String preferencesFile = PACKAGE_NAME + ".Audioplayer_1577613950_c7281ab926_1659157963.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; a stored name must match a
	 * PlaylistStatus constant, because valueOf accepts no other name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These checks use the persisted status, so they reflect the last setStatus even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Calls the super <code>IntentService(String)</code> constructor with a name
	 * for the worker thread.
	 */
	public Audioplayer_1577613950_c7281ab926_1659157963_PlaylistManager() {
		super("Audioplayer_1577613950_c7281ab926_1659157963_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;

				// Default maximum age is one day
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING and never creates a
				// loader.
				if (fileName != null && !"".equals(fileName))
					playlist = loadPlaylist(fileName, maxPlaylistAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// The result is reported only if nothing was cancelled: the service flag, the
				// loader, or an expander left on this instance by an earlier expand. A null
				// playlist here keeps the status set by loadPlaylist (STALE, NOT_FOUND or
				// ERROR_LOADING), or LOADING if the loader failed without throwing.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
					if (playlist != null)
						broadcastLoaded(fileName, playlist);
					else
						broadcastNotLoaded(fileName);
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist out of the static context
				Playlist playlist = null;
				// Reads the static field once, so the source stays the same even if the static is
				// replaced while expanding.
				final Playlist source = loadedPlaylist;
				String playlistId = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = source.id;
				// Each array id defaults to 0, so the caller must supply all four for
				// getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off, but a null name with the flag set leaves it on;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(saveFileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expansion started skips building entirely.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
				}
				else if (source != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (this.expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.description = source.description;
							this.expander.author = source.author;
							this.expander.imageUrl = source.imageUrl;
							this.expander.copyright = source.copyright;
							playlist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build so a cancel arriving during addTracks discards the result.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// Order matters: AudioService is told first, the broadcast then replaces the
					// static playlist, and an optional save follows, changing the status to SAVING
					// and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Save the expanded playlist into the static context
					if (playlist != null)
						broadcastExpanded(playlistId, playlist);
					if (saveAfterExpand)
						savePlaylist(playlist, saveFileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			}
		}
		return;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; broadcasts go only to receivers registered in this
		// process.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted: the loader is cancelled only when the in-memory
		// status is not SAVING, while the expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Remember a status in memory and in the service's shared preferences
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets getStatus and the is* helpers see it from outside the
		// service.
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an INTENT to signal that the playlist has been loaded
	 * @param filename the file the playlist was loaded from
	 * @param playlist the loaded playlist
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		// Broadcast the loaded playlist to any interested parties
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sending, so a receiver can fetch it with
			// getLoadedPlaylist; the intent itself carries only the file name and id.
			loadedPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * Broadcast an INTENT to signal that the playlist has not been loaded
	 * @param filename the file that was to be loaded
	 */
	private void broadcastNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries why loading gave no playlist, such as STALE or NOT_FOUND.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(notLoadedIntent);
	}

	/**
	 * Broadcast an INTENT to signal that the playlist has been expanded
	 * @param playlist the expanded playlist
	 */
	private void broadcastExpanded(String playlistId, Playlist playlist) {
		// Broadcast the expanded playlist to any interested parties
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, receivers get only the id and read the playlist from the static
			// field.
			loadedPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * Broadcast an INTENT to signal that there was an error doing some playlist work
	 * @param filename the file involved, or null
	 * @param playlistId the playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which step failed, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Broadcast an INTENT to signal that the playlist has been saved
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is sent; receivers already know the playlist from the static field.
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Returns null when the load is cancelled, fails, or gives a stale playlist. On success it
	 * converts the loader to a playlist, sets FRESH and notifies AudioService. It does not
	 * broadcast; the caller does that.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return playlist;
		try {
			// The time is taken before loading, so the age excludes the time the load itself
			// takes.
			long currentTime = System.currentTimeMillis();
			this.loader.load(this, fileName);
			if (!this.loader.isCancelled() && !this.loader.isFailed()) {
				long age = currentTime - this.loader.timestamp;
				// With a maximum age of 86400000 and a timestamp 90000000 ms before now, the age
				// is 90000000, which is greater, so the result is STALE and null. A negative age,
				// meaning a timestamp in the future, is also stale. A maximum age of 0 or less
				// turns the check off.
				if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			// This catch must come before IOException, because FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
	 * playlist in a new loader held in this.loader, writes it, and broadcasts SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The maximum age of 0 turns the staleness check off, so a load started with this intent
	 * accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577613950_c7281ab926_1659157963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
