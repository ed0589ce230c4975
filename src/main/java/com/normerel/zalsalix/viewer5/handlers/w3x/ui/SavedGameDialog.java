package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.OnscreenKeyboard;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.AbstractListItemProperty;
import com.normerel.zalsalix.util.ListItemStringProperty;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Save Game / Load Game dialog layer of the in-game escape menu: a single
 * {@code EscMenuSaveGamePanel} that swaps between the save, load, overwrite
 * and delete containers. Replay mode reuses the load list to pick a replay.
 */
public final class SavedGameDialog {

	/**
	 * The host's side of the dialog: commands to run, and answers to read while
	 * the dialog is open.
	 */
	public interface Host {
		/** A save name chosen in the load list. */
		void loadGame(String slotName);

		/** A name entered in the save list, after any overwrite confirmation. */
		void saveGame(String slotName);

		/** A replay chosen in view-replay mode (flags whether it has problems). */
		default void playReplay(String name, boolean marked) {
		}

		/** Whether the given save file can be loaded. */
		SavedGame.Loadability loadability(FileHandle saveFile);

		/** Replay names to list in view-replay mode. */
		default List<String> replayNames() {
			return new ArrayList<>();
		}

		/** A problem description for a listed replay, or null when it has none. */
		default String replayProblem(String replayName) {
			return null;
		}

		/** Whether a replay whose mark shows a problem can be tried anyway. */
		default boolean replayTryable(String replayName) {
			// By default a marked replay stays disabled.
			return false;
		}

		/** The dialog dismissed itself. */
		void closed();

		/** The host points focus at the edit box, or drops it with null. */
		void focusOn(FocusableFrame frame);
	}

	/** One labeled button and the keycode of its shortcut. */
	private static final class ShortcutButton {
		private final GlueTextButtonFrame frame;
		private final int keycode;
		private final Runnable action;

		private ShortcutButton(final GlueTextButtonFrame frame, final int keycode, final Runnable action) {
			this.frame = frame;
			this.keycode = keycode;
			this.action = action;
		}
	}

	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final SimpleFrame holder;
	private final UIFrame backdrop;
	private final Host host;
	private final UIFrame panel;
	private final UIFrame saveLoadContainer;
	private final UIFrame saveAndLoad;
	private final UIFrame loadOnly;
	private final UIFrame saveOnly;
	private final UIFrame overwriteContainer;
	private final UIFrame overwriteOnly;
	private final UIFrame deleteContainer;
	private final UIFrame deleteOnly;
	private final StringFrame overwriteMessage;
	private final StringFrame deleteMessage;
	private final EditBoxFrame nameBox;
	private final ListBoxFrame fileList;
	private StringFrame reasonText;
	private final GlueTextButtonFrame loadButton;
	private final GlueTextButtonFrame saveButton;
	private final GlueTextButtonFrame deleteButton;
	private final List<ShortcutButton> loadButtons = new ArrayList<>();
	private final List<ShortcutButton> saveButtons = new ArrayList<>();
	private final List<ShortcutButton> overwriteButtons = new ArrayList<>();
	private final List<ShortcutButton> deleteButtons = new ArrayList<>();
	private final Map<String, SavedGame.Loadability> loadability = new HashMap<>();
	private final Map<String, String> replayProblems = new HashMap<>();
	private boolean replayMode;
	private String armedReplay;
	private boolean showing;
	private List<ShortcutButton> activeButtons;
	private Runnable cancelAction;
	private Runnable enterAction;
	private boolean selectionLoadable;
	private float keyboardLift;

