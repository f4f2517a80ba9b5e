package beldetia.marvin.util;

/**
 * The component that shows the wait cursor while a module is loaded. No member of it is called.
 */
public interface HourglassHandler {
}
