/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package nl.meldatra.apps;

import android.widget.Toast;

final class Audio433527ToastRunnable implements Runnable {
	final Audio433527 activity;

	Audio433527ToastRunnable(Audio433527 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
