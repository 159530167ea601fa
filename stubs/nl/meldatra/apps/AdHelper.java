package nl.meldatra.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's hook. No ad network can be had here, so no ad is loaded: the
 * ad container is hidden and resume has nothing to resume.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void load(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}
}
