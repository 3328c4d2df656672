package com.agrohi.nomus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.conscrypt.Conscrypt;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.AdbClient;
import unnamed.AdbMessage;
import unnamed.AdbPairClient;
import unnamed.ArrayUtils;
import unnamed.CommonUtils;
import unnamed.Curve25519Math;
import unnamed.PakeSession;
import unnamed.SelfSignedKey;

/**
 * STAND-IN for the phone's wireless-debugging services, which a host can't have. On 127.0.0.1,
 * each on a port the kernel picks: the pairing service (TLS, SPAKE2 as the phone's side, the
 * encrypted peer-info exchange; a wrong code drops the link) and, unless left out, the adb service
 * (CNXN, STLS, TLS taking only a paired key's certificate, CNXN, one shell: stream), whose
 * "pm grant <this app> <permission>" grants the permission in the host. Close it to stop both.
 */
public final class StandInPhone implements Closeable, X509TrustManager {
    static final int CNXN = 0x4e584e43, STLS = 0x534c5453, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43, VERSION = 0x01000000;

    public final String code;
    public final ServerSocket pairing;
    public final ServerSocket adb;
    /** Moduli of the RSA keys paired so far. */
    private final Set<BigInteger> paired = ConcurrentHashMap.newKeySet();
    private final SSLContext tls;

