package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.agrohi.nomus.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The wire rules of pairing and adb: SPAKE2, packet and message framing, the key encodings, the GCM nonces. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {
    @Test
    public void pakeSidesAgreeOnlyOnTheSamePasswordAndRejectBadPoints() throws Exception {
        byte[] password = "482913".getBytes("UTF-8");
        PakeSession alice = new PakeSession(password, AdbPairClient.clientHeader, AdbPairClient.serverHeader);
        byte[][] bob = StandInPhone.respond(password, alice.ownMessage);
        assertArrayEquals(bob[1], alice.processPeerMessage(bob[0]));
        assertEquals(64, bob[1].length);

        byte[][] otherBob = StandInPhone.respond("111111".getBytes("UTF-8"), alice.ownMessage);
        assertFalse(Arrays.equals(otherBob[1], alice.processPeerMessage(otherBob[0])));

        // y = 2 is on no point of the curve; y = p is no field element.
        byte[] offCurve = new byte[32];
        offCurve[0] = 2;
        assertNull(alice.processPeerMessage(offCurve));
        assertNull(alice.processPeerMessage(Curve25519Math.toFixedBytes(Curve25519Math.fieldPrime, 32)));
    }

    private static byte[] frame(int command, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AdbClient.writeMessage(new DataOutputStream(bytes), command, 5, 6, data);
        return bytes.toByteArray();
    }

    private static String readError(byte[] frame) {
        try {
            AdbClient.readMessage(new DataInputStream(new ByteArrayInputStream(frame)));
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void adbMessagesCarryChecksumAndMagicAndBoundedLength() throws Exception {
        byte[] frame = frame(0x45545257, new byte[]{(byte) 0xff, 1});
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // The checksum is the unsigned byte sum; the magic is the command's complement.
        assertEquals(256, header.getInt(16));
        assertEquals(~0x45545257, header.getInt(20));
        AdbMessage message = AdbClient.readMessage(new DataInputStream(new ByteArrayInputStream(frame)));
        assertEquals(0x45545257, message.command);
        assertEquals(5, message.arg0);
        assertArrayEquals(new byte[]{(byte) 0xff, 1}, message.data);

        byte[] corrupt = frame.clone();
        corrupt[20] ^= 1;
        assertEquals("Corrupt message from the phone", readError(corrupt));
        for (int length : new int[]{262145, -1}) {
            byte[] oversized = frame(0x45545257, new byte[0]);
            ByteBuffer.wrap(oversized).order(ByteOrder.LITTLE_ENDIAN).putInt(12, length);
            assertEquals("Oversized message from the phone", readError(oversized));
        }
    }

    private static DataInputStream packet(int version, int type, int length, int dataBytes) {
        return new DataInputStream(new ByteArrayInputStream(ByteBuffer.allocate(6 + dataBytes)
                .put((byte) version).put((byte) type).putInt(length).array()));
    }

    @Test
    public void pairingPacketsNeedVersionOneTheExpectedTypeAndAtMost16384Bytes() throws Exception {
        assertEquals(16384, AdbPairClient.readPacket(packet(1, 1, 16384, 16384), 1).length);
        for (DataInputStream bad : new DataInputStream[]{packet(2, 1, 4, 4), packet(1, 0, 4, 4), packet(1, 1, 16385, 0), packet(1, 1, -1, 0)}) {
            try {
                AdbPairClient.readPacket(bad, 1);
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Unexpected pairing packet"));
            }
        }
    }

    @Test
    public void selfSignedKeyMakesASelfSignedCertificateAndTheAdbPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        SelfSignedKey key = new SelfSignedKey(new File("adbkey.pk8"), privateKey);
        RSAPublicKey publicKey = (RSAPublicKey) key.publicKeyOrZ;
        BigInteger modulus = privateKey.getModulus();
        assertEquals(modulus, publicKey.getModulus());

        X509Certificate certificate = (X509Certificate) key.certificateOrT;
        certificate.verify(publicKey);
        assertEquals(3, certificate.getVersion());
        assertEquals("CN=00", certificate.getSubjectX500Principal().getName());
        assertEquals(certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal());
        assertEquals("SHA256withRSA", certificate.getSigAlgName());
        assertEquals(publicKey, certificate.getPublicKey());
        assertEquals(new Date(0), certificate.getNotBefore());

        // "<base64 of len, n0inv, n, rr, e> <user>\0", little-endian words.
        String text = new String(key.buildAuthPacket("me@host"), "UTF-8");
        assertTrue(text.endsWith(" me@host\0"));
        ByteBuffer struct = ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(0, text.indexOf(' '))))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(524, struct.capacity());
        assertEquals(64, struct.getInt(0));
        assertEquals(-1, struct.getInt(4) * modulus.intValue());
        byte[] words = struct.array();
        assertEquals(modulus, Curve25519Math.toBigIntegerLe(Arrays.copyOfRange(words, 8, 264)));
        assertEquals(BigInteger.ONE.shiftLeft(4096).mod(modulus), Curve25519Math.toBigIntegerLe(Arrays.copyOfRange(words, 264, 520)));
        assertEquals(65537, struct.getInt(520));
    }

    @Test
    public void aesGcmCountsNoncesPerDirection() throws Exception {
        byte[] key = Arrays.copyOf(new byte[]{7}, 16);
        AesGcmCipher app = new AesGcmCipher(key);
        AesGcmCipher phone = new AesGcmCipher(key);
        byte[] first = app.encrypt(new byte[]{1});
        byte[] second = app.encrypt(new byte[]{2});
        assertEquals(17, first.length);
        assertEquals(0, app.decryptCounter);

        // Out of order fails, and still uses up its number.
        try {
            phone.decrypt(second);
            fail();
        } catch (AEADBadTagException expected) {
        }
        phone.decrypt(second);
        assertEquals(2, phone.decryptCounter);
        assertEquals(0, phone.encryptCounter);

        // Message 258's nonce is 258 in 8 little-endian bytes, then 4 zero bytes.
        app.encryptCounter = 258;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[]{2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertArrayEquals(new byte[]{3}, cipher.doFinal(app.encrypt(new byte[]{3})));
    }
}
