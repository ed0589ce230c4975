/*
 * Grants the unit ultravision in onAdd and takes it away in onRemove. The active flag keeps a
 * repeated add or remove from making a second call on the unit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;

public class CAbilityUltravision extends CAbilityPassiveSpellBase {
	/**
	 * True while this instance has added ultravision to a unit.
	 */
	private boolean active;

	public CAbilityUltravision(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);

		setIconShowing(false);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		if (!this.active) {
			this.active = true;

			unit.addUltravision();
		}
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		if (this.active) {
			this.active = false;

			unit.removeUltravision();
		}
	}
}
