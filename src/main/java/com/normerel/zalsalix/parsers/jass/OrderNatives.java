/*
 * Installs the script natives that give orders to units, groups and items, and that convert order
 * names to ids and back. Each handler unpacks its JASS arguments and turns an order string into an
 * id through the simulation's ability data. It then passes the id to an issue helper, which asks
 * each ability of the unit, through receiver objects, whether it can be used and can take the
 * target. The last ability that accepts goes, by its handle id, to the player's default order
 * executor. The build native resets two fields, runs the point path that sets them, then reads
 * them.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Vector2;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.SingleOrderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityGoldMinable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityReviveHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.archmage.CAbilityMassTeleport;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.warden.CAbilityBlink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster.CAbilityMirrorImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.dreadlord.CAbilityCarrionSwarmDummy;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CGroupMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CAbilityData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.BuildOnBuildingIntersector;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.CWidgetAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.PointAbilityTargetCheckReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Handlers are private methods bound as method references, so every native shares this instance's
 * simulation and the two flag fields below. A build call reads values written during its own
 * nested point order, so nothing else may issue a point order between the reset and the read.
 */
final class OrderNatives extends CommonNatives {
	/**
	 * Set true by issuePointOrderChecked whenever some ability passes its usability check for the
	 * order, whether or not it then accepts the point. Only the build native clears it, right
	 * before the call whose outcome it inspects.
	 */
	private boolean orderUsable;
	/**
	 * Set true when an ability refuses the order only for a missing requirement yet would accept
	 * the point. Like orderUsable, it is cleared only by the build native, so a value left by an
	 * earlier point order stays until then.
	 */
	private boolean refusedForMissingRequirement;
	/**
	 * Radius, in the same units as the build coordinates, around a build site that is searched for
	 * a unit or corpse carrying a gold-minable ability.
	 */
	private static final float MINE_SITE_RADIUS = 128f;

	public OrderNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	/**
	 * Returns the order id an ability actually answers to. Id 852600 selects the first
	 * single-order ability whose alias lists its own base order as a custom order. Any other
	 * custom id selects the first single-order ability whose alias lists that id and whose base
	 * order is nonzero. Abilities are scanned in the unit's order, so the first match wins.
	 */
	private int abilityOrderId(final CUnit unit, final int orderId) {
		final CAbilityData abilityData = this.simulation.getAbilityData();
		final boolean accordingToUnitType = (orderId == 852600);
		// maps a custom order id onto the base order id of the single-order ability that owns it
		if (accordingToUnitType || abilityData.isCustomOrderId(orderId)) {
			for (final CAbilityView ability : unit.getAbilities()) {
				if (ability instanceof SingleOrderAbility) {
					final int abilityBaseOrderId = ((SingleOrderAbility) ability).getBaseOrderId();
					if (accordingToUnitType ? abilityData.isCustomOrderOf(ability.getAlias(), abilityBaseOrderId)
							: (abilityData.isCustomOrderOf(ability.getAlias(), orderId) && (abilityBaseOrderId != 0))) {
						return abilityBaseOrderId;
					}
				}
			}
		}
		// The id is not custom and not 852600, or no owning ability was found, so callers continue
		// with the id they passed.
		return orderId;
	}

	/**
	 * True only when the item is in an inventory and that inventory reports a slot of zero or more
	 * for it. A null item, an item with no inventory or a negative slot all give false, and the
	 * item natives refuse before building an itemuse order string from the slot.
	 */
	private static boolean isCarried(final CItem item) {
		return (item != null) && (item.getContainedInventory() != null)
				&& (item.getContainedInventory().getSlot(item) >= 0);
	}

	/**
	 * Orders at most the first 12 units of the group to a point; with 20 units, units 13 to 20 get
	 * nothing. CGroupMove receives the copy and calls back with a unit and the coordinates it
	 * passes for that unit. The callback orders the unit directly with a fresh point target,
	 * bypassing the ability scans in issuePointOrder.
	 */
	private boolean groupPointOrder(final List<CUnit> units, final int orderId, final float targetX,
			final float targetY) {
		final List<CUnit> unitsList = new ArrayList<>(units.subList(0, Math.min(units.size(), 12))); // safe copy
		return CGroupMove.order(this.simulation, unitsList, orderId, targetX, targetY,
				(unit, x, y) -> unit.order(this.simulation, orderId, new AbilityPointTarget(x, y)));
	}

	/**
	 * Gives the same target order to at most the first 12 units, each under its own owner's player
	 * index and never queued. The result is true when at least one unit accepted. A null or
	 * removed target makes every call fail, so the result is then false.
	 */
	private boolean groupTargetOrder(final List<CUnit> units, final int orderId, final CWidget target) {
		boolean success = false;
		for (final CUnit unit : new ArrayList<>(units.subList(0, Math.min(units.size(), 12)))) { // safe copy
			// The compound assignment on booleans does not short-circuit, so every unit is still
			// ordered after one has succeeded.
			success |= issueTargetOrder(unit.getPlayerIndex(), unit, orderId, target);
		}
		return success;
	}

	/**
	 * Answers a build request whose id is not a unit type. Seven fixed ids are always reported as
	 * answered, two more only when the unit currently has at least one attack, and every other id
	 * is refused. No order is issued here; the caller returns this value as the native's result.
	 */
	private static boolean isBuildOrderIdAnswered(final CUnit unit, final int orderId) {
		switch (orderId) {
			case 851970:
			case 851971:
			case 851983:
			case 851986:
			case 851988:
			case 851990:
			case 851991:
				return true;
			case 851984:
			case 851985:
				return !unit.getCurrentAttacks().isEmpty();
			default:
				return false;
		}
	}

	/**
	 * True when the id names a known unit type that carries the flag for being built on; an
	 * unknown id gives false. IssuePointOrderById refuses such types outright, while the build
	 * native adds the gold mine and footprint checks for them.
	 */
	private boolean isBuiltOnMineOnly(final int unitTypeId) {
		final CUnitType unitType = this.simulation.getUnitData().getUnitType(new War3ID(unitTypeId));
		return (unitType != null) && unitType.isCanBeBuiltOnThem();
	}

	/**
	 * Searches units and corpses within MINE_SITE_RADIUS of the point for one that has a
	 * gold-minable ability. The one-element array lets the lambda write a result that this method
	 * reads afterwards, since a captured local must be effectively final.
	 */
	private boolean isGoldMineNear(final float x, final float y) {
		final boolean[] isGoldMine = new boolean[1];
		this.simulation.getWorldCollision().enumUnitsOrCorpsesInRange(x, y, MINE_SITE_RADIUS,
				(final CUnit unit) -> {
					for (final CAbility ability : unit.getAbilities()) {
						if (ability instanceof CAbilityGoldMinable) {
							isGoldMine[0] = true;
							// One mine ability is enough, so the rest of this unit's abilities are
							// not examined.
							break;
						}
					}
					// Hands the running flag back to the enumeration after each unit; once it
					// turns true it is never reset.
					return isGoldMine[0];
				});
		return isGoldMine[0];
	}

