package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** MuteController's rule: other players count as unheard after 4 s of quiet input while filtering. */
@RunWith(RobolectricTestRunner.class)
public class MuteControllerTest {
    AudioManager audioManager;

    @Before
    public void setUp() {
        AudioState.active = true;
        AudioState.peakDb = -120.0f;
        AudioState.otherPlaying = false;
        audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        MuteController controller = new MuteController(audioManager);
        controller.handler.post(controller.worker);
    }

    @After
    public void tearDown() {
        AudioState.active = false;
    }

    /** Started players with these usages. */
    void players(int... usages) {
        List<AudioAttributes> attributes = new ArrayList<>();
        for (int usage : usages) {
            attributes.add(new AudioAttributes.Builder().setUsage(usage).build());
        }
        shadowOf(audioManager).setActivePlaybackConfigurationsFor(attributes);
    }

    @Test
    public void twoStartedPlayersAfterFourQuietSeconds() {
        players(AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertFalse(AudioState.otherPlaying);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(AudioState.otherPlaying);

        // Loud input clears it at once, and the quiet spell starts over.
        AudioState.peakDb = -20.0f;
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertFalse(AudioState.otherPlaying);
        AudioState.peakDb = -120.0f;
        ShadowLooper.idleMainLooper(4, SECONDS);
        assertFalse(AudioState.otherPlaying);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(AudioState.otherPlaying);
    }

    @Test
    public void oneWatchedPlayerIsNotEnough() {
        // Voice calls and alarms are not watched.
        players(AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioAttributes.USAGE_ALARM);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertFalse(AudioState.otherPlaying);
    }
}
