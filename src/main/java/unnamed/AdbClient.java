package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;

/**
 * Minimal ADB wireless-debugging client: sends `host::` in a CNXN, upgrades to TLS when the phone answers STLS,
 * then opens one `shell:` stream, acknowledging each WRTE until the phone sends CLSE.
 */
public final class AdbClient {

	public final String host;
	public final int port;
	public final SelfSignedKey key;

	public AdbClient(String host, int port, SelfSignedKey key) {
		super();
		this.host = host;
		this.port = port;
		this.key = key;
	}

	/** Runs one `shell:` command and returns its output. Throws on any protocol or link error; connect and reads time out after 15 s. */
	public final ShellOutput executeShell(String command) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Socket socket = new Socket();
		try {
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(host, port), 15000);
			socket.setSoTimeout(15000);
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			byte[] connectName = "host::\u0000".getBytes(Charsets.DEFAULT);
			writeMessage(dos, 1314410051, 16777216, 4096, connectName);
			AdbMessage reply = readMessage(dis);
			int remoteKind = reply.command;
			if (remoteKind == 1213486401) {
				throw new IOException("The phone asked for USB-style authorisation; use the Wireless debugging port");
			}
			if (remoteKind == 1397511251) {
				writeMessage(dos, 1397511251, 16777216, 0, new byte[0]);
				SSLSocket tlsSocket = (SSLSocket) key.createSslContext().getSocketFactory().createSocket(socket, host, port, true);
				tlsSocket.startHandshake();
				dis = new DataInputStream(tlsSocket.getInputStream());
				dos = new DataOutputStream(tlsSocket.getOutputStream());
				reply = readMessage(dis);
			}
			int connectKind = reply.command;
			if (connectKind != 1314410051) {
				throw new IOException("The phone did not accept the connection (" + fourCC(connectKind) + ")");
			}
			byte[] openName = ("shell:" + command + "\u0000").getBytes(Charsets.DEFAULT);
			writeMessage(dos, 1313165391, 1, 0, openName);
			AdbMessage returnFrame = readMessage(dis);
			StringBuilder out = new StringBuilder();
			int openKind = returnFrame.command;
			if (openKind == 1497451343) {
				for (;;) {
					AdbMessage request = readMessage(dis);
					int remoteId = request.arg0;
					int requestKind = request.command;
					if (requestKind == 1163086915) {
						writeMessage(dos, 1163086915, 1, remoteId, new byte[0]);
						break;
					}
					if (requestKind != 1163154007) {
						throw new IOException("Unexpected reply " + fourCC(requestKind));
					}
					out.append(new String(request.data, Charsets.DEFAULT));
					writeMessage(dos, 1497451343, 1, remoteId, new byte[0]);
				}
			} else if (openKind != 1163086915) {
				throw new IOException("The phone refused the command (" + fourCC(openKind) + ")");
			}
			return new ShellOutput(out.toString());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public static String fourCC(int command) {
		byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array();
		return new String(bytes, Charsets.DEFAULT);
	}

	public static AdbMessage readMessage(DataInputStream in) throws IOException {
		byte[] header = new byte[24];
		in.readFully(header);
		ByteBuffer order = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		int cmd = order.getInt();
		int arg0 = order.getInt();
		order.getInt(); // arg1
		int length = order.getInt();
		order.getInt(); // checksum
		if (order.getInt() != (cmd ^ -1)) {
			throw new IOException("Corrupt message from the phone");
		} else if (length >= 0 && length <= 262144) {
			byte[] data = new byte[length];
			in.readFully(data);
			return new AdbMessage(cmd, arg0, data);
		} else {
			throw new IOException("Oversized message from the phone");
		}
	}

	public static void writeMessage(DataOutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
		int length = data.length;
		int checksum = 0;
		for (int i = 0; i < length; i++) {
			checksum += data[i] & 0xff;
		}
		ByteBuffer byteBufferOrder = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		out.write(byteBufferOrder.putInt(cmd).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(cmd ^ -1).array());
		out.write(data);
		out.flush();
	}
}
