/*
 * Formats playback positions as minutes and seconds.
 */
package nl.meldatra.apps;

import java.util.Locale;

final class TimeFormat {
	private TimeFormat() {
	}

	/** Milliseconds as m:ss, e.g. 65000 gives "1:05"; a negative time gives "0:00". */
	static String format(int millis) {
		// Integer division drops partial seconds, so 1999 ms shows "0:01". Minutes are not capped,
		// so 3600000 ms gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
