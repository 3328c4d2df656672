package unnamed;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.net.ssl.X509ExtendedKeyManager;

public final class AdbKeyManager extends X509ExtendedKeyManager {
    public final SelfSignedKey keyPair;

    public AdbKeyManager(SelfSignedKey keyMaterial) {
        this.keyPair = keyMaterial;
    }

    @Override
    public final String chooseClientAlias(String[] strArr, Principal[] principalArr, Socket socket) {
        return "adb";
    }

    @Override
    public final String chooseServerAlias(String str, Principal[] principalArr, Socket socket) {
        return null;
    }

    @Override
    public final X509Certificate[] getCertificateChain(String alias) {
        if (!CommonUtils.safeEquals(alias, "adb")) {
            return null;
        }
        return new X509Certificate[]{(X509Certificate) this.keyPair.certificateOrT};
    }

    @Override
    public final String[] getClientAliases(String str, Principal[] principalArr) {
        return new String[]{"adb"};
    }

    @Override
    public final PrivateKey getPrivateKey(String alias) {
        if (!CommonUtils.safeEquals(alias, "adb")) {
            return null;
        }
        return (RSAPrivateCrtKey) this.keyPair.keyOrY;
    }

    @Override
    public final String[] getServerAliases(String str, Principal[] principalArr) {
        return null;
    }
}
