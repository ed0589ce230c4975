package mpq.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Miscellaneous data blocks supported by the MoPaQ container format. This
 * class defines the archive and user data block identifiers.
 *
 */
public final class FileHeader extends Raw {

    /**
     * The raw <tt>Archive Marker</tt> value (in little-endian order).
     */
    public static final int ARCHIVE_IDENTIFIER_INT = ByteBuffer.wrap(new byte[]{'M', 'P', 'Q', 0x1A})
            .order(ByteOrder.LITTLE_ENDIAN).getInt(0);

    /**
     * The raw <tt>User Data Marker</tt> value (in little-endian order).
     */
    public static final int USERDATA_IDENTIFIER_INT = ByteBuffer.wrap(new byte[]{'M', 'P', 'Q', 0x1B})
            .order(ByteOrder.LITTLE_ENDIAN).getInt(0);

    /**
     * Initializes from a raw data buffer.
     *
     * @param data
     *            The raw data buffer.
     */
    public FileHeader(ByteBuffer data) {
        super(data);
    }
}
