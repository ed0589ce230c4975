package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;

/**
 * The data of one unit type, read from its row of the unit table.
 */
public class CUnitType {
	private final boolean hero;
	private final int maxLife;
	private final int maxMana;
	private final int manaInitial;
	private final int startingStrength;
	private final int startingAgility;
	private final int startingIntelligence;
	private final float strengthPerLevel;
	private final float agilityPerLevel;
	private final float intelligencePerLevel;
	private final List<War3ID> abilityList;
	private final List<War3ID> heroAbilityList;

	public CUnitType(final War3ID typeId, final GameObject row) {
		// Hero type ids start with a capital letter, as in Hpal; other units use small letters.
		this.hero = Character.isUpperCase(typeId.asStringValue().charAt(0));
		this.maxLife = row.getFieldAsInteger("HP", 0);
		this.maxMana = row.getFieldAsInteger("manaN", 0);
		this.manaInitial = row.getFieldAsInteger("mana0", 0);
		this.startingStrength = row.getFieldAsInteger("STR", 0);
		this.startingAgility = row.getFieldAsInteger("AGI", 0);
		this.startingIntelligence = row.getFieldAsInteger("INT", 0);
		this.strengthPerLevel = row.getFieldAsFloat("STRplus", 0);
		this.agilityPerLevel = row.getFieldAsFloat("AGIplus", 0);
		this.intelligencePerLevel = row.getFieldAsFloat("INTplus", 0);
		this.abilityList = ids(row, "abilList");
		this.heroAbilityList = ids(row, "heroAbilList");
	}

	private static List<War3ID> ids(final GameObject row, final String field) {
		final List<War3ID> ids = new ArrayList<>();
		for (final String value : row.getFieldAsList(field)) {
			final War3ID id = War3ID.fromFieldValue(value);
			if (!War3ID.NONE.equals(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	public boolean isHero() {
		return this.hero;
	}

	public int getMaxLife() {
		return this.maxLife;
	}

	public int getMaxMana() {
		return this.maxMana;
	}

	public int getManaInitial() {
		return this.manaInitial;
	}

	public int getStartingStrength() {
		return this.startingStrength;
	}

	public int getStartingAgility() {
		return this.startingAgility;
	}

	public int getStartingIntelligence() {
		return this.startingIntelligence;
	}

	public float getStrengthPerLevel() {
		return this.strengthPerLevel;
	}

	public float getAgilityPerLevel() {
		return this.agilityPerLevel;
	}

	public float getIntelligencePerLevel() {
		return this.intelligencePerLevel;
	}

	public List<War3ID> getAbilityList() {
		return this.abilityList;
	}

	/**
	 * The skills that a hero of the type can learn.
	 */
	public List<War3ID> getHeroAbilityList() {
		return this.heroAbilityList;
	}

}
