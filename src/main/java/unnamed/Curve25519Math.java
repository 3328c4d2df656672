package unnamed;

import java.math.BigInteger;
import java.util.Arrays;

public abstract class Curve25519Math {
    public static final BigInteger fieldPrime;
    public static final BigInteger groupOrder;
    public static final BigInteger curveD;
    public static final BigInteger twoD;
    public static final BigInteger sqrtMinusOne;
    public static final SelfSignedKey identity;
    public static final SelfSignedKey basePoint;

    public static SelfSignedKey decodePoint(byte[] enc) {
        if (enc.length != 32) return null;
        int signBitP = (enc[31] >>> 7) & 1; // Extract sign bit
        BigInteger P = fieldPrime;
        byte[] le = Arrays.copyOf(enc, enc.length);
        le[31] &= 0x7F; // Clear sign bit for y-coordinate
        BigInteger y = toBigIntegerLe(le);
        if (y.compareTo(P) >= 0) return null;
        // Compute x^2 = (y^2 - 1) / (d*y^2 + 1) mod p
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P); // u = y^2 - 1
        BigInteger v = curveD.multiply(y2).add(BigInteger.ONE).mod(P); // v = d*y^2 + 1
        // Compute x = sqrt(u/v)
        BigInteger v3 = v.multiply(v).multiply(v).mod(P); // v^3
        BigInteger v7 = v3.multiply(v3).multiply(v).mod(P); // v^7
        BigInteger x = (u.multiply(v3)).multiply((u.multiply(v7)).modPow(P.subtract(BigInteger.valueOf(5)).shiftRight(3), P)).mod(P);
        // Check if x is a valid square root
        BigInteger checkU = v.multiply(x).multiply(x).mod(P);
        if (!CommonUtils.safeEquals(checkU, u)) {
            if (!CommonUtils.safeEquals(checkU, u.negate().mod(P))) return null;
            x = x.multiply(sqrtMinusOne).mod(P);
        }
        if (x.signum() == 0 && signBitP == 1) return null;
        if (x.testBit(0) != (signBitP == 1)) x = P.subtract(x).mod(P);
        return new SelfSignedKey(x, y, BigInteger.ONE, x.multiply(y).mod(P));
    }

    public static BigInteger toBigIntegerLe(byte[] numeral) {
        byte[] b = numeral;
        if (b.length != 0) {
            byte[] a = new byte[b.length];
            int length = b.length - 1;
            if (length >= 0) {
                int i = 0;
                do {
                    a[length - i] = b[i];
                    if (i == length) {
                        break;
                    }
                    i++;
                } while (true);
            }
            b = a;
        }
        return new BigInteger(1, b);
    }

    public static byte[] hexToBytes(String hex) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            String sub = hex.substring(i * 2, i * 2 + 2);
            CommonUtils.checkRadix(16);
            bytes[i] = (byte) Integer.parseInt(sub, 16);
        }
        return bytes;
    }

    public static byte[] toFixedBytes(BigInteger value, int size) {
        byte[] be = value.toByteArray();
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            int idx = be.length - 1 - i;
            result[i] = (idx >= 0) ? be[idx] : 0;
        }
        return result;
    }

    static {
        fieldPrime = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        groupOrder = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        curveD = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(fieldPrime)).mod(fieldPrime);
        twoD = curveD.shiftLeft(1).mod(fieldPrime);
        sqrtMinusOne = BigInteger.valueOf(2).modPow(fieldPrime.subtract(BigInteger.ONE).shiftRight(2), fieldPrime);
        identity = new SelfSignedKey(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
        basePoint = decodePoint(hexToBytes("5866666666666666666666666666666666666666666666666666666666666666"));
    }
}
