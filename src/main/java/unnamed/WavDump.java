package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Collects interleaved stereo float samples: {@link #left} is written to {@code input.wav},
 * {@link #right} to {@code output.wav}.
 */
public final class WavDump {
    public final int size;
    public final float[] left;
    public final float[] right;
    /**
     * Counts float samples in each array, both channels together; saveDump logs half of it as
     * stereo frames. It must not exceed size, or writeWav indexes past the array end.
     */
    public int frameCount;

    public WavDump(final int size) {
        this.size = size;
        this.left = new float[size];
        this.right = new float[size];
    }

    /** Writes the first {@code frames} samples as a two-channel 32-bit float WAV file. */
    public static void writeWav(final File file, final float[] data, final int frames, final int rate) throws IOException {
        // frames counts float samples of 4 bytes each, so 960 samples give a 3840-byte data chunk,
        // a 3884-byte buffer and a RIFF size of 3876.
        final int subChunk = frames * 4;
        ByteBuffer header = ByteBuffer.allocate(44 + subChunk).order(ByteOrder.LITTLE_ENDIAN);
        byte[] riff = "RIFF".getBytes(Charsets.US_ASCII);
        header.put(riff).putInt(36 + subChunk);
        byte[] wave = "WAVE".getBytes(Charsets.US_ASCII);
        header.put(wave);
        byte[] fmt = "fmt ".getBytes(Charsets.US_ASCII);
        // Format tag 3 is IEEE float. The byte rate is rate × 2 channels × 4 bytes, and the block
        // align of 8 is one stereo frame.
        header.put(fmt).putInt(16).putShort((short)3).putShort((short)2).putInt(rate).putInt(rate * 2 * 4).putShort((short)8).putShort((short)32);
        byte[] dataTag = "data".getBytes(Charsets.US_ASCII);
        header.put(dataTag).putInt(subChunk);
        int i = 0;
        while (i < frames) {
            header.putFloat(data[i]);
            i += 1;
        }

        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // Truncates any earlier, longer file so no stale bytes trail the new data.
            raf.setLength(0L);
            raf.write(header.array());
        } catch (final Throwable thrown) {
            try {
                throw thrown;
            } finally {
                CommonUtils.closeFinally(raf, thrown);
            }
        }

        raf.close();
    }

    public void saveDump(final File dir, final int rate) throws IOException {
        dir.mkdirs();
        writeWav(new File(dir, "input.wav"), left, frameCount, rate);
        writeWav(new File(dir, "output.wav"), right, frameCount, rate);
        Log.i("nomus", "dump saved: " + (frameCount / 2) + " frames to " + dir);
    }
}