	public SavedGameDialog(final GameUI rootFrame, final Viewport uiViewport, final SimpleFrame holder,
			final UIFrame backdrop, final Host host) {
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.holder = holder;
		this.backdrop = backdrop;
		this.host = host;
		this.panel = rootFrame.createFrame("EscMenuSaveGamePanel", holder, 0, 0);
		holder.add(panel);

		this.saveLoadContainer = rootFrame.getFrameByName("EscMenuSaveLoadContainer", 0);
		this.saveAndLoad = rootFrame.getFrameByName("SaveAndLoad", 0);
		this.loadOnly = rootFrame.getFrameByName("LoadOnly", 0);
		this.saveOnly = rootFrame.getFrameByName("SaveOnly", 0);
		this.overwriteContainer = rootFrame.getFrameByName("EscMenuOverwriteContainer", 0);
		this.overwriteOnly = rootFrame.getFrameByName("OverwriteOnly", 0);
		this.deleteContainer = rootFrame.getFrameByName("EscMenuDeleteContainer", 0);
		this.deleteOnly = rootFrame.getFrameByName("DeleteOnly", 0);
		this.overwriteMessage = (StringFrame) rootFrame.getFrameByName("OverwriteMessageText", 0);
		this.deleteMessage = (StringFrame) rootFrame.getFrameByName("DeleteMessageText", 0);

		this.nameBox = (EditBoxFrame) rootFrame.getFrameByName("SaveGameFileEditBox", 0);
		this.nameBox.setFilterAllowAny();
		this.nameBox.setOnChange(() -> updateButtons());
		this.nameBox.setOnEnter(() -> saveClicked());
		final StringFrame nameBoxText = (StringFrame) rootFrame.getFrameByName("SaveGameFileEditBoxText", 0);

		final SimpleFrame fileListFrame = (SimpleFrame) rootFrame.getFrameByName("FileListFrame", 0);
		this.fileList = (ListBoxFrame) rootFrame.createFrameByType("LISTBOX", "ListBoxWar3", fileListFrame,
				"WITHCHILDREN", 0);
		this.fileList.setSetAllPoints(true);
		// The list uses the edit box's font so both texts look the same.
		this.fileList.setFrameFont(nameBoxText.getFrameFont());
		this.fileList.setSelectionListener((selectedIndex, selectedItem) -> selectionChanged(rootFrame, uiViewport,
				selectedIndex, selectedItem));
		fileListFrame.add(fileList);

		// A reason line right under the list, shown only with the load controls.
		this.reasonText = (StringFrame) rootFrame.createFrame("EscMenuSaveDialogTextTemplate", loadOnly, 0, 0);
		this.reasonText.addSetPoint(new SetPoint(FramePoint.TOPLEFT, fileListFrame, FramePoint.BOTTOMLEFT, 0,
				GameUI.convertY(uiViewport, -0.006f)));
		this.reasonText.setWidth(fileListFrame.getAssignedWidth());
		this.reasonText.setHeight(GameUI.convertY(uiViewport, 0.030f));
		if (loadOnly instanceof SimpleFrame) {
			((SimpleFrame) loadOnly).add(reasonText);
		}
		rootFrame.setText(reasonText, "");

		this.loadButton = button("LoadGameLoadButton", "KEY_LOAD_SHORTCUT", loadButtons, () -> loadClicked());
		button("LoadGameCancelButton", "KEY_CANCEL_SHORTCUT", loadButtons, () -> close());
		this.saveButton = button("SaveGameSaveButton", "KEY_SAVE_SHORTCUT", saveButtons, () -> saveClicked());
		this.deleteButton = button("SaveGameDeleteButton", "KEY_DELETE_SHORTCUT", saveButtons, () -> deleteClicked());
		button("SaveGameCancelButton", "KEY_CANCEL_SHORTCUT", saveButtons, () -> close());

		button("OverwriteOverwriteButton", "KEY_OVERWRITE_SHORTCUT", overwriteButtons,
				() -> overwriteConfirmed(host));
		button("OverwriteCancelButton", "KEY_CANCEL_SHORTCUT", overwriteButtons, () -> showSave());

		button("DeleteDeleteButton", "KEY_DELETE_SHORTCUT", deleteButtons, () -> {
			CSaveStorage.savedGame(enteredName()).delete();
			// Returning to the save view rebuilds the list, so the deleted save disappears.
			showSave();
		});
		button("DeleteCancelButton", "KEY_CANCEL_SHORTCUT", deleteButtons, () -> showSave());

		this.panel.setVisible(false);
	}

	private void overwriteConfirmed(final Host host) {
		final String slot = enteredName();
		hide();
		host.saveGame(slot);
	}

