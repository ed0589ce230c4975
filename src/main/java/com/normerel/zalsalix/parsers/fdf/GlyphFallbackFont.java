package com.normerel.zalsalix.parsers.fdf;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.freetype.FreeType;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.normerel.zalsalix.movie.Movies;
import com.normerel.zalsalix.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Device fonts consulted for letters the interface font has no glyph of. The
 * font files are looked up and opened lazily, when the first such letter is
 * asked for.
 */
final class GlyphFallbackFont {
	private GlyphFallbackFont() {
	}

	/**
	 * Fonts are searched in this order, so the first one that has the letter wins.
	 */
	private static final String[] ANDROID_FONTS = {
			"/system/fonts/NotoSansCJK-Regular.ttc",
			"/system/fonts/NotoSansCJKkr-Regular.otf",
			"/system/fonts/NotoSansKR-Regular.otf",
			"/system/fonts/NotoSansCJKjp-Regular.otf",
			"/system/fonts/NotoSansCJKsc-Regular.otf",
			"/system/fonts/DroidSansFallbackFull.ttf",
			"/system/fonts/DroidSansFallback.ttf",
	};

	/**
	 * Null until the first missing letter is asked for. It is then filled once and never
	 * refreshed.
	 */
	private static List<File> files;
	/**
	 * Entry i belongs to files entry i. A file that failed to open keeps a null entry, so it is
	 * never tried again.
	 */
	private static final List<UnroundedAdvanceFontGenerator> OPENED = new ArrayList<>();
	/**
	 * Letters no device font could draw. Later requests return null at once. The set is never
	 * cleared.
	 */
	private static final Set<Character> MISSING = new HashSet<>();

	private static List<File> candidates() {
		final List<File> result = new ArrayList<>();
		for (final String path : ANDROID_FONTS) {
			final File file = new File(path);
			if (file.isFile()) {
				result.add(file);
			}
		}
		// None of the known fonts exist; take whatever CJK or fallback fonts the
		// system folder holds
		if (result.isEmpty()) {
			final File[] systemFonts = new File("/system/fonts").listFiles();
			if (systemFonts != null) {
				for (final File file : systemFonts) {
					final String name = file.getName().toLowerCase(Locale.ROOT);
					if ((name.contains("cjk") || name.contains("fallback")) && file.isFile()) {
						result.add(file);
					}
				}
			}
		}
		// Desktop fonts are always added after the Android ones.
		final String windir = System.getenv("WINDIR");
		for (final String path : Movies.computerFontPaths()) {
			File file = new File(path);
			// A path under C:/Windows/ is tried again under WINDIR when Windows lives elsewhere.
			// For example, "C:/Windows/Fonts/a.ttf" with WINDIR "D:\Windows" gives
			// D:\Windows\Fonts\a.ttf.
			if (!file.isFile() && windir != null && path.startsWith("C:/Windows/")) {
				file = new File(windir, path.substring("C:/Windows/".length()));
			}
			if (file.isFile()) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Creates the glyph from a device font. Null when nothing on the device has
	 * the letter either.
	 */
	public static synchronized BitmapFont.Glyph createGlyph(final char character,
			final FreeTypeFontGenerator.FreeTypeBitmapFontData data,
			final FreeTypeFontGenerator.FreeTypeFontParameter parameter, final FreeType.Stroker stroker,
			final float borderWidth, final PixmapPacker packer) {
		// The method is synchronized because files, OPENED and MISSING are static and shared by
		// every caller.
		if (MISSING.contains(character)) {
			return null;
		}
		if (files == null) {
			files = candidates();
			if (files.isEmpty()) {
				Log.warn("No font of the device for letters the interface font lacks");
			}
		}
		for (int i = 0; i < files.size(); i++) {
			// Fonts are opened one at a time, only as far as a search reaches. OPENED.size() is
			// never larger than i here.
			if (i == OPENED.size()) {
				OPENED.add(open(files.get(i)));
			}
			final UnroundedAdvanceFontGenerator generator = OPENED.get(i);
			if ((generator != null) && generator.hasGlyph(character)) {
				// The generator is shared between font sizes, so it is scaled to the
				// size the glyph is produced at
				generator.scaleForPixelHeight(parameter.size);
				final BitmapFont.Glyph glyph = generator.createGlyph(character, data, parameter, stroker, borderWidth,
						packer);
				// A null glyph moves the search on to the next font.
				if (glyph != null) {
					return glyph;
				}
			}
		}
		// Also recorded when the font that has the letter could not be opened.
		MISSING.add(character);
		return null;
	}

	private static UnroundedAdvanceFontGenerator open(final File file) {
		try {
			return new UnroundedAdvanceFontGenerator(Gdx.files.absolute(file.getPath()), false);
		}
		catch (final RuntimeException e) {
			Log.warn("Unable to open the fallback font " + file + ": " + e);
			return null;
		}
	}
}
