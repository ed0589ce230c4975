package mpq.data;

import java.nio.ByteBuffer;

/**
 * Raw contents for the <tt>Archive Header</tt> of an MoPaQ container format.
 *
 */
public final class ArchiveHeader extends Raw {

    /**
     * Initializes from a raw data buffer.
     *
     * @param data
     *            The raw data buffer.
     */
    public ArchiveHeader(ByteBuffer data) {
        super(data);
    }
}
