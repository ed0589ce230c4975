/*
 * Reads one level of an ability row once, at construction: each field name is the base name with
 * the level number appended, and a missing number reads as 0. Target types are parsed from the
 * level's list, and buff ids are trimmed with blank entries dropped. The row and the level are
 * both kept, so getDataFloat can read any other per-level field later. Those reads happen on every
 * call and are not cached.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * The values of one level of an ability of the ability builder, read from its row: those that
 * every spell has (Rng, Area, Cool, Cost, Cast, Dur, HeroDur, targs, BuffID), and the row itself
 * for the fields that the definition's actions name (DataA and the others, at this level).
 */
public class CAbilityTypeAbilityBuilderLevelData extends CAbilityTypeLevelData {
	private final GameObject row;
	private final int level;
	private final float castRange;
	private final float area;
	private final float cooldown;
	private final int manaCost;
	private final float castingTime;
	private final float duration;
	private final float heroDuration;
	private final EnumSet<CTargetType> targetsAllowed;
	private final List<War3ID> buffIds = new ArrayList<>();

	public CAbilityTypeAbilityBuilderLevelData(final GameObject row, final int level) {
		this.row = row;
		this.level = level;
		// Each key is the base name plus the level: at level 2 this reads "Rng2", and a row
		// without that field gives a range of 0.
		this.castRange = row.getFieldAsFloat("Rng" + level, 0);
		this.area = row.getFieldAsFloat("Area" + level, 0);
		this.cooldown = row.getFieldAsFloat("Cool" + level, 0);
		this.manaCost = row.getFieldAsInteger("Cost" + level, 0);
		this.castingTime = row.getFieldAsFloat("Cast" + level, 0);
		this.duration = row.getFieldAsFloat("Dur" + level, 0);
		this.heroDuration = row.getFieldAsFloat("HeroDur" + level, 0);
		this.targetsAllowed = CTargetType.parseTargetTypeSet(row.getFieldAsList("targs" + level));
		// Each entry is trimmed before it is checked and again before it is converted. Entries
		// that are empty after trimming are skipped, so an empty or all-blank list leaves buffIds
		// empty.
		for (final String buffId : row.getFieldAsList("BuffID" + level)) {
			if (!buffId.trim().isEmpty()) {
				this.buffIds.add(War3ID.fromFieldValue(buffId.trim()));
			}
		}
	}

	/** A number of the level's own field, such as DataA: the field's name without the level. */
	public float getDataFloat(final String field) {
		// The row is read anew on each call: with level 3, getDataFloat("DataA") reads "DataA3"
		// and falls back to 0 when it is absent.
		return this.row.getFieldAsFloat(field + this.level, 0);
	}

	public float getCastRange() {
		return this.castRange;
	}

	public float getArea() {
		return this.area;
	}

	public float getCooldown() {
		return this.cooldown;
	}

	public int getManaCost() {
		return this.manaCost;
	}

	public float getCastingTime() {
		return this.castingTime;
	}

	public float getDuration() {
		return this.duration;
	}

	public float getHeroDuration() {
		return this.heroDuration;
	}

	/**
	 * The set built in the constructor is returned as is, not copied here.
	 */
	public EnumSet<CTargetType> getTargetsAllowed() {
		return this.targetsAllowed;
	}

	/**
	 * The internal list itself is returned, so a caller that changes it changes this level's buff
	 * ids.
	 */
	public List<War3ID> getBuffIds() {
		return this.buffIds;
	}
}
