/*
 * Kind 0 is the loop thread's body: each pass selects, dispatches keys, runs queued tasks, then
 * due timers, until running is cleared; any other kind cuts every connection.
 */
package net.zalsalix.lan.transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class LoopRunnable implements Runnable {
	public final byte kind;
	public final LanLoop loop;

	public LoopRunnable(final LanLoop loop, final byte kind) {
		this.kind = kind;
		this.loop = loop;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				try {
					while (loop.running) {
						final LanLoop.Timer soonest = loop.timers.peek();

						long wait = 500L;
						if (soonest != null) {
							// Waits at most 500 ms, or until the soonest timer: one due in 120 ms
							// gives 120, an overdue one gives 0.
							wait = Math.max(0L, Math.min(wait, soonest.due - LanLoop.nowMs()));
						}

						if (!loop.tasks.isEmpty()) {
							wait = 0L;
						}

						if (wait == 0L) {
							loop.selector.selectNow();
						} else {
							loop.selector.select(wait);
						}

						loop.dispatchKeys();
						loop.runTasks();
						loop.runTimers();
					}
				} catch (final IOException e) {
					LanLog.warn(loop.name + " selector failed", e);
				} finally {
					// Runs after a selector failure too, so sockets still close and call() can see
					// finished.
					loop.cleanup();
					loop.finished = true;
				}
				return;
			}
			default:
				for (final Iterator<LanConnection> it = new ArrayList<>(loop.connections).iterator(); it.hasNext(); ) {
					final LanConnection c = it.next();
					c.close("fault: cut");
				}
				return;
		}
	}
}
