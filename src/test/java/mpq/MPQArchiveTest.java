/*
 * Writes MPQ archives with MpqWriter and reads them back through MPQArchive, ArchivedFileStream
 * and MpqDataSource. The first test covers every storage kind the writer makes: it checks full
 * reads and a seek near the end of each file, then lookups by name through the data source. The
 * other tests cover an archive placed after leading bytes and the choice between locale variants.
 * Each MpqDataSource is closed at the end, which also closes its channel.
 */
package mpq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.datasources.MpqDataSource;

public class MPQArchiveTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static byte[] text(int lines)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines; i++) out.append("line ").append(i * 7919 % 1000).append(";\n");
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void readsEveryStorageKindBackByteForByte() throws Exception
    {
        // Insertion order is kept, so files are checked in the order they are written.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("units\\UnitData.slk", text(150));
        files.put("scripts\\common.j", text(160));
        files.put("scripts\\Blizzard.j", text(170));
        files.put("war3map.j", text(180));
        files.put("ui\\single.txt", text(190));
        files.put("ui\\imploded.txt", "AIAIAIAIAIAIA".getBytes(StandardCharsets.US_ASCII));
        files.put("Sound\\Mono.wav", MpqWriter.MONO_PCM);
        files.put("Sound\\Stereo.wav", MpqWriter.STEREO_PCM);
        // Each file uses different storage: plain sectors, zlib, bzip2, zlib encrypted, zlib
        // encrypted as one unit, a prepacked PKWARE sector, and the two sounds.
        MpqWriter writer = new MpqWriter()
                .add("units\\UnitData.slk", files.get("units\\UnitData.slk"), MpqWriter.STORED, false, false)
                .add("scripts\\common.j", files.get("scripts\\common.j"), MpqWriter.ZLIB, false, false)
                .add("scripts\\Blizzard.j", files.get("scripts\\Blizzard.j"), MpqWriter.BZIP2, false, false)
                .add("war3map.j", files.get("war3map.j"), MpqWriter.ZLIB, true, false)
                .add("ui\\single.txt", files.get("ui\\single.txt"), MpqWriter.ZLIB, true, true)
                .addPacked("ui\\imploded.txt", files.get("ui\\imploded.txt"), MpqWriter.PKWARE,
                        new byte[] { 0x00, 0x04, (byte) 0x82, 0x24, 0x25, (byte) 0x8f, (byte) 0x80, 0x7f })
                .addSounds();
        Path path = writer.write(temp.getRoot().toPath().resolve("test.mpq"));

        SeekableByteChannel channel = Files.newByteChannel(path);
        MPQArchive archive = new MPQArchive(channel);
        ArchivedFileExtractor extractor = new ArchivedFileExtractor();
        for (Map.Entry<String, byte[]> file : files.entrySet())
        {
            ArchivedFile archived = archive.lookupHash2(new HashLookup(file.getKey()));
            // The file name is the assertion message, so a failure names the file.
            assertEquals(file.getKey(), file.getValue().length, archived.fileSize);
            ByteBuffer out = ByteBuffer.allocate(archived.fileSize);
            try (ArchivedFileStream stream = new ArchivedFileStream(channel, extractor, archived))
            {
                // read may return fewer bytes than asked, so it repeats until the buffer is full
                // or nothing more comes.
                while (out.hasRemaining() && stream.read(out) > 0)
                {
                }
                assertArrayEquals(file.getKey(), file.getValue(), out.array());
                // a seek into another sector
                ByteBuffer tail = ByteBuffer.allocate(10);
                // For files longer than one sector, the last 10 bytes lie in the final sector, so
                // this checks reading from a set position rather than reading straight through.
                stream.position(archived.fileSize - 10).read(tail);
                assertArrayEquals(java.util.Arrays.copyOfRange(file.getValue(), archived.fileSize - 10, archived.fileSize), tail.array());
            }
        }
        try
        {
            // lookupHash throws MPQException when no entry matches the name.
            archive.lookupHash(new HashLookup("units\\missing.slk"));
            fail();
        }
        catch (MPQException expected)
        {
        }

        MpqDataSource source = new MpqDataSource(archive, channel);
        for (Map.Entry<String, byte[]> file : files.entrySet())
        {
            // The data source finds entries stored with backslashes and mixed case when given
            // forward slashes or lower-case names.
            assertTrue(source.has(file.getKey().replace('\\', '/')));
            ByteBuffer read = source.read(file.getKey().toLowerCase());
            assertArrayEquals(file.getValue(), java.util.Arrays.copyOf(read.array(), read.remaining()));
        }
        assertFalse(source.has("units\\missing.slk"));
        assertNull(source.read("units\\missing.slk"));
        // Only UnitData.slk ends in .slk in the (listfile) that the writer added.
        assertEquals(1, source.getListfileByExtension(".slk").size());
        source.close();
        assertFalse(channel.isOpen());
    }

    @Test
    public void archiveIsFoundAfterAMapHeaderAndThroughAUserDataBlock() throws Exception
    {
        byte[] archive = Files.readAllBytes(new MpqWriter().add("war3map.j", "function main takes nothing returns nothing")
                .write(temp.getRoot().toPath().resolve("plain.mpq")));
        // A user data block: its signature, a zero size, 1024 as the offset of the archive header,
        // and 16 as this block's own size.
        ByteBuffer userData = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] { 'M', 'P', 'Q', 0x1B }).putInt(0).putInt(1024).putInt(16);
        // The archive is tried after 512 zero bytes and after the user data block padded to 1024
        // bytes, the offset it points to.
        for (byte[] head : new byte[][] { new byte[512], java.util.Arrays.copyOf(userData.array(), 1024) })
        {
            byte[] whole = java.util.Arrays.copyOf(head, head.length + archive.length);
            System.arraycopy(archive, 0, whole, head.length, archive.length);
            SeekableByteChannel channel = Files.newByteChannel(Files.write(temp.newFile().toPath(), whole));
            MpqDataSource source = new MpqDataSource(new MPQArchive(channel), channel);
            assertEquals("function main takes nothing returns nothing",
                    StandardCharsets.UTF_8.decode(source.read("war3map.j")).toString());
            source.close();
        }
    }

    @Test
    public void theFileInThePreferredLocaleWinsOverTheNeutralOne() throws Exception
    {
        Path path = new MpqWriter().add("ui\\strings.txt", "neutral").add("ui\\strings.txt", "deutsch", 0x407)
                .write(temp.getRoot().toPath().resolve("locales.mpq"));
        SeekableByteChannel channel = Files.newByteChannel(path);
        MpqDataSource source = new MpqDataSource(new MPQArchive(channel), channel);
        try
        {
            // preferredLocale is static, so the finally block resets it to 0 for the other tests.
            MPQArchive.preferredLocale = 0x407;
            // With 0x407 preferred, the German entry is returned; with a locale that has no entry,
            // the neutral one is returned.
            assertEquals("deutsch", StandardCharsets.UTF_8.decode(source.read("ui\\strings.txt")).toString());
            MPQArchive.preferredLocale = 0x40C;
            assertEquals("neutral", StandardCharsets.UTF_8.decode(source.read("ui\\strings.txt")).toString());
        }
        finally
        {
            MPQArchive.preferredLocale = 0;
            source.close();
        }
    }
}
