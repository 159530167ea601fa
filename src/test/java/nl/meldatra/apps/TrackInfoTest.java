/*
 * Tests the track-info dialog and the set-as-sound actions by choosing a row's context-menu action
 * through Host and reading the dialogs Robolectric records. Info for a bundled track comes from
 * tags registered on ShadowMediaMetadataRetriever. Info for a live stream comes from a stats page,
 * served either by the content server on port 8765 or by StatsPage, a one-thread loopback server
 * whose body a test can swap. MetadataFetchTask is also driven directly to see which error each
 * bad page gives. The sound tests grant the write-settings and storage permissions step by step
 * and then compare the stored sound with the asset.
 */
package nl.meldatra.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info (tags, stream stats) and setting a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * This is the action number Host.chooseRowAction takes for track info. In the sound tests, 2
	 * leads to the notification sound and 3 to the alarm sound.
	 */
	private static final int TRACK_INFO = 6;

	/** A server on this machine whose stats page is whatever body says; counts its requests. */
	private static final class StatsPage implements AutoCloseable {
		/**
		 * Port 0 lets the system pick a free port, bound to loopback only, and stream() reads the
		 * chosen one.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger requests = new AtomicInteger();
		/**
		 * The field is volatile because a test swaps the body between fetches while the serving
		 * thread reads it.
		 */
		volatile String body;
		final Thread thread;

		StatsPage(String body) throws Exception {
			this.body = body;
			thread = new Thread(() -> {
				while (!socket.isClosed()) {
					try (Socket client = socket.accept()) {
						// This reads one chunk of the request without parsing it, so every path
						// gets the same page.
						client.getInputStream().read(new byte[4096]);
						// The request is counted before the reply is written, so a request whose
						// reply fails still counts.
						requests.incrementAndGet();
						OutputStream out = client.getOutputStream();
						out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + this.body
								+ "</body></html>").getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						// closed
					}
				}
			});
			// As a daemon, a thread still blocked in accept cannot keep the test JVM running.
			thread.setDaemon(true);
			thread.start();
		}

		String stream() {
			// The path "/;" is also one of the paths ContentServer streams on.
			return "http://localhost:" + socket.getLocalPort() + "/;";
		}

		@Override
		public void close() throws Exception {
			socket.close();
			// A connection made while accept() is still in the kernel would be served; once the
			// thread is out of it the port refuses.
			thread.join();
		}
	}

	private static View info() {
		// This relies on the info dialog being the latest dialog shown.
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void aBundledTracksInfoShowsItsTags() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		DataSource tone;
		// The tags are registered under a data source built from the asset's start offset. The
		// dialog shows them only if the app's retriever ends up on a source with the same key.
		try (AssetFileDescriptor file = activity.getAssets().openFd("audio/sample_tone.ogg")) {
			tone = DataSource.toDataSource("offset:" + file.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sample Tone");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Meldatra Samples");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Sounds");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		host.chooseRowAction(activity, 0, TRACK_INFO);
		// The fetch has not run yet, so the progress dialog is what is showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// turning the device during the fetch, before the list is loaded again: the framework
		// brings the progress dialog back (Robolectric's activity keeps its dialogs itself)
		host.controller.recreate();
		Audio433527 turned = host.controller.get();
		// Dialog 3 is created and prepared on the new activity before pump delivers the fetch
		// result. The info checked next therefore has to reach the recreated activity.
		turned.onPrepareDialog(3, turned.onCreateDialog(3));
		host.pump();
		View info = info();
		assertEquals("Sample Tone", Host.text(info, R.id.title_text));
		assertEquals("Meldatra Samples", Host.text(info, R.id.artist_text));
		assertEquals("Bundled Sounds", Host.text(info, R.id.album_text));
		assertEquals("2024", Host.text(info, R.id.year_text));
		// The description is the playlist row's text, not one of the tags.
		assertEquals("A bundled sine tone", Host.text(info, R.id.description_text));
		// A bundled file has no stats, so the stats view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

		// turning the device keeps the dialog and what it shows
		host.controller.recreate();
		host.pump();
		// The tags are kept in infoArtist on the recreated activity, and that is what the re-shown
		// dialog displays.
		assertEquals("Meldatra Samples", host.controller.get().infoArtist);
		assertEquals("Meldatra Samples", Host.text(info(), R.id.artist_text));
	}

	@Test
	public void aLiveStreamsInfoShowsTheServersStats() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// Reading one byte of the content server's stream makes this test a listener, because the
		// server counts a listener before it sends any audio. The stream stays open until the
		// fetch has been pumped.
		try (InputStream listener = new URL("http://localhost:8765/").openStream()) {
			listener.read();
			host.chooseRowAction(activity, 3, TRACK_INFO);
			host.pump();
		}
		View info = info();
		// The current song follows the station name after a blank line. Which file is playing
		// depends on timing, hence the alternatives.
		assertTrue(Host.text(info, R.id.title_text), Host.text(info, R.id.title_text)
				.matches("Meldatra Test Radio\n\n(Episode 1|Episode 2|Remote Song)"));
		// The values 32 and 64 are ContentServer's fixed station settings. There is one unique
		// listener because every connection comes from the loopback address.
		assertTrue(Host.text(info, R.id.shoutcast_text), Host.text(info, R.id.shoutcast_text).matches(
				"Online\nListeners: [1-9]\\d* \\(1 unique\\)\nPeak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 64 kbit/s"));
		assertEquals("A live stream", Host.text(info, R.id.description_text));
	}

	@Test
	public void aBadStatsPageIsFetchedOnceAndCancellingStopsTheFetch() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// "no stats here" is not a comma-separated stats line, so the fetch of this page fails.
		try (StatsPage page = new StatsPage("no stats here")) {
			// the list, as a manager hands it over, with a stream whose server has no stats
			Audio433527_PlaylistManager.setLoadedPlaylist(new Playlist.Builder("Audio433527/playlist_859202_266178_433527", "Audio")
					.addTracks(new String[]{page.stream()}, new String[]{"Bad Radio"}, new String[]{"No stats"},
							new String[]{"stream"}).build());
			// The broadcast tells the activity that the list set just above is loaded, so row 0
			// becomes Bad Radio.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
					"nl.meldatra.apps.Audio433527.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
			host.pump();
			host.chooseRowAction(activity, 0, TRACK_INFO);
			host.pump();
			assertEquals("Bad Radio", Host.text(info(), R.id.title_text));
			assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
			host.chooseRowAction(activity, 0, TRACK_INFO);
			host.pump();
			assertEquals("Bad Radio", Host.text(info(), R.id.title_text));
			// Asking again for the same stream made no second request, so the bad page was
			// remembered.
			assertEquals(1, page.requests.get());

			// another stream: cancelling the progress dialog stops its fetch
			activity.lastBadHtml = null;
			host.chooseRowAction(activity, 0, TRACK_INFO);
			// The dialog is cancelled before pump lets the fetch run, so no request reaches the
			// page and pendingTask is cleared.
			ShadowDialog.getLatestDialog().cancel();
			host.pump();
			assertEquals(1, page.requests.get());
			assertNull(activity.pendingTask);
			// The latest dialog is still the cancelled progress dialog, so no info dialog opened
			// afterwards.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		}
	}

	@Test
	public void theStatsFetchTellsItsErrorsApart() throws Exception {
		List<String> results = new ArrayList<>();
		MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
			@Override
			public void onSuccess(TrackMetadata metadata) {
				// A success carrying the empty metadata is recorded as "none"; any other success
				// is recorded as its title and bitrate.
				results.add(metadata == TrackMetadata.empty() ? "none" : metadata.getSongTitle() + " " + metadata.bitrate);
			}

			@Override
			public void onError(String html, int error) {
				results.add(html + " " + error);
			}
		};
		Host host = new Host();
		// The three bodies are a well-formed line whose title holds a comma, a line whose first
		// field is not a number, and a line with only three fields. The last fetch goes to the
		// closed port.
		try (StatsPage page = new StatsPage("3,1,5,32,2,128,Song, with a comma")) {
			for (String body : new String[]{page.body, "a,1,5,32,2,128,Song", "1,1,5"}) {
				page.body = body;
				new MetadataFetchTask(listener).execute(page.stream());
				host.pump();
			}
			// Closing before the last fetch makes its connection fail. close() waits for the
			// serving thread to end.
			page.close();
			new MetadataFetchTask(listener).execute(page.stream());
			host.pump();
			String stream = page.stream();
			// Each failure reports the stream address with a negative code and is followed by a
			// success with the empty metadata. The codes are -3 for a non-number field, -1 for too
			// few fields and -2 when nothing answers. Fields after the sixth are joined back, so
			// the comma in the title survives.
			assertEquals("[Song, with a comma 128, " + stream + " -3, none, " + stream + " -1, none, " + stream + " -2, none]",
					results.toString());
		}
	}

	@Test
	public void aTrackBecomesTheNotificationSoundAfterThePermissionsAreGiven() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		// The test starts without the write-settings permission, so the action first asks for it
		// in a dialog.
		Host.allowWriteSettings(activity, false);
		host.chooseRowAction(activity, 1, 2);
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// The positive button opens the system screen for this app's write-settings permission.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:nl.meldatra.apps", settings.getDataString());
		Host.allowWriteSettings(activity, true);
		// Returning from that screen with the permission given moves on to the storage permission
		// request.
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// The result is delivered by hand, and 0 is PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
		host.pump();
		// The setting holds a content address. The bytes stored there must equal the chime asset,
		// which is row 1.
		Uri sound = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		try (InputStream copy = activity.getContentResolver().openInputStream(sound);
				InputStream asset = activity.getAssets().open("audio/sample_chime.ogg")) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void liveStreamsAndRingtonesWithoutTelephonyAreRefused() throws Exception {
		Host host = new Host();
		Audio433527 activity = host.launch(null);
		Host.allowWriteSettings(activity, true);
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Row 3 is the live stream and action 3 is the alarm sound.
		host.chooseRowAction(activity, 3, 3);
		host.pump();
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

		// Once the phone type is set to none, row 1's menu lists no item in group 1, the ringtone
		// group.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ListView menu = Host.rowMenu(activity, 1);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			assertFalse(((android.view.MenuItem) menu.getAdapter().getItem(i)).getGroupId() == 1);
		}
		// Selecting a group-1 item directly shows that the app refuses it, not only that the entry
		// is hidden.
		RoboMenuItem ringtone = new RoboMenuItem(1);
		ringtone.setGroupId(1);
		activity.onContextItemSelected(ringtone);
		assertEquals("A ringtone can't be set on a device without telephony", ShadowToast.getTextOfLatestToast());
	}
}
