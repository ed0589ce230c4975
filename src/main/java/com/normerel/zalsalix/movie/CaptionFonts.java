package com.normerel.zalsalix.movie;

import com.normerel.zalsalix.datasources.GameLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Helps to choose fonts that can show Japanese captions.
 */
public final class CaptionFonts {
	private CaptionFonts() {
	}

	/**
	 * The language of the skin, or the in-game language when the skin sets none.
	 */
	public static String gameLanguage() {
		final String ui = GameLanguage.skinLanguage();
		// An empty skin language falls back to the in-game language.
		return ui.isEmpty() ? GameLanguage.inGame() : ui;
	}

	public static boolean isIdeograph(final char c) {
		// The CJK unified ideographs, extension A and the compatibility ideographs.
		return ((c >= '\u4E00') && (c <= '\u9FFF')) || ((c >= '\u3400') && (c <= '\u4DBF'))
				|| ((c >= '\uF900') && (c <= '\uFAFF'));
	}

	/**
	 * Captions are Japanese when they contain kana, or when they contain
	 * ideographs and the game is in Japanese.
	 */
	public static boolean isJapanese(final Collection<String> captions, final String gameLanguage) {
		// Ideographs alone could be Chinese, so they count only when the game language starts with
		// "ja", in any case.
		final boolean japaneseGame = (gameLanguage != null) && gameLanguage.toLowerCase(Locale.ROOT).startsWith("ja");
		boolean ideograph = false;
		for (final String caption : captions) {
			for (int i = 0; i < caption.length(); i++) {
				final char c = caption.charAt(i);
				// Any kana decides at once.
				if (isKana(c)) {
					return true;
				}
				if (isIdeograph(c)) {
					ideograph = true;
				}
			}
		}
		return ideograph && japaneseGame;
	}

	public static boolean isJapaneseFont(final File font) {
		final String name = font.getName().toLowerCase(Locale.ROOT);
		for (final String marker : new String[] { "tt5500m_", "yugoth", "msgothic", "meiryo", "biz-ud", "uddigi",
				"yumin", "msmincho", "sourcehansansjp", "notosansjp", "notosanscjkjp", "notosanscjk-regular",
				"notosanscjk-bold", "hiragino sans w", "ヒラギノ", "ipag", "ipaex", "ipamp", "takao", "vl-gothic",
				"vlgothic", "migu", "kozgo", "sazanami", "mplus" }) {
			// Matched anywhere in the lower-cased file name, so markers must be lower case.
			if (name.contains(marker)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isKana(final char c) {
		// Hiragana and katakana without the punctuation at U+30A0 and U+30FB, the katakana
		// extensions and halfwidth katakana.
		return (((c >= '\u3041') && (c <= '\u30FF')) && (c != '\u30A0') && (c != '\u30FB'))
				|| ((c >= '\u31F0') && (c <= '\u31FF')) || ((c >= '\uFF66') && (c <= '\uFF9F'));
	}

	/**
	 * Puts the Japanese fonts ahead of the others without otherwise changing
	 * their order.
	 */
	public static List<File> order(final List<File> files, final boolean japanese) {
		if (!japanese) {
			// Returns the same list, not a copy.
			return files;
		}
		// Two passes keep the original order within each group.
		final List<File> ozone = new ArrayList<>(files.size());
		for (final File file : files) {
			if (isJapaneseFont(file)) {
				ozone.add(file);
			}
		}
		for (final File file : files) {
			if (!isJapaneseFont(file)) {
				ozone.add(file);
			}
		}
		return ozone;
	}
}
