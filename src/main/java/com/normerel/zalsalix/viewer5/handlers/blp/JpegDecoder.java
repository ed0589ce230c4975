/*
 * Decodes a JPEG byte array into a buffer of 8-bit samples, interleaved per pixel, and records the
 * width, height and component count. decode wraps decodeSegments, which walks the marker segments.
 * Along the way it fills the quantization and Huffman table slots and builds Component records
 * from the frame header. Each SOS segment is handed to decodeScan for sequential frames or to a
 * ProgressiveScan for progressive ones. Both return the offset of the next marker so the segment
 * loop can resume there. Sequential scans write samples as each block finishes, while progressive
 * scans accumulate coefficients that are turned into samples after EOI. interleave then expands
 * any subsampled planes to full size.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

import java.io.IOException;
import java.util.Arrays;

/**
 * Small JPEG decoder for Huffman-coded sequential (SOF0/SOF1) and progressive (SOF2) frames. Lossless frames are
 * rejected with an {@link IOException}.
 *
 * This is a straightforward textbook JPEG decode (ITU-T T.81): SOI → segments (DQT/DHT/SOFn/DRI/SOS/EOI) →
 * per-component Huffman decode (DC differentials + AC run-length) → dequantize → zig-zag → direct 8x8 inverse DCT →
 * level shift, reassembled into an interleaved sample buffer.
 */
public final class JpegDecoder {

	// Guards against hostile headers declaring enormous frames.
	private static final int MAX_PIXELS = 64 * 1024 * 1024;

	// Standard JPEG "zig-zag" ordering of an 8x8 coefficient block.
	private static final int[] ZIGZAG = {
			0, 1, 8, 16, 9, 2, 3, 10,
			17, 24, 32, 25, 18, 11, 4, 5,
			12, 19, 26, 33, 40, 48, 41, 34,
			27, 20, 13, 6, 7, 14, 21, 28,
			35, 42, 49, 56, 57, 50, 43, 36,
			29, 22, 15, 23, 30, 37, 44, 51,
			58, 59, 52, 45, 38, 31, 39, 46,
			53, 60, 61, 54, 47, 55, 62, 63
	};

	// IDCT basis: IDCT_COSINES[x][u] = c(u) * cos((2x + 1) * u * PI / 16) / 2, precomputed once.
	private static final float[][] IDCT_COSINES = new float[8][8];
	static {
		// Worked values: x=0,u=0 gives 1 * sqrt(0.5) / 2 ≈ 0.3536, and x=0,u=1 gives cos(PI/16) /
		// 2 ≈ 0.4904. Applying the factor once per axis yields the 1/4 c(u) c(v) scale of the 2-D
		// inverse transform.
		for (int x = 0; x < 8; x++) {
			for (int u = 0; u < 8; u++) {
				final double cosine = Math.cos(((2 * x + 1) * u * Math.PI) / 16.0);
				final double constant = u == 0 ? Math.sqrt(0.5) : 1.0;
				IDCT_COSINES[x][u] = (float) (cosine * constant / 2.0);
			}
		}
	}

	private final int width;
	private final int height;
	private final int componentCount;
	/**
	 * Holds width * height * componentCount bytes, with componentCount consecutive samples per
	 * pixel in frame component order, as built by interleave.
	 */
	private final byte[] components;

	private JpegDecoder(final int width, final int height, final int componentCount, final byte[] components) {
		this.width = width;
		this.height = height;
		this.componentCount = componentCount;
		this.components = components;
	}

	/**
	 * Converts index and null failures from truncated or malformed input into IOException, so
	 * callers deal with a single checked exception. One example is a scan that selects a table
	 * slot that was never defined.
	 */
	public static JpegDecoder decode(final byte[] data) throws IOException {
		try {
			return decodeSegments(data);
		}
		catch (final ArrayIndexOutOfBoundsException | NullPointerException exception) {
			throw new IOException("The JPEG data is damaged or cut short (" + exception + ")", exception);
		}
	}

