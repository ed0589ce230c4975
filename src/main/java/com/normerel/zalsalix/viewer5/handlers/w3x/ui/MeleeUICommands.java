/*
 * Builds the command card and the inventory buttons of the selected unit from its abilities, and
 * reacts to clicks on them, sharing its state with MeleeUI: the submenu stack, the active command
 * with its unit and order id, and the carried item. A click either issues an immediate order to
 * every selected unit that has a matching ability, or stores the ability as the active command. In
 * the second case the card is refilled to show only a cancel button, and the next click on the
 * world reaches useActiveCommandOnUnit, which checks the target and issues the target order.
 * Whenever the active command, the carried item or the submenu changes,
 * clearAndRepopulateCommandCard must run again so the card matches that state. Ability checks
 * report through receiver objects that are reset before each check.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.IconUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidgetFilterFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconPassiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityRally;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIds;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.CWidgetAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ExternStringMsgTargetCheckReceiver;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The command card of the selected unit: which buttons it shows (the orders of the unit's
 * abilities, what a building trains and researches, the build menu of a worker), what a click on
 * one does (an order at once, or the targeting of an order that needs a target), and the queue of
 * the selected building; and the inventory slots of the selected unit, whose items are used, and
 * carried to another slot, to the ground or to another unit.
 */
final class MeleeUICommands {
	/**
	 * Order ids of the card's fixed buttons, matched by value in onClick. ORDER_STOP is issued
	 * directly with ability handle 0. ORDER_CANCEL with ability handle 0 is handled by the card
	 * itself, as leaving a submenu or the targeting, and never reaches an ability.
	 */
	static final int ORDER_SMART = 851971;
	static final int ORDER_STOP = 851972;
	static final int ORDER_CANCEL = 851976;
	static final int ORDER_ATTACK = 851983;
	static final int ORDER_MOVE = 851986;
	static final int ORDER_PATROL = 851990;
	static final int ORDER_HOLD_POSITION = 851993;
	/** The submenu of the structures a worker builds. */
	static final int MENU_BUILD = 851994;
	/** Drops a held item at a point or gives it to a unit ("dropitem"). */
	static final int ORDER_DROP_ITEM = 852001;

	/** Filters the widgets that the active command can be aimed at, and keeps why one was refused. */
	final ActiveCommandUnitTargetFilter activeCommandUnitTargetFilter = new ActiveCommandUnitTargetFilter();
	/**
	 * Owner of the shared state this class reads and changes: selection, active command, submenu
	 * stack, carried item and the card's frames.
	 */
	private final MeleeUI ui;
	/**
	 * Reused by usable and checkOrder; each check calls reset() first, so a result from one check
	 * never carries into the next.
	 */
	private final ActivationReceiver activationReceiver = new ActivationReceiver();
	/** Buttons of the card filled since it was last cleared, including those without an order. */
	private final Set<CommandCardIcon> filledIcons = new HashSet<>();

	MeleeUICommands(final MeleeUI ui) {
		this.ui = ui;
	}

	private AbilityDataUI abilityData() {
		return this.ui.war3MapViewer.getAbilityDataUI();
	}

	private CSimulation simulation() {
		return this.ui.war3MapViewer.simulation;
	}

	/** The submenu the card shows, 0 for the main card. */
	int getSubMenuOrderId() {
		// The top of the stack is the submenu shown. An empty stack means the main card, so 0
		// never names a submenu; with the stack [MENU_BUILD] this returns MENU_BUILD.
		return this.ui.subMenuOrderIdStack.isEmpty() ? 0
				: this.ui.subMenuOrderIdStack.get(this.ui.subMenuOrderIdStack.size() - 1);
	}

	/**
	 * Shows a submenu (0 for the main card), leaving any targeting.
	 */
	void openMenu(final int orderId) {
		// Drops any carried item first; setDraggingItem(null) also clears the drop command that
		// carrying the item set up.
		setDraggingItem(null);
		// The active command must be cleared here, because clearAndRepopulateCommandCard shows
		// only a cancel button while it is set.
		this.ui.activeCommand = null;
		this.ui.activeCommandUnit = null;
		this.ui.activeCommandOrderId = -1;
		// 0 empties the stack. A submenu already on top is not pushed again, so opening MENU_BUILD
		// twice still leaves [MENU_BUILD], and one cancel always goes back exactly one level.
		if (orderId == 0) {
			this.ui.subMenuOrderIdStack.clear();
		}
		else if (getSubMenuOrderId() != orderId) {
			this.ui.subMenuOrderIdStack.add(orderId);
		}
		clearAndRepopulateCommandCard();
	}

