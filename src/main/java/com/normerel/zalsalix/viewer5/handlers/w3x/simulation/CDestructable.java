/*
 * A CWidget whose changes of life drive its side effects. setLife notices the step from alive to
 * dead or back: on dying it fires the widget-death triggers, and on either step it swaps which of
 * its two pathing instances is on the grid. damage is refused while the destructable is
 * invulnerable, and setMaxLife can lower life through setLife. Its type supplies the default full
 * life and what it is targeted as; with no type it has no full life and cannot be targeted.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedDefault;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

/**
 * A destructable of the map (a tree, a gate, a crate): a widget that stands still and may be
 * attacked.
 */
public class CDestructable extends CWidget {
	private final CDestructableType destType;
	/**
	 * Neither pathing instance is added here; setLife removes one and adds the other on every
	 * change between alive and dead.
	 */
	private final PathingGrid.RemovablePathingMapInstance pathing;
	private final PathingGrid.RemovablePathingMapInstance deathPathing;
	/** The turn of its pathing image in degrees, a multiple of 90, as the map placed it. */
	private int pathingRotation;
	/** Set when the simulation takes the destructable out of the game for good. */
	private boolean removedFromGame;
	/**
	 * Only damage checks it; setLife and setMaxLife change life all the same.
	 */
	private boolean invulnerable;
	/** The full life that a script gave it, or -1 for its type's. */
	@SavedDefault("-1")
	private float maxLife = -1;
	/** How high it hides what stands behind it, as a script set it. */
	private float occluderHeight;
	/** A tree that blight spread under; it shows its blighted look. */
	private boolean blighted;

	public CDestructable(final float x, final float y, final float life) {
		// Without a type, getMaxLife gives 0 unless set, and canBeTargetedBy is always false.
		this(null, x, y, life);
	}

	public CDestructable(final CDestructableType destType, final float x, final float y, final float life) {
		// Without pathing, dying and reviving change nothing on the grid.
		this(destType, x, y, life, null, null);
	}

	/**
	 * @param pathing      what it blocks while it lives (added by the caller when it does), or null
	 * @param deathPathing what it blocks once dead, or null
	 */
	public CDestructable(final CDestructableType destType, final float x, final float y, final float life,
			final PathingGrid.RemovablePathingMapInstance pathing,
			final PathingGrid.RemovablePathingMapInstance deathPathing) {
		super(x, y, life);
		this.destType = destType;
		this.pathing = pathing;
		this.deathPathing = deathPathing;
	}

	/** An invulnerable destructable takes no damage. */
	@Override
	public float damage(final CSimulation simulation, final CUnit source, final CDamageFlags flags,
			final CAttackType attackType, final CDamageType damageType, final String weaponSoundType,
			final float damage) {
		return this.invulnerable ? 0 : super.damage(simulation, source, flags, attackType, damageType,
				weaponSoundType, damage);
	}

	/**
	 * Dying, it runs the triggers of its death; dying or coming back to life, it blocks the
	 * ground of its dead or its living image.
	 */
	@Override
	public void setLife(final CSimulation simulation, final float life) {
		// Read before the change, so the step across death is seen once; a further killing blow to
		// a dead destructable runs nothing.
		final boolean wasDead = isDead();
		super.setLife(simulation, life);
		if (!wasDead && isDead()) {
			final List<CWidgetEvent> deathEvents = getEventList(JassGameEventsWar3.EVENT_WIDGET_DEATH);
			if (deathEvents != null) {
				// A copy is walked so that a trigger adding or removing death events while it runs
				// does not disturb the loop.
				for (final CWidgetEvent event : new ArrayList<>(deathEvents)) {
					event.fire(this, CommonTriggerExecutionScope.widgetScope(JassGameEventsWar3.EVENT_WIDGET_DEATH,
							event.getTrigger(), this));
				}
			}
		}
		// This runs after the triggers, so they still see the living pathing on the grid. E.g. on
		// dying the living instance is removed and the dead one added; reviving does the reverse,
		// and a null instance is skipped.
		if (wasDead != isDead()) {
			final PathingGrid.RemovablePathingMapInstance leaving = wasDead ? this.deathPathing : this.pathing;
			final PathingGrid.RemovablePathingMapInstance coming = wasDead ? this.pathing : this.deathPathing;
			if (leaving != null) {
				leaving.remove();
			}
			if (coming != null) {
				coming.add();
			}
		}
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		return visitor.accept(this);
	}

	/**
	 * Whether something that takes the target types may target the destructable: its type is
	 * targeted as one of them, and it is alive or dead when they ask for that.
	 */
	public boolean canBeTargetedBy(final CSimulation simulation, final CUnit source,
			final EnumSet<CTargetType> targetsAllowed) {
		// A request holding both ALIVE and DEAD can never pass, as one of the two tests fails
		// whichever state the destructable is in.
		if ((targetsAllowed.contains(CTargetType.ALIVE) && isDead())
				|| (targetsAllowed.contains(CTargetType.DEAD) && !isDead()) || (this.destType == null)) {
			return false;
		}
		for (final CTargetType targetType : this.destType.getTargetedAs()) {
			if (targetsAllowed.contains(targetType)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the simulation has taken the destructable out of the game for good. */
	public boolean isRemovedFromGame() {
		return this.removedFromGame;
	}

	/** Whether the destructable's removal was asked for; it is removed at once, so whether it was. */
	public boolean isRemovalQueued() {
		return this.removedFromGame;
	}

	/** Takes the destructable out of the game for good. */
	void removeFromGame() {
		// Package-private, so only simulation code can set it; nothing else changes besides the
		// flag.
		this.removedFromGame = true;
	}

	/** Its full life: its type's, unless a script set another. */
	public float getMaxLife() {
		// Any value set through setMaxLife is at least 0, so once set it always overrides the
		// type's, even when it is 0.
		if (this.maxLife >= 0) {
			return this.maxLife;
		}
		return this.destType == null ? 0 : this.destType.getMaxLife();
	}

	/** A new full life; a life above it comes down to it. */
	public void setMaxLife(final CSimulation simulation, final float maxLife) {
		// Negative values become 0. Life is only lowered, never raised: with a life of 80, a new
		// full life of 50 sets life to 50, while 120 leaves it at 80.
		this.maxLife = Math.max(0, maxLife);
		if (getLife() > this.maxLife) {
			setLife(simulation, this.maxLife);
		}
	}

	public float getOccluderHeight() {
		return this.occluderHeight;
	}

	public void setOccluderHeight(final float occluderHeight) {
		this.occluderHeight = occluderHeight;
	}

	public boolean isBlighted() {
		return this.blighted;
	}

	public void setBlighted(final boolean blighted) {
		this.blighted = blighted;
	}

	public boolean isInvulnerable() {
		return this.invulnerable;
	}

	public void setInvulnerable(final boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public CDestructableType getDestType() {
		return this.destType;
	}

	public int getPathingRotation() {
		return this.pathingRotation;
	}
}
