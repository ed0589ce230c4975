/*
 * Keeps the ordered list of units carried by a transport. CAbilityLoad.loadUnit adds a unit to it
 * through addUnit. A unit leaves through dropUnitByIndex, which removes it from the list and then
 * calls CAbilityLoad.release at the transport's position. The unload-all order is checked in
 * checkCanTarget and run by one CBehaviorDrop, created the first time begin is called. The list
 * and the unit flags set by CAbilityLoad must change together, and onDeath empties the hold at
 * once.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityRanged;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorDrop;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A transport's hold: the units loaded into it ride along hidden and paused, up to its capacity,
 * and come out where it unloads them. Units within its cast range of the transport may be loaded.
 * It takes the unload-all order at a point ({@link CBehaviorDrop}).
 */
public class CAbilityCargoHold extends AbstractGenericAliasedAbility implements CAbilitySpell, CAbilityRanged, GenericNoIconAbility {
	/**
	 * The only order id that checkCanTarget accepts.
	 */
	public static final int ORDER_UNLOAD_ALL = 852048;
	private final War3ID buffId;
	/**
	 * This is not final because populate replaces it whenever the level's data gives a positive
	 * capacity.
	 */
	private int cargoCapacity;
	private final float cargoSpacing;
	/** Seconds between two units coming out while unloading. */
	private final float unloadSpeed;
	private final EnumSet<CTargetType> unloadableTypes;
	/**
	 * It stays 0 until populate runs.
	 */
	private float castRange;
	/**
	 * Units are kept in load order, so index 0 is the unit loaded earliest.
	 */
	private final List<CUnit> cargoUnits = new ArrayList<>();
	/**
	 * It is created on the first begin and reused afterwards, bound to the caster of that first
	 * call.
	 */
	private CBehaviorDrop dropBehavior;

	public CAbilityCargoHold(final int handleId, final War3ID alias, final War3ID buffId, final int cargoSize,
			final float cargoSpacing, final float unloadSpeed, final EnumSet<CTargetType> unloadableTypes) {
		super(handleId, alias, alias);
		this.buffId = buffId;
		this.cargoCapacity = cargoSize;
		this.cargoSpacing = cargoSpacing;
		this.unloadSpeed = unloadSpeed;
		this.unloadableTypes = unloadableTypes;
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// The field name carries the level, so level 2 reads DataA2. A missing field gives 0, and
		// 0 or a negative value keeps the capacity from the constructor.
		final int capacity = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		if (capacity > 0) {
			this.cargoCapacity = capacity;
		}
		// A missing range field sets the cast range to 0.
		this.castRange = worldEditorAbility.getFieldAsFloat("Rng" + level, 0);
	}

	@Override
	public float getCastRange() {
		return this.castRange;
	}

	public War3ID getBuffId() {
		return this.buffId;
	}

	public float getCargoSpacing() {
		return this.cargoSpacing;
	}

	public float getUnloadSpeed() {
		return this.unloadSpeed;
	}

	public EnumSet<CTargetType> getUnloadableTypes() {
		return this.unloadableTypes;
	}

	public int getCargoCapacity() {
		return this.cargoCapacity;
	}

	public int getCargoCount() {
		return this.cargoUnits.size();
	}

	public boolean isEmpty() {
		return this.cargoUnits.isEmpty();
	}

	public boolean hasRoom() {
		// With a capacity of 0 or less the hold never has room.
		return this.cargoUnits.size() < this.cargoCapacity;
	}

	public boolean contains(final CUnit unit) {
		return this.cargoUnits.contains(unit);
	}

	public CUnit getUnit(final int index) {
		// A bad index throws the list's IndexOutOfBoundsException.
		return this.cargoUnits.get(index);
	}

	/** Puts the unit into the hold of the transport (unit). */
	public void addUnit(final CUnit unit, final CUnit target) {
		// Neither room nor duplicates are checked here. Callers check first, as
		// CAbilityLoad.loadUnit does with hasRoom and isLoaded.
		this.cargoUnits.add(target);
	}

	/** Takes the unit at the index out of the hold, and gives it. */
	public CUnit removeUnitAtIndex(final CUnit unit, final int index) {
		// Units after the index move down by one place.
		return this.cargoUnits.remove(index);
	}

	/** Takes the unit at the index out, onto the ground beside the transport. */
	public void dropUnitByIndex(final CSimulation game, final CUnit unit, final int index) {
		final CUnit passenger = removeUnitAtIndex(unit, index);
		// The passenger is put on the transport's own point, and the unstuck check moves it off if
		// that spot is blocked.
		CAbilityLoad.release(game, passenger, unit.getX(), unit.getY());
	}

	/** Takes every unit out at once. */
	public void unloadAllInstant(final CSimulation game, final CUnit unit) {
		// The last unit is always dropped first, so no other unit changes index. For example,
		// three units are dropped from indices 2, 1 and then 0.
		while (!isEmpty()) {
			dropUnitByIndex(game, unit, getCargoCount() - 1);
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		if (orderId != ORDER_UNLOAD_ALL) {
			receiver.orderIdNotAccepted();
		}
		else if (isEmpty()) {
			// An empty hold fails with the Nocargo key instead of starting an unload.
			receiver.targetCheckFailed("Nocargo");
		}
		else {
			receiver.targetOk(target);
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		// Later orders reuse the one behavior, which reset starts over with the new order and
		// point.
		if (this.dropBehavior == null) {
			this.dropBehavior = new CBehaviorDrop(caster, this);
		}
		return this.dropBehavior.reset(game, orderId, point);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	/** The cargo comes out when the transport dies. */
	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		// The cargo comes out at once at the transport's point, with no unload delay.
		unloadAllInstant(game, unit);
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
