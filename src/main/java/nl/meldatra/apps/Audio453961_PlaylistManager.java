/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistFile, rejects it when too old, and keeps the result in the static
 * loadedPlaylist. An expand builds a new playlist from that loaded one plus four string-array
 * resources, and can then save it. A save writes whatever loadedPlaylist holds. Cancel requests
 * arrive on the main thread and set flags that the worker checks. Every status change is also
 * committed to shared preferences, so the static helpers can query it without a service instance.
 */
package nl.meldatra.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453961_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is the shared prefix plus a suffix, so senders and receivers
	 * must use getActionPrefix to match them.
	 */
	private static final String	ACTION_CANCEL			= getActionPrefix() + "action.CANCEL";		//$NON-NLS-1$
	private static final String	ACTION_LOAD				= getActionPrefix() + "action.LOAD";		//$NON-NLS-1$
	private static final String	ACTION_EXPAND			= getActionPrefix() + "action.EXPAND";		//$NON-NLS-1$
	private static final String	ACTION_SAVE				= getActionPrefix() + "action.SAVE";		//$NON-NLS-1$
	private static final String	BCAST_ERROR				= getActionPrefix() + "broadcast.ERROR";	//$NON-NLS-1$
	private static final String	BCAST_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String	BCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BCAST_PLAYLIST_SAVED	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String	BCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Preferences file and key holding the last PlaylistStatus name, written by setStatus and read
	 * by getStoredStatus.
	 */
	private static final String	PREFS					= "nl.meldatra.apps.Audio453961.PlaylistManager";	//$NON-NLS-1$
	private static final String	PREFS_STATUS			= "STATUS";									//$NON-NLS-1$

	public static final String	EXTRA_FILES_RES_ID		= "nl.meldatra.apps.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID		= "nl.meldatra.apps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "nl.meldatra.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= "nl.meldatra.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_FILENAME			= "nl.meldatra.apps.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID		= "nl.meldatra.apps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS	= "nl.meldatra.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING = "nl.meldatra.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS				= "nl.meldatra.apps.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist; only a successful load or expand replaces it here.
	 */
	private static Playlist		loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile	fileLoader;
	private volatile Playlist.Builder	expander;
	private volatile PlaylistStatus	status				= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;

	public Audio453961_PlaylistManager() {
		super("Audio453961_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is acted on here, on arrival, instead of waiting in the queue behind the request
		// it should stop; the queued copy then does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A reader or writer is marked cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isReading() || fileLoader.isWriting()) {
				fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isBuilding() || expander.isAddingTracks()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Requesting Playlist Load:
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is 86400000 ms, one day.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked before the result, so a cancelled request broadcasts
					// an error even if a playlist was returned.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							this.broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						// A null result without cancellation carries the status loadPlaylist left:
						// NOT_FOUND, STALE or ERROR_LOADING.
						final Intent doneIntent = new Intent();
						doneIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(doneIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Requesting expanding playlist:
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;

				if (playlist != null) {
					Playlist result = null;
					final String playlistId = playlist.playlistId;
					// Each resource ID defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an ID it cannot find, so callers must supply
					// all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// saveAsWell is true and savePlaylist then reports ERROR_SAVING.
					final boolean saveAsWell = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

					// A cancel that arrived before building starts ends the request here, with no
					// builder created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it while addTracks or build runs.
							this.expander = new Playlist.Builder(playlist.playlistId, playlist.title);
							if (this.expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The metadata is copied so the expanded playlist keeps its
								// original creation time, version, description and creator.
								this.expander.created = playlist.created;
								this.expander.version = playlist.version;
								this.expander.description = playlist.description;
								this.expander.creator = playlist.creator;
								this.expander.ownerClass = playlist.ownerClass;
								result = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over any result the builder returned.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before listeners are notified
						// and before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(result);
						// Notifeer listeners:
						if (result != null) {
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
							this.broadcastManager.sendBroadcast(doneIntent);
						}
						// Als nodig: Sla playlist op.
						if (saveAsWell) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no playlist loaded, the error broadcast carries neither filename nor
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Requesting Playlist save:
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist currently holds; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Laadt een playlist vanuit bestand.
	 *
	 * @param filename De bestandsnaam
	 * @param maxAgeMillis De maximale leeftijd in milliseconden. Bij 0 of
	 *		minder wordt deze optie genegeerd.
	 * @return De geladen playlist, of null als die niet geladen kon worden.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Inlezen playlist wordt gedaan door PlaylistFile:
		this.fileLoader = new Playlist.PlaylistFile();
		if (this.fileLoader != null) {
			try {
				// The time is taken before reading, so age is measured from the request rather
				// than from when the read finished.
				final long now = System.currentTimeMillis();
				this.fileLoader.read(this, filename);
				if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read returns null with status still LOADING; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (fileLoader.isCancelled() || fileLoader.isFailed()) {
					return null;
				}
				final long age = now - fileLoader.timestamp;
				// A negative age means the timestamp lies in the future, and that also counts as
				// stale. For example, with maxAgeMillis 86400000 and a file last updated 90000000
				// ms ago, the playlist is reported STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only this path sets FRESH and notifies AudioService.
				playlist = fileLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException fnfex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioex) {
				ioex.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; invalid arguments and IOException both
	 * fall through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader with the writer lets onDestroy see it, though onDestroy leaves
			// it alone while status is SAVING.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent doneIntent = new Intent();
				doneIntent.setAction(BCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(doneIntent);
				return;
			} catch (final IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first and then commit writes synchronously, so the stored status is on
	 * disk before the next step and broadcastError reads the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers call setStatus before this; filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent doneIntent = new Intent();
		doneIntent.setAction(BCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(doneIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio453961_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * @return Het voorvoegsel van de acties en broadcasts van deze service.
	 */
	public static String getActionPrefix() {
		return "nl.meldatra.apps.Audio453961.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// These checks read the persisted status, not the instance field, so they work from any
		// component holding a ContextWrapper.
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus storedStatus = getStoredStatus(context);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
}
