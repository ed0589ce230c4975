package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * An object of the simulation that stands on the map and has life: a unit, an item or a
 * destructable.
 */
public abstract class CWidget {
	protected float x;
	protected float y;
	protected float life;

	public CWidget(final float x, final float y, final float life) {
		this.x = x;
		this.y = y;
		this.life = life;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public float getLife() {
		return this.life;
	}

	public void setLife(final CSimulation simulation, final float life) {
		this.life = life;
	}

	/**
	 * A widget is dead once its life has fallen to zero or below.
	 */
	public boolean isDead() {
		return this.life <= 0;
	}
}
