package com.agrohi.nomus;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCapture;

/**
 * STAND-IN for the app's native noise-suppression engine, whose library and model can't be had
 * here. Same package and static calls; it computes its output from its input: mode 0 gives
 * silence, mode 2 the input scaled by the strength. The voice probability follows the input
 * block's level, and any non-empty model loads.
 */
public final class NativeEngine {
    private static final ConcurrentHashMap<Long, float[]> engines = new ConcurrentHashMap<>();
    private static long nextHandle = 1;

    // Per engine: mode, strength, voice probability, channels.
    private static final int MODE = 0, STRENGTH = 1, VOICE = 2, CHANNELS = 3;

    public static int sampleRate() {
        return 48000;
    }

    public static synchronized long create(int channels) {
        long handle = nextHandle++;
        engines.put(handle, new float[]{2, 1, 0, channels});
        return handle;
    }

    public static boolean loadModel(long engine, byte[] model) {
        return engines.containsKey(engine) && model.length > 0;
    }

    public static void setMode(long engine, int mode) {
        engines.get(engine)[MODE] = mode;
    }

    public static void setStrength(long engine, float strength) {
        engines.get(engine)[STRENGTH] = strength;
    }

    /** Float samples, interleaved: frames × channels of them in each buffer. */
    public static boolean process(long engine, ByteBuffer in, ByteBuffer out, int frames) {
        float[] state = engines.get(engine);
        int samples = frames * (int) state[CHANNELS];
        float scale = state[MODE] == 0 ? 0.0f : state[STRENGTH];
        for (int i = 0; i < samples; i++) {
            out.putFloat(i * 4, in.getFloat(i * 4) * scale);
        }
        // -70 dB and below is no voice, 0 dB certain voice.
        float db = AudioCapture.computeRmsDb(in.asFloatBuffer(), samples);
        state[VOICE] = Math.max(0.0f, Math.min(1.0f, (db + 70.0f) / 70.0f));
        return true;
    }

    public static float voiceProbability(long engine) {
        return engines.get(engine)[VOICE];
    }

    /** The stand-in adds no delay of its own. */
    public static int latencySamples(long engine) {
        return 0;
    }

    public static void destroy(long engine) {
        engines.remove(engine);
    }
}
