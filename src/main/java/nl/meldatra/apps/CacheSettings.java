/*
 * Fixed cache policy: every method returns a constant, so nothing here changes at run time.
 */
package nl.meldatra.apps;

/** How the audio cache behaves. */
final class CacheSettings {
	private CacheSettings() {
	}

	/** Downloads into the cache are allowed. */
	static boolean isEnabled() {
		return true;
	}

	/** Downloaded files are kept while they exist. */
	static boolean isAutoCache() {
		return true;
	}

	/** Queued downloads are not started by themselves. */
	static boolean isAutoDownload() {
		return false;
	}
}
