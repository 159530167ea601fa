/*
 * Fills the owner's track-info fields for one track and shows them: artist, album and year come
 * from the loaded info, or are empty strings when it is null. The title and description always
 * come from the track. It then closes dialog 3 and opens dialog 2.
 */
package nl.meldatra.apps;

final class Audio433527InfoCallback implements TrackInfoListener {
	final Audio433527 activity;
	final AudioItem track;

	Audio433527InfoCallback(Audio433527 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.infoTitle = this.track.title;
		if (info != null) {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoYear = info.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.track.description;
		this.activity.clearPendingTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.resetTrackInfoScroll();
		this.activity.showDialog(2);
	}
}
