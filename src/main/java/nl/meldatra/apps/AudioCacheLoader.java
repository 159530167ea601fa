/*
 * Loads a saved cache map on a worker thread for each start intent and registers it with
 * AudioCacheService under its file name. It then reports LOADED, FILE_NOT_FOUND or ERROR as a
 * local broadcast whose action ends in that word.
 */
package nl.meldatra.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that
 * name; MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "nl.meldatra.apps.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "nl.meldatra.apps.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// Registration happens only when load returns a whole map; on any failure nothing is
			// registered, so receivers must go by the broadcast's action and not assume the map
			// exists.
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nl.meldatra.apps.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