	/**
	 * Carries the item, which the selected unit's inventory drops where the next click on the world
	 * aims; null puts the carried item back, and the aiming of its drop ends.
	 */
	void setDraggingItem(final CItem item) {
		// The active command is cleared only when a carried item is put back. Passing null with
		// nothing carried leaves an ability that is being aimed untouched.
		if ((item == null) && (this.ui.draggingItem != null)) {
			this.ui.activeCommand = null;
			this.ui.activeCommandUnit = null;
			this.ui.activeCommandOrderId = -1;
		}
		this.ui.draggingItem = item;
		if (item != null) {
			// The drop is aimed with the item's inventory as the active command and
			// ORDER_DROP_ITEM as the order. The target filter and useActiveCommandOnUnit therefore
			// treat it as an active command, and they check draggingItem before the normal ability
			// path.
			this.ui.activeCommand = item.getContainedInventory();
			this.ui.activeCommandUnit = this.ui.selectedUnit;
			this.ui.activeCommandOrderId = ORDER_DROP_ITEM;
		}
	}

	/**
	 * Shows the selected unit's items in its inventory's slots: each with its icon, its name and
	 * description in the tooltip, and its charges where it has them; usable where the local player
	 * controls the unit and an ability of the item uses it. A slot of the inventory takes a right
	 * click (its move order) also when it is empty; a slot past the inventory, or of a unit without
	 * one, shows nothing.
	 */
	void updateInventory() {
		// With no selection or no inventory, every slot is cleared by the check below.
		final CUnit unit = this.ui.selectedUnit == null ? null : this.ui.selectedUnit.getSimulationUnit();
		final CAbilityInventory inventory = unit == null ? null : unit.getInventoryData();
		// The base of the move orders depends on whether the game uses nine item slots. Slot i
		// gets the use order itemUseFirst()+i and the move order dragFirst+i; slot 2, for example,
		// gets itemUseFirst()+2.
		final int dragFirst = OrderIds.itemDragFirst(simulation().getGameData().isUseNineItemInventory());
		// Slots are walked row by row over the icon grid: with inventoryWidth 2, slot 3 is row 1,
		// column 1.
		for (int slot = 0; slot < (this.ui.inventoryIcons.length * this.ui.inventoryWidth); slot++) {
			final CommandCardIcon icon = this.ui.inventoryIcons[slot / this.ui.inventoryWidth][slot
					% this.ui.inventoryWidth];
			// Grid cells past the inventory's capacity are cleared, even when the grid has more
			// cells than the inventory has slots.
			if ((inventory == null) || (slot >= inventory.getItemCapacity())) {
				icon.clear();
				continue;
			}
			final CItem item = inventory.getItemInSlot(slot);
			final ItemUI itemUI = item == null ? null : abilityData().getItemUI(item.getTypeId());
			// A slot is usable only with an item that has UI data, a unit the local player
			// controls, and an ability the inventory reports for using the item. Otherwise the
			// button is passed as disabled.
			final boolean usable = (itemUI != null) && isControlledByLocalPlayer(unit)
					&& (inventory.getUseAbility(item) != null);
			// The inventory's handle id becomes the button's ability handle; onClick compares
			// against it to send the click to inventorySlotClicked.
			icon.setCommandButtonData(itemUI == null ? null : itemUI.getIconUI().getIcon(), inventory.getHandleId(),
					OrderIds.itemUseFirst() + slot, dragFirst + slot, false, false, false,
					itemUI == null ? null
							: item.getNameOverride() != null ? item.getNameOverride() : itemUI.getName(),
					itemUI == null ? null
							: item.getDescriptionOverride() != null ? item.getDescriptionOverride()
									: itemUI.getDescription(),
					MeleeUIInput.NO_LETTER, 0, 0, 0, 0, !usable, 0, 0,
					(itemUI != null) && (item.getCharges() > 0) ? item.getCharges() : -1);
		}
	}

	void clearCommandCard() {
		// Emptying filledIcons lets slot() treat every button as free again.
		this.filledIcons.clear();
		for (final CommandCardIcon[] row : this.ui.commandCard) {
			for (final CommandCardIcon icon : row) {
				icon.clear();
			}
		}
		// Queue icons are hidden here; only showQueue shows them again, for a controlled unit on
		// the main card.
		for (final QueueIcon queueIcon : this.ui.queueIconFrames) {
			queueIcon.setVisible(false);
		}
	}

	/** Whether the local player gives the orders of the unit. */
	boolean isControlledByLocalPlayer(final CUnit unit) {
		final CPlayer localPlayer = this.ui.localPlayer;
		// Owning the unit is enough. Otherwise the owning player must grant the local player
		// shared control through its alliance.
		return (unit.getPlayerIndex() == localPlayer.getId())
				|| simulation().getPlayer(unit.getPlayerIndex()).hasAlliance(localPlayer.getId(), CAllianceType.SHARED_CONTROL);
	}

