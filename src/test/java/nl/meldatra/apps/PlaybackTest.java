/*
 * Drives playback through the activity's views and menus and checks each result both on screen and
 * on the one AudioService that Host binds. Each test first calls open for a fresh Host and
 * activity. Taps, row plays and menu clicks are followed by pump, so the service's commands and
 * the activity's updates have run before anything is asserted. Host gives every track 3000 ms, so
 * advancing 3100 ms passes a track's end. Two tests destroy the activity and open again to check
 * that the modes survive a restart.
 */
package nl.meldatra.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Playing the list: rows, controls, modes, sharing and the player service's own requests. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Set by open; every helper below needs open to have run first.
	 */
	private Host host;
	private Audio433527 activity;
	private View window;

	private void open() throws Exception {
		host = new Host();
		activity = host.launch(null);
		window = activity.getWindow().getDecorView();
	}

	private void tap(int id) throws Exception {
		window.findViewById(id).performClick();
		host.pump();
	}

	/**
	 * A row tap starts that row's track; row 0 is Sample Tone, row 1 Sample Chime and row 5
	 * Episode 2.
	 */
	private void play(int row) throws Exception {
		Host.row(activity, row).performClick();
		host.pump();
	}

	private String title() {
		return Host.text(window, R.id.track_title);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
		open();
		play(0);
		assertTrue(host.player.isPlaying());
		assertEquals("Sample Tone", title());
		assertEquals(View.GONE, window.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, window.findViewById(R.id.pause).getVisibility());
		SeekBar bar = window.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// The bar's maximum is the track length in milliseconds, the 3000 from Host's media info,
		// shown as 0:03.
		assertEquals(3000, bar.getMax());
		assertEquals("0:03", Host.text(window, R.id.time_total));

		host.advance(1000);
		// Compares whole seconds only, since the position after idling need not be exactly 1000.
		assertEquals(1, bar.getProgress() / 1000);
		assertEquals("0:01", Host.text(window, R.id.time_current));
		// Calling the listener directly with fromUser set stands in for a drag to 2000 ms; the
		// service position and the time label must both follow it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.pump();
		assertEquals(2000, host.player.getPosition());
		assertEquals("0:02", Host.text(window, R.id.time_current));

		// the notification names the track and opens the list's screen
		Notification notification = shadowOf(host.player).getLastForegroundNotification();
		assertEquals("Sample Tone", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio433527.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndStopClears() throws Exception {
		open();
		play(0);
		tap(R.id.pause);
		assertTrue(host.player.isPaused());
		assertEquals(View.VISIBLE, window.findViewById(R.id.play).getVisibility());
		View time = window.findViewById(R.id.time_current);
		// Right after pause the time label is hidden and 500 ms later it shows again, which makes
		// the blink.
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.play);
		assertTrue(host.player.isPlaying());
		assertEquals("Sample Tone", host.player.getTrackTitle());

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(host.player.isStopped());
		// Stop empties the title and resets the time to 0:00.
		assertEquals("", title());
		assertEquals("0:00", Host.text(window, R.id.time_current));
	}

	@Test
	public void prevAndNextMoveTheServiceOrOnlyTheSelection() throws Exception {
		open();
		// the service on another list: only the selection moves
		Playlist other = new Playlist.Builder("other", "Other").build();
		host.player.setPlaylist(other);
		tap(R.id.next);
		assertTrue(host.player.isStopped());
		assertEquals(View.VISIBLE, Host.row(activity, 1).findViewById(R.id.now_playing).getVisibility());
		assertEquals(other, host.player.getPlaylist());

		play(0);
		tap(R.id.next);
		assertEquals("Sample Chime", title());
		tap(R.id.prev);
		assertEquals("Sample Tone", title());
		// at the start, previous only wraps when repeating all tracks
		tap(R.id.prev);
		assertEquals("Sample Tone", host.player.getTrackTitle());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		tap(R.id.prev);
		// With repeat all, previous from the first track wraps to the last one, Episode 2 at index
		// 5.
		assertEquals("Episode 2", title());
	}

	@Test
	public void repeatDecidesWhatFollowsATracksEnd() throws Exception {
		open();
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		play(0);
		// 3100 ms passes the 3000 ms track's end, and with repeat one the same track plays again.
		host.advance(3100);
		assertEquals("Sample Tone", host.player.getTrackTitle());
		assertTrue(host.player.isPlaying());

		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Row 5 is the last row, and repeat all wraps its end to Sample Tone at row 0.
		play(5);
		host.advance(3100);
		assertEquals("Sample Tone", host.player.getTrackTitle());

		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// With repeat off, the wrapped Sample Tone moves on to Sample Chime at its end, but the
		// end of the last row stops the player.
		host.advance(3100);
		assertEquals("Sample Chime", host.player.getTrackTitle());
		play(5);
		host.advance(3100);
		assertTrue(host.player.isStopped());

		// the mode is kept, and the menu checks it
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		// Reopening builds a new Host, so the repeat mode seen afterwards must come from stored
		// state, not memory.
		host.controller.pause().stop().destroy();
		host.pump();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Called by hand so the menu's checked state is set before it is read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shuffleIsSavedTintedAndSharedWithTheService() throws Exception {
		open();
		play(0);
		ImageButton shuffle = window.findViewById(R.id.indicator_shuffle);
		// Kept so the test requires only that the tint changed, not any particular colour.
		Object sequentialTint = shuffle.getColorFilter();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequentialTint, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
		// The mode is stored by name under PLAYLIST_MODE in the activity's preferences file.
		assertEquals("SHUFFLE", activity.getSharedPreferences("nl.meldatra.apps.AudioActivity", 0).getString("PLAYLIST_MODE", ""));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		// No pump runs between the click and this check, so the menu sets the service's mode
		// synchronously.
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());

		// the mode is kept for the next start
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		host.controller.pause().stop().destroy();
		host.pump();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
	}

	@Test
	public void shareSendsWhatIsListenedTo() throws Exception {
		open();
		// The group 4 action on row 2 shares the remote track, and its text ends with the track's
		// URL.
		host.chooseRowAction(activity, 2, 4);
		host.pump();
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Remote Song http://localhost:8765/files/remote_song.ogg",
				shared.getStringExtra(Intent.EXTRA_TEXT));

		play(1);
		shadowOf(activity).clickMenuItem(R.id.share);
		// For a bundled track the text carries only the title.
		assertEquals("Listening to Sample Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPlayForAListNotLoadedPlaysOnceItsManagerLoadedIt() throws Exception {
		open();
		// Clearing the service's list makes the PLAY below wait for the list named by PLAYLIST_ID.
		host.player.setPlaylist(null);
		Intent load = Audio433527_PlaylistManager.createLoadIntent(activity, "Audio433527_playlist.json");
		host.deliver(new Intent(host.player.getPlayAction(), null, activity, AudioService.class)
				.putExtra("nl.meldatra.apps.extra.TRACK_INDEX", 2)
				.putExtra("nl.meldatra.apps.extra.PLAYLIST_ID", "Audio433527/playlist_859202_266178_433527")
				.putExtra("nl.meldatra.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7, load, 0)));
		// Right after delivery nothing plays yet; the load runs only during the pump, and the
		// waiting PLAY completes from the loaded list, streaming because this Host has nothing
		// cached.
		assertFalse(host.player.isPlaying());
		host.pump();
		assertTrue(host.player.isPlaying());
		assertEquals("Remote Song", host.player.getTrackTitle());
		assertTrue(host.player.isStreaming());
	}
}
