/*
 * Drives an in-game menu whose main panel trades places with save/load, options, help and tips
 * panels inside one holder frame over a backdrop. The constructor looks up each frame by name in
 * the loaded UI tree. It wraps the caller's callbacks so that closing a dialog brings the main
 * panel back. It wires the menu buttons so that opening a sub-panel first hides the main panel,
 * and each OK or close returns to it. Help and tips text is read once, at construction, from text
 * files in the data source, and key presses go to the open sub-panel in the order saved games,
 * options, then help or tips.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextAreaFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.GameDataConstants;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game menu panel and its sub-panels (Save, Load, Options, Help, Tips).
 * <p>
 * Each sub-panel is shown in the shared holder and fit over the backdrop
 * through {@code SavedGameDialog.fit}.
 */
final class MeleeGameMenu {

	/**
	 * Key tokens in the help text, such as {@code %Menu}.
	 */
	private static final Pattern HELP_TOKEN = Pattern.compile("%([A-Za-z]+[0-9]?)");

	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final SimpleFrame holder;
	private final UIFrame backdrop;
	private final UIFrame mainPanel;

	private final SavedGameDialog savedGames;
	private final GameOptionsDialog options;

	private final UIFrame helpPanel;
	private final UIFrame tipsPanel;
	private final TextAreaFrame helpText;
	private final TextAreaFrame tipsText;
	private final GlueTextButtonFrame tipsBack;
	private final GlueTextButtonFrame tipsNext;
	private final List<String> tips;
	private final String help;

	private final GlueTextButtonFrame saveButton;
	private final GlueTextButtonFrame loadButton;
	private final GlueTextButtonFrame helpOk;
	private final GlueTextButtonFrame tipsOk;

	/**
	 * Index into tips of the tip on screen. It starts at 0 and is only changed by showTip's clamp,
	 * so reopening the tips panel resumes at the last tip viewed.
	 */
	private int tipIndex;

	public MeleeGameMenu(final GameUI rootFrame, final Viewport uiViewport, final SimpleFrame holder,
			final UIFrame backdrop, final UIFrame mainPanel, final DataSource dataSource,
			final SavedGameDialog.Host savedGameHost, final Runnable optionsApplied,
			final Runnable openTouchLayoutEditor, final GameDataConstants constants) {
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.holder = holder;
		this.backdrop = backdrop;
		this.mainPanel = mainPanel;

		// The wrapper forwards save, load, loadability and focus calls unchanged to the caller's
		// host. It handles closed() itself, so leaving the saved-game dialog returns to the main
		// panel instead of reaching the caller.
		this.savedGames = new SavedGameDialog(rootFrame, uiViewport, holder, backdrop,
				new SavedGameDialog.Host() {
					@Override
					public void closed() {
						showMain();
					}

					@Override
					public SavedGame.Loadability loadability(final FileHandle file) {
						return savedGameHost.loadability(file);
					}

					@Override
					public void saveGame(final String nameFrom) {
						savedGameHost.saveGame(nameFrom);
					}

					@Override
					public void loadGame(final String nameFrom) {
						savedGameHost.loadGame(nameFrom);
					}

					@Override
					public void focusOn(final FocusableFrame focusFrame) {
						savedGameHost.focusOn(focusFrame);
					}
				});
		// Options get the same treatment: closing returns to the main panel, applying runs the
		// caller's callback, and the touch layout editor is always offered. The cursor and music
		// flags from the constants are passed through to the dialog.
		this.options = new GameOptionsDialog(rootFrame, uiViewport, holder, backdrop, new GameOptionsDialog.Host() {
			@Override
			public void applied() {
				optionsApplied.run();
			}

			@Override
			public void closed() {
				showMain();
			}

			@Override
			public boolean offersTouchLayoutEditor() {
				return true;
			}

			@Override
			public void touchLayoutEditorRequested() {
				openTouchLayoutEditor.run();
			}
		}, constants.isCatchCursor(), constants.isEnableMusic());

		// The casts below require these named frames to have these types in the loaded layout; a
		// frame of another type makes the cast throw here, at construction.
		this.helpPanel = rootFrame.getFrameByName("HelpPanel", 0);
		this.tipsPanel = rootFrame.getFrameByName("TipsPanel", 0);
		this.helpText = (TextAreaFrame) rootFrame.getFrameByName("HelpTextArea", 0);
		this.tipsText = (TextAreaFrame) rootFrame.getFrameByName("TipsTextArea", 0);
		this.tipsBack = (GlueTextButtonFrame) rootFrame.getFrameByName("TipsBackButton", 0);
		this.tipsNext = (GlueTextButtonFrame) rootFrame.getFrameByName("TipsNextButton", 0);
		// An empty tips list is allowed; showTip then leaves the tips panel's text and buttons as
		// they are.
		this.tips = readTips(dataSource);
		this.help = "W3AndroidEngine by Example Developer\nhttps://engine.example/\n\n" + readHelp(dataSource);

		// Save and Load keep their button references so that setSaveAndLoadEnabled and
		// showLoadDialog can toggle and check them later; the Options, Help and Tips buttons need
		// none.
		this.saveButton = button("SaveGameButton", () -> {
			hideMain();
			savedGames.showSave();
		});
		this.loadButton = button("LoadGameButton", () -> {
			hideMain();
			savedGames.showLoad();
		});
		button("OptionsButton", () -> {
			hideMain();
			options.show();
		});
		button("HelpButton", this::showHelp);
		button("TipsButton", this::showTips);
		this.helpOk = button("HelpOKButton", this::showMain);
		this.tipsOk = button("TipsOKButton", this::showMain);
		// Back and Next step by one from the current tip, and showTip clamps the result, so
		// stepping past either end stays on the first or last tip.
		this.tipsBack.setOnClick(() -> {
			showTip(tipIndex - 1);
		});
		this.tipsNext.setOnClick(() -> {
			showTip(tipIndex + 1);
		});
	}