	/**
	 * Fills the card again for the selected unit: nothing for a unit the local player does not
	 * control; a cancel button while a command is being aimed; else the buttons of the submenu
	 * shown or of the unit's abilities, and the building's queue.
	 */
	void clearAndRepopulateCommandCard() {
		// The card is cleared even on the early return below, so a dead unit or another player's
		// unit shows an empty card.
		clearCommandCard();
		final RenderUnit selected = this.ui.selectedUnit;
		if ((selected == null) || !isControlledByLocalPlayer(selected.getSimulationUnit())
				|| selected.getSimulationUnit().isDead()) {
			return;
		}
		final CUnit unit = selected.getSimulationUnit();
		// While a command is being aimed, only cancel shows. Its ability handle 0 makes onClick
		// treat the click as leaving the targeting.
		if (this.ui.activeCommand != null) {
			addCommandButton(abilityData().getCommandUI("CmdCancel"), 0, ORDER_CANCEL, false);
			return;
		}
		final int menu = getSubMenuOrderId();
		// The build submenu lists the structures of every build ability, then a cancel with handle
		// 0 that pops back to the main card.
		if (menu == MENU_BUILD) {
			for (final CAbility ability : unit.getAbilities()) {
				if (ability instanceof AbstractCAbilityBuild) {
					for (final War3ID structure : ((AbstractCAbilityBuild) ability).getStructuresBuilt()) {
						addUnitTypeButton(ability, structure);
					}
				}
			}
			addCommandButton(abilityData().getCommandUI("CmdCancel"), 0, ORDER_CANCEL, false);
			return;
		}
		for (final CAbility ability : unit.getAbilities()) {
			// Abilities that do not show an icon get no button and cannot be clicked from the
			// card.
			if (!ability.isIconShowing()) {
				continue;
			}
			// One move ability yields four buttons. Stop carries handle 0 and passes false, so it
			// is never highlighted; onClick issues it to the selection without any check.
			if (ability instanceof CAbilityMove) {
				addCommandButton(abilityData().getCommandUI("CmdMove"), ability.getHandleId(), ORDER_MOVE, unit);
				addCommandButton(abilityData().getCommandUI("CmdStop"), 0, ORDER_STOP, false);
				addCommandButton(abilityData().getCommandUI("CmdHoldPos"), ability.getHandleId(), ORDER_HOLD_POSITION,
						unit);
				addCommandButton(abilityData().getCommandUI("CmdPatrol"), ability.getHandleId(), ORDER_PATROL, unit);
			}
			else if (ability instanceof CAbilityAttack) {
				addCommandButton(abilityData().getCommandUI("CmdAttack"), ability.getHandleId(), ORDER_ATTACK, unit);
			}
			else if (ability instanceof CAbilityRally) {
				addCommandButton(abilityData().getCommandUI("CmdRally"), ability.getHandleId(),
						CAbilityRally.ORDER_SET_RALLY, unit);
			}
			else if (ability instanceof AbstractCAbilityBuild) {
				// A build ability shows only the menu button. Clicking it opens MENU_BUILD, where
				// the structures are listed.
				addMenuButton(abilityData().getCommandUI("CmdBuild"), MENU_BUILD);
			}
			else if (ability instanceof CAbilityQueue) {
				final CAbilityQueue queue = (CAbilityQueue) ability;
				for (final War3ID trained : queue.getUnitsTrained()) {
					addUnitTypeButton(ability, trained);
				}
				for (final War3ID research : queue.getResearchesAvailable()) {
					addResearchButton(ability, research);
				}
				// Cancel-train carries the queue's handle, not 0, so onClick sends it to the
				// ability instead of treating it as leaving a menu.
				if (unit.isBuildQueueActive()) {
					addCommandButton(abilityData().getCommandUI("CmdCancelTrain"), ability.getHandleId(),
							ORDER_CANCEL, false);
				}
			}
			else if (ability instanceof CAbilityBuildInProgress) {
				addCommandButton(abilityData().getCommandUI("CmdCancelBuild"), ability.getHandleId(), ORDER_CANCEL,
						false);
			}
			else if (ability instanceof GenericSingleIconActiveAbility) {
				final GenericSingleIconActiveAbility active = (GenericSingleIconActiveAbility) ability;
				final AbilityUI abilityUI = abilityData().getUI(ability.getAlias());
				if (abilityUI != null) {
					// While a toggle is on, its off icon is shown, so the button offers switching
					// it off. The button is highlighted while the unit's current order is the
					// ability's base order.
					addCommandButton(active.isToggleOn() ? abilityUI.getOffIconUI(active.getLevel())
							: abilityUI.getOnIconUI(active.getLevel()), ability.getHandleId(), active.getBaseOrderId(),
							unit.getCurrentOrder() != null
									&& unit.getCurrentOrder().getOrderId() == active.getBaseOrderId());
				}
			}
			else if (ability instanceof GenericSingleIconPassiveAbility) {
				final AbilityUI abilityUI = abilityData().getUI(ability.getAlias());
				if (abilityUI != null) {
					// A passive gets order 0, so onClick ignores clicks on it. It still enters
					// filledIcons, which stops slot() from handing its button to a later ability
					// even though its order id is 0.
					addCommandButton(abilityUI.getOnIconUI(((CLevelingAbility) ability).getLevel()),
							ability.getHandleId(), 0, false);
				}
			}
		}
		// The queue shows only on the main card, after the abilities; it does not show while
		// aiming or inside the build menu.
		showQueue(unit);
	}

