/*
 * A track's identity and display data, parcelable so it can travel in intents. Identity is the uri
 * alone: items with equal uris are the same track whatever their titles. StreamMode decides
 * whether the uri is an asset path or a remote address.
 */
package nl.meldatra.apps;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
	/**
	 * Shared by every empty() caller, so its public fields must not be changed.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamMode.NONE);

	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String uri;
	public String description;
	public StreamMode stream;

	public AudioItem(String uri, String title, String description, StreamMode stream) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/** The shared item that stands for no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** A bundled file, opened from the assets. */
	public boolean isAsset() {
		return stream == StreamMode.NONE;
	}

	/** A remote file, which the audio cache can download. */
	public boolean isCacheable() {
		return stream == StreamMode.STREAM;
	}

	/** Remote tracks show their address beside the title when shared. */
	public boolean showsUri() {
		return !isAsset();
	}

	public boolean isSameItem(AudioItem other) {
		// An item with a null uri never matches, not even itself through this method.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls, or one object passed twice, count as the same; otherwise the uris are
		// compared.
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads in this exact order, so both must change together; stream must
		// not be null here.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(stream.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					StreamMode.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
