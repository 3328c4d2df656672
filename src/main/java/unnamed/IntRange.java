package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    static {
        new IntRange(1, 0, 1);
    }

    public IntRange(final int first, final int last, final int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step == Integer.MIN_VALUE) {
            // Negating MIN_VALUE overflows back to itself, and the descending branch negates the
            // step.
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        } else {
            this.first = first;
            int realLast;
            // The last value is moved onto the step grid that starts at first.
            if (step > 0) {
                realLast = last;
                if (first < last) {
                    // % keeps the sign of its left operand, so -7 % 3 is -1, normalised to 2. For
                    // 0..10 step 3, diff is 1 and last becomes 9.
                    int lastMod = last % step;
                    int firstMod = first % step;
                    int diff = ((lastMod < 0 ? lastMod + step : lastMod) - (firstMod < 0 ? firstMod + step : firstMod)) % step;
                    realLast = last - (diff < 0 ? diff + step : diff);
                }
            } else if (step < 0) {
                realLast = last;
                if (first > last) {
                    // Mirrored for descending ranges: 10 down to 1 with step -4 gives diff 1 and
                    // last 2, so the values are 10, 6, 2.
                    int positiveStep = -step;
                    int first2 = first % positiveStep;
                    int last2 = last % positiveStep;
                    int diff = ((first2 < 0 ? first2 + positiveStep : first2) - (last2 < 0 ? last2 + positiveStep : last2)) % positiveStep;
                    realLast = last + (diff < 0 ? diff + positiveStep : diff);
                }
            } else {
                throw new IllegalArgumentException("Step is zero.");
            }

            this.last = realLast;
            this.step = step;
        }
    }

    public boolean equals(final Object other) {
        if (other instanceof IntRange) {
            IntRange range = (IntRange) other;
            // All empty ranges are equal whatever their bounds, and step is never compared.
            return isEmpty() && range.isEmpty() ? true : this.first == range.first && this.last == range.last;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Empty ranges share -1 so that hashing agrees with equals.
        return isEmpty() ? -1 : (31 * first) + last;
    }

    public boolean isEmpty() {
        return first > last;
    }

    public Iterator iterator() {
        return new IntRangeIterator(first, last, step);
    }

    public String toString() {
        return first + ".." + last;
    }
}
