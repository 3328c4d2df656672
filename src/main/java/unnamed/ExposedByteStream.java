package unnamed;

import java.io.ByteArrayOutputStream;

/** ByteArrayOutputStream that exposes its internal buffer without copying. */
public final class ExposedByteStream extends ByteArrayOutputStream {
	public final byte[] getBuf() {
		return buf;
	}

	public ExposedByteStream(int i) {
		super(i);
	}
}
