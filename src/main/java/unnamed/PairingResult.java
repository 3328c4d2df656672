package unnamed;

/** Outcome of one pairing attempt: PairingSuccess, PairingRejected or a PairingFailure. */
public interface PairingResult {
}
