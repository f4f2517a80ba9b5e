package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be exported.
 */
public class MolExportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     */
    public MolExportException(String message) {
        super(message);
    }
}
