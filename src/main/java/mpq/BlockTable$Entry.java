package mpq;

/**
 * Plain holder for one entry's position, both sizes and flags.
 */
public final class BlockTable$Entry
{
    public long filePosition;
    public int compressedSize;
    public int fileSize;
    public int flags;
}
