/*
 * Loads images from a DataSource into RGBA byte buffers and libGDX textures. find tries the path
 * itself, then its base name with each known extension. read decodes what find returns by content
 * (BLP, DDS), by the .tga extension, or through ImageIO, and rgba turns ARGB ints into RGBA bytes.
 * prefetchTexture fills a shared cache that getAnyExtensionTexture takes each image from once, and
 * every texture load records its path for readUiTextureList.
 */
package com.normerel.zalsalix.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.viewer5.handlers.blp.BlpDecoder;
import com.normerel.zalsalix.viewer5.handlers.blp.DdsDecoder;
import com.normerel.zalsalix.viewer5.handlers.blp.MipLevels;
import com.normerel.zalsalix.viewer5.handlers.tga.TgaFile;

/**
 * Reads the game's images whatever extension the data holds them under: a path asked for as .blp
 * is also looked for as .dds and .tga, and the other way round.
 */
public final class ImageUtils {
	/** Whether javax.imageio can be used here (it can't on Android), for images in other formats. */
	public static final boolean IMAGE_IO_AVAILABLE = imageIoAvailable();

	/**
	 * Order of lookup after the path itself: .blp, then .dds, then .tga.
	 */
	private static final String[] EXTENSIONS = { ".blp", ".dds", ".tga" };

	/** Images decoded ahead of use by {@link #prefetchTexture}, by path. */
	private static final Map<String, RgbaImage> PREFETCHED = new ConcurrentHashMap<>();

	/** The paths of the textures the interface has loaded, in the order first loaded. */
	private static final Set<String> UI_TEXTURES = Collections.synchronizedSet(new LinkedHashSet<>());

	private ImageUtils() {
	}

	/** An image decoded to 8-bit RGBA in rows, from the pixel buffer's position on. */
	public static final class RgbaImage {
		private final int width;
		private final int height;
		private final ByteBuffer pixels;

		/**
		 * The buffer is kept as given; texture reads it through a duplicate, so its position is
		 * left unchanged.
		 */
		public RgbaImage(final int width, final int height, final ByteBuffer pixels) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}

		public int getWidth() {
			return this.width;
		}

		public int getHeight() {
			return this.height;
		}

