package nl.meldatra.apps;

/**
 * Hands a fetch result for one track to onTrackInfoReady on its owner; error codes other than -1 and
 * -3 have no effect.
 */
final class Audio453961MetadataCallback implements MetadataFetchTask.Listener {
	final Audio433527 this$0;
	final AudioItem val$track;

	Audio453961MetadataCallback(Audio433527 audio, AudioItem audioitem) {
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
		this.this$0.onTrackInfoReady(this.val$track, metadata);
	}
}
