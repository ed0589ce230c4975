package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** The launcher update check: finds the latest release of the repository, compares the versions
 * and downloads the APK of the release.
 * <p>
 * A version is {@code major.minor.patch} with an optional prefix {@code v}. A {@code -hotfixN}
 * suffix ranks above the same core version: {@code "0.3.0-hotfix15"} is newer than
 * {@code "0.3.0"}, and {@code "0.3.0-hotfix3"} is newer than {@code "0.3.0-hotfix2"}.
 * <p>
 * The system property {@value #FAKE_PROPERTY} fakes the answer of the check:
 * <dl>
 *   <dt>{@code ratelimit}</dt>
 *   <dd>the API limit is reached and the release is unknown,</dd>
 *   <dt>{@code ratelimit:7.7.7}</dt>
 *   <dd>the API limit is reached, and the web page points to a release with this tag,</dd>
 *   <dt>{@code 2.0.0}, {@code vX.Y.Z}, {@code X.Y.Z}</dt>
 *   <dd>a release of this version without an APK.</dd>
 * </dl> */
public final class UpdateCheck {
	/** The {@code zalsalix.fakeUpdate} property described in the class javadoc. */
	public static final String FAKE_PROPERTY = "zalsalix.fakeUpdate";
	/** A scheme and host, such as {@code http://127.0.0.1:8080}, that every address of the check goes to instead. */
	public static final String SERVER_PROPERTY = "zalsalix.updateServer";
	private static final String FAKE_RATE_LIMIT = "ratelimit";

	/**
	 * Shared by the download and the hashing loops.
	 */
	private static final int BUFFER = 64 * 1024;

	/** A longer answer of the API is not taken as a release. */
	private static final long MAX_BODY = 4L * 1024 * 1024;

	/** Who is polling us */
	private static final String USER_AGENT = "W3AndroidEngine-launcher";

	/** The fallback page: requires no GitHub API */
	private static final String LATEST_PAGE = "https://github.com/example-owner/W3AndroidEngine/releases/latest";

	private static final String RELEASES_PAGE = "https://github.com/example-owner/W3AndroidEngine/releases";

	private static final String TAG_MARKER = "/releases/tag/";

	/** The GitHub Releases API address of the latest release */
	public static final String RELEASES_URL =
			"https://api.github.com/repos/example-owner/W3AndroidEngine/releases/latest";

	/** Set when the user has dismissed the offer of an unknown release in this session */
	private static volatile boolean unknownDismissed;

	/** The answer of the API when its limit is reached; recognized by identity */
	private static final Release RATE_LIMITED = unknownRelease();

	/** The progress and the cancellation of the download. */
	public interface Progress {
		/** Whether the user has cancelled the download. */
		boolean cancelled();

		/**
		 * The total is the declared size of the APK.
		 */
		void update(long received, long total);
	}

	/** A release found by the check. */
	public static final class Release {
		/** As it has come from the GitHub tag: with the prefix {@code v}, if one was there. Empty for
		 * an unknown release. */
		public final String tag;

		/** The address of the release page for the user fallback. */
		public final String pageUrl;

		/** As it came from the repository; {@code null} if there is no APK in the release. */
		public final String apkName;

		/** The file address; {@code null}, as well as {@link #apkName}. */
		public final String apkUrl;

		/** The declared size: a limit of the download and a check against truncation; {@code 0} without an APK. */
		public final long apkSize;

		/** The SHA-256, if GitHub provided it, otherwise {@code null}: the download is checked against it when present. */
		public final String apkSha256;

		private final boolean unknown;

		/**
		 * Lets a release without an APK be offered when requireRunning is false.
		 */
		private final boolean pageOnly;

		private Release(String tag, String pageUrl, String apkName, String apkUrl, long apkSize, String apkSha256,
				boolean unknown, boolean pageOnly) {
			this.tag = tag;
			this.pageUrl = pageUrl;
			this.apkName = apkName;
			this.apkUrl = apkUrl;
			this.apkSize = apkSize;
			this.apkSha256 = apkSha256;
			this.unknown = unknown;
			this.pageOnly = pageOnly;
		}

		/** Whether it is possible to download and install the release, and not just go to the web page. */
		public boolean hasApk() {
			// A zero-size asset is not downloadable, since the size bounds and checks the
			// download.
			return apkUrl != null && apkSize > 0;
		}

		/** Whether the check failed and neither version nor file is known. */
		public boolean isUnknown() {
			return unknown;
		}

		public Release(String tag, String pageUrl, String apkName, String apkUrl, long apkSize) {
			this(tag, pageUrl, apkName, apkUrl, apkSize, null, false, false);
		}

		public Release(String tag, String pageUrl, String apkName, String apkUrl, long apkSize, String apkSha256) {
			this(tag, pageUrl, apkName, apkUrl, apkSize, apkSha256, false, false);
		}

		public Release(String tag, String pageUrl, boolean unknown, boolean pageOnly) {
			this(tag, pageUrl, null, null, 0, null, unknown, pageOnly);
		}
	}

	private UpdateCheck() {
	}

	/** The release standing for a check that could not tell the version. */
	public static Release unknownRelease() {
		// A new object on each call; see the identity check in fetchLatest.
		return new Release("", RELEASES_PAGE, true, false);
	}

	/** The unknown release is no longer offered in this session. */
	public static void dismissUnknown() {
		// Static and volatile: one flag per process, visible across threads.
		unknownDismissed = true;
	}

	/** The unknown release is offered again. */
	public static void resetSession() {
		unknownDismissed = false;
	}

	/** Whether the release is offered to the user running the version {@code running}.
	 * @param ignored the only version the user has chosen to ignore */
	public static boolean offers(String running, Release found, String ignored) {
		return offers(running, found, ignored, true);
	}

	public static boolean offers(String running, Release found, String ignored, boolean requireRunning) {
		return offers(rank(running), found, ignored, requireRunning);
	}

	/** The same by the version code, when the version name is missing or not parsed. */
	public static boolean offers(int versionCode, Release found, String ignored, boolean requireRunning) {
		return offers(codeRank(versionCode), found, ignored, requireRunning);
	}

	/** The version name is used when it parses, otherwise the version code. */
	public static boolean offers(String running, int versionCode, Release found, String ignored,
			boolean requireRunning) {
		int[] rank = rank(running);
		return offers(rank == null ? codeRank(versionCode) : rank, found, ignored, requireRunning);
	}

	/** With {@code requireRunning} any newer release is offered, but only against a known running version;
	 * otherwise only a release with an APK or a page, and an unknown running version takes any of them. */
	private static boolean offers(int[] running, Release found, String ignored, boolean requireRunning) {
		if (found == null) {
			return false;
		}
		if (found.unknown) {
			// Offered regardless of versions and of the ignored one, until dismissUnknown().
			return !unknownDismissed;
		}
		// The ignored version is not offered, whatever its spelling
		if (ignored != null && !ignored.isEmpty() && compare(found.tag, ignored) == 0) {
			return false;
		}
		int[] available = rank(found.tag);
		// A tag that parses to 0.0.0 with no hotfix, such as "v0", is never offered.
		if (available == null || (available[0] | available[1] | available[2] | available[3]) == 0) {
			return false;
		}
		if (requireRunning) {
			// An unparsed running version offers nothing in this mode.
			return running != null && compareRanks(available, running) > 0;
		}
		return (found.hasApk() || found.pageOnly)
				&& (running == null || compareRanks(available, running) > 0);
	}

	/** Whether the answer of the API means that its limit is reached. */
	public static boolean isRateLimited(int status, String remaining, String message) {
		if (status == 429) {
			return true;
		}
		// A 403 counts only with no requests left or with a rate-limit message: other access problems arrive there too
		if (status == 403) {
			// A missing remaining header does not count; it is trimmed before comparing with "0".
			return "0".equals(remaining == null ? null : remaining.trim())
					|| (message != null && message.toLowerCase(Locale.ROOT).contains("rate limit"));
		}
		return false;
	}

	/** The marker of a hotfix after the core version. */
	private static final String HOTFIX = "-hotfix";

	/** The number N of a "{@value #HOTFIX}N" suffix; {@code 1} without digits, {@code 0} without the marker or when a letter follows it. */
	public static int hotfix(String version) {
		int[] core = parse(version);
		if (core == null) {
			return 0;
		}
		String lowered = version.trim().toLowerCase(Locale.ROOT);
		int from = lowered.indexOf(HOTFIX);
		if (from < 0) {
			return 0;
		}
		int index = from + HOTFIX.length();
		// "-hotfixa" gives 0 and so ranks as the plain core version.
		if (index < lowered.length() && Character.isLetter(lowered.charAt(index))) {
			return 0;
		}
		long value = 0;
		boolean digits = false;
		while (index < lowered.length() && Character.isDigit(lowered.charAt(index))) {
			// The cap keeps a long run of digits from overflowing.
			value = Math.min(Integer.MAX_VALUE, value * 10 + (lowered.charAt(index) - '0'));
			index++;
			digits = true;
		}
		// A bare "-hotfix" and "-hotfix0" both give 1, so they rank the same as "-hotfix1".
		return digits ? (int) Math.max(1, value) : 1;
	}

	/** <ul>
	 *   <li>{@code < 0}: {@code first} is older than {@code second};</li>
	 *   <li>{@code 0}: the same version;</li>
	 *   <li>{@code > 0}: {@code first} is newer than {@code second}.</li>
	 * </ul>
	 * A version invalid on one of the parties gives {@code 0}. */
	public static int compare(String first, String second) {
		int[] a = rank(first);
		int[] b = rank(second);
		if (a == null || b == null) {
			return 0;
		}
		return compareRanks(a, b);
	}

	/** The version code of the core version: major * 10000 + minor * 100 + patch. The hotfix is not encoded. */
	public static int versionCode(String version) {
		int[] core = parse(version);
		// For example, "v1.2.3-hotfix4" gives 10203.
		return core == null ? 0 : core[0] * 10000 + core[1] * 100 + core[2];
	}

	/** The rank of a version code, with the hotfix zero; {@code null} for a code that is not positive. */
	private static int[] codeRank(int versionCode) {
		// This is the inverse of versionCode and only round-trips while minor and patch stay below
		// 100: 10203 gives {1, 2, 3, 0}.
		return versionCode > 0 ? new int[] {versionCode / 10000, versionCode / 100 % 100, versionCode % 100, 0} : null;
	}

	private static int[] rank(String version) {
		int[] core = parse(version);
		return core == null ? null : new int[] {core[0], core[1], core[2], hotfix(version)};
	}

	/** Compares major, minor, patch and hotfix, in this order. */
	private static int compareRanks(int[] a, int[] b) {
		// Both arrays are ranks of length 4.
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return Integer.compare(a[i], b[i]);
			}
		}
		return 0;
	}

	/** {@code major.minor.patch} with an optional prefix {@code v}; fewer components are allowed and missing ones are
	 * {@code 0}, the text after them is not counted. {@code null} if the tag does not start with a number. */
	public static int[] parse(String tag) {
		if (tag == null) {
			return null;
		}
		String text = tag.trim();
		int pos = 0;
		// The emptiness check guards charAt on a blank tag.
		if (!text.isEmpty() && (text.charAt(pos) == 'v' || text.charAt(pos) == 'V')) {
			pos++;
		}
		int[] parts = new int[3];
		int count = 0;
		while (count < 3 && pos < text.length() && Character.isDigit(text.charAt(pos))) {
			long value = 0;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				// A component is capped at Integer.MAX_VALUE
				value = Math.min(Integer.MAX_VALUE, value * 10 + (text.charAt(pos) - '0'));
				pos++;
			}
			// "v1.2" gives {1, 2, 0}. "1.2.x" gives {1, 2, 0}. "1..2" gives {1, 0, 0}.
			parts[count++] = (int) value;
			// Only a dot followed by a digit acts as a separator
			if (pos < text.length() && text.charAt(pos) == '.'
					&& pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
				pos++;
			} else {
				break;
			}
		}
		// A tag such as "v" or "latest" has no leading number.
		return count == 0 ? null : parts;
	}

	/** Reads the GitHub JSON object of a release; {@code null} for a draft, a prerelease or a tag that is not a version. */
	public static Release parseRelease(String json) {
		JsonValue root = new JsonReader().parse(json);
		// A parser failure throws a RuntimeException; fetchFromApi catches it and returns null.
		if (root == null || !root.has("tag_name") || root.getBoolean("draft") || root.getBoolean("prerelease")
				|| parse(root.getString("tag_name", null)) == null) {
			return null;
		}
		String tag = root.getString("tag_name");
		// A release without an APK is still returned, for its web page
		JsonValue assets = root.get("assets");
		String apkName = null;
		String apkUrl = null;
		long apkSize = 0;
		String apkSha256 = null;
		// Only the first asset that passes the filter is taken.
		for (JsonValue asset = assets == null ? null : assets.child; asset != null; asset = asset.next) {
			String name = asset.getString("name", "");
			// Names that are not a plain ".apk" file name are skipped: a path separator or a
			// leading dot rules them out.
			boolean skipped = !name.toLowerCase(Locale.ROOT).endsWith(".apk")
					|| name.indexOf('/') >= 0
					|| name.indexOf('\\') >= 0
					|| name.startsWith(".");
			if (skipped) {
				continue;
			}
			apkName = name;
			apkUrl = asset.getString("browser_download_url", null);
			apkSize = asset.getLong("size");
			// A digest of another algorithm is not used
			String digest = asset.getString("digest", "");
			// "sha256:" is seven characters. The hex is lower-cased to match the output of
			// sha256().
			apkSha256 = digest.startsWith("sha256:") ? digest.substring(7).toLowerCase(Locale.ROOT) : null;
			break;
		}
		return new Release(tag, root.getString("html_url", ""), apkName, apkUrl, apkSize, apkSha256);
	}

	/** The latest release. {@code null} if the check failed or found nothing; the unknown release if the API limit is
	 * reached and the web page does not tell the tag either. */
	public static Release fetchLatest(int timeoutMs) {
		String fake = System.getProperty(FAKE_PROPERTY);
		if (fake != null && !fake.isEmpty()) {
			// Any value starting with "ratelimit" is a rate-limit fake; only the ":" form seeds a
			// tag.
			if (fake.startsWith(FAKE_RATE_LIMIT)) {
				// "ratelimit:7.7.7" stands for a web page pointing to the tag 7.7.7
				Release seed = fake.startsWith(FAKE_RATE_LIMIT + ":")
						? releaseFromLocation(TAG_MARKER + fake.substring(FAKE_RATE_LIMIT.length() + 1))
						: null;
				return seed != null ? seed : unknownRelease();
			}
			// This release has neither an APK nor the page-only flag, so it is offered only when
			// requireRunning is true.
			return parse(fake) == null ? null
					: new Release(fake, RELEASES_PAGE, null, null, 0);
		}
		long started = System.currentTimeMillis();
		Release viaApi = fetchFromApi(timeoutMs);
		// Identity, not equality: unknownRelease() builds a new object on each call, so only the
		// sentinel returned by fetchFromApi matches here. Any other unknown release passes
		// straight through.
		if (viaApi != RATE_LIMITED) {
			return viaApi;
		}
		// The web page is the fallback when the API limit is reached, within the rest of the timeout
		LauncherLog.i("Update check: the API limit is reached");
		long remaining = timeoutMs - (System.currentTimeMillis() - started);
		// Never less than 500 ms: with a 5000 ms timeout and an API call that took 4800 ms, the
		// page still gets 500 ms.
		Release byPage = fetchFromWebPage((int) Math.max(500, remaining));
		return byPage != null ? byPage : unknownRelease();
	}

	private static Release fetchFromApi(int timeoutMs) {
		try {
			HttpURLConnection connection = open(RELEASES_URL, timeoutMs);
			try {
				connection.setRequestProperty("Accept", "application/vnd.github+json");
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					return isRateLimited(status, connection.getHeaderField("X-RateLimit-Remaining"),
							status == HttpURLConnection.HTTP_FORBIDDEN ? errorText(connection) : null)
									? RATE_LIMITED : null;
				}
				try (InputStream in = connection.getInputStream()) {
					StringBuilder out = new StringBuilder();
					Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
					char[] chunk = new char[8192];
					int read;
					while ((read = reader.read(chunk)) != -1) {
						out.append(chunk, 0, read);
						// The limit counts decoded chars, not bytes.
						if (out.length() > MAX_BODY) {
							return null;
						}
					}
					return parseRelease(out.toString());
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException ex) {
			LauncherLog.i("Update check failed: " + ex);
			return null;
		}
	}

	/** The latest release from the redirect of the web page, without the GitHub API. */
	private static Release fetchFromWebPage(int timeoutMs) {
		try {
			HttpURLConnection connection = open(LATEST_PAGE, timeoutMs);
			try {
				// Only the redirect address is needed, not the page itself
				connection.setInstanceFollowRedirects(false);
				int status = connection.getResponseCode();
				// Redirects are off, so only a 3xx carries the tag. Anything else makes
				// fetchLatest fall back to the unknown release.
				if (status < 300 || status > 399) {
					return null;
				}
				return releaseFromLocation(connection.getHeaderField("Location"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException ex) {
			LauncherLog.i("Update check by the web page failed: " + ex);
			return null;
		}
	}

	/** The page-only release from an address containing {@code /releases/tag/}; {@code null} if the tag is not a version. */
	public static Release releaseFromLocation(String location) {
		if (location == null) {
			return null;
		}
		int marker = location.indexOf(TAG_MARKER);
		if (marker < 0) {
			return null;
		}
		String encoded = location.substring(marker + TAG_MARKER.length());
		// The tag ends at '?', '#' or '/'
		int cut = encoded.length();
		for (char ender : new char[] {'?', '#', '/'}) {
			int at = encoded.indexOf(ender);
			if (at >= 0) {
				cut = Math.min(cut, at);
			}
		}
		// "/releases/tag/v1.2.3?x=1" leaves "v1.2.3".
		encoded = encoded.substring(0, cut);
		if (encoded.isEmpty()) {
			return null;
		}
		try {
			// A '+' in the path is a literal plus, not a space
			String tag = URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
			// Anything that is not a version is not offered
			return parse(tag) == null ? null
					: new Release(tag
							, "https://github.com/example-owner/W3AndroidEngine"
							+ TAG_MARKER + encoded, false, true);
		} catch (IOException | IllegalArgumentException ex) {
			return null;
		}
	}

	/** Downloads the APK of the release into {@code file}, continuing an earlier {@code .part} file.
	 * @return {@code null} when done, an empty string when cancelled, otherwise the error text */
	public static String download(Release release, File file, Progress progress) {
		// The part file sits next to the target and is renamed onto it only after the size and
		// checksum checks.
		File partial = new File(file.getPath() + ".part");
		if (!release.hasApk()) {
			return LauncherText.get("update_error_no_apk");
		}
		// Only an https address is downloaded.
		if (!release.apkUrl.startsWith("https://")) {
			return LauncherText.get("update_error_insecure");
		}
		HttpURLConnection connection = null;
		try {
			File folder = file.getAbsoluteFile().getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				return LauncherText.get("update_error_folder");
			}
			// A part longer than the declared size cannot be continued
			if (partial.length() > release.apkSize) {
				partial.delete();
			}
			long received = partial.length();
			// If the part already has the declared size, no request is made and the checks below
			// run on it.
			if (received < release.apkSize) {
				connection = open(release.apkUrl, 15000);
				if (received > 0) {
					// Resumes an earlier part from its current length.
					connection.setRequestProperty("Range", "bytes=" + received + "-");
				}
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
					return LauncherText.get("update_error_server", status);
				}
				// A full answer starts the file over
				if (status == HttpURLConnection.HTTP_OK) {
					// The server ignored the Range, so setLength below truncates the old part
					// before writing from zero.
					received = 0;
				}
				try (InputStream in = connection.getInputStream();
						RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
					out.setLength(received);
					out.seek(received);
					byte[] chunk = new byte[BUFFER];
					int read;
					while ((read = in.read(chunk)) != -1) {
						// Cancelling leaves the part file in place, so a later call resumes it
						// with a Range request.
						if (progress.cancelled()) {
							return "";
						}
						received += read;
						// The chunk that crosses the declared size is not written, so the part
						// ends up short and the size check below deletes it.
						if (received > release.apkSize) {
							break;
						}
						out.write(chunk, 0, read);
						progress.update(received, release.apkSize);
					}
				}
			}
			// This also catches a stream that ended early, and a complete part left by an earlier
			// run that skipped the request above.
			if (partial.length() != release.apkSize) {
				partial.delete();
				return LauncherText.get("update_error_size");
			}
			String expected = release.apkSha256;
			if (expected != null && !expected.equals(sha256(partial))) {
				partial.delete();
				return LauncherText.get("update_error_checksum");
			}
			// The old file is removed first, because renameTo does not replace an existing file on
			// every platform.
			if (file.exists() && !file.delete()) {
				return LauncherText.get("update_error_replace");
			}
			if (!partial.renameTo(file)) {
				return LauncherText.get("update_error_keep");
			}
			return null;
		} catch (IOException | RuntimeException ex) {
			LauncherLog.i("Update download failed: " + ex);
			// String.valueOf turns a null message into "null", so a failure never returns null,
			// which callers would read as success.
			return String.valueOf(ex.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The start of the error answer of the server, to recognize a rate-limit message. */
	private static String errorText(HttpURLConnection connection) {
		try {
			InputStream errors = connection.getErrorStream();
			if (errors == null) {
				return null;
			}
			try {
				char[] chunk = new char[4096];
				// Only the first read is used, at most 4096 chars: enough to find the rate-limit
				// message.
				int read = new InputStreamReader(errors, StandardCharsets.UTF_8).read(chunk);
				return read > 0 ? new String(chunk, 0, read) : null;
			} finally {
				errors.close();
			}
		} catch (IOException ex) {
			return null;
		}
	}

	private static HttpURLConnection open(String address, int timeoutMs) throws IOException {
		// The server setting keeps each address's path and query and replaces its scheme and host.
		String server = System.getProperty(SERVER_PROPERTY);
		URL url = server == null || server.isEmpty() ? new URL(address) : new URL(server + new URL(address).getFile());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Each timeout applies to one connect or one read, not to the whole transfer.
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setRequestProperty("User-Agent", USER_AGENT);
		return connection;
	}

	/** The SHA-256 of the file in lower-case hex. */
	private static String sha256(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream in = new FileInputStream(file)) {
				byte[] chunk = new byte[BUFFER];
				for (int read; (read = in.read(chunk)) != -1;) {
					digest.update(chunk, 0, read);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte value : digest.digest()) {
				hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide SHA-256, so this is not expected.
			throw new IllegalStateException(ex);
		}
	}
}
