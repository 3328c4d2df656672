package unnamed;

public final class ReferencedType {
}
