package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.War3ID;

/**
 * A type of upgrade (research) of the object data. So far it holds its id, under which a save
 * names it; its costs, levels and effects wait on the tech tree.
 */
public class CUpgradeType {
	private final War3ID typeId;

	public CUpgradeType(final War3ID typeId) {
		this.typeId = typeId;
	}

	public War3ID getTypeId() {
		return this.typeId;
	}
}
