/*
 * Registers script natives on the program's native manager, covering object id lookups against the
 * simulation's unit, ability, item and destructable data, bitwise operators, map version queries,
 * handle ids, raw-code string conversions and seeded random numbers. Each native is a lambda that
 * reads its arguments through the value visitors and wraps its result in a script value. The
 * lambdas capture the inherited simulation, viewer and program fields and read them on every call,
 * so their results follow the current simulation state. The global scope and GetHandleId share one
 * handle id allocator, which is set during registration.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.JassRandom;
import com.normerel.zalsalix.util.RawcodeUtils;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.COrderButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CVersion;

/**
 * Object-id, bitwise, version, handle-id, raw-code and random natives.
 * Continuation of CommonNatives.
 */
final class ScriptNatives extends CommonNatives {
	ScriptNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		// Both handle types are looked up once here and captured by the lambdas below, so each
		// call reuses the same type object.
		final HandleJassType versionType = type("version");
		final HandleJassType orderbuttontypeType = type("orderbuttontype");

		jassProgramVisitor.getJassNativeManager().createNative("ConvertOrderButtonType",
				(arguments, globalScope, trigger) -> {
					final int first = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					// The integer argument selects an entry of JassOrderButtonType.VALUES through
					// enumValue and is wrapped as an orderbuttontype handle.
					return enumValue(orderbuttontypeType, COrderButton.JassOrderButtonType.VALUES, first);
				});

		jassProgramVisitor.getJassNativeManager().createNative("UnitId", (arguments, globalScope, trigger) -> {
			final String idString = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			// The argument is matched against legacy unit names; an unknown name yields 0 instead
			// of failing.
			final CUnitType unitTypeTmp = simulation.getUnitData().getUnitTypeByJassLegacyName(idString);
			return IntegerJassValue.of(unitTypeTmp != null ? unitTypeTmp.getTypeId().getValue() : 0);
		});
		jassProgramVisitor.getJassNativeManager().createNative("UnitId2String", (arguments, globalScope, trigger) -> {
			final Integer id = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final War3ID war3id = new War3ID(id);
			final CUnitType unitTypeTmp = simulation.getUnitData().getUnitType(war3id);
			// An id with no unit type returns the script's null string, not an empty string,
			// unlike GetObjectName.
			return unitTypeTmp == null ? JassType.STRING.getNullValue()
					: new StringJassValue(unitTypeTmp.getLegacyName());
		});
		jassProgramVisitor.getJassNativeManager().createNative("AbilityId",
				(arguments, globalScope, trigger) -> IntegerJassValue.of(0));
		jassProgramVisitor.getJassNativeManager().createNative("AbilityId2String",
				(arguments, globalScope, trigger) -> JassType.STRING.getNullValue());
		// The lookup order is unit types, then ability editor data, then item UI, then
		// destructable types, and the first match wins. An id found in none of them gives an empty
		// string.
		jassProgramVisitor.getJassNativeManager().createNative("GetObjectName", (arguments, globalScope, trigger) -> {
			final Integer id = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final War3ID war3id = new War3ID(id);
			final CUnitType unitTypeTmp = simulation.getUnitData().getUnitType(war3id);
			if (unitTypeTmp != null) {
				return new StringJassValue(unitTypeTmp.getName());
			}
			final GameObject abilityEditorData = war3MapViewer.getAllObjectData().getAbilities().get(war3id);
			if (abilityEditorData != null) {
				return new StringJassValue(abilityEditorData.getName());
			}
			// The ability UI data can be null, so the item lookup is guarded and simply misses in
			// that case.
			final ItemUI itemUI = war3MapViewer.getAbilityDataUI() == null ? null
					: war3MapViewer.getAbilityDataUI().getItemUI(war3id);
			if (itemUI != null) {
				return new StringJassValue(itemUI.getName());
			}
			final CDestructableType destructableTypeTmp = simulation.getDestructableData().getUnitType(war3id);
			if (destructableTypeTmp != null) {
				return new StringJassValue(destructableTypeTmp.getName());
			}
			return new StringJassValue("");
		});

