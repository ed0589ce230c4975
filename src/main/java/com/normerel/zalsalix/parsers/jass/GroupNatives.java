/*
 * Registers the unit-group natives; each reads its group handle through nullable and does nothing,
 * or answers false or the null unit, when that handle is null. All the enumeration natives go
 * through enumerate. A source lambda first pushes units into a candidate list. Enumerate then
 * empties the group and adds the candidates that are still in the game, pass the filter and fit
 * under the count. The sources walk the simulation's units, a player's selection, or the world
 * collision's rectangle and range queries. ForGroup callbacks and enumeration filters run script
 * code in scopes that CommonTriggerExecutionScope builds from the caller's trigger scope and the
 * unit.
 */
package com.normerel.zalsalix.parsers.jass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.jass.triggers.LocationJass;
import com.normerel.zalsalix.parsers.jass.triggers.UnitGroup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

/**
 * Registers the JASS natives of unit groups ({@link UnitGroup}): adding and taking off units, the
 * enumerations that fill a group anew (the units of a type, of a player, in a rectangle, in range
 * of a point, selected by a player) through a filter, and the callback run for each unit.
 */
final class GroupNatives extends CommonNatives {

	public GroupNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		final JassNativeManager natives = this.jassProgramVisitor.getJassNativeManager();
		final HandleJassType groupType = type("group");
		final HandleJassType unitType = type("unit");
		// Each call makes a new UnitGroup under a new handle of the script's group type.
		natives.createNative("CreateGroup", (args, globalScope, triggerScope) -> newHandle(groupType,
				new UnitGroup(0)));
		natives.createNative("DestroyGroup", (args, globalScope, triggerScope) -> {
			// A null group is ignored; otherwise the group is emptied before it is passed to
			// release.
			final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (group != null) {
				group.clear();
				release(group);
			}
			return null;
		});
		// Adding tells whether the unit was not in the group yet; taking off, whether it was.
		natives.createNative("GroupAddUnit", (args, globalScope, triggerScope) -> {
			final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// The contains check makes adding a unit that is already in the group a no-op that
			// answers false; a null group or unit also answers false.
			final boolean added = (group != null) && (unit != null) && !group.contains(unit);
			if (added) {
				group.add(unit);
			}
			return BooleanJassValue.of(added);
		});
		natives.createNative("GroupRemoveUnit", (args, globalScope, triggerScope) -> {
			final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit unit = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// A null group answers false without calling remove; otherwise the answer is what
			// remove returns.
			return BooleanJassValue.of((group != null) && group.remove(unit));
		});
		natives.createNative("GroupClear", (args, globalScope, triggerScope) -> {
			final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (group != null) {
				group.clear();
			}
			return null;
		});
		natives.createNative("FirstOfGroup", (args, globalScope, triggerScope) -> {
			final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			// The first unit is the one at index 0 of the group. An empty or null group gives the
			// unit type's null value, a script null handle rather than Java null.
			return (group == null) || group.isEmpty() ? unitType.getNullValue()
					: new HandleJassValue(unitType, group.get(0));
		});
		natives.createNative("IsUnitInGroup", (args, globalScope, triggerScope) -> {
			final CUnit unit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final UnitGroup group = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			// Argument order here is unit first, then group, the reverse of GroupAddUnit.
			return BooleanJassValue.of((group != null) && (unit != null) && group.contains(unit));
		});
		// The callback runs for each unit that the group holds as it starts, each to its end.
		natives.createNative("ForGroup", (args, globalScope, triggerScope) -> {
			final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CodeJassValue callback = nullable(args, 1, CodeJassValueVisitor.getInstance());
			if ((group != null) && (callback != null)) {
				// The loop walks a copy, so units that a callback adds to or removes from the
				// group do not change which units this call visits.
				for (final CUnit unit : new ArrayList<>(group)) {
					// Each callback thread runs to completion before the next unit's starts, so
					// the callbacks run one after another in the group's order.
					globalScope.runThreadUntilCompletion(
							globalScope.createThread(callback, CommonTriggerExecutionScope.enumScope(triggerScope, unit)));
				}
			}
			return null;
		});
		// The enumerations register after the plain group natives, into the same manager.
		registerEnumerations(natives);
	}

	/**
	 * The enumerations: each empties the group, then takes the units that the filter (none: all)
	 * holds for, up to the count of a counted one.
	 */
	private void registerEnumerations(final JassNativeManager natives) {
		// Of a type by its name as the scripts give it ("footman").
		natives.createNative("GroupEnumUnitsOfType", (args, globalScope, triggerScope) -> enumerate(args, 2, -1,
				globalScope, triggerScope, each -> unitsOfType(stringArg(args, 1), each)));
		// The counted form reads its count at index 3, after the filter at index 2.
		natives.createNative("GroupEnumUnitsOfTypeCounted", (args, globalScope, triggerScope) -> enumerate(args, 2,
				intArg(args, 3), globalScope, triggerScope, each -> unitsOfType(stringArg(args, 1), each)));
		// The player is read once, before enumerate; a null player gives no units, so the group is
		// only emptied.
		natives.createNative("GroupEnumUnitsOfPlayer", (args, globalScope, triggerScope) -> {
			final CPlayer player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return enumerate(args, 2, -1, globalScope, triggerScope, each -> {
				if (player != null) {
					for (final CUnit unit : this.simulation.getUnits()) {
						// A unit belongs to the player when its player index equals the player's
						// id.
						if (unit.getPlayerIndex() == player.getId()) {
							each.accept(unit);
						}
					}
				}
			});
		});
		natives.createNative("GroupEnumUnitsSelected", (args, globalScope, triggerScope) -> {
			final CPlayer player = nullable(args, 1, ObjectJassValueVisitor.getInstance());
			return enumerate(args, 2, -1, globalScope, triggerScope, each -> {
				if (player != null) {
					player.getSelection().getUnits().forEach(each);
				}
			});
		});
		// The rectangle is at index 1 and the filter at index 2.
		natives.createNative("GroupEnumUnitsInRect", (args, globalScope, triggerScope) -> enumerate(args, 2, -1,
				globalScope, triggerScope, each -> unitsInRect(nullable(args, 1, ObjectJassValueVisitor.getInstance()),
						each)));
		natives.createNative("GroupEnumUnitsInRectCounted", (args, globalScope, triggerScope) -> enumerate(args, 2,
				intArg(args, 3), globalScope, triggerScope,
				each -> unitsInRect(nullable(args, 1, ObjectJassValueVisitor.getInstance()), each)));
		// The point x and y and the radius are at indexes 1 to 3, the filter at 4, and for the
		// counted form the count at 5.
		natives.createNative("GroupEnumUnitsInRange", (args, globalScope, triggerScope) -> enumerate(args, 4, -1,
				globalScope, triggerScope, each -> unitsInRange(realArg(args, 1), realArg(args, 2), realArg(args, 3),
						each)));
		natives.createNative("GroupEnumUnitsInRangeCounted", (args, globalScope, triggerScope) -> enumerate(args, 4,
				intArg(args, 5), globalScope, triggerScope,
				each -> unitsInRange(realArg(args, 1), realArg(args, 2), realArg(args, 3), each)));
		// The location is at index 1, the radius at 2, the filter at 3, and for the counted form
		// the count at 4.
		natives.createNative("GroupEnumUnitsInRangeOfLoc", (args, globalScope, triggerScope) -> enumerate(args, 3, -1,
				globalScope, triggerScope, each -> unitsInRangeOfLoc(args, each)));
		natives.createNative("GroupEnumUnitsInRangeOfLocCounted", (args, globalScope, triggerScope) -> enumerate(args,
				3, intArg(args, 4), globalScope, triggerScope, each -> unitsInRangeOfLoc(args, each)));
	}

	/**
	 * Fills the group (the first argument) with the units that the source gives and the filter (at
	 * its index) holds for; a count below 0 takes all.
	 */
	private JassValue enumerate(final List<JassValue> args, final int filterIndex, final int count,
			final GlobalScope globalScope, final TriggerExecutionScope triggerScope,
			final Consumer<Consumer<CUnit>> source) {
		// A null group returns at once, and the source is never asked for units.
		final UnitGroup group = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (group == null) {
			return null;
		}
		// The group is emptied before the source runs, so a filter that reads this group sees only
		// the units added so far in this call.
		group.clear();
		final TriggerBooleanExpression filter = nullable(args, filterIndex, ObjectJassValueVisitor.getInstance());
		// Candidates are gathered in full before any filter runs, so script code in a filter never
		// runs inside the simulation's unit walk or a collision query.
		final List<CUnit> candidates = new ArrayList<>();
		source.accept(candidates::add);
		for (final CUnit unit : candidates) {
			// The limit is checked before each candidate. With count 2 and three passing units,
			// the third is never tested; count 0 adds nothing and evaluates no filter; -1 means no
			// limit.
			if ((count >= 0) && (group.size() >= count)) {
				break;
			}
			// Units removed from the game are skipped even without a filter, and the filter is
			// evaluated only for the others.
			if (!unit.isRemovedFromGame() && ((filter == null)
					|| filter.evaluate(globalScope, CommonTriggerExecutionScope.filterScope(triggerScope, unit)))) {
				group.add(unit);
			}
		}
		return null;
	}

	private void unitsOfType(final String name, final Consumer<CUnit> each) {
		for (final CUnit unit : this.simulation.getUnits()) {
			// The match ignores case against the unit type's legacy name; a null name matches no
			// unit.
			if ((name != null) && name.equalsIgnoreCase(unit.getUnitType().getLegacyName())) {
				each.accept(unit);
			}
		}
	}

	/** The units standing in the rectangle, those hidden aside. */
	private void unitsInRect(final Rectangle rect, final Consumer<CUnit> each) {
		if (rect != null) {
			// Only units whose position lies inside the rectangle are kept, whatever else the
			// collision query yields.
			this.simulation.getWorldCollision().enumUnitsInRect(rect, unit -> {
				if (!unit.isHidden() && rect.contains(unit.getX(), unit.getY())) {
					each.accept(unit);
				}
				return false;
			});
		}
	}

	/** The units whose body reaches within the range of the point, those hidden aside. */
	private void unitsInRange(final float x, final float y, final float range, final Consumer<CUnit> each) {
		this.simulation.getWorldCollision().enumUnitsInRange(x, y, range, unit -> {
			if (!unit.isHidden()) {
				each.accept(unit);
			}
			return false;
		});
	}

	private void unitsInRangeOfLoc(final List<JassValue> args, final Consumer<CUnit> each) {
		// A null location gives no units, so the group is only emptied.
		final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
		if (location != null) {
			unitsInRange(location.getX(), location.getY(), realArg(args, 2), each);
		}
	}
}
