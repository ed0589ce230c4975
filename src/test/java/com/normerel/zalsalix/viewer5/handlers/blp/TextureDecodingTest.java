/*
 * Feeds each image decoder a small image built in memory and compares the decoded pixels. A
 * paletted BLP and a DXT1 DDS are checked byte by byte in RGBA order, and an RLE TGA is checked as
 * ARGB ints. A gray JPEG written by ImageIO with 2x2 sampling is checked against its source within
 * a small tolerance.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.tga.TgaFile;

public class TextureDecodingTest {
	private static byte[] rgba(final ByteBuffer buffer) {
		// Copies the bytes between position and limit, and duplicate leaves the decoder's buffer
		// position untouched.
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	@Test
	public void palettedBlpDecodesToItsPixels() throws Exception {
		// Room for 148 bytes before the palette, a palette of 256 entries of four bytes each, and
		// eight bytes after it.
		final ByteBuffer blp = ByteBuffer.allocate(148 + 1024 + 8).order(ByteOrder.LITTLE_ENDIAN);
		blp.put("BLP2".getBytes()).putInt(1).put((byte) 1).put((byte) 8).put((byte) 0).put((byte) 0).putInt(2).putInt(2);
		blp.putInt(20, 148 + 1024).putInt(84, 8);
		// palette entries are B, G, R, unused
		final int[][] colors = { { 255, 0, 0 }, { 0, 255, 0 }, { 0, 0, 255 }, { 10, 20, 30 } };
		for (int i = 0; i < 4; i++) {
			blp.put(148 + (i * 4), (byte) colors[i][2]).put(149 + (i * 4), (byte) colors[i][1]).put(150 + (i * 4),
					(byte) colors[i][0]);
		}
		blp.position(148 + 1024);
		blp.put(new byte[] { 3, 2, 1, 0, (byte) 255, (byte) 128, 64, 0 });
		// rewind sets the position to 0 so the decoder reads from the start of the header.
		final BlpDecoder decoded = BlpDecoder.decode(blp.rewind());
		assertEquals(2, decoded.getWidth());
		// The expected bytes are four per pixel in R, G, B, A order, and the first pixel is the
		// fourth palette colour, 10, 20, 30. Signed bytes stand for larger values here: -1 is 255
		// and -128 is 128.
		assertArrayEquals(new byte[] { 10, 20, 30, -1, 0, 0, -1, -128, 0, -1, 0, 64, -1, 0, 0, 0 },
				rgba(decoded.getRgba()));
	}

	@Test
	public void dxt1BlockInDdsGivesItsColours() throws Exception {
		final ByteBuffer dds = ByteBuffer.allocate(128 + 8).order(ByteOrder.LITTLE_ENDIAN);
		dds.putInt(0, 0x20534444).putInt(4, 124).putInt(12, 4).putInt(16, 4).putInt(76, 32).putInt(80, 4);
		dds.put(84, (byte) 'D').put(85, (byte) 'X').put(86, (byte) 'T').put(87, (byte) '1');
		// colour 0 pure red (565), colour 1 pure blue; row 0 takes indices 0,1,2,3, the rest 1
		dds.putShort(128, (short) 0xF800).putShort(130, (short) 0x001F).putInt(132, 0x555555E4);
		// Level 0 decodes to a 4x4 RGBA image of 64 bytes. The two colours between red and blue
		// are mixed two thirds and one third, so index 2 gives 170, 0, 85 and index 3 gives 85, 0,
		// 170, written as the signed bytes -86 and 85.
		final byte[] rgba = rgba(DdsDecoder.decode(dds).getLevels().getRgba(0));
		assertArrayEquals(new byte[] { -1, 0, 0, -1, 0, 0, -1, -1, -86, 0, 85, -1, 85, 0, -86, -1 },
				java.util.Arrays.copyOf(rgba, 16));
		// The last pixel, bytes 60 to 63, takes index 1 and so is pure blue.
		assertArrayEquals(new byte[] { 0, 0, -1, -1 }, java.util.Arrays.copyOfRange(rgba, 60, 64));
	}

	@Test
	public void tgaReadsBack() throws Exception {
		// 2x2, 32 bits, run-length encoded, bottom-left origin: a run of two then two raw pixels
		final byte[] tga = { 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 32, 8, (byte) 0x81, 1, 2, 3, (byte) 255,
				1, 10, 20, 30, 40, 50, 60, 70, (byte) 128 };
		// TGA stores each pixel as B, G, R, A, which is why the run's pixel reads back as ARGB
		// 0xFF030201. With the bottom-left origin, the run's two pixels land in row 1 and the two
		// raw pixels in row 0, so the image comes back top row first.
		final ArgbImage image = TgaFile.readTGAPixels("test.tga", new ByteArrayInputStream(tga));
		assertEquals(0x281E140A, image.getRGB(0, 0));
		assertEquals(0x80463C32, image.getRGB(1, 0));
		assertEquals(0xFF030201, image.getRGB(0, 1));
		assertEquals(0xFF030201, image.getRGB(1, 1));
	}

	@Test
	public void grayJpegWithSampling2x2AndPartialBlocksDecodes() throws Exception {
		// one component sampled 2x2 is a single-component scan; 20x20 leaves its MCUs part empty
		final BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 20; x++) {
				// Values run from 0 up to 247 (x*10 + y*3 at 19, 19), so every sample fits in a
				// byte and neighbouring pixels differ.
				image.getRaster().setSample(x, y, 0, (x * 10) + (y * 3));
			}
		}
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		// The default JPEG metadata is edited through its tree: the single componentSpec gets
		// sampling factors of 2 by 2, and the tree is written back before the image is encoded
		// with it.
		final IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		final Node tree = metadata.getAsTree("javax_imageio_jpeg_image_1.0");
		final Element component = (Element) ((Element) tree).getElementsByTagName("componentSpec").item(0);
		component.setAttribute("HsamplingFactor", "2");
		component.setAttribute("VsamplingFactor", "2");
		metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
		final ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality 1 keeps the loss small enough for the tolerance of 3 used below.
		param.setCompressionQuality(1f);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(jpeg)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, metadata), param);
		}
		final byte[] pixels = JpegDecoder.decode(jpeg.toByteArray()).getComponents();
		// The loop reads pixel i at column i % 20 and row i / 20, so the decoder must return the
		// 20 by 20 image row by row, without the padding of the partial blocks. The & 0xFF turns
		// the signed byte into a value from 0 to 255.
		for (int i = 0; i < pixels.length; i++) {
			final int expected = image.getRaster().getSample(i % 20, i / 20, 0);
			assertEquals("pixel " + i, expected, pixels[i] & 0xFF, 3);
		}
	}
}
