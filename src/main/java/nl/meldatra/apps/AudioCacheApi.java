/*
 * Contract of the audio cache service for bound clients: per-key state, progress and keep flag,
 * cached-file lookup and download requests. A StatusListener hears each state change with its key.
 */
package nl.meldatra.apps;

import android.app.PendingIntent;

/** What the audio cache offers its bound clients. */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void setCurrentFile(String fileName);

	void loadIfNotFound(String fileName);

	void setItemFlag(String key, boolean flag);

	void setItemStatus(String key, CacheItem.CacheState state);

	void setItemProgress(String key, int progress);

	boolean isTracked(String key);

	boolean hasCachedFile(String key);

	String getCachePath(String key);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	boolean downloadFile(String url);

	CacheItem getItem(String key);
}
