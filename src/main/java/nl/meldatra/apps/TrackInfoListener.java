/*
 * Callback that receives the tags read for a track.
 */
package nl.meldatra.apps;

public interface TrackInfoListener {
	/** info is null when the file's tags could not be read. */
	void onInfoLoaded(TrackInfo info);
}
