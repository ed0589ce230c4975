/*
 * Links the shared build ability to a behavior for neutral workers. createBehavior gives the
 * undead build behavior, the same one CAbilityUndeadBuild uses. visit still reports this class to
 * a visitor, so the two can be told apart.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorUndeadBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * Neutral workers call a structure up and are free at once; it builds itself.
 */
public class CAbilityNeutralBuild extends AbstractCAbilityBuild {

	public CAbilityNeutralBuild(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	protected AbstractCBehaviorBuild createBehavior(final CUnit unit) {
		// This is the undead behavior, which this class shares with CAbilityUndeadBuild.
		return new CBehaviorUndeadBuild(unit);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
