/*
 * Keeps a unit's bag slots and loadout slots and routes the orders that act on items. An order
 * first goes through checkCanUse or checkCanTarget, then begin. A drag order swaps two bag slots.
 * A use order for one of the first six bag slots is passed on to the held item's ability under
 * that ability's base order id. The get-item and smart orders on a ground item reset the get-item
 * behavior. Only hold and release set an item's containing inventory and unit and grant or take
 * away the item's abilities, which itemAbilities records per item; giveItem, equipItem, dropItem
 * and unequipSlot all go through them. onAdd must run before begin or beginDropItem, because it
 * creates the behaviors they reset.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorDropItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorGetItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorGiveItemToHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIds;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * A unit's items: the bag slots, as many as the inventory ability gives, and the fixed loadout
 * slots that equipment is worn in. It takes the orders to pick up an item on the ground (get item,
 * and the smart order on an item), to drop a held one at a point or give it to a unit, and to use
 * the item of a bag slot, which casts the ability that the item gives as that ability's own order
 * would.
 */
public class CAbilityInventory extends AbstractGenericAliasedAbility implements GenericNoIconAbility {
	private static final War3ID INVENTORY = War3ID.fromString("AInv");
	/**
	 * checkCanTarget accepts only these two orders for a pickup, and begin's last branch relies on
	 * that check having passed.
	 */
	private static final int ORDER_SMART = 851971;
	private static final int ORDER_GET_ITEM = 851981;
	/** Uses the item of the first bag slot ("itemuse00"); the next five slots follow in order. */
	private static final int ORDER_ITEM_USE_FIRST = 852008;
	/**
	 * Only the first six bag slots have a use order, so in a bag with more than six slots the
	 * later ones cannot be used by order.
	 */
	private static final int ITEM_USE_ORDERS = 6;

	/**
	 * Bag slots, with null meaning empty; the length is fixed by itemCapacity, and getSlot(null)
	 * finds the lowest empty slot.
	 */
	private final CItem[] itemsHeld;
	/**
	 * Which item may sit at which index is decided by its equipment type's fitsSlot.
	 */
	private final CItem[] itemsInLoadout = new CItem[CEquipmentType.LOADOUT_SLOTS];
	/** The techs that the unit's player needs for the inventory to be used. */
	private final List<War3ID> requirements;
	/** The abilities that the held items give the unit, by item. */
	private final Map<CItem, List<CAbility>> itemAbilities = new HashMap<>();
	/**
	 * These stay null until onAdd, and each order reuses them through reset instead of building a
	 * new one.
	 */
	private CBehaviorGetItem getItemBehavior;
	private CBehaviorDropItem dropItemBehavior;
	private CBehaviorGiveItemToHero giveItemToHeroBehavior;

	/**
	 * An inventory without a handle of its own (0), which takes no orders.
	 */
	public CAbilityInventory(final int itemCapacity) {
		// With handle 0, isCanGetItems is false and checkCanTarget refuses get-item and smart
		// orders.
		this(0, itemCapacity);
	}

	public CAbilityInventory(final int handleId, final int itemCapacity) {
		// With no requirements, isRequirementsMet is always true.
		this(handleId, itemCapacity, List.of());
	}

	public CAbilityInventory(final int handleId, final int itemCapacity, final List<War3ID> requirements) {
		super(handleId, INVENTORY, INVENTORY);
		// A capacity of 0 gives no bag slots, so hasRoomFor is false and every giveItem returns
		// -1.
		this.itemsHeld = new CItem[itemCapacity];
		this.requirements = requirements;
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Each behavior is bound to this unit, so moving the ability to another unit would need
		// onAdd to run again.
		this.getItemBehavior = new CBehaviorGetItem(unit);
		this.dropItemBehavior = new CBehaviorDropItem(unit);
		this.giveItemToHeroBehavior = new CBehaviorGiveItemToHero(unit);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		// Checks run in this order: drag, then use, then pickup. A drag is accepted only when the
		// target is an item already in this bag.
		if ((dragSlot(game, orderId) >= 0) && (target instanceof CItem) && (getSlot((CItem) target) >= 0)) {
			receiver.targetOk(target);
		}
		else if (used != null) {
			// The check is made with the ability's base order id, so the item's ability sees its
			// own order rather than the use-slot order.
			used.checkCanTarget(game, unit, playerIndex, used.getBaseOrderId(), autoOrder, target, receiver);
		}
		else if (((orderId != ORDER_GET_ITEM) && (orderId != ORDER_SMART)) || !(target instanceof CItem)
				|| (getHandleId() == 0)) {
			receiver.orderIdNotAccepted();
		}
		else if (!isOnGround((CItem) target)) {
			receiver.targetCheckFailed("Notonground");
		}
		else if (!hasRoomFor((CItem) target)) {
			receiver.targetCheckFailed("Inventoryfull");
		}
		else {
			receiver.targetOk(target);
		}
	}

