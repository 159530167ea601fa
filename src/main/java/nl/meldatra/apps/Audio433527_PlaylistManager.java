/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file and keeps it only if it is
 * young enough. An expand builds a new playlist from the loaded one plus tracks named by four
 * string-array resources. A save writes the loaded playlist to a file. The result lives in a
 * static field shared with other callers, and each status change is stored in shared preferences
 * so other components can poll it through the static helpers. A cancel request is acted on as soon
 * as it arrives, ahead of queued work, by flagging the running loader or builder.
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

public class Audio433527_PlaylistManager extends IntentService {
	/**
	 * Playlist most recently loaded or expanded; it is static, so it is shared by every instance
	 * and is the source for both expand and save.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio433527_PlaylistManager() {
		super("Audio433527_PlaylistManager");
	}

	/**
	 * Set by a cancel request on the main thread and read by the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Current reader or writer; onStartCommand and onDestroy mark it CANCELLED so a read or write
	 * in progress can stop early.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * In-memory copy of the status last stored by setStatus, used to fill the status extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Action names all share the prefix from getActionPrefix, while extras use their own fixed
	 * keys.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String PARAM_FILENAME = "nl.meldatra.apps.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = "nl.meldatra.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String PARAM_FILES_RES_ID = "nl.meldatra.apps.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "nl.meldatra.apps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "nl.meldatra.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "nl.meldatra.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "nl.meldatra.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String PARAM_STATUS = "nl.meldatra.apps.PlaylistManager.extra.STATUS";

	private static final String PARAM_PLAYLIST_ID = "nl.meldatra.apps.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static String getActionPrefix() {
		return "nl.meldatra.apps.Audio433527.PlaylistManager.";
	}

	/**
	 * Preferences file holding the single STATUS key, written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "nl.meldatra.apps.Audio433527.PlaylistManager";

	/**
	 * Sends a max age of 0, which turns the age check off in loadPlaylist; an intent without this
	 * extra would get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio433527_PlaylistManager.class);
		loadIntent.putExtra(PARAM_FILENAME, filename);
		loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist, or null if the file is missing, unreadable, stale or the read was
	 * cancelled; only a FRESH playlist is handed to AudioService here, and the caller stores and
	 * broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus error = null;
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// If the read was cancelled, the status stays as the caller set it and null is
				// returned; a file that isn't a playlist gives ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAgeMillisecs = (now - playlistLoader.timestamp);
				
					// Max age 0 or less skips the check. Otherwise a future timestamp (negative
					// age) is stale, as is an old one: limit 86400000 and a timestamp 90000000 ms
					// before now give STALE.
					if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
						result = playlistLoader.toPlaylist(this);
					
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					error = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file gives NOT_FOUND
				// rather than ERROR_LOADING.
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			// A stale file is not an error: STALE is already stored and only null is returned.
			if (error != null) {
				setStatus(error);
			}
		}
		return result;
	}

	/**
	 * Returns the status last stored by any instance, or UNKNOWN if none was stored; since it
	 * reads preferences, it works without a running service. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Callers set the status before calling, so the status extra tells receivers the cause; the
	 * file name and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips the write and ends in ERROR_SAVING with an
	 * error broadcast, just as a failed write does.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				// Setting SAVING here also covers the expand-then-save path, and it keeps
				// onDestroy from cancelling the writer.
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistFile(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.write(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, a busy writer is left alone; otherwise a busy read or write is flagged
		// CANCELLED. Any busy builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isBuilding() || playlistExpander.isAddingTracks())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the name is checked, so pollers see the request as
				// started even if it then fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Without the extra, the limit is one day (86400000 ms); createLoadIntent always
				// sends 0, meaning no limit.
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancel flag (service, loader or builder) gives CANCELLED_LOADING, even when
				// a fresh playlist was read and already passed to AudioService.
				if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// can fetch it with getLoadedPlaylist.
							setLoadedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(PARAM_FILENAME, filename);
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PARAM_STATUS, status.name());
						broadcastIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getLoadedPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String loadedPlaylistId = sourcePlaylist.playlistId;
				// A missing id reads as 0, and getStringArray has no resource with id 0 and
				// throws, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// A null name passes this test, since "".equals(null) is false, and is then
				// rejected in savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;
				// A cancel that arrived before building began stops here, before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.playlistId);
					return;
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder reuses the source's id and title and copies its header
						// fields, so the expanded playlist keeps the source's identity and takes
						// its tracks from the four arrays.
						playlistExpander = new Playlist.Builder(sourcePlaylist.playlistId, sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId); 
							final String[] titles = res.getStringArray(titlesResId); 
							final String[] descriptions = res.getStringArray(descriptionsResId); 
							final String[] trackTypes = res.getStringArray(trackTypesResId); 
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.version = sourcePlaylist.version;
							playlistExpander.creator = sourcePlaylist.creator;
							playlistExpander.created = sourcePlaylist.created;
							playlistExpander.ownerClass = sourcePlaylist.ownerClass;
							playlist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// This runs before the result is checked, so a built playlist is dropped if the
				// builder reports it was cancelled.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save request
						// writes it.
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs in the same worker call, after EXPANDED is broadcast, and
					// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Writes whatever the last load or expand stored in the static field; if nothing
				// is stored, this ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or builder that is still
				// busy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
