package com.agrohi.nomus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import unnamed.DeathWatcher;
import unnamed.GuardHandler;

/**
 * Runs in its own process while filtering mutes other apps. It watches the main process's
 * binder and, should that process die, restores the sessions left in the mute ledger.
 */
public final class MuteGuardService extends Service {
    public final DeathWatcher deathRecipient = new DeathWatcher(this);
    /** The main process's binder while it is watched; null after a normal unbind. */
    public IBinder boundBinder;
    public Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new GuardHandler(this, Looper.getMainLooper()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A normal unbind means the main process restores its own sessions.
        synchronized (this) {
            if (boundBinder != null) {
                boundBinder.unlinkToDeath(deathRecipient, 0);
                boundBinder = null;
            }
        }
        return false;
    }
}
