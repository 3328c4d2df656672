package com.agrohi.nomus;

import android.content.res.AssetManager;
import android.content.res.Resources;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for another app's installed apk, of which Robolectric's package manager has no file:
 * an apk holding only a compiled AndroidManifest.xml whose application tag sets
 * android:allowAudioPlaybackCapture="false", handed out as that (installed) package's Resources.
 */
public final class NoCaptureApk {
    public static void install(String packageName) throws IOException {
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        ShadowPackageManager.resources.put(packageName, new Resources(assets, null, null));
    }

    /** {@code <application android:allowAudioPlaybackCapture="false"/>} in Android's binary XML. */
    static byte[] manifest() {
        String[] strings = {"allowAudioPlaybackCapture", "android", "http://schemas.android.com/apk/res/android", "application"};
        ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) 0x0003).putShort((short) 8).putInt(0);
        // String pool, UTF-16: header, offsets, then each string's length, characters and 0.
        int pool = out.position();
        out.putShort((short) 0x0001).putShort((short) 28).putInt(0).putInt(strings.length).putInt(0).putInt(0)
                .putInt(28 + 4 * strings.length).putInt(0);
        int offset = 0;
        for (String s : strings) {
            out.putInt(offset);
            offset += 2 * s.length() + 4;
        }
        for (String s : strings) {
            out.putShort((short) s.length());
            for (char c : s.toCharArray()) {
                out.putChar(c);
            }
            out.putShort((short) 0);
        }
        while (out.position() % 4 != 0) {
            out.put((byte) 0);
        }
        out.putInt(pool + 4, out.position() - pool);
        // Resource map: string 0 names the attribute android:allowAudioPlaybackCapture.
        out.putShort((short) 0x0180).putShort((short) 8).putInt(12).putInt(android.R.attr.allowAudioPlaybackCapture);
        node(out, 0x0100, 1, 2);
        // Start of "application" with one attribute, a boolean (type 0x12) false.
        out.putShort((short) 0x0102).putShort((short) 16).putInt(56).putInt(1).putInt(-1)
                .putInt(-1).putInt(3).putShort((short) 20).putShort((short) 20).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(2).putInt(0).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x12).putInt(0);
        node(out, 0x0103, -1, 3);
        node(out, 0x0101, 1, 2);
        out.putInt(4, out.position());
        return Arrays.copyOf(out.array(), out.position());
    }

    /** A namespace (prefix, uri) or end-element (namespace, name) node on line 1. */
    private static void node(ByteBuffer out, int type, int first, int second) {
        out.putShort((short) type).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(first).putInt(second);
    }
}
