package unnamed;

import android.media.AudioManager;
import android.os.Handler;

import java.util.List;

/** Reschedules the muter's poll task whenever the playback configuration changes, replacing any pending run. */
public final class PlaybackConfigListener extends AudioManager.AudioPlaybackCallback {
	public final MediaMuter owner;

	public PlaybackConfigListener(MediaMuter mediaMuter) {
		this.owner = mediaMuter;
	}

	@Override
	public final void onPlaybackConfigChanged(List list) {
		MediaMuter mediaMuter = owner;
		Handler handler = mediaMuter.handler;
		PollTask pollTask = mediaMuter.scanTask;
		handler.removeCallbacks(pollTask);
		handler.post(pollTask);
	}
}
