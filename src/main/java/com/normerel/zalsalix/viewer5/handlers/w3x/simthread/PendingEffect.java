package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ScriptEffect;

/**
 * A spell effect handle that the real render effect is attached to later.
 * Operations before the attach do nothing.
 */
public final class PendingEffect extends AllocatedHandle implements ScriptEffect {
	/**
	 * Volatile so that an attach made on one thread is seen by reads on another.
	 */
	private volatile RenderSpellEffect effect;

	/**
	 * Attaches the made effect. If the effect has no handle id yet, it gets this
	 * handle's id.
	 */
	public void attach(final RenderSpellEffect effect) {
		// A handle id of 0 counts as unassigned. An effect that already has an id keeps it, so the
		// two ids can then differ.
		if ((effect != null) && (effect.getHandleId() == 0)) {
			effect.setHandleId(getHandleId());
		}
		this.effect = effect;
	}

	@Override
	public RenderSpellEffect getLiveEffect() {
		// Read once into a local so the null check and the call act on the same effect.
		final RenderSpellEffect current = this.effect;
		return current == null ? null : current.getLiveEffect();
	}

	/** The made effect. Null until it has been attached. */
	public RenderSpellEffect made() {
		return this.effect;
	}

	@Override
	public void removeWithoutDeath() {
		final RenderSpellEffect current = this.effect;
		if (current != null) {
			current.removeWithoutDeath();
		}
	}

	@Override
	public void setKillWhenDone(final boolean killWhenDone) {
		final RenderSpellEffect current = this.effect;
		if (current != null) {
			current.setKillWhenDone(killWhenDone);
		}
	}
}