	private static JpegDecoder decodeSegments(final byte[] data) throws IOException {
		// Requires at least four bytes and an SOI marker (FF D8) at the start.
		if ((data.length < 4) || ((data[0] & 0xFF) != 0xFF) || ((data[1] & 0xFF) != 0xD8)) {
			throw new IOException("Not a JPEG stream");
		}

		int frameWidth = 0;
		int frameHeight = 0;
		Component[] frameComponents = null;
		int restartInterval = 0;
		boolean progressive = false;
		// Four slots per table kind, indexed by the low nibble of the table id. A later definition
		// with the same id replaces the earlier one, so each scan uses whatever tables were
		// defined before it.
		final int[][] quantTables = new int[4][];
		final HuffmanTable[] dcTables = new HuffmanTable[4];
		final HuffmanTable[] acTables = new HuffmanTable[4];

		int position = 2; // after SOI
		while (position < data.length) {
			if ((data[position] & 0xFF) != 0xFF) {
				position++; // resync past garbage between segments
				continue;
			}
			// If 0xFF is the last byte of the data, reading the marker byte fails with an index
			// error, which decode reports as damaged data.
			final int marker = data[position + 1] & 0xFF;
			// A second 0xFF is a fill byte. Stepping over the pair moves on to the next byte,
			// which may be the real marker code.
			if ((marker == 0xD8) || ((marker >= 0xD0) && (marker <= 0xD7)) || (marker == 0xFF)) {
				position += 2; // SOI, restart marker outside scans, or fill byte: no length field
				continue;
			}
			if (marker == 0xD9) { // EOI
				break;
			}
			// The length field counts its own two bytes but not the marker, hence segmentEnd =
			// position + 2 + length. Example: one 8-bit DQT table has length 67, and 1 id byte
			// plus 64 entries end exactly at position + 69.
			final int segmentLength = ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
			final int payload = position + 4;
			final int segmentEnd = position + 2 + segmentLength;
			switch (marker) {
				case 0xC0:
				case 0xC1:
				case 0xC2:
					// SOF1 is decoded exactly like SOF0. The sample precision byte at payload is
					// not read, so dimensions start at payload + 1.
					progressive = marker == 0xC2;
					frameHeight = ((data[payload + 1] & 0xFF) << 8) | (data[payload + 2] & 0xFF);
					frameWidth = ((data[payload + 3] & 0xFF) << 8) | (data[payload + 4] & 0xFF);
					final int count = data[payload + 5] & 0xFF;
					if ((frameWidth <= 0) || (frameHeight <= 0)
							|| ((long) frameWidth * frameHeight > MAX_PIXELS) || (count < 1)
							|| (count > 4)) {
						throw new IOException(
								"Bad JPEG frame " + frameWidth + "x" + frameHeight + " with " + count + " components");
					}
					frameComponents = new Component[count];
					for (int i = 0; i < count; i++) {
						final Component component = new Component();
						// Each component entry is three bytes: id, sampling nibbles and
						// quantization table index.
						component.id = data[payload + 6 + i * 3] & 0xFF;
						final int samplingFactors = data[payload + 7 + i * 3] & 0xFF;
						// The high nibble is the horizontal factor and the low nibble the vertical
						// one, so 0x21 gives 2 by 1.
						component.horizontalSampling = samplingFactors >> 4;
						component.verticalSampling = samplingFactors & 0xF;
						component.quantizationTable = data[payload + 8 + i * 3] & 0xFF;
						if ((component.horizontalSampling < 1) || (component.horizontalSampling > 4)
								|| (component.verticalSampling < 1) || (component.verticalSampling > 4)
								|| (component.quantizationTable >= quantTables.length)) {
							throw new IOException("Bad JPEG component " + component.id + " with sampling "
									+ component.horizontalSampling + "x" + component.verticalSampling
									+ " and quantization table " + component.quantizationTable);
						}
						frameComponents[i] = component;
					}
					// The sample and coefficient arrays are sized as MCU count times h times v
					// times 64, so that product must fit in an int for every component.
					final long frameMcus = (long) mcusPerLine(frameComponents, frameWidth)
							* mcusPerColumn(frameComponents, frameHeight);
					for (final Component component : frameComponents) {
						if ((frameMcus * component.horizontalSampling * component.verticalSampling
								* 64) > Integer.MAX_VALUE) {
							throw new IOException("Bad JPEG frame " + frameWidth + "x" + frameHeight
									+ " for its component sampling");
						}
					}
					if (progressive) {
						// Coefficient blocks accumulate across the multiple progressive scans and are
						// dequantized into pixels once, after the final scan.
						prepareComponents(frameComponents, frameWidth, frameHeight);
						for (final Component component : frameComponents) {
							// Multiplication binds tighter than the shift, so this is blocks per
							// line times blocks per column times 64 coefficients.
							component.coefficients = new int[component.blocksPerLine * component.blocksPerColumn << 6];
						}
					}
					break;
				case 0xC3:
					throw new IOException("Lossless JPEG is not supported");
				case 0xDB:
					// A DQT segment may hold several tables. In the leading byte of each, the high
					// nibble selects 8-bit entries (0) or 16-bit entries, and the low nibble is
					// the id. Entries arrive in zig-zag order and are stored at natural 8x8
					// positions through ZIGZAG, which matches the layout storeBlock multiplies
					// against.
					int tablePosition = payload;
					while (tablePosition < segmentEnd) {
						final int precisionAndId = data[tablePosition] & 0xFF;
						tablePosition++;
						final int[] table = new int[64];
						for (int i = 0; i < 64; i++) {
							if ((precisionAndId >> 4) == 0) {
								table[ZIGZAG[i]] = data[tablePosition] & 0xFF;
								tablePosition++;
							}
							else {
								table[ZIGZAG[i]] = ((data[tablePosition] & 0xFF) << 8)
										| (data[tablePosition + 1] & 0xFF);
								tablePosition += 2;
							}
						}
						quantTables[precisionAndId & 0xF] = table;
					}
					break;
				case 0xC4:
					// Each DHT table is a class/id byte, 16 code-length counts, then its symbols.
					// Summing the counts finds where the next table begins. Class 0 is DC; any
					// other class is stored as AC.
					int huffmanPosition = payload;
					while (huffmanPosition < segmentEnd) {
						final int classAndId = data[huffmanPosition] & 0xFF;
						int valueCount = 0;
						for (int i = 0; i < 16; i++) {
							valueCount += data[huffmanPosition + 1 + i] & 0xFF;
						}
						final HuffmanTable table = new HuffmanTable(data, huffmanPosition + 1,
								huffmanPosition + 17);
						if ((classAndId >> 4) == 0) {
							dcTables[classAndId & 0xF] = table;
						}
						else {
							acTables[classAndId & 0xF] = table;
						}
						huffmanPosition += 17 + valueCount;
					}
					break;
				case 0xDD:
					// The restart interval is counted in MCUs, and 0 turns restart handling off.
					restartInterval = ((data[payload] & 0xFF) << 8) | (data[payload + 1] & 0xFF);
					break;
				case 0xDA:
					if (frameComponents == null) {
						throw new IOException("Scan before frame header");
					}
					final int scanComponentCount = data[payload] & 0xFF;
					final Component[] scanComponents = new Component[scanComponentCount];
					for (int i = 0; i < scanComponentCount; i++) {
						final int componentId = data[payload + 1 + i * 2] & 0xFF;
						final int tableSelectors = data[payload + 2 + i * 2] & 0xFF;
						// Selectors are only checked against the slot count. The Huffman lookup
						// needs the chosen slot to have been filled by an earlier DHT.
						if (((tableSelectors >> 4) >= dcTables.length) || ((tableSelectors & 0xF) >= acTables.length)) {
							throw new IOException("Bad JPEG scan table selectors " + tableSelectors);
						}
						// Table bindings are stored on the Component itself, so they stay in
						// effect for later scans until a scan rebinds them. An id that matches no
						// frame component leaves a null entry in scanComponents.
						for (final Component component : frameComponents) {
							if (component.id == componentId) {
								component.dcTable = tableSelectors >> 4;
								component.acTable = tableSelectors & 0xF;
								scanComponents[i] = component;
							}
						}
					}
					if (progressive) {
						// After the component list come Ss, Se and a byte whose high nibble is the
						// previous bit position (Ah) and whose low nibble is the current one (Al).
						final int spectralStart = data[payload + 1 + scanComponentCount * 2] & 0xFF;
						final int spectralEnd = data[payload + 2 + scanComponentCount * 2] & 0xFF;
						final int successiveApproximation = data[payload + 3 + scanComponentCount * 2] & 0xFF;
						position = new ProgressiveScan(data, segmentEnd, frameComponents, scanComponents, frameWidth,
								frameHeight, restartInterval, dcTables, acTables, spectralStart, spectralEnd,
								successiveApproximation >> 4, successiveApproximation & 0xF).decode();
					}
					else {
						position = decodeScan(data, segmentEnd, frameComponents, scanComponents, frameWidth,
								frameHeight, restartInterval, quantTables, dcTables, acTables);
					}
					// Skips the position = segmentEnd step below, because entropy-coded data
					// follows the scan header rather than ending at segmentEnd.
					continue; // position already points past the entropy-coded data
				default:
					// APPn, COM and any other segment are skipped using their length field.
					break;
			}
			position = segmentEnd;
		}

		if (frameComponents == null) {
			throw new IOException("Missing JPEG frame header");
		}
		if (progressive) {
			// Dequantize + IDCT each block's accumulated coefficients into the sample planes.
			final int[] block = new int[64];
			final float[] output = new float[64];
			final float[] temp = new float[64];
			for (final Component component : frameComponents) {
				for (int row = 0; row < component.blocksPerColumn; row++) {
					for (int column = 0; column < component.blocksPerLine; column++) {
						// Block (row, column) starts at (row * blocksPerLine + column) * 64 in the
						// flat coefficient array.
						System.arraycopy(component.coefficients, (row * component.blocksPerLine + column) << 6, block,
								0, 64);
						storeBlock(component, quantTables, block, output, temp, row, column);
					}
				}
			}
		}
		return new JpegDecoder(frameWidth, frameHeight, frameComponents.length,
				interleave(frameComponents, frameWidth, frameHeight));
	}

