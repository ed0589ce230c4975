/*
 * Lets the local player edit alliances with, and send resources to, every other player slot that
 * is playing when the dialog is built. Opening the dialog runs showRows under the simulation hold,
 * which re-reads each row's alliance flags and clears its pending amounts. Trade clicks raise or
 * lower a row's pending gold or lumber, capped by what the player has. Accepting then sends only
 * the alliance flags that differ from what was read, plus any nonzero transfers, through the
 * command listener. Every read of simulation state goes through simulationHold, which runs the
 * task directly until setSimulationHold replaces it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The melee alliance dialog: one row per other playing slot, with gold/lumber
 * fields for resource trading and three check boxes (allied / shared vision /
 * shared units), plus an allied victory check box.
 */
public class MeleeAllianceDialog {
	/** amount one click on a trade field moves */
	private static final int TRADING_INC_LARGE = 200;
	/**
	 * A plain click moves 100, a ctrl-click moves TRADING_INC_LARGE (200); a right click subtracts
	 * the same step.
	 */
	private static final int TRADING_INC_SMALL = 100;

	/** layout of the rows inside the dialog */
	private static final float FIRST_ROW_LEFT = 0.024f;
	/**
	 * Offsets are downward from the dialog's top-left, so visible row k sits at FIRST_ROW_TOP - k
	 * * ROW_HEIGHT; row 2, for example, sits at -0.0745 - 0.048 = -0.1225 before GameUI.convertY.
	 */
	private static final float FIRST_ROW_TOP = -0.0745f;
	private static final float ROW_HEIGHT = 0.024f;

	/** the alliance types toggled by the ally check box */
	private static final CAllianceType[] ALLY_TYPES = { CAllianceType.PASSIVE, CAllianceType.HELP_REQUEST,
			CAllianceType.HELP_RESPONSE, CAllianceType.SHARED_XP, CAllianceType.SHARED_SPELLS };

	/**
	 * How long the cached availability answer is reused when the simulation runs
	 * on another thread.
	 */
	private static final long AVAILABLE_RECHECK_NANOS = 250_000_000L;

	private final boolean campaign;
	private final CPlayerUnitOrderListener commandListener;
	private final GameUI rootFrame;
	private final Viewport uiViewport;
	private final CSimulation simulation;
	private final CPlayer localPlayer;
	private final SimpleFrame container;
	private final UIFrame dialog;
	private final CheckBoxFrame alliedVictory;
	/**
	 * Fixed after construction, in slot order; rows whose player has left are hidden rather than
	 * removed.
	 */
	private final List<Row> rows = new ArrayList<>();

	/**
	 * Runs a task while holding the simulation, and tells whether the simulation
	 * runs on a separate thread. Wired via {@link #setSimulationHold}.
	 */
	private Consumer<Runnable> simulationHold = simulationThread -> simulationThread.run();
	/**
	 * With the default false, isAvailable computes its answer on every call and never uses the
	 * cache.
	 */
	private BooleanSupplier simulationThreaded = () -> false;

	/**
	 * System.nanoTime of the last threaded recompute; availableShown is the answer returned
	 * between recomputes.
	 */
	private long availableCheckedAt;
	private boolean availableShown;

