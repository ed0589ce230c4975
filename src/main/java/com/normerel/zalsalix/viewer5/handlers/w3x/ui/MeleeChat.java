/*
 * Runs the melee chat UI, which has two parts: a one-line entry box above the message area and a
 * dialog for picking the recipient and reading past lines. The entry box opens with a recipient
 * worked out from the committed preference, the watcher settings and whether other humans play. On
 * Enter it sends the text as a cheat or as a chat line through the Host. The dialog edits a shown
 * copy of the preference, which only the accept button commits. Every line sent, received or
 * confirmed goes into one history list that the dialog replays each time it opens.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.OnscreenKeyboard;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.MenuItem;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextAreaFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CReleaseCheats;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.util.ArrayList;
import java.util.List;

/**
 * Melee text chat: the entry box that opens over the message area, and the chat dialog
 * with its recipient selector and history.
 *
 * <p>Text that is recognized as a cheat is dispatched through {@link Host#sendCheat(String)}
 * rather than sent as a chat message.</p>
 */
public final class MeleeChat {
	/** Bottom edge of the chat entry box, before conversion to the viewport. */
	private static final float ENTRY_BOTTOM = 0.155f;

	/** Six-digit hex text color for each player color index. */
	private static final String[] PLAYER_TEXT_COLORS = {"ff0303", "0042ff", "1ce6b9", "540081",
		"fffc01", "feba0e", "20c000", "e55bb0", "959697", "7ebff1", "106246", "4e2a04",
		"9b0000", "0000c3", "00eaff", "be00fe", "ebcd87", "f8a48b", "bfff80", "dcb9eb",
		"504f55", "ebf0ff", "00781e", "a46f33"};

	/** Who a chat line is addressed to, with the keys of its tag and its entry prompt. */
	enum Recipient {
		/**
		 * send passes ordinal() to Host.sendChatMessage, so the order ALL, ALLIES, OBSERVERS,
		 * PLAYER gives the numbers 0 to 3 that the host receives; reordering the constants changes
		 * those numbers.
		 */
		ALL("CHAT_RECIPIENT_ALL", "COLON_MESSAGE_ALL"),
		ALLIES("CHAT_RECIPIENT_ALLIES", "COLON_MESSAGE_ALLIES"),
		OBSERVERS("CHAT_RECIPIENT_OBSERVERS", "COLON_MESSAGE_OBSERVERS"),
		PLAYER("CHAT_RECIPIENT_PRIVATE", "COLON_MESSAGE_PLAYER");

		private final String tagKey;
		private final String promptKey;

		Recipient(final String tagKey, final String promptKey) {
			this.tagKey = tagKey;
			this.promptKey = promptKey;
		}
	}

	/** Where chat meets the rest of the game. */
	interface Host {
		boolean isCheatGame();

		void playCheatMusic(String trackKey);

		void playCampaignMission(String campaign, int difficulty);

		void focusOn(EditBoxFrame editBox);

		void dialogClosed();

		void sendChatMessage(int recipient, int targetPlayerId, String text);

		void sendCheat(String cheat);

		/** Shows a formatted chat line. */
		void showChatMessage(String line);
	}

	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final CSimulation simulation;
	private final CPlayer localPlayer;
	private final Host host;

	private final SimpleFrame entryHolder;
	private final StringFrame entryLabel;
	private final EditBoxFrame entryBox;
	/**
	 * Fixed by openEntry and read by send, so a line goes to the recipient its prompt named even
	 * if the dialog commits a new preference meanwhile.
	 */
	private Recipient entryRecipient;
	/**
	 * Set when the entry was opened by Enter; the next typed character clears it, and a line break
	 * at that point is dropped instead of sending an empty line.
	 */
	private boolean openingLineBreak;
	/**
	 * Current bottom of the entry holder in viewport units; followKeyboard compares against it so
	 * it only re-anchors and re-lays out when the value changes.
	 */
	private float entryBottom;

	private final SimpleFrame dialogHolder;
	private final UIFrame dialog;
	private final CheckBoxFrame playerRadio;
	private final CheckBoxFrame alliesRadio;
	private final CheckBoxFrame observersRadio;
	private final CheckBoxFrame everyoneRadio;
	private final PopupMenuFrame playerMenu;
	private final TextAreaFrame historyDisplay;
	private final GlueTextButtonFrame acceptButton;

