package com.normerel.zalsalix.movie;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finding the in-game movies and playing them with the player that the platform plugs in.
 */
public final class Movies {
	/**
	 * The movie widths, searched from the smallest. The smallest one that is not lower than the requested width is
	 * taken, otherwise the largest one that is there.
	 */
	private static final int[] WIDTHS = new int[] { 1920, 1280, 640 };

	/**
	 * The background music formats in the order of preference.
	 */
	private static final String[] AUDIO_EXTENSIONS = new String[] { ".ogg", ".flac" };

	/**
	 * Volatile so a player plugged in from one thread is seen by the others.
	 */
	private static volatile Player player;

	private Movies() {
	}

	/**
	 * Is there a platform player to play the movies.
	 */
	public static boolean canPlay() {
		return player != null;
	}

	/**
	 * The fonts to render the captions with: the game fonts first, then the fonts installed in the system, and when none
	 * of these is found, the fonts found in the usual font folders.
	 */
	private static List<File> captionFonts(final DataSource dataSource) {
		// Every game font that is there is added in this order, not just the first one found.
		final String[] firstPreferredFonts = new String[] { "Fonts\\FRIZQT__.TTF"
				, "Fonts\\NIM_____.TTF"
				, "Fonts\\ARHEIU20M.TTF"
				, "Fonts\\ARHEIU20_MD.TTF"
				, "Fonts\\ARHEIGB_BD.TTF"
				, "Fonts\\GHEI00B_T.TTF"
				, "Fonts\\DFHEIMD.TTF"
				, "Fonts\\DFHEILT.TTF"
				, "Fonts\\DFST-M3U.TTF"
				, "Fonts\\TT5500M_.TTF"
				, "Fonts\\2002.TTF"
				, "Fonts\\2002B.TTF"
				, "Fonts\\DFKGOTHICMD.TTF"
				, "Fonts\\ULEI00M.TTF"
				, "Fonts\\BlizzardGlobal-v5_4.ttf" };
		final String[] preferredFonts = computerFontPaths();
		final ArrayList<File> fonts = new ArrayList<>();
		for (final String fontName : firstPreferredFonts) {
			final File fontFile = file(dataSource, fontName);
			if (fontFile != null) {
				fonts.add(fontFile);
			}
		}
		// The Windows paths are also looked up under WINDIR.
		final String windows = System.getenv("WINDIR");
		for (final String fontPath : preferredFonts) {
			File fontFile = new File(fontPath);
			// With WINDIR set to D:\Windows, C:/Windows/Fonts/msyh.ttc is looked up as
			// D:\Windows\Fonts\msyh.ttc.
			if (!fontFile.isFile() && (windows != null) && fontPath.startsWith("C:/Windows/")) {
				fontFile = new File(windows, fontPath.substring("C:/Windows/".length()));
			}
			if (fontFile.isFile()) {
				fonts.add(fontFile);
			}
		}
		// Without any font so far, the usual font folders are searched.
		if (fonts.isEmpty()) {
			final String[] searchedFolders = new String[] { "/usr/share/fonts", "/usr/local/share/fonts"
					, System.getProperty("user.home", "") + "/.local/share/fonts"
					, System.getProperty("user.home", "") + "/.fonts" };
			for (final String folderName : searchedFolders) {
				scanFonts(new File(folderName), 0, fonts);
			}
		}
		return fonts;
	}

	/**
	 * The east asian and universal fonts installed with the operating systems.
	 */
	public static String[] computerFontPaths() {
		return new String[] { "C:/Windows/Fonts/msyh.ttc"
				// Korean
				, "C:/Windows/Fonts/malgun.ttf"
				// Traditional Chinese
				, "C:/Windows/Fonts/msjh.ttc"
				// Japanese
				, "C:/Windows/Fonts/YuGothM.ttc", "C:/Windows/Fonts/YuGothR.ttc", "C:/Windows/Fonts/meiryo.ttc"
				, "C:/Windows/Fonts/msgothic.ttc", "C:/Windows/Fonts/BIZ-UDGothicR.ttc"
				// Simplified Chinese
				, "C:/Windows/Fonts/simsun.ttc"
				// International
				, "C:/Windows/Fonts/segoeui.ttf", "C:/Windows/Fonts/arial.ttf"
				, "/System/Library/Fonts/PingFang.ttc"
				, "/System/Library/Fonts/AppleSDGothicNeo.ttc"
				, "/System/Library/Fonts/Hiragino Sans GB.ttc"
				, "/System/Library/Fonts/ヒラギノ角ゴシック W3.ttc"
				, "/System/Library/Fonts/Hiragino Sans W3.ttc"
				, "/System/Library/Fonts/Supplemental/Arial Unicode.ttf"
				, "/Library/Fonts/Arial Unicode.ttf"
				, "/System/Library/Fonts/Helvetica.ttc"
				, "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc"
				, "/usr/share/fonts/truetype/noto/NotoSansCJK-Regular.ttc"
				, "/usr/share/fonts/noto-cjk/NotoSansCJK-Regular.ttc"
				, "/usr/share/fonts/google-noto-cjk/NotoSansCJK-Regular.ttc"
				, "/usr/share/fonts/google-noto-sans-cjk-fonts/NotoSansCJK-Regular.ttc"
				, "/usr/share/fonts/truetype/fonts-japanese-gothic.ttf"
				, "/usr/share/fonts/opentype/ipafont-gothic/ipag.ttf"
				, "/usr/share/fonts/truetype/takao-gothic/TakaoGothic.ttf"
				, "/usr/share/fonts/vlgothic/VL-Gothic-Regular.ttf"
				, "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"
				, "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf"
				, "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
				, "/usr/share/fonts/dejavu/DejaVuSans.ttf"
				, "/usr/share/fonts/TTF/DejaVuSans.ttf"
				, "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf" };
	}

