package unnamed;

import android.net.ssl.SSLSockets;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public abstract class SslKeyExporter {

    /**
     * Exports 64 bytes of keying material from the TLS session under the fixed adb label.
     */
    public static byte[] exportLabelKey(final SSLSocket socket) throws SSLException {
        return SSLSockets.exportKeyingMaterial(socket, "adb-label\u0000", null, 64);
    }
}