	/**
	 * True when the unit's first inventory ability reports this ability as one granted by a held
	 * item. The inventory ability itself never counts, and a unit with no inventory has none.
	 * Point orders skip these and leave item-granted abilities to the item natives.
	 */
	private static boolean isHeldItemAbility(final CUnit unit, final CAbility ability) {
		final CAbilityInventory inventory = unit.getFirstAbilityOfType(CAbilityInventory.class);
		return (inventory != null) && (ability != inventory) && inventory.isHeldItemAbility(ability);
	}

	/**
	 * True when the unit's owner sees the point as masked fog. An unknown owner or a neutral
	 * player gives false, so fog never holds back a neutral unit here.
	 */
	private boolean isMaskedForOwner(final CUnit unit, final float x, final float y) {
		final CPlayer player = this.simulation.getPlayer(unit.getPlayerIndex());
		return (player != null) && !this.simulation.isNeutralPlayer(player.getId())
				&& (fogState(player, x, y) == CFogState.MASKED);
	}

	/**
	 * An ability with a nonzero container menu order id sits inside a menu. The unit, point and
	 * target order scans skip it, so only top-level abilities can accept those script orders; the
	 * item-use natives do not apply this filter.
	 */
	private static boolean isMenuSpell(final CAbility ability) {
		return ability.getContainerMenuOrderId() != 0;
	}

	/**
	 * Tests whether a structure of the type can stand at the point. The point is first rounded by
	 * the build ability's rule for that type. The type's pathing map is then checked for
	 * obstruction at the rounded spot, with the shared building intersector reset to it. The type
	 * lookup is not null-checked, so the id must be known to the unit data; the build native only
	 * calls this after isBuiltOnMineOnly has confirmed that.
	 */
	private boolean isMineStructureFootprintFree(final CUnit builder, final int unitTypeId, final float x,
			final float y) {
		final CUnitType unitType = this.simulation.getUnitData().getUnitType(new War3ID(unitTypeId));
		final Vector2 point = new AbilityPointTarget(x, y);
		// Rounding edits point in place, so targetX and targetY below read the adjusted
		// coordinates, not the script's.
		AbstractCAbilityBuild.roundTargetPoint(point, unitType);
		final CSimulation sim = this.simulation;
		final ArgbImage pathingPixelMap = unitType.getBuildingPathingPixelMap();
		final float targetX = point.x;
		final float targetY = point.y;
		return !AbstractCAbilityBuild.isBuildLocationObstructed(sim, unitType, pathingPixelMap, false, targetX,
				targetY, builder, BuildOnBuildingIntersector.INSTANCE.reset(targetX, targetY), true);
	}

	/**
	 * True when the unit data knows the id as a unit type. This tells build orders, which carry a
	 * unit type id, apart from ordinary order ids.
	 */
	private boolean isUnitTypeId(final int id) {
		return this.simulation.getUnitData().getUnitType(new War3ID(id)) != null;
	}

	/**
	 * Issues an order with no target. Each top-level usable ability is asked for a no-target
	 * check, and one that accepts supplies its handle id. Later abilities overwrite it, so the
	 * last accepting ability in the unit's list is the one used. The ordered flag is true only for
	 * the queue natives.
	 */
	private boolean issueImmediateOrder(final int playerIndex, final CUnit unit, final int orderId,
			final boolean ordered) {
		final int abilityOrderId = abilityOrderId(unit, orderId);
		// A loaded unit, or a caster that CAbilityMirrorImage reports as hidden, issues nothing
		// and reports success only for order id 851972.
		if (unit.isLoaded() || CAbilityMirrorImage.isHidingCaster(unit)) {
			return (abilityOrderId == 851972);
		}
		final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver();

		int id = 0;
		boolean immediateOnly = false;
		for (final CAbility ability : unit.getAbilities()) {
			// Revive-hero queue abilities are skipped along with menu spells, so they never take
			// an immediate script order.
			if (isMenuSpell(ability) || (ability instanceof CAbilityReviveHero)) {
				continue;
			}
			ability.checkCanUse(this.simulation, unit, playerIndex, abilityOrderId, false, checkCanUse.reset());
			if (checkCanUse.isOk()) {
				final BooleanAbilityTargetCheckReceiver<Void> target = new BooleanAbilityTargetCheckReceiver<>();
				ability.checkCanTargetNoTarget(this.simulation, unit, playerIndex, abilityOrderId, false,
						target.reset());
				if (target.isTargetable()) {
					id = ability.getHandleId();
				}
				else {
					// A usable ability that rejects the no-target form but treats this order as a
					// targeted one still makes the call report success, through immediateOnly,
					// although it supplies no id.
					if (ability.isTargetOrder(abilityOrderId)) {
						immediateOnly = true;
					}
				}
			}
		}
		// The executor is called even when no ability accepted; it then receives ability id 0.
		final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
				.getDefaultPlayerUnitOrderExecutor(playerIndex);
		defaultPlayerUnitOrderExecutor.issueImmediateOrder(unit.getHandleId(), id, abilityOrderId, ordered);
		// Success also covers order id 851972 on a living unit, whatever the abilities said. For
		// example, a living unit with no accepting ability given 851972 returns true, while the
		// same order on a dead unit returns false.
		return (id != 0) || immediateOnly || ((abilityOrderId == 851972) && !unit.isDead());
	}

	/**
	 * Wraps the checked point path in the simulation's script-point-order flag, after mapping a
	 * custom id to its ability's base id. The finally block clears the flag even when a check
	 * throws, so orders from other sources never find it left set.
	 */
	private boolean issuePointOrder(final int playerIndex, final CUnit unit, final int orderId, final float x,
			final float y, final boolean ordered) {
		this.simulation.setScriptPointOrder(true);
		try {
			return issuePointOrderChecked(playerIndex, unit, abilityOrderId(unit, orderId), x, y, ordered);
		}
		finally {
			this.simulation.setScriptPointOrder(false);
		}
	}

