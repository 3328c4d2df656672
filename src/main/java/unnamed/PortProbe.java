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

	public PortProbe(ConcurrentLinkedQueue<Integer> queue, int i, String str) {
		this.openPorts = queue;
		this.port = i;
		host = str;
	}

	@Override
	public final void run() {
		int i = port;
		String str = host;
		Socket socket2 = new Socket();
		try {
			try {
				socket2.connect(new InetSocketAddress(str, i), 150);
			} catch (Throwable e) {
				CommonUtils.closeFinally(socket2, e);
				throw e;
			}
			socket2.close();
			openPorts.add(Integer.valueOf(i));
		} catch (IOException e) {
			// closed or unreachable port
		}
	}
}
