package unnamed;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.projection.MediaProjection;

import com.agrohi.nomus.FilterService;

import java.nio.FloatBuffer;

/**
 * Capture session state, with helpers for latency and level measurement.
 */
public final class AudioCapture {
    public volatile boolean running;
    public Thread thread;
    public AudioRecord recorder;

    public final FilterService service;
    public final MediaProjection projection;
    public final ProxyTransformer sink;
    /** Seconds of input and output to dump to WAV files; 0 dumps nothing. */
    public final int recordingDuration;

    public AudioCapture(final FilterService service, final MediaProjection projection, final ProxyTransformer sink, final int recordingDuration) {
        this.service = service;
        this.projection = projection;
        this.sink = sink;
        this.recordingDuration = recordingDuration;
    }

    /**
     * Returns input and output latency in milliseconds, or zeros when either timestamp is
     * unavailable.
     */
    public static Pair measureLatency(final AudioRecord record, final AudioTrack track, final AudioTimestamp inTs, final AudioTimestamp outTs, final long readFrames, final long writtenFrames, final int sampleRate, final long nowNanos) {
        final Float zero = 0.0f;
        // nowNanos must use the monotonic clock too. Any status other than success yields zero
        // latencies.
        if (record.getTimestamp(inTs, AudioTimestamp.TIMEBASE_MONOTONIC) != AudioRecord.SUCCESS) {
            return new Pair(zero, zero);
        }

        if (!track.getTimestamp(outTs)) {
            return new Pair(zero, zero);
        }

        // Time since frame readFrames was captured: at 48000 Hz, 4800 frames past the stamp lie
        // 100 ms after it, so now at 150 ms after the stamp gives 50 ms.
        final float latIn = (nowNanos - ((readFrames - inTs.framePosition) * 1000000000L / sampleRate + inTs.nanoTime)) / 1000000.0f;
        // Frames written but not yet played, in ms: 4800 queued frames at 48000 Hz give 100 ms.
        final float latOut = (writtenFrames - ((nowNanos - outTs.nanoTime) * sampleRate / 1000000000L + outTs.framePosition)) * 1000.0f / sampleRate;
        return new Pair(latIn, latOut);
    }

    /** RMS level of the first {@code count} samples in dBFS, floored at -120. */
    public static float computeRmsDb(final FloatBuffer samples, final int count) {
        double sum = 0.0;
        int i = 0;
        while (i < count) {
            final float v = samples.get(i);
            sum += v * v;
            i += 1;
        }

        // With count 0 this divides 0 by 1, so the result is -120 rather than NaN.
        final double rms = Math.sqrt(sum / Math.max(count, 1));
        // 1e-6 is exactly -120 dBFS, so the floor meets the curve without a jump; RMS 0.1 gives
        // -20.
        return rms < 1e-6 ? -120.0f : ((float) (20.0 * Math.log10(rms)));
    }
}
