package unnamed;

/** Outcome of one pairing attempt: PairingSuccess, PairingRejected or a Failure2. */
public interface PairingResult {
}
