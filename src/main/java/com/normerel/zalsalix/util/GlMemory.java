package com.normerel.zalsalix.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Running totals of GL memory the client allocates, attributed to the call site
 * that created each object.
 *
 * <p>
 * Enabled by the zalsalix.glmem system property, or by a local file
 * zalsalix.perf that contains "glmem".
 */
public final class GlMemory {
	/** Whether accounting is on; set by {@link #configure()}. */
	public static boolean ON;

	/**
	 * The GL ELEMENT_ARRAY_BUFFER target; its binding is tracked per vertex array rather than
	 * globally.
	 */
	private static final int ELEMENT_ARRAY_BUFFER = 0x8893;
	/**
	 * Upper bound on tracked mip levels; uploads at level 16 or above are ignored.
	 */
	private static final int MAX_LEVELS = 16;
	/**
	 * Most creation sites that owners() prints in one line.
	 */
	private static final int OWNER_LINES = 14;

	private static final IntMap<Tex> TEXTURES = new IntMap<>();
	private static final IntMap<Buf> BUFFERS = new IntMap<>();
	private static final IntMap<Buf> RENDERBUFFERS = new IntMap<>();
	private static final IntIntMap TEXTURE_BOUND = new IntIntMap(); // unit<<16|target -> texture
	private static final IntIntMap BUFFER_BOUND = new IntIntMap();
	private static final IntIntMap ELEMENT_OF_VAO = new IntIntMap();
	/**
	 * Keyed by the string from owner(); cell[0] is live bytes and cell[1] is live objects.
	 */
	private static final Map<String, long[]> OWNERS = new HashMap<>(); // bytes, objects
	private static int unknownFormats;
	private static int unit;
	private static int vao;
	private static int renderbuffer;
	private static long textureBytes;
	private static long bufferBytes;
	private static long renderbufferBytes;

	private GlMemory() {
	}

	public static void activeTexture(final int activeTexture) {
		// Stored as an offset from GL TEXTURE0, so the first unit is 0 and it fits the high half
		// of the TEXTURE_BOUND key.
		unit = activeTexture - 0x84C0;
	}

	public static void bindBuffer(final int target, final int buffer) {
		if (target == ELEMENT_ARRAY_BUFFER) {
			// Vertex array 0 gets its own entry, so element uploads with no array bound still
			// resolve.
			ELEMENT_OF_VAO.put(vao, buffer);
		}
		else {
			BUFFER_BOUND.put(target, buffer);
		}
	}

	public static void bindRenderbuffer(final int renderbuffer) {
		GlMemory.renderbuffer = renderbuffer;
	}

	public static void bindTexture(final int target, final int texture) {
		// The unit sits above bit 16 and the target in the low 16 bits, so the same target on two
		// units keeps two bindings.
		TEXTURE_BOUND.put((unit << 16) | target, texture);
	}

	/**
	 * The element array buffer a vertex array carries is part of its state, so
	 * uploads under a bound array target it, not whatever happens to be bound.
	 */
	public static void bindVertexArray(final int vao) {
		GlMemory.vao = vao;
	}

	private static Tex boundTexture(final int target) {
		final int id = TEXTURE_BOUND.get((unit << 16) | target, 0);
		if (id == 0) {
			return null;
		}
		Tex t = TEXTURES.get(id);
		if (t == null) {
			// first upload seen for this texture; the owner carries no target
			t = new Tex(owner('T', -1));
			TEXTURES.put(id, t);
			ownerAdd(t.owner, 0, 1);
		}
		return t;
	}

	/** STREAM/DYNAMIC reuploads keep the truth by replacing the size, not adding. */
	public static void bufferData(final int target, final int size) {
		// Element uploads resolve through the current vertex array. Id 0 means nothing is bound
		// and nothing is counted.
		final int id = target == ELEMENT_ARRAY_BUFFER ? ELEMENT_OF_VAO.get(vao, 0) : BUFFER_BOUND.get(target, 0);
		if (id == 0) {
			return;
		}
		Buf b = BUFFERS.get(id);
		if (b == null) {
			b = new Buf(owner('B', target));
			BUFFERS.put(id, b);
			ownerAdd(b.owner, 0, 1);
		}
		// Only the change is added. A 1000-byte buffer reuploaded at 600 bytes moves the totals by
		// -400.
		bufferBytes += size - b.bytes;
		ownerAdd(b.owner, size - b.bytes, 0);
		b.bytes = size;
	}

