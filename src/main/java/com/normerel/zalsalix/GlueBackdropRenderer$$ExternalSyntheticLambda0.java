/*
 * A Runnable that uses kind to choose one of five actions on target: 0 loads GlueBackdropRenderer
 * data, 1 disposes an MdxViewer, 2 quits a MeleeUI mission, and 3 or any other value calls a
 * static method of ZalsalixGdxMapScreen or ZalsalixGdxMultiScreenGame.
 */
package com.normerel.zalsalix;

import com.normerel.zalsalix.viewer5.handlers.mdx.MdxViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;

// Shared Runnable; the kind selects which action runs on the target.
public final class GlueBackdropRenderer$$ExternalSyntheticLambda0 implements Runnable {
	public final byte kind;
	public final Object target;

	public GlueBackdropRenderer$$ExternalSyntheticLambda0(Object target, byte kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		// target must have the type the kind expects; otherwise the cast throws
		// ClassCastException.
		switch (kind) {
			case 0:
				((GlueBackdropRenderer) target).loadData();
				return;
			case 1:
				((MdxViewer) target).dispose();
				return;
			case 2:
				((MeleeUI) target).quitMission();
				return;
			case 3:
				ZalsalixGdxMapScreen.$r8$lambda$Bibx_O3X5I5qI2UcntGMGeFryNU((ZalsalixGdxMapScreen) target);
				return;
			default:
				ZalsalixGdxMultiScreenGame.$r8$lambda$pVK3pqa6Zn5HqhJuxFL6CmczLO0((ZalsalixGdxMultiScreenGame) target);
				return;
		}
	}
}
