package com.agrohi.nomus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.provider.Settings;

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
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import unnamed.CommonUtils;

/**
 * From the set-up button to the end of the pairing loop, with the stand-in phone. BackgroundTask is
 * instrumented so that its System.currentTimeMillis() is Robolectric's clock, which the tests
 * advance to end the 25 s discovery wait and the 170 s code wait.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLSockets.class, instrumentedPackages = "unnamed.BackgroundTask")
public class SelfGrantServiceTest {
    private static final String DUMP = "android.permission.DUMP";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private StandInPhone phone;
    private ServiceController<SelfGrantService> controller;
    private SelfGrantService service;
    private int startId;

    @Before
    public void resetMode() {
        CommonUtils.setupStage = 1;
        CommonUtils.setupText = "";
    }

    @After
    public void stop() throws Exception {
        if (service != null && service.loop != null) {
            service.loop.interrupt();
            service.loop.join(10_000);
        }
        if (phone != null) {
            phone.close();
        }
    }

    /** Clicks "set up" with the phone up, and starts the service the click asked for, as the system would. */
    private void clickSetUp(boolean withAdb) throws Exception {
        phone = new StandInPhone("482913", withAdb);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.setup_button).performClick();
        controller = Robolectric.buildService(SelfGrantService.class, shadowOf(app).getNextStartedService()).create();
        service = controller.startCommand(0, ++startId).get();
    }

    /** Types into the notification's reply field and sends its action; the system starts the service with it. */
    private void reply(String typed) {
        Notification.Action action = notification().actions[0];
        Intent results = new Intent();
        Bundle typedText = new Bundle();
        typedText.putCharSequence("code", typed);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), results, typedText);
        try {
            action.actionIntent.send(app, 0, results);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
    }

    private String shownText() {
        Notification shown = notification();
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void awaitStatus(int text) throws InterruptedException {
        String expected = app.getString(text);
        for (int i = 0; i < 1500 && !(expected.equals(CommonUtils.setupText) && expected.equals(shownText())); i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, CommonUtils.setupText);
        assertEquals(expected, shownText());
    }

    /** Nothing is discovered: the loop's clock passes the 25 s wait until the prompt shows. */
    private void noDiscovery() throws InterruptedException {
        for (int i = 0; i < 300 && CommonUtils.setupStage != 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
            Thread.sleep(100);
        }
    }

    /** Discovery finds the phone's pairing service and resolves it to 127.0.0.1 and its port. */
    private void discover() throws Exception {
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        for (int i = 0; i < 1500 && nsd.getDiscoveryListeners("_adb-tls-pairing._tcp") == null; i++) {
            Thread.sleep(20);
        }
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("adb-standin");
        found.setServiceType("_adb-tls-pairing._tcp");
        nsd.getDiscoveryListeners("_adb-tls-pairing._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("adb-standin");
        resolved.setServiceType("_adb-tls-pairing._tcp");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(phone.pairing.getLocalPort());
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(found);
        listeners.get(listeners.size() - 1).onServiceResolved(resolved);
    }

    /** The loop ends in the mode with the text, stopping the service. */
    private void assertEnds(int mode, int text) throws InterruptedException {
        service.loop.join(90_000);
        assertFalse(service.loop.isAlive());
        assertEquals(mode, CommonUtils.setupStage);
        assertEquals(app.getString(text), CommonUtils.setupText);
        assertEquals(app.getString(text), shownText());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private File keyFile() {
        return new File(app.getNoBackupFilesDir(), "adb/adbkey.pk8");
    }

    @Test
    public void typedCodeAndPortPairAndGrantDump() throws Exception {
        clickSetUp(true);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        noDiscovery();
        awaitStatus(R.string.setup_notif_type_code_port);
        assertEquals(-1, app.checkSelfPermission(DUMP));

        reply("482913 " + phone.pairing.getLocalPort());
        assertEnds(6, R.string.setup_done);
        assertEquals(0, app.checkSelfPermission(DUMP));
        assertFalse(keyFile().exists());
    }

    @Test
    public void discoveryLetsTheCodeAloneDoAfterAnEmptyAndAWrongReply() throws Exception {
        clickSetUp(true);
        discover();
        awaitStatus(R.string.setup_notif_type_code);

        // An empty reply posts the same prompt again.
        Notification prompt = notification();
        reply("  ");
        assertNotSame(prompt, notification());
        awaitStatus(R.string.setup_notif_type_code);
        assertTrue(service.codeQueue.isEmpty());

        // The phone drops the link on a wrong code; discovery supplies the endpoint again during the pause.
        reply("111111");
        awaitStatus(R.string.setup_err_wrong_code);
        for (int i = 0; i < 100 && service.pairingEndpoint != null; i++) {
            Thread.sleep(10);
        }
        discover();
        awaitStatus(R.string.setup_notif_type_code);
        reply("482913");
        assertEnds(6, R.string.setup_done);
        assertEquals(0, app.checkSelfPermission(DUMP));
    }

    @Test
    public void noTypedCodeTimesOut() throws Exception {
        clickSetUp(true);
        noDiscovery();
        awaitStatus(R.string.setup_notif_type_code_port);
        for (int i = 0; i < 20 && service.loop.isAlive(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(170));
            service.loop.join(1500);
        }
        assertEnds(7, R.string.setup_err_timeout);
    }

    @Test
    public void cancelEndsTheLoop() throws Exception {
        clickSetUp(true);
        discover();
        awaitStatus(R.string.setup_notif_type_code);

        // The same button now cancels; the system delivers the cancel to the service.
        activity.findViewById(R.id.setup_button).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        service.loop.join(10_000);
        assertFalse(service.loop.isAlive());
        assertEquals(1, CommonUtils.setupStage);
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noAdbPortEndsInNoConnectError() throws Exception {
        clickSetUp(false);
        discover();
        awaitStatus(R.string.setup_notif_type_code);
        reply("482913");
        assertEnds(7, R.string.setup_err_no_connect);
        assertEquals(-1, app.checkSelfPermission(DUMP));
        assertTrue(keyFile().exists());
    }
}