	/**
	 * Sized internal formats first, then the unsized format and type pair; an
	 * unknown format is counted and guessed at 4 bytes.
	 */
	private static int bytesPerPixel(final int internalFormat, final int format, final int type) {
		switch (internalFormat) {
			case 0x8051: // RGB8
			case 0x8C41: // SRGB8
				return 3;
			case 0x8056: // RGBA4
			case 0x8057: // RGB5_A1
			case 0x81A5: // DEPTH_COMPONENT16
			case 0x822B: // RG8
			case 0x822D: // R16F
			case 0x8D62: // RGB565
				return 2;
			case 0x8058: // RGBA8
			case 0x8059: // RGB10_A2
			case 0x81A6: // DEPTH_COMPONENT24
			case 0x81A7: // DEPTH_COMPONENT32
			case 0x822E: // R32F
			case 0x822F: // RG16F
			case 0x88F0: // DEPTH24_STENCIL8
			case 0x8C43: // SRGB8_ALPHA8
			case 0x8CAC: // DEPTH_COMPONENT32F
			case 0x8D7C: // RGBA8UI
			case 0x8D82:
				return 4;
			case 0x8229: // R8
			case 0x8D48: // STENCIL_INDEX8
			case 0x8D8F:
				return 1;
			case 0x8230: // RG32F
			case 0x881A: // RGBA16F
			case 0x8D76: // RGBA16UI
				return 8;
			case 0x8814: // RGBA32F
				return 16;
			case 0x8815: // RGB32F
				return 12;
			default:
				break;
		}
		switch (format) {
			case 0x1902: // DEPTH_COMPONENT
				return type == 0x1405 ? 4 : 2; // UNSIGNED_INT
			case 0x1903: // RED
			case 0x1906: // ALPHA
			case 0x1909: // LUMINANCE
				return 1;
			case 0x1907: // RGB
				return type == 0x8363 ? 2 : 3; // UNSIGNED_SHORT_5_6_5
			case 0x1908: // RGBA
				if (type == 0x1406) { // FLOAT
					return 16;
				}
				if (type == 0x8033 || type == 0x8034) {
					return 2; // UNSIGNED_SHORT_4_4_4_4/5_5_5_1
				}
				return 4;
			case 0x190A: // LUMINANCE_ALPHA
				return 2;
			default:
				unknownFormats++;
				return 4;
		}
	}

	public static void compressedTexImage(
		final int target,
		final int level,
		final int internalFormat,
		final int width,
		final int height,
		final int imageSize) {
		final Tex t = boundTexture(target);
		// Levels outside 0..15 would overrun Tex.levels, so they are dropped without counting.
		if (t == null || level < 0 || level >= MAX_LEVELS) {
			return;
		}
		if (level == 0) {
			t.width = width;
			t.height = height;
			t.depth = 1;
			// A zero here makes generateMipmap skip this texture, since compressed level sizes
			// can't be derived.
			t.bytesPerPixel = 0; // unknown; level sizes come from imageSize
			t.format = internalFormat;
		}
		setLevel(t, level, imageSize);
	}

	/** Turns accounting on from the system property or the perf file. */
	public static void configure() {
		// Any value of the property turns accounting on, even an empty one.
		boolean on = System.getProperty("zalsalix.glmem") != null;
		if (!on) {
			try {
				final Files files = Gdx.files;
				if (files != null && files.local("zalsalix.perf").exists()) {
					on = Gdx.files.local("zalsalix.perf").readString().contains("glmem");
				}
			}
			catch (final RuntimeException ignored) {
				// a file that cannot be read leaves accounting off
			}
		}
		ON = on;
	}

	public static void deleteBuffer(final int id) {
		final Buf b = BUFFERS.remove(id);
		if (b != null) {
			bufferBytes -= b.bytes;
			ownerAdd(b.owner, -b.bytes, -1);
		}
	}

	public static void deleteRenderbuffer(final int id) {
		final Buf b = RENDERBUFFERS.remove(id);
		if (b != null) {
			renderbufferBytes -= b.bytes;
			ownerAdd(b.owner, -b.bytes, -1);
		}
	}

	public static void deleteTexture(final int id) {
		final Tex t = TEXTURES.remove(id);
		if (t != null) {
			textureBytes -= t.total;
			ownerAdd(t.owner, -t.total, -1);
		}
	}

