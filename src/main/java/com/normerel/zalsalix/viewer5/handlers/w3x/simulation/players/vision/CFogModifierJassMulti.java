/*
 * Composite handle: applyNow, setEnabled and destroy are each forwarded, in list order, to every
 * handle held. Those handles may themselves be multi handles.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * The script's handle of several fog modifiers at once, which start, stop and go together; it
 * may hold none.
 */
public class CFogModifierJassMulti extends CFogModifierJass {
	/**
	 * Kept as passed, not copied, so later changes to the caller's list change what this handle
	 * forwards to.
	 */
	private final List<CFogModifierJass> fogModifiers;

	public CFogModifierJassMulti(final List<CFogModifierJass> fogModifiers) {
		this.fogModifiers = fogModifiers;
	}

	@Override
	public void applyNow(final CSimulation simulation) {
		// With an empty list, every call does nothing.
		for (final CFogModifierJass fogModifier : this.fogModifiers) {
			fogModifier.applyNow(simulation);
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		for (final CFogModifierJass fogModifier : this.fogModifiers) {
			fogModifier.setEnabled(enabled);
		}
	}

	@Override
	public void destroy(final CSimulation simulation) {
		for (final CFogModifierJass fogModifier : this.fogModifiers) {
			fogModifier.destroy(simulation);
		}
	}
}
