package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.interpreter.ast.util.HandleReferences;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;

import java.util.Arrays;
import java.util.Map;

/**
 * Hashtable for WarJASS CHashtable primitives - saveInteger/loadInteger,
 * saveReal/loadReal, saveBoolean/loadBoolean, saveStr/loadStr,
 * savePlayerHandle/loadPlayerHandle, etc.
 *
 * A CHashtable is two-level: a parent key (an integer) maps to a child table of
 * (childKey, value) pairs.
 */
public class CHashtable extends AllocatedHandle {

	// Value type indices; each type's presence bit in a slot's flags is 1 << type.
	public static final int INTEGER = 0;
	public static final int REAL = 1;
	public static final int BOOLEAN = 2;
	public static final int STRING = 3;
	public static final int HANDLE = 4;

	// Mask of all type presence bits.
	private static final int PRESENT = (1 << INTEGER) | (1 << REAL) | (1 << BOOLEAN) | (1 << STRING) | (1 << HANDLE);
	// Flag bit holding a stored boolean's value.
	private static final int BOOLEAN_VALUE = 1 << 5;

	/**
	 * Nested-map storage that migrate() moves into the flat tables on first
	 * access.
	 *
	 * <p>
	 * Layout: key -> childKey -> Object[] indexed by type, each non-null entry a
	 * JassValue of that type.
	 */
	private Map<Integer, Map<Integer, Object[]>> parentKeyToChildTable;

	/**
	 * Open-addressed parent table: parentKeys[slot] owns children[slot], and a
	 * null child marks a free slot.
	 */
	private Children[] children;
	private int[] parentKeys;
	private int parentCount;
	private boolean destroyed;

	/**
	 * Handle types seen so far. A HANDLE slot stores the type's index + 1, or 0
	 * when the stored value is not a HandleJassValue.
	 */
	private HandleJassType[] handleTypes;
	private int handleTypeCount;

	/**
	 * Child table for the given parent, or null if there is none.
	 */
	private Children childrenOf(final int parentKey) {
		if (this.parentCount == 0) {
			return null;
		}
		final int mask = this.parentKeys.length - 1;
		for (int slot = hash(parentKey);; slot++) {
			slot &= mask;
			final Children children = this.children[slot];
			if (children == null) {
				return null;
			}
			if (this.parentKeys[slot] == parentKey) {
				return children;
			}
		}
	}

	/**
	 * Child table for the given parent, creating it if absent.
	 */
	private Children childrenOrAdd(final int parentKey) {
		int[] parentKeys = this.parentKeys;
		if (parentKeys == null) {
			parentKeys = this.parentKeys = new int[4];
			this.children = new Children[4];
		}
		int mask = parentKeys.length - 1;
		int slot = hash(parentKey);
		Children children;
		while ((children = this.children[slot &= mask]) != null) {
			if (this.parentKeys[slot] == parentKey) {
				return children;
			}
			slot++;
		}
		// Grows once adding would fill more than three quarters of the slots. With 4 slots, a
		// third parent gives 12 > 12, which is false, and a fourth gives 16 > 12, which grows. The
		// table always keeps a free slot, and childrenOf's unbounded probe relies on that to stop.
		if ((this.parentCount + 1) << 2 > this.parentKeys.length * 3) {
			growParents();
			mask = this.parentKeys.length - 1;
			// The probe above used the old mask, so the free slot is searched again in the grown
			// table.
			slot = hash(parentKey);
			while (this.children[slot &= mask] != null) {
				slot++;
			}
		}
		children = new Children();
		this.parentKeys[slot] = parentKey;
		this.children[slot] = children;
		this.parentCount++;
		return children;
	}

	/**
	 * Releases the reference held by each HANDLE slot of a child table that is
	 * being dropped.
	 */
	private static void dropHandleReferences(final Children children) {
		if (children.handles == null) {
			return;
		}
		for (Object handle : children.handles) {
			HandleReferences.change(handle, -1);
		}
	}

