package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;

/** Browses the network for a DNS-SD service type while started. */
public final class ServiceDiscovery {
  public final String serviceType;
  public final NsdManager nsdManager;
  public final ProxyTransformer callback;
  public final NsdDiscoveryListener listener;
  public boolean discovering;
  public boolean resolving;

  public ServiceDiscovery(Context context, String serviceType, ProxyTransformer callback) {
    this.serviceType = serviceType;
    this.callback = callback;
    // The application context is held so discovery does not keep the caller's context.
    this.nsdManager = context.getApplicationContext().getSystemService(NsdManager.class);
    this.listener = new NsdDiscoveryListener(this);
  }

  public final synchronized void start() {
    // Repeated starts and stops are ignored, so stop() can be called more than once.
    if (discovering) return;
    discovering = true;
    nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
  }

  public final synchronized void stop() {
    if (!discovering) return;
    discovering = false;
    // Thrown when the listener is not registered; ignored.
    try { nsdManager.stopServiceDiscovery(listener); } catch (IllegalArgumentException ignored) {}
  }
}
