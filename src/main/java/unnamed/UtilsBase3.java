package unnamed;

/**
 * Adds no members and only inherits CommonUtils.
 */
public abstract class UtilsBase3 extends CommonUtils {
}
