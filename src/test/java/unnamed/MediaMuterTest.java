package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.agrohi.nomus.AudioPolicyStandIn;
import com.agrohi.nomus.EffectHost;
import com.agrohi.nomus.FilterService;
import com.agrohi.nomus.NoCaptureApk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/** The rules of MediaMuter's scan: what the dump's tracks and policies mean, and the labels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioPolicyStandIn.Services.class, EffectHost.Effect.class, EffectHost.Dynamics.class})
public class MediaMuterTest {
    AudioPolicyStandIn policy;
    MediaMuter muter;

    @Before
    public void setUp() {
        AudioState.mutedApps = AudioState.blockedApps = EmptyList.INSTANCE;
        policy = AudioPolicyStandIn.install();
        muter = new MediaMuter(Robolectric.buildService(FilterService.class).create().get());
    }

    @After
    public void tearDown() {
        muter.thread.quit();
    }

    /** Installs an app with one package. */
    public static void install(String packageName, int uid, String label, int targetSdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.targetSdkVersion = targetSdk;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, packageName);
    }

    @Test
    public void tracksFlagsAndCapturePolicies() throws Exception {
        for (int uid = 10001; uid <= 10006; uid++) {
            install("com.example.app" + uid, uid, "App " + uid, 34);
        }
        policy.play(21, 10001, "AUDIO_USAGE_MEDIA", 0x800)
                .play(22, 10002, "AUDIO_USAGE_UNKNOWN", 0xc00)
                .play(23, 10003, "AUDIO_USAGE_GAME", 0)
                .play(24, 10004, "AUDIO_USAGE_MEDIA", 0)
                .play(25, 10005, "AUDIO_USAGE_ALARM", 0)
                .play(0, 10006, "AUDIO_USAGE_MEDIA", 0)
                .play(26, Process.myUid(), "AUDIO_USAGE_MEDIA", 0)
                .capturePolicy(10003, 0x404)
                .capturePolicy(10004, 0x800);
        muter.refresh();
        // 0x400 (no media projection) in the track's flags or in its uid's policy blocks muting.
        assertEquals(new HashSet<>(Arrays.asList(21, 24)), muter.effectsBySession.keySet());
        assertEquals(Arrays.asList("App 10001", "App 10004"), AudioState.mutedApps);
        assertEquals(Arrays.asList("App 10002", "App 10003"), AudioState.blockedApps);
        // The app's own track is what it plays itself.
        assertTrue(muter.ownTrackSeen);

        // The dump's line forms the patterns take, and a uid too short to be an app's.
        TrackInfo track = (TrackInfo) new TrackParser(5).transform(PatternSpec.findAll(MediaMuter.sessionPattern,
                "Session Id:7 UID 10001; State: idle\n Attributes: Usage: AUDIO_USAGE_GAME Flags: 0xA00").iterator().next());
        assertEquals(new TrackInfo(7, 10001, "AUDIO_USAGE_GAME", 0xa00), track);
        Pair entry = (Pair) new TrackParser(4).transform("   - uid=10105 flag_mask=0x400");
        assertEquals(Arrays.asList(10105, 0x400), Arrays.asList(entry.first, entry.second));
        assertNull(new TrackParser(4).transform("   - uid=105 flag_mask=0x400"));
    }

    @Test
    public void labelsFallBackToThePackageThenTheUid() throws Exception {
        install("com.example.music", 10011, "Music", 34);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10012, "com.example.gone");
        policy.play(31, 10011, "AUDIO_USAGE_MEDIA", 0)
                .play(32, 10012, "AUDIO_USAGE_MEDIA", 0)
                .play(33, 10013, "AUDIO_USAGE_MEDIA", 0);
        muter.refresh();
        assertEquals(Arrays.asList("Music", "com.example.gone", "uid 10013"), AudioState.mutedApps);
    }

    @Test
    public void manifestsAndTargetSdksDecideCapture() throws Exception {
        install("com.example.private", 10021, "Private", 34);
        NoCaptureApk.install("com.example.private");
        install("com.example.old", 10022, "Old", 28);
        install("com.example.new", 10023, "New", 29);
        install("com.example.shared", 10024, "Shared", 34);
        // A uid is capturable only if every one of its packages allows it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10024, "com.example.shared", "com.example.private");
        policy.play(41, 10021, "AUDIO_USAGE_MEDIA", 0)
                .play(42, 10022, "AUDIO_USAGE_MEDIA", 0)
                .play(43, 10023, "AUDIO_USAGE_MEDIA", 0)
                .play(44, 10024, "AUDIO_USAGE_MEDIA", 0);
        muter.refresh();
        assertEquals(Arrays.asList("New"), AudioState.mutedApps);
        assertEquals(Arrays.asList("Old", "Private", "Shared"), AudioState.blockedApps);
    }
}
