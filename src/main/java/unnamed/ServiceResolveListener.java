package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.agrohi.nomus.SelfGrantService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final ServiceDiscovery owner;

    public ServiceResolveListener(ServiceDiscovery discovery) {
        owner = discovery;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        // Failure and success both clear the owner's resolving flag under the owner's lock.
        synchronized (owner) {
            owner.resolving = false;
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        synchronized (owner) {
            owner.resolving = false;
        }
        InetAddress host = serviceInfo.getHost();
        // Without a host and a positive port there is no endpoint, and the current one is left as
        // it is.
        if (host == null || serviceInfo.getPort() <= 0) {
            return;
        }
        // Non-loopback hosts are only accepted when they belong to a local interface
        if (!host.isLoopbackAddress()) {
            try {
                // Returns null when no local interface carries this address, so the endpoint is
                // not set.
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(host);
                if (networkInterface == null) {
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
        ProxyTransformer proxy = owner.callback;
        String hostAddress = host.getHostAddress();
        Integer port = serviceInfo.getPort();
        // Kind 2 means the target is a SelfGrantService, the only target that takes an endpoint;
        // other kinds are left alone.
        switch (proxy.kind) {
            case 2:
                ((SelfGrantService) proxy.target).pairingEndpoint = new Pair(hostAddress, port);
                break;
            default:
                break;
        }
    }
}