	private void addCommandButton(final IconUI iconUI, final int abilityHandleId, final int orderId,
			final CUnit unit) {
		// The button is highlighted when the unit's current order has the same id as the button.
		addCommandButton(iconUI, abilityHandleId, orderId,
				unit.getCurrentOrder() != null && unit.getCurrentOrder().getOrderId() == orderId);
	}

	private void addCommandButton(final IconUI iconUI, final int abilityHandleId, final int orderId,
			final boolean active) {
		// slot() returns null with no icon data or a full card; the button is then skipped
		// silently.
		final CommandCardIcon icon = slot(iconUI);
		if (icon != null) {
			icon.setCommandButtonData(iconUI.getIcon(), abilityHandleId, orderId, 0, active, false, false,
					iconUI.getToolTip(), iconUI.getUberTip(), iconUI.getHotkey(), 0, 0, 0, 0, false, 0, 0, -1);
			this.filledIcons.add(icon);
		}
	}

	private void addMenuButton(final IconUI iconUI, final int menuOrderId) {
		final CommandCardIcon icon = slot(iconUI);
		if (icon != null) {
			icon.setCommandButtonData(iconUI.getIcon(), 0, menuOrderId, 0, false, false, true, iconUI.getToolTip(),
					iconUI.getUberTip(), iconUI.getHotkey(), 0, 0, 0, 0, false, 0, 0, -1);
		}
	}

	/** A unit type that the ability trains or builds, ordered by the type's id, with its cost. */
	private void addUnitTypeButton(final CAbility ability, final War3ID typeId) {
		final IconUI iconUI = abilityData().getUnitUI(typeId);
		final CUnitType type = simulation().getUnitData().getUnitType(typeId);
		// The slot is chosen before the unit type is checked, so a missing type leaves that button
		// empty and free.
		final CommandCardIcon icon = slot(iconUI);
		if ((icon == null) || (type == null)) {
			return;
		}
		// An unusable type still gets its order, shown with the disabled icon. A click then goes
		// through checkOrder, which tells the player why the order fails. The order id is the
		// value of the type id.
		final boolean usable = usable(ability, typeId.getValue());
		icon.setCommandButtonData(usable ? iconUI.getIcon() : iconUI.getIconDisabled(), ability.getHandleId(),
				typeId.getValue(), 0, false, false, false, iconUI.getToolTip(), iconUI.getUberTip(),
				iconUI.getHotkey(), type.getGoldCost(), type.getLumberCost(), type.getFoodUsed(), 0, false, 0, 0, -1);
	}

	/** A research at the player's next level of it, with that level's cost. */
	private void addResearchButton(final CAbility ability, final War3ID researchId) {
		final CUpgradeType upgrade = simulation().getUpgradeData().getType(researchId);
		if (upgrade == null) {
			return;
		}
		// The level passed on is the count of the research the local player has unlocked. Where
		// the upgrade has no data for that level, no button shows.
		final int level = this.ui.localPlayer.getTechtreeUnlocked(researchId);
		if (upgrade.getLevel(level) == null) {
			return;
		}
		final IconUI iconUI = abilityData().getUpgradeUI(researchId, level);
		final CommandCardIcon icon = slot(iconUI);
		if (icon != null) {
			final boolean usable = usable(ability, researchId.getValue());
			icon.setCommandButtonData(usable ? iconUI.getIcon() : iconUI.getIconDisabled(), ability.getHandleId(),
					researchId.getValue(), 0, false, false, false, iconUI.getToolTip(), iconUI.getUberTip(),
					iconUI.getHotkey(), upgrade.getGoldCost(level), upgrade.getLumberCost(level), 0, 0, false, 0, 0,
					-1);
		}
	}

	private boolean usable(final CAbilityView ability, final int orderId) {
		// Always reads the selected unit; its callers run only after clearAndRepopulateCommandCard
		// has found one.
		final CUnit unit = this.ui.selectedUnit.getSimulationUnit();
		ability.checkCanUse(simulation(), unit, this.ui.localPlayer.getId(), orderId, false,
				this.activationReceiver.reset());
		return this.activationReceiver.isOk();
	}

