package com.normerel.zalsalix.lua;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Loads the native Lua library.
 */
final class LuaNative {
	private static final String LIBRARY = "warsmashlua";
	/**
	 * Read and written only inside the synchronized load. It is set only after a library loads, so
	 * a failed attempt can be retried.
	 */
	private static boolean loaded;

	private LuaNative() {
	}

	/**
	 * Loads the library once: from the path in {@code zalsalix.lua.native} if set, else from
	 * {@code java.library.path}, else from a copy bundled on the classpath.
	 */
	public static synchronized void load() {
		if (loaded) {
			return;
		}
		final String override = System.getProperty("zalsalix.lua.native");
		if (override != null && !override.isEmpty()) {
			// An override that fails to load throws without trying the other sources.
			System.load(new File(override).getAbsolutePath());
			loaded = true;
			return;
		}
		try {
			System.loadLibrary(LIBRARY);
			loaded = true;
			return;
		} catch (final UnsatisfiedLinkError e) {
			// not on java.library.path: fall through to the classpath
			final String fileName = System.mapLibraryName(LIBRARY);
			final String resource = "/natives/" + platform() + "/" + fileName;
			try (InputStream in = LuaNative.class.getResourceAsStream(resource)) {
				if (in == null) {
					// When no bundled copy exists for this platform, the original link error is
					// rethrown.
					throw e;
				}
				// Keeps the extension on the temp file, such as ".so" from "libwarsmashlua.so".
				// The prefix must be at least three characters.
				final int dot = fileName.lastIndexOf('.');
				final Path temp = Files.createTempFile(fileName.substring(0, dot), fileName.substring(dot));
				Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
				// remove the temporary copy when the JVM exits
				temp.toFile().deleteOnExit();
				System.load(temp.toAbsolutePath().toString());
				loaded = true;
			} catch (final IOException ioException) {
				throw new UnsatisfiedLinkError("Cannot extract the Lua library: " + ioException);
			}
		}
	}

	/**
	 * The resource directory name for the running platform, such as {@code linux-x86_64}.
	 */
	public static String platform() {
		final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		final String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		// Any OS that is neither Windows nor macOS counts as Linux, and unknown architectures keep
		// their raw name. "Mac OS X" on "aarch64" gives "macos-arm64".
		final String osName = os.contains("win") ? "windows" : os.contains("mac") ? "macos" : "linux";
		final String archName = arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
				: arch.equals("aarch64") || arch.equals("arm64") ? "arm64" : arch;
		return osName + "-" + archName;
	}
}
