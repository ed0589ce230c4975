/*
 * A read-only seekable channel over one archived file that decodes the file block by block through
 * the extractor and serves bytes from the block currently held in a buffer. Seeking only moves the
 * logical position: it keeps the loaded block when the new position falls inside it and otherwise
 * marks the block for reloading on the next read. The first read on a stream checks the shared
 * file record once, under a lock on that record, for compressed single-unit data that actually
 * begins with a sector offset table, and switches the record to sectored reading if so.
 */
package mpq;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

import mpq.util.Cryption;

public final class ArchivedFileStream implements SeekableByteChannel
{
    public SeekableByteChannel from;
    public ArchivedFile file;
    public ArchivedFileExtractor extractor;
    /**
     * Cleared by close; read then throws ClosedChannelException, while position and size keep
     * answering.
     */
    public boolean open;
    public int blockSize;
    public ByteBuffer buffer;
    /**
     * Index of the block held in buffer, or -1 when none is loaded; whenever it is not -1,
     * blockSize has been set by a read.
     */
    public int currentBlock;
    public long position;
    public boolean layoutChecked;

    public ArchivedFileStream(SeekableByteChannel from, ArchivedFileExtractor extractor, ArchivedFile file)
    {
        this.from = from;
        this.extractor = extractor;
        this.file = file;
        open = true;
        currentBlock = -1;
        buffer = ByteBuffer.allocate(0);
    }

    @Override
    public void close()
    {
        from = null;
        buffer = null;
        open = false;
    }

    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public SeekableByteChannel position(long pos)
    {
        if (pos < 0) throw new IllegalArgumentException("files cannot have a negative positon");
        position = pos;
        if (currentBlock != -1)
        {
            // Example with blockSize 4096: a seek to 5000 keeps block 1 loaded and sets its offset
            // to 904, while a seek to 9000 drops it.
            if (currentBlock != pos / blockSize) currentBlock = -1;
            else buffer.position((int) (pos % blockSize));
        }
        return this;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException
    {
        // An empty dst returns 0 bytes, and reading at or past fileSize returns -1 before any
        // block is loaded.
        if (!open) throw new ClosedChannelException();

        if (position >= file.fileSize) return -1;

        if (!layoutChecked)
        {
            layoutChecked = true;
            // The lock and the file-level flag make the probe run once per file record even when
            // several streams read it, because it rewrites shared fields.
            synchronized (file)
            {
                if (!file.layoutChecked)
                {
                    file.layoutChecked = true;
                    if (file.singleUnit && file.compression != 0)
                    {
                        // probe the start of the data for a sector offset table
                        int tableSize = (file.sectorCount() + 1) << 2;
                        // Each table entry takes 4 bytes, so 3 sectors give a 16-byte table; data
                        // shorter than that cannot start with a table.
                        if (file.compressedSize >= tableSize)
                        {
                            ByteBuffer header = ByteBuffer.allocate(8);
                            from.position(file.fileOffset);
                            while (header.hasRemaining())
                                if (from.read(header) == -1) break;
                            if (!header.hasRemaining())
                            {
                                header.rewind();
                                if (file.hasFlag(0x10000))
                                    Cryption.decryptData(header, header, file.key - 1);
                                header.order(ByteOrder.LITTLE_ENDIAN);
                                int first = header.getInt(0);
                                int second = header.getInt(4);
                                // A real table starts with its own size, and its second offset
                                // lies between that size and the compressed size; only then is the
                                // file read in sectors from now on.
                                if (first == tableSize && second >= first && second <= file.compressedSize)
                                {
                                    file.singleUnit = false;
                                    file.blockShift = file.archiveShift;
                                    file.blockOffsets = new int[file.sectorCount() + 1];
                                    file.ready = false;
                                }
                            }
                        }
                    }
                }
            }
            // Read after the probe so it reflects the possibly changed layout.
            blockSize = file.sectorSize();
        }

        if (currentBlock == -1)
        {
            currentBlock = (int) (position / blockSize);
            buffer.clear();
            try
            {
                buffer = extractor.readBlock(buffer, from, file, currentBlock, blockSize);
            }
            catch (MPQException e)
            {
                throw new IOException(e);
            }
            // The block is decoded whole, so the buffer is moved to the position's offset inside
            // it.
            buffer.position((int) (position % blockSize));
        }

        long current = position;
        while (dst.hasRemaining())
            if (buffer.remaining() > dst.remaining())
            {
                int temp = buffer.limit();
                buffer.limit(buffer.position() + dst.remaining());
                position += buffer.remaining();
                dst.put(buffer);
                buffer.limit(temp);
            }
            else
            {
                position += buffer.remaining();
                dst.put(buffer);
                // The loop keeps loading blocks until dst is full or the file ends, so a read
                // returns short only at end of file.
                if (position >= file.fileSize) break;

                currentBlock = (int) (position / blockSize);
                buffer.clear();
                try
                {
                    buffer = extractor.readBlock(buffer, from, file, currentBlock, blockSize);
                }
                catch (MPQException e)
                {
                    throw new IOException(e);
                }
            }

        return (int) (position - current);
    }

    @Override
    public long size()
    {
        return file.fileSize;
    }

    @Override
    public SeekableByteChannel truncate(long size)
    {
        throw new NonWritableChannelException();
    }

    @Override
    public int write(ByteBuffer src)
    {
        throw new NonWritableChannelException();
    }

    @Override
    public long position()
    {
        return position;
    }
}
