package unnamed;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    @Test
    public void rmsLevelIsFlooredAtMinus120() {
        assertEquals(-120f, AudioCapture.computeRmsDb(FloatBuffer.wrap(new float[0]), 0), 0f);
        assertEquals(-120f, AudioCapture.computeRmsDb(FloatBuffer.wrap(new float[]{1e-7f, -1e-7f}), 2), 0f);
        assertEquals(-20f, AudioCapture.computeRmsDb(FloatBuffer.wrap(new float[]{0.1f, -0.1f, 9f}), 2), 1e-4f);
    }

    static AudioRecord record(int status, long framePosition, long nanoTime) {
        return new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_FLOAT, 15360) {
            @Override
            public int getTimestamp(AudioTimestamp timestamp, int timebase) {
                timestamp.framePosition = framePosition;
                timestamp.nanoTime = nanoTime;
                return status;
            }
        };
    }

    static AudioTrack track(boolean available, long framePosition, long nanoTime) {
        return new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT, 11520, AudioTrack.MODE_STREAM) {
            @Override
            public boolean getTimestamp(AudioTimestamp timestamp) {
                timestamp.framePosition = framePosition;
                timestamp.nanoTime = nanoTime;
                return available;
            }
        };
    }

    @Test
    public void latencyNeedsBothTimestamps() {
        AudioTimestamp in = new AudioTimestamp();
        AudioTimestamp out = new AudioTimestamp();
        long stamp = 1_000_000_000L;
        long now = stamp + 150_000_000L;
        // 4800 frames read past the capture stamp, 4800 written but not yet played.
        assertEquals(new Pair(50f, 100f), AudioCapture.measureLatency(record(0, 0, stamp), track(true, 2400, now - 50_000_000L), in, out, 4800, 9600, 48000, now));
        assertEquals(new Pair(0f, 0f), AudioCapture.measureLatency(record(-1, 0, stamp), track(true, 0, now), in, out, 4800, 4800, 48000, now));
        assertEquals(new Pair(0f, 0f), AudioCapture.measureLatency(record(0, 0, stamp), track(false, 0, now), in, out, 4800, 4800, 48000, now));
    }
}
