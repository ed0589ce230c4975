/*
 * Registers the number and string natives into the program's native manager when register is
 * called. Each native is a lambda that reads its arguments by index through the helpers inherited
 * from CommonNatives and wraps its result in a script value. The one-argument real functions share
 * the math helper, and math, Atan2 and Pow all send their result through real, so every
 * trigonometric or power result gets the same rounding. SubString and StringLength work on the
 * UTF-8 bytes of a string, and the localized natives look keys up through the game interface when
 * there is one.
 */
package com.normerel.zalsalix.parsers.jass;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.util.JassNumbers;
import com.normerel.interpreter.ast.util.JassStringHash;
import com.normerel.interpreter.ast.util.JassStrings;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;

/**
 * Registers the JASS natives of numbers and strings: the trigonometry and powers of reals, the
 * conversions between integers, reals and strings as the game writes and reads them
 * ({@link JassNumbers}), and the strings' parts, lengths, case, hashes and localized texts. A
 * script string is UTF-8 bytes: lengths and parts count bytes.
 */
final class ConversionNatives extends CommonNatives {
	/** The decimals that R2S writes. */
	private static final int R2S_PRECISION = 3;

	public ConversionNatives(final Jass2.CommonEnvironment environment) {
		super(environment);
	}

	@Override
	public void register() {
		// Every native below goes into this one manager; register must run after the program's
		// common declarations have been parsed.
		final JassNativeManager natives = this.jassProgramVisitor.getJassNativeManager();
		math(natives, "Deg2Rad", Math::toRadians);
		math(natives, "Rad2Deg", Math::toDegrees);
		// StrictMath gives the same bits on every platform, so scripts that do the same sums agree
		// across machines.
		math(natives, "Sin", StrictMath::sin);
		math(natives, "Cos", StrictMath::cos);
		math(natives, "Tan", StrictMath::tan);
		math(natives, "Asin", StrictMath::asin);
		math(natives, "Acos", StrictMath::acos);
		math(natives, "Atan", StrictMath::atan);
		math(natives, "SquareRoot", StrictMath::sqrt);
		natives.createNative("Atan2", (args, globalScope, triggerScope) -> real(
				StrictMath.atan2(realArg(args, 0), realArg(args, 1))));
		natives.createNative("Pow", (args, globalScope, triggerScope) -> real(
				StrictMath.pow(realArg(args, 0), realArg(args, 1))));
		// Integers do not pass through real: JassNumbers.fromInt converts them, so I2R gets no
		// single-precision rounding.
		natives.createNative("I2R",
				(args, globalScope, triggerScope) -> RealJassValue.of(JassNumbers.fromInt(intArg(args, 0))));
		// Toward zero, as a cast does.
		natives.createNative("R2I", (args, globalScope, triggerScope) -> IntegerJassValue.of((int) realArg(args, 0)));
		natives.createNative("I2S",
				(args, globalScope, triggerScope) -> StringJassValue.of(Integer.toString(intArg(args, 0))));
		// R2S uses the same formatter as R2SW, with width 0 and R2S_PRECISION decimals fixed.
		natives.createNative("R2S", (args, globalScope, triggerScope) -> StringJassValue
				.of(JassNumbers.format(realArg(args, 0), 0, R2S_PRECISION)));
		natives.createNative("R2SW", (args, globalScope, triggerScope) -> StringJassValue
				.of(JassNumbers.format(realArg(args, 0), intArg(args, 1), intArg(args, 2))));
		// What does not read as a number reads as far as it does: "12abc" is 12, "abc" is 0.
		natives.createNative("S2I",
				(args, globalScope, triggerScope) -> IntegerJassValue.of(JassNumbers.stringToInt(stringArg(args, 0))));
		natives.createNative("S2R",
				(args, globalScope, triggerScope) -> RealJassValue.of(JassNumbers.stringToReal(stringArg(args, 0))));
		// The bytes from start up to end, both kept within the string; a null string stays null.
		natives.createNative("SubString", (args, globalScope, triggerScope) -> {
			final String source = stringArg(args, 0);
			if (source == null) {
				return StringJassValue.NULL;
			}
			// Indices count bytes, so a character that UTF-8 writes in two bytes takes two
			// positions.
			final byte[] bytes = JassStrings.toBytes(source);
			// Start is clamped to 0..length, and end to start..length. For the 5-byte "hello",
			// start -2 and end 10 give bytes 0 to 5, the whole string; start 4 and end 2 raise end
			// to 4, giving an empty string rather than an error.
			final int start = Math.min(Math.max(intArg(args, 1), 0), bytes.length);
			final int end = Math.min(Math.max(intArg(args, 2), start), bytes.length);
			return StringJassValue.of(JassStrings.fromBytes(bytes, start, end - start));
		});
		natives.createNative("StringLength", (args, globalScope, triggerScope) -> {
			final String string = stringArg(args, 0);
			// A null string has length 0, not an error.
			return IntegerJassValue.of(string == null ? 0 : JassStrings.toBytes(string).length);
		});
		natives.createNative("StringCase", (args, globalScope, triggerScope) -> {
			final String string = stringArg(args, 0);
			if (string == null) {
				return StringJassValue.NULL;
			}
			return StringJassValue.of(booleanArg(args, 1) ? string.toUpperCase(Locale.ROOT)
					: string.toLowerCase(Locale.ROOT));
		});
		natives.createNative("StringHash",
				(args, globalScope, triggerScope) -> IntegerJassValue.of(JassStringHash.hash(stringArg(args, 0))));
		natives.createNative("GetLocalizedString",
				(args, globalScope, triggerScope) -> StringJassValue.of(localized(stringArg(args, 0))));
		// The hotkey of a localized text is its first letter.
		natives.createNative("GetLocalizedHotkey", (args, globalScope, triggerScope) -> {
			final String text = localized(stringArg(args, 0));
			// codePointAt takes the whole first character, even one that Java stores as two chars;
			// a null or empty text gives hotkey 0.
			return IntegerJassValue.of((text == null) || text.isEmpty() ? 0 : text.codePointAt(0));
		});
	}

	/** The text of a key of the game's string lists (or of the map's strings); the key where none has it. */
	private String localized(final String key) {
		// With no game interface, or for a null key, the key comes back unchanged, so
		// GetLocalizedString then returns its own argument.
		return (this.gameUI == null) || (key == null) ? key : this.gameUI.getDisplayedTrigStr(key);
	}

	/**
	 * Registers a one-real native whose result passes through real, like every trigonometric
	 * native above.
	 */
	private static void math(final JassNativeManager natives, final String name, final DoubleUnaryOperator function) {
		natives.createNative(name,
				(args, globalScope, triggerScope) -> real(function.applyAsDouble(realArg(args, 0))));
	}

	/** A result as a script's real: single precision, and 0 for what is no number (the root of -1). */
	private static RealJassValue real(final double value) {
		return RealJassValue.of(JassNumbers.round(value));
	}
}
