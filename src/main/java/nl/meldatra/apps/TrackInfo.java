/*
 * Plain holder for tag strings; readTags fills missing tags with "".
 */
package nl.meldatra.apps;

/** A file's tags. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
