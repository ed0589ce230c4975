/*
 * Turns a block index into decoded bytes. It locates the block's stored bytes, decrypts them with
 * the file key plus the block index, and decompresses them when they are shorter than the block.
 * Three layouts are handled: a single unit stored whole, compressed sectors located through an
 * offset table at the file's start, and uncompressed sectors at fixed steps. The offset table is
 * loaded once per ArchivedFile under that file's lock, and every read of the shared channel locks
 * the channel.
 */
package mpq;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import mpq.compression.ADPCM;
import mpq.compression.Huffman;
import mpq.compression.pkware.Explode;
import mpq.compression.pkware.PKException;
import mpq.util.Cryption;

/**
 * Reads a file's blocks out of an archive: it decrypts and decompresses each one.
 */
public final class ArchivedFileExtractor
{
    private static final int HUFFMAN = 0x01;
    private static final int ZLIB = 0x02;
    private static final int PKWARE = 0x08;
    private static final int BZIP2 = 0x10;
    private static final int ADPCM_MONO = 0x40;
    private static final int ADPCM_STEREO = 0x80;

    /**
     * Reads block {@code block} of the file into a buffer, {@code buffer} when it is large enough.
     *
     * @return the block's bytes, from position 0
     */
    public ByteBuffer readBlock(ByteBuffer buffer, SeekableByteChannel from, ArchivedFile file, int block,
            int blockSize) throws MPQException
    {
        // The last block may be short. With 4096-byte blocks and a 10000-byte file, block 2 holds
        // min(4096, 10000 - 8192) = 1808 bytes; block 3 would give -2288 and is refused.
        int size = (int) Math.min(blockSize, file.fileSize - (long) block * blockSize);
        if (size <= 0) throw new MPQException("block " + block + " is past the end of the file");
        byte[] data;
        if (file.singleUnit)
        {
            data = read(from, file.fileOffset, file.compressedSize);
            if (file.hasFlag(ArchivedFile.ENCRYPTED)) decrypt(data, file.key);
            // Stored bytes as long as the block mean the data was kept uncompressed, so
            // decompression runs only when they are shorter.
            if (file.compression != 0 && data.length < size) data = decompress(data, size, file);
        }
        else if (file.compression != 0)
        {
            int[] offsets = offsets(from, file);
            // Each sector runs from its own offset to the next one, so the table needs one more
            // entry than there are sectors.
            if (offsets[block] < 0 || offsets[block + 1] < offsets[block])
                throw new MPQException("bad sector offset table");
            data = read(from, file.fileOffset + offsets[block], offsets[block + 1] - offsets[block]);
            // Each sector has its own key: the file key plus the sector index.
            if (file.hasFlag(ArchivedFile.ENCRYPTED)) decrypt(data, file.key + block);
            if (data.length < size) data = decompress(data, size, file);
        }
        else
        {
            // Uncompressed sectors lie back to back, so block times blockSize gives the offset.
            data = read(from, file.fileOffset + (long) block * blockSize, size);
            if (file.hasFlag(ArchivedFile.ENCRYPTED)) decrypt(data, file.key + block);
        }
        // This check covers every path, so a decoder that produces too few or too many bytes fails
        // here instead of returning a wrong-sized block.
        if (data.length != size) throw new MPQException("block " + block + " decoded to a wrong size");
        // A new buffer is made at least blockSize, so a caller passing it back can reuse it for
        // later full blocks.
        if (buffer == null || buffer.capacity() < size) buffer = ByteBuffer.allocate(Math.max(size, blockSize));
        buffer.clear();
        buffer.put(data, 0, size);
        buffer.flip();
        return buffer;
    }

