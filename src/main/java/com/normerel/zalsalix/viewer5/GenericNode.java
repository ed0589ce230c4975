/*
 * Keeps a node's local transform and derives its world transform from its parent's. Each setter
 * stores the local value and calls recalculateTransformation, which composes the local matrix
 * about the pivot and combines it with the parent's world values as they stand. It does not update
 * children, so a parent must be recalculated before its children for them to follow it.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * Something placed in the scene graph: a local location, rotation and scale,
 * relative to an optional parent, and the world transformation they give once
 * {@link #recalculateTransformation} ran.
 */
public abstract class GenericNode {
	public final Vector3 localLocation = new Vector3();
	public final Quaternion localRotation = new Quaternion();
	public final Vector3 localScale = new Vector3(1, 1, 1);
	public final Matrix4 localMatrix = new Matrix4();
	public final Vector3 worldLocation = new Vector3();
	public final Quaternion worldRotation = new Quaternion();
	public final Vector3 worldScale = new Vector3(1, 1, 1);
	public final Matrix4 worldMatrix = new Matrix4();
	public GenericNode parent;
	/**
	 * The node keeps its own rotation or scale in world space, whatever its
	 * parent's are.
	 */
	public boolean dontInheritRotation;
	public boolean dontInheritScaling;
	/**
	 * Scratch values overwritten on every recalculation.
	 */
	private final Quaternion computedRotation = new Quaternion();
	private final Vector3 computedScale = new Vector3();

	public void setParent(final GenericNode parent) {
		this.parent = parent;
		recalculateTransformation();
	}

	public void setLocation(final float x, final float y, final float z) {
		this.localLocation.set(x, y, z);
		recalculateTransformation();
	}

	/** The location of x, y and z in the array. */
	public void setLocation(final float[] location) {
		setLocation(location[0], location[1], location[2]);
	}

	public void setLocation(final Vector3 location) {
		setLocation(location.x, location.y, location.z);
	}

	public void setLocalRotation(final Quaternion rotation) {
		this.localRotation.set(rotation);
		recalculateTransformation();
	}

	/**
	 * Turns the node by the rotation, after its own.
	 */
	public void rotate(final Quaternion rotation) {
		this.localRotation.mulLeft(rotation);
		recalculateTransformation();
	}

	public void setScale(final Vector3 scale) {
		this.localScale.set(scale);
		recalculateTransformation();
	}

	/** The scale of each axis: x, y and z. */
	public void setScale(final float[] scale) {
		this.localScale.set(scale[0], scale[1], scale[2]);
		recalculateTransformation();
	}

	/** Multiplies the scale of every axis by the factor. */
	public void uniformScale(final float factor) {
		this.localScale.scl(factor);
		recalculateTransformation();
	}

	public void setUniformScale(final float scale) {
		this.localScale.set(scale, scale, scale);
		recalculateTransformation();
	}

	public void setTransformation(final Vector3 location, final Quaternion rotation, final Vector3 scale) {
		this.localLocation.set(location);
		this.localRotation.set(rotation);
		this.localScale.set(scale);
		recalculateTransformation();
	}

	public Vector3 getWorldLocation(final Vector3 out) {
		return out.set(this.worldLocation);
	}

	public Quaternion getWorldRotation(final Quaternion out) {
		return out.set(this.worldRotation);
	}

	public Vector3 getWorldScale(final Vector3 out) {
		return out.set(this.worldScale);
	}

	/**
	 * The point of the node that its world location follows; the origin unless
	 * the node turns about another one.
	 */
	protected Vector3 getPivot() {
		// Vector3.Zero is shared, so callers only read it; recalculateTransformation copies it
		// before multiplying.
		return Vector3.Zero;
	}

	/**
	 * Builds the local matrix from the location, rotation and scale, turning and
	 * scaling about the pivot, and the world values from the parent's.
	 */
	public void recalculateTransformation() {
		final GenericNode parent = this.parent;
		final Quaternion rotation = this.computedRotation.set(this.localRotation);
		final Vector3 scale = this.computedScale.set(this.localScale);
		if (parent != null) {
			if (this.dontInheritRotation) {
				// The inverse of the parent's world rotation (its conjugate) times the local
				// rotation, so that the parent's world rotation times this gives back
				// localRotation as the world rotation.
				rotation.set(parent.worldRotation).conjugate().mul(this.localRotation);
			}
			if (this.dontInheritScaling) {
				// Dividing by the parent's world scale cancels it: a parent scale of 2 and a local
				// scale of 1 give 0.5 here, and a world scale of 2 × 0.5 = 1.
				scale.scl(1 / parent.worldScale.x, 1 / parent.worldScale.y, 1 / parent.worldScale.z);
			}
		}
		final Vector3 pivot = getPivot();
		// The matrix is T(location + pivot) · R · S · T(-pivot), so rotation and scale act about
		// the pivot and the pivot ends up at location + pivot; with the zero pivot it is plain T ·
		// R · S.
		this.localMatrix.setToTranslation(this.localLocation.x + pivot.x, this.localLocation.y + pivot.y,
				this.localLocation.z + pivot.z).rotate(rotation).scale(scale.x, scale.y, scale.z)
				.translate(-pivot.x, -pivot.y, -pivot.z);
		if (parent != null) {
			this.worldMatrix.set(parent.worldMatrix).mul(this.localMatrix);
			// World rotation and scale are built from the computed values, so the two flags above
			// hold for them as well as for the matrix.
			this.worldRotation.set(parent.worldRotation).mul(rotation);
			this.worldScale.set(parent.worldScale).scl(scale);
		}
		else {
			this.worldMatrix.set(this.localMatrix);
			this.worldRotation.set(rotation);
			this.worldScale.set(scale);
		}
		// The world location is the pivot carried through the world matrix; with the zero pivot it
		// is the matrix's translation.
		this.worldLocation.set(pivot).mul(this.worldMatrix);
	}
}
