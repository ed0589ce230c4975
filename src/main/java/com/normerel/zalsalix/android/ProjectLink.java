package com.normerel.zalsalix.android;

/**
 * The project identity: name and URL come from the native layer (the
 * w3aproject library) and are lightly validated here, falling back to
 * defaults when the library is absent.
 */
final class ProjectLink {
	private static final String URL_START = "https://";
	private static final String name;
	private static final String url;

	static {
		String resolvedName = "W3AndroidEngine";
		String resolvedUrl = "https://project.example/W3AndroidEngine";
		try {
			System.loadLibrary("w3aproject");
			final String nativeName = nativeName();
			final String nativeUrl = nativeUrl();
			if (nativeName != null && !nativeName.isEmpty())
				resolvedName = nativeName;
			if (nativeUrl != null && nativeUrl.startsWith(URL_START))
				resolvedUrl = nativeUrl;
		}
		catch (UnsatisfiedLinkError | RuntimeException ignored) {
			// missing or broken native code keeps the defaults
		}
		name = resolvedName;
		url = resolvedUrl;
	}

	private ProjectLink() {
	}

	public static String name() {
		return name;
	}

	/** The URL without its scheme. */
	public static String shortUrl() {
		// Both the default and any accepted native URL start with URL_START, so this always strips
		// it.
		return url.startsWith(URL_START) ? url.substring(URL_START.length()) : url;
	}

	public static String url() {
		return url;
	}

	private static native String nativeName();

	private static native String nativeUrl();
}
