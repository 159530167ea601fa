/*
 * Reads resource ids and colors from a context's theme attributes, falling back when the theme
 * does not define them.
 */
package nl.meldatra.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The theme's resource id for attr, or 0 when the theme has none. */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references to the final resource, whose id is returned.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static int getAttrColor(Context context, int attr) {
		// A fallback of 0 is a fully transparent color.
		return getColor(context, attr, 0);
	}

	static Context createThemedContext(Context context, int themeRes) {
		// Returns a context whose theme is themeRes applied over the given context.
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getPrimaryTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// The one-element array makes index 0 refer to attr. recycle in the finally returns the
		// TypedArray even if getColor throws.
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		try {
			return array.getColor(0, fallback);
		} finally {
			array.recycle();
		}
	}
}
