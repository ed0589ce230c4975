package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One named cache: integers, reals, booleans, strings and units, each stored
 * under a mission key and a key. Every cache lives in one process-wide store
 * that is read from and written to a single file.
 */
public final class CGameCache {

	static final class ProfileDisk implements Disk {
		private static final ProfileDisk INSTANCE = new ProfileDisk();

		private ProfileDisk() {
		}

		@Override
		public byte[] read() {
			FileHandle file = CSaveStorage.profileFile(STORE_FILE);
			// A missing file reads as an empty store rather than as an error.
			if (!file.exists()) {
				return null;
			}
			try {
				return file.readBytes();
			} catch (RuntimeException e) {
				Log.error(e);
				return null;
			}
		}

		@Override
		public boolean write(byte[] bytes) {
			// Returns whatever the storage layer reports. False means the bytes may not be on
			// disk.
			return CSaveStorage.writeAtomically(CSaveStorage.profileFile(STORE_FILE),
					output -> output.write(bytes));
		}
	}

	/**
	 * Format version written at the start of the store.
	 */
	private static final int STORE_VERSION = 1;
	private static final String STORE_FILE = "GameCaches.w3v";
	private static final Map<String, Data> FILES = new HashMap<>();
	private static boolean loadedFromDisk;
	private static Disk disk = ProfileDisk.INSTANCE;

	/**
	 * @param fileName
	 *            the file that logically contains this cache's data, as in
	 *            {@code InitGameCache}; it is compared case-insensitively
	 */
	public CGameCache(final String fileName) {
		// Must run before the lookup below, because the first reload clears FILES and would orphan
		// a table created earlier.
		loadFromDiskOnce();
		this.fileName = fileName.toLowerCase(Locale.ROOT);
		// Find-or-create under the lower-cased key.
		this.data = FILES.computeIfAbsent(this.fileName, k -> new Data());
	}

	/**
	 * Set by {@link #flush()}; every entry point does nothing afterwards.
	 */
	private boolean flushed;

	/**
	 * The lower-cased file name, used as this cache's key in the store.
	 */
	private final String fileName;

	/**
	 * Drops every cache that has not been saved.
	 */
	public static void dropUnsaved() {
		forgetLoaded();
	}

	/**
	 * Forget everything loaded, so the next load reads fresh from disk.
	 */
	public static void forgetLoaded() {
		FILES.clear();
		// Cleared so that the next constructor reads the disk again.
		loadedFromDisk = false;
	}

	/**
	 * Lookup form of a label: lower-cased, with {@code null} becoming
	 * {@code ""}.
	 */
	private static String key(final String label) {
		// Lower-casing makes "Hero" and "hero" one slot. A null label shares the slot of "".
		return label == null ? "" : label.toLowerCase(Locale.ROOT);
	}

	/**
	 * One cache's values, each kind kept in its own two-level map: lower-cased mission key, then
	 * lower-cased key.
	 */
	static final class Data {
		private final Map<String, Map<String, Integer>> integers = new HashMap<>();
		private final Map<String, Map<String, Float>> reals = new HashMap<>();
		private final Map<String, Map<String, Boolean>> booleans = new HashMap<>();
		private final Map<String, Map<String, String>> strings = new HashMap<>();
		private final Map<String, Map<String, CStoredUnit>> units = new HashMap<>();

		private Data() {
		}

		/**
		 * Must read the five kinds in the same order that write emits them: integers, reals,
		 * booleans, strings, units. Any mismatch shifts every later field.
		 */
		private void read(final DataInputStream stream) throws IOException {
			readValues(stream, this.integers, input -> input.readInt());
			readValues(stream, this.reals, input -> input.readFloat());
			readValues(stream, this.booleans, input -> input.readBoolean());
			readValues(stream, this.strings, input -> input.readUTF());
			readValues(stream, this.units, input -> CStoredUnit.read(input));
		}

		private void write(final DataOutputStream stream) throws IOException {
			writeValues(stream, this.integers, (output, value) -> output.writeInt(value));
			writeValues(stream, this.reals, (output, value) -> output.writeFloat(value));
			writeValues(stream, this.booleans, (output, value) -> output.writeBoolean(value));
			// A stored null is saved as "", so after a reload getString returns "" where it
			// returned null before. hasString is true in both cases.
			writeValues(stream, this.strings, (output, value) -> output.writeUTF(value == null ? "" : value));
			writeValues(stream, this.units, (output, value) -> value.write(output));
		}
	}

	interface ValueWriter<T> {
		void write(DataOutputStream stream, T value) throws IOException;
	}

