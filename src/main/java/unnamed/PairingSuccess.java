package unnamed;

/** The phone accepted the pairing code. */
public final class PairingSuccess implements PairingResult {
    public static final PairingSuccess INSTANCE = new PairingSuccess();
}