    public StandInPhone(String code, boolean withAdb) throws Exception {
        this.code = code;
        // The phone's own self-signed identity.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        SelfSignedKey identity = new SelfSignedKey(null, (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null);
        char[] secret = "phone".toCharArray();
        store.setKeyEntry("phone", (RSAPrivateCrtKey) identity.keyOrY, secret, new Certificate[]{(Certificate) identity.certificateOrT});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keys.getKeyManagers(), new TrustManager[]{this}, null);
        pairing = listen(false);
        adb = withAdb ? listen(true) : null;
    }

    private ServerSocket listen(boolean isAdb) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException closed) {
                    return;
                }
                Thread session = new Thread(() -> {
                    try (Socket link = socket) {
                        link.setSoTimeout(20_000);
                        if (isAdb) {
                            serveAdb(link);
                        } else {
                            pair(link);
                        }
                    } catch (Exception dropped) {
                        // A port probe, a wrong code, an unpaired key: the link drops.
                    }
                });
                session.setDaemon(true);
                session.start();
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private SSLSocket serverTls(Socket socket) throws IOException {
        SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
        tlsSocket.setUseClientMode(false);
        return tlsSocket;
    }

    private void pair(Socket socket) throws Exception {
        SSLSocket tlsSocket = serverTls(socket);
        tlsSocket.startHandshake();
        DataInputStream in = new DataInputStream(tlsSocket.getInputStream());
        DataOutputStream out = new DataOutputStream(tlsSocket.getOutputStream());
        byte[] password = ArrayUtils.concat(code.getBytes("UTF-8"), Conscrypt.exportKeyingMaterial(tlsSocket, "adb-label\0", null, 64));
        byte[][] spake = respond(password, AdbPairClient.readPacket(in, 0));
        if (spake == null) {
            return;
        }
        send(out, 0, spake[0]);
        byte[] key = CommonUtils.deriveAesKey(spake[1]);
        // Another code gives another key: the peer info doesn't open and the link drops.
        byte[] info = gcm(Cipher.DECRYPT_MODE, key, AdbPairClient.readPacket(in, 1));
        if (info[0] != 0) {
            return;
        }
        // Type 0: "<base64 of the key struct> <user>\0"; the modulus is 256 little-endian bytes at 8.
        String text = new String(info, 1, info.length - 1, "UTF-8");
        byte[] struct = Base64.getDecoder().decode(text.substring(0, text.indexOf(' ')));
        paired.add(Curve25519Math.toBigIntegerLe(Arrays.copyOfRange(struct, 8, 264)));
        byte[] reply = new byte[8192];
        // Type 1: the phone's GUID.
        reply[0] = 1;
        byte[] guid = "adb-standin".getBytes("UTF-8");
        System.arraycopy(guid, 0, reply, 1, guid.length);
        send(out, 1, gcm(Cipher.ENCRYPT_MODE, key, reply));
    }

    private static void send(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeByte(1);
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** AES-128-GCM with nonce counter 0: each direction sends one message here. */
    private static byte[] gcm(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher.doFinal(data);
    }

    /**
     * SPAKE2 as the phone (Bob): its message y·B + w·N and the 64-byte key from the transcript
     * Alice-name, Bob-name, Alice-msg, Bob-msg, (Alice-msg − w·M)·y, password hash; null when
     * Alice's message is not a point.
     */
    public static byte[][] respond(byte[] password, byte[] aliceMessage) throws NoSuchAlgorithmException {
        SelfSignedKey alice = Curve25519Math.decodePoint(aliceMessage);
        if (alice == null) {
            return null;
        }
        BigInteger order = Curve25519Math.groupOrder;
        BigInteger eight = BigInteger.valueOf(8);
        byte[] passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
        BigInteger w = Curve25519Math.toBigIntegerLe(passwordHash).mod(order);
        // Plus the k·order (k from 0 to 7) that makes w a multiple of the cofactor.
        w = w.add(order.multiply(w.negate().multiply(order.modInverse(eight)).mod(eight)));
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        BigInteger y = Curve25519Math.toBigIntegerLe(random).mod(order).shiftLeft(3);
        byte[] own = Curve25519Math.basePoint.multiply(y).add(PakeSession.pointN.multiply(w)).encodeKey();
        SelfSignedKey mask = PakeSession.pointM.multiply(w);
        BigInteger p = Curve25519Math.fieldPrime;
        SelfSignedKey unmasked = alice.add(new SelfSignedKey(p.subtract((BigInteger) mask.fileOrX), (BigInteger) mask.keyOrY,
                (BigInteger) mask.publicKeyOrZ, p.subtract((BigInteger) mask.certificateOrT)));
        byte[] shared = unmasked.multiply(y).encodeKey();
        MessageDigest transcript = MessageDigest.getInstance("SHA-512");
        for (byte[] part : new byte[][]{AdbPairClient.clientHeader, AdbPairClient.serverHeader, aliceMessage, own, shared, passwordHash}) {
            transcript.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.length).array());
            transcript.update(part);
        }
        return new byte[][]{own, transcript.digest()};
    }

    private void serveAdb(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        expect(in, CNXN);
        AdbClient.writeMessage(out, STLS, VERSION, 0, new byte[0]);
        expect(in, STLS);
        SSLSocket tlsSocket = serverTls(socket);
        tlsSocket.setNeedClientAuth(true);
        tlsSocket.startHandshake();
        in = new DataInputStream(tlsSocket.getInputStream());
        out = new DataOutputStream(tlsSocket.getOutputStream());
        AdbClient.writeMessage(out, CNXN, VERSION, 4096, "device::ro.product.name=standin;\0".getBytes("UTF-8"));
        AdbMessage open = expect(in, OPEN);
        String service = new String(open.data, "UTF-8").replace("\0", "");
        if (!service.startsWith("shell:")) {
            AdbClient.writeMessage(out, CLSE, 0, open.arg0, new byte[0]);
            return;
        }
        AdbClient.writeMessage(out, OKAY, 7, open.arg0, new byte[0]);
        AdbClient.writeMessage(out, WRTE, 7, open.arg0, shell(service.substring(6)).getBytes("UTF-8"));
        expect(in, OKAY);
        AdbClient.writeMessage(out, CLSE, 7, open.arg0, new byte[0]);
        expect(in, CLSE);
    }

    private static AdbMessage expect(DataInputStream in, int command) throws IOException {
        AdbMessage message = AdbClient.readMessage(in);
        if (message.command != command) {
            throw new IOException("Unexpected " + AdbClient.fourCC(message.command));
        }
        return message;
    }

    private static String shell(String command) {
        Application app = RuntimeEnvironment.getApplication();
        Matcher grant = Pattern.compile("pm grant (\\S+) (\\S+)").matcher(command);
        if (!grant.matches() || !grant.group(1).equals(app.getPackageName())) {
            return "Unknown command: " + command + "\n";
        }
        shadowOf(app).grantPermissions(grant.group(2));
        return "";
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!paired.contains(((RSAPublicKey) chain[0].getPublicKey()).getModulus())) {
            throw new CertificateException("Not a paired key");
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("The phone is no client");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public void close() throws IOException {
        pairing.close();
        if (adb != null) {
            adb.close();
        }
    }
}
