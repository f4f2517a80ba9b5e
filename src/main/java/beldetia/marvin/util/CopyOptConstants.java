package beldetia.marvin.util;

/**
 * Marker for the classes that take part in copying molecules. It declares no members.
 */
public interface CopyOptConstants {
}
