package unnamed;

public final class AdbException extends RuntimeException {

	public AdbException() {
	}

	public AdbException(String throwable) {
		super(throwable);
	}
}
