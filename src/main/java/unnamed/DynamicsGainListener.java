package unnamed;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;

/** Re-applies the -200 dB input gain and re-enables the effect whenever control of it is granted again. */
public final class DynamicsGainListener implements AudioEffect.OnControlStatusChangeListener {
	public final DynamicsProcessing processing;

	public DynamicsGainListener(DynamicsProcessing dynamicsProcessing) {
		this.processing = dynamicsProcessing;
	}

	@Override
	public final void onControlStatusChange(AudioEffect audioEffect, boolean controlGranted) {
		if (controlGranted) {
			try {
				processing.setInputGainAllChannelsTo(-200.0f);
				processing.setEnabled(true);
			} catch (Throwable th) {
			}
		}
	}
}
