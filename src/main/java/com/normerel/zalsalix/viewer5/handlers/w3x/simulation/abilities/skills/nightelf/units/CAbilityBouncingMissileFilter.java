/*
 * A passive ability with a hidden icon whose allowed targets decide which target kinds the
 * carrier's bouncing missiles skip. populateData narrows the allowed targets to the four kinds in
 * KINDS. The static isBounceFiltered scans the attacker's abilities and asks each enabled instance
 * whether the target unit is classed as any filtered kind. A target that is not a unit is never
 * filtered.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Hidden passive ability that marks target kinds (taken from its allowed
 * targets) as filtered for bouncing missiles of the unit carrying it.
 */
public class CAbilityBouncingMissileFilter extends CAbilityPassiveSpellBase {
	// Target kinds that can be filtered.
	private static final Set<CTargetType> KINDS = Collections
			.unmodifiableSet(EnumSet.of(CTargetType.GROUND, CTargetType.AIR, CTargetType.STRUCTURE, CTargetType.WARD));

	/**
	 * Replaced on each populateData call. Until then it is empty, so isFiltered returns false.
	 */
	private EnumSet<CTargetType> filteredKinds = EnumSet.noneOf(CTargetType.class);

	public CAbilityBouncingMissileFilter(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
		setIconShowing(false);
	}

	/**
	 * True when an enabled filter ability on {@code attacker} filters
	 * {@code target}.
	 */
	public static boolean isBounceFiltered(final CSimulation game, final CUnit attacker, final CWidget target) {
		// One enabled instance that filters is enough; disabled instances are skipped. Example: an
		// instance allowing AIR makes any air unit target return true.
		for (final CAbility ability : attacker.getAbilities()) {
			if (ability instanceof CAbilityBouncingMissileFilter && !ability.isDisabled()) {
				if (((CAbilityBouncingMissileFilter) ability).isFiltered(target)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isFiltered(final CWidget target) {
		// Widgets that are not units turn into null here and are reported as not filtered.
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit == null) {
			return false;
		}
		for (final CTargetType targetType : this.filteredKinds) {
			if (targetUnit.getTargetedAs().contains(targetType)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void populateData(final GameObject abilityGameObject, final int level) {
		// A new set is built instead of clearing the old one. Allowed-target entries outside KINDS
		// are ignored.
		this.filteredKinds = EnumSet.noneOf(CTargetType.class);
		for (final CTargetType targetType : getTargetsAllowed()) {
			if (KINDS.contains(targetType)) {
				this.filteredKinds.add(targetType);
			}
		}
	}
}
