package com.agrohi.nomus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.AdbClient;
import unnamed.BackgroundTask;
import unnamed.CommonUtils;
import unnamed.Pair;
import unnamed.PortProbe;
import unnamed.SelfSignedKey;
import unnamed.StringUtilsKt;

/**
 * Grants this app DUMP through the phone's own wireless debugging: pairs with the code the user
 * types into the notification, then runs pm grant over adb. The progress is in
 * CommonUtils.setupStage and CommonUtils.setupText.
 */
public final class SelfGrantService extends Service {
    public static final String REPLY = "com.agrohi.nomus.SETUP_REPLY";
    public static final String CANCEL = "com.agrohi.nomus.SETUP_CANCEL";

    /** Host and port of the pairing service, once discovery resolves it. */
    public volatile Pair pairingEndpoint;
    /** Typed replies: the code, and the port or null when only a code was typed. */
    public final LinkedBlockingQueue codeQueue = new LinkedBlockingQueue();
    public Thread loop;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (CANCEL.equals(action)) {
            CommonUtils.setupStage = 1;
            if (loop != null) {
                loop.interrupt();
            }
        } else if (REPLY.equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence reply = results == null ? null : results.getCharSequence("code");
            String[] parts = reply == null ? new String[0] : StringUtilsKt.trim(reply.toString()).toString().split("[\\s:]+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                // Nothing typed: the same prompt again, with a fresh reply field.
                showStatus(CommonUtils.setupText);
            } else {
                codeQueue.add(new Pair(parts[0], parts.length > 1 ? StringUtilsKt.toIntOrNull(parts[1], 10) : null));
            }
        } else if (loop == null || !loop.isAlive()) {
            // One pairing loop at a time.
            CommonUtils.setupStage = 2;
            CommonUtils.setupText = getString(R.string.setup_searching);
            startForeground(41, notificationBuilder(CommonUtils.setupText).setOngoing(true).build());
            pairingEndpoint = null;
            codeQueue.clear();
            loop = new Thread(new BackgroundTask(2, this), "nomus-setup");
            loop.start();
        }
        return START_NOT_STICKY;
    }

    public Notification.Builder notificationBuilder(String text) {
        return new Notification.Builder(this, NomusApp.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.setup_title))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text));
    }

    /** Posts the prompt with a reply field for the pairing code, or code and port. */
    public void showStatus(String text) {
        CommonUtils.setupText = text;
        PendingIntent reply = PendingIntent.getService(this, 0, new Intent(this, SelfGrantService.class).setAction(REPLY),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_notification),
                getString(R.string.setup_reply), reply)
                .addRemoteInput(new RemoteInput.Builder("code").setLabel(getString(R.string.setup_code_hint)).build())
                .build();
        getSystemService(NotificationManager.class).notify(41, notificationBuilder(text).setOngoing(true).addAction(action).build());
    }

    /** Ends the setup in the given mode, leaving its last text in a plain notification. */
    public void finish(String text, int mode) {
        CommonUtils.setupStage = mode;
        CommonUtils.setupText = text;
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (!text.isEmpty()) {
            getSystemService(NotificationManager.class).notify(41, notificationBuilder(text).build());
        }
        stopSelf();
    }

    /**
     * Finds this device's wireless-debugging port among the ports the system hands out and runs
     * pm grant there; returns the command's output, or null when no port answers as adb.
     */
    public String grant(SelfSignedKey key) throws InterruptedException {
        ConcurrentLinkedQueue<Integer> open = new ConcurrentLinkedQueue<>();
        ExecutorService probes = Executors.newFixedThreadPool(64);
        for (int port = 32768; port <= 60999; port++) {
            probes.execute(new PortProbe(open, port, "127.0.0.1"));
        }
        probes.shutdown();
        probes.awaitTermination(2, TimeUnit.MINUTES);
        ArrayList<Integer> ports = new ArrayList<>(open);
        Collections.sort(ports);
        for (int port : ports) {
            try {
                return new AdbClient("127.0.0.1", port, key).executeShell("pm grant " + getPackageName() + " android.permission.DUMP").output;
            } catch (Exception notAdb) {
                // Another service, or adb refusing this key: try the next port.
            }
        }
        return null;
    }
}
