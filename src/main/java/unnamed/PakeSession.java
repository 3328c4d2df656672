package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The client side of SPAKE2 over edwards25519, as ADB pairing runs it. The own message is
 * x·B + w·M, where x is a fresh scalar and w comes from the password; the peer's message less
 * w·N, times x, is the shared point, and the key is a SHA-512 over both names, both messages,
 * that point and the password hash.
 */
public final class PakeSession {
    /** The M and N points: fixed seeds hashed onto the curve. */
    public static final SelfSignedKey pointM = Curve25519Math.decodePoint(Curve25519Math.hexToBytes("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"));
    public static final SelfSignedKey pointN = Curve25519Math.decodePoint(Curve25519Math.hexToBytes("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"));

    private final byte[] ownName;
    private final byte[] peerName;
    private final byte[] passwordHash;
    private final BigInteger passwordScalar;
    private final BigInteger privateKey;
    public final byte[] ownMessage;

    public PakeSession(byte[] password, byte[] ownName, byte[] peerName) throws NoSuchAlgorithmException {
        this.ownName = ownName;
        this.peerName = peerName;
        BigInteger order = Curve25519Math.groupOrder;
        this.passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
        // The reduced hash plus the multiple of the order that makes it a multiple of the
        // cofactor 8, so the mask carries no small-order part.
        BigInteger w = Curve25519Math.toBigIntegerLe(passwordHash).mod(order);
        while (w.testBit(0) || w.testBit(1) || w.testBit(2)) {
            w = w.add(order);
        }
        this.passwordScalar = w;
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // Times the cofactor, which clears any small-order part of the peer's point later.
        this.privateKey = Curve25519Math.toBigIntegerLe(random).mod(order).shiftLeft(3);
        this.ownMessage = Curve25519Math.basePoint.multiply(privateKey).add(pointM.multiply(w)).encodeKey();
    }

    /** Returns the 64-byte shared key, or null when the peer's message is not a curve point. */
    public byte[] processPeerMessage(byte[] peerMessage) throws NoSuchAlgorithmException {
        SelfSignedKey peerPoint = Curve25519Math.decodePoint(peerMessage);
        if (peerPoint == null) {
            return null;
        }
        SelfSignedKey mask = pointN.multiply(passwordScalar);
        BigInteger p = Curve25519Math.fieldPrime;
        // Negating x and t negates the point, so adding it subtracts the peer's mask.
        SelfSignedKey negatedMask = new SelfSignedKey(p.subtract((BigInteger) mask.fileOrX), (BigInteger) mask.keyOrY,
                (BigInteger) mask.publicKeyOrZ, p.subtract((BigInteger) mask.certificateOrT));
        byte[] shared = peerPoint.add(negatedMask).multiply(privateKey).encodeKey();
        MessageDigest transcript = MessageDigest.getInstance("SHA-512");
        for (byte[] part : new byte[][]{ownName, peerName, ownMessage, peerMessage, shared, passwordHash}) {
            // Each part is preceded by its length as 8 little-endian bytes.
            long length = part.length;
            for (int i = 0; i < 8; i++) {
                transcript.update((byte) (length >>> (8 * i)));
            }
            transcript.update(part);
        }
        return transcript.digest();
    }
}
