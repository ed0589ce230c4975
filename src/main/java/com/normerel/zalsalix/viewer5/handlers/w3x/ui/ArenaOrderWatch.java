/*
 * Wraps a player's unit order listener so the arena can watch what the local player does without
 * changing what the simulation receives. Each method first forwards its arguments to the delegate.
 * Then, for unit orders and selections, it hands each affected unit handle to the acted consumer,
 * and for orders only, it also calls the Orders callback. Target orders go to targetOrder with the
 * target handle, and every other order kind goes to otherOrder. Other events, such as chat,
 * cheats, alliances and pausing, are forwarded without any reporting.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

import java.util.function.IntConsumer;

/**
 * Passes every call through to the delegate, and reports the units that were ordered or selected to
 * {@code acted}. Orders are also reported to {@code orders}, split into target orders and the rest.
 */
final class ArenaOrderWatch implements CPlayerUnitOrderListener {
	/**
	 * Do-nothing Orders used by the two-argument constructor, so the order methods can call orders
	 * without a null check.
	 */
	private static final Orders NO_ORDERS = new Orders() {
		@Override
		public void otherOrder(final int issuer, final int abilityHandleId, final int orderId) {
		}

		@Override
		public void targetOrder(final int issuer, final int abilityHandleId, final int orderId,
				final int targetHandleId) {
		}
	};

	/**
	 * Callback for issued orders. It drops the item handle, target point and queued flag, keeping
	 * the issuer, the ability and order ids, and for unit-targeted orders the target handle.
	 */
	interface Orders {
		void otherOrder(int issuer, int abilityHandleId, int orderId);

		void targetOrder(int issuer, int abilityHandleId, int orderId, int targetHandleId);
	}

	private final CPlayerUnitOrderListener delegate;
	/**
	 * Receives the handle of every unit that was ordered or selected, once per unit, after the
	 * delegate has handled the call.
	 */
	private final IntConsumer acted;
	/** Told of every order issued through this listener; selections are not reported here. */
	private final Orders orders;

	public ArenaOrderWatch(final CPlayerUnitOrderListener delegate, final IntConsumer acted) {
		this(delegate, acted, NO_ORDERS);
	}

	/**
	 * All three arguments are stored as given and used on the relevant calls without null checks,
	 * so a null one throws when first used.
	 */
	public ArenaOrderWatch(final CPlayerUnitOrderListener delegate, final IntConsumer acted, final Orders orders) {
		this.delegate = delegate;
		this.acted = acted;
		this.orders = orders;
	}

	/**
	 * Debug trace for immediate, point and target orders only. It writes nothing unless touch
	 * debug logging is on and Gdx.app is set, since Gdx.app is null when no libGDX application is
	 * running. A queued order gets a trailing " queued", and a point order at (10.6, -3.2) gets
	 * the detail " at=11,-3".
	 */
	private static void log(final String kind, final int issuer, final int abilityHandleId, final int orderId,
			final String detail, final boolean queued) {
		if (TouchInputRouter.debugLogging() && (Gdx.app != null)) {
			Gdx.app.log("ZalsalixTouch", "order " + kind + ": unit=" + issuer + " ability=" + abilityHandleId
					+ " order=" + orderId + detail + (queued ? " queued" : ""));
		}
	}

	@Override
	public void chatMessage(final int recipient, final int privatePlayerIndex, final String message) {
		this.delegate.chatMessage(recipient, privatePlayerIndex, message);
	}

	@Override
	public void cheat(final String cheat) {
		this.delegate.cheat(cheat);
	}

	@Override
	public void clickDialogButton(final int playerIndex, final int buttonHandle) {
		this.delegate.clickDialogButton(playerIndex, buttonHandle);
	}

	@Override
	public void fireGameEvent(final int gameeventId) {
		this.delegate.fireGameEvent(gameeventId);
	}

	@Override
	public void frameEvent(final int frameHandleId, final int eventId, final float x, final String y) {
		this.delegate.frameEvent(frameHandleId, eventId, x, y);
	}

	@Override
	public void issueDropItemAtPointOrder(final int issuer, final int abilityHandleId, final int orderId,
			final int itemHandle, final float targetX, final float targetY, final boolean queued) {
		// The delegate runs before reporting, so if it throws, neither acted nor orders hears of
		// the drop.
		this.delegate.issueDropItemAtPointOrder(issuer, abilityHandleId, orderId, itemHandle, targetX, targetY,
				queued);
		this.acted.accept(issuer);
		this.orders.otherOrder(issuer, abilityHandleId, orderId);
	}

