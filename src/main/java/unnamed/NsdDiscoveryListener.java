package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Resolves the first service that discovery finds; clears the discovering flag when discovery fails to start. */
public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
	public final ServiceDiscovery owner;

	public NsdDiscoveryListener(ServiceDiscovery serviceDiscovery) {
		this.owner = serviceDiscovery;
	}

	@Override
	public final void onDiscoveryStarted(String serviceType) {
	}

	@Override
	public final void onDiscoveryStopped(String serviceType) {
	}

	@Override
	public final void onServiceFound(NsdServiceInfo nsdServiceInfo) {
		synchronized (owner) {
			if (owner.resolving) {
				return;
			}
			owner.resolving = true;
			owner.nsdManager.resolveService(nsdServiceInfo, new ServiceResolveListener(owner));
		}
	}

	@Override
	public final void onServiceLost(NsdServiceInfo nsdServiceInfo) {
	}

	@Override
	public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
		owner.discovering = false;
	}

	@Override
	public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
	}
}
