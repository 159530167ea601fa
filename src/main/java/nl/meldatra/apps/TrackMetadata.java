/*
 * Holds the listener counts, status, bitrate and song title read from a stream's stats page.
 */
package nl.meldatra.apps;

/** A live stream's SHOUTcast stats. */
public class TrackMetadata {
	/**
	 * All zeros and an empty title. It is shared by every caller of empty(), so it must not be
	 * modified.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	/** 0 when the stream is offline. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Package-private; MetadataFetchTask fills it and others read it through getSongTitle.
	 */
	String songTitle = "";

	/** The shared instance that stands for no stats. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
