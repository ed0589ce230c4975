/*
 * Maps engine handle objects to small integer ids for Lua and back. It keeps a list of wrappers in
 * which id n lives at index n - 1, plus an identity map from object to id. Lua ids are only ever
 * appended. release swaps the slot for a per-type placeholder and records the engine handle id, so
 * a released id keeps resolving to its object through a weak record while that object is
 * reachable. idOf hands the old number back if the same object reappears. snapshot,
 * snapshotReleasedIds and restore move the list and the released ids out and back in, rebuilding
 * the maps.
 */
package com.normerel.zalsalix.parsers.lua;

import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle-to-id codec for Lua scripts. Handle ids are array indices assigned from 1,
 * and a released slot is replaced with a placeholder of the same handle type whose
 * Java value is null.
 */
final class LuaHandles {
	/**
	 * Weak record of a released object, keyed by engine handle id in releasedByHandleId; number is
	 * the Lua id the object had.
	 */
	private static final class Released {
		final int number;
		final WeakReference<Object> object;

		public Released(final int number, final Object object) {
			this.number = number;
			this.object = object == null ? null : new WeakReference<>(object);
		}

		public boolean names(final Object object) {
			final Reference<Object> reference = this.object;
			// A null reference, as restore creates, matches any object. Otherwise only the same
			// instance matches, and a collected referent matches no live object.
			return reference == null || reference.get() == object;
		}
	}

	private final List<HandleJassValue> values = new ArrayList<>();
	private final Map<Object, Integer> ids = new IdentityHashMap<>();
	private int live;
	private boolean reuseIds;
	/** Placeholder value with a null Java value, per handle type, for released slots. */
	private final Map<HandleJassType, HandleJassValue> destroyed = new IdentityHashMap<>();
	/** Engine handle id of the released object, by Lua id - 1. */
	private int[] releasedIds = new int[256];
	/** Released objects by their engine handle id. */
	private final Map<Integer, Released> releasedByHandleId = new HashMap<>();

	public LuaHandles() {
	}

	public HandleJassValue as(final long id, final HandleJassType type) {
		final HandleJassValue value = get(id);
		// An unknown or released id yields null, and so does a live handle whose type is not
		// assignable.
		return value == null || type.isAssignableFrom(value.getType()) ? value : null;
	}

	public HandleJassValue get(final long id) {
		if (id < 1 || id > this.values.size()) {
			return null;
		}
		final HandleJassValue value = this.values.get((int) id - 1);
		// Placeholders from release carry a null Java value, so released ids read as null here.
		return value == null || value.getJavaValue() == null ? null : value;
	}

	/**
	 * Counts of live handles by type name, the six most common first.
	 */
	public String heldByType() {
		final HashMap<String, Integer> byType = new HashMap<>();
		for (final HandleJassValue value : this.values) {
			if (value != null && value.getJavaValue() != null) {
				byType.merge(value.getType().getName(), 1, Integer::sum);
			}
		}
		final ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(byType.entrySet());
		// Sorts by count, highest first; ties have no set order because they come from a HashMap.
		// Counts of 3 unit and 2 timer give "unit 3, timer 2".
		entries.sort((entry, other) -> other.getValue() - entry.getValue());
		final StringBuilder summary = new StringBuilder();
		for (int index = 0; index < entries.size() && index < 6; index++) {
			summary.append(index == 0 ? "" : ", ").append(entries.get(index).getKey()).append(' ')
					.append(entries.get(index).getValue());
		}
		return summary.toString();
	}

	public long idOf(final HandleJassValue wrapper) {
		final Object handle = wrapper.getJavaValue();
		Integer id = this.ids.get(handle);
		if (id == null) {
			if (handle instanceof CHandle) {
				final int handleId = ((CHandle) handle).getHandleId();
				final Released held = this.releasedByHandleId.get(handleId);
				if (held != null) {
					if (held.names(handle)) {
						// Returns the released number without adding a slot, so get on that number
						// still gives null while objectOf resolves it.
						return held.number;
					}
					// the handle id now belongs to another object
					this.releasedByHandleId.remove(handleId);
				}
			}
			this.values.add(wrapper);
			this.live += 1;
			// keepHandleId is skipped when reuseIds is set, as LuaMapScript does for scripts the
			// transpiler wrote.
			if (!this.reuseIds && handle instanceof CAllocatedHandle) {
				((CAllocatedHandle) handle).keepHandleId();
			}
			// The new id is the list size after appending, so ids run 1, 2, 3 in the order objects
			// are first seen.
			id = this.values.size();
			this.ids.put(handle, id);
		}
		return id;
	}

