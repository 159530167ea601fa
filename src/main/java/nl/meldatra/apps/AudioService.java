/*
 * Owns one MediaPlayer at a time and the Playlist it plays from. A PLAY for a playlist not held
 * here is parked as pending while the playlist's load intent is fired. The managers' static
 * hand-over later installs that playlist and plays the parked index. Preparation is asynchronous:
 * play sets Preparing, and onPrepared starts playback and moves the service to the foreground.
 * onCompletion advances by the playlist's rules, and onError stops and reports. Hand-overs and the
 * position ticker run on the main looper, and every state change is copied into the playlist and
 * broadcast.
 */
package nl.meldatra.apps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer, bound by the playlist screen and started with its
 * actions. State, title, position, track and errors go out as local broadcasts; while playing it
 * is a foreground service whose notification opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Copied into Playlist.state and sent by name in STATE_CHANGED, so renaming a constant changes
	 * what receivers get.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "nl.meldatra.apps.audio.action.PLAY";
	private static final String ACTION_PAUSE = "nl.meldatra.apps.audio.action.PAUSE";
	private static final String ACTION_STOP = "nl.meldatra.apps.audio.action.STOP";
	private static final String ACTION_PREV = "nl.meldatra.apps.audio.action.PREV";
	private static final String ACTION_NEXT = "nl.meldatra.apps.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "nl.meldatra.apps.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "nl.meldatra.apps.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "nl.meldatra.apps.extra.PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_PREFIX = "nl.meldatra.apps.broadcast.";
	// The cache map the playlist screen keeps its downloads in.
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";

	// The running instance, for the playlist managers' hand-over.
	private static volatile AudioService running;

	/**
	 * Hand-overs and position ticks are posted to the main looper, so they change service state on
	 * the same thread as the lifecycle callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set for each track in play: true when the source is the remote uri rather than an asset or a
	 * cached file.
	 */
	private boolean streaming;
	/**
	 * pending and pendingPlaylistId together describe a PLAY waiting for its playlist; the
	 * hand-over needs both to match.
	 */
	private boolean pending;
	private String pendingPlaylistId;
	/** The track a pending PLAY plays once its playlist has been handed over. */
	public int trackIndex;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The ticker reposts itself every second only while Playing; a pause or stop ends it
			// at the next tick, and releasePlayer removes it at once.
			if (state == PlaybackState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/** A manager loaded a playlist: it takes over a PLAY that waits for it. */
	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist playlist) {
		final AudioService service = running;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Example: PLAY for playlist "B" at index 3 parks. When a manager reports B
					// and B has an index 3, B becomes the playlist and track 3 plays. Another id
					// or an invalid index leaves the PLAY waiting.
					if (service.pending && playlist.playlistId != null
							&& playlist.playlistId.equals(service.pendingPlaylistId) && playlist.isValid(service.trackIndex)) {
						service.setPlaylist(playlist);
						service.setPending(false);
						service.play(service.trackIndex);
						// Reset so that a later pending PLAY does not inherit this index.
						service.trackIndex = 0;
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any hand-over can find it; onDestroy clears it only while it still points
		// here.
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O, so older versions skip creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get the service object itself through LocalBinder and call its public methods
		// directly.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as carrying no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY with no playlist id, or with the id already held, plays at once. A missing
			// index arrives as -1.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				// Another playlist: its manager loads it, and the hand-over plays the track.
				pendingPlaylistId = playlistId;
				trackIndex = index;
				setPending(true);
				// Without a load intent the PLAY stays pending until some manager loads that
				// playlist; a cancelled intent drops it.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				try {
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					setPending(false);
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// Not sticky: once the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (running == this) {
			running = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	/** Plays the track at index, or the current one for an invalid index; a paused track resumes. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItemAtCurrent();
		if (item == null) {
			return;
		}
		// Playback resumes only when the same item object is paused; an equal track held as a
		// different object is prepared again from scratch.
		if (state == PlaybackState.Paused && item == currentItem) {
			player.start();
			onStarted();
			return;
		}
		// Every other case releases the old player first, which also cancels the position ticker.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets are looked up under the playlist's folder when it has one: folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				fd.close();
				streaming = false;
			} else {
				AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
				// A cached copy is used only when the cache map is registered, the entry is kept
				// with a path, and the file still exists; otherwise the uri is streamed.
				String path = cache != null && cache.hasCachedFile(item.uri) ? cache.getPath(item.uri) : null;
				streaming = path == null || !new File(path).exists();
				player.setDataSource(streaming ? item.uri : path);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// Setup I/O failures take the same path as player errors: a stop, then an ERROR
			// broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// false leaves the foreground but keeps the notification, so a paused track still
			// shows.
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// true removes the notification as well.
		stopForeground(true);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// TRACK_CHANGED and the title go out only after a fresh preparation; a resume from pause
		// goes straight to onStarted without them.
		mediaPlayer.start();
		onStarted();
		send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra("nl.meldatra.apps.extra.NOW_PLAYING_TEXT", getTrackTitle()));
	}

	/**
	 * Shared by a fresh start and a resume. It sets Playing, starts the ticker and posts a
	 * foreground notification; a tap on it reopens the playlist's owner screen with the current
	 * index as AutoPlayTrack.
	 */
	private void onStarted() {
		setState(PlaybackState.Playing);
		handler.post(positionUpdater);
		Intent open = new Intent();
		if (playlist.ownerClass != null) {
			open.setClassName(this, playlist.ownerClass);
		}
		open.putExtra("fromNotification", true);
		open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
		// SINGLE_TOP with CLEAR_TOP brings an open owner screen forward instead of stacking a new
		// one.
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// on each start.
		startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentText(playlist.title)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build());
	}

	/** ONE_TRACK plays the track again, ALL_TRACKS goes on and wraps, OFF stops after the last. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The title is read before stop clears currentItem, so the message still names the track.
		String title = getTrackTitle();
		stop();
		send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra("nl.meldatra.apps.extra.ERROR_MESSAGE",
				getString(R.string.error_playing_track, title)));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra("nl.meldatra.apps.extra.STATE", newState.name()));
	}

	private void broadcastPosition(int position) {
		send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra("nl.meldatra.apps.extra.SEEK_POSITION", position));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** A PLAY that waits for its playlist; false drops it. */
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** Milliseconds into the track, or -1 with no track started. */
	public int getPosition() {
		// Only Playing or Paused have a started player; Preparing and Stopped give -1.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from the assets or the cache. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean hasTrack() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public String getTrackTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// An empty or missing title falls back to the uri.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int position) {
		// Seeks are ignored while preparing or stopped. The new position is broadcast at once
		// rather than at the next tick.
		if (player != null && (isPlaying() || isPaused())) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Action strings that callers use to build start intents for this service.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