	private void deleteClicked() {
		final String slot = enteredName();
		// Nothing happens when the named save does not exist.
		if (CSaveStorage.savedGame(slot).exists()) {
			rootFrame.setText(deleteMessage,
					rootFrame.getTemplates().getDecoratedString("DELETE_MESSAGE").replace("%s", slot));
			askQuestion(deleteContainer, deleteButtons);
		}
	}

	private void saveClicked() {
		// Enter in the edit box also comes here, so blank names are ignored in both paths.
		if (this.nameBox.getText() == null || this.nameBox.getText().trim().isEmpty()) {
			return;
		}
		final String slot = enteredName();
		// An existing slot asks for overwrite confirmation instead of saving right away.
		if (CSaveStorage.savedGame(slot).exists()) {
			rootFrame.setText(overwriteMessage,
					rootFrame.getTemplates().getDecoratedString("OVERWRITE_MESSAGE").replace("%s", slot));
			askQuestion(overwriteContainer, overwriteButtons);
		}
		else {
			hide();
			host.saveGame(slot);
		}
	}

	private void askQuestion(final UIFrame container, final List<ShortcutButton> buttons) {
		// Focus leaves the edit box while a question is asked. Only the container changes here, so
		// the save and load controls are hidden by hand.
		host.focusOn(null);
		showContainer(container);
		this.saveOnly.setVisible(false);
		this.loadOnly.setVisible(false);
		this.activeButtons = buttons;
		this.cancelAction = () -> showSave();
		// The confirming button is added to each question list before its cancel button, so Enter
		// confirms and Escape goes back to the save view.
		this.enterAction = buttons.get(0).action;
	}

	private void loadClicked() {
		final String selectedItem = this.fileList.getSelectedItem();
		if (this.replayMode) {
			if ((selectedItem != null) && this.selectionLoadable) {
				final boolean marked = replayProblems.containsKey(selectedItem);
				// Choosing another replay clears armedReplay in selectionChanged, so a marked
				// replay always needs two presses in a row on the same item.
				if (marked && !selectedItem.equals(this.armedReplay)) {
					// The first press on a marked replay only arms it and asks for confirmation.
					this.armedReplay = selectedItem;
					rootFrame.setText(this.reasonText,
							rootFrame.getTemplates().getDecoratedString("REPLAY_CONFIRM_DESC"));
					return;
				}
				hide();
				host.playReplay(selectedItem, marked);
			}
		}
		else if ((selectedItem != null) && this.selectionLoadable) {
			hide();
			host.loadGame(selectedItem);
		}
	}

	private void selectionChanged(final GameUI rootFrame, final Viewport uiViewport, final int index,
			final String selectedItem) {
		if (this.replayMode) {
			final String problem = (selectedItem == null) ? null : replayProblems.get(selectedItem);
			this.armedReplay = null;
			// A replay with no problem is always playable; a marked one only when the host says it
			// can be tried.
			this.selectionLoadable = (selectedItem != null) && ((problem == null) || host.replayTryable(selectedItem));
			rootFrame.setText(this.reasonText,
					(problem == null) ? "" : rootFrame.getTemplates().getDecoratedString("REPLAY_CONFIRM"));
			updateButtons();
			return;
		}
		// In the save view, picking an existing save copies its name into the edit box, so that
		// save can be overwritten or deleted.
		if ((selectedItem != null) && this.saveOnly.isVisible()) {
			this.nameBox.setText(selectedItem, rootFrame, uiViewport);
		}
		final SavedGame.Loadability state = (selectedItem == null) ? null : this.loadability.get(selectedItem);
		// In the save view the loadability map is empty and loadOnly is hidden, so a selection
		// there never counts as loadable.
		this.selectionLoadable = this.loadOnly.isVisible() && (state == SavedGame.Loadability.LOADABLE);
		rootFrame.setText(this.reasonText,
				(this.loadOnly.isVisible() && (state != null)) ? reasonOf(state) : "");
		updateButtons();
	}

	private void updateButtons() {
		this.loadButton.setEnabled((this.fileList.getSelectedItem() != null) && this.selectionLoadable);
		final boolean named = (this.nameBox.getText() != null) && !this.nameBox.getText().trim().isEmpty();
		this.saveButton.setEnabled(named);
		// enteredName is reached only when the text is non-null and non-blank, because of the
		// short-circuit.
		this.deleteButton.setEnabled(named && CSaveStorage.savedGame(enteredName()).exists());
	}

