/*
 * Registers the item-related Jass natives: creating, removing and querying items, moving them in
 * and out of unit inventories and equipment loadouts, and editing shop stock. Each native is a
 * lambda or method reference that reads its arguments through the value visitors, acts on the
 * shared simulation, and wraps the result in a Jass value. None of them exist until register()
 * runs on a constructed instance, because every one is installed through the native manager that
 * comes from the common environment. Natives that act on a unit's inventory go through
 * usableInventory, so an inventory whose requirements are not met behaves as if the unit had none.
 * Removing an item updates the simulation right away and hands the melee UI notification to
 * RenderSide.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.ConvertedConstant;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.jass.triggers.CItemPool;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellItems;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellUnits;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIds;

import java.util.List;

/**
 * Holds no state of its own beyond two id constants; simulation, war3MapViewer, meleeUI and
 * jassProgramVisitor are inherited from CommonNatives and set up by the super constructor.
 */
final class ItemNatives extends CommonNatives {
	/**
	 * Id handed to getScriptStockedShops by AddItemToAllStock and RemoveItemFromAllStock to pick
	 * out the shops whose item stock these natives edit.
	 */
	private static final War3ID SELL_ITEMS_ABILITY_ID = War3ID.fromString("Asid");
	/**
	 * Unit-stock counterpart of SELL_ITEMS_ABILITY_ID, used by AddUnitToAllStock and
	 * RemoveUnitFromAllStock to choose which shops to visit.
	 */
	private static final War3ID SELL_UNITS_ABILITY_ID = War3ID.fromString("Asud");

	public ItemNatives(final Jass2.CommonEnvironment commonEnvironment) {
		super(commonEnvironment);
	}

	/**
	 * Reads argument index as a converted constant and returns its integer value, or -1 when the
	 * argument is null or holds anything other than a ConvertedConstant. Callers feed that value
	 * to CEquipmentType.fromId, CItemTag.fromId or a slot check, so a missing constant arrives
	 * there as -1 and is never a null.
	 */
	private static int constantValue(final List<JassValue> arguments, final int index) {
		// The null check comes before visit so that a null entry in the argument list yields -1
		// instead of a call on null.
		final Object value = arguments.get(index) == null ? null
				: arguments.get(index).visit(ObjectJassValueVisitor.getInstance());
		return value instanceof ConvertedConstant ? ((ConvertedConstant) value).getValue() : -1;
	}

	// Uses the preferred type name if the script declares it, otherwise the fallback spelling
	private static String declaredName(final GlobalScope globalScope, final String preferredName,
			final String fallbackName) {
		// parseType is called only for its exception; its return value is thrown away, and any
		// RuntimeException it raises selects the fallback spelling.
		try {
			globalScope.parseType(preferredName);
			return preferredName;
		} catch (final RuntimeException exception) {
			return fallbackName;
		}
	}