	public MeleeAllianceDialog(final GameUI rootFrame, final Viewport uiViewport, final CSimulation simulation,
			final CPlayer localPlayer, final boolean campaign, final CPlayerUnitOrderListener commandListener) {
		this.campaign = campaign;
		this.commandListener = commandListener;
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.simulation = simulation;
		this.localPlayer = localPlayer;

		// The container takes the dialog's size below, so centering the container on the root
		// centers the dialog.
		this.container = (SimpleFrame) rootFrame.createSimpleFrame("SmashAllianceDialog", rootFrame, 0);
		// centered on its parent
		this.container.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0, 0));
		this.dialog = rootFrame.createFrame("AllianceDialog", this.container, 0, 0);
		this.dialog.addSetPoint(new SetPoint(FramePoint.CENTER, this.container, FramePoint.CENTER, 0, 0));
		this.container.add(this.dialog);
		this.container.setWidth(this.dialog.getAssignedWidth());
		this.container.setHeight(this.dialog.getAssignedHeight());

		// every other playing slot, leaving out the last four slots
		for (int i = 0, n = this.simulation.getGameData().getMaxPlayers() - 4; i < n; i++) {
			// Only slots that are playing at this point get a row; a player who joins later never
			// appears.
			final CPlayer other = simulation.getPlayer(i);
			if ((i != localPlayer.getId()) && (other.getSlotState() == CPlayerSlotState.PLAYING)) {
				this.rows.add(new Row(other));
			}
		}

		((GlueTextButtonFrame) rootFrame.getFrameByName("AllianceAcceptButton", 0)).setOnClick(() -> {
			// Apply runs before hiding. Cancel just hides, and pending edits are dropped because
			// showRows resets every row on the next open.
			apply();
			setVisible(false);
		});
		((GlueTextButtonFrame) rootFrame.getFrameByName("AllianceCancelButton", 0)).setOnClick(
				() -> setVisible(false));
		// The scrollbar may be absent, hence the null check below.
		this.alliedVictory = (CheckBoxFrame) rootFrame.getFrameByName("AlliedVictoryCheckBox", 0);
		// the scrollbar is not used
		final UIFrame scrollBar = rootFrame.getFrameByName("AllianceDialogScrollBar", 0);
		if (scrollBar != null) {
			scrollBar.setVisible(false);
		}
		// Stays hidden until setVisible(true) fills the rows from current state.
		this.container.setVisible(false);
	}

	private void apply() {
		this.simulationHold.accept(this::applyHeld);
	}

	private void applyHeld() {
		for (final Row row : this.rows) {
			// Rows whose player left or became an observer since opening send nothing.
			if (row.isInGame()) {
				row.apply();
			}
		}
		// Allied victory is written straight into the player state, while alliance flags and
		// transfers go through the command listener.
		this.localPlayer.setPlayerState(this.simulation, CPlayerState.ALLIED_VICTORY,
				this.alliedVictory.isChecked() ? 1 : 0);
	}

	private static int changeAmount(final int current, final int delta, final int max) {
		// Clamps current + delta into [0, max], with a negative max treated as 0; 100 - 200 gives
		// 0, and 300 + 200 with max 400 gives 400.
		return Math.max(0, Math.min(current + delta, Math.max(0, max)));
	}

	private boolean computeAvailable() {
		// not in campaigns, and only for a playing, non-observer local player with
		// at least one other player still in the game
		if (this.campaign || (this.localPlayer.getSlotState() != CPlayerSlotState.PLAYING)
				|| this.localPlayer.isObserver()) {
			return false;
		}
		for (final Row row : this.rows) {
			if (row.isInGame()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums the gold pending in the other in-game rows, so that one row's cap is the player's gold
	 * minus what the other rows already claim.
	 */
	private int sentGold(final Row except) {
		int sent = 0;
		for (final Row row : this.rows) {
			if ((row != except) && row.isInGame()) {
				sent += row.gold;
			}
		}
		return sent;
	}

	private int sentLumber(final Row except) {
		int sent = 0;
		for (final Row row : this.rows) {
			if ((row != except) && row.isInGame()) {
				sent += row.lumber;
			}
		}
		return sent;
	}

	private void showRows() {
		int visibleRowIndex = 0;
		for (final Row row : this.rows) {
			final boolean active = row.isInGame();
			row.slot.setVisible(active);
			if (active) {
				// visible rows are packed without gaps
				row.moveTo(visibleRowIndex);
				// Each refresh also clears the row's pending amounts and re-reads its check boxes.
				row.refresh();
				visibleRowIndex++;
			}
		}
		this.alliedVictory.setChecked(this.localPlayer.getPlayerState(this.simulation,
				CPlayerState.ALLIED_VICTORY) != 0);
		// The allied victory box is disabled while alliance changes are locked, but its checked
		// state is still shown.
		this.alliedVictory.setEnabled(!this.simulation.isAllianceChangesLocked());
	}

	private boolean tradeClickHeld(final float x, final float y, final boolean right, final boolean ctrl) {
		final int step = ctrl ? TRADING_INC_LARGE : TRADING_INC_SMALL;
		for (final Row row : this.rows) {
			// The first in-game, tradable row whose gold or lumber field contains the point takes
			// the click; returning true reports that the click was consumed.
			if (row.isInGame() && row.canTrade()) {
				if (row.goldField.getRenderBounds().contains(x, y)) {
					// With 500 gold, 200 pending in another row and 200 here, a click of +100
					// gives min(300, 500 - 200) = 300.
					row.gold = changeAmount(row.gold, right ? -step : step,
							this.localPlayer.getGold() - sentGold(row));
					row.updateTradeTexts();
					return true;
				}
				if (row.lumberField.getRenderBounds().contains(x, y)) {
					row.lumber = changeAmount(row.lumber, right ? -step : step,
							this.localPlayer.getLumber() - sentLumber(row));
					row.updateTradeTexts();
					return true;
				}
			}
		}
		return false;
	}

	public boolean contains(final float x, final float y) {
		return isVisible() && ((AbstractRenderableFrame) this.dialog).getRenderBounds().contains(x, y);
	}

	public UIFrame getFrame() {
		return this.container;
	}

	/**
	 * Whether the alliance button is worth showing; when the state lives behind
	 * the simulation hold, the answer of the last few frames is reused instead.
	 */
	public boolean isAvailable() {
		// Without a separate simulation thread, the answer is computed fresh on each call.
		if (!this.simulationThreaded.getAsBoolean()) {
			return computeAvailable();
		}
		final long now = System.nanoTime();
		// When threaded, the hold is taken at most once per 250 ms, and the cached answer serves
		// the frames in between.
		if ((now - this.availableCheckedAt) >= AVAILABLE_RECHECK_NANOS) {
			this.availableCheckedAt = now;
			this.simulationHold.accept(() -> this.availableShown = computeAvailable());
		}
		return this.availableShown;
	}

	public boolean isVisible() {
		return this.container.isVisible();
	}

	/**
	 * Hands in the synchronization with the simulation.
	 */
	public void setSimulationHold(final Consumer<Runnable> simulationHold, final BooleanSupplier simulationThreaded) {
		this.simulationHold = simulationHold;
		this.simulationThreaded = simulationThreaded;
	}

	/**
	 * Shows or hides the dialog; on opening, the rows are refreshed from the
	 * current state.
	 */
	public void setVisible(final boolean visible) {
		if (visible) {
			// Rows are refreshed under the hold before the container becomes visible.
			this.simulationHold.accept(this::showRows);
		}
		this.container.setVisible(visible);
		this.container.positionBounds(this.rootFrame, this.uiViewport);
	}

	/**
	 * Handles a click for resource trading while holding the simulation. Returns
	 * whether the click hit a trade field.
	 */
	public boolean tradeClick(final float x, final float y, final boolean right, final boolean ctrl) {
		if (!isVisible()) {
			return false;
		}
		// A one-element array lets the lambda hand its result back out of the hold.
		final boolean[] struck = new boolean[1];
		this.simulationHold.accept(() -> struck[0] = tradeClickHeld(x, y, right, ctrl));
		return struck[0];
	}

	/**
	 * One other player, created once. When trading is not allowed for the row,
	 * its amounts are reset and its texts are grayed out.
	 */
	final class Row {
		private final CPlayer other;
		private final UIFrame slot;
		private final StringFrame nameLabel;
		private final CheckBoxFrame ally;
		private final CheckBoxFrame vision;
		private final CheckBoxFrame units;
		private final AbstractRenderableFrame goldField;
		private final AbstractRenderableFrame lumberField;
		private final StringFrame goldText;
		private final StringFrame lumberText;
		/**
		 * Alliance states read at the last refresh; apply compares the check boxes against these
		 * so that only changes are sent.
		 */
		private boolean allyShown;
		private boolean visionShown;
		private boolean unitsShown;
		/**
		 * Pending transfer amounts for this peer, always between 0 and the capped maximum, and
		 * zeroed whenever trading is not allowed.
		 */
		private int gold;
		private int lumber;

		private Row(final CPlayer other) {
			this.other = other;
			final int rowId = other.getId();
			// The peer's player id is the frame index, so the slot's child frames below are looked
			// up by name with that same index.
			this.slot = MeleeAllianceDialog.this.rootFrame.createFrame("AllianceSlot",
					MeleeAllianceDialog.this.container, 0, rowId);
			// Initially placed at its position among the rows built so far; showRows repacks the
			// visible rows on every open.
			moveTo(MeleeAllianceDialog.this.rows.size());
			MeleeAllianceDialog.this.container.add(this.slot);

			final GameUI rootFrame = MeleeAllianceDialog.this.rootFrame;
			((BackdropFrame) rootFrame.getFrameByName("ColorBackdrop", rowId)).setBackground(
					rootFrame.loadTeamColorTexture(other.getColor()));
			this.nameLabel = (StringFrame) rootFrame.getFrameByName("PlayerNameLabel", rowId);
			rootFrame.setText(this.nameLabel, other.getName());
			this.ally = (CheckBoxFrame) rootFrame.getFrameByName("AllyCheckBox", rowId);
			this.vision = (CheckBoxFrame) rootFrame.getFrameByName("VisionCheckBox", rowId);
			this.units = (CheckBoxFrame) rootFrame.getFrameByName("UnitsCheckBox", rowId);

			// Toggling ally immediately re-enables or disables the vision and units boxes and
			// re-checks whether trading is allowed.
			this.ally.setOnClick(() -> updateEnabled());

			this.goldField = (AbstractRenderableFrame) rootFrame.getFrameByName("GoldBackdrop", rowId);
			this.lumberField = (AbstractRenderableFrame) rootFrame.getFrameByName("LumberBackdrop", rowId);
			this.goldText = (StringFrame) rootFrame.getFrameByName("GoldText", rowId);
			this.lumberText = (StringFrame) rootFrame.getFrameByName("LumberText", rowId);
			updateTradeTexts();
		}

		private void apply() {
			final CPlayerUnitOrderListener listener = MeleeAllianceDialog.this.commandListener;
			final int peerId = this.other.getId();

			final boolean allied = this.ally.isChecked();
			// Vision and unit sharing count as off unless ally is also checked, so unchecking ally
			// revokes both.
			final boolean enableVision = allied && this.vision.isChecked();
			final boolean enableUnits = allied && this.units.isChecked();

			if (allied != this.allyShown) {
				// The ally box drives all five ALLY_TYPES together, and is itself read back from
				// PASSIVE alone in refresh.
				for (final CAllianceType type : ALLY_TYPES) {
					listener.setAlliance(peerId, type.ordinal(), allied);
				}
			}
			if (enableVision != this.visionShown) {
				listener.setAlliance(peerId, CAllianceType.SHARED_VISION.ordinal(), enableVision);
			}
			if (enableUnits != this.unitsShown) {
				listener.setAlliance(peerId, CAllianceType.SHARED_CONTROL.ordinal(), enableUnits);
				// Advanced control follows the units box only when the simulation enables shared
				// advanced control.
				if (MeleeAllianceDialog.this.simulation.isSharedAdvancedControl()) {
					listener.setAlliance(peerId, CAllianceType.SHARED_ADVANCED_CONTROL.ordinal(), enableUnits);
				}
			}
			// A transfer is sent only when something is pending; the amounts were already capped
			// at click time.
			if ((this.gold > 0) || (this.lumber > 0)) {
				listener.transferResources(peerId, this.gold, this.lumber);
			}
		}

		private boolean canTrade() {
			final CSimulation simulation = MeleeAllianceDialog.this.simulation;
			final boolean[] traded = new boolean[1];
			MeleeAllianceDialog.this.simulationHold.accept(() -> {
				// Allies-only trading looks at the current ally check box, not at the alliance
				// state in effect.
				traded[0] = !simulation.isResourceTradingLocked()
						&& (!simulation.isResourceTradingAlliesOnly() || this.ally.isChecked());
			});
			return traded[0];
		}

		private boolean isInGame() {
			return (this.other.getSlotState() == CPlayerSlotState.PLAYING) && !this.other.isObserver();
		}

		private void moveTo(final int visibleRowIndex) {
			this.slot.addSetPoint(new SetPoint(FramePoint.TOPLEFT, MeleeAllianceDialog.this.dialog, FramePoint.TOPLEFT,
					GameUI.convertX(MeleeAllianceDialog.this.uiViewport, FIRST_ROW_LEFT),
					GameUI.convertY(MeleeAllianceDialog.this.uiViewport,
							FIRST_ROW_TOP - (visibleRowIndex * ROW_HEIGHT))));
		}

		private void refresh() {
			MeleeAllianceDialog.this.rootFrame.setText(this.nameLabel, this.other.getName());
			// Pending amounts reset on every open, so nothing carries over from an earlier
			// session.
			this.gold = 0;
			this.lumber = 0;
			updateTradeTexts();
			final CBasePlayer local = MeleeAllianceDialog.this.localPlayer;
			final int peerId = this.other.getId();
			this.allyShown = local.hasAlliance(peerId, CAllianceType.PASSIVE);
			this.visionShown = local.hasAlliance(peerId, CAllianceType.SHARED_VISION);
			this.unitsShown = local.hasAlliance(peerId, CAllianceType.SHARED_CONTROL);
			this.ally.setChecked(this.allyShown);
			this.vision.setChecked(this.visionShown);
			this.units.setChecked(this.unitsShown);
			// Only the ally box follows the lock; vision and units follow the ally box through
			// updateEnabled.
			this.ally.setEnabled(!MeleeAllianceDialog.this.simulation.isAllianceChangesLocked());
			updateEnabled();
		}

		private void updateEnabled() {
			this.vision.setEnabled(this.ally.isChecked());
			this.units.setEnabled(this.ally.isChecked());
			final boolean canTrade = canTrade();
			// Disallowed trading wipes pending amounts, so apply cannot send a transfer for this
			// row.
			if (!canTrade) {
				this.gold = 0;
				this.lumber = 0;
				updateTradeTexts();
			}
			this.goldText.setColor(canTrade ? Color.WHITE : Color.GRAY);
			this.lumberText.setColor(canTrade ? Color.WHITE : Color.GRAY);
		}

		private void updateTradeTexts() {
			MeleeAllianceDialog.this.rootFrame.setText(this.goldText, Integer.toString(this.gold));
			MeleeAllianceDialog.this.rootFrame.setText(this.lumberText, Integer.toString(this.lumber));
		}
	}
}
