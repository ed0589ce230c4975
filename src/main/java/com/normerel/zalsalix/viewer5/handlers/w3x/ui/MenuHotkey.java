package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Input;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * Reads the hotkey a stock menu button advertises in its labelled face text and
 * fires that button directly.
 */
final class MenuHotkey {

	private static final String WHITE = "|cffffffff";

	private MenuHotkey() {
	}

	/**
	 * Parses the libGDX key code from the character following the first
	 * {@code |cffffffff} marker in a button face. Returns {@code 0} when there is no
	 * such character or it is not a known key.
	 */
	public static int of(final String faceText) {
		if (faceText == null) {
			return 0;
		}
		// The marker is matched in any letter case, e.g. "|CFFFFFFFFQ".
		final int marker = faceText.toLowerCase(java.util.Locale.ROOT).indexOf(WHITE);
		// At least one character must follow the marker: "|cffffffffQuit" has the marker at 0 and
		// reads 'Q' at index 10.
		if ((marker < 0) || (marker + WHITE.length() >= faceText.length())) {
			return 0;
		}
		// Key names are upper case, so 'q' is raised to "Q"; unknown names give -1.
		final int keyCode = Input.Keys.valueOf(
				faceText.substring(marker + WHITE.length(), marker + WHITE.length() + 1).toUpperCase(java.util.Locale.ROOT));
		return keyCode < 0 ? 0 : keyCode;
	}

	/**
	 * Fires the first enabled visible menu button whose labelled hotkey matches the
	 * key.
	 */
	public static boolean press(final int keyCode, final GlueTextButtonFrame... buttons) {
		// 0 means no hotkey; without this check every button lacking one would match.
		if (keyCode == 0) {
			return false;
		}
		// Argument order sets priority, and null entries are skipped.
		for (final GlueTextButtonFrame button : buttons) {
			if ((button != null) && button.isEnabled() && button.isVisibleOnScreen() && (of(button) == keyCode)) {
				button.onClick(0);
				return true;
			}
		}
		return false;
	}

	/**
	 * The hotkey a button advertises, read from its labelled face text; {@code 0}
	 * when the face is not a string frame or has no hotkey.
	 */
	public static int of(final GlueTextButtonFrame button) {
		final UIFrame face = button.getButtonText();
		if (!(face instanceof StringFrame)) {
			return 0;
		}
		return of(((StringFrame) face).getText());
	}
}
