package com.agrohi.nomus;

import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the system's audio policy service, "media.audio_policy", which Robolectric lacks.
 * Its dump writes the playback tracks (session, uid, usage, flags) and the AllowedCapturePolicies
 * entries it is given, in the text form of the platform's dump that MediaMuter reads. Services is
 * the small shadow of ServiceManager that hands it out; register it with @Config(shadows = ...).
 */
public final class AudioPolicyStandIn extends Binder {
    private final Map<Integer, String> tracks = new LinkedHashMap<>();
    private final Map<Integer, Integer> capturePolicies = new LinkedHashMap<>();

    /** A new stand-in, registered under "media.audio_policy". */
    public static AudioPolicyStandIn install() {
        AudioPolicyStandIn service = new AudioPolicyStandIn();
        Services.registered.put("media.audio_policy", service);
        return service;
    }

    public synchronized AudioPolicyStandIn play(int session, int uid, String usage, int flags) {
        tracks.put(session, String.format("  - Port ID: %d; Session ID: %d; uid: %d; State: active\n"
                + "    Format: 00000005; Channel mask: 00000003; Sample rate: 48000\n"
                + "    Attributes: { Content type: AUDIO_CONTENT_TYPE_UNKNOWN Usage: %s Source: AUDIO_SOURCE_DEFAULT Flags: 0x%x Tags:  }\n",
                session + 100, session, uid, usage, flags));
        return this;
    }

    public synchronized void end(int session) {
        tracks.remove(session);
    }

    public synchronized AudioPolicyStandIn capturePolicy(int uid, int flags) {
        capturePolicies.put(uid, flags);
        return this;
    }

    /** The platform dumps on another thread; the pipe here is a file, so the text is written first. */
    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) {
        dump(fd, args);
    }

    @Override
    protected synchronized void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("AudioPolicyManager Dump:");
        pw.println(" Clients:");
        for (String track : tracks.values()) {
            pw.print(track);
        }
        pw.println(" AllowedCapturePolicies:");
        for (Map.Entry<Integer, Integer> policy : capturePolicies.entrySet()) {
            pw.printf("   - uid=%d flag_mask=0x%x%n", policy.getKey(), policy.getValue());
        }
        pw.println(" Audio Patches:");
    }

    /** The shadow of ServiceManager: the services registered here come first. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Services extends ShadowServiceManager {
        static final Map<String, IBinder> registered = new ConcurrentHashMap<>();

        @Implementation
        protected static IBinder getService(String name) {
            IBinder service = registered.get(name);
            return service != null ? service : ShadowServiceManager.getService(name);
        }

        @Implementation
        protected static IBinder checkService(String name) {
            IBinder service = registered.get(name);
            return service != null ? service : ShadowServiceManager.checkService(name);
        }
    }
}
