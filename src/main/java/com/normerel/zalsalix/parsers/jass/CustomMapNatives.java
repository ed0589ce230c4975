/*
 * Registers script-callable natives that read and change units, their weapons, items,
 * destructables and the current damage event in the running simulation. register builds one
 * instance holding the program, the viewer and the viewer's simulation, then runs the registration
 * groups, each of which adds lambdas by name to the program's native manager. Each native unpacks
 * its argument list with the static helpers (object, integer, real, bool, string), which convert a
 * JassValue through a visitor. Most natives tolerate null handles by returning zero, false, an
 * empty string or null instead of acting. Damage-event natives find an event only when the trigger
 * scope is a CommonTriggerExecutionScope.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.jass.scope.CDamageEvent;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimedLife;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CAttackTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom (non-vanilla) JASS natives, most of them from the Blizzard (Blz)
 * extension API.
 */
final class CustomMapNatives {

	/**
	 * Target of every add call; natives go into its native manager.
	 */
	private final JassProgram program;
	private final War3MapViewer viewer;
	/**
	 * Cached from the viewer at construction and used for player lookup, reviving heroes, removing
	 * abilities and applying ability levels.
	 */
	private final CSimulation simulation;

	private CustomMapNatives(final JassProgram program, final War3MapViewer viewer) {
		this.program = program;
		this.viewer = viewer;
		this.simulation = viewer.simulation;
	}

	/**
	 * Binds a JASS native name to a lambda taking the argument list, the global scope and the
	 * trigger scope; the lambda's return value is the native's result, and natives with nothing to
	 * give back return null.
	 */
	private void add(final String natveName, final JassFunction func) {
		this.program.getJassNativeManager().createNative(natveName, func);
	}

	/**
	 * Converts argument argIndex to a Java boolean through the boolean visitor; unlike object and
	 * string, it does not check the value for null.
	 */
	private static boolean bool(final List<JassValue> args, final int argIndex) {
		return args.get(argIndex).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
	}

	/**
	 * Gives null when the scope is not a CommonTriggerExecutionScope, including a null scope since
	 * instanceof is false for null; callers treat null as no damage event.
	 */
	private static CDamageEvent damageEvent(final TriggerExecutionScope scope) {
		return (scope instanceof CommonTriggerExecutionScope) ? CommonTriggerExecutionScope.of(scope).getDamageEvent()
				: null;
	}

	/**
	 * Wraps obj directly only if it is one of enums by identity; otherwise returns the handle
	 * type's unknown enum value for unknownValue. For example, an attack type found at index 2 of
	 * CAttackTypeJass.VALUES is wrapped as is, while one not in the array yields
	 * getUnknownEnumValue with its ordinal.
	 */
	private static HandleJassValue enumHandle(final HandleJassType handleType, final Object[] enums, final Object obj,
			final int unknownValue) {
		if (scriptIndex(enums, obj) >= 0) {
			return new HandleJassValue(handleType, obj);
		}
		return handleType.getUnknownEnumValue(unknownValue);
	}

	private static int integer(final List<JassValue> args, final int argIndex) {
		return args.get(argIndex).visit(IntegerJassValueVisitor.getInstance()).intValue();
	}

	/**
	 * Registers the custom natives with the program's native manager.
	 */
	public static void register(final JassProgram program, final War3MapViewer viewer) {
		// registerUnits also calls registerDamageEvent at its end, so these three calls add all
		// four groups.
		final CustomMapNatives n = new CustomMapNatives(program, viewer);
		n.registerUnits();
		n.registerWeapons();
		n.registerItemsAndDestructables();
	}

