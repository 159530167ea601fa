package nl.meldatra.apps;

final class Audio453961InfoCallback implements TrackInfoListener {
	final Audio433527 this$0;
	final AudioItem val$track;

	Audio453961InfoCallback(Audio433527 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.val$track = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Old fields are cleared before the new ones are set. A null info still opens dialog 2,
		// with empty artist, album and year instead of the previous values.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.infoTitle = this.val$track.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$track.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfo();
		this.this$0.showDialog(2);
	}
}
