/*
 * Reads how podcast episodes are delivered from the app's default shared preferences.
 */
package nl.meldatra.apps;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * How podcast episodes are played, from the default preferences ("stream_mode"); STREAM
	 * when not set.
	 */
	static StreamMode getStreamMode(Context context) {
		// A stored string that is not a StreamMode name makes valueOf throw
		// IllegalArgumentException.
		return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_mode", StreamMode.STREAM.name()));
	}
}
