/*
 * Base for background fetches that feed the track info dialog, with a shared helper that reads a
 * file's tags.
 */
package nl.meldatra.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A fetch for the track info dialog; the screen keeps the running one to cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Title, artist, album and year from the retriever's data source, or null when unreadable.
	 * The retriever is released.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo();
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			// When the year tag is empty, the date tag is used instead, which may also be "".
			if (info.year.length() == 0) {
				info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
			}
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// release runs on both paths; its declared IOException is only logged.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
