package unnamed;

/** One ADB packet: its command, first argument and payload. */
public final class AdbMessage {
    public final int command;
    public final int arg0;
    public final byte[] data;

    public AdbMessage(int command, int arg0, byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.data = data;
    }
}
