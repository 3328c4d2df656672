package unnamed;

/**
 * Declares nothing of its own; every member comes from CommonUtils.
 */
public abstract class UtilsBase extends CommonUtils {
}
