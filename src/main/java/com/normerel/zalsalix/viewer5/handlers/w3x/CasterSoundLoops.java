/*
 * Tracks looping sounds by caster, compared by object identity, and then by a key of type K, each
 * loop holding a sound name and a numeric id. add creates the nested maps on demand. remove, take,
 * takeAll and prune drop any key list or caster map they leave empty, so no empty container stays
 * stored. The take methods detach loops and return them, and prune uses a caller's id test to
 * discard loops that are no longer alive.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

final class CasterSoundLoops<K> {
	/**
	 * LinkedHashMap keeps insertion order, so takeAll and takeEvery return loops caster by caster
	 * and key by key in the order they were first added.
	 */
	private final Map<Caster, Map<K, List<Loop>>> byCaster = new LinkedHashMap<>();

	/**
	 * Duplicates are kept, so adding the same id twice under one caster and key stores two loops.
	 */
	public void add(final Object object, final K key, final String sound, final long id) {
		this.byCaster.computeIfAbsent(new Caster(object), caster -> new LinkedHashMap<>())
				.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Loop(sound, id));
	}

	/**
	 * Linear scan over every loop, matching the sound name exactly with equals.
	 */
	public boolean hasSound(final String sound) {
		for (final Map<K, List<Loop>> loops : this.byCaster.values()) {
			for (final List<Loop> keyed : loops.values()) {
				for (final Loop loop : keyed) {
					if (loop.sound.equals(sound)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns how many loops were dropped; for example, with ids 3 and 4 under one key and alive
	 * accepting only 4, one loop is removed and 1 is returned.
	 */
	public int prune(final LongPredicate alive) {
		int removed = 0;
		for (final Iterator<Map<K, List<Loop>>> owners = this.byCaster.values().iterator(); owners.hasNext();) {
			final Map<K, List<Loop>> keyedLoops = owners.next();
			for (final Iterator<List<Loop>> groups = keyedLoops.values().iterator(); groups.hasNext();) {
				final List<Loop> loops = groups.next();
				for (final Iterator<Loop> loopIterator = loops.iterator(); loopIterator.hasNext();) {
					if (!alive.test(loopIterator.next().id)) {
						loopIterator.remove();
						removed++;
					}
				}
				// Removing emptied groups and casters here keeps size, hasSound and lookups free
				// of empty containers.
				if (loops.isEmpty()) {
					groups.remove();
				}
			}
			if (keyedLoops.isEmpty()) {
				owners.remove();
			}
		}
		return removed;
	}

	/** Removes the first loop with the given id for this caster and key. */
	public boolean remove(final Object object, final K key, final long id) {
		// A fresh wrapper is enough for lookup because equals and hashCode depend only on the
		// wrapped object's identity.
		final Caster owner = new Caster(object);
		final Map<K, List<Loop>> owned = this.byCaster.get(owner);
		if (owned == null) {
			return false;
		}
		final List<Loop> loops = owned.get(key);
		if (loops == null) {
			return false;
		}
		boolean removed = false;
		for (final Iterator<Loop> iterator = loops.iterator(); iterator.hasNext();) {
			if (iterator.next().id == id) {
				iterator.remove();
				removed = true;
				break;
			}
		}
		// Clears the key and then the caster once nothing is left, matching the cleanup in take
		// and prune.
		if (loops.isEmpty()) {
			owned.remove(key);
			if (owned.isEmpty()) {
				this.byCaster.remove(owner);
			}
		}
		return removed;
	}

	public int size() {
		int size = 0;
		for (final Map<K, List<Loop>> loops : this.byCaster.values()) {
			for (final List<Loop> keyed : loops.values()) {
				size += keyed.size();
			}
		}
		return size;
	}

	/**
	 * Detaches and returns the stored list itself; a new empty list is returned when nothing is
	 * stored, so callers never get null.
	 */
	public List<Loop> take(final Object object, final K key) {
		final Caster owner = new Caster(object);
		final Map<K, List<Loop>> owned = this.byCaster.get(owner);
		if (owned == null) {
			return new ArrayList<>();
		}
		final List<Loop> loops = owned.remove(key);
		if (owned.isEmpty()) {
			this.byCaster.remove(owner);
		}
		return loops == null ? new ArrayList<>() : loops;
	}

	public List<Loop> takeAll(final Object object) {
		final List<Loop> result = new ArrayList<>();
		final Map<K, List<Loop>> owned = this.byCaster.remove(new Caster(object));
		if (owned != null) {
			for (final List<Loop> loops : owned.values()) {
				result.addAll(loops);
			}
		}
		return result;
	}

	public List<Loop> takeEvery() {
		final List<Loop> result = new ArrayList<>();
		for (final Map<K, List<Loop>> loops : this.byCaster.values()) {
			for (final List<Loop> keyed : loops.values()) {
				result.addAll(keyed);
			}
		}
		this.byCaster.clear();
		return result;
	}

	/** Map key that compares casters by identity. */
	static final class Caster {
		final Object object;

		public Caster(final Object object) {
			this.object = object;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof Caster && ((Caster) obj).object == this.object;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this.object);
		}
	}

	static final class Loop {
		final String sound;
		final long id;

		public Loop(final String sound, final long id) {
			this.sound = sound;
			this.id = id;
		}
	}
}
