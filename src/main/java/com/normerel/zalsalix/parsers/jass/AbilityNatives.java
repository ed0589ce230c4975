/*
 * Registers the script natives that read and change units' abilities, ability flags, levels and
 * cooldowns in the running simulation. Each native handler reads its arguments by position through
 * the visitor singletons, acts on units and abilities, and returns a script value, or null when
 * the native returns nothing. register() runs three groups (unit abilities, ability state,
 * cooldowns), and each group binds native names to lambdas through the native manager; some
 * function objects are bound under two names. The level natives share applyLevel, leveledLevel and
 * scriptLevel, which combine an ability's data level with a separate script level kept on
 * AbstractCAbility.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassTypeConstructor;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityView;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.jass.CAbilityJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.jass.CBuffJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityRally;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbilityBuilderActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.GetABAbilityByRawcodeVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;

import java.util.List;

/**
 * Helpers used here but not declared here, such as simulation, jassProgramVisitor, type(),
 * nullable(), inGame() and enumValue(), come from CommonNatives. No native exists until register()
 * has run on an instance.
 */
final class AbilityNatives extends CommonNatives {
    public AbilityNatives(final Jass2.CommonEnvironment environment) {
        super(environment);
    }

    /**
     * Sets the level on the ability itself first. Only for spells and ability-builder abilities
     * does it then let the ability type registered under abilityId apply its per-level data; for
     * other abilities, or ids with no registered type, the first step is all that happens. Callers
     * pass either the ability's alias or the rawcode the script used as abilityId.
     */
    public static void applyLevel(final CSimulation game, final CUnit unit, final War3ID abilityId,
        final CLevelingAbility leveledAbility, final int level) {
        leveledAbility.setLevel(game, unit, level);
        if ((leveledAbility instanceof CAbilitySpell) || (leveledAbility instanceof AbilityBuilderAbility)) {
            final CAbilityType<?> abilityType = game.getAbilityData().getAbilityType(abilityId);
            if (abilityType != null) {
                abilityType.setLevel(game, unit, leveledAbility, level);
            }
        }
    }

    // Cooldowns are keyed by the ability's code; falls back to the given id
    // when the unit doesn't have the ability
    private static War3ID cooldownKey(final CUnit unit, final War3ID abilityId) {
        // The view is found by the rawcode the script passed, but its code is a separate id. The
        // cooldown getters query both keys so that either one finds the stored cooldown.
        final CAbilityView view = unit.getAbilityByRawcode(abilityId);
        return view == null ? abilityId : view.getCode();
    }

    /**
     * Lookup used by IncUnitAbilityLevel, SetUnitAbilityLevel and UnitRemoveAbility. A null unit
     * gives null. When nothing matches the inventory code, the unit's inventory data is returned
     * instead, so the inventory can be reached even when no ability is stored under that rawcode.
     */
    private static CAbility findAbility(final CUnit unit, final War3ID code) {
        if (unit == null) {
            return null;
        }
        final CAbility result = unit.getAbilityByRawcode(code);
        if (result == null && code.equals(INVENTORY_CODE)) {
            return unit.getInventoryData();
        }
        return result;
    }

    /**
     * Takes a unit, an ability and a level; returns the level.
     */
    private JassValue setAbilityLevel(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // The ability handle is taken as a CLevelingAbility and the unit is passed on unchecked.
        // The level is applied under the ability's alias. The requested level is echoed back in
        // every case: SetAbilityLevel(u, a, 3) returns 3 even when a is null and nothing changed.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final CLevelingAbility leveledAbility = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        final int level = arguments.get(2).visit(IntegerJassValueVisitor.getInstance()).intValue();
        if (leveledAbility != null) {
            applyLevel(this.simulation, unit, leveledAbility.getAlias(), leveledAbility, level);
            return IntegerJassValue.of(level);
        }
        return IntegerJassValue.of(level);
    }

