/*
 * Pairs an ability missile with a handle number for the script. The caller gives the number, it
 * stays unchanged for the missile's life, and it is all this class adds; flight and landing are
 * those of CAbilityProjectile.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * A missile launched by the map's script: a handle that the script holds, which tells the script's
 * listener when it lands.
 */
public class CJassProjectile extends CAbilityProjectile implements CHandle {
	private final int handleId;

	public CJassProjectile(final int handleId, final CUnit source, final War3ID alias, final float x, final float y,
			final float speed, final AbilityTarget target, final boolean homing,
			final CAbilityProjectileListener listener) {
		super(source, alias, x, y, speed, target, homing, listener);
		this.handleId = handleId;
	}

	@Override
	public int getHandleId() {
		// Returns the number passed at construction; this class does not allocate it.
		return this.handleId;
	}
}
