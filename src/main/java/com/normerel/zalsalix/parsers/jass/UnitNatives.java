package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;

/**
 * Registers the JASS natives that make units for players, read where they stand and what they
 * are, and kill or remove them.
 */
final class UnitNatives extends CommonNatives {

	public UnitNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		final HandleJassType unitType = type("unit");
		// CreateUnit takes the owner, the unit type's id, x, y and the facing in degrees; an
		// unknown type makes no unit and gives the null unit.
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateUnit", (args, globalScope, triggerScope) -> {
			final CPlayerJass player = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			final CUnit unit = this.simulation.createUnit(new War3ID(intArg(args, 1)), player.getId(),
					realArg(args, 2), realArg(args, 3), realArg(args, 4));
			return unit == null ? unitType.getNullValue() : new HandleJassValue(unitType, unit);
		});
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
	}
}