    /** The sector offset table, read once per file. */
    private static int[] offsets(SeekableByteChannel from, ArchivedFile file) throws MPQException
    {
        synchronized (file)
        {
            if (!file.ready)
            {
                // Reuses an array already set on the file if there is one; otherwise it allocates
                // sectorCount + 1 entries so the last sector has an end.
                int[] offsets = file.blockOffsets != null ? file.blockOffsets : new int[file.sectorCount() + 1];
                byte[] table = read(from, file.fileOffset, offsets.length << 2);
                // The table is decrypted with a key one less than the first sector's key.
                if (file.hasFlag(ArchivedFile.ENCRYPTED)) decrypt(table, file.key - 1);
                ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(offsets);
                file.blockOffsets = offsets;
                // ready is set only after blockOffsets holds the whole table, and both happen
                // under the lock, so other threads never see a partial table.
                file.ready = true;
            }
            return file.blockOffsets;
        }
    }

    private static byte[] read(SeekableByteChannel from, long position, int length) throws MPQException
    {
        ByteBuffer out = ByteBuffer.allocate(length);
        try
        {
            // The channel is shared by every file of the archive.
            synchronized (from)
            {
                // Setting the position and reading happen under one lock, so no other reader can
                // move the position between the two steps.
                from.position(position);
                while (out.hasRemaining())
                    if (from.read(out) < 0) throw new MPQException("the archive ends inside a file");
            }
        }
        catch (IOException e)
        {
            throw new MPQException("the archive could not be read", e);
        }
        return out.array();
    }

    private static void decrypt(byte[] data, int key)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Cryption.decryptData(buffer, buffer, key);
    }

    private static byte[] decompress(byte[] data, int size, ArchivedFile file) throws MPQException
    {
        try
        {
            // Imploded data has no mask byte and goes straight to explode.
            if (file.hasFlag(ArchivedFile.IMPLODED)) return Explode.explode(data, size);
            // Otherwise the first byte is a mask of the methods used, and it is stripped before
            // decoding.
            int mask = data[0] & 0xFF;
            data = java.util.Arrays.copyOfRange(data, 1, data.length);
            // Unknown bits are refused, and so is the bzip2 and zlib pair.
            if ((mask & ~(BZIP2 | PKWARE | ZLIB | HUFFMAN | ADPCM_STEREO | ADPCM_MONO)) != 0 || mask == (BZIP2 | ZLIB))
                throw new MPQException("unsupported compression 0x" + Integer.toHexString(mask));
            // Methods are undone in a fixed order: bzip2, pkware, zlib, huffman, then ADPCM. Each
            // one takes the output of the one before, and each is given size as the length to
            // produce.
            if ((mask & BZIP2) != 0) data = readAll(new BZip2CompressorInputStream(new ByteArrayInputStream(data)), size);
            if ((mask & PKWARE) != 0) data = Explode.explode(data, size);
            if ((mask & ZLIB) != 0) data = inflate(data, size);
            if ((mask & HUFFMAN) != 0) data = Huffman.decode(data, size);
            if ((mask & ADPCM_STEREO) != 0) data = ADPCM.decode(data, 2, size);
            if ((mask & ADPCM_MONO) != 0) data = ADPCM.decode(data, 1, size);
            return data;
        }
        catch (PKException | IOException | DataFormatException e)
        {
            throw new MPQException("a block could not be decompressed", e);
        }
    }

    private static byte[] inflate(byte[] data, int size) throws DataFormatException
    {
        Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(data);
            byte[] out = new byte[size];
            int length = 0;
            // The loop stops when size bytes are out, the stream ends, or the inflater makes no
            // progress for want of input or a dictionary. That last case keeps truncated data from
            // looping forever.
            while (length < size && !inflater.finished())
            {
                int n = inflater.inflate(out, length, size - length);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                length += n;
            }
            // A short result is cut to its real length, and readBlock then refuses it for its
            // size.
            return length == size ? out : java.util.Arrays.copyOf(out, length);
        }
        finally
        {
            inflater.end();
        }
    }

    private static byte[] readAll(InputStream in, int size) throws IOException
    {
        try (InputStream stream = in)
        {
            // readNBytes stops at size bytes or at the end of the stream, whichever comes first;
            // try-with-resources closes the bzip2 stream.
            return stream.readNBytes(size);
        }
    }
}
