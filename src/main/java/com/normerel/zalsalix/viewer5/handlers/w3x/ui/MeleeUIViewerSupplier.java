/*
 * Gives minimap icon sources from a War3MapViewer as a Supplier read anew on each get(); classId 0
 * returns the alternate icon and any other value the script icons.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.util.function.Supplier;

/**
 * Shared supplier for several minimap icon sources; classId selects which one
 * runs.
 */
public final class MeleeUIViewerSupplier implements Supplier {

	public final byte classId;
	/**
	 * The only state besides classId; both branches query this same viewer.
	 */
	public final War3MapViewer viewer;

	public MeleeUIViewerSupplier(final War3MapViewer mapViewer, final byte kind) {
		this.classId = kind;
		this.viewer = mapViewer;
	}

	@Override
	public final Object get() {
		final byte effectiveClassId = this.classId;
		final War3MapViewer effectiveViewer = this.viewer;
		switch (effectiveClassId) {
		case 0: {
			final War3MapViewer viewer2 = effectiveViewer;
			return viewer2.getAltMinimapIcon();
		}
		default: {
			final War3MapViewer viewer = effectiveViewer;
			return viewer.getScriptMinimapIcons();
		}
		}
	}

}
