/*
 * getTitleId gives the app label's resource id. getTitle uses an id only when it is positive;
 * otherwise it loads the label text through the package manager.
 */
package nl.meldatra.apps;

import android.content.Context;

/** The title used when a track has nothing better to show: the app's label. */
final class DefaultTitles {
	private DefaultTitles() {
	}

	static int getTitleId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getTitle(Context context, int titleId) {
		return titleId > 0 ? context.getString(titleId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