	/** Whether the item lies on the ground for a unit to pick up. */
	public static boolean isOnGround(final CItem item) {
		return (item.getContainedInventory() == null) && !item.isHidden() && !item.isDead();
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		final int dragSlot = dragSlot(game, orderId);
		if (dragSlot >= 0) {
			// A held item dragged to a slot trades places with what was there.
			final int slot = getSlot((CItem) target);
			if (slot >= 0) {
				this.itemsHeld[slot] = this.itemsHeld[dragSlot];
				this.itemsHeld[dragSlot] = (CItem) target;
				caster.notifyInventoryChanged();
			}
			// The move is instant, so the unit goes on with its next queued order.
			return caster.pollNextOrderBehavior(game);
		}
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		if (used != null) {
			return used.begin(game, caster, playerIndex, used.getBaseOrderId(), autoOrder, target);
		}
		// Only get-item or smart on a ground item reaches this line, once checkCanTarget has
		// passed.
		return this.getItemBehavior.reset(game, orderId, (CItem) target);
	}

	/** The ability that a use order casts (of the item of the order's slot); null for another order. */
	private GenericSingleIconActiveAbility usedAbility(final int orderId) {
		// Example: order 852010 gives slot 2, the third bag slot. Order 852014 gives 6, which is
		// out of range, and any lower order id gives a negative slot, so both return null.
		final int slot = orderId - ORDER_ITEM_USE_FIRST;
		return (slot >= 0) && (slot < ITEM_USE_ORDERS) ? getUseAbility(getItemInSlot(slot)) : null;
	}

	/**
	 * The ability by which a held item is used: the first that it gives and that an order of its own
	 * casts. Null for no item, or an item that is not used actively.
	 */
	public GenericSingleIconActiveAbility getUseAbility(final CItem item) {
		if ((item != null) && item.isActivelyUsed()) {
			// The abilities are in the order hold added them, which follows item.getAbilityIds,
			// with any added later by addItemAbility coming after.
			for (final CAbility ability : getItemAbilities(item)) {
				if (ability instanceof GenericSingleIconActiveAbility) {
					return (GenericSingleIconActiveAbility) ability;
				}
			}
		}
		return null;
	}