	/**
	 * Scans for the ability that will carry a point order. Each accepting ability may replace the
	 * target with its own adjusted point, and later abilities are checked against that point. The
	 * last one to accept supplies the handle id. Along the way the scan records orderUsable and
	 * refusedForMissingRequirement for the build native.
	 */
	private boolean issuePointOrderChecked(final int playerIndex, final CUnit unit, final int orderId, final float x,
			final float y, final boolean ordered) {
		// Loaded units and hidden mirror-image casters cannot take point orders from a script at
		// all.
		if (unit.isLoaded() || CAbilityMirrorImage.isHidingCaster(unit)) {
			return false;
		}
		// Order id 852001 is refused as a script point order before any ability is asked.
		if (orderId == 852001) {
			return false;
		}
		// The anonymous receiver keeps the base behaviour and also raises this flag; an anonymous
		// class can only capture effectively final locals, hence the one-element array.
		final boolean[] lackingPrereq = new boolean[1];
		final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver() {
			@Override
			public void missingRequirement(final War3ID requirement, final int requiredLevel) {
				super.missingRequirement(requirement, requiredLevel);
				lackingPrereq[0] = true;
			}
		};

		AbilityPointTarget target = new AbilityPointTarget(x, y);
		final boolean maskedForOwner = isMaskedForOwner(unit, x, y);
		int id = 0;
		for (final CAbility ability : unit.getAbilities()) {
			if (isHeldItemAbility(unit, ability) || isMenuSpell(ability)) {
				continue;
			}
			if (maskedForOwner && (ability instanceof CAbilityBlink)) {
				// Blink may not target a point masked for the owner
				continue;
			}
			ability.checkCanUse(this.simulation, unit, playerIndex, orderId, false, checkCanUse.reset());
			// The flag is cleared at once so that a missing requirement on one ability is not
			// charged to the next one scanned.
			if (lackingPrereq[0]) {
				lackingPrereq[0] = false;
				// requirements unmet: remember the refusal only when the target itself would be accepted
				final PointAbilityTargetCheckReceiver checkCanTarget = new PointAbilityTargetCheckReceiver();
				ability.checkCanTarget(this.simulation, unit, playerIndex, orderId, false, target,
						checkCanTarget.reset());
				if (checkCanTarget.getTarget() != null) {
					this.refusedForMissingRequirement = true;
				}
			}
			// Any ability passing the usability check marks the order usable, even when the target
			// check below then refuses the point.
			if (checkCanUse.isOk()) {
				this.orderUsable = true;
				final PointAbilityTargetCheckReceiver checkCanTarget = new PointAbilityTargetCheckReceiver();
				ability.checkCanTarget(this.simulation, unit, playerIndex, orderId, false, target,
						checkCanTarget.reset());
				if (checkCanTarget.getTarget() != null) {
					target = checkCanTarget.getTarget();
					id = ability.getHandleId();
				}
			}
		}
		// Only an accepting ability leads to an executor call, and the coordinates sent are the
		// possibly adjusted ones, not the script's originals.
		if (id != 0) {
			final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
					.getDefaultPlayerUnitOrderExecutor(playerIndex);
			defaultPlayerUnitOrderExecutor.issuePointOrder(unit.getHandleId(), id, orderId, target.x, target.y,
					ordered);
			return true;
		}
		return false;
	}

	/**
	 * Fallback for a target order that no ability accepted as a widget target: spells are retried
	 * with the widget's current position as a point target. The loaded and hidden-caster checks
	 * are not repeated, since issueTargetOrder has made them before calling this. The last
	 * accepting spell supplies the handle id and possibly an adjusted point.
	 */
	private boolean issueSpellPointOrderAtUnit(final int playerIndex, final CUnit unit, final int orderId,
			final CWidget target, final boolean ordered) {
		final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver();
		AbilityPointTarget pointTarget = new AbilityPointTarget(target.getX(), target.getY());
		int id = 0;
		for (final CAbility ability : unit.getAbilities()) {
			if (isMenuSpell(ability)) {
				continue;
			}
			// only spells may take the widget's position as a point target
			final boolean pointTargetSpell = (ability instanceof CAbilitySpell)
					|| (ability instanceof AbilityBuilderActiveAbility)
					|| (ability instanceof CAbilityCarrionSwarmDummy);
			if (!pointTargetSpell || ((ability instanceof CAbilityMassTeleport) && (target instanceof CUnit)
					&& !((CUnit) target).isDead())) { // Mass Teleport skips living units here
				continue;
			}
			ability.checkCanUse(this.simulation, unit, playerIndex, orderId, false, checkCanUse.reset());
			if (checkCanUse.isOk()) {
				final PointAbilityTargetCheckReceiver checkCanTarget = new PointAbilityTargetCheckReceiver();
				// A point-target spell given its own base order gets the widget-aware check, which
				// receives both the widget and its position; every other case uses the plain point
				// check.
				if ((ability instanceof CAbilityPointTargetSpellBase)
						&& (orderId == ((CAbilityPointTargetSpellBase) ability).getBaseOrderId())) {
					((CAbilityPointTargetSpellBase) ability).checkCanTargetWidgetPosition(this.simulation, unit,
							playerIndex, orderId, target, pointTarget, checkCanTarget.reset());
				}
				else {
					ability.checkCanTarget(this.simulation, unit, playerIndex, orderId, false, pointTarget,
							checkCanTarget.reset());
				}
				if (checkCanTarget.getTarget() != null) {
					pointTarget = checkCanTarget.getTarget();
					id = ability.getHandleId();
				}
			}
		}
		if (id != 0) {
			final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
					.getDefaultPlayerUnitOrderExecutor(playerIndex);
			defaultPlayerUnitOrderExecutor.issuePointOrder(unit.getHandleId(), id, orderId, pointTarget.x,
					pointTarget.y, ordered);
			return true;
		}
		return false;
	}

	/**
	 * Issues an order at a widget. The target must be non-null and still registered in the
	 * simulation under its handle, so a removed widget fails. During the scan the script-order
	 * flag is on only for ability order id 851983, while the script-target-order flag is always
	 * on. The finally block sets both to false, whatever their earlier values.
	 */
	private boolean issueTargetOrder(final int playerIndex, final CUnit unit, final int orderId, CWidget target,
			final boolean ordered) {
		final int abilityOrderId = abilityOrderId(unit, orderId);
		if ((target == null) || (this.simulation.getWidget(target.getHandleId()) == null) || unit.isLoaded()
				|| CAbilityMirrorImage.isHidingCaster(unit)) {
			return false;
		}
		this.simulation.setScriptOrder(abilityOrderId == 851983);
		this.simulation.setScriptTargetOrder(true);
		try {
			final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver();

			int id = 0;
			// As with points, an ability may return a replacement widget, and later abilities are
			// checked against it; the last acceptor's handle id is the one sent.
			for (final CAbility ability : unit.getAbilities()) {
				if (isMenuSpell(ability)) {
					continue;
				}
				ability.checkCanUse(this.simulation, unit, playerIndex, abilityOrderId, false, checkCanUse.reset());
				if (checkCanUse.isOk()) {
					final CWidgetAbilityTargetCheckReceiver checkCanTarget = new CWidgetAbilityTargetCheckReceiver();
					ability.checkCanTarget(this.simulation, unit, playerIndex, abilityOrderId, false, target,
							checkCanTarget.reset());
					if (checkCanTarget.getTarget() != null) {
						target = checkCanTarget.getTarget();
						id = ability.getHandleId();
					}
				}
			}
			if (id != 0) {
				final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
						.getDefaultPlayerUnitOrderExecutor(playerIndex);
				defaultPlayerUnitOrderExecutor.issueTargetOrder(unit.getHandleId(), id, abilityOrderId,
						target.getHandleId(), ordered);
				return true;
			}
			// No ability took the widget itself, so spells get a chance at its position. The flags
			// stay set during this fallback because it runs inside the try.
			return issueSpellPointOrderAtUnit(playerIndex, unit, abilityOrderId, target, ordered);
		}
		finally {
			this.simulation.setScriptOrder(false);
			this.simulation.setScriptTargetOrder(false);
		}
	}

