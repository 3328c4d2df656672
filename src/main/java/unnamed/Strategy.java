package unnamed;

public interface Strategy {
}
