/*
 * Requests queue on one worker thread, but CANCEL is caught in onStartCommand on the main thread
 * and recorded at once. That lets it stop a running download or one still queued. The body streams
 * into a ".part" file beside TO_PATH, the target is replaced only after the whole body has
 * arrived, and the part file is deleted on cancel or error.
 */
package nl.meldatra.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, refusing the
 * UNACCEPTABLE_MIME_TYPES. Every broadcast echoes the request's extras: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED on CANCEL, or ERROR (ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "nl.meldatra.apps.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "nl.meldatra.apps.extra.FROM_URI";

	// Written on the main thread by CANCEL, read by the download on the worker thread.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Keyed by FROM_URI, so one cancel also stops a queued request for the same uri; the
			// CANCEL intent still reaches onHandleIntent, which ignores it.
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		Bundle extras = intent.getExtras();
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		File target = new File(intent.getStringExtra("nl.meldatra.apps.extra.TO_PATH"));
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			// Checked before connecting, so a request cancelled while queued makes no network
			// call.
			if (cancelled.remove(fromUri)) {
				send(result("CANCELLED", extras));
				return;
			}
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra("nl.meldatra.apps.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 becomes an ERROR broadcast carrying the code and message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			// Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
			String mimeType = type != null ? type.split(";")[0].trim() : "";
			List<String> refused = intent.getStringArrayListExtra("nl.meldatra.apps.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType)) {
				send(result("ERROR", extras).putExtra("nl.meldatra.apps.extra.ERROR_MESSAGE",
						getString(R.string.unacceptable_mime_type, mimeType)));
				return;
			}
			// -1 when the server sends no length, and PROGRESS then carries -1 as the total.
			long total = connection.getContentLength();
			send(result("DOWNLOADING", extras));
			long done = 0;
			long lastReport = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// A cancel mid-download closes and deletes the part file, so an existing
					// target is left untouched.
					if (cancelled.remove(fromUri)) {
						out.close();
						part.delete();
						send(result("CANCELLED", extras));
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// At most one PROGRESS per 250 ms, plus one when done reaches total, so a
					// known length ends with a full report.
					if (now - lastReport >= 250 || done == total) {
						lastReport = now;
						send(result("PROGRESS", extras).putExtra("nl.meldatra.apps.extra.PROGRESS_BYTES", done)
								.putExtra("nl.meldatra.apps.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (target.exists()) {
				target.delete();
			}
			if (!part.renameTo(target)) {
				throw new IOException(target.getPath());
			}
			send(result("DOWNLOADED", extras));
		} catch (IOException e) {
			// Covers a failed read or rename; before the part file is opened there is nothing to
			// delete.
			part.delete();
			// String.valueOf turns a null exception message into the text "null".
			send(result("ERROR", extras).putExtra("nl.meldatra.apps.extra.ERROR_MESSAGE",
					getString(R.string.download_failed, String.valueOf(e.getMessage()))));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Every result carries all of the request's extras, so receivers can match it by FROM_URI or
	 * any tag they added.
	 */
	private Intent result(String what, Bundle extras) {
		return new Intent("nl.meldatra.apps.FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(extras);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