	/** true for an id in range whose handle has been released. */
	public boolean isReleased(final long id) {
		return id >= 1 && id <= this.values.size() && get(id) == null;
	}

	public int liveSize() {
		return this.live;
	}

	public Object objectOf(final long id) {
		if (id < 1 || id > this.values.size()) {
			return null;
		}
		final Object value = this.values.get((int) id - 1).getJavaValue();
		if (value != null) {
			return value;
		}
		// a released handle still resolves while its object is reachable
		final int handleId = releasedHandleId(id);
		final Released held = handleId > 0 ? this.releasedByHandleId.get(handleId) : null;
		// The record must still carry this id, because a later release with the same engine handle
		// id replaces it.
		return held == null || held.number != id || held.object == null ? null : held.object.get();
	}

	public boolean release(final Object handle) {
		final Integer id = this.ids.remove(handle);
		if (id == null) {
			return false;
		}
		this.values.set(id - 1,
				this.destroyed.computeIfAbsent(this.values.get(id - 1).getType(), type -> new HandleJassValue(type, null)));
		if (id > this.releasedIds.length) {
			// Grows to at least id and at least double the length, so 256 slots become 512 when id
			// 300 is released.
			this.releasedIds = Arrays.copyOf(this.releasedIds,
					Math.max(id, this.releasedIds.length << 1));
		}
		// Objects that are not a CHandle store 0 and get no weak record, so objectOf returns null
		// for them after release.
		final int handleId = handle instanceof CHandle ? ((CHandle) handle).getHandleId() : 0;
		this.releasedIds[id - 1] = handleId;
		if (handleId > 0) {
			// weak: the record does not keep the object alive
			this.releasedByHandleId.put(handleId, new Released(id, handle));
		}
		this.live -= 1;
		return true;
	}

	public int releasedHandleId(final long id) {
		return id < 1 || id > this.releasedIds.length ? 0 : this.releasedIds[(int) id - 1];
	}

	public void restore(final List<HandleJassValue> values, final int[] releasedIds) {
		this.values.clear();
		this.ids.clear();
		this.values.addAll(values);
		this.live = 0;
		for (int index = 0; index < values.size(); index++) {
			final Object handle = values.get(index).getJavaValue();
			if (handle != null) {
				this.ids.put(handle, index + 1);
				this.live += 1;
			}
		}
		// Sized to at least 256 and at least the list length, so the copy and the loop below stay
		// in range; ids beyond the saved array read as 0.
		this.releasedIds = new int[Math.max(256, values.size())];
		this.releasedByHandleId.clear();
		if (releasedIds != null) {
			System.arraycopy(releasedIds, 0, this.releasedIds, 0,
					Math.min(releasedIds.length, this.releasedIds.length));
			for (int id = 0; id < values.size(); id++) {
				if (this.releasedIds[id] > 0) {
					// Restored records hold no object, so names matches any object that carries
					// that engine handle id.
					this.releasedByHandleId.put(this.releasedIds[id], new Released(id + 1, null));
				}
			}
		}
	}

	public void setReuseIds(final boolean reuseIds) {
		this.reuseIds = reuseIds;
	}

	public int size() {
		return this.values.size();
	}

	public List<HandleJassValue> snapshot() {
		return new ArrayList<>(this.values);
	}

	public int[] snapshotReleasedIds() {
		// Trimmed or zero-padded to the list length, the length restore pairs it with.
		return Arrays.copyOf(this.releasedIds, this.values.size());
	}

	public HandleJassValue valueOf(final long id) {
		return id < 1 || id > this.values.size() ? null : this.values.get((int) id - 1);
	}
}
