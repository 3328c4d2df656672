package com.agrohi.nomus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import unnamed.AudioState;
import unnamed.CommonUtils;
import unnamed.EmptyList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before
    public void setUp() {
        AudioState.active = false;
        AudioState.muted = false;
        AudioState.otherPlaying = false;
        AudioState.gain = 1.0f;
        AudioState.mutedApps = AudioState.blockedApps = EmptyList.INSTANCE;
        CommonUtils.setupStage = 1;
        CommonUtils.setupText = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensWithItsParts() {
        assertEquals("Start", text(R.id.filter_button));
        assertEquals("100%", text(R.id.strength_value));
        assertEquals("Stopped", text(R.id.status));
        assertEquals("Muting other apps: not allowed yet", text(R.id.dump_status));
        assertEquals(View.GONE, activity.findViewById(R.id.setup_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.muted_apps).getVisibility());
    }

    @Test
    public void strengthIsSavedAndRestored() {
        SeekBar strength = activity.findViewById(R.id.strength);
        strength.setProgress(40);
        shadowOf(strength).getOnSeekBarChangeListener().onStopTrackingTouch(strength);
        assertEquals(0.4f, AudioState.gain, 0f);
        assertEquals("40%", text(R.id.strength_value));
        assertEquals(0.4f, app.getSharedPreferences("nomus", 0).getFloat("strength", 0), 0f);

        AudioState.gain = 1.0f;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.strength)).getProgress());
        assertEquals("40%", text(R.id.strength_value));
        assertEquals(0.4f, AudioState.gain, 0f);
    }

    @Test
    public void muteSwitchMutes() {
        click(R.id.mute);
        assertTrue(AudioState.muted);
        click(R.id.mute);
        assertFalse(AudioState.muted);
    }

    @Test
    public void copyAndCheckGrant() {
        click(R.id.copy_command);
        assertEquals("adb shell pm grant com.agrohi.nomus android.permission.DUMP",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Command copied", ShadowToast.getTextOfLatestToast());

        click(R.id.check_grant);
        assertEquals("Not granted yet", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(app).grantPermissions("android.permission.DUMP");
        click(R.id.check_grant);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("Muting other apps: allowed", text(R.id.dump_status));
    }

    @Test
    public void linksOpenTheirPages() {
        int[] links = {R.id.link_setup, R.id.link_coverage, R.id.link_site, R.id.link_privacy};
        String[] pages = {"https://example.org/nomus/setup", "https://example.org/nomus/coverage",
                "https://example.org/nomus", "https://example.org/nomus/privacy"};
        for (int i = 0; i < links.length; i++) {
            click(links[i]);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getDataString());
        }
    }

    @Test
    public void setupPanelStartsOrCancels() {
        click(R.id.setup_toggle);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_panel).getVisibility());
        assertEquals("Set up", text(R.id.setup_button));

        click(R.id.setup_button);
        assertEquals(SelfGrantService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        CommonUtils.setupStage = 3;
        CommonUtils.setupText = "Type the code";
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals("Cancel", text(R.id.setup_button));
        assertEquals("Type the code", text(R.id.setup_status));
        click(R.id.setup_button);
        assertEquals("com.agrohi.nomus.SETUP_CANCEL", shadowOf(app).getNextStartedService().getAction());

        click(R.id.setup_toggle);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.setup_panel).getVisibility());
    }

    @Test
    public void startAsksForPermissionsThenConsent() {
        click(R.id.filter_button);
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        activity.onRequestPermissionsResult(MainActivity.defaultCode, new String[0], new int[0]);
        assertEquals(MainActivity.defaultCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refreshShowsTheFilterState() {
        AudioState.active = true;
        AudioState.level = 0.8f;
        AudioState.peakDb = -12.34f;
        AudioState.rmsDb = -20f;
        AudioState.latencyMs = 41f;
        AudioState.processUs = 350f;
        AudioState.otherPlaying = true;
        AudioState.mutedApps = Arrays.asList("Music", "Video");
        AudioState.blockedApps = Arrays.asList("Game");
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals("Stop", text(R.id.filter_button));
        assertEquals("Voice 80% · peak -12.3 dB · out -20.0 dB\nLatency 41 ms · process 350 µs\n"
                + "Other apps are playing, but no sound reaches the filter.", text(R.id.status));
        assertEquals("Muted: Music, Video", text(R.id.muted_apps));
        assertEquals("Can't mute: Game", text(R.id.blocked_apps));
    }
}
