/*
 * Registers Jass natives that create, destroy and edit unit pools and item pools. register() looks
 * up the "unitpool" and "itempool" handle types once, and each create native wraps a new CUnitPool
 * or CItemPool in a handle of the matching type. Every other native reads its pool from argument 0
 * and returns null to the script. Scripts can call these names only after register() has run.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.triggers.CItemPool;
import com.normerel.zalsalix.parsers.jass.triggers.CUnitPool;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;

final class PoolNatives extends CommonNatives {

	public PoolNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	public PoolNatives(final JassProgram jassProgram, final HandleIdAllocator handleIdAllocator) {
		super(jassProgram, handleIdAllocator);
	}

	@Override
	public void register() {
		// Both types are resolved before any native is created, and the create lambdas capture
		// them, so every pool handle is typed as its kind of pool.
		final HandleJassType unitPoolType = type("unitpool");
		final HandleJassType itemPoolType = type("itempool");

		// Unit pools
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateUnitPool",
				(args, globalScope, triggerScope) -> newHandle(unitPoolType, new CUnitPool()));
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyUnitPool",
				(args, globalScope, triggerScope) -> {
					// The first argument goes straight to release, with no pool-type check here.
					release(nullable(args, 0, ObjectJassValueVisitor.getInstance()));
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitPoolAddUnitType",
				(args, globalScope, triggerScope) -> {
					final CUnitPool pool = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					// A null pool makes the call do nothing instead of failing.
					if (pool != null) {
						// The integer in argument 1 becomes the War3ID, and the real in argument 2
						// is passed with it to add.
						pool.add(new War3ID(intArg(args, 1)), realArg(args, 2));
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("UnitPoolRemoveUnitType",
				(args, globalScope, triggerScope) -> {
					final CUnitPool pool = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (pool != null) {
						pool.remove(new War3ID(intArg(args, 1)));
					}
					return null;
				});

		// Item pools
		this.jassProgramVisitor.getJassNativeManager().createNative("CreateItemPool",
				(args, globalScope, triggerScope) -> newHandle(itemPoolType, new CItemPool()));
		// The item natives repeat the unit natives' steps, argument for argument, on CItemPool.
		this.jassProgramVisitor.getJassNativeManager().createNative("DestroyItemPool",
				(args, globalScope, triggerScope) -> {
					release(nullable(args, 0, ObjectJassValueVisitor.getInstance()));
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ItemPoolAddItemType",
				(args, globalScope, triggerScope) -> {
					final CItemPool pool = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (pool != null) {
						pool.add(new War3ID(intArg(args, 1)), realArg(args, 2));
					}
					return null;
				});
		this.jassProgramVisitor.getJassNativeManager().createNative("ItemPoolRemoveItemType",
				(args, globalScope, triggerScope) -> {
					final CItemPool pool = nullable(args, 0, ObjectJassValueVisitor.getInstance());
					if (pool != null) {
						pool.remove(new War3ID(intArg(args, 1)));
					}
					return null;
				});
	}
}
