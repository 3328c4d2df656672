package unnamed;

import java.util.Arrays;

public abstract class ArrayUtils extends CommonUtils {
    /**
     * Returns a new array holding first then second, leaving both inputs unchanged; lengths 3 and
     * 2 give a result of length 5.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // Throws NullPointerException for a null second before anything is allocated.
        second.getClass();
        int firstLen = first.length;
        int secondLen = second.length;
        byte[] joined = Arrays.copyOf(first, firstLen + secondLen);
        System.arraycopy(second, 0, joined, firstLen, secondLen);
        return joined;
    }

    public static void copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        // endIndex is exclusive, so endIndex - startIndex elements are copied.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static Object[] copyOfRange(Object[] array, int fromIndex, int toIndex) {
        int size = array.length;
        // Arrays.copyOfRange would pad with nulls past the end, so a too-large toIndex is rejected
        // here instead.
        if (toIndex <= size) {
            Object[] range = Arrays.copyOfRange(array, fromIndex, toIndex);
            return range;
        } else {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }
}