	/**
	 * The empty button at the place the data gives the icon, or the next empty one after it; null
	 * for no icon or a full card.
	 */
	private CommandCardIcon slot(final IconUI iconUI) {
		// No icon data means no button.
		if (iconUI == null) {
			return null;
		}
		final CommandCardIcon[][] card = this.ui.commandCard;
		final int columns = card[0].length;
		// The data's position is clamped into the card. On a 3-row, 4-column card, x=5, y=1
		// becomes x=3, giving start 1*4+3=7; if 7 is taken, 8 to 11 are tried, then the search
		// wraps to 0 through 6.
		final int start = (Math.max(0, Math.min(iconUI.getButtonPositionY(), card.length - 1)) * columns)
				+ Math.max(0, Math.min(iconUI.getButtonPositionX(), columns - 1));
		for (int i = 0; i < (card.length * columns); i++) {
			final int index = (start + i) % (card.length * columns);
			final CommandCardIcon icon = card[index / columns][index % columns];
			// A button is free when it has no order and was not filled since the last clear; the
			// second test covers passive buttons with order 0.
			if ((icon.getOrderId() == 0) && !this.filledIcons.contains(icon)) {
				return icon;
			}
		}
		return null;
	}

	/** Shows what the building has queued, each slot with the icon of what it makes. */
	private void showQueue(final CUnit unit) {
		final War3ID[] queue = unit.getBuildQueue();
		for (int i = 0; i < this.ui.queueIconFrames.length; i++) {
			final QueueIcon queueIcon = this.ui.queueIconFrames[i];
			// The queue may be null or shorter than the number of frames; frames past its end are
			// hidden.
			final War3ID item = (queue != null) && (i < queue.length) ? queue[i] : null;
			final IconUI iconUI = item == null ? null : queuedIcon(unit, item);
			queueIcon.setVisible(iconUI != null);
			if (iconUI != null) {
				final Texture texture = iconUI.getIcon();
				queueIcon.setTexture(texture);
				queueIcon.setToolTip(iconUI.getToolTip());
			}
		}
	}

	private IconUI queuedIcon(final CUnit unit, final War3ID item) {
		// A queued id is looked up as a unit type first, then as an upgrade at the level the local
		// player has unlocked.
		final IconUI unitIcon = abilityData().getUnitUI(item);
		if (unitIcon != null) {
			return unitIcon;
		}
		return abilityData().getUpgradeUI(item, this.ui.localPlayer.getTechtreeUnlocked(item));
	}

	/** A click on a queue slot of the selected building takes that item out and gives its cost back. */
	void queueIconClicked(final int index) {
		final RenderUnit selected = this.ui.selectedUnit;
		// Ignored with no selection or for a unit the local player does not control; the index is
		// passed on unchanged as the queue slot.
		if ((selected != null) && isControlledByLocalPlayer(selected.getSimulationUnit())) {
			this.ui.unitOrderListener.unitCancelTrainingItem(selected.getSimulationUnit().getHandleId(), index);
		}
	}

	/**
	 * A button of the card was clicked: an order without a target is given to the selected units
	 * that can take it at once; one that needs a target becomes the active command, aimed by the
	 * next click on the world.
	 */
	void onClick(final int abilityHandleId, final int orderId, final boolean queue) {
		final RenderUnit selected = this.ui.selectedUnit;
		// Order 0, which passive buttons and empty buttons have, does nothing.
		if ((orderId == 0) || (selected == null)) {
			return;
		}
		final CUnit unit = selected.getSimulationUnit();
		final CAbilityInventory inventory = unit.getInventoryData();
		// Inventory buttons carry the inventory's handle. The non-zero test keeps buttons with
		// handle 0 out of this path.
		if ((inventory != null) && (abilityHandleId != 0) && (abilityHandleId == inventory.getHandleId())) {
			inventorySlotClicked(selected, inventory, orderId, queue);
			return;
		}
		// The card's own cancel works only with handle 0 and only while aiming or inside a
		// submenu. Re-opening the current submenu drops the active command but keeps the stack;
		// otherwise one submenu level is popped.
		if ((orderId == ORDER_CANCEL) && ((this.ui.activeCommand != null) || (getSubMenuOrderId() != 0))
				&& (abilityHandleId == 0)) {
			if (this.ui.activeCommand != null) {
				openMenu(getSubMenuOrderId());
			}
			else {
				this.ui.subMenuOrderIdStack.remove(this.ui.subMenuOrderIdStack.size() - 1);
				clearAndRepopulateCommandCard();
			}
			return;
		}
		if (orderId == ORDER_STOP) {
			// Stop goes to every selected unit the local player controls, with ability handle 0
			// and no ability check.
			for (final RenderUnit selectedUnit : this.ui.selectedUnits) {
				if (isControlledByLocalPlayer(selectedUnit.getSimulationUnit())) {
					this.ui.unitOrderListener.issueImmediateOrder(selectedUnit.getSimulationUnit().getHandleId(), 0,
							ORDER_STOP, queue);
				}
			}
			return;
		}
		// The ability is found on the selected unit by handle; if the button's ability is gone,
		// the click does nothing.
		final CAbility ability = abilityOf(unit, abilityHandleId);
		if (ability == null) {
			return;
		}
		final NoTargetReceiver noTarget = checkOrder(ability, unit, orderId);
		// checkOrder has already shown the error when it returns null.
		if (noTarget == null) {
			return;
		}
		if (noTarget.taken) {
			for (final RenderUnit selectedUnit : this.ui.selectedUnits) {
				final CUnit other = selectedUnit.getSimulationUnit();
				// Each other selected unit uses its own matching ability, so the order carries
				// that unit's ability handle.
				final CAbility same = other == unit ? ability : sameAbility(other, ability);
				if ((same != null) && isControlledByLocalPlayer(other)) {
					this.ui.unitOrderListener.issueImmediateOrder(other.getHandleId(), same.getHandleId(), orderId,
							queue);
				}
			}
			return;
		}
		// An order that needs a target becomes the active command; the refill then shows only
		// cancel until the next click on the world.
		this.ui.activeCommand = ability;
		this.ui.activeCommandUnit = selected;
		this.ui.activeCommandOrderId = orderId;
		clearAndRepopulateCommandCard();
	}

