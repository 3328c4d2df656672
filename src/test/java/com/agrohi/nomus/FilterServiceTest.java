package com.agrohi.nomus;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioAttributes;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import unnamed.AudioState;

/** Filtering from MainActivity's start button through FilterService's pipeline and its stops. */
@RunWith(RobolectricTestRunner.class)
public class FilterServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /** Input sample i of every block; a negative level makes the recorder fail instead. */
    volatile float level = 0.5f;
    final AtomicInteger reads = new AtomicInteger();
    /** Output samples 0 and 1 of the last block played. */
    volatile float played0, played1;
    ServiceController<FilterService> controller;

    @Before
    public void setUp() {
        AudioState.active = false;
        AudioState.muted = false;
        AudioState.gain = 1.0f;
        CaptureHost.install();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                if (level < 0) {
                    return -3;
                }
                reads.incrementAndGet();
                for (int i = 0; i < size / 4; i++) {
                    buffer.order(ByteOrder.nativeOrder()).putFloat(i * 4, i % 2 == 0 ? level : -level);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return -3;
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            ByteBuffer out = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            played0 = out.getFloat(0);
            played1 = out.getFloat(4);
        });
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null && AudioState.active) {
            controller.destroy();
        }
        if (controller != null) {
            controller.get().audioEngine.thread.join(5000);
        }
    }

    MainActivity start(Intent launch) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        controller = Filtering.start(activity);
        return activity;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The system destroys a service that stopped itself. */
    void awaitStopped() throws InterruptedException {
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        controller.get().audioEngine.thread.join(5000);
        assertFalse(controller.get().audioEngine.thread.isAlive());
        assertFalse(AudioState.active);
    }

    @Test
    public void filtersAndFollowsTheControls() throws Exception {
        MainActivity activity = start(new Intent());
        assertTrue(AudioState.active);
        await(() -> played0 == 0.5f && played1 == -0.5f);
        // A square wave of 0.5 is -6.02 dB; the stand-in passes it at full strength.
        await(() -> Math.abs(AudioState.peakDb + 6.02f) < 0.01f && Math.abs(AudioState.rmsDb + 6.02f) < 0.01f);
        assertTrue(AudioState.level > 0.9f && AudioState.processUs > 0);

        ((SeekBar) activity.findViewById(R.id.strength)).setProgress(50);
        await(() -> played0 == 0.25f && Math.abs(AudioState.rmsDb + 12.04f) < 0.01f);
        activity.findViewById(R.id.mute).performClick();
        await(() -> played0 == 0f && AudioState.rmsDb == -120f);

        // Silence in while two other players run: after 4 s the warning shows, and the stop clears it.
        level = 0f;
        await(() -> AudioState.peakDb < -70f);
        shadowOf(controller.get().muteController.audioManager).setActivePlaybackConfigurationsFor(Arrays.asList(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()));
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertTrue(status(activity).endsWith("Other apps are playing, but no sound reaches the filter."));

        activity.findViewById(R.id.filter_button).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.agrohi.nomus.STOP", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        awaitStopped();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals("Stopped", status(activity));
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void dumpsInputAndOutput() throws Exception {
        AudioState.gain = 0.5f;
        start(new Intent().putExtra("dump", 1));
        // One second at 48 kHz, two channels: 100 blocks of 480 frames.
        await(() -> reads.get() > 110);
        controller.withIntent(new Intent("com.agrohi.nomus.STOP")).startCommand(0, 2);
        awaitStopped();
        File dir = new File(app.getExternalFilesDir(null), "dump");
        for (String name : new String[]{"input.wav", "output.wav"}) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(dir, name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(44 + 96000 * 4, wav.capacity());
            assertEquals(36 + 96000 * 4, wav.getInt(4));
            assertEquals(3, wav.getShort(20));
            assertEquals(2, wav.getShort(22));
            assertEquals(48000, wav.getInt(24));
            assertEquals(96000 * 4, wav.getInt(40));
            assertEquals(name.equals("input.wav") ? 0.5f : 0.25f, wav.getFloat(44), 0f);
        }
    }

    @Test
    public void projectionStopEndsTheService() throws Exception {
        start(new Intent());
        CaptureHost.projectionCallback.onStop();
        awaitStopped();
    }

    @Test
    public void pipelineErrorReachesTheUser() throws Exception {
        start(new Intent());
        level = -1;
        awaitStopped();
        assertEquals("capture ended (error -3)", ShadowToast.getTextOfLatestToast());
    }
}
