/*
 * Ties a simulation destructable to a doodad instance and keeps the two in step. The constructor
 * plays death at once for a destructable created with no life, which overrides the stand that
 * RenderDoodad starts. Scripts drive it through setAnimation, queueAnimation, setAnimationSpeed
 * and setHidden. updateAnimations must run every frame: it starts queued animations and swaps in
 * the blight texture once. wake compares the simulation's dead flag with the cached one and only
 * plays a new sequence when they differ. It also lays a pending shadow once the model reports ok,
 * so repeated calls are cheap and do not restart running animations. The selection code reads
 * selectionScale, isSelectable and the portrait model.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import java.util.ArrayDeque;
import java.util.Deque;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.BuildingShadow;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * The render peer of a destructable: a doodad of its type's model that stands while the
 * destructable lives and lies dead once it is destroyed, with its shadow (laid once its model has
 * loaded) and, for one that units walk on, the ground it covers.
 */
public class RenderDestructable extends RenderDoodad implements RenderWidget {
	private final CDestructable simulationDestructable;
	private final MdxModel portraitModel;
	private final boolean selectable;
	/** The scale of the selection circle. */
	public float selectionScale;
	private BuildingShadow shadow;
	/** The shadow's texture while the model still loads; null once it is laid, or for none. */
	private String pendingShadowPath;
	/** The ground that a destructable which units walk on covers; null for others. */
	public Rectangle walkableBounds;
	private boolean dead;
	/** The animations that a script queued, played in turn once the one playing has ended. */
	private final Deque<String> queuedAnimations = new ArrayDeque<>();
	/** Whether the tree shows its blighted texture. */
	private boolean blightShown;

	public RenderDestructable(final War3MapViewer viewer, final MdxModel model, final MdxModel portraitModel,
			final GameObject row, final float[] location, final float[] scale, final float facing,
			final float selectionScale, final float maxPitch, final float maxRoll, final float life,
			final BuildingShadow shadow, final String pendingShadowPath, final boolean pending,
			final boolean selectable, final CDestructable simulationDestructable, final int variation) {
		// The facing is passed as the doodad angle, and lazy is false, so the instance loads right
		// away.
		super(viewer, model, row, location, scale, facing, variation, false);
		this.simulationDestructable = simulationDestructable;
		this.portraitModel = portraitModel;
		this.selectionScale = selectionScale;
		this.selectable = selectable;
		this.shadow = shadow;
		// The path is kept only when the caller marks the shadow as pending, and wake lays it
		// later. Otherwise the shadow argument is the one already laid.
		this.pendingShadowPath = pending ? pendingShadowPath : null;
		// Life of 0 or less means the destructable starts dead. The death played here replaces the
		// stand the super constructor just started.
		this.dead = life <= 0;
		if (this.dead) {
			playAnimation(PrimaryTag.DEATH);
		}
	}

	public CDestructable getSimulationDestructable() {
		return this.simulationDestructable;
	}

	@Override
	public CWidget getSimulationWidget() {
		return this.simulationDestructable;
	}

	public MdxModel getPortraitModel() {
		return this.portraitModel;
	}

	@Override
	public MdxComplexInstance getInstance() {
		return this.instance;
	}

	@Override
	public float getSelectionScale() {
		return this.selectionScale;
	}

	/** A destructable whose type lets it be selected. */
	@Override
	public boolean isSelectable(final CSimulation simulation, final int playerIndex) {
		// The simulation and the player are ignored, so every player gets the same answer.
		return this.selectable;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public BuildingShadow getShadow() {
		return this.shadow;
	}

	/** Plays the sequence of the name that a script asked for. */
	public void setAnimation(final String animationName) {
		playAnimation(animationName);
	}

	/** Plays the animation once the one playing (and those queued before it) have ended. */
	public void queueAnimation(final String animationName) {
		this.queuedAnimations.add(animationName);
		// Updating right away means that if the current sequence has already ended, the queued
		// animation starts now instead of waiting a frame.
		updateAnimations();
	}

	/**
	 * Each frame: the next queued animation starts when the one playing has ended, and a tree that
	 * blight reached shows the blighted one of its texture (its texture file's "Blight" image).
	 */
	public void updateAnimations() {
		// Only one queued animation starts per call. poll takes the oldest entry, so animations
		// play in the order they were queued.
		if (!this.queuedAnimations.isEmpty() && this.instance.sequenceEnded) {
			playAnimation(this.queuedAnimations.poll());
		}
		if (this.simulationDestructable.isBlighted() && !this.blightShown) {
			// The flag is set before the load, so a texture that fails to load is not fetched
			// again on every frame.
			this.blightShown = true;
			// The path is the row's texFile with "Blight.blp" appended. For example, a texFile of
			// "Trees\Ash" gives "Trees\AshBlight.blp".
			final Resource texture = this.instance.model.viewer.load(this.row.getField("texFile") + "Blight.blp",
					PathSolver.DEFAULT, null);
			// The texture is swapped only when the load gives back a Texture. It replaces the one
			// keyed by the row's texID value, and any other result leaves the normal texture in
			// place.
			if (texture instanceof Texture) {
				this.instance.replaceableTextures.put(this.row.getFieldValue("texID"), (Texture) texture);
			}
		}
	}

	public void setAnimationSpeed(final float speed) {
		this.instance.setAnimationSpeed(speed);
	}

	/** A hidden destructable is not drawn. */
	public void setHidden(final boolean hidden) {
		if (hidden) {
			this.instance.hide();
		}
		else {
			this.instance.show();
		}
	}

	/** The destructable came back to life: it stands again. */
	public void notifyLifeRestored() {
		this.dead = false;
		playAnimation(PrimaryTag.STAND);
	}

	/**
	 * The peer shows its destructable's state again: standing while it lives, dead once it is
	 * destroyed; a shadow that waited for the model is laid once the model has loaded.
	 */
	public void wake(final War3MapViewer viewer) {
		// Until the model reports ok, the pending path stays as it is and each later wake tries
		// again. Once the shadow is laid, the path is cleared so it is laid only once.
		if ((this.pendingShadowPath != null) && this.instance.model.ok) {
			this.shadow = viewer.terrain.addShadow(this.pendingShadowPath, this.location[0], this.location[1]);
			this.pendingShadowPath = null;
		}
		final boolean deadNow = this.simulationDestructable.isDead();
		// A sequence is played only when the dead state changed, so waking an unchanged
		// destructable leaves its current animation running.
		if (deadNow != this.dead) {
			this.dead = deadNow;
			playAnimation(deadNow ? PrimaryTag.DEATH : PrimaryTag.STAND);
		}
	}
}