	private void growParents() {
		final int[] parentKeys = this.parentKeys;
		final Children[] existingChildren = this.children;
		final int[] newParentKeys = this.parentKeys = new int[parentKeys.length << 1];
		this.children = new Children[newParentKeys.length];
		final int mask = newParentKeys.length - 1;
		for (int in = 0; in < parentKeys.length; in++) {
			if (existingChildren[in] == null) {
				continue;
			}
			int slot = hash(parentKeys[in]);
			while (this.children[slot &= mask] != null) {
				slot++;
			}
			this.parentKeys[slot] = parentKeys[in];
			this.children[slot] = existingChildren[in];
		}
	}

	// Folds the high bits into the low ones, since the tables only use the bits
	// below their mask.
	private static int hash(final int key) {
		return key ^ (key >>> 16);
	}

	private void migrate() {
		if (this.parentKeyToChildTable == null) {
			return;
		}
		final Map<Integer, Map<Integer, Object[]>> from = this.parentKeyToChildTable;
		// Cleared before the loop, so the move runs only once and later calls return at once.
		this.parentKeyToChildTable = null;
		for (final Map.Entry<Integer, Map<Integer, Object[]>> parent : from.entrySet()) {
			for (final Map.Entry<Integer, Object[]> child : parent.getValue().entrySet()) {
				final Object[] values = child.getValue();
				for (int type = 0; type < values.length; type++) {
					final Object value = values[type];
					if (value == null) {
						continue;
					}
					final JassValue jassValue = (JassValue) value;
					// Parents are created per stored value, so a nested entry whose array is all
					// null creates no parent or child.
					final Children children = childrenOrAdd(parent.getKey());
					// Passes false so HandleReferences is left unchanged for values moved out of
					// the nested maps.
					store(children, children.findOrAdd(child.getKey()), type, jassValue, bitsOf(type, jassValue),
							false);
				}
			}
		}
	}

	private static long bitsOf(final int type, final JassValue value) {
		return switch (type) {
		case INTEGER -> integerOf(value);
		case REAL -> Double.doubleToRawLongBits(realOf(value));
		case BOOLEAN -> booleanOf(value) ? 1L : 0L;
		default -> 0L;
		};
	}

	// Drops the parent's whole child table and the handle references it held.
	public void flushChild(final int parentKey) {
		migrate();
		final Children children = childrenOf(parentKey);
		if (children != null) {
			// The parent leaves the table before its handles are released.
			removeParent(parentKey);
			dropHandleReferences(children);
		}
	}

	// Empties every table and marks the hashtable as destroyed, so later saves are
	// ignored.
	public void flushAll() {
		migrate();
		final Children[] allChildren = this.children;
		if (allChildren != null) {
			for (final Children children : allChildren) {
				if (children != null) {
					dropHandleReferences(children);
				}
			}
		}
		this.parentKeys = null;
		this.children = null;
		this.parentCount = 0;
		// Only save checks this flag. load and remove still run on the now empty tables.
		this.destroyed = true;
	}

	// Backward-shift deletion: instead of leaving a tombstone in the probed slot,
	// shift any following entry this slot could serve back one step so it stays
	// reachable by the same probe.
	private void removeParent(final int parentKey) {
		final int mask = this.parentKeys.length - 1;
		int hole = hash(parentKey);
		// Freed slots keep their old parentKeys value, so a key match alone is not enough and the
		// child must also be non-null.
		while (this.parentKeys[hole &= mask] != parentKey || this.children[hole] == null) {
			hole++;
		}
		for (int slot = hole + 1;; slot++) {
			slot &= mask;
			if (this.children[slot] == null) {
				break;
			}
			// Keeps the backward shift correct. The entry at slot moves into the hole only if its
			// home is at or before the hole, so it stays reachable from its home. With mask 7,
			// hole 2 and slot 4: home 1 gives 3 >= 2 and the entry moves, but home 3 gives 1 < 2
			// and it stays.
			if (((slot - (hash(this.parentKeys[slot]) & mask)) & mask) >= ((slot - hole) & mask)) {
				this.parentKeys[hole] = this.parentKeys[slot];
				this.children[hole] = this.children[slot];
				hole = slot;
			}
		}
		this.children[hole] = null;
		// The last parent removed drops both arrays. childrenOf checks parentCount before touching
		// them, and childrenOrAdd reallocates at 4 slots.
		if (--this.parentCount == 0) {
			this.parentKeys = null;
			this.children = null;
		}
	}

