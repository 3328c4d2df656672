package unnamed;

/**
 * Adds no members and only inherits CommonUtils.
 */
public abstract class CollectionUtilsBase extends CommonUtils {
}
