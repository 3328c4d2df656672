package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.agrohi.nomus.FilterService;

public final class GuardConnection implements ServiceConnection {
    public final FilterService service;

    public GuardConnection(final FilterService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        Log.i("nomus", "guard connected");
        // Any send failure is dropped silently and no retry is made.
        try {
            final Messenger guard = new Messenger(binder);
            // Message code 1 hands the service messenger to the guard as replyTo, so the guard can
            // answer.
            final Message message = Message.obtain(null, 1);
            message.replyTo = service.serviceMessenger;
            guard.send(message);
        } catch (final Throwable ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }
}