	private void registerDamageEvent() {
		add("BlzGetEventDamageTarget", (args, globals, trigScope) -> {
			final CDamageEvent e = damageEvent(trigScope);
			// Unlike the other event getters, a missing event still yields a unit handle, wrapping
			// null rather than the type's null value.
			return new HandleJassValue(globals.getHandleType("unit"), (e == null) ? null : e.getTarget());
		});
		add("BlzGetEventAttackType", (args, globals, trigScope) -> {
			final HandleJassType handleType = globals.getHandleType("attacktype");
			final CDamageEvent e = damageEvent(trigScope);
			if (e == null) {
				return handleType.getNullValue();
			}
			// Passing the ordinal lets an attack type absent from the script enum still map to its
			// own unknown value.
			return enumHandle(handleType, CAttackTypeJass.VALUES, e.getAttackType(), e.getAttackType().ordinal());
		});
		add("BlzGetEventDamageType", (args, globals, trigScope) -> {
			final HandleJassType handleType = globals.getHandleType("damagetype");
			final CDamageEvent e = damageEvent(trigScope);
			if (e == null) {
				return handleType.getNullValue();
			}
			return enumHandle(handleType, CDamageType.VALUES, e.getDamageType(), e.getDamageType().ordinal());
		});
		add("BlzGetEventWeaponType", (args, globals, trigScope) -> {
			final HandleJassType handleType = globals.getHandleType("weapontype");
			final CDamageEvent e = damageEvent(trigScope);
			if (e == null) {
				return handleType.getNullValue();
			}
			// Weapon types are wrapped without the script-enum check used for attack and damage
			// types.
			return new HandleJassValue(handleType, e.getWeaponType());
		});
		add("BlzGetEventIsAttack", (args, globals, trigScope) -> {
			final CDamageEvent e = damageEvent(trigScope);
			// Short-circuits so isAttack is never called without an event; outside a damage event
			// this returns false.
			return BooleanJassValue.of((e != null) && e.isAttack());
		});
		add("BlzSetEventAttackType", (args, globals, trigScope) -> {
			// only attack types known to the script enum can be set, and only while damaging
			final CDamageEvent e = damageEvent(trigScope);
			// A null argument gives null here, which fails the instanceof check below and returns
			// false.
			final Object type = object(args, 0);
			if ((e != null) && e.isDamaging() && (type instanceof CAttackType)
					&& (scriptIndex(CAttackTypeJass.VALUES, type) >= 0)) {
				e.setAttackType((CAttackType) type);
				// TRUE tells the script the type was applied; FALSE means the event was left
				// unchanged.
				return BooleanJassValue.TRUE;
			}
			return BooleanJassValue.FALSE;
		});
		add("BlzSetEventDamageType", (args, globals, trigScope) -> {
			final CDamageEvent e = damageEvent(trigScope);
			final Object type = object(args, 0);
			// Unlike BlzSetEventAttackType, any CDamageType is accepted, with no membership check
			// against CDamageType.VALUES.
			if ((e != null) && e.isDamaging() && (type instanceof CDamageType)) {
				e.setDamageType((CDamageType) type);
				return BooleanJassValue.TRUE;
			}
			return BooleanJassValue.FALSE;
		});
		add("BlzSetEventWeaponType", (args, globals, trigScope) -> {
			final CDamageEvent e = damageEvent(trigScope);
			final Object type = object(args, 0);
			if ((e != null) && e.isDamaging() && (type instanceof CWeaponSoundTypeJass)) {
				final CWeaponSoundTypeJass weaponType = (CWeaponSoundTypeJass) type;
				// The stored weapon sound type is a string: WHOKNOWS is stored by its enum name,
				// every other value by its sound key.
				e.setWeaponSoundType((weaponType == CWeaponSoundTypeJass.WHOKNOWS) ? weaponType.name()
						: weaponType.getSoundKey());
				return BooleanJassValue.TRUE;
			}
			return BooleanJassValue.FALSE;
		});
	}

	private void registerItemsAndDestructables() {
		add("SetItemPlayer", (args, globals, trigScope) -> {
			final CItem item = object(args, 0);
			final CBasePlayer player = (CPlayer) object(args, 1);
			// Stores the player's id as the item's player index; nothing changes when either
			// handle is null.
			if ((item != null) && (player != null)) {
				item.setPlayerIndex(player.getId());
			}
			return null;
		});
		add("GetDestructableName", (args, globals, trigScope) -> {
			final CDestructable dest = object(args, 0);
			// A null destructable gives the empty string rather than a null string.
			return StringJassValue.of((dest == null) ? "" : dest.getDestType().getName());
		});
		add("IsDestructableInvulnerable", (args, globals, trigScope) -> {
			final CDestructable dest = object(args, 0);
			return BooleanJassValue.of((dest == null) ? false : dest.isInvulnerable());
		});
	}