	private GlueTextButtonFrame button(final String name, final String templateShortcutKey,
			final List<ShortcutButton> buttons, final Runnable action) {
		final GlueTextButtonFrame buttonFrame = (GlueTextButtonFrame) rootFrame.getFrameByName(name, 0);
		buttonFrame.setOnClick(action);
		// Prefer the frame's own hotkey; the shortcut string is the fallback.
		final int descriptKey = MenuHotkey.of(buttonFrame);
		buttons.add(new ShortcutButton(buttonFrame,
				(descriptKey != 0) ? descriptKey : shortcutOf(templateShortcutKey), action));
		return buttonFrame;
	}

	/** The slot name the player typed, in the save directory's character set. */
	private String enteredName() {
		// The text is trimmed before conversion, so names differing only in outer spaces refer to
		// the same slot.
		return CSaveStorage.safeName(nameBox.getText().trim());
	}

	public boolean isShowing() {
		return this.showing;
	}

	/**
	 * Lifts the panel so the save controls stay above the onscreen keyboard;
	 * {@code idleY} is the panel's TOP anchor offset without a keyboard.
	 */
	public void followKeyboard(final float idleY) {
		final int coveredPixels = OnscreenKeyboard.getCoveredHeightPixels();
		final int screenHeight = Gdx.graphics.getHeight();
		final float newLift;
		if (this.showing && this.saveOnly.isVisible() && (coveredPixels > 0) && (screenHeight > 0)) {
			final float worldHeight = uiViewport.getWorldHeight();
			// Converts keyboard pixels to UI world units. Example: 300 of 1200 screen pixels with
			// a world height of 0.6 gives 0.15.
			final float coveredWorld = coveredPixels * worldHeight / screenHeight;
			// Keep a margin above the keyboard edge.
			final float margin = GameUI.convertY(uiViewport, 0.010f);
			final float liftedBottom = coveredWorld + margin;
			// Cap the lift so the panel's top cannot leave the screen.
			final Rectangle naturalBounds = this.holder.getRenderBounds();
			final float viewportTop = worldHeight;
			// Render bounds already include the current lift, so it is subtracted to get the
			// panel's natural top; the cap is measured from there. If the panel already touches
			// the top, maxLift is zero or negative and the clamp below leaves the lift at 0.
			final float maxLift = viewportTop - (naturalBounds.y + naturalBounds.height - keyboardLift);
			// The lowest of the edit box and the save buttons must clear the keyboard.
			final Rectangle nameBounds = this.nameBox.getRenderBounds();
			float buttonTop = nameBounds.y;
			for (final ShortcutButton button : this.saveButtons) {
				buttonTop = Math.min(buttonTop, button.frame.getRenderBounds().y);
			}
			// The lowest control's natural bottom, without the lift now applied, so repeated calls
			// converge instead of adding lift on top of lift.
			final float currentBottom = buttonTop - keyboardLift;
			final float desiredLift = liftedBottom - currentBottom;
			// The lift is clamped to 0..maxLift, so the panel never moves down and never leaves
			// the top of the screen.
			newLift = Math.max(0, Math.min(desiredLift, maxLift));
		}
		else {
			// A hidden dialog, the load view or no keyboard drops the lift, which puts the panel
			// back at idleY.
			newLift = 0;
		}
		// Re-anchoring only on change avoids repositioning the holder on every call.
		if (newLift != keyboardLift) {
			keyboardLift = newLift;
			this.holder.addAnchor(new AnchorDefinition(FramePoint.TOP, 0, idleY + newLift));
			this.holder.positionBounds(rootFrame, uiViewport);
		}
	}

