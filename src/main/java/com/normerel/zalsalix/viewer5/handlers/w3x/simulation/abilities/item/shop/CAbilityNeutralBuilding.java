/*
 * Inherits all of its behavior from CAbilityGenericDoNothing and adds only the visitor dispatch,
 * so code that visits a unit's abilities can tell this ability apart by type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityGenericDoNothing;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * What a neutral building that serves heroes (a shop, a tavern) holds: the unit holds it at its
 * level and it is found by its code; no code of the game makes one yet.
 */
public class CAbilityNeutralBuilding extends CAbilityGenericDoNothing {
	public CAbilityNeutralBuilding(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The dispatch goes to the visitor's overload for this class.
		return visitor.accept(this);
	}
}
