/*
 * Tests AudioCacheService through the running app under Robolectric. Each test builds a fresh
 * Host, which serves stubs/content on localhost port 8765 and drives the app either through row
 * context menus or through intents delivered straight to the one cache instance. Host then pumps
 * until queued work and running downloads have ended. The assertions read each URI's CacheState in
 * the cache map, the cached file on disk, and the broadcasts and notifications the service leaves
 * behind.
 */
package nl.meldatra.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache: downloads from the rows' menu and by intent, the cache map and its files. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Served from stubs/content/files by Host's ContentServer; the playlist has this track at
	 * index 2, so row 2's menu actions act on it.
	 */
	private static final String REMOTE = "http://localhost:8765/files/remote_song.ogg";
	/**
	 * The server root, also the base for the 7.html and missing-file URIs in the error test.
	 */
	private static final String STREAM = "http://localhost:8765/";

	/**
	 * Builds an explicit intent for AudioCacheService named by the action suffix, e.g. "DOWNLOAD"
	 * gives nl.meldatra.apps.AudioCache.action.DOWNLOAD, which Host.deliver hands to its single
	 * cache instance.
	 */
	private static Intent cacheIntent(Host host, String action) {
		return new Intent("nl.meldatra.apps.AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	@Test
	public void aRowsDownloadIsKeptSavedReadBackAfterARestartPlayedAndDeleted() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// The group 12 action on row 2 must leave the remote track DOWNLOADED once pump has waited
		// out Host's count of running downloads.
		host.chooseRowAction(activity, 2, 12);
		host.pump();
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(REMOTE).state);
		File file = new File(host.cache.getCachePath(REMOTE));
		// A byte-for-byte match with the served file, so the cache holds the whole body rather
		// than a partial one.
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/remote_song.ogg").toPath()), Files.readAllBytes(file.toPath()));
		// the last download's end saved the map
		assertTrue(new File(activity.getFilesDir(), "audio_cache.dat").exists());

		// The new Host clears the registered cache maps and the broadcast manager as a new process
		// would, so the second launch can only know the download through the saved
		// audio_cache.dat.
		host.controller.pause().stop().destroy();
		host.pump();
		Host again = new Host();
		Audio433527 next = again.launch(null);
		assertTrue(again.cache.hasCachedFile(REMOTE));
		Host.row(next, 2).performClick();
		again.pump();
		assertTrue(again.player.isPlaying());
		// Not streaming shows that the tap on row 2 played the cached file instead of the remote
		// URI.
		assertFalse(again.player.isStreaming());

		// After group 19, both the file on disk and the map's entry must be gone.
		again.chooseRowAction(next, 2, 19);
		again.pump();
		assertFalse(file.exists());
		assertFalse(again.cache.hasCachedFile(REMOTE));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// The group 11 action must both cache the file and start playing it within one pump, and
		// play the local copy.
		host.chooseRowAction(activity, 2, 11);
		host.pump();
		assertTrue(host.cache.hasCachedFile(REMOTE));
		assertTrue(host.player.isPlaying());
		assertEquals("Remote Song", host.player.getTrackTitle());
		assertFalse(host.player.isStreaming());
	}

	@Test
	public void cancelStopsARunningAndAQueuedDownload() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// the live stream never ends, so its download runs until cancelled
		host.deliver(cacheIntent(host, "DOWNLOAD").putExtra("nl.meldatra.apps.extra.FROM_URI", STREAM));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the progress notification reports more than zero, so the stream's download
		// is running before the next request. A plain pump would sleep on the unending download
		// until its 20 second limit and fail.
		host.waitFor(() -> {
			Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		assertEquals(CacheItem.CacheState.DOWNLOADING, host.cache.getItem(STREAM).state);

		// While one download runs, a second request waits as QUEUED.
		host.chooseRowAction(activity, 2, 12);
		assertEquals(CacheItem.CacheState.QUEUED, host.cache.getItem(REMOTE).state);
		host.chooseRowAction(activity, 2, 13);
		// The group 13 action on the queued row together with cancelDownload on the running stream
		// must leave both CANCELLED.
		host.cache.cancelDownload(STREAM);
		host.pump();
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(STREAM).state);
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(REMOTE).state);
		// A cancelled download leaves no .part file beside its cache path.
		assertFalse(new File(host.cache.getCachePath(STREAM) + ".part").exists());
		assertFalse(host.cache.hasCachedFile(REMOTE));
	}

	/**
	 * An IntentFilter matches only when it lists each category the intent carries, so
	 * CATEGORY_DEFAULT is added to match ERROR broadcasts that carry it.
	 */
	private static IntentFilter errorFilter() {
		IntentFilter filter = new IntentFilter("nl.meldatra.apps.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@Test
	public void aRefusedOrFailedDownloadEndsInAnError() throws Exception {
		Host host = new Host();
		List<String> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("nl.meldatra.apps.extra.ERROR_MESSAGE"));
			}
		}, errorFilter());
		// A page served as text/html is refused, and a missing path fails with the server's 404.
		// The expected list also fixes that the two messages arrive in delivery order.
		host.deliver(cacheIntent(host, "DOWNLOAD").putExtra("nl.meldatra.apps.extra.FROM_URI", STREAM + "7.html"));
		host.deliver(cacheIntent(host, "DOWNLOAD").putExtra("nl.meldatra.apps.extra.FROM_URI", STREAM + "files/missing.ogg"));
		host.pump();
		assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(STREAM + "7.html").state);
		assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(STREAM + "files/missing.ogg").state);
		assertEquals("[The server sent text/html instead of audio, Download failed: 404 Not Found]", errors.toString());
	}

	@Test
	public void theServicesIntentsDoTheSameForACaller() throws Exception {
		Host host = new Host();
		// START comes first, as a caller would send it before any DOWNLOAD.
		host.deliver(cacheIntent(host, "START"));
		host.deliver(cacheIntent(host, "DOWNLOAD").putExtra("nl.meldatra.apps.extra.FROM_URI", REMOTE));
		host.pump();
		File file = new File(host.cache.getCachePath(REMOTE));
		assertTrue(file.exists());
		// a request that starts no download leaves no download notification behind
		host.deliver(cacheIntent(host, "DOWNLOAD").putExtra("nl.meldatra.apps.extra.FROM_URI", REMOTE));
		// Downloading a URI that is already cached starts nothing, and a DOWNLOAD without FROM_URI
		// is dropped; either way the service must have left the foreground.
		assertTrue(shadowOf(host.cache).isForegroundStopped());
		host.deliver(cacheIntent(host, "DOWNLOAD"));
		assertTrue(shadowOf(host.cache).isForegroundStopped());

		host.deliver(cacheIntent(host, "SAVE_CACHE").putExtra("nl.meldatra.apps.extra.FILENAME", "other_cache.dat"));
		host.pump();
		assertTrue(new File(host.app.getFilesDir(), "other_cache.dat").exists());
		// Clearing the registered map for this name makes LOAD_CACHE read the file saved just
		// above instead of reusing a map in memory.
		AudioCacheService.registerCacheMap("other_cache.dat", null);
		host.deliver(cacheIntent(host, "LOAD_CACHE").putExtra("nl.meldatra.apps.extra.FILENAME", "other_cache.dat"));
		host.pump();
		assertTrue(AudioCacheService.getCacheMap("other_cache.dat").hasCachedFile(REMOTE));

		// DELETE by URI removes the file and clears the map entry, just as the row menu's removal
		// does.
		host.deliver(cacheIntent(host, "DELETE").putExtra("nl.meldatra.apps.extra.FROM_URI", REMOTE));
		host.pump();
		assertFalse(file.exists());
		assertFalse(host.cache.hasCachedFile(REMOTE));
	}
}
