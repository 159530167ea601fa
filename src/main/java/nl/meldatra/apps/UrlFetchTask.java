/*
 * Reads a track's tags from a URI in the background with MediaMetadataRetriever, reading only the
 * first URI given. readTags from TrackInfoTask turns the retriever into a TrackInfo, which
 * onPostExecute hands to the listener.
 */
package nl.meldatra.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags. */
public class UrlFetchTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public UrlFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// readTags then finds no tags and releases the retriever
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
