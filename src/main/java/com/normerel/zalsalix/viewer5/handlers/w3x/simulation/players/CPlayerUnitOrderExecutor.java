/*
 * Turns each decoded player command into an effect on the simulation, on behalf of one fixed
 * player index. A unit order first resolves the unit by its handle id and checks that this player
 * may command it. It then builds an order object that carries the player index and hands it to the
 * unit. Commands about players resolve them through a bounds-checked lookup. Host commands are
 * forwarded with the index. Nothing is returned, so a command that refers to something the game
 * lacks, or that this player may not give, is dropped without a trace.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CReleaseCheats;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilityShop;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderDropItemAtPoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderDropItemAtTargetWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderNoTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetPoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrderTargetWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

/**
 * Carries out the commands of one player on the game: it is where the commands of a local game,
 * a LAN turn and a replay all end, after {@link CPlayerCommandCodec} decoded them. Commands for the
 * host (chat, dialog clicks, minimap signals, pauses) go to the game's
 * {@link CPlayerCommandHost}, tagged with the player's index.
 */
public class CPlayerUnitOrderExecutor implements CPlayerUnitOrderListener {
	private final CSimulation game;
	/**
	 * The index of the player whose commands these are; it is stamped on every order and on every
	 * host call.
	 */
	private final int playerIndex;

	public CPlayerUnitOrderExecutor(final CSimulation game, final int playerIndex) {
		this.game = game;
		this.playerIndex = playerIndex;
	}

	/** The player of the index, or null for one that the game does not have. */
	private CPlayer player(final int index) {
		// Both bounds are checked because the indexes come straight from commands: with eight
		// players, both 8 and -1 give null without reaching getPlayer.
		return ((index >= 0) && (index < this.game.getPlayers().size())) ? this.game.getPlayer(index) : null;
	}

	/**
	 * The unit of the handle id when this player owns it or its owner shares control of it with this
	 * player, else null.
	 */
	private CUnit ownUnit(final int unitHandleId) {
		final CUnit unit = this.game.getUnit(unitHandleId);
		// A handle of no unit gives null before controls is called, so controls never receives
		// null.
		return ((unit != null) && controls(unit)) ? unit : null;
	}

	private boolean controls(final CUnit unit) {
		// The alliance is read from the owner toward this player. So a unit of player 2 obeys
		// player 0 only when player 2 has granted player 0 SHARED_CONTROL, not the other way
		// round.
		return (unit.getPlayerIndex() == this.playerIndex) || this.game.getPlayer(unit.getPlayerIndex())
				.hasAlliance(this.playerIndex, CAllianceType.SHARED_CONTROL);
	}

	/**
	 * The unit of the handle id when this player controls it, or when it is a neutral player's and
	 * the ability is its shop, which sells to every player; else null.
	 */
	private CUnit orderableUnit(final int unitHandleId, final int abilityHandleId) {
		final CUnit unit = this.game.getUnit(unitHandleId);
		// A null unit skips this test and is returned as null at the end; a unit that this player
		// controls goes straight through.
		if ((unit != null) && !controls(unit)) {
			// For example, player 0 may target a neutral player's unit when the ability handle
			// resolves to a CAbilityShop; with any other ability of that unit the result is null.
			return (this.game.isNeutralPlayer(unit.getPlayerIndex())
					&& (this.game.getAbility(abilityHandleId) instanceof CAbilityShop)) ? unit : null;
		}
		return unit;
	}

