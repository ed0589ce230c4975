/*
 * A checked exception for archive failures, optionally carrying the I/O or decoding error
 * underneath as its cause.
 */
package mpq;

/**
 * An archive that can't be read: a bad header or table, a file that isn't in it, or data that
 * doesn't decode.
 */
public final class MPQException extends Exception
{
    public MPQException(String message)
    {
        super(message);
    }

    public MPQException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