		// BlzBitOr, BlzBitAnd and BlzBitXor work on plain 32-bit ints. For example, with x = 5 and
		// y = 3, they return 7, 1 and 6.
		jassProgramVisitor.getJassNativeManager().createNative("BlzBitOr", (arguments, globalScope, trigger) -> {
			final Integer x = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final Integer y = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
			return IntegerJassValue.of(x | y);
		});
		jassProgramVisitor.getJassNativeManager().createNative("BlzBitAnd", (arguments, globalScope, trigger) -> {
			final Integer x = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final Integer y = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
			return IntegerJassValue.of(x & y);
		});
		jassProgramVisitor.getJassNativeManager().createNative("BlzBitXor", (arguments, globalScope, trigger) -> {
			final Integer x = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final Integer y = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
			return IntegerJassValue.of(x ^ y);
		});

		// The map's game version number is used as an index into CVersion.VALUES, so each call
		// returns the constant for the current map version.
		jassProgramVisitor.getJassNativeManager().createNative("VersionGet",
				(arguments, globalScope, trigger) -> new HandleJassValue(versionType,
						CVersion.VALUES[simulation.getMapGameVersion()]));
		jassProgramVisitor.getJassNativeManager().createNative("VersionCompatible",
				(arguments, globalScope, trigger) -> {
					final CVersion version = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					// A version counts as compatible when its ordinal is at most the map's
					// version. With a map version of 1, ordinal 0 gives true and ordinal 2 gives
					// false, and a null argument gives false.
					return BooleanJassValue.of(version != null && version.ordinal() <= simulation.getMapGameVersion());
				});
		jassProgramVisitor.getJassNativeManager().createNative("VersionSupported",
				(arguments, globalScope, trigger) -> {
					final CVersion version = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
					// Any non-null version handle is reported as supported.
					return BooleanJassValue.of(version != null);
				});
		// The global scope takes the same allocator that GetHandleId reads, so both see the same
		// ids for the same object.
		jassProgramVisitor.getGlobalScope().setHandleIdSource(simulation.getHandleIdAllocator());
		jassProgramVisitor.getJassNativeManager().createNative("GetHandleId", (arguments, globalScope, trigger) -> {
			final Object whichHandle = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
			// A null handle maps to 0 rather than being passed to the allocator.
			if (whichHandle == null) {
				return IntegerJassValue.ZERO;
			}
			return IntegerJassValue.of(simulation.getHandleIdAllocator().handleIdOf(whichHandle));
		});

		// This native formats the raw code through War3ID, while Rawcode2String below uses
		// RawcodeUtils, so the two strings come from different converters.
		jassProgramVisitor.getJassNativeManager().createNative("WarsmashGetRawcode2String",
				(arguments, globalScope, trigger) -> {
					final int rawcode = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					return new StringJassValue(new War3ID(rawcode).toString());
				});
		jassProgramVisitor.getJassNativeManager().createNative("Rawcode2String",
				(arguments, globalScope, trigger) -> {
					final int rawcode = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
					return StringJassValue.of(RawcodeUtils.toString(rawcode));
				});
		// One function instance is registered under both String2Rawcode and FourCC, so the two
		// names always behave the same.
		final JassFunction string2Rawcode = (arguments, globalScope, trigger) -> {
			final String rawcodeStr = arguments.get(0).visit(StringJassValueVisitor.getInstance());
			return IntegerJassValue.of(RawcodeUtils.toInt(rawcodeStr));
		};
		jassProgramVisitor.getJassNativeManager().createNative("String2Rawcode", string2Rawcode);
		jassProgramVisitor.getJassNativeManager().createNative("FourCC", string2Rawcode);

		registerRandomNatives(jassProgramVisitor, simulation);
	}

	/**
	 * The method is static, so the program and simulation are passed in explicitly rather than
	 * read from fields.
	 */
	private static void registerRandomNatives(final JassProgram jassProgramVisitor, final CSimulation simulation) {
		jassProgramVisitor.getJassNativeManager().createNative("GetRandomReal", (arguments, globalScope, trigger) -> {
			// Both bounds are narrowed to float before the draw, so the result has float
			// precision.
			final float lowBound = arguments.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
			final float highBound = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
			// Every draw uses the simulation's seeded random, so the order of calls across all
			// random natives decides which values appear.
			return RealJassValue.of(JassRandom.nextReal(simulation.getSeededRandom(), lowBound, highBound));
		});
		jassProgramVisitor.getJassNativeManager().createNative("GetRandomInt", (arguments, globalScope, trigger) -> {
			final int lowBound = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			final int highBound = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
			// The integer bounds are handed unchanged to JassRandom.nextInt together with the same
			// shared seeded random.
			return IntegerJassValue.of(JassRandom.nextInt(simulation.getSeededRandom(), lowBound, highBound));
		});
	}
}
