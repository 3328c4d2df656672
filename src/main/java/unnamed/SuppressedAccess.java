package unnamed;

import java.lang.reflect.Method;

/** Throwable.addSuppressed looked up reflectively; null where the runtime lacks it. */
public abstract class SuppressedAccess {
    public static final Method addSuppressedMethod;

    static {
        Method method = null;
        try {
            method = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Throwable ignored) {
        }
        addSuppressedMethod = method;
    }
}
