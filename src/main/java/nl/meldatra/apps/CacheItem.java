/*
 * A mutable record of one remote track's cache entry, shared by reference between the cache map
 * and its callers.
 */
package nl.meldatra.apps;

/** What the audio cache knows of one remote track. */
public class CacheItem {
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * Handed out for every untracked key, so changing its fields would change the answer for all
	 * of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** True while the downloaded file is kept. */
	public boolean keep;
	/** The downloaded file's path. */
	public String filename = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	/** The shared item for a track the cache does not track. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