	@Override
	public void issueTargetOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
			final int targetHandleId, final boolean queue) {
		// Only target orders use the shop case; every other kind of order below needs control,
		// checked through ownUnit.
		final CUnit unit = orderableUnit(unitHandleId, abilityHandleId);
		if (unit != null) {
			unit.order(this.game,
					new COrderTargetWidget(this.playerIndex, abilityHandleId, orderId, targetHandleId, queue), queue);
		}
	}

	@Override
	public void issuePointOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
			final float x, final float y, final boolean queue) {
		final CUnit unit = ownUnit(unitHandleId);
		if (unit != null) {
			unit.order(this.game, new COrderTargetPoint(this.playerIndex, abilityHandleId, orderId,
					new AbilityPointTarget(x, y), queue), queue);
		}
	}

	/** Each unit takes the order through its own ability, at its own point of the group's formation. */
	@Override
	public void issueGroupPointOrder(final int[] unitHandleIds, final int[] abilityHandleIds, final int orderId,
			final float[] x, final float[] y, final boolean queue) {
		// The arrays are read in step by index, so abilityHandleIds, x and y must be at least as
		// long as unitHandleIds, or the loop throws. Each unit is checked on its own: units that
		// this player does not control are skipped while the rest still get the order.
		for (int i = 0; i < unitHandleIds.length; i++) {
			issuePointOrder(unitHandleIds[i], abilityHandleIds[i], orderId, x[i], y[i], queue);
		}
	}

	@Override
	public void issueDropItemAtPointOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
			final int itemHandleId, final float x, final float y, final boolean queue) {
		final CUnit unit = ownUnit(unitHandleId);
		if (unit != null) {
			unit.order(this.game, new COrderDropItemAtPoint(this.playerIndex, abilityHandleId, orderId, itemHandleId,
					new AbilityPointTarget(x, y), queue), queue);
		}
	}

	@Override
	public void issueDropItemAtTargetOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
			final int itemHandleId, final int targetHandleId, final boolean queue) {
		final CUnit unit = ownUnit(unitHandleId);
		if (unit != null) {
			unit.order(this.game, new COrderDropItemAtTargetWidget(this.playerIndex, abilityHandleId, orderId,
					itemHandleId, targetHandleId, queue), queue);
		}
	}

	@Override
	public void issueImmediateOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
			final boolean queue) {
		final CUnit unit = ownUnit(unitHandleId);
		if (unit != null) {
			unit.order(this.game, new COrderNoTarget(this.playerIndex, abilityHandleId, orderId, queue), queue);
		}
	}

	@Override
	public void unitCancelTrainingItem(final int unitHandleId, final int itemHandleId) {
		// Only a unit that this player controls can have an entry of its build queue cancelled;
		// the item handle is handed on without a check here.
		final CUnit unit = ownUnit(unitHandleId);
		if (unit != null) {
			unit.cancelBuildQueueItem(this.game, itemHandleId);
		}
	}

	@Override
	public void issueGuiPlayerEvent(final int guiPlayerEventID) {
		// Waits on the script's GUI player events.
	}

	@Override
	public void selectUnits(final int[] deselectedUnitIds, final int[] selectedUnitIds) {
		this.game.selectUnits(this.playerIndex, units(deselectedUnitIds), units(selectedUnitIds));
	}

	/** The units of the handle ids; an id of no unit gives null, which the selection skips. */
	private List<CUnit> units(final int[] unitHandleIds) {
		final List<CUnit> units = new ArrayList<>();
		for (final int unitHandleId : unitHandleIds) {
			// Nulls are kept in place, so the list has one entry per id; an empty array gives an
			// empty list.
			units.add(this.game.getUnit(unitHandleId));
		}
		return units;
	}

	/** The player's chat triggers that the message matches run, and the host shows it to whom it went. */
	@Override
	public void chatMessage(final int type, final int recipientPlayerMask, final String message) {
		final CPlayer player = player(this.playerIndex);
		// The chat triggers fire before the host sees the message, and the host is told even when
		// the sender's index has no player.
		if (player != null) {
			player.fireChatEvents(message);
		}
		this.game.getPlayerCommandHost().chatMessage(this.playerIndex, type, recipientPlayerMask, message);
	}

	@Override
	public void clickDialogButton(final int dialogHandleId, final int buttonHandleId) {
		// The dialog and button handles are not resolved here; the host gets the raw ids together
		// with the player index.
		this.game.getPlayerCommandHost().clickDialogButton(this.playerIndex, dialogHandleId, buttonHandleId);
	}

	/**
	 * Grants or takes back one kind of alliance (the ordinal of a {@link CAllianceType}) from this
	 * player to the other one; a player or kind that the game lacks changes nothing.
	 */
	@Override
	public void setAlliance(final int otherPlayerIndex, final int allianceType, final boolean alliance) {
		final CPlayer player = player(this.playerIndex);
		// The type is an ordinal, so any value from 0 to values().length - 1 is accepted; -1, or a
		// value one past the end, changes nothing.
		if ((player != null) && (player(otherPlayerIndex) != null) && (allianceType >= 0)
				&& (allianceType < CAllianceType.values().length)) {
			player.setAlliance(otherPlayerIndex, CAllianceType.values()[allianceType], alliance);
		}
	}

	/**
	 * Gives the other player gold and lumber of this player's, as much as this player has of
	 * what is asked; both players' scores count it.
	 */
	@Override
	public void transferResources(final int toPlayerIndex, final int gold, final int lumber) {
		final CPlayer player = player(this.playerIndex);
		final CPlayer receiver = player(toPlayerIndex);
		// A transfer to oneself also stops here; otherwise the scores would count the amount as
		// both given and received.
		if ((player == null) || (receiver == null) || (receiver == player)) {
			return;
		}
		// The amount is clamped to what the sender has and to no less than zero. Asking for 500
		// gold with 300 sends 300, and asking for -50 sends 0, so a negative amount never moves
		// resources from the receiver.
		final int goldSent = Math.max(0, Math.min(gold, player.getGold()));
		final int lumberSent = Math.max(0, Math.min(lumber, player.getLumber()));
		// The sender is charged before the receiver is paid. The four score counters all get the
		// same clamped amounts, even when these are zero.
		player.setGold(player.getGold() - goldSent);
		player.setLumber(player.getLumber() - lumberSent);
		receiver.addGold(goldSent);
		receiver.addLumber(lumberSent);
		player.addScore(CPlayerScore.GOLD_GIVEN, goldSent);
		player.addScore(CPlayerScore.LUMBER_GIVEN, lumberSent);
		receiver.addScore(CPlayerScore.GOLD_RECEIVED, goldSent);
		receiver.addScore(CPlayerScore.LUMBER_RECEIVED, lumberSent);
	}

	@Override
	public void fireGameEvent(final int eventId) {
		// Waits on the script's game events.
	}

	@Override
	public void saveGame(final String filename) {
		// The interface that gave the command wrote the save at once; the turns and replays carry it.
	}

	/** The player's slot is left from now on. */
	@Override
	public void leaveGame() {
		final CPlayer player = player(this.playerIndex);
		if (player != null) {
			// Only the slot state is changed; the player's units and alliances are not touched
			// here.
			player.setSlotState(CPlayerSlotState.LEFT);
		}
	}

	@Override
	public void cheat(final String cheatCode) {
		// The code string is passed on unparsed, with the index of the player who typed it.
		CReleaseCheats.apply(this.game, this.playerIndex, cheatCode);
	}

	@Override
	public void setGamePaused(final boolean isPaused) {
		// The request goes to the host with the player index; this executor does not pause
		// anything itself.
		this.game.getPlayerCommandHost().setGamePaused(this.playerIndex, isPaused);
	}

	@Override
	public void minimapSignal(final float x, final float y) {
		// The point is not checked against the map; the host gets it as it was sent.
		this.game.getPlayerCommandHost().minimapSignal(this.playerIndex, x, y);
	}

	@Override
	public void trackableEvent(final int trackableHandleId, final boolean isMouseOver) {
		// Waits on the trackables' events.
	}

	@Override
	public void mouseEvent(final int mouseEventType, final float x, final float y, final int isMouseButtonDown) {
		final CPlayer player = player(this.playerIndex);
		if (player == null) {
			return;
		}
		// The raw event id is compared with the ids of the three player mouse events. An id that
		// matches none fires nothing, and a match fires only that one kind.
		for (final JassGameEventsWar3 eventType : new JassGameEventsWar3[] { JassGameEventsWar3.EVENT_PLAYER_MOUSE_DOWN,
				JassGameEventsWar3.EVENT_PLAYER_MOUSE_UP, JassGameEventsWar3.EVENT_PLAYER_MOUSE_MOVE }) {
			if (eventType.getEventId() == mouseEventType) {
				player.fireMouseEvents(eventType, x, y, isMouseButtonDown);
			}
		}
	}

	@Override
	public void syncData(final String prefix, final String data) {
		final CPlayer player = player(this.playerIndex);
		if (player != null) {
			// Dropped when the index has no player; the prefix and the data are passed on
			// unchanged.
			player.fireSyncEvents(prefix, data);
		}
	}

	@Override
	public void keyEvent(final int keyCode, final int metaKey, final boolean isKeyDown) {
		final CPlayer player = player(this.playerIndex);
		if (player != null) {
			// The key code, the meta value and the up or down state go to the player's key
			// triggers unchanged.
			player.fireKeyEvents(keyCode, metaKey, isKeyDown);
		}
	}

	@Override
	public void frameEvent(final int frameHandleId, final int eventType, final float value, final String string) {
		final CFrameEventHandler handler = this.game.getFrameEventHandler();
		// With no frame handler set on the game, the frame event is dropped.
		if (handler != null) {
			handler.frameEvent(this.game.getPlayer(this.playerIndex), frameHandleId, eventType, value, string);
		}
	}
}