	private void registerUnits() {
		add("IsUnitInForce", (args, globals, trigScope) -> {
			// forces are lists of players
			final CUnit unit = object(args, 0);
			final List<CPlayer> force = object(args, 1);
			if ((unit != null) && (force != null)) {
				// The owner is resolved from the unit's player index through the simulation, and
				// membership uses List.contains on the player objects.
				return BooleanJassValue.of(force.contains(this.simulation.getPlayer(unit.getPlayerIndex())));
			}
			return BooleanJassValue.FALSE;
		});
		add("IsUnitOwnedByPlayer", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			final CPlayer player = object(args, 1);
			// Ownership compares the unit's player index with the player's id directly, with no
			// simulation lookup.
			return BooleanJassValue.of((unit != null) && (player != null)
					&& (unit.getPlayerIndex() == player.getId()));
		});
		add("ReviveHero", (args, globals, trigScope) -> {
			final CUnit hero = object(args, 0);
			// Only a dead hero can be revived: a null handle, a unit without hero data or a living
			// hero returns false with no changes.
			if ((hero == null) || (hero.getHeroData() == null) || !hero.isDead()) {
				return BooleanJassValue.FALSE;
			}
			// revive and move to (x, y)
			hero.reviveHeroAtPoint(this.simulation, real(args, 1), real(args, 2), bool(args, 3));
			return BooleanJassValue.TRUE;
		});
		// Returns the level after the decrement, the unchanged level when it can't go lower, and 0
		// when the unit or the ability is missing.
		add("DecUnitAbilityLevel", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			if (unit == null) {
				return IntegerJassValue.ZERO;
			}
			// The second argument is the ability rawcode as an integer, wrapped in a War3ID for
			// the lookup.
			final CAbility ability = unit.getAbilityByRawcode(new War3ID(integer(args, 1)));
			if (ability == null) {
				return IntegerJassValue.ZERO;
			}
			if (ability instanceof CLevelingAbility) {
				final CLevelingAbility leveling = (CLevelingAbility) ability;
				// the leveled level may be ahead of the ability's own level
				if (AbilityNatives.leveledLevel(leveling) > leveling.getLevel()) {
					// Here only the script level drops by one, e.g. leveled level 4 with level 2
					// sets the script level to 3 and returns 3, without calling applyLevel.
					final int nextLevel = AbilityNatives.leveledLevel(leveling) - 1;
					((AbstractCAbility) leveling).setScriptLevel(nextLevel);
					return IntegerJassValue.of(nextLevel);
				}

				final int currentLevel = leveling.getLevel();
				final int nextLevel = currentLevel - 1;
				// Level 1 is the floor: an ability at level 1 returns 1 unchanged; from level 3
				// the native applies level 2 and returns 2.
				if (nextLevel < 1) {
					return IntegerJassValue.of(leveling.getLevel());
				}
				AbilityNatives.applyLevel(this.simulation, unit, new War3ID(integer(args, 1)), leveling, nextLevel);
				return IntegerJassValue.of(nextLevel);
			} else {
				// Abilities that are not leveling only carry a script level; it is lowered when
				// above 1 on an AbstractCAbility, otherwise the current script level is returned
				// unchanged.
				final int scriptLevel = AbilityNatives.scriptLevel(ability);

				if ((ability instanceof AbstractCAbility) && (scriptLevel > 1)) {
					final AbstractCAbility abstractCAbility = (AbstractCAbility) ability;
					final int nextLevel = scriptLevel - 1;
					abstractCAbility.setScriptLevel(nextLevel);
					return IntegerJassValue.of(nextLevel);
				} else {
					return IntegerJassValue.of(scriptLevel);
				}
			}
		});
		add("BlzGetUnitMaxHP", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			// A null unit reads as 0, as in the other unit getters here.
			return IntegerJassValue.of((unit != null) ? unit.getMaximumLife() : 0);
		});
		add("BlzGetUnitMaxMana", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			return IntegerJassValue.of((unit != null) ? unit.getMaximumMana() : 0);
		});
		add("BlzSetUnitMaxMana", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			if (unit != null) {
				// keep current mana, clamped to the new maximum
				final float mana = unit.getMana();
				unit.setMaximumMana(integer(args, 1));
				// For example, 300 mana with a new maximum of 200 ends at 200, while 150 mana
				// stays 150.
				unit.setMana(Math.min(mana, unit.getMaximumMana()));
			}
			return null;
		});
		add("BlzGetUnitCollisionSize", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			return RealJassValue.of((unit == null) ? 0.0 : unit.getUnitType().getCollisionSize());
		});
		add("BlzIsUnitSelectable", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			return BooleanJassValue.of(unit != null);
		});
		add("BlzSetHeroProperName", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			// Goes through mapString, so a trigger-string reference is resolved by the game UI
			// when one exists.
			final String name = mapString(args, 1);
			final CAbilityHero hero = (unit == null) ? null : unit.getHeroData();
			// Units without hero data and a null name leave the proper name unchanged.
			if ((hero != null) && (name != null)) {
				hero.setProperName(name);
			}
			return null;
		});
		add("BlzUnitCancelTimedLife", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			if (unit != null) {
				// iterate over a copy, abilities are removed while looping
				for (final CAbility ability : new ArrayList<>(unit.getAbilities())) {
					// Every timed-life buff is removed, not only the first one found.
					if (ability instanceof CBuffTimedLife) {
						unit.remove(this.simulation, ability);
					}
				}
			}
			return null;
		});
		add("BlzSetEventDamage", (args, globals, trigScope) -> {
			// Outside a CommonTriggerExecutionScope the new damage amount is dropped without
			// effect.
			if (trigScope instanceof CommonTriggerExecutionScope) {
				CommonTriggerExecutionScope.of(trigScope).setDamageTaken(real(args, 0));
			}
			return null;
		});
		// The damage-event natives are registered as part of the unit group.
		registerDamageEvent();
	}

	private void registerWeapons() {
		add("BlzGetUnitBaseDamage", (args, globals, trigScope) -> {
			// Reports the stored base plus the primary attribute's permanent damage bonus; an
			// invalid unit or weapon index gives 0.
			final CUnitAttack attack = weapon(object(args, 0), integer(args, 1));
			return IntegerJassValue
					.of((attack == null) ? 0 : attack.getDamageBase() + attack.getPrimaryAttributePermanentDamageBonus());
		});
		add("BlzSetUnitBaseDamage", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			// Setters take the weapon index as the third argument, after the new value, while
			// getters take it second.
			final CUnitAttack attack = weapon(unit, integer(args, 2));
			if (attack != null) {
				// Subtracts the attribute bonus so a later BlzGetUnitBaseDamage returns exactly
				// the value set, e.g. setting 30 with a bonus of 5 stores 25.
				attack.setDamageBase(integer(args, 1) - attack.getPrimaryAttributePermanentDamageBonus());
				// weapon returns null for a null unit, so unit is non-null whenever this line
				// runs.
				unit.notifyAttacksChanged();
			}
			return null;
		});
		add("BlzGetUnitDiceNumber", (args, globals, trigScope) -> {
			final CUnitAttack attack = weapon(object(args, 0), integer(args, 1));
			return IntegerJassValue.of((attack == null) ? 0 : attack.getDamageDice());
		});
		add("BlzSetUnitDiceNumber", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			final CUnitAttack attack = weapon(unit, integer(args, 2));
			if (attack != null) {
				attack.setDamageDice(integer(args, 1));
				unit.notifyAttacksChanged();
			}
			return null;
		});
		add("BlzGetUnitDiceSides", (args, globals, trigScope) -> {
			final CUnitAttack attack = weapon(object(args, 0), integer(args, 1));
			return IntegerJassValue.of((attack == null) ? 0 : attack.getDamageSidesPerDie());
		});
		add("BlzSetUnitDiceSides", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			final CUnitAttack attack = weapon(unit, integer(args, 2));
			if (attack != null) {
				attack.setDamageSidesPerDie(integer(args, 1));
				unit.notifyAttacksChanged();
			}
			return null;
		});
		add("BlzGetUnitAttackCooldown", (args, globals, trigScope) -> {
			final CUnitAttack attack = weapon(object(args, 0), integer(args, 1));
			return RealJassValue.of((attack == null) ? 0.0 : attack.getCooldownTimeBase());
		});
		add("BlzSetUnitAttackCooldown", (args, globals, trigScope) -> {
			final CUnit unit = object(args, 0);
			final CUnitAttack attack = weapon(unit, integer(args, 2));
			if (attack != null) {
				attack.setCooldownTime(real(args, 1));
				unit.notifyAttacksChanged();
			}
			return null;
		});
	}

	/**
	 * Resolves the string argument through the game UI's trigger-string table when a GameUI
	 * exists, otherwise returns the raw string.
	 */
	private String mapString(final List<JassValue> args, final int argIndex) {
		final GameUI gameUI = this.viewer.getGameUI();
		return gameUI == null ? string(args, argIndex) : gameUI.getTrigStr(string(args, argIndex));
	}

	/**
	 * Unchecked generic cast: the caller's declared type decides the result type, so a mismatched
	 * handle fails with ClassCastException at the caller's assignment rather than here; a null
	 * JassValue gives null.
	 */
	private static <T> T object(final List<JassValue> args, final int argIndex) {
		final JassValue value = args.get(argIndex);
		return (value == null) ? null : value.visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Narrows the visitor's numeric result to float.
	 */
	private static float real(final List<JassValue> args, final int argIndex) {
		return args.get(argIndex).visit(RealJassValueVisitor.getInstance()).floatValue();
	}

	/**
	 * Linear search by reference identity, not equals; returns the first matching index, or -1
	 * when obj is absent.
	 */
	private static int scriptIndex(final Object[] enums, final Object obj) {
		for (int i = 0; i < enums.length; i++) {
			if (enums[i] == obj) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null JassValue gives null instead of calling the visitor.
	 */
	private static String string(final List<JassValue> args, final int argIndex) {
		final JassValue value = args.get(argIndex);
		return (value == null) ? null : value.visit(StringJassValueVisitor.getInstance());
	}

	/**
	 * Weapon indices from scripts are 0-based, as in the weapon field natives: index 0 reads
	 * attacks.get(0). A null unit, a null attack list, or an index outside 0..size-1 gives null, so
	 * every weapon native falls back to 0 or does nothing.
	 */
	private static CUnitAttack weapon(final CUnit unit, final int index) {
		if (unit == null) {
			return null;
		}
		final List<CUnitAttack> attacks = unit.getUnitSpecificAttacks();
		return ((attacks == null) || (index < 0) || (index >= attacks.size())) ? null : attacks.get(index);
	}

}
