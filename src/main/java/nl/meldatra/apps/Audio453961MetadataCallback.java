package nl.meldatra.apps;

/**
 * Hands a fetch result for one track to onTrackInfoReady on its owner; error codes other than
 * ERROR_NOT_STATS and ERROR_BAD_NUMBER have no effect.
 */
final class Audio453961MetadataCallback implements MetadataFetchTask.Listener {
	final Audio433527 activity;
	final AudioItem track;

	Audio453961MetadataCallback(Audio433527 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onError(String streamUri, int error) {
		// only these two error codes keep the stream's address
		switch (error) {
		case MetadataFetchTask.ERROR_BAD_NUMBER:
		case MetadataFetchTask.ERROR_NOT_STATS:
			this.activity.lastBadHtml = streamUri;
			break;
		}
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		this.activity.onTrackInfoReady(this.track, metadata);
	}
}
