/*
 * Keeps an in-memory map of audio cache entries for one current cache file. It drives helper
 * services to load, save, update and download that map, and turns their local broadcasts into its
 * own AudioCache broadcasts. onCreate registers four receivers, one each for the downloader,
 * saver, loader and updater. The static cacheMaps registry hands AudioCacheMap instances to and
 * from the saver and loader by file name. Each download request raises activeDownloads and puts
 * the service in the foreground; every path that ends a request lowers it, and at zero the service
 * saves unsaved changes and leaves the foreground. Changes count as unsaved while lastChangeTime
 * is later than lastSaveTime.
 */
package nl.meldatra.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCacheApi {
	// Name of the cache file whose map is held in cache. It stays empty until setCurrentFile or
	// switchCache sets it, and SAVE_CACHE and LOAD_CACHE fall back to it when no name is given.
	private String currentFilename = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	// Number of download requests holding the foreground. Each decrement clamps it at zero, and
	// reaching zero triggers saveCurrent and stopForeground.
	private int activeDownloads;
	// URIs reported as queued or downloading. It is created lazily by addPending and set back to
	// null whenever the last entry is removed, so every reader checks for null first.
	private Set<String> pendingDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	// File name of the save in flight, or "" when none. startSaver uses it to drop a repeat
	// request, and the saver receiver uses it to ignore broadcasts for any other file.
	private String savingFile;
	// A load to start once the running save ends. Each saver outcome runs it and clears it, and
	// startLoader clears it when that same file is loaded directly.
	private String pendingLoadFile = "";
	// File name of the plain load in flight, or "". It dedupes startLoader and filters loader
	// broadcasts.
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	// Stamped by cacheCallback on every status change and by the loader receiver after a load, so
	// the loaded content counts as changed.
	private long lastChangeTime;
	// Set only from savingTime when a matching SAVED broadcast arrives.
	private long lastSaveTime;
	// Start time of the save recorded in savingFile.
	private long savingTime;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	// Carries every broadcast this service sends and receives, so both sides stay inside this
	// app's process.
	LocalBroadcastManager broadcastManager;

	// Static registry shared across components, keyed by cache file name. startSaver registers the
	// map before starting the saver, which receives only the file name, and the loader receiver
	// looks up loaded maps here by name.
	private static Map<String, AudioCacheMap> cacheMaps;

	// An empty or null name is ignored, and a null cache removes the entry. The registry is
	// created lazily as a ConcurrentHashMap because it is static and read from several components.
	public static void registerCacheMap(final String fileName, final AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		if (cache != null)
			cacheMaps.put(fileName, cache);
		else
			cacheMaps.remove(fileName);
	}

	// Returns null for an empty name, when nothing has been registered yet, or when no map is
	// stored under that name.
	public static AudioCacheMap getCacheMap(final String fileName) {
		AudioCacheMap result = null;
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
			result = cacheMaps.get(fileName);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing or shared EMPTY map with a private one before cacheCallback is
		// attached, so the listener never lands on the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);
		cache.statusListener = cacheCallback;
		if (downloaderReceiver == null) {
			// Each filter lists every outcome its receiver handles. A broadcast with an action not
			// listed here never reaches the receiver.
			IntentFilter intentFilter = new IntentFilter("nl.meldatra.apps.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("nl.meldatra.apps.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("nl.meldatra.apps.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("nl.meldatra.apps.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("nl.meldatra.apps.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.meldatra.apps.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.meldatra.apps.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("nl.meldatra.apps.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("nl.meldatra.apps.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	// Builds the callback for a delete started by deleteCached. On success it clears the item's
	// flag and returns it to READY before announcing DELETED. On failure only an error naming the
	// path is sent, and the item is left unchanged.
	private FileDeleteTask.DeleteCallback deleteCallback(final String key, final String path) {
		return deleted -> {
			if (deleted) {
				cache.setFlag(key, false);
				cache.setState(key, CacheItem.CacheState.READY);
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		};
	}

	// Given to every AudioCacheMap this service creates or adopts, so deletes that a map starts on
	// its own are reported as DELETED or as an error.
	private AudioCacheMap.FileDeleteListener deleteListener = (key, path, result) -> {
		if (result)
			broadcastDeleted(key, path);
		else
			broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
	};

	private AudioCacheMap cache = new AudioCacheMap(deleteListener);

	// Stamping lastChangeTime here makes hasUnsavedChanges true until a save that began after this
	// change is confirmed. The state travels as its enum name, keyed by the item key in the FILE
	// extra, and is then forwarded to statusListener when one is set.
	private AudioCacheApi.StatusListener cacheCallback = (final String key, final CacheItem.CacheState state) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.STATUS", state.name());
		intent.putExtra("nl.meldatra.apps.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
		if (this.statusListener != null)
			this.statusListener.onStatusChanged(key, state);
	};
	private AudioCacheApi.StatusListener statusListener;

	// Generic error with an empty FILE extra and no message, used when no specific key or text is
	// available.
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// Error tied to one item, carrying both the key and a readable message.
	final void broadcastErrorFor(final String key, final String message) {
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.ERROR_MESSAGE", message);
		intent.putExtra("nl.meldatra.apps.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	// The item key travels in FROM_URI and the file location in TO_PATH, the same extras used by
	// the DOWNLOADED broadcast.
	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.FROM_URI", fromUri);
		intent.putExtra("nl.meldatra.apps.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.FROM_URI", fromUri);
		intent.putExtra("nl.meldatra.apps.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	// Sent after a load result has been applied to the current map.
	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("nl.meldatra.apps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.meldatra.apps.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands bound clients a binder that wraps this instance, so they can call the
		// AudioCacheApi methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind instead of onBind when a client binds again
		// after all clients have unbound.
		return true;
	}

	// Saves the current file only when something changed after the last confirmed save.
	private void saveCurrent() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Resetting savingFile here also lets saveCurrent below start a save even if a save of
			// the same file was already in flight.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the listeners are still attached but before the map is dropped, so the saver
		// can find the map in the registry under currentFilename.
		saveCurrent();
		if (cache != null) {
			// Detaching both listeners stops a map that outlives this service, through the
			// registry or a running saver, from calling back into it.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("nl.meldatra.apps.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("nl.meldatra.apps.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
			// An empty FILENAME extra falls back to the current file. If both are empty,
			// startSaver drops the request.
			if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				fileName = currentFilename;
			// With ONLY_IF_CHANGED true, the save runs only when lastChangeTime is later than
			// lastSaveTime. For example, a change at 5000 and a save confirmed from 4000 means it
			// runs; a save confirmed from 6000 means it is skipped.
			if (intent.getBooleanExtra("nl.meldatra.apps.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("nl.meldatra.apps.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFilename != null &&
				currentFilename.length() > 0)
				fileName = currentFilename;
			// Uses the same fallback rule as SAVE_CACHE, then goes through startLoader's dedupe.
			startLoader(fileName);
		} else if (action.equals("nl.meldatra.apps.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("nl.meldatra.apps.AudioCache.action.DOWNLOAD")) {
			// A missing AUTOPLAY_INTENT extra arrives as null, and download then simply attaches
			// no intent.
			download(intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI"),
					intent.getBooleanExtra("nl.meldatra.apps.extra.OVERWRITE", false),
					intent.getBooleanExtra("nl.meldatra.apps.extra.AUTOPLAY", false),
					intent.getParcelableExtra("nl.meldatra.apps.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("nl.meldatra.apps.AudioCache.action.DELETE")) {
			// The boolean result of deleteCached is dropped here; its outcome reaches listeners
			// only through the DELETED or error broadcasts.
			deleteCached(
					intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI")
			);
		}
		return Service.START_NOT_STICKY;
	}

	private void saveCache(final String fileName) {
		startSaver(fileName, cache);
	}

	// A request for the file already in savingFile is dropped. A request for a different file
	// replaces savingFile, so broadcasts from the earlier save stop matching and are ignored.
	// savingTime is taken before the saver starts, so any change after this point stays unsaved.
	// The saver is started as a foreground service.
	private void startSaver(final String fileName, final AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cache == null)
			return;
		if (!fileName.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cache);
			intent.putExtra("nl.meldatra.apps.extra.FILENAME", fileName);
			savingFile = fileName;
			savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// A request for the file already loading is dropped. The loader is started as a plain service,
	// and a queued pendingLoadFile for the same name is cleared because it has now run.
	final void startLoader(final String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		if (!fileName.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("nl.meldatra.apps.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(intent);
			if (fileName.equals(pendingLoadFile))
				pendingLoadFile = "";
		}
	}

	// For example, with a change at 1000, a save started at 1200 and another change at 1300,
	// confirming that save sets lastSaveTime to 1200. The file still counts as unsaved because
	// 1300 is later than 1200.
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	// Only broadcasts naming savingFile are acted on. All three outcomes clear savingFile and then
	// start any queued pendingLoadFile, so a waiting load runs whether the save succeeded, was
	// cancelled or failed.
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("nl.meldatra.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Stamped when the save started, so a change made while it ran stays unsaved.
					lastSaveTime = savingTime;
					Intent updateIntent = new Intent();
					updateIntent.setAction("nl.meldatra.apps.AudioCache.broadcast.SAVED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra("nl.meldatra.apps.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(updateIntent);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("nl.meldatra.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// A cancelled save leaves lastSaveTime unchanged, so the changes still count
					// as unsaved.
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("nl.meldatra.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// The failure is reported without a file name, and the changes stay unsaved.
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	// Records the name under the key "notfound_" plus the file name in this service's private
	// preferences. loadIfNotFound reads it to skip that file from then on. The write is queued
	// with apply and does not block.
	private static void markNotFound(Context context, final String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_"+fileName, true);
		editor.apply();
	}

	// Handles two kinds of load. Merge-and-delete loads come from loadIfNotFound and fold another
	// file's map into the current one. Plain loads come from startLoader and replace or extend the
	// current map.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("nl.meldatra.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// The loaded file must differ from the current file and have a map in the
					// registry; otherwise the broadcast is dropped and nothing changes.
					if (intent.getBooleanExtra("nl.meldatra.apps.extra.MERGE_AND_DELETE", false)) {
						boolean handled = false;
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
							AudioCacheMap loaded = getCacheMap(fileName);
							if (loaded != null) {
								loaded.deleteListener = deleteListener;
								loaded.statusListener = cacheCallback;
								if (loaded != cache && cache != null) {
									// The current map is passed into the loaded map's merge, and
									// the loaded map then becomes the current map. It is
									// re-registered under currentFilename, which itself does not
									// change.
									loaded.merge(cache);
								}
								cache = loaded;
								registerCacheMap(currentFilename, cache);
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The merged source file is deleted in the background, and the
									// delete result is not used.
									FileDeleteTask task = new FileDeleteTask(result -> {
									});
									task.execute(path);
								}
								// Marking the source and dropping its registry entry keep
								// loadIfNotFound from merging the same file again.
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null)
									cacheMaps.remove(fileName);
								handled = true;
							}
						}
						if (handled) {
							// Setting the change time makes the merged entries count as unsaved,
							// so the next save writes them to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A plain load is applied only if its file is still current. switchCache
						// adopts whatever map is registered under that name and merges the old map
						// into it; if none is registered, it installs a fresh map and starts
						// another load. A load for a file that is no longer current only clears
						// loadingFile.
						if (fileName.equals(currentFilename)) {
							switchCache(fileName, true);
							if (fileName != null && fileName.equals(pendingLoadFile))
								pendingLoadFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						} else if (fileName.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}
			} else if ("nl.meldatra.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancellation is reported only for the load this service is waiting on.
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("nl.meldatra.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				// A missing source in a merge load is just remembered so it is not tried again. A
				// missing file for a plain load counts as an error.
				if (intent.getBooleanExtra("nl.meldatra.apps.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("nl.meldatra.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without any broadcast.
				if (intent.getBooleanExtra("nl.meldatra.apps.extra.MERGE_AND_DELETE", false) == false) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	// When no map is registered for the file, it installs and registers an empty map and starts a
	// load for it. Otherwise it adopts the registered map, attaches this service's listeners, and
	// with merge true folds the previous map in. Both paths set currentFilename.
	private void switchCache(final String fileName, boolean merge) {
		AudioCacheMap loaded = getCacheMap(fileName);
		if (loaded == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = cacheCallback;
			registerCacheMap(fileName, cache);
			startLoader(fileName);
		} else {
			loaded.deleteListener = deleteListener;
			loaded.statusListener = cacheCallback;
			if (merge && cache != null && loaded != cache)
				loaded.merge(cache);
			cache = loaded;
		}
		currentFilename = fileName;
	}

	@Override
	public void setCurrentFile(final String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFilename)) {
					// what we asked for is already there
					return;
				} else {
					if (currentFilename != null && currentFilename.length() > 0) {
						registerCacheMap(currentFilename, cache);
						saveCache(currentFilename);
					} else {
						switchCache(fileName, true);
						return;
					}
				}
			}
			switchCache(fileName, false);
		}
	}

	@Override
	public void loadIfNotFound(final String fileName) {
		if (fileName.length() > 0) {
			boolean marked = false;
			if (fileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					marked = preferences.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!marked) {
				// Merging the current file into itself would delete the file that backs the
				// current map.
				if (!fileName.equals(currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("nl.meldatra.apps.extra.FILENAME", fileName);
					intent.putExtra("nl.meldatra.apps.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	@Override
	public void setItemFlag(final String key, boolean flag) {
		if (cache != null)
			cache.setFlag(key, flag);
	}

	@Override
	public void setItemStatus(final String key, CacheItem.CacheState state) {
		if (cache != null)
			cache.setState(key, state);
	}

	@Override
	public void setItemProgress(final String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public boolean isTracked(final String key) {
		if (cache != null)
			return (cache.isTracked(key));
		return (false);
	}

	@Override
	public boolean hasCachedFile(final String key) {
		if (cache != null)
			return (cache.hasCachedFile(key));
		return (false);
	}

	@Override
	public String getCachePath(final String key) {
		if (cache != null)
			return (cache.getPath(key));
		return ("");
	}

	// Results from the updater, which records downloads that finished for a cache file other than
	// the current one. AUTOPLAY sends the attached PendingIntent, and a cancelled PendingIntent is
	// ignored. Only keys still in pendingDownloads lower activeDownloads.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("nl.meldatra.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("nl.meldatra.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("nl.meldatra.apps.extra.PATH");
					if (intent.getBooleanExtra("nl.meldatra.apps.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("nl.meldatra.apps.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// A key that is not pending is still announced as DOWNLOADED but leaves the
					// counter alone, since no request of this service is waiting on it.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("nl.meldatra.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates send no broadcast of their own; they only release a
				// pending request.
				final String key = intent.getStringExtra("nl.meldatra.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("nl.meldatra.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("nl.meldatra.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// isCurrent is true when the download was started for the current cache file, as named in
	// AUDIO_CACHE_FILENAME. For any other file, an event is applied here only if the current map
	// tracks the URI.
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("nl.meldatra.apps.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (fileName != null && fileName.equals(currentFilename));
			if ("nl.meldatra.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				// Marks the item DOWNLOADING and pending, then relays the event with its target
				// path.
				if (isCurrent || cache.isTracked(fromUri)) {
					final String toPath = intent.getStringExtra("nl.meldatra.apps.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPending(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("nl.meldatra.apps.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("nl.meldatra.apps.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("nl.meldatra.apps.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("nl.meldatra.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || cache.isTracked(fromUri)) {
					final String toPath = intent.getStringExtra("nl.meldatra.apps.extra.TO_PATH");
					// The item's flag is set together with the DOWNLOADED state. deleteCached
					// later clears the same flag.
					cache.setFlag(fromUri, true);
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("nl.meldatra.apps.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("nl.meldatra.apps.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// Computed before the URI leaves pendingDownloads. Downloads for the current
					// file always count, so a request from download() that raised activeDownloads
					// to 1 drops it to 0, which triggers saveCurrent and leaves the foreground.
					final boolean wasPending = isCurrent || isPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if (wasPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				// Let the updater record the download in the cache file it belongs to
				if (!isCurrent) {
					final String toPath = intent.getStringExtra("nl.meldatra.apps.extra.TO_PATH");
					if (fileName == null || fileName.length() <= 0)
						return;
					if (fromUri == null || fromUri.length() <= 0)
						return;
					if (toPath == null || toPath.length() <= 0)
						return;
					// Copies every extra from the downloader broadcast, including AUTOPLAY and
					// AUTOPLAY_INTENT, then sets the file, key and path the updater needs. Its
					// SAVED result comes back through AudioCacheUpdaterReceiver.
					Intent updaterIntent = new Intent("nl.meldatra.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
						updaterIntent.putExtras(intent.getExtras());
					updaterIntent.putExtra("nl.meldatra.apps.extra.AUDIO_CACHE_FILENAME", fileName);
					updaterIntent.putExtra("nl.meldatra.apps.extra.KEY", fromUri);
					updaterIntent.putExtra("nl.meldatra.apps.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			} else if ("nl.meldatra.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || cache.isTracked(fromUri)) {
					// Missing byte counts read as zero.
					long progressBytes = intent.getLongExtra("nl.meldatra.apps.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("nl.meldatra.apps.extra.TOTAL_BYTES", 0L);
					final String toPath = intent.getStringExtra("nl.meldatra.apps.extra.TO_PATH");
					String filename = "";
					if (toPath != null) {
						// Keeps the text after the last slash, or after the last backslash if
						// there is no slash. For example, "/data/cache/track.mp3" becomes
						// "track.mp3", and a path with neither separator is shown whole.
						int i = toPath.lastIndexOf('/');
						if (i < 0)
							i = toPath.lastIndexOf('\\');
						if (i >= 0)
							filename = toPath.substring(i + 1);
						else
							filename = toPath;
					}
					final Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Uses the same id as the foreground notification from download, so the
					// progress updates that notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("nl.meldatra.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || cache.isTracked(fromUri)) {
					// Only the state changes; the flag and path set earlier are left as they are.
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("nl.meldatra.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("nl.meldatra.apps.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (isCurrent || cache.isTracked(fromUri)) {
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
					// A message from the downloader is relayed without a FILE extra. Without a
					// message, the generic error is sent instead.
					String errorMessage = intent.getStringExtra("nl.meldatra.apps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("nl.meldatra.apps.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("nl.meldatra.apps.extra.ERROR_MESSAGE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Returns true only when the item has a cached file. A file that exists is deleted in the
	// background and deleteCallback resets the item afterward. A file already gone resets the item
	// at once. An empty path returns true without any change. The method returns false when there
	// is no map, the key is empty, or caching is disabled.
	public final boolean deleteCached(final String key) {
		boolean result = false;
		if (cache == null)
			return (result);
		if (key == null || key.length() <= 0)
			return (result);
		if (!CacheSettings.isEnabled())
			return (result);
		if (cache.hasCachedFile(key)) {
			final String path = cache.getPath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(deleteCallback(key, path));
					task.execute(path);
				} else {
					cache.setFlag(key, false);
					cache.setState(key, CacheItem.CacheState.READY);
				}
				result = true;
			} else {
				result = true;
			}
		}
		return (result);
	}

	public final void cancelDownload(final String fromUri) {
		if (cache == null)
			return;
		if (fromUri == null || fromUri.length() <= 0)
			return;
		final CacheItem.CacheState state = cache.getState(fromUri);
		// Only QUEUED or DOWNLOADING items can be cancelled. Tagging the request with
		// currentFilename makes the downloader's CANCELLED broadcast count as isCurrent here.
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("nl.meldatra.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("nl.meldatra.apps.extra.FROM_URI", fromUri);
			intent.putExtra("nl.meldatra.apps.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("nl.meldatra.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	// Built once and shared by the foreground notification and the progress updates.
	// setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing stops the user from
	// swiping it away.
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return(notificationBuilder);
	}

	@Override
	public final boolean download(
		final String uri,
		boolean overwrite,
		boolean autoplay,
		PendingIntent pendingIntent
	) {
		if (isPending(uri))
			return (true);
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// Counted and put in the foreground before any check. The downloader receivers decrement
		// the count, and so does a request below that starts no download.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && uri != null && uri.length() > 0) {
			// Without overwrite, an existing cached file ends the request: the item goes back to
			// READY and ALREADY_IN_CACHE carries the existing path.
			if (!overwrite && cache.hasCachedFile(uri)) {
				final String path = cache.getPath(uri);
				File file = new File(path);
				if (file.exists()) {
					cache.setState(uri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("nl.meldatra.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("nl.meldatra.apps.extra.FROM_URI", uri);
					intent.putExtra("nl.meldatra.apps.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
					return (true);
				}
			}
			if (CacheSettings.isEnabled()) {
				cache.setState(uri, CacheItem.CacheState.QUEUED);
				// Makes sure the cache directory exists before the downloader writes into it; the
				// mkdirs result is not checked.
				File directory = new File(cache.getDirectory());
				directory.mkdirs();
				// The path is stored on the item first and read back for the intent, so the
				// downloader and the map agree on the target.
				String toPath = cache.createPath(uri);
				cache.setPath(uri, toPath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("nl.meldatra.apps.extra.FROM_URI", uri);
				intent.putExtra("nl.meldatra.apps.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("nl.meldatra.apps.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("nl.meldatra.apps.extra.AUTOPLAY", autoplay);
				// The target cache file travels with the download, so completion broadcasts can be
				// routed to the right map even after the current file changes.
				intent.putExtra("nl.meldatra.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("nl.meldatra.apps.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					intent.putExtra("nl.meldatra.apps.extra.AUTOPLAY_INTENT", pendingIntent);
				intent.putExtra("nl.meldatra.apps.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("nl.meldatra.apps.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Marked pending only after the downloader has been started; the count raised
				// above now waits for a downloader or updater outcome.
				addPending(uri);
				return (true);
			}
		}
		// Reached when there is no map, the URI is empty, or caching is disabled. The request is
		// released and false is returned.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
		return (false);
	}

	@Override
	public final boolean downloadFile(final String url) {
		return (download(url, false, false, null));
	}

	@Override
	public CacheItem getItem(final String key) {
		// Falls back to CacheItem.empty() when the map has been cleared, so callers never receive
		// null from this method.
		return (cache != null ? cache.getItem(key) : CacheItem.empty());
	}

	private void addPending(final String fromUri) {
		// ArraySet keeps each URI once, so a repeated DOWNLOADING event does not add a duplicate.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final boolean isPending(final String fromUri) {
		// False for a null URI and for an empty or null set.
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

}
