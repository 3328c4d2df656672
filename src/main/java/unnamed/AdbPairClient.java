package unnamed;

import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLSocket;

/** ADB wireless-pairing client.
 *  Pairs with a phone in "Wireless debugging" mode over TLS, using the pairing code the phone shows. */
public final class AdbPairClient {

    /**
     * NUL-terminated identities for each side, passed to PakeSession.
     */
    public static final byte[] clientHeader;
    public static final byte[] serverHeader;

    public final String host;
    public final int port;
    public final SelfSignedKey context;
    public final String clientName;

    static {
        Charset charset = Charsets.DEFAULT;
        clientHeader = "adb pair client\0".getBytes(charset);
        serverHeader = "adb pair server\0".getBytes(charset);
    }

    public AdbPairClient(String host, int pairingPort, SelfSignedKey context) {
        this.host = host;
        this.port = pairingPort;
        this.context = context;
        this.clientName = "client@localhost";
    }

    /**
     * Packet header: version byte, type byte, big-endian int length. The length is capped at 16384
     * before the buffer is allocated.
     */
    public static byte[] readPacket(DataInputStream in, int expectedType) throws IOException {
        int version = in.readUnsignedByte();
        int type = in.readUnsignedByte();
        int length = in.readInt();
        if (version != 1 || type != expectedType || length < 0 || length > 16384)
            throw new IOException("Unexpected pairing packet (version " + version + ", type " + type + ", " + length + " bytes)");
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    public final PairingResult pair(String pairingCode) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyManagementException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Older releases get a failure result without any connection attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return new PairingFailure("Pairing from inside the app needs Android 12 or later");
        }
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), 10_000);
            // Every later read times out after 10 s. The SocketTimeoutException is an IOException
            // and ends as PairingFailure.
            socket.setSoTimeout(10_000);

            SSLSocket sslSocket = (SSLSocket) context.createSslContext().getSocketFactory()
                    .createSocket(socket, host, port, true);
            // Forces the handshake so the session exists before key material is taken from it.
            sslSocket.startHandshake();

            DataInputStream in = new DataInputStream(sslSocket.getInputStream());
            DataOutputStream out = new DataOutputStream(sslSocket.getOutputStream());
            byte[] pairingKeyMaterial = SslKeyExporter.exportLabelKey(sslSocket);
            if (pairingKeyMaterial == null) {
                return new PairingFailure("The phone's TLS stack gave no key material");
            }

            // The PAKE password is the code bytes followed by the TLS key material. Both sides
            // must share the code and this connection.
            byte[] clientHelloPoint = ArrayUtils.concat(pairingCode.getBytes(Charsets.DEFAULT), pairingKeyMaterial);
            PakeSession pake = new PakeSession(clientHelloPoint, clientHeader, serverHeader);
            byte[] exportedClientHelloPoint = pake.ownMessage;
            byte[] clientHelloPointCopied = Arrays.copyOf(exportedClientHelloPoint, exportedClientHelloPoint.length);
            // Header version 1, type 0, which is the type the reply is read with.
            out.writeByte(1);
            out.writeByte(0);
            out.writeInt(clientHelloPointCopied.length);
            out.write(clientHelloPointCopied);
            out.flush();

            byte[] serverHelloPoint = pake.processPeerMessage(readPacket(in, 0));
            if (serverHelloPoint == null) {
                return new PairingFailure("The phone sent an invalid pairing message");
            }
            // The AES key comes only from the result of processing the peer message.
            byte[] aesKey = CommonUtils.deriveAesKey(serverHelloPoint);
            AesGcmCipher cipher = new AesGcmCipher(aesKey);

            // Peer info: a type byte of 0 followed by the auth data
            byte[] authPayload = context.buildAuthPacket(clientName);
            // Fixed 8192-byte zero-filled block. Byte 0 is the type, and the auth data starts at
            // byte 1.
            byte[] payload = new byte[8192];
            // The auth data may be at most 8191 bytes. This exception is not an IOException, so it
            // leaves pair().
            if (authPayload.length >= 8192) throw new IllegalStateException("Check failed.");
            payload[0] = 0;
            System.arraycopy(authPayload, 0, payload, 1, authPayload.length);
            byte[] encrypted = cipher.encrypt(payload);
            // Header version 1, type 1, which is the type the reply is read with.
            out.writeByte(1);
            out.writeByte(1);
            out.writeInt(encrypted.length);
            out.write(encrypted);
            out.flush();

            // A closed connection or a reply that does not decrypt means the phone rejected the pairing
            byte[] response;
            try {
                response = readPacket(in, 1);
            } catch (EOFException e) {
                return PairingRejected.INSTANCE;
            }
            try {
                // Only whether the reply decrypts matters. Its content is not used.
                cipher.decrypt(response);
                return PairingSuccess.INSTANCE;
            } catch (GeneralSecurityException e) {
                return PairingRejected.INSTANCE;
            }
        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null) {
                // Some IOExceptions have no message, so the class name stands in.
                message = e.getClass().getSimpleName();
            }
            return new PairingFailure(message, e);
        } finally {
            try {
                // Close errors are dropped so the result already chosen is still returned.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
