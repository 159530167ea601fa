package nl.meldatra.apps;

final class Audio453961InfoCallback implements TrackInfoListener {
	final Audio453961 this$0;
	final AudioItem val$track;

	Audio453961InfoCallback(Audio453961 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.val$track = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Old fields are cleared before the new ones are set. A null info still opens dialog 2,
		// with empty artist, album and year instead of the previous values.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$track.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfo();
		this.this$0.showDialog(2);
	}
}
