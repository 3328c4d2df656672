package unnamed;

import android.os.IBinder;
import android.util.Log;

import com.agrohi.nomus.MuteGuardService;

/** Restores the muted apps when the watched main process dies while the guard is filtering. */
public final class DeathWatcher implements IBinder.DeathRecipient {
	public final MuteGuardService service;

	public DeathWatcher(MuteGuardService service) {
		super();
		this.service = service;
	}

	@Override
	public final void binderDied() {
		synchronized (service) {
			if (service.boundBinder != null) {
				service.boundBinder = null;
				Log.w("nomus-guard", "main process died while filtering; restoring muted apps");
				CommonUtils.restoreMutedSessions(service);
			}
		}
	}
}
