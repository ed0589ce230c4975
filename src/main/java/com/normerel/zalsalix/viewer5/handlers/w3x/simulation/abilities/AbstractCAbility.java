/*
 * Holds the state common to all abilities and gives default answers that concrete abilities
 * override. Disabling is a bit set with one bit per CAbilityDisableType: setDisabled changes one
 * bit, then calls onSetDisabled with the state after and before so subclasses can react. The
 * target checks refuse every order id, and each begin returns the caster's next order, so an
 * ability that takes orders must override both its checks and its begin methods. Script levels and
 * fields are stored for the script; nothing else in this class reads them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * What every ability holds: its handle, code and alias, the reasons it is disabled, whether its
 * icon shows, and the fields that the script has set on it. An ability takes no orders unless it
 * says otherwise: nothing stops its use, and it accepts no order id.
 */
public abstract class AbstractCAbility implements CAbility {
	private final int handleId;
	private final War3ID code;
	private final War3ID alias;
	/**
	 * One bit per disable reason, at the reason's ordinal; zero means enabled. Example: TRIGGER
	 * (bit 0) and CHANNEL (bit 2) give 5; clearing CHANNEL leaves 1, so the ability is still
	 * disabled.
	 */
	private int disabledTypes;
	private boolean iconShowing = true;
	/** Whether the ability stays on a unit that changes type (a morph keeps it). */
	private boolean permanent;
	/** The item that gives the ability, or null; and the slot of the item, -1 for none. */
	private CItem item;
	/**
	 * Set together with the item by setItemAbility.
	 */
	private int itemSlot = -1;
	/** The level that the script gave the ability, which one without levels reports: 1 until set. */
	private int scriptLevel = 1;
	/**
	 * Fields set by the script, keyed field#index or field#list.
	 */
	private final Map<String, String> scriptFields = new HashMap<>();

	public AbstractCAbility(final int handleId, final War3ID code, final War3ID alias) {
		this.handleId = handleId;
		this.code = code;
		this.alias = alias;
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public War3ID getCode() {
		return this.code;
	}

	@Override
	public War3ID getAlias() {
		return this.alias;
	}

	@Override
	public boolean isDisabled() {
		return this.disabledTypes != 0;
	}

	@Override
	public final void setDisabled(final boolean disabled, final CAbilityDisableType type) {
		// Read before the change, so the hook can tell a transition from a repeat. Setting a
		// reason that is already set leaves the mask unchanged but still calls the hook.
		final boolean wasDisabled = isDisabled();
		if (disabled) {
			// An int holds 32 bits, more than the four reasons of the enum need.
			this.disabledTypes |= 1 << type.ordinal();
		}
		else {
			this.disabledTypes &= ~(1 << type.ordinal());
		}
		onSetDisabled(isDisabled(), wasDisabled, type);
	}

	/**
	 * Told each time one reason to disable the ability is set or cleared, with whether the ability
	 * is disabled now and was before.
	 */
	protected void onSetDisabled(final boolean disabled, final boolean wasDisabled,
			final CAbilityDisableType disableType) {
	}

	@Override
	public boolean isIconShowing() {
		return this.iconShowing;
	}

	@Override
	public void setIconShowing(final boolean iconShowing) {
		this.iconShowing = iconShowing;
	}

	@Override
	public boolean isPermanent() {
		return this.permanent;
	}

	@Override
	public void setPermanent(final boolean permanent) {
		this.permanent = permanent;
	}

	@Override
	public CItem getItem() {
		return this.item;
	}

	public int getItemSlot() {
		return this.itemSlot;
	}

	@Override
	public void setItemAbility(final CItem item, final int itemSlot) {
		this.item = item;
		this.itemSlot = itemSlot;
	}

	/** An ability takes one order or none; it is not ordered at a target unless it says so. */
	@Override
	public boolean isTargetOrder(final int orderId) {
		return false;
	}

	/** An ability sits on the command card itself unless it says which menu holds it. */
	@Override
	public int getContainerMenuOrderId() {
		return 0;
	}

	public int getScriptLevel() {
		return this.scriptLevel;
	}

	public void setScriptLevel(final int scriptLevel) {
		this.scriptLevel = scriptLevel;
	}

	/** The value that the script set for the key (field#index or field#list), or null. */
	public String getScriptField(final String key) {
		return this.scriptFields.get(key);
	}

	public void setScriptField(final String key, final String value) {
		this.scriptFields.put(key, value);
	}

	public Map<String, String> getScriptFields() {
		// Returns the map itself, not a copy, so changes made through it change the ability's
		// fields.
		return this.scriptFields;
	}

	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// Nothing stops use by default; subclasses refuse through the receiver's failure calls.
		receiver.useOk();
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Refusing the id, rather than failing the target check, says this ability does not take
		// the order at all.
		receiver.orderIdNotAccepted();
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		receiver.orderIdNotAccepted();
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		receiver.orderIdNotAccepted();
	}

	/**
	 * An order that passed the checks is taken as it is.
	 */
	@Override
	public boolean checkBeforeQueue(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTarget target) {
		return true;
	}

	/**
	 * Orders that the checks refused are not begun: the unit goes on to its next order.
	 */
	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		// Because this returns the caster's next order, a subclass that accepts targets must
		// override begin too, or its accepted orders do nothing.
		return caster.pollNextOrderBehavior(game);
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		return caster.pollNextOrderBehavior(game);
	}

	/**
	 * The base ability keeps no state for a queued order, so there is nothing to undo.
	 */
	@Override
	public void onCancelFromQueue(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId) {
	}

	/** The order events fire as the order is given, before the ability's check. */
	@Override
	public boolean firesOrderEventsBeforeQueueCheck(final int orderId) {
		return true;
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		return caster.pollNextOrderBehavior(game);
	}
}
