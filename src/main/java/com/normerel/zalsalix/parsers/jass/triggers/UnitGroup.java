package com.normerel.zalsalix.parsers.jass.triggers;

import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * A live {@code group}: an ordered list of units.
 *
 * <p>Elements added through {@link #add(CUnit)} are kept in the order given by
 * {@link #precedes(CUnit, CUnit)}.
 *
 * <p>Removed units are dropped lazily: {@link #unitRemoved()} advances a
 * global epoch, and each group remembers the epoch it last pruned against, so
 * a group only walks itself when some removal may have touched it.
 */
public class UnitGroup extends ArrayList<CUnit> implements CAllocatedHandle {
	/**
	 * Starts at 1 so that a prunedEpoch of 0, the default and the value used to force a prune,
	 * never matches and the next query always prunes.
	 */
	private static long removalEpoch = 1L;

	/**
	 * Not saved. After a load it is null, which countsValid() treats as stale, so it is rebuilt
	 * from the list on first use.
	 */
	@SavedTransient
	private Map<CUnit, Integer> counts;
	@SavedTransient
	private int countsModCount;
	private boolean handleIdKept;
	private boolean handleReleased;

	/**
	 * Not saved. After a load it is 0, so the first query prunes.
	 */
	@SavedTransient
	private long prunedEpoch;

	private int referenceCount;
	private int handleId;

	/** A unit was removed; groups that have not seen this epoch prune on their next query. */
	public static void unitRemoved() {
		removalEpoch++;
	}

	public UnitGroup(final int handleId) {
		this.handleId = handleId;
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public void setHandleId(final int handleId) {
		this.handleId = handleId;
	}

	@Override
	public boolean releaseHandle() {
		if (this.handleReleased) {
			return false;
		}
		this.handleReleased = true;
		return true;
	}

	@Override
	public void keepHandleId() {
		this.handleIdKept = true;
	}

	@Override
	public boolean isHandleIdKept() {
		return this.handleIdKept;
	}

	@Override
	public int changeReferenceCount(final int delta) {
		this.referenceCount += delta;
		return this.referenceCount;
	}

	@Override
	public int getReferenceCount() {
		return this.referenceCount;
	}

	@Override
	public boolean add(final CUnit unit) {
		// Null units, and units that precede nothing here, go at the end. A non-null unit goes
		// before the first null or the first element it precedes, so ties keep insertion order.
		int index = super.size();
		if (unit != null) {
			for (int i = 0; i < super.size(); i++) {
				final CUnit other = super.get(i);
				if ((other == null) || precedes(unit, other)) {
					index = i;
					break;
				}
			}
		}
		// Read before super.add, which bumps modCount and would make the map look stale even
		// though it was valid.
		final boolean indexed = countsValid();
		super.add(index, unit);
		if ((unit != null) && unit.isRemovedFromGame()) {
			// Added but already removed: the next prune must consider it.
			this.prunedEpoch = 0;
		}
		if (indexed) {
			increment(unit);
			// Re-stamp after the bump so the incremented map stays valid.
			this.countsModCount = this.modCount;
		}
		return true;
	}

	@Override
	public void add(final int index, final CUnit unit) {
		// The inserted unit may already be removed; prune on next query.
		this.prunedEpoch = 0;
		super.add(index, unit);
	}

	@Override
	public boolean addAll(final int index, final Collection<? extends CUnit> units) {
		// Same reasoning as add(int, E): forget the prune epoch.
		this.prunedEpoch = 0;
		return super.addAll(index, units);
	}

	// The counts map mirrors the list's contents. It is valid only while
	// countsModCount agrees with the list's modCount; otherwise the next
	// query rebuilds it on demand.

	private boolean countsValid() {
		return (this.counts != null) && (this.countsModCount == this.modCount);
	}

	private void increment(final CUnit unit) {
		this.counts.merge(unit, 1, Integer::sum);
	}

	private void decrement(final Object unit) {
		// Dropping the key at zero keeps the rule that containsKey means at least one occurrence.
		this.counts.computeIfPresent((CUnit) unit, (key, count) -> (count > 1) ? (count - 1) : null);
	}

	private Map<CUnit, Integer> counts() {
		if (!countsValid()) {
			this.counts = new HashMap<>();
			for (int i = 0; i < super.size(); i++) {
				increment(super.get(i));
			}
			this.countsModCount = this.modCount;
		}
		return this.counts;
	}

	@Override
	public boolean remove(final Object o) {
		// The map answers absence without a linear scan; super.remove still scans to find the
		// first occurrence.
		if (!counts().containsKey(o)) {
			return false;
		}
		super.remove(o); // removes the first occurrence
		decrement(o);
		this.countsModCount = this.modCount;
		return true;
	}

	@Override
	public CUnit remove(final int index) {
		final boolean indexed = countsValid();
		final CUnit removed = super.remove(index);
		if (indexed) {
			decrement(removed);
			this.countsModCount = this.modCount;
		}
		return removed;
	}

	@Override
	public boolean removeAll(final Collection<?> units) {
		// Clearing directly keeps this group's own contains(), which prunes and rebuilds counts,
		// out of the removeIf below.
		if (units == this) {
			final boolean changed = !super.isEmpty();
			clear();
			return changed;
		}
		// Build the map against the list before it shrinks. removeIf drops every match, so the
		// whole key goes, not one count.
		counts();
		final boolean changed = super.removeIf(units::contains);
		if (changed) {
			for (final Object unit : units) {
				this.counts.remove(unit);
			}
			this.countsModCount = this.modCount;
		}
		return changed;
	}

	@Override
	public void clear() {
		super.clear();
		// Null rather than empty, so countsValid() fails and the next query rebuilds.
		this.counts = null; // rebuilt on demand
	}

	@Override
	public CUnit set(final int index, final CUnit unit) {
		this.counts = null; // can't vouch for one swapped element
		// The new element may already be removed from the game.
		this.prunedEpoch = 0;
		return super.set(index, unit);
	}

	/**
	 * Whether {@code unit} must rank before {@code other} in a group: units
	 * made after the start rank before units made before it; among the later
	 * ones the higher handle id comes first; among start units the higher
	 * start type index comes first, then the lower start creation index.
	 */
	public static boolean precedes(final CUnit unit, final CUnit other) {
		// Example: two units made after the start with handle ids 5 and 9 order as 9 then 5. Any
		// such unit comes before every start unit.
		final boolean unitFromStart = unit.isMadeBeforeStart();
		final boolean otherFromStart = other.isMadeBeforeStart();
		if (unitFromStart != otherFromStart) {
			return otherFromStart;
		}
		if (!unitFromStart) {
			return other.getHandleId() < unit.getHandleId();
		}
		final int unitTypeLast = unit.getStartTypeLastIndex();
		final int otherTypeLast = other.getStartTypeLastIndex();
		if (unitTypeLast != otherTypeLast) {
			return unitTypeLast > otherTypeLast;
		}
		return unit.getStartCreationIndex() < other.getStartCreationIndex();
	}

	@Override
	public boolean addAll(final Collection<? extends CUnit> units) {
		for (final CUnit unit : units) {
			add(unit);
		}
		return !units.isEmpty();
	}

	/**
	 * Removes units that were removed from the game since the last prune.
	 * Runs at the top of every query override, and keeps the counts map (when
	 * valid) in sync with the removals.
	 */
	private void dropRemovedUnits() {
		// Nothing was removed from the game since the last prune, so skip the walk.
		if (this.prunedEpoch == removalEpoch) {
			return;
		}
		this.prunedEpoch = removalEpoch;
		// Read before removeIf, which changes modCount; decrementing inside the filter keeps the
		// map exact for the re-stamp below.
		final boolean indexed = countsValid();
		final boolean changed = super.removeIf(unit -> {
			if ((unit != null) && unit.isRemovedFromGame()) {
				if (indexed) {
					decrement(unit);
				}
				return true;
			}
			return false;
		});
		if (changed && indexed) {
			this.countsModCount = this.modCount;
		}
	}

	@Override
	public int size() {
		dropRemovedUnits();
		return super.size();
	}

	@Override
	public boolean isEmpty() {
		dropRemovedUnits();
		return super.isEmpty();
	}

	@Override
	public CUnit get(final int index) {
		dropRemovedUnits();
		return super.get(index);
	}

	@Override
	public boolean contains(final Object o) {
		dropRemovedUnits();
		return counts().containsKey(o);
	}

	@Override
	public int indexOf(final Object o) {
		dropRemovedUnits();
		// The map rejects absent units before the linear indexOf scan.
		return counts().containsKey(o) ? super.indexOf(o) : -1;
	}

	@Override
	public Iterator<CUnit> iterator() {
		dropRemovedUnits();
		return super.iterator();
	}

	@Override
	public ListIterator<CUnit> listIterator() {
		dropRemovedUnits();
		return super.listIterator();
	}

	@Override
	public ListIterator<CUnit> listIterator(final int index) {
		dropRemovedUnits();
		return super.listIterator(index);
	}

	@Override
	public Spliterator<CUnit> spliterator() {
		dropRemovedUnits();
		return super.spliterator();
	}

	@Override
	public void forEach(final Consumer<? super CUnit> action) {
		dropRemovedUnits();
		super.forEach(action);
	}

	@Override
	public Object[] toArray() {
		dropRemovedUnits();
		return super.toArray();
	}

	@Override
	public <T> T[] toArray(final T[] a) {
		dropRemovedUnits();
		return super.toArray(a);
	}
}
