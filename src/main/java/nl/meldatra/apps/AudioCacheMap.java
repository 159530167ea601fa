/*
 * Keeps per-track cache entries in a concurrent map and persists them through save and load as a
 * count followed by records. Setters go through track, which creates the entry on first use, so
 * setting any value for an untracked key starts tracking it; readers use getItem, which hands back
 * the shared empty item instead. setState tells statusListener on the caller's thread, while
 * setPath deletes a replaced file in the background and reports to deleteListener. Both listeners
 * are volatile and read once per call.
 */
package nl.meldatra.apps;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by track uri: state, progress, keep flag and the path of the
 * downloaded file. Written to and read from the cache files by the saver, loader and updater.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	/** The shared map that stands for no map; never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile FileDeleteListener deleteListener;
	/**
	 * Concurrent, so readers take no lock; only track's get-then-put is synchronized, so two
	 * callers cannot create two entries for one key.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	// The entry for key, tracked from now on.
	private synchronized CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setFlag(String key, boolean keep) {
		track(key).keep = keep;
	}

	public void setState(String key, CacheItem.CacheState state) {
		track(key).state = state;
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	/** A file the entry had at another path is deleted, and the delete listener told. */
	public void setPath(final String key, String path) {
		CacheItem item = track(key);
		final String old = item.filename;
		item.filename = path;
		// An entry that never had a file keeps an empty filename and deletes nothing, and setting
		// the same path again deletes nothing either.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			// FileDeleteTask is an AsyncTask, so the callback runs on the main thread and reads
			// deleteListener then, not when setPath was called.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean deleted) {
					FileDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(key, old, deleted);
					}
				}
			}).execute(old);
		}
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** The downloaded file's path for a tracked key; any other name is taken as a path already. */
	public String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filename : key;
	}

	public CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	public boolean hasCachedFile(String key) {
		CacheItem item = getItem(key);
		// Needs both the keep flag and a recorded path; whether the file still exists on disk is
		// not checked here.
		return item.keep && item.filename.length() > 0;
	}

	/** The app's cache folder (java.io.tmpdir on Android) holds the downloads. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** A path in the cache folder for uri, e.g. ".../audio_cache/1a2b3c_song.ogg". */
	public String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/** Adds the entries of other that this map does not track. */
	public void merge(AudioCacheMap other) {
		// Existing entries win; entries taken from other are the same objects, not copies, so
		// later changes through either map show in both.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Writes the map to the cache file fileName in the app's files folder. */
	public void save(Context context, String fileName) throws IOException {
		DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			// The copy fixes the count that is written first, so it matches the number of records
			// even while other threads change items.
			Map<String, CacheItem> snapshot = new HashMap<>(items);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filename);
				out.writeBoolean(item.keep);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	/** Reads the cache file fileName; FileNotFoundException when there is none. */
	public static AudioCacheMap load(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(context.openFileInput(fileName));
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			// Record order must match save exactly: key, path, keep flag, state name, progress. A
			// count of zero or less gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.track(in.readUTF());
				item.filename = in.readUTF();
				item.keep = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return map;
	}
}
