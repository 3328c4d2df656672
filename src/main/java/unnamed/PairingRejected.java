package unnamed;

/** The phone rejected the pairing: a wrong code makes it drop the link. */
public final class PairingRejected implements PairingResult {
    public static final PairingRejected INSTANCE = new PairingRejected();
}
