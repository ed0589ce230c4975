/*
 * Builds and drives the in-game menu layer: the Esc menu and its panels, the time-of-day
 * indicator, the resource bar, and the upper button bar with its quests, menu, allies and chat/log
 * buttons. Most state lives on the shared MeleeUI `ui`; this class keeps the upper bar button
 * references, chat focus and the last-seen lock and availability flags. createTopBar must run
 * before createEscMenu, because the Esc menu wires its open handler onto menuButton, which
 * createTopBar assigns. createEscMenu also registers the save and load listeners on the viewer,
 * and those route back into loadSavedGame and onGameSaved.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.lan.LanPlay;
import com.normerel.zalsalix.lan.LockstepTurnManager;
import com.normerel.zalsalix.launcher.RenderScaleStore;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameClass;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.SetPointDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.fields.StringFrameDefinitionField;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer.PauseSource;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;

import java.io.IOException;
import java.util.Locale;

final class MeleeUIMenus {
	final MeleeUI ui;
	/**
	 * Last enabled state given to the allies button. updateAlliesButton only touches the button
	 * when the newly computed value differs from this.
	 */
	private boolean alliesButtonAvailable = true;
	/**
	 * Last lock state seen by updateAlliesButton, so the whole bar is re-enabled or locked only
	 * when the script dialog dim changes.
	 */
	private boolean upperBarLocked;
	/**
	 * Set by createEscMenu. It stays null until then, so menuKeyDown must not be used before the
	 * Esc menu is created.
	 */
	private Runnable closeMenuAction;
	private Runnable escMenuBackAction;
	/**
	 * Buttons searched by MenuHotkey.press. The mark button slot is null when addMarkButton could
	 * not build it.
	 */
	private GlueTextButtonFrame[] escMenuButtons;
	/**
	 * Chat edit box focus, kept apart from ui.menuFocus, which belongs to the Esc menu.
	 */
	private FocusableFrame chatFocus;
	/**
	 * Raised just before a menu save is requested and cleared by onGameSaved, so only saves
	 * started from the Esc menu show a result message.
	 */
	private boolean savingFromMenu;
	/**
	 * Remembers that the indicator was moved down, so it is re-anchored once more with no shift
	 * when the viewport grows back.
	 */
	private boolean timeIndicatorShifted;
	/**
	 * Assigned in createTopBar and used by the Esc menu handlers and setUpperButtonsEnabled.
	 */
	private SimpleButtonFrame menuButton;
	private SimpleButtonFrame alliesButton;
	private SimpleButtonFrame chatButton;

	public MeleeUIMenus(final MeleeUI ui) {
		this.ui = ui;
	}

	/**
	 * Adds a "Capture a Bug" button below the given button of the Esc menu and
	 * grows the main panel to hold it. Returns null when the templates or frames
	 * it needs are missing.
	 */
	private GlueTextButtonFrame addMarkButton(final UIFrame escMenuInnerMainPanel,
			final GlueTextButtonFrame endGameButton) {
		// Both templates come from the loaded frame definitions; the new button copies its look
		// from them.
		final FrameDefinition buttonDef = ui.rootFrame.getTemplates().getFrame("EscMenuButtonTemplate");
		final FrameDefinition textDef = ui.rootFrame.getTemplates().getFrame("EscMenuButtonTextTemplate");
		// The button container must be an AbstractUIFrame, because the new frame is added to it as
		// a child.
		if ((endGameButton == null) || !(endGameButton.getParent() instanceof AbstractUIFrame)
				|| (escMenuInnerMainPanel == null) || (buttonDef == null) || (textDef == null)) {
			return null;
		}
		// The text child inherits the Esc menu text template and only overrides its Text, using
		// the localized string or the given fallback.
		final FrameDefinition markTextDef = new FrameDefinition(FrameClass.Frame, "TEXT", "MarkMomentButtonText");
		markTextDef.inheritFrom(textDef, false);
		markTextDef.set("Text", new StringFrameDefinitionField(
				ui.rootFrame.smashString("SMASH_CAPTURE_A_BUG", "Capture a Bug")));

		final FrameDefinition markDef = new FrameDefinition(FrameClass.Frame, "GLUETEXTBUTTON", "MarkMomentButton");
		markDef.inheritFrom(buttonDef, true);
		// ButtonText names the text definition added below, which is how the button finds its
		// label child.
		markDef.set("ButtonText", new StringFrameDefinitionField("MarkMomentButtonText"));
		markDef.add(markTextDef);
		// Anchors the new button's top to the bottom of the end-game button, with a small downward
		// offset of 0.002.
		markDef.add(new SetPointDefinition(FramePoint.TOP, endGameButton.getName(), FramePoint.BOTTOM, 0f,
				-0.002f));
		final AbstractUIFrame escMenuButtonContainer = (AbstractUIFrame) endGameButton.getParent();
		// The inflate result is checked below, because a definition that does not produce a
		// GlueTextButtonFrame cannot be wired as a menu button.
		final UIFrame markButton = ui.rootFrame.inflate(markDef, escMenuButtonContainer, null, true);
		if (!(markButton instanceof GlueTextButtonFrame)) {
			return null;
		}
		escMenuButtonContainer.add(markButton);

		// Grow the panel by one button row plus a small gap.
		final float nextHeight = escMenuInnerMainPanel.getAssignedHeight()
				+ endGameButton.getAssignedHeight()
				+ GameUI.convertY(ui.uiViewport, 0.004f);
		// Only the main panel grows; the backdrop follows it later through
		// updateEscMenuCurrentPanel, which sizes to the panel shown.
		escMenuInnerMainPanel.setHeight(nextHeight);
		return (GlueTextButtonFrame) markButton;
	}

	/**
	 * Resolves a campaign name ("human", "nightelfx", ...) and mission number to a
	 * campaign map path present in the data source, or null if none is found.
	 */
	final String campaignMissionFile(final String campaign, final int mission) {
		// A trailing "x" marks the expansion campaign. For example, "nightelfx" with mission 3
		// gives race "nightelf", mapName "NightElfX03" and the .w3x candidates.
		final boolean expansion = campaign.endsWith("x");
		// An empty name, or just "x", leaves race empty, and the charAt(0) below then throws.
		final String race = campaign.substring(0, expansion ? campaign.length() - 1 : campaign.length());
		final String mapName = (race.equals("nightelf") ? "NightElf"
				: Character.toUpperCase(race.charAt(0)) + race.substring(1)) + (expansion ? "X" : "")
				+ String.format(Locale.US, "%02d", mission);
		final String[] candidates;
		if (expansion) {
			candidates = new String[] { "Maps\\Campaign\\Classic\\" + mapName + ".w3x",
					"Maps\\FrozenThrone\\Campaign\\" + mapName + ".w3x" };
		} else {
			candidates = new String[] { "Maps\\Campaign\\Classic\\" + mapName + ".w3m",
					"Maps\\Campaign\\" + mapName + ".w3m" };
		}
		// The first candidate the data source has wins, so the Classic folder is tried before the
		// other layout.
		for (final String candidate : candidates) {
			if (ui.war3MapViewer.dataSource.has(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private float chatFontHeight() {
		final HashedGameObject fontHeights = ui.war3MapViewer.miscData.get("FontHeights");
		final float chatHeight = fontHeights.getFieldFloatValue("WorldFrameChatMessage");
		// A non-positive chat height falls back to the general world message height.
		if (chatHeight > 0.0f) {
			return chatHeight;
		}
		return fontHeights.getFieldFloatValue("WorldFrameMessage");
	}

	/** Clicks the given button to close the menu, then marks the current moment. */
	private void clickMarkButton(final GlueTextButtonFrame button) {
		// Clicking the return button first closes the menu and lifts the menu pause, so the moment
		// is marked with the game running.
		button.onClick(0);
		ui.markThisMoment();
	}

	/**
	 * Handles a load request. A save that cannot be loaded is reported; when the
	 * load came from a script the mission is quit instead.
	 */
	private void loadSavedGame(final FileHandle savedGameFile, final boolean loadedByScript) {
		final SavedGame.Loadability loadability = SavedGame.loadability(savedGameFile, ui.war3MapViewer);
		// A refused save is handled in one of two ways. A script-driven load reports the refusal
		// and leaves the mission; a user load only shows the localized reason for ten seconds.
		if (loadability != SavedGame.Loadability.LOADABLE) {
			if (loadedByScript) {
				SavedGame.scriptLoadRefused(savedGameFile, loadability);
				ui.war3MapViewer.setGamePaused(PauseSource.MENU, false);
				ui.quitMission();
				return;
			}
			ui.messages.displayTimedText(0.0f, 0.0f, 10.0f,
					ui.rootFrame.getTemplates().getDecoratedString(SavedGameDialog.reasonKey(loadability)));
			return;
		}
		try {
			final SavedGame.Header header = SavedGame.readHeader(savedGameFile);
			// The game exit is told which map to load next and which save to apply to it.
			// Unpausing and quitting then hand control to whatever reads the game exit.
			ui.war3MapViewer.getGameExit().setNextLevel(header.mapFile, null);
			ui.war3MapViewer.getGameExit().setSavedGame(savedGameFile, loadedByScript);
			ui.war3MapViewer.setGamePaused(PauseSource.MENU, false);
			ui.quitMission();
		} catch (final IOException e) {
			Log.error(e);
			ui.messages.displayTimedText(0.0f, 0.0f, 10.0f, e.getMessage());
		}
	}

	/** Shows the save result, but only for saves started from the Esc menu. */
	private void onGameSaved(final FileHandle savedGameFile, final boolean saved) {
		if (savingFromMenu) {
			// The flag is cleared before showing the message, so a later save not started from the
			// menu stays silent.
			savingFromMenu = false;
			ui.messages.displayTimedText(0.0f, 0.0f, 10.0f, saved ? savedMessage()
					: ui.rootFrame.smashString("SMASH_SAVE_FAILED", "Could not save the game."));
		}
	}

	private CPlayer resourceBarPlayer() {
		// Uses the viewing player rather than the local player, so the resource bar follows
		// whichever player is being watched.
		return ui.war3MapViewer.simulation.getPlayer(ui.war3MapViewer.getViewingPlayerIndex());
	}

	/** Ends the current mission and asks the runner to immediately load it again. */
	private void restartMission() {
		// The restart request is set before unpausing and quitting, so the runner sees it when the
		// mission ends.
		ui.war3MapViewer.setRestartAsNextLevel();
		ui.war3MapViewer.setGamePaused(PauseSource.MENU, false);
		ui.quitMission();
	}

	/** Saves from the Esc menu under the given name. */
	private void saveFromMenu(final String saveName) {
		ui.unitOrderListener.saveGame(saveName);
		// The flag is set before requestSaveGame, so onGameSaved finds it even if the save result
		// comes back during that call.
		savingFromMenu = true;
		ui.war3MapViewer.requestSaveGame(CSaveStorage.savedGame(saveName));
	}

	/**
	 * The message shown when a save lands: the "GAME_SAVED" string, or a fallback
	 * if the templates do not define it.
	 */
	private String savedMessage() {
		final String decorated = ui.rootFrame.getTemplates().getDecoratedString("GAME_SAVED");
		// A result equal to the key is treated as the key being undefined, and the built-in
		// fallback is used instead.
		if ("GAME_SAVED".equals(decorated)) {
			return ui.rootFrame.smashString("SMASH_GAME_SAVED", "Game saved.");
		}
		return decorated;
	}

	/** Moves chat focus to {@code box}, notifying the old and the new owner. */
	private void setChatFocus(final FocusableFrame box) {
		final FocusableFrame previous = chatFocus;
		// Refocusing the same box is a no-op, which avoids a lost-then-gained pair of
		// notifications.
		if (box == previous) {
			return;
		}
		if (previous != null) {
			previous.onFocusLost();
		}
		chatFocus = box;
		if (box != null) {
			box.onFocusGained();
		}
	}

	/**
	 * Sets the normal and highlight labels of an upper bar button from {@code key}
	 * and its disabled label from {@code fallback}.
	 */
	private void setUpperButtonLabels(final SimpleButtonFrame button, final String key,
			final String fallback) {
		// The normal and highlight faces share the key; the disabled face takes the fallback key,
		// and only faces that are StringFrames get text.
		for (final UIFrame face : new UIFrame[] { button.getButtonText(), button.getHighlightText() }) {
			if (face instanceof StringFrame) {
				ui.rootFrame.setText((StringFrame) face, ui.rootFrame.getTemplates().getDecoratedString(key));
			}
		}
		if (button.getDisabledText() instanceof StringFrame) {
			ui.rootFrame.setText((StringFrame) button.getDisabledText(),
					ui.rootFrame.getTemplates().getDecoratedString(fallback));
		}
	}

	/**
	 * Enables or locks the upper button bar. Locking it also hides any dialog the
	 * bar opened.
	 */
	private void setUpperButtonsEnabled(final boolean enabled) {
		// Quests stay disabled during replay playback even when the bar is enabled.
		ui.questsButton.setEnabled(enabled && !ui.war3MapViewer.isReplayPlayback());
		menuButton.setEnabled(enabled);
		chatButton.setEnabled(enabled);
		// Allies also need the dialog to report itself available. The stored value keeps
		// updateAlliesButton from re-applying the same state.
		alliesButtonAvailable = enabled && ui.allianceDialog.isAvailable() && !ui.war3MapViewer.isReplayPlayback();
		alliesButton.setEnabled(alliesButtonAvailable);
		if (!enabled) {
			ui.allianceDialog.setVisible(false);
			ui.questDialog.setVisible(false);
			ui.messageLog.setVisible(false);
			if (ui.chat.isDialogVisible()) {
				// The flag is cleared before hiding the chat, so dialogClosed does not reopen the
				// chat entry under touch input.
				ui.chatOpenEntryAfterDialog = false;
				ui.chat.hideDialog();
			}
		}
	}

	final void showChatLine(final String chatLine) {
		ui.messages.showChatMessage(chatLine, 10.0f);
	}

	private void toggleChatDialog() {
		if (ui.chat.isDialogVisible()) {
			ui.chatOpenEntryAfterDialog = false;
			ui.chat.hideDialog();
		} else {
			// Raising the flag before showing lets dialogClosed open the chat entry when this
			// dialog is later closed under touch input.
			ui.chatOpenEntryAfterDialog = true;
			ui.chat.showDialog();
		}
	}

	private void toggleChatEntry() {
		if (ui.chat.isEntryOpen()) {
			ui.chat.closeEntry();
		} else {
			ui.chat.openEntry(null);
		}
	}

	private void toggleMessageLog() {
		ui.messageLog.setVisible(!ui.messageLog.isVisible());
	}

	private float escMenuTop() {
		// The Esc menu hangs from the top of the viewport at this offset, which followKeyboard
		// also uses as its reference.
		return GameUI.convertY(ui.uiViewport, -0.05f);
	}

	/** Sizes the Esc menu and its backdrop to the panel now shown and re-lays it out. */
	private void updateEscMenuCurrentPanel(final UIFrame inBackdrop, final UIFrame inFullPanel,
			final UIFrame inCurrentPanel) {
		// The menu frame and backdrop take the size of the panel now shown, and positionBounds
		// then recomputes the layout for that size.
		ui.smashEscMenu.setWidth(inCurrentPanel.getAssignedWidth());
		ui.smashEscMenu.setHeight(inCurrentPanel.getAssignedHeight());
		inBackdrop.setWidth(inCurrentPanel.getAssignedWidth());
		inBackdrop.setHeight(inCurrentPanel.getAssignedHeight());
		ui.smashEscMenu.positionBounds(ui.rootFrame, ui.uiViewport);
	}

	/**
	 * Keeps the time indicator at the console's bottom left, shifted down when the
	 * viewport is shorter than its minimum height.
	 */
	public void anchorTimeIndicator() {
		// The shift is zero or negative. For example, a world height of 0.55 against a minimum of
		// 0.6 gives -0.05, which moves the indicator down by 0.05.
		final float shift = Math.min(0, ui.uiViewport.getWorldHeight() - ui.uiViewport.getMinWorldHeight());
		// With no shift and no earlier shift, nothing needs to change, so the frame is not re-laid
		// out on every call.
		if ((ui.timeIndicator == null) || ((shift == 0) && !timeIndicatorShifted)) {
			return;
		}
		timeIndicatorShifted = shift != 0;
		ui.timeIndicator.clearFramePointAssignments();
		ui.timeIndicator
				.addSetPoint(new SetPoint(FramePoint.BOTTOMLEFT, ui.consoleUI, FramePoint.BOTTOMLEFT, 0, shift));
		ui.timeIndicator.positionBounds(ui.rootFrame, ui.uiViewport);
	}

	public void createEscMenu() {
		// ======= ESC MENU =======
		ui.smashEscMenu = (SimpleFrame) ui.rootFrame.createSimpleFrame("SmashEscMenu", ui.rootFrame, 0);
		// The menu hangs from the viewport top at the escMenuTop offset.
		ui.smashEscMenu.addAnchor(new AnchorDefinition(FramePoint.TOP, 0.0f, escMenuTop()));

		// The backdrop, full panel and menu all start hidden; the menu button handler shows them
		// together.
		final UIFrame escMenuBackdrop = ui.rootFrame.createFrame("EscMenuBackdrop", ui.smashEscMenu, 0, 0);
		escMenuBackdrop.setVisible(false);
		final UIFrame escMenuFullPanel = ui.rootFrame.createFrame("EscMenuMainPanel", ui.smashEscMenu, 0, 0);
		escMenuFullPanel.setVisible(false);
		ui.smashEscMenu.add(escMenuBackdrop);
		ui.smashEscMenu.add(escMenuFullPanel);
		ui.smashEscMenu.setVisible(false);

		final UIFrame mainPanel = ui.rootFrame.getFrameByName("MainPanel", 0);
		final GlueTextButtonFrame pauseButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("PauseButton", 0);
		final StringFrame pauseButtonText = (StringFrame) ui.rootFrame.getFrameByName("PauseButtonText", 0);
		final GlueTextButtonFrame saveGameButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("SaveGameButton",
				0);
		final GlueTextButtonFrame loadGameButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("LoadGameButton",
				0);
		final GlueTextButtonFrame helpButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("HelpButton", 0);
		final GlueTextButtonFrame tipsButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("TipsButton", 0);
		final GlueTextButtonFrame endGameButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("EndGameButton",
				0);
		final GlueTextButtonFrame returnButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("ReturnButton", 0);
		// May be null when the templates are missing; every later use checks for that.
		final GlueTextButtonFrame markThisMomentButton = addMarkButton(mainPanel, endGameButton);
		final UIFrame endGameMainPanel = ui.rootFrame.getFrameByName("EndGamePanel", 0);
		final GlueTextButtonFrame previousButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("PreviousButton",
				0);
		final GlueTextButtonFrame quitButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("QuitButton", 0);
		final GlueTextButtonFrame restartButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("RestartButton",
				0);
		// Restart is off in network games from the start. The menu button handler re-evaluates it
		// each time the menu opens.
		restartButton.setEnabled(!ui.war3MapViewer.isNetworkGame());
		restartButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				restartMission();
			}
		});

		final GlueTextButtonFrame exitButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName("ExitButton", 0);
		final UIFrame confirmQuitPanel = ui.rootFrame.getFrameByName("ConfirmQuitPanel", 0);
		final GlueTextButtonFrame confirmQuitCancelButton = (GlueTextButtonFrame) ui.rootFrame
				.getFrameByName("ConfirmQuitCancelButton", 0);
		final GlueTextButtonFrame confirmQuitQuitButton = (GlueTextButtonFrame) ui.rootFrame
				.getFrameByName("ConfirmQuitQuitButton", 0);

		final UIFrame helpPanel = ui.rootFrame.getFrameByName("HelpPanel", 0);
		final UIFrame tipsPanel = ui.rootFrame.getFrameByName("TipsPanel", 0);
		// Every panel starts hidden; each handler below shows exactly the panel it navigates to.
		mainPanel.setVisible(false);
		endGameMainPanel.setVisible(false);
		confirmQuitPanel.setVisible(false);
		helpPanel.setVisible(false);
		tipsPanel.setVisible(false);

		// Toggles the player pause and flips the button label to match.
		pauseButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				// Reads the player pause source and sends the opposite state through the order
				// listener. The label then shows "resume" once the game has been paused.
				final boolean paused = ui.war3MapViewer.isGamePaused(PauseSource.PLAYER);
				ui.unitOrderListener.setGamePaused(!paused);
				ui.rootFrame.setText(pauseButtonText, ui.rootFrame.getTemplates()
						.getDecoratedString(!paused ? "KEY_RESUME_GAME" : "KEY_PAUSE_GAME"));
			}
		});

		GameOptions.get().apply();
		ui.war3MapViewer.setInterfaceStateKeeper(ui);
		// The viewer asks the UI whether a script dialog pause is active through this callback.
		ui.war3MapViewer.setScriptDialogPause(ui::isScriptDialogPause);
		// Loads requested through the Esc menu's loadGame or by script reach loadSavedGame through
		// this listener.
		ui.war3MapViewer.setLoadGameListener((FileHandle savedGameFile, boolean loadedByScript) -> loadSavedGame(
				savedGameFile, loadedByScript));
		// Save results come back here, and onGameSaved decides whether to show them.
		ui.war3MapViewer.setSaveGameListener((FileHandle savedGameFile, boolean saved) -> onGameSaved(savedGameFile,
				saved));
		ui.gameMenu = new MeleeGameMenu(
				ui.rootFrame, ui.uiViewport, ui.smashEscMenu, escMenuBackdrop, mainPanel,
				ui.war3MapViewer.mapMpq, new SavedGameDialog.Host() {
					@Override
					public void closed() {
					}

					@Override
					public void focusOn(final FocusableFrame frame) {
						setMenuFocus(frame);
					}

					@Override
					public SavedGame.Loadability loadability(final FileHandle file) {
						return SavedGame.loadability(file, ui.war3MapViewer);
					}

					@Override
					public void saveGame(final String name) {
						// After saving, the return button is clicked so the menu closes the same
						// way as when the player leaves it.
						saveFromMenu(name);
						returnButton.onClick(0);
					}

					@Override
					public void loadGame(final String fileName) {
						// Only requests the load. The viewer later calls the load listener, which
						// runs loadSavedGame.
						ui.war3MapViewer.requestLoadGame(CSaveStorage.savedGame(fileName));
					}
				}, () -> {
					// Options changed: reapply music, arena choice and render scale.
					ui.musicPlayer.optionsChanged();
					ui.multiboard.reloadArenaChoice();
					final RenderScaleStore scales = RenderScaleStore.Holder.get();
					if (scales != null) {
						ui.war3MapViewer.setRenderScale(scales.percent() / 100f);
					}
				}, () -> {
					// Close the menu before opening the touch layout editor.
					closeMenuAction.run();
					ui.openTouchLayoutEditor();
				}, ui.war3MapViewer.getGameData());
		// Opening the menu from elsewhere goes through the menu button's click, so the same pause
		// and button setup runs.
		ui.openMenuAction = () -> menuButton.onClick(0);
		closeMenuAction = () -> returnButton.onClick(0);
		final GlueTextButtonFrame optionsButton = (GlueTextButtonFrame) ui.rootFrame.getFrameByName(
				"OptionsButton", 0);
		// These buttons are the set MenuHotkey.press matches a key against while the main menu has
		// no focused box.
		escMenuButtons = new GlueTextButtonFrame[] { pauseButton, saveGameButton, loadGameButton, optionsButton,
				helpButton, tipsButton,
				endGameButton, returnButton, restartButton, quitButton, exitButton, previousButton,
				confirmQuitQuitButton, confirmQuitCancelButton, markThisMomentButton };
		// Escape steps back from the panel currently shown, closing the menu from the
		// main panel.
		escMenuBackAction = () -> {
			if (confirmQuitPanel.isVisible()) {
				confirmQuitCancelButton.onClick(0);
			} else if (endGameMainPanel.isVisible()) {
				previousButton.onClick(0);
			} else {
				returnButton.onClick(0);
			}
		};

		// SHOW Menu... wire the button to open the smash ESC menu
		menuButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				// A second open while the menu is visible does nothing, so pause and button state
				// are not applied twice.
				if (ui.smashEscMenu.isVisible()) {
					return;
				}
				// Only single player pauses for the menu; in multiplayer the game keeps running.
				if (ui.isSinglePlayerGame()) {
					ui.war3MapViewer.setGamePaused(PauseSource.MENU, true);
				}
				final LanPlay lanPlay = ui.lanPlay();
				// The pause button is offered only in multiplayer, and never to a LAN observer.
				pauseButton.setVisible(!ui.isSinglePlayerGame()
						&& ((lanPlay == null) || !lanPlay.isObserver()));
				// The upper bar is locked while the menu is open, which also hides any dialog the
				// bar opened.
				setUpperButtonsEnabled(false);
				ui.chat.closeEntry();
				final boolean replayPlayback = ui.war3MapViewer.isReplayPlayback();
				// Saving and loading are disabled in network games and during replay playback.
				ui.gameMenu.setSaveAndLoadEnabled(!ui.war3MapViewer.isNetworkGame() && !replayPlayback);
				restartButton.setEnabled(!ui.war3MapViewer.isNetworkGame()
						&& !ui.war3MapViewer.isRestartMissionDisabled() && !replayPlayback);
				if (markThisMomentButton != null) {
					markThisMomentButton.setEnabled(!replayPlayback);
				}
				escMenuBackdrop.setVisible(true);
				escMenuFullPanel.setVisible(true);
				ui.smashEscMenu.setVisible(true);
				mainPanel.setVisible(true);
				updateEscMenuCurrentPanel(escMenuBackdrop, escMenuFullPanel, mainPanel);
			}
		});
		returnButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				// Lifts only the menu pause source. The upper bar stays locked if a script dialog
				// still dims the screen.
				ui.war3MapViewer.setGamePaused(PauseSource.MENU, false);
				setUpperButtonsEnabled(!isUpperBarLocked());
				escMenuBackdrop.setVisible(false);
				escMenuFullPanel.setVisible(false);
				ui.smashEscMenu.setVisible(false);
				mainPanel.setVisible(false);
			}
		});
		// Game menu buttons
		if (markThisMomentButton != null) {
			markThisMomentButton.setOnClick(() -> clickMarkButton(returnButton));
		}
		// Swaps the main panel for the end-game panel and resizes the menu to fit it.
		endGameButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				mainPanel.setVisible(false);
				endGameMainPanel.setVisible(true);
				updateEscMenuCurrentPanel(escMenuBackdrop, escMenuFullPanel, endGameMainPanel);
			}
		});
		previousButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				endGameMainPanel.setVisible(false);
				mainPanel.setVisible(true);
				updateEscMenuCurrentPanel(escMenuBackdrop, escMenuFullPanel, mainPanel);
			}
		});

		quitButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				endGameMainPanel.setVisible(false);
				final War3MapViewer viewer = ui.war3MapViewer;
				final CPlayer localPlayer = viewer.simulation.getPlayer(viewer.getLocalPlayerIndex());
				// When the local player was already removed, or scripts listen for the player
				// leaving, the quit goes through the game so its leave events and end screen run.
				// Otherwise the mission is quit directly.
				if ((localPlayer.getRemovedResult() != null)
						|| localPlayer.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_LEAVE)) {
					// Leave through the game so leave events and the end screen run.
					ui.war3MapViewer.setGamePaused(PauseSource.MENU, false);
					escMenuBackdrop.setVisible(false);
					escMenuFullPanel.setVisible(false);
					ui.smashEscMenu.setVisible(false);
					ui.unitOrderListener.leaveGame();
					ui.endGame(true);
				} else {
					ui.quitMission();
				}
			}
		});

		// Exit first shows a confirmation panel; only the confirm button ends the application.
		exitButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				endGameMainPanel.setVisible(false);
				confirmQuitPanel.setVisible(true);
				updateEscMenuCurrentPanel(escMenuBackdrop, escMenuFullPanel, confirmQuitPanel);
			}
		});
		confirmQuitCancelButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				endGameMainPanel.setVisible(true);
				confirmQuitPanel.setVisible(false);
				updateEscMenuCurrentPanel(escMenuBackdrop, escMenuFullPanel, endGameMainPanel);
			}
		});
		confirmQuitQuitButton.setOnClick(new Runnable() {
			@Override
			public void run() {
				Gdx.app.exit();
			}
		});
	}

	// ---------------- Time indicator ----------------

	public void createTimeIndicator() {
		// The indicator is frozen on its first sequence with zero speed, so it never advances its
		// own animation.
		ui.timeIndicator = (SpriteFrame) ui.rootFrame.createFrame("TimeOfDayIndicator", ui.rootFrame, 0, 0);
		ui.timeIndicator.setSequence(0);
		ui.timeIndicator.setAnimationSpeed(0.0f);
	}

	// ---------------- Top bar ----------------

	public void createTopBar() {

		ui.resourceBar = ui.rootFrame.createSimpleFrame("ResourceBarFrame", ui.consoleUI, 0);
		ui.resourceBar.addSetPoint(new SetPoint(FramePoint.TOPRIGHT, ui.consoleUI, FramePoint.TOPRIGHT, 0, 0));
		ui.resourceBarGoldText = (StringFrame) ui.rootFrame.getFrameByName("ResourceBarGoldText", 0);
		// Each text is filled as soon as its frame is looked up.
		goldChanged();
		ui.resourceBarLumberText = (StringFrame) ui.rootFrame.getFrameByName("ResourceBarLumberText", 0);
		lumberChanged();
		ui.resourceBarSupplyText = (StringFrame) ui.rootFrame.getFrameByName("ResourceBarSupplyText", 0);

		// foodChanged also calls upkeepChanged, which returns early here because the upkeep text
		// is not looked up yet. That is why upkeepChanged is called again below.
		foodChanged();
		ui.resourceBarUpkeepText = (StringFrame) ui.rootFrame.getFrameByName("ResourceBarUpkeepText", 0);

		upkeepChanged();
		// The supply, lumber and gold texts take the upkeep text's width so the columns line up.
		ui.resourceBarSupplyText.setWidth(ui.resourceBarUpkeepText.getAssignedWidth());
		ui.resourceBarLumberText.setWidth(ui.resourceBarUpkeepText.getAssignedWidth());
		ui.resourceBarGoldText.setWidth(ui.resourceBarUpkeepText.getAssignedWidth());

		// ======= STACK 1 =======
		ui.upperButtonBar = ui.rootFrame.createSimpleFrame("UpperButtonBarFrame", ui.consoleUI, 0);
		ui.upperButtonBar.addSetPoint(new SetPoint(FramePoint.TOPLEFT, ui.consoleUI, FramePoint.TOPLEFT, 0, 0));

		ui.questsButton = (SimpleButtonFrame) ui.rootFrame.getFrameByName("UpperButtonBarQuestsButton", 0);
		ui.questDialog = new MeleeQuestDialog(ui.rootFrame, ui.uiViewport,
				ui.war3MapViewer.simulation.getQuestLog(), ui.war3MapViewer::tellSimulationToHold);
		ui.questsButton.setOnClick(() -> toggleQuestDialog());

		menuButton = (SimpleButtonFrame) ui.rootFrame.getFrameByName("UpperButtonBarMenuButton", 0);
		alliesButton = (SimpleButtonFrame) ui.rootFrame.getFrameByName("UpperButtonBarAlliesButton", 0);
		ui.allianceDialog = new MeleeAllianceDialog(ui.rootFrame, ui.uiViewport, ui.war3MapViewer.simulation,
				ui.localPlayer, ui.war3MapViewer.isCampaignGame(), ui.unitOrderListener);
		ui.allianceDialog.setSimulationHold(ui.war3MapViewer::tellSimulationToHold,
				ui.war3MapViewer::isSimulationThreaded);
		ui.scoreScreen = new MeleeScoreScreen(ui.rootFrame, ui.uiViewport, ui.war3MapViewer.simulation,
				ui.war3MapViewer.getAllObjectData(), ui.war3MapViewer.getLocalPlayerIndex(),
				ui::quitMission);
		ui.scoreScreen.setSimulationHold(ui.war3MapViewer::tellSimulationToHold);
		// The keyboard-and-mouse query is only wired for lockstep LAN games that have a play
		// session.
		if (ui.war3MapViewer.getGameTurnManager() instanceof LockstepTurnManager) {
			final LanPlay lockstepPlay = ((LockstepTurnManager) ui.war3MapViewer.getGameTurnManager()).play();
			if (lockstepPlay != null) {
				ui.scoreScreen.setKeyboardAndMouse(lockstepPlay::usesKeyboardAndMouse);
			}
		}
		alliesButton.setOnClick(() -> toggleAllianceDialog());
		chatButton = (SimpleButtonFrame) ui.rootFrame.getFrameByName("UpperButtonBarChatButton", 0);
		ui.chat = new MeleeChat(ui.rootFrame, ui.uiViewport, ui.war3MapViewer.simulation, ui.localPlayer,
				chatFontHeight(), new MeleeChat.Host() {
					@Override
					public void dialogClosed() {
						// Under touch input, closing a dialog opened by toggleChatDialog goes
						// straight to the chat entry.
						if (TouchInputRouter.isActive() && ui.chatOpenEntryAfterDialog) {
							ui.chat.openEntry(null);
						}
					}

					@Override
					public void focusOn(final EditBoxFrame box) {
						setChatFocus(box);
					}

					@Override
					public boolean isCheatGame() {
						// Cheats are accepted only in single player and never during replay
						// playback.
						return ui.isSinglePlayerGame() && !ui.war3MapViewer.isReplayPlayback();
					}

					@Override
					public void sendChatMessage(final int to, final int channel, final String message) {
						ui.unitOrderListener.chatMessage(to, channel, message);
					}

					@Override
					public void sendCheat(final String cheat) {
						ui.unitOrderListener.cheat(cheat);
					}

					@Override
					public void playCampaignMission(final String name, final int mission) {
						// An unknown mission is ignored. A found one waits for any pending save
						// before the next level is set and the game ends.
						final String missionMap = campaignMissionFile(name, mission);
						if (missionMap != null) {
							final War3MapViewer viewer = ui.war3MapViewer;
							viewer.runAfterPendingSave(() -> {
								viewer.getGameExit().setNextLevel(missionMap, null);
								ui.endGame(false);
							});
						}
					}

					@Override
					public void playCheatMusic(final String track) {
						ui.musicPlayer.playMusicOnce(track);
					}

					@Override
					public void showChatMessage(final String message) {
						showChatLine(message);
					}
				});
		final LanPlay lanPlay = ui.lanPlay();
		// Watchers chat under their LAN name. The second argument is true for watchers that are
		// not observers.
		if ((lanPlay != null) && lanPlay.isWatcher()) {
			ui.chat.setWatcher(lanPlay.localName(), !lanPlay.isObserver());
		}
		ui.messageLog = new MeleeMessageLog(ui.rootFrame, ui.uiViewport);
		// The chat button has three modes: touch single player toggles chat entry, other single
		// player games toggle the message log under a "log" label, and multiplayer toggles the
		// chat dialog.
		if (ui.isSinglePlayerGame() && TouchInputRouter.isActive()
				&& !ui.war3MapViewer.isReplayPlayback()) {
			chatButton.setOnClick(() -> toggleChatEntry());
		} else if (ui.isSinglePlayerGame()) {
			setUpperButtonLabels(chatButton, "KEY_LOG", "LOG");
			chatButton.setOnClick(() -> toggleMessageLog());
		} else {
			chatButton.setOnClick(() -> toggleChatDialog());
		}
		// On touch screens, drop a trailing parenthesised hint such as a hotkey from the
		// upper bar labels.
		if (TouchInputRouter.isActive()) {
			for (final SimpleButtonFrame topButton : new SimpleButtonFrame[] { ui.questsButton, menuButton,
					alliesButton, chatButton }) {
				for (final UIFrame face : new UIFrame[] { topButton.getButtonText(), topButton.getHighlightText() }) {
					if ((face instanceof StringFrame) && (((StringFrame) face).getText() != null)) {
						final StringFrame text = (StringFrame) face;
						// Removes one trailing parenthesised group with no nested parentheses,
						// along with surrounding spaces. For example, "Menu (F10)" becomes "Menu".
						ui.rootFrame.setText(text, text.getText().replaceAll("\\s*\\([^()]*\\)\\s*$", ""));
					}
				}
			}
		}
	}

	public void displayLoadDialog() {
		// Does nothing until createEscMenu has set openMenuAction; otherwise it opens the menu
		// first so the load dialog appears inside it.
		if (ui.openMenuAction == null) {
			return;
		}
		ui.openMenuAction.run();
		ui.gameMenu.showLoadDialog();
	}

	public void flashQuestDialogButton() {
		if (!ui.questDialog.isVisible()) {
			// The flash starts only while the dialog is hidden; toggleQuestDialog sets the timer
			// back to -1.0 and turns the light off.
			ui.questButtonFlashTime = 0.0f;
		}
	}

	/** Lets the game menu follow the on-screen keyboard, relative to the Esc menu top. */
	public void followKeyboard() {
		ui.gameMenu.followKeyboard(escMenuTop());
	}

	public void foodChanged() {
		final CPlayer resourceBarPlayer = resourceBarPlayer();
		final int foodCap = resourceBarPlayer.getFoodCapShown();
		// With no cap shown, only the used count is displayed. For example, used 12 with cap 10
		// shows "12/10" in red, and used 8 with cap 10 shows "8/10" in white.
		if (foodCap == 0) {
			ui.rootFrame.setText(ui.resourceBarSupplyText, Integer.toString(resourceBarPlayer.getFoodUsed()));
			ui.resourceBarSupplyText.setColor(Color.WHITE);
		} else {
			ui.rootFrame.setText(ui.resourceBarSupplyText,
					resourceBarPlayer.getFoodUsed() + "/" + foodCap);
			if (resourceBarPlayer.getFoodUsed() > foodCap) {
				ui.resourceBarSupplyText.setColor(Color.RED);
			} else {
				ui.resourceBarSupplyText.setColor(Color.WHITE);
			}
		}
		// Upkeep depends on food used, so it is refreshed with every food change.
		upkeepChanged();
	}

	public void forceQuestDialogUpdate() {
		ui.questDialog.forceUpdate();
	}

	public void goldChanged() {
		ui.rootFrame.setText(ui.resourceBarGoldText, Integer.toString(resourceBarPlayer().getGold()));
	}

	/** The upper bar is locked while a script dialog dims the screen. */
	public boolean isUpperBarLocked() {
		return ui.cinematics.isScriptDialogDim();
	}

	public void lumberChanged() {
		ui.rootFrame.setText(ui.resourceBarLumberText, Integer.toString(resourceBarPlayer().getLumber()));
	}

	/** Handles a key while the Esc menu is open. Returns true when the key was claimed. */
	public boolean menuKeyDown(final int keycode) {
		final FocusableFrame before = ui.menuFocus;
		final boolean handled = menuKeyDownInner(keycode);
		// If this key moved focus to a new box, drop the character it would type there.
		ui.swallowNextTypedChar = (ui.menuFocus != null) && (ui.menuFocus != before);
		return handled;
	}

	private boolean menuKeyDownInner(final int keycode) {
		// A focused box gets every key except Escape, which goes to the game menu.
		final FocusableFrame menuFocus = ui.menuFocus;
		if (menuFocus != null) {
			// With a box focused, key 111 (Escape) goes to the game menu; every other key, 66
			// included, goes to the box, and the key is always claimed.
			if ((keycode == 111) || (keycode == 66)) {
				if (keycode == 66) {
					menuFocus.keyDown(keycode);
				} else {
					ui.gameMenu.keyDown(keycode);
				}
			} else {
				menuFocus.keyDown(keycode);
			}
			return true;
		}
		// A sub-panel such as the save or load dialog takes keys ahead of the main menu's hotkeys.
		if (ui.gameMenu.isSubPanelShowing()) {
			return ui.gameMenu.keyDown(keycode);
		}
		if (keycode == 140) { // F10
			closeMenuAction.run();
		} else if (keycode == 111) { // Escape
			escMenuBackAction.run();
		} else {
			MenuHotkey.press(keycode, escMenuButtons);
		}
		// While the menu is open, every key is claimed, so nothing reaches gameplay.
		return true;
	}

	public void refreshResourceBar() {
		goldChanged();
		lumberChanged();
		foodChanged();
	}

	/**
	 * Moves menu focus to {@code box}. Under touch input a newly focused box is only
	 * told it gained focus when the focus came from touch.
	 */
	public void setMenuFocus(final FocusableFrame box) {
		final FocusableFrame previous = ui.menuFocus;
		if (box == previous) {
			// Focusing the already-focused box again notifies it once more, but only when the
			// focus came from touch.
			if ((box != null) && ui.menuFocusFromTouch) {
				box.onFocusGained();
			}
			return;
		}
		if (previous != null) {
			previous.onFocusLost();
		}
		ui.menuFocus = box;
		// Under touch input, a box focused by keyboard or code changes focus without being told it
		// gained focus.
		if ((box != null) && (!TouchInputRouter.isActive() || ui.menuFocusFromTouch)) {
			box.onFocusGained();
		}
	}

	public void toggleAllianceDialog() {
		// Closing always works; opening needs the dialog to report itself available.
		if (ui.allianceDialog.isVisible()) {
			ui.allianceDialog.setVisible(false);
		} else if (ui.allianceDialog.isAvailable()) {
			ui.allianceDialog.setVisible(true);
		}
	}

	/** Toggles the message log in single player and the chat dialog otherwise. */
	public void toggleChatOrLog() {
		if (ui.isSinglePlayerGame()) {
			toggleMessageLog();
		} else {
			// The flag is cleared both before and after, so a chat dialog opened from here never
			// opens the entry when it closes under touch input.
			ui.chatOpenEntryAfterDialog = false;
			toggleChatDialog();
			ui.chatOpenEntryAfterDialog = false;
		}
	}

	public void toggleQuestDialog() {
		// Opening or closing the dialog ends any flash and unlights the button.
		ui.questButtonFlashTime = -1.0f;
		ui.questsButton.setLit(false);
		ui.questDialog.setVisible(!ui.questDialog.isVisible());
	}

	// ---------------- Updates ----------------

	public void updateAlliesButton() {
		final boolean locked = isUpperBarLocked();
		// The whole bar is only re-applied when the lock changes. An unlock keeps the bar locked
		// while the Esc menu is visible.
		if (locked != upperBarLocked) {
			upperBarLocked = locked;
			// The bar stays locked while the Esc menu is open.
			setUpperButtonsEnabled(!locked && !ui.smashEscMenu.isVisible());
		}
		// Allies need the dialog to be available, the menu closed, no lock and no replay. Losing
		// availability also hides an open alliance dialog.
		final boolean available = ui.allianceDialog.isAvailable() && !ui.smashEscMenu.isVisible() && !locked
				&& !ui.war3MapViewer.isReplayPlayback();
		if (available != alliesButtonAvailable) {
			alliesButtonAvailable = available;
			alliesButton.setEnabled(available);
			if (!available) {
				ui.allianceDialog.setVisible(false);
			}
		}
		// The minimap is switched to observer view here but never switched back.
		if (ui.war3MapViewer.isObserverView()) {
			ui.meleeUIMinimap.setObserverView(true);
		}
	}

	public void upkeepChanged() {
		if (ui.resourceBarUpkeepText == null) {
			return;
		}
		// The upkeep level comes from food used. Level 0 shows no upkeep, 1 shows low, and any
		// other level shows high.
		final int level = ui.war3MapViewer.simulation.getGameplayConstants().getUpkeepLevel(resourceBarPlayer().getFoodUsed());
		ui.resourceBarUpkeepText.setColor(Color.WHITE);
		ui.rootFrame.setDecoratedText(ui.resourceBarUpkeepText, (level == 0) ? "UPKEEP_NONE"
				: ((level == 1) ? "UPKEEP_LOW" : "UPKEEP_HIGH"));
	}
}
