package unnamed;

public final class ShellOutput {

	public final String output;

	public ShellOutput(String str) {
		output = str;
	}
}
