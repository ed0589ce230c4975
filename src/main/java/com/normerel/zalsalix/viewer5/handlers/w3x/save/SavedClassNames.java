/*
 * Decides whether a class name may be read from a save, and supplies an object stream that checks
 * every class descriptor against that rule before resolving it. A name passes if it starts with
 * one of the listed package prefixes or matches one of the exact single class names. Array names
 * are first unwrapped to their element type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class SavedClassNames {
	/**
	 * These are prefix matches, so any class under these packages passes, subpackages included.
	 */
	private static final String[] PACKAGES = { "com.normerel.", "com.badlogic.gdx.", "net.zalsalix.", "java.util.", "java.math.",
			"java.time." };
	private static final Set<String> LANG = new HashSet<>(Arrays.asList("java.lang.Object", "java.lang.String", "java.lang.Boolean",
			"java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
			"java.lang.Character", "java.lang.Number", "java.lang.Enum", "java.lang.Class", "java.lang.CharSequence",
			"java.lang.Comparable", "java.lang.Iterable", "java.lang.Runnable", "java.lang.StringBuilder",
			"java.lang.StringBuffer", "java.nio.ByteBuffer", "com.google.gson.internal.LinkedTreeMap"));

	private SavedClassNames() {
	}

	public static boolean allowed(final String className) {
		int depth = 0;

		// Array class names start with one '[' per dimension
		while (depth < className.length() && className.charAt(depth) == '[') {
			depth++;
		}

		if (depth > 0) {
			// A name made only of brackets, or one with more than 255 dimensions (the JVM limit),
			// is rejected.
			if (depth == className.length() || depth > 0xFF) {
				return false;
			}

			final char base = className.charAt(depth);

			if (base != 'L') {
				// A primitive array must have exactly one type code after the brackets: "[I" has
				// depth 1, length 2 and 'I' in the set, so it passes, while "[II" fails.
				return className.length() == depth + 1 && "ZBCSIJFD".indexOf(className.charAt(depth)) >= 0;
			}

			if (!className.endsWith(";")) {
				return false;
			}

			// Check the element class between 'L' and ';'
			return allowed(className.substring(depth + 1, className.length() - 1));
		}
		if (LANG.contains(className)) {
			return true;
		}

		for (final String packageName : PACKAGES) {
			if (className.startsWith(packageName)) {
				return true;
			}
		}

		return false;
	}

	public static void require(final String className) throws IOException {
		if (!allowed(className)) {
			throw new IOException("The class " + className + " is not one a save may name");
		}
	}

	static final class Stream extends ObjectInputStream {
		public Stream(final InputStream in) throws IOException {
			super(in);
		}

		@Override
		public Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// The check runs before the class is loaded, so a name outside the rule stops reading
			// with an IOException instead of resolving.
			require(desc.getName());

			return super.resolveClass(desc);
		}
	}
}
