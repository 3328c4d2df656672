package unnamed;

import com.agrohi.nomus.NomusApp;

/** Default `UncaughtExceptionHandler` that calls `releaseAll()` on `MediaMuter.instance` before delegating. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(NomusApp nomusApp, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		super();
		defaultHandler = uncaughtExceptionHandler;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable th) {
		try {
			MediaMuter mediaMuter = MediaMuter.instance;
			if (mediaMuter != null) {
				mediaMuter.releaseAll();
			}
		} catch (Throwable ignored) {
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, th);
		}
	}
}