	/**
	 * Fills levels 1 and up from the base level's size and bytes per pixel.
	 */
	public static void generateMipmap(final int target) {
		final Tex t = boundTexture(target);
		if (t == null || t.width == 0 || t.bytesPerPixel == 0) {
			return;
		}
		int w = t.width;
		int h = t.height;
		// Halves each side, clamped at 1, until both reach 1. A 256x64 RGBA8 base fills levels 1
		// to 8: 128x32 (16384 bytes) down to 1x1 (4 bytes).
		for (int l = 1; l < MAX_LEVELS && (w > 1 || h > 1); l++) {
			w = Math.max(1, w >> 1);
			h = Math.max(1, h >> 1);
			setLevel(t, l, (long) w * h * t.depth * t.bytesPerPixel);
		}
	}

	/**
	 * The first two zalsalix frames of the caller's stack, preceded by the nearest
	 * gdx class seen before them.
	 */
	private static String owner(final char kind, final int id) {
		String gdx = null;
		String sim = "?";
		int frames = 0;
		for (final StackTraceElement f : new Throwable().getStackTrace()) {
			final String cls = f.getClassName();
			// Frames of this class and of ContextGL30 are skipped, so the owner names the code
			// that made the GL call.
			if (cls.startsWith("com.normerel.zalsalix.util.GlMemory") || cls.endsWith("ContextGL30")) {
				continue;
			}
			if (cls.startsWith("com.normerel.zalsalix.")) {
				final String frame = cls.substring(cls.lastIndexOf('.') + 1) + '.' + f.getMethodName();
				sim = frames == 0 ? frame : sim + '<' + frame;
				if (++frames == 2) {
					break;
				}
			}
			else if (gdx == null && frames == 0 && cls.startsWith("com.badlogic.gdx.")) {
				gdx = cls.substring(cls.lastIndexOf('.') + 1);
			}
		}
		// Built as kind, optional gdx class, then up to two frames innermost first. Buffers add
		// their target in hex, as "B:Mesh<A.b<C.d@8892".
		return kind + ":" + (gdx != null ? gdx + '<' : "") + sim + (id >= 0 ? '@' + Integer.toHexString(id) : "");
	}

	private static void ownerAdd(final String owner, final long bytes, final int objects) {
		long[] cell = OWNERS.get(owner);
		if (cell == null) {
			cell = new long[2];
			OWNERS.put(owner, cell);
		}
		cell[0] += bytes;
		cell[1] += objects;
	}