	/**
	 * Sizes each component's block grid as the MCU count times its sampling factor, so the grid
	 * covers whole MCUs including padding. Example: width 100 with max horizontal factor 2 gives 7
	 * MCUs per line, so factor 1 gets 7 blocks (56 samples) and factor 2 gets 14 blocks (112
	 * samples). The sample plane is allocated only once, so later scans keep earlier samples.
	 */
	private static void prepareComponents(final Component[] components, final int width, final int height) {
		final int mcusPerLine = mcusPerLine(components, width);
		final int mcusPerColumn = mcusPerColumn(components, height);
		for (final Component component : components) {
			component.blocksPerLine = mcusPerLine * component.horizontalSampling;
			component.blocksPerColumn = mcusPerColumn * component.verticalSampling;
			if (component.samples == null) {
				component.samples = new byte[(component.blocksPerLine * component.blocksPerColumn) << 6];
			}
		}
	}

	/** Decodes one sequential scan and returns the position of the marker that follows its entropy-coded data. */
	private static int decodeScan(final byte[] data, final int compressedStart, final Component[] frameComponents,
								  final Component[] scanComponents, final int width, final int height,
								  final int restartInterval, final int[][] quantTables, final HuffmanTable[] dcTables,
								  final HuffmanTable[] acTables) throws IOException {
		prepareComponents(frameComponents, width, height);
		final int mcusPerLine = mcusPerLine(frameComponents, width);
		final int mcusPerColumn = mcusPerColumn(frameComponents, height);
		final BitReader reader = new BitReader(data, compressedStart);
		final int[] block = new int[64];
		final float[] temp = new float[64];
		final float[] samples = new float[64];
		// An interleaved scan, meaning more than one component, carries h x v blocks of each of
		// its components per MCU in raster order.
		final boolean interleaved = scanComponents.length != 1;
		int maxHorizontal = 1;
		int maxVertical = 1;
		for (final Component component : frameComponents) {
			maxHorizontal = Math.max(maxHorizontal, component.horizontalSampling);
			maxVertical = Math.max(maxVertical, component.verticalSampling);
		}
		// A single-component sequential scan walks only the blocks of the component's real area,
		// not the MCU padding, one block per MCU.
		final int scanBlocksPerLine = interleaved ? 0
				: (width * scanComponents[0].horizontalSampling + (maxHorizontal << 3) - 1) / (maxHorizontal << 3);
		// Example: width 100 with max factor 2. A chroma scan with h=1 walks (100 + 15) / 16 = 7
		// blocks per line, and a luma scan with h=2 walks (200 + 15) / 16 = 13, one fewer than its
		// 14-block padded grid.
		final int mcuCount = interleaved ? mcusPerLine * mcusPerColumn
				: scanBlocksPerLine * ((height * scanComponents[0].verticalSampling + (maxVertical << 3) - 1)
						/ (maxVertical << 3));
		for (int mcu = 0; mcu < mcuCount; mcu++) {
			// At each restart boundary the reader discards leftover bits and moves past the next
			// RSTn marker. The DC predictors of the scan's components are then reset to zero.
			if ((restartInterval > 0) && (mcu > 0) && ((mcu % restartInterval) == 0)) {
				reader.resetForRestart();
				for (final Component component : scanComponents) {
					component.dcPredictor = 0;
				}
			}
			if (interleaved) {
				final int mcuY = mcu / mcusPerLine;
				final int mcuX = mcu % mcusPerLine;
				for (final Component component : scanComponents) {
					for (int v = 0; v < component.verticalSampling; v++) {
						for (int h = 0; h < component.horizontalSampling; h++) {
							decodeBlock(reader, component, quantTables, dcTables, acTables, block, samples, temp,
									mcuY * component.verticalSampling + v, mcuX * component.horizontalSampling + h);
						}
					}
				}
			}
			else {
				final Component component = scanComponents[0];
				// A non-interleaved scan counts one block per MCU, so the block position comes
				// straight from the MCU index divided by the scan's own line width.
				decodeBlock(reader, component, quantTables, dcTables, acTables, block, samples, temp,
						mcu / scanBlocksPerLine, mcu % scanBlocksPerLine);
			}
		}

		// Skip to the next marker so the segment loop resumes on a known boundary.
		int position = reader.position;
		// Stops at an 0xFF that is followed by neither 00 nor RST0–RST7. This steps over stuffed
		// bytes and restart markers left inside the data. When no such marker exists it returns
		// data.length, which ends the segment loop.
		while (position + 1 < data.length) {
			if (((data[position] & 0xFF) == 0xFF) && ((data[position + 1] & 0xFF) != 0x00)
					&& (((data[position + 1] & 0xFF) < 0xD0) || ((data[position + 1] & 0xFF) > 0xD7))) {
				return position;
			}
			position++;
		}
		return data.length;
	}

