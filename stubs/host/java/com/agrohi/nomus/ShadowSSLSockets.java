package com.agrohi.nomus;

import android.net.ssl.SSLSockets;

import org.conscrypt.Conscrypt;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * STAND-IN for the phone's platform TLS (com.android.org.conscrypt), which SSLSockets takes
 * sockets from: under Robolectric the sockets are org.conscrypt's, so the keying-material
 * export goes to org.conscrypt.Conscrypt. Register with @Config(shadows = ShadowSSLSockets.class).
 */
@Implements(SSLSockets.class)
public class ShadowSSLSockets {
    @Implementation
    protected static byte[] exportKeyingMaterial(SSLSocket socket, String label, byte[] context, int length) throws SSLException {
        return Conscrypt.exportKeyingMaterial(socket, label, context, length);
    }
}