	/** One line of the biggest creation sites. */
	public static String owners() {
		final List<Map.Entry<String, long[]>> entries = new ArrayList<>(OWNERS.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
		final StringBuilder sb = new StringBuilder("top");
		for (int i = 0; i < entries.size() && i < OWNER_LINES; i++) {
			final long[] v = entries.get(i).getValue();
			// The list is sorted by bytes, largest first, so the first empty or negative owner
			// ends the useful part.
			if (v[0] <= 0) {
				break;
			}
			sb.append(String.format(Locale.ROOT, " %s=%.1fMB/%d", entries.get(i).getKey(), v[0] / 1048576.0, v[1]));
		}
		if (unknownFormats > 0) {
			sb.append(" unknown_formats=").append(unknownFormats);
		}
		return sb.toString();
	}

	public static void renderbufferStorage(
		final int internalFormat,
		final int width,
		final int height,
		final int samples) {
		if (renderbuffer == 0) {
			return;
		}
		Buf b = RENDERBUFFERS.get(renderbuffer);
		if (b == null) {
			b = new Buf(owner('R', -1));
			RENDERBUFFERS.put(renderbuffer, b);
			ownerAdd(b.owner, 0, 1);
		}
		// Samples below 1 count as one. The internal format is passed as both format arguments, so
		// the unsized fallback still resolves a plain format.
		final long bytes = (long) width * height * Math.max(1, samples)
			* bytesPerPixel(internalFormat, internalFormat, 0);
		renderbufferBytes += bytes - b.bytes;
		ownerAdd(b.owner, bytes - b.bytes, 0);
		b.bytes = bytes;
	}

	/**
	 * Forgets every tracked object, binding and total.
	 */
	public static void reset() {
		TEXTURES.clear();
		BUFFERS.clear();
		RENDERBUFFERS.clear();
		TEXTURE_BOUND.clear();
		BUFFER_BOUND.clear();
		ELEMENT_OF_VAO.clear();
		OWNERS.clear();
		unit = 0;
		vao = 0;
		renderbuffer = 0;
		textureBytes = bufferBytes = renderbufferBytes = 0;
	}

	private static void setLevel(final Tex t, final int level, final long bytes) {
		// A reupload of a level replaces its old size, so totals track live memory rather than
		// upload volume.
		final long delta = bytes - t.levels[level];
		t.levels[level] = bytes;
		t.total += delta;
		textureBytes += delta;
		ownerAdd(t.owner, delta, 0);
	}

	/**
	 * Texture bytes and counts grouped by number of levels, by size band and by
	 * internal format.
	 */
	public static String shape() {
		// A texture can have 0 to 16 filled levels, hence 17 slots.
		final long[] byLevels = new long[MAX_LEVELS + 1];
		final int[] countByLevels = new int[MAX_LEVELS + 1];
		final long[] bytesBySize = new long[6]; // <=16K <=64K <=256K <=1M <=4M more
		final int[] countBySize = new int[6];
		final Map<Integer, long[]> byFormat = new HashMap<>();
		final IntMap.Entries<Tex> it = TEXTURES.entries();
		while (it.hasNext()) {
			final Tex t = it.next().value;
			int levels = 0;
			for (final long l : t.levels) {
				if (l > 0) {
					levels++;
				}
			}
			byLevels[levels] += t.total;
			countByLevels[levels]++;
			// Bands are inclusive: a texture of exactly 65536 bytes falls in the <=64K band.
			final int band = t.total <= 16384 ? 0 : t.total <= 65536 ? 1
				: t.total <= 262144 ? 2 : t.total <= 1048576 ? 3 : t.total <= 4194304 ? 4 : 5;
			bytesBySize[band] += t.total;
			countBySize[band]++;
			final long[] cell = byFormat.get(t.format);
			if (cell == null) {
				byFormat.put(t.format, new long[] { t.total, 1 });
			}
			else {
				cell[0] += t.total;
				cell[1]++;
			}
		}
		final StringBuilder sb = new StringBuilder("shape levels");
		for (int l = 0; l <= MAX_LEVELS; l++) {
			if (countByLevels[l] > 0) {
				sb.append(String.format(Locale.ROOT, " %d=%.1fMB/%d", l, byLevels[l] / 1048576.0, countByLevels[l]));
			}
		}
		sb.append(" size<=16K,64K,256K,1M,4M,more");
		for (int i = 0; i < 6; i++) {
			sb.append(String.format(Locale.ROOT, " %.1fMB/%d", bytesBySize[i] / 1048576.0, countBySize[i]));
		}
		sb.append(" formats");
		for (final Map.Entry<Integer, long[]> e : byFormat.entrySet()) {
			sb.append(String.format(Locale.ROOT, " %x=%.1fMB/%d", e.getKey(), e.getValue()[0] / 1048576.0, e.getValue()[1]));
		}
		return sb.toString();
	}

	public static String summary() {
		// Megabytes are rounded to whole numbers; the object count is live textures, buffers and
		// renderbuffers.
		return String.format(
			Locale.ROOT,
			"gl_acct_mb=%.0f gl_tex_mb=%.0f gl_buf_mb=%.0f gl_rb_mb=%.0f gl_objs=%d",
			(textureBytes + bufferBytes + renderbufferBytes) / 1048576.0,
			textureBytes / 1048576.0,
			bufferBytes / 1048576.0,
			renderbufferBytes / 1048576.0,
			TEXTURES.size + BUFFERS.size + RENDERBUFFERS.size);
	}

	/** Level 0 also records the texture's size, bytes per pixel and format. */
	public static void texImage(
		final int target,
		final int level,
		final int internalFormat,
		final int width,
		final int height,
		final int depth,
		final int format,
		final int type) {
		final Tex t = boundTexture(target);
		if (t == null || level < 0 || level >= MAX_LEVELS) {
			return;
		}
		final int bytesPerPixel = bytesPerPixel(internalFormat, format, type);
		if (level == 0) {
			t.width = width;
			t.height = height;
			t.depth = depth;
			t.bytesPerPixel = bytesPerPixel;
			t.format = internalFormat;
		}
		setLevel(t, level, (long) width * height * depth * bytesPerPixel);
	}

	/**
	 * Bytes holds the last size stored, so the next upload or delete can subtract it.
	 */
	private static final class Buf {
		final String owner;
		long bytes;

		public Buf(final String owner) {
			this.owner = owner;
		}
	}

	/**
	 * Levels holds bytes per mip level; total is always their sum, kept by setLevel.
	 */
	private static final class Tex {
		final long[] levels = new long[MAX_LEVELS];
		final String owner;
		int width;
		int height;
		int depth = 1; // 1 until level 0 is uploaded
		int bytesPerPixel;
		int format;
		long total;

		public Tex(final String owner) {
			this.owner = owner;
		}
	}
}
