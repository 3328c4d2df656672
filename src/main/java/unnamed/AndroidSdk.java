package unnamed;

/*
 * SDK level read reflectively; null when it cannot be determined.
 */
public abstract class AndroidSdk {
    public static final Integer sdkInt;

    static {
        Integer probed = null;
        try {
            Object v = Class.forName("android.os." + "Build$VERSION").getField("SDK_INT").get(null);
            if (v instanceof Integer) probed = (Integer) v;
        } catch (Throwable ignore) {
        }
        // A missing class, a non-Integer field or a non-positive value all leave sdkInt null.
        sdkInt = (probed != null && probed.intValue() > 0) ? probed : null;
    }
}
