package unnamed;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.agrohi.nomus.MuteGuardService;

/** Handles the main app's bind message (what == 1): links to the sender's binder so the guard notices when the main process dies. */
public final class GuardHandler extends Handler {
	public final MuteGuardService service;

	public GuardHandler(MuteGuardService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message message) {
		Object result;
		DeathWatcher deathWatcher = service.deathRecipient;
		if (message.what == 1 && message.replyTo != null) {
			IBinder binder = message.replyTo.getBinder();
			if (binder != null) {
				IBinder previous = service.boundBinder;
				if (previous != null) {
					previous.unlinkToDeath(deathWatcher, 0);
				}
				try {
					binder.linkToDeath(deathWatcher, 0);
					result = UnitSingleton.INSTANCE;
				} catch (Throwable th) {
					result = new Failure(th);
				}
				if (!(result instanceof Failure)) {
					service.boundBinder = binder;
					Log.i("nomus-guard", "watching main process");
				}
				if (FailureUtils.exceptionOf(result) != null) {
					deathWatcher.binderDied();
				}
			}
		}
	}
}