    private static JassValue setAbilityIconShowing(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Touches no simulation state, so it is static. A null ability handle makes the call a
        // no-op.
        final CAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.setIconShowing(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
        return null;
    }

    private static JassValue setAbilityPermanent(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Works on an ability handle directly and reports nothing back. UnitMakeAbilityPermanent
        // does the same job by rawcode and returns whether it succeeded.
        final CAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.setPermanent(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
        return null;
    }

    private static JassValue setAbilityPhysical(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // The physical flag is set through a CAbilityJass, the script-defined ability, so the
        // handle is taken as that type. A null handle is ignored.
        final CAbilityJass ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.setPhysical(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
        return null;
    }

    private static JassValue setAbilityUniversal(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Same pattern as the physical flag: a CAbilityJass handle, with null ignored.
        final CAbilityJass ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.setUniversal(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
        return null;
    }

    private static JassValue isAbilityPermanent(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Reads the flag through the CAbilityView interface after taking the handle as a CAbility.
        // A null handle reports false, so a script cannot tell a missing ability from a
        // non-permanent one.
        final CAbilityView ability = (CAbility) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return BooleanJassValue.FALSE;
        }

        return BooleanJassValue.of(ability.isPermanent());
    }

    private static JassValue isAbilityPhysical(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Reads the physical flag of a CAbilityJass. Null reports false.
        final CAbilityJass ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return BooleanJassValue.FALSE;
        }

        return BooleanJassValue.of(ability.isPhysical());
    }

    private static JassValue isAbilityUniversal(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Reads the universal flag of a CAbilityJass. Null reports false.
        final CAbilityJass ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return BooleanJassValue.FALSE;
        }

        return BooleanJassValue.of(ability.isUniversal());
    }

    private static JassValue setAbilityEnabledWhileUpgrading(final List<JassValue> arguments,
        final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        // The upgrading flag lives on CAbilityJass, so the handle is taken as that type. Null is a
        // no-op.
        final CAbilityJass leveledAbility = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (leveledAbility == null) {
            return null;
        }
        leveledAbility.setEnabledWhileUpgrading(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
        return null;
    }

    private static JassValue setAbilityEnabledWhileUnderConstruction(final List<JassValue> arguments,
        final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        // Same as the upgrading flag, but for the under-construction flag.
        final CAbilityJass leveledAbility = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (leveledAbility == null) {
            return null;
        }
        leveledAbility.setEnabledWhileUnderConstruction(arguments.get(1).visit(BooleanJassValueVisitor.getInstance()));
        return null;
    }

    /**
     * native ConvertAbilityDisableType takes integer i returns abilitydisabletype
     */
    private static JassValue convertAbilityDisableType(final HandleJassType returnType,
        final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        // enumValue maps the integer onto CAbilityDisableType.VALUES and wraps the result as a
        // handle of the abilitydisabletype type captured at registration.
        final int i = arguments.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
        return enumValue(returnType, CAbilityDisableType.VALUES, i);
    }

    /**
     * native SetAbilityDisabled takes unit unit, ability abil, boolean enable,
     * abilitydisabletype type returns nothing.
     */
    private JassValue setAbilityDisabled(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // The unit and the ability must both be non-null, or nothing changes.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return null;
        }
        final CAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        final boolean enable = arguments.get(2).visit(BooleanJassValueVisitor.getInstance());
        // The fourth argument is read via nullable; when that yields null, the TRIGGER disable
        // type is used.
        CAbilityDisableType disableType = nullable(arguments, 3, ObjectJassValueVisitor.getInstance());
        if (disableType == null) {
            disableType = CAbilityDisableType.TRIGGER;
        }

        // The flag is set on the ability before the unit rechecks its disabled abilities, so the
        // recheck sees the new state. The same enable value goes to both calls.
        ability.setDisabled(enable, disableType);
        unit.checkDisabledAbilities(this.simulation, enable);
        return null;
    }

    private static JassValue getAbilityItem(final HandleJassType returnType, final List<JassValue> arguments,
        final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        // A null ability yields the null value of the item type captured at registration.
        // Otherwise the ability's item is wrapped as an item handle.
        final CAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return returnType.getNullValue();
        }
        return new HandleJassValue(returnType, ability.getItem());
    }

    private JassValue activateAbility(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Only ability-builder active abilities can be activated. Only the ability is checked for
        // null; the unit goes to activate as given.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final AbilityBuilderActiveAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.activate(this.simulation, unit);
        return null;
    }

    private JassValue deactivateAbility(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Mirror of AbilityActivate: a null ability ends the call, and the unit is passed through
        // as given.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final AbilityBuilderActiveAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.deactivate(this.simulation, unit);
        return null;
    }

