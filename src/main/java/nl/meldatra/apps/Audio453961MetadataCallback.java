package nl.meldatra.apps;

/**
 * Hands a fetch result for one track to showTrackInfo on its owner; error codes other than -1 and
 * -3 have no effect.
 */
final class Audio453961MetadataCallback implements MetadataFetchTask.Listener {
	final Audio453961 this$0;
	final AudioItem val$track;

	Audio453961MetadataCallback(Audio453961 audio, AudioItem audioitem) {
		this.this$0 = audio;
		this.val$track = audioitem;
	}

	@Override
	public final void onError(String html, int error) {
		// only these two error codes keep the returned text
		switch (error) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		}
		return;
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$track, metadata);
	}
}