	/** Baseline single decode: entropy-decode one block, then dequantize + IDCT straight into the sample plane. */
	private static void decodeBlock(final BitReader reader, final Component component, final int[][] quantTables,
									final HuffmanTable[] dcTables, final HuffmanTable[] acTables, final int[] block,
									final float[] data, final float[] temp, final int blockRow,
									final int blockColumn) throws IOException {
		// Cleared because only nonzero AC coefficients are written below.
		Arrays.fill(block, 0);
		final int diffLength = reader.decode(dcTables[component.dcTable]);
		// The DC symbol gives a bit count; that many bits are read, sign-extended, and added to
		// the component's running predictor.
		component.dcPredictor += diffLength == 0 ? 0 : extend(reader.receive(diffLength), diffLength);
		block[0] = component.dcPredictor;

		int index = 1;
		while (index < 64) {
			// The high nibble is the number of zero coefficients to skip, and the low nibble is
			// the bit size of the next value.
			final int rs = reader.decode(acTables[component.acTable]);
			final int run = rs >> 4;
			final int size = rs & 0xF;
			if (size == 0) {
				// run is a nibble, so this branch is exactly run 15 with size 0.
				if (run >= 15) {
					index += 16; // ZRL: 16 zero coefficients
					continue;
				}
				break; // EOB: rest of the block is zero
			}
			index += run;
			// A run that would reach past index 63 ends the block without writing anything.
			if (index > 63) {
				break;
			}
			block[ZIGZAG[index]] = extend(reader.receive(size), size);
			index++;
		}

		storeBlock(component, quantTables, block, data, temp, blockRow, blockColumn);
	}

