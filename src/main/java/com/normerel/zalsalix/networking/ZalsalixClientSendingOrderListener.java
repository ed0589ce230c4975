/*
 * Sends each order at once instead of delaying it: the superclass encodes the order with the
 * writer's encoder, and the writer then takes the encoded commands and sends them to the host.
 */
package com.normerel.zalsalix.networking;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListenerDelaying;

/**
 * The local player's commands in a game on a host: each is sent to the host at once, which hands it
 * back with the turn it takes effect in.
 */
public class ZalsalixClientSendingOrderListener extends CPlayerUnitOrderListenerDelaying {
	private final ZalsalixClientWriter writer;

	public ZalsalixClientSendingOrderListener(final ZalsalixClientWriter writer) {
		super(writer.getEncoder());
		this.writer = writer;
	}

	@Override
	protected void delay(final Runnable action) {
		action.run();
		this.writer.takeCommands();
		this.writer.send();
	}
}