	/**
	 * A use order can be given as the ability that it casts can be; that of a slot whose item cannot
	 * be used cannot. Other orders can be given.
	 */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		if (used != null) {
			used.checkCanUse(game, unit, playerIndex, used.getBaseOrderId(), autoOrder, receiver);
		}
		else if ((orderId >= ORDER_ITEM_USE_FIRST) && (orderId < (ORDER_ITEM_USE_FIRST + ITEM_USE_ORDERS))) {
			receiver.activationCheckFailed("Cantdothat");
		}
		else {
			receiver.useOk();
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		if (used != null) {
			used.checkCanTarget(game, unit, playerIndex, used.getBaseOrderId(), autoOrder, target, receiver);
		}
		else {
			// Only use orders can target a point.
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		if (used != null) {
			used.checkCanTargetNoTarget(game, unit, playerIndex, used.getBaseOrderId(), autoOrder, receiver);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public boolean checkBeforeQueue(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTarget target) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		// Orders that are not use orders queue with no check here.
		return (used == null)
				|| used.checkBeforeQueue(game, caster, playerIndex, used.getBaseOrderId(), autoOrder, target);
	}

	@Override
	public boolean isTargetOrder(final int orderId) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		// Only a use order whose ability targets something counts as a target order.
		return (used != null) && used.isTargetOrder(used.getBaseOrderId());
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		// A point or no-target order with no use ability ends at once and the unit goes on with
		// its next queued order.
		return (used == null) ? caster.pollNextOrderBehavior(game)
				: used.begin(game, caster, playerIndex, used.getBaseOrderId(), autoOrder, point);
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		final GenericSingleIconActiveAbility used = usedAbility(orderId);
		return (used == null) ? caster.pollNextOrderBehavior(game)
				: used.beginNoTarget(game, caster, playerIndex, used.getBaseOrderId(), autoOrder);
	}

	/**
	 * The held item was used: its ability took effect. An item with charges spends one, and a
	 * perishable one whose last charge is spent goes; an item without charges is used for ever.
	 */
	public void useItem(final CSimulation game, final CUnit unit, final CItem item) {
		// Example: a perishable item with 1 charge drops to 0 and is removed from the game; one
		// with 3 charges drops to 2 and stays. At 0 charges nothing changes and no inventory
		// notice is sent.
		if (item.getCharges() > 0) {
			item.setCharges(item.getCharges() - 1);
			if ((item.getCharges() == 0) && item.isPerishable()) {
				game.removeItem(item);
			}
			unit.notifyInventoryChanged();
		}
	}

	/** The bag slot that the order moves a held item to, or -1 for another order. */
	private int dragSlot(final CSimulation game, final int orderId) {
		// Drag order ids begin at a base that depends on the nine-item setting. A slot at or past
		// this bag's capacity gives -1, just as a lower order id does.
		final int slot = orderId - OrderIds.itemDragFirst(game.getGameData().isUseNineItemInventory());
		return ((slot >= 0) && (slot < this.itemsHeld.length)) ? slot : -1;
	}

	/**
	 * Starts a drop order of a held item: walks to the point and drops it there, or to a unit and
	 * gives it to that unit. An item no longer held ends the order at once.
	 */
	public CBehavior beginDropItem(final CSimulation game, final CUnit caster, final int orderId, final CItem item,
			final AbilityTarget target) {
		// The order ends at once when the item is not in this bag, there is no target, or the item
		// cannot be dropped.
		if ((item == null) || (target == null) || (getSlot(item) < 0) || !item.isDroppable()) {
			return caster.pollNextOrderBehavior(game);
		}
		// A unit target means the item is given to that unit; any other target is copied into a
		// plain point and the item is dropped there.
		if (target instanceof CUnit) {
			return this.giveItemToHeroBehavior.reset(game, orderId, item, (CUnit) target);
		}
		return this.dropItemBehavior.reset(game, orderId, item, new AbilityPointTarget(target.getX(), target.getY()));
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	/** The items that drop on death fall where the unit died. */
	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		// Items that do not drop on death stay held. Freeing the current slot during the loop
		// leaves the other slots untouched.
		for (int slot = 0; slot < this.itemsHeld.length; slot++) {
			final CItem item = this.itemsHeld[slot];
			if ((item != null) && item.isDropOnDeath()) {
				dropItem(game, unit, slot, unit.getX(), unit.getY(), false);
			}
		}
	}

	/** Whether the inventory takes items from the ground; one without a handle of its own takes none. */
	public boolean isCanGetItems() {
		return getHandleId() != 0;
	}

	/** Whether the unit's player has the techs that the inventory needs. */
	public boolean isRequirementsMet(final CSimulation game, final CUnit unit) {
		for (final War3ID requirement : this.requirements) {
			// A tech counted 0 or below fails the check, and an empty list passes.
			if (game.getPlayer(unit.getPlayerIndex()).getTechtreeUnlocked(requirement) <= 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	public int getItemCapacity() {
		return this.itemsHeld.length;
	}

	/**
	 * The item in a bag slot; null when the slot is empty or does not exist.
	 */
	public CItem getItemInSlot(final int slot) {
		// Returning null for an out-of-range slot, rather than throwing, is what giveItem and
		// usedAbility rely on.
		return ((slot >= 0) && (slot < this.itemsHeld.length)) ? this.itemsHeld[slot] : null;
	}

	/**
	 * The item worn in a loadout slot; null when the slot is empty or does not exist.
	 */
	public CItem getItemInLoadoutSlot(final int loadoutSlot) {
		return ((loadoutSlot >= 0) && (loadoutSlot < this.itemsInLoadout.length))
				? this.itemsInLoadout[loadoutSlot]
				: null;
	}

	/**
	 * The bag slot that holds the item, or -1.
	 */
	public int getSlot(final CItem item) {
		for (int i = 0; i < this.itemsHeld.length; i++) {
			// The comparison is by identity, so passing null finds the lowest empty slot;
			// hasRoomFor and giveItem depend on this.
			if (this.itemsHeld[i] == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The loadout slot that wears the item, or -1.
	 */
	public int getLoadoutSlot(final CItem item) {
		for (int i = 0; i < this.itemsInLoadout.length; i++) {
			// The null check keeps a null argument from matching an empty loadout slot, which
			// getSlot, by contrast, allows.
			if ((item != null) && (this.itemsInLoadout[i] == item)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether any loadout slot wears an item. */
	public boolean hasEquipment() {
		for (final CItem item : this.itemsInLoadout) {
			if (item != null) {
				return true;
			}
		}
		return false;
	}

	/** Whether a worn item is of the equipment type (any worn item for ANY). */
	public boolean hasEquipmentOfType(final CEquipmentType type) {
		for (final CItem item : this.itemsInLoadout) {
			if ((item != null) && ((type == CEquipmentType.ANY) || (item.getEquipmentType() == type))) {
				return true;
			}
		}
		return false;
	}

	/** Whether an empty bag slot is left for the item. */
	public boolean hasRoomFor(final CItem item) {
		// Only an empty slot is needed; any item fits one.
		return getSlot(null) >= 0;
	}

	/**
	 * Puts an item that no inventory holds into the first empty bag slot. Returns the slot, or -1
	 * when none is empty or the item is held already.
	 */
	public int giveItem(final CSimulation game, final CUnit unit, final CItem item, final boolean playUserUISounds) {
		final int slot = getSlot(null);
		// The lowest empty slot is used, so items fill the bag from slot 0 upward.
		return (slot < 0) ? -1 : giveItem(game, unit, item, slot, playUserUISounds);
	}

	/**
	 * Drops the item held in the bag slot onto the ground at the point; the unit's drop triggers and
	 * its player's run.
	 *
	 * @return whether the slot held an item
	 */
	public boolean dropItem(final CSimulation game, final CUnit unit, final int slot, final float x, final float y,
			final boolean playUserUISounds) {
		final CItem item = getItemInSlot(slot);
		if (item == null) {
			return false;
		}
		// The slot is cleared and the item released before the drop events fire, so triggers see
		// an item that is no longer held. An out-of-range slot returns false.
		this.itemsHeld[slot] = null;
		release(game, unit, item);
		unit.notifyInventoryChanged();
		item.setPointAndCheckUnstuck(x, y, game);
		fireItemEvents(game, unit, item, JassGameEventsWar3.EVENT_UNIT_DROP_ITEM,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_DROP_ITEM);
		return true;
	}

	/**
	 * Drops the item, when a bag slot holds it, onto the ground at the point.
	 */
	public boolean dropItem(final CSimulation game, final CUnit unit, final CItem item, final float x, final float y,
			final boolean playUserUISounds) {
		final int slot = getSlot(item);
		// An item not in this bag returns false and fires nothing.
		return (slot >= 0) && dropItem(game, unit, slot, x, y, playUserUISounds);
	}

	/**
	 * Puts an item that no inventory holds into an empty bag slot. Returns the slot, or -1 when the
	 * slot does not exist, is taken, or the item is held already. The last argument asks for the
	 * player's pickup sound, which belongs to the user interface. The unit's pickup triggers and its
	 * player's run.
	 */
	public int giveItem(final CSimulation game, final CUnit unit, final CItem item, final int slot,
			final boolean playUserUISounds) {
		// Because getItemInSlot returns null for an out-of-range slot, the bounds tests after it
		// are what refuse such a slot. Any item that is already held, even in this inventory's
		// loadout, is refused.
		if ((getItemInSlot(slot) != null) || (slot < 0) || (slot >= this.itemsHeld.length)
				|| (item.getContainedInventory() != null)) {
			return -1;
		}
		// The slot must be set before hold, because addItemAbility tells each ability its slot
		// through getSlot; if the order were reversed, every ability would get -1.
		this.itemsHeld[slot] = item;
		hold(game, unit, item);
		unit.notifyInventoryChanged();
		// The score counts every call that succeeds, including purchases and items that
		// unequipSlot moves into the bag.
		game.getPlayer(unit.getPlayerIndex()).addScore(CPlayerScore.ITEMS_GAINED, 1);
		fireItemEvents(game, unit, item, JassGameEventsWar3.EVENT_UNIT_PICKUP_ITEM,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_PICKUP_ITEM);
		return slot;
	}

	private static void fireItemEvents(final CSimulation game, final CUnit unit, final CItem item,
			final JassGameEventsWar3 unitEventType, final JassGameEventsWar3 playerEventType) {
		// Player events fire before unit events, and each trigger's scope carries the item.
		CUnitEvents.firePlayerThenUnitEvents(unit, game, unitEventType, playerEventType,
				(eventType, trigger, eventUnit) -> CommonTriggerExecutionScope.unitItemScope(eventType, trigger,
						eventUnit, item));
	}

	/**
	 * Wears an item that no inventory holds in an empty loadout slot that fits its equipment type.
	 */
	public boolean equipItem(final CSimulation game, final CUnit unit, final CItem item, final int loadoutSlot) {
		if ((getItemInLoadoutSlot(loadoutSlot) != null) || (loadoutSlot < 0)
				|| (loadoutSlot >= this.itemsInLoadout.length) || !item.getEquipmentType().fitsSlot(loadoutSlot)
				|| (item.getContainedInventory() != null)) {
			// Unlike giveItem, wearing an item fires no events, sends no inventory notice and adds
			// no score. Its abilities get slot -1, because the item is not in the bag.
			return false;
		}
		this.itemsInLoadout[loadoutSlot] = item;
		hold(game, unit, item);
		return true;
	}

	/**
	 * Wears an item that no inventory holds in the first empty loadout slot that fits it.
	 */
	public boolean equipItem(final CSimulation game, final CUnit unit, final CItem item) {
		if (item != null) {
			// Slots are tried in the order getLoadoutSlots gives them, and the first that takes
			// the item wins.
			for (final int loadoutSlot : item.getEquipmentType().getLoadoutSlots()) {
				if (equipItem(game, unit, item, loadoutSlot)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Takes the item worn in the loadout slot off: into the bag when a slot is empty, else onto
	 * the ground where the unit stands.
	 *
	 * @return the item taken off, or null when the slot wore none
	 */
	public CItem unequipSlot(final CSimulation game, final CUnit unit, final int loadoutSlot) {
		final CItem item = getItemInLoadoutSlot(loadoutSlot);
		if (item != null) {
			this.itemsInLoadout[loadoutSlot] = null;
			// Releasing first clears the item's containing inventory, which giveItem requires. The
			// move to the bag fires pickup events and adds to the score. Placing the item on the
			// ground when the bag is full fires no drop events.
			release(game, unit, item);
			if (giveItem(game, unit, item, false) < 0) {
				item.setPointAndCheckUnstuck(unit.getX(), unit.getY(), game);
			}
		}
		return item;
	}

	/** The unit holds the item, and gets the abilities that it gives. */
	private void hold(final CSimulation game, final CUnit unit, final CItem item) {
		// The list must be put into the map before addItemAbility is called, because
		// addItemAbility does nothing for an item without a list.
		item.setContainedInventory(this);
		item.setContainedUnit(unit);
		this.itemAbilities.put(item, new ArrayList<>());
		for (final War3ID abilityId : item.getAbilityIds()) {
			addItemAbility(game, unit, item, abilityId);
		}
	}

	/** The unit lets go of the item, and of the abilities that it gave. */
	private void release(final CSimulation game, final CUnit unit, final CItem item) {
		// This is null for an item that is not held; the item's containers are then still cleared.
		final List<CAbility> abilities = this.itemAbilities.remove(item);
		if (abilities != null) {
			for (final CAbility ability : abilities) {
				unit.remove(game, ability);
			}
		}
		item.setContainedInventory(null);
		item.setContainedUnit(null);
	}

	/** The abilities that the held item gives the unit; none for an item not held. */
	public List<CAbility> getItemAbilities(final CItem item) {
		final List<CAbility> abilities = this.itemAbilities.get(item);
		// For a held item this returns the map's own list, so changing it changes what release
		// later removes.
		return abilities == null ? List.of() : abilities;
	}

	/** Whether a held item gives the unit the ability. */
	public boolean isHeldItemAbility(final CAbility ability) {
		for (final List<CAbility> abilities : this.itemAbilities.values()) {
			if (abilities.contains(ability)) {
				return true;
			}
		}
		return false;
	}

	/** The held item gives the unit one more ability, of the alias, when its type is known. */
	public void addItemAbility(final CSimulation game, final CUnit unit, final CItem item, final War3ID abilityId) {
		final List<CAbility> abilities = this.itemAbilities.get(item);
		// A new handle id is allocated on each call, and createAbility may return null, in which
		// case nothing is added.
		final CAbility ability = abilities == null ? null
				: game.getAbilityData().createAbility(abilityId, game.getHandleIdAllocator().createId());
		if (ability != null) {
			// The slot is the item's bag slot at this moment, or -1 for a worn item.
			ability.setItemAbility(item, getSlot(item));
			abilities.add(ability);
			unit.add(game, ability);
		}
	}

	/** The held item no longer gives the unit the abilities of the alias. */
	public void removeItemAbility(final CSimulation game, final CUnit unit, final CItem item,
			final War3ID abilityId) {
		final List<CAbility> abilities = this.itemAbilities.get(item);
		if (abilities != null) {
			// The loop runs over a copy so that removing from the list during it is allowed. Every
			// ability with the alias is removed, not only the first.
			for (final CAbility ability : new ArrayList<>(abilities)) {
				if (ability.getAlias().equals(abilityId)) {
					abilities.remove(ability);
					unit.remove(game, ability);
				}
			}
		}
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
