package com.agrohi.nomus;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * HOST GLUE, not the app: what Robolectric lacks for playback capture. The system's capture
 * consent (an intent carrying a media projection that may capture audio) and the audio service's
 * policy registration that an AudioRecord with a playback-capture configuration needs.
 */
public final class CaptureHost {
    /** The system's side of the projection: it ends the projection through this callback. */
    public static IMediaProjectionCallback projectionCallback;

    public static void install() {
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
                ReflectionHelpers.createDelegatingProxy(IAudioService.class, new Object() {
                    public String registerAudioPolicy(android.media.audiopolicy.AudioPolicyConfig config,
                            android.media.audiopolicy.IAudioPolicyCallback callback, boolean hasFocusListener,
                            boolean isFocusPolicy, boolean isTestFocusPolicy, boolean isVolumeController,
                            IMediaProjection projection, android.content.AttributionSource source) {
                        return "capture-policy";
                    }
                }));
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
    }

    /** The result data the consent dialog returns with RESULT_OK. */
    public static Intent consent() {
        IMediaProjection projection = ReflectionHelpers.createDelegatingProxy(IMediaProjection.class, new Object() {
            public void start(IMediaProjectionCallback callback) {
                projectionCallback = callback;
            }

            public void stop() throws RemoteException {
                projectionCallback.onStop();
            }

            public boolean canProjectAudio() {
                return true;
            }

            public boolean isValid() {
                return true;
            }
        });
        Binder binder = new Binder();
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }
}