	/** The selector's committed state. */
	private Recipient preference = Recipient.ALLIES;
	/** The recipient of private messages. */
	private CPlayer privatePlayer;

	/** The selector as the user has it right now; accepting commits it to {@link #preference}. */
	private Recipient shownPreference;
	/**
	 * Private recipient chosen in the dialog, not yet committed; accept copies it to privatePlayer
	 * and hideDialog alone discards it.
	 */
	private CPlayer shownPrivatePlayer;

	/** Occupants of the player list, rebuilt each time the dialog opens. */
	private final List<CPlayer> menuPlayers = new ArrayList<>();

	/**
	 * Present when this client is watching the game rather than playing it. A watcher speaks
	 * only to observers, or to everyone if allowed.
	 */
	private String watcherName;
	/**
	 * Only read when watcherName is non-null; it decides between ALL and OBSERVERS in openEntry
	 * and enables the everyone radio in showDialog.
	 */
	private boolean watcherMaySpeakToAll;

	/**
	 * Every formatted line, whether sent, received, watcher or cheat confirmation, in arrival
	 * order; nothing ever removes entries, and showDialog joins them all into the history area.
	 */
	private final List<String> history = new ArrayList<>();

	public MeleeChat(final GameUI rootFrame, final Viewport uiViewport, final CSimulation simulation,
			final CPlayer localPlayer, final float entryLabelHeight, final Host host) {
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.simulation = simulation;
		this.localPlayer = localPlayer;
		this.host = host;

		// The holder is anchored at x 0 with its bottom at ENTRY_BOTTOM, 0.6 wide and 1.5 times
		// the label height tall; followKeyboard later moves only this anchor.
		this.entryHolder = (SimpleFrame) rootFrame.createSimpleFrame("SmashChatEntry",
				rootFrame, 0);
		this.entryBottom = GameUI.convertY(uiViewport, ENTRY_BOTTOM);
		this.entryHolder.addAnchor(new AnchorDefinition(FramePoint.BOTTOMLEFT,
				GameUI.convertX(uiViewport, 0), this.entryBottom));
		this.entryHolder.setWidth(GameUI.convertX(uiViewport, 0.6f));
		this.entryHolder.setHeight(GameUI.convertY(uiViewport, 1.5f * entryLabelHeight));

		this.entryLabel = rootFrame.createStringFrame("SmashChatEntryLabel", this.entryHolder,
				Color.WHITE, TextJustify.LEFT, TextJustify.MIDDLE, entryLabelHeight);
		// The label sits 0.01 in from the holder's left edge, and the edit box starts 0.004 to the
		// right of the label, so a longer prompt shortens the box.
		this.entryLabel.addSetPoint(new SetPoint(FramePoint.LEFT, this.entryHolder, FramePoint.LEFT,
				GameUI.convertX(uiViewport, 0.01f), 0));
		this.entryLabel.setHeight(this.entryHolder.getAssignedHeight());
		this.entryLabel.setFontShadowColor(new Color(0, 0, 0, 0.9f));
		this.entryLabel.setFontShadowOffsetX(GameUI.convertX(uiViewport, 0.001f));
		this.entryLabel.setFontShadowOffsetY(GameUI.convertY(uiViewport, -0.001f));
		adopt(this.entryLabel);
		this.entryHolder.add(this.entryLabel);

		this.entryBox = new EditBoxFrame("SmashChatEntryBox", this.entryHolder, 0, Color.WHITE);
		final AbstractRenderableFrame entryBackdrop = new SimpleFrame("SmashChatEntryBackdrop", this.entryBox);
		entryBackdrop.setSetAllPoints(true);
		this.entryBox.setControlBackdrop(entryBackdrop);
		final StringFrame entryText = rootFrame.createStringFrame("SmashChatEntryText", this.entryBox,
				Color.WHITE, TextJustify.LEFT, TextJustify.MIDDLE, entryLabelHeight);
		entryText.setSetAllPoints(true);
		entryText.setFontShadowColor(new Color(0, 0, 0, 0.9f));
		entryText.setFontShadowOffsetX(GameUI.convertX(uiViewport, 0.001f));
		entryText.setFontShadowOffsetY(GameUI.convertY(uiViewport, -0.001f));
		adopt(entryText);
		this.entryBox.setEditTextFrame(entryText);
		this.entryBox.addSetPoint(new SetPoint(FramePoint.LEFT, this.entryLabel, FramePoint.RIGHT,
				GameUI.convertX(uiViewport, 0.004f), 0));
		// With the left and right both pinned, the box stretches from the label's right edge to
		// the holder's right edge.
		this.entryBox.addSetPoint(new SetPoint(FramePoint.RIGHT, this.entryHolder, FramePoint.RIGHT,
				0, 0));
		this.entryBox.setHeight(this.entryHolder.getAssignedHeight());
		this.entryBox.setFilterAllowAny();
		// Enter handled inside the edit box sends the same way as a line break arriving through
		// entryKeyTyped.
		this.entryBox.setOnEnter(() -> send());
		this.entryHolder.add(this.entryBox);
		this.entryHolder.setVisible(false);

		this.dialogHolder = (SimpleFrame) rootFrame.createSimpleFrame("SmashChatDialog", rootFrame, 0);
		this.dialogHolder.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0, 0));
		this.dialog = rootFrame.createFrame("ChatDialog", this.dialogHolder, 0, 0);
		this.dialog.addSetPoint(new SetPoint(FramePoint.CENTER, this.dialogHolder, FramePoint.CENTER, 0, 0));
		this.dialogHolder.add(this.dialog);
		// The holder takes the dialog's size so that centering the holder on the screen centers
		// the dialog.
		this.dialogHolder.setWidth(this.dialog.getAssignedWidth());
		this.dialogHolder.setHeight(this.dialog.getAssignedHeight());

		this.playerRadio = (CheckBoxFrame) rootFrame.getFrameByName("ChatPlayerRadioButton", 0);
		this.alliesRadio = (CheckBoxFrame) rootFrame.getFrameByName("ChatAlliesRadioButton", 0);
		this.observersRadio = (CheckBoxFrame) rootFrame.getFrameByName("ChatObserversRadioButton", 0);
		this.everyoneRadio = (CheckBoxFrame) rootFrame.getFrameByName("ChatEveryoneRadioButton", 0);
		// The radios only change the shown selection; nothing is committed until accept.
		this.playerRadio.setOnClick(() -> choose(Recipient.PLAYER));
		this.alliesRadio.setOnClick(() -> choose(Recipient.ALLIES));
		this.observersRadio.setOnClick(() -> choose(Recipient.OBSERVERS));
		this.everyoneRadio.setOnClick(() -> choose(Recipient.ALL));

		this.playerMenu = (PopupMenuFrame) rootFrame.getFrameByName("ChatPlayerMenu", 0);
		// entry is a position in menuPlayers, which showDialog fills in the same order as the menu
		// items.
		this.playerMenu.setMenuClickListener((menuId, entry) -> selectMenuPlayer(menuId, entry));
		// The popup list is moved under dialogHolder so it is positioned and shown with the dialog
		// rather than with the root.
		rootFrame.remove(this.playerMenu.getPopupMenuFrame());
		this.dialogHolder.add(this.playerMenu.getPopupMenuFrame());

		this.historyDisplay = (TextAreaFrame) rootFrame.getFrameByName("ChatHistoryDisplay", 0);
		this.acceptButton = (GlueTextButtonFrame) rootFrame.getFrameByName("ChatAcceptButton", 0);
		this.acceptButton.setOnClick(() -> accept());

		this.dialogHolder.setVisible(false);
	}

	private void accept() {
		// Commits the dialog's shown state; closing any other way leaves preference and
		// privatePlayer as they were.
		this.preference = this.shownPreference;
		this.privatePlayer = this.shownPrivatePlayer;
		hideDialog();
	}

	/** Takes a created string frame away from the root frame and clears its text. */
	private void adopt(final StringFrame frame) {
		this.rootFrame.remove(frame);
		this.rootFrame.setText(frame, "");
	}

	private void choose(final Recipient recipient) {
		this.shownPreference = recipient;
		// Picking the private radio without a chosen player falls back to the first listed player;
		// with an empty list it stays null, and showDialog and openEntry later turn PLAYER with no
		// player into ALLIES.
		if ((recipient == Recipient.PLAYER) && (this.shownPrivatePlayer == null) && !this.menuPlayers.isEmpty()) {
			this.shownPrivatePlayer = this.menuPlayers.get(0);
		}
		updateRadios();
	}

	/** The player's name wrapped in the color code of its player color. */
	private static String coloredName(final CPlayer player) {
		final int color = player.getColor();
		// An index outside the table, negative or 24 and above, uses the same hex as the watcher
		// name color.
		final String hex = ((color < 0) || (color >= PLAYER_TEXT_COLORS.length))
				? "959697"
				: PLAYER_TEXT_COLORS[color];
		return "|cff" + hex + player.getName() + "|r";
	}

	private boolean hasObservers() {
		// Scans every slot up to the game's maximum player count; only slots in the PLAYING state
		// count.
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers(); i++) {
			final CPlayer player = this.simulation.getPlayer(i);
			if ((player.getSlotState() == CPlayerSlotState.PLAYING) && player.isObserver()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether any other user-controlled player is playing; without one, chat counts as
	 * single-player.
	 */
	private boolean hasOtherHumans() {
		// Uses the same filter as the player list in showDialog, so the private radio is enabled
		// exactly when this returns true at dialog time.
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers(); i++) {
			final CBasePlayer player = this.simulation.getPlayer(i);
			if ((player != this.localPlayer)
					&& (player.getSlotState() == CPlayerSlotState.PLAYING)
					&& (player.getController() == CMapControl.USER)) {
				return true;
			}
		}
		return false;
	}

	private void selectMenuPlayer(final int menuId, final int entry) {
		if ((entry >= 0) && (entry < this.menuPlayers.size())) {
			this.shownPrivatePlayer = this.menuPlayers.get(entry);
			// Going through choose also checks the private radio and refreshes the other radios.
			choose(Recipient.PLAYER);
		}
	}

	/** The text color of a player color index as RGBA with full alpha. */
	public static int playerTextColorRgba(final int color) {
		final String hex = ((color < 0) || (color >= PLAYER_TEXT_COLORS.length))
				? "959697"
				: PLAYER_TEXT_COLORS[color];
		// The 24-bit color is shifted up a byte and the low byte set to 0xFF; for example "ff0303"
		// gives 0xff0303 << 8 = 0xff030300, then 0xff0303ff, which is negative as an int.
		return (Integer.parseInt(hex, 16) << 8) | 0xFF;
	}

	/** The six-digit hex text color of a player color index. */
	public static String playerTextHex(final int color) {
		return ((color < 0) || (color >= PLAYER_TEXT_COLORS.length))
				? "959697"
				: PLAYER_TEXT_COLORS[color];
	}

	/**
	 * The prompt the entry box gives a recipient. The private prompt has its "%s" replaced by
	 * the name of the private recipient.
	 */
	private String prompt(final Recipient recipient, final CPlayer privateRecipient) {
		final String prompt = this.rootFrame.getTemplates().getDecoratedString(recipient.promptKey);
		// privateRecipient is only read for PLAYER; openEntry swaps PLAYER for ALLIES when
		// privatePlayer is null before it calls this.
		return (recipient == Recipient.PLAYER)
				? prompt.replace("%s", privateRecipient.getName())
				: prompt;
	}

	private void send() {
		// The recipient is captured before closeEntry so the entry's state is read before the box
		// is hidden and loses focus.
		final String text = this.entryBox.getText() == null ? "" : this.entryBox.getText();
		final Recipient recipient = this.entryRecipient;
		closeEntry();

		// Whitespace-only text sends nothing; text taken as a cheat is never echoed or sent as
		// chat, and sendCheat is only tried on non-blank text.
		if (text.trim().isEmpty() || sendCheat(text)) {
			return;
		}

		// Format is the recipient tag, a space, the colored speaker name, ": " and the raw text;
		// for example an ALLIES line reads "<allies tag> |cff0042ffName|r: hi" for a player whose
		// color index is 1.
		final String line = this.rootFrame.getTemplates().getDecoratedString(recipient.tagKey)
				+ " " + speakerName() + ": " + text;
		// The local copy is recorded and shown here, before the host sends it.
		this.history.add(line);
		this.host.showChatMessage(line);

		// The target id is -1 unless the line is private and a private player is set.
		this.host.sendChatMessage(recipient.ordinal(),
				(recipient == Recipient.PLAYER) && (this.privatePlayer != null)
						? this.privatePlayer.getId()
						: -1,
				text);
	}

	/**
	 * Handles release cheats in a cheat game without other humans. Returns whether the text
	 * was taken as a cheat.
	 */
	private boolean sendCheat(final String text) {
		// Cheats only apply in a cheat game with no other user-controlled player playing;
		// otherwise the text goes on as ordinary chat.
		if (!this.host.isCheatGame() || hasOtherHumans()) {
			return false;
		}
		final CReleaseCheats.Parsed parsed = CReleaseCheats.parse(text);
		if (parsed == null) {
			return false;
		}
		// Music cheats play at once and skip the preview, so no confirmation line is shown for
		// them.
		if (parsed.getCode().musicName() != null) {
			this.host.playCheatMusic(parsed.getCode().musicName());
			return true;
		}
		// The confirmation message is only shown locally.
		final CReleaseCheats.Result result = CReleaseCheats.preview(
				this.simulation, this.localPlayer.getId(), text);
		// A preview with a message key adds a confirmation line to the history, even when the
		// result is IGNORED.
		if (result.getMessageKey() != null) {
			final String line = coloredName(this.localPlayer) + ": "
					+ this.rootFrame.getTemplates().getDecoratedString(result.getMessageKey());
			this.history.add(line);
			this.host.showChatMessage(line);
		}
		// An IGNORED result still returns true, so the text is swallowed instead of being sent as
		// chat.
		if (result != CReleaseCheats.Result.IGNORED) {
			if (parsed.getCode() == CReleaseCheats.Code.MOTHERLAND) {
				final String[] chapter = parsed.motherland();
				// The parsed chapter is read as a campaign name and a difficulty number; a second
				// part that is not an integer makes parseInt throw here.
				this.host.playCampaignMission(chapter[0], Integer.parseInt(chapter[1]));
			}
			else {
				this.host.sendCheat(text);
			}
		}
		return true;
	}

	private String speakerName() {
		// Watchers have no player color, so their name uses the fixed hex that coloredName uses
		// for out-of-range colors.
		return this.watcherName != null
				? "|cff959697" + this.watcherName + "|r"
				: coloredName(this.localPlayer);
	}

	private void updateRadios() {
		// Exactly one radio ends up checked, the one matching shownPreference; if shownPreference
		// is null, none is.
		this.playerRadio.setChecked(this.shownPreference == Recipient.PLAYER);
		this.alliesRadio.setChecked(this.shownPreference == Recipient.ALLIES);
		this.observersRadio.setChecked(this.shownPreference == Recipient.OBSERVERS);
		this.everyoneRadio.setChecked(this.shownPreference == Recipient.ALL);
	}

	public void closeEntry() {
		this.entryHolder.setVisible(false);
		this.openingLineBreak = false;
		// Passing null clears keyboard focus, so keys stop reaching the edit box.
		this.host.focusOn(null);
	}

	public boolean dialogContains(final float x, final float y) {
		// Returns false whenever the dialog is hidden, whatever the bounds.
		return isDialogVisible() && ((AbstractRenderableFrame) this.dialog).getRenderBounds().contains(x, y);
	}

	public boolean entryKeyDown(final int keycode) {
		// Every key is reported as handled while the entry is open, so none leak to other input
		// handlers.
		if (keycode == Keys.ESCAPE) {
			closeEntry();
			return true;
		}
		this.entryBox.keyDown(keycode);
		return true;
	}

	public boolean entryKeyTyped(final char character) {
		final boolean drop = this.openingLineBreak;
		this.openingLineBreak = false;
		// Both '\n' and '\r' count as a line break; one that arrives right after
		// openEntryFromEnterKey only clears the flag.
		if ((character == '\n') || (character == '\r')) {
			if (!drop) {
				send();
			}
		}
		else if (character >= ' ') {
			this.entryBox.keyTyped(character);
		}
		return true;
	}

	/** The top edge of the entry box, or -infinity when there is none. */
	public float entryTop() {
		if (!isEntryOpen()) {
			// Negative infinity is below every real coordinate, so comparisons treat a closed
			// entry as lower than anything.
			return Float.NEGATIVE_INFINITY;
		}
		final Rectangle bounds = this.entryHolder.getRenderBounds();
		return bounds.y + bounds.height;
	}

	/**
	 * Rise clear of the on-screen keyboard. The anchor moves; the box's children hang off the
	 * holder, so the rest follows without further arithmetic.
	 */
	public void followKeyboard() {
		if (!isEntryOpen()) {
			return;
		}
		float bottom = GameUI.convertY(this.uiViewport, ENTRY_BOTTOM);
		final int coveredPixels = OnscreenKeyboard.getCoveredHeightPixels();
		final int screenHeight = Gdx.graphics.getHeight();
		// Worked example: a world height of 600 with 400 of 1200 screen pixels covered gives 600 *
		// 400 / 1200 = 200 world units, and the box rises to at least convertY(0.01) + 200 but
		// never below its resting height.
		if ((coveredPixels > 0) && (screenHeight > 0)) {
			final float coveredWorld = this.uiViewport.getWorldHeight() * coveredPixels / screenHeight;
			bottom = Math.max(bottom, GameUI.convertY(this.uiViewport, 0.01f) + coveredWorld);
		}
		// When the keyboard closes, coveredPixels is 0 and bottom returns to the resting value, so
		// the box drops back down.
		if (bottom != this.entryBottom) {
			this.entryBottom = bottom;
			this.entryHolder.addAnchor(new AnchorDefinition(FramePoint.BOTTOMLEFT,
					GameUI.convertX(this.uiViewport, 0), bottom));
			// The new anchor takes effect only after the holder's bounds are recomputed.
			this.entryHolder.positionBounds(this.rootFrame, this.uiViewport);
		}
	}

	public UIFrame getDialogFrame() {
		return this.dialogHolder;
	}

	public void hideDialog() {
		// The popup list is hidden first so it does not stay open the next time the dialog
		// appears.
		this.playerMenu.getPopupMenuFrame().setVisible(false);
		this.dialogHolder.setVisible(false);
		this.host.dialogClosed();
	}

	public boolean isDialogVisible() {
		return this.dialogHolder.isVisible();
	}

	public boolean isEntryOpen() {
		return this.entryHolder.isVisible();
	}

	// Without other humans, and not watching, the entry always speaks to everyone.
	public void openEntry(final Recipient defaultRecipient) {
		// A watcher never counts as single-player, even with no other humans present.
		final boolean singlePlayer = (this.watcherName == null) && !hasOtherHumans();
		Recipient recipient = singlePlayer
				? Recipient.ALL
				: (defaultRecipient != null) ? defaultRecipient : this.preference;
		// Watchers are narrowed last: ALL stays ALL only if they may speak to everyone, and every
		// other recipient becomes OBSERVERS.
		if (this.watcherName != null) {
			recipient = (recipient == Recipient.ALL) && this.watcherMaySpeakToAll
					? Recipient.ALL
					: Recipient.OBSERVERS;
		}
		// Traced case: in multiplayer with a null default, a committed preference of PLAYER but no
		// private player opens as ALLIES.
		if ((recipient == Recipient.PLAYER) && (this.privatePlayer == null)) {
			recipient = Recipient.ALLIES;
		}
		this.entryRecipient = recipient;

		this.rootFrame.setText(this.entryLabel,
				singlePlayer
						? this.rootFrame.getTemplates().getDecoratedString("COLON_MESSAGE_SINGLEPLAYER")
						: prompt(recipient, this.privatePlayer));
		// The box is cleared on every open, so text left in an entry that was closed with Escape
		// is lost.
		this.entryBox.setText("", this.rootFrame, this.uiViewport);
		this.entryHolder.setVisible(true);
		// Bounds are computed right after the holder is made visible so entryTop and
		// followKeyboard see current values.
		this.entryHolder.positionBounds(this.rootFrame, this.uiViewport);
		this.host.focusOn(this.entryBox);
	}

	/**
	 * Open the entry box from the Enter key: the line break of that Enter arrives after this
	 * call, so it must be consumed.
	 */
	public void openEntryFromEnterKey(final Recipient defaultRecipient) {
		openEntry(defaultRecipient);
		// Set after openEntry, because openEntry does not touch the flag and closeEntry would
		// otherwise be the only thing resetting it.
		this.openingLineBreak = true;
	}

	/**
	 * Makes this client a watcher that speaks to observers, or to everyone if allowed.
	 */
	public void setWatcher(final String host, final boolean allowEveryone) {
		this.watcherName = host;
		this.watcherMaySpeakToAll = allowEveryone;
		// The committed preference is reset to match what a watcher may use, replacing any earlier
		// choice.
		this.preference = allowEveryone ? Recipient.ALL : Recipient.OBSERVERS;
	}

	public void showDialog() {
		// The dialog works on copies, so cancelling leaves the committed preference unchanged.
		this.shownPreference = this.preference;
		this.shownPrivatePlayer = this.privatePlayer;

		// Rebuilt every time the dialog opens.
		this.menuPlayers.clear();
		final MenuFrame playerPopup = (MenuFrame) this.playerMenu.getPopupMenuFrame();
		final List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers(); i++) {
			final CPlayer player = this.simulation.getPlayer(i);
			if ((player != this.localPlayer) && (player.getSlotState() == CPlayerSlotState.PLAYING)
					&& (player.getController() == CMapControl.USER)) {
				this.menuPlayers.add(player);
				items.add(new MenuItem(player.getName(), i));
			}
		}
		playerPopup.setItems(this.uiViewport, items);
		// A private recipient who left or stopped playing since the last open is dropped, and a
		// PLAYER selection then falls back to ALLIES.
		if ((this.shownPrivatePlayer != null) && !this.menuPlayers.contains(this.shownPrivatePlayer)) {
			this.shownPrivatePlayer = null;
		}
		if ((this.shownPreference == Recipient.PLAYER) && (this.shownPrivatePlayer == null)) {
			this.shownPreference = Recipient.ALLIES;
		}

		final boolean playerChoiceAllowed = !this.menuPlayers.isEmpty();
		this.playerRadio.setEnabled(playerChoiceAllowed);
		this.playerMenu.setEnabled(playerChoiceAllowed);
		((GlueTextButtonFrame) this.playerMenu.getPopupTitleFrame()).setEnabled(playerChoiceAllowed);
		// The observers radio is enabled for a watcher or when any slot holds a playing observer;
		// it is not disabled when that selection is invalid.
		this.observersRadio.setEnabled((this.watcherName != null) || hasObservers());

		// Watcher rules run after the general ones and override them, so a watcher can never pick
		// allies or a single player.
		if (this.watcherName != null) {
			this.playerRadio.setEnabled(false);
			this.playerMenu.setEnabled(false);
			this.alliesRadio.setEnabled(false);
			this.everyoneRadio.setEnabled(this.watcherMaySpeakToAll);
			if ((this.shownPreference == Recipient.PLAYER) || (this.shownPreference == Recipient.ALLIES)
					|| ((this.shownPreference == Recipient.ALL) && !this.watcherMaySpeakToAll)) {
				this.shownPreference = Recipient.OBSERVERS;
			}
		}

		// The menu title shows the shown private player, else the first listed player, else an
		// empty string.
		this.rootFrame.setText((StringFrame) ((GlueTextButtonFrame) this.playerMenu.getPopupTitleFrame()).getButtonText(),
				(this.shownPrivatePlayer != null)
						? this.shownPrivatePlayer.getName()
						: (!this.menuPlayers.isEmpty() ? this.menuPlayers.get(0).getName() : ""));
		updateRadios();

		final StringBuilder history = new StringBuilder();
		for (final String line : this.history) {
			history.append(line).append('\n');
		}
		// Each history line ends in '\n', and the scroll bar, if present, is then set to 0.
		this.historyDisplay.setText(history.toString(), this.rootFrame, this.uiViewport);
		if (this.historyDisplay.getScrollBarFrame() != null) {
			this.historyDisplay.getScrollBarFrame().setValue(this.rootFrame, this.uiViewport, 0);
		}

		this.dialogHolder.setVisible(true);
		// Layout is recomputed after the dialog becomes visible so the rebuilt menu and history
		// get bounds.
		this.dialogHolder.positionBounds(this.rootFrame, this.uiViewport);
	}

	/** One received message, added to the history and shown. */
	public void showReceived(final CPlayer sender, final Recipient recipient, final String text) {
		// Uses the same layout as send, with the sender's own player color; the line is only
		// recorded and shown, never sent back.
		final String line = this.rootFrame.getTemplates().getDecoratedString(recipient.tagKey)
				+ " " + coloredName(sender) + ": " + text;
		this.history.add(line);
		this.host.showChatMessage(line);
	}

	public void showWatcherLine(final String name, final Recipient recipient, final String text) {
		// Watcher lines use the fixed watcher hex, since there is no CPlayer to take a color from.
		final String line = this.rootFrame.getTemplates().getDecoratedString(recipient.tagKey)
				+ " |cff959697" + name + "|r: " + text;
		this.history.add(line);
		this.host.showChatMessage(line);
	}
}
