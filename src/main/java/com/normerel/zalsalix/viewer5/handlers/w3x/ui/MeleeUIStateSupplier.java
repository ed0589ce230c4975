/*
 * Produces, on each get() call, a texture or portrait instance from one of four owner types, so
 * the value is fetched fresh rather than captured when the supplier is built; classId chooses the
 * owner type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.ScriptUiState;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;

import java.util.function.Supplier;

/**
 * Shared supplier for several callbacks; classId selects which one runs.
 */
public final class MeleeUIStateSupplier implements Supplier {

	public final byte classId;
	/**
	 * Must be a ScriptUiState, CinematicPortrait, MeleeUICinematics or RenderUnit to match classId
	 * 0, 1, 2 or any other value.
	 */
	public final Object owner;

	public MeleeUIStateSupplier(final Object value, final byte kind) {
		this.classId = kind;
		this.owner = value;
	}

	@Override
	public final Object get() {
		final byte effectiveClassId = this.classId;
		final Object effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final ScriptUiState uiState = (ScriptUiState) effectiveOwner;
			return uiState.getMinimapTerrainTexture();
		}
		case 1: {
			final MeleeUICinematics.CinematicPortrait portraitState = (MeleeUICinematics.CinematicPortrait) effectiveOwner;
			return portraitState.getInstance();
		}
		case 2: {
			final MeleeUICinematics meleeUICinematics = (MeleeUICinematics) effectiveOwner;
			return meleeUICinematics.getPortraitInstance();
		}
		// Any classId above 2, or negative, goes through the static MeleeUIInput lookup.
		default: {
			final RenderUnit renderUnit = (RenderUnit) effectiveOwner;
			return MeleeUIInput.getRenderUnitTexture(renderUnit);
		}
		}
	}

}
