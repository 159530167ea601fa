/*
 * Fetches a stream server's stats page on a background thread, splits its body into seven fields
 * and builds a TrackMetadata from them. doInBackground records the stream address and an error
 * code in fields. onPostExecute later reads those fields on the main thread and makes either one
 * success call, or an error call followed by an empty success.
 */
package nl.meldatra.apps;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast stats page, <server>/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title". A page that can't be read or isn't such
 * stats goes to onError with the stream's address and a code, and the stream is then shown
 * without stats through onSuccess(TrackMetadata.empty()).
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	public interface Listener {
		void onSuccess(TrackMetadata metadata);

		void onError(String streamUri, int error);
	}

	/** The page has no stats line of seven fields. */
	static final int ERROR_NOT_STATS = -1;
	/**
	 * The stats page could not be opened or read within the timeouts.
	 */
	static final int ERROR_UNREACHABLE = -2;
	/** A stats field that should be a number isn't one. */
	static final int ERROR_BAD_NUMBER = -3;

	private final Listener listener;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask always runs afterwards.
	 */
	private String uri;
	private int error;

	public MetadataFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		uri = uris[0];
		Uri stream = Uri.parse(uri);
		String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html")
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// SHOUTcast servers answer 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop ends when read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			page = bytes.toString("UTF-8");
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// start + 6 skips the "<body>" tag itself. The limit of 7 keeps commas inside the song
		// title, so "1,1,5,100,3,128,A, B" gives a last field of "A, B". A missing body, or fewer
		// than seven fields, leaves the wrong count and fails below.
		String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
		if (fields.length != 7) {
			error = ERROR_NOT_STATS;
			return null;
		}
		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			// Only the title is free text; the six fields before it must parse as ints after
			// trimming.
			metadata.songTitle = fields[6].trim();
			return metadata;
		} catch (NumberFormatException e) {
			error = ERROR_BAD_NUMBER;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata != null) {
			listener.onSuccess(metadata);
		} else {
			// The error is reported first, and then empty stats are delivered so the display still
			// gets an update.
			listener.onError(uri, error);
			listener.onSuccess(TrackMetadata.empty());
		}
	}
}
