/*
 * Drives the playlist activity through Host under Robolectric and checks the screen text, the
 * saved list and the calls made to the playlist manager. managerActions keeps the entries of
 * host.started that begin with the manager's action prefix, strips that prefix and then empties
 * host.started. Each call therefore sees only what was started since the call before. Tests call
 * host.pump() after every step that starts work, before they read those actions.
 */
package nl.meldatra.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen: opening, the options menu, leaving and coming back, auto-play. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * This is the prefix of the manager's action strings. Cutting it off lets assertions compare
	 * short names such as LOAD, EXPAND and SAVE.
	 */
	private static final String MANAGER = "nl.meldatra.apps.Audio433527.PlaylistManager.action.";

	private static List<String> managerActions(Host host) {
		List<String> actions = new ArrayList<>();
		for (String action : host.started) {
			if (action != null && action.startsWith(MANAGER)) {
				actions.add(action.substring(MANAGER.length()));
			}
		}
		// Clearing here keeps successive calls apart. A call whose result is ignored, as in the
		// second test, just throws away the earlier actions.
		host.started.clear();
		return actions;
	}

	@Test
	public void opensWithTheFeedsEpisodesAndLoadsTheSavedListOnTheNextStart() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// The last two rows have the form of ContentServer's podcast items, whose description is
		// the title, a comma and the file's length in bytes.
		String screen = "Audio\n"
				+ "> Sample Tone | A bundled sine tone\n"
				+ "  Sample Chime | A bundled two-note chime\n"
				+ "  Remote Song | A file from the content server\n"
				+ "  Meldatra Test Radio | A live stream\n"
				+ "  Episode 1 | Episode 1, 5579 bytes\n"
				+ "  Episode 2 | Episode 2, 7524 bytes\n"
				+ "[no track] 0:00 / 0:00";
		assertEquals(screen, Host.describe(activity));
		// nothing saved yet: not found, so expanded from the arrays and saved by the manager
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions(host));
		// Both the list file in the app's files folder and the SAVED status must exist, because
		// the next launch depends on them.
		assertTrue(new File(activity.getFilesDir(), "Audio433527_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio433527_PlaylistManager.readStatus(activity));

		// Stopping and destroying should give exactly one SAVE once the queued work has been
		// pumped.
		host.controller.pause().stop().destroy();
		host.pump();
		assertEquals(Arrays.asList("SAVE"), managerActions(host));
		Audio433527 next = host.launch(null);
		assertEquals(screen, Host.describe(next));
		// With the saved file found, the second launch loads it and then saves, and no EXPAND
		// happens.
		assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions(host));
	}

	@Test
	public void comingBackReloadsASavedListAndReexpandsAnExpandedOne() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		host.controller.pause().stop();
		host.pump();
		// This throws away the SAVE from stopping, so only the restart's actions are checked.
		managerActions(host);
		host.controller.restart();
		host.pump();
		assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions(host));

		host.controller.pause().stop();
		host.pump();
		// Writing EXPANDED into the manager's preferences makes the restart expand again instead
		// of loading.
		activity.getSharedPreferences("nl.meldatra.apps.Audio433527.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
		managerActions(host);
		host.controller.restart();
		host.pump();
		assertEquals(Arrays.asList("EXPAND"), managerActions(host));
		// The six rows match the screen in the first test.
		assertEquals(6, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void refreshSpinsWhileReexpandingAndGoToCurrentTrackSaysSo() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		managerActions(host);
		// While refresh runs, its action view is a progress bar. After pump lets the expand
		// finish, the action view is removed again.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.pump();
		assertEquals(Arrays.asList("EXPAND"), managerActions(host));
		assertNull(refresh.getActionView());

		// Nothing has been played in this test, so this item only shows a toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackNamedByTheLaunchPlaysOnceTheServiceIsBound() throws Exception {
		Host host = new Host();
		// AutoPlayTrack is a row index, and 1 is Sample Chime. The player is already playing when
		// launch returns, with no further pump.
		Audio433527 activity = host.launch(new Intent().putExtra("AutoPlayTrack", 1).putExtra("fromNotification", true));
		assertTrue(host.player.isPlaying());
		assertEquals("Sample Chime", Host.text(activity.getWindow().getDecorView(), R.id.track_title));
	}
}
