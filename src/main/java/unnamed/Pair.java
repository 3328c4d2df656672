package unnamed;

import java.io.Serializable;

/**
 * Serializing a Pair succeeds only when both components are serializable too.
 */
public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Pair)) {
            return false;
        } else {
            Pair pair = (Pair) obj;

            if (!(CommonUtils.safeEquals(first, pair.first))) {
                return false;
            } else if (!(CommonUtils.safeEquals(second, pair.second))) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int secondHash = 0;
        Object firstValue = first;
        // Computes 31 * h(first) + h(second), where a null component hashes as 0, so pairs holding
        // nulls still hash.
        int result = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
        Object secondValue = second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }

        return result + secondHash;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