	/**
	 * A slot of the inventory of the selected unit, which the local player controls, was clicked: a
	 * carried item goes to the slot, whichever order the click gave. Else the slot's move order (a
	 * right click) picks up its item, and its use order uses the item.
	 */
	private void inventorySlotClicked(final RenderUnit selected, final CAbilityInventory inventory, final int orderId,
			final boolean queue) {
		final CUnit unit = selected.getSimulationUnit();
		final int dragFirst = OrderIds.itemDragFirst(simulation().getGameData().isUseNineItemInventory());
		// An order in [itemUseFirst, itemUseFirst + capacity) is a use; any other order is read as
		// a move. With capacity 6, itemUseFirst()+4 is using slot 4, and dragFirst+1 is moving
		// slot 1.
		final boolean use = (orderId >= OrderIds.itemUseFirst())
				&& (orderId < (OrderIds.itemUseFirst() + inventory.getItemCapacity()));
		final int slot = orderId - (use ? OrderIds.itemUseFirst() : dragFirst);
		// A slot outside the inventory, or a unit the local player does not control, ends the
		// click.
		if (!isControlledByLocalPlayer(unit) || (slot < 0) || (slot >= inventory.getItemCapacity())) {
			return;
		}
		if (this.ui.draggingItem != null) {
			// With an item carried, any click on a slot moves that item there. The order
			// dragFirst+slot targets the item's handle and is never queued; then carrying ends.
			this.ui.unitOrderListener.issueTargetOrder(unit.getHandleId(), inventory.getHandleId(), dragFirst + slot,
					this.ui.draggingItem.getHandleId(), false);
			setDraggingItem(null);
		}
		else if (use) {
			// useItem refills the card itself when needed, so this returns directly.
			useItem(selected, inventory, slot, orderId, queue);
			return;
		}
		else if (inventory.getItemInSlot(slot) != null) {
			// A right click picks up the slot's item; on an empty slot nothing is picked up, but
			// the card is still refilled.
			setDraggingItem(inventory.getItemInSlot(slot));
		}
		clearAndRepopulateCommandCard();
	}

	/**
	 * Uses the item of the slot by the slot's use order, as the ability that uses it takes an order:
	 * at once where it takes no target, else by the targeting of the use order; or tells why not.
	 */
	private void useItem(final RenderUnit selected, final CAbilityInventory inventory, final int slot,
			final int orderId, final boolean queue) {
		final CUnit unit = selected.getSimulationUnit();
		final GenericSingleIconActiveAbility use = inventory.getUseAbility(inventory.getItemInSlot(slot));
		// The check uses the use ability's base order, but the order issued is the slot's use
		// order on the inventory's handle.
		final NoTargetReceiver noTarget = use == null ? null : checkOrder(use, unit, use.getBaseOrderId());
		if (noTarget == null) {
			return;
		}
		if (noTarget.taken) {
			this.ui.unitOrderListener.issueImmediateOrder(unit.getHandleId(), inventory.getHandleId(), orderId, queue);
		}
		else {
			// Aiming goes through the inventory with the slot's use order, so both the target
			// check and the final target order pass through the inventory.
			this.ui.activeCommand = inventory;
			this.ui.activeCommandUnit = selected;
			this.ui.activeCommandOrderId = orderId;
			clearAndRepopulateCommandCard();
		}
	}

