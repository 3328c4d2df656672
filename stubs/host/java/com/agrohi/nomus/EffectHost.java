package com.agrohi.nomus;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDynamicsProcessing;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HOST GLUE, not the app: what Robolectric's audio effects lack. hasControl() is always false
 * (native_hasControl is not shadowed), and this SDK's native setup is not shadowed, so an effect's
 * session goes unrecorded. These shadows answer true and record each effect as ShadowAudioEffect
 * does on older SDKs (getAudioSession, getPriority, getAudioEffects while not released), and also
 * in {@link #made}. Register both with @Config(shadows = ...).
 */
public final class EffectHost {
    /** Every effect made, released or not, in order. */
    public static final List<AudioEffect> made = new CopyOnWriteArrayList<>();

    @Implements(AudioEffect.class)
    public static class Effect extends ShadowAudioEffect {
        @RealObject
        AudioEffect real;

        @Implementation
        protected int native_setup(Object weakSelf, String type, String uuid, int priority, int audioSession,
                int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attributionSource, boolean probe) {
            ReflectionHelpers.setField(ShadowAudioEffect.class, this, "priority", priority);
            ReflectionHelpers.setField(ShadowAudioEffect.class, this, "audioSession", audioSession);
            ReflectionHelpers.<List<AudioEffect>>getStaticField(ShadowAudioEffect.class, "audioEffects").add(real);
            made.add(real);
            return 0;
        }

        @Implementation
        protected boolean native_hasControl() {
            return true;
        }
    }

    /** DynamicsProcessing's shadow, on Effect, with ShadowDynamicsProcessing's default parameters. */
    @Implements(DynamicsProcessing.class)
    public static class Dynamics extends Effect {
        private static final ShadowDynamicsProcessing defaults = new ShadowDynamicsProcessing();

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return ReflectionHelpers.callInstanceMethod(defaults, "getDefaultParameter",
                    ClassParameter.from(ByteBuffer.class, parameter));
        }
    }
}