	/**
	 * Every button built here is enabled, whatever state the layout gave it; callers keep the
	 * returned frame only where later code needs it.
	 */
	private GlueTextButtonFrame button(final String frameName, final Runnable onClick) {
		final GlueTextButtonFrame button = (GlueTextButtonFrame) rootFrame.getFrameByName(frameName, 0);
		button.setEnabled(true);
		button.setOnClick(onClick);
		return button;
	}

	private void hideMain() {
		mainPanel.setVisible(false);
	}

	/**
	 * Opens the load dialog from outside the menu, but only while the Load button is enabled, so
	 * setSaveAndLoadEnabled(false) blocks this path too.
	 */
	public void showLoadDialog() {
		if (loadButton.isEnabled()) {
			hideMain();
			savedGames.showLoad();
		}
	}

	public void setSaveAndLoadEnabled(final boolean enabled) {
		saveButton.setEnabled(enabled);
		loadButton.setEnabled(enabled);
	}

	/**
	 * Presses go only to the options dialog; the other panels react through their buttons' click
	 * handlers.
	 */
	public void pressed(final UIFrame frame) {
		options.pressed(frame);
	}

	public boolean isSubPanelShowing() {
		return savedGames.isShowing() || options.isShowing() || helpPanel.isVisible() || tipsPanel.isVisible();
	}

