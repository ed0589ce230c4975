package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One fighting group: its members, the previous assault's roster, a goal, a home, and which members were already
 * ordered for the current goal generation.
 */
public class AICaptain {
	private final List<CUnit> members = new ArrayList<>();
	private final List<CUnit> previousMembers = new ArrayList<>();
	/**
	 * Generation in which each unit was last ordered. Once the generation advances, every unit
	 * needs a fresh order.
	 */
	private final Map<CUnit, Integer> orderedGeneration = new HashMap<>();
	private boolean homeSet;
	private float homeX, homeY;
	private int generation;
	private boolean hasGoal;
	private CUnit goalUnit;
	private float goalX, goalY;
	/** Set while the group falls back; cleared by a new goal. */
	private boolean retreating;
	/**
	 * Starts true and is only ever ANDed, so one failed request keeps it false until the next
	 * assault.
	 */
	private boolean full = true;
	/** Lazily-built set mirror of {@link #members} for {@link #isMember}. Dropped whenever {@link #members}
	 * changes, including removals through {@link #memberIterator}. */
	@SavedTransient
	private Set<CUnit> memberSet;

	public void addMember(final CUnit unit) {
		this.members.add(unit);
		// If the mirror has not been built yet, it stays unbuilt here and is made from the list on
		// the next lookup.
		if (this.memberSet != null) this.memberSet.add(unit);
	}

	public void addRequestResult(final boolean opened) {
		this.full &= opened;
	}

	/** A new assault: the current members become the previous roster and the roster starts empty. */
	public void beginAssault() {
		this.previousMembers.clear();
		this.previousMembers.addAll(this.members);
		this.members.clear();
		// The list was emptied, so the mirror must go too or it would still report the old
		// members.
		this.memberSet = null;
		this.full = true;
	}

	/** Drops the goal, advancing the generation if one was set. */
	public void clearGoal() {
		// Clearing twice bumps the generation only once, since the second call finds no goal.
		if (this.hasGoal) this.generation++;
		this.goalUnit = null;
		this.hasGoal = false;
	}

	/** Forgets which units were ordered. */
	public void clearOrders() {
		this.orderedGeneration.clear();
	}

	/** Forget tracking for units that are no longer members. */
	public void forgetOrders() {
		this.orderedGeneration.keySet().removeIf(unit -> !isMember(unit));
	}

	/** Strips units that are gone from the last assault's roster. */
	public void forgetRemovedPreviousMembers() {
		this.previousMembers.removeIf(unit -> unit.isDead());
	}

	public float getCenterX() {
		float total = 0;
		for (final CUnit unit : this.members) {
			total += unit.getX();
		}
		// Mean of the member positions, e.g. members at x 100 and 300 give 200. With no members
		// the home applies, which stays 0 until set.
		return this.members.isEmpty() ? this.homeX : total / this.members.size();
	}

	public float getCenterY() {
		float total = 0;
		for (final CUnit unit : this.members) {
			total += unit.getY();
		}
		return this.members.isEmpty() ? this.homeY : total / this.members.size();
	}

	public int getGeneration() {
		return this.generation;
	}

	public CUnit getGoalUnit() {
		return this.goalUnit;
	}

	public float getGoalX() {
		// A unit goal follows the unit as it moves. The stored point is used only for point goals.
		final CWidget goalUnit = this.goalUnit;
		return goalUnit != null ? goalUnit.getX() : this.goalX;
	}

	public float getGoalY() {
		final CWidget goalUnit = this.goalUnit;
		return goalUnit != null ? goalUnit.getY() : this.goalY;
	}

	public float getHomeX() {
		return this.homeX;
	}

	public float getHomeY() {
		return this.homeY;
	}

	public List<CUnit> getMembers() {
		return Collections.unmodifiableList(this.members);
	}

	/** The roster as it was before the last {@link #beginAssault}. */
	public List<CUnit> getPreviousMembers() {
		// This is the backing list itself, so changes made by the caller change the roster.
		return this.previousMembers;
	}

	public boolean hasGoal() {
		return this.hasGoal;
	}

	public boolean isHomeSet() {
		return this.homeSet;
	}

	public boolean isMember(final Object unit) {
		if (this.memberSet == null) this.memberSet = new HashSet<>(this.members);
		return this.memberSet.contains(unit);
	}

	/** True while every request result since the assault began succeeded. */
	public boolean isRequestsFull() {
		return this.full;
	}

	public boolean isRetreating() {
		return this.retreating;
	}

	public void markOrdered(final CUnit unit) {
		this.orderedGeneration.put(unit, this.generation);
	}

	public Iterator<CUnit> memberIterator() {
		final Iterator<CUnit> inner = this.members.iterator();
		return new Iterator<CUnit>() {
			@Override
			public boolean hasNext() {
				return inner.hasNext();
			}

			@Override
			public CUnit next() {
				return inner.next();
			}

			@Override
			public void remove() {
				inner.remove();
				// Without this, isMember would still find the removed unit.
				AICaptain.this.memberSet = null;
			}
		};
	}

	public boolean needsOrder(final CUnit unit) {
		final Integer ordered = this.orderedGeneration.get(unit);
		// A unit ordered in an earlier generation needs ordering again.
		return ordered == null || ordered != this.generation;
	}

	public boolean removeMember(final CUnit unit) {
		final boolean removed = this.members.remove(unit);
		if (removed) this.memberSet = null;
		return removed;
	}

	/** Removes every member matching {@code predicate}. */
	public void removeMembersIf(final Predicate<CUnit> predicate) {
		if (this.members.removeIf(predicate)) this.memberSet = null;
	}

	/** Gives the group an objective, advancing the generation only when the objective actually changed. */
	public void setGoal(final CUnit unit, final float x, final float y) {
		// Bumps when there was no goal, when the goal unit differs, or when a point goal moved. A
		// unit goal with new coordinates keeps the generation, since the unit's position is read
		// live.
		if (!this.hasGoal
				|| (this.goalUnit != unit)
				|| ((unit == null) && ((x != this.goalX) || (y != this.goalY)))) {
			this.generation++;
		}
		this.goalUnit = unit;
		this.goalX = x;
		this.goalY = y;
		this.hasGoal = true;
		// A new goal ends any retreat.
		this.retreating = false;
	}

	/** Where the group's centre falls back to when it has no members. */
	public void setHome(final float x, final float y) {
		this.homeX = x;
		this.homeY = y;
		this.homeSet = true;
	}

	public void setRetreating(final boolean retreating) {
		this.retreating = retreating;
	}

	public int size() {
		return this.members.size();
	}
}
