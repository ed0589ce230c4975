/*
 * Packages a command card listener and a boolean into a Runnable, so a flag toggle can be handed
 * off and run later; classId decides which concrete listener type receives the stored flag.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.CommandCardCommandListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.replay.ReplayPanel;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUIBoolTask implements Runnable {

	public final byte classId;
	public final CommandCardCommandListener listener;
	public final boolean flag;

	public MeleeUIBoolTask(final CommandCardCommandListener listener, final boolean enabled, final byte kind) {
		this.classId = kind;
		this.listener = listener;
		this.flag = enabled;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final boolean effectiveFlag = this.flag;
		final CommandCardCommandListener effectiveListener = this.listener;
		switch (effectiveClassId) {
		case 0: {
			// Kind 0 requires a MeleeUI; a mismatched listener fails with ClassCastException only
			// when run() executes, not at construction.
			final MeleeUI ui = (MeleeUI) effectiveListener;
			ui.toggleCommandFlag(effectiveFlag);
			break;
		}
		// Every other kind treats the listener as a ReplayPanel.
		default: {
			final ReplayPanel replay = (ReplayPanel) effectiveListener;
			replay.toggleFlag(effectiveFlag);
			break;
		}
		}
	}

}