	public boolean keyDown(final int keycode) {
		if (keycode == Input.Keys.ESCAPE) {
			// cancelAction and enterAction are set only by showLoad, showReplays, showSave and
			// askQuestion, so keyDown must not be called before one of them.
			this.cancelAction.run();
			return true;
		}
		if (keycode == Input.Keys.ENTER) {
			this.enterAction.run();
			return true;
		}
		// Only the first matching enabled button of the current view runs; a disabled button's
		// shortcut does nothing.
		for (final ShortcutButton button : this.activeButtons) {
			if ((button.keycode == keycode) && button.frame.isEnabled()) {
				button.action.run();
				break;
			}
		}
		// The dialog consumes every key while it is open.
		return true;
	}

	public void showLoad() {
		// The load texts are only reset when leaving replay mode, which changed them.
		if (this.replayMode) {
			this.replayMode = false;
			setLoadTexts("LOAD_GAME", "KEY_LOAD");
		}
		showFiles(true);
		this.saveOnly.setVisible(false);
		this.loadOnly.setVisible(true);
		this.activeButtons = this.loadButtons;
		this.cancelAction = () -> close();
		this.enterAction = () -> loadClicked();
		updateButtons();
		host.focusOn(null);
	}

	/** Title and load button texts for the current mode. */
	private void setLoadTexts(final String titleKey, final String buttonKey) {
		final StringFrame titleText = (StringFrame) rootFrame.getFrameByName("LoadGameTitleText", 0);
		if (titleText != null) {
			rootFrame.setText(titleText, rootFrame.getTemplates().getDecoratedString(titleKey));
		}
		final com.normerel.zalsalix.parsers.fdf.frames.UIFrame buttonText = this.loadButton.getButtonText();
		if (buttonText instanceof StringFrame) {
			rootFrame.setText((StringFrame) buttonText, rootFrame.getTemplates().getDecoratedString(buttonKey));
		}
	}

	/**
	 * View Replay: the same listbox in replay mode - replays with a problem
	 * are greyed out.
	 */
	public void showReplays() {
		this.replayMode = true;
		this.armedReplay = null;
		// Problems are re-read from the host on every opening; marked replays are listed in grey.
		replayProblems.clear();
		final List<AbstractListItemProperty> items = new ArrayList<>();
		for (final String replayName : host.replayNames()) {
			final String problem = host.replayProblem(replayName);
			if (problem != null) {
				replayProblems.put(replayName, problem);
			}
			items.add(new ListItemStringProperty(replayName, problem != null ? Color.GRAY : null));
		}
		this.fileList.setSelectedIndex(-1);
		this.fileList.setItems(items, rootFrame, uiViewport);
		rootFrame.setText(this.reasonText, "");
		showContainer(this.saveLoadContainer);
		this.saveAndLoad.setVisible(true);
		setLoadTexts("VIEW_REPLAY", "KEY_VIEW_REPLAY");
		this.saveOnly.setVisible(false);
		this.loadOnly.setVisible(true);
		this.activeButtons = this.loadButtons;
		this.cancelAction = () -> close();
		this.enterAction = () -> loadClicked();
		updateButtons();
		host.focusOn(null);
	}

	public void showSave() {
		showFiles(false);
		this.saveOnly.setVisible(true);
		this.loadOnly.setVisible(false);
		this.activeButtons = this.saveButtons;
		this.cancelAction = () -> close();
		this.enterAction = () -> saveClicked();
		final String current = this.nameBox.getText();
		// A name the player already typed is kept between openings; only an empty box gets a
		// default.
		if ((current == null) || current.isEmpty()) {
			this.nameBox.setText(defaultName(), rootFrame, uiViewport);
		}
		updateButtons();
		// Focus the name box for typing.
		host.focusOn(this.nameBox);
	}

	/** The first "SAVE_GAME n" name that is not taken yet. */
	private String defaultName() {
		final List<String> taken = CSaveStorage.savedGameNames();
		final String base = rootFrame.getTemplates().getDecoratedString("SAVE_GAME");
		// This always ends because the list of taken names is finite. Example: if base is "Save
		// Game" and "Save Game 1" exists, the result is "Save Game 2".
		for (int number = 1; ; number++) {
			final String candidate = base + " " + number;
			if (!taken.contains(candidate)) {
				return candidate;
			}
		}
	}

	private void close() {
		hide();
		host.closed();
	}

