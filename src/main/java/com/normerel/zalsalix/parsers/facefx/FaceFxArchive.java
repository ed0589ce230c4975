package com.normerel.zalsalix.parsers.facefx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One FaceFX container file: a little-endian header, a class table, then a
 * name table mapping object ids to names. The object records that follow are
 * left to the readers of the individual object kinds, which get a fresh cursor
 * over the archive bytes through {@link #data()}.
 */
public final class FaceFxArchive {

	private static final int MAGIC = 0x45434146; // "FACE" read as little-endian int
	/** Bounds guarding reads against corrupt or foreign sections. */
	private static final int MAX_CLASSES = 256;
	private static final int MAX_NAMES = 65536;
	private static final int MAX_STRING = 4096;
	private static final int MAX_NAME_RECORD_GAP = 256;

	public final int version;
	public final String creator;
	public final String project;

	public final int licenseeVersion;
	private final List<String> classNames;
	public final int objectsOffset;
	private final byte[] bytes;
	/** Object id -> name, indexed by id; null when the table did not decode. */
	private final String[] names;
	/** Offset right after the name table, or the objects offset when it did not decode. */
	private final int namesEnd;

	private FaceFxArchive(final int version, final String creator, final String project, final int licenseeVersion,
			final List<String> classNames, final int objectsOffset, final byte[] bytes, final String[] names,
			final int namesEnd) {
		this.version = version;
		this.creator = creator;
		this.project = project;
		this.licenseeVersion = licenseeVersion;
		this.classNames = Collections.unmodifiableList(classNames);
		this.objectsOffset = objectsOffset;
		this.bytes = bytes;
		this.names = names;
		this.namesEnd = namesEnd;
	}

	/** Copies the buffer's remaining bytes (without moving its position) and reads them. */
	public static FaceFxArchive read(final ByteBuffer buffer) {
		final byte[] copy = new byte[buffer.remaining()];
		buffer.duplicate().get(copy);
		return read(copy);
	}

	public static FaceFxArchive read(final byte[] bytes) {
		final ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		try {
			// Fewer than 12 bytes cannot hold the magic, version and class count, so null is
			// returned before any read can throw.
			if ((in.remaining() < 12) || (in.getInt() != MAGIC)) {
				return null;
			}
			final int version = in.getInt();
			final int classCount = in.getInt();
			if ((classCount < 0) || (classCount > MAX_CLASSES)) {
				return null;
			}
			final String creator = readString(in, 1);
			final String project = readString(in, 1);
			final int licenseeVersion = in.getInt();
			// Two bytes are skipped here and never used.
			in.getShort();
			final int nameCount = in.getInt();
			// The count is stored twice and both copies must agree, or the bytes are not taken as
			// an archive.
			if ((nameCount < 0) || (nameCount > MAX_CLASSES) || (in.getInt() != nameCount)) {
				return null;
			}
			final List<String> classNames = new ArrayList<>();
			// Each class record is two skipped ints, an id, an unterminated name, a short, an int
			// and 14 more bytes. That is 36 fixed bytes plus the name.
			for (int i = 0; i < nameCount; i++) {
				in.getInt();
				in.getInt();
				if (in.getInt() != i) {
					return null; // ids must be the running index
				}
				classNames.add(readString(in, 0));
				in.getShort();
				in.getInt();
				// Moving past the limit throws IllegalArgumentException, which the catch below
				// turns into null.
				in.position(in.position() + 14);
			}
			// The name table starts right after the class table.
			final int objectsOffset = in.position();
			// Without a decoded name table, the names end where the objects start
			int namesEnd = objectsOffset;
			// This one-element array carries the end offset out of readNames along with the names.
			final int[] ne = new int[1];
			final String[] names = readNames(bytes, objectsOffset, nameCount, ne);
			if (names != null) {
				namesEnd = ne[0];
			}
			return new FaceFxArchive(version, creator, project, licenseeVersion, classNames, objectsOffset, bytes,
					names, namesEnd);
		}
		catch (final RuntimeException badHeader) {
			// Buffer underflow, a bad position and a bad string length all land here, so a
			// malformed header yields null rather than an exception.
			return null;
		}
	}

	/**
	 * Decodes the name table starting at {@code cursor}: a count, then one
	 * {@code int id, int index, int length, chars} record per name, each searched
	 * for within a short gap after the previous one. Returns null unless every
	 * name decodes; on success stores the end offset in {@code namesEnd[0]}.
	 */
	private static String[] readNames(final byte[] b, int cursor, final int nameCount, final int[] namesEnd) {
		final ByteBuffer s = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		if ((cursor + 4) > b.length) {
			return null;
		}
		// the table begins with the name count
		final int nameIds = s.getInt(cursor);
		if ((nameIds < 0) || (nameIds > MAX_NAMES)) {
			return null;
		}
		cursor += 4;
		final String[] names = new String[nameIds];
		for (int filled = 0; filled < nameIds; filled++) {
			// With 3 classes, the first name id is 3.
			final int id = filled + nameCount; // ids continue after the class ids
			boolean found = false;
			// This scans byte by byte, up to 256 bytes past the cursor. The stop bound keeps the
			// three ints at at..at+11 inside the array.
			for (int at = cursor, stop = Math.min(cursor + MAX_NAME_RECORD_GAP,
					b.length - 12); !found && (at <= stop); at++) {
				if ((s.getInt(at) != id)) {
					continue;
				}
				final int index = s.getInt(at + 4);
				final int length = s.getInt(at + 8);
				if ((index < 0) || (index >= names.length) || (length < 0) || (length > MAX_STRING)) {
					continue;
				}
				final int end = at + 12 + length;
				// An index that is already filled is never overwritten, so the first record found
				// for it wins.
				if ((end > b.length) || (names[index] != null)) {
					continue;
				}
				boolean alphabet = true;
				for (int scan = 0; alphabet && (scan < length); scan++) {
					// Bytes below 0x20 reject the candidate. Bytes from 0x80 up pass, and a
					// zero-length name passes.
					alphabet = ((b[at + 12 + scan]) & 0xFF) >= 0x20;
				}
				if (alphabet) {
					names[index] = new String(b, at + 12, length, StandardCharsets.ISO_8859_1);
					found = true;
					// The search for the next id starts right after this record's characters.
					cursor = end;
				}
			}
			if (!found) {
				return null; // without the complete table, no names at all
			}
		}
		namesEnd[0] = cursor;
		return names;
	}

	private static String readString(final ByteBuffer in, final int terminators) {
		final int length = in.getInt();
		// For example, length 5 with 1 terminator gives 4 characters. A length smaller than the
		// terminator count throws.
		if ((length < terminators) || (length > MAX_STRING)) {
			throw new IllegalStateException("string length " + length);
		}
		final byte[] chars = new byte[length];
		in.get(chars);
		// length includes the 0 terminators
		return new String(chars, 0, length - terminators, StandardCharsets.ISO_8859_1);
	}

	/** Fresh zero-copy cursor over the archive bytes (little-endian). */
	public ByteBuffer data() {
		// Each call has its own position over the shared array, so readers do not move each
		// other's cursors.
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public List<String> getClassNames() {
		return classNames;
	}

	public boolean hasClass(final String type) {
		return classNames.contains(type);
	}

	/** True when the name table decoded. */
	public boolean hasNames() {
		return names != null;
	}

	/** The object's asset name, or null when the name table did not decode. */
	public String getName(final int objectId) {
		// An id outside the table gives null, never an exception.
		return ((names != null) && (objectId >= 0) && (objectId < names.length)) ? names[objectId] : null;
	}

	/** One past the last name record (== {@link #objectsOffset} when the table did not decode). */
	public int getNamesEnd() {
		return namesEnd;
	}

	public int getNameCount() {
		return (names == null) ? 0 : names.length;
	}
}
