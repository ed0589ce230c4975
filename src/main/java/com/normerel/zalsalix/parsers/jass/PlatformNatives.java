/*
 * Registers extra JASS natives with a program's native manager, each taking the argument list,
 * global scope and trigger scope and returning a JassValue or null. register builds one instance
 * and runs six groups: bit and float-bit tricks, string utilities, system queries, key-value
 * account storage, a named sync-data event and unit control. The helpers string, integer, real and
 * bool read arguments through the interpreter's value visitors, and text wraps results back. The
 * account map and sync listener map live in the instance. provides decides by name pattern whether
 * a native belongs to this family.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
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
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class PlatformNatives {
	private final JassProgram program;
	private final War3MapViewer viewer;
	private final CSimulation simulation;
	/**
	 * Backs every JNObject native: keys come from key(), and values are plain Java objects written
	 * by store or, for scores, raw ints.
	 */
	private final Map<String, Object> accounts = new HashMap<>();
	/**
	 * Maps a sync prefix to its triggers in registration order; a trigger registered twice appears
	 * twice and fires twice.
	 */
	private final Map<String, List<Trigger>> syncTriggers = new HashMap<>();
	/**
	 * Data of the DzSyncData call now firing; empty until the first sync and put back after each
	 * one.
	 */
	private String syncData = "";

	private PlatformNatives(final JassProgram program, final War3MapViewer viewer) {
		this.program = program;
		this.viewer = viewer;
		this.simulation = viewer.simulation;
	}

	private void add(final String name, final JassFunction fn) {
		this.program.getJassNativeManager().createNative(name, fn);
	}

	private static boolean bool(final List<JassValue> args, final int index) {
		return args.get(index).visit(BooleanJassValueVisitor.getInstance());
	}

	/**
	 * Formats the current time in the JVM default time zone; Locale.ROOT keeps the output
	 * independent of the host language.
	 */
	private static String dateTime(final String pattern) {
		return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
	}

	/**
	 * Each call builds two new CommonTriggerExecutionScope objects around the same trigger and
	 * caller scope, one for each scope parameter of Trigger.fire.
	 */
	private static void fire(final Trigger trigger, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		trigger.fire(globalScope, new CommonTriggerExecutionScope(trigger, triggerScope),
				new CommonTriggerExecutionScope(trigger, triggerScope));
	}

	private static int integer(final List<JassValue> args, final int index) {
		return args.get(index).visit(IntegerJassValueVisitor.getInstance());
	}

	// Storage key: "<kind>|<first argument>|<second argument>"
	private static String key(final String prefix, final List<JassValue> args) {
		// Example: kind "User" with arguments "3" and "gold" gives "User|3|gold".
		return prefix + "|" + string(args, 0) + "|" + string(args, 1);
	}

	private static JassValue stringLength(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as
		// 2.
		return IntegerJassValue.of(string(args, 0).length());
	}

	private static JassValue stringTrim(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return text(string(args, 0).trim());
	}

	private static JassValue stringTrimStart(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String value = string(args, 0);
		int start = 0;
		// Drops characters at or below U+0020, the same set String.trim removes, but only on the
		// left: "\t ab " becomes "ab ".
		while ((start < value.length()) && (value.charAt(start) <= ' ')) {
			start++;
		}
		return text(value.substring(start));
	}

	private static JassValue stringTrimEnd(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String value = string(args, 0);
		int end = value.length();
		// Mirror of trimStart from the right; an all-blank string runs end down to 0 and yields
		// "".
		while ((end > 0) && (value.charAt(end - 1) <= ' ')) {
			end--;
		}
		return text(value.substring(0, end));
	}

	private static JassValue stringContains(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return BooleanJassValue.of(string(args, 0).contains(string(args, 1)));
	}

	private static JassValue stringPos(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Gives -1 when the text is absent and 0 for an empty search string, as String.indexOf
		// does.
		return IntegerJassValue.of(string(args, 0).indexOf(string(args, 1)));
	}

	private static JassValue stringCount(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String value = string(args, 0);
		final String find = string(args, 1);
		int count = 0;
		// Counts non-overlapping matches by resuming after each hit: "aaaa" with "aa" gives 2, not
		// 3. An empty search string returns 0, since searching from from + 0 would find the same
		// spot forever.
		if (!find.isEmpty()) {
			int from = value.indexOf(find);
			while (from >= 0) {
				count++;
				from = value.indexOf(find, from + find.length());
			}
		}
		return IntegerJassValue.of(count);
	}

	private static JassValue stringSub(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String value = string(args, 0);
		// Start is clamped to 0..length and a negative length counts as 0, so substring never
		// throws: ("hello", 1, 3) gives "ell", ("hello", 9, 2) gives "" and ("hello", -2, 2) gives
		// "he".
		final int start = Math.max(0, Math.min(value.length(), integer(args, 1)));
		final int length = Math.max(0, integer(args, 2));
		// long arithmetic avoids overflow of start + length
		final int end = (int) Math.min((long) value.length(), (long) start + (long) length);
		return text(value.substring(start, end));
	}

	private static JassValue stringInsert(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String value = string(args, 0);
		// Out-of-range positions clamp to the nearest end: ("abc", 1, "X") gives "aXbc" and
		// ("abc", 99, "X") gives "abcX".
		final int index = Math.max(0, Math.min(value.length(), integer(args, 1)));
		return text(value.substring(0, index) + string(args, 2) + value.substring(index));
	}

	private static JassValue stringReplace(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String find = string(args, 1);
		// String.replace treats the search text literally and replaces every occurrence; an empty
		// search returns the input as is rather than inserting the replacement between every
		// character.
		return text(find.isEmpty() ? string(args, 0) : string(args, 0).replace(find, string(args, 2)));
	}

	private static JassValue stringReverse(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return text(new StringBuilder(string(args, 0)).reverse().toString());
	}

	private static JassValue stringSplit(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final String separator = string(args, 1);
		final int index = integer(args, 2);
		if (separator.isEmpty() || (index < 0)) {
			return text("");
		}
		// Pattern.quote makes the separator literal, and limit -1 keeps trailing empty parts:
		// "a,,b," split by "," gives a, "", b, "", so index 3 is "" and index 4, past the end, is
		// also "".
		final String[] parts = string(args, 0).split(Pattern.quote(separator), -1);
		return text(index < parts.length ? parts[index] : "");
	}

	private static JassValue stringRegex(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final int group = integer(args, 2);
		try {
			final Matcher matcher = Pattern.compile(string(args, 1)).matcher(string(args, 0));
			// Only the first match is used; group 0 is the whole match, and no match or a group
			// outside 0..groupCount returns "".
			if (matcher.find() && (group >= 0) && (group <= matcher.groupCount())) {
				final String value = matcher.group(group);
				// A group that exists but took no part in the match comes back null, e.g. group 2
				// of "(a)|(b)" against "a".
				return text(value == null ? "" : value);
			}
		} catch (final PatternSyntaxException error) {
			// A malformed pattern is logged and falls through to the empty result instead of
			// throwing into the script.
			Log.info("JNStringRegex: " + error.getDescription());
		}
		return text("");
	}

	private static JassValue stringToBase64(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Standard alphabet with padding over the UTF-8 bytes: "hi" gives "aGk=".
		return text(Base64.getEncoder().encodeToString(string(args, 0).getBytes(StandardCharsets.UTF_8)));
	}

	private static JassValue stringFromBase64(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		try {
			// Outer blanks are trimmed before decoding, decoded bytes are read as UTF-8, and any
			// input the basic decoder rejects yields "".
			return text(new String(Base64.getDecoder().decode(string(args, 0).trim()), StandardCharsets.UTF_8));
		} catch (final IllegalArgumentException ignored) {
			return text("");
		}
	}

	private static JassValue bitAnd(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return IntegerJassValue.of(integer(args, 0) & integer(args, 1));
	}

	private static JassValue bitOr(final List<JassValue> args, final GlobalScope g, final TriggerExecutionScope t) {
		return IntegerJassValue.of(integer(args, 0) | integer(args, 1));
	}

	private static JassValue bitXor(final List<JassValue> args, final GlobalScope g, final TriggerExecutionScope t) {
		return IntegerJassValue.of(integer(args, 0) ^ integer(args, 1));
	}

	private static JassValue bitShiftLeft(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Java uses only the low five bits of the shift count, so 1 shifted by 32 gives 1, and
		// bits pushed past bit 31 are lost.
		return IntegerJassValue.of(integer(args, 0) << integer(args, 1));
	}

	private static JassValue bitShiftRight(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Unsigned shift fills the top with zeros, so -8 shifted by 1 gives 2147483644 rather than
		// -4.
		return IntegerJassValue.of(integer(args, 0) >>> integer(args, 1));
	}

	private static JassValue integerToReal(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Reinterprets the integer's bits as a float instead of converting its value: 0x3F800000
		// gives 1.0, while 1 gives a tiny denormal.
		return RealJassValue.of(Float.intBitsToFloat(integer(args, 0)));
	}

	private static JassValue realToInteger(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Inverse of JNI2R: the real is narrowed to float and its raw bits returned, so 1.0 gives
		// 1065353216.
		return IntegerJassValue.of(Float.floatToRawIntBits((float) real(args, 0)));
	}

	// Packs four 8-bit channels into one ARGB integer
	private static JassValue packColor(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Each argument keeps only its low 8 bits, so (255, 16, 32, 48) gives 0xFF102030 and a
		// channel of 256 contributes 0.
		return IntegerJassValue
				.of(((integer(args, 0) & 0xff) << 24) | ((integer(args, 1) & 0xff) << 16)
						| ((integer(args, 2) & 0xff) << 8) | (integer(args, 3) & 0xff));
	}

	private static JassValue unixTime(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return IntegerJassValue.of((int) (System.currentTimeMillis() / 1000L));
	}

	private static JassValue serverUnixTime(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return IntegerJassValue.of((int) (System.currentTimeMillis() / 1000L));
	}

	private static JassValue localDateTime(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return text(dateTime("yyyy-MM-dd HH:mm:ss"));
	}

	private static JassValue serverTime(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return text(dateTime("yyyy-MM-dd HH:mm:ss"));
	}

	private static JassValue locale(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return text("enUS");
	}

	private static JassValue isWindowActive(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return BooleanJassValue.TRUE;
	}

	private static JassValue windowWidth(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final Graphics graphics = Gdx.graphics;
		// Gdx.graphics is null when no libGDX backend has started, and the size is then reported
		// as 0.
		return IntegerJassValue.of(graphics == null ? 0 : graphics.getWidth());
	}

	private static JassValue windowHeight(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		final Graphics graphics = Gdx.graphics;
		return IntegerJassValue.of(graphics == null ? 0 : graphics.getHeight());
	}

	private static JassValue executeFunc(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		// Looks up a user function by name; an unknown name makes the native do nothing. A found
		// function runs on a new thread built with the caller's trigger scope until that thread
		// sleeps, before this native returns.
		final Integer pointer = g.getUserFunctionInstructionPtr(string(args, 0));
		if (pointer != null) {
			g.runThreadUntilSleep(g.createThread(pointer, t));
		}
		return null;
	}

	// Memory natives are accepted but do nothing
	private static JassValue setMemory(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return null;
	}

	private static JassValue memorySetByte(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return null;
	}

	private static JassValue memorySetInteger(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return null;
	}

	private static JassValue memorySetReal(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return null;
	}

	private static JassValue memorySetString(final List<JassValue> args, final GlobalScope g,
			final TriggerExecutionScope t) {
		return null;
	}

	private JassValue localPlayer(final GlobalScope globalScope) {
		// Wraps the simulation player at the viewer's local player index as a "player" handle.
		return new HandleJassValue(globalScope.getHandleType("player"),
				this.simulation.getPlayer(this.viewer.getLocalPlayerIndex()));
	}

	/**
	 * Matches Dz, EX or JN followed by an uppercase letter, or one of seven exact names:
	 * "JNStringLength" and "BitOr" match, while "JN", "Dzx" and "BitNot" do not.
	 */
	public static boolean provides(final String nativeName) {
		for (final String prefix : new String[] { "Dz", "EX", "JN" }) {
			if (nativeName.startsWith(prefix) && (nativeName.length() > prefix.length())
					&& Character.isUpperCase(nativeName.charAt(prefix.length()))) {
				return true;
			}
		}
		for (final String exact : new String[] { "BitAnd", "BitOr", "BitXor", "BitShiftL", "BitShiftR",
				"IsHostPlayer", "IsReplayMode" }) {
			if (exact.equals(nativeName)) {
				return true;
			}
		}
		return false;
	}

	private static double real(final List<JassValue> args, final int index) {
		return args.get(index).visit(RealJassValueVisitor.getInstance());
	}

	public static void register(final JassProgram program, final War3MapViewer viewer) {
		// All storage and sync listeners live in this instance, so natives from another register
		// call do not see them.
		final PlatformNatives natives = new PlatformNatives(program, viewer);
		natives.registerBits();
		natives.registerStrings();
		natives.registerSystem();
		natives.registerAccounts();
		natives.registerSync();
		natives.registerUnits();
	}

	private void registerAccounts() {
		// Each iteration's kind is captured by its lambdas, giving two independent sets of ten
		// natives whose keys start with "User|" or "Character|".
		for (final String kind : new String[] { "User", "Character" }) {
			final String prefix = "JNObject" + kind;
			add(prefix + "SetInt", (a, g, t) -> {
				store(kind, a, IntegerJassValue.of(integer(a, 2)));
				return null;
			});
			// Getters check the stored object's type and fall back to 0, 0.0, "" or false, so
			// GetInt on a key last set by SetString returns 0.
			add(prefix + "GetInt", (a, g, t) -> {
				final Object value = accounts.get(key(kind, a));
				return IntegerJassValue.of(value instanceof Integer ? (Integer) value : 0);
			});
			add(prefix + "SetReal", (a, g, t) -> {
				store(kind, a, RealJassValue.of(real(a, 2)));
				return null;
			});
			add(prefix + "GetReal", (a, g, t) -> {
				final Object value = accounts.get(key(kind, a));
				return RealJassValue.of(value instanceof Double ? (Double) value : 0D);
			});
			add(prefix + "SetString", (a, g, t) -> {
				store(kind, a, text(string(a, 2)));
				return null;
			});
			add(prefix + "GetString", (a, g, t) -> {
				final Object value = accounts.get(key(kind, a));
				return text(value instanceof String ? (String) value : "");
			});
			add(prefix + "SetBoolean", (a, g, t) -> {
				store(kind, a, BooleanJassValue.of(bool(a, 2)));
				return null;
			});
			add(prefix + "GetBoolean", (a, g, t) -> {
				final Object value = accounts.get(key(kind, a));
				return BooleanJassValue.of(Boolean.TRUE.equals(value));
			});
			add(prefix + "RemoveField", (a, g, t) -> {
				accounts.remove(key(kind, a));
				return null;
			});
			// Removes every field stored under this kind and first argument
			add(prefix + "ClearField", (a, g, t) -> {
				// The trailing separator keeps first argument "1" from also clearing keys under
				// "10": "User|1|" is not a prefix of "User|10|gold".
				final String prefixKey = kind + "|" + string(a, 0) + "|";
				accounts.keySet().removeIf(k -> k.startsWith(prefixKey));
				return null;
			});
		}
		// Scores use kind "Score", a key space neither ClearField touches, and store the int
		// directly.
		add("JNObjectScoreSet", (a, g, t) -> {
			accounts.put(key("Score", a), integer(a, 2));
			return null;
		});
		add("JNObjectScoreAdd", (a, g, t) -> {
			final Object value = accounts.get(key("Score", a));
			// A missing or non-integer entry counts as 0, so the first add on a key sets it; the
			// int sum wraps on overflow.
			accounts.put(key("Score", a), (value instanceof Integer ? (Integer) value : 0) + integer(a, 2));
			return null;
		});
		add("JNObjectScoreGet", (a, g, t) -> {
			final Object value = accounts.get(key("Score", a));
			return IntegerJassValue.of(value instanceof Integer ? (Integer) value : 0);
		});
	}

	private void registerBits() {
		add("BitAnd", PlatformNatives::bitAnd);
		add("BitOr", PlatformNatives::bitOr);
		add("BitXor", PlatformNatives::bitXor);
		add("BitShiftL", PlatformNatives::bitShiftLeft);
		add("BitShiftR", PlatformNatives::bitShiftRight);
		add("JNI2R", PlatformNatives::integerToReal);
		add("JNR2I", PlatformNatives::realToInteger);
		add("DzGetColor", PlatformNatives::packColor);
	}

	private void registerStrings() {
		add("JNStringLength", PlatformNatives::stringLength);
		add("JNStringTrim", PlatformNatives::stringTrim);
		add("JNStringTrimStart", PlatformNatives::stringTrimStart);
		add("JNStringTrimEnd", PlatformNatives::stringTrimEnd);
		add("JNStringContains", PlatformNatives::stringContains);
		add("JNStringPos", PlatformNatives::stringPos);
		add("JNStringCount", PlatformNatives::stringCount);
		add("JNStringSub", PlatformNatives::stringSub);
		add("JNStringInsert", PlatformNatives::stringInsert);
		add("JNStringReplace", PlatformNatives::stringReplace);
		add("JNStringReverse", PlatformNatives::stringReverse);
		add("JNStringSplit", PlatformNatives::stringSplit);
		add("JNStringRegex", PlatformNatives::stringRegex);
		add("JNStringToBase64", PlatformNatives::stringToBase64);
		add("JNStringFromBase64", PlatformNatives::stringFromBase64);
	}

	private void registerSync() {
		add("DzTriggerRegisterSyncData", (a, g, t) -> {
			final Trigger trigger = a.get(0).visit(ObjectJassValueVisitor.getInstance());
			if (trigger != null) {
				// Keyed by the second argument; no native in this class removes entries from these
				// lists.
				syncTriggers.computeIfAbsent(string(a, 1), k -> new ArrayList<>()).add(trigger);
			}
			return null;
		});
		add("DzSyncData", (a, g, t) -> {
			// Fires only triggers registered under exactly the first argument; with no listeners
			// the data is dropped and syncData is left alone.
			final List<Trigger> triggers = syncTriggers.get(string(a, 0));
			if (triggers == null) {
				return null;
			}
			// The data is visible to the fired triggers and restored afterwards
			final String previous = syncData;
			syncData = string(a, 1);
			try {
				// Triggers fire one after another on the calling thread; iterating a copy lets a
				// fired trigger register new listeners without a ConcurrentModificationException,
				// and those new ones wait for the next sync.
				for (final Trigger trigger : new ArrayList<>(triggers)) {
					if (trigger.isEnabled()) {
						fire(trigger, g, t);
					}
				}
			} finally {
				// Restoring in finally lets a DzSyncData nested inside a fired trigger carry its
				// own data and brings the outer data back even if a trigger throws.
				syncData = previous;
			}
			return null;
		});
		add("DzGetTriggerSyncData", (a, g, t) -> text(syncData));
		add("DzGetTriggerSyncPlayer", (a, g, t) -> localPlayer(g));
	}

	private void registerSystem() {
		add("IsHostPlayer", (a, g, t) -> BooleanJassValue.TRUE);
		add("IsReplayMode", (a, g, t) -> BooleanJassValue.of(viewer.isReplayPlayback()));
		add("JNGetLocalUnixTime", PlatformNatives::unixTime);
		add("JNServerUnixTime", PlatformNatives::serverUnixTime);
		add("JNGetLocalDateTime", PlatformNatives::localDateTime);
		add("JNServerTime", PlatformNatives::serverTime);
		add("DzGetLocale", PlatformNatives::locale);
		add("DzIsWindowActive", PlatformNatives::isWindowActive);
		add("DzGetWindowWidth", PlatformNatives::windowWidth);
		add("DzGetWindowHeight", PlatformNatives::windowHeight);
		add("DzExecuteFunc", PlatformNatives::executeFunc);
		add("JNMemorySetByte", PlatformNatives::memorySetByte);
		add("JNMemorySetInteger", PlatformNatives::memorySetInteger);
		add("JNMemorySetReal", PlatformNatives::memorySetReal);
		add("JNMemorySetString", PlatformNatives::memorySetString);
		add("DzSetMemory", PlatformNatives::setMemory);
	}

	private void registerUnits() {
		add("DzSetUnitPosition", (a, g, t) -> {
			final CUnit unit = a.get(0).visit(ObjectJassValueVisitor.getInstance());
			if (unit != null) {
				// The move runs with region events deferred, and the flag is cleared once the
				// position and unstuck check are done.
				unit.setRegionEventsDeferred(true);
				unit.setPointAndCheckUnstuck((float) real(a, 1), (float) real(a, 2), simulation);
				unit.setRegionEventsDeferred(false);
			}
			return null;
		});
		add("EXPauseUnit", (a, g, t) -> {
			final CUnit unit = a.get(0).visit(ObjectJassValueVisitor.getInstance());
			if (unit != null) {
				unit.pauseByScript(bool(a, 1), simulation);
			}
			return null;
		});
		add("EXSetUnitFacing", (a, g, t) -> {
			final CUnit unit = a.get(0).visit(ObjectJassValueVisitor.getInstance());
			if (unit != null) {
				// A duration of 0 is passed to the timed facing call; a null unit makes this
				// native do nothing, like its neighbours.
				simulation.setUnitFacingTimed(unit, (float) real(a, 1), 0);
			}
			return null;
		});
	}

	// Stores the value as a plain Java Integer, Double, String or Boolean
	private void store(final String kind, final List<JassValue> args, final JassValue value) {
		// Integer, real and string values are unwrapped by type; anything else, a boolean from
		// SetBoolean, goes through the boolean visitor.
		final Object stored = value instanceof IntegerJassValue ? ((IntegerJassValue) value).getValue()
				: value instanceof RealJassValue ? ((RealJassValue) value).getValue()
						: value instanceof StringJassValue ? ((StringJassValue) value).getValue()
								: value.visit(BooleanJassValueVisitor.getInstance());
		accounts.put(key(kind, args), stored);
	}

	private static String string(final List<JassValue> args, final int index) {
		final JassValue value = args.get(index);
		// A null argument, or a value the visitor maps to null, reads as "", so the string natives
		// above never see null.
		final String string = value == null ? null : value.visit(StringJassValueVisitor.getInstance());
		return string == null ? "" : string;
	}

	private static JassValue text(final String value) {
		return StringJassValue.of(value);
	}
}
