/*
 * Base of map objects that have a position and life. Life changes meant to be seen go through
 * setLife, which reports the old and new value as a LIFE state change; damage and isDead build on
 * that life. Triggers' events are kept in per-type lists, created on first use. The distance and
 * angle helpers work from the stored centre, and subclasses override the defaults for
 * invulnerability, fly height and impact height. tempRect is one shared object for all widgets.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitStateEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

/**
 * An object of the simulation that stands on the map and has life: a unit, an item or a
 * destructable. The simulation gives it its handle id when it enters the game.
 */
public abstract class CWidget extends AllocatedHandle implements AbilityTarget {
	/** A rectangle that the simulation's queries size and place in turn; one step runs at a time. */
	public static final Rectangle tempRect = new Rectangle();
	/**
	 * Protected, so subclasses may write these directly; such writes to life skip setLife and fire
	 * no state-change event.
	 */
	protected float x;
	protected float y;
	protected float life;
	/** The life the widget entered the game with, which is its most. */
	private final float maxLife;
	/** The events that triggers registered on the widget, by type. */
	private final Map<JassGameEventsWar3, List<CWidgetEvent>> eventTypeToEvents = new EnumMap<>(
			JassGameEventsWar3.class);

	/**
	 * maxLife is fixed here to the starting life and never changes afterwards.
	 */
	public CWidget(final float x, final float y, final float life) {
		this.x = x;
		this.y = y;
		this.life = life;
		this.maxLife = life;
	}

	/** The most life the widget can have. */
	public float getMaxLife() {
		return this.maxLife;
	}

	/** Whether nothing can hurt the widget. */
	public boolean isInvulnerable() {
		// The base widget is never invulnerable; damage below does not consult this.
		return false;
	}

	@Override
	public float getX() {
		return this.x;
	}

	@Override
	public float getY() {
		return this.y;
	}

	public float getLife() {
		return this.life;
	}

	public void setLife(final CSimulation simulation, final float life) {
		// The old value is kept so the event can report both before and after.
		final float before = this.life;
		this.life = life;
		CUnitStateEvent.stateChanged(this, CUnitState.LIFE, before, life);
	}

	public void addEvent(final CWidgetEvent event) {
		// The list for a type is created on its first event and is never removed, even once
		// emptied.
		this.eventTypeToEvents.computeIfAbsent(event.getEventType(), type -> new ArrayList<>()).add(event);
	}

	public void removeEvent(final CWidgetEvent event) {
		// Removing an event of a type that has no list does nothing.
		final List<CWidgetEvent> events = this.eventTypeToEvents.get(event.getEventType());
		if (events != null) {
			events.remove(event);
		}
	}

	/** The widget's events of the type, or null when no trigger registered one. */
	public List<CWidgetEvent> getEventList(final JassGameEventsWar3 eventType) {
		return this.eventTypeToEvents.get(eventType);
	}

	/**
	 * A widget is dead once its life has fallen to zero or below.
	 */
	public boolean isDead() {
		// Exactly zero already counts as dead.
		return this.life <= 0;
	}

	/**
	 * Takes damage from the source (null when none): life falls by the amount, not below zero.
	 *
	 * @return the damage taken
	 */
	public float damage(final CSimulation simulation, final CUnit source, final CDamageFlags flags,
			final CAttackType attackType, final CDamageType damageType, final String weaponSoundType,
			final float damage) {
		// A dead widget takes nothing and reports 0; the source, flags, types and sound type are
		// not used by this base version.
		if (isDead()) {
			return 0;
		}
		// The amount returned is the amount requested, not the life lost: life 30 hit for 50 ends
		// at 0 and returns 50.
		setLife(simulation, Math.max(0, this.life - damage));
		return damage;
	}

	/** The square of the distance between the centres, without the collision sizes. */
	public double distanceSquaredNoCollision(final AbilityTarget target) {
		// Squared distances let callers compare ranges without a square root; double avoids float
		// rounding on large maps.
		final double dx = target.getX() - this.x;
		final double dy = target.getY() - this.y;
		return (dx * dx) + (dy * dy);
	}

	/** The square of the distance from the centre to the point. */
	public double distanceSquaredNoCollision(final float x, final float y) {
		final double dx = x - this.x;
		final double dy = y - this.y;
		return (dx * dx) + (dy * dy);
	}

	/** The distance between the widgets: a unit counts from its edge. */
	public double distance(final AbilityTarget target) {
		// Passes the target's coordinates to the point overload below.
		return distance(target.getX(), target.getY());
	}

	public double distance(final float x, final float y) {
		// StrictMath returns bit-identical results on every platform, so every machine computes
		// the same distance.
		return StrictMath.hypot(x - this.x, y - this.y);
	}

	/** The angle in radians from this widget's centre towards the target's. */
	public double angleTo(final AbilityTarget target) {
		// The result lies between -pi and pi, 0 pointing along +x; a target straight along +y
		// gives pi/2.
		return StrictMath.atan2(target.getY() - this.y, target.getX() - this.x);
	}

	/** How high the widget flies over the ground; 0 for one that stands on it. */
	public float getFlyHeight() {
		return 0;
	}

	/** How high over the widget's place missiles hit it. */
	public float getImpactZ() {
		return 0;
	}
}