	public boolean keyDown(final int keycode) {
		// Open sub-panels get the key first.
		if (savedGames.isShowing()) {
			return savedGames.keyDown(keycode);
		}
		if (options.isShowing()) {
			return options.keyDown(keycode);
		}
		// With no sub-panel open the key is not consumed, which leaves it to the caller.
		if (!helpPanel.isVisible() && !tipsPanel.isVisible()) {
			return false;
		}
		if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) {
			showMain();
			return true;
		}
		// Other keys may fire one of the help or tips buttons through its hotkey. The key counts
		// as consumed whether or not a button matched, so it never passes beyond an open help or
		// tips panel.
		MenuHotkey.press(keycode, helpOk, tipsOk, tipsBack, tipsNext);
		return true;
	}

	public void followKeyboard(final float dt) {
		savedGames.followKeyboard(dt);
	}

	/**
	 * Help and tips are hidden here because showMain is also the OK handler for both panels; the
	 * main panel is then fitted over the backdrop again.
	 */
	private void showMain() {
		helpPanel.setVisible(false);
		tipsPanel.setVisible(false);
		mainPanel.setVisible(true);
		SavedGameDialog.fit(holder, backdrop, mainPanel, rootFrame, uiViewport);
	}

	private void showHelp() {
		hideMain();
		helpPanel.setVisible(true);
		SavedGameDialog.fit(holder, backdrop, helpPanel, rootFrame, uiViewport);
		helpText.setText(help, rootFrame, uiViewport);
		helpText.getScrollBarFrame().setValue(rootFrame, uiViewport, 100);
	}

	private void showTips() {
		hideMain();
		tipsPanel.setVisible(true);
		SavedGameDialog.fit(holder, backdrop, tipsPanel, rootFrame, uiViewport);
		// Reshows the tip last viewed, which is the first tip on the first visit.
		showTip(tipIndex);
	}

	private void showTip(final int index) {
		if (tips.isEmpty()) {
			return;
		}
		// Clamps into 0..size-1: with 5 tips, index -1 becomes 0 and index 7 becomes 4.
		this.tipIndex = Math.max(0, Math.min(tips.size() - 1, index));
		tipsText.setText(tips.get(tipIndex), rootFrame, uiViewport);
		// Back is disabled on the first tip and Next on the last; with a single tip, both are
		// disabled.
		tipsBack.setEnabled(tipIndex > 0);
		tipsNext.setEnabled(tipIndex < tips.size() - 1);
	}

	// ---- text data ---------------------------------------------------------

	/**
	 * Help text tokens mapped to the keys they stand for. A line with a token
	 * missing from this map is skipped.
	 */
	private static Map<String, String> knownHelpKeys() {
		final Map<String, String> keys = new HashMap<>();
		keys.put("QLog", "F9");
		keys.put("Menu", "F10");
		keys.put("Ally", "F11");
		keys.put("Chat", "F12");
		keys.put("MEnd", "F10, E");
		keys.put("MSav", "F10, S");
		keys.put("MLod", "F10, L");
		keys.put("MHlp", "F10, H");
		keys.put("sbgp", "Tab");
		keys.put("sidw", "F8");
		// Adds the tokens Ctr0 through Ctr9; for digit 3 the entry is Ctr3, mapped to "Ctrl - 3,
		// 3".
		for (int digit = 0; digit <= 9; digit++) {
			keys.put("Ctr" + digit, "Ctrl - " + digit + ", " + digit);
		}
		return keys;
	}

	private static String readHelp(final DataSource dataSource) {
		final Map<String, String> keys = knownHelpKeys();
		final List<String> lines = readLines(dataSource, "UI\\HelpStrings.txt");
		final StringBuilder out = new StringBuilder();
		for (int index = 0; index < lines.size(); index++) {
			// Each %Token is swapped for its binding; the optional trailing digit in HELP_TOKEN is
			// what lets %Ctr3 match as a single token.
			final Matcher matcher = HELP_TOKEN.matcher(lines.get(index));
			final StringBuffer line = new StringBuffer();
			boolean known = true;
			while (matcher.find()) {
				final String binding = keys.get(matcher.group(1));
				// One unknown token marks the whole line as unknown. The token is still replaced
				// with an empty string, but the line is then discarded.
				known &= binding != null;
				// quoteReplacement keeps characters such as $ or \ in a binding literal rather
				// than treating them as group references.
				matcher.appendReplacement(line, binding == null ? "" : Matcher.quoteReplacement(binding));
			}
			matcher.appendTail(line);
			if (!known) {
				// Drop the line and a following line that starts with '-'.
				final int continuation = index + 1;
				// Only the line right after a dropped line is checked. If it starts with '-', it
				// is taken as a continuation and skipped by advancing index. So for "%Foo opens
				// X", "- more", "%Menu menu" with Foo unknown, only "F10 menu" is kept.
				if (continuation < lines.size() && lines.get(continuation).startsWith("-")) {
					index = continuation;
				}
			}
			else {
				out.append(line).append('\n');
			}
		}
		return out.toString();
	}

	private static List<String> readTips(final DataSource dataSource) {
		final Map<Integer, String> tipMap = new HashMap<>();
		// Matches whole lines such as Tip3="Hello". The reluctant group, with optional quotes and
		// trailing whitespace around it, strips the surrounding quotes, so that line yields 3 and
		// Hello.
		final Pattern tipPattern = Pattern.compile("Tip([0-9]+)=\"?(.*?)\"?\\s*");
		for (final String line : readLines(dataSource, "UI\\TipStrings.txt")) {
			final Matcher matcher = tipPattern.matcher(line);
			if (matcher.matches()) {
				// When a tip number appears twice, the last line read wins.
				tipMap.put(Integer.valueOf(matcher.group(1)), matcher.group(2));
			}
		}
		final List<String> tips = new ArrayList<>();
		// Tips are collected from 1 upward and stop at the first gap: with Tip1, Tip2 and Tip4
		// only two tips are kept, and a file without Tip1 gives an empty list.
		for (int index = 1; tipMap.containsKey(index); index++) {
			tips.add(tipMap.get(index));
		}
		return tips;
	}

	private static List<String> readLines(final DataSource dataSource, final String filePath) {
		final List<String> lines = new ArrayList<>();
		// A missing resource gives a null stream and an empty list. A read error is logged, and
		// the lines read before it are still returned.
		try (InputStream stream = dataSource.getResourceAsStream(filePath)) {
			if (stream != null) {
				// The text files are decoded as UTF-8, one list entry per line with line
				// terminators removed.
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
		}
		catch (final IOException exc) {
			Log.error(exc);
		}
		return lines;
	}
}
