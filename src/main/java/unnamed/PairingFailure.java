/*
 * A PairingResult for a failed pairing, carrying a message and an optional IOException cause.
 * equals compares both fields with null-safe checks, and hashCode combines them as message hash *
 * 31 plus the cause hash, or 0 without a cause. Causes are compared by equals, which for standard
 * exceptions means identity, so two failures built with separate exceptions are unequal.
 */
package unnamed;

import java.io.IOException;

public final class PairingFailure implements PairingResult {
    public final String message;

    public final Throwable cause;

    public PairingFailure(String message) {
        this(message, (IOException) null);
    }

    public PairingFailure(String message, IOException cause) {
        this.message = message;
        this.cause = cause;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PairingFailure)) {
            return false;
        }

        PairingFailure that = (PairingFailure) other;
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