	public JassValue load(final int type, final int parentKey, final int childKey) {
		migrate();
		final Children children = childrenOf(parentKey);
		if (children == null) {
			return null;
		}
		final int slot = children.find(childKey);
		if (slot < 0 || (children.flags(slot) & (1 << type)) == 0) {
			return null;
		}
		return switch (type) {
		// Each slot's stride is key at 0, flags at 1 and integer value at 2.
		case INTEGER -> IntegerJassValue.of(children.data[2 + slot * Children.STRIDE]);
		case REAL -> RealJassValue.of(children.reals[slot]);
		case BOOLEAN -> BooleanJassValue.of((children.flags(slot) & BOOLEAN_VALUE) != 0);
		case STRING -> (JassValue) children.strings[slot];
		default -> {
			final short typeId = children.handleTypeIds[slot];
			// Id 0 means the value stored was not a HandleJassValue, so it is returned as it was
			// saved.
			if (typeId == 0) {
				yield (JassValue) children.handles[slot];
			}
			// A fresh HandleJassValue is built on every load from the stored object and its
			// recorded type.
			yield new HandleJassValue(this.handleTypes[typeId - 1], children.handles[slot]);
		}
		};
	}

	public void remove(final int type, final int parentKey, final int childKey) {
		migrate();
		final Children children = childrenOf(parentKey);
		if (children == null) {
			return;
		}
		final int slot = children.find(childKey);
		if (slot < 0) {
			return;
		}
		final int bit = 1 << type;
		if ((children.flags(slot) & bit) == 0) {
			return;
		}
		switch (type) {
		case INTEGER:
			children.data[2 + slot * Children.STRIDE] = 0;
			break;
		case REAL:
			children.reals[slot] = 0;
			break;
		case BOOLEAN:
			// Also clears the stored value bit, so a later save of true or false starts from a
			// clean flag.
			children.data[1 + slot * Children.STRIDE] &= ~BOOLEAN_VALUE;
			break;
		case STRING:
			children.strings[slot] = null;
			break;
		default:
			HandleReferences.change(children.handles[slot], -1);
			children.handles[slot] = null;
			children.handleTypeIds[slot] = 0;
			break;
		}
		// Once no type bits remain, the child slot is freed and, if it was the last child, so is
		// the parent.
		children.data[1 + slot * Children.STRIDE] &= ~bit;
		if ((children.flags(slot) & PRESENT) == 0) {
			children.data[1 + slot * Children.STRIDE] = 0;
			children.removeAt(slot);
			if (children.size == 0) {
				removeParent(parentKey);
			}
		}
	}

	public void save(final int type, final int parentKey, final int childKey, final JassValue value) {
		migrate();
		if (this.destroyed) {
			return;
		}
		if (value == null) {
			remove(type, parentKey, childKey);
			return;
		}
		// Decided before the child exists, so a value that cannot be saved does not
		// leave the parent registered with nothing to show for it.
		final long bits = bitsOf(type, value);
		final Children children = childrenOrAdd(parentKey);
		store(children, children.findOrAdd(childKey), type, value, bits, true);
	}

	private static boolean booleanOf(final JassValue value) {
		if (value instanceof BooleanJassValue) {
			return ((BooleanJassValue) value).getValue();
		}
		return value.visit(BooleanJassValueVisitor.getInstance());
	}

	private static int integerOf(JassValue value) {
		if (value instanceof IntegerJassValue) {
			return ((IntegerJassValue) value).getValue();
		}
		return value.visit(IntegerJassValueVisitor.getInstance());
	}

	private static double realOf(JassValue value) {
		if (value instanceof RealJassValue) {
			return ((RealJassValue) value).getValue();
		}
		return value.visit(RealJassValueVisitor.getInstance());
	}

