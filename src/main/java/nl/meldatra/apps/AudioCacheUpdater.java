/*
 * Records a finished download in a cache file whether or not that file is loaded. It uses the map
 * registered under the file name if there is one; otherwise it loads the map from disk, or starts
 * an empty one when the file is missing. It then writes the whole map back and broadcasts SAVED or
 * ERROR.
 */
package nl.meldatra.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY at PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current one. The request's extras are echoed back.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "nl.meldatra.apps.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("nl.meldatra.apps.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("nl.meldatra.apps.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Order of steps: the path comes first, which may delete an older file. The keep flag
			// comes next, and DOWNLOADED comes last; it is the only step that tells
			// statusListener.
			map.setPath(key, intent.getStringExtra("nl.meldatra.apps.extra.PATH"));
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nl.meldatra.apps.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
	}
}
