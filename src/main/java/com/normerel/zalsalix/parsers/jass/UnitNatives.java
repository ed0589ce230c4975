/*
 * Registers the JASS unit natives with the interpreter's native manager. Each native is a lambda
 * that reads its arguments by position and acts on the simulation and viewer inherited from
 * CommonNatives. register() defines a few natives inline, then hands one manager to eight groups
 * in turn. Most natives come from small factories: onUnit, unitReal, unitInteger and unitBoolean
 * read argument 0 as a unit and turn a null unit into no action, 0 or false. Peer changes go
 * through onRenderPeer, which posts them through RenderSide instead of calling the peer directly.
 * Selection changes are sent to the interface through the link's command channel.
 */
package com.normerel.zalsalix.parsers.jass;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import com.badlogic.gdx.math.Vector2;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.parsers.jass.triggers.CUnitPool;
import com.normerel.zalsalix.parsers.jass.triggers.LocationJass;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CComputerWorkers;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitAnimationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityDisableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.neutral.CAbilityWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimedLife;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CGenericDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerDamagePoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CRarityControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;

/**
 * Registers the JASS natives of units: making them for players (by type id or name, at a point,
 * as corpses), their owners, places, facing, speeds, ranges and states, what they are and how a
 * player sees them, the heroes' levels, experience and attributes, the hits that scripts deal,
 * the life and place of any widget, the animations that show a unit, and the local player's selection.
 */
final class UnitNatives extends CommonNatives {
	/**
	 * Type id that CreateBlightedGoldmine always passes to createUnit; the other creation natives
	 * take their id or name from the script.
	 */
	private static final War3ID HAUNTED_GOLD_MINE = War3ID.fromString("ugol");
	/**
	 * Field initialisers run after the super constructor returns, so this reads war3MapViewer as
	 * CommonNatives set it; onRenderPeer posts every peer change through it.
	 */
	private final RenderSide render = RenderSide.of(this.war3MapViewer);