	private void store(final Children children, final int slot, final int type, final JassValue value, final long bits,
			final boolean releaseHandle) {
		final int capacity = children.capacity();
		switch (type) {
		case INTEGER:
			// Only the low 32 bits of bitsOf's result are kept, which is the int it came from.
			children.data[2 + slot * Children.STRIDE] = (int) bits;
			break;
		case REAL:
			// The parallel arrays are created only for types that are actually stored, sized to
			// the current capacity.
			if (children.reals == null) {
				children.reals = new double[capacity];
			}
			children.reals[slot] = Double.longBitsToDouble(bits);
			break;
		case BOOLEAN:
			// Booleans live in the flags word itself, so they need no extra array.
			children.data[1 + slot * Children.STRIDE] = bits != 0 ? children.flags(slot) | BOOLEAN_VALUE
					: children.flags(slot) & ~BOOLEAN_VALUE;
			break;
		case STRING:
			if (children.strings == null) {
				children.strings = new Object[capacity];
			}
			children.strings[slot] = value;
			break;
		default:
			if (children.handles == null) {
				children.handles = new Object[capacity];
				children.handleTypeIds = new short[capacity];
			}
			if (value instanceof HandleJassValue) {
				final HandleJassValue handleValue = (HandleJassValue) value;
				final Object handle = handleValue.getJavaValue();
				if (releaseHandle) {
					// Moves the reference count from whatever the slot held to the new value. The
					// slot holds null when it is fresh, because new and freed slots are nulled.
					HandleReferences.replace(children.handles[slot], handle);
				}
				children.handles[slot] = handle;
				children.handleTypeIds[slot] = typeIdOf(handleValue.getType());
			}
			else {
				if (releaseHandle) {
					HandleReferences.replace(children.handles[slot], value);
				}
				children.handles[slot] = value;
				children.handleTypeIds[slot] = 0;
			}
			break;
		}
		// Setting the type bit is what marks a new slot occupied. findOrAdd only writes the key
		// and bumps size, so store must follow every findOrAdd or the slot counts in size but
		// reads as free.
		children.data[1 + slot * Children.STRIDE] |= 1 << type;
	}

	/**
	 * One child table: open addressing, linear probing, power of two capacity and
	 * backward shift deletion, as the parent table above it. data holds STRIDE
	 * ints per slot: key, flags and the integer value. The flags word doubles as
	 * the occupancy marker, capacity is data.length / STRIDE and a live slot's
	 * flags always carry a type bit, so 0 means free and no key is reserved.
	 */
	private static final class Children {

		private static final int STRIDE = 3;

		private int[] data;
		private int size;
		private double[] reals;
		private Object[] strings;
		private Object[] handles;
		private short[] handleTypeIds;

		private Children() {
			// A new child table starts with one slot.
			this.data = new int[STRIDE];
		}

		private int capacity() {
			return this.data.length / STRIDE;
		}

		private int flags(final int slot) {
			return this.data[1 + slot * STRIDE];
		}

		/**
		 * The child's slot, growing to make room for it if it is absent.
		 */
		private int findOrAdd(final int childKey) {
			final int capacity = capacity();
			final int mask = capacity - 1;
			int slot = hash(childKey) & mask;
			// The probe is bounded because a table of capacity 1 or 2 can be full and has no free
			// slot to stop on.
			for (int probed = 0; probed < capacity; probed++) {
				if (this.data[1 + slot * STRIDE] == 0) {
					break;
				}
				if (this.data[slot * STRIDE] == childKey) {
					return slot;
				}
				slot = (slot + 1) & mask;
			}
			// Capacity 1 allows one child, capacity 2 allows two (a full table), and capacity 4
			// allows three. Beyond that the limit is three quarters of the capacity.
			if (this.size + 1 > Math.max(capacity * 3 / 4, Math.min(capacity, 2))) {
				grow();
				// After growing, the key is known to be absent, so this only looks for the first
				// free slot.
				slot = hash(childKey) & (capacity() - 1);
				while (this.data[1 + slot * STRIDE] != 0) {
					slot = (slot + 1) & (capacity() - 1);
				}
			}
			this.data[slot * STRIDE] = childKey;
			this.size++;
			return slot;
		}

