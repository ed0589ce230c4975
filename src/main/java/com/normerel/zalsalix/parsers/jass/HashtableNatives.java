/*
 * Registers the hashtable natives in families. The kind helper makes the save, load, have-saved
 * and remove-saved natives of one value kind. A loop over HANDLES makes a save native and, except
 * for Agent, a load native for each handle name; all handle natives store under the shared
 * CHashtable.HANDLE slot. Every native reads the table at argument 0 and the parent and child keys
 * at 1 and 2. Loads fall back to a per-native default when nothing is stored. HaveSaved natives
 * call load with a null default, so a missing entry shows as null. A null table makes every native
 * do nothing and answer its default.
 */
package com.normerel.zalsalix.parsers.jass;

import java.util.List;

import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.CHashtable;

/**
 * Registers the JASS natives of hashtables ({@link CHashtable}): values saved under a parent and a
 * child key, each kind of value apart, read back, tested, removed and flushed. A value never saved
 * reads as 0, false, null or the null handle of the native's type.
 */
final class HashtableNatives extends CommonNatives {
	/**
	 * The handle kinds of the Save and Load natives (SaveUnitHandle, LoadUnitHandle...) with their
	 * types; an agent is only saved.
	 */
	private static final String[][] HANDLES = { { "Player", "player" }, { "Widget", "widget" },
			{ "Destructable", "destructable" }, { "Item", "item" }, { "Unit", "unit" }, { "Ability", "ability" },
			{ "Timer", "timer" }, { "Trigger", "trigger" }, { "TriggerCondition", "triggercondition" },
			{ "TriggerAction", "triggeraction" }, { "TriggerEvent", "event" }, { "Force", "force" },
			{ "Group", "group" }, { "Location", "location" }, { "Rect", "rect" }, { "BooleanExpr", "boolexpr" },
			{ "Sound", "sound" }, { "Effect", "effect" }, { "UnitPool", "unitpool" }, { "ItemPool", "itempool" },
			{ "Quest", "quest" }, { "QuestItem", "questitem" }, { "DefeatCondition", "defeatcondition" },
			{ "TimerDialog", "timerdialog" }, { "Leaderboard", "leaderboard" }, { "Multiboard", "multiboard" },
			{ "MultiboardItem", "multiboarditem" }, { "Trackable", "trackable" }, { "Dialog", "dialog" },
			{ "Button", "button" }, { "TextTag", "texttag" }, { "Lightning", "lightning" }, { "Image", "image" },
			{ "Ubersplat", "ubersplat" }, { "Region", "region" }, { "FogState", "fogstate" },
			{ "FogModifier", "fogmodifier" }, { "Hashtable", "hashtable" }, { "Frame", "framehandle" },
			{ "Agent", null } };

	public HashtableNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		final JassNativeManager natives = this.jassProgramVisitor.getJassNativeManager();
		final HandleJassType hashtableType = type("hashtable");
		// Each call makes a new, separate CHashtable under a new hashtable handle.
		natives.createNative("InitHashtable",
				(args, globalScope, triggerScope) -> newHandle(hashtableType, new CHashtable()));
		kind(natives, "Integer", CHashtable.INTEGER, IntegerJassValue.ZERO);
		kind(natives, "Real", CHashtable.REAL, RealJassValue.ZERO);
		kind(natives, "Boolean", CHashtable.BOOLEAN, BooleanJassValue.FALSE);
		kind(natives, "Str", CHashtable.STRING, StringJassValue.NULL);
		// Every handle name stores in the same HANDLE slot. A unit saved under keys (1, 2) is
		// therefore what LoadTimerHandle(1, 2) returns too, as the stored value itself.
		for (final String[] handle : HANDLES) {
			// Saving a handle tells whether it was saved.
			natives.createNative("Save" + handle[0] + "Handle", (args, globalScope, triggerScope) -> {
				final CHashtable table = nullable(args, 0, ObjectJassValueVisitor.getInstance());
				if (table != null) {
					// The script value at index 3 is stored as it is, handle type included.
					table.save(CHashtable.HANDLE, intArg(args, 1), intArg(args, 2), args.get(3));
				}
				// The answer is true whenever the table is not null.
				return BooleanJassValue.of(table != null);
			});
			// Agent's type is null, so it gets a save native and no load native.
			if (handle[1] != null) {
				natives.createNative("Load" + handle[0] + "Handle", (args, globalScope, triggerScope) -> load(args,
						CHashtable.HANDLE, globalScope.getHandleType(handle[1]).getNullValue()));
			}
		}
		natives.createNative("HaveSavedHandle", (args, globalScope, triggerScope) -> BooleanJassValue
				.of(load(args, CHashtable.HANDLE, null) != null));
		natives.createNative("RemoveSavedHandle", (args, globalScope, triggerScope) -> remove(args, CHashtable.HANDLE));
		natives.createNative("FlushParentHashtable", (args, globalScope, triggerScope) -> {
			final CHashtable table = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (table != null) {
				// flushAll clears the whole table; the table object and its handle stay in use.
				table.flushAll();
			}
			return null;
		});
		natives.createNative("FlushChildHashtable", (args, globalScope, triggerScope) -> {
			final CHashtable table = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (table != null) {
				// Only the entries under the key at index 1 are flushed.
				table.flushChild(intArg(args, 1));
			}
			return null;
		});
	}

	/**
	 * The Save, Load, HaveSaved and RemoveSaved natives of a kind of value; the names of saving and
	 * loading a string end in Str, the others in String.
	 */
	private static void kind(final JassNativeManager natives, final String name, final int type, final JassValue never) {
		// SaveStr answers whether the table was not null; the other Save natives return null, as
		// natives with no result do here.
		natives.createNative("Save" + name, (args, globalScope, triggerScope) -> {
			final CHashtable table = nullable(args, 0, ObjectJassValueVisitor.getInstance());
			if (table != null) {
				table.save(type, intArg(args, 1), intArg(args, 2), args.get(3));
			}
			return type == CHashtable.STRING ? BooleanJassValue.of(table != null) : null;
		});
		natives.createNative("Load" + name, (args, globalScope, triggerScope) -> load(args, type, never));
		// For "Str" the natives are SaveStr, LoadStr, HaveSavedString and RemoveSavedString. For
		// "Integer" all four use Integer: SaveInteger, LoadInteger, HaveSavedInteger and
		// RemoveSavedInteger.
		final String other = type == CHashtable.STRING ? "String" : name;
		natives.createNative("HaveSaved" + other,
				(args, globalScope, triggerScope) -> BooleanJassValue.of(load(args, type, null) != null));
		natives.createNative("RemoveSaved" + other, (args, globalScope, triggerScope) -> remove(args, type));
	}

	private static JassValue load(final List<JassValue> args, final int type, final JassValue never) {
		final CHashtable table = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		// A null table reads as nothing stored, so the default comes back.
		final JassValue value = table == null ? null : table.load(type, intArg(args, 1), intArg(args, 2));
		return value == null ? never : value;
	}

	private static JassValue remove(final List<JassValue> args, final int type) {
		final CHashtable table = nullable(args, 0, ObjectJassValueVisitor.getInstance());
		if (table != null) {
			// A null table makes this a no-op; the native always returns null.
			table.remove(type, intArg(args, 1), intArg(args, 2));
		}
		return null;
	}
}
