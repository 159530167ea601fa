/*
 * Tells the player how a track is delivered; only LIVE counts as live.
 */
package nl.meldatra.apps;

/**
 * How a track reaches the player: NONE for a bundled asset, STREAM for a remote file that can
 * also be cached, LIVE for a live stream.
 */
public enum StreamMode {
	NONE,
	STREAM,
	LIVE;

	public boolean isLive() {
		return this == LIVE;
	}
}
