package mpq.compression.pkware;

/**
 * PKWARE-specific exception.
 *
 */
public final class PKException extends Exception {

    /**
     * Initializes the exception with a specific message, passing it to the superclass.
     *
     * @param message
     *            The exception message.
     */
    public PKException(String message) {
        super(message);
    }
}
