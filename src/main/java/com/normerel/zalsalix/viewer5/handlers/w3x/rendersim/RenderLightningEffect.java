/*
 * Holds the two ends of a lightning as six floats, plus a colour, a removed flag and an optional
 * bolt instance. The point constructor fixes the ends until move is called. The unit-to-widget
 * constructor reads both peers' positions at once and again on every updateAnimations. With a
 * positive life span, that update also counts down deltaTime and calls remove when it runs out.
 * remove marks the lightning as removed and takes any instance out of its scene. updateAnimations
 * then reports true, so the caller can drop it. getSavedForm and setSavedForm only store an object
 * for outside use.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;

/**
 * A lightning of a type of the lightning table, between two points or from a unit to a widget, in
 * the type's colour until a script sets another. Between render peers its ends follow them; a
 * lightning with a life span is removed once it has run out. The drawing of the bolt is left to the
 * lightning renderer, which is not in the build.
 */
public class RenderLightningEffect extends AllocatedHandle implements SimulationRenderComponentLightningMovable, RenderEffect {
	private final String lightningId;
	private final RenderUnit source;
	private final RenderWidget target;
	private final boolean checkVisibility;
	/** x, y and z of the first end, then of the second. */
	private final float[] points = new float[6];
	/**
	 * setColor replaces the array instead of writing into it, so an array got earlier from
	 * getColor keeps its old values.
	 */
	private float[] color;
	/** Seconds left to live, or 0 or less for a lightning that lives until it is removed. */
	private float lifeSpanRemaining;
	private boolean removed;
	private Object savedForm;
	/** The bolt that shows the lightning in the world, or null. */
	public ModelInstance instance;

	/** A lightning between two points. */
	public RenderLightningEffect(final String lightningId, final float[] color, final float x1, final float y1,
			final float z1, final float x2, final float y2, final float z2, final boolean checkVisibility) {
		this.lightningId = lightningId;
		this.color = color;
		// With no source, updateAnimations neither moves the ends nor counts down. Such a
		// lightning lasts until remove is called.
		this.source = null;
		this.target = null;
		this.checkVisibility = checkVisibility;
		move(x1, y1, z1, x2, y2, z2);
	}

	/** A lightning from the unit to the widget that lives the seconds given, or until removed for 0 or less. */
	public RenderLightningEffect(final String lightningId, final float[] color, final RenderUnit source,
			final RenderWidget target, final float lifeSpan) {
		this.lightningId = lightningId;
		this.color = color;
		this.source = source;
		this.target = target;
		this.checkVisibility = false;
		this.lifeSpanRemaining = lifeSpan;
		// followPeers reads both peers, so this constructor needs a non-null source and target.
		followPeers();
	}

	/** The name of the lightning's type, such as "CLPB". */
	public String getLightningId() {
		return this.lightningId;
	}

	public CUnit getSourceUnit() {
		return this.source == null ? null : this.source.getSimulationUnit();
	}

	public CWidget getTargetWidget() {
		return this.target == null ? null : this.target.getSimulationWidget();
	}

	/** A copy of the ends: x, y and z of the first, then of the second. */
	public float[] getPoints() {
		// A clone, so callers cannot move the ends by writing into the array.
		return this.points.clone();
	}

	public float getLifeSpanRemaining() {
		return this.lifeSpanRemaining;
	}

	public boolean isCheckVisibility() {
		return this.checkVisibility;
	}

	public Object getSavedForm() {
		return this.savedForm;
	}

	public void setSavedForm(final Object savedForm) {
		this.savedForm = savedForm;
	}

	@Override
	public float[] getColor() {
		return this.color;
	}

	@Override
	public void setColor(final float red, final float green, final float blue, final float alpha) {
		this.color = new float[] { red, green, blue, alpha };
	}

	@Override
	public boolean isRemoved() {
		return this.removed;
	}

	@Override
	public void remove() {
		this.removed = true;
		if (this.instance != null) {
			// The bolt is taken out of its own scene. With no instance, only the flag changes.
			this.instance.scene.removeInstance(this.instance);
			this.instance = null;
		}
	}

	@Override
	public void move(final float x1, final float y1, final float z1, final float x2, final float y2, final float z2) {
		this.points[0] = x1;
		this.points[1] = y1;
		this.points[2] = z1;
		this.points[3] = x2;
		this.points[4] = y2;
		this.points[5] = z2;
	}

	@Override
	public void move(final float x1, final float y1, final float x2, final float y2) {
		// The two-dimensional move keeps both heights as they were.
		move(x1, y1, this.points[2], x2, y2, this.points[5]);
	}

	private void followPeers() {
		move(this.source.getX(), this.source.getY(), this.source.getZ(), this.target.getX(), this.target.getY(),
				this.target.getZ());
	}

	/** Follows the peers of its ends and counts down its life span; true once it is removed. */
	@Override
	public boolean updateAnimations(final War3MapViewer viewer, final float deltaTime) {
		// A removed lightning, or one between fixed points, is left as it is and just reports its
		// flag.
		if (!this.removed && (this.source != null)) {
			followPeers();
			// Counting down only happens for a positive span. For example, with 0.5 and frames of
			// 0.2, the span goes 0.3, then 0.1, then -0.1, and the lightning is removed on the
			// third frame.
			if (this.lifeSpanRemaining > 0) {
				this.lifeSpanRemaining -= deltaTime;
				if (this.lifeSpanRemaining <= 0) {
					// remove sets the flag, so true is returned in this same frame.
					remove();
				}
			}
		}
		return this.removed;
	}
}
