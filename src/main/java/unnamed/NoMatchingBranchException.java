package unnamed;

/** Thrown when a value matches none of the branches that should cover every case. */
public final class NoMatchingBranchException extends RuntimeException {
}