	@Override
	public void issueDropItemAtTargetOrder(final int issuer, final int abilityHandleId, final int orderId,
			final int itemHandle, final int targetHandleId, final boolean queued) {
		this.delegate.issueDropItemAtTargetOrder(issuer, abilityHandleId, orderId, itemHandle, targetHandleId,
				queued);
		this.acted.accept(issuer);
		this.orders.otherOrder(issuer, abilityHandleId, orderId);
	}

	@Override
	public void issueGroupPointOrder(final int[] issuers, final int[] abilityHandleIds, final int orderId,
			final float[] targetsX, final float[] targetsY, final boolean queued) {
		// Each issuer is reported with the ability handle at the same index, so abilityHandleIds
		// must be at least as long as issuers or the loop throws. The shared orderId goes to every
		// issuer, and an empty issuers array reports nothing.
		this.delegate.issueGroupPointOrder(issuers, abilityHandleIds, orderId, targetsX, targetsY, queued);
		for (int i = 0; i < issuers.length; i++) {
			this.acted.accept(issuers[i]);
			this.orders.otherOrder(issuers[i], abilityHandleIds[i], orderId);
		}
	}

	@Override
	public void issueGuiPlayerEvent(final int eventId) {
		this.delegate.issueGuiPlayerEvent(eventId);
	}

	@Override
	public void issueImmediateOrder(final int issuer, final int abilityHandleId, final int orderId,
			final boolean queued) {
		// Logging happens before delegating, so the trace appears even if the delegate fails.
		log("immediate", issuer, abilityHandleId, orderId, "", queued);
		this.delegate.issueImmediateOrder(issuer, abilityHandleId, orderId, queued);
		this.acted.accept(issuer);
		this.orders.otherOrder(issuer, abilityHandleId, orderId);
	}

	@Override
	public void issuePointOrder(final int issuer, final int abilityHandleId, final int orderId, final float targetX,
			final float targetY, final boolean queued) {
		log("point", issuer, abilityHandleId, orderId, " at=" + Math.round(targetX) + "," + Math.round(targetY),
				queued);
		this.delegate.issuePointOrder(issuer, abilityHandleId, orderId, targetX, targetY, queued);
		this.acted.accept(issuer);
		this.orders.otherOrder(issuer, abilityHandleId, orderId);
	}

	@Override
	public void issueTargetOrder(final int issuer, final int abilityHandleId, final int orderId,
			final int targetHandleId, final boolean queued) {
		log("target", issuer, abilityHandleId, orderId, " target=" + targetHandleId, queued);
		this.delegate.issueTargetOrder(issuer, abilityHandleId, orderId, targetHandleId, queued);
		this.acted.accept(issuer);
		// Only this method reaches targetOrder; every other order method here calls otherOrder.
		this.orders.targetOrder(issuer, abilityHandleId, orderId, targetHandleId);
	}

	@Override
	public void keyEvent(final int keyCode, final int x, final boolean keyDown) {
		this.delegate.keyEvent(keyCode, x, keyDown);
	}

	@Override
	public void leaveGame() {
		this.delegate.leaveGame();
	}

	@Override
	public void minimapSignal(final float targetX, final float targetY) {
		this.delegate.minimapSignal(targetX, targetY);
	}

	@Override
	public void mouseEvent(final int mouseEventId, final float updatedValue, final float updatedYValue,
			final int buttonValue) {
		this.delegate.mouseEvent(mouseEventId, updatedValue, updatedYValue, buttonValue);
	}

	@Override
	public void saveGame(final String saveFilePath) {
		this.delegate.saveGame(saveFilePath);
	}

	@Override
	public void selectUnits(final int[] selectMode, final int[] handleIds) {
		// Selections report each handle to acted but never to orders, and selectMode is only
		// forwarded. A handle listed twice is reported twice.
		this.delegate.selectUnits(selectMode, handleIds);
		for (final int handleId : handleIds) {
			this.acted.accept(handleId);
		}
	}

	@Override
	public void setAlliance(final int index, final int otherPlayerIndex, final boolean allied) {
		this.delegate.setAlliance(index, otherPlayerIndex, allied);
	}

	@Override
	public void setGamePaused(final boolean gamePaused) {
		this.delegate.setGamePaused(gamePaused);
	}

	@Override
	public void syncData(final String prefix, final String data) {
		this.delegate.syncData(prefix, data);
	}

	@Override
	public void trackableEvent(final int trackableHandleId, final boolean unknown) {
		this.delegate.trackableEvent(trackableHandleId, unknown);
	}

	@Override
	public void transferResources(final int fromIndex, final int toIndex, final int amount) {
		this.delegate.transferResources(fromIndex, toIndex, amount);
	}

	@Override
	public void unitCancelTrainingItem(final int issuer, final int slotIndex) {
		this.delegate.unitCancelTrainingItem(issuer, slotIndex);
	}
}
