/*
 * Holds the watched audio usages (media, game and unknown) and a pattern that captures the word
 * after "state:". Each instance keeps an AudioManager, a main-looper Handler and a PollTask built
 * with kind 0 and this controller.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public final class MuteController {
    public static final Set watchedUsages = CommonUtils.setOf(new Integer[]{AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME, AudioAttributes.USAGE_UNKNOWN});
    public static final PatternSpec statePattern = new PatternSpec("\\bstate:\\s*(\\w+)");

    public final AudioManager audioManager;
    public final Handler handler;
    public final PollTask worker;
    public long quietSince = 0L;

    public MuteController(AudioManager audioManager) {
        this.audioManager = audioManager;
        // A Handler on the main looper runs whatever is posted to it on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.worker = new PollTask(0, this);
    }
}