    private static JassValue isToggleAbilityActive(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Reads the toggle state of a single-icon active ability. A null handle reports false.
        final GenericSingleIconActiveAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return BooleanJassValue.FALSE;
        }
        return BooleanJassValue.of(ability.isToggleOn());
    }

    private static JassValue setAbilityCastRange(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // The real argument is narrowed to float before it is stored on the ability-builder
        // ability. A null ability ignores it.
        final AbilityBuilderActiveAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        final float castRange = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
        ability.setCastRange(castRange);
        return null;
    }

    private static JassValue getAbilityClassName(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Returns the simple name of the runtime class: an ability built by CreateJassAbility
        // yields the string CAbilityJass. A null handle gives the string type's null value.
        final CAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return JassType.STRING.getNullValue();
        }
        return new StringJassValue(ability.getClass().getSimpleName());
    }

    private JassValue endUnitAbilityCooldown(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // A null unit ends the native before the ability code is read.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return null;
        }
        final int spellCode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();

        // Resets an ability-builder ability's cooldown,
        // otherwise clears the cooldown stored under the raw id
        final AbilityBuilderAbility ability = unit.getAbility(GetABAbilityByRawcodeVisitor.getInstance().reset(new War3ID(spellCode)));
        // The shared visitor singleton is reset with the new id before each lookup, so it holds
        // that id for the duration of the search. getAbility gives null when no ability-builder
        // ability matches.
        if (ability != null) {
            ability.resetCooldown(this.simulation, unit);
        } else {
            // The non-builder branch writes a zero-length cooldown under the raw id, not under
            // cooldownKey's code.
            unit.beginCooldown(this.simulation, new War3ID(spellCode), 0f);
        }
        return null;
    }

    private JassValue endAbilityCooldown(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        // Handle-based variant of EndUnitAbilityCooldown. It acts only on ability-builder
        // abilities and passes the unit on as given.
        final AbilityBuilderAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return null;
        }
        ability.resetCooldown(this.simulation, unit);
        return null;
    }

    private JassValue startUnitAbilityCooldown(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return null;
        }
        // Starts a cooldown of the given real length under the raw id, whether or not the unit has
        // an ability with that id. The length goes to beginCooldown as a float.
        final int abilCode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final float cooldown = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
        final War3ID spellId = new War3ID(abilCode);
        unit.beginCooldown(this.simulation, spellId, cooldown);
        return null;
    }

    private JassValue startUnitAbilityDefaultCooldown(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return null;
        }
        final int abilCode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final War3ID spellId = new War3ID(abilCode);

        // Only applies to ability-builder abilities
        final AbilityBuilderAbility ability = unit.getAbility(GetABAbilityByRawcodeVisitor.getInstance().reset(spellId));
        if (ability != null) {
            // When no ability-builder ability matches, the native does nothing and still returns
            // nothing.
            ability.startCooldown(this.simulation, unit);
        }
        return null;
    }

    private JassValue startAbilityDefaultCooldown(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        // instanceof also rejects null, so a null or non-builder handle is a no-op. The unit is
        // not checked.
        final CAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());

        // Only applies to ability-builder abilities
        if (ability instanceof AbilityBuilderAbility) {
            ((AbilityBuilderAbility) ability).startCooldown(this.simulation, unit);
        }
        return null;
    }

    private JassValue getUnitAbilityCooldownRemaining(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return RealJassValue.ZERO;
        }
        final int abilCode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        // Example: 40 ticks under the id and 60 under the ability's code give a max of 60, and 60
        // × 0.05 = 3.0 seconds. When the code equals the id, both reads hit the same key. A null
        // unit gives 0.
        final War3ID spellId = new War3ID(abilCode);

        // Larger of the cooldowns stored under the given id and under the ability's code, in seconds
        return RealJassValue.of(
            Math.max(
                unit.getCooldownRemainingTicks(this.simulation, spellId),
                unit.getCooldownRemainingTicks(this.simulation, cooldownKey(unit, spellId))
            ) * 0.05F
        );
    }

    private JassValue getUnitAbilityCooldownLengthDisplay(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return RealJassValue.ZERO;
        }
        final int abilCode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        // Same two-key max as the remaining-time native: display lengths of 200 and 0 ticks give
        // 10.0 seconds.
        final War3ID spellId = new War3ID(abilCode);

        // Larger of the cooldowns stored under the given id and under the ability's code, in seconds
        return RealJassValue.of(
            Math.max(
                unit.getCooldownLengthDisplayTicks(this.simulation, spellId),
                unit.getCooldownLengthDisplayTicks(this.simulation, cooldownKey(unit, spellId))
            ) * 0.05F
        );
    }

    private static JassValue getUnitAbilityLevel(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // The unit is read via nullable and passed through inGame; when the result is null, the
        // level is 0. The rawcode is read before that check either way.
        final CUnit unit = inGame(nullable(arguments, 0, ObjectJassValueVisitor.getInstance()));
        final int rawcode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        if (unit == null) {
            return IntegerJassValue.ZERO;
        }
        final War3ID code = new War3ID(rawcode);
        final CAbility ability = unit.getAbilityByRawcode(code);

        // With no ability under the code, the fallbacks are tried in order: inventory data, if the
        // unit has an inventory ability; then level 1 for the move code on a building whose type
        // speed is positive; then the illusion level; then 0.
        if (ability == null) {
            if (code.equals(INVENTORY_CODE) && unit.getFirstAbilityOfType(CAbilityInventory.class) != null) {
                return IntegerJassValue.of(leveledLevel(unit.getInventoryData()));
            }
            if (code.equals(MOVE_CODE) && unit.isBuilding() && unit.getUnitType().getSpeed() > 0) {
                // Buildings that can move report the move ability
                return IntegerJassValue.of(1);
            }
            // getIllusionAbilityLevel is consulted with the raw integer code, and only a positive
            // result is used.
            final int illusionLevel = unit.getIllusionAbilityLevel(rawcode);
            if (illusionLevel > 0) {
                return IntegerJassValue.of(illusionLevel);
            }
            return IntegerJassValue.ZERO;
        }
        // Buffs report level 1 regardless of any stored level.
        if (ability instanceof CBuff) {
            return IntegerJassValue.of(1);
        }
        // Leveling abilities report the larger of the data level (floored at 1) and the script
        // level: data 2 with script 4 gives 4.
        if (ability instanceof CLevelingAbility) {
            return IntegerJassValue.of(leveledLevel((CLevelingAbility) ability));
        }
        // Other abilities report their script level, or 1 when they are not an AbstractCAbility.
        return IntegerJassValue.of(scriptLevel(ability));
    }

    private static JassValue unitMakeAbilityPermanent(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // All three arguments are read before the null check. The result is true only when the
        // unit has an ability under the rawcode and the flag was set. There is no inventory
        // fallback here, unlike findAbility.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final boolean permanent = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
        final int rawcode = arguments.get(2).visit(IntegerJassValueVisitor.getInstance()).intValue();
        if (unit == null) {
            return BooleanJassValue.FALSE;
        }
        final CAbility ability = unit.getAbilityByRawcode(new War3ID(rawcode));
        if (ability == null) {
            return BooleanJassValue.FALSE;
        }
        ability.setPermanent(permanent);
        return BooleanJassValue.TRUE;
    }

    /**
     * native IncUnitAbilityLevel takes unit whichUnit, integer abilcode returns
     * integer
     */
    private JassValue incUnitAbilityLevel(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final int abilcode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final War3ID spellId = new War3ID(abilcode);
        // findAbility covers a null unit and the inventory fallback. With no ability, the result
        // is 0 and nothing changes.
        final CAbility ability = findAbility(unit, spellId);
        if (ability == null) {
            return IntegerJassValue.ZERO;
        }
        // getLevelCount gives the data's number of levels. A negative count is treated as no cap,
        // so the data level then rises on every call.
        int max = this.simulation.getAbilityData().getLevelCount(spellId);
        if (ability instanceof CLevelingAbility) {
            final CLevelingAbility leveledAbility = (CLevelingAbility) ability;
            final int level = leveledLevel(leveledAbility);
            // The data level rises through applyLevel while it is below the cap, and a cap of 0 is
            // treated as 1. With cap 3 and data level 2, the ability goes to level 3 and 3 is
            // returned.
            if (max < 0 || leveledAbility.getLevel() < Math.max(max, 1)) {
                final int newLevel = leveledAbility.getLevel() + 1;
                applyLevel(this.simulation, unit, spellId, leveledAbility, newLevel);
                return IntegerJassValue.of(newLevel);
            }
            // At the data's level cap only the script level can still rise
            if (ability instanceof AbstractCAbility && level <= max) {
                // Here level is leveledLevel's result, the max of the data and script levels. With
                // cap 3, data level 3 and script level 3, the script level becomes 4 and 4 is
                // returned. On the next call, 4 is above the cap, so 4 is returned unchanged.
                final AbstractCAbility abstractAbility = ((AbstractCAbility) ability);
                final int newLevel = level + 1;
                abstractAbility.setScriptLevel(newLevel);
                return IntegerJassValue.of(newLevel);
            }
            return IntegerJassValue.of(level);
        }
        // Non-leveling abilities have only a script level. Its ceiling is the cap, or 1 with no
        // level data: with no data, script level 1 rises to 2 and then stays at 2. Abilities
        // outside AbstractCAbility always return 1.
        int level = scriptLevel(ability);
        if (ability instanceof AbstractCAbility && level <= (max < 0 ? 1 : max)) {
            final AbstractCAbility abstractAbility = ((AbstractCAbility) ability);
            final int newLevel = level + 1;
            abstractAbility.setScriptLevel(newLevel);
            return IntegerJassValue.of(newLevel);
        }
        return IntegerJassValue.of(level);
    }

    /**
     * native SetUnitAbilityLevel takes unit whichUnit, integer abilcode, integer
     * level returns integer
     */
    private JassValue setUnitAbilityLevel(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final int abilcode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        int level = arguments.get(2).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final War3ID spellId = new War3ID(abilcode);
        // The lookup runs before the unit check because findAbility accepts a null unit.
        final CAbility ability = findAbility(unit, spellId);
        if (unit == null) {
            return IntegerJassValue.ZERO;
        }
        if (ability == null) {
            // With no ability, the requested level is echoed back, except for the alarm id, which
            // reports 0. A request of 5 for a missing ability returns 5.
            return IntegerJassValue.of(!spellId.equals(CUnitData.ALARM_ABILITY_ID) ? level : 0);
        }
        // A known level count caps the request: level 7 with 3 levels becomes 3. With no level
        // data, a non-leveling ability is forced to 1 and a leveling ability keeps the request as
        // given.
        int max = this.simulation.getAbilityData().getLevelCount(spellId);
        if (max >= 0) {
            level = Math.min(level, max);
        }
        else if (!(ability instanceof CLevelingAbility)) {
            level = 1;
        }
        if (ability instanceof CLevelingAbility) {
            final CLevelingAbility leveledAbility = (CLevelingAbility) ability;
            // The data level is floored at 1, so a request of 0 or -2 applies level 1 and returns
            // 1.
            final int finalLevel = Math.max(1, level);
            applyLevel(this.simulation, unit, spellId, leveledAbility, finalLevel);
            if (ability instanceof AbstractCAbility) {
                final AbstractCAbility abstractAbility = ((AbstractCAbility) ability);
                // Setting the data level resets the script level to 1. leveledLevel then equals
                // the new data level, and script-level raises from earlier IncUnitAbilityLevel
                // calls no longer count.
                abstractAbility.setScriptLevel(1);
            }
            return IntegerJassValue.of(finalLevel);
        } else {
            if (ability instanceof AbstractCAbility) {
                final AbstractCAbility abstractAbility = ((AbstractCAbility) ability);
                // Non-leveling abilities keep only a script level, floored at 0. The result is
                // read back through scriptLevel, so an ability outside AbstractCAbility reports 1
                // whatever was requested.
                abstractAbility.setScriptLevel(Math.max(0, level));
            }
            return IntegerJassValue.of(scriptLevel(ability));
        }
    }

    private JassValue unitAddAbility(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final int abilityId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        if (unit == null) {
            return BooleanJassValue.FALSE;
        }
        final War3ID code = new War3ID(abilityId);
        // The type is looked up before the guards because the missing-type guard tests it. It
        // stays null for codes with no registered type.
        final CAbilityType<?> abilityFactory = this.simulation.getAbilityData().getAbilityType(code);

        // The alarm ability is never added
        if (code.equals(CUnitData.ALARM_ABILITY_ID)) {
            return BooleanJassValue.FALSE;
        }

        // Without an ability type, attack, move and abilities without level data can't be added
        if (abilityFactory == null && (
            code.equals(ATTACK_CODE) || code.equals(MOVE_CODE) ||
            this.simulation.getAbilityData().getLevelCount(code) < 0
        )) {
            return BooleanJassValue.FALSE;
        }

        // If there is already an ability then don't add
        if (unit.getAbilityByRawcode(code) != null) {
            return BooleanJassValue.FALSE;
        }

        // An existing inventory counts as already having the inventory ability
        if (code.equals(INVENTORY_CODE) && (unit.getInventoryData() != null)) {
            return BooleanJassValue.FALSE;
        }

        // A fresh handle id is drawn only after every guard has passed, so rejected calls consume
        // no id.
        final int handleId = this.simulation.getHandleIdAllocator().createId();
        final CAbility ability;
        if (abilityFactory != null) {
            ability = abilityFactory.createAbility(handleId);
        } else {
            // Without a registered type, the ability data builds the ability straight from the
            // code.
            ability = this.simulation.getAbilityData().createAbility(code, handleId);
        }

        // If we are adding a new inventory then remove the old inventory
        if (ability instanceof CAbilityInventory) {
            final CAbilityInventory inventory = unit.getInventoryData();
            if (inventory != null) {
                unit.remove(this.simulation, inventory);
            }
        }

        unit.add(this.simulation, ability);
        // Revive also needs a rally ability
        if (code.equals(REVIVE_CODE) && (unit.getFirstAbilityOfType(CAbilityRally.class) == null)) {
            // The rally gets its own handle id and is added only when the unit has none, so a unit
            // that already has a rally keeps just that one.
            final CAbilityRally rally = new CAbilityRally(this.simulation.getHandleIdAllocator().createId());
            unit.add(this.simulation, rally);
        }
        return BooleanJassValue.TRUE;
    }

    private JassValue unitRemoveAbility(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Because of findAbility's inventory fallback, removing the inventory code also removes
        // the inventory data when no ability is stored under it. The result is true only when
        // remove was called.
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final int abilcode = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        if (unit == null) {
            return BooleanJassValue.FALSE;
        }
        final CAbility ability = findAbility(unit, new War3ID(abilcode));
        if (ability != null) {
            unit.remove(this.simulation, ability);
            return BooleanJassValue.TRUE;
        }
        return BooleanJassValue.FALSE;
    }

    private JassValue createAbility(final HandleJassType returnType, final List<JassValue> arguments,
        final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Builds an unattached ability from its registered type with a fresh handle id;
        // AddUnitAbility attaches it. An unknown id returns the ability type's null value and
        // draws no id.
        final int abilityId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final CAbilityType<?> abilityFactory = this.simulation.getAbilityData().getAbilityType(new War3ID(abilityId));
        if (abilityFactory == null) {
            return returnType.getNullValue();
        }
        final CAbility returnValue = abilityFactory.createAbility(this.simulation.getHandleIdAllocator().createId());
        return new HandleJassValue(returnType, returnValue);
    }

    private JassValue createJassAbility(final HandleJassType returnType, final List<JassValue> arguments,
        final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final int abilityId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
        // Needs no registered type: any integer becomes the new ability's id. The caller's global
        // scope is handed to the constructor along with a fresh handle id.
        final CAbilityJass returnValue = new CAbilityJass(this.simulation.getHandleIdAllocator().createId(),
            new War3ID(abilityId), globalScope);
        return new HandleJassValue(returnType, returnValue);
    }

    private JassValue createJassBuff(final HandleJassType returnType, final List<JassValue> arguments,
                                         final GlobalScope globalScope,
                                         final TriggerExecutionScope triggerScope) {
        final int abilityId = arguments.get(0).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final int buffId = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        // Takes the ability id and the buff id as raw integers and builds a script buff with a
        // fresh handle id and the caller's global scope.
        final CBuffJass returnValue = new CBuffJass(this.simulation.getHandleIdAllocator().createId(),
                new War3ID(abilityId), new War3ID(buffId), globalScope);
        return new HandleJassValue(returnType, returnValue);
    }

    private static JassValue getUnitAbilityByIndex(final HandleJassType returnType, final List<JassValue> arguments,
        final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return returnType.getNullValue();
        }
        // A negative index, or one at or past the list size, wraps a null ability in a handle
        // instead of returning the type's null value. Index 3 on a unit with 3 abilities yields a
        // handle holding null.
        final int index = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        final List<CAbility> abilities = unit.getAbilities();
        final CAbility ability = index >= 0 && index < abilities.size() ? abilities.get(index) : null;
        return new HandleJassValue(returnType, ability);
    }

    private static JassValue getUnitAbility(final HandleJassType returnType, final List<JassValue> arguments,
        final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return returnType.getNullValue();
        }

        final int abilityid = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()).intValue();
        // Wraps whatever the rawcode lookup returns, including null. There is no inventory
        // fallback here, unlike findAbility.
        return new HandleJassValue(returnType, unit.getAbilityByRawcode(new War3ID(abilityid)));
    }

    private JassValue addUnitAbility(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return null;
        }
        // Attaches an ability handle, such as one from CreateAbility or CreateJassAbility,
        // directly. It has none of UnitAddAbility's guards for duplicates, the alarm id or
        // replacing the inventory.
        final CAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        unit.add(this.simulation, ability);
        return null;
    }

    private JassValue removeUnitAbility(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        final CUnit unit = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (unit == null) {
            return null;
        }
        final CAbility ability = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        // The cast picks the CBuff overload of remove for buffs. Every other handle, null
        // included, goes to the general overload.
        if (ability instanceof CBuff) {
            unit.remove(this.simulation, (CBuff) ability);
        }
        else {
            unit.remove(this.simulation, ability);
        }
        return null;
    }

    private static JassValue getAbilityAliasId(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Alias and code are separate ids on the view; this native returns the alias as its raw
        // integer, or 0 for null. It is bound under two native names.
        final CAbilityView ability = (CAbility) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return IntegerJassValue.ZERO;
        }
        return IntegerJassValue.of(ability.getAlias().getValue());
    }

    private static JassValue getAbilityCodeId(final List<JassValue> arguments, final GlobalScope globalScope,
                                              final TriggerExecutionScope triggerScope) {
        // Returns the ability's code rather than its alias, as a raw integer, or 0 for null.
        final CAbilityView ability = (CAbility) arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return IntegerJassValue.ZERO;
        }
        return IntegerJassValue.of(ability.getCode().getValue());
    }

    private static JassValue getAbilityLevel(final List<JassValue> arguments, final GlobalScope globalScope,
        final TriggerExecutionScope triggerScope) {
        // Returns the raw data level, with no floor at 1 and no script level; GetUnitAbilityLevel
        // applies both.
        final CLevelingAbility ability = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (ability == null) {
            return IntegerJassValue.ZERO;
        }
        return IntegerJassValue.of(ability.getLevel());
    }

    /**
     * Floors the data level at 1, then lets a higher script level win. Data 0 with script 0 gives
     * 1; data 2 with script 5 gives 5; data 3 with script 1 gives 3.
     */
    public static int leveledLevel(final CLevelingAbility levelingAbility) {
        final int max = Math.max(1, levelingAbility.getLevel());
        if (levelingAbility instanceof AbstractCAbility) {
            final int scriptLevel = ((AbstractCAbility) levelingAbility).getScriptLevel();
            return Math.max(max, scriptLevel);
        }
        return max;
    }

    private void registerAbilityState() {
        // The handle types are resolved once here and captured by the lambdas below, which pass
        // them to the natives that build handles.
        final HandleJassType itemType = type("item");
        final HandleJassType abilityDisableType = type("abilitydisabletype");
        // Instance handlers need this.simulation, and static ones are wrapped in lambdas to fit
        // the native function shape. Each call binds one native name.
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityLevel",
            (arguments, globalScope, triggerScope) -> setAbilityLevel(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityIconShowing",
            (arguments, globalScope, triggerScope) -> setAbilityIconShowing(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityPermanent",
            (arguments, globalScope, triggerScope) -> setAbilityPermanent(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityPhysical",
            (arguments, globalScope, triggerScope) -> setAbilityPhysical(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityUniversal",
            (arguments, globalScope, triggerScope) -> setAbilityUniversal(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("IsAbilityPermanent",
            (arguments, globalScope, triggerScope) -> isAbilityPermanent(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("IsAbilityPhysical",
            (arguments, globalScope, triggerScope) -> isAbilityPhysical(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("IsAbilityUniversal",
            (arguments, globalScope, triggerScope) -> isAbilityUniversal(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityEnabledWhileUpgrading",
            (arguments, globalScope, triggerScope) -> setAbilityEnabledWhileUpgrading(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityEnabledWhileUnderConstruction",
            (arguments, globalScope, triggerScope) -> setAbilityEnabledWhileUnderConstruction(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("ConvertAbilityDisableType",
            (arguments, globalScope, triggerScope) -> convertAbilityDisableType(abilityDisableType, arguments, globalScope,
                triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityDisabled",
            (arguments, globalScope, triggerScope) -> setAbilityDisabled(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilityItem",
            (arguments, globalScope, triggerScope) -> getAbilityItem(itemType, arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("AbilityActivate",
            (arguments, globalScope, triggerScope) -> activateAbility(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("AbilityDeactivate",
            (arguments, globalScope, triggerScope) -> deactivateAbility(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("IsToggleAbilityActive",
            (arguments, globalScope, triggerScope) -> isToggleAbilityActive(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetAbilityCastRange",
            (arguments, globalScope, triggerScope) -> setAbilityCastRange(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("ZalsalixGetAbilityClassName",
            (arguments, globalScope, triggerScope) -> getAbilityClassName(arguments, globalScope, triggerScope));
    }

    private void registerCooldowns() {
        // One function object serves both the plain name and the Blz-prefixed name, so the two
        // natives behave identically.
        final JassFunction endUnitAbilityCooldown = (arguments, globalScope, triggerScope) -> {
            return endUnitAbilityCooldown(arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("EndUnitAbilityCooldown", endUnitAbilityCooldown);
        this.jassProgramVisitor.getJassNativeManager().createNative("BlzEndUnitAbilityCooldown", endUnitAbilityCooldown);
        this.jassProgramVisitor.getJassNativeManager().createNative("EndAbilityCooldown",
            (arguments, globalScope, triggerScope) -> endAbilityCooldown(arguments, globalScope, triggerScope));
        final JassFunction startUnitAbilityCooldown = (arguments, globalScope, triggerScope) -> {
            return startUnitAbilityCooldown(arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("StartUnitAbilityCooldown", startUnitAbilityCooldown);
        this.jassProgramVisitor.getJassNativeManager().createNative("BlzStartUnitAbilityCooldown", startUnitAbilityCooldown);
        this.jassProgramVisitor.getJassNativeManager().createNative("StartUnitAbilityDefaultCooldown",
            (arguments, globalScope, triggerScope) -> startUnitAbilityDefaultCooldown(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("StartAbilityDefaultCooldown",
            (arguments, globalScope, triggerScope) -> startAbilityDefaultCooldown(arguments, globalScope, triggerScope));
        final JassFunction getUnitAbilityCooldownRemaining = (arguments, globalScope, triggerScope) -> {
            return getUnitAbilityCooldownRemaining(arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitAbilityCooldownRemaining", getUnitAbilityCooldownRemaining);
        this.jassProgramVisitor.getJassNativeManager().createNative("BlzGetUnitAbilityCooldownRemaining", getUnitAbilityCooldownRemaining);
        this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitAbilityCooldownLengthDisplay",
            (arguments, globalScope, triggerScope) -> getUnitAbilityCooldownLengthDisplay(arguments, globalScope, triggerScope));
    }

    private void registerUnitAbilities() {
        // Both handle types are looked up first because the lambdas and the constructor-native
        // settings below need them.
        final HandleJassType abilityType = type("ability");
        final HandleJassType buffType = type("buff");
        this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitAbilityLevel",
            (arguments, globalScope, triggerScope) -> getUnitAbilityLevel(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("UnitMakeAbilityPermanent",
            (arguments, globalScope, triggerScope) -> unitMakeAbilityPermanent(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("IncUnitAbilityLevel",
            (arguments, globalScope, triggerScope) -> incUnitAbilityLevel(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("SetUnitAbilityLevel",
            (arguments, globalScope, triggerScope) -> setUnitAbilityLevel(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("UnitAddAbility",
            (arguments, globalScope, triggerScope) -> unitAddAbility(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("UnitRemoveAbility",
            (arguments, globalScope, triggerScope) -> unitRemoveAbility(arguments, globalScope, triggerScope));
        final JassFunction createAbilityFunction = (arguments, globalScope, triggerScope) -> {
            return createAbility(abilityType, arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("CreateAbility", createAbilityFunction);
        final JassFunction createJassAbilityFunction = (arguments, globalScope, triggerScope) -> {
            return createJassAbility(abilityType, arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("CreateJassAbility", createJassAbilityFunction);
        // The ability type's constructor native is set by name to CreateJassAbility, which is
        // created just above.
        abilityType.setConstructorNative(new HandleJassTypeConstructor("CreateJassAbility"));
        final JassFunction createJassBuffFunction = (arguments, globalScope, triggerScope) -> {
            return createJassBuff(buffType, arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("CreateJassBuff", createJassBuffFunction);
        // The buff type likewise gets CreateJassBuff, created just above, as its constructor
        // native.
        buffType.setConstructorNative(new HandleJassTypeConstructor("CreateJassBuff"));
        final JassFunction getUnitAbilityByIndexFunction = (arguments, globalScope, triggerScope) -> {
            return getUnitAbilityByIndex(abilityType, arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitAbilityByIndex", getUnitAbilityByIndexFunction);
        this.jassProgramVisitor.getJassNativeManager().createNative("BlzGetUnitAbilityByIndex", getUnitAbilityByIndexFunction);
        final JassFunction getUnitAbilityFunction = (arguments, globalScope, triggerScope) -> {
            return getUnitAbility(abilityType, arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitAbility", getUnitAbilityFunction);
        this.jassProgramVisitor.getJassNativeManager().createNative("BlzGetUnitAbility", getUnitAbilityFunction);
        this.jassProgramVisitor.getJassNativeManager().createNative("AddUnitAbility",
            (arguments, globalScope, triggerScope) -> addUnitAbility(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("RemoveUnitAbility",
            (arguments, globalScope, triggerScope) -> removeUnitAbility(arguments, globalScope, triggerScope));
        final JassFunction getAbilityAliasId = (arguments, globalScope, triggerScope) -> {
            return getAbilityAliasId(arguments, globalScope, triggerScope);
        };
        this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilityAliasId", getAbilityAliasId);
        this.jassProgramVisitor.getJassNativeManager().createNative("BlzGetAbilityId", getAbilityAliasId);
        this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilityCodeId",
            (arguments, globalScope, triggerScope) -> getAbilityCodeId(arguments, globalScope, triggerScope));
        this.jassProgramVisitor.getJassNativeManager().createNative("GetAbilityLevel",
            (arguments, globalScope, triggerScope) -> getAbilityLevel(arguments, globalScope, triggerScope));
    }

    /**
     * Abilities outside AbstractCAbility have no script level and count as level 1.
     */
    public static int scriptLevel(final CAbility ability) {
        if (ability instanceof AbstractCAbility) {
            return ((AbstractCAbility) ability).getScriptLevel();
        }
        return 1;
    }

    @Override
    public void register() {
        // Groups are registered in this order, and each group looks up the handle types it needs
        // through type().
        registerUnitAbilities();
        registerAbilityState();
        registerCooldowns();
    }

    /**
     * Special ability ids compared against by findAbility, GetUnitAbilityLevel and UnitAddAbility.
     * Each is built once from its string code.
     */
    private static final War3ID INVENTORY_CODE = War3ID.fromString("AInv");
    private static final War3ID ATTACK_CODE = War3ID.fromString("Aatk");
    private static final War3ID MOVE_CODE = War3ID.fromString("Amov");
    private static final War3ID REVIVE_CODE = War3ID.fromString("Arev");
}
