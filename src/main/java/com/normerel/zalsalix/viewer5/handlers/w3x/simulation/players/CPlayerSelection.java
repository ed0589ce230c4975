package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Who a player has selected, and the selection changes the script sees. */
public final class CPlayerSelection {

	/**
	 * This is the live selection, capped at 24. The shown list can differ, since scriptSelect
	 * edits only the shown list.
	 */
	private final List<CUnit> units = new ArrayList<>();
	private final List<CUnit> shown = new ArrayList<>();
	private final List<CUnit> outOfSight = new ArrayList<>();
	private final List<CUnit> goingOutOfSight = new ArrayList<>();
	private final List<CUnit> hiddenByScript = new ArrayList<>();
	private final List<CUnit> leaving = new ArrayList<>();
	/** Flattened pairs: {@code replacements[2i]} is replaced by {@code replacements[2i + 1]}. */
	private final List<CUnit> replacements = new ArrayList<>();

	/** Everything currently selected. */
	public List<CUnit> getUnits() {
		return Collections.unmodifiableList(this.units);
	}

	/** Whether the unit is among the shown units. */
	public boolean isSelected(final CUnit unit) {
		return this.shown.contains(unit);
	}

	/** Script select/deselect: visible, living units only, up to 24 shown units. */
	public void scriptSelect(final CUnit unit, final boolean select) {
		if (select) {
			if (selectable(unit) && !this.shown.contains(unit) && (this.shown.size() < 24)) {
				this.shown.add(unit);
			}
		}
		else {
			this.shown.remove(unit);
		}
	}

	/** Script select-all-none. */
	public void scriptClear() {
		this.shown.clear();
	}

	/**
	 * Applies one selection command: each deselected unit is removed (if it is within
	 * the live set) and fires {@code false} unless it was invisible; each selected
	 * unit fires {@code true}, selecting it within limits.
	 */
	public void apply(final List<CUnit> deselected, final List<CUnit> selected, final Events events) {
		for (final CUnit unit : deselected) {
			this.shown.remove(unit);
			if (this.units.remove(unit)) {
				// an invisible unit deselects silently
				if (!this.outOfSight.remove(unit)) {
					events.fire(unit, false);
				}
			}
		}
		for (final CUnit unit : selected) {
			if (!selectable(unit)) {
				continue;
			}
			// A unit that is already selected fires true again without being re-added.
			if (this.units.contains(unit)) {
				events.fire(unit, true);
			}
			else if (this.units.size() < 24) {
				this.units.add(unit);
				if (!this.shown.contains(unit)) {
					this.shown.add(unit);
				}
				events.fire(unit, true);
			}
		}
	}

	/** A selected unit is being hidden by script: record that it must leave. */
	public void unitHidden(final CUnit unit) {
		if ((this.units.contains(unit) || this.shown.contains(unit)) && !this.hiddenByScript.contains(unit)) {
			this.hiddenByScript.add(unit);
		}
	}

	/**
	 * A selected unit is replaced by {@code replacement}: once the old unit leaves,
	 * the replacement takes its place in the selection.
	 */
	public void unitReplaced(final CUnit unit, final CUnit replacement) {
		if ((replacement != null) && (this.units.contains(unit) || this.shown.contains(unit))) {
			this.replacements.add(unit);
			this.replacements.add(replacement);
		}
	}

	/**
	 * The per-tick purge: substitutes replacements, drops the leavers, notices
	 * units that left the selectable set, and reports units that stayed out of
	 * sight for two updates as {@code fire(unit, false)} calls, in unit-index order.
	 *
	 * @param stays    units allowed to remain selected although hidden
	 * @param inSight  whether the selecting player currently sees the unit
	 */
	public void update(final Predicate<CUnit> stays, final Predicate<CUnit> inSight, final Events events) {
		// Replacement must run before leavers are removed, because replace() needs the old unit
		// still in the list and marked leaving.
		replace(this.units);
		replace(this.shown);
		this.units.removeAll(this.leaving);
		this.shown.removeAll(this.leaving);
		// drop replacement pairs whose old unit has left or is no longer selected
		for (int i = this.replacements.size() - 2; i >= 0; i = i - 2) {
			final CUnit holder = this.replacements.get(i);
			if (this.leaving.contains(holder) || (!this.units.contains(holder) && !this.shown.contains(holder))) {
				this.replacements.remove(i + 1);
				this.replacements.remove(i);
			}
		}
		// Leaving is refilled only by noticeGone below. Units found gone now leave on the next
		// update, which leaves a tick for unitReplaced to register a substitute.
		this.leaving.clear();

		noticeGone(this.units, stays);
		noticeGone(this.shown, stays);
		// Marks last only until noticeGone has turned them into leavers.
		this.hiddenByScript.clear();

		for (int i = this.outOfSight.size() - 1; i >= 0; i--) {
			if (!this.units.contains(this.outOfSight.get(i))) {
				this.outOfSight.remove(i);
			}
		}
		for (int i = this.goingOutOfSight.size() - 1; i >= 0; i--) {
			final CUnit unit = this.goingOutOfSight.get(i);
			if (!this.units.contains(unit) || inSight.test(unit)) {
				this.goingOutOfSight.remove(i);
			}
		}
		// Visibility takes two steps. In the first tick unseen, the unit goes to goingOutOfSight.
		// In the second, it moves to outOfSight and fires false once.
		for (int i = 0; i < this.units.size(); i++) {
			final CUnit unit = this.units.get(i);
			if (this.outOfSight.contains(unit) || inSight.test(unit)) {
				continue;
			}
			if (this.goingOutOfSight.remove(unit)) {
				this.outOfSight.add(unit);
				events.fire(unit, false);
			}
			else {
				this.goingOutOfSight.add(unit);
			}
		}
	}

	private void replace(final List<CUnit> list) {
		// The pairs are flattened, so even indices hold the old unit and odd ones its replacement.
		for (int i = 0; i < this.replacements.size(); i = i + 2) {
			final CUnit holder = this.replacements.get(i);
			final CUnit replacement = this.replacements.get(i + 1);
			if (this.leaving.contains(holder) && list.contains(holder)
					&& selectable(replacement) && !list.contains(replacement)) {
				list.add(replacement);
			}
		}
	}

	private void noticeGone(final List<CUnit> list, final Predicate<CUnit> stays) {
		for (int i = 0; i < list.size(); i++) {
			final CUnit unit = list.get(i);
			if ((unit.isDead() || this.hiddenByScript.contains(unit)
					|| (unit.isHidden() && !stays.test(unit))) && !this.leaving.contains(unit)) {
				this.leaving.add(unit);
			}
		}
	}

	private static boolean selectable(final CUnit unit) {
		return (unit != null) && !unit.isDead() && !unit.isHidden();
	}

	public interface Events {
		void fire(CUnit unit, boolean selecting);
	}
}
