package com.agrohi.nomus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import unnamed.AudioState;
import unnamed.EmptyList;
import unnamed.MediaMuter;
import unnamed.MediaMuterTest;

/** Muting other apps while filtering, from FilterService's start with DUMP granted, and the guard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioPolicyStandIn.Services.class, EffectHost.Effect.class, EffectHost.Dynamics.class})
public class MutingTest {
    final Application app = RuntimeEnvironment.getApplication();
    AudioPolicyStandIn policy;
    ServiceController<MuteGuardService> guard;
    ServiceController<FilterService> controller;
    MainActivity activity;
    MediaMuter muter;
    File ledger;

    @Before
    public void setUp() throws Exception {
        AudioState.active = false;
        AudioState.silent = false;
        AudioState.mutedApps = AudioState.blockedApps = EmptyList.INSTANCE;
        MediaMuter.instance = null;
        CaptureHost.install();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS",
                "android.permission.DUMP");
        // Quiet input, at about the pace of real blocks.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return -3;
                }
                return size;
            }
        });
        String[] labels = {"Music", "Video", "Game", "Phone", "Radio", "Private"};
        for (int i = 0; i < labels.length; i++) {
            MediaMuterTest.install("com.example." + labels[i].toLowerCase(), 10101 + i, labels[i], 34);
        }
        NoCaptureApk.install("com.example.private");
        policy = AudioPolicyStandIn.install()
                .play(11, 10101, "AUDIO_USAGE_MEDIA", 0)
                .play(12, 10102, "AUDIO_USAGE_MEDIA", 0x800)
                .play(13, 10103, "AUDIO_USAGE_GAME", 0)
                .play(14, 10104, "AUDIO_USAGE_VOICE_COMMUNICATION", 0)
                .play(15, Process.myUid(), "AUDIO_USAGE_MEDIA", 0)
                .play(16, 10105, "AUDIO_USAGE_MEDIA", 0)
                .play(17, 10106, "AUDIO_USAGE_MEDIA", 0)
                .capturePolicy(10105, 0x400);
        // The guard runs in its own process there; here its binder is handed over to bindService.
        guard = Robolectric.buildService(MuteGuardService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MuteGuardService.class),
                guard.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller = Filtering.start(activity);
        muter = MediaMuter.instance;
        shadowOf(muter.handler.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        ledger = new File(app.getFilesDir(), "muted_sessions");
    }

    @After
    public void tearDown() throws Exception {
        if (AudioState.active) {
            controller.destroy();
        }
        muter.thread.join(5000);
        controller.get().audioEngine.thread.join(5000);
    }

    Set<String> ledgerLines() throws Exception {
        return new TreeSet<>(Files.readAllLines(ledger.toPath()));
    }

    static Set<Integer> sessions(Collection<? extends AudioEffect> effects) {
        Set<Integer> sessions = new TreeSet<>();
        for (AudioEffect effect : effects) {
            sessions.add(((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession());
        }
        return sessions;
    }

    static boolean released(Collection<? extends AudioEffect> effects) {
        for (AudioEffect effect : effects) {
            if (ShadowAudioEffect.getAudioEffects().contains(effect)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void oneScanMutesTheCapturableSessionsAndListsTheApps() throws Exception {
        assertTrue(muter.started);
        assertEquals(new HashSet<>(Arrays.asList(11, 12, 13)), muter.effectsBySession.keySet());
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) muter.effectsBySession).entrySet()) {
            DynamicsProcessing effect = (DynamicsProcessing) entry.getValue();
            assertEquals(entry.getKey(), ((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession());
            assertTrue(effect.getEnabled());
            assertEquals(-200f, effect.getInputGainByChannelIndex(0), 0f);
        }
        assertEquals(new TreeSet<>(Arrays.asList("11", "12", "13")), ledgerLines());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals("Muted: Game, Music, Video", ((TextView) activity.findViewById(R.id.muted_apps)).getText().toString());
        assertEquals("Can't mute: Private, Radio", ((TextView) activity.findViewById(R.id.blocked_apps)).getText().toString());
    }

    @Test
    public void aTrackThatEndsIsReleasedAndLeavesTheLedger() throws Exception {
        Object music = muter.effectsBySession.get(11);
        List<AudioEffect> video = Arrays.asList((AudioEffect) muter.effectsBySession.get(12));
        policy.end(12);
        // The player's end reaches the muter as a playback configuration change.
        shadowOf(muter.audioManager).setActivePlaybackConfigurationsFor(new ArrayList<>(), true);
        shadowOf(muter.handler.getLooper()).idle();
        assertTrue(released(video));
        assertEquals(new HashSet<>(Arrays.asList(11, 13)), muter.effectsBySession.keySet());
        // An effect still in control is kept.
        assertSame(music, muter.effectsBySession.get(11));
        assertEquals(new TreeSet<>(Arrays.asList("11", "13")), ledgerLines());
        assertEquals(Arrays.asList("Game", "Music"), AudioState.mutedApps);
    }

    @Test
    public void silentAfterThreeScansWithoutTheOwnTrack() {
        policy.end(15);
        for (int scan = 0; scan < 3; scan++) {
            assertFalse(AudioState.silent);
            shadowOf(muter.handler.getLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertTrue(AudioState.silent);
    }

    @Test
    public void stopReleasesAllAndTheGuardLetsGo() throws Exception {
        List<AudioEffect> effects = new ArrayList<>(muter.effectsBySession.values());
        Binder watched = (Binder) controller.get().serviceMessenger.getBinder();
        assertSame(watched, guard.get().boundBinder);
        controller.destroy();
        muter.thread.join(5000);
        assertFalse(muter.thread.isAlive());
        assertFalse(muter.started);
        assertNull(MediaMuter.instance);
        assertTrue(released(effects));
        assertFalse(ledger.exists());
        assertTrue(AudioState.mutedApps.isEmpty() && AudioState.blockedApps.isEmpty());
        assertFalse(ReflectionHelpers.<Set<?>>getField(shadowOf(muter.audioManager), "audioPlaybackCallbacks").contains(muter.callbacks));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(controller.get().connection));

        // The system then unbinds the guard: it stops watching, and a late death notice restores nothing.
        guard.unbind();
        assertNull(guard.get().boundBinder);
        assertTrue(shadowOf(watched).getDeathRecipients().isEmpty());
        Files.write(ledger.toPath(), "11".getBytes());
        int made = EffectHost.made.size();
        guard.get().deathRecipient.binderDied();
        assertEquals(made, EffectHost.made.size());
        assertTrue(ledger.exists());
    }

    @Test
    public void theGuardRestoresTheLedgerWhenTheMainProcessDies() throws Exception {
        Binder watched = (Binder) controller.get().serviceMessenger.getBinder();
        assertSame(watched, guard.get().boundBinder);
        int before = EffectHost.made.size();
        // The system tells each recipient linked to the dead process's binder.
        for (IBinder.DeathRecipient recipient : shadowOf(watched).getDeathRecipients()) {
            recipient.binderDied();
        }
        List<AudioEffect> restored = new ArrayList<>(EffectHost.made).subList(before, EffectHost.made.size());
        assertEquals(new TreeSet<>(Arrays.asList(11, 12, 13)), sessions(restored));
        assertTrue(released(restored));
        assertFalse(ledger.exists());
        assertNull(guard.get().boundBinder);
    }

    @Test
    public void theCrashHandlerReleasesTheEffects() throws Exception {
        List<AudioEffect> effects = new ArrayList<>(muter.effectsBySession.values());
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        assertTrue(released(effects));
        assertTrue(muter.effectsBySession.isEmpty());
        assertFalse(ledger.exists());
    }
}