		public ByteBuffer getPixels() {
			return this.pixels;
		}
	}

	private static boolean imageIoAvailable() {
		try {
			// Only loads the class. LinkageError covers a class that is present but can't be
			// linked.
			Class.forName("javax.imageio.ImageIO");
			return true;
		}
		catch (final ClassNotFoundException | LinkageError exc) {
			return false;
		}
	}

	/** Forgets the images decoded ahead of use. */
	public static void dropPrefetched() {
		// An image that is never fetched stays cached until this is called, because
		// getAnyExtensionTexture removes only the images it uses.
		PREFETCHED.clear();
	}

	/**
	 * Decodes an image now, off the render thread, so that the next
	 * {@link #getAnyExtensionTexture} of that path only uploads it. A missing image is skipped.
	 */
	public static void prefetchTexture(final DataSource dataSource, final String path) {
		try {
			// Not required, so a missing image gives null and nothing is cached. A later prefetch
			// of the same path replaces an unused entry.
			final RgbaImage image = getAnyExtensionRgbaImage(dataSource, path, "texture", false);
			if (image != null) {
				PREFETCHED.put(path, image);
			}
		}
		catch (final IOException exc) {
			// A failed decode is only logged; the later texture load reads the image again itself.
			Log.warn("Unable to prefetch " + path + ": " + exc);
		}
	}

	/**
	 * The textures the interface has loaded through {@link #getAnyExtensionTexture} so far, for a
	 * later load to prefetch.
	 */
	public static List<String> readUiTextureList() {
		synchronized (UI_TEXTURES) {
			// The copy is made under the set's lock, which iterating a synchronized set needs. It
			// keeps first-load order.
			return new ArrayList<>(UI_TEXTURES);
		}
	}

	/** The path of a texture named by a table's directory and file fields. */
	public static String tableTexturePath(final String dir, final String file) {
		// An empty dir gives the file as is. Dir "A" and file "b.blp" give "A\b.blp", and dir "A/"
		// gives "A/b.blp".
		if (dir.isEmpty()) {
			return file;
		}
		return dir.endsWith("\\") || dir.endsWith("/") ? dir + file : dir + "\\" + file;
	}

	/** The path under which the data holds the image, or null. */
	private static String find(final DataSource dataSource, final String path) {
		final int dot = path.lastIndexOf('.');
		// A dot counts as the start of an extension only after the last separator: "x.blp" gives
		// base "x", but "a.b\c" keeps its whole path as the base.
		final String base = dot > Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) ? path.substring(0, dot)
				: path;
		final String[] candidates = new String[EXTENSIONS.length + 1];
		// The path as asked for comes first, so an exact hit wins over other extensions. For
		// example, "x.tga" tries x.tga, x.blp, x.dds, then x.tga again.
		candidates[0] = path;
		for (int i = 0; i < EXTENSIONS.length; i++) {
			candidates[i + 1] = base + EXTENSIONS[i];
		}
		// read treats a null result as a missing image.
		return dataSource.findFirst(candidates);
	}

	public static RgbaImage getAnyExtensionRgbaImage(final DataSource dataSource, final String path,
			final String errorType, final boolean required) throws IOException {
		// A maxResolution of 0 means no resolution limit.
		return read(dataSource, path, errorType, required, 0);
	}

	/**
	 * As {@link #getAnyExtensionRgbaImage(DataSource, String, String, boolean)}, for the largest
	 * level within {@code maxResolution} (0 for no limit); a failure to read is unchecked.
	 */
	public static RgbaImage getAnyExtensionRgbaImage(final DataSource dataSource, final String path,
			final String errorType, final boolean required, final int maxResolution) {
		try {
			return read(dataSource, path, errorType, required, maxResolution);
		}
		catch (final IOException exc) {
			throw new UncheckedIOException(exc);
		}
	}

	/**
	 * Decodes the image, its largest level within {@code maxResolution}.
	 *
	 * @param errorType what the image is, for the error when it can't be had
	 * @param required whether a missing image throws rather than giving null
	 */
	private static RgbaImage read(final DataSource dataSource, final String path, final String errorType,
			final boolean required, final int maxResolution) throws IOException {
		final String found = find(dataSource, path);
		if (found == null) {
			// required decides only what happens to a missing file; an unreadable or undecodable
			// one always throws.
			if (required) {
				throw new IOException("Missing " + errorType + ": " + path);
			}
			return null;
		}
		// A file that is found but gives no data is reported as unreadable rather than missing.
		final ByteBuffer data = dataSource.read(found);
		if (data == null) {
			throw new IOException("Unreadable " + errorType + ": " + found);
		}
		// The format is told by content first, so a BLP held under a .tga name is still decoded as
		// BLP.
		if (BlpDecoder.isBlp(data)) {
			final BlpDecoder blp = BlpDecoder.decode(data, maxResolution, false);
			return new RgbaImage(blp.getWidth(), blp.getHeight(), blp.getRgba());
		}
		if (DdsDecoder.isDds(data)) {
			final MipLevels levels = DdsDecoder.decode(data, maxResolution, false).getLevels();
			// Level 0 of what the decoder returns for maxResolution is the level used.
			return new RgbaImage(levels.getWidth(0), levels.getHeight(0), levels.getRgba(0));
		}
		final byte[] bytes = new byte[data.remaining()];
		// Copied through a duplicate so that the data buffer's position does not move.
		data.duplicate().get(bytes);
		// TGA is chosen only by the found path's extension.
		if (found.toLowerCase(Locale.ROOT).endsWith(".tga")) {
			return rgba(TgaFile.readTGAPixels(found, new ByteArrayInputStream(bytes)));
		}
		if (IMAGE_IO_AVAILABLE) {
			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image != null) {
				// getRGB gives packed ARGB ints in rows with a stride of the width, the layout
				// ArgbImage expects.
				final int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
				return rgba(new ArgbImage(image.getWidth(), image.getHeight(), argb));
			}
		}
		// Reached when ImageIO is not available or can't decode the bytes.
		throw new IOException("Not a readable " + errorType + ": " + found);
	}

	private static RgbaImage rgba(final ArgbImage image) {
		// A direct, native-order buffer with 4 bytes per pixel: a 2x3 image takes 24 bytes.
		final ByteBuffer pixels = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4)
				.order(ByteOrder.nativeOrder());
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				final int argb = image.getRGB(x, y);
				// Reorders ARGB to RGBA: 0x80FF0000 becomes the bytes FF, 00, 00, 80, which is red
				// with alpha 0x80.
				pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			}
		}
		// Flipped so that the span from 0 to the limit holds exactly the pixels written.
		pixels.flip();
		return new RgbaImage(image.getWidth(), image.getHeight(), pixels);
	}

	/**
	 * The image as a texture, or null when the data has none under any extension. An image that
	 * can't be read throws an unchecked exception.
	 */
	public static Texture getAnyExtensionTexture(final DataSource dataSource, final String path) {
		// remove, not get: a prefetched image is used once, and a second load of the same path
		// decodes again.
		RgbaImage image = PREFETCHED.remove(path);
		if (image == null) {
			try {
				image = getAnyExtensionRgbaImage(dataSource, path, "texture", false);
			}
			catch (final IOException exc) {
				throw new UncheckedIOException(exc);
			}
			if (image == null) {
				return null;
			}
		}
		// Recorded only when a texture is made; the set keeps a path at the place of its first
		// load.
		UI_TEXTURES.add(path);
		return texture(image);
	}

	/** The image as a texture, its colours as they are. */
	public static Texture getTextureNoColorCorrection(final ArgbImage image) {
		return texture(rgba(image));
	}

	private static Texture texture(final RgbaImage image) {
		final Pixmap pixmap = new Pixmap(image.getWidth(), image.getHeight(), Pixmap.Format.RGBA8888);
		final ByteBuffer source = image.getPixels().duplicate();
		final ByteBuffer target = pixmap.getPixels();
		// Clear, then flip, so that the pixmap's buffer spans exactly the copied bytes from 0.
		target.clear();
		target.put(source);
		target.flip();
		final Texture texture = new Texture(pixmap);
		// The pixmap is disposed once the Texture has been built from it; the caller gets the
		// Texture.
		pixmap.dispose();
		return texture;
	}
}
