package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.ImageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the space left and right of the console pieces on wide screens by
 * repeating horizontal bands ("courses") of the {@code ConsoleTexture05} and
 * {@code ConsoleTexture06} skin textures out to the window edges.
 */
final class ConsoleSideFill extends AbstractUIFrame {
	private static final float PIECE_WIDTH = 0.256f;
	private static final float BOTTOM_HEIGHT = 0.192f;
	private static final float BOTTOM_TOP_V = 0.250f;
	private static final float TOP_HEIGHT = 0.032f;
	private static final float TOP_BOTTOM_V = 0.125f;
	private static final int OPAQUE = 128;
	private static final float JOINT_DARKNESS = 0.12f;
	private static final int WINDOW = 2;
	private static final int MIN_COURSE_ROWS = 2 * WINDOW + 2;
	private static final float MIN_REPEAT = 0.3f;
	/** Design x where the right piece begins */
	private static final float DESIGN_RIGHT = 0.800f;

	/**
	 * Holds analyses keyed by fingerprint, in access order and capped at 16 entries; index 0 holds
	 * the bottom courses and index 1 the top courses.
	 */
	private static final Map<Long, List<List<Course>>> ANALYSED = Collections
			.synchronizedMap(new LinkedHashMap<Long, List<List<Course>>>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean removeEldestEntry(final Map.Entry<Long, List<List<Course>>> eldest) {
					return size() > 16;
				}
			});

	private final ExtendViewport viewport;
	private final Piece left;
	private final Piece right;
	private final Piece rightOverlay;

	public ConsoleSideFill(final GameUI gameUI, final DataSource dataSource, final ExtendViewport viewport,
			final UIFrame parent) {
		super("ConsoleSideFill", parent);
		this.viewport = viewport;
		this.left = load(gameUI, dataSource, "ConsoleTexture05", true, true);
		this.right = load(gameUI, dataSource, "ConsoleTexture06", false, true);
		this.rightOverlay = load(gameUI, dataSource, "ConsoleTexture06Overlay", false, false);
	}

	/**
	 * A horizontal band of a piece together with the column span that is repeated
	 * to fill the side.
	 */
	static final class Course {
		/** Row band [fromRow, toRow) of the piece */
		int fromRow;
		int toRow;
		/** Column span [start, end) that is repeated */
		int start;
		int end;
		/** Column the first drawn slice begins (or ends, when flipped) at */
		int first;
	}

	private static final class Piece {
		Texture texture;
		int width;
		int height;
		/** First opaque row of each column at or below the analysed start row, or height if none */
		int[] firstOpaque;
		List<Course> bottom;
		List<Course> top;
	}

	/**
	 * Adds the mean per-row byte difference of two columns over the course's rows
	 * to {@code soFar}, stopping early once the result reaches {@code best}.
	 */
	private static float difference(final byte[] first, final byte[] second, final Course course, final float soFar,
			final float best) {
		// At least 1 so an empty course does not divide by zero.
		final int rows = Math.max(1, course.toRow - course.fromRow);
		int total = 0;
		// Each row of a column stripe holds 4 RGBA bytes, so row indices are shifted left by 2.
		final int end4 = course.toRow << 2;
		for (int i = course.fromRow << 2; i < end4; ) {
			// The early exit is checked every 64 bytes (16 pixels) rather than every byte.
			final int chunkEnd = Math.min(end4, i + 64);
			for (; i < chunkEnd; i++) {
				total += Math.abs((first[i] & 0xFF) - (second[i] & 0xFF));
			}
			// Once this fails the returned value is only known to be at least best; callers
			// compare with < so such a pair is never chosen.
			if ((float) total / rows + soFar >= best) {
				break;
			}
		}
		return (float) total / rows + soFar;
	}

	/** Hash of the image size, pixels and flip flag, used as the analysis cache key */
	private static long fingerprint(final ImageUtils.RgbaImage image, final boolean flip) {
		final ByteBuffer pixels = image.getPixels();
		// The flip flag is part of the key because flipped and unflipped analyses choose different
		// seams.
		long hash = image.getWidth() * 31L + image.getHeight() + (long) (flip ? 1 : 0);
		for (int i = pixels.position(); i < pixels.limit(); i++) {
			hash = hash * 1_099_511_628_211L ^ (pixels.get(i) & 0xFF);
		}
		return hash;
	}

	/**
	 * Chooses the repeated column span of a course and the column drawing starts
	 * from.
	 */
	private static void seam(final byte[][] columns, final Course course, final boolean flip) {
		final int width = columns.length;
		// Coarser search on wide images: width 256 gives step 1 and minRepeat 77, width 512 gives
		// step 2.
		final int step = Math.max(1, width / 256);
		final int minRepeat = Math.max(4, Math.round(width * MIN_REPEAT));
		course.start = 0;
		course.end = width;
		float best = Float.MAX_VALUE;
		// Find the pair of columns whose neighbourhoods match best, so the span between them tiles.
		for (int start = WINDOW; start < width - minRepeat - WINDOW; start += step) {
			for (int end = start + minRepeat; end < width - WINDOW; end += step) {
				float cost = 0f;
				for (int center = -WINDOW; center <= WINDOW && cost < best; center++) {
					cost = difference(columns[start + center], columns[end + center], course, cost, best);
				}
				if (cost < best) {
					best = cost;
					course.start = start;
					course.end = end;
				}
			}
		}

		// Pick the column that joins best onto the piece's own edge to begin drawing from.
		course.first = flip ? course.end : course.start;
		// Flipped slices end at first and unflipped ones begin there; the 4-column offset keeps
		// the first slice at least 4 columns wide.
		int lowAt = flip ? course.start + 4 : course.start;
		float lowAtCost = Float.MAX_VALUE;
		if (flip) {
			for (; lowAt <= course.end; lowAt++) {
				float cost = 0f;
				// A flipped fill is drawn leftward from the piece's left edge, so the candidate's
				// columns are compared with columns 0 to WINDOW.
				for (int x = 0; x <= WINDOW; x++) {
					cost = difference(columns[Math.min(width - 1, lowAt + x)], columns[x], course, cost,
							Float.MAX_VALUE);
				}
				if (cost < lowAtCost) {
					lowAtCost = cost;
					course.first = lowAt;
				}
			}
		} else {
			for (; lowAt <= course.end - 4; lowAt++) {
				float cost = 0f;
				// An unflipped fill is drawn rightward from the piece's right edge, so the columns
				// before the candidate are compared with the last columns.
				for (int x = 1; x <= WINDOW + 1; x++) {
					cost = difference(columns[Math.max(0, lowAt - x)], columns[width - x], course, cost,
							Float.MAX_VALUE);
				}
				if (cost < lowAtCost) {
					lowAtCost = cost;
					course.first = lowAt;
				}
			}
		}
	}

	/**
	 * Height in design units that the piece's opaque part reaches over the design x
	 * range [designLeft, designRight].
	 */
	private static float topOver(final Piece piece, final float designLeft, final float designRight,
			final boolean bar) {
		final int width = piece.width;
		// The right piece spans design x from DESIGN_RIGHT to DESIGN_RIGHT + PIECE_WIDTH, so 0.928
		// maps to half the width.
		int lowColumn = Math.round((designLeft - DESIGN_RIGHT) / PIECE_WIDTH * width);
		int highColumn = Math.round((designRight - DESIGN_RIGHT) / PIECE_WIDTH * width);
		// A range running past the piece covers the whole piece for the bar, and is 0 for other
		// pieces when it starts past the end.
		if (highColumn >= width) {
			if (bar) {
				lowColumn = 0;
			} else if (lowColumn >= width) {
				return 0f;
			}
			highColumn = width - 1;
		}
		final int lastColumn = width - 1;
		int x = Math.max(0, Math.min(lastColumn, lowColumn));
		final int high = Math.max(x, Math.min(lastColumn, highColumn));
		int bottomMost = piece.height;
		for (; x <= high; x++) {
			bottomMost = Math.min(bottomMost, piece.firstOpaque[x]);
		}
		// Rows count from the top and the piece is PIECE_WIDTH tall in design units: height 256
		// and first opaque row 64 gives 0.75 * 0.256 = 0.192; no opaque row gives 0.
		return (1f - (float) bottomMost / piece.height) * PIECE_WIDTH;
	}

	/**
	 * Fills the horizontal range [left, right] with the piece's courses, mapping the
	 * texture rows between {@code sourceOnScreen} and {@code sourceFull} onto a band
	 * of the given thickness starting at {@code columnOnScreen}. Flipped fills are
	 * laid out from right to left.
	 */
	private void fill(final SpriteBatch batch, final Piece piece, final boolean flip, final float left,
			final float right, final float columnOnScreen, final float thickness, final float sourceOnScreen,
			final float sourceFull, final List<Course> courses, final float columnWorld) {
		final float scale = columnWorld / piece.width;
		final float sourceSpan = sourceFull - sourceOnScreen;
		final float sourceRows = piece.height * sourceSpan;
		for (Course course : courses) {
			final float sliceTop = (float) course.fromRow / piece.height;
			final float sliceBottom = (float) course.toRow / piece.height;
			// Texture rows run top-down and screen y bottom-up: v = sourceFull lands at
			// columnOnScreen and v = sourceOnScreen at columnOnScreen + thickness.
			final float bottom = (sourceFull - sliceBottom) / sourceSpan * thickness + columnOnScreen;
			final float height = (sourceFull - sliceTop) / sourceSpan * thickness + columnOnScreen - bottom;
			// The negated comparisons also skip NaN values.
			if (!(height <= 0f) && !(sourceRows <= 0f)) {
				if (flip) {
					int last = course.first;
					float x = right;
					while (x > left) {
						// The first slice ends at course.first, later slices repeat [start, end),
						// and the leftmost slice is clipped and keeps its right part.
						final float worldWidth = Math.min((last - course.start) * scale, x - left);
						final float u1 = (float) last / piece.width;
						x -= worldWidth;
						batch.draw(piece.texture, x, bottom, worldWidth, height, u1 - worldWidth / scale / piece.width,
								sliceBottom, u1, sliceTop);
						last = course.end;
					}
				} else {
					int from = course.first;
					float x = left;
					while (x < right) {
						// The first slice begins at course.first, later slices repeat [start,
						// end), and the last slice is clipped at right.
						final float worldWidth = Math.min((course.end - from) * scale, right - x);
						final float u0 = (float) from / piece.width;
						batch.draw(piece.texture, x, bottom, worldWidth, height, u0, sliceBottom,
								u0 + worldWidth / scale / piece.width, sliceTop);
						x += worldWidth;
						from = course.start;
					}
				}
			}
		}
	}

	private static Piece load(final GameUI gameUI, final DataSource dataSource, final String skinField,
			final boolean flip, final boolean analyse) {
		final String path = gameUI.trySkinField(skinField);
		// A skin lookup that returns the field name itself counts as missing; a null piece turns
		// off drawing on that side.
		if (path == null || path.isEmpty() || path.equals(skinField)) {
			return null;
		}
		final Texture texture = gameUI.loadTexture(path, false);
		if (texture == null) {
			return null;
		}
		final int dot = path.lastIndexOf('.');
		final ImageUtils.RgbaImage image;
		try {
			// The pixels are read from the .blp image for analysis, while the texture loaded above
			// is what gets drawn.
			image = ImageUtils.getAnyExtensionRgbaImage(dataSource, (dot != -1 ? path.substring(0, dot) : path) + ".blp",
					"texture", true);
		} catch (final IOException | RuntimeException exc) {
			return null;
		}
		final int width = image.getWidth();
		final int height = image.getHeight();
		// Smaller images cannot fit the seam windows and the minimum repeat.
		if (width < 16 || height < 16) {
			return null;
		}
		final Piece piece = new Piece();
		piece.texture = texture;
		piece.width = width;
		piece.height = height;
		piece.firstOpaque = firstOpaque(image, Math.round(height * BOTTOM_TOP_V));
		// The overlay is used only for its opaque rows in rightTop.
		if (!analyse) {
			piece.bottom = Collections.emptyList();
			piece.top = Collections.emptyList();
			return piece;
		}

		final long key = fingerprint(image, flip);
		List<List<Course>> courses = ANALYSED.get(key);
		if (courses == null) {
			final byte[][] stripes = readColumns(image);
			courses = new ArrayList<>(2);
			// Height 256 gives bottom rows 64 to 256 and top rows 0 to 32; the top band always has
			// at least 1 row.
			courses.add(courses(stripes, Math.round(height * BOTTOM_TOP_V), height, flip));
			courses.add(courses(stripes, 0, Math.max(1, Math.round(height * TOP_BOTTOM_V)), flip));
			ANALYSED.put(key, courses);
		}
		piece.bottom = courses.get(0);
		piece.top = courses.get(1);
		return piece;
	}

	/** Copies the RGBA bytes of each image column into its own array */
	private static byte[][] readColumns(final ImageUtils.RgbaImage image) {
		final int height = image.getHeight();
		final int width = image.getWidth();
		final ByteBuffer buffer = image.getPixels();
		final int base = buffer.position();
		// Column-major copy, so each column can be compared as one contiguous array indexed (y <<
		// 2) + channel.
		final byte[][] stripes = new byte[width][height << 2];
		for (int x = 0; x < width; x++) {
			// the outermost columns take their inner neighbour's pixels
			final int fromX = x == 0 ? 1 : x == width - 1 ? width - 2 : x;
			final byte[] stripe = stripes[x];
			for (int y = 0; y < height; y++) {
				final int source = base + ((y * width + fromX) << 2);
				for (int channel = 0; channel < 4; channel++) {
					stripe[(y << 2) + channel] = buffer.get(source + channel);
				}
			}
		}
		return stripes;
	}

	/**
	 * Splits the rows [fromRow, top) into courses, cutting at rows that are
	 * noticeably darker than their surroundings, and finds the seam of each.
	 */
	public static List<Course> courses(final byte[][] columns, final int fromRow, final int top,
			final boolean flip) {
		final int width = columns.length;
		final int rows = top - fromRow;
		final float[] trace = new float[rows];
		for (int row = 0; row < rows; row++) {
			// Mean of RGB weighted by alpha, so transparent rows count as dark.
			float brightness = 0f;
			for (byte[] stripe : columns) {
				final int from = (fromRow + row) << 2;
				brightness += ((stripe[from] & 0xFF) + (stripe[from + 1] & 0xFF) + (stripe[from + 2] & 0xFF)) / 3f
						* ((stripe[from + 3] & 0xFF) / 255f);
			}
			trace[row] = brightness / width;
		}
		// A row is a cut when it is the darkest of its close neighbours and clearly darker than
		// the mean of the surrounding rows.
		final List<Integer> cuts = new ArrayList<>();
		cuts.add(0);
		// Candidates stay MIN_COURSE_ROWS rows from both ends so the ±6 neighbourhood stays in
		// range; a band shorter than 13 rows gets no inner cuts and becomes one course.
		for (int row = MIN_COURSE_ROWS; row < rows - MIN_COURSE_ROWS; row++) {
			float lowest = 0;
			boolean congested = false;
			for (int offset = -MIN_COURSE_ROWS; offset <= MIN_COURSE_ROWS; offset++) {
				lowest += trace[row + offset];
				if (offset != 0 && Math.abs(offset) <= WINDOW && trace[row + offset] < trace[row]) {
					congested = true;
				}
			}
			// 13 is the size of the neighbourhood, 2 * MIN_COURSE_ROWS + 1, so it must change
			// together with MIN_COURSE_ROWS.
			lowest /= 13;
			// A cut needs the row to be more than 12% darker than the neighbourhood mean (mean 100
			// means below 88) and at least MIN_COURSE_ROWS rows after the previous cut.
			if (!congested && lowest - trace[row] > lowest * JOINT_DARKNESS
					&& row - cuts.get(cuts.size() - 1) >= MIN_COURSE_ROWS) {
				cuts.add(row);
			}
		}
		cuts.add(rows);
		final List<Course> courses = new ArrayList<>();
		for (int i = 0; i < cuts.size() - 1; i++) {
			final Course course = new Course();
			course.fromRow = fromRow + cuts.get(i);
			course.toRow = fromRow + cuts.get(i + 1);
			seam(columns, course, flip);
			courses.add(course);
		}
		return courses;
	}

	/** The first opaque row at or below fromRow in each column, or height when there is none */
	private static int[] firstOpaque(final ImageUtils.RgbaImage image, final int fromRow) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final ByteBuffer buffer = image.getPixels();
		final int base = buffer.position();
		final int[] result = new int[width];
		for (int x = 0; x < width; x++) {
			result[x] = height;
			for (int y = fromRow; y < height; y++) {
				if ((buffer.get(base + (((y * width + x) << 2) + 3)) & 0xFF) >= OPAQUE) {
					result[x] = y;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void internalRender(final SpriteBatch batch, final BitmapFont font, final GlyphLayout layout) {
		final float minimumWindowWidth = this.viewport.getMinWorldWidth();
		// The viewport grows evenly on both sides, so left is negative on screens wider than the
		// minimum.
		final float left = (minimumWindowWidth - this.viewport.getWorldWidth()) / 2f;
		final float right = left + this.viewport.getWorldWidth();
		// The console pieces reach PIECE_WIDTH beyond each side of the minimum world width, and
		// only the area outside that is filled.
		final float barColumnLeft = -GameUI.convertX(this.viewport, PIECE_WIDTH);
		final float barColumnRight = minimumWindowWidth + GameUI.convertX(this.viewport, PIECE_WIDTH);
		final float cornerBottom = GameUI.convertY(this.viewport, 0.600f);
		// The top band ends at design y 0.6, or lower at the world top when the world is shorter.
		final float cornerTop = Math.min(cornerBottom, this.viewport.getWorldHeight());
		final float topStrokeHeight = GameUI.convertY(this.viewport, TOP_HEIGHT);
		final float columnWorld = GameUI.convertX(this.viewport, PIECE_WIDTH);
		final float bottomHeight = GameUI.convertY(this.viewport, BOTTOM_HEIGHT);
		if (this.left != null && left < barColumnLeft) {
			fill(batch, this.left, true, left, barColumnLeft, 0f, bottomHeight, BOTTOM_TOP_V, 1f, this.left.bottom,
					columnWorld);
			// TOP_BOTTOM_V of the piece height is 0.125 * 0.256 = 0.032 design units, which is
			// TOP_HEIGHT.
			fill(batch, this.left, true, left, barColumnLeft, cornerTop - topStrokeHeight, topStrokeHeight, 0f,
					TOP_BOTTOM_V, this.left.top, columnWorld);
		}
		if (this.right != null && right > barColumnRight) {
			fill(batch, this.right, false, barColumnRight, right, 0f, bottomHeight, BOTTOM_TOP_V, 1f,
					this.right.bottom, columnWorld);
			fill(batch, this.right, false, barColumnRight, right, cornerTop - topStrokeHeight, topStrokeHeight, 0f,
					TOP_BOTTOM_V, this.right.top, columnWorld);
		}
	}

	/**
	 * Height in design units that the right piece, or its overlay where higher,
	 * reaches over the design x range [from, to]; NaN without a right piece.
	 */
	public float rightTop(final float from, final float to) {
		if (this.right == null) {
			return Float.NaN;
		}
		final float base = topOver(this.right, from, to, true);
		if (this.rightOverlay != null) {
			return Math.max(base, topOver(this.rightOverlay, from, to, false));
		}
		return base;
	}
}
