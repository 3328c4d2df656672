package unnamed;

import android.media.AudioManager;

import java.util.List;

/** Reschedules the muter's poll task whenever the playback configuration changes, replacing any pending run. */
public final class PlaybackConfigListener extends AudioManager.AudioPlaybackCallback {
	public final MediaMuter owner;

	public PlaybackConfigListener(MediaMuter mediaMuter) {
		this.owner = mediaMuter;
	}

	@Override
	public final void onPlaybackConfigChanged(List list) {
		owner.handler.removeCallbacks(owner.scanTask);
		owner.handler.post(owner.scanTask);
	}
}