	/** Dequantize + inverse-DCT a coefficient block and store its level-shifted samples into the plane. */
	private static void storeBlock(final Component component, final int[][] quantTables, final int[] block,
								   final float[] data, final float[] temp, final int blockRow, final int blockColumn) {
		// Blocks outside the component's grid are still read from the bitstream but their samples
		// are discarded.
		if ((blockRow >= component.blocksPerColumn) || (blockColumn >= component.blocksPerLine)) {
			return; // non-interleaved scan padding beyond the component's real sample area
		}

		// Dequantization is folded into the first pass by multiplying each coefficient by the
		// table entry at the same natural index.
		final int[] table = quantTables[component.quantizationTable];
		// 2-D 8x8 inverse DCT, computed separably: along each coefficient row first, then along each column.
		for (int v = 0; v < 8; v++) {
			// Row pass: temp[v][x] = sum over u of C[x][u] * F[v][u] * Q[v][u].
			for (int x = 0; x < 8; x++) {
				float sum = 0;
				for (int u = 0; u < 8; u++) {
					final int index = (v << 3) + u;
					sum += IDCT_COSINES[x][u] * block[index] * table[index];
				}
				temp[(v << 3) + x] = sum;
			}
		}
		// Column pass: sample (x, y) = sum over v of C[y][v] * temp[v][x]. Example: a lone
		// dequantized DC of 8 gives 8 * 0.3536 * 0.3536 = 1 everywhere, so every sample becomes
		// 129 after the level shift.
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				float sum = 0;
				for (int v = 0; v < 8; v++) {
					sum += IDCT_COSINES[y][v] * temp[(v << 3) + x];
				}
				data[(y << 3) + x] = sum;
			}
		}

		// Rows are strided by the padded plane width, not the image width.
		final int bytesPerLine = component.blocksPerLine << 3;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Level shift by 128, round, then clamp to 0..255. For example, -130.4 becomes -2
				// and then 0.
				final int value = Math.round(data[(y << 3) + x] + 128);
				component.samples[((blockRow << 3) + y) * bytesPerLine + (blockColumn << 3) + x] = (byte) Math.max(0,
						Math.min(255, value));
			}
		}
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getComponentCount() {
		return this.componentCount;
	}

	/**
	 * Returns the decoder's own array, not a copy.
	 */
	public byte[] getComponents() {
		return this.components;
	}

	/** One color component's frame geometry, Huffman/quantization table binding and decoded sample plane. */
	private static final class Component {
		int id;
		int horizontalSampling;
		int verticalSampling;
		int quantizationTable;
		int dcTable;
		int acTable;
		/**
		 * Running DC value. Every DC difference decoded for this component is added to it, and it
		 * is set to zero at restart boundaries.
		 */
		int dcPredictor;
		/**
		 * Padded grid size in blocks, set by prepareComponents. The sample plane is blocksPerLine
		 * * 8 samples wide.
		 */
		int blocksPerLine;
		int blocksPerColumn;
		byte[] samples;
		int[] coefficients; // Accumulated over progressive scans; only allocated for progressive frames.
	}

	/** Byte reader over the entropy-coded segment: unstuffs 0xFF 0x00 and stops at markers. */
	private static final class BitReader {
		private final byte[] data;
		private int position;
		/**
		 * bitBuffer holds the current byte and bitCount how many of its bits are still unread.
		 * Bits are consumed from the most significant end.
		 */
		private int bitBuffer;
		private int bitCount;

		public BitReader(final byte[] data, final int position) {
			this.data = data;
			this.position = position;
		}

		public int readBit() throws IOException {
			if (this.bitCount == 0) {
				if (this.position >= this.data.length) {
					throw new IOException("Unexpected end of JPEG data");
				}
				int next = this.data[this.position++] & 0xFF;
				// FF 00 is a stuffed data byte, so the 00 is skipped. Any other byte after FF is a
				// marker: position steps back onto the FF, so each later read returns eight more
				// one bits without passing the marker.
				if (next == 0xFF) {
					// At the very end of the data the missing byte counts as stuffing, so the next
					// read throws.
					final int stuffing = this.position < this.data.length ? this.data[this.position] & 0xFF : 0;
					if (stuffing == 0) {
						this.position++;
					}
					else {
						// Reached a marker inside the scan; pad with ones and let the segment loop resume there.
						this.position--;
						next = 0xFF;
					}
				}
				this.bitBuffer = next;
				this.bitCount = 8;
			}
			this.bitCount--;
			return (this.bitBuffer >> this.bitCount) & 1;
		}

		/**
		 * Reads length bits most significant first. Bits 1, 0, 1 give 5, and a length of 0 gives
		 * 0.
		 */
		public int receive(final int length) throws IOException {
			int value = 0;
			for (int i = 0; i < length; i++) {
				value = (value << 1) | readBit();
			}
			return value;
		}

		/** Realigns on the next byte boundary and skips forward to the next RSTn marker. */
		public void resetForRestart() {
			// Discards the unread bits of the current byte. If no RSTn follows, position stops at
			// the last byte.
			this.bitCount = 0;
			while ((this.position + 1) < this.data.length) {
				if (((this.data[this.position] & 0xFF) == 0xFF)
						&& (((this.data[this.position + 1] & 0xFF) >= 0xD0)
						&& ((this.data[this.position + 1] & 0xFF) <= 0xD7))) {
					this.position += 2;
					return;
				}
				this.position++;
			}
		}

		/**
		 * Canonical Huffman lookup. The code grows one bit at a time and is accepted at the first
		 * length where it does not exceed maxCode. valueOffset then turns the code into a symbol
		 * index. Lengths with no codes have maxCode -1 and never match.
		 */
		public int decode(final HuffmanTable table) throws IOException {
			int code = 0;
			for (int length = 1; length <= 16; length++) {
				code = (code << 1) | readBit();
				if (code <= table.maxCode[length]) {
					return table.values[code + table.valueOffset[length]] & 0xFF;
				}
			}
			return 0; // No code matched within 16 bits: yields symbol 0.
		}
	}

	private static final class HuffmanTable {
		final int[] maxCode = new int[18]; // maxCode[l] = last code of length l present, else -1
		final int[] valueOffset = new int[18]; // code - valueOffset[l] indexes into `values`
		final byte[] values = new byte[256];

		/**
		 * Assigns consecutive codes per length, doubling between lengths. Example: counts 0, 2, 1
		 * give codes 00 and 01 for the first two symbols and 100 for the third. For length 3,
		 * valueOffset is 2 - 4 = -2, so code 4 maps to index 2.
		 */
		public HuffmanTable(final byte[] data, final int counts, final int symbols) throws IOException {
			int code = 0;
			int valueIndex = 0;
			for (int length = 1; length <= 16; length++) {
				final int valueCount = data[counts + length - 1] & 0xFF;
				valueOffset[length] = valueIndex - code;
				code += valueCount;
				maxCode[length] = valueCount == 0 ? -1 : code - 1;
				valueIndex += valueCount;
				code <<= 1;
			}
			// Sixteen counts of up to 255 each can exceed the 256 slots, so the total is checked
			// before the copy.
			if (valueIndex > this.values.length) { // JPEG allows 256 symbols; never trust the header blindly
				throw new IOException("A JPEG Huffman table with " + valueIndex + " values");
			}
			maxCode[17] = Integer.MAX_VALUE;
			System.arraycopy(data, symbols, this.values, 0, valueIndex);
		}
	}

	/** Decodes one scan of a progressive frame into the components' accumulated coefficient blocks. */
	private static final class ProgressiveScan {
		private final BitReader reader;
		private final Component[] frameComponents;
		private final Component[] scanComponents;
		private final int width;
		private final int height;
		private final int restartInterval;
		private final HuffmanTable[] dcTables;
		private final HuffmanTable[] acTables;
		private final int spectralStart;
		private final int spectralEnd;
		private final int previousShift; // Successive approximation: previous pass' bit position.
		private final int shift; // This pass' bit position.
		private int endOfBandRun; // Blocks still to skip wholesale after an EOBRUN code.

		public ProgressiveScan(final byte[] data, final int compressedStart, final Component[] frameComponents,
						final Component[] scanComponents, final int width, final int height,
						final int restartInterval, final HuffmanTable[] dcTables, final HuffmanTable[] acTables,
						final int spectralStart, final int spectralEnd, final int previousShift, final int shift) {
			this.reader = new BitReader(data, compressedStart);
			this.frameComponents = frameComponents;
			this.scanComponents = scanComponents;
			this.width = width;
			this.height = height;
			this.restartInterval = restartInterval;
			this.dcTables = dcTables;
			this.acTables = acTables;
			this.spectralStart = spectralStart;
			// Clamped so every band index stays inside ZIGZAG.
			this.spectralEnd = Math.min(spectralEnd, 63);
			this.previousShift = previousShift;
			this.shift = shift;
		}

		/** Returns the position of the marker that follows this scan's entropy-coded data. */
		public int decode() throws IOException {
			int maxHorizontalSampling = 1;
			int maxVerticalSampling = 1;
			for (final Component component : frameComponents) {
				maxHorizontalSampling = Math.max(maxHorizontalSampling, component.horizontalSampling);
				maxVerticalSampling = Math.max(maxVerticalSampling, component.verticalSampling);
			}

			final boolean interleaved = scanComponents.length != 1;
			final int mcusPerLine = mcusPerLine(frameComponents, width);
			final int mcusPerColumn = mcusPerColumn(frameComponents, height);
			final int mcuCount;
			final int nonInterleavedBlocksPerLine;
			if (interleaved) {
				mcuCount = mcusPerLine * mcusPerColumn;
				nonInterleavedBlocksPerLine = 0;
			} else {
				final Component component = scanComponents[0];
				final int blocksPerLine = (int) Math
						.ceil(width * (double) component.horizontalSampling / maxHorizontalSampling / 8);
				final int blocksPerColumn = (int) Math
						.ceil(height * (double) component.verticalSampling / maxVerticalSampling / 8);
				nonInterleavedBlocksPerLine = blocksPerLine;
				mcuCount = blocksPerLine * blocksPerColumn;
			}

			for (int mcu = 0; mcu < mcuCount; mcu++) {
				if ((restartInterval > 0) && (mcu > 0) && ((mcu % restartInterval) == 0)) {
					reader.resetForRestart();
					// An end-of-band run never continues across a restart boundary.
					endOfBandRun = 0;
					for (final Component component : scanComponents) {
						component.dcPredictor = 0;
					}
				}

				if (interleaved) {
					final int mcuY = mcu / mcusPerLine;
					final int mcuX = mcu % mcusPerLine;
					for (final Component component : scanComponents) {
						for (int v = 0; v < component.verticalSampling; v++) {
							for (int h = 0; h < component.horizontalSampling; h++) {
								decodeBlock(component, mcuY * component.verticalSampling + v,
										mcuX * component.horizontalSampling + h);
							}
						}
					}
				} else {
					final Component component = scanComponents[0];
					decodeBlock(component, mcu / nonInterleavedBlocksPerLine, mcu % nonInterleavedBlocksPerLine);
				}
			}

			// Skip to the next marker so the segment loop resumes on a known boundary.
			int position = reader.position;
			final byte[] data = reader.data;
			while (position + 1 < data.length) {
				if (((data[position] & 0xFF) == 0xFF) && ((data[position + 1] & 0xFF) != 0x00)
						&& (((data[position + 1] & 0xFF) < 0xD0) || ((data[position + 1] & 0xFF) > 0xD7))) {
					return position;
				}
				position++;
			}
			return data.length;
		}

		/**
		 * Ss and Ah select one of four passes: DC first, DC refinement, AC first or AC refinement.
		 * Blocks outside the grid are decoded into scratch storage so the bitstream stays in step.
		 */
		private void decodeBlock(final Component component, final int blockRow, final int blockColumn)
				throws IOException {
			final int[] block;
			final int blockOffset;
			if ((blockRow < component.blocksPerColumn) && (blockColumn < component.blocksPerLine)) {
				block = component.coefficients;
				blockOffset = (blockRow * component.blocksPerLine + blockColumn) << 6;
			} else {
				// Non-interleaved scan padding beyond the frame: decode into a throwaway block.
				block = new int[64];
				blockOffset = 0;
			}

			if (spectralStart == 0) {
				if (previousShift == 0) {
					final int diffLength = reader.decode(dcTables[component.dcTable]);
					component.dcPredictor += diffLength == 0 ? 0 : extend(reader.receive(diffLength), diffLength);
					// Stores the predictor scaled to the current bit position. For example, a
					// predictor of -3 with Al 1 stores -6.
					block[blockOffset] = component.dcPredictor << shift;
				} else if (reader.readBit() == 1) {
					block[blockOffset] |= 1 << shift;
				}
			} else {
				if (previousShift == 0) {
					decodeFirstAc(component, block, blockOffset);
				} else {
					decodeRefinedAc(component, block, blockOffset);
				}
			}
		}

		private void decodeFirstAc(final Component component, final int[] block, final int blockOffset)
				throws IOException {
			// While an end-of-band run is pending, this block has no coefficients in the band for
			// this scan.
			if (endOfBandRun > 0) {
				endOfBandRun--;
				return;
			}

			final HuffmanTable table = acTables[component.acTable];
			int index = spectralStart;
			while (index <= spectralEnd) {
				final int rs = reader.decode(table);
				final int run = rs >> 4;
				final int size = rs & 0xF;
				if (size == 0) {
					if (run < 15) {
						// Size 0 with run r < 15 reads r extra bits to give 2^r + bits blocks,
						// minus one for the current block. For example, r = 2 with bits 01 gives
						// 5: this block plus 4 to skip.
						endOfBandRun = (1 << run) + reader.receive(run) - 1;
						return;
					}
					index += 16; // ZRL: 16 zero coefficients
				} else {
					index += run;
					if (index > spectralEnd) {
						break;
					}
					// New first-pass values are stored already scaled by Al.
					block[blockOffset + ZIGZAG[index]] = extend(reader.receive(size), size) << shift;
					index++;
				}
			}
		}

		/**
		 * New coefficients enter as ±(1 << Al), chosen by one sign bit. Each coefficient that is
		 * already nonzero and lies on the walked path gets one correction bit through refine.
		 */
		private void decodeRefinedAc(final Component component, final int[] block, final int blockOffset)
				throws IOException {
			final int positive = 1 << shift;
			final int negative = -1 << shift;
			final HuffmanTable table = acTables[component.acTable];
			int index = spectralStart;

			if (endOfBandRun == 0) {
				while (index <= spectralEnd) {
					final int rs = reader.decode(table);
					int run = rs >> 4;
					final int size = rs & 0xF;
					final int newValue;

					if (size != 0) {
						newValue = reader.readBit() == 1 ? positive : negative;
					} else if (run != 15) {
						// The current block is counted in the run. Its remaining nonzero
						// coefficients are still refined below before the count drops; r = 0 gives
						// a run of 1, just this block.
						endOfBandRun = 1 << run;
						if (run != 0) {
							endOfBandRun += reader.receive(run);
						}
						break;
					} else {
						// ZRL: the walk below passes 16 zero positions, refining the nonzero ones
						// it meets, and writes nothing new.
						newValue = 0;
					}

					// Walk zero coefficients correction-bit-wise until value written or run exhausted.
					while (index <= spectralEnd) {
						final int zigzag = blockOffset + ZIGZAG[index];
						if (block[zigzag] != 0) {
							refine(block, zigzag, positive, negative);
						} else if (--run < 0) {
							break;
						}
						index++;
					}

					if (newValue != 0 && index <= spectralEnd) {
						block[blockOffset + ZIGZAG[index]] = newValue;
					}
					index++;
				}
			}

			// Inside an end-of-band run, a block's only bits are correction bits for its nonzero
			// coefficients from index onward.
			if (endOfBandRun > 0) {
				while (index <= spectralEnd) {
					final int zigzag = blockOffset + ZIGZAG[index];
					if (block[zigzag] != 0) {
						refine(block, zigzag, positive, negative);
					}
					index++;
				}
				endOfBandRun--;
			}
		}

		private void refine(final int[] block, final int coefficientIndex, final int positive, final int negative)
				throws IOException {
			// A correction bit of 1 adds one unit at bit Al away from zero, unless that bit is
			// already set. With Al 1, 4 becomes 6 and -4 becomes -6.
			if ((reader.readBit() == 1) && ((block[coefficientIndex] & positive) == 0)) {
				block[coefficientIndex] += block[coefficientIndex] < 0 ? negative : positive;
			}
		}
	}

	/**
	 * Rounds up by the widest MCU. For example, width 100 with max horizontal factor 2 gives (100
	 * + 15) / 16 = 7.
	 */
	private static int mcusPerLine(final Component[] components, final int width) {
		int maxHorizontal = 1;
		for (final Component component : components) {
			maxHorizontal = Math.max(maxHorizontal, component.horizontalSampling);
		}
		final int mcuWidth = maxHorizontal << 3;
		return (width + mcuWidth - 1) / mcuWidth;
	}

	private static int mcusPerColumn(final Component[] components, final int height) {
		int maxVertical = 1;
		for (final Component component : components) {
			maxVertical = Math.max(maxVertical, component.verticalSampling);
		}
		final int mcuHeight = maxVertical << 3;
		return (height + mcuHeight - 1) / mcuHeight;
	}

	/**
	 * Values below 2^(n-1) are the negative half of the category. With n = 3, 2 becomes 2 - 8 + 1
	 * = -5 and 5 stays 5.
	 */
	private static int extend(final int value, final int length) {
		return value < (1 << (length - 1)) ? value - (1 << length) + 1 : value;
	}

	/**
	 * Upsamples by replicating the nearest lower sample: sampleY = y * v / maxV. With chroma at 1
	 * against a maximum of 2, pixel (5, 3) reads chroma sample (2, 1). Padding samples beyond the
	 * image edge are never read.
	 */
	private static byte[] interleave(final Component[] components, final int width, final int height) {
		int maxHorizontal = 1;
		int maxVertical = 1;
		for (final Component component : components) {
			maxHorizontal = Math.max(maxHorizontal, component.horizontalSampling);
			maxVertical = Math.max(maxVertical, component.verticalSampling);
		}
		// width * height is at most MAX_PIXELS and there are at most 4 components, so the size
		// stays below 2^31.
		final byte[] result = new byte[width * height * components.length];
		for (int componentIndex = 0; componentIndex < components.length; componentIndex++) {
			final Component component = components[componentIndex];
			final int samplesPerLine = component.blocksPerLine << 3;
			for (int y = 0; y < height; y++) {
				final int sampleY = (y * component.verticalSampling) / maxVertical;
				for (int x = 0; x < width; x++) {
					final int sampleX = (x * component.horizontalSampling) / maxHorizontal;
					result[(y * width + x) * components.length + componentIndex] = component.samples[sampleY
							* samplesPerLine + sampleX];
				}
			}
		}
		return result;
	}
}
