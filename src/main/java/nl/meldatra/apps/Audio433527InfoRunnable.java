package nl.meldatra.apps;

final class Audio433527InfoRunnable implements Runnable {
	final Audio433527 activity;
	final AudioItem track;

	Audio433527InfoRunnable(Audio433527 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		// Sets the same fields as the info callback does with no fetched info, but here
		// resetTrackInfoScroll runs before the fields are filled.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.resetTrackInfoScroll();
		this.activity.infoTitle = this.track.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.track.description;
		this.activity.clearPendingTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
