/*
 * Holds an immutable list of audio tracks and a mutable current index, and moves that index
 * forward or back using the shuffle order and repeat mode. Builder collects tracks from resource
 * arrays, fetching and parsing podcast feeds over the network. build() then freezes a copy under a
 * shared lock, and prepareSwap takes the same lock so a playlist built on a worker thread is
 * visible to the thread that uses it. PlaylistFile saves a playlist as JSON in app-private storage
 * and reads it back into a Builder, exposing its progress through a volatile state.
 */
package nl.meldatra.apps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen, with the current track, the shuffled order and the repeat
 * mode that decide what plays next.
 */
public class Playlist {
	// Playlists are built on the managers' worker threads and handed to the main thread.
	private static final Object LOCK = new Object();

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * OFF stops at either end. ONE_TRACK holds the current track only on an automatic advance.
	 * ALL_TRACKS wraps from the last play position to the first and back.
	 */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** MANUAL: the user skips on. AUTOMATIC: the current track has ended. */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	public final String playlistId;
	public final String title;
	public final String description;
	public final String version;
	public final String creator;
	public final long created;
	public final String folder;
	public final String ownerClass;
	public final ExpandMode expandMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/**
	 * Starts as Stopped; no code in this class changes it.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	/**
	 * An unmodifiable copy of the builder's list, so tracks the builder adds later never reach a
	 * playlist already built.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 only for an empty playlist. Otherwise it is always a valid index, because setCurrentIndex
	 * ignores bad values and advance and previous take indices from the play order.
	 */
	private int currentIndex;
	/**
	 * A permutation mapping play position to track index. It stays null until the first shuffle
	 * and is read only while shuffleMode is SHUFFLE.
	 */
	private int[] order;

