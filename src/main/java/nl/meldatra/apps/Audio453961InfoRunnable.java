package nl.meldatra.apps;

final class Audio453961InfoRunnable implements Runnable {
	final Audio453961 this$0;
	final AudioItem val$track;

	Audio453961InfoRunnable(Audio453961 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.val$track = audioitem;
	}

	@Override
	public final void run() {
		// Sets the same fields as the info callback does with no fetched info, but here
		// resetTrackInfo runs before the fields are filled.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
