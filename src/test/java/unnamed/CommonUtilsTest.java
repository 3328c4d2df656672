package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

/** The text and encoding rules that the ledger, the dump parsing and the certificate rest on. */
public class CommonUtilsTest {
    @Test
    public void toIntOrNullKeepsToTheIntRange() {
        assertEquals(Integer.valueOf(-128), StringUtilsKt.toIntOrNull("-128", 10));
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), StringUtilsKt.toIntOrNull("+2147483647", 10));
        assertEquals(Integer.valueOf(Integer.MIN_VALUE), StringUtilsKt.toIntOrNull("-2147483648", 10));
        assertNull(StringUtilsKt.toIntOrNull("2147483648", 10));
        assertNull(StringUtilsKt.toIntOrNull("99999999999", 10));
        assertEquals(Integer.valueOf(0x400), StringUtilsKt.toIntOrNull("400", 16));
        assertNull(StringUtilsKt.toIntOrNull("-", 10));
        assertNull(StringUtilsKt.toIntOrNull("", 10));
        assertNull(StringUtilsKt.toIntOrNull("12a", 10));
        assertThrows(IllegalArgumentException.class, () -> StringUtilsKt.toIntOrNull("1", 37));
    }

    @Test
    public void trimAndSearch() {
        assertEquals("a b", StringUtilsKt.trim(" \t a b\u00a0\n").toString());
        assertEquals("", StringUtilsKt.trim("  ").toString());
        assertEquals(3, StringUtilsKt.indexOf(new StringBuilder("1.2.840"), ".", 2));
        assertEquals(-1, StringUtilsKt.indexOf(new StringBuilder("1.2"), ".", 2));
        assertEquals(-1, StringUtilsKt.indexOf(new StringBuilder("1.2"), "2.", 0));
    }

    @Test
    public void joinToStringMasks() {
        assertEquals("[1, 2]", CollectionsKt.joinToString(Arrays.asList(1, 2), ", ", null, 0));
        assertEquals("1\n2", CollectionsKt.joinToString(Arrays.asList(1, 2), "\n", null, 62));
    }

    @Test
    public void derEncodings() throws Exception {
        // sha256WithRSAEncryption
        assertArrayEquals(new byte[]{6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 11},
                CommonUtils.encodeOid("1.2.840.113549.1.1.11"));
        assertArrayEquals(new byte[]{6, 1, 0x55}, CommonUtils.encodeOid("2.5"));
        assertThrows(NumberFormatException.class, () -> CommonUtils.encodeOid("1..2"));
        assertArrayEquals(new byte[]{2, (byte) 0x81, (byte) 200}, Arrays.copyOf(CommonUtils.encodeTlv(2, new byte[200]), 3));
        assertArrayEquals(new byte[]{4, (byte) 0x82, 1, 0x2c}, Arrays.copyOf(CommonUtils.encodeTlv(4, new byte[300]), 4));
        assertArrayEquals(new byte[]{0x30, 0}, CommonUtils.encodeSequence());
    }
}
