/*
 * Tests Playlist directly, and the two playlist manager IntentServices through their intents. The
 * plain tests build lists of asset tracks and step them with advance and previous. The file test
 * round-trips the app's resource-array playlist through PlaylistFile. The manager test runs each
 * intent through onHandleIntent by reflection and compares what a receiver heard, so every
 * expected string lists the result actions in order with their STATUS extra. Both managers go
 * through the same sequence, each under its own action prefix.
 */
package nl.meldatra.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The playlist's rules, its file, and the two playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The id of the app's own playlist; a PLAY naming it waits for a list with the same id.
	 */
	private static final String ID = "Audio433527/playlist_859202_266178_433527";

	/**
	 * Track i uses "audio/track" + i + ".ogg" as its file, title and description, all of type
	 * asset; e.g. tracks(3) holds track0 to track2.
	 */
	private static Playlist tracks(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "audio/track" + i + ".ogg";
			types[i] = "asset";
		}
		return new Playlist.Builder("test", "Test").addTracks(files, files, files, types).build();
	}

	/**
	 * Records the current index after each manual step; a step that fails leaves the index as it
	 * was, so the same value repeats in the list.
	 */
	private static List<Integer> walk(Playlist playlist, int steps) {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < steps; i++) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			indices.add(playlist.getCurrentIndex());
		}
		return indices;
	}

	@Test
	public void repeatDecidesWhatComesAfterTheLastAndBeforeTheFirstTrack() {
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// From the last of three tracks with repeat off, neither a manual nor an automatic step
		// moves, and both report false.
		assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 on an automatic step, while ALL_TRACKS wraps it to 0, and
		// previous then wraps back to 2.
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat off, previous from index 0 fails and the index stays put.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledListsFollowTheirShuffledOrder() {
		Playlist playlist = tracks(20);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> order = walk(playlist, 20);
		// Twenty steps under repeat all visit each of the 20 tracks once, and the next twenty
		// repeat the same order, so shuffling fixes one cycle instead of drawing anew at each
		// step.
		assertEquals(20, new HashSet<>(order).size());
		assertEquals(order, walk(playlist, 20));
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			sequential.add(i);
		}
		assertNotEquals(sequential, order);
		// A fresh, unshuffled list of the same tracks must not count as shuffled like this one.
		assertFalse(tracks(20).isShuffledLike(playlist));
		playlist.previous();
		// After 40 steps the current track is order.get(19), and previous goes back one place in
		// the shuffled order to order.get(18).
		assertEquals(order.get(18), Integer.valueOf(playlist.getCurrentIndex()));
	}

	@Test
	public void theFileKeepsThePlaylistAndTellsMissingAndBrokenFilesApart() throws Exception {
		Host host = new Host();
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.playlistId = ID;
		// Builds from the app's resource arrays, whose remote tracks point at the server on port
		// 8765 that the Host started.
		Playlist playlist = builder.withResources(host.app, R.array.Audio433527_track_files,
				R.array.Audio433527_track_titles, R.array.Audio433527_track_descriptions, R.array.Audio433527_track_types).build();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.get(i).title);
		}
		// Six titles; index 3 is a live stream and index 5 a cacheable remote episode.
		assertEquals(Arrays.asList("Sample Tone", "Sample Chime", "Remote Song", "Meldatra Test Radio", "Episode 1", "Episode 2"), titles);
		assertTrue(playlist.get(3).stream.isLive());
		assertTrue(playlist.get(5).isCacheable());
		assertTrue(Playlist.isExpandable(host.app, R.array.Audio433527_track_types, R.array.Audio433527_track_files));

		// Taken before writing, so the timestamp read back must be at least this value.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(playlist).write(host.app, "list.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(host.app, "list.json");
		assertTrue(file.timestamp >= before);
		Playlist read = file.toPlaylist(host.app);
		assertEquals(playlist.size(), read.size());
		// After the round trip, uriAt gives the remote episode's full URL.
		assertEquals("http://localhost:8765/files/episode_2.ogg", read.uriAt(5));
		assertTrue(read.get(3).stream.isLive());

		try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
			// Valid JSON without the expected structure, so read completes but marks the file
			// failed, whereas a missing file throws.
			out.write("{\"items\": 3}".getBytes("UTF-8"));
		}
		Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
		broken.read(host.app, "broken.json");
		assertTrue(broken.isFailed());
		try {
			new Playlist.PlaylistFile().read(host.app, "missing.json");
			throw new AssertionError("read a missing file");
		} catch (FileNotFoundException expected) {
			// the manager's NOT_FOUND
		}

		// a feed that can't be fetched adds no episodes; the other tracks still build
		Playlist offline = new Playlist.Builder("id", "t").addTracks(new String[]{"audio/a.ogg", "http://localhost:1/feed.xml"},
				new String[]{"A", "Feed"}, new String[]{"", ""}, new String[]{"asset", "podcast"}).build();
		// Only the asset remains: the feed adds no tracks instead of failing the build.
		assertEquals(1, offline.size());
	}

	/** Runs one intent through a new instance of the manager, as the host would, and says what it broadcast. */
	private static String handle(Class<? extends IntentService> manager, Intent intent, IntentService instance,
			List<String> heard) throws Exception {
		// Reusing a given instance keeps state that an earlier onStartCommand set on it, such as a
		// cancel; otherwise each intent gets a new service.
		IntentService service = instance != null ? instance : Robolectric.buildService(manager, intent).create().get();
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		// Idling the main looper delivers the local broadcasts the handler posted, before the list
		// is read.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		String result = heard.toString();
		// Cleared so that each call returns only its own broadcasts.
		heard.clear();
		return result;
	}

	@Test
	public void eachManagerLoadsExpandsSavesAndCancelsUnderItsOwnPrefix() throws Exception {
		Host host = new Host();
		List<String> heard = new ArrayList<>();
		for (Class<? extends IntentService> manager : Arrays.asList(Audio433527_PlaylistManager.class, Audio453961_PlaylistManager.class)) {
			// getActionPrefix is static, so invoke takes null; the one prefix builds both the
			// actions and the filter entries.
			String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
			IntentFilter filter = new IntentFilter();
			for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + result);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String status = intent.getStringExtra("nl.meldatra.apps.PlaylistManager.extra.STATUS");
					// Strips the prefix and the 10 characters of "broadcast." and appends any
					// STATUS; e.g. the prefix plus "broadcast.ERROR" with status ERROR_LOADING is
					// heard as "ERROR ERROR_LOADING".
					heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
				}
			};
			LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
			// Each manager has its own file, e.g. Audio433527_PlaylistManager.json, so the two
			// runs never read each other's saves.
			String file = manager.getSimpleName() + ".json";
			Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, host.app, file);
			Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433527_track_files)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433527_track_titles)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio433527_track_descriptions)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433527_track_types);
			Method setLoaded = manager.getDeclaredMethod("setLoadedPlaylist", Playlist.class);

			// Nothing is saved yet, so the first load reports NOT_FOUND, while an empty FILENAME
			// ends in an ERROR broadcast instead.
			assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(manager, load, null, heard));
			assertEquals("[ERROR ERROR_LOADING]", handle(manager, new Intent(load).putExtra(
					"nl.meldatra.apps.PlaylistManager.extra.FILENAME", ""), null, heard));
			// With no loaded playlist, EXPAND has nothing to fill and fails.
			setLoaded.invoke(null, (Object) null);
			assertEquals("[ERROR ERROR_EXPANDING]", handle(manager, expand, null, heard));
			// An empty list carrying the app's id becomes the list that EXPAND fills from the
			// resource arrays.
			setLoaded.invoke(null, new Playlist.Builder(ID, "Audio").build());
			// a PLAY that waits for the list plays from the expanded one
			host.deliver(new Intent(host.player.getStopAction(), null, host.app, AudioService.class));
			host.player.setPlaylist(null);
			host.deliver(new Intent(host.player.getPlayAction(), null, host.app, AudioService.class)
					.putExtra("nl.meldatra.apps.extra.TRACK_INDEX", 2).putExtra("nl.meldatra.apps.extra.PLAYLIST_ID", ID));
			assertEquals("[PLAYLIST_EXPANDED]", handle(manager, expand, null, heard));
			assertEquals("Remote Song", host.player.getTrackTitle());
			// EXPAND without SAVE_AFTER_EXPANDING writes no file.
			assertFalse(host.app.getFileStreamPath(file).exists());
			assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(manager, new Intent(expand)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILENAME", file)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true), null, heard));
			assertEquals("[PLAYLIST_LOADED]", handle(manager, load, null, heard));
			// Sleeping 5 ms makes the saved file older than the 1 ms max age passed next, so the
			// same file then loads as STALE.
			Thread.sleep(5);
			assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(manager, new Intent(load).putExtra(
					"nl.meldatra.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L), null, heard));
			assertEquals("[PLAYLIST_SAVED]", handle(manager, new Intent(prefix + "action.SAVE", null, host.app, manager)
					.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILENAME", file), null, heard));
			// Overwrites the saved file with JSON of the wrong shape, so the load ends with
			// ERROR_LOADING.
			try (FileOutputStream out = host.app.openFileOutput(file, 0)) {
				out.write("{\"items\": 3}".getBytes("UTF-8"));
			}
			assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(manager, load, null, heard));

			IntentService cancelled = Robolectric.buildService(manager).create().get();
			// CANCEL goes through onStartCommand on this instance, and the next EXPAND and load on
			// the same instance must both report cancelled.
			cancelled.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, manager), 0, 1);
			assertEquals("[ERROR CANCELLED_EXPANDING]", handle(manager, expand, cancelled, heard));
			assertEquals("[ERROR CANCELLED_LOADING]", handle(manager, load, cancelled, heard));
			// Unregistered so the next manager's pass starts with only its own receiver.
			LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		}
	}
}
