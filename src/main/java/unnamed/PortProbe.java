package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/** One probe in a port sweep: connects with a short timeout and records the port if it accepted. */
public final class PortProbe implements Runnable {

	public final ConcurrentLinkedQueue<Integer> openPorts;

	public final int port;

	public final String host;

	public PortProbe(ConcurrentLinkedQueue<Integer> openPorts, int port, String host) {
		this.openPorts = openPorts;
		this.port = port;
		this.host = host;
	}

	@Override
	public final void run() {
		Socket socket = new Socket();
		try {
			try {
				socket.connect(new InetSocketAddress(host, port), 150);
			} catch (Throwable e) {
				CommonUtils.closeFinally(socket, e);
				throw e;
			}
			socket.close();
			openPorts.add(Integer.valueOf(port));
		} catch (IOException e) {
			// closed or unreachable port
		}
	}
}
