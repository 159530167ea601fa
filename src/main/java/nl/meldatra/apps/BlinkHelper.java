/*
 * Repeats a toggle every 500 ms on the main looper until stop. start removes any pending tick
 * first, so repeated starts never run two chains.
 */
package nl.meldatra.apps;

import android.os.Handler;
import android.os.Looper;

/** Runs its toggle every half second on the main thread between start and stop. */
final class BlinkHelper {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			handler.postDelayed(this, 500L);
		}
	};

	BlinkHelper(Runnable toggle) {
		this.toggle = toggle;
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