	private Playlist(Builder builder) {
		playlistId = builder.playlistId;
		title = builder.title;
		description = builder.description;
		version = builder.version;
		creator = builder.creator;
		created = builder.created;
		folder = builder.folder;
		ownerClass = builder.ownerClass;
		expandMode = builder.expandMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		items = Collections.unmodifiableList(new ArrayList<>(builder.items));
		// -1 marks that there is no current track when the list is empty.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Makes a playlist built on another thread fully visible here before it is compared. */
	public static void prepareSwap() {
		synchronized (LOCK) {
			// entering and leaving the lock is the barrier
		}
	}

	/** True when the arrays name a podcast feed, whose episodes the playlist is expanded with. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Stops at the shorter array. A "podcast" entry with an empty file name does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if ("podcast".equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValid(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem get(int index) {
		return isValid(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		return isValid(index) ? items.get(index).uri : null;
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares references, so an equal item held by another playlist instance gives -1.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins when URIs repeat, and a null argument never matches.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored, and the current track stays as it was.
		if (isValid(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getItemAtCurrent() {
		return get(currentIndex);
	}

	public boolean isActiveAt(int index) {
		return isValid(index) && index == currentIndex;
	}

	/** Same playlist, as another instance may hold it: the ids are equal. */
	public boolean matches(Playlist other) {
		// Two playlists without ids never match, not even the same instance with itself.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/** A new random order, which advance and previous follow while shuffle is on. */
	public void shuffle() {
		int[] newOrder = new int[items.size()];
		Random random = new Random();
		for (int i = 0; i < newOrder.length; i++) {
			// Inside-out Fisher-Yates: index i goes to a random slot j no greater than i, and the
			// slot's old value moves to i. For three tracks with j = 0, 0, 1 the order builds as
			// [0], then [1,0], then [1,2,0].
			int j = random.nextInt(i + 1);
			newOrder[i] = newOrder[j];
			newOrder[j] = i;
		}
		order = newOrder;
	}

	public boolean isShuffledLike(Playlist other) {
		// Two playlists that were never shuffled both have null orders and count as shuffled
		// alike.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Moves to the next track of the play order. At the end it wraps when repeating all tracks,
	 * otherwise it stays and returns false. A track that ended while repeating one track stays
	 * current.
	 */
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK holds the track only when it ended by itself; a manual skip still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Works in play positions rather than indices: with order [1,2,0] and current index 2 the
		// position is 1, and the next position, 2, maps to index 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			// At the last position the method returns true only after wrapping to position 0;
			// otherwise currentIndex is left unchanged.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping only when repeating all tracks. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With shuffle off, positions equal indices, so this is simply the current index minus
		// one.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wraps to the last play position, which is the last index only when shuffle is off.
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int[] playOrder() {
		// Null means sequential play, where positions and indices coincide.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		// An order is made lazily: a missing order, or one of another length, is replaced by a
		// fresh shuffle.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private int positionOf(int index) {
		int[] playOrder = playOrder();
		if (playOrder == null) {
			return index;
		}
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		int[] playOrder = playOrder();
		// position must already lie in 0..size-1; advance and previous wrap it or return before
		// calling this.
		return playOrder == null ? position : playOrder[position];
	}

	/**
	 * Collects settings and tracks, usually on a worker thread. Its volatile flags let another
	 * thread watch progress or request a cancel.
	 */
	public static class Builder {
		public String playlistId;
		public String title;
		public String description = "";
		public String version = "";
		public String creator = "";
		/**
		 * Defaults to the builder's construction time in epoch milliseconds.
		 */
		public long created = System.currentTimeMillis();
		public String folder = "";
		public String ownerClass;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Filled only by addTracks, addEpisodes and PlaylistFile.read; build copies it.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean building;
		private volatile boolean addingTracks;

		/** A playlist titled with the app's name. */
		public Builder(Context context) {
			// With a null id, matches() never pairs this playlist with another.
			this(null, DefaultTitles.getTitle(context, DefaultTitles.getTitleId(context)));
		}

		public Builder(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/** Adds the tracks the four arrays describe, as addTracks does. */
		public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds a track for each file: type "asset" is a bundled file, "url" a remote file,
		 * "stream" a live stream and "podcast" an RSS feed whose episodes are added in its place.
		 * A cancel stops between tracks.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The flag stays true while podcast feeds download, and the finally clears it even if
			// an entry throws. titles, descriptions and trackTypes must be at least as long as
			// files, or an index exception stops the loop after the earlier tracks were added.
			addingTracks = true;
			try {
				// A cancel is seen only between entries; a feed that is already downloading
				// finishes first.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String type = trackTypes[i];
					if ("podcast".equals(type)) {
						addEpisodes(files[i]);
					} else {
						// Any type other than asset, stream or podcast, null included, becomes a
						// STREAM track.
						StreamMode mode = "asset".equals(type) ? StreamMode.NONE
								: "stream".equals(type) ? StreamMode.LIVE : StreamMode.STREAM;
						items.add(new AudioItem(files[i], titles[i], descriptions[i], mode));
					}
				}
			} finally {
				addingTracks = false;
			}
			return this;
		}

		// Each <item>'s enclosure becomes a remote track; a feed that can't be read adds nothing.
		private void addEpisodes(String feedUrl) {
			// Episodes gather in a separate list and join items only after the whole feed parsed,
			// so a feed that fails midway adds none.
			List<AudioItem> episodes = new ArrayList<>();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the document.
				parser.setInput(connection.getInputStream(), null);
				String episodeTitle = null;
				String episodeDescription = null;
				String enclosure = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// getName is null for text events, so the tag comparisons below simply fail
					// there.
					String name = parser.getName();
					// episodeTitle doubles as the flag for being inside an item. It is non-null
					// only between an item's start and end tags, so the channel's own title and
					// description are ignored.
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						episodeTitle = "";
						episodeDescription = "";
						enclosure = null;
					} else if (event == XmlPullParser.START_TAG && episodeTitle != null) {
						if ("title".equals(name)) {
							episodeTitle = parser.nextText();
						} else if ("description".equals(name)) {
							episodeDescription = parser.nextText();
						} else if ("enclosure".equals(name)) {
							// Only the url attribute is read; an item with several enclosures
							// keeps the last one.
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						// Items without a non-empty enclosure url are skipped.
						if (enclosure != null && enclosure.length() > 0) {
							episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, StreamMode.STREAM));
						}
						episodeTitle = null;
					}
				}
				items.addAll(episodes);
			} catch (IOException | XmlPullParserException e) {
				// The failure is only logged. This feed adds nothing, and addTracks continues with
				// the next entry.
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public Playlist build() {
			building = true;
			try {
				// Locking on the same object as prepareSwap orders this construction before a
				// later prepareSwap on another thread, so that thread sees every field.
				synchronized (LOCK) {
					return new Playlist(this);
				}
			} finally {
				building = false;
			}
		}

		/**
		 * Only addTracks reads this flag, so build still works after a cancel.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isBuilding() {
			return building;
		}

		public boolean isAddingTracks() {
			return addingTracks;
		}
	}

	/** A playlist as JSON in the app's files folder, with the time it was written. */
	public static class PlaylistFile {
		public enum FileState {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so another thread can set CANCELLED and stop a read between buffer chunks.
		 */
		public volatile FileState state = FileState.IDLE;
		/**
		 * Set to the write time by write, and taken from the file by read.
		 */
		public long timestamp;
		private Playlist playlist;
		/**
		 * Set only by a successful read; write uses playlist, given to the constructor.
		 */
		private Builder builder;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** FileNotFoundException when there is no such file; a file that isn't a playlist fails. */
		public void read(Context context, String filename) throws IOException {
			state = FileState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				// Cancel is checked after each 8 KB chunk. A cancelled read returns with state
				// CANCELLED and builder unchanged.
				for (int n; (n = in.read(buffer)) > 0 && state != FileState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state == FileState.CANCELLED) {
				return;
			}
			try {
				// Every key except ownerClass is required. A missing key, a wrong type or an
				// unknown enum name ends in FAILED instead of an exception; valueOf signals a bad
				// name with IllegalArgumentException.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Builder read = new Builder(json.getString("playlistId"), json.getString("title"));
				read.description = json.getString("description");
				read.version = json.getString("version");
				read.creator = json.getString("creator");
				read.created = json.getLong("created");
				read.folder = json.getString("folder");
				// A missing key reads as null. write leaves the key out when ownerClass is null,
				// because org.json's put with a null value removes the key.
				read.ownerClass = json.optString("ownerClass", null);
				read.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
							track.getString("description"), StreamMode.valueOf(track.getString("stream")));
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					read.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				// builder is replaced only after every field has parsed, so a failed read keeps
				// any earlier result.
				builder = read;
				state = FileState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
			}
		}

		public Playlist toPlaylist(Context context) {
			// Each call builds a new Playlist from the same builder. The current track restarts at
			// the first one, and no shuffle order is saved in the file.
			return builder.build();
		}

		public void write(Context context, String filename) throws IOException {
			state = FileState.WRITING;
			// The timestamp is taken before serializing, and this same value goes into the file.
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// Writes the per-track keys that read() expects.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("stream", item.stream.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				text = new JSONObject().put("timestamp", timestamp).put("playlistId", playlist.playlistId)
						.put("title", playlist.title).put("description", playlist.description)
						.put("version", playlist.version).put("creator", playlist.creator)
						.put("created", playlist.created).put("folder", playlist.folder)
						.put("ownerClass", playlist.ownerClass).put("expandMode", playlist.expandMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("items", tracks).toString();
			} catch (JSONException e) {
				state = FileState.FAILED;
				// A serialization failure is marked FAILED and rethrown as IOException.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of the same name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// DONE is set only after the bytes were written and the stream closed without error.
			state = FileState.DONE;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		public boolean isReading() {
			return state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}
	}
}
