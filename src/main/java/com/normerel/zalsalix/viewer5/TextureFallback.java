package com.normerel.zalsalix.viewer5;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.StreamBytes;
import com.normerel.zalsalix.viewer5.handlers.blp.BlpDecoder;
import com.normerel.zalsalix.viewer5.handlers.blp.DdsDecoder;
import com.normerel.zalsalix.viewer5.handlers.blp.MipLevels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Fallbacks for textures that fail to load: the same texture in the other
 * source format (BLP/DDS), or a 1x1 neutral pixel chosen by the texture's role.
 */
final class TextureFallback {
	private TextureFallback() {};

	/**
	 * Loads the same texture from its other source format, if the data source
	 * has it and it plays the same role.
	 *
	 * @return the decoded mip levels, or null when there is no usable
	 *         alternate: the path is not BLP/DDS, no data source was given,
	 *         the alternate is missing, or it cannot be read or decoded.
	 */
	public static MipLevels alternate(DataSource dataSource, String path, int gpuType) {
		String other = otherFormat(path);
		if (other == null || dataSource == null || kindOf(other) != kindOf(path)) {
			return null;
		}
		try {
			if (!dataSource.has(other)) {
				return null;
			}
			byte[] bytes;
			try (InputStream in = dataSource.getResourceAsStream(other)) {
				if (in == null) {
					return null;
				}
				bytes = StreamBytes.readAll(in);
			}
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// The format is chosen from the content bytes, not the name. Content that is neither
			// DDS nor BLP falls through to null.
			if (DdsDecoder.isDds(buffer)) {
				return DdsDecoder.decode(buffer, gpuType, true).getLevels();
			}
			else if (BlpDecoder.isBlp(buffer)) {
				return BlpDecoder.decode(buffer, gpuType, true).getLevels();
			}
		}
		catch (IOException | RuntimeException exception) {
			// An unreadable or malformed alternate counts as missing.
		}
		return null;
	}

	/** One opaque grey diffuse pixel. */
	public static ByteBuffer grey() {
		return neutral(Kind.DIFFUSE);
	}

	/**
	 * The role of a texture, judged by the suffix of its file name
	 * ({@code _normal}, {@code _orm}), ignoring case and extension.
	 *
	 * @param path a resource path; null counts as diffuse
	 */
	public static Kind kindOf(String path) {
		if (path == null) {
			return Kind.DIFFUSE;
		}
		int extension = path.lastIndexOf('.');
		// A dot counts as an extension only if it comes after the last separator. For example,
		// "a.v2/x_normal" has none and stays NORMAL.
		String base = extension > path.lastIndexOf('/') && extension > path.lastIndexOf('\\')
			? path.substring(0, extension).toLowerCase(Locale.ROOT) : path.toLowerCase(Locale.ROOT);
		if (base.endsWith("_normal")) {
			return Kind.NORMAL;
		}
		if (base.endsWith("_orm")) {
			return Kind.ORM;
		}
		return Kind.DIFFUSE;
	}

	/** A flipped 4-byte direct buffer holding the neutral RGBA pixel for a kind. */
	public static ByteBuffer neutral(Kind kind) {
		// The buffer is direct and native-ordered, holding one RGBA pixel in four bytes.
		ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		switch (kind) {
			case NORMAL:
				// Flat tangent-space normal pointing straight out (+Z).
				pixel.put((byte) 0x80).put((byte) 0x80).put((byte) 0xFF).put((byte) 0xFF);
				break;
			case ORM:
				// Occlusion 255, roughness 0xCC, metallic 0.
				pixel.put((byte) 0xFF).put((byte) 0xCC).put((byte) 0x00).put((byte) 0x00);
				break;
			default:
				// Mid grey, fully opaque.
				pixel.put((byte) 0x80).put((byte) 0x80).put((byte) 0x80).put((byte) 0xFF);
		}
		// After the flip the position is 0 and the limit is 4, so readers see the whole pixel.
		pixel.flip();
		return pixel;
	}

	/** The role a texture plays, used to pick its neutral fallback. */
	enum Kind {
		DIFFUSE, NORMAL, ORM
	}

	/**
	 * The path with its extension swapped between {@code .dds} and
	 * {@code .blp}, or {@code null} when it has neither. An all-uppercase
	 * extension stays uppercase.
	 */
	public static String otherFormat(String path) {
		if (path == null) {
			return null;
		}
		// Only four-character extensions are handled, and paths shorter than four characters yield
		// null.
		int dot = path.length() - 4;
		if (dot < 0) {
			return null;
		}
		String extension = path.substring(dot);
		// Mixed case such as ".Dds" is not all uppercase, so it becomes lowercase ".blp".
		boolean upper = extension.equals(extension.toUpperCase(Locale.ROOT));
		if (extension.equalsIgnoreCase(".dds")) {
			return path.substring(0, dot) + (upper ? ".BLP" : ".blp");
		}
		if (extension.equalsIgnoreCase(".blp")) {
			return path.substring(0, dot) + (upper ? ".DDS" : ".dds");
		}
		return null;
	}
}