	/**
	 * Installs the natives that place items into a unit's bag slots, take them out, and query
	 * them. The first twelve natives all resolve the inventory through usableInventory. The item
	 * handle type is looked up once and shared by every lambda registered here.
	 */
	private void registerInventory() {
		final HandleJassType item = type("item");
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitAddItemById",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						return item.getNullValue();
					}
					final int itemId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());

					// The inventory is resolved before the item is created, but the item is
					// created whether or not an inventory exists.
					final CAbilityInventory inventory = usableInventory(unit);
					final CItem createdItem = this.simulation.createItem(new War3ID(itemId), unit.getX(), unit.getY());
					// Outcome table: no usable inventory and not a hero returns a null item, while
					// a hero with no usable inventory gets the created item back. With an
					// inventory, a failed giveItem returns null for non-heroes, and heroes still
					// get the created item.
					if (inventory == null) {
						if (!unit.isHero()) {
							return new HandleJassValue(item, null);
						}
					}
					else {
						if (createdItem != null) {
							// giveItem here picks the slot itself and returns it, with a negative
							// value meaning the item did not fit. Example: a full six-slot
							// inventory returns below zero, so a non-hero gets a null handle while
							// the new item stays in the world at the unit's position.
							final int slot = inventory.giveItem(this.simulation, unit, createdItem, false);
							if ((slot < 0) && !unit.isHero()) {
								return new HandleJassValue(item, null);
							}
						}
					}
					return new HandleJassValue(item, createdItem);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitAddItemToSlotById",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						return BooleanJassValue.FALSE;
					}
					final int itemId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					final int slot = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());

					// Unlike UnitAddItemById, the item is created before any check runs, so it is
					// built even when the slot test below fails and false is returned.
					final CItem createdItem = this.simulation.createItem(new War3ID(itemId), unit.getX(), unit.getY());
					final CAbilityInventory inventory = usableInventory(unit);
					// The slot must lie in 0..capacity-1 and be empty. Example: capacity 6 and
					// slot 6 fails the bound, so false is returned and the created item is not
					// given to the unit.
					if ((inventory != null) && (createdItem != null) && (slot >= 0)
							&& (slot < inventory.getItemCapacity()) && (inventory.getItemInSlot(slot) == null)) {

						// This overload of giveItem targets the requested slot, and a non-negative
						// return is turned into true.
						final boolean result = inventory.giveItem(this.simulation, unit, createdItem, slot,
								false) >= 0;
						return BooleanJassValue.of(result);
					}
					else {
						return BooleanJassValue.of(false);
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitDropItemSlot",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						return BooleanJassValue.FALSE;
					}
					final CItem whichItem = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
					final int slot = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());

					final CAbilityInventory inventory = usableInventory(unit);
					// getSlot returning -1 means the item is not in this unit's bag. The item must
					// already be carried, and the target slot must be within capacity.
					if ((inventory != null) && (whichItem != null) && (slot >= 0)
							&& (slot < inventory.getItemCapacity()) && (inventory.getSlot(whichItem) != -1)) {
						// moves the item by issuing the drag order for the target slot
						this.simulation
								.getDefaultPlayerUnitOrderExecutor(unit.getPlayerIndex())
								.issueTargetOrder(unit.getHandleId(), inventory.getHandleId(),
										OrderIds.itemDragFirst(this.simulation.getGameData().isUseNineItemInventory())
												+ slot,
										whichItem.getHandleId(), false);
						// True only reports that the order was issued; the move itself happens
						// when the order runs.
						return BooleanJassValue.TRUE;
					}
					return BooleanJassValue.FALSE;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitRemoveItemFromSlot",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						return item.getNullValue();
					}
					final int slot = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());

					final CAbilityInventory inventory = usableInventory(unit);
					// Any of a missing inventory, an out-of-range slot or an empty slot ends up at
					// the shared null-item return at the end of the lambda.
					if (inventory != null) {
						if ((slot >= 0) && (slot < inventory.getItemCapacity())) {
							final CItem itemInSlot = inventory.getItemInSlot(slot);
							if (itemInSlot != null) {
								// The item is dropped at the unit's own position, and the
								// reference read just before the drop is what gets returned to the
								// script.
								inventory.dropItem(this.simulation, unit, slot, unit.getX(), unit.getY(), false);
								return new HandleJassValue(item, itemInSlot);
							}
						}
					}
					return new HandleJassValue(item, null);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitInventorySize",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					// usableInventory is handed the unit even when it is null, so a null unit, a
					// unit without an inventory and an unmet requirement all give a size of 0.
					final CAbilityInventory inventory = usableInventory(unit);
					return IntegerJassValue.of((inventory != null) ? inventory.getItemCapacity() : 0);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitAddItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final CItem itemArg = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());

					final CAbilityInventory inventory = usableInventory(unit);
					if ((inventory != null) && (itemArg != null)) {
						// getContainedUnit tells where the item is now: the same unit makes the
						// call a successful no-op, another unit means it has to be taken from that
						// unit first, and null means it is on the ground.
						final CUnit oldParent = itemArg.getContainedUnit();
						if (oldParent == unit) {
							return BooleanJassValue.TRUE; // no op
						}
						else {
							// An item counts as hidden here only when it is on the ground, hidden
							// and not dead. Such an item is made visible before the transfer so
							// that it can be handed over, and this flag records that for the
							// cleanup after giveItem.
							boolean hidden = (oldParent == null) && itemArg.isHidden() && !itemArg.isDead();
							if (oldParent != null) {
								// Room is checked before the old holder drops the item. A full
								// target therefore returns false while the item stays with its
								// current holder and is not left on the ground.
								if (!inventory.hasRoomFor(itemArg)) {
									// don't lose the item
									return BooleanJassValue.FALSE;
								}
								else {
									// The item drops from its old holder at the new unit's
									// position, so if giveItem below fails the item is left lying
									// under the new unit.
									itemArg.getContainedInventory().dropItem(this.simulation, oldParent, itemArg,
											unit.getX(), unit.getY(), false);
								}
							}
							else if (hidden) {
								itemArg.setHidden(false);
							}
							final int slotIndex = inventory.giveItem(this.simulation, unit, itemArg, false);
							// The cleanup applies only to items that were hidden on entry. If
							// giveItem left the item dead, it is removed from the simulation and
							// the UI is told; if it simply did not fit, it is hidden again as it
							// was before.
							if (hidden) {
								if (itemArg.isDead()) {
									this.simulation.removeItem(itemArg);
									RenderSide.of(this.war3MapViewer).post(0, () -> {
										onInventoryItemRemoved(itemArg);
									});
								}
								else if (slotIndex < 0) {
									itemArg.setHidden(true);
								}
							}

							// A dead item counts as success, so an item that was used up while
							// being given still returns true even though no slot holds it.
							return BooleanJassValue.of((slotIndex >= 0) || itemArg.isDead());
						}
					}
					else {
						return BooleanJassValue.FALSE;
					}

				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitDropItemTarget",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						return BooleanJassValue.FALSE;
					}
					final CItem whichItem = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
					final CWidget target = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());

					final CAbilityInventory inventory = usableInventory(unit);
					// The target widget has to be a unit; a null target or any other widget type
					// returns false.
					if ((inventory != null) && (whichItem != null) && (target instanceof CUnit)) {
						if (inventory.getSlot(whichItem) != -1) {
							// Illusions get false and no order is issued, even when they carry the
							// item.
							if (!unit.isIllusion()) {
								this.simulation
										.getDefaultPlayerUnitOrderExecutor(unit.getPlayerIndex())
										.issueDropItemAtTargetOrder(unit.getHandleId(),
												inventory.getHandleId(), 852001,
												whichItem.getHandleId(), target.getHandleId(), false);
								return BooleanJassValue.TRUE;
							}
						}
					}
					return BooleanJassValue.FALSE;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitDropItemPoint",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						return BooleanJassValue.FALSE;
					}
					final CItem whichItem = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
					final float x = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float y = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();

					final CAbilityInventory inventory = usableInventory(unit);
					// Same checks as UnitDropItemTarget except that no target is needed: the item
					// must be in a bag slot, and the unit must not be an illusion.
					if ((inventory != null) && (whichItem != null)) {
						if (inventory.getSlot(whichItem) != -1) {
							if (!unit.isIllusion()) {
								this.simulation
										.getDefaultPlayerUnitOrderExecutor(unit.getPlayerIndex())
										.issueDropItemAtPointOrder(unit.getHandleId(),
												inventory.getHandleId(), 852001,
												whichItem.getHandleId(), x, y, false);
								return BooleanJassValue.TRUE;
							}
						}
					}
					return BooleanJassValue.FALSE;
				});
		// Returns null on every path. It drops the given item at the unit's position and passes
		// true as the last dropItem flag, where the other drops in this file pass false.
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitRemoveItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (unit == null) {
						// A null unit returns early, before the item argument is read.
						return null;
					}
					final CItem whichItem = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());

					final CAbilityInventory inventory = usableInventory(unit);
					if ((inventory != null) && (whichItem != null)) {
						inventory.dropItem(this.simulation, unit, whichItem, unit.getX(), unit.getY(), true);
					}
					return null;

				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitItemInSlot",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					// The slot index is read before the null-unit check, so it is evaluated even
					// when the result is a null item.
					final int i = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (unit == null) {
						return new HandleJassValue(item, null);
					}
					final CAbilityInventory inventory = usableInventory(unit);

					if (inventory != null) {
						// Passes the index straight to getItemInSlot.
						final CItem itemInSlot = inventory.getItemInSlot(i);
						return new HandleJassValue(item, itemInSlot);
					}
					else {
						return new HandleJassValue(item, null);
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitHasItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final CItem whichItem = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());

					final CAbilityInventory inventory = usableInventory(unit);
					if ((inventory != null) && (whichItem != null)) {
						// Counts both places an item can sit: a bag slot (getSlot) or an equipment
						// loadout slot (getLoadoutSlot). Either one being not -1 is enough.
						return BooleanJassValue.of((inventory.getSlot(whichItem) != -1)
								|| (inventory.getLoadoutSlot(whichItem) != -1));
					}
					else {
						return BooleanJassValue.of(false);
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitInventoryCount",
				(arguments, globalScope, triggerExecutionScope) -> {
					int result = 0;
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final CAbilityInventory inventory = usableInventory(unit);
					if (inventory != null) {
						// Counts occupied bag slots only. Example: capacity 6 with items in slots
						// 0 and 3 returns 2; loadout slots are not counted.
						for (int i = 0; i < inventory.getItemCapacity(); i++) {
							if (inventory.getItemInSlot(i) != null) {
								result++;
							}
						}
					}
					return IntegerJassValue.of(result);
				});
		// These names are registered to noOp, which ignores its arguments and returns null, so
		// scripts that call them still run but nothing changes.
		final String[] noOps = new String[] { "BlzResetUnitTalents", "BlzSetHUDScale", "BlzLockHUDScale",
				"BlzUnlockHUDScale", "BlzSetThematicMusicAbsoluteVolume" };
		for (final String noOp : noOps) {
			this.jassProgramVisitor.getJassNativeManager().createNative(noOp, ItemNatives::noOp);
		}
	}

	/**
	 * Shared handler for the noOps names, matching the native signature so it can be used as a
	 * method reference.
	 */
	private static JassValue noOp(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		return null;
	}

	/**
	 * Called on the render side after UnitAddItem removes a dead item. meleeUI may be null, for
	 * example when no melee interface exists, and then nothing happens.
	 */
	private void onInventoryItemRemoved(final CItem addedItem) {
		if (this.meleeUI != null) {
			this.meleeUI.removedItem(addedItem);
		}
	}

	private void registerItemColor() {
		this.jassProgramVisitor.getJassNativeManager().createNative("BlzSetItemColor", ItemNatives::setItemColor);
	}

	/**
	 * A colour argument that is not a ConvertedConstant, null included, sets colour 0 rather than
	 * leaving the item's colour as it was.
	 */
	private static JassValue setItemColor(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final Object playerColor = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
		if (whichItem != null) {
			whichItem.setScriptColor((playerColor instanceof ConvertedConstant ? ((ConvertedConstant) playerColor).getValue()
					: 0));
		}
		return null;
	}

	/**
	 * Installs the natives for single items and item types, plus random creep, building and item
	 * picks. The player, item and itemtype handle types are looked up once and captured by the
	 * lambdas.
	 */
	private void registerItems() {
		final HandleJassType playerType = type("player");
		final HandleJassType item = type("item");
		final HandleJassType itemTypeT = type("itemtype");

		this.jassProgramVisitor.getJassNativeManager().createNative("CreateItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					// The coordinates are read as doubles and narrowed to float when they are
					// passed to createItem.
					final double x = arguments.get(1).visit(RealJassValueVisitor.getInstance());
					final double y = arguments.get(2).visit(RealJassValueVisitor.getInstance());
					return new HandleJassValue(item,
							this.simulation.createItem(new War3ID(itemId), (float) x, (float) y));
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("PlaceRandomItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItemPool itemPool = (CItemPool) nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (itemPool == null) {
						return item.getNullValue();
					}
					// Picks with the simulation's seeded random, so the result follows that
					// generator's sequence. A null pool or a null pick returns a null item, and
					// nothing is created in either case.
					final War3ID pick = itemPool.pick(this.simulation.getSeededRandom());
					if (pick == null) {
						return item.getNullValue();
					}
					return new HandleJassValue(item, this.simulation.createItem(pick, realArg(arguments, 1),
							realArg(arguments, 2)));
				});
		// Reads only the id and the two coordinates and makes the same createItem call as
		// CreateItem.
		this.jassProgramVisitor.getJassNativeManager().createNative("BlzCreateItemWithSkin",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final double x = arguments.get(1).visit(RealJassValueVisitor.getInstance());
					final double y = arguments.get(2).visit(RealJassValueVisitor.getInstance());
					return new HandleJassValue(item,
							this.simulation.createItem(new War3ID(itemId), (float) x, (float) y));
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());

					if (whichItem != null) {
						// The item leaves the simulation at once, but the melee UI is only told
						// through RenderSide.post, not inline during the script call.
						this.simulation.removeItem(whichItem);
						RenderSide.of(this.war3MapViewer).post(0, () -> {
							onItemRemoved(whichItem);
						});
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemPlayer",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = (CItem) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());

					if (whichItem == null) {
						return new HandleJassValue(playerType, null);
					}
					// An item held by a unit reports that unit's owner, whatever player index the
					// item stores itself.
					final CUnit containedUnit = whichItem.getContainedUnit();
					if (containedUnit != null) {
						return new HandleJassValue(playerType,
								this.simulation.getPlayer(containedUnit.getPlayerIndex()));
					}
					// TODO much safer to link items to a "previous owner player index"
					int ownerIndex = whichItem.getPlayerIndex();
					// A negative stored index falls back to the last player slot. Example:
					// getMaxPlayers() returns 28, so player 27 is returned.
					if (ownerIndex < 0) {
						ownerIndex = this.simulation.getGameData().getMaxPlayers() - 1;
					}
					return new HandleJassValue(playerType, this.simulation.getPlayer(ownerIndex));
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemTypeId",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());

					// Returns 0 only when the item is both dead and hidden; a dead but visible
					// item, or a hidden but live one, still reports its type id.
					if ((whichItem != null) && (!whichItem.isDead() || !whichItem.isHidden())) {
						return IntegerJassValue.of(whichItem.getTypeId().getValue());
					}
					else {
						return IntegerJassValue.of(0);
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemX",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());

					// Removed items report 0.0 for x, even though the reference is still non-null.
					return RealJassValue
							.of(((whichItem != null) && (!whichItem.isRemoved())) ? whichItem.getX() : 0.0);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemY",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());

					return RealJassValue
							.of(((whichItem != null) && (!whichItem.isRemoved())) ? whichItem.getY() : 0.0);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemPosition",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final float x = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
					final float y = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
					if (whichItem != null) {
						// A held item is force-dropped first, so the call also takes it out of any
						// inventory before it is placed at x, y with the unstuck check.
						whichItem.forceDropIfHeld(this.simulation);
						whichItem.setPointAndCheckUnstuck(x, y, this.simulation);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemDropOnDeath",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final boolean flag = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
					if (whichItem != null) {
						whichItem.setDropOnDeath(flag);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemDroppable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final boolean flag = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
					if (whichItem != null) {
						whichItem.setDroppable(flag);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemPawnable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final boolean flag = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
					if (whichItem != null) {
						whichItem.setPawnable(flag);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemInvulnerable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final boolean flag = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
					if (whichItem != null) {
						// Passes the flag to CItem's setInvulernable, which uses that spelling.
						whichItem.setInvulernable(flag);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemInvulnerable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(whichItem.isInvulnerable());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemVisible",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final boolean flag = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
					// Items held in an inventory are skipped, so visibility can only be changed
					// for items lying in the world.
					if ((whichItem != null) && (whichItem.getContainedInventory() == null)) {
						whichItem.setHidden(!flag);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemVisible",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(!whichItem.isHidden());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemPowerup",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						// Powerup here means that the item type is used automatically when
						// acquired.
						return BooleanJassValue.of(whichItem.isUseAutomaticallyWhenAcquired());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemSellable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						// Sellable and pawnable come from the item's type, not from the item;
						// SetItemPawnable above changes a per-item flag that this query does not
						// read.
						return BooleanJassValue.of(whichItem.getItemType().isSellable());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemPawnable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(whichItem.getItemType().isPawnable());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemIdPowerup",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					// Each of the four IsItemId natives looks the id up in the item data and
					// returns false for an unknown id instead of failing.
					final CItemType itemType = this.simulation.getItemData().getItemType(new War3ID(itemId));
					if (itemType == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(itemType.isUseAutomaticallyWhenAcquired());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemIdSellable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final CItemType itemType = this.simulation.getItemData().getItemType(new War3ID(itemId));
					if (itemType == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(itemType.isSellable());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemIdPawnable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final CItemType itemType = this.simulation.getItemData().getItemType(new War3ID(itemId));
					if (itemType == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(itemType.isPawnable());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("IsItemIdPerishable",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final CItemType itemType = this.simulation.getItemData().getItemType(new War3ID(itemId));
					if (itemType == null) {
						return BooleanJassValue.FALSE;
					}
					else {
						return BooleanJassValue.of(itemType.isPerishable());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("EnumItemsInRect",
				(arguments, globalScope, triggerExecutionScope) -> {
					final Rectangle whichRect = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final TriggerBooleanExpression filter = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
					final CodeJassValue enumFunc = nullable(arguments, 2, CodeJassValueVisitor.getInstance());
					// The collision query supplies candidate items, and rectCellsContain checks
					// each candidate's position again before the filter runs. The filter is
					// evaluated in a filter scope holding the item, and a null filter lets every
					// item through.
					this.simulation.getWorldCollision().enumItemsInRect(whichRect, (enumItem) -> {
						if (rectCellsContain(whichRect, enumItem.getX(), enumItem.getY()) && ((filter == null)
								|| filter.evaluate(globalScope,
										CommonTriggerExecutionScope.filterScope(triggerExecutionScope, enumItem)))) {
							// Each matching item runs enumFunc on a fresh thread in an enum scope,
							// and runThreadUntilCompletion waits for it to finish before the next
							// candidate is checked.
							globalScope
									.runThreadUntilCompletion(globalScope.createThread(enumFunc,
											CommonTriggerExecutionScope.enumScope(triggerExecutionScope, enumItem)));
						}
						// The callback returns false for every item, whether or not it matched.
						return false;
					});
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemLevel",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return IntegerJassValue.of(0);
					}
					else {
						return IntegerJassValue.of(whichItem.getItemType().getLevel());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemType",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return itemTypeT.getNullValue();
					}
					else {
						// Returns the item type's class wrapped as an itemtype handle, not the
						// item's type id.
						return new HandleJassValue(itemTypeT, whichItem.getItemType().getItemClass());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemDropID",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final int id = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (whichItem != null) {
						whichItem.setDropId(new War3ID(id));
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemDropID",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return IntegerJassValue.of(0);
					}
					else {
						// The drop id returned is whatever SetItemDropID stored for this item, as
						// a raw integer.
						return IntegerJassValue.of(whichItem.getDropId().getValue());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemName",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return JassType.STRING.getNullValue();
					}
					else {
						// A name override set on the item wins; otherwise the name comes from the
						// item UI data for its type id.
						if (whichItem.getNameOverride() != null) {
							return new StringJassValue(whichItem.getNameOverride());
						}
						// With no interface there is no item UI data, and so no name.
						final AbilityDataUI abilityDataUI = this.war3MapViewer.getAbilityDataUI();
						// abilityDataUI is null when the map viewer has no interface, and then the
						// null string is returned.
						if (abilityDataUI == null) {
							return JassType.STRING.getNullValue();
						}
						final ItemUI itemUI = abilityDataUI.getItemUI(whichItem.getTypeId());
						return new StringJassValue(itemUI.getName());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemCharges",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = (CItem) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return IntegerJassValue.of(0);
					}
					else {
						return IntegerJassValue.of(whichItem.getCharges());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemCharges",
				(arguments, globalScope, triggerExecutionScope) -> {
					// The charge count is passed to the item unchanged, with no clamping here.
					final CItem whichItem = (CItem) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final int charges = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (whichItem != null) {
						whichItem.setCharges(charges);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetItemUserData",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = (CItem) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					if (whichItem == null) {
						return IntegerJassValue.of(0);
					}
					else {
						return IntegerJassValue.of(whichItem.getUserData());
					}
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemUserData",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CItem whichItem = (CItem) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final int userData = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (whichItem != null) {
						whichItem.setUserData(userData);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ChooseRandomCreep",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int level = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					// The creep and building picks use the seeded random as well. When nothing is
					// found they return 0 instead of an id.
					final War3ID randomCreep = this.simulation.getUnitData().chooseRandomCreep(level,
							this.simulation.getSeededRandom());
					return IntegerJassValue.of(randomCreep != null ? randomCreep.getValue() : 0);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ChooseRandomNPBuilding",
				(arguments, globalScope, triggerExecutionScope) -> {
					final War3ID randomBuilding = this.simulation.getUnitData()
							.chooseRandomNPBuilding(this.simulation.getSeededRandom());
					return IntegerJassValue.of(randomBuilding != null ? randomBuilding.getValue() : 0);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ChooseRandomItem",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int level = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final War3ID randomItem = this.simulation.getItemData().chooseRandomItem(level,
							this.simulation.getSeededRandom());
					return IntegerJassValue.of(randomItem != null ? randomItem.getValue() : 0);
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ChooseRandomItemEx",
				(arguments, globalScope, triggerExecutionScope) -> {
					// Like ChooseRandomItem, but it also filters by the given item type class.
					final CItemTypeJass type = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
					final int level = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					final War3ID randomItem = this.simulation.getItemData().chooseRandomItem(type, level,
							this.simulation.getSeededRandom());
					return IntegerJassValue.of(randomItem != null ? randomItem.getValue() : 0);
				});
	}

	/**
	 * Returns null for a null unit, for a unit without inventory data, and for an inventory whose
	 * requirements are not met for that unit. Every native that works on a unit's inventory relies
	 * on this, so failing requirements make a unit look inventory-less to scripts.
	 */
	private CAbilityInventory usableInventory(final CUnit unit) {
		final CAbilityInventory inventory = unit == null ? null : unit.getInventoryData();
		if ((inventory != null) && !inventory.isRequirementsMet(this.simulation, unit)) {
			return null;
		}
		return inventory;
	}

	/**
	 * Registers each equipment native twice, once bare and once with the Blz prefix, with the same
	 * handler. It then adds the two filtered random-item natives, which are registered without a
	 * prefix.
	 */
	private void registerEquipment() {
		final HandleJassType item = type("item");
		// Captured by getItemEquipmentType and getItemTag, which need it to build converted
		// constants.
		final JassNativeManager jassNativeManager = this.jassProgramVisitor.getJassNativeManager();
		final String[] prefixes = { "", "Blz" };
		for (final String prefix : prefixes) {
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "GetEquippedItem",
					(arguments, globalScope, triggerExecutionScope) -> {
						// GetEquippedItem and GetUnequippedItem both return the item held in the
						// current trigger scope's manipulated-item slot, so they only mean
						// something inside an event that set it.
						final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.of(triggerExecutionScope);
						return new HandleJassValue(item, scope.getManipulatedItem());
					});
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "GetUnequippedItem",
					(arguments, globalScope, triggerExecutionScope) -> {
						final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.of(triggerExecutionScope);
						return new HandleJassValue(item, scope.getManipulatedItem());
					});
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "IsItemEquipped", ItemNatives::isItemEquipped);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "IsItemInBag", ItemNatives::isItemInBag);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "GetItemEquipmentType",
					(arguments, globalScope, triggerExecutionScope) -> getItemEquipmentType(jassNativeManager,
							arguments, globalScope, triggerExecutionScope));
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "GetItemTag",
					(arguments, globalScope, triggerExecutionScope) -> getItemTag(jassNativeManager, arguments,
							globalScope, triggerExecutionScope));
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitEquipItem", this::unitEquipItem);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitUnequipItem", this::unitUnequipItem);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitUnequipItemFromSlot",
					(arguments, globalScope, triggerExecutionScope) -> unitUnequipItemFromSlot(item, arguments,
							globalScope, triggerExecutionScope));
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitHasItemBagged", this::unitHasItemBagged);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitHasItemEquipped", this::unitHasItemEquipped);
			// The bare name is registered as UnitHasAnyItemEquiped and the Blz name as
			// UnitHasAnyItemEquipped; both run unitHasAnyItemEquipped.
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + (prefix.isEmpty() ? "UnitHasAnyItemEquiped" : "UnitHasAnyItemEquipped"),
					this::unitHasAnyItemEquipped);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitHasItemEquipmentOfType",
					this::unitHasItemEquipmentOfType);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitCanEquipItemOfEquipmentType",
					this::unitCanEquipItemOfEquipmentType);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitHasLoadoutSlotEmpty",
					this::unitHasLoadoutSlotEmpty);
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitItemInEquipmentSlot",
					(arguments, globalScope, triggerExecutionScope) -> unitItemInEquipmentSlot(item, arguments,
							globalScope, triggerExecutionScope));
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitItemInBagSlot",
					(arguments, globalScope, triggerExecutionScope) -> unitItemInBagSlot(item, arguments,
							globalScope, triggerExecutionScope));
			this.jassProgramVisitor.getJassNativeManager().createNative(prefix + "UnitExtendedInventorySize",
					this::unitExtendedInventorySize);
		}
		for (final String name : new String[] { "ChooseRandomItemExWithFilter", "ChooseRandomItemExWithFilterAndIncludes" }) {
			// The plain variant passes true for the first flag and false for the second. The
			// AndIncludes variant reads arguments 4 and 5 for them.
			final boolean includeBooleans = name.endsWith("AndIncludes");
			this.jassProgramVisitor.getJassNativeManager().createNative(name,
					(arguments, globalScope, triggerExecutionScope) -> {
						final CItemTypeJass type = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
						final int level = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
						// Example: ChooseRandomItemExWithFilter(type, 3, et, tag) calls
						// chooseRandomItem(type, 3, fromId(et), fromId(tag), true, false, random),
						// and a non-constant et reaches fromId as -1.
						final War3ID randomItem = this.simulation.getItemData().chooseRandomItem(type, level,
								CEquipmentType.fromId(constantValue(arguments, 2)),
								CItemTag.fromId(constantValue(arguments, 3)),
								!includeBooleans || arguments.get(4).visit(BooleanJassValueVisitor.getInstance()),
								includeBooleans && arguments.get(5).visit(BooleanJassValueVisitor.getInstance()),
								this.simulation.getSeededRandom());
						// No match gives 0, the same as the other random pickers.
						return IntegerJassValue.of(randomItem != null ? randomItem.getValue() : 0);
					});
		}
	}

	/**
	 * Uses the item's own containing inventory, not usableInventory, so no unit argument is read
	 * and no requirement check applies; loadout slot >= 0 means equipped.
	 */
	private static JassValue isItemEquipped(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final CAbilityInventory inventory = whichItem == null ? null : whichItem.getContainedInventory();
		return BooleanJassValue.of((inventory != null) && (inventory.getLoadoutSlot(whichItem) >= 0));
	}

	/**
	 * Same lookup as isItemEquipped, but checks the bag slot instead, so an item equipped in a
	 * loadout slot gives false here.
	 */
	private static JassValue isItemInBag(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CItem whichItem = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final CAbilityInventory inventory = whichItem == null ? null : whichItem.getContainedInventory();
		return BooleanJassValue.of((inventory != null) && (inventory.getSlot(whichItem) >= 0));
	}

	private static JassValue getItemEquipmentType(final JassNativeManager manager, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CItem item = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		// The type name is resolved against the script each call: the equipmenttype spelling if
		// declared, otherwise equipmentType. The constant's value is the enum ordinal, or 0 for a
		// null item.
		return manager.convertedConstant(globalScope.getHandleType(declaredName(globalScope, "equipmenttype", "equipmentType")),
				item == null ? 0 : item.getEquipmentType().ordinal());
	}

	private static JassValue getItemTag(final JassNativeManager manager, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CItem item = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		// Same pattern as getItemEquipmentType with itemtag/itemTag and the tag ordinal; a null
		// item yields 0.
		return manager.convertedConstant(globalScope.getHandleType(declaredName(globalScope, "itemtag", "itemTag")),
				item == null ? 0 : item.getItemTag().ordinal());
	}

	private JassValue unitEquipItem(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final CItem item = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
		final CAbilityInventory inventory = usableInventory(unit);
		// The outcome of equipItem decides the result, and it gets the item as read even if it is
		// null; a missing usable inventory gives false without calling it.
		return BooleanJassValue.of((inventory != null) && inventory.equipItem(this.simulation, unit, item));
	}

	private JassValue unitUnequipItem(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final CItem item = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
		final CAbilityInventory inventory = usableInventory(unit);
		if (inventory != null) {
			// Only a loadout slot is looked up, so an item sitting in a bag slot is left alone.
			// Always returns null.
			final int slot = inventory.getLoadoutSlot(item);
			if (slot >= 0) {
				inventory.unequipSlot(this.simulation, unit, slot);
			}
		}
		return null;
	}

	private JassValue unitUnequipItemFromSlot(final HandleJassType itemType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
		final CAbilityInventory inventory = usableInventory(unit);
		// The slot is a converted constant, so a non-constant argument reaches unequipSlot as -1.
		// Whatever unequipSlot returns becomes the item handle, and no usable inventory gives a
		// null item.
		final CItem item = inventory == null ? null : inventory.unequipSlot(this.simulation, unit, constantValue(arguments, 1));
		return new HandleJassValue(itemType, item);
	}

	private JassValue unitHasItemBagged(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		final CItem item = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
		// True only when the item is in a bag slot of this unit's usable inventory; equipped items
		// give false.
		return BooleanJassValue.of((inventory != null) && (item != null) && (inventory.getSlot(item) >= 0));
	}

	private JassValue unitHasItemEquipped(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		final CItem item = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((inventory != null) && (inventory.getLoadoutSlot(item) >= 0));
	}

	private JassValue unitHasAnyItemEquipped(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		// Depends only on hasEquipment for the usable inventory; no item argument is read.
		return BooleanJassValue.of((inventory != null) && inventory.hasEquipment());
	}

	private JassValue unitHasItemEquipmentOfType(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		return BooleanJassValue
				.of((inventory != null) && inventory.hasEquipmentOfType(CEquipmentType.fromId(constantValue(arguments, 1))));
	}

	private JassValue unitCanEquipItemOfEquipmentType(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		final CEquipmentType type = CEquipmentType.fromId(constantValue(arguments, 1));
		// No item is examined: the answer is the inventory's ability to get items combined with
		// the type being wearable or ANY. Example: a wearable type on a unit whose inventory can
		// get items gives true.
		return BooleanJassValue.of((inventory != null) && inventory.isCanGetItems()
				&& (type.isWearable() || (type == CEquipmentType.ANY)));
	}

	private JassValue unitHasLoadoutSlotEmpty(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		final int slot = constantValue(arguments, 1);
		// The slot must be in 0..8, and -1 from a non-constant fails. A unit with no usable
		// inventory counts as having every in-range slot empty, so slot 4 on such a unit gives
		// true.
		return BooleanJassValue.of((slot >= 0) && (slot < 9)
				&& ((inventory == null) || (inventory.getItemInLoadoutSlot(slot) == null)));
	}

	private JassValue unitItemInEquipmentSlot(final HandleJassType itemType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		// The loadout slot comes from a converted constant, while UnitItemInBagSlot below reads a
		// plain integer through intArg.
		return new HandleJassValue(itemType,
				inventory == null ? null : inventory.getItemInLoadoutSlot(constantValue(arguments, 1)));
	}

	private JassValue unitItemInBagSlot(final HandleJassType itemType, final List<JassValue> arguments,
			final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		return new HandleJassValue(itemType,
				inventory == null ? null : inventory.getItemInSlot(intArg(arguments, 1)));
	}

	private JassValue unitExtendedInventorySize(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		final CAbilityInventory inventory = usableInventory(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
		// Reports bag capacity, the same value as UnitInventorySize.
		return IntegerJassValue.of(inventory == null ? 0 : inventory.getItemCapacity());
	}

	/**
	 * Installs the shop stock natives. The Set and Add natives fetch the stock with true and use
	 * it directly. The Remove natives fetch it with false and skip shops where it comes back null.
	 */
	private void registerStock() {
		this.jassProgramVisitor.getJassNativeManager().createNative("SetAllItemTypeSlots",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int slots = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					// Hands the count to the simulation for every shop; no unit is involved.
					this.simulation.setAllItemTypeSlots(slots);
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetAllUnitTypeSlots",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int slots = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					this.simulation.setAllUnitTypeSlots(slots);
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetItemTypeSlots",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final int count = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (unit != null) {
						// A null unit is skipped; otherwise the per-shop count replaces that
						// shop's item type slot count.
						this.simulation.getItemStock(unit, true).setItemTypeSlots(count);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("SetUnitTypeSlots",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final int count = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (unit != null) {
						this.simulation.getUnitStock(unit, true).setUnitTypeSlots(count);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddItemToStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final int itemId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					final int currentStock = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());
					final int stockMax = arguments.get(3).visit(IntegerJassValueVisitor.getInstance());
					final CSimulation simulation = this.simulation;
					if (unit != null) {
						// currentStock and stockMax are passed through unchanged; addToStock gets
						// the simulation as well.
						simulation.getItemStock(unit, true).addToStock(simulation, new War3ID(itemId), currentStock, stockMax);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddUnitToStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final int unitId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					final int currentStock = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());
					final int stockMax = arguments.get(3).visit(IntegerJassValueVisitor.getInstance());
					final CSimulation simulation = this.simulation;
					if (unit != null) {
						simulation.getUnitStock(unit, true).addToStock(simulation, new War3ID(unitId), currentStock, stockMax);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddItemToAllStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final int currentStock = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					final int stockMax = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());
					final CSimulation simulation = this.simulation;
					// Visits every shop that getScriptStockedShops returns for the item-selling id
					// and adds the same stock entry to each.
					for (final CUnit unit : simulation.getScriptStockedShops(SELL_ITEMS_ABILITY_ID)) {
						simulation.getItemStock(unit, true).addToStock(simulation, new War3ID(itemId), currentStock, stockMax);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("AddUnitToAllStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int unitId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final int currentStock = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					final int stockMax = arguments.get(2).visit(IntegerJassValueVisitor.getInstance());
					final CSimulation simulation = this.simulation;
					for (final CUnit unit : simulation.getScriptStockedShops(SELL_UNITS_ABILITY_ID)) {
						simulation.getUnitStock(unit, true).addToStock(simulation, new War3ID(unitId), currentStock, stockMax);
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveItemFromStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final int itemId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (unit != null) {
						// Passing false here and checking for null means a unit without item stock
						// is left as it is.
						final CAbilitySellItems items = this.simulation.getItemStock(unit, false);
						if (items != null) {
							items.removeFromStock(new War3ID(itemId));
						}
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveUnitFromStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final CUnit unit = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					final int unitId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
					if (unit != null) {
						final CAbilitySellUnits units = this.simulation.getUnitStock(unit, false);
						if (units != null) {
							units.removeFromStock(new War3ID(unitId));
						}
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveItemFromAllStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int itemId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final CSimulation simulation = this.simulation;
					// For each script-stocked item shop, the id is removed from any stock it has;
					// shops with no stock are skipped.
					for (final CUnit unit : simulation.getScriptStockedShops(SELL_ITEMS_ABILITY_ID)) {
						final CAbilitySellItems items = simulation.getItemStock(unit, false);
						if (items != null) {
							items.removeFromStock(new War3ID(itemId));
						}
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveUnitFromAllStock",
				(arguments, globalScope, triggerExecutionScope) -> {
					final int unitId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					final CSimulation simulation = this.simulation;
					// Unit-stock version of RemoveItemFromAllStock, visiting the shops found for
					// the unit-selling id.
					for (final CUnit unit : simulation.getScriptStockedShops(SELL_UNITS_ABILITY_ID)) {
						final CAbilitySellUnits units = simulation.getUnitStock(unit, false);
						if (units != null) {
							units.removeFromStock(new War3ID(unitId));
						}
					}
					return null;
				});
	}

	/**
	 * Render-side follow-up for RemoveItem; it does the same as onInventoryItemRemoved and is
	 * likewise skipped when meleeUI is null.
	 */
	private void onItemRemoved(final CItem removedItem) {
		if (this.meleeUI != null) {
			this.meleeUI.removedItem(removedItem);
		}
	}

	@Override
	public void register() {
		registerItems();
		registerInventory();
		registerEquipment();
		registerStock();
		registerItemColor();
	}
}
