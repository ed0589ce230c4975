/*
 * Plain data that Gson fills from the definitions file. Each field takes the JSON key of the same
 * name, so renaming a field changes the file format. A key that is missing leaves its field at the
 * Java default or at the field's initializer.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser;

import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast.AutocastType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;

/**
 * One definition of the ability builder, as read from the definitions file: the codes that it
 * gives their behaviour, what kind of ability it makes, its orders (the base order from the row's
 * Order field when it names none) and autocast, and its lists of actions by the moment they run.
 */
public class AbilityBuilderParser {
	/** The kinds of ability that a definition makes. */
	public enum AbilityBuilderType {
		/**
		 * Built as a passive ability; createAbility also builds any kind other than NOTARGET or
		 * UNITTARGET as passive.
		 */
		PASSIVE,
		NOTARGET,
		UNITTARGET;
	}

	private List<String> ids;
	private AbilityBuilderType type;
	/**
	 * Stays NONE when the key is missing, because Gson keeps the initializer of any field it does
	 * not set.
	 */
	private AutocastType autocastType = AutocastType.NONE;
	private int orderId;
	private int autocastOnOrderId;
	private int autocastOffOrderId;
	/**
	 * Each action list is null when its key is missing; the ABAction adapter builds its elements.
	 */
	private List<ABAction> onAddAbility;
	private List<ABAction> onRemoveAbility;
	private List<ABAction> onLevelChange;
	private List<ABAction> onSpellEffect;
	private List<ABAction> onActivate;
	private List<ABAction> onDeactivate;

	public List<String> getIds() {
		return this.ids;
	}

	public AbilityBuilderType getType() {
		return this.type;
	}

	public AutocastType getAutocastType() {
		return this.autocastType;
	}

	/** The order that casts the ability; 0 when the row's Order field names it. */
	public int getOrderId() {
		return this.orderId;
	}

	public int getAutocastOnOrderId() {
		return this.autocastOnOrderId;
	}

	public int getAutocastOffOrderId() {
		return this.autocastOffOrderId;
	}

	public List<ABAction> getOnAddAbility() {
		return this.onAddAbility;
	}

	public List<ABAction> getOnRemoveAbility() {
		return this.onRemoveAbility;
	}

	public List<ABAction> getOnLevelChange() {
		return this.onLevelChange;
	}

	public List<ABAction> getOnSpellEffect() {
		return this.onSpellEffect;
	}

	public List<ABAction> getOnActivate() {
		return this.onActivate;
	}

	public List<ABAction> getOnDeactivate() {
		return this.onDeactivate;
	}
}
