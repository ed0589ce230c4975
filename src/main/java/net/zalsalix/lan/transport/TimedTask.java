/*
 * Carries a schedule() request from another thread to the loop thread, which adds the heap timer
 * with the due time fixed at request and the next timerOrder.
 */
package net.zalsalix.lan.transport;

import net.zalsalix.lan.client.DeferredAction;

public final class TimedTask implements Runnable {
	public final LanLoop loop;
	public final long due;
	public final LanLoop.Timer handle;
	public final Runnable task;

	public TimedTask(final LanLoop loop, final long due, final LanLoop.Timer handle, final Runnable task) {
		this.loop = loop;
		this.due = due;
		this.handle = handle;
		this.task = task;
	}

	@Override
	public final void run() {
		this.loop.timers.add(new LanLoop.Timer(this.due, this.loop.timerOrder++, new DeferredAction(this, (byte) 5)));
	}
}
