package com.agrohi.nomus;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.widget.Toast;

import unnamed.AudioCapture;
import unnamed.AudioState;
import unnamed.BackgroundTask;
import unnamed.GuardConnection;
import unnamed.MediaMuter;
import unnamed.MuteController;
import unnamed.ProjectionCallback;
import unnamed.ProxyTransformer;
import unnamed.ResultExtras;

/**
 * Captures other apps' playback, filters it and plays the result, in the foreground. With DUMP
 * granted it also mutes the captured apps' own sound, guarded by MuteGuardService.
 */
public final class FilterService extends Service {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The guard links to this messenger's binder to notice when this process dies. */
    public final Messenger serviceMessenger = new Messenger(handler);
    public final GuardConnection connection = new GuardConnection(this);
    public boolean bound;
    public AudioCapture audioEngine;
    public MediaProjection projection;
    public MuteController muteController;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.agrohi.nomus.STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification notification = new Notification.Builder(this, NomusApp.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.filtering))
                .setOngoing(true)
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        projection = getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, (Intent) ResultExtras.getResultData(intent));
        projection.registerCallback(new ProjectionCallback(this), handler);
        audioEngine = new AudioCapture(this, projection, new ProxyTransformer(1, this), intent.getIntExtra("dump", 0));
        audioEngine.running = true;
        audioEngine.thread = new Thread(new BackgroundTask(0, audioEngine), "nomus-audio");
        audioEngine.thread.start();
        AudioState.active = true;
        AudioManager audioManager = getSystemService(AudioManager.class);
        muteController = new MuteController(audioManager);
        muteController.handler.post(muteController.worker);
        if (checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED) {
            MediaMuter muter = new MediaMuter(this);
            MediaMuter.instance = muter;
            muter.started = true;
            audioManager.registerAudioPlaybackCallback(muter.callbacks, muter.handler);
            muter.handler.post(muter.scanTask);
            handler.post(new BackgroundTask(1, this));
        }
        return START_NOT_STICKY;
    }

    /** Tells the user why filtering ended, then stops. */
    public void stopWithReason(String reason) {
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        AudioState.active = false;
        // The poll is removed before its inactive branch runs, so the other-players flag is cleared here.
        AudioState.otherPlaying = false;
        handler.removeCallbacksAndMessages(null);
        if (muteController != null) {
            muteController.handler.removeCallbacks(muteController.worker);
        }
        if (audioEngine != null) {
            audioEngine.running = false;
        }
        if (projection != null) {
            projection.stop();
        }
        MediaMuter muter = MediaMuter.instance;
        if (muter != null) {
            muter.started = false;
            muter.audioManager.unregisterAudioPlaybackCallback(muter.callbacks);
            muter.handler.removeCallbacks(muter.scanTask);
            // Releases every effect, deletes the ledger and clears the app lists, then the
            // muter's thread ends.
            muter.handler.post(new BackgroundTask(3, muter));
            muter.thread.quitSafely();
            MediaMuter.instance = null;
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
