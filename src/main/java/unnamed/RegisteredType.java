package unnamed;

public final class RegisteredType {
}
