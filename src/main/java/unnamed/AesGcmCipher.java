/*
 * Encrypts and authenticates messages with AES-GCM under one fixed key, building each 12-byte
 * nonce from a message counter. encrypt and decrypt each keep their own counter, which advances by
 * one per call, so decrypt succeeds only when messages arrive in the order their sender's counter
 * produced them. Each call creates a fresh Cipher and key spec, so no cipher state is kept between
 * calls.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesGcmCipher {
    public final byte[] key;
    public long encryptCounter;
    public long decryptCounter;

    public AesGcmCipher(byte[] key) {
        this.key = key;
    }

    public final void decrypt(byte[] ciphertext)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec cipherKey = new SecretKeySpec(key, "AES");

        // The increment comes first, so the first call uses 0 and the counter still advances when
        // the tag check below fails.
        long counter = decryptCounter++;

        // 12-byte nonce: little-endian message counter, last four bytes zero
        byte[] iv = new byte[12];
        // Lowest byte first: for counter 258 the nonce starts 02 01 and the other ten bytes stay
        // 0.
        iv[0] = (byte) (counter >>> 0);
        iv[1] = (byte) (counter >>> 8);
        iv[2] = (byte) (counter >>> 16);
        iv[3] = (byte) (counter >>> 24);
        iv[4] = (byte) (counter >>> 32);
        iv[5] = (byte) (counter >>> 40);
        iv[6] = (byte) (counter >>> 48);
        iv[7] = (byte) (counter >>> 56);

        // With a 128-bit tag the input must end in the 16-byte tag, and a mismatch makes doFinal
        // throw AEADBadTagException, which is a BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, cipherKey, new GCMParameterSpec(128, iv));
        cipher.doFinal(ciphertext);
    }

    public final byte[] encrypt(byte[] plaintext)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec cipherKey = new SecretKeySpec(key, "AES");

        long counter = encryptCounter++;

        // 12-byte nonce: little-endian message counter, last four bytes zero
        byte[] iv = new byte[12];
        iv[0] = (byte) (counter >>> 0);
        iv[1] = (byte) (counter >>> 8);
        iv[2] = (byte) (counter >>> 16);
        iv[3] = (byte) (counter >>> 24);
        iv[4] = (byte) (counter >>> 32);
        iv[5] = (byte) (counter >>> 40);
        iv[6] = (byte) (counter >>> 48);
        iv[7] = (byte) (counter >>> 56);

        cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new GCMParameterSpec(128, iv));
        // The result is the ciphertext followed by the 16-byte tag, so it is 16 bytes longer than
        // the plaintext.
        return cipher.doFinal(plaintext);
    }
}
