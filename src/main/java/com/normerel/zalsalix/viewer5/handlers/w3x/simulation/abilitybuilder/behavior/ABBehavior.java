/*
 * Base for builder behaviors that keeps the unit and a fixed highlight order id, reports the spell
 * category and dispatches visitors with its own type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;

/**
 * What an ability made by the ability builder has its unit do, beside casting: the unit and the
 * order that the interface shows as active meanwhile. It counts as a spell.
 */
public abstract class ABBehavior implements CBehavior {
	protected final CUnit unit;
	/**
	 * Set once in the constructor; getHighlightOrderId returns it unchanged.
	 */
	private final int highlightOrderId;

	protected ABBehavior(final CUnit unit, final int highlightOrderId) {
		this.unit = unit;
		this.highlightOrderId = highlightOrderId;
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.SPELL;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		// The static type ABBehavior decides which accept overload the visitor runs.
		return visitor.accept(this);
	}
}