	/**
	 * Whether the ability can be used by the order, and whether it takes no target; null where it
	 * cannot, after the interface told why.
	 */
	private NoTargetReceiver checkOrder(final CAbility ability, final CUnit unit, final int orderId) {
		// The shared receiver is reset first, because ok stays false until the ability calls
		// useOk.
		ability.checkCanUse(simulation(), unit, this.ui.localPlayer.getId(), orderId, false,
				this.activationReceiver.reset());
		if (!this.activationReceiver.isOk()) {
			final String error = this.activationReceiver.errorKey;
			// Falls back to a generic key when the failure gave none.
			this.ui.messages.showInterfaceError(this.ui.localPlayer.getId(), error == null ? "Cantdothat" : error);
			return null;
		}
		// A fresh receiver is made on each call because it is returned to the caller. If the
		// ability neither accepts nor refuses the no-target form, or calls orderIdNotAccepted,
		// taken stays false and errorKey null, so the caller starts targeting.
		final NoTargetReceiver noTarget = new NoTargetReceiver();
		ability.checkCanTargetNoTarget(simulation(), unit, this.ui.localPlayer.getId(), orderId, false, noTarget);
		if (noTarget.errorKey != null) {
			this.ui.messages.showInterfaceError(this.ui.localPlayer.getId(), noTarget.errorKey);
			return null;
		}
		return noTarget;
	}

	private static CAbility abilityOf(final CUnit unit, final int abilityHandleId) {
		// A linear search by handle id; null when no ability matches.
		for (final CAbility ability : unit.getAbilities()) {
			if (ability.getHandleId() == abilityHandleId) {
				return ability;
			}
		}
		return null;
	}

	/** The ability of another selected unit made from the same data, which takes the same orders. */
	private static CAbility sameAbility(final CUnit unit, final CAbilityView ability) {
		for (final CAbility other : unit.getAbilities()) {
			// Abilities match on the exact same class and an equal alias. Objects.equals makes two
			// null aliases match, and the first match wins.
			if ((other.getClass() == ability.getClass()) && Objects.equals(other.getAlias(), ability.getAlias())) {
				return other;
			}
		}
		return null;
	}

	/**
	 * The active command aimed at a widget: each selected unit with the ability takes it (only the
	 * commanding unit for a unique cast), or the player is told why it cannot.
	 */
	void useActiveCommandOnUnit(final boolean queue, final RenderWidget target) {
		final CAbilityView command = this.ui.activeCommand;
		final RenderUnit commandUnit = this.ui.activeCommandUnit;
		// Nothing is aimed without both an active command and its unit.
		if ((command == null) || (commandUnit == null)) {
			return;
		}
		final CWidget widget = target.getSimulationWidget();
		final CUnit unit = commandUnit.getSimulationUnit();
		// A carried item takes precedence over the command's normal targeting. Its inventory
		// handle and ORDER_DROP_ITEM go to the drop-at-target order, then carrying ends and the
		// card is refilled.
		if (this.ui.draggingItem != null) {
			// the carried item is given to the unit
			this.ui.unitOrderListener.issueDropItemAtTargetOrder(unit.getHandleId(), command.getHandleId(),
					this.ui.activeCommandOrderId, this.ui.draggingItem.getHandleId(), widget.getHandleId(), queue);
			this.ui.war3MapViewer.showConfirmation(target, 0, 1, 0);
			setDraggingItem(null);
			clearAndRepopulateCommandCard();
			return;
		}
		// The first check only learns whether the widget is a valid target. On failure, the same
		// check runs again with a message receiver to find out why.
		final CWidgetAbilityTargetCheckReceiver receiver = CWidgetAbilityTargetCheckReceiver.INSTANCE.reset();
		final ExternStringMsgTargetCheckReceiver<CWidget> reason = ExternStringMsgTargetCheckReceiver.getInstance();
		command.checkCanTarget(simulation(), unit, this.ui.localPlayer.getId(), this.ui.activeCommandOrderId, false,
				widget, receiver);
		if (receiver.getTarget() == null) {
			command.checkCanTarget(simulation(), unit, this.ui.localPlayer.getId(), this.ui.activeCommandOrderId,
					false, widget, reason.reset());
			// The filter's last refusal wins over the second check's key, with "Targetunit" as the
			// final fallback. lastFailureMessage persists until the filter's reset(), so it may
			// come from an earlier filtered widget.
			final String message = this.activeCommandUnitTargetFilter.lastFailureMessage;
			this.ui.messages.showInterfaceError(this.ui.localPlayer.getId(),
					(message != null) && !message.isEmpty() ? message
							: reason.getExternStringKey() == null ? "Targetunit" : reason.getExternStringKey());
			return;
		}
		final int targetHandleId = receiver.getTarget().getHandleId();
		for (final RenderUnit selectedUnit : this.ui.selectedUnits) {
			final CUnit other = selectedUnit.getSimulationUnit();
			// The active command is typed as a view, so the commanding unit's own ability is cast.
			// Other units use their matching ability, and a unique cast goes only to the
			// commanding unit.
			final CAbility same = other == unit ? (CAbility) command : sameAbility(other, command);
			if ((same != null) && isControlledByLocalPlayer(other)
					&& ((other == unit) || !command.isUniqueCast())) {
				this.ui.unitOrderListener.issueTargetOrder(other.getHandleId(), same.getHandleId(),
						this.ui.activeCommandOrderId, targetHandleId, queue);
			}
		}
		this.ui.war3MapViewer.showConfirmation(target, 0, 1, 0);
		// A queued order keeps the command active so more targets can be added. Otherwise the
		// submenu stack and the aiming state are reset and the card is refilled.
		if (!queue) {
			this.ui.subMenuOrderIdStack.clear();
			this.ui.activeCommand = null;
			this.ui.activeCommandUnit = null;
			this.ui.activeCommandOrderId = -1;
			clearAndRepopulateCommandCard();
		}
	}

