package unnamed;

import java.util.Collection;

public abstract class IterableUtils {
    /** The size of a Collection, else 10: the starting capacity for a list built from it. */
    public static int size(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
