/*
 * Turns one MeleeUICommands instance into a Runnable that notifies it of either a waypoint change
 * or a rally point change, chosen by the classId fixed at construction.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUICommandsTask implements Runnable {

	public final byte classId;
	public final MeleeUICommands owner;

	public MeleeUICommandsTask(final MeleeUICommands commands, final byte kind) {
		this.classId = kind;
		this.owner = commands;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final MeleeUICommands effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final MeleeUICommands commands = effectiveOwner;
			commands.waypointsChanged();
			break;
		}
		// Any classId other than 0 runs rallyPointChanged().
		default: {
			final MeleeUICommands commands2 = effectiveOwner;
			commands2.rallyPointChanged();
			break;
		}
		}
	}

}
