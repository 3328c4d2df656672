package unnamed;

public interface Arity9 {
}