	/**
	 * GroupImmediateOrder: resolves the order string, then orders every unit directly with a null
	 * target. There is no 12-unit cap and no ability scan. For example, units answering false,
	 * true, false give true, and the third unit is still ordered. A null group gives false.
	 */
	private JassValue registerGroupOrders36(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final int orderId = scriptOrderId(args.get(1).visit(StringJassValueVisitor.getInstance()));
		for (final CUnit unit : units) {
			result |= unit.order(this.simulation, orderId, null);
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * GroupImmediateOrderById: same as the string form, but the id is used as given, with no
	 * custom-id mapping and no lookup.
	 */
	private JassValue registerGroupOrders37(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final int orderId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		for (final CUnit unit : units) {
			result |= unit.order(this.simulation, orderId, null);
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * GroupPointOrder: coordinates arrive as doubles and are narrowed to float before the group
	 * move.
	 */
	private JassValue registerGroupOrders38(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		final Double targetX = args.get(2).visit(RealJassValueVisitor.getInstance());
		final Double targetY = args.get(3).visit(RealJassValueVisitor.getInstance());
		return BooleanJassValue.of(groupPointOrder(units, scriptOrderId(order), targetX.floatValue(), targetY.floatValue()));
	}

	/**
	 * GroupPointOrderLoc: a null location gives false before any unit is ordered.
	 */
	private JassValue registerGroupOrders39(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		final AbilityPointTarget target = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		if (target == null) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(groupPointOrder(units, scriptOrderId(order), target.x, target.y));
	}

	/**
	 * GroupPointOrderById: the id goes unchanged to CGroupMove and to each unit's order call, with
	 * no custom-id mapping.
	 */
	private JassValue registerGroupOrders40(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final int orderId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final Double targetX = args.get(2).visit(RealJassValueVisitor.getInstance());
		final Double targetY = args.get(3).visit(RealJassValueVisitor.getInstance());
		return BooleanJassValue.of(groupPointOrder(units, orderId, targetX.floatValue(), targetY.floatValue()));
	}

	/**
	 * GroupPointOrderByIdLoc: combines the numeric id with a location, refusing a null location
	 * before any unit is ordered.
	 */
	private JassValue registerGroupOrders41(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final int orderId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final AbilityPointTarget target = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		if (target == null) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(groupPointOrder(units, orderId, target.x, target.y));
	}

	/**
	 * GroupTargetOrder: the target is not checked here; a null or removed widget makes
	 * issueTargetOrder refuse each unit, so the result is false.
	 */
	private JassValue registerGroupOrders42(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		final CWidget target = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(groupTargetOrder(units, scriptOrderId(order), target));
	}

	/**
	 * GroupTargetOrderById: as the string form, with the id passed straight to issueTargetOrder,
	 * which still maps custom ids per unit.
	 */
	private JassValue registerGroupOrders43(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final List<CUnit> units = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (units == null) {
			return BooleanJassValue.FALSE;
		}
		final int orderId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		final CWidget target = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(groupTargetOrder(units, orderId, target));
	}

	/**
	 * UnitUseItem: uses a carried item with no target. The order id comes from the item's slot:
	 * slot 0 gives the order string itemuse00 and slot 5 gives itemuse05. Every ability of the
	 * unit is checked, menu spells included. The last one accepting a no-target use supplies the
	 * handle id.
	 */
	private JassValue registerItemOrders33(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (unit == null) {
			return BooleanJassValue.FALSE;
		}
		final CItem item = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if (item == null) {
			return BooleanJassValue.FALSE;
		}
		if (!isCarried(item)) { // only an item held in an inventory slot can be used
			return BooleanJassValue.FALSE;
		}
		final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
				.getDefaultPlayerUnitOrderExecutor(unit.getPlayerIndex());
		final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver();
		// Locale.ROOT keeps the two-digit slot formatting independent of the default locale.
		final int orderId = scriptOrderId("itemuse" + String.format(Locale.ROOT, "%02d", item.getContainedInventory().getSlot(item)));

		int id = 0;
		boolean result = false;
		for (final CAbility ability : unit.getAbilities()) {
			ability.checkCanUse(this.simulation, unit, unit.getPlayerIndex(), orderId, false, checkCanUse.reset());
			if (checkCanUse.isOk()) {
				// The returned value only says whether the inventory ability passed its usability
				// check. It can be true even when no ability accepted the no-target check and
				// nothing was issued.
				result |= (ability instanceof CAbilityInventory);
				final BooleanAbilityTargetCheckReceiver<Void> target = new BooleanAbilityTargetCheckReceiver<>();
				ability.checkCanTargetNoTarget(this.simulation, unit, unit.getPlayerIndex(), orderId, false,
						target.reset());
				if (target.isTargetable()) {
					id = ability.getHandleId();
				}
			}
		}
		if (id != 0) {
			// The item order is never queued, and cooldowns start right after the executor call,
			// not when the executor later runs it.
			defaultPlayerUnitOrderExecutor.issueImmediateOrder(unit.getHandleId(), id, orderId, false);
			// start the cooldowns of the abilities the item carries
			for (final CAbility itemAbility : unit.getInventoryData().getItemAbilities(item)) {
				// Builder abilities start their own cooldown, while plain spell bases make the
				// unit begin a cooldown under the spell's code. Abilities without a positive
				// cooldown are left alone.
				if (itemAbility instanceof AbilityBuilderAbility) {
					final AbilityBuilderAbility builderDual = (AbilityBuilderAbility) itemAbility;
					if (builderDual.getCooldown() > 0) {
						builderDual.startCooldown(this.simulation, unit);
					}
				}
				else if ((itemAbility instanceof CAbilitySpellBase)
						&& (((CAbilitySpellBase) itemAbility).getCooldown() > 0)) {
					final CAbilitySpellBase spell = (CAbilitySpellBase) itemAbility;
					unit.beginCooldown(this.simulation, spell.getCode(), spell.getCooldown());
				}
			}
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * Shared by the widget and destructable item-use natives. The order string again comes from
	 * the item's slot. The last ability to accept the widget, possibly replacing it with its own
	 * target, supplies the handle id. The result is true only when an order was actually sent.
	 */
	private JassValue registerItemOrders34(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final CUnit unit = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (unit == null) {
			return BooleanJassValue.FALSE;
		}
		final CItem item = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if (item == null) {
			return BooleanJassValue.FALSE;
		}
		if (!isCarried(item)) { // only an item held in an inventory slot can be used
			return BooleanJassValue.FALSE;
		}
		CWidget target = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		if (target == null) {
			return BooleanJassValue.FALSE;
		}
		final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
				.getDefaultPlayerUnitOrderExecutor(unit.getPlayerIndex());
		final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver();
		final int orderId = OrderIdUtils
				.getOrderId("itemuse" + String.format(Locale.ROOT, "%02d", item.getContainedInventory().getSlot(item)));

		int id = 0;
		for (final CAbility ability : unit.getAbilities()) {
			ability.checkCanUse(this.simulation, unit, unit.getPlayerIndex(), orderId, false, checkCanUse.reset());
			if (checkCanUse.isOk()) {
				final CWidgetAbilityTargetCheckReceiver checkCanTarget = new CWidgetAbilityTargetCheckReceiver();
				ability.checkCanTarget(this.simulation, unit, unit.getPlayerIndex(), orderId, false, target,
						checkCanTarget.reset());
				if (checkCanTarget.getTarget() != null) {
					target = checkCanTarget.getTarget();
					id = ability.getHandleId();
				}
			}
		}
		if (id != 0) {
			defaultPlayerUnitOrderExecutor.issueTargetOrder(unit.getHandleId(), id, orderId, target.getHandleId(),
					false);
			result = true;
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * UnitUseItemPointLoc: uses a carried item at a location. When the point is masked fog for the
	 * owner and any ability the item grants is Blink, the call fails before any ability is
	 * checked. Otherwise abilities are scanned as for a point order, and the last acceptor
	 * supplies the handle id and possibly an adjusted point.
	 */
	private JassValue registerItemOrders35(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final CUnit unit = args.get(0).visit(ObjectJassValueVisitor.getInstance());
		if (unit == null) {
			return BooleanJassValue.FALSE;
		}
		final CItem item = args.get(1).visit(ObjectJassValueVisitor.getInstance());
		if (item == null) {
			return BooleanJassValue.FALSE;
		}
		if (!isCarried(item)) { // only an item held in an inventory slot can be used
			return BooleanJassValue.FALSE;
		}
		final AbilityPointTarget targetPoint = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		if (targetPoint == null) {
			return BooleanJassValue.FALSE;
		}
		if (isMaskedForOwner(unit, targetPoint.x, targetPoint.y)) {
			// an item carrying Blink may not target a point masked for the owner
			boolean usesBlink = false;
			for (final CAbility itemAbility : item.getContainedInventory().getItemAbilities(item)) {
				// Every item ability is visited, but a single Blink among them already decides the
				// outcome.
				usesBlink |= (itemAbility instanceof CAbilityBlink);
			}
			if (usesBlink) {
				return BooleanJassValue.FALSE;
			}
		}
		final CPlayerUnitOrderExecutor defaultPlayerUnitOrderExecutor = this.simulation
				.getDefaultPlayerUnitOrderExecutor(unit.getPlayerIndex());
		final BooleanAbilityActivationReceiver checkCanUse = new BooleanAbilityActivationReceiver();
		final int orderId = scriptOrderId(
				"itemuse" + String.format(Locale.ROOT, "%02d", item.getContainedInventory().getSlot(item)));

		AbilityPointTarget target = new AbilityPointTarget(targetPoint.x, targetPoint.y);
		int id = 0;
		for (final CAbility ability : unit.getAbilities()) {
			ability.checkCanUse(this.simulation, unit, unit.getPlayerIndex(), orderId, false, checkCanUse.reset());
			if (checkCanUse.isOk()) {
				final PointAbilityTargetCheckReceiver checkCanTarget = new PointAbilityTargetCheckReceiver();
				ability.checkCanTarget(this.simulation, unit, unit.getPlayerIndex(), orderId, false, target,
						checkCanTarget.reset());
				if (checkCanTarget.getTarget() != null) {
					target = checkCanTarget.getTarget();
					id = ability.getHandleId();
				}
			}
		}
		if (id != 0) {
			defaultPlayerUnitOrderExecutor.issuePointOrder(unit.getHandleId(), id, orderId, target.x, target.y, false);
			result = true;
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * OrderId: returns the id the ability data holds for the order string.
	 */
	private JassValue registerOrderNames0(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		return IntegerJassValue.of(scriptOrderId(args.get(0).visit(StringJassValueVisitor.getInstance())));
	}

	/**
	 * OrderId2String: the reverse lookup, wrapping whatever string the ability data returns for
	 * the id.
	 */
	private JassValue registerOrderNames1(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final Integer order = args.get(0).visit(IntegerJassValueVisitor.getInstance());
		return new StringJassValue(this.simulation.getAbilityData().getOrderString(order));
	}

	/**
	 * BlzQueueImmediateOrderById: the immediate path with ordered set to true, the one flag that
	 * separates the queue natives from the Issue natives.
	 */
	private JassValue registerQueuedOrders23(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue
				.of((unit != null) && issueImmediateOrder(unit.getPlayerIndex(), unit,
						args.get(1).visit(IntegerJassValueVisitor.getInstance()), true));
	}

	/**
	 * Bound to both the queued point and the queued instant point natives, so both take the same
	 * path; coordinates are narrowed from double to float.
	 */
	private JassValue registerQueuedOrders24(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue
				.of((unit != null) && issuePointOrder(unit.getPlayerIndex(), unit,
						args.get(1).visit(IntegerJassValueVisitor.getInstance()),
						args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue(),
						args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue(), true));
	}

	/**
	 * BlzQueueBuildOrderById: refuses an id the unit data does not know as a unit type, then
	 * queues a point order whose id is the unit type id. Unlike IssueBuildOrderById, it skips the
	 * gold mine and footprint checks and reads neither flag field.
	 */
	private JassValue registerQueuedOrders25(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final int unitTypeId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		if ((unit == null) || !isUnitTypeId(unitTypeId)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue
				.of(issuePointOrder(unit.getPlayerIndex(), unit, unitTypeId,
						args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue(),
						args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue(), true));
	}

	/**
	 * Bound to both the queued target and the queued instant target natives. The target goes
	 * through the nullable helper, and issueTargetOrder rejects a null one.
	 */
	private JassValue registerQueuedOrders26(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(
				(unit != null) && issueTargetOrder(unit.getPlayerIndex(), unit,
						args.get(1).visit(IntegerJassValueVisitor.getInstance()),
						nullable(args, 2, ObjectJassValueVisitor.getInstance()), true));
	}

	/**
	 * Neutral forms take the player first and order the unit under that player's id instead of its
	 * owner's, so every later argument shifts by one position.
	 */
	private JassValue registerQueuedOrders27(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((player != null) && (unit != null)
				&& issueImmediateOrder(player.getId(), unit, args.get(2).visit(IntegerJassValueVisitor.getInstance()),
						true));
	}

	/**
	 * Point form of the neutral queue native: player and unit must both be present, and the
	 * coordinates sit at argument positions three and four.
	 */
	private JassValue registerQueuedOrders28(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((player != null) && (unit != null) && issuePointOrder(player.getId(), unit,
				args.get(2).visit(IntegerJassValueVisitor.getInstance()),
				args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue(),
				args.get(4).visit(RealJassValueVisitor.getInstance()).floatValue(), true));
	}

	/**
	 * Target form of the neutral queue native; a null or removed widget is refused inside
	 * issueTargetOrder.
	 */
	private JassValue registerQueuedOrders29(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((player != null) && (unit != null)
				&& issueTargetOrder(player.getId(), unit, args.get(2).visit(IntegerJassValueVisitor.getInstance()),
						nullable(args, 3, ObjectJassValueVisitor.getInstance()), true));
	}

	/**
	 * BlzGetUnitOrderCount: static because it reads no instance state. Counts the queued orders
	 * plus the current order, except that a current order with id 851972 is not counted. For
	 * example, two queued orders and a current order of another id give 3, while no current order
	 * gives 2. A unit rejected by inGame gives 0.
	 */
	private static JassValue registerQueuedOrders30(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(nullable(args, 0, ObjectJassValueVisitor.getInstance()));
		if (unit == null) {
			return IntegerJassValue.ZERO;
		}
		final int currentOrderCount = ((unit.getCurrentOrder() != null)
				&& (unit.getCurrentOrder().getOrderId() != 851972)) ? 1 : 0;
		return IntegerJassValue.of(unit.getOrderQueue().size() + currentOrderCount);
	}

	/**
	 * BlzUnitClearOrders: always empties the queue; when the flag is false it also sends the unit
	 * to its default behaviour. The native has no return value, hence null.
	 */
	private JassValue registerQueuedOrders31(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(nullable(args, 0, ObjectJassValueVisitor.getInstance()));
		if (unit != null) {
			unit.clearQueuedOrders(this.simulation);
			final boolean onlyQueued = args.get(1).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
			if (!onlyQueued) {
				unit.performDefaultBehavior(this.simulation);
			}
		}
		return null;
	}

	/**
	 * BlzUnitForceStopOrder: the flag only decides whether the queue is cleared first; the default
	 * behaviour is performed in either case.
	 */
	private JassValue registerQueuedOrders32(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = inGame(nullable(args, 0, ObjectJassValueVisitor.getInstance()));
		if (unit != null) {
			if (args.get(1).visit(BooleanJassValueVisitor.getInstance()).booleanValue()) {
				unit.clearQueuedOrders(this.simulation);
			}
			unit.performDefaultBehavior(this.simulation);
		}
		return null;
	}

	/**
	 * IssueImmediateOrder: if the string is not a known order (id 0) but matches a unit type's
	 * legacy name, that type's id becomes the order id. A null or empty string skips the fallback.
	 * The lookup runs before the unit is checked, so it happens even for a null unit.
	 */
	private JassValue registerUnitOrders10(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		int orderId = scriptOrderId(order);
		if ((orderId == 0) && (order != null) && !order.isEmpty()) {
			// unknown order strings may name a unit type instead
			final CUnitType unitType = this.simulation.getUnitData().getUnitTypeByJassLegacyName(order);
			if (unitType != null) {
				orderId = unitType.getTypeId().getValue();
			}
		}
		if ((unit != null) && issueImmediateOrder(unit.getPlayerIndex(), unit, orderId)) {
			result = true;
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * IssueImmediateOrderById: non-queued immediate order under the unit's owner; a null unit
	 * gives false without any lookup.
	 */
	private JassValue registerUnitOrders11(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue
				.of((unit != null) && issueImmediateOrder(unit.getPlayerIndex(), unit,
						args.get(1).visit(IntegerJassValueVisitor.getInstance())));
	}

	/**
	 * IssueInstantPointOrder: takes the same non-queued point path as the other point natives;
	 * only the order is resolved from a string first.
	 */
	private JassValue registerUnitOrders12(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(
				(unit != null) && issuePointOrder(unit.getPlayerIndex(), unit,
						scriptOrderId(args.get(1).visit(StringJassValueVisitor.getInstance())),
						args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue(),
						args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue()));
	}

	/**
	 * IssueInstantPointOrderById: identical path to the string form, with the id used as given
	 * before custom-id mapping.
	 */
	private JassValue registerUnitOrders13(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(
				(unit != null) && issuePointOrder(unit.getPlayerIndex(), unit,
						args.get(1).visit(IntegerJassValueVisitor.getInstance()),
						args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue(),
						args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue()));
	}

	/**
	 * IssueInstantTargetOrder: resolves the string with no unit-type fallback, unlike
	 * IssueTargetOrder.
	 */
	private JassValue registerUnitOrders14(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(
				(unit != null) && issueTargetOrder(unit.getPlayerIndex(), unit,
						scriptOrderId(args.get(1).visit(StringJassValueVisitor.getInstance())),
						nullable(args, 2, ObjectJassValueVisitor.getInstance())));
	}

	/**
	 * IssueInstantTargetOrderById: non-queued target order under the owner; a null target is
	 * refused inside issueTargetOrder.
	 */
	private JassValue registerUnitOrders15(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of(
				(unit != null) && issueTargetOrder(unit.getPlayerIndex(), unit,
						args.get(1).visit(IntegerJassValueVisitor.getInstance()),
						nullable(args, 2, ObjectJassValueVisitor.getInstance())));
	}

	/**
	 * IssueNeutralImmediateOrder: the player argument replaces the unit's owner as the index whose
	 * executor and checks are used.
	 */
	private JassValue registerUnitOrders16(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if ((player == null) || (unit == null)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(issueImmediateOrder(player.getId(), unit,
				scriptOrderId(args.get(2).visit(StringJassValueVisitor.getInstance()))));
	}

	/**
	 * IssueNeutralPointOrder: refuses when either the player or the unit is null, before reading
	 * the coordinates.
	 */
	private JassValue registerUnitOrders17(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if ((player == null) || (unit == null)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(issuePointOrder(player.getId(), unit,
				scriptOrderId(args.get(2).visit(StringJassValueVisitor.getInstance())),
				args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue(),
				args.get(4).visit(RealJassValueVisitor.getInstance()).floatValue()));
	}

	/**
	 * IssueNeutralTargetOrder: string order at a widget, issued under the given player's id.
	 */
	private JassValue registerUnitOrders18(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if ((player == null) || (unit == null)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(
				issueTargetOrder(player.getId(), unit,
						scriptOrderId(args.get(2).visit(StringJassValueVisitor.getInstance())),
						nullable(args, 3, ObjectJassValueVisitor.getInstance())));
	}

	/**
	 * IssueNeutralImmediateOrderById: numeric counterpart of the neutral immediate native.
	 */
	private JassValue registerUnitOrders19(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if ((player == null) || (unit == null)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(issueImmediateOrder(player.getId(), unit,
				args.get(2).visit(IntegerJassValueVisitor.getInstance())));
	}

	/**
	 * IssuePointOrderById, to which every point delegate below forwards. Types flagged for being
	 * built on are refused before anything is issued. After a successful point order, the result
	 * is still false for unit type ids and for order ids 851988 and 851971. For example, a known
	 * unit type id that the unit accepts goes out as an order yet returns false.
	 */
	private JassValue registerUnitOrders2(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final int orderId = args.get(1).visit(IntegerJassValueVisitor.getInstance());
		if (unit == null) {
			return BooleanJassValue.FALSE;
		}
		else if (isBuiltOnMineOnly(orderId)) {
			return BooleanJassValue.FALSE;
		}
		final float targetX = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
		final float targetY = args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
		if (issuePointOrder(unit.getPlayerIndex(), unit, orderId, targetX, targetY)) {
			// unit-type ids and these two order ids do not report success
			if ((!isUnitTypeId(orderId) && (orderId != 851988) && (orderId != 851971))) {
				result = true;
			}
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * IssueNeutralPointOrderById: issued under the given player's id, without the unit-type and
	 * fixed-id result filter of IssuePointOrderById.
	 */
	private JassValue registerUnitOrders20(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if ((player == null) || (unit == null)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(issuePointOrder(player.getId(), unit,
				args.get(2).visit(IntegerJassValueVisitor.getInstance()),
				args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue(),
				args.get(4).visit(RealJassValueVisitor.getInstance()).floatValue()));
	}

	/**
	 * IssueNeutralTargetOrderById: numeric neutral target order; both player and unit must be
	 * present.
	 */
	private JassValue registerUnitOrders21(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if ((player == null) || (unit == null)) {
			return BooleanJassValue.FALSE;
		}
		return BooleanJassValue.of(
				issueTargetOrder(player.getId(), unit, args.get(2).visit(IntegerJassValueVisitor.getInstance()),
						nullable(args, 3, ObjectJassValueVisitor.getInstance())));
	}

	/**
	 * DoStopOrder: sends the unit to its default behaviour with no queue clearing here, and
	 * returns null because the native has no value.
	 */
	private JassValue registerUnitOrders22(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (unit != null) {
			unit.performDefaultBehavior(this.simulation);
		}
		return null;
	}

	/**
	 * IssuePointOrder: converts the order string to an id and forwards the unit and the raw
	 * coordinate values unchanged to the given function, which register binds to
	 * IssuePointOrderById.
	 */
	private JassValue registerUnitOrders3(
			final JassFunction function,
			final List<JassValue> args,
			final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		return function.call(Arrays.asList(args.get(0), IntegerJassValue.of(scriptOrderId(order)), args.get(2), args.get(3)), globalScope, triggerScope);
	}

	/**
	 * IssuePointOrderLoc: a null location gives false; otherwise its x and y are wrapped as reals,
	 * so the delegate sees the same argument shape as the coordinate form.
	 */
	private JassValue registerUnitOrders4(
			final JassFunction function,
			final List<JassValue> args,
			final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final AbilityPointTarget point = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		if (point == null) {
			return BooleanJassValue.FALSE;
		}
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		return function.call(Arrays.asList(args.get(0), IntegerJassValue.of(scriptOrderId(order)),
				new RealJassValue(point.x), new RealJassValue(point.y)), globalScope, triggerScope);
	}

	/**
	 * Static because it only reshapes arguments: the id is forwarded unchanged with the location's
	 * coordinates in place of the location.
	 */
	private static JassValue registerUnitOrders5(
			final JassFunction function,
			final List<JassValue> args,
			final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final AbilityPointTarget point = args.get(2).visit(ObjectJassValueVisitor.getInstance());
		if (point == null) {
			return BooleanJassValue.FALSE;
		}
		return function.call(Arrays.asList(args.get(0), args.get(1), new RealJassValue(point.x),
				new RealJassValue(point.y)), globalScope, triggerScope);
	}

	/**
	 * IssueBuildOrderById: an id that is not a unit type is answered by isBuildOrderIdAnswered
	 * without issuing anything. For a type flagged for being built on, a gold mine near the site
	 * makes the call fail at once.
	 */
	private JassValue registerUnitOrders6(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final int unitTypeId = args.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
		if (unit == null) {
			return BooleanJassValue.FALSE;
		}
		else if (!isUnitTypeId(unitTypeId)) {
			return BooleanJassValue.of(isBuildOrderIdAnswered(unit, unitTypeId));
		}
		final float targetX = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
		final float targetY = args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
		final boolean minesOnly = isBuiltOnMineOnly(unitTypeId);
		if (minesOnly && isGoldMineNear(targetX, targetY)) {
			return BooleanJassValue.FALSE;
		}
		// Both flags must be cleared right before the point order, because issuePointOrderChecked
		// only ever sets them, and values from an earlier order would leak into this result. If
		// the point order itself succeeds, the footprint check is not run at all.
		this.refusedForMissingRequirement = false;
		this.orderUsable = false;
		// a build also counts as answered when refused only for missing requirements, or when a
		// structure others build upon is usable and its footprint is free
		final boolean result = issuePointOrder(unit.getPlayerIndex(), unit, unitTypeId, targetX, targetY)
				|| this.refusedForMissingRequirement
				|| (minesOnly && this.orderUsable && isMineStructureFootprintFree(unit, unitTypeId, targetX, targetY));
		return BooleanJassValue.of(result);
	}

	/**
	 * IssueBuildOrder: resolves the legacy unit-type name to its type id, failing when none
	 * matches, and forwards to the function register binds to IssueBuildOrderById.
	 */
	private JassValue registerUnitOrders7(
			final JassFunction function, final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnitType unitType = this.simulation.getUnitData()
				.getUnitTypeByJassLegacyName(args.get(1).visit(StringJassValueVisitor.getInstance()));
		if (unitType == null) {
			return BooleanJassValue.FALSE;
		}
		return function.call(Arrays.asList(args.get(0), IntegerJassValue.of(unitType.getTypeId().getValue()),
				args.get(2), args.get(3)), globalScope, triggerScope);
	}

	/**
	 * IssueTargetOrder: same unit-type-name fallback as IssueImmediateOrder, applied only when the
	 * string resolved to id 0.
	 */
	private JassValue registerUnitOrders8(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		boolean result = false;
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		final String order = args.get(1).visit(StringJassValueVisitor.getInstance());
		int orderId = scriptOrderId(order);
		if ((orderId == 0) && (order != null) && !order.isEmpty()) {
			// unknown order strings may name a unit type instead
			final CUnitType unitType = this.simulation.getUnitData().getUnitTypeByJassLegacyName(order);
			if (unitType != null) {
				orderId = unitType.getTypeId().getValue();
			}
		}
		if ((unit != null) && issueTargetOrder(unit.getPlayerIndex(), unit, orderId,
				nullable(args, 2, ObjectJassValueVisitor.getInstance()))) {
			result = true;
		}
		return BooleanJassValue.of(result);
	}

	/**
	 * IssueTargetOrderById: non-queued target order under the unit's owner, with no name fallback.
	 */
	private JassValue registerUnitOrders9(final List<JassValue> args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		return BooleanJassValue.of((unit != null)
				&& issueTargetOrder(unit.getPlayerIndex(), unit, args.get(1).visit(IntegerJassValueVisitor.getInstance()),
						nullable(args, 2, ObjectJassValueVisitor.getInstance())));
	}

	// natives group order handlers
	private void registerGroupOrders() {
		// Each group native gets its own handler; the Loc forms read a location object in place of
		// two coordinates.
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupImmediateOrder",
				this::registerGroupOrders36);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupImmediateOrderById",
				this::registerGroupOrders37);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupPointOrder",
				this::registerGroupOrders38);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupPointOrderLoc",
				this::registerGroupOrders39);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupPointOrderById",
				this::registerGroupOrders40);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupPointOrderByIdLoc",
				this::registerGroupOrders41);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupTargetOrder",
				this::registerGroupOrders42);
		this.jassProgramVisitor.getJassNativeManager().createNative("GroupTargetOrderById",
				this::registerGroupOrders43);
	}

	// natives item order handlers
	private void registerItemOrders() {
		// UnitUseItem has its own handler, while the widget and destructable forms below share one
		// function object.
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitUseItem",
				this::registerItemOrders33);
		final JassFunction useItemTarget = this::registerItemOrders34;
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitUseItemTarget", useItemTarget);
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitUseItemDestructable", useItemTarget);
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitUseItemPointLoc",
				this::registerItemOrders35);
	}

	// natives order id handlers
	private void registerOrderNames() {
		// OrderId and OrderId2String are plain lookups in the ability data, with no unit involved.
		this.jassProgramVisitor.getJassNativeManager().createNative("OrderId",
				this::registerOrderNames0);
		this.jassProgramVisitor.getJassNativeManager().createNative("OrderId2String",
				this::registerOrderNames1);
	}

	// natives queue handlers
	private void registerQueuedOrders() {
		// The manager is fetched once and reused for every queue native below.
		final JassNativeManager jassNativeManager = this.jassProgramVisitor.getJassNativeManager();
		jassNativeManager.createNative("BlzQueueImmediateOrderById",
				this::registerQueuedOrders23);
		final JassFunction queuePointOrderById = this::registerQueuedOrders24;
		jassNativeManager.createNative("BlzQueuePointOrderById", queuePointOrderById);
		jassNativeManager.createNative("BlzQueueInstantPointOrderById", queuePointOrderById);
		jassNativeManager.createNative("BlzQueueBuildOrderById",
				this::registerQueuedOrders25);
		final JassFunction queueTargetOrderById = this::registerQueuedOrders26;
		jassNativeManager.createNative("BlzQueueTargetOrderById", queueTargetOrderById);
		jassNativeManager.createNative("BlzQueueInstantTargetOrderById", queueTargetOrderById);
		jassNativeManager.createNative("BlzQueueNeutralImmediateOrderById",
				this::registerQueuedOrders27);
		jassNativeManager.createNative("BlzQueueNeutralPointOrderById",
				this::registerQueuedOrders28);
		jassNativeManager.createNative("BlzQueueNeutralTargetOrderById",
				this::registerQueuedOrders29);
		// Bound as a static method reference, since the count handler uses no instance state.
		jassNativeManager.createNative("BlzGetUnitOrderCount", OrderNatives::registerQueuedOrders30);
		jassNativeManager.createNative("BlzUnitClearOrders",
				this::registerQueuedOrders31);
		jassNativeManager.createNative("BlzUnitForceStopOrder",
				this::registerQueuedOrders32);
	}

	// natives unit order handlers
	private void registerUnitOrders() {
		// Kept in a local so that the string and location point natives delegate to the same
		// function object that IssuePointOrderById runs.
		final JassFunction issuePointOrderById = this::registerUnitOrders2;
		this.jassProgramVisitor.getJassNativeManager().createNative("IssuePointOrderById",
				issuePointOrderById);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssuePointOrder",
				(arguments, scope, triggerScope) -> registerUnitOrders3(issuePointOrderById, arguments, scope,
						triggerScope));
		this.jassProgramVisitor.getJassNativeManager().createNative("IssuePointOrderLoc",
				(arguments, scope, triggerScope) -> registerUnitOrders4(issuePointOrderById, arguments, scope,
						triggerScope));
		this.jassProgramVisitor.getJassNativeManager().createNative("IssuePointOrderByIdLoc",
				(arguments, scope, triggerScope) -> registerUnitOrders5(issuePointOrderById, arguments, scope,
						triggerScope));
		// Likewise, IssueBuildOrder forwards to this exact function after resolving the legacy
		// name.
		final JassFunction issueBuildOrderById = this::registerUnitOrders6;
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueBuildOrderById",
				issueBuildOrderById);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueBuildOrder",
				(arguments, scope, triggerScope) -> registerUnitOrders7(issueBuildOrderById, arguments, scope,
						triggerScope));
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueTargetOrder",
				this::registerUnitOrders8);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueTargetOrderById",
				this::registerUnitOrders9);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueImmediateOrder",
				this::registerUnitOrders10);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueImmediateOrderById",
				this::registerUnitOrders11);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueInstantPointOrder",
				this::registerUnitOrders12);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueInstantPointOrderById",
				this::registerUnitOrders13);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueInstantTargetOrder",
				this::registerUnitOrders14);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueInstantTargetOrderById",
				this::registerUnitOrders15);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueNeutralImmediateOrder",
				this::registerUnitOrders16);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueNeutralPointOrder",
				this::registerUnitOrders17);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueNeutralTargetOrder",
				this::registerUnitOrders18);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueNeutralImmediateOrderById",
				this::registerUnitOrders19);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueNeutralPointOrderById",
				this::registerUnitOrders20);
		this.jassProgramVisitor.getJassNativeManager().createNative("IssueNeutralTargetOrderById",
				this::registerUnitOrders21);
		// Queue natives are installed from here, so register picks them up as part of the unit
		// orders.
		registerQueuedOrders();
		this.jassProgramVisitor.getJassNativeManager().createNative("DoStopOrder",
				this::registerUnitOrders22);
	}

	/**
	 * Looks up an order string in the ability data; the immediate and target natives treat a
	 * result of 0 as an unknown order.
	 */
	private int scriptOrderId(final String scriptName) {
		return this.simulation.getAbilityData().getOrderId(scriptName);
	}

	/**
	 * Installs the natives: order names, then unit orders with the queue natives inside them, then
	 * item orders, then group orders. No native is callable before this runs.
	 */
	@Override
	public void register() {
		registerOrderNames();
		registerUnitOrders();
		registerItemOrders();
		registerGroupOrders();
	}

	/**
	 * Non-queued overloads used by the Issue natives and the group target helper: each passes
	 * false for the ordered flag that only the queue natives set.
	 */
	private boolean issuePointOrder(final int playerIndex, final CUnit as, final int orderId, final float x,
			final float y) {
		return issuePointOrder(playerIndex, as, orderId, x, y, false);
	}

	private boolean issueImmediateOrder(final int playerIndex, final CUnit as, final int orderId) {
		return issueImmediateOrder(playerIndex, as, orderId, false);
	}

	private boolean issueTargetOrder(final int playerIndex, final CUnit as, final int orderId, final CWidget target) {
		return issueTargetOrder(playerIndex, as, orderId, target, false);
	}
}
