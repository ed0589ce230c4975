package mpq.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Abstract superclass for unpacked raw data sections represented by a section
 * structure buffer. Subclasses provide accessor methods based on absolute byte
 * offsets within the buffer.
 *
 */
public abstract class Raw {

    /**
     * The buffer containing the raw data.
     */
    public final ByteBuffer data;

    // Initializes from raw data buffer.
    public Raw(ByteBuffer data) {
        this.data = data.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