	/**
	 * Re-finds the table on every call but never reads the disk. After forgetLoaded, a live
	 * instance writes into a fresh empty table, and the next constructor's reload clears that
	 * table again.
	 */
	private boolean live() {
		if (flushed) {
			return false;
		}
		// Re-find the data in case the store was cleared or reloaded since the
		// last call, so this cache keeps pointing at the live table.
		this.data = FILES.computeIfAbsent(this.fileName, k -> new Data());
		return true;
	}

	private static void loadFromDiskOnce() {
		if (!loadedFromDisk) {
			reloadAllFromDisk();
		}
	}

	/**
	 * Replaces the whole store with what the stream holds, without reading the
	 * disk.
	 */
	public static void restoreAll(final DataInputStream data) throws IOException {
		final Map<String, Data> read = new HashMap<>();
		// Reads into a separate map first, so a failed read throws and leaves the current store
		// unchanged.
		readAll(data, read);
		FILES.clear();
		FILES.putAll(read);
		// Counts as loaded, so the next constructor does not overwrite this restored store with
		// the disk's contents.
		loadedFromDisk = true;
	}

	/**
	 * Restores the store from {@link #snapshot()}'s bytes; {@code null} forgets
	 * everything loaded.
	 */
	public static void restoreSnapshot(final byte[] bytes) throws IOException {
		if (bytes == null) {
			forgetLoaded();
			return;
		}
		restoreAll(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	private static <T> void readValues(final DataInputStream stream, final Map<String, Map<String, T>> target,
			final ValueReader<T> reader) throws IOException {
		final int outerCount = stream.readInt();
		// A count of zero or less reads no entries.
		for (int i = 0; i < outerCount; i++) {
			final Map<String, T> inner = new HashMap<>();
			// Names and keys are taken as written, without lower-casing, since write only ever
			// emits keys that key() already lower-cased.
			target.put(stream.readUTF(), inner);
			final int innerCount = stream.readInt();
			for (int k = 0; k < innerCount; k++) {
				inner.put(stream.readUTF(), reader.read(stream));
			}
		}
	}

	private static <T> void writeValues(final DataOutputStream stream, final Map<String, Map<String, T>> source,
			final ValueWriter<T> writer) throws IOException {
		stream.writeInt(source.size());
		for (final Map.Entry<String, Map<String, T>> outer : source.entrySet()) {
			stream.writeUTF(outer.getKey());
			stream.writeInt(outer.getValue().size());
			for (final Map.Entry<String, T> inner : outer.getValue().entrySet()) {
				stream.writeUTF(inner.getKey());
				writer.write(stream, inner.getValue());
			}
		}
	}

	/**
	 * Replaces the whole store with the disk's contents. A read error is
	 * logged and whatever was read before it is kept.
	 */
	public static void reloadAllFromDisk() {
		final Map<String, Data> read = new HashMap<>();
		// The store is replaced even when the disk yields nothing, so in-memory caches that were
		// never saved are lost here.
		final byte[] bytes = disk.read();
		if (bytes != null) {
			try {
				// A version mismatch throws before anything is added, which leaves the store
				// empty. A failure inside one cache drops that cache and keeps the ones before it,
				// because readAll adds each cache only after it is fully read.
				readAll(new DataInputStream(new ByteArrayInputStream(bytes)), read);
			} catch (final IOException e) {
				Log.error(e);
			}
		}
		FILES.clear();
		FILES.putAll(read);
		loadedFromDisk = true;
	}

	/**
	 * Records an integer value in this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param missionkey
	 *            a mission name
	 * @param key
	 *            a key for the value
	 * @param value
	 *            the integer value
	 */
	public void storeInteger(final String missionkey, final String key, final int value) {
		if (!live()) {
			return;
		}
		put(this.data.integers, missionkey, key, value);
	}

	/**
	 * Returns an integer value from this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for an integer value
	 * @return the value, or {@code null} if no value is found, or after the
	 *         {@link #flush flush} that ended this cache's use
	 */
	public Integer getInteger(final String outer, final String inner) {
		return live() ? get(this.data.integers, outer, inner) : null;
	}

	/**
	 * @return The file used to construct this GameCache, lower-cased
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Records a real value in this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the value
	 * @param value
	 *            the real value
	 */
	public void storeReal(final String outer, final String inner, final float value) {
		if (live()) {
			put(this.data.reals, outer, inner, value);
		}
	}

	/**
	 * Records a Boolean value in this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the value
	 * @param value
	 *            the Boolean value
	 */
	public void storeBoolean(final String outer, final String inner, final boolean value) {
		if (live()) {
			put(this.data.booleans, outer, inner, value);
		}
	}

	/**
	 * Returns a real value from this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for a real value
	 * @return the value, or {@code null} if no value is found, or after the
	 *         {@link #flush flush} that ended this cache's use
	 */
	public Float getReal(final String outer, final String inner) {
		return live() ? get(this.data.reals, outer, inner) : null;
	}

	/**
	 * Returns a Boolean value from this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for a Boolean value
	 * @return the value, or {@code null} if no value is found, or after the
	 *         {@link #flush flush} that ended this cache's use
	 */
	public Boolean getBoolean(final String outer, final String inner) {
		return live() ? get(this.data.booleans, outer, inner) : null;
	}

	/**
	 * Does this cache have a <i>String</i> value for the given identifiers?
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for a String value
	 * @return {@code true} if a value was found, after a call to
	 *         {@code storeString}, and {@code false} if not (or after the
	 *         {@link #flush flush} that ended this use)
	 */
	public boolean hasString(final String outer, final String inner) {
		if (live()) {
			final Map<String, String> inner2 = this.data.strings.get(key(outer));
			return inner2 != null && inner2.containsKey(key(inner));
		}
		return false;
	}

	/**
	 * Returns a String value from this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for a String value
	 * @return the value, or {@code null} if no value is found, or after the
	 *         {@link #flush flush} that ended this cache's use
	 */
	public String getString(final String outer, final String inner) {
		return live() ? get(this.data.strings, outer, inner) : null;
	}

	/**
	 * Drops this cache's data from the store and makes every later call on
	 * this instance do nothing.
	 */
	public void flush() {
		// Only this cache's table is dropped, and the disk is untouched until some later save.
		// Another instance with the same file name keeps working and gets a fresh empty table on
		// its next call.
		FILES.remove(this.fileName);
		this.data = null;
		this.flushed = true;
	}

	/**
	 * Flushes a integer from this cache with identifiers of <tt>missionkey</tt>
	 * and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the integer value
	 */
	public void flushInteger(final String outer, final String inner) {
		if (live()) {
			remove(this.data.integers, outer, inner);
		}
	}

	/**
	 * Flushes a real from this cache with identifiers of <tt>missionkey</tt> and
	 * <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the real value
	 */
	public void flushReal(final String outer, final String inner) {
		if (live()) {
			remove(this.data.reals, outer, inner);
		}
	}

	/**
	 * Flushes a boolean from this cache with identifiers of <tt>missionkey</tt>
	 * and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the boolean value
	 */
	public void flushBoolean(final String outer, final String inner) {
		if (live()) {
			remove(this.data.booleans, outer, inner);
		}
	}

	/**
	 * Flushes a string from this cache with identifiers of <tt>missionkey</tt> and
	 * <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the string value
	 */
	public void flushString(final String outer, final String inner) {
		if (live()) {
			remove(this.data.strings, outer, inner);
		}
	}

	/**
	 * Flushes a unit from this cache with identifiers of <tt>missionkey</tt> and
	 * <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the unit value
	 */
	public void flushUnit(final String outer, final String inner) {
		if (live()) {
			remove(this.data.units, outer, inner);
		}
	}

	/**
	 * Flushes all values from this cache with the identifier of
	 * <tt>missionkey</tt>.
	 *
	 * @param missionkey
	 *            a mission name
	 */
	public void flushMission(final String missionkey) {
		if (live()) {
			final String mk = key(missionkey);
			this.data.integers.remove(mk);
			this.data.reals.remove(mk);
			this.data.booleans.remove(mk);
			this.data.strings.remove(mk);
			this.data.units.remove(mk);
		}
	}

	/**
	 * Stores a String value in this cache with identifiers of
	 * <tt>missionkey</tt> and <tt>key</tt>.
	 *
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the string value
	 * @param value
	 *            the string value to be stored in this cache
	 * @return {@code true} if the string was sucessfully recorded in this cache,
	 *         otherwise {@code false}
	 */
	public boolean storeString(final String outer, final String inner, final String value) {
		if (!live()) {
			return false;
		}
		put(this.data.strings, outer, inner, value);
		return true;
	}

	/**
	 * Stores a unit in this cache with identifiers of <tt>missionkey</tt> and
	 * <tt>key</tt>.
	 * 
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the unit value
	 * @param unit
	 *            the unit
	 * @return {@code true} if the unit was successfully recorded in this cache,
	 *         otherwise {@code false}
	 */
	public boolean storeUnit(final String outer, final String inner, final CStoredUnit unit) {
		if (!live()) {
			return false;
		}
		put(this.data.units, outer, inner, unit);
		return true;
	}

	/**
	 * Returns a unit from this cache with identifiers of <tt>missionkey</tt> and
	 * <tt>key</tt>.
	 * 
	 * @param outer
	 *            a mission name
	 * @param inner
	 *            a key for the unit value
	 * @return the value, or {@code null} if no value is found, or after the
	 *         {@link #flush flush} that ended this cache's use
	 */
	public CStoredUnit getUnit(final String outer, final String inner) {
		return live() ? get(this.data.units, outer, inner) : null;
	}

	public boolean save() {
		// Writes every cache in the store, not just this one. Once this instance is flushed, it
		// returns false without writing.
		return live() && saveAllToDisk();
	}

	/**
	 * Looks up the value at {@code outer}/{@code inner}, or {@code null} if
	 * there is none.
	 */
	private static <T> T get(final Map<String, Map<String, T>> target, final String outer, final String inner) {
		final Map<String, T> inner2 = target.get(key(outer));
		return inner2 == null ? null : inner2.get(key(inner));
	}

	/**
	 * Puts the value at {@code outer}/{@code inner}, creating the map for
	 * {@code outer} as needed.
	 */
	private static <T> void put(final Map<String, Map<String, T>> target, final String outer, final String inner,
			final T value) {
		target.computeIfAbsent(key(outer), k -> new HashMap<>()).put(key(inner), value);
	}

	/**
	 * Removes the value at {@code outer}/{@code inner}, leaving the map for
	 * {@code outer} in place.
	 */
	private static <T> void remove(final Map<String, Map<String, T>> target, final String outer, final String inner) {
		// Empty mission maps stay behind and are saved with an entry count of zero.
		final Map<String, T> inner2 = target.get(key(outer));
		if (inner2 != null) {
			inner2.remove(key(inner));
		}
	}

	private static void readAll(final DataInputStream stream, final Map<String, Data> into) throws IOException {
		// Changing STORE_VERSION makes every existing file unreadable; such files then load as an
		// empty store.
		if (stream.readInt() == STORE_VERSION) {
			final int count = stream.readInt();
			for (int i = 0; i < count; i++) {
				final String name = stream.readUTF();
				final Data data = new Data();
				data.read(stream);
				// A name that appears twice keeps the later table.
				into.put(name, data);
			}
		} else {
			throw new IOException("Unknown game cache version");
		}
	}

	/**
	 * Writes every cache to the disk.
	 *
	 * @return false if the store could not be written
	 */
	public static boolean saveAllToDisk() {
		final byte[] bytes;
		try {
			// writeUTF rejects any key or string whose encoding exceeds 65535 bytes. The resulting
			// exception makes the save return false and leaves the file as it was.
			bytes = toBytes();
		} catch (final IOException e) {
			Log.error(e);
			return false;
		}
		return disk.write(bytes);
	}

	/**
	 * Redirects the disk; {@code null} restores the profile disk.
	 */
	public static void setDisk(final Disk target) {
		// Only redirects later reads and writes; the loaded store stays as it is.
		disk = target == null ? ProfileDisk.INSTANCE : target;
	}

	/**
	 * The default disk: the profile's cache file.
	 */
	public static Disk profileDisk() {
		return ProfileDisk.INSTANCE;
	}

	/**
	 * @return the whole store as bytes, or {@code null} if nothing has been
	 *         loaded
	 */
	public static byte[] snapshot() {
		// Returning null here and forgetting on null in restoreSnapshot make the pair round-trip a
		// store that was never loaded.
		if (!loadedFromDisk) {
			return null;
		}
		try {
			return toBytes();
		} catch (final IOException e) {
			// Unlike saveAllToDisk, a too-long string surfaces here as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] toBytes() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it before the bytes are taken.
		try (DataOutputStream stream = new DataOutputStream(bytes)) {
			writeAll(stream);
		}
		return bytes.toByteArray();
	}

	public static void writeAll(final DataOutputStream stream) throws IOException {
		stream.writeInt(STORE_VERSION);
		// Each cache is written as its name followed by its five value maps, in HashMap order;
		// readers must not rely on that order.
		stream.writeInt(FILES.size());
		for (final Map.Entry<String, Data> entry : FILES.entrySet()) {
			stream.writeUTF(entry.getKey());
			entry.getValue().write(stream);
		}
	}

	interface ValueReader<T> {
		T read(DataInputStream stream) throws IOException;
	}

	public interface Disk {
		/**
		 * @return this process's cache bytes, or {@code null} if none
		 */
		byte[] read();

		/**
		 * @return true if the write stuck
		 */
		boolean write(byte[] bytes);
	}

	private Data data;
}
