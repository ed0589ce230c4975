/*
 * A checksum sampler that is driven once per simulation step through afterStep, with value and
 * startTick read after it reports true.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.function.ToIntFunction;

public interface ChecksumSteps {

	boolean afterStep(CSimulation simulation);

	int value();

	int startTick();

	static ChecksumSteps whole(final int interval, final ToIntFunction<CSimulation> checksum) {

		return new ChecksumSteps() {
			private boolean finished;
			private int lastTick = -1;
			private int value;

			@Override
			public boolean afterStep(final CSimulation simulation) {
				final int gameTurnTick = simulation.getGameTurnTick();

				// Repeated calls within one tick return the cached flag without recomputing the
				// checksum.
				if (gameTurnTick != this.lastTick) {
					this.lastTick = gameTurnTick;

					// For example, with an interval of 10, tick 20 computes the checksum and tick
					// 21 does not.
					this.finished = gameTurnTick % interval == 0;

					if (this.finished) {
						this.value = checksum.applyAsInt(simulation);
					}
				}

				return this.finished;
			}

			@Override
			public int startTick() {
				// This is the last tick seen, or -1 before any step, and not necessarily the tick
				// of the stored value.
				return this.lastTick;
			}

			@Override
			public int value() {
				return this.value;
			}
		};
	}
}