	/**
	 * Every field that the natives read (simulation, viewer, interface, link, native manager) is
	 * inherited from CommonNatives.
	 */
	public UnitNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	/**
	 * Only registers natives and calls none of them, so it must have run before a script calls any
	 * of these names.
	 */
	@Override
	public void register() {
		// Resolved once and captured by the natives below, which wrap each created unit in it and
		// return its null value when no unit is made.
		final HandleJassType unitType = type("unit");
		// CreateUnit takes the owner, the unit type's id, x, y and the facing in degrees; an
		// unknown type makes no unit and gives the null unit.
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateUnit", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// The script's integer becomes the type id through new War3ID; createUnit gives null
			// for an id it cannot make, and the return turns that into the null unit handle.
			final CUnit unit = this.simulation.createUnit(new War3ID(intArg(args, 1)), player.getId(),
					realArg(args, 2), realArg(args, 3), realArg(args, 4));
			return unit == null ? unitType.getNullValue() : new HandleJassValue(unitType, unit);
		});
		// A null unit reads as 0 here rather than failing, as the unitReal and unitInteger
		// factories below also do.
		this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitX", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return RealJassValue.of(unit == null ? 0 : unit.getX());
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitY", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return RealJassValue.of(unit == null ? 0 : unit.getY());
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("GetUnitTypeId",
				(args, globalScope, triggerScope) -> {
					final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					return IntegerJassValue.of(unit == null ? 0 : unit.getTypeId().getValue());
				});
		// A native with no JASS result returns Java null to the interpreter; a null unit is
		// ignored.
		this.jassProgramVisitor.getJassNativeManager().createNative("KillUnit", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (unit != null) {
				unit.kill(this.simulation);
			}
			return null;
		});
		this.jassProgramVisitor.getJassNativeManager().createNative("RemoveUnit", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (unit != null) {
				this.simulation.removeUnit(unit);
			}
			return null;
		});
		// The inline natives above used this same manager. IsUnitRace looks GetUnitRace up when it
		// runs, not here, so that native does not need to be registered first.
		final JassNativeManager natives = this.jassProgramVisitor.getJassNativeManager();
		registerCreation(natives, unitType);
		registerPlacement(natives);
		registerStates(natives);
		registerTests(natives);
		registerHeroes(natives);
		registerWidgets(natives);
		registerAnimations(natives);
		registerSelection(natives);
	}

	/** The unit of the native's first argument, to act on; a null unit does nothing. */
	private JassFunction onUnit(final BiConsumer<CUnit, List<JassValue>> action) {
		// The function gives null, so natives built from it have no result. args is passed whole,
		// so each action reads its own arguments from index 1 on.
		return (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (unit != null) {
				action.accept(unit, args);
			}
			return null;
		};
	}

	/** The render peer of the native's unit, to act on; a null unit, or one that nothing shows, does nothing. */
	private JassFunction onRenderPeer(final BiConsumer<RenderUnit, List<JassValue>> action) {
		// The peer is looked up when the native runs, and only the action is posted. The posted
		// task captures that peer and the args list, not the unit.
		return onUnit((unit, args) -> {
			final RenderUnit peer = this.war3MapViewer.getRenderPeer(unit);
			if (peer != null) {
				this.render.post(RenderSide.WORLD, () -> action.accept(peer, args));
			}
		});
	}

	/** A real of the native's unit, 0 for a null unit. */
	private static JassFunction unitReal(final Function<CUnit, Float> read) {
		// The ternary unboxes the Float from read, so read must not give null for a unit that
		// exists.
		return (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return RealJassValue.of(unit == null ? 0 : read.apply(unit));
		};
	}

	private static JassFunction unitInteger(final Function<CUnit, Integer> read) {
		// As with unitReal, the Integer is unboxed, so read must give a value for any unit it is
		// handed.
		return (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return IntegerJassValue.of(unit == null ? 0 : read.apply(unit));
		};
	}

	private static JassFunction unitBoolean(final Function<CUnit, Boolean> read) {
		// && short-circuits, so read never sees a null unit.
		return (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((unit != null) && read.apply(unit));
		};
	}

	private void registerCreation(final JassNativeManager natives, final HandleJassType unitType) {
		// By the name that scripts give a unit type ("footman"); an unknown name makes none.
		natives.createNative("CreateUnitByName", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final War3ID type = typeNamed(stringArg(args, 1));
			// Both the name and the owner are checked before anything is made, so either missing
			// gives the null unit; unit() also covers createUnit giving null.
			return (type == null) || (player == null) ? unitType.getNullValue()
					: unit(unitType, this.simulation.createUnit(type, player.getId(), realArg(args, 2),
							realArg(args, 3), realArg(args, 4)));
		});
		natives.createNative("CreateUnitAtLoc", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final LocationJass location = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			// The location takes the place of x and y, so the facing moves to argument 3.
			return (location == null) || (player == null) ? unitType.getNullValue()
					: unit(unitType, this.simulation.createUnit(new War3ID(intArg(args, 1)), player.getId(),
							location.getX(), location.getY(), realArg(args, 3)));
		});
		natives.createNative("CreateUnitAtLocByName", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final War3ID type = typeNamed(stringArg(args, 1));
			final LocationJass location = nullable(args, 2, ObjectJassValueVisitor.getInstance());
			return (type == null) || (location == null) || (player == null) ? unitType.getNullValue()
					: unit(unitType, this.simulation.createUnit(type, player.getId(), location.getX(),
							location.getY(), realArg(args, 3)));
		});
		// A corpse: the unit made, dead where it lies.
		natives.createNative("CreateCorpse", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// With no owner no unit is made. kill runs right after creation, and the handle
			// returned is still that unit, so the script keeps a reference to the corpse.
			final CUnit unit = player == null ? null
					: this.simulation.createUnit(new War3ID(intArg(args, 1)), player.getId(), realArg(args, 2),
							realArg(args, 3), realArg(args, 4));
			if (unit != null) {
				unit.kill(this.simulation);
			}
			return unit(unitType, unit);
		});
		// A unit of a type that the pool picks by weight.
		natives.createNative("PlaceRandomUnit", (args, globalScope, triggerScope) -> {
			final CUnitPool pool = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CPlayerJass player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// The seeded random is handed to pick only when both pool and player are present.
			final War3ID pick = (pool == null) || (player == null) ? null
					: pool.pick(this.simulation.getSeededRandom());
			// pick is null when the pool gives nothing or either argument was null, and then no
			// unit is made.
			return pick == null ? unitType.getNullValue()
					: unit(unitType, this.simulation.createUnit(pick, player.getId(), realArg(args, 2),
							realArg(args, 3), realArg(args, 4)));
		});
		// A haunted mine, which blights the ground around it as its type's abilities say.
		natives.createNative("CreateBlightedGoldmine", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// The type is fixed and takes no argument, so arguments 1 to 3 are x, y and facing.
			return player == null ? unitType.getNullValue()
					: unit(unitType, this.simulation.createUnit(HAUNTED_GOLD_MINE, player.getId(), realArg(args, 1),
							realArg(args, 2), realArg(args, 3)));
		});
		// The heroes that the score screen shows for the player, as they are now.
		natives.createNative("CachePlayerHeroData", (args, globalScope, triggerScope) -> {
			final CPlayer player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (player != null) {
				// cacheHeroes takes the player's heroes at this call; later changes need another
				// call.
				player.cacheHeroes();
			}
			return null;
		});
		final HandleJassType playerType = type("player");
		natives.createNative("GetOwningPlayer", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// The owner is looked up by the unit's player index on each call, so it follows any
			// change that SetUnitOwner makes.
			return unit == null ? playerType.getNullValue()
					: new HandleJassValue(playerType, this.simulation.getPlayer(unit.getPlayerIndex()));
		});
		natives.createNative("SetUnitOwner", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CPlayerJass player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if ((unit != null) && (player != null)) {
				// Argument 2 goes straight to changeOwner as its flag. The computer workers hook
				// runs after this, so it sees the unit under its new owner.
				unit.changeOwner(this.simulation, player.getId(), booleanArg(args, 2));
				CComputerWorkers.onScriptUnitGiven(this.simulation, unit);
			}
			return null;
		});
		natives.createNative("GetUnitName", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// A null unit gives a string value holding null, not an empty string.
			return StringJassValue.of(unit == null ? null : unit.getName());
		});
		natives.createNative("GetUnitUserData", unitInteger(CUnit::getTriggerEditorCustomValue));
		natives.createNative("SetUnitUserData", onUnit((unit, args) -> unit.setTriggerEditorCustomValue(intArg(args, 1))));
		// A unit with no current order reports order id 0.
		natives.createNative("GetUnitCurrentOrder", unitInteger(unit -> unit.getCurrentOrder() == null ? 0
				: unit.getCurrentOrder().getOrderId()));
		// Food is read from the unit's type, so these reads do not reflect SetUnitUseFood, which
		// changes the owner's counts instead.
		natives.createNative("GetUnitFoodUsed", unitInteger(unit -> unit.getUnitType().getFoodUsed()));
		natives.createNative("GetUnitFoodMade", unitInteger(unit -> unit.getUnitType().getFoodMade()));
		final HandleJassType locationType = type("location");
		natives.createNative("GetUnitRallyPoint", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final AbilityTarget rally = unit == null ? null : unit.getRallyPoint();
			return rally == null ? locationType.getNullValue()
					: new HandleJassValue(locationType, new LocationJass(rally.getX(), rally.getY(),
							this.simulation.getHandleIdAllocator().createHandleId()));
		});
		natives.createNative("GetUnitRallyUnit", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Only a rally point that is itself a unit gives a unit; a rally on a point or a
			// destructable gives the null unit.
			return unit != null && unit.getRallyPoint() instanceof CUnit ? unit(unitType, (CUnit) unit.getRallyPoint())
					: unitType.getNullValue();
		});
		final HandleJassType destructableType = type("destructable");
		natives.createNative("GetUnitRallyDestructable", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// The same test against CDestructable; any other rally target gives the null
			// destructable.
			return unit != null && unit.getRallyPoint() instanceof CDestructable
					? new HandleJassValue(destructableType, unit.getRallyPoint())
					: destructableType.getNullValue();
		});
	}

	private static HandleJassValue unit(final HandleJassType unitType, final CUnit unit) {
		// Turns a unit that createUnit may have left null into its handle or the null unit.
		return unit == null ? unitType.getNullValue() : new HandleJassValue(unitType, unit);
	}

	/** The unit type of the name that scripts give it, or null. */
	private War3ID typeNamed(final String name) {
		// A null name gives null without a lookup, and an unknown name gives null because the
		// lookup's null type is passed on.
		final CUnitType type = name == null ? null : this.simulation.getUnitData().getUnitTypeByJassLegacyName(name);
		return type == null ? null : type.getTypeId();
	}

	private void registerPlacement(final JassNativeManager natives) {
		// Set to the point, pathing or not, as the script asks.
		natives.createNative("SetUnitX", onUnit((unit, args) -> place(unit, realArg(args, 1), unit.getY())));
		natives.createNative("SetUnitY", onUnit((unit, args) -> place(unit, unit.getX(), realArg(args, 1))));
		// Moved to the nearest place where it can stand.
		natives.createNative("SetUnitPosition",
				onUnit((unit, args) -> unit.setPointAndCheckUnstuck(realArg(args, 1), realArg(args, 2), this.simulation)));
		// A null location leaves the unit where it is; otherwise the move finds a standable spot,
		// as SetUnitPosition does.
		natives.createNative("SetUnitPositionLoc", onUnit((unit, args) -> {
			final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if (location != null) {
				unit.setPointAndCheckUnstuck(location.getX(), location.getY(), this.simulation);
			}
		}));
		final HandleJassType locationType = type("location");
		natives.createNative("GetUnitLoc", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return unit == null ? locationType.getNullValue()
					: new HandleJassValue(locationType, new LocationJass(unit.getX(), unit.getY(),
							this.simulation.getHandleIdAllocator().createHandleId()));
		});
		natives.createNative("GetUnitFacing", unitReal(CUnit::getFacing));
		natives.createNative("SetUnitFacing",
				onUnit((unit, args) -> this.simulation.setUnitFacingTimed(unit, realArg(args, 1), 0)));
		natives.createNative("SetUnitFacingTimed", onUnit(
				(unit, args) -> this.simulation.setUnitFacingTimed(unit, realArg(args, 1), realArg(args, 2))));
		// Speed is held as an int: the getter widens it to float and the setter truncates the
		// script's real, so 270.9 is stored as 270.
		natives.createNative("GetUnitMoveSpeed", unitReal(unit -> (float) unit.getSpeed()));
		natives.createNative("SetUnitMoveSpeed", onUnit((unit, args) -> unit.setSpeed((int) realArg(args, 1))));
		natives.createNative("GetUnitFlyHeight", unitReal(CUnit::getFlyHeight));
		natives.createNative("GetUnitDefaultFlyHeight", unitReal(unit -> unit.getUnitType().getDefaultFlyingHeight()));
		// Argument 1 is the height and argument 2 the rate; both go to the simulation rather than
		// the unit directly.
		natives.createNative("SetUnitFlyHeight", onUnit(
				(unit, args) -> this.simulation.setUnitFlyHeight(unit, realArg(args, 1), realArg(args, 2))));
		natives.createNative("GetUnitTurnSpeed", unitReal(CUnit::getTurnRate));
		// The Default natives read the unit type and the others read the unit, so a value set by a
		// script can differ from its type's.
		natives.createNative("GetUnitDefaultTurnSpeed", unitReal(unit -> unit.getUnitType().getTurnRate()));
		natives.createNative("SetUnitTurnSpeed", onUnit((unit, args) -> unit.setTurnRate(realArg(args, 1))));
		natives.createNative("GetUnitAcquireRange", unitReal(CUnit::getAcquisitionRange));
		natives.createNative("GetUnitDefaultAcquireRange",
				unitReal(unit -> unit.getUnitType().getDefaultAcquisitionRange()));
		natives.createNative("SetUnitAcquireRange", onUnit((unit, args) -> unit.setAcquisitionRange(realArg(args, 1))));
	}

	/** The unit stands at the point as it is, and what shows it follows. */
	private void place(final CUnit unit, final float x, final float y) {
		// setPoint is given the world collision and region manager, and unitRepositioned then lets
		// the simulation update whatever follows the unit.
		unit.setPoint(x, y, this.simulation.getWorldCollision(), this.simulation.getRegionManager());
		this.simulation.unitRepositioned(unit);
	}

	private void registerStates(final JassNativeManager natives) {
		natives.createNative("GetUnitState", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnitState state = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// Both unit and state must be present or the result is 0; the read goes through
			// getScriptUnitState, which also takes the simulation.
			return RealJassValue.of((unit == null) || (state == null) ? 0
					: unit.getScriptUnitState(this.simulation, state));
		});
		natives.createNative("SetUnitState", onUnit((unit, args) -> {
			final CUnitState state = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if (state != null) {
				unit.setUnitState(this.simulation, state, realArg(args, 2));
			}
		}));
		// True clears hidden and false sets it.
		natives.createNative("ShowUnit", onUnit((unit, args) -> unit.setHidden(!booleanArg(args, 1))));
		natives.createNative("PauseUnit", onUnit((unit, args) -> unit.pauseByScript(booleanArg(args, 1), this.simulation)));
		// The invulnerability is set under the script's own source key, CUnit.SCRIPT_INVULNERABLE.
		natives.createNative("SetUnitInvulnerable", onUnit((unit, args) -> unit.setInvulnerableSource(this.simulation,
				CUnit.SCRIPT_INVULNERABLE, booleanArg(args, 1))));
		natives.createNative("SetUnitExploded", onUnit((unit, args) -> unit.setExplodesOnDeath(booleanArg(args, 1))));
		natives.createNative("SetUnitScale", onUnit((unit, args) -> unit.setScalingOverride(realArg(args, 1))));
		// The script's colour of 0 to 255 each.
		natives.createNative("SetUnitVertexColor", onUnit((unit, args) -> this.simulation.changeUnitVertexColor(unit,
				intArg(args, 1) / 255f, intArg(args, 2) / 255f, intArg(args, 3) / 255f, intArg(args, 4) / 255f)));
		natives.createNative("SetUnitColor", onUnit((unit, args) -> {
			final CPlayerColor color = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			if (color != null) {
				// The colour is passed as the enum's ordinal, so the order of CPlayerColor's
				// constants is the index the simulation gets.
				this.simulation.changeUnitColor(unit, color.ordinal());
			}
		}));
		// The timed-life buff gets a new id from the handle allocator; argument 1 becomes its
		// War3ID and argument 2 its duration.
		natives.createNative("UnitApplyTimedLife", onUnit((unit, args) -> unit.add(this.simulation, new CBuffTimedLife(
				this.simulation.getHandleIdAllocator().createId(), new War3ID(intArg(args, 1)), realArg(args, 2)))));
		// Whether the unit's food counts toward its owner's.
		natives.createNative("SetUnitUseFood", onUnit((unit, args) -> {
			// Used and made are set together: true writes the type's values, false writes 0, so a
			// type using 2 food counts 2 or 0.
			final CPlayer owner = this.simulation.getPlayer(unit.getPlayerIndex());
			final boolean counted = booleanArg(args, 1);
			owner.setUnitFoodUsed(unit, counted ? unit.getUnitType().getFoodUsed() : 0);
			owner.setUnitFoodMade(unit, counted ? unit.getUnitType().getFoodMade() : 0);
		}));
		// The buffs that help the unit, or those that harm it, or both.
		natives.createNative("UnitRemoveBuffs", onUnit((unit, args) -> {
			// The abilities are copied first because remove changes the unit's list while the loop
			// walks it.
			for (final CAbility ability : new ArrayList<>(unit.getAbilities())) {
				if ((ability instanceof CBuff)
						&& booleanArg(args, ((CBuff) ability).isPositive() ? 1 : 2)) {
					unit.remove(this.simulation, ability);
				}
			}
		}));
		natives.createNative("RemoveGuardPosition", onUnit((unit, args) -> unit.removeGuardPosition()));
		// Where a way gate leads, and whether it is open: a gate that a script closes takes none.
		natives.createNative("WaygateSetDestination", onWayGate((gate, args) -> gate.setDestination(
				new Vector2(realArg(args, 1), realArg(args, 2)))));
		// Activating clears the TRIGGER disable and deactivating sets it, so only the script's own
		// disable type is touched.
		natives.createNative("WaygateActivate", onWayGate((gate, args) -> gate.setDisabled(!booleanArg(args, 1),
				CAbilityDisableType.TRIGGER)));
		// A unit without a way gate is never active.
		natives.createNative("WaygateIsActive", unitBoolean(unit -> wayGate(unit) != null && !wayGate(unit).isDisabled()));
		// A missing gate or a gate with no destination gives 0 for either coordinate.
		natives.createNative("WaygateGetDestinationX", unitReal(unit -> (wayGate(unit) == null)
				|| (wayGate(unit).getDestination() == null) ? 0 : wayGate(unit).getDestination().x));
		natives.createNative("WaygateGetDestinationY", unitReal(unit -> (wayGate(unit) == null)
				|| (wayGate(unit).getDestination() == null) ? 0 : wayGate(unit).getDestination().y));
		// The gold of a mine.
		natives.createNative("GetResourceAmount", unitInteger(CUnit::getGold));
		natives.createNative("SetResourceAmount", onUnit((unit, args) -> unit.setGold(intArg(args, 1))));
		// Reads the gold and writes the sum, so a negative amount takes gold away.
		natives.createNative("AddResourceAmount", onUnit((unit, args) -> unit.setGold(unit.getGold() + intArg(args, 1))));
		// A hit of the unit on a widget, now, or on all units around a point after a delay.
		natives.createNative("UnitDamageTarget", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CWidget target = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// Only a missing or dead target gives false; the hitting unit may be null and is
			// passed on as it is.
			if ((target == null) || target.isDead()) {
				return BooleanJassValue.FALSE;
			}
			// Arguments 3 and 4 build the damage flags, 5 to 7 pick attack type, damage type and
			// sound, each with a fallback, and argument 2 is the amount.
			target.damage(this.simulation, unit, new CGenericDamageFlags(booleanArg(args, 3), booleanArg(args, 4)),
					attackType(args, 5), damageType(args, 6), weaponSound(args, 7), realArg(args, 2));
			return BooleanJassValue.TRUE;
		});
		natives.createNative("UnitDamagePoint", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Arguments 3 and 4, then 2 and 5, go to the timer in that order, followed by the two
			// flags and the three types; argument 1 is only the delay set below.
			final CTimerDamagePoint hit = new CTimerDamagePoint(unit, realArg(args, 3), realArg(args, 4),
					realArg(args, 2), realArg(args, 5), booleanArg(args, 6), booleanArg(args, 7), attackType(args, 8),
					damageType(args, 9), weaponSound(args, 10));
			hit.setTimeoutTime(realArg(args, 1));
			// start hands the timer to the simulation, and the native gives true at once, before
			// any hit lands.
			hit.start(this.simulation);
			return BooleanJassValue.TRUE;
		});
	}

	private static CAbilityWayGate wayGate(final CUnit unit) {
		// The unit's first way gate ability, or null when it has none.
		return unit.getFirstAbilityOfType(CAbilityWayGate.class);
	}

	private JassFunction onWayGate(final BiConsumer<CAbilityWayGate, List<JassValue>> action) {
		return onUnit((unit, args) -> {
			if (wayGate(unit) != null) {
				action.accept(wayGate(unit), args);
			}
		});
	}

	/**
	 * A null attack type falls back to SPELLS, a null damage type to UNKNOWN, and a null weapon
	 * sound to no sound key.
	 */
	private static CAttackType attackType(final List<JassValue> args, final int n) {
		final CAttackType type = nullable(args, n, ObjectJassValueVisitor.getInstance());
		return type == null ? CAttackType.SPELLS : type;
	}

	private static CDamageType damageType(final List<JassValue> args, final int n) {
		final CDamageType type = nullable(args, n, ObjectJassValueVisitor.getInstance());
		return type == null ? CDamageType.UNKNOWN : type;
	}

	private static String weaponSound(final List<JassValue> args, final int n) {
		final CWeaponSoundTypeJass type = nullable(args, n, ObjectJassValueVisitor.getInstance());
		return type == null ? null : type.getSoundKey();
	}

	private void registerTests(final JassNativeManager natives) {
		natives.createNative("IsUnitType", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnitTypeJass type = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((unit != null) && (type != null) && unit.isUnitType(type));
		});
		// The race is the one that GetUnitRace gives the unit.
		natives.createNative("IsUnitRace", (args, globalScope, triggerScope) -> {
			// GetUnitRace is looked up on each call, so IsUnitRace gives false while it is not
			// registered; it is called with the unit argument alone and its result is compared to
			// the race by equals.
			final JassFunction unitRace = natives.getUndeclaredNative("GetUnitRace");
			final Object race = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((unitRace != null) && (race != null) && race.equals(unitRace
					.call(args.subList(0, 1), globalScope, triggerScope).visit(ObjectJassValueVisitor.getInstance())));
		});
		natives.createNative("IsUnit", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// Compares by identity, so only the same unit object gives true; two nulls give false.
			return BooleanJassValue.of((unit != null) && (unit == nullable(args, 1, ObjectJassValueVisitor.getInstance())));
		});
		natives.createNative("IsUnitPaused", unitBoolean(CUnit::isPaused));
		natives.createNative("IsUnitHidden", unitBoolean(CUnit::isHidden));
		natives.createNative("IsUnitIllusion", unitBoolean(CUnit::isIllusion));
		natives.createNative("IsUnitLoaded", unitBoolean(CUnit::isLoaded));
		natives.createNative("IsUnitInTransport", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit transport = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// True only when the transport has cargo data and that cargo holds the unit.
			return BooleanJassValue.of((unit != null) && (transport != null) && (transport.getCargoData() != null)
					&& transport.getCargoData().contains(unit));
		});
		// Within range: the unit's body reaches within the distance.
		natives.createNative("IsUnitInRange", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit other = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// Only the other unit's centre point is used, with argument 2 as the distance.
			return BooleanJassValue.of((unit != null) && (other != null)
					&& unit.canReach(other.getX(), other.getY(), realArg(args, 2)));
		});
		natives.createNative("IsUnitInRangeXY", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((unit != null) && unit.canReach(realArg(args, 1), realArg(args, 2), realArg(args, 3)));
		});
		natives.createNative("IsUnitInRangeLoc", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((unit != null) && (location != null)
					&& unit.canReach(location.getX(), location.getY(), realArg(args, 2)));
		});
		// As the player sees the unit.
		natives.createNative("IsUnitAlly", unitAndPlayer((unit, player) -> unit.isUnitAlly(player)));
		// Enemy is the negation of ally, so for a present unit and player the two natives always
		// disagree.
		natives.createNative("IsUnitEnemy", unitAndPlayer((unit, player) -> !unit.isUnitAlly(player)));
		natives.createNative("IsUnitVisible", unitAndPlayer(this::isUnitVisibleToPlayer));
		natives.createNative("IsUnitInvisible", unitAndPlayer(
				(unit, player) -> (unit.getInvisLevels() > 0) && !unit.isVisible(this.simulation, player.getId())));
		natives.createNative("IsUnitDetected", unitAndPlayer(
				(unit, player) -> (unit.getInvisLevels() > 0) && unit.isVisible(this.simulation, player.getId())));
		// Both fog tests compare the state from unitFogState, which is computed again on each
		// call.
		natives.createNative("IsUnitFogged",
				unitAndPlayer((unit, player) -> unitFogState(unit, player) == CFogState.FOGGED));
		natives.createNative("IsUnitMasked",
				unitAndPlayer((unit, player) -> unitFogState(unit, player) == CFogState.MASKED));
		natives.createNative("IsUnitSelected",
				unitAndPlayer((unit, player) -> player.getSelection().isSelected(unit)));
	}

	private static JassFunction unitAndPlayer(final BiPredicate<CUnit, CPlayer> test) {
		// Unit and player must both be present before the test runs; either null gives false.
		return (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CPlayer player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of((unit != null) && (player != null) && test.test(unit, player));
		};
	}

	private void registerHeroes(final JassNativeManager natives) {
		// Hero reads give 0 for a unit without hero data.
		natives.createNative("GetHeroLevel", unitInteger(unit -> unit.getHeroData() == null ? 0
				: unit.getHeroData().getHeroLevel()));
		// A hero's level, else its type's.
		natives.createNative("GetUnitLevel", unitInteger(unit -> unit.getHeroData() != null
				? unit.getHeroData().getHeroLevel() : unit.getUnitType().getLevel()));
		natives.createNative("GetHeroXP", unitInteger(unit -> unit.getHeroData() == null ? 0
				: unit.getHeroData().getXp()));
		natives.createNative("GetHeroSkillPoints", unitInteger(unit -> unit.getHeroData() == null ? 0
				: unit.getHeroData().getSkillPoints()));
		// Both natives set xp through setXpQuiet; AddHeroXP adds argument 1 to the current xp
		// first, so 100 plus 50 sets 150.
		natives.createNative("SetHeroXP", onHero((unit, hero, args) -> hero.setXpQuiet(this.simulation, unit,
				intArg(args, 1))));
		natives.createNative("AddHeroXP", onHero((unit, hero, args) -> hero.setXpQuiet(this.simulation, unit,
				hero.getXp() + intArg(args, 1))));
		// Argument 2 is passed as setHeroLevel's flag.
		natives.createNative("SetHeroLevel", onHero((unit, hero, args) -> hero.setHeroLevel(this.simulation, unit,
				intArg(args, 1), booleanArg(args, 2))));
		natives.createNative("SelectHeroSkill", onHero((unit, hero, args) -> hero.selectHeroSkill(this.simulation,
				unit, new War3ID(intArg(args, 1)))));
		natives.createNative("SetHeroStr", onHero((unit, hero, args) -> hero.setStrengthBase(this.simulation, unit,
				intArg(args, 1))));
		natives.createNative("SetHeroAgi", onHero((unit, hero, args) -> hero.setAgilityBase(this.simulation, unit,
				intArg(args, 1))));
		natives.createNative("SetHeroInt", onHero((unit, hero, args) -> hero.setIntelligenceBase(this.simulation,
				unit, intArg(args, 1))));
		// With the bonuses or without.
		natives.createNative("GetHeroStr", heroStat(CAbilityHero::getStrength));
		natives.createNative("GetHeroAgi", heroStat(CAbilityHero::getAgility));
		natives.createNative("GetHeroInt", heroStat(CAbilityHero::getIntelligence));
		// Skill points go no lower than none; true when they changed.
		natives.createNative("UnitModifySkillPoints", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CAbilityHero hero = unit == null ? null : unit.getHeroData();
			if (hero == null) {
				return BooleanJassValue.FALSE;
			}
			final int before = hero.getSkillPoints();
			// For 2 points and a change of -5, max(0, -3) stores 0 and true is returned; with 0
			// points and -1 it stores 0 again and returns false.
			hero.setSkillPoints(Math.max(0, before + intArg(args, 1)));
			return BooleanJassValue.of(hero.getSkillPoints() != before);
		});
	}

	/**
	 * The action runs only for a unit with hero data; any other unit is ignored without a result.
	 */
	private JassFunction onHero(final HeroAction action) {
		return onUnit((unit, args) -> {
			if (unit.getHeroData() != null) {
				action.apply(unit, unit.getHeroData(), args);
			}
		});
	}

	/** Argument 1 includes the bonuses; without them, the base with the bonuses that last. */
	private static JassFunction heroStat(final Function<CAbilityHero, CAbilityHero.HeroStatValue> stat) {
		return (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CAbilityHero hero = unit == null ? null : unit.getHeroData();
			// Argument 1 true gives getCurrent, false gives getCurrentBase; a missing hero gives
			// 0.
			return IntegerJassValue.of(hero == null ? 0
					: booleanArg(args, 1) ? stat.apply(hero).getCurrent() : stat.apply(hero).getCurrentBase());
		};
	}

	/**
	 * Receives the unit, its hero data and the native's full argument list.
	 */
	private interface HeroAction {
		void apply(CUnit unit, CAbilityHero hero, List<JassValue> args);
	}

	/** Life and place of any widget: a unit, a destructable or an item. */
	private void registerWidgets(final JassNativeManager natives) {
		// A null widget reads as 0.
		natives.createNative("GetWidgetLife", widgetReal(CWidget::getLife));
		natives.createNative("GetWidgetX", widgetReal(CWidget::getX));
		natives.createNative("GetWidgetY", widgetReal(CWidget::getY));
		// setLife is given the simulation along with the new life.
		natives.createNative("SetWidgetLife", (args, globalScope, triggerScope) -> {
			final CWidget widget = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (widget != null) {
				widget.setLife(this.simulation, realArg(args, 1));
			}
			return null;
		});
	}

	private static JassFunction widgetReal(final Function<CWidget, Float> read) {
		return (args, globalScope, triggerScope) -> {
			final CWidget widget = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			return RealJassValue.of(widget == null ? 0 : read.apply(widget));
		};
	}

	/**
	 * The animations that the unit's peer plays: by name, with or without the rarer ones, by the
	 * model's index, queued after those that play, faster or slower, blended into one another, and
	 * a bone turned toward another unit.
	 */
	private void registerAnimations(final JassNativeManager natives) {
		// SetUnitAnimation always passes true as the flag; the rarity form passes true only for
		// RARE and false for any other value or null.
		natives.createNative("SetUnitAnimation",
				onRenderPeer((peer, args) -> peer.playScriptAnimation(stringArg(args, 1), true)));
		natives.createNative("SetUnitAnimationWithRarity", onRenderPeer((peer, args) -> peer
				.playScriptAnimation(stringArg(args, 1), nullable(args, 2, ObjectJassValueVisitor.getInstance()) == CRarityControl.RARE)));
		natives.createNative("SetUnitAnimationByIndex",
				onRenderPeer((peer, args) -> peer.playScriptSequence(intArg(args, 1))));
		natives.createNative("QueueUnitAnimation",
				onRenderPeer((peer, args) -> peer.queueScriptAnimation(stringArg(args, 1))));
		natives.createNative("SetUnitTimeScale", onRenderPeer((peer, args) -> peer.setTimeScale(realArg(args, 1))));
		natives.createNative("SetUnitBlendTime", onRenderPeer((peer, args) -> peer.setBlendTime(realArg(args, 1))));
		// Bone name, target and three reals go to lookAt; ResetUnitLookAt passes null for bone and
		// target and zero for the reals.
		natives.createNative("SetUnitLookAt", onRenderPeer((peer, args) -> peer.lookAt(stringArg(args, 1),
				nullable(args, 2, ObjectJassValueVisitor.getInstance()), realArg(args, 3), realArg(args, 4),
				realArg(args, 5))));
		natives.createNative("ResetUnitLookAt", onRenderPeer((peer, args) -> peer.lookAt(null, null, 0, 0, 0)));
		// The words ("alternate", "defend") that the unit's animations take from now on (true), or
		// no longer, as an upgrade's do.
		natives.createNative("AddUnitAnimationProperties", onUnit((unit, args) -> {
			// Only the secondary tags are kept; the primary set given to populateTags is
			// discarded.
			final EnumSet<SecondaryTag> tags = EnumSet.noneOf(SecondaryTag.class);
			final String properties = stringArg(args, 1);
			// A null string leaves the set empty, so nothing changes and no reset happens.
			if (properties != null) {
				Sequence.populateTags(EnumSet.noneOf(PrimaryTag.class), tags, properties);
			}
			final CUnitAnimationListener listener = unit.getUnitAnimationListener();
			boolean changed = false;
			for (final SecondaryTag tag : tags) {
				// |= does not short-circuit, so every tag is added or removed, and changed stays
				// true once any of them changed.
				changed |= booleanArg(args, 2) ? listener.addSecondaryTag(tag) : listener.removeSecondaryTag(tag);
			}
			// The current animation is reset only if a tag changed, so repeating the same call
			// shows nothing new.
			if (changed) {
				listener.forceResetCurrentAnimation();
			}
		}));
	}

	/** The local player's selection, which the interface holds; with no interface there is none to change. */
	private void registerSelection(final JassNativeManager natives) {
		natives.createNative("SelectUnit", onUnit((unit, args) -> {
			// With no interface meleeUI is null and the native does nothing; otherwise the
			// selection change is sent as a command rather than made here.
			if (this.meleeUI != null) {
				this.link.commands().send(() -> this.meleeUI.selectUnit(unit, booleanArg(args, 1)));
			}
		}));
		// Takes no unit, so it is written out rather than built with onUnit.
		natives.createNative("ClearSelection", (args, globalScope, triggerScope) -> {
			if (this.meleeUI != null) {
				this.link.commands().send(this.meleeUI::clearSelection);
			}
			return null;
		});
	}
}
