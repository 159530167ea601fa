/*
 * Reads the tags of one bundled asset on a worker thread and hands the resulting TrackInfo to the
 * listener on the main thread. The retriever reads only the descriptor's byte range, and the
 * descriptor is closed before readTags runs.
 */
package nl.meldatra.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled file's tags. */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used; any further ones are neither read nor closed.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} catch (RuntimeException e) {
			// readTags then finds no tags and releases the retriever
		}
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
