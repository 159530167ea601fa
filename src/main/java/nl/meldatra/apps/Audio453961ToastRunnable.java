package nl.meldatra.apps;

import android.widget.Toast;

final class Audio453961ToastRunnable implements Runnable {
	final Audio433527 this$0;

	Audio453961ToastRunnable(Audio433527 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, then shows the long failure toast with the owner as context.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
