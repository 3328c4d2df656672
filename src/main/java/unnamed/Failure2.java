package unnamed;

import java.io.IOException;

/**
 * A pairing failure carrying a message and an optional IOException cause.
 */
public final class Failure2 implements PairingResult {
    public final String message;

    public final Throwable cause;

    public Failure2(String message) {
        this(message, (IOException) null);
    }

    public Failure2(String message, IOException cause) {
        this.message = message;
        this.cause = cause;
    }

    /**
     * Equal when message and cause are equal, with nulls allowed. A cause compares by its own
     * equals, which for a plain Throwable is identity.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failure2)) {
            return false;
        }

        Failure2 that = (Failure2) other;
        if (!CommonUtils.safeEquals(message, that.message)) {
            return false;
        }
        if (!CommonUtils.safeEquals(cause, that.cause)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = message.hashCode();
        hashCode = (hashCode * 31) + (cause == null ? 0 : cause.hashCode());
        return hashCode;
    }

    @Override
    public String toString() {
        return "Failed(message=" + message + ", cause=" + cause + ")";
    }
}
