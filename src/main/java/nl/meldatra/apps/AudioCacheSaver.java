/*
 * Saves a registered cache map on a worker thread while running as a foreground service. It then
 * reports SAVED or ERROR as a local broadcast carrying the file name. foregroundNotification is
 * shared with AudioCacheUpdater.
 */
package nl.meldatra.apps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to that file in the app's files folder. */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "nl.meldatra.apps.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache's foreground workers, on AudioCacheService's channel. */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The saver and the updater pass the same notification id, so while both run they show one
		// notification.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// A file name with no registered map is reported as ERROR, and the file on disk is left as
		// it was.
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nl.meldatra.apps.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
	}
}
