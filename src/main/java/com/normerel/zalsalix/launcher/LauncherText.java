package com.normerel.zalsalix.launcher;

import java.io.IOException;
import java.io.InputStream;

/**
 * A UI string in the current language, from the installed source or, by
 * default, from the embedded {@code /strings.xml}.
 */
public final class LauncherText {

	public interface Source {

		String get(String key, Object... args);

	}

	/**
	 * Volatile, so a source installed by use is seen by other threads.
	 */
	private static volatile Source source;

	private LauncherText() {
	}

	private static Source fromStrings(final LauncherStrings strings) {
		return (key, args) -> lookup(strings, key, args);
	}

	/**
	 * The string for {@code key}; the key itself when no strings could be loaded.
	 */
	public static String get(final String key, final Object... args) {
		final Source active = source();
		return (active == null) ? key : active.get(key, args);
	}

	private static String lookup(final LauncherStrings strings, final String key, final Object[] args) {
		// Without args the text is not formatted, so a literal '%' needs no escaping there.
		return (args.length == 0) ? strings.get(key) : strings.get(key, args);
	}

	private static Source source() {
		Source resolved = source;
		if (resolved == null) {
			// Lazily load the embedded strings on first use.
			try (InputStream stream = LauncherText.class.getResourceAsStream("/strings.xml")) {
				// A missing resource leaves source unset, and the load is tried again on the next
				// call.
				if (stream != null) {
					resolved = fromStrings(new LauncherStrings(stream));
					source = resolved;
				}
			}
			catch (final IOException ignored) {
				// Left unset; keys are returned as they are.
			}
		}
		return resolved;
	}

	public static void use(final Source newSource) {
		source = newSource;
	}

	public static void use(final LauncherStrings strings) {
		source = fromStrings(strings);
	}

}
