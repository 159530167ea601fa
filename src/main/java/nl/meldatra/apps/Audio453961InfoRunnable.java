package nl.meldatra.apps;

final class Audio453961InfoRunnable implements Runnable {
	final Audio433527 this$0;
	final AudioItem val$track;

	Audio453961InfoRunnable(Audio433527 audio, AudioItem audioitem) {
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
		this.this$0.infoTitle = this.val$track.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$track.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