	/**
	 * Returns null when the name is absent, is not a plain file or fails to open; failures are
	 * logged, never thrown.
	 */
	private static File file(final DataSource dataSource, final String name) {
		if (!dataSource.has(name)) {
			return null;
		}
		try {
			final File file = dataSource.getFile(name);
			return (file != null) && file.isFile() ? file : null;
		}
		catch (final IOException | RuntimeException exc) {
			Log.error("Unable to open the movie file " + name + ": " + exc);
			return null;
		}
	}

	/**
	 * Finding a movie. The videos are named by the movie name and the width. The soundtrack and the caption file are not
	 * required. Null is returned when no video is found.
	 */
	public static Movie find(final DataSource dataSource, final String name, final int minimumWidth) {
		if ((dataSource == null) || (name == null) || name.isEmpty()) {
			return null;
		}
		final String base = "Movies\\" + name;
		File video = null;
		// The smallest movie that is not smaller than the minimum width, otherwise the largest movie that is there.
		File fallback = null;
		// Runs from the last index, so 640, 1280 and 1920 are tried in that order. With a minimum
		// width of 1000 and only the 640 and 1920 files present, 1920 is taken. With a minimum of
		// 2000, the last file found, the largest, stays as the fallback.
		for (int i = WIDTHS.length - 1; i >= 0; i--) {
			final File file = file(dataSource, base + "_" + WIDTHS[i] + ".avi");
			if (file == null) {
				continue;
			}
			if (WIDTHS[i] >= minimumWidth) {
				video = file;
				break;
			}
			fallback = file;
		}
		if (video == null) {
			video = fallback;
		}
		if (video == null) {
			return null;
		}
		File audio = null;
		// The first extension found wins; the audio stays null when none is there.
		for (final String extension : AUDIO_EXTENSIONS) {
			audio = file(dataSource, "Movies\\Audio\\" + name + extension);
			if (audio != null) {
				break;
			}
		}
		final File captions = file(dataSource, "Movies\\Captions\\" + name + ".srt");
		// The caption fonts are searched only when the supplier is called.
		return new Movie(name, video, audio, captions, () -> captionFonts(dataSource));
	}

	/**
	 * Playing the movies. Without movies or without a platform player the callback is run at once.
	 */
	public static void play(final List<Movie> movies, final Runnable onFinished) {
		// Read once, so removing the player between the check and the call cannot turn it null.
		final Player player = Movies.player;
		// The callback runs synchronously on this path, before play returns.
		if (movies.isEmpty() || (player == null)) {
			if (!movies.isEmpty()) {
				Log.warn("No movie player on this platform, skipped: " + movies);
			}
			onFinished.run();
			return;
		}
		player.play(movies, onFinished);
	}

	/**
	 * Removing the player if it is the one plugged in.
	 */
	public static void removePlayer(final Player player) {
		// Only the plugged-in instance is removed, so a stale player cannot unplug a newer one.
		if ((player != null) && (Movies.player == player)) {
			setPlayer(null);
		}
	}

	/**
	 * Adds the known font files of a folder and of its subdirectories, up to four levels down.
	 */
	private static void scanFonts(final File folder, final int depth, final List<File> fonts) {
		final File[] children = folder.listFiles();
		// listFiles gives null for a missing folder or one that cannot be read. The eight-font cap
		// is checked only on entry, so one folder can push the list past eight.
		if ((children == null) || (depth > 4) || (fonts.size() >= 8)) {
			return;
		}
		// Sorted so the same fonts are found in the same order on every run.
		Arrays.sort(children);
		for (final File child : children) {
			if (child.isDirectory()) {
				scanFonts(child, depth + 1, fonts);
				continue;
			}
			// Locale.ROOT keeps the lower-casing independent of the user locale.
			final String name = child.getName().toLowerCase(Locale.ROOT);
			// "dejavusans." matches only the regular DejaVuSans file, not its Bold or Condensed
			// variants.
			if ((name.startsWith("notosanscjk") || name.startsWith("notosansjp")
					|| name.startsWith("sourcehansansjp") || name.startsWith("ipag") || name.startsWith("takao")
					|| name.startsWith("vl-gothic") || name.startsWith("dejavusans.")
					|| name.startsWith("liberationsans-regular"))
					&& (name.endsWith(".ttf") || name.endsWith(".ttc") || name.endsWith(".otf"))) {
				fonts.add(child);
			}
		}
	}

	/**
	 * Plugging the movie player of the platform in.
	 */
	public static void setPlayer(final Player player) {
		Movies.player = player;
	}

	/**
	 * Finding the movies of the names in their order, skipping those that are not found.
	 */
	public static List<Movie> find(final DataSource dataSource, final List<String> names, final int minimumWidth) {
		// Names that repeat give repeated movies, in the order of the names.
		final ArrayList<Movie> movies = new ArrayList<>();
		for (final String name : names) {
			final Movie movie = find(dataSource, name, minimumWidth);
			if (movie != null) {
				movies.add(movie);
			}
		}
		return movies;
	}

	/**
	 * The platform specific player that plays the movies one after another and then runs the callback.
	 */
	public interface Player {
		/**
		 * Playing the movies.
		 *
		 * @param onFinished Run when the movies are over.
		 */
		void play(List<Movie> movies, Runnable onFinished);
	}
}