	/**
	 * Unlike close, this does not notify the host. Load, save and play use it and then hand
	 * control to the host.
	 */
	private void hide() {
		this.showing = false;
		host.focusOn(null);
		this.panel.setVisible(false);
	}

	/** The string table key describing why a save cannot be loaded, or null. */
	public static String reasonKey(final SavedGame.Loadability loadability) {
		// LOADABLE and any other state map to null; reasonOf turns that into an empty string.
		switch (loadability) {
		case DAMAGED:
			return "SAVE_ERROR_BAD_SAVE";
		case OTHER_VERSION:
			return "SAVE_ERROR_OTHER_VERSION";
		case OTHER_SCRIPTS:
			return "SAVE_ERROR_OTHER_SCRIPTS";
		default:
			return null;
		}
	}

	private String reasonOf(final SavedGame.Loadability loadability) {
		final String key = reasonKey(loadability);
		if (key == null) {
			return "";
		}
		return rootFrame.smashString(key, key);
	}

	/**
	 * The keycode named by the first letter of a shortcut string, or {@code 0}
	 * when the string is missing or unknown.
	 */
	private int shortcutOf(final String templateKey) {
		final String value = rootFrame.getTemplates().getDecoratedString(templateKey);
		// A result equal to the key is treated as a missing string table entry. Only the first
		// letter counts, e.g. "Load" gives the keycode for "L".
		if ((value != null) && !value.isEmpty() && !value.equals(templateKey)) {
			final int keycode = Input.Keys.valueOf(value.substring(0, 1).toUpperCase(Locale.ROOT));
			// Input.Keys.valueOf gives -1 for an unknown name; 0 is stored so that case matches no
			// key.
			return (keycode >= 0) ? keycode : 0;
		}
		return 0;
	}

	/** Shows one sub-container of the panel and sizes it to fit. */
	private void showContainer(final UIFrame container) {
		this.showing = true;
		this.panel.setVisible(true);
		// Exactly one of the three containers, and its matching inner frame, is visible
		// afterwards.
		this.saveLoadContainer.setVisible(container == this.saveLoadContainer);
		this.overwriteContainer.setVisible(container == this.overwriteContainer);
		this.deleteContainer.setVisible(container == this.deleteContainer);
		this.saveAndLoad.setVisible(container == this.saveLoadContainer);
		this.overwriteOnly.setVisible(container == this.overwriteContainer);
		this.deleteOnly.setVisible(container == this.deleteContainer);
		fit(this.holder, this.backdrop, container, rootFrame, uiViewport);
	}

	/**
	 * Sizes {@code holder} - and the backdrop behind it - to {@code container}
	 * and repositions the holder.
	 */
	public static void fit(final SimpleFrame holder, final UIFrame backdrop, final UIFrame container,
			final GameUI rootFrame, final Viewport uiViewport) {
		holder.setWidth(container.getAssignedWidth());
		holder.setHeight(container.getAssignedHeight());
		backdrop.setWidth(container.getAssignedWidth());
		backdrop.setHeight(container.getAssignedHeight());
		// Positioning comes after all sizes are set, so the layout uses the new container size.
		holder.positionBounds(rootFrame, uiViewport);
	}

	/** Repopulates the file list with the saved games; for loading, greys out the ones not loadable. */
	private void showFiles(final boolean forLoad) {
		this.loadability.clear();
		final List<AbstractListItemProperty> items = new ArrayList<>();
		for (final String name : CSaveStorage.savedGameNames()) {
			Color warningColor = null;
			if (forLoad) {
				// Loadability is only queried when loading; the map stays empty for the save view.
				final SavedGame.Loadability state = host.loadability(CSaveStorage.savedGame(name));
				this.loadability.put(name, state);
				if (state != SavedGame.Loadability.LOADABLE) {
					warningColor = Color.GRAY;
				}
			}
			items.add(new ListItemStringProperty(name, warningColor));
		}
		// The selection is cleared before the items are replaced, so an old index cannot point
		// into the new list.
		this.fileList.setSelectedIndex(-1);
		this.fileList.setItems(items, rootFrame, uiViewport);
		rootFrame.setText(reasonText, "");
		showContainer(saveLoadContainer);
		this.saveAndLoad.setVisible(true);
	}

}