	/** Shows the rally flag of the unit (a building of the local player with a rally point), or hides it. */
	void repositionWaypointFlags(final RenderUnit unit) {
		final CUnit simulationUnit = unit == null ? null : unit.getSimulationUnit();
		final boolean shown = (simulationUnit != null) && isControlledByLocalPlayer(simulationUnit)
				&& (simulationUnit.getRallyPoint() instanceof AbilityPointTarget);
		if (shown) {
			final AbilityPointTarget point = (AbilityPointTarget) simulationUnit.getRallyPoint();
			// The height comes from the walkable render height at the point, so the flag stands on
			// the ground there.
			this.ui.rallyPointInstance.setLocation(point.x, point.y,
					this.ui.war3MapViewer.getWalkableRenderHeight(point.x, point.y));
			this.ui.rallyPointInstance.show();
		}
		else {
			this.ui.rallyPointInstance.hide();
		}
	}

	/**
	 * Filters the widgets the active command may be aimed at: those its checks take. The last
	 * refusal's message key is kept to tell the player.
	 */
	final class ActiveCommandUnitTargetFilter implements CWidgetFilterFunction {
		/**
		 * Set on each refusal and cleared only by reset(); useActiveCommandOnUnit reads it to
		 * choose its error message.
		 */
		String lastFailureMessage;

		ActiveCommandUnitTargetFilter reset() {
			this.lastFailureMessage = null;
			return this;
		}

		@Override
		public boolean call(final CWidget widget) {
			// Reads the shared state on every call, so the filter always follows the current
			// active command.
			final CAbilityView command = MeleeUICommands.this.ui.activeCommand;
			final RenderUnit commandUnit = MeleeUICommands.this.ui.activeCommandUnit;
			if ((command == null) || (commandUnit == null)) {
				return false;
			}
			if (MeleeUICommands.this.ui.draggingItem != null) {
				// a carried item is given to another unit that holds items
				return (widget instanceof CUnit) && (widget != commandUnit.getSimulationUnit())
						&& (((CUnit) widget).getInventoryData() != null);
			}
			// The same shared instance also serves as the message receiver in
			// useActiveCommandOnUnit; each use resets it before the check.
			final ExternStringMsgTargetCheckReceiver<CWidget> receiver = ExternStringMsgTargetCheckReceiver
					.getInstance();
			command.checkCanTarget(simulation(), commandUnit.getSimulationUnit(),
					MeleeUICommands.this.ui.localPlayer.getId(), MeleeUICommands.this.ui.activeCommandOrderId, false,
					widget, receiver.reset());
			if (receiver.getTarget() == null) {
				this.lastFailureMessage = receiver.getExternStringKey();
				return false;
			}
			return true;
		}
	}

	/** Keeps whether an ability can be used now, and if not, the key of the message that tells why. */
	private static final class ActivationReceiver implements AbilityActivationReceiver {
		/**
		 * False after reset(); only useOk sets it, and each failure callback clears it again.
		 */
		private boolean ok;
		private String errorKey;

		ActivationReceiver reset() {
			this.ok = false;
			this.errorKey = null;
			return this;
		}

		boolean isOk() {
			return this.ok;
		}

		@Override
		public void useOk() {
			this.ok = true;
		}

		@Override
		public void activationCheckFailed(final String commandStringErrorKey) {
			this.ok = false;
			this.errorKey = commandStringErrorKey;
		}

		@Override
		public void missingRequirement(final War3ID requirement, final int requiredLevel) {
			this.ok = false;
			// Any missing requirement maps to the same key, whatever the requirement or level.
			this.errorKey = "Requirements";
		}
	}

	/** Keeps whether an ability takes an order without a target, or why it refuses it. */
	private static final class NoTargetReceiver implements AbilityTargetCheckReceiver<Void> {
		/**
		 * False unless targetOk is called; a refusal only sets errorKey.
		 */
		private boolean taken;
		private String errorKey;

		@Override
		public void targetOk(final Void target) {
			this.taken = true;
		}

		@Override
		public void targetCheckFailed(final String commandStringErrorKey) {
			this.errorKey = commandStringErrorKey;
		}

		/**
		 * Leaves both fields unchanged, which the caller reads as an order that needs a target.
		 */
		@Override
		public void orderIdNotAccepted() {
		}
	}
}
