package com.agrohi.nomus;

import android.content.res.AssetManager;
import android.content.res.Resources;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * STAND-IN for another app's installed apk, of which Robolectric's package manager has no file:
 * target/nocapture.apk, which aapt makes from src/test/nocapture/AndroidManifest.xml, whose
 * application tag sets android:allowAudioPlaybackCapture="false"; handed out as that installed
 * package's Resources.
 */
public final class NoCaptureApk {
    public static void install(String packageName) {
        AssetManager assets = new AssetManager();
        assets.addAssetPath("target/nocapture.apk");
        ShadowPackageManager.resources.put(packageName, new Resources(assets, null, null));
    }
}
