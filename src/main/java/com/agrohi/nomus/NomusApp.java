package com.agrohi.nomus;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import unnamed.CrashHandler;

public final class NomusApp extends Application {
    /** The one notification channel that the filter and the setup share. */
    public static final String CHANNEL = "nomus";

    @Override
    public void onCreate() {
        super.onCreate();
        // Effects left on other apps' sessions are released before a crash ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
}