		private int find(final int childKey) {
			final int capacity = capacity();
			final int mask = capacity - 1;
			int slot = hash(childKey) & mask;
			for (int probed = 0; probed < capacity; probed++) {
				if (this.data[1 + slot * STRIDE] == 0) {
					return -1;
				}
				if (this.data[slot * STRIDE] == childKey) {
					return slot;
				}
				slot = (slot + 1) & mask;
			}
			return -1;
		}

		private void grow() {
			final int[] oldData = this.data;
			final int oldCapacity = capacity();
			final double[] oldReals = this.reals;
			final Object[] oldStrings = this.strings;
			final Object[] oldHandles = this.handles;
			final short[] oldHandleTypeIds = this.handleTypeIds;

			final int capacity = oldCapacity << 1;
			this.data = new int[capacity * STRIDE];
			// grow and removeAt move only the parallel arrays that exist.
			this.reals = oldReals == null ? null : new double[capacity];
			this.strings = oldStrings == null ? null : new Object[capacity];
			this.handles = oldHandles == null ? null : new Object[capacity];
			this.handleTypeIds = oldHandleTypeIds == null ? null : new short[capacity];

			final int mask = capacity - 1;
			for (int in = 0; in < oldCapacity; in++) {
				if (oldData[1 + in * STRIDE] == 0) {
					continue;
				}
				int slot = hash(oldData[in * STRIDE]) & mask;
				while (this.data[1 + slot * STRIDE] != 0) {
					slot = (slot + 1) & mask;
				}
				System.arraycopy(oldData, in * STRIDE, this.data, slot * STRIDE, STRIDE);
				if (this.reals != null) {
					this.reals[slot] = oldReals[in];
				}
				if (this.strings != null) {
					this.strings[slot] = oldStrings[in];
				}
				if (this.handles != null) {
					this.handles[slot] = oldHandles[in];
					this.handleTypeIds[slot] = oldHandleTypeIds[in];
				}
			}
		}

		private void removeAt(final int freed) {
			final int capacity = capacity();
			final int mask = capacity - 1;
			int hole = freed;
			// The walk is bounded by capacity because a full table has no free slot to end the
			// walk.
			for (int step = 1; step < capacity; step++) {
				final int slot = (freed + step) & mask;
				if (this.data[1 + slot * STRIDE] == 0) {
					break;
				}
				if (((slot - (hash(this.data[slot * STRIDE]) & mask)) & mask) >= ((slot - hole) & mask)) {
					System.arraycopy(this.data, slot * STRIDE, this.data, hole * STRIDE, STRIDE);
					if (this.reals != null) {
						this.reals[hole] = this.reals[slot];
					}
					if (this.strings != null) {
						this.strings[hole] = this.strings[slot];
					}
					if (this.handles != null) {
						this.handles[hole] = this.handles[slot];
						this.handleTypeIds[hole] = this.handleTypeIds[slot];
					}
					hole = slot;
				}
			}
			// Only flags and value are cleared. The stale key is harmless because a slot is free
			// when its flags are 0.
			this.data[1 + hole * STRIDE] = 0;
			this.data[2 + hole * STRIDE] = 0;
			if (this.reals != null) {
				this.reals[hole] = 0;
			}
			if (this.strings != null) {
				this.strings[hole] = null;
			}
			if (this.handles != null) {
				this.handles[hole] = null;
				this.handleTypeIds[hole] = 0;
			}
			this.size--;
		}
	}

	private short typeIdOf(final HandleJassType type) {
		for (int id = 0; id < this.handleTypeCount; id++) {
			// Types are compared by identity, and ids start at 1 so that 0 can mean a plain value.
			if (this.handleTypes[id] == type) {
				return (short) (id + 1);
			}
		}
		if (this.handleTypes == null) {
			this.handleTypes = new HandleJassType[8];
		}
		else if (this.handleTypeCount == this.handleTypes.length) {
			this.handleTypes = Arrays.copyOf(this.handleTypes, this.handleTypeCount << 1);
		}
		this.handleTypes[this.handleTypeCount++] = type;
		// The post-increment leaves the count equal to the new index + 1.
		return (short) this.handleTypeCount;
	}

}
