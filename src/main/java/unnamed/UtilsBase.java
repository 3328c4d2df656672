package unnamed;

public abstract class UtilsBase extends CommonUtils {
}
